/*
 * UI-thread task built by Mazekuro.showDialog that shows an AlertDialog. The exact title "destroy"
 * gives a yes/no exit confirmation whose yes button runs DestroyClickListener; any other title
 * gives an OK dialog with the given title and message. Both dialogs can be cancelled with back.
 */
package jp.pelmenia.mazekuro;

import android.app.AlertDialog;

final class ShowDialogTask implements Runnable
{
	final Mazekuro activity;
	private final String title;
	private final String message;

	ShowDialogTask(Mazekuro mazekuro, String title, String message)
	{
		this.activity = mazekuro;
		this.title = title;
		this.message = message;
	}

	@Override
	public final void run()
	{
		// title must be non-null, since equals is called on it.
		if (title.equals("destroy")) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(Mazekuro
					.getContext());
			dlg.setTitle("終了確認");
			dlg.setMessage("マゼクロSを終了します。\nよろしいですか？");

			dlg.setPositiveButton("はい", new DestroyClickListener(this));

			dlg.setNegativeButton("いいえ", new CancelClickListener(this));

			dlg.setCancelable(true);
			dlg.create().show();
		} else {

			AlertDialog.Builder dlg = new AlertDialog.Builder(Mazekuro
					.getContext());
			dlg.setTitle(title);
			dlg.setMessage(message);

			dlg.setPositiveButton("OK", new OkClickListener(this));
			dlg.setCancelable(true);
			dlg.create().show();
		}
	}
}
