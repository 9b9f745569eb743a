package cz.dorvezo.softphone.settings;

import android.app.Activity;

import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * The build's configuration.
 */
public class Settings {
	/** The sender id that push registrations are made for. */
	public static String GCM_SENDER_ID = "0";
	/** Numbers of this country get customInNativeContacts_icon instead of a flag in the contact detail. */
	public static boolean useCustomizedIconInNativeContacts = false;
	public static String customInNativeContacts_countryCode = "";
	public static int customInNativeContacts_icon = 0;

	public static Class<? extends Activity> getMainTabActivity() {
		return MainTabActivity.class;
	}
}
