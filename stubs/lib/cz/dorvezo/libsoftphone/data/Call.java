/*
 * Stand-in for the vendor SDK's Call data class: a call history record.
 */
package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.libsoftphone.Instance;

import java.util.HashMap;
import java.util.Map;

public class Call {
	public static class History {
		public static class Record {
			public String callId;
			public Callee callee;
			public String title;
			public String label;
			public long contactId;
			public Map<String, String> attributes = new HashMap<String, String>();

			/**
			 * A record for the number, titled with the name of the contact the engine knows for the
			 * number after the address-book matching rules.
			 */
			public static Record createFromNumberSimple(String number) {
				Record record = new Record();
				record.callee = new Callee(number);
				Map<String, Object> contact = Instance.Contacts.findByNumber(new Callee(Instance.NumberRewriting.matchAddressBook(number)).canonical());
				if (contact != null) {
					record.title = (String) contact.get("displayName");
					record.contactId = Long.parseLong((String) contact.get("contactId"));
				}
				return record;
			}
		}
	}
}
