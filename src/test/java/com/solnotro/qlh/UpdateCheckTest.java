package com.solnotro.qlh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.ReleaseServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
	@Rule
	public TemporaryFolder releases = new TemporaryFolder();
	private HttpServer server;

	@Before
	public void startReleaseServer() throws Exception {
		server = ReleaseServer.start(releases.getRoot(), 80);
	}

	@After
	public void stopReleaseServer() {
		server.stop(0);
	}

	/** Starts the app with this release held (none for null) and returns the dialog its first update check opens. */
	private AlertDialog checkAgainst(String release) throws Exception {
		for (File file : releases.getRoot().listFiles()) {
			file.delete();
		}
		if (release != null) {
			releases.newFile("com.solnotro.qlh-" + release + ".apk");
		}
		ShadowLog.clear();
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainActivity.class).setup();
		// loopj's handler logs each callback it gets, right before MainActivity's own part of it runs
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("JsonHttpRH").isEmpty(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse("the update check ended", ShadowLog.getLogsForTag("JsonHttpRH").isEmpty());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aNewerReleaseOpensTheUpdateDialog() throws Exception {
		AlertDialog dialog = checkAgainst("1.5");
		assertEquals("升级提示", shadowOf(dialog).getTitle());
		assertEquals("<QLH>发现新版本1.5，现在升级吗？", shadowOf(dialog).getMessage());
		assertEquals("马上升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void onlyANewerReadableAnswerOpensIt() throws Exception {
		assertNull("same version", checkAgainst("1.0"));
		assertNotNull("version above versionCode", checkAgainst("2.0"));
		assertNull("unreadable answer", checkAgainst("x.y"));
		assertNull("no release held", checkAgainst(null));
		server.stop(0);
		assertNull("server not answering", checkAgainst("2.0"));
	}
}
