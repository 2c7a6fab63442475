/*
 * Runs a bundled HTML5 game page inside an XWalkView and ties it to SuperSYSDK for init, login,
 * payment and exit. onCreate adds the view to activitymain, loads index.html and starts the SDK. A
 * successful init (code 1) triggers login, and a successful login (code 4) stores the session and
 * token and calls enterGame, which invokes the page's enterGame function. The page calls back
 * through the JavaScriptMethods object registered as "host"; its pay and audio methods post their
 * work to mHandler on the main thread. Lifecycle events go to the SDK and NativeAudio, and reach
 * the page only after enterGame has set mInit.
 */
package com.talneno.sysdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.ssy185.sdk.PayParams;
import com.ssy185.sdk.SuperSYExitListener;
import com.ssy185.sdk.SuperSYInitListener;
import com.ssy185.sdk.SuperSYSDK;
import com.ssy185.sdk.UserExtraData;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkLauncher;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class PokemonActivity extends Activity {
	private String mSessionId; //用户ID

	// 用户验证token
	private String mToken;
	
	/**
	 * Contents of assets/res.list as read by readTextFile in onCreate; stays null if the file
	 * could not be read, and getResList hands it to the page as is.
	 */
	private String mLocalResList;


	/*
	 * JS接口
	 */
	class JavaScriptMethods {


		//sdk接口-登录
		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getSessionId() {
			// Null until onLoginResult receives code 4 and stores the SDK session id.
			return PokemonActivity.this.mSessionId;
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getTokenID() {
			return PokemonActivity.this.mToken;
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getAccountId(){
			// Returns the same session id as getSessionId; no separate account value is kept.
			return PokemonActivity.this.mSessionId;
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void loginUpdate() {
		}
		//更新用户信息
		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void EnterGameUpdate(int dataType,int moneyNum ,long roleCreateTime, String roleID , String roleName , String roleLevel,long roleLevelUpTime, int serverID, String serverName , String vip) {
			// Runs directly on the bridge thread, unlike PayLogic and the audio methods, and
			// passes every value to the SDK unchanged.
			UserExtraData userExtraData = new UserExtraData();
			userExtraData.setDataType(dataType);//创建/升级
			userExtraData.setMoneyNum(moneyNum);
			userExtraData.setRoleCreateTime(roleCreateTime);
			userExtraData.setRoleID(roleID);
			userExtraData.setRoleName(roleName);
			userExtraData.setRoleLevel(roleLevel);
			userExtraData.setRoleLevelUpTime(roleLevelUpTime);
			userExtraData.setServerID(serverID);
			userExtraData.setServerName(serverName);
			userExtraData.setVip(vip);
			SuperSYSDK.getInstance().submitExtraData(userExtraData);
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void createRole(String roleName) {
		}


		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void inGame(String roleName) {
		}



		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getDeviceID() {
			// onCreate fills this from ANDROID_ID, then the telephony device id, then "unknown",
			// so it is non-null once onCreate has finished.
			return PokemonActivity.this.mDeviceId;
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void PayLogic(final int buyNum,final int diamond,final float price,final String productId,final String productName, final String productDesc , final String roleID , final int playerLevel , final String playerName , final String sid ,final int payType ,  final String playerVip , final String extension) {
			// Bridge calls arrive off the main thread, so the SDK pay call, which receives the
			// Activity, is posted to mHandler and runs on the main looper.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					PayParams payParams = new PayParams();
					payParams.setBuyNum(buyNum);//购买个数
					payParams.setCoinNum(diamond);
					payParams.setPrice(price);
					payParams.setProductId(productId);
					payParams.setProductName(productName);
					payParams.setProductDesc(productDesc);
					payParams.setRoleId(roleID);
					payParams.setRoleLevel(playerLevel);
					payParams.setRoleName(playerName);
					payParams.setServerId(sid);
					// The server name comes from the static ServerName field rather than from a
					// bridge parameter, while the server id comes from sid.
					payParams.setServerName(PokemonActivity.this.ServerName);
					payParams.setVip(playerVip);
					payParams.setExtension(extension);
					SuperSYSDK.getInstance().pay(PokemonActivity.this,  payParams);
				}

			});

		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void playBgSound(final String name, final boolean loop) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudio.playMusic(name, loop);
				}

			});
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void stopBgSound() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudio.stopMusic();
				}

			});
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void playTeach(final String name, final double volume) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// The page passes a JavaScript number, which arrives as a double and is
					// narrowed to float for NativeAudio.
					mAudio.playTeach(name, (float)volume);
				}

			});
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void stopTeach() {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudio.stopTeach();
				}

			});
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public void playEffect(final String name, final double volume) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAudio.playSound(name, (float)volume);
				}

			});
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getRenderMode() {
			// Always "webgl" here, because mRenderMode is only ever assigned its initial value.
			return PokemonActivity.this.mRenderMode;
		}



		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getResList() {
			return PokemonActivity.this.mLocalResList;
		}

		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String GetProducts(){
			// Returns "" while isGetProduct is false, so the page never receives a stale
			// productValue.
			return PokemonActivity.this.isGetProduct ? PokemonActivity.this.productValue:"";
		}
		/**
		 * 获取包名
		 * @return
		 */
		@org.xwalk.core.JavascriptInterface
		@JavascriptInterface
		public String getPackageName(){
			// Resolved through the Application, because the bridge object itself is not a Context.
			return PokemonActivity.this.getApplication().getPackageName();
		}



	}

	private String mDeviceId;
	/**
	 * Every call that talks to the page checks mXWalkView first and uses mWebView only when
	 * mXWalkView is null.
	 */
	private WebView mWebView;

	private XWalkView mXWalkView;
	private ProgressDialog dialog = null;
	/**
	 * Set by enterGame; until then onPause and onResume skip the page's onPause() and onResume()
	 * hooks, so the page only hears lifecycle events after login.
	 */
	private boolean mInit = false;
	private boolean mLoginUpdate = false;
	private NativeAudio mAudio;
	private boolean isinit;
	private boolean hasExitBox;
	/**
	 * Both initWebView and initXWalk load this bundled asset page.
	 */
	private String mUrl = "file:///android_asset/index.html";
	private String mRenderMode = "webgl";
	private boolean isGetProduct = false;

	ExecutorService mThreadPool = Executors.newFixedThreadPool(2);

	private static String RoleID = "null";
	private static String RoleName = "null";
	private static String ServerName = "null";
	private static String ServerID = "null";
	private  String productValue = "";

	/**
	 * Builds a platform WebView as the game surface, fills activitymain with it, applies settings,
	 * loads mUrl, registers the bridge as "host" and routes JavaScript alerts to native dialogs.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void initWebView() {
		// create webview
		Log.i("Pokemon", "create WebView");
		
		mWebView = new WebView(this);
		ViewGroup vg=findViewById(R.id.activitymain);
		// MATCH_PARENT makes the view fill the activitymain container. That container must
		// already be inflated by setContentView.
		vg.addView(mWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// apply webview settings
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setAllowFileAccess(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		// Lets the page start media without a user tap.
		webSettings.setMediaPlaybackRequiresUserGesture(false);
        // enable HTML cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccessFromFileURLs(true);
		// allow mixed content
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		// make sure both local and online data can be used
		webSettings.setAppCachePath(this.getDir("appcache", MODE_PRIVATE).getPath());
		webSettings.setGeolocationDatabasePath(getDir("geolocation", MODE_PRIVATE).getPath());
		
		// load URL
		mWebView.loadUrl(this.mUrl);
		// This is a static switch, so remote inspection is enabled for every WebView in the
		// process.
		WebView.setWebContentsDebuggingEnabled(true);


		// Transfer java functions into js
		mWebView.addJavascriptInterface(new PokemonActivity.JavaScriptMethods(), "host");
		// Override onJsAlert
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				  // Returning true tells the WebView the alert is handled; the page's alert()
				  // stays blocked until result.confirm() or result.cancel() is called.
				  AlertDialog.Builder b = new AlertDialog.Builder(PokemonActivity.this);
				  b.setTitle("Message");
				  b.setMessage(message);
				  b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                    result.confirm();
		                }
		            });
				  // Back or a tap outside closes the alert too, and must still answer the page.
				  b.setOnCancelListener(new DialogInterface.OnCancelListener() {
		                public void onCancel(DialogInterface dialog) {
		                    result.cancel();
		                }
		            });
		            b.show();
					return true;
			}

		});
	}

	private void initXWalk() {
		Log.i("Pokemon", "create XWalkView");

		// Built with the application context; the alert dialogs below use the Activity, since a
		// dialog needs an Activity window.
		mXWalkView = new XWalkView(getApplicationContext());
		ViewGroup vg=findViewById(R.id.activitymain);
		vg.addView(mXWalkView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));

		// Turns on remote debugging for XWalk content before the page is loaded.
		XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, true);

		XWalkSettings xwalkSettings = mXWalkView.getSettings();
		xwalkSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		xwalkSettings.setAllowFileAccess(true);
		xwalkSettings.setAllowFileAccessFromFileURLs(true);
		xwalkSettings.setMediaPlaybackRequiresUserGesture(false);
		xwalkSettings.setSupportZoom(false);
		xwalkSettings.setJavaScriptEnabled(true);
		xwalkSettings.setDomStorageEnabled(true);

		mXWalkView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
			@Override
			public boolean onJsAlert(XWalkView view, String url, String message, final XWalkJavascriptResult result) {
				AlertDialog.Builder b = new AlertDialog.Builder(PokemonActivity.this);
				b.setTitle("Message");
				b.setMessage(message);
				b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						result.confirm();
					}
				});
				// Back or a tap outside closes the alert too, and must still answer the page.
				b.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						result.cancel();
					}
				});
				b.show();
				return true;
			}
		});

		// transfer java functions into js
		mXWalkView.addJavascriptInterface(new PokemonActivity.JavaScriptMethods(), "host");
		// The "host" bridge is registered just above, before this load, so the object exists when
		// index.html's scripts first run.
		mXWalkView.load(mUrl, null);
	}


	/*
	 * Read text file
	 */
	private String readTextFile(InputStream inputStream) throws Exception {
	    // Reads the stream as UTF-8 and joins its lines with "\n" without a trailing newline; for
	    // example, "a\nb\n" gives "a\nb", and an empty stream gives "". Read errors propagate to
	    // the caller.
	    InputStreamReader inputreader = new InputStreamReader(inputStream, "utf-8");
	    StringBuilder buffer = new StringBuilder();
	    BufferedReader bufferedreader = new BufferedReader(inputreader);
	    String line = null;
	    while (( line = bufferedreader.readLine()) != null) {
	       // A separator is added only between lines, never before the first one.
	       if (buffer.length() > 0) {
	          buffer.append("\n");
	       }
	       buffer.append(line);
	    }
	    inputreader.close();
	    return buffer.toString();
	}


	public void EnterPay(String wname,  String iname,
	 String msg, String intRate, String userId, String crossRegion,
	 String foreign, String p ) {
	}


	/**
	 * Calls the page's global enterGame with the session id and token inside single quotes; for
	 * example, session "42" and token "t" give javascript:enterGame('42', 't'), and a null field
	 * appears as the text null.
	 */
	void enterGame() {
		// Set before the call so lifecycle forwarding to the page starts at the same moment the
		// page is entered.
		this.mInit = true;
		
		Log.d("Pokemon", "javascript:enterGame('" + this.mSessionId + "', '" + this.mToken + "')");
		if(mXWalkView != null)
			mXWalkView.loadUrl("javascript:enterGame('" + this.mSessionId + "', '" + this.mToken + "')");											
		else
			mWebView.loadUrl("javascript:enterGame('" + this.mSessionId + "', '" + this.mToken + "')");			
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Does not call super, so Back never closes the Activity directly. The SDK's exit flow
	 * decides, and onGameExit shows a confirmation: "好吧" just closes the dialog, while "一会再玩"
	 * finishes the Activity and ends the process.
	 */
	@Override
	public void onBackPressed() {
		SuperSYSDK.getInstance().exitSDK(new SuperSYExitListener() {
			@Override
			public void onGameExit() {
				AlertDialog.Builder builder = new AlertDialog.Builder(PokemonActivity.this);
				builder.setTitle("退出确认");
				builder.setMessage("现在还早，要不要再玩一会？");
				builder.setCancelable(true);
				builder.setPositiveButton("好吧", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {

					}
				});
				builder.setNeutralButton("一会再玩", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						finish();
						System.exit(0);
					}
				});
				builder.show();
			}
		});

	}




	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature above must come first, because Android rejects feature requests
		// once content has been set.
		setContentView(R.layout.activity_pokemon);
		//去状态栏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		// Must follow setContentView, because initXWalk looks up activitymain to add its view.
		initXWalk();
		//sdk初始化
		SuperSYSDK.getInstance().init(PokemonActivity.this, new SuperSYInitListener() {
			@Override
			public void onInitResult(int code, String msg) {
				Log.d("SuperSYSDK", "init result.code:" + code+ ";msg:" + msg);
				// Code 1 starts the SDK login, whose result arrives in onLoginResult; code 2 only
				// shows a toast, and other codes are just logged.
				switch (code){
					case 1:
						Toast.makeText(PokemonActivity.this, "初始化成功", Toast.LENGTH_LONG).show();
						SuperSYSDK.getInstance().login(PokemonActivity.this);
						break;
					case 2:
						Toast.makeText(PokemonActivity.this, "初始化失败", Toast.LENGTH_LONG).show();
						break;
				}
			}

			@Override
			public void onPayResult(int code, String msg) {
				Log.d("SuperSYSDK", "pay result. code:" + code+ ";msg:" + msg);
				// Codes 10, 11, 33 and 34 each show their own toast; any other code is only
				// logged.
				switch (code){
					case 10:
						Toast.makeText(PokemonActivity.this, "支付成功", Toast.LENGTH_LONG).show();
						break;
					case 11:
						Toast.makeText(PokemonActivity.this, "支付失败", Toast.LENGTH_LONG).show();
						break;
					case 34:
						Toast.makeText(PokemonActivity.this, "未知错误", Toast.LENGTH_LONG).show();
						break;
					case 33:
						Toast.makeText(PokemonActivity.this, "支付取消", Toast.LENGTH_LONG).show();
						break;
				}
			}

			@Override
			public void onLoginResult(int code, String sessionId, String token) {
				// Code 4 stores the session and token that the bridge getters return, then enters
				// the game; code 5 shows a toast; other codes are ignored.
				switch (code){
					case 4:
						PokemonActivity.this.mSessionId = sessionId;
						PokemonActivity.this.mToken = token;
						enterGame();
						break;
					case 5:
						Toast.makeText(PokemonActivity.this, "登录失败", Toast.LENGTH_LONG).show();
						break;
				}
			}

			@Override
			public void onSwitchAccount(String sessionID, String token) {

			}

			@Override
			public void onLogout() {
				// Asks the page to run its refresh() function in whichever view is active.
				if(mXWalkView != null)
					mXWalkView.loadUrl("javascript:refresh()");
				else
					mWebView.loadUrl("javascript:refresh()");
			}
		});

		
	      //get device_id
        mDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        // ANDROID_ID can be null, so the telephony device id is tried next, and "unknown" is the
        // last fallback.
        if (mDeviceId == null) {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null)
            	mDeviceId = tm.getDeviceId();
        }

        if (mDeviceId == null) {
        	mDeviceId = "unknown";
        }

        System.out.println("mDeviceId = " + mDeviceId);

		//Initial storage
		FileUtils.setRoot(getCacheDir());
		
		// NativeAudio reads sounds from the assets; the lifecycle methods null-check it before
		// forwarding pause and resume.
		mAudio = new NativeAudio(getAssets());
		
		//确保游戏不会因为长时间没有触屏而黑屏。
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		//开启硬件加速。
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		
        // A missing or unreadable res.list is only logged and does not stop startup.
        try {
        	Log.d("Pokemon", "load res.list");
            this.mLocalResList = this.readTextFile(getAssets().open("res.list"));
        }
        catch(Exception e) {
        	Log.e("Pokemon", "can't open res.list");
        }
		
		XWalkLauncher loader = new XWalkLauncher(this);
		loader.getDeviceAbi();
		
	}
	
	@Override
	protected void onDestroy() {
		
		// The page is told to run leaveGame() before SDK cleanup and before super.onDestroy().
		if(this.mXWalkView != null)
			mXWalkView.loadUrl("javascript:leaveGame()");
		else
			this.mWebView.loadUrl("javascript:leaveGame()");
		
		stat("destroy", "");
        SuperSYSDK.getInstance().onDestroy();
		super.onDestroy();
	}
	
	public void stat(String key, String value){
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		SuperSYSDK.getInstance().onNewIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SuperSYSDK.getInstance().onPause();

		stat("pause", "");
		// Guards the case where onCreate did not get as far as creating mAudio.
		if (mAudio != null){
			mAudio.onPause();
		}
		
		// For the WebView path, the view itself is also paused; the XWalk path only notifies the
		// page.
		if(mInit) {			
			if(mXWalkView != null)
				mXWalkView.loadUrl("javascript:onPause()");
			else{
				mWebView.onPause();
				mWebView.loadUrl("javascript:onPause()");
			}
		}
	}

	/**
	 * Permission results go to the SDK first, then to the default handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SuperSYSDK.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		SuperSYSDK.getInstance().onRestart();
	}

	@Override
	protected void onResume(){
		super.onResume();
		SuperSYSDK.getInstance().onResume();

		stat("resume", "");
		if (mAudio != null){
			mAudio.onResume();
		}

		// Mirrors onPause: the page hears onResume() only after enterGame, and the WebView is
		// resumed as well.
		if(mInit) {			
			if(mXWalkView != null)
				mXWalkView.loadUrl("javascript:onResume()");
			else{
				mWebView.onResume();
				mWebView.loadUrl("javascript:onResume()");
			}
		}
	}

	@Override
	protected void onStart(){
		super.onStart();
		SuperSYSDK.getInstance().onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SuperSYSDK.getInstance().onStop();
		stat("stop", "");

	}

	/**
	 * Opens the URL in whichever app handles ACTION_VIEW; if no app can handle it, startActivity
	 * throws ActivityNotFoundException.
	 */
	void FBLike(String url)
	{
		Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
	}


	/**
	 * Created while the Activity is constructed on the main thread, so posted Runnables run on the
	 * UI thread; a message with what == 1 calls enterGame, and other values are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
             switch( msg.what){
				 case 1:
					 enterGame();//开始进游戏
					 break;
			 }
		}
	};

}
