/*
 * Runnable posted by Mazekuro.glSurfaceViewVisible that makes the shared GL surface view visible.
 */
package jp.pelmenia.mazekuro;

import android.view.View;

final class GlSurfaceShowTask implements Runnable
{
	@Override
	public final void run()
	{
		Mazekuro.glSurfaceView.setVisibility(View.VISIBLE); // OpenGLを出す
		Mazekuro.glSurfaceView.getParent();

	}
}
