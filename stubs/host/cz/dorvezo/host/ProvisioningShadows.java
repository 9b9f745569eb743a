/*
 * Stand-in for the vendor engine's native cloud provisioning: Robolectric shadows for the `native`
 * methods of InitialScreen, PhoneNumberConfirmator and InitialDownloader. No network is used: a
 * confirmed number gets a random passcode that the engine log carries in place of the SMS, and the
 * download turns the last passcode issued for a number into the SIP account of provisioning.xml.
 */
package cz.dorvezo.host;

import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.provisioning.InitialDownloader;
import cz.dorvezo.softphone.provisioning.InitialScreen;
import cz.dorvezo.softphone.provisioning.NumberConfirmCallback;
import cz.dorvezo.softphone.provisioning.PhoneNumberConfirmator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class ProvisioningShadows {
	/** The cloud's record of the last passcode issued for each number; a download uses it up. */
	private static final Map<String, String> sPasscodes = new HashMap<String, String>();
	private static final SecureRandom sRandom = new SecureRandom();

	/** The settings are the text of the init Xml's child named after the getter. */
	@Implements(InitialScreen.class)
	public static class InitialScreenShadow {
		private Xml mXml;

		@Implementation
		public void init(Xml xml) {
			mXml = xml;
		}

		private String value(String name) {
			Xml child = mXml == null ? null : mXml.getChild(name);
			return child == null ? null : child.getValue();
		}

		@Implementation
		public String getHardcodedCloudId() {
			return value("hardcodedCloudId");
		}

		@Implementation
		public String getPhoneNumebrLabel() {
			return value("phoneNumberLabel");
		}

		@Implementation
		public String getPasscodeLabel() {
			return value("passcodeLabel");
		}

		@Implementation
		public String getNextLabel() {
			return value("nextLabel");
		}

		@Implementation
		public String getVerifyLabel() {
			return value("verifyLabel");
		}

		@Implementation
		public String getBgColor() {
			return value("bgColor");
		}

		@Implementation
		public String getPasswordKeyboardType() {
			return value("passwordKeyboardType");
		}

		@Implementation
		public String getCountryLabel() {
			return value("countryLabel");
		}

		@Implementation
		public String getMainButtonTextColor() {
			return value("mainButtonTextColor");
		}

		@Implementation
		public String getUsernamePasswordTextColor() {
			return value("usernamePasswordTextColor");
		}

		@Implementation
		public String getUsernamePasswordHintColor() {
			return value("usernamePasswordHintColor");
		}
	}

	/** Answers on the main thread, as the engine answers once the web service replied. */
	@Implements(PhoneNumberConfirmator.class)
	public static class PhoneNumberConfirmatorShadow {
		private Runnable mAnswer;

		@Implementation
		public boolean confirmPhoneNumber(InitialScreen initialScreen, final String phoneNumber, final NumberConfirmCallback callback) {
			final boolean ok = !TextUtils.isEmpty(phoneNumber);
			if (ok) {
				String passcode = String.format("%06d", sRandom.nextInt(1000000));
				synchronized (sPasscodes) {
					sPasscodes.put(phoneNumber, passcode);
				}
				Instance.Log.log("SMS to " + phoneNumber + ": your passcode is " + passcode);
			}
			mAnswer = new Runnable() {
				@Override
				public void run() {
					callback.onResponse(ok, ok ? null : "No phone number to confirm");
				}
			};
			AndroidUtil.handler.post(mAnswer);
			return true;
		}

		@Implementation
		public void cancel() {
			AndroidUtil.handler.removeCallbacks(mAnswer);
		}
	}

	/** Downloads on the main thread's queue; the callbacks reach the object as JNI would call them. */
	@Implements(InitialDownloader.class)
	public static class InitialDownloaderShadow {
		@RealObject
		private InitialDownloader mReal;
		private int mState;
		private String mErrorMessage;
		private Runnable mDownload;

		@Implementation
		protected void init() {
			mState = InitialDownloader.STATE_IDLE;
		}

		@Implementation
		public boolean start(String cloudHome, final String username, final String password, int result, String userAgent) {
			if (mState == InitialDownloader.STATE_DOWNLOADING)
				return false;
			setState(InitialDownloader.STATE_DOWNLOADING);
			mErrorMessage = null;
			mDownload = new Runnable() {
				@Override
				public void run() {
					String passcode;
					synchronized (sPasscodes) {
						passcode = sPasscodes.get(username);
						if (passcode != null && passcode.equals(password))
							sPasscodes.remove(username);
					}
					int outcome;
					if (passcode != null && passcode.equals(password)) {
						callback("progressCallback", float.class, 0.5f);
						Instance.Registration.saveAccount(Xml.parse(Instance.readData("provisioning.xml").replace("%number%", username).replace("%passcode%", passcode)));
						callback("progressCallback", float.class, 1f);
						outcome = InitialDownloader.RESULT_TYPE_SUCCESS;
					} else {
						mErrorMessage = "The passcode is not valid for " + username + ".";
						outcome = InitialDownloader.RESULT_TYPE_NOT_FOUND;
					}
					setState(InitialDownloader.STATE_DONE);
					callback("completionCallback", int.class, outcome);
				}
			};
			AndroidUtil.handler.post(mDownload);
			return true;
		}

		@Implementation
		public void cancel() {
			if (mState == InitialDownloader.STATE_DOWNLOADING) {
				AndroidUtil.handler.removeCallbacks(mDownload);
				setState(InitialDownloader.STATE_IDLE);
			}
		}

		@Implementation
		public boolean isDownloading() {
			return mState == InitialDownloader.STATE_DOWNLOADING;
		}

		@Implementation
		public int getState() {
			return mState;
		}

		@Implementation
		public String getErrorMessage() {
			return mErrorMessage;
		}

		private void setState(int state) {
			mState = state;
			callback("stateChangedCallback", null, null);
		}

		private void callback(String name, Class<?> type, Object arg) {
			if (type == null)
				ReflectionHelpers.callInstanceMethod(mReal, name);
			else
				ReflectionHelpers.callInstanceMethod(mReal, name, ReflectionHelpers.ClassParameter.from(type, arg));
		}
	}
}
