package cz.dorvezo.internal;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;

import cz.dorvezo.host.ContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The query shapes of AddressBook and ContactDetailActivity against the contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class ContactQueriesTest {
	static class Changes extends ContentObserver {
		int mCount;

		Changes() {
			super(new Handler(Looper.getMainLooper()));
		}

		@Override
		public void onChange(boolean selfChange) {
			mCount++;
		}
	}

	static String first(Cursor c, String column) {
		try {
			return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
		} finally {
			c.close();
		}
	}

	@Test
	public void appQueriesWork() throws Exception {
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Changes dataChanges = new Changes();
		cr.registerContentObserver(Data.CONTENT_URI, true, dataChanges);
		long jan = ContactsProvider.insert(cr, "Jan Novak", "Dorvezo", new String[] { "Main 1", "Brno" }, new byte[] { 1, 2 },
				"content://media/internal/audio/media/7", new String[] { "602 222 333", "+420 601 111 222" },
				new int[] { Phone.TYPE_WORK, Phone.TYPE_MOBILE }, new String[] { "jan@example.com" }, new String[] { "example.com" });
		ContactsProvider.insert(cr, null, "Acme", null, null, null, null, null, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dataChanges.mCount > 0);

		// AddressBook: count, iteration, rows by mimetype, photo
		Cursor c = cr.query(Contacts.CONTENT_URI, new String[] { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER }, null, null, null);
		assertEquals(2, c.getCount());
		assertTrue(c.moveToLast());
		assertEquals("Acme", c.getString(1));
		assertEquals(0, c.getInt(2));
		c.close();
		String[] args = { String.valueOf(jan) };
		String byKind = Data.CONTACT_ID + " = ? AND " + Data.MIMETYPE + " = ?";
		assertEquals("Novak", first(cr.query(Data.CONTENT_URI, null, byKind, new String[] { args[0], StructuredName.CONTENT_ITEM_TYPE }, null), StructuredName.FAMILY_NAME));
		assertEquals("Dorvezo", first(cr.query(Data.CONTENT_URI, null, byKind, new String[] { args[0], Organization.CONTENT_ITEM_TYPE }, null), Organization.COMPANY));
		assertEquals("Brno", first(cr.query(StructuredPostal.CONTENT_URI, null, Data.CONTACT_ID + " = ?", args, null), StructuredPostal.CITY));
		assertEquals("jan@example.com", first(cr.query(Email.CONTENT_URI, new String[] { Email.DATA, Email.TYPE, Email.LABEL }, Email.CONTACT_ID + " = ?", args, null), Email.DATA));
		assertEquals(String.valueOf(Website.TYPE_HOMEPAGE), first(cr.query(Data.CONTENT_URI, new String[] { Website.URL, Website.TYPE, Website.LABEL }, byKind, new String[] { args[0], Website.CONTENT_ITEM_TYPE }, null), Website.TYPE));
		Uri contact = ContentUris.withAppendedId(Contacts.CONTENT_URI, jan);
		c = cr.query(Uri.withAppendedPath(contact, Contacts.Photo.CONTENT_DIRECTORY), new String[] { Contacts.Photo.PHOTO }, null, null, null);
		assertTrue(c.moveToFirst());
		assertArrayEquals(new byte[] { 1, 2 }, c.getBlob(0));
		c.close();
		assertEquals(2, Contacts.openContactPhotoInputStream(cr, contact).available());

		// ContactDetailActivity: lookup URI, phone rows, make default, observer, delete
		Uri lookup = Contacts.getLookupUri(cr, contact);
		assertEquals(contact, Contacts.lookupContact(cr, lookup));
		String[] projection = { Phone._ID, Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Phone.TYPE, Phone.LABEL, Phone.NUMBER,
				Phone.IS_SUPER_PRIMARY, Contacts.CUSTOM_RINGTONE, Phone.CONTACT_ID };
		Cursor phones = cr.query(Phone.CONTENT_URI, projection, Phone.CONTACT_ID + " = ?", new String[] { lookup.getLastPathSegment() }, Phone.NUMBER + " ASC");
		assertTrue(phones.moveToFirst());
		assertEquals("+420 601 111 222", phones.getString(5));
		assertEquals("Jan Novak", phones.getString(2));
		assertEquals("content://media/internal/audio/media/7", phones.getString(7));
		Changes cursorChanges = new Changes();
		phones.registerContentObserver(cursorChanges);
		ContentValues primary = new ContentValues();
		primary.put(Data.IS_SUPER_PRIMARY, 1);
		cr.update(ContentUris.withAppendedId(Data.CONTENT_URI, phones.getLong(0)), primary, null, null);
		phones.moveToNext();
		cr.update(ContentUris.withAppendedId(Data.CONTENT_URI, phones.getLong(0)), primary, null, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cursorChanges.mCount > 0);
		assertTrue(phones.requery() && phones.moveToFirst());
		assertEquals(0, phones.getInt(6));
		assertTrue(phones.moveToNext());
		assertEquals(1, phones.getInt(6));
		phones.close();

		assertEquals(args[0], first(cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode("601111222")),
				new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null), PhoneLookup._ID));
		assertEquals(1, cr.delete(lookup, null, null));
		assertNull(Contacts.lookupContact(cr, lookup));
		assertNull(first(cr.query(Data.CONTENT_URI, null, Data.CONTACT_ID + " = ?", args, null), Data._ID));
	}
}
