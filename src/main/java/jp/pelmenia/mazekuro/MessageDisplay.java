package jp.pelmenia.mazekuro;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts a registration step's text to the receiver that sGcmRegister registers.
 */
final class MessageDisplay
{
	/**
	 * The receiver that sGcmRegister registers listens for this action, so the two must stay
	 * equal.
	 */
	static final String DISPLAY_MESSAGE_ACTION = "com.google.android.gcm.demo.app.DISPLAY_MESSAGE";

	static void show(Context context, String message)
	{
		Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		intent.putExtra("message", message);
		context.sendBroadcast(intent);
	}
}
