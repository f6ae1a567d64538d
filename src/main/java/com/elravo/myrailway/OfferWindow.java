/*
 * Passes offer-wall results to Unity and can also build a native offer dialog. show() reports new
 * transactions to Unity, then sends the first stored offer to Unity as JSON unless a native offer
 * window is flagged as showing. The native path starts in IconDownloader, which fetches the offer
 * icon and falls back to a bundled image. It then calls InvokeOfferDialog, which flags showed and
 * builds the window on the UI thread from the static offer. The dismiss listener clears showed
 * again.
 */
package com.elravo.myrailway;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garsanex.offerwall.OfferObj;
import com.garsanex.offerwall.TransactionObj;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public class OfferWindow implements MoreGamesController.MoreGamesDelegate
{
	private Dialog dialog;
	private static boolean showed = false;
	private static boolean given = false;
	/**
	 * Holds only the last reported transaction id; "0" before any report.
	 */
	private static String transactionId = "0";
	private static OfferObj offer = null;
	
	public OfferWindow(final Bitmap bm)
	{
		// Nothing is built when no offer has been stored by show() or no icon is given.
		if (offer == null || bm == null)
			return;
		
		dialog = new Dialog( RailsActivity.Instance,
				 android.R.style.Theme_Translucent_NoTitleBar_Fullscreen );
		
		dialog.setContentView(R.layout.offer_view);
		
		TextView view = dialog.findViewById(R.id.offer_title);
		if (view != null)
			view.setText(offer.windowTitle);
		
		view = dialog.findViewById(R.id.textAppName);
		if (view != null)
			view.setText(offer.name);
		
		view = dialog.findViewById(R.id.textInstall);
		if (view != null)
			view.setText(offer.terms);
		
		view = dialog.findViewById(R.id.textCost);
		if (view != null)
			view.setText("Cost: " + offer.cost);
		
		view = dialog.findViewById(R.id.textReward);
		if (view != null)
			view.setText("Reward: " + Integer.toString(offer.amount) + " gold coins");
		
		ImageView iview = dialog.findViewById(R.id.imageAppIcon);
		if (iview != null)
			iview.setImageBitmap(bm);
		
        Button button = dialog.findViewById(R.id.buttonReceive);
        if(button != null)
        {
        	button.setText(offer.buttonText);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	dialog.cancel();
                	// The dialog is cancelled first, then Unity receives the offer's app URL.
                	UnityPlayer.UnitySendMessage("SocialController", "OnOfferBtnClicked", offer.appURL);
                }
            });
        }
		
        button = dialog.findViewById(R.id.offer_but_close);
        if(button != null)
        {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	dialog.cancel();
                }
            });
        }
        
        // Both buttons cancel, which dismisses, so showed is cleared however the window closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				RailsActivity.Instance.runOnUiThread(new Runnable(){
					public void run()
					{
						showed = false;
					}
				});
			}
		});
        
        dialog.show();
	}
	
	private static void InvokeOfferDialog(final Bitmap bm) {
		// Set before the window is posted, so a show() call in between skips sending the offer to
		// Unity.
		showed = true;
		RailsActivity.Instance.runOnUiThread(new Runnable(){
			public void run()
			{
				new OfferWindow(bm);
			}
		});
	}
	
	public static void show()
	{
		for (TransactionObj tran : RailsActivity.locTrans)
		{
			if (tran != null) {
				// Only the previous id is compared, so starting from "0" the list A, A, B sends A
				// once and B once.
				if (!transactionId.equals(tran.transactionId)) {
					transactionId = tran.transactionId;
					UnityPlayer.UnitySendMessage("SocialController", "OnAddMoneyForOffer", Integer.toString(tran.money));
				}
			}
		}
		
		given = true;
		// The offer goes to Unity only when no native window is flagged and at least one offer
		// exists.
		if (showed == false && RailsActivity.locOffers.size() != 0)
		{
			// Only the first offer is used; storing it statically lets the native window read it
			// later.
			offer = RailsActivity.locOffers.get(0);
			
			// Unity builds the dialog from this JSON, each field under its own key.
			String json = String.format("{\"amount\":\"%s\",\"name\":%s,\"appUrl\":%s,\"appIcon\":%s,\"description\":%s,\"" +
            		"cost\":%d,\"maxTimesToDisplay\":%d,\"terms\":%s,\"btnText\":%s,\"title\":%s}",
            		offer.amount, JSONObject.quote(offer.name), JSONObject.quote(offer.appURL), JSONObject.quote(offer.iconURL), JSONObject.quote(offer.description),
            		offer.cost, offer.maxTimesToDisplay, JSONObject.quote(offer.terms), JSONObject.quote(offer.buttonText), JSONObject.quote(offer.windowTitle));
			
			// JSONObject.quote adds the surrounding quotes and escapes, so text fields are
			// inserted without quotes of their own. amount is quoted explicitly and becomes a JSON
			// string, while cost and maxTimesToDisplay go in as bare numbers.
			UnityPlayer.UnitySendMessage("SocialController", "OnShowOfferDialog", json);
		}
	}
	
	protected void hideProgress() {}
	
	@Override
	public void onSuccess()
	{
		hideProgress();
	}
	
	@Override
	public void onFailure()
	{
		hideProgress();
	}
	
	/**
	 * Fetches one icon and opens the native offer window with it.
	 */
	private static class IconDownloader{
		private String mIconToDownload;
		
		public IconDownloader() {}
		
		protected void onGotIcon(byte[] data)
		{
			Bitmap bm = null;
			if (data != null) {
				bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				// Bytes that cannot be decoded fall back to the bundled noicon image, the same as
				// a missing body.
				if (bm == null) {
					bm = BitmapFactory.decodeResource(RailsActivity.Instance.getResources(), R.drawable.noicon);
				}
			} else {
				bm = BitmapFactory.decodeResource(RailsActivity.Instance.getResources(), R.drawable.noicon);
			}
			
			// A null here means even the fallback image did not decode, and then no window opens.
			if (bm != null)
				InvokeOfferDialog(bm);
		}
		
		public void downloadIcons()
		{
			// Success and failure both end in onGotIcon, so a failed download still opens the
			// window with the fallback icon.
			RequestManager.instance().sendGetRequest(mIconToDownload, "",
                    15000,
                    2,
                    new RequestManager.RequestListener() {
                        @Override
                        public boolean getCancelFlag() {
                            return false;
                        }

                        @Override
                        public void onSuccess(int code, byte[] body) {
                        	onGotIcon(body);
                        }

                        @Override
                        public void onDataReceived(ByteArrayOutputStream data) {
                        }

                        @Override
                        public void onFailure() {
                        	onGotIcon(null);
                        }
                    });
		}
		
		public void go(String s)
		{
			// Each call replaces the stored URL before the download starts.
			mIconToDownload = s;
            downloadIcons();
        }
	}
}
