/*
 * Exercises GeneralFacade and InAppPurchaseFacade inside a Robolectric RailsActivity, covering
 * device facts, the market intent, an HTTP round trip against a local server, the video and blog
 * dialogs, and purchase outcomes. Each test gets a fresh activity from TestSupport.launch, and the
 * After hook resets PlayBilling's static paid flag between tests. What the game would receive is
 * checked through TestSupport.unityMessages. Dialogs appear asynchronously, so tests wait for them
 * with TestSupport.waitFor. The find helper then reaches the dialog's views.
 */
package com.unity3d.Plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.VideoView;

import com.android.vending.billing.PlayBilling;
import com.elravo.myrailway.R;
import com.elravo.myrailway.RailsActivity;
import com.elravo.myrailway.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralFacadeTest {
	private RailsActivity activity;

	@Before
	public void startApp() {
		activity = TestSupport.launch();
	}

	@After
	public void unpay() {
		// The paid flag is static, so it outlives a test; without this reset, a test that set it
		// true would make later purchases succeed.
		PlayBilling.setPaidForTest(false);
	}

	@Test
	public void deviceFactsComeFromTheDevice() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Even with READ_PHONE_STATE granted, GetIMEI answers the empty string until a device id
		// is set.
		assertEquals("", GeneralFacade.GetIMEI(activity));
		shadowOf(telephony).setDeviceId("35209900176148A");
		shadowOf(telephony).setSubscriberId("31026000000000B");
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "af01be23cd45");

		// The expected id is the name-based UUID of the ANDROID_ID's UTF-8 bytes, so the same
		// ANDROID_ID always yields the same UUID.
		assertEquals(UUID.nameUUIDFromBytes("af01be23cd45".getBytes("utf8")).toString(), GeneralFacade.GetDeviceID(activity));
		// The ids are set with an uppercase last letter but are expected back lowercased, e.g.
		// "35209900176148A" becomes "35209900176148a".
		assertEquals("35209900176148a", GeneralFacade.GetIMEI(activity));
		assertEquals("31026000000000b", GeneralFacade.GetIMSI(activity));
		assertEquals(Integer.toString(Build.VERSION.SDK_INT), GeneralFacade.GetOS(activity));
		assertEquals(Build.MODEL, GeneralFacade.GetModel(activity));

		// The one ANDROID_ID shared by many devices gives way to the device id.
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		assertEquals(UUID.nameUUIDFromBytes("35209900176148A".getBytes("utf8")).toString(), GeneralFacade.GetDeviceID(activity));
	}

	@Test
	public void redirectToMarketOpensTheGamesPage() {
		GeneralFacade.RedirectToMarket(activity);

		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.elravo.myrailway", intent.getDataString());
	}

	@Test
	public void sendRequestPostsAndKeepsTheResponse() throws Exception {
		AtomicReference<String> received = new AtomicReference<>();
		// Port 0 lets the system pick a free loopback port, which the request URL reads back from
		// server.getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/api", exchange -> {
			// Method, X-Game header and body are joined into one string so a single assertion
			// checks all three; the AtomicReference carries it from the server's thread to the
			// test.
			received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.getResponseHeaders().set("X-Answer", "yes");
			// The non-ASCII body checks UTF-8 decoding, and the length sent is the byte count, not
			// the character count.
			byte[] body = "{\"city\":\"Москва\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The assertions below rely on SendRequestJava having finished the exchange when it
			// returns, because the server is stopped right after.
			GeneralFacade.SendRequestJava(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/api",
					"level=3".getBytes(StandardCharsets.UTF_8), new String[] {"X-Game"}, new String[] {"rails"}, "text/plain");
		} finally {
			server.stop(0);
		}

		assertEquals("POST rails level=3", received.get());
		AndroidResponseObject response = GeneralFacade.GetResponseObject();
		// The body is prefixed with the request id and an underscore: id 7 gives "7_{...}".
		assertEquals("7_{\"city\":\"Москва\"}", response.GetResponseBodyWithId());
		// Either capitalisation of the header name is accepted, and keys and values are each
		// expected to end with CRLF.
		assertTrue(response.GetResponseHeaderKeys().contains("X-answer\r\n") || response.GetResponseHeaderKeys().contains("X-Answer\r\n"));
		assertTrue(response.GetResponseHeaderValues().contains("yes\r\n"));
		assertTrue(TestSupport.unityMessages().contains("JavaConnector.OnHttpResponseReceived(success)"));

		// The server is gone now: the game still hears back, with the error.
		GeneralFacade.SendRequestJava(8, "http://127.0.0.1:" + server.getAddress().getPort() + "/api", null, null, null, "text/plain");
		assertTrue(TestSupport.unityMessages().contains("JavaConnector.OnHttpResponseReceived(error)"));
		// On failure the body part is empty, so id 8 gives just "8_", while the error text is
		// filled in.
		assertEquals("8_", GeneralFacade.GetResponseObject().GetResponseBodyWithId());
		assertFalse(GeneralFacade.GetResponseObject().GetResponseError().isEmpty());
	}

	@Test
	public void videoDialogPlaysTheLogoUntilTouched() {
		GeneralFacade.InvokeVideoDialog();
		TestSupport.waitFor("the video dialog", () -> ShadowDialog.getLatestDialog() instanceof VideoDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();
		VideoView video = find(dialog.getWindow().getDecorView(), VideoView.class);

		assertTrue(dialog.isShowing());
		assertEquals("android.resource://com.elravo.myrailway/" + R.raw.logo_android, shadowOf(video).getVideoURIString());
		// A single ACTION_DOWN on the video is enough to dismiss the dialog.
		video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void blogDialogLoadsThePageAndItsCrossCloses() {
		GeneralFacade.InvokeBlogDialog("http://blog.example/news");
		TestSupport.waitFor("the blog dialog", () -> ShadowDialog.getLatestDialog() instanceof BlogDialog);
		Dialog dialog = ShadowDialog.getLatestDialog();

		assertEquals("http://blog.example/news", shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		// The first ImageView in the dialog's tree is taken to be the close cross.
		find(dialog.getWindow().getDecorView(), ImageView.class).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void buyItemReportsTheBillingOutcome() {
		// BuyItem answers "OK" whatever billing decides; the outcome reaches the game only as
		// OnPurchaseFailed or OnPurchaseSucceeded carrying the sku.
		assertEquals("OK", InAppPurchaseFacade.BuyItem("gold_pack"));
		assertTrue(TestSupport.unityMessages().contains("SocialController.OnPurchaseFailed(gold_pack)"));

		PlayBilling.setPaidForTest(true);
		assertEquals("OK", InAppPurchaseFacade.BuyItem("silver_pack"));
		assertTrue(TestSupport.unityMessages().contains("SocialController.OnPurchaseSucceeded(silver_pack)"));
	}

	@Test
	public void freedomPackBlocksBuying() {
		PackageInfo freedom = new PackageInfo();
		freedom.packageName = "cc.cz.madkite.freedom";
		shadowOf(activity.getPackageManager()).installPackage(freedom);
		PlayBilling.setPaidForTest(true);

		// With a package of this name installed, BuyItem answers "hasFreedomPack" and sends no
		// purchase message, even though billing would pay.
		assertEquals("hasFreedomPack", InAppPurchaseFacade.BuyItem("gold_pack"));
		assertFalse(TestSupport.unityMessages().toString().contains("OnPurchase"));
	}

	/**
	 * Depth-first search that checks a view before its children, in child index order, and returns
	 * the first match or null if none.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
