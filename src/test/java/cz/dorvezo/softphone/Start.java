package cz.dorvezo.softphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabHost;

import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.util.DebugUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start under the host: launches the manifest's LAUNCHER activity (or -Dactivity=<class> with
 * string extras -Dextra.<name>=<value>), prints its view tree and writes target/start.png.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output to the console along with the dump.
		ShadowLog.stream = System.out;
		// Registers ContactsProvider under the contacts authority, so ContactsContract queries
		// from the app resolve to it.
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
		Intent intent;
		String activity = System.getProperty("activity");
		if (activity != null && !activity.isEmpty()) {
			intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), activity);
		} else {
			intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		}
		// Each property named extra.<name> becomes a string extra; substring(6) drops "extra.", so
		// -Dextra.number=123 gives extra number with value "123".
		for (Map.Entry<Object, Object> e : System.getProperties().entrySet())
			if (e.getKey().toString().startsWith("extra."))
				intent.putExtra(e.getKey().toString().substring(6), e.getValue().toString());
		Activity main = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Robolectric records startActivity only: a screen that finishes hands over to the one it started.
		for (Intent next; main.isFinishing() && (next = shadowOf(main).getNextStartedActivity()) != null; )
			main = Robolectric.buildActivity(activityClass(next), next).setup().get();
		Activity child = startCurrentTab(main);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		if (child != null) {
			// the tab's content shows the child's layout, as LocalActivityManager does on a device
			android.view.ViewGroup layout = child.findViewById(android.R.id.content);
			View view = layout.getChildAt(0);
			layout.removeView(view);
			((android.view.ViewGroup) main.findViewById(android.R.id.tabcontent)).addView(view);
		}

		System.out.println("Started " + main.getClass().getName());
		DebugUtil.dumpViewTree(main, new DebugUtil.CombinedDumper(new DebugUtil.TextDumper()));
		writeScreenshot(main, "target/start.png");
		System.out.println("Wrote target/start.png");
	}

	/** The host's part of a TabActivity: starts the current tab's activity as its child. */
	static Activity startCurrentTab(Activity main) throws ClassNotFoundException {
		// Non-tab screens and tab hosts without a current tab give null, and start then skips
		// moving any content.
		if (!(main instanceof TabActivity))
			return null;
		TabHost tabHost = ((TabActivity) main).getTabHost();
		TabHost.TabSpec spec = shadowOf(tabHost).getCurrentTabSpec();
		if (spec == null)
			return null;
		Intent intent = shadowOf(spec).getContentAsIntent();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass(intent), intent);
		Activity child = controller.get();
		// The parent and current activity are set before setup runs the lifecycle, so the child's
		// onCreate already sees the tab activity as its parent.
		shadowOf(child).setParent(main);
		shadowOf((android.app.ActivityGroup) main).setCurrentActivity(child);
		controller.setup();
		return child;
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
		// An intent that names no component makes getComponent() null and this call throw
		// NullPointerException.
		return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
	}

	static void writeScreenshot(Activity activity, String path) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Measures and lays out the decor at exactly 480x800, so the bitmap below is fully covered
		// whatever size the emulated display has.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(path)) {
			// The quality of 100 has no effect for PNG, which is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
