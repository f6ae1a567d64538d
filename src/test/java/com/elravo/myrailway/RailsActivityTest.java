/*
 * Launches the app once and checks that RailsActivity.Instance is the launched activity, that the
 * Unity player's view sits directly in the R.id.unity layout, and that the locale is "en".
 */
package com.elravo.myrailway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RailsActivityTest {

	@Test
	public void startHostsTheUnityPlayerInsideTheUnityLayout() {
		RailsActivity activity = TestSupport.launch();

		assertSame(activity, RailsActivity.Instance);
		View unity = activity.findViewById(R.id.unity);
		assertSame(unity, activity.uPlayer.getView().getParent());
		assertEquals("en", RailsActivity.locale);
	}
}
