/*
 * An Android activity where the user enters a country calling code and a phone number, then
 * submits them to PhoneNumberConfirmator; on success it starts PasscodeVerification. The country
 * field is prefilled from the SIM country through the colon-separated iso_countries resource
 * array. The user can also pick a country from a dialog built from the same array, with flags. Two
 * text watchers share mEditing and mFormatting: each phone edit is reformatted through
 * Callee.humanReadable until a non-digit is typed or removed, and a recognized country prefix
 * reformats the phone field too.
 */
package cz.dorvezo.softphone.registration.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.URL;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.provisioning.NumberConfirmCallback;
import cz.dorvezo.softphone.provisioning.PhoneNumberConfirmator;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.ui.ThemeBase;

/** View for phone verification screen */
public class PhoneVerification extends ThemeBase implements View.OnClickListener {
	/**
	 * Intent extra key carrying the canonical number, with any test marker removed, to
	 * PasscodeVerification.
	 */
	public static final String PHONE_NUMBER = "phoneNumber";
	/**
	 * Intent extra key for the boolean telling PasscodeVerification that the number ended in the
	 * test marker '*'.
	 */
	public static final String TEST_PROVISIONING = "testProvisioning";

	private Button btnNext;
	private EditText mCountryCode;
	private EditText mPhoneNumber;
	private TextView mCountryName;
	private ImageView mDialFlag;
	private ProgressDialog mProgressDialog;
	protected String mText;
	private LinearLayout mCountryInfoLayout;
	/**
	 * True only while formatPhoneNumber rewrites the phone field, so the watchers ignore the
	 * change it causes and formatPhoneNumber cannot re-enter itself.
	 */
	private boolean mEditing = false;
	/**
	 * Auto-formatting switch: cleared when inserted or replaced text contains a non-digit, and set
	 * again only when the phone field becomes empty.
	 */
	private boolean mFormatting = true;
	private TextView mTxtCountryLabel;
	private TextView mTxtPhoneLabel;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_verification);
		initControls();
	}

	/** initialization business - set up views and listeners */
	private void initControls() {
		mTxtCountryLabel = (TextView) findViewById(R.id.txt_country_label);
		mTxtPhoneLabel = ((TextView) findViewById(R.id.txt_phone_label));
		mCountryCode = (EditText) findViewById(R.id.txt_country);
		mPhoneNumber = (EditText) findViewById(R.id.txt_phone);
		mCountryName = (TextView) findViewById(R.id.txt_country_name_label);
		mDialFlag = (ImageView) findViewById(R.id.dial_flag);
		mCountryInfoLayout = (LinearLayout) findViewById(R.id.country_info_layout);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(AndroidUtil.getString(R.string.loading));
		setAssetDrawableBackgroundLogo("cloudphone_design/login_logo.png", R.id.cloud_logo, this);

		// Returns false so the touch is not consumed and the layout's normal touch handling still
		// runs after the dialog opens.
		mCountryInfoLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				createCountryListDialog();
				return false;
			}
		});

		mPhoneNumber.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skipped while formatPhoneNumber sets the text, so its inserted separators never
				// count as user-typed non-digits.
				if (!mEditing) {
					if (count > 0 && hasNonDigit(s, start, count)) {
						mFormatting = false;
					}
					// The floating label appears only once the field holds more than one
					// character; it uses GONE, unlike the country label's INVISIBLE.
					if (s.toString().length() > 1) {
						mTxtPhoneLabel.setVisibility(View.VISIBLE);
					} else {
						mTxtPhoneLabel.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				if (!mEditing && mFormatting) {
					if (count > 0 && hasNonDigit(s, start, count)) {
						mFormatting = false;
					}
				}				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Once formatting is off it stays off until the field is cleared; for example,
				// typing "12-3" disables it at the '-' and leaves the text as typed.
				if (!mFormatting) {
					mFormatting = (s.length() == 0);
				} else {
					formatPhoneNumber(s.toString());					
				}				
			}
		});

		mCountryCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}


			@Override
			public void afterTextChanged(Editable s) {
				String inputString = s.toString();
				// The label shows for more than one character, such as "+4", and hides with
				// INVISIBLE so the layout keeps its space.
				if(inputString.length() > 1){
					mTxtCountryLabel.setVisibility(View.VISIBLE);
				} else {
					mTxtCountryLabel.setVisibility(View.INVISIBLE);
				}

				Drawable flagDrawable = null;
				Callee callee = new Callee(inputString);
				Callee.Area area = callee.getArea();
				// The area counts only when the whole input equals "+" plus its prefix, so "+44"
				// matches a prefix of "44" but "+441" does not, and the flag then stays hidden.
				if(area != null && ("+"+area.prefix).equals(inputString)){
					mCountryName.setText(area.title);
					flagDrawable = getDrawableForFlag(area.alpha3);
					// reformat the phone number for the recognized country code
					if (mFormatting) {
						formatPhoneNumber(mPhoneNumber.getText().toString());
					}
				} else {
					mCountryName.setText("Countries");
				}
				
				// The flag is cleared as well as hidden, so createCountryListDialog sees a null
				// drawable and can supply its own flag.
				if (flagDrawable != null) {
					mDialFlag.setVisibility(View.VISIBLE);
					mDialFlag.setImageDrawable(flagDrawable);
				} else {
					mDialFlag.setVisibility(View.INVISIBLE);
					mDialFlag.setImageDrawable(null);
				}
			}
		});

		btnNext = ((Button) findViewById(R.id.btn_start));
		btnNext.setOnClickListener(this);
		// setCountryInfo must run first, because setInitialValues checks whether the country field
		// is empty to choose the country-name text and the focus.
		setCountryInfo();
		setInitialValues();
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Overrides labels, hints and the button text from mInitialScreen only when each value is
	 * non-empty, then applies the theme colors; focus moves to the phone field when a country code
	 * is already present.
	 */
	private void setInitialValues() {
		final String countryLabelText = mInitialScreen.getCountryLabel();
		if (!TextUtils.isEmpty(countryLabelText)) {
			mTxtCountryLabel.setText(countryLabelText);
			mCountryCode.setHint(countryLabelText);
		}

		final String phoneNumberLabelText = mInitialScreen.getPhoneNumebrLabel();
		if (!TextUtils.isEmpty(phoneNumberLabelText)) {
			mTxtPhoneLabel.setText(phoneNumberLabelText);
			mPhoneNumber.setHint(phoneNumberLabelText);
			if (TextUtils.isEmpty(mCountryCode.getText()))
				mCountryName.setText(phoneNumberLabelText);
		}
		
		final String nextLabelText = mInitialScreen.getNextLabel();
		if (!TextUtils.isEmpty(nextLabelText)) { 
			btnNext.setText(nextLabelText);
		}
		
		final LinearLayout login_layout = (LinearLayout) findViewById(R.id.login_layout);
		setBackgroundDrawable(login_layout);
		setEditTextColors(mTxtCountryLabel);
		setEditTextColors(mCountryCode);
		setEditTextColors(mPhoneNumber);
		setEditTextColors(mCountryCode);
		setEditTextColors(mCountryName);
		setButtonTextColor(btnNext);
		setEditTextColors(mTxtPhoneLabel);
		if(!TextUtils.isEmpty(mCountryCode.getText().toString())){
			mPhoneNumber.requestFocus();
		}
	}

	/**
	 * Matches the upper-cased SIM ISO code against field 0 of each iso_countries entry split on
	 * ':'. Fields 1, 2 and 3 give the flag key, the display name and the call code. Without a
	 * match all three stay null and nothing is shown. Setting the call code fires the country
	 * watcher, which may re-set the name and flag from the Callee area.
	 */
	private void setCountryInfo() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String countryCode = telephonyManager.getSimCountryIso();
		String countryCode3Letter = null;
		String countryCallCode = null;
		String countryName = null;
		final String[] countriesIso = getResources().getStringArray(R.array.iso_countries);
		for(int i = 0; i < countriesIso.length; i++){
			String[] countryData = countriesIso[i].split(":");
			if(countryData[0].trim().equals(countryCode.toUpperCase())){
				countryCode3Letter = countryData[1];
				countryName = countryData[2];
				countryCallCode = countryData[3];
				break;
			}
		}

		// countryCode3Letter is non-null here because it is set in the same match as countryName.
		if (!TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(countryName) && !TextUtils.isEmpty(countryCallCode)) {
			mCountryName.setText(countryName);
			mCountryCode.setText(countryCallCode);

			Drawable flagDrawable = getDrawableForFlag(countryCode3Letter);
			if (flagDrawable != null) {
				mDialFlag.setVisibility(View.VISIBLE);
				mDialFlag.setImageDrawable(flagDrawable);
			} else {
				mDialFlag.setVisibility(View.INVISIBLE);	
			}
		}
	}

	/**
	 * Validates in order: country code, phone number, then network. Only after all three pass does
	 * it show the progress dialog and start confirmation, and each failure returns with a dialog.
	 */
	private void onSubmitPhoneNumber() {
		final String countryCode = mCountryCode.getText().toString();
		if (TextUtils.isEmpty(countryCode)) {
			showDialog(DIALOG_FILL_IN);
			return;
		}
		final String phoneNumber = mPhoneNumber.getText().toString();
		if (TextUtils.isEmpty(phoneNumber)) {
			showDialog(DIALOG_FILL_IN);
			return;
		}

		// No active network shows DIALOG_NO_NETWORK; a network that is present but not connected
		// shows DIALOG_NOT_CONNECTED.
		final NetworkInfo ni = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (ni == null || ni.getState() != NetworkInfo.State.CONNECTED) {
			showDialog(ni == null ? DIALOG_NO_NETWORK : DIALOG_NOT_CONNECTED);
			return;
		}

		mProgressDialog.show();
		PhoneNumberConfirmator confirmator = new PhoneNumberConfirmator();

		// The raw field texts are joined, formatting separators included, and Callee.canonical
		// normalizes them.
		Callee callee = new Callee(countryCode+phoneNumber);
		String canonicalPhoneNumber = callee.canonical();
		// a trailing '*' marks a test provisioning number
		final boolean testProvisioning = canonicalPhoneNumber.endsWith("*");

		// Exactly one trailing '*' is removed, so the confirmed number and the PHONE_NUMBER extra
		// never carry the marker.
		if(testProvisioning) {
			canonicalPhoneNumber = canonicalPhoneNumber.substring(0, canonicalPhoneNumber.length()-1);
		}
		// A final copy is needed so the anonymous callback can capture the possibly shortened
		// number.
		final String phoneNumberToConfirm = canonicalPhoneNumber;
		
		confirmator.confirmPhoneNumber(mInitialScreen, phoneNumberToConfirm, new NumberConfirmCallback() {
			@Override
			public void onResponse(boolean success, String error) {

				// Success needs both the flag and an empty error; a true flag with an error
				// message still goes to the error dialog.
				if (success && TextUtils.isEmpty(error)) {
					Intent verifyPasscodeIntent = new Intent(PhoneVerification.this, PasscodeVerification.class);
					verifyPasscodeIntent.putExtra(PHONE_NUMBER, phoneNumberToConfirm);
					verifyPasscodeIntent.putExtra(TEST_PROVISIONING, testProvisioning);
					startActivity(verifyPasscodeIntent);
				} else {
					// mTitle and mError must be set before showDialog(DIALOG_ERROR), which presents them.
					mTitle = AndroidUtil.getString(R.string.error);
					mError = error;
					showDialog(DIALOG_ERROR);
				}
				// The progress dialog is dismissed after either branch, so the passcode screen
				// starts before the dialog closes.
				mProgressDialog.dismiss();
			}
		});
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_start) {
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden before submission so the progress and error dialogs are not
			// covered.
			imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
			onSubmitPhoneNumber();
		}
	}

	/**
	 * One parsed iso_countries entry, read by CountryFlagAdapter rows and by the country dialog's
	 * click handler.
	 */
	private static class CountryData {
		String mCountryCode3Letter = null;
		String mCountryName;
		String mCountryCallCode;

		public CountryData(String countryCode3Letter, String countryName, String countryCallCode) {
			mCountryCode3Letter = countryCode3Letter;
			mCountryName = countryName;
			mCountryCallCode = countryCallCode;
		}
	}

	/**
	 * Walks result while matching input characters in order; each unmatched result character is a
	 * separator and adds one to delta. For input "123" and result "12 3", only the ' ' fails to
	 * match, so delta is 1. If input runs out of matches first, it returns -1; an empty input
	 * returns 0.
	 */
	private int getFormattingOffset(String input, String result) {
		int resultIndex = 0, inputIndex = 0, delta = 0;
		for (; resultIndex < result.length() && inputIndex < input.length(); resultIndex++) {
			if (input.charAt(inputIndex) != result.charAt(resultIndex)) delta++; else inputIndex++;
		}
		if (inputIndex!=input.length()) delta = -1;		
		return delta;
	}

	/**
	 * Formats the country code plus the number, then cuts off as many leading characters as the
	 * formatted country code alone has. The text before the cursor is compared with the result to
	 * find how many separators now precede it. For raw "123" with the cursor at 3 and formatted
	 * "12 3", the cursor moves to 3+1=4; on -1 it goes to the end. rawNumber must be the current
	 * field text, since pos indexes into it.
	 */
	private void formatPhoneNumber(String rawNumber) {		
		if (!mEditing) {
			try {
				mEditing = true;
				String countryCode = mCountryCode.getText().toString();
				final Callee calleeCode = new Callee(countryCode);
				final Callee callee = new Callee(countryCode+rawNumber);
				String formattedNumber = callee.humanReadable();
				formattedNumber = formattedNumber.substring(calleeCode.humanReadable().length());
				int pos = mPhoneNumber.getSelectionStart();
				String toFormat = rawNumber.substring(0, pos);
				final int delta = getFormattingOffset(toFormat, formattedNumber);
				mPhoneNumber.setText(formattedNumber);
				if (delta != -1) {					
					mPhoneNumber.setSelection(pos+delta);
				} else {
					mPhoneNumber.setSelection(mPhoneNumber.getText().length());
				}
			} finally {
				mEditing = false;
			}
		}
	}

	/**
	 * Checks only the range [start, start+count); a count of 0 returns false. Character.isDigit
	 * also accepts non-ASCII digits.
	 */
	private boolean hasNonDigit(CharSequence s, int start, int count) {
		int n = start + count;
		for (int i=start; i<n; i++) {
			char c = s.charAt(i);
			if (!Character.isDigit(c)) {
				return true;
			}
		}		
		return false;
	}

	/**
	 * Recycles row views through ViewHolder tags, so each getView call must overwrite every row
	 * field.
	 */
	private static class CountryFlagAdapter extends ArrayAdapter<CountryData> {

		private LayoutInflater mInflater;
		private CountryData[] mCountryData;

		private int mResource;

		public CountryFlagAdapter(Context context, int resource, CountryData[] data) {
			super(context, resource, data);

			mResource = resource;
			mCountryData = data;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if(convertView == null) {
				convertView = mInflater.inflate(mResource, null);
				holder = new ViewHolder();
				holder.countryNameTv = (TextView)convertView.findViewById(R.id.country_li_name);
				holder.countryFlag = (ImageView)convertView.findViewById(R.id.country_flag_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			CountryData cData = mCountryData[position];
			holder.countryNameTv.setText(cData.mCountryName);

			Drawable d = getDrawableForFlag(cData.mCountryCode3Letter);

			// Falls back to the flag of the area that Callee derives from the call code when the
			// array's flag key yields nothing.
			if( d == null){
				Callee callee = new Callee(cData.mCountryCallCode);
				Callee.Area area = callee.getArea();
				if( area != null){
					d = getDrawableForFlag(area.alpha3);					
				}
			}

			if(d != null) {
				holder.countryFlag.setImageDrawable(d);
				holder.countryFlag.setVisibility(View.VISIBLE);
			} else {
				// Clears the image, because a recycled row could otherwise keep the previous
				// country's flag.
				holder.countryFlag.setImageDrawable(null);
				holder.countryFlag.setVisibility(View.INVISIBLE);
			}
			return convertView;
		}

		private static class ViewHolder {
			TextView countryNameTv;
			ImageView countryFlag;
		}
	}

	/**
	 * Parses the whole array on each open, and needs every entry to have at least four
	 * ':'-separated fields. -1 means no item is preselected.
	 */
	private void createCountryListDialog() {

		final String[] countriesIso = getResources().getStringArray(R.array.iso_countries);
		final CountryData[] countryData = new CountryData[countriesIso.length];

		for(int i = 0; i < countriesIso.length; i++){
			String[] cData = countriesIso[i].split(":");
			String countryCode3Letter = cData[1];
			String countryName = cData[2];
			String countryCallCode = cData[3];
			countryData[i] = new CountryData(countryCode3Letter, countryName, countryCallCode);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		CountryFlagAdapter countryListAdapter = new CountryFlagAdapter(this,
				R.layout.country_list_item, countryData);

		builder.setSingleChoiceItems(countryListAdapter, -1, new DialogInterface.OnClickListener() {							
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// setText fires the country watcher synchronously, which updates the name and flag
				// or clears the flag. The name from the list then overwrites whatever the watcher
				// set.
				mCountryCode.setText(countryData[which].mCountryCallCode);
				mCountryCode.setSelection(mCountryCode.getText().length());
				mPhoneNumber.requestFocus();
				mCountryName.setText(countryData[which].mCountryName);

				// The list's flag is used only when the watcher left no drawable, that is, when
				// the code was not recognized.
				if (mDialFlag.getDrawable() == null) {

					Drawable newDrawable = getDrawableForFlag(countryData[which].mCountryCode3Letter);
					if (newDrawable != null) {
						mDialFlag.setImageDrawable(newDrawable);
						mDialFlag.setVisibility(View.VISIBLE);
					}
				}	

				dialog.dismiss();
			}
		});						
		builder.show();
	}
	
	/**
	 * Static, so the static adapter can use it. A key containing '|' is an asset path after the
	 * first '|': "ABC|flags/a.png" loads "asset:flags/a.png". Any other key is looked up in
	 * Assets.Images.Flags.
	 */
	private static Drawable getDrawableForFlag(String flag) {
		int pipeIndex = flag.indexOf('|');
		
		Drawable flagDrawable;
		
		if(pipeIndex != -1) {
			final String countryImageUrl = flag.substring(pipeIndex + 1);
			flagDrawable = new URL("asset:" + countryImageUrl).asDrawable();
		} else {
			flagDrawable = Assets.Images.Flags.get(flag).asDrawable();
		}
		return flagDrawable;
	}

}
