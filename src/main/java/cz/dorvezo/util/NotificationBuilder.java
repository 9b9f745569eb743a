/*
 * Fluent builder for one app notification. The setters store the priority, text and subtext and
 * return this for chaining. show builds the notification and posts it through NotificationManager
 * under mTag and id 0. On Android O and later, each show creates the CHANNEL_ID channel, named
 * after the app label, before building on it; earlier versions use the builder without a channel.
 */
package cz.dorvezo.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Builds and shows a notification of the app under a tag, on the app's channel.
 */
public class NotificationBuilder {
	public static final String CHANNEL_ID = "softphone";

	private final String mTag;
	/**
	 * Used unless setPriority is called; text and subtext stay null unless set.
	 */
	private int mPriority = Notification.PRIORITY_DEFAULT;
	private String mText;
	private String mSubText;

	public NotificationBuilder(String tag) {
		mTag = tag;
	}

	public NotificationBuilder setPriority(int priority) {
		mPriority = priority;
		return this;
	}

	public NotificationBuilder setText(String text) {
		mText = text;
		return this;
	}

	public NotificationBuilder setSubText(String subText) {
		mSubText = subText;
		return this;
	}

	/** Shows it, replacing the notification shown before under the same tag. */
	public void show() {
		Context context = AndroidUtil.getContext();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not replace it, so calling this on
			// every show is harmless.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(context.getApplicationInfo().labelRes), NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(context.getString(context.getApplicationInfo().labelRes))
				.setContentText(mText)
				.setSubText(mSubText)
				.setPriority(mPriority);
		// The same tag with id 0 replaces whatever this tag showed before.
		manager.notify(mTag, 0, builder.build());
	}
}
