/*
 * Activity where the user enters a passcode after giving a phone number. Labels, colors and
 * keyboard type come from the inherited mInitialScreen. A retry button stays disabled through a
 * 30-second countdown. On verify, with a hardcoded cloud id and local provisioning present, the
 * entered passcode must equal the provisioned activationCode. Otherwise the inherited
 * downloadProvisioning runs. The overridden getters feed the phone number, trimmed passcode and
 * cloud id to the inherited code.
 */
package cz.dorvezo.softphone.registration.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.softphone.theme.ui.ThemeBase;

public class PasscodeVerification extends ThemeBase implements View.OnClickListener
	{

	private EditText mPasscode;
	private Button mVerifyButton;
	private Button mRetryButton;
	// 30s of wait time with 1000ms interval
	private final static long RETRY_TIME = 30000;
	private final static long RETRY_INTERVAL = 1000;
	/**
	 * Created in initControls, so onDestroy depends on onCreate having run.
	 */
	RetryCountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState)
		{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passcode_verification);
		initControls();

		}

	@Override
	protected void onDestroy()
		{
		// Stops further ticks from updating the retry button after the activity is destroyed.
		countDownTimer.cancel();
		super.onDestroy();
		}

	private void initControls()
		{
		mPasscode = (EditText) findViewById(R.id.txt_pass_code);
		mVerifyButton = (Button) findViewById(R.id.btn_verify);
		mVerifyButton.setOnClickListener(this);

		setAssetDrawableBackgroundLogo("cloudphone_design/login_logo.png", R.id.cloud_logo, this);

		String passwordKeyboardType = mInitialScreen.getPasswordKeyboardType();
		if (!TextUtils.isEmpty(passwordKeyboardType))
			{
			// Applies the keyboard type configured for the password.
			mPasscode.setInputType(convertInputType(passwordKeyboardType));
			}
		setInitialValues();

		// Opens the soft keyboard as soon as the screen appears.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		mRetryButton = (Button) findViewById(R.id.btn_retry);
		setButtonTextColor(mRetryButton);
		mRetryButton.setEnabled(false);
		mRetryButton.setOnClickListener(this);
		// 30000 ms with 1000 ms ticks counts down the seconds shown on the retry button, roughly
		// 29 down to 0.
		countDownTimer = new RetryCountDownTimer(RETRY_TIME, RETRY_INTERVAL);
		countDownTimer.start();

		}

	private void setInitialValues()
		{

		String passcodeLabel = mInitialScreen.getPasscodeLabel();
		if (!TextUtils.isEmpty(passcodeLabel))
			{
			mPasscode.setHint(passcodeLabel);
			}

		String verifyLabel = mInitialScreen.getVerifyLabel();
		if (!TextUtils.isEmpty(verifyLabel))
			{
			mVerifyButton.setText(verifyLabel);
			}

		setBackgroundDrawable(findViewById(R.id.login_layout));
		setEditTextColors(mPasscode);
		setButtonTextColor(mVerifyButton);
		}

	public void resetCountDownTimer()
		{
		// Calling onFinish directly enables the retry button with its plain label at once, instead
		// of waiting for the countdown to end.
		countDownTimer.cancel();
		countDownTimer.onFinish();
		}

	private void onSubmitPasscode()
		{
		// Both a cloud id and a passcode are required, otherwise DIALOG_FILL_IN is shown.
		if (TextUtils.isEmpty(getCloudId()) || TextUtils.isEmpty(mPasscode.getText()))
			{
			showDialog(DIALOG_FILL_IN);
			}
		else
			{
			resetCountDownTimer();
			// Without a hardcoded cloud id, the remote download is always used.
			if (TextUtils.isEmpty(mHardcodedCloudId))
				mUseLocalProvisioning = false;
			else
				{
				Xml localProvisioning = getLocalProvisioning();
				if (localProvisioning != null)
					{
					String provisionedCode = null;

					// Scans the children of prefKeys for the first element whose name attribute is
					// "activationCode", and takes its "default" attribute as the expected code.
					Xml prefkeys = localProvisioning.getChild("prefKeys");
					Xml[] propsXml = prefkeys.getChildren();
					if (propsXml != null && propsXml.length != 0)
						{
						for (int indexProp = 0; indexProp < propsXml.length; indexProp++)
							{
							Xml propXml = propsXml[indexProp];
							String propName = propXml.getAttribute("name");
							if (propName != null && propName.equals("activationCode"))
								{
								provisionedCode = propXml.getAttribute("default");
								break;
								}
							}
						}

					// Fails when the code is missing or differs from the entered passcode.
					if (provisionedCode == null || !provisionedCode.equals(getPassword()))
						{
						// show toast with invalid value
						Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG).show();
						// On a mismatch, the screen closes after the toast and nothing is
						// downloaded.
						finish();
						return;
						}
					mUseLocalProvisioning = true;
					}
				else
					{
					// With no local provisioning available, the remote download is used instead.
					mUseLocalProvisioning = false;
					}

				}

			// Re-reads the hardcoded id from the initial screen just before the download.
			mHardcodedCloudId = mInitialScreen.getHardcodedCloudId();
			downloadProvisioning();
			}

		}

	@Override
	protected String getUsername()
		{
		Bundle extras = getIntent().getExtras();
		// The phone number arrives in the "phoneNumber" intent extra; an empty string is used when
		// it is absent.
		String userInput = extras.getString("phoneNumber");
		if (userInput == null)
			{
			userInput = "";
			}
		return userInput;
		}

	@Override
	protected String getPassword()
		{
		// Surrounding whitespace is trimmed, so "  1234 " is compared and sent as "1234".
		String userInput = mPasscode.getText().toString().trim();
		if (userInput == null)
			{
			userInput = "";
			}
		return userInput;
		}

	@Override
	protected String getCloudId()
		{
		// A null hardcoded id becomes "", which makes onSubmitPasscode show DIALOG_FILL_IN.
		String cloudId = mInitialScreen.getHardcodedCloudId();
		if (cloudId == null)
			cloudId = "";
		else
			{
			// Add "*" to the cloud id in case we're testing provisioning
			Bundle extras = getIntent().getExtras();
			if (extras.getBoolean("testProvisioning", false))
				{
				// For a test run, for example "acme" becomes "acme*".
				cloudId += "*";
				}
			}

		return cloudId;
		}

	@Override
	public void onClick(View v)
		{
		if (v.getId() == R.id.btn_verify)
			{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before submitting, so the dialog or toast is not covered.
			imm.hideSoftInputFromWindow(mPasscode.getWindowToken(), 0);

			onSubmitPasscode();
			}
		else if (v.getId() == R.id.btn_retry)
			{
			// Retry simply closes this screen.
			finish();
			}
		}

	private class RetryCountDownTimer extends CountDownTimer
		{

		public RetryCountDownTimer(long millisInFuture, long interval)
			{
			super(millisInFuture, interval);
			}

		@Override
		public void onFinish()
			{
			mRetryButton.setText(getString(R.string.csp_registration_retry_label));
			mRetryButton.setEnabled(true);
			}

		@Override
		public void onTick(long millisUntilFinished)
			{
			// Shows whole seconds left, for example 25400 ms gives "label : 25".
			mRetryButton.setText(String.format(getString(R.string.csp_registration_retry_label) + " : %d", millisUntilFinished / 1000));
			}

		}

	}
