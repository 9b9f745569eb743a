/*
 * Robolectric tests that walk the provisioning screens as a user would. PhoneVerification is
 * expected to fill the country from the SIM, format the typed number and, on start, open
 * PasscodeVerification with the full number while the engine logs an SMS line; the line's last six
 * characters are typed as the passcode, after which a default SIP account exists and the main tab
 * starts. The helpers share one pattern: type edits the field as a keyboard would, submit clicks a
 * button and idles the main looper so posted work finishes before the assertions. Other tests
 * check the error dialogs for a wrong passcode, an empty form and a missing network.
 */
package cz.dorvezo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.registration.ui.PasscodeVerification;
import cz.dorvezo.softphone.registration.ui.PhoneVerification;
import cz.dorvezo.softphone.ui.MainTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void idle() {
		// Runs every task queued on the main looper, so work posted by a click is done before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types like a keyboard: each character goes in at the cursor. */
	private static void type(EditText field, String text) {
		field.requestFocus();
		// The cursor goes to the end first; inserting one character at a time at the selection
		// runs the field's text watchers per keystroke, unlike setText.
		field.setSelection(field.length());
		for (char c : text.toCharArray())
			field.getText().insert(field.getSelectionStart(), String.valueOf(c));
	}

	/**
	 * The generic return type lets callers chain shadowOf and activity calls on the same screen
	 * type.
	 */
	private static <T extends Activity> T submit(T activity, int buttonId) {
		((Button) activity.findViewById(buttonId)).performClick();
		idle();
		return activity;
	}

	private static PasscodeVerification passcodeScreen(Intent intent, String passcode) {
		// The screen is built from the given intent, so the caller decides which phone number it
		// verifies.
		PasscodeVerification screen = Robolectric.buildActivity(PasscodeVerification.class, intent).setup().get();
		type((EditText) screen.findViewById(R.id.txt_pass_code), passcode);
		return submit(screen, R.id.btn_verify);
	}

	@Test
	public void simCountryNumberPasscodeAndDownloadLeadToTheMainScreen() {
		// A SIM country of "cz" is expected to preselect the +420 prefix and the country name.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cz");
		PhoneVerification phone = Robolectric.buildActivity(PhoneVerification.class).setup().get();
		assertEquals("+420", ((TextView) phone.findViewById(R.id.txt_country)).getText().toString());
		assertEquals("Czechia", ((TextView) phone.findViewById(R.id.txt_country_name_label)).getText().toString());
		EditText number = (EditText) phone.findViewById(R.id.txt_phone);
		type(number, "603123456");
		// Nine typed digits are expected to be regrouped as 3-3-3 with spaces.
		assertEquals("603 123 456", number.getText().toString());

		Intent next = shadowOf(submit(phone, R.id.btn_start)).getNextStartedActivity();
		assertEquals(PasscodeVerification.class.getName(), next.getComponent().getClassName());
		// The passed number is the prefix joined to the digits without spaces: "+420" plus
		// "603123456".
		assertEquals("+420603123456", next.getStringExtra(PhoneVerification.PHONE_NUMBER));
		List<String> log = Instance.Log.getLines();
		// The last engine log line is taken as the sent SMS, which must contain the full number.
		String sms = log.get(log.size() - 1);
		assertTrue(sms, sms.contains("+420603123456"));

		PasscodeVerification passcode = Robolectric.buildActivity(PasscodeVerification.class, next).setup().get();
		Button retry = (Button) passcode.findViewById(R.id.btn_retry);
		// After 10 seconds the retry button is still disabled; the pattern accepts 19 or 20
		// remaining so the check does not depend on when the countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(retry.isEnabled());
		assertTrue(retry.getText().toString(), retry.getText().toString().matches("Retry : (19|20)"));
		// The last six characters of the logged SMS are typed as the passcode.
		type((EditText) passcode.findViewById(R.id.txt_pass_code), sms.substring(sms.length() - 6));
		submit(passcode, R.id.btn_verify);

		assertTrue(passcode.isFinishing());
		assertEquals(MainTabActivity.class.getName(), shadowOf(passcode).getNextStartedActivity().getComponent().getClassName());
		// The default account is expected to hold the verified number as its username, with type
		// sip.
		Xml account = Instance.Registration.findAccount(Instance.Registration.getDefaultAccount());
		assertEquals("+420603123456", account.getChild("username").getValue());
		assertEquals("sip", account.getChild("type").getValue());
	}

	@Test
	public void wrongPasscodeShowsTheEngineError() {
		// The intent carries the number extra directly, so the phone screen is skipped.
		Intent intent = new Intent(context, PasscodeVerification.class).putExtra(PhoneVerification.PHONE_NUMBER, "+420603123456");
		PasscodeVerification screen = passcodeScreen(intent, "1");
		// A one-digit passcode is expected to show dialog 8 with an engine message containing "not
		// valid", re-enable retry and create no account.
		assertEquals(Integer.valueOf(8), shadowOf(screen).getLastShownDialogId());
		assertTrue(shadowOf((AlertDialog) shadowOf(screen).getDialogById(8)).getMessage().toString().contains("not valid"));
		assertTrue(((Button) screen.findViewById(R.id.btn_retry)).isEnabled());
		assertNull(Instance.Registration.getDefaultAccount());
	}

	@Test
	public void missingFieldsAndNetworkShowTheirDialogs() {
		PhoneVerification phone = Robolectric.buildActivity(PhoneVerification.class).setup().get();
		// Submitting the empty form is expected to show dialog 1.
		assertEquals(Integer.valueOf(1), shadowOf(submit(phone, R.id.btn_start)).getLastShownDialogId());
		// A single ACTION_DOWN on the country area is expected to open the country list as an
		// AlertDialog.
		phone.findViewById(R.id.country_info_layout).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		AlertDialog countries = ShadowAlertDialog.getLatestAlertDialog();
		// The row is found by searching the entries, which hold ISO2, ISO3, name and prefix joined
		// by colons, so the test does not hard-code a position.
		int cz = Arrays.asList(phone.getResources().getStringArray(R.array.iso_countries)).indexOf("CZ:CZE:Czechia:+420");
		View row = countries.getListView().getAdapter().getView(cz, null, countries.getListView());
		assertEquals("Czechia", ((TextView) row.findViewById(R.id.country_li_name)).getText().toString());
		shadowOf(countries).clickOnItem(cz);
		assertEquals("+420", ((TextView) phone.findViewById(R.id.txt_country)).getText().toString());
		type((EditText) phone.findViewById(R.id.txt_phone), "603123456");
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active network that is DISCONNECTED is expected to show dialog 6, while no active
		// network at all shows dialog 5.
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(Integer.valueOf(6), shadowOf(submit(phone, R.id.btn_start)).getLastShownDialogId());
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(Integer.valueOf(5), shadowOf(submit(phone, R.id.btn_start)).getLastShownDialogId());
		// Neither failed submit may start the next screen.
		assertNull(shadowOf(phone).getNextStartedActivity());
	}
}
