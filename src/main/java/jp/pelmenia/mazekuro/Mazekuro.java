/*
 * Main Cocos2d-x activity of the game. onCreate adds a hidden full-window loading layout and
 * records push and deep-link data, onCreateView builds the GL surface, and the lifecycle callbacks
 * pass pause, resume, activity results and teardown on to the web view, GCM and billing helpers.
 * Static fields keep the layout, GL view and progress dialog so static methods can reach them
 * without an instance and hand UI work to the Runnable task classes.
 */
package jp.pelmenia.mazekuro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.geishatokyo.purchase.GoogleBilling;

import jp.jalletia.rmc.RMCManager;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;

public class Mazekuro extends Cocos2dxActivity {
	
	// pushActiveTypeとして保存する起動種別
	private static final String PUSH_ACTIVE_TYPE_NEW = "1";
	private static final String PUSH_ACTIVE_TYPE_ACTIVE = "2";

	/**
	 * Registered in sGcmRegister and unregistered in onDestroy, so both calls use this same
	 * receiver instance.
	 */
	private final BroadcastReceiver gcmReceiver = new LoggingReceiver(this);

	AsyncTask registerTask;

	static RelativeLayout loadingLayout;
	/**
	 * 0 makes LoadingShowTask pick 2..5 at random and store it here; progressShow overwrites it.
	 */
	static int VIEW_TYPE = 1; // ローディングアニメーションの種類
	static Cocos2dxGLSurfaceView glSurfaceView;
	/**
	 * Non-null from miniProgressShow until LoadingHideTask dismisses the dialog; isProgressShow
	 * relies on this.
	 */
	static ProgressDialog progressDialog;

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
       	super.onCreate(savedInstanceState);
       	
    	// 画面をスリープさせない対応
    	getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    	// WebViewの初期設定
    	Cocos2dxWebView.setContext(this.getContext());
    	
		//
		// ローディング画面を構築
		LayoutInflater inflater = LayoutInflater.from(getContext());
		loadingLayout = (RelativeLayout) inflater.inflate(R.layout.loading, null);

		loadingLayout.setVisibility(View.GONE);
		addContentView(loadingLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    	

		savePushNoticeId( getIntent(), PUSH_ACTIVE_TYPE_NEW );
    	
		//
		// RMC構築
		//
        try {
			// An ACTION_VIEW launch passes its data URI to rmc_app_regist after RMCManager is
			// created; failures here, including initializer errors, are only printed, so startup
			// continues.
			RMCManager.getInstance().create(this);
			
			if ( Intent.ACTION_VIEW.equals(getIntent().getAction()) ) {
				Uri rmcUri = getIntent().getData();
				RMCManager.getInstance().rmc_app_regist(rmcUri.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch(ExceptionInInitializerError e){
			e.getCause().printStackTrace();
		}
		
	}
      	
    @Override
    protected void onNewIntent(Intent intent){
    	savePushNoticeId( intent, PUSH_ACTIVE_TYPE_ACTIVE );

    	Uri uri = intent.getData();
    	if ( uri != null && uri.toString().startsWith("mazekuro://")) {
            // CallBackURL としてSharedPreferencesに保存する
            try {
            	SharedPreferences prefs = getContext().getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
            	SharedPreferences.Editor ed = prefs.edit();
            	ed.putString("CALLBACK_URL", uri.toString());
                ed.commit();
            } catch (Exception e) {}

    	}
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Arguments are red, green, blue, alpha, depth and stencil bits: RGB565 color, no alpha,
        // 16-bit depth, 8-bit stencil.
        glSurfaceView.setEGLConfigChooser(5,  6,  5,  0, 16, 8);
    	GoogleBilling.setup(this, glSurfaceView);
        
        return glSurfaceView;
    }

    public static Cocos2dxGLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    /**
     * True if either indicator is up: the loading layout is VISIBLE or a mini progress dialog
     * exists; before onCreate sets the layout only the dialog counts.
     */
    public static boolean isProgressShow() {
    	boolean ret = false;
    	if (null != loadingLayout) {
    		if (loadingLayout.getVisibility() == View.VISIBLE) {
    			ret = true;
    		}
    	}
    	if (null != progressDialog) {
    		ret = true;
    	}
    	return(ret);
    }

    /**
     * Acts only while the layout is GONE, so a call during a showing loading screen neither
     * restarts it nor changes VIEW_TYPE. On the main thread the task runs directly; from other
     * threads it is posted.
     */
    public static void progressShow(int view) {
        if( loadingLayout.getVisibility()==View.GONE ){

        	VIEW_TYPE = view;
            
            Runnable showTask = new LoadingShowTask();

            if (isCurrent()) {
            	showTask.run();
            }
            else {
                Activity a = (Activity) getContext();
                a.runOnUiThread(showTask);
            }
        }
    }

    /**
     * Creates and shows an indeterminate dialog only when none exists, so repeated calls keep a
     * single dialog; it must run on the UI thread.
     */
    public static void miniProgressShow() {
		if (null == progressDialog) {
			Activity a = (Activity) getContext();
			progressDialog = new ProgressDialog(a);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			glSurfaceView.setZOrderOnTop(false);
		}
    }
    

    /**
     * runOnUiThread runs the task at once when already on the UI thread and posts it from any
     * other thread.
     */
    public static void progressFinish() {
    	Activity a = (Activity) getContext();
    	a.runOnUiThread(new LoadingHideTask());
    }

    public static void edittextVisible(){
    	Activity a = (Activity) getContext();
    	a.runOnUiThread(new GlSurfaceVisibleTask());
    }

    public static void edittextInvisible(){
    	Activity a = (Activity) getContext();
    	a.runOnUiThread(new EditTextHideTask());
    }

    public static void glSurfaceViewVisible(){
    	Activity a = (Activity) getContext();
    	a.runOnUiThread(new GlSurfaceShowTask());
    }

    public static void glSurfaceViewInvisible(){
    	Activity a = (Activity) getContext();
    	a.runOnUiThread(new GlSurfaceHideTask());
    }

	@Override
	public void showDialog(String subject, String body) {
		Activity a = (Activity) getContext();
		a.runOnUiThread(new ShowDialogTask(this, subject, body));
	}


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	boolean ret = false;

		// 戻るキーは処理せず false を返す
		if (keyCode != KeyEvent.KEYCODE_BACK) {

			ret = super.onKeyDown(keyCode, event);
		}


		return ret;
    }

    
    @Override
    public void onPause(){
    	// The shared web view is paused before the activity here and resumed after it in onResume,
    	// mirroring the order.
    	if(Cocos2dxWebView.mWebView!=null){
    		Cocos2dxWebView.mWebView.onPause();
    	}
    	super.onPause();
    }

    @Override
    public void onResume(){
    	super.onResume();


        SharedPreferences preferences = getContext().getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
    	preferences.getBoolean("eeafNewFlg", false);
    	
    	if(Cocos2dxWebView.mWebView!=null){
    		Cocos2dxWebView.mWebView.onResume();
    	}
    }
    
    
    @Override
    protected void onDestroy() {
    	glSurfaceView = null;
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException when sGcmRegister never registered
        // the receiver; this catch absorbs that and any GCMRegistrar failure.
        try {
            if (gcmReceiver != null) unregisterReceiver(gcmReceiver);

            com.google.android.gcm.GCMRegistrar.onDestroy(getApplicationContext());
        } catch (Exception e) {
        }

        try {
			if (null != GoogleBilling.mHelper) {
				GoogleBilling.mHelper.dispose();
			}
			GoogleBilling.mHelper = null;
		} catch (Exception e){
		}
        
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results go to the billing helper first; super sees them only when there is no helper,
		// the helper declines them, or handling throws.
		try {
    	 if ( null == GoogleBilling.mHelper ) {
    		super.onActivityResult(requestCode, resultCode, data);
    	}
    	else {
	        // Pass on the activity result to the helper for handling
	        if (!GoogleBilling.mHelper.handleActivityResult(requestCode, resultCode, data)) {
	            // not handled, so handle it ourselves (here's where you'd
	            // perform any handling of activity results not related to IAB
	            super.onActivityResult(requestCode, resultCode, data);
	        }
	        else {
		        System.out.println("onActivityResult handled by IABUtil.");
	        }
    	}
		} catch (Exception e) {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }
    
    /**
     * Checks GCM prerequisites (API level 8 or later, the com.google.android.gsf package, the
     * manifest), registers gcmReceiver, then starts GCM registration or reports a stored ID to the
     * app server in a GcmRegisterTask. Exceptions inside the try, including the ones thrown here,
     * are swallowed, so an unsupported device skips registration.
     */
    public static void sGcmRegister() {
    	final Mazekuro activity = (Mazekuro) Cocos2dxActivity.getContext();
    	try {
			// Make sure the device has the proper dependencies.
			int sdkInt = Build.VERSION.SDK_INT;
			if (sdkInt < Build.VERSION_CODES.FROYO) {
				throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of " + sdkInt + ")");
			}
			PackageManager packageManager = activity.getPackageManager();
			try {
				packageManager.getPackageInfo("com.google.android.gsf", 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new UnsupportedOperationException("Device does not have package com.google.android.gsf");
			}
			com.google.android.gcm.GCMRegistrar.checkManifest(activity);

			// Register custom Broadcast receiver to show messages on activity
			// as new message.
			activity.registerReceiver(
					activity.gcmReceiver,
					new IntentFilter(
							"com.google.android.gcm.demo.app.DISPLAY_MESSAGE"));

			String regId = com.google.android.gcm.GCMRegistrar.getRegistrationId(activity);
			// An empty ID means none is stored; the new ID then arrives through
			// GCMIntentService.onRegistered, which reports it.
			if (regId.equals("")) {
				// Automatically registers application on startup.
				com.google.android.gcm.GCMRegistrar.register(activity, new String[]{"YOUR_GCM_SENDER_ID"});
			} else {
				// Device is already registered on GCM, needs to check if
				// registered on our server as well.
				if (!Thread.currentThread().equals(
						getContext().getMainLooper().getThread()) && Looper.myLooper() == null) {
					// Prepares a Looper, once per thread, when called off the main thread, before
					// the AsyncTask is created.
					Looper.prepare();
				}

				activity.registerTask = new GcmRegisterTask(activity, regId);
				activity.registerTask.execute(null, null, null);
			}

		} catch (Exception e) {
		}
    }
	
    /**
     * Called with type 1 from onCreate and type 2 from onNewIntent; both keys are written
     * together. A missing or empty notice_id writes nothing, e.g. a plain launch keeps the earlier
     * pushNoticeId and type.
     */
    private static void savePushNoticeId( Intent intent, String type ) {
		String noticeId = intent.getStringExtra("notice_id");

		if ( noticeId != null && noticeId.length() > 0 ) {
			try {
				SharedPreferences prefs = getContext().getSharedPreferences("Cocos2dxPrefsFile", MODE_PRIVATE);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("pushNoticeId", noticeId);
				ed.putString("pushActiveType", type);
				ed.commit();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 現在のスレッドがメインスレッドかどうかを確認する。
	 * @return メインスレッド上の実行だった場合 true。
	 */
	public static boolean isCurrent() {
		return Thread.currentThread().equals(getContext().getMainLooper().getThread());
	}

}
