/*
 * Shows a full-screen translucent dialog that lists other games, with the list and its loading
 * handled by a shared MoreGamesController. show() uses the static showed flag to ignore calls
 * while a window is pending or open, and builds the window on the UI thread. While the window is
 * open, a broadcast receiver registered on the activity dismisses it when the screen turns back
 * on. Every way of closing goes through the dismiss listener, which unregisters that receiver and
 * clears showed. The controller reports back through onSuccess and onFailure, which hide the
 * progress bar and, after a failure with an empty list, reveal the failure text.
 */
package com.elravo.myrailway;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

public class MoregamesWindow implements MoreGamesController.MoreGamesDelegate
{
	/**
	 * Set to true in show() before the window exists and back to false only in the dismiss
	 * listener.
	 */
	private static boolean showed = false;
	/**
	 * Static so tryCloseMoregamesWindow can reach it; each new window overwrites it with its own
	 * dialog.
	 */
	private static Dialog dialog;
	/**
	 * Created on the first window only and reused afterwards, so previously loaded entries stay in
	 * its adapter.
	 */
	private static MoreGamesController mController;
	private ScreenReceiver mReceiver;
	
	public MoregamesWindow()
	{
		dialog = new Dialog( RailsActivity.Instance,
							 android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.moregames_view);
		
		Activity context = RailsActivity.Instance;
		final IntentFilter theFilter = new IntentFilter();
        /** System Defined Broadcast */
        theFilter.addAction(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);
        theFilter.addAction(Intent.ACTION_USER_PRESENT);

        // The receiver keeps this window's dialog, so a screen-on broadcast dismisses exactly this
        // window.
        mReceiver = new ScreenReceiver(dialog);
        // One registration per window, paired with the single unregister in the dismiss listener.
        context.registerReceiver(mReceiver, theFilter);
		
		if (mController == null)
			mController = new MoreGamesController(context);
		
		// Re-pointed on every construction, so controller callbacks always reach the newest
		// window.
		mController.setDelegate(this);
		
		// Only the "ru" locale replaces the title; other locales keep the layout's own text.
		if (RailsActivity.locale.equals("ru")) {
			TextView view = dialog.findViewById(R.id.mg_title);
			
			if (view != null) {
				view.setText(RailsActivity.moreGamesTitle);
			}
		}
		
		TextView view = dialog.findViewById(R.id.textView_failload);
		if (view != null)
			view.setText(RailsActivity.failedMoreGames);
		
		ListView listView = dialog.findViewById(R.id.listview);
		listView.setAdapter(mController.getAdapter());
		listView.setDivider(null);
		listView.setDividerHeight(0);
		
		// Runs after the adapter is attached, so rows appear in the list as the controller fills
		// it.
		mController.updateMoreGames();
		
        Button button = dialog.findViewById(R.id.but_close);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// cancel() also dismisses, so the dismiss listener below runs for the close button
            	// too.
            	dialog.cancel();
            }
        });
        
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Unregistering here covers every close path: the close button, the screen-on
				// receiver and tryCloseMoregamesWindow.
				context.unregisterReceiver(mReceiver);
				RailsActivity.Instance.runOnUiThread(new Runnable(){
					public void run()
					{
						// Cleared on the UI thread, the same thread that runs show()'s posted
						// constructor.
						showed = false;
					}
				});
			}
		});
        
        dialog.show();
	}
	
	/**
	 * Reacts to three screen broadcasts but only screen-on changes anything; the other two are
	 * just logged.
	 */
	public class ScreenReceiver extends BroadcastReceiver {
		
		Dialog dlg;
		ScreenReceiver(Dialog dlg_) {
			dlg = dlg_;
		}

        @Override
        public void onReceive(Context context, Intent intent) {
             if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            	 Log.i("ScreenReceiver", "In Method:  ACTION_SCREEN_OFF");
             } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                  Log.i("ScreenReceiver", "In Method:  ACTION_SCREEN_ON");
                  
                  RailsActivity.Instance.runOnUiThread(new Runnable(){
						public void run()
						{
							if (dlg != null) {
								dlg.dismiss();
							}
						}
					});
                  
             } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                  Log.i("ScreenReceiver", "In Method:  ACTION_USER_PRESENT");
             }
        }
   }
	
	private void actionClose()
	{
	}
	
	public static void show()
	{
		// The flag is set before the constructor is posted, so a second call made before the
		// window appears is also ignored.
		if (showed == false) {
			showed = true;
			RailsActivity.Instance.runOnUiThread(new Runnable(){
				public void run()
				{
					new MoregamesWindow();
				}
			});
		}
	}
	
	public static void tryCloseMoregamesWindow()
	{
		// The null check is repeated inside the runnable because it runs later, on the UI thread.
		if (showed == true && dialog != null)
		{
			RailsActivity.Instance.runOnUiThread(new Runnable(){
				public void run()
				{
					if (dialog != null) dialog.dismiss();
				}
			});
		}
	}
	
	protected void hideProgress()
	{
		// The progress bar stays visible until the controller reports either outcome.
		dialog.findViewById(R.id.progressBar1).setVisibility(View.GONE);
	}
	
	@Override
	public void onSuccess()
	{
		hideProgress();
	}
	
	@Override
	public void onFailure()
	{
		hideProgress();
		// The failure text appears only when nothing has loaded, so entries from an earlier
		// successful load stay visible on their own.
		if (mController.getAdapter().getCount() == 0) {
			TextView view = dialog.findViewById(R.id.textView_failload);
			if (view != null)
				view.setVisibility(View.VISIBLE);
		}
	}
}
