package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player (the engine is not rebuilt here): a plain view and the
 * lifecycle calls the activity makes. UnitySendMessage logs each message the game would receive
 * under the tag "Unity" as object.method(message).
 */
public class UnityPlayer {
	private final View view;
	private final Bundle settings = new Bundle();

	public UnityPlayer(Activity activity) {
		view = new View(activity);
		view.setFocusable(true);
	}

	public static void UnitySendMessage(String object, String method, String message) {
		Log.i("Unity", object + "." + method + "(" + message + ")");
	}

	/** No player settings are shipped, so every lookup answers its default. */
	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
	}

	public View getView() {
		return view;
	}

	public void quit() {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void configurationChanged(Configuration newConfig) {
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return false;
	}

	public void windowFocusChanged(boolean focus) {
	}
}
