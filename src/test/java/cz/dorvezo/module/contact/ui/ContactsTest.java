/*
 * Robolectric tests that run the contact screens and the engine's address book against
 * ContactsProvider, registered under the contacts authority. setUp saves one SIP account and
 * inserts three contacts: one with a photo, company, address, a URL and three numbers, one number
 * given twice with different types; one with a single mobile number; one with only an email
 * address. The engine collects contacts off the main thread, so waitFor polls while idling the
 * looper. detail opens ContactDetailActivity for the contact whose id is in jan, and row lays out
 * a list and builds one adapter row. Tests check collection, detail actions, deletion, list
 * dialling and smart-contact colours.
 */
package cz.dorvezo.module.contact.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.util.ContactDecorator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	/**
	 * Resolver of the test application, through which inserts reach the registered provider.
	 */
	private ContentResolver resolver;
	/**
	 * Id of the contact with three numbers; detail opens it and later tests reassign it to a
	 * reinserted contact.
	 */
	private long jan;

	@Before
	public void setUp() {
		// Registering under "com.android.contacts" routes the ContactsContract URIs used below to
		// this provider.
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// An account exists so dialling from the screens records calls; the tests expect history
		// records "1", "2" and "3" in order.
		Instance.Registration.saveAccount(Xml.parse("<account id=\"1\"><title>Office</title><type>sip</type></account>"));
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A 4x4 PNG serves as the contact photo, so the detail screen is expected to show a
		// BitmapDrawable.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		// The same number is given work and mobile types; the detail test expects one row labelled
		// Mobile for it.
		jan = ContactsProvider.insert(resolver, "Jan Novak", "Dorvezo", new String[] {"Main 1", "Brno"}, photo.toByteArray(), null,
				new String[] {"+420603123456", "+420603123456", "+44 7700 900123"}, new int[] {Phone.TYPE_WORK, Phone.TYPE_MOBILE, Phone.TYPE_HOME},
				null, new String[] {"http://jan.example"});
		ContactsProvider.insert(resolver, "Eva", null, null, null, null, new String[] {"+420777000111"}, new int[] {Phone.TYPE_MOBILE}, null, null);
		// A contact with no name and only an email; the engine is expected to use the address as
		// its display name.
		ContactsProvider.insert(resolver, null, null, null, null, null, null, null, new String[] {"x@example.org"}, null);
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 200 rounds of idling plus a 10 ms sleep, about 2 seconds of sleeping, give
		// background threads time; the final assertion fails the test if the condition never held.
		for (int i = 0; i < 200 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void engineCollectsTheAddressBookAndFollowsChanges() throws Exception {
		waitFor(() -> Instance.Contacts.getContacts().size() == 3);
		// Index 0 is expected to be the contact with three numbers; its city is the second element
		// of the address array.
		Map<String, Object> dict = Instance.Contacts.getContacts().get(0);
		assertEquals("Jan Novak", dict.get("displayName"));
		assertEquals("Dorvezo", dict.get("company"));
		assertEquals("Brno", dict.get("city"));
		// the engine counts the contacts, then fetches the avatar the index names; the index stays
		String avatar = (String) dict.get("avatar");
		waitFor(() -> Instance.Contacts.getAvatar(avatar) != null);
		assertEquals(avatar, Instance.Contacts.hash(Instance.Contacts.getAvatar(avatar)));
		// Fetching the avatar must leave the contact list unchanged at three.
		assertEquals(3, Instance.Contacts.getContacts().size());
		assertTrue(Instance.Log.getLines().contains("Address book: 3 contacts"));
		List<Map<String, Object>> entries = (List<Map<String, Object>>) dict.get("contactEntries");
		// the duplicated number is one entry
		assertEquals(3, entries.size());
		assertEquals(String.valueOf(Phone.TYPE_WORK), entries.get(0).get("label"));
		assertEquals("url", entries.get(2).get("type"));
		assertEquals("x@example.org", Instance.Contacts.getContacts().get(2).get("displayName"));
		// A number written with spaces is expected to be matched to the contact, giving its name
		// as the record title.
		assertEquals("Jan Novak", Call.History.Record.createFromNumberSimple("+44 7700 900123").title);

		// A contact added after collection must be picked up, with the log line showing the new
		// count of 4.
		ContactsProvider.insert(resolver, "Petr", null, null, null, null, null, null, null, null);
		waitFor(() -> Instance.Contacts.getContacts().size() == 4);
		assertTrue(Instance.Log.getLines().contains("Address book: 4 contacts"));
	}

	private ContactDetailActivity detail(ActivityController<ContactDetailActivity>[] holder) {
		// The screen is opened by lookup URI built from the contact id, as another app would open
		// it.
		Uri lookup = Contacts.getLookupUri(resolver, Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(jan)));
		ActivityController<ContactDetailActivity> controller = Robolectric.buildActivity(ContactDetailActivity.class, new Intent().setData(lookup)).setup();
		if (holder != null)
			holder[0] = controller;
		// The screen's queries complete on the main looper, so it is idled before the activity is
		// returned.
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	public static View row(ListView list, int position) {
		// The list is given a 480x800 layout; passing null as convertView makes each call build a
		// fresh row from current data.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void detailMergesNumbersAndActsOnThem() throws Exception {
		ActivityController<ContactDetailActivity>[] holder = new ActivityController[1];
		ContactDetailActivity activity = detail(holder);
		ListView list = activity.getListView();
		assertEquals("Jan Novak", ((TextView) activity.findViewById(R.id.name)).getText().toString());
		assertTrue(((android.widget.ImageView) activity.findViewById(R.id.photo)).getDrawable() instanceof BitmapDrawable);
		// Three numbers give two rows because the duplicate is merged.
		assertEquals(2, list.getAdapter().getCount());
		// the duplicated number is one row, with the type that takes precedence
		View czech = row(list, 0);
		assertEquals("Mobile", ((TextView) czech.findViewById(R.id.action)).getText().toString());
		assertEquals(View.VISIBLE, czech.findViewById(R.id.country).getVisibility());
		// The rate arrives asynchronously, so the row is rebuilt on each poll until it shows "0.08
		// USD/min".
		waitFor(() -> ((TextView) row(list, 0).findViewById(R.id.rate)).getText().toString().equals("0.08 USD/min"));
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.primary).getVisibility());

		// make default from the context menu, then call from it
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		// Item Menu.FIRST + 1 makes the number the default; after that the primary mark shows and
		// a rebuilt menu no longer offers it.
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(czech, 0, 0));
		activity.onContextItemSelected(menu.findItem(Menu.FIRST + 1));
		waitFor(() -> row(list, 0).findViewById(R.id.primary).getVisibility() == View.VISIBLE);
		menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(czech, 0, 0));
		assertNull(menu.findItem(Menu.FIRST + 1));
		// Item Menu.FIRST dials the number, creating history record "1" titled with the contact's
		// name.
		activity.onContextItemSelected(menu.findItem(Menu.FIRST));
		assertEquals("Jan Novak", Instance.Calls.getHistoryRecord("1").title);

		// a touch on a row dials its number
		View uk = row(list, 1);
		long down = SystemClock.uptimeMillis();
		// A DOWN followed 10 ms later by an UP at the same point is a tap, which is expected to
		// dial the UK number as record "2".
		uk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		uk.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("+447700900123", Instance.Calls.getHistoryRecord("2").callee.canonical());

		// the call key offers each of the contact's numbers once
		activity.onKeyDown(KeyEvent.KEYCODE_CALL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		// The call key offers two numbers, one per merged row; picking item 1 dials the UK number
		// as record "3".
		assertEquals(2, numbers.getListView().getAdapter().getCount());
		shadowOf(numbers).clickOnItem(1);
		assertEquals("+447700900123", Instance.Calls.getHistoryRecord("3").callee.canonical());

		shadowOf(activity).clickMenuItem(R.id.menu_edit_contact);
		// Edit is expected to start an ACTION_EDIT intent rather than edit in place.
		assertEquals(Intent.ACTION_EDIT, shadowOf(activity).getNextStartedActivity().getAction());

		shadowOf(activity).clickMenuItem(R.id.menu_delete_contact);
		((AlertDialog) shadowOf(activity).getDialogById(1)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		Cursor gone = resolver.query(Contacts.CONTENT_URI, null, Contacts._ID + "=" + jan, null, null);
		// A query by the contact id must return no rows after the delete.
		assertEquals(0, gone.getCount());
	}

	@Test
	public void detailEndsWhenTheContactIsGone() {
		ActivityController<ContactDetailActivity>[] holder = new ActivityController[1];
		detail(holder);
		// The contact is deleted while the screen is stopped; starting it again is expected to
		// finish it.
		holder[0].pause().stop();
		resolver.delete(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(jan)), null, null);
		holder[0].start();
		assertTrue(holder[0].get().isFinishing());

		// removed by another app while the screen shows it
		jan = ContactsProvider.insert(resolver, "Jan", null, null, null, null, new String[] {"+420603123456"}, new int[] {Phone.TYPE_MOBILE}, null, null);
		ContactDetailActivity shown = detail(null);
		resolver.delete(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(jan)), null, null);
		// Deleted while the screen is showing; idling delivers the change, after which the screen
		// is expected to finish.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shown.isFinishing());
	}

	@Test
	public void listDialsOneNumberAndOffersSeveral() throws Exception {
		// The list screen is opened only after the engine holds all three contacts.
		waitFor(() -> Instance.Contacts.getContacts().size() == 3);
		ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ListView list = activity.getListView();
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Eva has one number
		View eva = row(list, 0);
		assertEquals("Eva", ((TextView) eva.findViewById(R.id.name)).getText().toString());
		View call = eva.findViewById(R.id.call_contact);
		long down = SystemClock.uptimeMillis();
		call.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		call.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		assertEquals("Eva", Instance.Calls.getHistoryRecord("1").title);

		// Jan has two: his are offered and the one picked is dialled
		call = row(list, 1).findViewById(R.id.call_contact);
		call.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		call.dispatchTouchEvent(MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_UP, 1, 1, 0));
		// For the contact with two numbers the call button dials nothing; it is expected to offer
		// both numbers in a context menu instead.
		assertNull(Instance.Calls.getHistoryRecord("2"));
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		activity.onCreateContextMenu(menu, list, null);
		assertEquals(2, menu.size());
		// Picking item 1 of the menu dials the UK number as record "2".
		activity.onContextItemSelected(menu.getItem(1));
		assertEquals("+447700900123", Instance.Calls.getHistoryRecord("2").callee.canonical());

		// Clicking the row itself, not its call button, opens the detail screen for that contact.
		list.performItemClick(row(list, 1), 1, jan);
		assertEquals(ContactDetailActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smartContactsColourNameAndNumber() throws Exception {
		waitFor(() -> Instance.Contacts.getContacts().size() == 3);
		// The smart number is added with spaces, and load is called so the decorator reads the new
		// data before styling.
		Instance.SmartContacts.addSmartNumber("+44 7700 900123", "jan.novak");
		ContactDecorator.getInstance().load();
		TextView name = new TextView(RuntimeEnvironment.getApplication());
		ContactDecorator.getInstance().styleName(name, jan);
		assertEquals(AndroidUtil.getColor(R.color.smartcontact_name), name.getCurrentTextColor());
		// The canonical form without spaces must still match the smart number, while the other
		// contact's number must not get the smart colour.
		ContactDecorator.getInstance().styleNumber(name, "+447700900123");
		assertEquals(AndroidUtil.getColor(R.color.smartcontact_number), name.getCurrentTextColor());
		ContactDecorator.getInstance().styleNumber(name, "+420777000111");
		assertNotEquals(AndroidUtil.getColor(R.color.smartcontact_number), name.getCurrentTextColor());
	}
}
