package com.solnotro.qlh;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReleaseServer;

/**
 * The app's start on its host here: Robolectric launches MainActivity as Android does and this prints what the
 * screen shows for -Dseconds (default 20), with the release server's stand-in holding the releases in -Dreleases
 * (default the build's target/releases). Not a test: `mvn test -Dtest=Start` runs it (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws InterruptedException, IOException {
		ReleaseServer.start(new File(System.getProperty("releases", "target/releases")), 80);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Set<Dialog> seen = new HashSet<>();
		String url = null;
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20);
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String loaded = shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
			if (loaded != null && !loaded.equals(url)) {
				System.out.println("WebView: " + (url = loaded));
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (seen.add(dialog)) {
					print(dialog);
				}
			}
			Thread.sleep(100);
		}
	}

	private static void print(Dialog dialog) {
		System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		if (dialog instanceof AlertDialog) {
			AlertDialog alert = (AlertDialog) dialog;
			System.out.println("  " + shadowOf(alert).getMessage());
			for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
				Button button = alert.getButton(which);
				if (button != null && button.getVisibility() == Button.VISIBLE) {
					System.out.println("  [" + button.getText() + "]");
				}
			}
		}
	}
}
