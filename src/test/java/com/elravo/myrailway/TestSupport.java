package com.elravo.myrailway;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elravo.fzmobile.service.FzService;
import com.garsanex.android.common.notify.NotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Plays the host's part for tests: services, the app's start, waiting on background work. */
public final class TestSupport {
	public static final Map<Class<? extends Service>, Service> services = new HashMap<>();

	/** Creates the declared services, as Android would, so that binding to them connects. */
	public static void createServices() {
		Application app = RuntimeEnvironment.getApplication();
		services.clear();
		for (Class<? extends Service> type : List.of(NotificationService.class, FzService.class)) {
			Service service = Robolectric.buildService(type).create().get();
			services.put(type, service);
			Intent intent = new Intent(app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
					service.onBind(intent));
		}
	}

	/** Hands each intent started with startService to its service's onStartCommand. */
	public static void deliverStartedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Service service = services.get(classOf(intent));
			if (service != null) {
				service.onStartCommand(intent, 0, 1);
			}
		}
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/** Starts the app through its launcher activity. */
	public static RailsActivity launch() {
		createServices();
		RailsActivity activity = Robolectric.buildActivity(RailsActivity.class).setup().get();
		deliverStartedServices();
		return activity;
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** What the game received, each as object.method(message). */
	public static List<String> unityMessages() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}
}
