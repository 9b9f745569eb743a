package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.data.SMS;

import java.util.List;

/**
 * Text message helpers: conversations, the contacts of their numbers and the message sounds.
 */
public class SMSUtil {
	/** Sounds for playSound: ToneGenerator tones. */
	public static final int ID_SOUND_SMS_OUTGOING = ToneGenerator.TONE_PROP_ACK;
	public static final int ID_SOUND_SMS_INCOMING = ToneGenerator.TONE_PROP_BEEP2;

	/** The conversation of the numbers, as the "recipient" extra gives it: each URL-encoded, joined by '&'. */
	public static String getRecipients(List<String> numbers) {
		StringBuilder recipients = new StringBuilder();
		for (String number : numbers) {
			if (recipients.length() > 0)
				recipients.append('&');
			recipients.append(Uri.encode(number));
		}
		return recipients.toString();
	}

	public static SMS.Message createMessage(String text, List<String> numbers) {
		SMS.Message message = SMS.Message.create();
		message.setText(text);
		message.setRecipients(getRecipients(numbers));
		return message;
	}

	/** {contact id, lookup key, display name} of the contact with the number, or null. */
	private static String[] findContact(Context context, String number) {
		Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
				new String[] {PhoneLookup._ID, PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor == null)
			return null;
		try {
			return cursor.moveToFirst() ? new String[] {cursor.getString(0), cursor.getString(1), cursor.getString(2)} : null;
		} finally {
			cursor.close();
		}
	}

	/** The name of the contact with the number, or null. */
	public static String getContactName(Context context, String number) {
		String[] contact = findContact(context, number);
		return contact == null ? null : contact[2];
	}

	/** Opens the contact with the number, or offers to add one when there is none. */
	public static void viewContact(Activity activity, String number) {
		String[] contact = findContact(activity, number);
		if (contact == null)
			addToContact(activity, number);
		else
			activity.startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.getLookupUri(Long.parseLong(contact[0]), contact[1])));
	}

	/** Opens the contacts app to add the number to a new or an existing contact. */
	public static void addToContact(Activity activity, String number) {
		activity.startActivity(new Intent(Intent.ACTION_INSERT_OR_EDIT).setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE)
				.putExtra(ContactsContract.Intents.Insert.PHONE, number));
	}

	/** The contacts' names (a number without a contact as it is), comma separated. */
	public static CharSequence getContactString(Context context, List<String> numbers) {
		StringBuilder text = new StringBuilder();
		for (String number : numbers) {
			String name = getContactName(context, number);
			text.append(text.length() > 0 ? ", " : "").append(TextUtils.isEmpty(name) ? number : name);
		}
		return text;
	}

	/** Shows each number, after its contact's name when it has one. */
	public static void loadAddressesAsText(Context context, TextView view, List<String> numbers) {
		StringBuilder text = new StringBuilder();
		for (String number : numbers) {
			String name = getContactName(context, number);
			text.append(text.length() > 0 ? ", " : "").append(TextUtils.isEmpty(name) ? number : name + " <" + number + ">");
		}
		view.setText(text);
	}

	public static void playSound(Context context, int soundId) {
		try {
			final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
			tone.startTone(soundId, 150);
			AndroidUtil.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					tone.release();
				}
			}, 300);
		} catch (RuntimeException e) {
			// the audio system refused a tone generator: no sound
		}
	}
}
