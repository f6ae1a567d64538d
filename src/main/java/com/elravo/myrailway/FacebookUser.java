package com.elravo.myrailway;

/**
 * A Facebook user as the game knows it: id and name, and the gender when it is known.
 */
public class FacebookUser {
	public String id;
	public String name;
	public String gender;

	public FacebookUser(String name, String id) {
		this.name = name;
		this.id = id;
	}
}
