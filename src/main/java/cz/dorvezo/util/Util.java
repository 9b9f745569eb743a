package cz.dorvezo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;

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

	/** The values of allValues that the comma-separated primaryValue lacks, comma-separated, in allValues' order. */
	public static String getComplementValues(String[] allValues, String primaryValue) {
		java.util.List<String> primary = java.util.Arrays.asList(primaryValue == null ? new String[0] : primaryValue.trim().split("\\s*,\\s*"));
		StringBuilder complement = new StringBuilder();
		for (String value : allValues)
			if (!primary.contains(value))
				complement.append(complement.length() > 0 ? "," : "").append(value);
		return complement.toString();
	}

	/** The enabled accounts of the engine, in its order. */
	public static java.util.List<cz.dorvezo.module.settings.account.data.ListData> getEnabledAccounts() {
		java.util.List<cz.dorvezo.module.settings.account.data.ListData> accounts = new java.util.ArrayList<cz.dorvezo.module.settings.account.data.ListData>();
		for (int index : cz.dorvezo.libsoftphone.Instance.Registration.getEnabledAccounts())
			accounts.add(getData(cz.dorvezo.libsoftphone.Instance.Registration.findAccount(cz.dorvezo.libsoftphone.Instance.Registration.getAccountId(index))));
		return accounts;
	}

	/** The account's row: its id attribute and its title. */
	public static cz.dorvezo.module.settings.account.data.ListData getData(cz.dorvezo.ali.Xml account) {
		cz.dorvezo.module.settings.account.data.ListData data = new cz.dorvezo.module.settings.account.data.ListData();
		data.mId = account.getAttribute("id");
		cz.dorvezo.ali.Xml title = account.getChild("title");
		data.mTitle = title == null ? null : title.getValue();
		return data;
	}

	/** Makes the button a "+" button that darkens while pressed. */
	public static void processAddButton(android.widget.Button button) {
		FilterableStateListDrawable background = new FilterableStateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, button.getResources().getDrawable(R.drawable.rounded_bg_default),
				new android.graphics.PorterDuffColorFilter(android.graphics.Color.GRAY, android.graphics.PorterDuff.Mode.MULTIPLY));
		background.addState(new int[0], button.getResources().getDrawable(R.drawable.rounded_bg_default));
		button.setBackground(background);
		button.setText("+");
	}

	/** The size of a row's image, in pixels. */
	public static int getRowImageSize() {
		return (int) (32 * AndroidUtil.getResources().getDisplayMetrics().density);
	}
}
