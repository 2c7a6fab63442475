/*
 * The stub's exitSDK always posts this one callback.
 */
package com.ssy185.sdk;

/**
 * Stand-in for the channel SDK's exit listener (com.ssy185.sdk is not to be had here): called when
 * the game itself is to confirm the exit.
 */
public interface SuperSYExitListener {
	void onGameExit();
}
