/*
 * One lazily made instance serves every caller and test, so the listener, pay code, last pay
 * order, extra data and call log carry over between tests unless a test resets them. login, logout
 * and pay post to mListener, so they need init first; login always answers code 4 with fresh
 * random ids. getCalls hands out the live list, which tests clear.
 */
package com.ssy185.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the channel's sign-in and billing SDK (com.ssy185.sdk is not to be had here). Init
 * succeeds, login gives a guest session made for this run, pay answers unpaid (11) unless a test
 * sets another code, and exit hands back to the game. Answers come on the main thread, after the
 * call returns. The lifecycle and permission calls only note their names in getCalls().
 */
public class SuperSYSDK {
	private static SuperSYSDK instance;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<String> mCalls = new ArrayList<String>();
	private SuperSYInitListener mListener;
	private int mPayCode = 11;
	private PayParams mPayParams;
	private UserExtraData mExtraData;

	public static synchronized SuperSYSDK getInstance() {
		if (instance == null) {
			instance = new SuperSYSDK();
		}
		return instance;
	}

	public void init(Activity activity, SuperSYInitListener listener) {
		mListener = listener;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onInitResult(1, "init success");
			}
		});
	}

	public void login(Activity activity) {
		final String sessionId = UUID.randomUUID().toString();
		final String token = UUID.randomUUID().toString();
		Log.d("SuperSYSDK", "guest login " + sessionId);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onLoginResult(4, sessionId, token);
			}
		});
	}

	/** As the SDK's account screen would: the user logs out. */
	public void logout() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onLogout();
			}
		});
	}

	public void pay(Activity activity, PayParams params) {
		mPayParams = params;
		final int code = mPayCode;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onPayResult(code, "pay result");
			}
		});
	}

	/** The listener that init kept, for a test that plays another answer of the SDK. */
	public SuperSYInitListener getListener() {
		return mListener;
	}

	/** For a test only: the code that pay answers from now on (10, 11, 33 or 34). */
	public void setPayResult(int code) {
		mPayCode = code;
	}

	public PayParams getPayParams() {
		return mPayParams;
	}

	public void submitExtraData(UserExtraData data) {
		mExtraData = data;
	}

	public UserExtraData getExtraData() {
		return mExtraData;
	}

	/** There is no exit screen of its own: the game confirms. */
	public void exitSDK(final SuperSYExitListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onGameExit();
			}
		});
	}

	public List<String> getCalls() {
		return mCalls;
	}

	public void onPause() { mCalls.add("onPause"); }

	public void onResume() { mCalls.add("onResume"); }

	public void onStart() { mCalls.add("onStart"); }

	public void onStop() { mCalls.add("onStop"); }

	public void onRestart() { mCalls.add("onRestart"); }

	public void onDestroy() { mCalls.add("onDestroy"); }

	public void onNewIntent(Intent intent) { mCalls.add("onNewIntent"); }

	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
		mCalls.add("onRequestPermissionResult");
	}
}
