/*
 * Wraps a native object holding the sign-in screen settings. The constructor that takes an XML
 * document passes it to native init, and each getter then reads one setting back through native
 * code. The no-argument constructor never calls init, so its getters read whatever native state
 * exists without that XML. Labels and colors come back as strings, and the sign-in layout comes
 * back as one of the SIGN_IN_OPTIONS codes.
 */
package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;

/**
 * Keeps the configuration of the initial screen together.
 */
public class InitialScreen extends Pointer
{

	/**
	 * The three SIGN_IN_OPTIONS values are the codes getSignInOption can be compared against:
	 * input fields only, QR code only, or both.
	 */
	public static final int SIGN_IN_OPTIONS_INPUT_FIELDS = 0;
	public static final int SIGN_IN_OPTIONS_QR_CODE = 1;
	public static final int SIGN_IN_OPTIONS_BOTH = 2;

	public native void init(Xml xml);

	public InitialScreen(Xml xml)
		{
		// Must run before the getters so that they read settings parsed from this XML.
		init(xml);
		}

	public InitialScreen()
		{
		// No-op
		}

	public native String getHardcodedCloudId();

	public native boolean isAllowEmptyProvisioning();

	/**
	 * This indicates whether the web service used to confirm phone number is valid
	 */
	public native boolean isConfirmPhoneNumberWebServiceValid();

	public native String getPhoneNumebrLabel();

	public native String getPasscodeLabel();

	public native String getNextLabel();

	public native String getVerifyLabel();

	public native boolean isStatusBarHidden();

	public native boolean isStatusBarLightContent();

	public native String getBgColor();

	public native String getProgressViewProgressTint();

	public native String getProgressViewTrackTint();

	public native String getNfcText();

	public native int getWebPortalType();

	public native String getCloudIdText();

	public native String getCloudIdKeyboardType();

	public native String getPasswordKeyboardType();

	public native String getPasswordText();

	public native String getCloudPortalAddresses();

	public native String getCountryLabel();

	public native String getCloudButtonText();

	public native String getQrButtonText();

	public native String getQrButtonTextColor();

	public native String getMainButtonTextColor();

	/**
	 * Returns one of the SIGN_IN_OPTIONS codes declared above.
	 */
	public native int getSignInOption();

	public native Xml getCloudLinksTree();

	public native String getUsernamePasswordTextColor();

	public native String getUsernamePasswordHintColor();

}
