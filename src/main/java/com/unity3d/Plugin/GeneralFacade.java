/*
 * Static helpers called from Unity: device identifiers and details, opening the store page, HTTP
 * POST and showing the video and blog dialogs. SendRequestJava posts synchronously through post.
 * post stores the outcome in responseObject and sends "success" or "error" to the "JavaConnector"
 * object's OnHttpResponseReceived. Unity then reads the stored result through GetResponseObject.
 * Only the latest result is kept, so it must be read before another request finishes.
 */
package com.unity3d.Plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.elravo.myrailway.ESLog;
import com.elravo.myrailway.RailsActivity;
import com.unity3d.player.UnityPlayer;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GeneralFacade {

    public static AndroidResponseObject responseObject=null;

    /**
     * Returns a name-based (MD5, version 3) UUID of ANDROID_ID, or of the telephony device id as a
     * fallback, so the result is stable across calls. If both are unavailable it returns a random
     * UUID, which differs on every call.
     */
    public static String GetDeviceID(Activity activity) {
        final String androidId = Settings.Secure.getString(activity.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        UUID deviceUuid;
        try {
            // One specific ANDROID_ID value is handled as if the id were missing.
            if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                final String deviceId = ((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return deviceUuid.toString();
    }

    public static String GetIMEI(Activity activity)
    {
    	TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	if (manager != null) {
			String deviceId = manager.getDeviceId();
			if (deviceId != null) {
				// Lower-cased; the method returns "" rather than null when the manager or the id
				// is unavailable.
				return deviceId.toLowerCase();
			}
		}
    	return "";
    }
    
    public static String GetIMSI(Activity activity)
    {
    	TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
    	
    	if (manager != null) {
			// Subscriber id, with the same lower-casing and "" fallback.
			String deviceId = manager.getSubscriberId();
			if (deviceId != null) {
				return deviceId.toLowerCase();
			}
		}
    	return "";
    }
    
    public static String GetOS(Activity activity)
    {
    	// API level as text, e.g. "28".
    	return Integer.toString(Build.VERSION.SDK_INT);
    }
    
    public static String GetModel(Activity activity)
    {
    	return Build.MODEL;
    }
    
    public static void RedirectToMarket(final Activity currentActivity)
	{
		currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				final String appPackageName = "com.elravo.myrailway";
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// A market: URI for a fixed package; startActivity throws
				// ActivityNotFoundException if no app handles it.
				intent.setData(Uri.parse("market://details?id=" + appPackageName));
		    	currentActivity.startActivity(intent);
			}
		});    		
	}
    
    /**
     * Any exception from post, including connection and status errors, becomes an error result
     * whose body is just the id plus "_".
     */
    public static void SendRequestJava(int requestID, String url, byte[] body, String[] headerKeys, String[] headerValues, String contentType)
    {
    	try {
			post(requestID, url, headerKeys, headerValues, body, contentType);
		} catch (Exception e) {
			responseObject = new AndroidResponseObject(requestID + "_", "", "", e.toString());
			UnityPlayer.UnitySendMessage("JavaConnector", "OnHttpResponseReceived", "error");
		}
    }
    
    /**
     * Blocks until the whole response is read, so it must not run on Android's main thread, which
     * raises NetworkOnMainThreadException.
     */
    public static String post(int requestID, String url, String[] headerKeys, String[] headerVals, byte[] body, String contentType) throws MalformedURLException, ProtocolException, IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
		
		connection.setRequestMethod("POST");
		connection.setDoInput(true);
		connection.setDoOutput(true);
		
		if (headerKeys != null) {
			for (int i = 0; i < headerKeys.length; i++) {
				// Keys and values pair up by index; the loop stops at the first key that has no
				// value.
				if (i < headerVals.length) {
					connection.setRequestProperty(headerKeys[i], headerVals[i]);
				} else
					break;
			}
		}
		connection.setRequestProperty("Content-Type", contentType);
		// Declared length is the body size, or 0 when there is no body.
		connection.setRequestProperty("Content-Length", String.valueOf(body != null ? body.length : 0));
		
		DataOutputStream bodyStream = null;
		try {
			bodyStream = new DataOutputStream(connection.getOutputStream());
			if (body != null)
				bodyStream.write(body);
		} finally {
			if (bodyStream != null) {
				bodyStream.flush();
				bodyStream.close();
			}
		}

		int ch;
		StringBuffer response = new StringBuffer();
		// Reads UTF-8 one char at a time; getContent throws for error statuses, which ends in
		// SendRequestJava's catch.
		try (InputStreamReader content = new InputStreamReader((InputStream)connection.getContent(), StandardCharsets.UTF_8)) {
			while ((ch = content.read()) != -1) {
				response.append((char)ch);
			}
		}
		
		Map<String, List<String>> fields = connection.getHeaderFields();
		String headerKey = "";
		String headerValues = "";
		
		// Keys and first values are joined with CRLF in matching order, e.g. "A\r\nB\r\n" and
		// "1\r\n2\r\n". The status line's null key is appended as "null".
		for(String key: fields.keySet()){
			
			ESLog.d("RailroadJava","key = " + key);
			headerKey += key;
			headerKey += "\r\n";
			
			List<String> values = fields.get(key);
			if (values.size() > 0){
				headerValues += values.get(0);
				ESLog.d("RailroadJava","headerValues before = " + headerValues);
				headerValues += "\r\n";
			}
			else{
				// An empty value list still adds a line break, keeping both strings at the same
				// line count.
				headerValues += "\r\n";
			}
			
			ESLog.d("RailroadJava","headerValues after = " + headerValues);
		}
		
		ESLog.d("RailroadJava","headerKey = " + headerKey);
		ESLog.d("RailroadJava","headerValues = " + headerValues);
		connection.disconnect();
	   
	    		  // The body is prefixed with the request id, e.g. id 7 and body "ok" give "7_ok".
	    		  responseObject = new AndroidResponseObject((requestID+ "_" + response.toString()), headerKey, headerValues, "");
	    		  UnityPlayer.UnitySendMessage("JavaConnector", "OnHttpResponseReceived", "success");
		
		return response.toString();
		
	}
   
    public static void InvokeVideoDialog()
    {
    	// Dialogs are created on the UI thread, as the platform requires for views.
    	RailsActivity.Instance.runOnUiThread(new Runnable() {
    	    public void run() {
    			new VideoDialog(RailsActivity.Instance).show();
    	    }
    	});
    }    
    
    public static void InvokeBlogDialog(final String url)
    {
    	// Runs on the calling thread, before the dialog is queued.
    	RailsActivity.OnBlogDialog();
    	RailsActivity.Instance.runOnUiThread(new Runnable() {
    	    public void run() {
    			new BlogDialog(RailsActivity.Instance, url).show();
    	    }
    	});
    }

    public static AndroidResponseObject GetResponseObject()
    {
    	return responseObject;
    }

}
