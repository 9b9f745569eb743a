package cz.dorvezo.data.call;

import cz.dorvezo.libsoftphone.data.Call;

/**
 * Records for dialling a number directly.
 */
public class QuickdialCallEntry {
	public static Call.History.Record createFromNumber(String number) {
		return Call.History.Record.createFromNumberSimple(number);
	}
}
