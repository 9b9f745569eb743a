/*
 * Robolectric tests of the foundation helpers: URL loading across its schemes, entropy events from
 * activity lifecycles, DebugUtil's view-tree dump, Hash, FilterableStateListDrawable's colour
 * filter and Action name parsing. Each test builds its own inputs and checks results only through
 * the helpers' public calls and Robolectric's log and shadows, so the tests share no state.
 */
package cz.dorvezo;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.internal.EntropyLogger;
import cz.dorvezo.content.URL;
import cz.dorvezo.content.scheme.FileScheme;
import cz.dorvezo.content.scheme.IStreamScheme;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.util.DebugUtil;
import cz.dorvezo.util.FilterableStateListDrawable;
import cz.dorvezo.util.Hash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
	@Test
	public void urlsLoadFromEachScheme() throws Exception {
		File file = File.createTempFile("url", ".xml");
		// The file ends in CRLF while the expected string does not, so asString is expected to
		// return the text without the trailing line break.
		Files.write(file.toPath(), "<rules><rule n=\"1\">a</rule></rules>\r\n".getBytes());
		assertEquals("<rules><rule n=\"1\">a</rule></rules>", new URL("file:" + file.getPath()).asString());
		assertEquals("1", new URL("file:" + file.getPath()).asXml().getChild("rule").getAttribute("n"));
		// The same file is overwritten with a colour, which asColor is expected to parse into a
		// boxed Color.RED.
		Files.write(file.toPath(), "#ff0000".getBytes());
		assertEquals(Integer.valueOf(Color.RED), new URL("file:" + file.getPath()).asColor());
		// each image load closes the stream it opened
		final int[] open = {0};
		final FileScheme files = new FileScheme() {
			@Override
			public InputStream open(URL url) {
				open[0]++;
				return new FilterInputStream(super.open(url)) {
					@Override
					public void close() throws IOException {
						open[0]--;
						super.close();
					}
				};
			}
		};
		// The file still holds the colour text, not image data; the count must come back to zero
		// whatever the load produces.
		files.getDrawable(new URL("file:" + file.getPath()));
		// This scheme overrides only open, so its inherited getDrawable is checked for closing
		// through the same counting stream.
		new IStreamScheme() {
			public InputStream open(URL url) {
				return files.open(url);
			}
		}.getDrawable(new URL("file:" + file.getPath()));
		// Zero means every stream opened by both loads was closed.
		assertEquals(0, open[0]);

		assertNotNull(new URL("asset:theme/flags/unknown.png").asBitmap());
		// A resource URL with or without the explicit "string:" type is expected to resolve the
		// same string.
		assertEquals("Softphone", new URL("resource:app_name").asString());
		assertEquals("Softphone", new URL("resource:string:app_name").asString());
		assertEquals(16, new URL("theme:flags/unknown.png").asBitmap().getHeight());
		// findfirst looks in the asset folder theme/flags for the listed names in order, CZE.png
		// then unknown.png, so the second is expected to be found.
		assertNotNull(new URL("findfirst:asset=theme/flags?CZE.png?unknown.png").asDrawable());

		// Missing assets, strings and files, and a findfirst with no match, each give null rather
		// than an exception.
		assertNull(new URL("asset:theme/flags/CZE.png").asBitmap());
		assertNull(new URL("resource:no_such_string").asString());
		assertNull(new URL("file:/no/such/file").asString());
		assertNull(new URL("findfirst:asset=none?a.png?b.png").asDrawable());
	}

	@Test
	public void activityLifecycleFeedsEntropy() {
		// The count is read first so the check is relative; the setup, pause, stop and destroy
		// steps are expected to add six events in all.
		long before = EntropyLogger.getEventCount();
		Robolectric.buildActivity(Activity.class).setup().pause().stop().destroy();
		assertEquals(before + 6, EntropyLogger.getEventCount());
	}

	@Test
	public void debugUtilDumpsViewTree() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		TextView text = new TextView(activity);
		text.setText("0123456789");
		root.addView(text);
		root.addView(new LinearLayout(activity));
		// Padding and a fixed 100x100 layout give known bounds for the dump to log.
		root.setPadding(5, 7, 0, 0);
		root.measure(0, 0);
		root.layout(0, 0, 100, 100);
		// Earlier log lines are cleared so only this dump's output is read.
		ShadowLog.clear();
		DebugUtil.dumpViewTree(root, new DebugUtil.CombinedDumper(new DebugUtil.TextDumper(4)));
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DebugUtil"))
			lines.add(item.msg.replaceAll(" \\[.*\\]", ""));
		assertEquals("\u2514 android.widget.LinearLayout", lines.get(0));
		assertEquals("  \u251C android.widget.TextView", lines.get(1));
		// The TextDumper is built with 4, and the text "0123456789" is expected to appear cut to
		// its first 4 characters plus an ellipsis.
		assertEquals("  \u2502   text: 0123\u2026", lines.get(2));
		assertEquals("  \u2514 android.widget.LinearLayout", lines.get(3));
		assertTrue(ShadowLog.getLogsForTag("DebugUtil").get(1).msg.contains(" [5:7+"));
	}

	@Test
	public void hashMixesDataIntoSlots() {
		int[] hash = Hash.init(4);
		// A fresh four-slot hash and one given a null string are expected to print the same hex,
		// so a null append changes nothing.
		assertEquals("0708090A", Hash.toHex(hash));
		Hash.hashAppend((String) null, hash);
		assertEquals("0708090A", Hash.toHex(hash));
		Hash.hashAppend("a", hash);
		String once = Hash.toHex(hash);
		assertNotEquals("0708090A", once);
		int[] other = Hash.init(4);
		Hash.hashAppend("b", other);
		// Different data from the same start must give different hex.
		assertNotEquals(once, Hash.toHex(other));
	}

	@Test
	public void filterFollowsSelectedState() {
		FilterableStateListDrawable drawable = new FilterableStateListDrawable();
		ColorFilter pressed = new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		drawable.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE), pressed);
		drawable.addState(new int[] {}, new ColorDrawable(Color.BLUE));
		drawable.setState(new int[] {android.R.attr.state_pressed});
		// While pressed, the current child carries the filter given for that state; in the default
		// state it carries none.
		assertSame(pressed, drawable.getCurrent().getColorFilter());
		drawable.setState(new int[] {});
		assertNull(drawable.getCurrent().getColorFilter());
		// a state that no added state matches shows nothing
		FilterableStateListDrawable only = new FilterableStateListDrawable();
		only.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(Color.BLUE), pressed);
		only.setState(new int[] {android.R.attr.state_pressed});
		only.setState(new int[] {});
		// With only a pressed state added, the empty state matches nothing, so no child is
		// current.
		assertNull(only.getCurrent());
	}

	@Test
	public void actionNamesRoundTrip() {
		for (Action action : Action.values())
			assertEquals(action, Action.fromString(action.toString()));
		assertEquals(Action.ShowOptions, Action.fromString("unknown"));
	}
}
