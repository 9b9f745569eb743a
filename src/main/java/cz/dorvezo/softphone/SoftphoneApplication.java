/*
 * Application object that starts the engine and hosts app-wide actions. onCreate publishes
 * sInstance and sAppContext and registers a preference listener that passes each change on to
 * every SettingsObserver. It then installs Softphone as the engine's observer, loads the engine
 * and asks for a push registration when no token is stored. dial picks an Action from a
 * DialActionSet by the default account's type, and perform carries it out. For the option actions,
 * perform shows a chooser and calls itself with the picked action. updateSMSNotification recounts
 * unread messages from the engine and keeps one tagged notification in step.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.google.android.gcm.GCMRegistrar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.data.call.Action;
import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoftphoneApplication extends Application {
	public static SoftphoneApplication sInstance;
	public static AppContext sAppContext;

	private static List<SettingsObserver> sSettingsObservers = new ArrayList<SettingsObserver>();

	private final SharedPreferences.OnSharedPreferenceChangeListener mSettingsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Iterating over a copy lets an observer register another observer while being
			// notified without a ConcurrentModificationException.
			for (SettingsObserver observer : new ArrayList<SettingsObserver>(sSettingsObservers))
				observer.onSettingsChanged();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		AndroidUtil.setContext(this);
		sAppContext = new AppContext(this);
		// Each process starts with an empty observer list, so observers have to be added after
		// this point.
		sSettingsObservers = new ArrayList<SettingsObserver>();
		getSharedPreferences(AppContext.PREFERENCES_NAME, MODE_PRIVATE).registerOnSharedPreferenceChangeListener(mSettingsListener);
		registerActivityLifecycleCallbacks(new EntropyActivityLifecycleCallbacks());
		// Set before load so that any report the engine makes while loading already has a
		// receiver.
		Instance.observer = new Softphone();
		Instance.load();
		// Registration is requested only while no push token is stored; once one is saved, later
		// starts skip it.
		if (sAppContext.pushToken.get() == null)
			GCMRegistrar.register(this, Settings.GCM_SENDER_ID);
	}

	public static void addSettingsObserver(SettingsObserver observer) {
		sSettingsObservers.add(observer);
	}

	/** Makes sure the engine runs before a screen uses it. */
	public static void start(Context context) {
		// Loads only when the library is not loaded yet, so screens can call this every time
		// without reloading the engine.
		if (Instance.library == null)
			Instance.load();
	}

	/** Hands a push that is not a notification to the engine. */
	public static void handlePush(Context context, Bundle data) {
		Instance.Push.handlePush(data);
	}

	/** Performs the action that the set gives for the default account's type on the record's number. */
	public void dial(final Context context, final Call.History.Record record, DialActionSet actions) {
		final String accountId = Instance.Registration.getDefaultAccount();
		// Without a default account, the no-account dialog can only be shown from an Activity; any
		// other context just returns and nothing is dialled.
		if (accountId == null) {
			if (context instanceof Activity)
				((Activity) context).showDialog(Util.DIALOG_NO_ACCOUNT);
			return;
		}
		// An account without a "type" child is treated as "sip", so it gets the set's SIP action.
		Xml type = Instance.Registration.findAccount(accountId).getChild("type");
		perform(context, record, accountId, actions.dialActionForAccountType(type == null ? "sip" : type.getValue()));
	}

	private void perform(final Context context, final Call.History.Record record, final String accountId, Action action) {
		String number = record.callee.canonical();
		switch (action) {
			case Off:
				break;
			case GsmCall:
				// NEW_TASK is added because the context may not be an Activity, and starting an
				// activity from another context needs a new task.
				context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(number))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				break;
			case Text:
				context.startActivity(new Intent(context, ListMessageActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("recipient", SMSUtil.getRecipients(Collections.singletonList(number))));
				break;
			case ShowOptions:
			case ShowGsmOptions:
				// choices and titles are parallel by index, so tapping item 1 performs GsmCall. No
				// choice is an options action, so the recursion goes only one level deep.
				final Action[] choices = {Action.VoiceCall, Action.GsmCall, Action.Text};
				String[] titles = {getString(R.string.dial_voice_call), getString(R.string.dial_gsm_call), getString(R.string.dial_text)};
				new AlertDialog.Builder(context)
						.setTitle(R.string.call_options)
						.setItems(titles, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								perform(context, record, accountId, choices[which]);
							}
						}).show();
				break;
			default:
				// VoiceCall and any other remaining action dial the number through the engine on
				// the default account.
				Instance.Calls.dial(accountId, number);
				break;
		}
	}

	/** Offers the cursor's numbers and dials the one picked; null when the cursor has none. */
	public Dialog createCallDialog(final Activity activity, final Cursor cursor) {
		final List<String> numbers = new ArrayList<String>();
		int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		// Keeps the first copy of each distinct number string; a number stored twice on the
		// contact appears once.
		while (cursor.moveToNext())
			if (!numbers.contains(cursor.getString(column)))
				numbers.add(cursor.getString(column));
		if (numbers.isEmpty())
			return null;
		cursor.close();
		AlertDialog dialog = new AlertDialog.Builder(activity)
				.setTitle(R.string.call_options)
				.setItems(numbers.toArray(new String[numbers.size()]), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The picked number is dialled as if single-tapped, through the default
						// account's single-tap action.
						dial(activity, Call.History.Record.createFromNumberSimple(numbers.get(which)), DialActionSet.dialActionSetForSingleTap());
					}
				}).create();
		dialog.show();
		return dialog;
	}

	private static final String SMS_NOTIFICATION_TAG = "SMS";

	/** One notification with the number of unread messages that opens the newest one's conversation; none when all are read. */
	public void updateSMSNotification() {
		SMS.FetchResult messages = Instance.Messaging.fetchMessages(new SMS.FetchConstraint());
		int unread = 0;
		// Recipients come from the first unread message in the fetch result; that conversation is
		// the one the notification opens.
		String recipients = null;
		for (int i = 0; i < messages.getFetchedCount(); i++) {
			if (messages.getMessage(i).isRead())
				continue;
			// Post-increment: the test sees the count before it rises, so only the first unread
			// message sets recipients.
			if (unread++ == 0)
				recipients = messages.getMessage(i).getRecipients();
		}
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (unread == 0) {
			// Cancelling with the same tag and id 0 used by notify removes exactly this
			// notification.
			manager.cancel(SMS_NOTIFICATION_TAG, 0);
			return;
		}
		Intent open = new Intent(this, ListMessageActivity.class).putExtra("recipient", recipients).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		manager.notify(SMS_NOTIFICATION_TAG, 0, new Notification.Builder(this)
				.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.unread_messages, unread))
				.setNumber(unread)
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build());
	}
}
