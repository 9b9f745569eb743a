/*
 * Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), which can't be
 * had here: it takes GCM's registration and message broadcasts and hands each to the app's intent
 * service, which runs GCMBaseIntentService's dispatch.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClassName(context, getGCMIntentServiceClassName(context)));
	}

	/** The class name of the app's GCMBaseIntentService: by default, GCMIntentService in the app's package. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
