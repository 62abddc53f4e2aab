/*
 * Tests the Mazekuro activity's intent handling and the static hooks the game calls for loading
 * screens, dialogs and the GL view. Most assertions read static fields such as glSurfaceView,
 * loadingLayout, progressDialog and VIEW_TYPE, so each test first starts a fresh activity. Work
 * these hooks post to the main thread is seen only after idle() runs the main looper.
 * gamePreferences reads the file where the activity keeps push and callback values. PushTest
 * reuses start, gamePreferences and idle.
 */
package jp.pelmenia.mazekuro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import com.geishatokyo.purchase.GoogleBilling;

import jp.jalletia.rmc.JavaUtil;
import jp.jalletia.rmc.RMCManager;
import jp.jalletia.rmc.RMCResultObject;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.cocos2dx.lib.gree.webview.Cocos2dxWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MazekuroTest {

	static ActivityController<Mazekuro> start(Intent intent) {
		// setup() takes the activity through create, start, postCreate, resume and visible, so it
		// is fully running on return.
		return Robolectric.buildActivity(Mazekuro.class, intent).setup();
	}

	static SharedPreferences gamePreferences() {
		// Mode 0 is MODE_PRIVATE; this is the file whose pushNoticeId, pushActiveType and
		// CALLBACK_URL values the tests check.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Cocos2dxPrefsFile", 0);
	}

	static void idle() {
		// Posted main-thread work runs only here; without it, hide and finish calls made from the
		// hooks stay pending.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AnimationDrawable animation() {
		// The loading image's background is the running animation; it is null once progressFinish
		// has run.
		ImageView image = Mazekuro.loadingLayout.findViewById(R.id.loadingImageView);
		return (AnimationDrawable) image.getBackground();
	}

	private static int animationResource() {
		// Tells which animation_loading layout the drawable was built from.
		return shadowOf(animation()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheGlViewUnderAHiddenLoadingOverlay() {
		Mazekuro activity = start(new Intent(Intent.ACTION_MAIN)).get();

		// ACRA must report through a dialog that uses the app's own text.
		assertEquals(ReportingInteractionMode.DIALOG, ACRA.getConfig().mode());
		assertEquals(R.string.acra_dialog_text, ACRA.getConfig().resDialogText());
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The GL view sits inside the first content child, and the loading overlay is the second
		// child, so it is drawn on top when shown.
		assertSame(Mazekuro.glSurfaceView, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertEquals(View.VISIBLE, Mazekuro.glSurfaceView.getVisibility());
		assertSame(Mazekuro.loadingLayout, content.getChildAt(1));
		assertEquals(View.GONE, Mazekuro.loadingLayout.getVisibility());
		// The keep-screen-on flag must be set on the window at startup.
		assertTrue((activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertSame(activity, JavaUtil.getContext());
	}

	@Test
	public void noticeIdIsSavedAsNewAtLaunchAndAsActiveOnANewIntent() {
		// A notice id at launch is saved with active type "1"; one arriving on a new intent is
		// saved with "2". An empty id leaves the stored "N2" in place.
		ActivityController<Mazekuro> controller = start(new Intent().putExtra("notice_id", "N1"));
		assertEquals("N1", gamePreferences().getString("pushNoticeId", null));
		assertEquals("1", gamePreferences().getString("pushActiveType", null));

		controller.newIntent(new Intent().putExtra("notice_id", "N2"));
		assertEquals("N2", gamePreferences().getString("pushNoticeId", null));
		assertEquals("2", gamePreferences().getString("pushActiveType", null));

		controller.newIntent(new Intent().putExtra("notice_id", ""));
		assertEquals("N2", gamePreferences().getString("pushNoticeId", null));
	}

	@Test
	public void onlyAMazekuroUriIsSavedAsTheCallbackUrl() {
		ActivityController<Mazekuro> controller = start(new Intent());
		// The https URI comes second, yet the stored value stays the mazekuro one, so only that
		// scheme is saved.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("mazekuro://callback?r=1")));
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example/")));

		assertEquals("mazekuro://callback?r=1", gamePreferences().getString("CALLBACK_URL", null));
	}

	@Test
	public void aViewLaunchRegistersItsUriWithRmcAndOneWithoutDataStillStarts() {
		RMCManager rmc = RMCManager.getInstance();
		// A VIEW launch with a URI leaves an RMC result waiting (1). One without data leaves none
		// (0) and still shows the GL view.
		start(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.pelmenia.mazekuro://open")));
		assertEquals(1, rmc.check_connect_result(new RMCResultObject(-1, null)));

		start(new Intent(Intent.ACTION_VIEW));
		assertEquals(0, rmc.check_connect_result(new RMCResultObject(-1, null)));
		assertEquals(View.VISIBLE, Mazekuro.glSurfaceView.getVisibility());
	}

	@Test
	public void progressShowRunsTheChosenAnimationUntilProgressFinish() {
		start(new Intent());
		// Level 3 shows animation_loading3 running. A second call while shown keeps the same
		// drawable rather than building a new one.
		Mazekuro.progressShow(3);
		AnimationDrawable shown = animation();
		assertEquals(View.VISIBLE, Mazekuro.loadingLayout.getVisibility());
		assertEquals(R.layout.animation_loading3, animationResource());
		assertTrue(shown.isRunning());
		assertTrue(Mazekuro.isProgressShow());

		Mazekuro.progressShow(4);
		assertSame(shown, animation());

		// progressFinish posts its work, so idle() must run before the overlay is GONE and the
		// animation stopped and cleared.
		Mazekuro.progressFinish();
		idle();
		assertEquals(View.GONE, Mazekuro.loadingLayout.getVisibility());
		assertFalse(shown.isRunning());
		assertNull(animation());
		assertFalse(Mazekuro.isProgressShow());
	}

	@Test
	public void progressShowPicksAndKeepsOneOfTwoToFiveForZeroAndFallsBackToTwo() {
		start(new Intent());
		// 0 picks a level from 2 to 5 and stores it in VIEW_TYPE. For example, a pick of 4 must
		// match animations[2], animation_loading4.
		Mazekuro.progressShow(0);
		int picked = Mazekuro.VIEW_TYPE;
		assertTrue(picked >= 2 && picked <= 5);
		int[] animations = { R.layout.animation_loading2, R.layout.animation_loading3,
				R.layout.animation_loading4, R.layout.animation_loading5 };
		assertEquals(animations[picked - 2], animationResource());
		Mazekuro.progressFinish();

		// 7 gives animation_loading2, while 10 gives its own animation_loading10.
		Mazekuro.progressShow(7);
		assertEquals(R.layout.animation_loading2, animationResource());
		Mazekuro.progressFinish();
		Mazekuro.progressShow(10);
		assertEquals(R.layout.animation_loading10, animationResource());
	}

	@Test
	public void progressShowFromAnotherThreadShowsOnceTheMainLooperRuns() throws Exception {
		start(new Intent());
		// Called off the main thread, the overlay stays GONE until the main looper runs the posted
		// show.
		Thread game = new Thread(() -> Mazekuro.progressShow(1));
		game.start();
		game.join();
		assertEquals(View.GONE, Mazekuro.loadingLayout.getVisibility());

		idle();
		assertEquals(View.VISIBLE, Mazekuro.loadingLayout.getVisibility());
		assertEquals(R.layout.animation_loading1, animationResource());
	}

	@Test
	public void miniProgressShowMakesOneDialogUntilProgressFinish() {
		start(new Intent());
		// A second call while the dialog shows keeps the same ProgressDialog.
		Mazekuro.miniProgressShow();
		ProgressDialog dialog = Mazekuro.progressDialog;
		Mazekuro.miniProgressShow();
		assertSame(dialog, Mazekuro.progressDialog);
		assertTrue(dialog.isShowing());
		assertTrue(Mazekuro.isProgressShow());

		Mazekuro.progressFinish();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(Mazekuro.progressDialog);
		assertFalse(Mazekuro.isProgressShow());
	}

	@Test
	public void glSurfaceViewCallsHideAndShowTheGlView() {
		start(new Intent());
		// Visibility follows the last posted call: edittextVisible after glSurfaceViewInvisible
		// leaves the GL view VISIBLE.
		Mazekuro.glSurfaceViewInvisible();
		Mazekuro.edittextInvisible();
		idle();
		assertEquals(View.GONE, Mazekuro.glSurfaceView.getVisibility());

		Mazekuro.glSurfaceViewVisible();
		idle();
		assertEquals(View.VISIBLE, Mazekuro.glSurfaceView.getVisibility());

		Mazekuro.glSurfaceViewInvisible();
		Mazekuro.edittextVisible();
		idle();
		assertEquals(View.VISIBLE, Mazekuro.glSurfaceView.getVisibility());
	}

	@Test
	public void showDialogShowsItsTitleAndMessageWithOk() {
		// An ordinary title shows a dialog with that title and message and one OK button.
		start(new Intent()).get().showDialog("お知らせ", "本文");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		assertEquals("お知らせ", shadowOf(dialog).getTitle());
		assertEquals("本文", shadowOf(dialog).getMessage());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
	}

	@Test
	public void theQuitDialogEndsTheProcessOnlyOnYes() {
		// The title "destroy" turns into a quit confirmation titled 終了確認; the negative button
		// leaves the process alive.
		start(new Intent()).get().showDialog("destroy", "");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了確認", shadowOf(dialog).getTitle());

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// A new activity and dialog are needed because the first dialog was closed by its negative
		// button.
		start(new Intent()).get().showDialog("destroy", "");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("はい", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Yes kills the process and leaves glSurfaceView null.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertNull(Mazekuro.glSurfaceView);
	}

	@Test
	public void backKeyIsIgnoredAndOtherKeysGoToTheActivity() {
		Mazekuro activity = start(new Intent()).get();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Back returns false without starting tracking, so the activity's own back handling is
		// never set up.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertFalse(back.isTracking());

		// Activity closes a window that finishes on an outside touch on the escape key.
		activity.setFinishOnTouchOutside(true);
		KeyEvent escape = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ESCAPE);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ESCAPE, escape));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheGamesOpenWebView() {
		ActivityController<Mazekuro> controller = start(new Intent());
		// The static web view is cleared in finally, so later tests never see this one.
		WebView webView = new WebView(controller.get());
		Cocos2dxWebView.mWebView = webView;
		try {
			controller.pause();
			assertTrue(shadowOf(webView).wasOnPauseCalled());
			controller.resume();
			assertTrue(shadowOf(webView).wasOnResumeCalled());
		} finally {
			Cocos2dxWebView.mWebView = null;
		}
	}

	@Test
	public void destroyUnregistersTheReceiverEndsGcmAndBillingAndKillsTheProcess() {
		ActivityController<Mazekuro> controller = start(new Intent());
		// With the GSF package installed, sGcmRegister starts the registration service and
		// registers one receiver. The intent's "app" PendingIntent is kept so its cancellation can
		// be checked after destroy.
		PushTest.installGsf();
		Mazekuro.sGcmRegister();
		PendingIntent app = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()
				.getParcelableExtra("app");
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());

		// Destroy must unregister the receiver, cancel the GCM PendingIntent, clear the billing
		// helper and kill the process.
		controller.destroy();
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size());
		assertTrue(shadowOf(app).isCanceled());
		assertNull(GoogleBilling.mHelper);
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
