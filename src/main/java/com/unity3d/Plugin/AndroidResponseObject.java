/*
 * Holds the latest HTTP result for the Unity side. The constructor writes static fields and the
 * static getters read them, so every value comes from the most recently constructed object,
 * whichever instance a caller holds.
 */
package com.unity3d.Plugin;

public class AndroidResponseObject {
	private static String responseBodyWithId;
	private static String responseHeaderKeys;
	private static String responseHeaderValues;
	private static String responseError;
	
	public AndroidResponseObject(String responseBodyWithId,
								 String responseHeaderKeys,
								 String responseHeaderValues,
								 String responseError)
	{
		this.responseBodyWithId = responseBodyWithId;
		this.responseHeaderKeys = responseHeaderKeys;
		this.responseHeaderValues = responseHeaderValues;
		this.responseError = responseError;
	}
	
	public static String GetResponseBodyWithId()
	{
		return responseBodyWithId;
	}

	public static String GetResponseHeaderKeys()
	{
		return responseHeaderKeys;
	}

	public static String GetResponseHeaderValues()
	{
		return responseHeaderValues;
	}

	public static String GetResponseError()
	{
		return responseError;
	}
}
