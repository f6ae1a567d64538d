/*
 * Exercises the static FacebookFacade calls that game scripts make, under Robolectric, and checks
 * three outputs. The first is the messages the game receives, read back from the Unity log tag
 * through TestSupport. The second is toasts, and the third is items stored in the Facebook graph,
 * read with synchronous GET requests. Facade state and Request's offline switch are static, so
 * each test begins logged out, the switch is reset afterwards, and most tests call login first.
 * Checks usually follow an idle of the main looper so posted work has run; checks made without one
 * rely on the call finishing before it returns. Native graphics mode lets the screenshot tests
 * decode real PNGs and compare pixels.
 */
package com.elravo.myrailway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.elravo.fzmobile.facebook.FacebookCallback;
import com.elravo.fzmobile.facebook.FacebookProvider3;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The Facebook jobs as the game uses them, against the Facebook stand-in's graph (stubs/com/facebook/graph.json). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookFacadeTest {
	/**
	 * Toast text expected after a successful post; the feed, friend-request and Open Graph paths
	 * all show this same text.
	 */
	private static final String POSTED = "Facebook message has been posted successfully";

	/**
	 * Gives the screenshot tests a fresh directory that JUnit deletes after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private RailsActivity activity;

	/**
	 * Request's offline switch is static, so a test that turns it on must not leave later tests'
	 * requests failing.
	 */
	@After
	public void backOnline() {
		Request.setOfflineForTest(false);
	}

	@Before
	public void startLoggedOut() {
		// launch recreates the services and a new RailsActivity, kept for its resources in the
		// framed-screenshot test.
		activity = TestSupport.launch();
		// The facade's state is static and outlives a test: each test starts logged out.
		FacebookFacade.OnLogoutButtonClicked();
	}

	/**
	 * Logs in, then runs whatever the login posted to the main thread, such as the current-user
	 * load, before the test goes on.
	 */
	private static void login() {
		FacebookFacade.OnLoginButtonClicked();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects, in order, the arguments of SocialController.<method>(…) messages the game
	 * received. The cut skips the 17 characters of "SocialController." plus the method name and
	 * "(", hence method.length() + 18, and drops the closing parenthesis:
	 * "SocialController.OnPostMade(str)" gives "str". The "(" in the prefix keeps OnPostMade from
	 * matching a longer method name.
	 */
	private static List<String> messages(String method) {
		List<String> found = new ArrayList<>();
		for (String message : TestSupport.unityMessages()) {
			if (message.startsWith("SocialController." + method + "(")) {
				found.add(message.substring(method.length() + 18, message.length() - 1));
			}
		}
		return found;
	}

	/**
	 * Newest entry; an empty list throws IndexOutOfBoundsException, which fails the test.
	 */
	private static String last(List<String> list) {
		return list.get(list.size() - 1);
	}

	/** The last item stored at a path of the stand-in's graph. */
	private static JSONObject lastItem(String path) throws Exception {
		// Runs a blocking GET with the active session, so a session must be open; the last element
		// of the response's data array is taken as the newest item.
		JSONArray data = Request.executeAndWait(new Request(Session.getActiveSession(), path, null, HttpMethod.GET, null))
				.getGraphObject().getInnerJSONObject().getJSONArray("data");
		return data.getJSONObject(data.length() - 1);
	}

	/**
	 * An ARGB buffer of one color; count must match width times height in the calls below, e.g. 8
	 * for 4 by 2.
	 */
	private static int[] pixels(int color, int count) {
		int[] pixels = new int[count];
		Arrays.fill(pixels, color);
		return pixels;
	}

	@Test
	public void loginTellsTheGameAndLoadsTheCurrentUser() {
		// Kept to detect, by reference, when the asynchronous user load replaces the current user.
		FacebookUser before = FacebookFacade.GetCurrentUserObj();
		FacebookFacade.OnLoginButtonClicked();

		// Checked without an idle, so the session opens within OnLoginButtonClicked itself; only
		// the user load needs the looper.
		assertTrue(FacebookFacade.isSessionValid());
		assertTrue(messages("OnFacebookLoggedIn").contains("str"));
		TestSupport.waitFor("the current user", () -> FacebookFacade.GetCurrentUserObj() != before);
		FacebookUser user = FacebookFacade.GetCurrentUserObj();
		assertEquals("100001", user.id);
		assertEquals("Anna Lindqvist", user.name);
		assertEquals("female", user.gender);

		// A failed request for the current user keeps the one known.
		Request.setOfflineForTest(true);
		FacebookFacade.CurrentUserRequest();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(user, FacebookFacade.GetCurrentUserObj());
	}

	@Test
	public void cachedTokenOpensTheSessionOnTheNextStart() {
		login();
		Session first = Session.getActiveSession();
		Session.setActiveSession(null);

		TestSupport.launch();

		// Clearing the active session mimics a fresh start; the relaunch must open a different
		// Session object from the token cached by the first login.
		assertNotSame(first, Session.getActiveSession());
		assertTrue(FacebookFacade.isSessionValid());
	}

	@Test
	public void loginWithMessageLogsInFirstAndPostsOnceLoggedIn() throws Exception {
		// With no session the call logs in and then posts, both before returning. The description
		// joins the message and the fourth argument with a space: "Hi" and "all" give "Hi all".
		FacebookFacade.OnLoginButtonClickedWithMessage("Hi", "Depot", null, "all", null, null);

		assertTrue(FacebookFacade.isSessionValid());
		assertEquals(List.of("str"), messages("OnPostMade"));
		assertEquals("Hi all", lastItem("me/feed").getString("description"));
	}

	@Test
	public void logoutClosesTheSessionAndDropsTheToken() {
		login();

		FacebookFacade.OnLogoutButtonClicked();

		assertTrue(Session.getActiveSession().isClosed());
		Session.setActiveSession(null);
		// The relaunch finds nothing to restore, so logout dropped the cached token that
		// cachedTokenOpensTheSessionOnTheNextStart relies on.
		TestSupport.launch();
		assertFalse(FacebookFacade.isSessionValid());
	}

	@Test
	public void postToOwnFeedAsksForPublishPermissionsFirst() throws Exception {
		login();

		// The first post only asks for publish_actions, which the session then holds, and posts
		// nothing.
		FacebookFacade.PostCustomMessage("Hi", "Depot", "http://game.example/", "Come", null, null, 3);
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertTrue(messages("OnPostMade").isEmpty());

		// The repeat finds the permission and posts: the description is "Hi Come", and the second
		// argument becomes the item's name.
		FacebookFacade.PostCustomMessage("Hi", "Depot", "http://game.example/", "Come", null, null, 3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("str"), messages("OnPostMade"));
		assertEquals(POSTED, ShadowToast.getTextOfLatestToast());
		JSONObject post = lastItem("me/feed");
		assertEquals("Hi Come", post.getString("description"));
		assertEquals("Depot", post.getString("name"));
	}

	@Test
	public void friendsGoToTheGameAndFillTheFriendList() {
		login();

		// No idle follows, so the names and ids, each joined by ';' in the same order, reach the
		// game before the call returns; the kept list has that order too.
		FacebookFacade.OnFetchFriendsList();

		assertEquals("Ben Okafor;Chen Wei;Dora Petrova", last(messages("OnFriendsNamesDownloaded")));
		assertEquals("100002;100003;100004", last(messages("OnFriendsDownloaded")));
		List<FacebookUser> friends = FacebookFacade.GetFacebookFriends();
		assertEquals(3, friends.size());
		assertEquals("100003", friends.get(1).id);
		assertEquals("Chen Wei", friends.get(1).name);

		// A failed request keeps the friends known and tells the game nothing new.
		Request.setOfflineForTest(true);
		FacebookFacade.OnFetchFriendsList();
		assertEquals(1, messages("OnFriendsDownloaded").size());
		assertEquals(3, FacebookFacade.GetFacebookFriends().size());
	}

	@Test
	public void friendPostsOpenTheRequestDialogForThatFriend() throws Exception {
		login();

		// The dialog path stores the request with the message alone; the fifth argument is not
		// appended.
		FacebookFacade.PostCustomMessageToFriend("100003", "Ride along", "Depot", null, "now", null, null);
		JSONObject request = lastItem("me/apprequests");
		assertEquals("100003", request.getString("to"));
		assertEquals("Ride along", request.getString("message"));
		assertEquals(List.of("str"), messages("OnPostMade"));
		assertEquals(POSTED, ShadowToast.getTextOfLatestToast());

		// The background path appends the fifth argument after a space, so "Join" and "me" give
		// "Join me"; its result needs the looper idled.
		FacebookFacade.PostCustomMessageInBackgroundToFriend("100004", "Join", null, null, "me", null, null);
		shadowOf(Looper.getMainLooper()).idle();
		request = lastItem("me/apprequests");
		assertEquals("100004", request.getString("to"));
		assertEquals("Join me", request.getString("message"));
	}

	@Test
	public void postToRandomFriendFetchesTheFriendsFirstWhenNoneAreKnown() throws Exception {
		login();
		// Emptying the known list forces the post to fetch friends first, seen as exactly one
		// OnFriendsDownloaded.
		FacebookFacade.GetFacebookFriends().clear();

		FacebookFacade.PostCustomMessageToRandomFriend("Hi", "Depot", null, null, null, null);

		assertEquals(1, messages("OnFriendsDownloaded").size());
		assertEquals(List.of("str"), messages("OnPostMade"));
		// The chosen friend is read from the request log: the regex keeps the digits between "/"
		// and "/feed", so "Facebook call: /100003/feed params …" gives "100003". A line of another
		// shape comes back whole, and the feed lookup then fails.
		String friend = last(messages("OnLogFacebookRequest")).replaceAll("Facebook call: /(\\d+)/feed params .*", "$1");
		// With a null fourth argument the description is the bare message; the friend must be one
		// of the three known ids.
		assertEquals("Hi", lastItem(friend + "/feed").getString("description"));
		assertTrue(List.of("100002", "100003", "100004").contains(friend));
	}

	@Test
	public void begFriendsRequestGivesItsIdToTheGame() throws Exception {
		login();

		FacebookFacade.PostNotification("Help me", "{\"itemid\":\"42\",\"cnt_clicks\":\"3\"}", "100002");
		shadowOf(Looper.getMainLooper()).idle();

		// The game gets JSON: requestid is the id the graph gave the stored request, objectid and
		// numrequired come from the data's itemid and cnt_clicks, and friends is the friend id as
		// a JSON array.
		JSONObject beg = new JSONObject(last(messages("OnBegFriends")));
		assertEquals(lastItem("me/apprequests").getString("id"), beg.getString("requestid"));
		assertEquals("42", beg.getString("objectid"));
		assertEquals("3", beg.getString("numrequired"));
		assertEquals("[\"100002\"]", beg.getString("friends"));
		assertEquals("{\"itemid\":\"42\",\"cnt_clicks\":\"3\"}", lastItem("me/apprequests").getString("data"));

		// Closing the dialog sends no request: the game hears that it ended, and of no beg.
		WebDialog.closeNextForTest();
		FacebookFacade.PostNotification("Help me", "{\"itemid\":\"43\",\"cnt_clicks\":\"3\"}", "100002");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, messages("OnBegFriends").size());
		assertEquals(2, messages("OnPostMade").size());
	}

	@Test
	public void appRequestsAreListedAndDeleted() throws Exception {
		login();
		FacebookFacade.PostNotification("Help me", "{\"itemid\":\"7\",\"cnt_clicks\":\"1\"}", null);
		shadowOf(Looper.getMainLooper()).idle();
		// A null friend id is accepted; the request id is taken from the OnBegFriends JSON.
		String id = new JSONObject(last(messages("OnBegFriends"))).getString("requestid");

		// No idle runs between these calls, so listing and deleting finish before they return; the
		// listing is searched for the exact "id":"…" pair.
		FacebookFacade.GetAllFacebookNotifications("");
		assertTrue(last(messages("OnGetAllFacebookNotifications")).contains("\"id\":\"" + id + "\""));

		FacebookFacade.DeleteFacebookNotification(id);
		FacebookFacade.GetAllFacebookNotifications("");
		assertFalse(last(messages("OnGetAllFacebookNotifications")).contains("\"id\":\"" + id + "\""));
	}

	@Test
	public void openGraphActionIsPosted() throws Exception {
		login();

		// The action is stored under me/railwaygame:<action>, with the URL keyed by the object
		// type: "build" and "station" give railwaygame:build holding station.
		FacebookFacade.PostAction("http://game.example/station", "station", "build");

		assertEquals("http://game.example/station", lastItem("me/railwaygame:build").getString("station"));
		assertEquals(List.of("str"), messages("OnPostMade"));
		assertEquals(POSTED, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedActionStillTellsTheGameButShowsNoToast() {
		login();

		// A slash in the action name gives a path the graph rejects; the game still gets
		// OnPostMade, but no toast appears.
		FacebookFacade.PostAction("http://game.example/station", "station", "no/such");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("str"), messages("OnPostMade"));
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void saveScreenshotWritesThePngAndToasts() throws Exception {
		String path = new File(folder.getRoot(), "shot.png").getPath();

		// Eight green pixels as a 4 by 2 image; pixel (3, 1) is the last of the buffer. The toast
		// joins screenshotSaveInfo and the path with a space.
		FacebookFacade.SaveScreenshot(path, pixels(0xFF00FF00, 8), 4, 2);
		shadowOf(Looper.getMainLooper()).idle();

		byte[] png = Files.readAllBytes(Paths.get(path));
		Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(4, saved.getWidth());
		assertEquals(0xFF00FF00, saved.getPixel(3, 1));
		assertEquals(RailsActivity.screenshotSaveInfo + " " + path, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screenshotThatCannotBeWrittenShowsNoToast() {
		// The missing parent directory is not created, so the write fails, no file appears and no
		// toast is shown.
		String path = new File(folder.getRoot(), "missing/shot.png").getPath();

		FacebookFacade.SaveScreenshot(path, pixels(0xFF00FF00, 8), 4, 2);
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(new File(path).exists());
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void postScreenshotPostsTheFramedPicture() throws Exception {
		login();

		// A 64 by 40 red capture goes into the frame picture. The posted PNG, base64 in the
		// photo's source, has the frame's size. Pixel (320, 200) falls in the capture and is red,
		// while (2, 2) keeps the frame's own pixel.
		FacebookFacade.PostScreenshot("Look", "Depot", null, null, pixels(0xFFFF0000, 64 * 40), 64, 40);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("smth"), messages("OnScreenshotPosted"));
		assertEquals("Screenshot has been posted successfully", ShadowToast.getTextOfLatestToast());
		byte[] png = Base64.decode(lastItem("me/photos").getString("source"), Base64.DEFAULT);
		Bitmap posted = BitmapFactory.decodeByteArray(png, 0, png.length);
		Bitmap frame = BitmapFactory.decodeResource(activity.getResources(), R.drawable.screenshot_frame_nd);
		assertEquals(frame.getWidth(), posted.getWidth());
		assertEquals(frame.getHeight(), posted.getHeight());
		assertEquals(0xFFFF0000, posted.getPixel(320, 200));
		assertEquals(frame.getPixel(2, 2), posted.getPixel(2, 2));
	}

	@Test
	public void callsWithoutSessionDoNothing() {
		// setUp logged out, so every call here finds no session; even after the looper runs, none
		// may message the game or show a toast.
		FacebookFacade.PostCustomMessage("Hi", null, null, null, null, null, 1);
		FacebookFacade.PostCustomMessageToFriend("100002", "Hi", null, null, null, null, null);
		FacebookFacade.PostCustomMessageInBackgroundToFriend("100002", "Hi", null, null, null, null, null);
		FacebookFacade.PostCustomMessageToRandomFriend("Hi", null, null, null, null, null);
		FacebookFacade.OnFetchFriendsList();
		FacebookFacade.GetAllFacebookNotifications("");
		FacebookFacade.PostAction("http://game.example/station", "station", "build");
		FacebookFacade.PostScreenshot("Look", null, null, null, pixels(0xFFFF0000, 4), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();

		for (String method : List.of("OnPostMade", "OnFriendsDownloaded", "OnGetAllFacebookNotifications", "OnScreenshotPosted")) {
			assertTrue(method, messages(method).isEmpty());
		}
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void fzConnectAuthorizesOnceInTwoSecondsAndKnowsTheToken() {
		FacebookProvider3 provider = new FacebookProvider3();
		// An array cell, because the anonymous callback cannot assign a local variable.
		int[] successes = new int[1];
		FacebookCallback callback = new FacebookCallback() {
			public void onSuccess() {
				successes[0]++;
			}

			public void onError() {
				throw new AssertionError("authorize failed");
			}
		};
		assertNull(provider.getAccessToken());

		// Two calls in immediate succession yield a single onSuccess; onError would fail the test
		// outright.
		provider.authorize(activity, new String[] { "email" }, callback);
		provider.authorize(activity, new String[] { "email" }, callback);

		assertEquals(1, successes[0]);
		assertTrue(provider.getAccessToken().length() > 0);
	}
}
