/*
 * Stand-in for the in-app billing library. No purchase can be made here: the helper that setup
 * creates answers unpaid to every activity result.
 */
package com.geishatokyo.purchase;

import android.app.Activity;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class GoogleBilling {
	public static IABUtil mHelper;

	public static void setup(Activity activity, Cocos2dxGLSurfaceView glSurfaceView) {
		mHelper = new IABUtil(activity);
	}
}
