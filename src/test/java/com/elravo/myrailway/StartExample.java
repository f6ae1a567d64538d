package com.elravo.myrailway;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.helpers.IoHelper;
import com.unity3d.Plugin.GeneralFacade;
import com.unity3d.Plugin.InAppPurchaseFacade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The README's start: RailsActivity under Robolectric with the stand-ins, then the game scripts'
 * part, printing what the game receives. Not part of the plain test run:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		StandInServer server = StandInServer.start();
		server.pointAtMe();
		IoHelper.setProperty(RuntimeEnvironment.getApplication(), Constants.KEY_HOST, server.fzHost());
		try {
			RailsActivity activity = TestSupport.launch();
			TestSupport.waitFor("the offer wall", () -> !RailsActivity.locOffers.isEmpty());

			FacebookFacade.OnLoginButtonClicked();
			FacebookFacade.OnFetchFriendsList();
			OfferWindow.show();
			InAppPurchaseFacade.BuyItem("gold_pack");
			System.out.println("GetModel: " + GeneralFacade.GetModel(activity));
			activity.fzController.showFunzay(Constants.Location.PAGE_GAMES);
			TestSupport.waitFor("the community pages", () -> activity.isICShow);
			System.out.println("The community pages are shown over the game");
			for (String message : TestSupport.unityMessages()) {
				System.out.println("the game received " + message);
			}
		} finally {
			server.stop();
		}
	}
}
