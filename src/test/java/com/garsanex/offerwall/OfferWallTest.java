/*
 * Checks the offer wall: the offer and transaction lists RailsActivity loads from a local
 * StandInServer at launch, OfferWindow paying transactions to the game and showing the first
 * offer, the congratulation dialog, and OfferManager's events. setUp clears statics an earlier
 * test could have filled, points the KEY_HOST setting at the server, launches the app and waits
 * until both transactions are loaded. Events stay in the OfferWallEvents preferences under
 * EventsList until sent, so an empty stored string means all were sent. The server's events() list
 * holds the bodies it received.
 */
package com.garsanex.offerwall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.myrailway.OfferCongrWindow;
import com.elravo.myrailway.OfferWindow;
import com.elravo.myrailway.R;
import com.elravo.myrailway.RailsActivity;
import com.elravo.myrailway.TestSupport;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        // Statics outlive a test: an Event of an earlier test would keep that test's context.
        Field events = OfferManager.class.getDeclaredField("events");
        events.setAccessible(true);
        events.set(null, null);
        // Fresh lists, so the wait below counts only what this launch loads.
        RailsActivity.locOffers = new ArrayList<OfferObj>();
        RailsActivity.locTrans = new ArrayList<TransactionObj>();
        server = StandInServer.start();
        server.pointAtMe();
        IoHelper.setProperty(RuntimeEnvironment.getApplication(), Constants.KEY_HOST, server.fzHost());
        TestSupport.launch();
        // The server's feed has two transactions; the offers are in place by then too, since
        // offerListArrives reads them without waiting.
        TestSupport.waitFor("the offer list", () -> RailsActivity.locTrans.size() == 2);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void offerListArrives() {
        OfferObj offer = RailsActivity.locOffers.get(0);
        assertEquals(2, RailsActivity.locOffers.size());
        assertEquals("Puzzle Park", offer.name);
        assertEquals(150, offer.amount);
        assertEquals(3, offer.maxTimesToDisplay);
        assertEquals("tr-1002", RailsActivity.locTrans.get(1).transactionId);
        assertEquals(400, RailsActivity.locTrans.get(1).money);
    }

    @Test
    public void showSendsMoneyAndTheFirstOffer() throws Exception {
        // show pays each loaded transaction to the game as OnAddMoneyForOffer with its money, here
        // 150 and 400, and sends the first offer as JSON.
        OfferWindow.show();
        assertTrue(TestSupport.unityMessages().contains("SocialController.OnAddMoneyForOffer(150)"));
        assertTrue(TestSupport.unityMessages().contains("SocialController.OnAddMoneyForOffer(400)"));
        String prefix = "SocialController.OnShowOfferDialog(";
        String message = TestSupport.unityMessages().stream().filter(m -> m.startsWith(prefix)).findFirst().get();
        // Strips the prefix and the closing parenthesis before parsing; the amount matches the
        // first offer's 150.
        JSONObject json = new JSONObject(message.substring(prefix.length(), message.length() - 1));
        assertEquals(150, json.getInt("amount"));
        assertEquals(0, json.getInt("cost"));
        assertEquals("Free gold", json.getString("title"));
        assertEquals("Get it", json.getString("btnText"));
        assertEquals("market://details?id=com.example.puzzlepark", json.getString("appUrl"));
    }

    @Test
    public void repeatedTransactionIdIsPaidOnce() {
        RailsActivity.locTrans = new ArrayList<TransactionObj>();
        // Ids dup-a, dup-a and dup-b; each amount must reach the game exactly once, so the
        // repeated dup-a is not paid again.
        for (String id : new String[] {"dup-a", "dup-a", "dup-b"}) {
            TransactionObj transaction = new TransactionObj();
            transaction.transactionId = id;
            transaction.money = id.equals("dup-a") ? 7 : 9;
            RailsActivity.locTrans.add(transaction);
        }
        OfferWindow.show();
        assertEquals(1, Collections.frequency(TestSupport.unityMessages(), "SocialController.OnAddMoneyForOffer(7)"));
        assertEquals(1, Collections.frequency(TestSupport.unityMessages(), "SocialController.OnAddMoneyForOffer(9)"));
    }

    @Test
    public void congratulationDialogShowsAndCloses() {
        OfferCongrWindow.show("Well done", "+150 gold");
        // The dialog is shown through the main looper, so it is idled before reading the views and
        // again after the close click.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Well done", ((TextView) dialog.findViewById(R.id.textCongr)).getText().toString());
        assertEquals("+150 gold", ((TextView) dialog.findViewById(R.id.textCongrReward)).getText().toString());
        dialog.findViewById(R.id.offer_but_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void eventsAreSentAndClearedOnHash() {
        Hashtable<String, String> place = new Hashtable<String, String>();
        // A value with spaces and an ampersand must arrive intact in the JSON the server received.
        place.put("place", "main menu & shop");
        OfferManager manager = OfferManager.getOfferManagerInstance();
        manager.sendEvent("shop", place);
        manager.sendEventLevelUp(7);
        manager.sendEventEffective();
        manager.sendEventTutorialPassed();
        manager.sendEventPayment(1.99);
        // Waits until storage is empty and the server has every field; values arrive as JSON
        // strings, e.g. the payment as "1.99".
        TestSupport.waitFor("all events sent", () -> stored().isEmpty() && received("\"place\":\"main menu & shop\"",
                "\"level\":\"7\"", "\"eventId\":\"10\"", "\"eventId\":\"1\"", "\"summa\":\"1.99\""));
    }

    @Test
    public void eventsStayStoredWhileTheServerIsDown() throws Exception {
        int port = server.port();
        server.stop();
        // The port is freed and plain HTTP goes through a proxy on it, so the send fails; a
        // URLConnect log entry marks the failure.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        OfferManager.getOfferManagerInstance().sendEvent("offline", null);
        TestSupport.waitFor("the send to fail", () -> !ShadowLog.getLogsForTag("URLConnect").isEmpty());
        assertTrue(stored().contains("offline"));

        // A new server takes the next send, and the stored event goes with it: one received body
        // must hold both event names.
        server = StandInServer.start();
        server.pointAtMe();
        OfferManager.getOfferManagerInstance().sendEvent("online", null);
        TestSupport.waitFor("both events sent", () -> stored().isEmpty()
                && server.events().stream().anyMatch(e -> e.contains("\"offline\"") && e.contains("\"online\"")));
    }

    /**
     * An empty string when nothing is stored, which the tests read as all sent.
     */
    private static String stored() {
        SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("OfferWallEvents", Context.MODE_PRIVATE);
        return settings.getString("EventsList", "");
    }

    /**
     * Searches every received body joined by newlines, so each part may come from a different
     * event.
     */
    private boolean received(String... parts) {
        String all = String.join("\n", server.events());
        for (String part : parts) {
            if (!all.contains(part)) {
                return false;
            }
        }
        return true;
    }
}
