/*
 * Handles GCM callbacks for the app. A new registration ID is reported to the app server through
 * ServerUtilities, and unregistration is sent there only while the GCM preferences hold an
 * unexpired on-server flag. Incoming messages and deleted-message events become a status-bar
 * notification that reopens the Mazekuro activity.
 */
package jp.pelmenia.mazekuro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        // The base service is given this string as its sender ID.
        super("YOUR_GCM_SENDER_ID");
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected final void onRegistered(Context context, String registrationId) {
        ServerUtilities.register(context, registrationId);
    }

    /**
     * Method called on device unregistered
     * */
    @Override
    protected final void onUnregistered(Context context, String registrationId) {
        // Starts false, so the server is told only when the stored flag is set and its expiration
        // time has not passed.
        boolean registeredOnServer = false;
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
        boolean onServer = prefs.getBoolean("onServer", false);
        if (onServer) {
            // 登録フラグの有効期限を確認する
            long expirationTime = prefs.getLong("onServerExpirationTime", -1L);
            // A missing expiration reads as -1, which any current time exceeds, so the flag then
            // counts as expired and the server call is skipped.
            if (System.currentTimeMillis() <= expirationTime) {
                registeredOnServer = true;
            }
        }
        if (registeredOnServer) {
            ServerUtilities.unregister(context, registrationId);
        }
    }

    /**
     * Method called on Receiving a new message
     * */
    @Override
    protected final void onMessage(Context context, Intent intent) {
		// Expects a "message" string extra; that text becomes the notification's ticker and body.
		String message = intent.getExtras().getString("message");
        generateNotification(context, message);
    }

    /**
     * Method called on receiving a deleted message
     * */
    @Override
    protected final void onDeletedMessages(Context context) {
        generateNotification(context, "deleted messages");
    }

    /**
     * Method called on Error
     * */
    @Override
    public final void onError(String errorId) {
    }

    /**
     * Method called on recoverable Error
     * */
    @Override
    protected final boolean onRecoverableError(Context context, String errorId) {
        // Leaves the retry decision to the GCM base class.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Posts with notification id 0, so each new notification replaces the one before it; tapping
     * it opens Mazekuro.
     */
    private static void generateNotification(Context context, String message) {
        int icon = R.drawable.icon;
        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, message, when);
        String title = context.getString(R.string.app_name);
        Intent notificationIntent = new Intent(context, Mazekuro.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running Mazekuro, which then gets the intent in
        // onNewIntent rather than onCreate.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent intent =
                PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, message, intent);
        // AUTO_CANCEL removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(0, notification);
    }

}
