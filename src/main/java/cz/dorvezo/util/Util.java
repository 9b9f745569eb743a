package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helpers shared by the app's screens.
 */
public class Util {
	/** Dialog id: there is no account to call through. */
	public static final int DIALOG_NO_ACCOUNT = 1001;

	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static int getCurrentScreenHeight() {
		return AndroidUtil.getResources().getDisplayMetrics().heightPixels;
	}

	/** An alert with the given texts; a null text id leaves that part out. */
	public static AlertDialog createAlertDialog(Context context, Integer titleId, Integer messageId, Integer negativeTextId,
			DialogInterface.OnClickListener negativeListener, Integer positiveTextId, DialogInterface.OnClickListener positiveListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (titleId != null)
			builder.setTitle(titleId);
		if (messageId != null)
			builder.setMessage(messageId);
		if (negativeTextId != null)
			builder.setNegativeButton(negativeTextId, negativeListener);
		if (positiveTextId != null)
			builder.setPositiveButton(positiveTextId, positiveListener);
		return builder.create();
	}

	/** The dialog of a call error that dialling reported with showDialog, or null for other ids. */
	public static Dialog createCallErrorDialog(int id, Activity activity) {
		if (id == DIALOG_NO_ACCOUNT)
			return createAlertDialog(activity, R.string.error, R.string.no_call_account, null, null, R.string.ok, null);
		return null;
	}

	/**
	 * Gives the activity's way back to the call in progress. The engine keeps no call in progress (a
	 * call goes straight into the history), so there is none to show.
	 */
	public static void setBackToCallButtonDrawable(Activity activity) {
	}

	/** The size of a row's image, 48dp in pixels. */
	public static int getRowImageSize() {
		return (int) (48 * AndroidUtil.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** The id of the contact's first raw contact, or the contact id itself when it has none. */
	public static long id2RawId(long contactId, Context context) {
		Cursor cursor = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {ContactsContract.RawContacts._ID},
				ContactsContract.RawContacts.CONTACT_ID + "=?", new String[] {String.valueOf(contactId)}, null);
		long rawId = contactId;
		if (cursor != null) {
			if (cursor.moveToFirst())
				rawId = cursor.getLong(0);
			cursor.close();
		}
		return rawId;
	}

	/** True when the device has a proximity sensor. */
	public static boolean isProximitySensor() {
		SensorManager sensors = (SensorManager) AndroidUtil.getContext().getSystemService(Context.SENSOR_SERVICE);
		return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
	}

	/** The account's row: its id attribute and its title. */
	public static ListData getData(Xml account) {
		ListData data = new ListData();
		data.mId = account.getAttribute("id");
		Xml title = account.getChild("title");
		data.mTitle = title == null ? null : title.getValue();
		return data;
	}

	/** The values of allValues that the comma-separated primaryValue lacks, comma-separated, in allValues' order. */
	public static String getComplementValues(String[] allValues, String primaryValue) {
		List<String> primary = Arrays.asList(primaryValue == null ? new String[0] : primaryValue.trim().split("\\s*,\\s*"));
		StringBuilder complement = new StringBuilder();
		for (String value : allValues)
			if (!primary.contains(value))
				complement.append(complement.length() > 0 ? "," : "").append(value);
		return complement.toString();
	}

	/** The enabled accounts of the engine, in its order. */
	public static List<ListData> getEnabledAccounts() {
		List<ListData> accounts = new ArrayList<ListData>();
		for (int index : Instance.Registration.getEnabledAccounts())
			accounts.add(getData(Instance.Registration.findAccount(Instance.Registration.getAccountId(index))));
		return accounts;
	}

	/** Makes the button a "+" button that darkens while pressed. */
	public static void processAddButton(Button button) {
		FilterableStateListDrawable background = new FilterableStateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, button.getResources().getDrawable(R.drawable.rounded_bg_default),
				new PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY));
		background.addState(new int[0], button.getResources().getDrawable(R.drawable.rounded_bg_default));
		button.setBackground(background);
		button.setText("+");
	}
}
