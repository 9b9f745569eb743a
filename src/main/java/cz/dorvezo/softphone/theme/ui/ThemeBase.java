/*
 * Base activity of the provisioning screens. onCreate reads the initial screen description from
 * assets and takes its hardcoded cloud id. Subclasses then style their views with the colour
 * helpers and convertInputType. downloadProvisioning ties a progress dialog to an
 * InitialDownloader, using the credentials from the overridable getCloudId, getUsername and
 * getPassword. On success the main screen replaces the task. On failure mTitle and mError are
 * stored and DIALOG_ERROR is shown, which onCreateDialog builds and onPrepareDialog refreshes.
 */
package cz.dorvezo.softphone.theme.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.softphone.provisioning.InitialDownloader;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.ui.MainTabActivity;

/**
 * Base of the provisioning screens: the initial screen's settings and their colours, the dialogs
 * the screens show, and the provisioning download that ends in the main screen.
 */
public class ThemeBase extends Activity {
	/** Dialog ids: 1 fields missing, 5 no network, 6 network not connected, 8 mTitle and mError. */
	protected static final int DIALOG_FILL_IN = 1;
	/**
	 * The ids are passed to showDialog; onCreateDialog maps each to its message, and any other id
	 * falls through to Activity's default.
	 */
	protected static final int DIALOG_NO_NETWORK = 5;
	protected static final int DIALOG_NOT_CONNECTED = 6;
	protected static final int DIALOG_ERROR = 8;

	protected InitialScreen mInitialScreen;
	/**
	 * Null when the initial screen gives none; getCloudId turns that into an empty string.
	 */
	protected String mHardcodedCloudId;
	protected boolean mUseLocalProvisioning;
	/**
	 * mTitle and mError are set just before showDialog(DIALOG_ERROR) and read when that dialog is
	 * built or prepared.
	 */
	protected String mTitle;
	protected String mError;
	/**
	 * Null until the first download; kept so a second call while one is running is ignored.
	 */
	private InitialDownloader mDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before any colour helper, since they all read mInitialScreen.
		mInitialScreen = new InitialScreen(new URL("asset:provisioning/initial_screen.xml").asXml());
		mHardcodedCloudId = mInitialScreen.getHardcodedCloudId();
	}

	protected void setAssetDrawableBackgroundLogo(String assetPath, int viewId, Activity activity) {
		activity.findViewById(viewId).setBackgroundDrawable(new URL("asset:" + assetPath).asDrawable());
	}

	/** Keyboard type names of the initial screen; any other name gives plain text. */
	protected int convertInputType(String keyboardType) {
		// Names are compared case-sensitively; for example "decimalPad" gives the number class
		// with the decimal flag, and null or "numberpad" gives plain text.
		if ("numberPad".equals(keyboardType))
			return InputType.TYPE_CLASS_NUMBER;
		if ("decimalPad".equals(keyboardType))
			return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
		if ("phonePad".equals(keyboardType))
			return InputType.TYPE_CLASS_PHONE;
		if ("emailAddress".equals(keyboardType))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
		if ("URL".equals(keyboardType))
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
		return InputType.TYPE_CLASS_TEXT;
	}

	protected void setButtonTextColor(Button button) {
		String color = mInitialScreen.getMainButtonTextColor();
		// A null or empty colour keeps the default; otherwise Color.parseColor reads it, e.g.
		// "#FF0000" gives red, and it throws IllegalArgumentException on a string it cannot parse.
		if (!TextUtils.isEmpty(color))
			button.setTextColor(Color.parseColor(color));
	}

	protected void setBackgroundDrawable(View view) {
		String color = mInitialScreen.getBgColor();
		if (!TextUtils.isEmpty(color))
			view.setBackgroundColor(Color.parseColor(color));
	}

	protected void setEditTextColors(TextView view) {
		String color = mInitialScreen.getUsernamePasswordTextColor();
		if (!TextUtils.isEmpty(color))
			view.setTextColor(Color.parseColor(color));
		color = mInitialScreen.getUsernamePasswordHintColor();
		if (!TextUtils.isEmpty(color))
			view.setHintTextColor(Color.parseColor(color));
	}

	/** The provisioning the app ships, or null: this app ships none. */
	protected Xml getLocalProvisioning() {
		return new URL("asset:provisioning/local_provisioning.xml").asXml();
	}

	/** Downloads the provisioning for getCloudId, getUsername and getPassword, then opens the main screen. */
	protected void downloadProvisioning() {
		// Guards against starting a second download while the first one is still running.
		if (mDownloader != null && mDownloader.isDownloading())
			return;
		final ProgressDialog progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.loading));
		progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The maximum of 100 matches the scaling in the progress callback: a value of 0.42 shows
		// as 42.
		progress.setMax(100);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog, for example with Back, stops the download that is
				// running.
				mDownloader.cancel();
			}
		});
		mDownloader = new InitialDownloader();
		mDownloader.notifyProgress(new InitialDownloader.ProgressChangeCallback() {
			@Override
			public void run(float value) {
				// The cast truncates, so 0.999 shows as 99, not 100.
				progress.setProgress((int) (value * 100));
			}
		});
		mDownloader.notifyComplete(new InitialDownloader.CompletionCallback() {
			@Override
			public void run(int result) {
				// The dialog is dismissed first in both outcomes.
				progress.dismiss();
				if (result == InitialDownloader.RESULT_TYPE_SUCCESS) {
					// CLEAR_TASK with NEW_TASK removes the provisioning screens from the task, so
					// Back from the main screen does not return here.
					startActivity(new Intent(ThemeBase.this, MainTabActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
					finish();
				} else {
					mTitle = getString(R.string.error);
					// The message may be null; both dialog callbacks then show an empty message.
					mError = mDownloader.getErrorMessage();
					showDialog(DIALOG_ERROR);
				}
			}
		});
		// The dialog is shown before start so that progress reports already have a visible dialog.
		progress.show();
		mDownloader.start(getCloudId(), getUsername(), getPassword(), 0, getPackageName());
	}

	/**
	 * getUsername and getPassword send empty credentials unless a subclass overrides them with the
	 * entered values.
	 */
	protected String getUsername() {
		return "";
	}

	protected String getPassword() {
		return "";
	}

	protected String getCloudId() {
		return mHardcodedCloudId == null ? "" : mHardcodedCloudId;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog gets an OK button whose null listener only dismisses it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null);
		switch (id) {
			case DIALOG_FILL_IN:
				return builder.setTitle(R.string.error).setMessage(R.string.fill_in_all_fields).create();
			case DIALOG_NO_NETWORK:
				return builder.setTitle(R.string.error).setMessage(R.string.no_network).create();
			case DIALOG_NOT_CONNECTED:
				return builder.setTitle(R.string.error).setMessage(R.string.network_not_connected).create();
			case DIALOG_ERROR:
				// Built with the values current at first creation; onPrepareDialog brings them up
				// to date on later shows.
				return builder.setTitle(mTitle).setMessage(mError == null ? "" : mError).create();
			default:
				return super.onCreateDialog(id);
		}
	}

	/** DIALOG_ERROR is kept after its first show, so each show brings the current mTitle and mError. */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_ERROR) {
			dialog.setTitle(mTitle);
			((AlertDialog) dialog).setMessage(mError == null ? "" : mError);
		}
	}
}
