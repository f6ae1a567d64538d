/*
 * Fetches the offer wall's offers and pending transactions with one signed GET and turns the JSON
 * answer into OfferObj and TransactionObj lists. The query is the shared RequestParams prefix,
 * then action=offers, then any extra parameters, and ends with an MD5 signature. The work runs on
 * a new thread, so the notifier is called on that thread, with either both lists or a failure.
 */
package com.garsanex.offerwall;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OfferList {
    private static final String URL = "http://offers.example/di.php?";

    /** Asks the server for the offers and transactions on a background thread; the notifier is called there. */
    void getOfferList(final OfferListNotifier notifier, final Hashtable<String, String> additionalParams, final String secretKey) {
        new Thread(new Runnable() {
            public void run() {
                String params = RequestParams.getURLParams() + "&action=offers";
                if (additionalParams != null) {
                    for (Map.Entry<String, String> entry : additionalParams.entrySet()) {
                        params += "&" + RequestParams.encode(entry.getKey()) + "=" + RequestParams.encode(entry.getValue());
                    }
                }
                // The signature is the hex MD5 of every parameter before it followed by the secret
                // key, so it is appended last; the order of the extra parameters is the
                // Hashtable's iteration order.
                params += "&sig=" + DigestUtils.md5Hex(params + secretKey);
                // Connect timeout 15 s, read timeout 30 s; the answer is null on any failure or
                // non-2xx status.
                String answer = URLConnect.connectToURLGet(URL, params, 15000, 30000);
                ArrayList<OfferObj> offers = new ArrayList<OfferObj>();
                ArrayList<TransactionObj> transactions = new ArrayList<TransactionObj>();
                try {
                    // A null answer becomes "", which JSONObject rejects, so a failed request ends
                    // in onOfferListFailed just like a malformed body.
                    JSONObject json = new JSONObject(answer == null ? "" : answer);
                    JSONArray list = json.optJSONArray("offers");
                    // A missing or non-array "offers" key leaves the list empty instead of failing
                    // the request.
                    for (int i = 0; list != null && i < list.length(); i++) {
                        offers.add(offer(list.getJSONObject(i)));
                    }
                    list = json.optJSONArray("transactions");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        TransactionObj transaction = new TransactionObj();
                        // Missing fields become "" or 0, while an entry that is not an object
                        // throws and fails the whole list.
                        transaction.transactionId = list.getJSONObject(i).optString("transactionId");
                        transaction.money = list.getJSONObject(i).optInt("money");
                        transactions.add(transaction);
                    }
                } catch (JSONException e) {
                    notifier.onOfferListFailed();
                    return;
                }
                notifier.onOfferListReceived(offers, transactions);
            }
        }).start();
    }

    private static OfferObj offer(JSONObject json) {
        OfferObj offer = new OfferObj();
        offer.windowTitle = json.optString("windowTitle");
        offer.name = json.optString("name");
        offer.terms = json.optString("terms");
        offer.cost = json.optInt("cost");
        offer.amount = json.optInt("amount");
        offer.buttonText = json.optString("buttonText");
        offer.appURL = json.optString("appURL");
        offer.iconURL = json.optString("iconURL");
        offer.description = json.optString("description");
        offer.maxTimesToDisplay = json.optInt("maxTimesToDisplay");
        return offer;
    }
}
