/*
 * Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Contacts, raw contacts and data rows live in an in-memory SQLite database and are read
 * through ContactsContract's URIs and column names: Contacts (/#, lookup/<key>[/#], .../photo),
 * RawContacts, Data and its Phone, Email and StructuredPostal views, and PhoneLookup. Deletes,
 * is_primary/is_super_primary updates that keep one primary row per kind, and change
 * notifications work as on a phone. The host registers it:
 * Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").
 */
package cz.dorvezo.host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ContactsProvider extends ContentProvider {
	/** The mimetypes behind Data's path views data/phones, data/emails and data/postals. */
	private static final List<String> KINDS = Arrays.asList("phones", "emails", "postals");
	private static final String[] KIND_TYPES = { Phone.CONTENT_ITEM_TYPE, Email.CONTENT_ITEM_TYPE,
			StructuredPostal.CONTENT_ITEM_TYPE };

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT)");
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, custom_ringtone TEXT)");
				StringBuilder data = new StringBuilder("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
						+ " raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
						+ " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0");
				for (int i = 1; i <= 14; i++)
					data.append(", data").append(i).append(" TEXT");
				db.execSQL(data + ", data15 BLOB)");
				// As on a phone, the display name falls back to the company, a number, an e-mail
				db.execSQL("CREATE VIEW view_contacts AS SELECT _id, lookup, COALESCE("
						+ first(StructuredName.CONTENT_ITEM_TYPE, "COALESCE(d.data1, TRIM(COALESCE(d.data2, '') || ' ' || COALESCE(d.data3, '')))")
						+ ", " + first(Organization.CONTENT_ITEM_TYPE, "d.data1") + ", " + first(Phone.CONTENT_ITEM_TYPE, "d.data1")
						+ ", " + first(Email.CONTENT_ITEM_TYPE, "d.data1") + ") AS display_name, "
						+ first(Phone.CONTENT_ITEM_TYPE, "1") + " IS NOT NULL AS has_phone_number, "
						+ first(Photo.CONTENT_ITEM_TYPE, "CASE WHEN d.data15 IS NOT NULL THEN d._id END") + " AS photo_id, "
						+ "(SELECT custom_ringtone FROM raw_contacts r WHERE r.contact_id = c._id AND custom_ringtone IS NOT NULL)"
						+ " AS custom_ringtone FROM contacts c");
				db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id, c.lookup, c.display_name, c.has_phone_number,"
						+ " c.photo_id, c.custom_ringtone FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
						+ " JOIN view_contacts c ON r.contact_id = c._id");
				db.execSQL("CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, contact_id, lookup, display_name,"
						+ " data1 AS number, data2 AS type, data3 AS label, has_phone_number, photo_id, custom_ringtone,"
						+ " _id AS data_id FROM view_data WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The first non-empty value of expr over the contact's data rows of one mimetype, primary first. */
	private static String first(String mimetype, String expr) {
		return "(SELECT NULLIF(" + expr + ", '') FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id"
				+ " WHERE r.contact_id = c._id AND d.mimetype = '" + mimetype + "' AND NULLIF(" + expr + ", '') IS NOT NULL"
				+ " ORDER BY d.is_super_primary DESC, d._id LIMIT 1)";
	}

	/** Puts the rows a URI names into where/args and returns the table or view that holds them. */
	private String route(SQLiteDatabase db, Uri uri, StringBuilder where, List<String> args) {
		List<String> s = uri.getPathSegments();
		String root = s.isEmpty() ? "" : s.get(0);
		if (root.equals("contacts")) {
			if (s.size() > 2 && s.get(1).equals("lookup"))
				and(where, args, "lookup = ?", s.get(2));
			else if (s.size() > 1)
				and(where, args, "_id = ?", s.get(1));
			if (!s.get(s.size() - 1).equals(Contacts.Photo.CONTENT_DIRECTORY))
				return "view_contacts";
			where.insert(0, "_id = (SELECT photo_id FROM view_contacts WHERE ").append(")");
			return "view_data";
		}
		if (root.equals("raw_contacts")) {
			if (s.size() > 1)
				and(where, args, "_id = ?", s.get(1));
			return "raw_contacts";
		}
		if (root.equals("data")) {
			int kind = s.size() > 1 ? KINDS.indexOf(s.get(1)) : -1;
			if (kind >= 0)
				and(where, args, "mimetype = ?", KIND_TYPES[kind]);
			if (s.size() > (kind >= 0 ? 2 : 1))
				and(where, args, "_id = ?", s.get(s.size() - 1));
			return "view_data";
		}
		if (root.equals("phone_lookup") && s.size() > 1) {
			// Numbers match as the phone matches them: loosely, ignoring formatting and prefixes
			StringBuilder ids = new StringBuilder("data_id IN (0");
			Cursor c = db.rawQuery("SELECT data_id, number FROM view_phone_lookup", null);
			while (c.moveToNext())
				if (PhoneNumberUtils.compare(c.getString(1), s.get(1)))
					ids.append(", ").append(c.getLong(0));
			c.close();
			and(where, args, ids.append(")").toString());
			return "view_phone_lookup";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static void and(StringBuilder where, List<String> args, String clause, String... clauseArgs) {
		if (clause == null || clause.isEmpty())
			return;
		where.append(where.length() == 0 ? "(" : " AND (").append(clause).append(")");
		if (clauseArgs != null)
			args.addAll(Arrays.asList(clauseArgs));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		String view = route(db, uri, where, args);
		and(where, args, selection, selectionArgs);
		Cursor c = db.query(view, projection, where.length() == 0 ? null : where.toString(),
				args.toArray(new String[0]), null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), view.equals("view_contacts") ? Contacts.CONTENT_URI
				: view.equals("raw_contacts") ? RawContacts.CONTENT_URI : Data.CONTENT_URI);
		return c;
	}

	/** The _id values, comma separated, of the rows a URI and a selection name. */
	private String ids(SQLiteDatabase db, String[] view, Uri uri, String selection, String[] selectionArgs) {
		StringBuilder where = new StringBuilder();
		List<String> args = new ArrayList<String>();
		view[0] = route(db, uri, where, args);
		and(where, args, selection, selectionArgs);
		StringBuilder ids = new StringBuilder("0");
		Cursor c = db.query(view[0], new String[] { "_id" }, where.length() == 0 ? null : where.toString(),
				args.toArray(new String[0]), null, null, null);
		while (c.moveToNext())
			ids.append(',').append(c.getLong(0));
		c.close();
		return ids.toString();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		List<String> s = uri.getPathSegments();
		values = new ContentValues(values);
		Uri row;
		if (s.size() == 1 && s.get(0).equals("raw_contacts")) {
			// Every raw contact is its own contact here: there is no aggregation
			ContentValues contact = new ContentValues();
			contact.put(Contacts.LOOKUP_KEY, UUID.randomUUID().toString());
			values.put(RawContacts.CONTACT_ID, db.insertOrThrow("contacts", null, contact));
			row = ContentUris.withAppendedId(RawContacts.CONTENT_URI, db.insertOrThrow("raw_contacts", null, values));
		} else if (s.size() > 0 && s.get(0).equals("data") && (s.size() == 1 || s.size() == 2 && KINDS.contains(s.get(1)))) {
			if (s.size() == 2)
				values.put(Data.MIMETYPE, KIND_TYPES[KINDS.indexOf(s.get(1))]);
			long id = db.insertOrThrow("data", null, values);
			keepOnePrimary(db, values, String.valueOf(id));
			row = ContentUris.withAppendedId(Data.CONTENT_URI, id);
		} else {
			throw new UnsupportedOperationException("Insert " + uri);
		}
		notifyChange();
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] view = new String[1];
		String ids = ids(db, view, uri, selection, selectionArgs);
		// Only data rows can be updated here; the phone's contacts provider also updates contacts
		// and raw contacts, such as their starred flag or custom ringtone.
		if (!view[0].equals("view_data"))
			throw new UnsupportedOperationException("Update " + uri);
		int count = db.update("data", values, "_id IN (" + ids + ")", null);
		keepOnePrimary(db, values, ids);
		notifyChange();
		return count;
	}

	/**
	 * A super primary row is also primary, and it is the contact's only super primary row of its
	 * mimetype; a primary row is its raw contact's only primary row of its mimetype.
	 */
	private static void keepOnePrimary(SQLiteDatabase db, ContentValues values, String ids) {
		String same = " AND _id NOT IN (" + ids + ") AND mimetype IN (SELECT mimetype FROM data WHERE _id IN (" + ids + "))";
		if (values.getAsInteger(Data.IS_SUPER_PRIMARY) != null && values.getAsInteger(Data.IS_SUPER_PRIMARY) != 0) {
			db.execSQL("UPDATE data SET is_primary = 1 WHERE _id IN (" + ids + ")");
			db.execSQL("UPDATE data SET is_super_primary = 0 WHERE raw_contact_id IN (SELECT _id FROM raw_contacts"
					+ " WHERE contact_id IN (SELECT contact_id FROM view_data WHERE _id IN (" + ids + ")))" + same);
		} else if (values.getAsInteger(Data.IS_PRIMARY) == null || values.getAsInteger(Data.IS_PRIMARY) == 0) {
			return;
		}
		db.execSQL("UPDATE data SET is_primary = 0 WHERE raw_contact_id IN (SELECT raw_contact_id FROM data WHERE _id IN ("
				+ ids + "))" + same);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String[] view = new String[1];
		String ids = ids(db, view, uri, selection, selectionArgs);
		int count;
		if (view[0].equals("view_contacts")) {
			db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN (" + ids + "))", null);
			db.delete("raw_contacts", "contact_id IN (" + ids + ")", null);
			count = db.delete("contacts", "_id IN (" + ids + ")", null);
		} else if (view[0].equals("raw_contacts")) {
			db.delete("data", "raw_contact_id IN (" + ids + ")", null);
			count = db.delete("raw_contacts", "_id IN (" + ids + ")", null);
			db.delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
		} else if (view[0].equals("view_data")) {
			count = db.delete("data", "_id IN (" + ids + ")", null);
		} else {
			throw new UnsupportedOperationException("Delete " + uri);
		}
		notifyChange();
		return count;
	}

	/** Reaches observers of each top-level URI and their descendants (Robolectric matches by path prefix). */
	private void notifyChange() {
		ContentResolver cr = getContext().getContentResolver();
		cr.notifyChange(Contacts.CONTENT_URI, null);
		cr.notifyChange(RawContacts.CONTENT_URI, null);
		cr.notifyChange(Data.CONTENT_URI, null);
	}

	/** A contact's type lets ACTION_EDIT on its lookup URI find the contacts editor. */
	@Override
	public String getType(Uri uri) {
		List<String> s = uri.getPathSegments();
		// Only contacts URIs get a MIME type here; the phone's contacts provider also returns
		// types for raw contact and data URIs.
		if (s.isEmpty() || !s.get(0).equals("contacts"))
			return null;
		return s.size() > 1 ? Contacts.CONTENT_ITEM_TYPE : Contacts.CONTENT_TYPE;
	}

	/**
	 * Adds a contact through the resolver, as an app would: a raw contact with its data rows.
	 * address is {street, city, region, country} (may be shorter); types go with numbers.
	 * Returns the contact id.
	 */
	public static long insert(ContentResolver cr, String name, String company, String[] address, byte[] photo,
			String ringtone, String[] numbers, int[] types, String[] emails, String[] urls) {
		ContentValues values = new ContentValues();
		values.put(RawContacts.CUSTOM_RINGTONE, ringtone);
		long raw = ContentUris.parseId(cr.insert(RawContacts.CONTENT_URI, values));
		if (name != null) {
			int space = name.lastIndexOf(' ');
			add(cr, raw, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, name, StructuredName.GIVEN_NAME,
					space < 0 ? name : name.substring(0, space), StructuredName.FAMILY_NAME,
					space < 0 ? null : name.substring(space + 1));
		}
		if (company != null)
			add(cr, raw, Organization.CONTENT_ITEM_TYPE, Organization.COMPANY, company);
		if (address != null) {
			String[] keys = { StructuredPostal.STREET, StructuredPostal.CITY, StructuredPostal.REGION, StructuredPostal.COUNTRY };
			Object[] row = new Object[2 * address.length];
			for (int i = 0; i < address.length; i++) {
				row[2 * i] = keys[i];
				row[2 * i + 1] = address[i];
			}
			add(cr, raw, StructuredPostal.CONTENT_ITEM_TYPE, row);
		}
		if (photo != null)
			add(cr, raw, Photo.CONTENT_ITEM_TYPE, Photo.PHOTO, photo);
		for (int i = 0; numbers != null && i < numbers.length; i++)
			add(cr, raw, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, numbers[i], Phone.TYPE, types[i]);
		for (int i = 0; emails != null && i < emails.length; i++)
			add(cr, raw, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, emails[i], Email.TYPE, Email.TYPE_HOME);
		for (int i = 0; urls != null && i < urls.length; i++)
			add(cr, raw, Website.CONTENT_ITEM_TYPE, Website.URL, urls[i], Website.TYPE, Website.TYPE_HOMEPAGE);
		Cursor c = cr.query(ContentUris.withAppendedId(RawContacts.CONTENT_URI, raw),
				new String[] { RawContacts.CONTACT_ID }, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private static void add(ContentResolver cr, long raw, String mimetype, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, raw);
		values.put(Data.MIMETYPE, mimetype);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			Object value = columnsAndValues[i + 1];
			if (value instanceof byte[])
				values.put((String) columnsAndValues[i], (byte[]) value);
			else if (value != null)
				values.put((String) columnsAndValues[i], value.toString());
		}
		cr.insert(Data.CONTENT_URI, values);
	}
}
