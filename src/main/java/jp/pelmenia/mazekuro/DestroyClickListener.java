/*
 * Positive-button listener for ShowDialogTask's exit confirmation; a click runs onDestroy on the
 * owning task's activity, which ends by killing the app process.
 */
package jp.pelmenia.mazekuro;

import android.content.DialogInterface;

final class DestroyClickListener implements DialogInterface.OnClickListener
{
	final ShowDialogTask owner;

	DestroyClickListener(ShowDialogTask showDialogTask)
	{
		owner = showDialogTask;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{

		owner.activity.onDestroy();
	}
}
