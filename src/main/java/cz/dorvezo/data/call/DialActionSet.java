/*
 * Maps an account type to the action a dial gesture triggers, with key "" for non-GSM accounts and
 * "gsm" for GSM accounts. Each factory fills both keys from the application settings for single
 * tap, double tap or long press, or from an explicit action. dialActionForAccountType then reads
 * the map back with fallbacks for missing keys.
 */
package cz.dorvezo.data.call;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.util.HashMap;

public final class DialActionSet extends HashMap<String, Action> {

	private static final long serialVersionUID = 1L;

	public static DialActionSet dialActionSetForSingleTap()
	{
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(SoftphoneApplication.sAppContext.dialActionOnTap.get()));
		das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
		return das;
	}
	/**
	 * Only the non-GSM entry takes the given action; the GSM entry still follows the single-tap
	 * setting.
	 */
	public static DialActionSet dialActionSetForDialAction(String action)
	{
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(action));
		das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnTap.get()));
		return das;
	}

	public static DialActionSet dialActionSetForDoubleTap()
	{
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(SoftphoneApplication.sAppContext.dialActionOnDoubleTap.get()));
		das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get()));
		return das;
	}

	public static DialActionSet dialActionSetForLongPress()
	{
		DialActionSet das = new DialActionSet();
		das.put("", Action.fromString(SoftphoneApplication.sAppContext.dialActionOnLongPress.get()));
		das.put("gsm", Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnLongPress.get()));
		return das;
	}

	/**
	 * Any type other than "gsm" collapses to "", e.g. "sip" looks up "". A missing key falls back
	 * to ShowGsmOptions for GSM and ShowOptions otherwise, and a null type throws
	 * NullPointerException.
	 */
	public Action dialActionForAccountType(String accountType)
	{
		if (!accountType.equals("gsm")) {
			accountType = "";
		}
		if (this.containsKey(accountType)) {
			return this.get(accountType);
		} else if (accountType.equals("gsm")) {
			return Action.ShowGsmOptions;
		}

		return Action.ShowOptions;
	}

	/**
	 * True only when both double-tap settings parse to Off; an unrecognised setting parses to
	 * ShowOptions and so counts as enabled.
	 */
	public static boolean doubleTapIsOff()
	{

		Action sipDoubleTap = Action.fromString(SoftphoneApplication.sAppContext.dialActionOnDoubleTap.get());
		Action gsmDoubleTap = Action.fromString(SoftphoneApplication.sAppContext.gsmDialActionOnDoubleTap.get());
		return ((sipDoubleTap == Action.Off) && (gsmDoubleTap == Action.Off));
	}


}
