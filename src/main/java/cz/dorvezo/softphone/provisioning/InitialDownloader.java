package cz.dorvezo.softphone.provisioning;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;

/**
 * Downloads the initial provisioning and reports state, progress and result through callbacks.
 */
public class InitialDownloader extends Pointer
{
	/**
	 * The numeric values do not follow declaration order: 5 is declared after 6. Match results by
	 * constant, never by position.
	 */
	public final static int RESULT_TYPE_UNKNOWN = 0;
	public final static int RESULT_TYPE_NETWORK_ERROR = 1;
	public final static int RESULT_TYPE_SUCCESS = 2;
	public final static int RESULT_TYPE_NOT_FOUND = 3;
	public final static int RESULT_TYPE_LOCKED = 4;
	public final static int RESULT_TYPE_ERROR_SAVING_PROVISIONING = 6;
	public final static int RESULT_TYPE_ERROR_DOWNLOADING_PROVISIONING = 5;
	public final static int RESULT_TYPE_ERROR_DOWNLOADING_EXT_PROVISIONING = 7;
	public final static int RESULT_TYPE_ERROR_SAVING_EXT_PROVISIONING = 8;
	public final static int RESULT_TYPE_ERROR_DOWNLOADING_THEME = 9;

	// Download states
	public final static int STATE_IDLE = 0; // Nothing was started
	public final static int STATE_DOWNLOADING = 1; // currently downloading
	public final static int STATE_DONE = 2; // downloading finished - can be success or error

	/**
	 * The web portal type is unknown
	 */
	public final static int WEBPORTAL_TYPE_UNKNOWN = 0;


	/**
	 * Production web portal
	 */
	public final static int WEBPORTAL_TYPE_PRODUCTION = 1;

	/**
	 * Beta web portal
	 */
	public final static int WEBPORTAL_TYPE_BETA = 2;

	/**
	 * Alpha web portal
	 */
	public final static int WEBPORTAL_TYPE_ALPHA = 3;

	/**
	 * Native state is set up here, before any other native method can be called on this instance.
	 */
	public InitialDownloader()
		{
		init();
		}

	/**
	 * Callback to notify about result
	 */
	protected CompletionCallback mCompletionCallback;

	/**
	 * Callback to notify when state changed
	 */
	protected StateChangedCallback mStateChangedCallback;

	/**
	 * Callback to notify when downloading progress changed
	 */
	protected ProgressChangeCallback mProgressChangeCallback;

	/**
	 * Keeps only one listener, so a later call replaces the earlier one. Passing null stops result
	 * notifications.
	 */
	public void notifyComplete(CompletionCallback cb)
		{
		mCompletionCallback = cb;
		}

	public void notifyStateChanged(StateChangedCallback cb)
		{
		mStateChangedCallback = cb;
		}

	public void notifyProgress(ProgressChangeCallback cb)
		{
		mProgressChangeCallback = cb;
		}

	/**
	 * This and the two dispatchers below do nothing while no listener is set.
	 */
	void stateChangedCallback()
		{
		if (mStateChangedCallback != null)
			mStateChangedCallback.run();
		}

	void completionCallback(int result)
		{
		if (mCompletionCallback != null)
			mCompletionCallback.run(result);
		}

	void progressCallback(float progress)
		{
		if (mProgressChangeCallback != null)
			mProgressChangeCallback.run(progress);
		}

	/**
	 * Called only from the constructor.
	 */
	protected native void init();

	/**
	 * This is used to start the downloader.
	 *
	 * @return true if can be started, false otherwise
	 */
	public native boolean start(String cloudHome, String username, String password,
								int result, String userAgent);

	public native void cancel();

	public native boolean isDownloading();

	public native int getWebPortalType();

	/**
	 * This gets the current state.
	 *
	 * @return {@link #STATE_IDLE}, {@link #STATE_DOWNLOADING} or {@link #STATE_DONE}
	 */
	public native int getState();

	public native String getErrorMessage();

	/**
	 * This is an external provisioning XML contents
	 *
	 * @return XML document
	 */
	public native Xml getExternalProvisioning();

	/**
	 * This gets the timestamp when the external provisioning was modified.
	 *
	 * @return the timestamp
	 */
	public native long getExternalProvisioningLastModified();

	/**
	 * This is callback for download performed notification
	 */
	public interface CompletionCallback
	{
		void run(int result);
	}

	/**
	 * This is the callback for state changed notification
	 */
	public interface StateChangedCallback
	{
		void run();
	}

	/**
	 * This is the callback when progress of downloading is called
	 */
	public interface ProgressChangeCallback
	{
		void run(float progress);
	}
}
