/*
 * Robolectric tests of the settings screens: the Security form with its priority lists, global and
 * per-account number rewriting rules, and address book matching rules. Most screens are opened
 * from MainTabActivity's options menu. Tests find views by type and text in the decor tree and
 * click them. start and next build each activity a click recorded, and returnTo hands a child's
 * result back to its parent. Effects are checked in Instance state: preferences, NumberRewriting
 * results, saved rules and call history. Steps build on each other within a test, so rules added
 * earlier shape the numbers checked later.
 */
package cz.dorvezo.module.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.contact.ui.ContactListActivity;
import cz.dorvezo.module.contact.ui.ContactsTest;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;
import cz.dorvezo.module.settings.preferences.ui.RewritingActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.module.settings.ui.components.PriorityListFormView;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
	/** Numbers starting with 9 lose the 9 and are dialled through the account. */
	private static final String RULE9 = "<rule><condition type=\"1\" param=\"9\"/><action type=\"1\" param=\"1\"/><action type=\"6\"/></rule>";
	/** Numbers in international form get a 1 appended. */
	private static final String RULE_PLUS = "<rule><condition type=\"1\" param=\"+\"/><action type=\"3\" param=\"1\"/></rule>";

	@SuppressWarnings("unchecked")
	static ActivityController<Activity> start(Intent intent) throws Exception {
		// Builds and sets up the class named by the intent's component, passing the intent along.
		// The unchecked cast is needed because Class.forName returns a wildcard class. An intent
		// without a component fails here.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
	}

	/** Starts the screen of MainTabActivity's options menu item with that title. */
	private ActivityController<Activity> fromMenu(String title) throws Exception {
		Instance.Registration.saveAccount(Xml.parse("<account id=\"1\"><title>Office</title><type>sip</type></account>"));
		MainTabActivity main = Robolectric.buildActivity(MainTabActivity.class).setup().get();
		// The PopupMenu, anchored to nothing, is only a source of an empty Menu for
		// onCreateOptionsMenu to fill. Items are matched by title and carry the intents to start.
		// If no title matches, an AssertionError naming the title is thrown.
		Menu menu = new PopupMenu(main, null).getMenu();
		main.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals(title))
				return start(menu.getItem(i).getIntent());
		throw new AssertionError(title);
	}

	/** Starts the activity that from started last. */
	private static Activity next(Activity from) throws Exception {
		// Consumes the recorded intent and builds a separate activity from it. The child has no
		// link back to the parent, so its result must be passed on with returnTo.
		return start(shadowOf(from).getNextStartedActivity()).get();
	}

	private static void returnTo(ActivityController<Activity> parent, Activity child) {
		// Delivers the child's result code and intent to the parent's onActivityResult, matched by
		// the child's intent. It then pauses and resumes the parent, as when a child closes.
		shadowOf(parent.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		parent.pause().resume();
	}

	/** The views of that type (TextViews: with that text, unless null) in v's tree. */
	private static <T extends View> List<T> find(Object v, Class<T> type, String text) {
		List<T> found = new ArrayList<T>();
		// Searches depth-first in pre-order, so results follow layout order. If text is non-null
		// and type is not a TextView type, the cast throws.
		View view = v instanceof Activity ? ((Activity) v).getWindow().getDecorView() : (View) v;
		if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text)))
			found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			found.addAll(find(((ViewGroup) view).getChildAt(i), type, text));
		return found;
	}

	/** The clickable view that shows the text. */
	private static View row(Activity a, String text) {
		// get(0) throws when no view shows the text. The loop climbs to the nearest clickable
		// ancestor, so the click reaches the row's handler rather than the label.
		View v = find(a, TextView.class, text).get(0);
		while (!v.isClickable())
			v = (View) v.getParent();
		return v;
	}

	/** Adds a condition (section 0) or action (1) row to the rule and fills it in. */
	private static void item(Activity add, int section, int type, String param) {
		// Index 0 of the "+" views adds a condition and index 1 an action. The new row's spinner
		// and edit field come last in tree order, which is why the last ones are filled.
		// setSelection picks by spinner position.
		find(add, TextView.class, "+").get(section).performClick();
		List<Spinner> spinners = find(add, Spinner.class, null);
		spinners.get(spinners.size() - 1).setSelection(type);
		List<EditText> edits = find(add, EditText.class, null);
		edits.get(edits.size() - 1).setText(param);
	}

	/** Drags row of one list by its drag icon onto the upper or lower part of row onto of another. */
	private void drag(PriorityListFormView from, int row, PriorityListFormView to, int onto, boolean above) {
		View target = to.getChildAt(onto);
		int[] loc = new int[2];
		// Three events in order: DOWN on the source row's drag icon (child 1), then MOVE and UP on
		// the target. After each event the looper is idled so drag callbacks and relayout run
		// before the next one. The x coordinate is 5 px in from the right edge, and the DOWN lands
		// 2 px below the icon's top. For a 40 px target, above puts the MOVE and UP at top+10 and
		// below at top+30.
		View[] at = {((DragItemList) from.getChildAt(row)).getChildAt(1), target, target};
		for (int i = 0; i < 3; i++) {
			at[i].getLocationOnScreen(loc);
			long now = SystemClock.uptimeMillis();
			int y = loc[1] + (i == 0 ? 2 : above ? target.getHeight() / 4 : target.getHeight() * 3 / 4);
			at[i].getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}[i], loc[0] + at[i].getWidth() - 5, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void securityFormDragsAndSavesPriorityLists() throws Exception {
		Instance.preferences.set("tlsCipherSuites", "TLS_FALLBACK_SCSV,TLS_AES_128_GCM_SHA256");
		// The space after the comma is part of the stored value. List 2 still shows secp384r1 and
		// x25519 as enabled, and list 3 holds the two remaining curves.
		Instance.preferences.set("tlsNamedEllipticCurves", "secp384r1, x25519");
		Activity form = fromMenu("Security").get();
		List<PriorityListFormView> lists = find(form, PriorityListFormView.class, null);
		// Lists are in tree order. As the assertions show, indices 0 and 1 hold the cipher suites
		// and 2 and 3 the curves.
		assertEquals(14, lists.size());
		// the locked suite goes to the top of the disabled half; the last enabled one can't be moved
		assertEquals("TLS_AES_128_GCM_SHA256", lists.get(0).getValue());
		assertTrue(lists.get(1).getValue().startsWith("TLS_FALLBACK_SCSV,"));
		// The only enabled suite has its drag icon INVISIBLE, the same way a row is locked in
		// DragListView.
		assertEquals(View.INVISIBLE, ((DragItemList) lists.get(0).getChildAt(0)).getChildAt(1).getVisibility());
		assertEquals("secp256r1,secp521r1", lists.get(3).getValue());

		// Scrolls so the lists being dragged sit near the top of the viewport, then idles so drag
		// reads the new screen positions.
		find(form, ScrollView.class, null).get(0).scrollTo(0, lists.get(2).getTop() - 50);
		shadowOf(Looper.getMainLooper()).idle();
		// Worked through: moving row 1 above row 0 turns list 2 into x25519, secp384r1. Dropping
		// secp256r1 below row 1 then gives x25519, secp384r1, secp256r1 and leaves secp521r1 alone
		// in list 3.
		drag(lists.get(2), 1, lists.get(2), 0, true);
		drag(lists.get(3), 0, lists.get(2), 1, false);
		assertEquals("secp521r1", lists.get(3).getValue());

		// an element of a group that the data lacks gets no list; a group without a complement still lets drags start
		java.lang.reflect.Method create = PriorityListFormActivity.class.getDeclaredMethod("createPriorityListInfo", FormElement.class, FormElement.class);
		create.setAccessible(true);
		FormElement params = Tree2FormElement.convertPlist(Xml.parse("<plist><dict><key>PriorityListData</key><dict><key>Solo</key><dict><key>Key</key><string>ZrtpCiphers</string></dict></dict></dict></plist>"));
		assertNull(create.invoke(form, Tree2FormElement.convertPlist(Xml.parse("<plist><dict><key>Group</key><string>None</string></dict></plist>")), params));
		assertNotNull(create.invoke(form, Tree2FormElement.convertPlist(Xml.parse("<plist><dict><key>Key</key><string>solo</string><key>Group</key><string>Solo</string></dict></plist>")), params));
		((PriorityListFormActivity) form).onDragStart(null, new KeyValue<String>("none", "none"), 0);

		// OK saves and finishes the form. zrtpKeyAgreements is written too, although this test
		// never set it.
		row(form, "OK").performClick();
		assertTrue(form.isFinishing());
		assertEquals("x25519,secp384r1,secp256r1", Instance.preferences.get("tlsNamedEllipticCurves"));
		assertEquals("EC25,DH3k,Mult", Instance.preferences.get("zrtpKeyAgreements"));
	}

	@Test
	public void globalRulesAreAddedEditedTestedAndDeleted() throws Exception {
		// Account 2, Cell, carries both rules as its own. They are not global, so the global rules
		// start empty here.
		Instance.Registration.saveAccount(Xml.parse("<account id=\"2\"><title>Cell</title><rewriting>" + RULE9 + RULE_PLUS + "</rewriting></account>"));
		ActivityController<Activity> list = fromMenu("Number rewriting");
		Activity rules = list.get();
		assertEquals(View.VISIBLE, ((View) find(rules, CheckBox.class, null).get(0).getParent().getParent()).getVisibility());

		// add ^00 → ~2,+_ (a count must be a number); saved into the engine at once
		row(rules, "+").performClick();
		Activity add = next(rules);
		// Saving is refused while the action field holds "x", so the editor stays open until it
		// reads "2".
		item(add, 0, 0, "00");
		item(add, 1, 0, "x");
		row(add, "Save").performClick();
		assertFalse(add.isFinishing());
		find(add, EditText.class, "x").get(0).setText("2");
		item(add, 1, 1, "+");
		row(add, "Save").performClick();
		returnTo(list, add);
		// Worked through: the rule shown as ~2,+_ drops two characters and prepends "+", so
		// 00420123 becomes 420123 and then +420123. rewrite with a null account applies the global
		// rules.
		assertEquals("+420123", Instance.NumberRewriting.rewrite(null, "00420123").number);
		assertEquals(1, find(rules, TextView.class, "~2,+_").size());

		// The list labels each rule by its condition, here ^00.
		row(rules, "^00").performClick();
		Activity edit = next(rules);
		find(edit, EditText.class, "00").get(0).setText("0");
		row(edit, "Save").performClick();
		returnTo(list, edit);
		// The removal count stays at 2 although the prefix is now one character: 0420 loses "04",
		// leaving 20, then becomes +20.
		assertEquals("+20", Instance.NumberRewriting.rewrite(null, "0420").number);

		// the test screen: global rules, then the first account that changes the number
		row(rules, "Test the rules").performClick();
		// Field 0 is the input, field 1 the result and field 2 the account. 9555 matches no global
		// rule, and Cell's RULE9 drops the 9 and names Cell.
		List<EditText> fields = find(next(rules), EditText.class, null);
		fields.get(0).setText("9555");
		assertEquals("555", fields.get(1).getText().toString());
		assertEquals("Cell", fields.get(2).getText().toString());
		fields.get(0).setText("0420");
		// 0420 becomes +20 by the global rule and +201 after Cell's RULE_PLUS appends 1. This time
		// the account row is hidden.
		assertEquals("+201", fields.get(1).getText().toString());
		assertEquals(View.GONE, ((View) fields.get(2).getParent()).getVisibility());
		// a call through the default account (Cell) gets the same
		SoftphoneApplication.sInstance.dial(rules, Call.History.Record.createFromNumberSimple("0420"), DialActionSet.dialActionSetForSingleTap());
		// The dial creates history record "1", whose callee went through the same rewriting.
		assertEquals("+201", Instance.Calls.getHistoryRecord("1").callee.canonical());

		row(rules, "Help").performClick();
		assertEquals(1, find(next(rules), TextView.class, RuntimeEnvironment.getApplication().getString(
				cz.dorvezo.gui.softphone.R.string.number_rewriting_help_text)).size());

		// The first item of the long-press dialog removes the rule. With it gone, no global rules
		// remain.
		row(rules, "^0").performLongClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertEquals(0, Instance.NumberRewriting.getRewriterRules(null).getChildren().length);
	}

	@Test
	public void accountRulesGoBackInTheResultAndAddressBookRulesToTheEngine() throws Exception {
		// RewritingActivity is opened directly on an account's rule XML. Its Test the rules row is
		// hidden, unlike on the global screen.
		Activity rules = start(new Intent(RuntimeEnvironment.getApplication(), RewritingActivity.class)
				.putExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA, "<rewriting>" + RULE9 + "</rewriting>")).get();
		assertEquals(View.GONE, ((View) row(rules, "Test the rules").getParent()).getVisibility());
		row(rules, "+").performClick();
		Activity add = next(rules);
		// Spinner position 4 is saved as action type 6, so positions and the type attribute
		// differ.
		item(add, 1, 4, "");
		row(add, "Save").performClick();
		// The result is passed straight to the rules screen, without returnTo's pause and resume.
		// Back then returns every rule as XML in the result extra.
		shadowOf(rules).receiveResult(add.getIntent(), Activity.RESULT_OK, shadowOf(add).getResultIntent());
		rules.onBackPressed();
		assertEquals("<rewriting>" + RULE9 + "<rule><action type=\"6\"/></rule></rewriting>",
				shadowOf(rules).getResultIntent().getStringExtra(RewritingActivity.INTENT_EXTRA_REWRITING_DATA));
		// Account rules travel only in the result; the engine's global rules stay empty.
		assertEquals(0, Instance.NumberRewriting.getRewriterRules(null).getChildren().length);

		ActivityController<Activity> list = fromMenu("Address book matching");
		row(list.get(), "+").performClick();
		add = next(list.get());
		item(add, 0, 0, "00");
		item(add, 1, 0, "2");
		item(add, 1, 1, "+");
		// On the matching screen the first action spinner offers four entries, while the rewriting
		// editor above accepted position 4.
		assertEquals(4, find(add, Spinner.class, null).get(1).getAdapter().getCount());
		row(add, "Save").performClick();
		returnTo(list, add);
		// the matching rule finds the contact; the call goes to the number as stored
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
		ContactsProvider.insert(RuntimeEnvironment.getApplication().getContentResolver(), "Eva", null, null, null, null,
				new String[] {"00420777123456"}, new int[] {Phone.TYPE_MOBILE}, null, null);
		ContactsTest.waitFor(() -> Instance.Contacts.getContacts().size() == 1);
		ContactListActivity contacts = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		View call = ContactsTest.row(contacts.getListView(), 0).findViewById(cz.dorvezo.gui.softphone.R.id.call_contact);
		// A DOWN and an UP 10 ms apart make a tap on the row's call button.
		long down = SystemClock.uptimeMillis();
		call.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		call.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		Call.History.Record record = Instance.Calls.getHistoryRecord("1");
		assertEquals("00420777123456", record.callee.canonical());
		assertEquals("Eva", record.title);
	}
}
