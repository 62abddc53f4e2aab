/*
 * Runnable that Mazekuro.edittextInvisible posts to the UI thread.
 */
package jp.pelmenia.mazekuro;

final class EditTextHideTask implements Runnable
{
	@Override
	public final void run()
	{
		Mazekuro.glSurfaceView.getParent();

	}
}
