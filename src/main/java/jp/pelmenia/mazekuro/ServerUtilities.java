/*
 * Registers and unregisters a push-messaging token with a game server through HTTPS form posts.
 * register reads credentials and data version from the "Cocos2dxPrefsFile" preferences, adds app
 * and OS versions and device model, then posts with retries and a growing jittered backoff;
 * success sets the GCMRegistrar registered-on-server flag. unregister posts once with the token
 * plus whatever credentials it can read, and clears that flag. postForm builds the URL-encoded
 * body and turns any status other than 200 into an IOException. The calling thread blocks during
 * posts and backoff sleeps.
 */
package jp.pelmenia.mazekuro;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

/**
 * Helper class used to register the device with the game server.
 */
public final class ServerUtilities {

	private static final String URL_GCM = "https://register.example/yyy/up_device";
	private static final String URL_UN = "https://register.example/yyy/down_device";
	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Returns true after one successful post; false if the context is not an Activity, all
	 * attempts fail, or the wait is interrupted.
	 */
	static boolean register(final Context context,
			final String regId) {
		Map<String, String> params = new HashMap<String, String>();
		boolean result = false;
		String userId , userPass , preRequestData , versionStr= "0";
		SharedPreferences prefs;
		try{
			// A non-Activity context makes this cast throw, and register returns false without
			// posting.
			prefs = 
				((Activity)context).getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
		}catch(Exception ex){
			return result;
		}
		// Missing keys fall back to these defaults, so an unset password or request data is sent
		// as an empty string.
		userId = prefs.getString("UserId", "83481");
		userPass = prefs.getString("UserPass", "");
		preRequestData = prefs.getString("preRequestData", "");
		try{
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo =
				packageManager.getPackageInfo(context.getPackageName(),
												PackageManager.GET_META_DATA);
			versionStr = packageInfo.versionName;
		} catch (Exception e) {
			versionStr = "0";
		}
		String dataVersion = prefs.getString("dataVersion", "0");
		params.put("member_id", userId);
		params.put("user_pw", userPass);
		params.put("ldata", preRequestData);
		// Concatenating with "" turns the int API level into a String.
		params.put("os_ver", Build.VERSION.SDK_INT + "");
		params.put("app_ver", versionStr);
		params.put("data_ver", dataVersion);
		params.put("token", regId);
		params.put("terminal", Build.MODEL);
		params.put("type", "2");

		// Starts at 2000 ms plus 0–999 ms jitter and doubles after each failure, e.g. 2500, 5000,
		// 10000, 20000 ms before attempts 2 to 5.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				MessageDisplay.show(context, context.getString(R.string.server_registering, i, MAX_ATTEMPTS));
				
				postForm(URL_GCM, params);
				// Reached only when postForm returned normally, meaning the server answered 200.
				GCMRegistrar.setRegisteredOnServer(context, true);
				MessageDisplay.show(context, context.getString(R.string.server_registered));
				result = true;
				break;
			} catch (IOException e) {
				// Here we are simplifying and retrying on any error;
				// in a real
				// application, it should retry only on unrecoverable
				// errors (like HTTP error code 503).
				if (i == MAX_ATTEMPTS) {
					// No sleep after the fifth failure, so the error message is shown at once.
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Restores the interrupt status for callers and stops retrying without showing
					// the error message.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		// every attempt failed
		if (!result) {				
			MessageDisplay.show(context, context.getString(R.string.server_register_error, MAX_ATTEMPTS));				
		}
		return result;
	}

	static void unregister(final Context context, final String regId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		try{
			SharedPreferences prefs;
			try{
				prefs = 
					((Activity)context).getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);				
			}catch(Exception ex){
				// A context that is neither Activity nor Application throws here too; the outer
				// catch then sends only the token.
				prefs = 
					((Application)context).getApplicationContext().
										getSharedPreferences("Cocos2dxPrefsFile",Context.MODE_PRIVATE);
			}
			params.put("member_id", prefs.getString("UserId", "83481"));
			params.put("user_pw", prefs.getString("UserPass", ""));
			params.put("ldata", prefs.getString("preRequestData", ""));			
		}catch(Exception ex){
			// continue with the token only
		}
		try {
			// Single attempt with no retry; on failure the exception message is shown to the user.
			postForm(URL_UN, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			MessageDisplay.show(context, context
					.getString(R.string.server_unregistered));
		} catch (IOException e) {
			MessageDisplay.show(context, context.getString(
					R.string.server_unregister_error, e.getMessage()));
		}
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws IOException
	 *             propagated from POST.
	 */
	private static void postForm(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			// Thrown unchecked, so register does not catch or retry a bad endpoint.
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		// Field order in the body follows HashMap iteration and is not fixed.
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(param.getValue(), "UTF-8"));
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		// URL-encoded text is pure ASCII, so the platform charset yields the same bytes as UTF-8.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Content-Length is fixed to the body size, so exactly bytes.length bytes must be
			// written.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			// Any other code, including other 2xx such as 204, becomes an IOException that
			// register retries.
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
			
		} finally {
			if (conn != null) {
				// Runs on success and failure alike, releasing the connection.
				conn.disconnect();
			}
		}
	}
}
