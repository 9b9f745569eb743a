package cz.dorvezo.module.contact.ui;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import cz.dorvezo.ali.AndroidUtil;

/**
 * One number of a contact, with its type and default mark.
 */
public class PhoneItem {
	public final long id;
	public int type;
	public String label;
	public final String number;
	public boolean primary;

	public PhoneItem(long id, int type, String label, String number, boolean primary) {
		this.id = id;
		this.type = type;
		this.label = label;
		this.number = number;
		this.primary = primary;
	}

	/** The number's type, as the row shows it. */
	@Override
	public String toString() {
		return Phone.getTypeLabel(AndroidUtil.getResources(), type, label).toString();
	}
}
