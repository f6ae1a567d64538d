/*
 * Hosts a Unity player view inside a LinearLayout from its own layout and forwards lifecycle,
 * configuration, key and focus events to it. onCreate must run first, because every other method
 * uses uPlayer. While the public isICShow flag is true, onPause and onResume leave the player
 * running.
 */
package com.elravo.myrailway;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

public class MyUnityPlayerActivity extends Activity {

	public UnityPlayer uPlayer;
	public boolean isICShow = false;


	public void onConfigurationChanged(Configuration newConfig)
	{
	   super.onConfigurationChanged(newConfig);
	   uPlayer.configurationChanged(newConfig);
	}

	@Override protected void onCreate(Bundle savedInstanceState)
	{
	   super.onCreate(savedInstanceState);
	   // Title removal is requested before setContentView, because Android rejects window feature
	   // requests once content has been added.
	   this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
	   this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	   setContentView(R.layout.unitylauout);
	   LinearLayout linear = this.findViewById(R.id.unity);

	   uPlayer = new UnityPlayer(this);
	   // A missing "hide_status_bar" setting counts as true, so the window goes fullscreen unless
	   // the player settings turn it off.
	   if (uPlayer.getSettings ().getBoolean ("hide_status_bar", true))
	      getWindow ().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                             WindowManager.LayoutParams.FLAG_FULLSCREEN);
	   // A missing "gles_mode" setting falls back to 1.
	   int glesMode = uPlayer.getSettings().getInt("gles_mode",1);
	   uPlayer.init(glesMode, false);

	   linear.addView(uPlayer.getView());

	   // Gives the player view input focus once it is in the layout.
	   uPlayer.getView().requestFocus();
	}

	@Override protected void onDestroy ()
	{
	   super.onDestroy();
	   uPlayer.quit();
	}

	// Pause Unity
	@Override protected void onPause()
	{
	   super.onPause();
	   // With isICShow true the player is neither paused here nor resumed below.
	   if(!isICShow) {
	   uPlayer.pause();
	   }
	   // A finishing activity also quits the player here, before onDestroy runs.
	   if (isFinishing())
	      uPlayer.quit();
	}


	// Resume Unity
	@Override protected void onResume()
	{
	   super.onResume();
	   if(!isICShow) {
	   uPlayer.resume();
	   }
	}


	public boolean onKeyDown (int keyCode, KeyEvent event)
	{
		// The player's return value decides whether Android treats the key as handled.
		return uPlayer.onKeyDown (keyCode, event);
	}


	public boolean onKeyUp (int keyCode, KeyEvent event)
	{
	   return uPlayer.onKeyUp (keyCode, event);
	}


	public void onWindowFocusChanged (boolean focus)
	{
	   super.onWindowFocusChanged (focus);
	   uPlayer.windowFocusChanged (focus);
	}


}
