/*
 * Negative-button listener for the exit confirmation built by ShowDialogTask; the click itself
 * only triggers the dialog's standard dismissal.
 */
package jp.pelmenia.mazekuro;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener
{
	final ShowDialogTask owner;

	CancelClickListener(ShowDialogTask showDialogTask)
	{
		owner = showDialogTask;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
	}
}
