/*
 * Every answer the stub posts goes through this listener, kept by init.
 */
package com.ssy185.sdk;

/**
 * Stand-in for the channel SDK's listener (com.ssy185.sdk is not to be had here): the answers that
 * SuperSYSDK gives to init, login, pay and logout.
 */
public interface SuperSYInitListener {
	void onInitResult(int code, String msg);

	void onPayResult(int code, String msg);

	void onLoginResult(int code, String sessionId, String token);

	void onSwitchAccount(String sessionID, String token);

	void onLogout();
}
