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
}
