/*
 * Runs on the UI thread through Mazekuro.progressShow to show the full-window loading layout with
 * the frame animation chosen by Mazekuro.VIEW_TYPE. It stops any earlier animation, installs the
 * chosen one as the image background, brings the layout to the front, shows it and starts the
 * animation.
 */
package jp.pelmenia.mazekuro;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

final class LoadingShowTask implements Runnable
{
	@Override
	public final void run()
	{
		ImageView imageview = (ImageView) Mazekuro.loadingLayout
				.findViewById(R.id.loadingImageView);
		if (imageview != null) {

			if (imageview.getBackground() != null) {
				AnimationDrawable frameAnimation = (AnimationDrawable) imageview
						.getBackground();
				frameAnimation.stop();
				imageview.setBackgroundDrawable(null);
			}
			
			// VIEW_TYPE が 0 の場合は 2〜5 からランダムに選ぶ
    		if(Mazekuro.VIEW_TYPE==0) {
    			Random rand = new Random();
    			// nextInt(4) gives 0..3, so the stored type is 2..5; it stays in VIEW_TYPE until
    			// progressShow sets a new value.
    			Mazekuro.VIEW_TYPE = (rand.nextInt(4)+2);
    		}

			// Types 1 to 5 and 10 each have their own animation; any other value, such as 7, falls
			// back to animation_loading2.
			imageview.setBackgroundResource
			( 
				Mazekuro.VIEW_TYPE == 1 ? R.layout.animation_loading1 :
				Mazekuro.VIEW_TYPE == 2 ? R.layout.animation_loading2 :
				Mazekuro.VIEW_TYPE == 3 ? R.layout.animation_loading3 :
				Mazekuro.VIEW_TYPE == 4 ? R.layout.animation_loading4 :
				Mazekuro.VIEW_TYPE == 5 ? R.layout.animation_loading5 :
				Mazekuro.VIEW_TYPE == 10 ? R.layout.animation_loading10 : R.layout.animation_loading2
			);


			Mazekuro.loadingLayout.bringToFront();
			Mazekuro.loadingLayout.setVisibility(View.VISIBLE);

			imageview = (ImageView) Mazekuro.loadingLayout.findViewById(R.id.loadingImageView);
			AnimationDrawable animation = (AnimationDrawable) imageview.getBackground();
			animation.start();

		}
	}
}
