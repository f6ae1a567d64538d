/*
 * Builds one shared manager through prepare, which configures RequestParams and an OfferList.
 * getOfferManagerInstance returns null until a prepare call has succeeded. The static Event is
 * created during prepare only if stored events exist; otherwise sendEvent creates it on first use.
 * Helper methods send fixed event ids "0", "1", "2" and "10" with their parameters.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;

import org.json.JSONException;

public final class OfferManager {
    private Context context;
    private String secretKey;
    /**
     * Replaced on every prepare call.
     */
    private static OfferManager offerManagerInstance = null;
    private OfferList offerList = null;
    /**
     * Static, so it survives later prepare calls; once set, the check in the constructor skips
     * creating another.
     */
    private static Event events = null;

    private OfferManager(Context applicationContext, String app_ID, String secret_Key, String guID, boolean useEventTracking) throws JSONException {
            context = applicationContext;
            secretKey = secret_Key;
            offerList = new OfferList();
            RequestParams.prepare(applicationContext, app_ID, secret_Key, guID);
            if (useEventTracking) {
                SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
                String s_events = settings.getString("EventsList", "");
                
                // An Event built from the stored list schedules a send after 15 seconds, resending
                // events left from an earlier run.
                if (events == null && !s_events.equals("")) {
                    events = new Event(context, s_events);
                }
            }
    }

    public static OfferManager getOfferManagerInstance() {
        return offerManagerInstance;
    }

    public static void prepare(Context applicationContext, String app_ID, String secret_Key, boolean useEventTracking) {
        // Delegates with an empty guID.
        prepare (applicationContext,app_ID,secret_Key,"",useEventTracking);
    }

    public static void prepare(Context applicationContext, String app_ID, String secret_Key, String guID, boolean useEventTracking) {
        try {
            offerManagerInstance = new OfferManager(applicationContext, app_ID, secret_Key,guID,useEventTracking);
        } catch (JSONException e) {
            // Set explicitly because a throwing constructor never reaches the assignment, which
            // would otherwise leave the earlier instance in place.
            offerManagerInstance = null;
            e.printStackTrace();
        }
    }

    /**
     * Get offer list for current Application
     * @param offerNotifier notify about json data
     */
    public void getOfferList(OfferListNotifier offerNotifier) {
        offerList.getOfferList(offerNotifier,null,secretKey);
    }

    /**
     * Get offer list for current Application
     * @param additionalParams additional params for json query
     * @param offerNotifier notify about json data
     */
    public void getOfferList(Hashtable<String, String> additionalParams, OfferListNotifier offerNotifier) {
        offerList.getOfferList(offerNotifier,additionalParams,secretKey);
    }

    public  void sendEvent(String eventId, Hashtable<String, String> additionals) {

            // This constructor does not load the stored list, but AddEvent reads it anyway.
            if (events == null) {events = new Event(context);}
            try {
                events.AddEvent(eventId, additionals);
            } catch (JSONException e) {
                // JSON errors are logged and dropped, so the event may not be stored.
                Log.e("EVENT", "Bad params");
            }
    }

    public void sendEventLevelUp(Integer level) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Sent as a decimal string, e.g. 5 becomes "5".
        params.put("level", level.toString());
        sendEvent("0", params);
    }

    public void sendEventEffective() {
        sendEvent("10", null);
    }

    public void sendEventTutorialPassed() {
        sendEvent("1", null);
    }

    public void sendEventPayment(Double sum) {
        Hashtable<String, String> params = new Hashtable<String, String>();
        // Double.toString formats the amount, e.g. 2.5 gives "2.5" and 3.0 gives "3.0".
        params.put("summa", sum.toString());
        sendEvent("2", params);
    }



}
