/*
 * Stand-in for the game engine's web-view plug-in: the context it opens web views in, and the web
 * view that the game has open (null when none).
 */
package org.cocos2dx.lib.gree.webview;

import android.content.Context;
import android.webkit.WebView;

public class Cocos2dxWebView {
	public static WebView mWebView;
	private static Context sContext;

	public static void setContext(Context context) {
		sContext = context;
	}
}
