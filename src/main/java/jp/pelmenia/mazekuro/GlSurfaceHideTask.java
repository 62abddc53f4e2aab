/*
 * Runnable posted by Mazekuro.glSurfaceViewInvisible that hides the shared GL surface view.
 */
package jp.pelmenia.mazekuro;

import android.view.View;

final class GlSurfaceHideTask implements Runnable
{
	@Override
	public final void run()
	{
		Mazekuro.glSurfaceView.setVisibility(View.GONE); // OpenGLを隠す
		Mazekuro.glSurfaceView.getParent();

	}
}
