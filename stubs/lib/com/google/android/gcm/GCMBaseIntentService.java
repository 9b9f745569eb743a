/*
 * Stand-in for the GCM client helper library's GCMBaseIntentService (com.google.android.gcm), which
 * can't be had here: an IntentService that dispatches the registration and message intents of Google
 * Cloud Messaging to its subclass's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
	public static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	/** The senders the app registers for; the registration itself is made by Google Play services. */
	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService-" + java.util.Arrays.toString(senderIds));
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	/** An error that a retry may cure; true lets the library retry. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			String unregistered = intent.getStringExtra("unregistered");
			if (registrationId != null)
				onRegistered(this, registrationId);
			else if (unregistered != null)
				onUnregistered(this, unregistered);
			else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error))
				onRecoverableError(this, error);
			else
				onError(this, error);
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(this, intent);
		}
	}
}
