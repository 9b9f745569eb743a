package cz.dorvezo.module.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	private View mRoot;

	/** Starts the screen of MainTabActivity's options menu item with that title. */
	private Activity fromMenu(String title) throws Exception {
		Instance.Registration.saveAccount(Xml.parse("<account id=\"1\"><title>Office</title><type>sip</type></account>"));
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		Menu menu = new android.widget.PopupMenu(main, null).getMenu();
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title))
				return start(menu.getItem(i).getIntent());
		throw new AssertionError(title);
	}

	@SuppressWarnings("unchecked")
	static Activity start(Intent intent) throws Exception {
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
	}

	private static <T extends View> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v))
			found.add(type.cast(v));
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			find(((ViewGroup) v).getChildAt(i), type, found);
		return found;
	}

	/** Touches the window at dy below the top of v. */
	private void touch(int action, View v, int dy) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, loc[0] + v.getWidth() - 5, loc[1] + dy, 0);
		mRoot.dispatchTouchEvent(ev);
		ev.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lifts row from of one list by its drag icon and drops it on the upper or lower part of row to. */
	private void drag(PriorityListFormView from, int row, PriorityListFormView to, int onto, boolean above) {
		touch(MotionEvent.ACTION_DOWN, ((DragItemList) from.getChildAt(row)).getChildAt(1), 2);
		View target = to.getChildAt(onto);
		int dy = above ? target.getHeight() / 4 : target.getHeight() * 3 / 4;
		touch(MotionEvent.ACTION_MOVE, target, dy);
		touch(MotionEvent.ACTION_UP, target, dy);
	}

	@Test
	public void securityFormDragsAndSavesPriorityLists() throws Exception {
		Instance.preferences.set("tlsCipherSuites", "TLS_FALLBACK_SCSV,TLS_AES_128_GCM_SHA256");
		Instance.preferences.set("tlsNamedEllipticCurves", "secp384r1, x25519");
		Activity form = fromMenu("Security");
		mRoot = form.getWindow().getDecorView();
		List<PriorityListFormView> lists = find(mRoot, PriorityListFormView.class, new ArrayList<PriorityListFormView>());
		assertEquals(14, lists.size());
		// the locked suite goes to the top of the disabled half; the last enabled one can't be moved
		assertEquals("TLS_AES_128_GCM_SHA256", lists.get(0).getValue());
		assertTrue(lists.get(1).getValue().startsWith("TLS_FALLBACK_SCSV,"));
		assertEquals(View.INVISIBLE, ((DragItemList) lists.get(0).getChildAt(0)).getChildAt(1).getVisibility());
		assertEquals("secp256r1,secp521r1", lists.get(3).getValue());
		assertEquals("EC25,DH3k,Mult", lists.get(8).getValue());

		find(mRoot, ScrollView.class, new ArrayList<ScrollView>()).get(0).scrollTo(0, lists.get(2).getTop() - 50);
		shadowOf(Looper.getMainLooper()).idle();
		drag(lists.get(2), 1, lists.get(2), 0, true);
		assertEquals("x25519,secp384r1", lists.get(2).getValue());
		drag(lists.get(3), 0, lists.get(2), 1, false);
		assertEquals("x25519,secp384r1,secp256r1", lists.get(2).getValue());
		assertEquals("secp521r1", lists.get(3).getValue());

		for (Button b : find(mRoot, Button.class, new ArrayList<Button>()))
			if (b.getText().toString().equals("OK"))
				b.performClick();
		assertTrue(form.isFinishing());
		assertEquals("x25519,secp384r1,secp256r1", Instance.preferences.get("tlsNamedEllipticCurves"));
		assertEquals("EC25,DH3k,Mult", Instance.preferences.get("zrtpKeyAgreements"));
		assertNull(Instance.preferences.get(null));
	}
}
