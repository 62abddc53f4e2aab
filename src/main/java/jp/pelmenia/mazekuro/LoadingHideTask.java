/*
 * UI-thread task posted by Mazekuro.progressFinish that clears both loading indicators: it
 * dismisses the mini progress dialog, stops and detaches the frame animation, then hides the
 * loading layout.
 */
package jp.pelmenia.mazekuro;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

final class LoadingHideTask implements Runnable
{
	@Override
	public final void run()
	{
		if (Mazekuro.progressDialog != null) {
			Mazekuro.progressDialog.dismiss();
			// Clearing the field lets isProgressShow report false and lets miniProgressShow create
			// a new dialog.
			Mazekuro.progressDialog = null;
		}

		ImageView imageview = (ImageView) Mazekuro.loadingLayout.findViewById(R.id.loadingImageView);
		if (imageview.getBackground() != null) {
			AnimationDrawable frameAnimation = (AnimationDrawable) imageview.getBackground();
			frameAnimation.stop();
			imageview.setBackgroundDrawable(null);
		}

		if (Mazekuro.loadingLayout != null) {
			if (Mazekuro.loadingLayout.getVisibility() == View.VISIBLE) {
				if (Mazekuro.loadingLayout != null) {
					Mazekuro.loadingLayout.setVisibility(View.GONE);
				}
			}
		}
	}
}
