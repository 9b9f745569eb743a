/*
 * Relays the engine's reports to the app. An instance is set as the engine's observer. Network
 * changes go to the one static listener, if any. Message events go to the conversation screens
 * found among the live activities in SoftphoneActivity.sActivities. A state change reaches only
 * screens whose "recipient" extra equals the message's recipients string. A received message is
 * added to every open conversation screen, then the incoming tone plays and the unread
 * notification is rebuilt.
 */
package cz.dorvezo.softphone;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.module.sms.ui.ListMessageActivity;
import cz.dorvezo.util.SMSUtil;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the engine's reports and hands them to the app's listeners.
 */
public class Softphone implements Instance.Observer {
	public interface NetworkStateListener {
		void onNetworkStateChanged(Network network);
	}

	private static NetworkStateListener sNetworkStateListener;

	/** Only one listener is kept; a new one replaces the previous. */
	public static void setNetworkStateListener(NetworkStateListener listener) {
		sNetworkStateListener = listener;
	}

	@Override
	public void onNetworkChanged(Network network) {
		if (sNetworkStateListener != null)
			sNetworkStateListener.onNetworkStateChanged(network);
	}

	/** The open conversation screens. */
	private static List<ListMessageActivity> conversations() {
		// Walks the array form of the shared activity list and keeps only conversation screens,
		// because the list also holds other activities, list screens among them.
		List<ListMessageActivity> found = new ArrayList<ListMessageActivity>();
		for (Object activity : SoftphoneActivity.sActivities.toArray())
			if (activity instanceof ListMessageActivity)
				found.add((ListMessageActivity) activity);
		return found;
	}

	@Override
	public void onMessageStateChanged(SMS.Message message) {
		// The match is exact string equality with the "recipient" extra, which
		// SMSUtil.getRecipients builds as URL-encoded numbers joined by '&'.
		for (ListMessageActivity activity : conversations())
			if (message.getRecipients().equals(activity.getIntent().getStringExtra("recipient")))
				activity.onMessageStateChanged(message.getMessageId());
	}

	@Override
	public void onMessageReceived(SMS.Message message) {
		for (ListMessageActivity activity : conversations())
			activity.addMessageToList(message);
		SMSUtil.playSound(SoftphoneApplication.sInstance, SMSUtil.ID_SOUND_SMS_INCOMING);
		SoftphoneApplication.sInstance.updateSMSNotification();
	}
}
