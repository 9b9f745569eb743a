/*
 * Robolectric tests for two settings building blocks: turning a parsed plist-style XML tree into
 * FormElement values, and dragging rows between DragListView lists. The first test passes one dict
 * through Tree2FormElement and checks which entries survive. It covers strings, booleans,
 * integers, arrays and malformed key/value runs. The second test nests two Names lists in a
 * DragLayer inside a DragScrollView and wires a DragController listener that sends every drag
 * callback to both lists. It then drives the drag with synthetic touches sent to the window root.
 * The listener and the touch helper share mStarted and mRoot, so mRoot must be set before touch is
 * first called.
 */
package cz.dorvezo.module.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingsFormsTest {
	@Test
	public void plistConvertsToFormElements() {
		// convertAccount reads the dict of the plist whose tag is "sec". The leading
		// <string>skipped</string> has no key before it, so it adds no entry.
		FormElement root = Tree2FormElement.convertAccount(Xml.parse("<account><plist tag=\"sec\"><dict>"
				+ "<string>skipped</string><key>Title</key><string>Security</string>"
				+ "<key>On</key><true/><key>Off</key><false/><key>Count</key><integer>3</integer><key>Bad</key><integer>x</integer>"
				+ "<key>Values</key><array><string>a</string><string>b</string></array>"
				+ "<key>Items</key><array><dict><key>Key</key><string>CipherSuites</string></dict><true/></array>"
				+ "<key>Odd</key><key>Lost</key><string>v</string><key>Trailing</key>"
				+ "</dict></plist></account>"), "sec");
		assertEquals("Security", root.getString("Title"));
		assertTrue(root.getBoolean("On", false));
		assertFalse(root.getBoolean("Off", true));
		assertEquals(Integer.valueOf(3), root.get("Count"));
		// "x" does not parse as an integer, so Bad gets no entry and nothing throws.
		assertNull(root.get("Bad"));
		assertArrayEquals(new String[] {"a", "b"}, root.getStringArray("Values"));
		// An array of dicts comes back as a FormElement[]. The <true/> that is not a dict leaves a
		// null slot at index 1 rather than a Boolean.
		FormElement[] items = (FormElement[]) root.get("Items");
		assertEquals("CipherSuites", items[0].getKey());
		assertNull(items[1]);
		// The tag after a key is its value, whatever it is; a key left over at the end is dropped.
		assertNull(root.get("Odd"));
		// Odd took <key>Lost</key> as its value, so Lost never became a key. The
		// <string>v</string> that followed had no key of its own.
		assertNull(root.get("Lost"));
		assertNull(root.get("Trailing"));
		// A tree whose root is an array, not a plist, converts to null.
		assertNull(Tree2FormElement.convertPlist(Xml.parse("<array><string>a</string></array>")));
	}

	/**
	 * A string list whose rows are a label plus a 20×20 drag icon. Row child 1 is the icon. The
	 * constructor calls fillData, so rows exist as soon as the list is built. An item starting
	 * with "!" gets a hidden icon and so cannot be lifted.
	 */
	static class Names extends DragListView<String> {
		Names(Activity a, String... items) {
			super(a, new ArrayList<String>(Arrays.asList(items)));
			fillData();
		}

		@Override
		public void addRowView(DragItemList row, String data) {
			TextView text = new TextView(getContext());
			text.setText(data);
			row.addView(text);
			GradientDrawable icon = new GradientDrawable();
			icon.setSize(20, 20);
			mRightImageView = addImageView(row, icon);
			if (data.startsWith("!"))
				mRightImageView.setVisibility(INVISIBLE);
		}
	}

	/**
	 * The info given to onDragStart, so the test can see which item was lifted. Null means no drag
	 * started.
	 */
	private Object mStarted;
	/**
	 * The window root that touch dispatches events to. It is set only after the content view is
	 * attached.
	 */
	private View mRoot;

	@Test
	public void rowsDragWithinAndAcrossLists() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Names on = new Names(activity, "a", "b", "c"), off = new Names(activity, "x", "!y");
		LinearLayout column = new LinearLayout(activity);
		column.setOrientation(LinearLayout.VERTICAL);
		column.addView(on);
		column.addView(off);
		DragLayer layer = new DragLayer(activity);
		layer.addView(column);
		DragScrollView scroll = new DragScrollView(activity);
		scroll.addView(layer);
		activity.setContentView(scroll);
		mRoot = scroll.getRootView();
		DragController controller = new DragController(activity);
		// Each callback asks the list named on first and falls back to off only when on does not
		// own the item. On drop, the chain stops at the first call that returns true: insert into
		// on, insert into off, undo in on, undo in off. Both lists are then rebuilt from their
		// data.
		controller.setDragListener(new DragController.OnDragListener() {
			public void onDragStart(DragSource source, Object info, int dragAction) {
				mStarted = info;
				if (!on.updateChildViewInDragStart((String) info))
					off.updateChildViewInDragStart((String) info);
			}

			public void onDragging(int x, int y) {
				on.updateChildViewInDragging(x, y);
				off.updateChildViewInDragging(x, y);
			}

			public void onDragEnd(Object info) {
				String item = (String) info;
				if (!on.updateChildViewInDragEnd(item) && !off.updateChildViewInDragEnd(item) && !on.undoDrag(item))
					off.undoDrag(item);
				on.fillData();
				off.fillData();
			}
		});
		layer.setDragController(controller);
		layer.applyDragView(column);
		// Runs the pending layout so getLocationOnScreen and getHeight return real values before
		// any touch.
		shadowOf(Looper.getMainLooper()).idle();

		// A touch on b's drag icon lifts it; dropped on the lower half of x it lands after x.
		View handle = ((DragItemList) on.getChildAt(1)).getChildAt(1);
		// A DOWN on the icon starts the drag at once, with no long press, and b leaves on's data
		// immediately.
		touch(MotionEvent.ACTION_DOWN, handle, 1);
		assertEquals("b", mStarted);
		assertEquals(Arrays.asList("a", "c"), on.getListData());
		View x = off.getChildAt(0);
		// Three quarters of x's height is in its lower half, so b is inserted at index 1, after x.
		// After the rebuild off holds x, b, !y as three rows.
		touch(MotionEvent.ACTION_MOVE, x, x.getHeight() * 3 / 4);
		touch(MotionEvent.ACTION_UP, x, x.getHeight() * 3 / 4);
		assertEquals(Arrays.asList("x", "b", "!y"), off.getListData());
		assertEquals(3, off.getChildCount());
		shadowOf(Looper.getMainLooper()).idle();

		// A long press lifts a; dropped outside both lists it goes back.
		mStarted = null;
		View a = on.getChildAt(0);
		touch(MotionEvent.ACTION_DOWN, a, 1);
		// Advances the clock 10 ms past the long-press timeout so the long-press callback fires on
		// the row body.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		assertEquals("a", mStarted);
		// Minus 1000 puts the pointer far above on, outside both lists. Both inserts decline, and
		// undoDrag in on puts a back.
		touch(MotionEvent.ACTION_MOVE, on, -1000);
		touch(MotionEvent.ACTION_UP, on, -1000);
		assertEquals(Arrays.asList("a", "c"), on.getListData());

		// A locked row (hidden drag icon) is not lifted.
		mStarted = null;
		// Child 2 of off is !y, whose icon is hidden. Even after a long press no drag starts and
		// the order is unchanged.
		touch(MotionEvent.ACTION_DOWN, off.getChildAt(2), 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 10));
		touch(MotionEvent.ACTION_UP, off.getChildAt(2), 1);
		assertNull(mStarted);
		assertEquals(Arrays.asList("x", "b", "!y"), off.getListData());
	}

	/** Sends the window a touch at dy below the top of v, at its horizontal middle. */
	private void touch(int action, View v, int dy) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		long now = SystemClock.uptimeMillis();
		// The x coordinate is the view's horizontal middle in screen space. The event is recycled
		// after dispatch because obtain draws it from a shared pool.
		MotionEvent ev = MotionEvent.obtain(now, now, action, loc[0] + v.getWidth() / 2f, loc[1] + dy, 0);
		mRoot.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
