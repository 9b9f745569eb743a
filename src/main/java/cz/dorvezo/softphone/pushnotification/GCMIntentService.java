/*
 * Handles GCM push events for the softphone. A registration stores the token in the application
 * context and hands it to the library. A message is either passed raw to
 * SoftphoneApplication.handlePush or turned into a local notification. Errors are only logged. The
 * registration and error callbacks post their work through AndroidUtil.handler, and only when
 * Instance.library is set.
 */
package cz.dorvezo.softphone.pushnotification;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMBroadcastReceiver;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.NotificationBuilder;
import cz.dorvezo.util.Translator;

public class GCMIntentService extends GCMBaseIntentService
{

	private static final String TAG = GCMIntentService.class.getSimpleName();

	/** Takes GCM's broadcasts and hands them to this service. */
	public static class Receiver extends GCMBroadcastReceiver
		{
		@Override
		protected String getGCMIntentServiceClassName(Context context)
			{
			// Routes the GCM broadcasts this receiver gets to this service class.
			return GCMIntentService.class.getName();
			}
		}

	public GCMIntentService()
		{
		// Registers under the sender id from Settings.
		super(Settings.GCM_SENDER_ID);
		}

	@Override
	protected void onRegistered(Context context, final String registrationId)
		{
		// When the library is not loaded, the token is dropped: it is neither stored nor passed
		// on.
		if (Instance.library != null)
			{
			AndroidUtil.handler.post(new Runnable()
			{

				@Override
				public void run()
					{
					Instance.Log.log("GCM: got registered");
					SoftphoneApplication.sAppContext.pushToken.set(registrationId);
					SoftphoneApplication.sAppContext.mGcmSuccessfullyRegistered = true;
					// The token is stored on the application context and marked registered before
					// the library receives it.
					Instance.Push.setRegistrationId(registrationId);
					}
			});
			}
		}

	@Override
	protected void onUnregistered(Context context, final String registrationId)
		{
		}

	@Override
	protected void onMessage(Context context, final Intent intent)
		{
		Log.d("Softphone", "Received push");
		final String alert = intent.getStringExtra("alert");
		String notification = intent.getStringExtra("notification");
		// A push with neither an "alert" nor a "notification" extra is a data push and goes to the
		// application unchanged.
		if (alert == null && notification == null)
			SoftphoneApplication.handlePush(context, intent.getExtras());
		else
			{
			final String incomingCallMissed = "incoming_call_missed";
			// Missed-call alerts, matched without regard to case, produce no notification at all.
			if (alert != null && alert.equalsIgnoreCase(incomingCallMissed))
				return;
			// An alert is a resource key that is translated, for example alert "x" gives
			// "resource:x" and, for the sub-text, "resource:x_sub"; a plain notification is shown
			// as is, with no sub-text.
			String messageToDisplay = alert == null ? notification : Translator.translate("resource:" + alert);
			String subMessageToDisplay = alert == null ? null : Translator.translate("resource:" + alert + "_sub");
			Bundle extras = intent.getExtras();
			if (alert != null)
				{
				// Each string extra fills its %key% placeholder. For example, extra c="123@host"
				// replaces %c% with "123@host" and %matched_c% with "123", or with the matching
				// record's title when that title is not empty.
				for (String key : extras.keySet())
					{
					String val = extras.getString(key);
					if (val == null)
						continue;
					messageToDisplay = messageToDisplay.replace("%" + key + "%", val);
					subMessageToDisplay = subMessageToDisplay.replace("%" + key + "%", val);

					if (key.equalsIgnoreCase("c"))
						{
						// Drops everything from '@' onward so that only the number is looked up.
						int atPos = val.indexOf('@');
						if (atPos != -1)
							val = val.substring(0, atPos);
						Call.History.Record rec = Call.History.Record.createFromNumberSimple(val);
						if (!TextUtils.isEmpty(rec.title))
							val = rec.title;

						messageToDisplay = messageToDisplay.replace("%matched_c%", val);
						subMessageToDisplay = subMessageToDisplay.replace("%matched_c%", val);
						}
					}
				}

			// Alert pushes get high priority, and plain notification text gets default priority.
			new NotificationBuilder(TAG)
				.setPriority(alert != null ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT)
				.setSubText(subMessageToDisplay)
				.setText(messageToDisplay)
				.show();
			}
		}

	@Override
	protected void onError(Context context, final String message)
		{
		if (Instance.library != null)
			{
			AndroidUtil.handler.post(new Runnable()
			{

				@Override
				public void run()
					{
					Instance.Log.log("GCM IntentService error. Reason: " + message);
					}
			});
			}
		}

	@Override
	protected boolean onRecoverableError(Context context, final String message)
		{
		if (Instance.library != null)
			{
			AndroidUtil.handler.post(new Runnable()
			{

				@Override
				public void run()
					{
					Instance.Log.log("GCM: IntentService recoverable error. Reason: " + message);
					}
			});
			}
		// The superclass decides whether GCM retries.
		return super.onRecoverableError(context, message);
		}

}
