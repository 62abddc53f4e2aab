/*
 * Opens the game's official community category: when the companion app package is installed a
 * custom-scheme URI opens it, otherwise the web page opens; both URIs carry the game's package as
 * back scheme.
 */
package jp.torvinia.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.cocos2dx.lib.Cocos2dxActivity;

public class LobiSupport
{
	private static final String TAG = "LobiSupport";
	private static final String LOBI_CATEGORY_ID = "303859";
	private static final String LOBI_GAMETOP_ID = "mazekuro";

	public static void openOfficialCommunity()
	{
		final Context context = Cocos2dxActivity.getContext();
		PackageManager packageManager = context.getPackageManager();
		String lobi = null;
		// getLaunchIntentForPackage returns null when the package has no launchable activity,
		// which serves as the installed check here.
		if (packageManager.getLaunchIntentForPackage("com.kayac.nakamap") == null) {
			// NAKAMAがインストールされていなければWEB版ロビを開く
			lobi = String.format("https://web.lobi.co/category/%s?backScheme=jp.pelmenia.mazekuro", LOBI_CATEGORY_ID);
		} else {
			// NAKAMAにアクセスする
			lobi = String.format("lobi://public_groups_tree?category=%s&backScheme=jp.pelmenia.mazekuro", LOBI_CATEGORY_ID);
		}

		// インテントを作成する
		context.startActivity(new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(lobi)
				));
	}
}
