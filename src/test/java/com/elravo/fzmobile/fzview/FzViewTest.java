/*
 * Drives the Fz layer through a real RailsActivity launch under Robolectric, pointed at a
 * StandInServer whose host is written into the app's properties before each launch. Tests launch
 * through launch(), which also records every observer callback in heard. They then poll with
 * waitFor for asynchronous effects, such as the base URL last loaded into a web view or the
 * JavaScript last evaluated, both read from Robolectric shadows. tearDown shuts the controller
 * down and detaches the view, then stops the server.
 */
package com.elravo.fzmobile.fzview;

import static com.elravo.myrailway.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.vending.billing.PlayBilling;
import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.helpers.IoHelper;
import com.elravo.fzmobile.http.HttpManager;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.webview.JSWebView;
import com.elravo.myrailway.RailsActivity;
import com.elravo.myrailway.TestSupport;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** The Fz layer started through RailsActivity, against the stand-in Fz server. */
@RunWith(RobolectricTestRunner.class)
public class FzViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<String>();
    private StandInServer server;
    private String host;
    private RailsActivity activity;
    private FzView fzView;
    private FzController fz;
    private Handler logHandler;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        host = server.fzHost();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Stored before any launch so the Fz layer that RailsActivity creates talks to this test's
        // server.
        IoHelper.setProperty(app, Constants.KEY_HOST, host);
    }

    @After
    public void tearDown() {
        // Turns off the paid switch that bridgeCallsRunInTheHiddenPageOnceItHasLoaded sets, so
        // later tests do not see purchases succeed.
        PlayBilling.setPaidForTest(false);
        if (logHandler != null) {
            // serviceLog adds the handler to a shared static logger; removing it keeps one test's
            // messages out of another's list.
            Logger.getLogger(FzService.class.getName()).removeHandler(logHandler);
        }
        // fzView stays null when a test failed before launching, and then there is nothing to shut
        // down.
        if (fzView != null) {
            fz.shutdown();
            ((ViewGroup) fzView.getParent()).removeView(fzView);
        }
        server.stop();
    }

    private void launch() {
        activity = TestSupport.launch();
        fzView = activity.fzView;
        fz = activity.fzController;
        // Added after RailsActivity's own observer, so heard holds every callback from launch
        // onwards, in the order they came.
        fzView.getObservable().addObserver(new FzObserver() {
            public void onEventsCountChange(int eventsCount) {
                heard.add("count " + eventsCount);
            }

            public void onHide() {
                heard.add("hide");
            }

            public void onShow() {
                heard.add("show");
            }

            public void onUserReward(String title, int amount) {
                heard.add("reward " + title + " " + amount);
            }
        });
    }

    private interface Check {
        boolean get() throws Exception;
    }

    /**
     * Turns any exception into false so a waitFor condition can be polled while the state it reads
     * is not ready yet.
     */
    private static boolean is(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    private void waitLoggedIn() {
        // Any exception from isLoggedIn counts as not logged in yet, and polling goes on.
        waitFor("login", () -> is(() -> fzView.getFzService().isLoggedIn()));
    }

    private JSWebView hidden() {
        return fzView.getControllerHidden().getWebView();
    }

    private void launchAndLoadHiddenPage() {
        launch();
        // The hidden page counts as loaded once its last base URL is host + "scripts".
        waitFor("hidden page", () -> (host + "scripts").equals(loaded(hidden())));
    }

    private static String loaded(JSWebView view) {
        // Null when nothing has been loaded with a base URL yet; tests use this to assert that a
        // page was not loaded.
        return shadowOf(view).getLastLoadDataWithBaseURL() == null ? null : shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
    }

    private static String lastJs(JSWebView view) {
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private static String command(String method, String params) {
        // Builds the JSON a page sends, e.g. command("showEvent", "[\"/a\",\"cb\"]") gives
        // {"method":"showEvent","params":["/a","cb"]}; params must already be valid JSON.
        return "{\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    private boolean back() {
        // Goes through RailsActivity.onKeyDown, so the tests also cover how the activity hands
        // back presses to the controller.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private List<String> serviceLog() {
        List<String> messages = new ArrayList<String>();
        // Kept in logHandler so tearDown can detach it after the test.
        logHandler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger.getLogger(FzService.class.getName()).addHandler(logHandler);
        return messages;
    }

    @Test
    public void serviceLogsInSavesItsCookieAndRunsTheQueuedWork() throws Exception {
        // Once the hidden page has loaded, the login cookie is saved under KEY_XLD_COOKIE; after
        // shutdown, the after-login executor rejects new work.
        launchAndLoadHiddenPage();

        List<Cookie> saved = IoHelper.loadObject(app, Constants.KEY_XLD_COOKIE);
        assertEquals(StandInServer.SESSION_COOKIE, saved.get(0).getName());
        fz.setSupportId("player-7");
        assertEquals("player-7", IoHelper.getProperty(app, FzController.SUPPORT_ID_KEY, null));
        fz.shutdown();
        assertThrows(RejectedExecutionException.class, () -> fz.submitToAfterLoginExecutor(() -> { }));
    }

    @Test
    public void refusedFirstLoginIsRetriedWhenTheGameOpensThePages() throws Exception {
        // The first login gets a 401, which is logged; logins are then let through to check that
        // opening the pages retries it.
        server.setRefuseLogin(true);
        List<String> log = serviceLog();
        launch();
        waitFor("refused login", () -> log.contains("Fz login refused: 401"));
        server.setRefuseLogin(false);

        fz.showFunzay(Constants.Location.PAGE_GAMES);
        // The main page can't load without a login, so the layer hides itself and the hidden page
        // stays unloaded.
        waitFor("main page refused", () -> heard.contains("hide"));
        assertNull(loaded(hidden()));
        // Delivering the started services lets the login run again; only then does the hidden page
        // load and bridge calls reach it.
        TestSupport.deliverStartedServices();
        waitFor("hidden page", () -> (host + "scripts").equals(loaded(hidden())));
        fz.setPlayerLevel(7);
        waitFor("setPlayerLevel", () -> "jsBridge.setPlayerLevel(7);".equals(lastJs(hidden())));
    }

    @Test
    public void savedCookiesAreLoadedAtStart() {
        BasicClientCookie cookie = new BasicClientCookie(StandInServer.SESSION_COOKIE, "saved");
        cookie.setDomain("127.0.0.1");
        IoHelper.saveObject(app, Constants.KEY_XLD_COOKIE, new ArrayList<Cookie>(List.of(cookie)));
        // Refused logins keep a new session cookie from replacing the saved one, so the value read
        // can only come from the saved list.
        server.setRefuseLogin(true);
        launch();

        assertEquals("saved", HttpManager.getInstance().getCookieStore().getCookies().get(0).getValue());
    }

    @Test
    public void showFunzayLoadsShowsWhenReadyAndBackClosesIt() throws Exception {
        launch();
        waitLoggedIn();
        // Pushes are allowed here, so the later showEvent answers reflect only the lock that the
        // open main page adds.
        fz.setPushesAllowed(true);

        fz.showFunzay(Constants.Location.PAGE_GAMES);
        View loading = fzView.getControllerLoading().getWrapper();
        assertEquals(View.VISIBLE, loading.getVisibility());
        assertTrue(activity.isICShow);
        // The expected URL carries the measured frame size and screen density as query parameters,
        // comeFrom=game, and the PAGE_GAMES route #/games as the fragment.
        String url = host + "?frameWidth=" + fzView.getWidthMeasured() + "&frameHeight=" + fzView.getHeightMeasured()
                + "&density=" + app.getResources().getDisplayMetrics().densityDpi + "&comeFrom=game#/games";
        waitFor("main page", () -> url.equals(loaded(fzView.getWebViewMain())));
        fzView.getControllerHidden().command(command("showEvent", "[\"/events/push/1\",\"cb\"]"));
        assertEquals("events locked", ";cb(122);", lastJs(hidden()));

        // Simulates the page's ready message: the loading wrapper goes from VISIBLE to GONE and
        // the main web view becomes visible.
        fzView.getControllerMain().onJsMessage("main_view_ready");
        waitFor("ready", () -> fzView.getWebViewMain().getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, loading.getVisibility());

        assertTrue(back());
        assertEquals(View.INVISIBLE, fzView.getWebViewMain().getVisibility());
        assertFalse(activity.isICShow);
        assertEquals(List.of("show", "hide"), heard);
        fzView.getControllerHidden().command(command("showEvent", "[\"/events/push/1\",\"cb\"]"));
        assertEquals("events unlocked", ";cb(200);", lastJs(hidden()));
        // With nothing left open, back is no longer consumed.
        assertFalse(fz.onBackPressed());
    }

    @Test
    public void backWhileLoadingCancelsAndClosesOnceThePageArrives() throws Exception {
        launch();
        waitLoggedIn();
        fz.showFunzay(Constants.Location.PAGE_GAMES);

        // Back during loading hides the loading wrapper at once, but hide is only heard after the
        // page has arrived.
        assertTrue(back());
        assertEquals(View.GONE, fzView.getControllerLoading().getWrapper().getVisibility());
        waitFor("closed", () -> heard.contains("hide"));
        assertEquals(View.INVISIBLE, fzView.getWebViewMain().getVisibility());
        assertFalse(activity.isICShow);
    }

    @Test
    public void refusedMainPageShowsTheErrorClosesAndLogsInAgain() throws Exception {
        launchAndLoadHiddenPage();
        // With the cookies cleared the server refuses the main page, so the layer shows an error
        // toast, closes, and logs in again once services are delivered.
        HttpManager.getInstance().getCookieStore().clear();

        fz.showFunzay(Constants.Location.PAGE_GAMES);
        waitFor("closed", () -> heard.contains("hide"));
        assertEquals("Error while loading", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, fzView.getControllerLoading().getWrapper().getVisibility());
        TestSupport.deliverStartedServices();
        waitFor("login again", () -> !HttpManager.getInstance().getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void bridgeCallsRunInTheHiddenPageOnceItHasLoaded() {
        launch();
        PlayBilling.setPaidForTest(true);
        // Billing succeeds at once here, but nothing reaches the hidden page until it loads; the
        // call then carries the sku, the order id and three nulls.
        activity.buyItemInApp("gems", 1);
        assertNull(lastJs(hidden()));

        waitFor("savePayment", () -> String.valueOf(lastJs(hidden()))
                .matches("jsBridge\\.savePayment\\('gems','standin\\.[-0-9a-f]+',null,null,null\\);"));
        fz.setPlayerLevel(1500);
        waitFor("setPlayerLevel", () -> "jsBridge.setPlayerLevel(1500);".equals(lastJs(hidden())));
        fz.updatePushToken("token-1");
        waitFor("updatePushToken", () -> "jsBridge.updatePushToken('token-1');".equals(lastJs(hidden())));
    }

    @Test
    public void hiddenPageShowsEventsOnceAllowedOneAtATime() {
        launchAndLoadHiddenPage();
        HiddenFzViewController page = fzView.getControllerHidden();
        EventViewController events = fzView.getControllerEvent();
        page.command(command("showEvent", "[\"/events/push/1\",\"cb\"]"));
        // Answers seen in this test: 122 while pushes are not allowed, 200 when the event is
        // shown, 121 while another event is on screen.
        assertEquals(";cb(122);", lastJs(hidden()));

        fz.setPushesAllowed(true);
        page.command(command("showEvent", "[\"/events/push/1\",\"cb\"]"));
        assertEquals(";cb(200);", lastJs(hidden()));
        waitFor("event page", () -> (host + "events/push/1").equals(loaded(fzView.getWebViewEvent())));
        events.showEvent();
        assertEquals(View.VISIBLE, fzView.getWebViewEvent().getVisibility());
        page.command(command("showEvent", "[\"/events/push/2\",\"cb\"]"));
        assertEquals(";cb(121);", lastJs(hidden()));

        // A third event is queued while the first is visible; back hides the visible one, and the
        // queued one loads next.
        events.showEventImpl(host + "events/push/3");
        assertTrue(back());
        assertEquals(View.INVISIBLE, fzView.getWebViewEvent().getVisibility());
        waitFor("queued event", () -> (host + "events/push/3").equals(loaded(fzView.getWebViewEvent())));
    }

    @Test
    public void notificationsSlideInAndOutOnceAllowedWelcomeFirst() {
        launchAndLoadHiddenPage();
        JSWebView view = fzView.getControllerNotification().getWebView();
        assertNull(loaded(view));

        fz.setNotificationsAllowed(true);
        // hiddenTop is the margin before sliding; "slid in" passes once the margin exceeds half of
        // it, and the view then hides by itself.
        int hiddenTop = ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin;
        waitFor("welcome", () -> (host + "notifications/welcome").equals(loaded(view)) && view.getVisibility() == View.VISIBLE);
        waitFor("slid in", () -> ((FrameLayout.LayoutParams) view.getLayoutParams()).topMargin > hiddenTop / 2);
        waitFor("slid out", () -> view.getVisibility() == View.INVISIBLE);

        fzView.getControllerHidden().queueNotification("/notifications/friend");
        waitFor("queued", () -> (host + "notifications/friend").equals(loaded(view)));
    }

    @Test
    public void pagesCallTheJavaScriptInterface() throws Exception {
        launchAndLoadHiddenPage();
        HiddenFzViewController page = fzView.getControllerHidden();
        MainFzViewController main = fzView.getControllerMain();

        // A value stored through the main page is read back through the hidden page, with the
        // apostrophe escaped in the callback's JavaScript string.
        main.persistentStorageSet("note", "it's");
        assertEquals("it's", IoHelper.getProperty(app, "note", null));
        page.command(command("persistentStorageGet", "[\"note\",\"cb\"]"));
        assertEquals(";cb('it\\'s');", lastJs(hidden()));
        fzView.getControllerEvent().command(command("executeJSInInvisibleWebView", "[\"a();\"]"));
        assertEquals("a();", lastJs(hidden()));

        // setResource reaches observers as onUserReward, after the events count change.
        page.onEventsCountChange(3);
        page.setResource("gold", 5);
        assertEquals(3, fz.getNumberOfEvents());
        assertEquals(List.of("count 3", "reward gold 5"), heard);

        main.openURL("http://example.org/news");
        assertEquals("http://example.org/news", shadowOf(app).getNextStartedActivity().getDataString());
        // runApp with this app's own package name starts RailsActivity.
        main.runApp(app.getPackageName());
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertEquals(RailsActivity.class.getName(), launched.getComponent().getClassName());

        page.showFunzay("/profile");
        waitFor("profile", () -> String.valueOf(loaded(fzView.getWebViewMain())).endsWith("#/profile"));
        page.showFunzay("/games", "<html>wait</html>");
        waitFor("games", () -> String.valueOf(loaded(fzView.getWebViewMain())).endsWith("#/games"));
        page.command(command("executeJSInMainWebView", "[\"b();\"]"));
        assertEquals("b();", lastJs(fzView.getWebViewMain()));
    }

    @Test
    public void fbconnectAnswersTheTokenToThePageCallback() throws Exception {
        launch();
        waitLoggedIn();
        fz.showFunzay(Constants.Location.PAGE_GAMES);
        waitFor("main page", () -> loaded(fzView.getWebViewMain()) != null);

        // fbconnect answers in the main web view by passing the callback name and a 36-character
        // token.
        fzView.getControllerMain().command(command("fbconnect", "[\"fz.onConnect\",[\"email\"]]"));
        assertTrue(lastJs(fzView.getWebViewMain()).matches("(?s).*\\(\"fz\\.onConnect\",\"[-0-9a-f]{36}\"\\);"));
    }
}
