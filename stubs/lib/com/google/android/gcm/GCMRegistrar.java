/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which can't be had
 * here, nor can the push service behind it: register() answers as the service would, with a
 * REGISTRATION broadcast to the app that carries a registration id made at random.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public final class GCMRegistrar {
	/** Asks for a registration for the senders; the answer comes to the app as a broadcast. */
	public static void register(Context context, String... senderIds) {
		context.sendBroadcast(new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
				.setPackage(context.getPackageName()).addCategory(context.getPackageName())
				.putExtra("registration_id", UUID.randomUUID().toString()));
	}
}
