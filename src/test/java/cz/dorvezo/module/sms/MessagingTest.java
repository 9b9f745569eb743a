/*
 * Robolectric tests of messaging. They cover the conversation screen ListMessageActivity, opened
 * from a dial action or directly with recipients in the intent. Also covered: sending, receiving,
 * copy and delete from the context menu, drafts, paging, the account picker, resending failed
 * messages, and push handling through the GCM receiver and GCMIntentService. The static helpers
 * create accounts, advance the main looper's clock, open the screen and read views. State in
 * Instance persists across the steps of a test, so message counts include everything sent or
 * received earlier in it.
 */
package cz.dorvezo.module.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.host.ContactsProvider;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.pushnotification.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * The title "Acc" plus id is what message rows show, as in "Acc1 · Not sent".
	 */
	static void account(String id) {
		Instance.Registration.saveAccount(Xml.parse("<account id=\"" + id + "\"><title>Acc" + id + "</title></account>"));
	}

	/**
	 * Advances the fake clock and runs every main-looper task that falls due, such as send timers.
	 */
	static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
	}

	static ListMessageActivity open(Intent intent) {
		return Robolectric.buildActivity(ListMessageActivity.class, intent).setup().get();
	}

	static void send(Activity a, String text) {
		((TextView) a.findViewById(R.id.sms_text_field)).setText(text);
		a.findViewById(R.id.send_sms).performClick();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int rows(Activity a) {
		return ((ListView) a.findViewById(R.id.list_message)).getAdapter().getCount();
	}

	/**
	 * Treats message 0 of an unconstrained fetch as the newest one.
	 */
	static SMS.Message newest() {
		return Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getMessage(0);
	}

	/**
	 * The menu info carries the list position as both position and id, since onContextItemSelected
	 * reads the row from it. As the tests use it, item 1 copies and item 0 deletes.
	 */
	static RoboMenuItem row(int id, int position) {
		final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, position);
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		};
	}

	@Test
	public void conversationFromTheTextDialAction() {
		Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts");
		ContactsProvider.insert(context.getContentResolver(), "Bob", null, null, null, null, new String[] {"+420603123456"}, new int[] {2}, null, null);
		account("1");
		// The incoming number has spaces yet still matches Bob's contact. The message posts a
		// notification with tag SMS and id 0.
		Instance.Messaging.receiveMessage("1", "+420 603 123 456", "Hi");
		assertNotNull(shadowOf(notifications).getNotification("SMS", 0));

		Activity main = Robolectric.buildActivity(Activity.class).setup().get();
		SoftphoneApplication.sInstance.dial(main, Call.History.Record.createFromNumberSimple("+420603123456"), DialActionSet.dialActionSetForDialAction("text"));
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The recipient extra is URL-encoded, with "+" as %2B.
		assertEquals("%2B420603123456", intent.getStringExtra("recipient"));
		ActivityController<ListMessageActivity> controller = Robolectric.buildActivity(ListMessageActivity.class, intent).setup();
		ListMessageActivity a = controller.get();
		assertNull(shadowOf(notifications).getNotification("SMS", 0));
		assertEquals("Bob", text(a, R.id.message_contact_name));
		assertEquals("View contact", text(a, R.id.add_contact));
		// Two rows: a date row and "Hi".
		assertEquals(2, rows(a));

		// sent through the one account, under a new date row; a second send waits for the first one's state
		idle(200000);
		send(a, " Hello ");
		assertEquals("", text(a, R.id.sms_text_field));
		assertEquals(4, rows(a));
		send(a, "Again");
		// While the first message is still sending, the second send only shows the sending dialog.
		// The text stays in the field.
		assertEquals(a.getString(R.string.sending_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		idle(10);
		assertTrue(a.mIsMessageSent);

		// an incoming message of the conversation reloads it, read
		Instance.Messaging.receiveMessage("1", "+420603123456", "Yes");
		// The conversation is open, so the message is read and no SMS notification is posted.
		assertEquals(5, rows(a));
		assertNull(shadowOf(notifications).getNotification("SMS", 0));

		a.onContextItemSelected(row(1, 4));
		assertEquals("Yes", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		a.onContextItemSelected(row(0, 4));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertEquals(4, rows(a));

		// the unsent text is kept as a draft on pause and restored
		controller.pause().stop().destroy();
		assertEquals("Again", Instance.Messaging.loadDraftMessage("%2B420603123456").getText());
		a = open(intent);
		assertEquals("Again", text(a, R.id.sms_text_field));
		// a message handed in the intent is sent once, not again on recreation
		controller = Robolectric.buildActivity(ListMessageActivity.class, new Intent(intent).putExtra("content", "Go").putExtra("sender_id", "1")).setup();
		controller.recreate();
		// The count stays at 3 only if recreate did not send "Go" a second time.
		assertEquals(3, Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getFetchedCount());
		// The first opened screen's up button finishes it and starts the messages tab.
		a.findViewById(R.id.img_up_nav).performClick();
		assertTrue(a.isFinishing());
		assertEquals(ListMessageActivity.MESSAGE_TAB, shadowOf(a).getNextStartedActivity().getStringExtra(ListMessageActivity.MESSAGE_TAB));
	}

	@Test
	public void accountsFailureResendAndRecipients() {
		// Two recipients are joined by "&". With no account yet, sending only shows the no-account
		// toast.
		ListMessageActivity a = open(new Intent().putExtra("recipient", "%2B1&%2B2"));
		send(a, "x");
		assertEquals(a.getString(R.string.no_message_acc), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.layout_contact_buttons).getVisibility());
		assertEquals("+1, +2", text(a, R.id.list_recipients_text));
		a.findViewById(R.id.details).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.list_recipient_buttons).getVisibility());
		((ViewGroup) a.findViewById(R.id.list_recipient_buttons)).getChildAt(2).performClick();
		assertEquals("+2", shadowOf(a).getNextStartedActivity().getStringExtra(android.provider.ContactsContract.Intents.Insert.PHONE));

		// 30 messages: 25 with "load earlier", then all
		account("1");
		account("2");
		// idle(1) after each receive gives every message its own time.
		for (int i = 0; i < 30; i++, idle(1))
			Instance.Messaging.receiveMessage("1", "+1", "m" + i);
		a = open(new Intent().putExtra("recipient", "%2B1"));
		// Besides the messages there are two more rows in both counts. Clicking row 0, the
		// load-earlier row, shows all 30.
		assertEquals(25 + 2, rows(a));
		ListView list = a.findViewById(R.id.list_message);
		list.getAdapter().getView(0, null, list).performClick();
		assertEquals(30 + 2, rows(a));

		// two accounts: the message goes through the one picked
		send(a, "picked");
		// With two accounts a picker opens, and item 1 sends through account 2.
		a.onContextItemSelected(new RoboMenuItem(1));
		idle(10);
		assertEquals("2", newest().getAccountId());

		// a message of an unregistered account fails and is resent
		Instance.System.networkChanged(Network.None);
		send(a, "lost");
		a.onContextItemSelected(new RoboMenuItem(0));
		idle(10);
		View failed = list.getAdapter().getView(rows(a) - 1, null, list);
		assertTrue(((TextView) failed.findViewById(R.id.message_info)).getText().toString().endsWith("Acc1 · Not sent"));
		Instance.System.networkChanged(Network.WiFi);
		// a dismissed picker keeps the failed message and leaves Copy to the list
		failed.findViewById(R.id.message_resend).performClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		idle(10);
		// 32 means 30 received, plus "picked", plus "lost". Cancelling the picker removed nothing.
		assertEquals(32, Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getFetchedCount());
		a.onContextItemSelected(row(1, rows(a) - 1));
		assertEquals("lost", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		failed.findViewById(R.id.message_resend).performClick();
		a.onContextItemSelected(new RoboMenuItem(0));
		idle(10);
		assertEquals(SMS.Message.State.Sent, newest().getState());
		// The count is still 32, so the resend reuses the failed message rather than adding a
		// copy.
		assertEquals(32, Instance.Messaging.fetchMessages(new SMS.FetchConstraint()).getFetchedCount());
	}

	/** Runs the service that the manifest's GCM receiver started for a broadcast. */
	void runStartedService() {
		// Runs pending main-looper tasks so the broadcast reaches the receiver and the service
		// start is recorded. The service is then built from that start intent and started with
		// flags 0 and start id 1. All loopers are idled so its work finishes, and a last idle runs
		// what it posted back to the main thread.
		idle(0);
		Robolectric.buildService(GCMIntentService.class, shadowOf((Application) context).getNextStartedService()).create().startCommand(0, 1);
		for (Looper looper : ShadowLooper.getAllLoopers())
			shadowOf(looper).idle();
		idle(0);
	}

	/** GCM's broadcast of a push to the app. */
	void push(String... extras) {
		// The category is the app's package, as GCM addresses its broadcasts. extras are key/value
		// pairs, so an odd count throws.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName());
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		context.sendBroadcast(intent);
		runStartedService();
	}

	String shown(String tag, String key) {
		Notification n = shadowOf(notifications).getNotification(tag, 0);
		// Null when no notification with this tag and id 0 exists. A missing extra yields the
		// string "null".
		return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
	}

	@Test
	public void pushes() {
		// the app's start asks for a registration, which GCM answers with a broadcast
		runStartedService();
		assertNotNull(Instance.Push.getRegistrationId());
		assertEquals(Instance.Push.getRegistrationId(), SoftphoneApplication.sAppContext.pushToken.get());

		push("alert", "incoming_call_missed", "c", "+1");
		assertNull(shown("GCMIntentService", Notification.EXTRA_TEXT));
		// The shown sender drops everything from "@" on, and the body goes into the sub text.
		push("alert", "incoming_message", "c", "+420603123456@sip.example.com", "body", "Hi");
		assertEquals("New message from +420603123456", shown("GCMIntentService", Notification.EXTRA_TEXT));
		assertEquals("Hi", shown("GCMIntentService", Notification.EXTRA_SUB_TEXT));
		push("notification", "Plain");
		assertEquals("Plain", shown("GCMIntentService", Notification.EXTRA_TEXT));

		// neither: the engine gets it, and a message push becomes an unread message
		account("1");
		// The push has neither an alert nor a notification extra. With an account present it
		// becomes a stored message and an unread notification under tag SMS.
		push("c", "+420603123456@sip.example.com", "body", "Hello");
		assertEquals("Hello", newest().getText());
		assertEquals("Unread messages: 1", shown("SMS", Notification.EXTRA_TEXT));
	}
}
