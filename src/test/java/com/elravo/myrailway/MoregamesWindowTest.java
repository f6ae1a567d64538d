/*
 * Drives MoregamesWindow's dialog against a local StandInServer whose address is written to the
 * KEY_HOST setting, so the game list is fetched from it. The window keeps its flag, dialog and
 * controller in statics, which setUp resets by reflection. open shows the window and waits until
 * the progress bar is gone, which marks the end of loading, successful or not. Tests then read the
 * dialog's views and click its buttons. They also check started intents, broadcasts and registered
 * receivers.
 */
package com.elravo.myrailway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.IoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoregamesWindowTest {
	private StandInServer server;

	@Before
	public void setUp() throws Exception {
		// The window's statics outlive a test; its controller would keep an earlier test's activity.
		for (String name : new String[] {"showed", "dialog", "mController"}) {
			// Static fields, so set takes a null receiver; showed returns to false and the others
			// to null.
			Field field = MoregamesWindow.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("showed") ? (Object)false : null);
		}
		server = StandInServer.start();
		server.pointAtMe();
		// Sends the window's list request to this test's server.
		IoHelper.setProperty(RuntimeEnvironment.getApplication(), Constants.KEY_HOST, server.fzHost());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Shows the window and waits for its list to load or fail. */
	private static Dialog open() {
		MoregamesWindow.show();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A GONE progress bar is the only sign waited for, so both success and failure end the
		// wait.
		TestSupport.waitFor("the list to load", () -> dialog.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
		return dialog;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void showsOneWindowListingTheGames() {
		TestSupport.launch();
		// Counted before opening, since a second show while one is open must add no dialog.
		int before = ShadowDialog.getShownDialogs().size();
		Dialog dialog = open();
		MoregamesWindow.show();
		assertEquals(before + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(View.GONE, dialog.findViewById(R.id.textView_failload).getVisibility());

		ListView list = (ListView)dialog.findViewById(R.id.listview);
		assertEquals(2, list.getAdapter().getCount());
		// Rows come straight from the adapter: row 0 is this app's own entry, installed, with
		// Play; row 1 is a package that is not installed, with Install.
		View installed = list.getAdapter().getView(0, null, list);
		View missing = list.getAdapter().getView(1, null, list);
		assertEquals("My Railway", ((TextView)installed.findViewById(R.id.package_caption)).getText().toString());
		assertEquals("Play", ((Button)installed.findViewById(R.id.button_action)).getText().toString());
		assertEquals("Install", ((Button)missing.findViewById(R.id.button_action)).getText().toString());

		// Install opens the store's details page with ACTION_VIEW; Play on the installed row
		// starts RailsActivity.
		missing.findViewById(R.id.button_action).performClick();
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.example.harbourtycoon", market.getDataString());
		installed.findViewById(R.id.button_action).performClick();
		Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(RailsActivity.class.getName(), launch.getComponent().getClassName());

		dialog.findViewById(R.id.but_close).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// After closing, the window can be shown again.
		assertTrue(open().isShowing());
	}

	@Test
	public void unreachableFeedShowsTheFailureText() {
		int port = server.port();
		// Stops the server and routes plain HTTP through a proxy on its freed port, so the request
		// cannot connect.
		server.stop();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(port));
		TestSupport.launch();
		Dialog dialog = open();
		TextView failure = (TextView)dialog.findViewById(R.id.textView_failload);
		assertEquals(View.VISIBLE, failure.getVisibility());
		assertEquals(RailsActivity.failedMoreGames, failure.getText().toString());
		assertEquals(0, ((ListView)dialog.findViewById(R.id.listview)).getAdapter().getCount());
	}

	@Test
	public void gameCallAndScreenOnCloseTheWindow() {
		TestSupport.launch();
		Dialog first = open();
		// Both the game's close call and a screen-on broadcast close the window; after the
		// broadcast, no ScreenReceiver may stay registered, and a fresh open still works.
		MoregamesWindow.tryCloseMoregamesWindow();
		idle();
		assertFalse(first.isShowing());

		Dialog second = open();
		assertNotSame(first, second);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle();
		assertFalse(second.isShowing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(receiver -> receiver.getBroadcastReceiver() instanceof MoregamesWindow.ScreenReceiver));
		assertTrue(open().isShowing());
	}
}
