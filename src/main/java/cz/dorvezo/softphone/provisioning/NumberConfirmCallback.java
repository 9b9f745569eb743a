package cz.dorvezo.softphone.provisioning;

/**
 * Receives the outcome of PhoneNumberConfirmator.confirmPhoneNumber, and only when that call
 * reported it had started.
 */
public interface NumberConfirmCallback
{
	/**
	 * Given when the phone number confirmation ended.
	 */
	void onResponse(boolean success, String message);
}
