/*
 * Receives the result of one offer list request, success or failure.
 */
package com.garsanex.offerwall;

import java.util.ArrayList;

public interface OfferListNotifier {
    void onOfferListReceived(ArrayList<OfferObj> offers, ArrayList<TransactionObj> transactions);

    void onOfferListFailed();
}
