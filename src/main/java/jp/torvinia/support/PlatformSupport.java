/*
 * Static helpers that reach the current activity through Cocos2dxActivity.getContext(): URL and
 * mail intents, app version and device model lookups, vibration, a fixed font name table, and
 * recursive directory deletion.
 */
package jp.torvinia.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

public class PlatformSupport
{
	private static final String TAG = "PlatformSupport";

	/**
	 * Opens the URL with ACTION_VIEW from the current activity.
	 */
	public static void launchUrl(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		Activity a = (Activity) Cocos2dxActivity.getContext();
		a.startActivity(intent);
	}

	public static String getAppVer()
	{
		// Returned unchanged when the package lookup throws.
		String ret = "00.00.00";

		final Context context = Cocos2dxActivity.getContext();

		// try to get version
		try
		{
			final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			ret = packageInfo.versionName;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return ret;
	}


	public static String getModelName()
	{
		return Build.MODEL;
	}


	/**
	 * Builds a mailto URI whose subject holds id and createKind, e.g. id "42" and createKind 3
	 * give a subject starting 【42-3】, and whose body ends with id, model, app version, buildNum,
	 * OS release with API level, and addmsg; ACTION_SENDTO hands it to a mail app.
	 */
	public static void openMailer(String mailto, int createKind, String id, String buildNum, String addmsg)
	{
		//メール機能呼び出し
		StringBuffer sb = new StringBuffer();
		sb.append("");
		sb.append("mailto:"+mailto);
		sb.append("?");
		sb.append("&subject="+"【"+id+"-"+createKind+"】マゼクロS問い合わせ");
		sb.append("&body=");
		sb.append("お問い合せ内容をここに記入してください");
		sb.append("\n\n\n\n");
		sb.append("----\n");
		sb.append("以下は削除しないでください\n");
		sb.append("ID：" + id + "\n");
		sb.append(getModelName() + "\n");
		sb.append(getAppVer() + "\n");
		sb.append(buildNum + "\n");
		sb.append(android.os.Build.VERSION.RELEASE + "(" + android.os.Build.VERSION.SDK_INT + ")\n");
		sb.append(addmsg);

		// メーラーを立ち上げる
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(sb.toString()));
		Activity a = (Activity) Cocos2dxActivity.getContext();
		a.startActivity(intent);
	}


	public static void vibrate(String sec)
	{
		// The string is parsed as milliseconds, e.g. "500" vibrates for half a second; a
		// non-numeric string throws NumberFormatException before the try.
		long milliSec = Long.valueOf(sec);
		Vibrator vibrator = (Vibrator) Cocos2dxActivity.getContext().getSystemService(Activity.VIBRATOR_SERVICE);
		try{
			vibrator.vibrate(milliSec);
		}catch(Exception e){}
	}


	/**
	 * Maps indexes 0 to 8 to family names; any other index, e.g. 9 or -1, returns an empty string,
	 * matching getFontCountMax's count of 9.
	 */
	public static String getFontNameWithIndex(int fontIndex)
	{
		String ret = "";

		switch(fontIndex)
		{
		default:
			break;
		case 0:
			ret = "Cursive";
			break;
		case 1:
			ret = "Fantasy";
			break;
		case 2:
			ret = "Monospace";
			break;
		case 3:
			ret = "Sans-Serif";
			break;
		case 4:
			ret = "Serif";
			break;
		case 5:
			ret = "Droid Sans";
			break;
		case 6:
			ret = "Droid Sans Mono";
			break;
		case 7:
			ret = "Droid Serif";
			break;
		case 8:
			ret = "MotoyaLMaru";
			break;
		}

		return(ret);
	}


	public static int getFontCountMax()
	{
		return(9);
	}


	public static String getFontNameDefault()
	{
		return("MotoyaLMaru");
	}


	public static float getFreeDiskSpace()
	{
		float freeDiskSpace = 0.0f;

		return(freeDiskSpace);
	}


	/**
	 * Returns false only when the call on the File throws.
	 */
	public static boolean deleteDirectory(final String dir) {

		boolean ret = true;
		try {
			// Removes the directory and its contents; a directory that does not exist returns
			// without error, so the result stays true.
			FileUtils.deleteDirectory(new File(dir));
		} catch (Exception e) {
			ret = false;
			e.printStackTrace();
		}

		return ret;
	}


}
