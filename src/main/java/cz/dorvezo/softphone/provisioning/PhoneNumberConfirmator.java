package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;

/**
 * Provides mechanism to confirm the phone number.
 */
public class PhoneNumberConfirmator extends Pointer
{
	/**
	 * This confirms the phone number and ends with callback call (if started)
	 *
	 * @param initialScreen an initial screen instance
	 * @param phoneNumber the phone number to confirm
	 * @param callback callback to make a call with result
	 * @return whether started
	 */
	public native boolean confirmPhoneNumber(InitialScreen initialScreen, String phoneNumber, NumberConfirmCallback callback);

	/**
	 * This cancels the confirmation (if currently started)
	 */
	public native void cancel();
}
