/*
 * Stand-in for the Cocos2d-x game engine's activity (the engine itself is not part of this
 * project). It keeps the running activity for the engine's static calls and shows the view that
 * onCreateView makes as the whole content. There is no renderer, so the GL view is never paused
 * or resumed.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
	private static Context sContext;

	public static Context getContext() {
		return sContext;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sContext = this;
		FrameLayout frameLayout = new FrameLayout(this);
		frameLayout.addView(onCreateView());
		setContentView(frameLayout);
	}

	public Cocos2dxGLSurfaceView onCreateView() {
		return new Cocos2dxGLSurfaceView(this);
	}

	public void showDialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).show();
	}
}
