/*
 * Wires the game's side services together when the activity is created. onCreate must run before
 * anything else here, because it fills the static Instance and tracker and the fzView and
 * fzController fields that later callbacks use. Lifecycle and result callbacks are passed on to
 * FacebookFacade's static methods, and activity results also go to fzView. Each static tracking
 * helper sends one analytics event. A purchase reports back to the Unity object "SocialController"
 * and, on success, records the payment in the Fz layer.
 */
package com.elravo.myrailway;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.android.vending.billing.PlayBilling;
import com.elravo.fzmobile.fzview.FzController;
import com.elravo.fzmobile.fzview.FzView;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.offerwall.OfferListNotifier;
import com.garsanex.offerwall.OfferManager;
import com.garsanex.offerwall.OfferObj;
import com.garsanex.offerwall.TransactionObj;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The launcher activity: hosts the Unity player and creates and joins the app's other parts (the
 * Facebook facade, analytics, the offer wall, local notifications, billing and the Fz layer).
 */
public class RailsActivity extends MyUnityPlayerActivity {
	private static final String ANALYTICS_ACCOUNT_ID = "UA-ANALYTICS-ID-PLACEHOLDER";
	private static final String OFFERS_APP_ID = "OFFERS_APP_ID_PLACEHOLDER";
	private static final String OFFERS_SECRET_KEY = "OFFERS_SECRET_KEY_PLACEHOLDER";

	/**
	 * Set to the latest activity in onCreate and not cleared in onDestroy, so it is null only
	 * before the first onCreate.
	 */
	public static RailsActivity Instance;
	/** The device language, e.g. "ru". */
	public static String locale = Locale.getDefault().getLanguage();
	public static GoogleAnalyticsTracker tracker;

	// Texts the game sets; null keeps FacebookFacade's own English texts.
	public static String screenshotSaveInfo = "The screenshot has been saved to";
	public static String fbUploadScreenshot;
	public static String fbMessageSuccess;
	public static String fbUploadSucces;
	public static String fbUploadFailed;

	public static String moreGamesTitle;
	public static String failedMoreGames;

	/**
	 * Both lists start empty and are replaced wholesale by the offer list callback; on failure
	 * they keep whatever they held before.
	 */
	public static ArrayList<OfferObj> locOffers = new ArrayList<OfferObj>();
	public static ArrayList<TransactionObj> locTrans = new ArrayList<TransactionObj>();

	public NotificationHelper notificationHelper;
	public FzView fzView;
	public FzController fzController;
	private final PlayBilling billing = new PlayBilling();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		// Read again here so the value follows the default language when the activity is created,
		// not when the class was loaded.
		locale = Locale.getDefault().getLanguage();
		moreGamesTitle = getString(R.string.moreGamesTitle);
		failedMoreGames = getString(R.string.failLoadPage);

		tracker = GoogleAnalyticsTracker.getInstance();
		// trackEvent uses this tracker, so the static tracking methods below can only be called
		// after an onCreate.
		tracker.startNewSession(ANALYTICS_ACCOUNT_ID, this);

		FacebookFacade.SetCurrentActivity(this);
		FacebookFacade.onCreate(savedInstanceState);

		// prepare comes before getOfferList so the manager has the app id and key when the list is
		// requested.
		OfferManager.prepare(getApplicationContext(), OFFERS_APP_ID, OFFERS_SECRET_KEY, true);
		OfferManager.getOfferManagerInstance().getOfferList(new OfferListNotifier() {
			@Override
			public void onOfferListReceived(ArrayList<OfferObj> offers, ArrayList<TransactionObj> transactions) {
				locOffers = offers;
				locTrans = transactions;
			}

			@Override
			public void onOfferListFailed() {
				ESLog.e("RailroadJava", "The offer list could not be loaded");
			}
		});

		notificationHelper = new NotificationHelper(this);
		// Paired with unbind in onDestroy, which runs before super.onDestroy.
		notificationHelper.bind();

		fzView = findViewById(R.id.fzView);
		// The controller is taken from the view once; onKeyDown, buyItemInApp and onActivityResult
		// all assume onCreate has set both fields.
		fzController = fzView.getController();
		fzView.getObservable().addObserver(new FzObserver() {
			@Override
			public void onEventsCountChange(int eventsCount) {
			}

			@Override
			public void onHide() {
				// isICShow follows whether the Fz layer is on screen: the tests see it turn true
				// on showFunzay and false once back closes the layer.
				isICShow = false;
			}

			@Override
			public void onShow() {
				isICShow = true;
			}

			@Override
			public void onUserReward(String title, int amount) {
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		FacebookFacade.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FacebookFacade.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		FacebookFacade.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		notificationHelper.unbind();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookFacade.ActivityCallback(requestCode, resultCode, data);
		fzView.onActivityResult(requestCode, resultCode, data);
	}

	/** The back key closes what the Fz layer shows first; otherwise it goes to the game. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The && asks onBackPressed only for the back key; a back press with nothing open in the
		// Fz layer falls through to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && fzController.onBackPressed()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void buyItemInApp(final String sku, int requestCode) {
		// The Unity messages carry the sku that was asked for, and the order id of a successful
		// purchase goes to savePayment, which later runs as a jsBridge.savePayment call in the
		// hidden page.
		billing.purchase(this, sku, new PlayBilling.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String purchasedSku, boolean purchased, String orderId) {
				if (purchased) {
					UnityPlayer.UnitySendMessage("SocialController", "OnPurchaseSucceeded", sku);
					fzController.savePayment(sku, orderId, null, null, null);
				} else {
					UnityPlayer.UnitySendMessage("SocialController", "OnPurchaseFailed", sku);
				}
			}
		});
	}

	private static void trackEvent(String category, String action, String label) {
		// The event value is always 0, and dispatch sends the queued events at once instead of
		// leaving them for later.
		tracker.trackEvent(category, action, label, 0);
		tracker.dispatch();
	}

	public static void OnFacebookPosted(int type) {
		trackEvent("social", "facebookPosted", Integer.toString(type));
	}

	public static void OnFacebookLoggedIn() {
		trackEvent("social", "facebookLoggedIn", "");
	}

	public static void OnBlogDialog() {
		trackEvent("dialog", "blogDialog", "");
	}

	public void OnFBLoggedIn(String birthday, String locale, String gender) {
		// The locale parameter shadows the static field of the same name; the label joins gender,
		// locale and birthday with slashes, in that order.
		trackEvent("social", "facebookUser", gender + "/" + locale + "/" + birthday);
	}

	public void OnFacebookScreenshotPost() {
		trackEvent("social", "facebookScreenshotPost", "");
	}
}
