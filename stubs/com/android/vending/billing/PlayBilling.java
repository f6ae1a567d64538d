package com.android.vending.billing;

import android.app.Activity;

import java.util.UUID;

/**
 * Stand-in for Google Play in-app billing (a billing service, not rebuilt here). Every purchase
 * answers "not purchased"; only a test's own call to setPaidForTest makes it answer paid.
 */
public class PlayBilling {

	public interface PurchaseListener {
		void onPurchaseFinished(String sku, boolean purchased, String orderId);
	}

	private static volatile boolean paid = false;

	/** For tests only: whether the next purchases are paid. */
	public static void setPaidForTest(boolean isPaid) {
		paid = isPaid;
	}

	public void purchase(Activity activity, String sku, PurchaseListener listener) {
		boolean purchased = paid;
		listener.onPurchaseFinished(sku, purchased, purchased ? "standin." + UUID.randomUUID() : null);
	}
}
