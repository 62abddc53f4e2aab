package jp.pelmenia.mazekuro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class LoggingReceiver extends BroadcastReceiver
{
	final Mazekuro activity;

	LoggingReceiver(Mazekuro activity)
	{
		this.activity = activity;
	}

	/**
	 * Ignores the broadcast. The activity field is never read.
	 */
	@Override
	public final void onReceive(Context context, Intent intent)
	{
	}
}
