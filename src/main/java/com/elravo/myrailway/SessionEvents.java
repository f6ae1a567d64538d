package com.elravo.myrailway;

/**
 * Facebook session events: the listener kinds, and the end of a logout, which no listener is
 * registered to hear.
 */
public class SessionEvents {

	public interface AuthListener {
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public interface LogoutListener {
		void onLogoutBegin();

		void onLogoutFinish();
	}

	public static void onLogoutFinish() {
	}
}
