package jp.jalletia.rmc;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JavaUtil
{
	public static void create(Context context)
	{
		JavaUtil.context_ = context;
	}
	
	public static Context getContext()
	{
		return context_;
	}
	
	public static int isNetworkActive()
	{
		int status = NETWORK_STATUS_DISCONNECT;
		ConnectivityManager manager = (ConnectivityManager)context_.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null)
		{
			if (info.getType() == ConnectivityManager.TYPE_WIFI)
			{
				status = NETWORK_STATUS_WIFI;
			}
			else
			{
				status = NETWORK_STATUS_OTHER;
			}
		}
		return status;
	}
	
	public static void connectHttp(String url, byte[] data, int mode, boolean use_header)
	{
		JavaUtilHttp.getInstance().connect(url, data, mode, use_header);
	}
	
	public static void cancelHttp()
	{
		JavaUtilHttp.getInstance().cancel();
	}
	
	public static int checkConnectResultEvent()
	{
		return RMCManager.getInstance().check_connect_result_event();
	}
	
	public static String rmcGetTermId()
	{
		return RMCManager.getInstance().rmc_get_term_id();
	}
	
	public static String rmcGetOSType()
	{
		return RMCManager.getInstance().rmc_get_os_type();
	}
	
	public static int rmcSetUserId(String id)
	{
		return RMCManager.getInstance().rmc_set_user_id(id);
	}
	
	public static String rmcGetUserId()
	{
		return RMCManager.getInstance().rmc_get_user_id();
	}
	
	public static Cipher crypt_make(int opmode, String pw, String iv)
	{
		Cipher cipher;
		try
		{
			SecretKeySpec key = new SecretKeySpec(pw.getBytes(), "Blowfish");
			IvParameterSpec ivParam = new IvParameterSpec(iv.getBytes());
			cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			cipher.init(opmode, key, ivParam);
		}
		catch (Exception e)
		{
			cipher = null;
		}

		return cipher;
	}
	
	public static byte[] cryptencode(byte[] data, String pw, String iv)
	{
	
		try
		{
			Cipher cipher = crypt_make(Cipher.ENCRYPT_MODE, pw, iv);
			data = cipher.doFinal(data, 0, data.length);
		}
		catch (Exception e)
		{
			data = null;
		}
	
		return data;
	}
	
	public static byte[] cryptdecode(byte[] data, String pw, String iv)
	{
	
		try
		{
			Cipher cipher = crypt_make(Cipher.DECRYPT_MODE, pw, iv);
			data = cipher.doFinal(data, 0, data.length);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			data = null;
		}
	
		return data;
	}
	
	public static byte[] convertString(String string, String encording)
	{
		byte[] bytes = string.getBytes();
		try
		{
			bytes = string.getBytes(encording);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return bytes;
	}
	
	public static byte[] convertStringFromBytes(byte[] bytes, String encording)
	{
		byte[] conv = bytes.clone();
		String text;
		try
		{
			if(conv[0] == 0)
			{
				text = new String(conv, encording);
				
				if(encording.equals("UTF-8"))
				{
					text = text.replace("\u0000", "");
				}
			}
			else
			{
				if(encording.equals("UTF-8"))
				{
					text = new String(conv, "UTF-16LE");
				}
				else
				{
					text = new String(conv, encording);
				}
			}
			
			conv = text.getBytes(encording);
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return conv;
	}
	
	public static void openBrowser(String urlStr) {

		Uri uri = Uri.parse(urlStr);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		getContext().startActivity(intent);
	}

	public static void trace(String tag, String text) {
		if (DEBUG) Log.d(tag, text);
	}
	
	public static final boolean DEBUG = false;
	
	static final int NETWORK_STATUS_DISCONNECT = 0;
	private static final int NETWORK_STATUS_WIFI = 2;
	private static final int NETWORK_STATUS_OTHER = 1;
	private static Context context_;
}
