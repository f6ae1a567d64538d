/*
 * Shows a translucent fullscreen dialog with a congratulations title and a reward line, closed by
 * its own button. show() posts construction to the UI thread so callers on other threads can use
 * it. Each call builds a new dialog, with no check for one already open.
 */
package com.elravo.myrailway;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class OfferCongrWindow
{
	private Dialog dialog;
	
	public OfferCongrWindow(String congratulationsTitle, String reward)
	{
		
		dialog = new Dialog( RailsActivity.Instance,
				 android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
		
		dialog.setContentView(R.layout.offer_congr_view);
		
		TextView view = dialog.findViewById(R.id.textCongr);
		// Views missing from the layout are skipped, so the dialog still opens.
		if (view != null)
			view.setText(congratulationsTitle);
		
		view = dialog.findViewById(R.id.textCongrReward);
		if (view != null)
			view.setText(reward);
		
        Button button = dialog.findViewById(R.id.offer_but_close);
        if(button != null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	dialog.cancel();
                }
            });
        }
        
        dialog.show();
	}
	
	public static void show(final String title, final String reward)
	{
		RailsActivity.Instance.runOnUiThread(new Runnable(){
			public void run()
			{
				new OfferCongrWindow(title, reward);
			}
		});
	}
}
