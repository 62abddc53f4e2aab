package jp.pelmenia.mazekuro;

import android.content.Context;
import android.os.AsyncTask;

final class GcmRegisterTask extends AsyncTask
{
	final Mazekuro activity;
	private final String regId;

	GcmRegisterTask(Mazekuro mazekuro, String regId)
	{
		this.activity = mazekuro;
		this.regId = regId;
	}

	@Override
	protected final Object doInBackground(Object[] params)
	{
		final Context context = Mazekuro.getContext();
		// Runs off the UI thread. The library call below is made only when server registration
		// fails.
		boolean registered = ServerUtilities.register(context, regId);

		// At this point all attempts to register with the
		// app server failed, so we need to unregister the device
		if (!registered) {
			com.google.android.gcm.GCMRegistrar.unregister(context);
		}

		return null;
	}

	@Override
	protected final void onPostExecute(Object result)
	{
		// Clears the activity's reference once the task has finished.
		activity.registerTask = null;
	}
}
