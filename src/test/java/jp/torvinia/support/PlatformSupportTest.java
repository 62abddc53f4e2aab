/*
 * Checks the static helpers in PlatformSupport and LobiSupport against a Mazekuro activity run by
 * Robolectric. Their effects are read back through the activity's shadows: the next intent it
 * started, the vibrator's duration, or files under its files directory. The helpers take no
 * context argument, so start must set up a fresh activity before each test calls any of them.
 * Device details come from ShadowBuild and are set before the helper that reports them is called.
 */
package jp.torvinia.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Vibrator;

import java.io.File;
import java.nio.file.Files;

import jp.pelmenia.mazekuro.Mazekuro;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/** The helpers as the game's code calls them, with the running Mazekuro as the engine's context. */
@RunWith(RobolectricTestRunner.class)
public class PlatformSupportTest {
	private Mazekuro activity;

	@Before
	public void start() {
		// setup() takes the activity through create, start and resume, so it is running before any
		// helper starts an activity or asks for a system service.
		activity = Robolectric.buildActivity(Mazekuro.class, new Intent()).setup().get();
	}

	private Intent started() {
		// Each call takes the next intent off the shadow's queue, so two calls in a row return two
		// different intents, and null once none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void launchUrlOpensTheUrlAndTheDeviceIsDescribed() {
		PlatformSupport.launchUrl("https://web.example/event");
		Intent opened = started();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://web.example/event", opened.getDataString());

		// Set after launchUrl and before getModelName, so the model asserted below is the one set
		// here.
		ShadowBuild.setModel("SO-01");
		assertEquals("1.0.0", PlatformSupport.getAppVer());
		assertEquals("SO-01", PlatformSupport.getModelName());
	}

	@Test
	public void openMailerWritesTheInquiryWithTheDeviceDetails() {
		ShadowBuild.setModel("SO-01");
		// Id "12345" and the number 2 make the subject "【12345-2】". The body lists the id, model,
		// app version, "b100", and the OS release with the SDK level in parentheses, then the
		// extra text, each on its own line.
		PlatformSupport.openMailer("support@mail.example", 2, "12345", "b100", "追記");

		Intent mail = started();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		String uri = mail.getDataString();
		// The "?&" is expected literally, so the query opens with an empty parameter before
		// subject.
		assertTrue(uri, uri.startsWith("mailto:support@mail.example?&subject=【12345-2】"));
		assertTrue(uri, uri.endsWith("ID：12345\nSO-01\n1.0.0\nb100\n" + Build.VERSION.RELEASE
				+ "(" + Build.VERSION.SDK_INT + ")\n追記"));
	}

	@Test
	public void vibrateTakesMilliseconds() {
		// The duration is passed as text, and "300" is expected to reach the vibrator as 300 ms.
		PlatformSupport.vibrate("300");

		assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void fontTableHasNineNames() {
		assertEquals(9, PlatformSupport.getFontCountMax());
		assertEquals("Cursive", PlatformSupport.getFontNameWithIndex(0));
		assertEquals("MotoyaLMaru", PlatformSupport.getFontNameWithIndex(PlatformSupport.getFontCountMax() - 1));
		// Index 8, the last of the nine, is also the default name.
		assertEquals(PlatformSupport.getFontNameDefault(), PlatformSupport.getFontNameWithIndex(8));
		// An index out of range on either side, 9 or -1, gives "" rather than an exception.
		assertEquals("", PlatformSupport.getFontNameWithIndex(9));
		assertEquals("", PlatformSupport.getFontNameWithIndex(-1));
		assertEquals(0f, PlatformSupport.getFreeDiskSpace(), 0f);
	}

	@Test
	public void deleteDirectoryRemovesAFolderWithItsFilesButNotAPlainFile() throws Exception {
		File folder = new File(activity.getFilesDir(), "cache/maps");
		assertTrue(folder.mkdirs());
		Files.writeString(new File(folder, "map1.dat").toPath(), "map");
		// Deleting "cache" also removes its "maps" subfolder and that folder's file, and the call
		// returns true.
		assertTrue(PlatformSupport.deleteDirectory(folder.getParent()));
		assertFalse(folder.getParentFile().exists());

		File plain = new File(activity.getFilesDir(), "save.dat");
		Files.writeString(plain.toPath(), "save");
		// A path to a plain file returns false, and the file is left in place.
		assertFalse(PlatformSupport.deleteDirectory(plain.getPath()));
		assertTrue(plain.exists());
	}

	@Test
	public void officialCommunityOpensTheWebPageWithoutLobiAndTheAppWithIt() {
		LobiSupport.openOfficialCommunity();
		// Nothing resolves for the community app's package yet, so the web page for category
		// 303859 opens, with the app's package as backScheme.
		assertEquals("https://web.lobi.co/category/303859?backScheme=jp.pelmenia.mazekuro", started().getDataString());

		ResolveInfo lobi = new ResolveInfo();
		lobi.activityInfo = new ActivityInfo();
		lobi.activityInfo.packageName = "com.kayac.nakamap";
		lobi.activityInfo.name = "com.kayac.nakamap.Main";
		// Registering a launcher activity for that package makes the app look installed, so the
		// next call opens its own URI scheme with the same category and backScheme.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.kayac.nakamap"), lobi);
		LobiSupport.openOfficialCommunity();
		Intent opened = started();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("lobi://public_groups_tree?category=303859&backScheme=jp.pelmenia.mazekuro", opened.getDataString());
	}
}
