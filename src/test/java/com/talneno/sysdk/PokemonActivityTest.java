/*
 * Tests PokemonActivity as Robolectric starts it: the full-screen Crosswalk page, device id, SDK
 * sign-in, page queries, role and pay data, lifecycle forwarding, back-key exit, logout and page
 * alerts. The static helpers reach the WebView inside the XWalkView and the object registered as
 * "host"; NativeAudioTest and XWalkLauncherTest reuse them. The SDK stub posts its answers to the
 * main looper, so the effects of sign-in, pay, exit and logout show only after idle(). The SDK
 * object is a singleton kept across tests, so a test that changes it restores it.
 */
package com.talneno.sysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.ssy185.sdk.PayParams;
import com.ssy185.sdk.SuperSYSDK;
import com.ssy185.sdk.UserExtraData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkView;

/**
 * The jobs of PokemonActivity as Robolectric starts it from the manifest, and as the page calls
 * the "host" object that its Crosswalk view was given.
 */
@RunWith(RobolectricTestRunner.class)
public class PokemonActivityTest {
	/**
	 * The same stub object for every activity and test. Its listener is the one the latest init
	 * kept.
	 */
	private final SuperSYSDK sdk = SuperSYSDK.getInstance();

	/**
	 * The casts require the Crosswalk view to be the first child of activitymain and a WebView its
	 * first child; any other layout throws ClassCastException.
	 */
	static WebView page(PokemonActivity activity) {
		ViewGroup main = (ViewGroup) activity.findViewById(R.id.activitymain);
		return (WebView) ((XWalkView) main.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Returns the object the activity gave the page under "host"; the cast fails if another type
	 * was added.
	 */
	static PokemonActivity.JavaScriptMethods host(PokemonActivity activity) {
		return (PokemonActivity.JavaScriptMethods) shadowOf(page(activity)).getJavascriptInterface("host");
	}

	static String lastUrl(PokemonActivity activity) {
		return shadowOf(page(activity)).getLastLoadedUrl();
	}

	/**
	 * Runs every task now due on the main looper. Delayed tasks stay queued.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsThePageFullScreenInTheCrosswalkView() {
		ActivityController<PokemonActivity> controller = Robolectric.buildActivity(PokemonActivity.class).create().start().resume();
		PokemonActivity activity = controller.get();

		assertTrue(activity.getApplication() instanceof PokemonApplication);
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		int flags = window.getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		FrameLayout main = (FrameLayout) activity.findViewById(R.id.activitymain);
		assertSame(main, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		XWalkView view = (XWalkView) main.getChildAt(0);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().height);
		assertEquals("file:///android_asset/index.html", lastUrl(activity));
		assertNotNull(host(activity));
		assertEquals(activity.getCacheDir(), FileUtils.mRoot);
		assertEquals("", host(activity).getResList());
		// "unknown" is the answer when neither ANDROID_ID nor a telephony device id is set.
		assertEquals("unknown", host(activity).getDeviceID());
		// Nothing is sent to the page before the SDK has signed the user in.
		assertNull(host(activity).getSessionId());
	}

	@Test
	public void deviceIdComesFromAndroidIdElseTheTelephonyId() {
		// With no ANDROID_ID set, the telephony id is used. After one is stored it wins over the
		// telephony id, as the second assertion shows.
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(telephony).setDeviceId("359881030314356");
		assertEquals("359881030314356", host(Robolectric.setupActivity(PokemonActivity.class)).getDeviceID());

		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals("9774d56d682e549c", host(Robolectric.setupActivity(PokemonActivity.class)).getDeviceID());
	}

	@Test
	public void signInSendsTheSessionToThePage() {
		PokemonActivity activity = Robolectric.setupActivity(PokemonActivity.class);

		// The stub answers init with code 1 and login with code 4, and setupActivity has run both
		// answers by the time it returns.
		assertEquals("初始化成功", ShadowToast.getTextOfLatestToast());
		PokemonActivity.JavaScriptMethods host = host(activity);
		String sid = host.getSessionId();
		assertNotNull(sid);
		assertEquals(sid, host.getAccountId());
		// The page enters the game through a javascript: URL holding the session id and the token,
		// each quoted.
		assertEquals("javascript:enterGame('" + sid + "', '" + host.getTokenID() + "')", lastUrl(activity));

		// Replays answers the stub never gives on its own: init code 2, then a login with code 5.
		// Each only shows a toast, and the session set earlier stays.
		sdk.getListener().onInitResult(2, "init failed");
		assertEquals("初始化失败", ShadowToast.getTextOfLatestToast());
		sdk.getListener().onLoginResult(5, "other", "other");
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertEquals(sid, host.getSessionId());
	}

	@Test
	public void pageQueriesAnswerFromTheActivity() {
		PokemonActivity.JavaScriptMethods host = host(Robolectric.setupActivity(PokemonActivity.class));

		assertEquals("webgl", host.getRenderMode());
		assertEquals("", host.GetProducts());
		assertEquals("com.talneno.sysdk", host.getPackageName());
	}

	/**
	 * The order matches the arguments of EnterGameUpdate, so the lists can be compared position by
	 * position.
	 */
	static List<Object> values(UserExtraData data) {
		return Arrays.<Object>asList(data.getDataType(), data.getMoneyNum(), data.getRoleCreateTime(), data.getRoleID(), data.getRoleName(),
				data.getRoleLevel(), data.getRoleLevelUpTime(), data.getServerID(), data.getServerName(), data.getVip());
	}

	@Test
	public void roleDataReachesTheSdk() {
		PokemonActivity.JavaScriptMethods host = host(Robolectric.setupActivity(PokemonActivity.class));

		host.EnterGameUpdate(1, 300, 1700000000L, "r1", "Ash", "12", 1700000500L, 7, "S7", "3");
		assertEquals(Arrays.<Object>asList(1, 300, 1700000000L, "r1", "Ash", "12", 1700000500L, 7, "S7", "3"), values(sdk.getExtraData()));

		// A second call replaces the data the SDK holds with the new values.
		host.EnterGameUpdate(2, 0, 5L, "r2", "Misty", "1", 6L, 9, "S9", "0");
		assertEquals(Arrays.<Object>asList(2, 0, 5L, "r2", "Misty", "1", 6L, 9, "S9", "0"), values(sdk.getExtraData()));
	}

	@Test
	public void payRunsOnTheUiThreadAndShowsTheAnswer() {
		PokemonActivity.JavaScriptMethods host = host(Robolectric.setupActivity(PokemonActivity.class));
		// Whatever an earlier test left in the singleton, or null. Pay is posted to the UI thread,
		// so this object stays until idle runs it.
		PayParams before = sdk.getPayParams();

		host.PayLogic(2, 60, 6.5f, "p60", "60 gems", "a bag of gems", "r1", 12, "Ash", "s7", 1, "3", "ext");
		assertSame(before, sdk.getPayParams());
		idle();
		PayParams pay = sdk.getPayParams();
		assertEquals(Arrays.<Object>asList(2, 60, 6.5f, "p60", "60 gems", "a bag of gems", "r1", 12, "Ash", "s7", "null", "3", "ext"),
				Arrays.<Object>asList(pay.getBuyNum(), pay.getCoinNum(), pay.getPrice(), pay.getProductId(), pay.getProductName(), pay.getProductDesc(),
						pay.getRoleId(), pay.getRoleLevel(), pay.getRoleName(), pay.getServerId(), pay.getServerName(), pay.getVip(), pay.getExtension()));
		// The stub's default code 11 gives 支付失败.
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());

		// Codes and toasts pair by index: 10 gives 支付成功, 33 gives 支付取消 and 34 gives 未知错误.
		int[] codes = {10, 33, 34};
		String[] toasts = {"支付成功", "支付取消", "未知错误"};
		try {
			for (int i = 0; i < codes.length; i++) {
				sdk.setPayResult(codes[i]);
				host.PayLogic(1, 6, 0.99f, "p6", "6 gems", "", "r1", 12, "Ash", "s7", 1, "3", "");
				idle();
				assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			}
		} finally {
			// Puts back the default 11, since the singleton outlives this test.
			sdk.setPayResult(11);
		}
	}

	@Test
	public void lifecycleReachesTheSdkAndThePageAfterSignIn() {
		ActivityController<PokemonActivity> controller = Robolectric.buildActivity(PokemonActivity.class).create().start().resume();
		PokemonActivity activity = controller.get();
		// Drops calls from startup and from earlier tests, so only this test's lifecycle calls are
		// compared.
		sdk.getCalls().clear();

		// Sign-in has not run yet, so pause and resume still reach the SDK (the first two recorded
		// calls) but not the page, whose URL stays index.html.
		controller.pause();
		assertEquals("file:///android_asset/index.html", lastUrl(activity));
		controller.resume();
		assertEquals("file:///android_asset/index.html", lastUrl(activity));
		// Runs the posted sign-in. From then on the lifecycle is also sent to the page as
		// javascript: calls.
		idle();
		controller.pause();
		assertEquals("javascript:onPause()", lastUrl(activity));
		controller.stop().restart().resume();
		assertEquals("javascript:onResume()", lastUrl(activity));
		controller.newIntent(new Intent(Intent.ACTION_VIEW));
		activity.onRequestPermissionsResult(1, new String[] {"android.permission.READ_PHONE_STATE"}, new int[] {0});
		controller.pause().stop().destroy();
		assertEquals("javascript:leaveGame()", lastUrl(activity));
		assertEquals(Arrays.asList("onPause", "onResume", "onPause", "onStop", "onRestart", "onStart", "onResume",
				"onNewIntent", "onRequestPermissionResult", "onPause", "onStop", "onDestroy"), sdk.getCalls());
	}

	@Test
	public void backAsksTheGameToConfirmTheExit() {
		PokemonActivity activity = Robolectric.setupActivity(PokemonActivity.class);

		// The back key goes to exitSDK, whose stub posts onGameExit, so the game's dialog appears
		// only after idle.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出确认", shadowOf(dialog).getTitle().toString());
		assertEquals("现在还早，要不要再玩一会？", shadowOf(dialog).getMessage().toString());
		assertEquals("一会再玩", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		assertEquals("好吧", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// 好吧 closes the dialog and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void logoutRefreshesThePage() {
		PokemonActivity activity = Robolectric.setupActivity(PokemonActivity.class);

		// The stub posts onLogout; after it runs, the page is told to refresh.
		sdk.logout();
		idle();
		assertEquals("javascript:refresh()", lastUrl(activity));
	}

	@Test
	public void pageAlertShowsANativeDialog() {
		PokemonActivity activity = Robolectric.setupActivity(PokemonActivity.class);
		final boolean[] confirmed = {false};
		// Records the boolean the JsResult ends with, so the test sees that the page was answered
		// with a confirm.
		JsResult result = new JsResult(new JsResult.ResultReceiver() {
			@Override
			public void onJsResultComplete(JsResult result) {
				confirmed[0] = result.getResult();
			}
		});

		// True means the chrome client handles the alert itself with a native dialog.
		assertTrue(shadowOf(page(activity)).getWebChromeClient().onJsAlert(page(activity), "file:///android_asset/index.html", "Level up!", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getTitle().toString());
		assertEquals("Level up!", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertTrue(confirmed[0]);

		// The back key closes an alert too, and the page is still answered.
		JsResult closed = new JsResult(null);
		shadowOf(page(activity)).getWebChromeClient().onJsAlert(page(activity), "file:///android_asset/index.html", "Level up!", closed);
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertTrue(shadowOf(closed).wasCancelled());
	}
}
