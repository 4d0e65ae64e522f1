/*
 * Tests how WeChat's answers come back to the Wechat Cordova plugin. Before each test the plugin's
 * static state is cleared, WeChatApp is installed as the WeChat package, and MainActivity is
 * started. request runs a plugin action as the JS bridge would, keeps the result its callback
 * receives, and has WeChatApp answer through the given wxapi entry activity. A login answer must
 * resolve the waiting request with a code and the same state, a cancelled payment must resolve it
 * as an error, and an answer with no waiting request must start an activity of the app's own
 * package.
 */
package com.solnotro.qlh.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.solnotro.qlh.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.lang.reflect.Field;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.WeChatApp;
import xu.li.cordova.wechat.Wechat;

@RunWith(RobolectricTestRunner.class)
public class WeChatAnswerTest {
	private MainActivity activity;
	private CordovaWebView webView;
	/**
	 * The last result the request's callback received; only the override at 270 sets it.
	 */
	private PluginResult result;

	@Before
	public void start() throws Exception {
		for (String name : new String[] {"wxAPI", "currentCallbackContext"}) { // the plugin's state, kept in statics
			Field field = Wechat.class.getDeclaredField(name);
			field.setAccessible(true);
			// Nulling both statics stops a request or API object left by an earlier test from
			// being used with this test's activity.
			field.set(null, null);
		}
		// WeChat is installed before the activity starts, so the SDK finds it when the plugin
		// first uses it.
		WeChatApp.install();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
	}

	/** Makes this request of the Wechat plugin as the JS bridge does; WeChat answers it through this entry. */
	private void request(String action, String args, Class<?> entry) throws Exception {
		// The callback's sendPluginResult is overridden to keep the result here instead of passing
		// it on to the WebView.
		webView.getPluginManager().getPlugin("Wechat").execute(action, new JSONArray(args), new CallbackContext("1", webView) {
			@Override
			public void sendPluginResult(PluginResult pluginResult) {
				result = pluginResult;
			}
		});
		assertEquals(entry, WeChatApp.answer().getClass());
	}

	@Test
	public void aLoginAnswerReachesTheWaitingRequest() throws Exception {
		request("sendAuthRequest", "[\"snsapi_userinfo\", \"s1\"]", WXEntryActivity.class);
		// getStatus returns an int, so it is compared with the enum's ordinal.
		assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
		JSONObject login = new JSONObject(result.getMessage());
		assertEquals("s1", login.getString("state"));
		// WeChatApp sets the code to a random UUID, so only that it is non-empty can be checked.
		assertTrue(login.getString("code").length() > 0);
	}

	@Test
	public void anUnpaidPaymentAnswerReachesTheWaitingRequest() throws Exception {
		request("sendPaymentRequest", "[{\"partnerid\": \"p\", \"prepayid\": \"pp\", \"noncestr\": \"n\", \"timestamp\": \"1\", \"sign\": \"s\"}]",
				WXPayEntryActivity.class);
		assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
		// The error text reaches the callback as a JSON-quoted string, hence JSONObject.quote.
		assertEquals(JSONObject.quote("用户点击取消并返回"), result.getMessage());
	}

	@Test
	public void anAnswerWithNoRequestWaitingBringsTheAppBack() throws Exception {
		// getPlugin creates and initializes the plugin if it is not loaded yet, without leaving
		// any request waiting.
		webView.getPluginManager().getPlugin("Wechat");
		SendAuth.Req login = new SendAuth.Req();
		login.scope = "snsapi_userinfo";
		// The login goes straight through the SDK rather than through the plugin's execute, so no
		// callback context waits for its answer.
		Wechat.getWxAPI(activity).sendReq(login);
		WeChatApp.answer();
		// answer() has already consumed the intents for the request and the entry activity, so the
		// next one started is the one the entry activity launched.
		assertEquals(activity.getPackageName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getPackage());
	}
}
