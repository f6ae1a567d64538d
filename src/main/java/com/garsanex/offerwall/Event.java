/*
 * Queues analytics events as a JSON array kept in the "OfferWallEvents" preferences under
 * "EventsList", and uploads the whole array on a background thread. AddEvent reloads the stored
 * list, appends one object, writes the list back and then starts a send. Each constructor also
 * starts a Timer that sends once after 15 seconds. A reply containing "hash" clears the stored
 * preferences, so acknowledged events are not sent again. The events array is static, so every
 * instance and its timer work on the same list.
 */
package com.garsanex.offerwall;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Event {

    final private Context context;
    /**
     * Static, so whichever constructor or AddEvent call last assigned it decides what any
     * instance's timer sends.
     */
    private static JSONArray events = new JSONArray();
    /**
     * Rebuilt from scratch by each send thread, so it holds no state between sends.
     */
    private static String eventURLParams;

    private Timer timer = null;

    public Event(Context applicationContext) {
        context = applicationContext;

        if (timer == null) {
            timer = new Timer();
            // First run comes 15000 ms after construction with a 600000 ms period, but the task
            // cancels itself after that first run.
            timer.schedule(new SendEventTimerTask(), 15000, 600000);
        }

    }

    public Event(Context applicationContext, String eventJSONString) throws JSONException {
        // The saved list is parsed first, so malformed JSON throws before the timer is created.
        events = new JSONArray(eventJSONString);
        context = applicationContext;

        if (timer == null) {
            timer = new Timer();
            timer.schedule(new SendEventTimerTask(), 15000, 600000);
        }

    }

    private class SendEventTimerTask extends TimerTask {

        public void run() {

            try {
                sendEvents(events);
            } catch (JSONException e) {

            }
            // TimerTask.cancel stops further runs of this task, so each timer sends exactly once.
            cancel();
        }
    }

    /**
     * Returns at once; the upload runs on a new thread, and its failures are only logged, never
     * reported to the caller.
     */
    private void sendEvents(final JSONArray ev) throws JSONException {



        if (ev!= null && !ev.equals("")) {

            Thread t = new Thread(new Runnable() {
                public void run() {

                    final String url = "http://offers.example/di.php?";

                    try {
                        eventURLParams = RequestParams.getURLParams();
                        // The items parameter carries the URL-encoded JSON of the whole array, not
                        // just the newest event.
                        eventURLParams+="&action=events&items="+RequestParams.encode(ev.toString());
                        Log.i("OFFER", "URLParams: " + eventURLParams);
                        String responseConnect = URLConnect.connectToURLGet(url, eventURLParams, 15000, 30000);
                        // Only a response containing "hash" counts as accepted; clear() removes
                        // every key in the preferences file, not only EventsList.
                        if (responseConnect != null && responseConnect.contains("hash")) {
                            SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
                            SharedPreferences.Editor modeditor = settings.edit();
                            modeditor.clear();
                            modeditor.commit();
                        }
                    } catch (Exception e) {
                        Log.e("OFFEREvents", "Sending events failed");
                    }

                }

            });
            t.start();
        }

    }

    /**
     * Example: with "[{"eventId":"1"}]" stored, AddEvent("2", {level=5}) stores and sends
     * [{"eventId":"1"},{"eventId":"2","level":"5"}].
     */
    public void AddEvent(String eventId, Hashtable<String, String> additionals) throws JSONException {
        String s_events;
        
        JSONObject newEvent = new JSONObject();
        SharedPreferences settings = context.getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
        s_events = settings.getString("EventsList", "");
        // An empty string is the default when nothing has been stored yet.
        if (s_events.equals("")) {
            events = new JSONArray();
        } else {
            events = new JSONArray(s_events);
        }
        newEvent.put("eventId", eventId);
        if (additionals != null) {
            Set<Map.Entry<String, String>> entries = additionals.entrySet();
            Iterator<Map.Entry<String, String>> iter = entries.iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                // put replaces an existing key, so an extra named "eventId" overrides the id set
                // above.
                newEvent.put(entry.getKey(), entry.getValue());
            }
        }

        events.put(newEvent);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("EventsList", events.toString());
        // The list is saved before the send, so a failed upload leaves the event stored for a
        // later attempt.
        editor.commit();

        try {
            sendEvents(events);
        } catch (JSONException e) {

        }
    }


}
