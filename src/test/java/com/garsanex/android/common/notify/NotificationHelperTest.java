/*
 * Checks NotificationHelper, taken from a launched RailsActivity, against the NotificationService
 * that TestSupport creates and binds. Each test waits for the binding, then reads what the service
 * posts through the shadow of the service's own NotificationManager. In these tests notification
 * ids follow scheduling order from 0. Timed cases are watched with waitFor, so they run in real
 * time within its ten-second limit.
 */
package com.garsanex.android.common.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RemoteViews;

import com.elravo.myrailway.R;
import com.elravo.myrailway.RailsActivity;
import com.elravo.myrailway.TestSupport;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {
	private RailsActivity activity;
	private NotificationHelper helper;
	private ShadowNotificationManager notifications;

	@Before
	public void startApp() {
		activity = TestSupport.launch();
		helper = activity.notificationHelper;
		TestSupport.waitFor("the notification service", () -> helper.serviceConnected());
		// The manager is the service's, since the service, not the activity, posts the
		// notifications.
		notifications = shadowOf((NotificationManager) TestSupport.services.get(NotificationService.class).getSystemService(Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void scheduledAtOnceComesUpAndCancelAllClearsIt() {
		helper.scheduleLocalNotification("Ticker", R.drawable.app_icon, "Train arrived", "Collect your coins", 0);
		helper.scheduleCustomLocalNotification("Custom", R.drawable.app_icon,
				new RemoteViews(activity.getPackageName(), android.R.layout.simple_list_item_1), 0);
		// Posting does not finish before the schedule calls return, so the test waits for both.
		TestSupport.waitFor("both notifications", () -> notifications.size() == 2);

		Notification plain = notifications.getNotification(0);
		assertEquals("Train arrived", plain.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(R.drawable.app_icon, plain.icon);
		assertNotNull(notifications.getNotification(1).contentView);

		helper.cancelAll();
		TestSupport.waitFor("cancelAll", () -> notifications.size() == 0);
	}

	@Test
	public void timedNotificationsFollowTheServiceTimer() {
		// Ids 0 to 4 follow call order. Ids 1, 2 and 4, with a first delay of 0, appear while 0,
		// delayed by 300, is still absent. Later, 0 appears, 1 is posted again with a newer when,
		// 2 and 4 are taken down, and 3 is absent at the end.
		helper.scheduleLocalNotification("Later", R.drawable.app_icon, "Later", "after a delay", 300);
		helper.scheduleLocalNotificationPeriod("Again", R.drawable.app_icon, "Again", "every check", 0, 100);
		helper.scheduleLocalNotification("Brief", R.drawable.app_icon, "Brief", "taken down", 0, 300);
		helper.scheduleLocalNotification("Dropped", R.drawable.app_icon, "Dropped", "removed before shown", 500, 500);
		helper.scheduleLocalNotification("Ending", R.drawable.app_icon, "Ending", "periodic, taken down", 0, 100, 300);
		TestSupport.waitFor("the undelayed ones", () -> notifications.getNotification(1) != null && notifications.getNotification(2) != null
				&& notifications.getNotification(4) != null);
		assertNull(notifications.getNotification(0));
		long firstShown = notifications.getNotification(1).when;

		TestSupport.waitFor("the delayed one", () -> notifications.getNotification(0) != null);
		TestSupport.waitFor("the periodic one again", () -> notifications.getNotification(1).when > firstShown);
		TestSupport.waitFor("the removals", () -> notifications.getNotification(2) == null && notifications.getNotification(4) == null);
		assertNull(notifications.getNotification(3));
	}

	@Test
	public void newVersionNoticeSkipsTheInstalledBuild() {
		NotificationService service = (NotificationService) TestSupport.services.get(NotificationService.class);
		helper.setNewVerNotification("New", R.drawable.app_icon, "Update", "A new build is out");
		// The version-check template must be stored before checkForNewVersion; -1 from
		// infoIdByType means it is not there yet.
		TestSupport.waitFor("the template", () -> service.infoIdByType(NotificationService.NOTIFY_TYPE_PUSH_VERCHECK) != -1);
		HashMap<String, Object> response = new HashMap<String, Object>();
		response.put("build", 1);
		// Build 1 is taken as the installed build and posts nothing, while build 2 posts one
		// notice; both checks are made at once, without waiting.
		service.checkForNewVersion(response);
		assertTrue(notifications.getAllNotifications().isEmpty());
		response.put("build", 2);
		service.checkForNewVersion(response);
		assertEquals(1, notifications.size());
	}

	@Test
	public void stopServiceStopsItAndUnbinds() {
		// stopService makes the service stop itself and unbinds the helper; a schedule made
		// afterwards posts nothing, at least by the time of the check.
		helper.stopService();
		TestSupport.waitFor("the stop", () -> shadowOf(TestSupport.services.get(NotificationService.class)).isStoppedBySelf());

		assertFalse(helper.serviceConnected());
		helper.scheduleLocalNotification("Unbound", R.drawable.app_icon, "Unbound", "dropped", 0);
		assertTrue(notifications.getAllNotifications().isEmpty());
	}
}
