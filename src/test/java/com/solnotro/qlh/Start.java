/*
 * Runs the app under Robolectric against a local ReleaseServer on port 80 for a set time, printing
 * what it shows. The served folder comes from the system property "releases" (default
 * target/releases) and the run time from "seconds" (default 20). Each round moves the main looper
 * on by 100 ms, then prints the WebView's URL if it is new and each newly shown dialog with its
 * title, message and two button texts.
 */
package com.solnotro.qlh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReleaseServer;

/** The app's start here (see README), not a test. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		ReleaseServer.start(new File(System.getProperty("releases", "target/releases")), 80);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Set<Object> shown = new HashSet<>();
		// Each round advances the looper's clock by 100 ms and also sleeps 100 ms of real time, so
		// answers from HTTP threads outside the looper can arrive and be posted.
		for (long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 20); System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			String url = shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
			// The one set holds both URL strings and dialog objects; add returns false for
			// anything already seen, so each is printed once, and a null URL is printed once as
			// "WebView: null".
			if (shown.add(url)) {
				System.out.println("WebView: " + url);
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (shown.add(dialog)) {
					System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + ((ShadowAlertDialog) shadowOf(dialog)).getMessage());
					// button1 and button2 are the ids an AlertDialog gives its positive and
					// negative buttons.
					for (int button : new int[] {android.R.id.button1, android.R.id.button2}) {
						System.out.println("  [" + ((TextView) dialog.findViewById(button)).getText() + "]");
					}
				}
			}
		}
	}
}
