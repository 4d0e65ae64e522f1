package com.solnotro.qlh;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void startLoadsTheLaunchPageThatConfigNames() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks the setup left queued on the main looper, so a load posted there has
		// happened before the WebView's last loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		WebView webView = activity.findViewById(100); // the id CordovaActivity gives its WebView
		assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
	}
}
