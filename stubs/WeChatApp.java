package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the WeChat app: installed as com.tencent.mm, signed with the certificate that the WeChat SDK checks
 * (read from the SDK), it answers the request that the SDK started as WeChat does, through the SDK's own channel:
 * a login with a code of its own and the request's state, a payment unpaid.
 */
public class WeChatApp {
	public static void install() throws ReflectiveOperationException {
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.signatures = new Signature[] {new Signature((String) signature.get(null))};
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Answers the request last sent to WeChat; returns the app's activity that the answer started. */
	public static Activity answer() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		Bundle request = shadowOf(app).getNextStartedActivity().getExtras();
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		BaseResp resp;
		if (request.getInt("_wxapi_command_type") == ConstantsAPI.COMMAND_SENDAUTH) {
			SendAuth.Resp login = new SendAuth.Resp();
			login.code = UUID.randomUUID().toString();
			login.state = new SendAuth.Req(request).state;
			resp = login;
			args.targetClassName = args.targetPkgName + ".wxapi.WXEntryActivity";
		} else {
			resp = new PayResp();
			resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
			args.targetClassName = args.targetPkgName + ".wxapi.WXPayEntryActivity";
		}
		args.bundle = new Bundle();
		resp.toBundle(args.bundle);
		args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.send(new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		}, args);
		Intent answer = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(Class.forName(args.targetClassName).asSubclass(Activity.class), answer).setup().get();
	}
}
