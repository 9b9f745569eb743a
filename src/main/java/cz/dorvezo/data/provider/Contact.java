package cz.dorvezo.data.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;

import java.io.IOException;
import java.io.InputStream;

/**
 * The system's contacts, as the app reads them.
 */
public class Contact {
	public static final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

	/** The phone rows (_id, number, type, label) of the contact with the id args[0]. */
	public static Cursor queryContactByArguments(ContentResolver resolver, String[] args) {
		return resolver.query(Phone.CONTENT_URI, new String[] {CommonDataKinds.Phone._ID, CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.LABEL},
				Phone.Lookup.getSelection(), args, null);
	}

	public static class Utils {
		public static String getPhoneTypeLabel(Context context, int type) {
			return CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
		}

		/** The contact's photo, or null when it has none. */
		public static Bitmap getPhoto(ContentResolver resolver, Uri contactUri) {
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
			if (in == null)
				return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
					// nothing left to read
				}
			}
		}

		/** The contact URI of a lookup URI, whose last segment is the contact's id. */
		public static Uri getContactUri(Uri lookupUri) {
			return ContentUris.withAppendedId(CONTENT_URI, ContentUris.parseId(lookupUri));
		}

		/** The current lookup URI of the contact, or null when it was removed. */
		public static Uri getLookupUri(ContentResolver resolver, Uri lookupUri) {
			Uri contactUri = ContactsContract.Contacts.lookupContact(resolver, lookupUri);
			return contactUri == null ? null : ContactsContract.Contacts.getLookupUri(resolver, contactUri);
		}
	}

	public static class Phone {
		public static final Uri CONTENT_URI = CommonDataKinds.Phone.CONTENT_URI;

		/** The order in which a number's types win when it is stored under several: lower first. */
		private static final int[] PRECEDENCE = {CommonDataKinds.Phone.TYPE_MOBILE, CommonDataKinds.Phone.TYPE_MAIN, CommonDataKinds.Phone.TYPE_WORK, CommonDataKinds.Phone.TYPE_HOME,
				CommonDataKinds.Phone.TYPE_WORK_MOBILE, CommonDataKinds.Phone.TYPE_OTHER};

		/** Makes the phone row the contact's default number. */
		public static void makeDefault(ContentResolver resolver, long phoneId) {
			ContentValues values = new ContentValues();
			values.put(CommonDataKinds.Phone.IS_SUPER_PRIMARY, 1);
			values.put(CommonDataKinds.Phone.IS_PRIMARY, 1);
			resolver.update(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneId), values, null, null);
		}

		public static int getTypePrecedence(int type) {
			for (int i = 0; i < PRECEDENCE.length; i++)
				if (PRECEDENCE[i] == type)
					return i;
			return PRECEDENCE.length;
		}

		public static class Lookup {
			/** Selects the phone rows of the contact whose id is the argument. */
			public static String getSelection() {
				return CommonDataKinds.Phone.CONTACT_ID + "=?";
			}
		}
	}
}
