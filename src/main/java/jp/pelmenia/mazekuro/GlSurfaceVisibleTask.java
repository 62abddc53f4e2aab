/*
 * Runnable posted by Mazekuro.edittextVisible; it sets the shared GL surface view visible.
 */
package jp.pelmenia.mazekuro;

import android.view.View;

final class GlSurfaceVisibleTask implements Runnable
{
	@Override
	public final void run()
	{
		Mazekuro.glSurfaceView.setVisibility(View.VISIBLE);

		Mazekuro.glSurfaceView.getParent();

	}
}
