/*
 * Replacement for the GCM client library's registrar, which no registry serves. Registration and
 * unregistration are requests to Google's push service (the package com.google.android.gsf),
 * which is not rebuilt here: its replies come back to the app's GCMIntentService. The registration
 * id and the on-server flag are kept in the "com.google.android.gcm" preferences.
 */
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public final class GCMRegistrar {
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String GSF_PACKAGE = "com.google.android.gsf";
	private static final long ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

	/** Identifies this app to the push service; held from register until onDestroy. */
	private static PendingIntent sAppPendingIntent;

	private GCMRegistrar() {
	}

	/** The push service's replies go to the app's GCMIntentService, so it must be declared. */
	public static void checkManifest(Context context) {
		// Only the service is checked here. The GCM library also checks the C2D_MESSAGE permission
		// and the receivers.
		String service = context.getPackageName() + ".GCMIntentService";
		try {
			context.getPackageManager().getServiceInfo(new ComponentName(context, service), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No service declared in the manifest: " + service);
		}
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = request(context, "com.google.android.c2dm.intent.REGISTER");
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}

	public static void unregister(Context context) {
		context.startService(request(context, "com.google.android.c2dm.intent.UNREGISTER"));
	}

	private static synchronized Intent request(Context context, String action) {
		if (sAppPendingIntent == null) {
			sAppPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(), 0);
		}
		Intent intent = new Intent(action);
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", sAppPendingIntent);
		return intent;
	}

	public static synchronized void onDestroy(Context context) {
		if (sAppPendingIntent != null) {
			sAppPendingIntent.cancel();
			sAppPendingIntent = null;
		}
	}

	/** The stored registration id, or "" when the device is not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the GCM library, this ignores app version changes, which there clear the stored
		// id.
		return preferences(context).getString("regId", "");
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString("regId", regId).commit();
	}

	/** The flag holds for a week; GCMIntentService reads it back with its expiry time. */
	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean("onServer", flag)
				.putLong("onServerExpirationTime", System.currentTimeMillis() + ON_SERVER_LIFESPAN_MS)
				.commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
