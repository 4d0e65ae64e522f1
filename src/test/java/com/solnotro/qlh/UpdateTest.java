/*
 * Tests the app's update check and upgrade. checkAgainst starts a ReleaseServer on port 80 over a
 * given folder, creates MainActivity, waits until loopj logs the check's answer under the tag
 * JsonHttpRH, and returns the latest alert dialog, null if none was shown. The check tests fill
 * temporary folders with empty, suitably named apk files. The upgrade tests make the installed app
 * look signed by a keystore certificate, click the dialog's positive button, wait for the
 * download, and look at the saved file and any activity started for it.
 */
package com.solnotro.qlh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * The running release server, or null; it is stopped after each test and before each new
	 * check, because port 80 can be bound only once.
	 */
	private HttpServer server;
	private MainActivity activity;

	@After
	public void stopReleaseServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Creates an empty file com.solnotro.qlh-<release>.apk in a new temporary folder; the server
	 * reads versions only from file names, so the content does not matter for a check.
	 */
	private File holding(String release) throws Exception {
		File releases = folder.newFolder();
		new File(releases, "com.solnotro.qlh-" + release + ".apk").createNewFile();
		return releases;
	}

	/** Starts the app against a release server holding these releases (null: none); returns the update dialog. */
	private AlertDialog checkAgainst(File releases) throws Exception {
		stopReleaseServer();
		server = releases == null ? null : ReleaseServer.start(releases, 80);
		// Clears the logs and the shown dialogs, so the log entry and dialog of an earlier check
		// cannot satisfy this one.
		ShadowLog.clear();
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// loopj logs each answer right before MainActivity's part of it runs
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("JsonHttpRH").isEmpty(); i++) {
			// Polls at most 200 times, 100 ms apart, about 20 s in all; the sleep lets loopj's
			// thread finish, and idle then runs what it posted to the main looper.
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the update check ended", ShadowLog.getLogsForTag("JsonHttpRH").isEmpty());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerReleaseOpensTheUpdateDialog() throws Exception {
		AlertDialog dialog = checkAgainst(holding("1.5"));
		assertEquals("升级提示", shadowOf(dialog).getTitle());
		assertEquals("<QLH>发现新版本1.5，现在升级吗？", shadowOf(dialog).getMessage());
		assertEquals("马上升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void onlyANewerReadableAnswerOpensIt() throws Exception {
		// Holding 1.0, the server answers version "1" and sub "0".
		assertNull("same version", checkAgainst(holding("1.0")));
		assertNotNull("version above versionCode", checkAgainst(holding("2.0")));
		// With one matching file, max never calls its comparator, so "x.y" gives an answer with
		// version "x" and sub "y" rather than failing.
		assertNull("unreadable answer", checkAgainst(holding("x.y")));
		// An empty folder matches no file, so the server answers 404.
		assertNull("no release held", checkAgainst(folder.newFolder()));
		// With no server, nothing listens on port 80 and the request fails.
		assertNull("server not answering", checkAgainst(null));
		// With the installed versionName set to 1.9, the answer for 1.10 (version "1", sub "10")
		// must count as newer, so sub 10 has to be compared above sub 9.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.solnotro.qlh").versionName = "1.9";
		assertNotNull("sub version 10 above 9", checkAgainst(holding("1.10")));
	}

	/** With the app signed by the key "app", upgrades from the dialog to the release in this folder. */
	private File upgrade(String releases) throws Exception {
		KeyStore keys = KeyStore.getInstance(new File("target/keys"), "release".toCharArray());
		// The installed app now reports that certificate as its only signature, the one the
		// downloaded archive's signers are compared with.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.solnotro.qlh")
				.signatures = new Signature[] {new Signature(keys.getCertificate("app").getEncoded())};
		checkAgainst(new File(releases)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the click; dismissals wait till the download ends
		// Waits up to 20 s for each thread whose class name ends in $ProcessThread, so a download
		// running on such a thread has ended before the saved file is read.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().endsWith("$ProcessThread")) {
				thread.join(20000);
			}
		}
		// The saved file is named after release 1.5, so each folder passed in must hold that
		// release.
		return new File(Environment.getExternalStorageDirectory(), "com.solnotro.qlh-1.5.apk");
	}

	@Test
	public void upgradeSavesTheReleaseAndOffersItForInstall() throws Exception {
		File saved = upgrade("target/releases");
		// The saved file must match the served file byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("target/releases", saved.getName()).toPath()), Files.readAllBytes(saved.toPath()));
		Intent install = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(saved), "application/vnd.android.package-archive");
		// filterEquals compares action, data, type, class and categories, but not extras or flags.
		assertTrue(install.filterEquals(shadowOf(activity).getNextStartedActivity()));
	}

	@Test
	public void nothingStartsForAnotherSignerOrAUrlThatIsNotHttp() throws Exception {
		File saved = upgrade("target/other");
		// Deleting proves the release was saved, and clears the way for the check at 216 that the
		// ftp URL wrote nothing.
		assertTrue(saved.delete());
		assertNull(shadowOf(activity).getNextStartedActivity());
		activity.downloadFile("", "ftp://update.example/" + saved.getName());
		assertFalse(saved.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
