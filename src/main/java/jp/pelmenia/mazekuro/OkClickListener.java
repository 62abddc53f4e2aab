/*
 * Positive-button listener for ShowDialogTask's plain message dialog; the click itself only
 * triggers the dialog's standard dismissal.
 */
package jp.pelmenia.mazekuro;

import android.content.DialogInterface;

final class OkClickListener implements DialogInterface.OnClickListener
{
	final ShowDialogTask owner;

	OkClickListener(ShowDialogTask showDialogTask)
	{
		owner = showDialogTask;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{

	}
}
