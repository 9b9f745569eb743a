/*
 * Binds a contacts cursor to list rows, each showing the display name styled by ContactDecorator
 * and a call button whose touch listener is created once per row view and kept in the view's tag.
 * The static helpers query the phone-number data table: one collects a contact's distinct numbers,
 * one builds a call-history record from the first number row, and one hands the choice of number
 * to the activity's menu.
 */
package cz.dorvezo.module.contact.ui;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.ui.LazyDialOnTouchListener;
import cz.dorvezo.util.ContactDecorator;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the contact list: the name, and a call button that dials the contact.
 */
public class ContactListAdapter extends CursorAdapter {
	private final ContactListActivity mActivity;

	public ContactListAdapter(ContactListActivity activity, Cursor cursor) {
		// The true argument asks CursorAdapter to requery the cursor when its content changes, so
		// the list follows edits to the address book.
		super(activity, cursor, true);
		mActivity = activity;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view attaches the row itself; passing the parent
		// still applies its layout parameters.
		return LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Read on every bind because row views are recycled across contacts.
		long id = cursor.getLong(cursor.getColumnIndex(Contacts._ID));
		TextView name = (TextView) view.findViewById(R.id.name);
		name.setText(cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME)));
		ContactDecorator.getInstance().styleName(name, id);
		View call = view.findViewById(R.id.call_contact);
		// A recycled row already holds its listener, so only the contact id is swapped: a row
		// first bound to contact 7 creates a listener, and when rebound to contact 12 it calls
		// resetContact(12).
		LazyDialOnTouchListener listener = (LazyDialOnTouchListener) call.getTag();
		if (listener == null) {
			listener = new LazyDialOnTouchListener(mActivity, id, mActivity);
			call.setTag(listener);
			call.setOnTouchListener(listener);
		} else {
			listener.resetContact(id);
		}
	}

	/** The distinct numbers of the contact (by contact id or raw contact id), or an empty list. */
	public static List<String> getAllPhoneNumbers(long contactId, long rawContactId, ContactListActivity activity) {
		List<String> numbers = new ArrayList<String>();
		// The OR matches numbers filed under either id, e.g. contactId 5 or rawContactId 9, so one
		// number can come back several times.
		Cursor cursor = activity.getContentResolver().query(Phone.CONTENT_URI, new String[] {Phone.NUMBER},
				Phone.CONTACT_ID + "=? OR " + Phone.RAW_CONTACT_ID + "=?",
				new String[] {String.valueOf(contactId), String.valueOf(rawContactId)}, null);
		if (cursor != null) {
			// The exact string check drops repeats and keeps first-seen order; "123" and "+123"
			// are both kept.
			while (cursor.moveToNext())
				if (!numbers.contains(cursor.getString(0)))
					numbers.add(cursor.getString(0));
			cursor.close();
		}
		return numbers;
	}

	/** A record for the contact's only number, or null when it has none. */
	public static Call.History.Record createFromAddressBook(long contactId) {
		Cursor cursor = AndroidUtil.getContext().getContentResolver().query(Phone.CONTENT_URI,
				new String[] {Phone.NUMBER, Phone.DISPLAY_NAME}, Phone.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null);
		Call.History.Record record = null;
		if (cursor != null) {
			// Only the first row is used, and with no sort order the provider decides which one
			// that is; an empty result leaves the record null.
			if (cursor.moveToFirst()) {
				record = Call.History.Record.createFromNumberSimple(cursor.getString(0));
				record.title = cursor.getString(1);
				record.contactId = contactId;
			}
			cursor.close();
		}
		return record;
	}

	/** Offers the numbers of the contact in the activity's context menu; the one picked is dialled. */
	public static void createFromAddressBook(long contactId, ContactListActivity activity) {
		// The activity handles the number query and the dialling.
		activity.offerNumbers(contactId);
	}
}
