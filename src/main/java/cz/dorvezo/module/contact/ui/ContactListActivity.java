/*
 * Lists the device contacts sorted by name from a cursor query, and a tap opens the contact's
 * detail by lookup URI. The context menu, opened by a long press or by offerNumbers, lists a
 * contact's phone numbers and dials the chosen one with the single-tap action set.
 * mChoiceContactId, mOffering and mChoiceNumbers carry the choice from menu creation to item
 * selection.
 */
package cz.dorvezo.module.contact.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cz.dorvezo.data.call.DialActionSet;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.ContactDecorator;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.List;

/**
 * The contacts: a row opens the contact's detail; its call button dials it, offering the numbers
 * of a contact that has several.
 */
public class ContactListActivity extends SoftphoneListActivity {
	/**
	 * _ID becomes the list row id used as the contact id; LOOKUP_KEY builds the detail URI.
	 */
	private static final String[] PROJECTION = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.LOOKUP_KEY};

	/** The contact whose numbers the context menu offers. */
	private long mChoiceContactId = -1;
	/** Set while the menu is opened for mChoiceContactId rather than for a long-pressed row. */
	private boolean mOffering;
	private List<String> mChoiceNumbers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Cursor cursor = getContentResolver().query(Contacts.CONTENT_URI, PROJECTION, null, null, Contacts.DISPLAY_NAME + " ASC");
		setListAdapter(new ContactListAdapter(this, cursor));
		registerForContextMenu(getListView());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ContactDecorator.getInstance().load();
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Cursor cursor = (Cursor) getListAdapter().getItem(position);
		startActivity(new Intent(this, ContactDetailActivity.class)
				.setData(Contacts.getLookupUri(id, cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY)))));
	}

	void offerNumbers(long contactId) {
		mChoiceContactId = contactId;
		// Tells onCreateContextMenu to keep this id rather than take one from the menu info. The
		// flag is cleared there, so the next long press uses its row again.
		mOffering = true;
		openContextMenu(getListView());
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (!mOffering && menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			mChoiceContactId = ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
		mOffering = false;
		// Menu item i stands for mChoiceNumbers[i], and onContextItemSelected maps it back. The
		// list must therefore stay as built here until a selection.
		mChoiceNumbers = ContactListAdapter.getAllPhoneNumbers(mChoiceContactId, mChoiceContactId, this);
		for (int i = 0; i < mChoiceNumbers.size(); i++)
			menu.add(0, i, i, mChoiceNumbers.get(i));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Call.History.Record record = Call.History.Record.createFromNumberSimple(mChoiceNumbers.get(item.getItemId()));
		record.contactId = mChoiceContactId;
		SoftphoneApplication.sInstance.dial(this, record, DialActionSet.dialActionSetForSingleTap());
		return true;
	}
}
