/*
 * Connects a Unity game to the Facebook Android SDK through static methods that the game calls
 * once SetCurrentActivity has supplied the host activity. The methods open and track the active
 * Session, post feed stories, screenshots, app requests and Open Graph actions, and fetch the
 * current user and the friend list. Results go back to the game as UnityPlayer.UnitySendMessage
 * calls to "SocialController", plus toasts and RailsActivity hooks. Static fields carry work
 * across asynchronous steps: a post made before login waits in the w* fields until the login
 * callback, a random-friend post waits in the wf* fields until the friend list arrives, and
 * lastType records which post kind to report.
 */
package com.elravo.myrailway;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.LoggingBehavior;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.android.Util;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.unity3d.Plugin.TwitterFacade;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFacade {
	/**
	 * The WebDialog currently shown by showDialogWithoutNotificationBar, with its action and
	 * params; the dialog's complete listener clears them again.
	 */
	private static WebDialog dialog = null;
	private static Bundle dialogParams = null;
	private static String dialogAction = null;
	
	/**
	 * Handler onto which LogoutRequestListener posts the end of a logout.
	 */
	private static Handler mHandler;
	private static String[] mPermissions = new String[] { "user_photos", "publish_stream", "offline_access", "user_birthday", "manage_notifications" };
	private static SessionListener mSessionListener = new SessionListener();
	private static SampleLogoutListener mSampleLogoutListener;
	private static SampleAuthListener mSampleAuthListener;
	
	/**
	 * Must run before any method that builds a session, dialog or toast or calls runOnUiThread,
	 * since all of these read _currentActivity.
	 */
	public static void SetCurrentActivity(Activity currentActivity) {
		_currentActivity = currentActivity;
	}

	/**
	 * Host activity used to create and open sessions, build WebDialogs, show toasts and reach the
	 * UI thread.
	 */
	private static Activity _currentActivity = null;
	
	/**
	 * Set while a random-friend post waits for the friend list; callbackFriends checks it to
	 * replay the post, and it limits the fetch to one per waiting post.
	 */
	private static boolean doNeedToPostToRandomFriend = false;
	/**
	 * Post kind passed to RailsActivity.OnFacebookPosted when a dialog or wall post completes: -1
	 * until set, 10 for friend posts, 6 for posts started from the login button, or the caller's
	 * type in PostCustomMessage.
	 */
	private static int lastType = -1;
	
	/**
	 * Joins the message and the full stack trace into one string, then writes it both to the local
	 * log and to the game's OnLogFacebookError handler.
	 */
	public static void LogFacebookError(Throwable fe) {
		StringWriter sw = new StringWriter();
		fe.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();

		String error = "Facebook error: " + fe.getMessage() + " " + stacktrace;
		ESLog.d("RailroadJava", error);
		
		UnityPlayer.UnitySendMessage("SocialController", "OnLogFacebookError", error);
	}

	/**
	 * Builds one readable line, e.g. request "me/feed" with permissions {"a","b"} gives "Facebook
	 * call: me/feed permissions a,b", followed by " params" and each " key:value" pair.
	 */
	public static void LogFacebookRequest(String request, String[] permissions, Bundle params) {
		String text = "Facebook call: " + request;
		if (permissions != null) {
			text += " permissions ";
			for (int i = 0; i < permissions.length; i ++) {
				if (i > 0) text += ",";
				text += permissions[i];
			}
		}
		if (params != null) {
			text += " params ";
			for (String key : params.keySet()) {
				Object value = params.get(key);
				// Byte arrays are shown by length only, so a 2048-byte PNG upload logs as
				// "source:[data 2048]" instead of its contents.
				if (value instanceof byte[]) {
					text += " " + key + ":[data " + ((byte[])value).length + "]";
				}else{
					text += " " + key + ":" + value.toString();
				}
			}
		}
		
		ESLog.d("RailroadJava", text);
		
		UnityPlayer.UnitySendMessage("SocialController", "OnLogFacebookRequest", text);
	}

	public static void LogFacebookResponse(String response) {
		String text = "Facebook response: " + response;
		ESLog.d("RailroadJava", text);
		
		UnityPlayer.UnitySendMessage("SocialController", "OnLogFacebookResponse", text);
	}
	
	/**
	 * Holds a feed post while login runs; statusCallbackLogin replays it with type 6 when
	 * isMessageWaiting is set, so the argument order here must match that call.
	 */
	private static void SaveStringValuesForWaiting(String message, String name, String link, String description, String picture, String caption){
		isMessageWaiting = true;
		wMessage = message;
		wName = name;
		wLink = link;
		wPicture = picture;
		wCaption = caption;
		wDescription = description;
	}
	
	/**
	 * Set by SaveStringValuesForWaiting; cleared by PostCustomMessage when it actually posts and
	 * by PostCustomMessageInBackgroundToFriend, which drops any waiting login post.
	 */
	private static boolean isMessageWaiting = false;
	
	private static String wMessage;
	private static String wName;
	private static String wLink;
	private static String wPicture;
	private static String wCaption;
	private static String wDescription;
	private static String wFriend;
	
	/**
	 * Holds a random-friend post until callbackFriends, seeing doNeedToPostToRandomFriend, passes
	 * these fields back to PostCustomMessageToRandomFriend.
	 */
	private static void SaveStringValuesForFriendPostWaiting(String message, String name, String link, String description, String picture, String caption){
		wfMessage = message;
		wfName = name;
		wfLink = link;
		wfPicture = picture;
		wfCaption = caption;
		wfDescription = description;
	}
	
	private static String wfMessage;
	private static String wfName;
	private static String wfLink;
	private static String wfPicture;
	private static String wfCaption;
	private static String wfDescription;
	private static String wfFriend;
	
	/**
	 * Builds feed-style params only for the log line under "/fID/feed"; the dialog that opens is
	 * an "apprequests" dialog that receives the separate params2 bundle with the message and fID
	 * as its suggestion.
	 */
	public static void PostCustomMessageToFriend(String fID, String message, String name, String link, String description, String picture, String caption){
		if(!isSessionValid()) return;
		lastType = 10;
			
		try {
			Bundle params = new Bundle();
			if (isValid(name)) params.putString("name", name);
			if (isValid(link)) params.putString("link", link);
			if (isValid(caption)) params.putString("caption", caption);
			// Message and description are merged, e.g. "Hi" and "New station" give "Hi New
			// station"; with only one of them that one is used, and with neither no description
			// key is set.
			if (isValid(description)) {
				if(isValid(message))
				params.putString("description", message + " " + description);
				else
					params.putString("description", description);
			} else {
				if (isValid(message)) params.putString("description", message);
			}
			if (isValid(picture)) params.putString("picture", picture);
			LogFacebookRequest("/" + fID + "/feed", null, params);
			
			Bundle params2 = new Bundle();
			params2.putString("message", message);
			params2.putString("suggestions", fID);
			showDialogWithoutNotificationBar("apprequests", params2);
		} catch (Exception fe) {
			LogFacebookError(fe);
		}
	}
	
	/**
	 * Returns at once; the request dialog is built later on the UI thread with the merged text,
	 * the picture and "to" set to fID. Only the message, description, picture and fID reach the
	 * params.
	 */
	public static void PostCustomMessageInBackgroundToFriend(final String fID, final String message, final String name, final String link, final String description, final String picture, final String caption){
		if(!isSessionValid()) return;
		isMessageWaiting = false;

		lastType = 10;
		
		try {
			// WebDialog is a view, so it is built and shown on the UI thread; an exception inside
			// run() is not caught by the surrounding try.
			_currentActivity.runOnUiThread(new Runnable() {
				public void run() {
					Bundle params = new Bundle();
					if (isValid(description)) {
						if(isValid(message))
							params.putString("message", message + " " + description);
						else
							params.putString("message", description);
					} else {
						if (isValid(message)) params.putString("message", message);
					}
					if (isValid(picture)) params.putString("picture", picture);
					
					params.putString("to", fID);
					
					LogFacebookRequest("/" + fID + "/feed", null, params);
					
					showDialogWithoutNotificationBar("apprequests", params);
				}
			});
		} catch (Exception fe) {
			LogFacebookError(fe);
		}
	}
	
	/**
	 * With friends known, a random one gets the post. With none known, the first call stores the
	 * post, fetches the list and returns; callbackFriends then calls back in. If the list is still
	 * empty on that second pass, the flag is already set, so the post goes to "me".
	 */
	public static void PostCustomMessageToRandomFriend(String message, String name, String link, String description, String picture, String caption){
		if(!isSessionValid()) return;
		lastType = 10;
		
		String wFriend = "me";
		
		if(friends.size()>0) {
			Random r = new Random();
			// nextInt(n) returns 0..n-1, e.g. with 5 friends an index from 0 to 4.
			int friendIndex = r.nextInt(friends.size());
			if(friendIndex<0 || friendIndex>=friends.size()) friendIndex = 0;
			wFriend = friends.get(friendIndex).id;
		}
		else {
			// No friends known yet: keep the post and fetch the friend list once
			if(!doNeedToPostToRandomFriend) {
				doNeedToPostToRandomFriend = true;
				SaveStringValuesForFriendPostWaiting(message, name, link, description, picture, caption);
				FriendsListRequest();
				return;
			}
		}
		
		// Cleared before posting so that a later call with an empty list can start a new friend
		// fetch.
		doNeedToPostToRandomFriend = false;
		
		try {
			Bundle params = new Bundle();
			if (isValid(name)) params.putString("name", name);
			if (isValid(link)) params.putString("link", link);
			if (isValid(description)) {
				if(isValid(message))
				params.putString("description", message + " " + description);
				else
					params.putString("description", description);
			} else {
				if (isValid(message)) params.putString("description", message);
			}
			if (isValid(caption)) params.putString("caption", caption);
			if (isValid(picture)) params.putString("picture", picture);
			// executeAndWait sends the request on the calling thread and runs callback before
			// returning, so the log line comes after the result is reported.
			Request.executeAndWait(new Request(Session.getActiveSession(), wFriend + "/feed", params, HttpMethod.POST, callback));
			LogFacebookRequest("/" + wFriend + "/feed", null, params);
		} catch (Exception fe) {
			LogFacebookError(fe);
		}
	}
	
	/**
	 * Reads itemid and cnt_clicks from the data JSON and opens an app-request dialog on the UI
	 * thread; PostNotificationDialogListener reports the outcome to the game.
	 */
	public static void PostNotification(final String message, final String data, final String to){
		String itemsid = null;
		String cnt_clicks = null;
		
		try {
			JSONObject messageObj = new JSONObject(data);
			
			itemsid = messageObj.getString("itemid");
			cnt_clicks = messageObj.getString("cnt_clicks");
		} catch (JSONException e1) {
			ESLog.d("JSONException 1 " + e1);
		}

		
		ESLog.d("Post Notification");
		ESLog.d("itemsid = " + itemsid);
		ESLog.d("cnt_clicks = " + cnt_clicks);
		
		// The anonymous Runnable can only capture final locals, hence these copies.
		final String itemsidF = itemsid;
		final String cnt_clicksF = cnt_clicks;
		
		_currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Bundle params = new Bundle();
				params.putString("message", message);
				// The data string is rebuilt by concatenation, e.g. itemid "42" and cnt_clicks "3"
				// give {"itemid":"42","cnt_clicks":"3"}; a null value appears as the text null.
				params.putString("data", "{\"itemid\":\""+itemsidF+"\",\"cnt_clicks\":\""+cnt_clicksF+"\"}");
				if (isValid(to)) params.putString("to", to);
		
				WebDialog dialog = (new WebDialog.RequestsDialogBuilder(
						_currentActivity, 
						Session.getActiveSession(), 
						params)).setOnCompleteListener(new PostNotificationDialogListener(itemsidF, cnt_clicksF)).build();
				
				dialog.show();
			}
		});
	}
	 
	/**
	 * Carries the item id and click count from PostNotification to the dialog result, then reports
	 * the request id and recipients to the game's OnBegFriends handler.
	 */
	private static final class PostNotificationDialogListener implements WebDialog.OnCompleteListener {
        public String itemsid;
        public String cnt_clicks;
        
        public PostNotificationDialogListener(String itemsid, String cnt_clicks) {
        	this.itemsid = itemsid;
        	this.cnt_clicks = cnt_clicks;
        }

        @Override
        public void onComplete(Bundle values, FacebookException error) {
        	// A closed or failed dialog brings no values: the game only hears that it ended.
        	if (error != null) {
        		OnMessagePosted(false);
        		return;
        	}
        	LogFacebookResponse(values.toString());
        	// false means no toast; the game gets OnPostMade, and RailsActivity gets lastType,
        	// which PostNotification itself never sets.
        	OnMessagePosted(false);
        	RailsActivity.OnFacebookPosted(lastType);
        	
        	String request = null;
        	ESLog.d("request = " + request);
    
        	ESLog.d("onComplete Bundle " + values);
        	
        	// Recipients arrive as keys containing "to[", e.g. to[0]=111 and to[1]=222 become
        	// ["111","222"], and no recipients give "[]"; order follows the Bundle's key
        	// iteration.
        	String friendsIDs = "[";
        	 
        	boolean first = true;
        	for(String key : values.keySet())
        	{
        		if(key.contains("to["))
        		{
        			if(first){
        				friendsIDs += "\"" + values.getString(key) + "\"";
        				first = false;
        			}
        			else
        				friendsIDs += ",\"" + values.getString(key) + "\"";
        		}
        		else if(key.equals("request")) {
        			request = values.getString("request");
        		}
        	}
        		
    		friendsIDs += "]";

    		ESLog.d("request " + request);
        	ESLog.d("friendsIDs " + friendsIDs);
        	ESLog.d("onComplete Bundle " + values);
        	
        	try {
    			JSONObject resultObj = new JSONObject();
    			
    			resultObj.put("requestid", request);
    			resultObj.put("objectid", itemsid);
    			resultObj.put("numrequired", cnt_clicks);
    			// friendsIDs is put as a String, so the JSON sent carries it as a quoted, escaped
    			// string rather than a JSON array.
    			resultObj.put("friends", friendsIDs);
    			UnityPlayer.UnitySendMessage("SocialController", "OnBegFriends", resultObj.toString());
    		} catch (JSONException e) {
    			ESLog.d("JSONException " + e);
    		}
        	
        	// Analytics failures are caught and logged so they cannot break the rest of the dialog
        	// result handling.
        	try {
        		RailsActivity.tracker.trackEvent("social", "facebookPost", "", 0);
        		RailsActivity.tracker.dispatch();
        	}
            catch (Exception e)
        	{
        		ESLog.e("RailroadJava", "Google Analytics error : " + e.toString());
        	}
        }
    }

	
	/**
	 * Posts an Open Graph action, e.g. action "build" and obj "station" send POST
	 * me/railwaygame:build with station=url. An active session must exist, since getActiveSession
	 * is not null-checked here.
	 */
	public static void PostAction(String url, String obj, String action) {
		ESLog.d("Post Action");
		ESLog.d("obj = " + obj);
		ESLog.d("action = " + action);
		ESLog.d("url = " + url);
		
		Bundle params = new Bundle();
		params.putString(obj, url);
		
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Request.executeAndWait(new Request(session, "me/railwaygame:" + action, params, HttpMethod.POST, callback));
        }
	}
	
	/**
	 * Writes the caller's ARGB pixels as a PNG to path; a toast with the path appears only if the
	 * write succeeds, and a failed write is silent.
	 */
	public static void SaveScreenshot(String path, int[] pixels, int width, int height) {
		Bitmap b = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		if (b != null) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.PNG, 100, bos);
			boolean isFailed = false;
			try {
	            writeFile(bos.toByteArray(), path);
			} catch (IOException e) {
				isFailed = true;
			}
			if (!isFailed) {
				String message = RailsActivity.screenshotSaveInfo + " " + path;
				TwitterFacade.OnToastMessage(_currentActivity, message);
			}
		}
	}
	
	/**
	 * Places the game image inside a branded frame and uploads the PNG. The output has the frame's
	 * size; drawing order puts the frame over the screenshot, and then the text and QR images over
	 * the frame.
	 */
	public static void PostScreenshot(String message, String name, String link, String description, int[] pixels, int width, int height) {
		if(!isSessionValid()) return;
		
		Bitmap b = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		if (b != null) {

			int resIdText;
		    // A locale of exactly "ru" picks the Russian caption image; RailsActivity.locale must
		    // be non-null for equals.
		    if (RailsActivity.locale.equals("ru")) resIdText = R.drawable.screenshot_play_ru_nd;
		    else resIdText = R.drawable.screenshot_play_nd;
		    
		    Bitmap bText = BitmapFactory.decodeResource(RailsActivity.Instance.getResources(), resIdText);
		    Bitmap bFrame = BitmapFactory.decodeResource(RailsActivity.Instance.getResources(), R.drawable.screenshot_frame_nd);
		    Bitmap bQR = BitmapFactory.decodeResource(RailsActivity.Instance.getResources(), R.drawable.screenshot_qr_nd);

		    Bitmap bFull = Bitmap.createBitmap(bFrame.getWidth(), bFrame.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bFull);
		    // The screenshot is scaled into the 616x398 area from (14,8) to (630,406); the filter
		    // flag smooths that scaling.
		    canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(14, 8, 630, 406), new Paint(Paint.FILTER_BITMAP_FLAG));
		    canvas.drawBitmap(bFrame, new Rect(0, 0, bFrame.getWidth(), bFrame.getHeight()), new Rect(0, 0, bFrame.getWidth(), bFrame.getHeight()), null);
		    // Caption sits bottom-aligned at x=106: with a frame height H and a text height h it
		    // spans y from H-h to H.
		    canvas.drawBitmap(bText, new Rect(0, 0, bText.getWidth(), bText.getHeight()), new Rect(106, bFrame.getHeight() - bText.getHeight(), 106 + bText.getWidth(), bFrame.getHeight()), null);
		    // QR is pinned to the bottom-right corner by subtracting its size from the frame's
		    // size.
		    canvas.drawBitmap(bQR, new Rect(0, 0, bQR.getWidth(), bQR.getHeight()), new Rect(bFrame.getWidth() - bQR.getWidth(), bFrame.getHeight() - bQR.getHeight(), bFrame.getWidth(), bFrame.getHeight()), null);

		    ByteArrayOutputStream bos = new ByteArrayOutputStream();
		    bFull.compress(Bitmap.CompressFormat.PNG, 100, bos);
		    PostFacebookScreenshot(message, name, link, description, bos.toByteArray());
		}
	}
	
	
	/**
	 * try-with-resources closes the stream even when write throws; FileOutputStream replaces any
	 * existing file, and the IOException reaches the caller.
	 */
	public static void writeFile(byte[] data,String fileName) throws IOException {
		try (OutputStream out = new FileOutputStream(fileName)) {
		    out.write(data);
		}
	}
	
	/**
	 * Shows an uploading toast, then sends the PNG bytes as "source" to me/photos and waits;
	 * callbackScreenshot shows the success or failure toast.
	 */
	public static void PostFacebookScreenshot(String message, String name, String link,
			String description, byte[] data) {
		if(!isSessionValid()) return;
		
		String text = RailsActivity.fbUploadScreenshot;
		// Falls back to English text when RailsActivity has no localized string loaded; the same
		// pattern recurs below.
		if (text == null) text = "Uploading the screenshot...";
		TwitterFacade.OnToastMessage(_currentActivity, text);
		
		try {
			Bundle params = new Bundle();
			params.putByteArray("source", data);
			
			Session session = Session.getActiveSession();
			LogFacebookRequest("me/photos", null, params);
			if (session.isOpened()) {
				Request.executeAndWait(new Request(session, "me/photos", params, HttpMethod.POST, callbackScreenshot));
	        }
		} catch (Exception fe) {
			LogFacebookError(fe);
		}
	}

	/**
	 * The game gets OnPostMade on both success and failure, since callers pass false after errors;
	 * only the toast tells them apart.
	 */
	private static void OnMessagePosted(boolean showToast) {
		UnityPlayer.UnitySendMessage("SocialController", "OnPostMade", "str");
		
		if (showToast) {
			String text = RailsActivity.fbMessageSuccess;
			if (text == null) text = "Facebook message has been posted successfully";
			TwitterFacade.OnToastMessage(_currentActivity, text);
		}
	}

	/**
	 * Reports screenshots to RailsActivity with the fixed post type 9, not lastType.
	 */
	private static void OnScreenshotPosted() {
		UnityPlayer.UnitySendMessage("SocialController", "OnScreenshotPosted", "smth");
		
		String text = RailsActivity.fbUploadSucces;
		if (text == null) text = "Screenshot has been posted successfully";
		RailsActivity.Instance.OnFacebookScreenshotPost();
		TwitterFacade.OnToastMessage(_currentActivity, text);
		
		RailsActivity.OnFacebookPosted(9);
	}

	private static void OnFailedPostingTheScreenshot() {
		String text = RailsActivity.fbUploadFailed;
		if (text == null) text = "Screenshot has not been posted";
		TwitterFacade.OnToastMessage(_currentActivity, text);
	}
	
	/**
	 * Both null and "" count as missing, while whitespace such as " " counts as present.
	 */
	private static boolean isValid(String str) {
		return (str != null) && (str.length() > 0);
	}
	
	/**
	 * If the session lacks publish_actions or email, it only asks for them and returns; that
	 * branch stores nothing, so the post is sent only by a later call once the permissions are
	 * held.
	 */
	public static void PostCustomMessage(String message, String name, String link, String description, String picture, String caption, int type){
		if(!isSessionValid()) return;
		
		Session session = Session.getActiveSession();
		if(!session.getPermissions().containsAll(PERMISSIONS))
		    session.requestNewPublishPermissions(new Session.NewPermissionsRequest(_currentActivity, PERMISSIONS));
		else {
			// Clears the waiting flag so the login callback does not post the same message again.
			isMessageWaiting = false;
			
			lastType = type;
						
			Bundle params = new Bundle();
			if (isValid(name)) params.putString("name", name);
			if (isValid(link)) params.putString("link", link);
			if (isValid(caption)) params.putString("caption", caption);
			if (isValid(description)) {
				if(isValid(message))
				params.putString("description", message + " " + description);
				else
					params.putString("description", description);
			} else {
				if (isValid(message)) params.putString("description", message);
			}
			if (isValid(picture)) params.putString("picture", picture);
			
			if (session.isOpened()) {
				Request.executeAndWait(new Request(session, "me/feed", params, HttpMethod.POST, callback));
				LogFacebookRequest("me/feed", null, params);
	        }
		}
	}
	
	/**
	 * Shared result handler for feed posts, Open Graph actions and deletes: on success it shows
	 * the post toast, and on error it notifies the game without a toast.
	 */
	private static Request.Callback callback = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
            FacebookRequestError error = response.getError();
            ESLog.d("RailroadJava", "response=" + response);
            if (error == null) {
            	ESLog.d("RailroadJava", "OnMessagePosted");
            	OnMessagePosted(true);
            }else{
            	ESLog.d("RailroadJava", "OnMessagePosted FAIL!!!");
                OnMessagePosted(false);
            }
        }
    };
    
    /**
     * Handles the async "me" request: it updates currentUserId and currentUserObj and passes
     * birthday, locale and gender to RailsActivity, using "" for any field missing.
     */
    private static Request.GraphUserCallback callbackUser = new Request.GraphUserCallback() {
        String userData;
        int errorCode = 0;
        
		@Override
		public void onCompleted(GraphUser user, Response response) {
			ESLog.d("RailroadJava", "response=" + response);
			userData = response.toString();
			
            // A failed request brings no user; the one known before stays.
            if (_currentActivity != null && user != null) {
                try {
                	JSONObject jObj = user.getInnerJSONObject();
                	
                	String uid = jObj.getString("id");
                	
                	ESLog.d("RailroadJava", "response=" + jObj.toString());
                	
                	if (!currentUserId.equalsIgnoreCase(uid)) {
    					currentUserId = uid;
    				}
                	
                	String gender = jObj.has("gender") ? jObj.getString("gender") : "";
                    String name = jObj.has("name") ?jObj.getString("name") : "";
                    String birthday = jObj.has("birthday") ? jObj.getString("birthday") : "";
                    String locale = jObj.has("locale") ?jObj.getString("locale") : "";
                    RailsActivity.Instance.OnFBLoggedIn(birthday, locale, gender);
                    currentUserObj = new FacebookUser(name, uid);
                    currentUserObj.gender = gender;
                } catch (JSONException e) {
                	LogFacebookError(e);
                }
            }
		}
    };
    
	/**
	 * Creates the active session once: it restores one from saved state if possible, else makes a
	 * new one. It opens for read only when a cached token was loaded, so startup shows no login
	 * screen. _currentActivity must be set first.
	 */
	public static void onCreate(Bundle savedInstanceState) {
		// Makes SDK logging include access tokens.
		Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
		
		Session session = Session.getActiveSession();
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(_currentActivity, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(_currentActivity);
			}
			Session.setActiveSession(session);
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(_currentActivity).setCallback(statusCallback));
			}
		}
	}
	
	/**
	 * Stores the session in outState so that onCreate can restore it after the activity is
	 * recreated.
	 */
	public static void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
	
	/**
	 * Attaches statusCallback while the activity is started; it and onStop assume onCreate has set
	 * an active session.
	 */
	public static void onStart() {
		Session.getActiveSession().addCallback(statusCallback);
	}

	public static void onStop() {
		Session.getActiveSession().removeCallback(statusCallback);
	}

	/**
	 * Forwards login and permission activity results to the session, which needs them to finish
	 * opening or granting permissions.
	 */
	public static void ActivityCallback(int requestCode, int resultCode, Intent data) {
		Session.getActiveSession().onActivityResult(_currentActivity, requestCode, resultCode, data);
	}
    
    /**
     * Null-safe guard used by the posting methods: false when there is no active session or it is
     * not open.
     */
    public static boolean isSessionValid(){
    	Session session = Session.getActiveSession();
    	if(session != null)
    		return session.isOpened();
    	else
    		return false;
    }
    
    /**
     * When logged out, it stores the post and starts login so that statusCallbackLogin posts it
     * with type 6; otherwise it posts at once.
     */
    public static void OnLoginButtonClickedWithMessage(String message, String name, String link, String description, String picture, String caption){
    	if(!isSessionValid())
    	{
    		SaveStringValuesForWaiting(message, name, link, description, picture, caption);
    		OnLoginButtonClicked();
    	}
    	else
    		PostCustomMessage(message, name, link, description, picture, caption, 6);
    }
    
    public static void OnLoginButtonClicked() {
    	Session session = Session.getActiveSession();
    	// A session that is neither opened nor closed is opened in place; an open or closed one
    	// goes to openActiveSession with login UI allowed.
    	if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(_currentActivity)
                    .setCallback(statusCallbackLogin));
        } else {
            Session.openActiveSession(_currentActivity, true, statusCallbackLogin);
        }
    }
    
    /**
     * PostCustomMessage posts only when the session holds both of these.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "email");
    private static final List<String> PERMISSIONS_USER = Arrays.asList("email");
    
	private static Session.StatusCallback statusCallback = new SessionStatusCallback();
	/**
	 * Runs on every state change but acts only once the session is open: it fetches the user,
	 * notifies the game, logs analytics and replays any waiting post. The flag stays set if
	 * PostCustomMessage only asks for permissions, so the next open callback replays the post
	 * again.
	 */
	private static Session.StatusCallback statusCallbackLogin = new Session.StatusCallback() {
	    @Override
	    public void call(Session session, SessionState state, Exception exception) {
	        if (session.isOpened()) {
	        	RailsActivity.OnFacebookLoggedIn();
	            CurrentUserRequest();
	            UnityPlayer.UnitySendMessage("SocialController", "OnFacebookLoggedIn", "str");
	            
	            try
	    		{
	        		RailsActivity.tracker.trackEvent("social", "facebookConnected", "", 0);
	        		RailsActivity.tracker.dispatch();
	        	}
	            catch (Exception e)
	        	{
	        		ESLog.e("RailroadJava", "Google Analytics error : " + e.toString());
	        	}
	            if (isMessageWaiting) PostCustomMessage(wMessage, wName, wLink, wDescription, wPicture, wCaption, 6);
	        }
	    }
	};
	
	public static void OnLogoutButtonClicked() {
	    // Close the session and clear the access token.
		Session session = Session.getActiveSession();
        // Skips sessions already closed; closing also clears the cached token, so onCreate will
        // not reopen it silently.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
    }
	
	public static void OnFetchFriendsList() {
		FriendsListRequest();
    }
	
	/**
	 * The fields bundle goes only into the log; executeMeRequestAsync is not given it, and
	 * callbackUser gets the result later. Requires an active session, since getPermissions is
	 * called before the open check.
	 */
	public static void CurrentUserRequest(){
		Session session = Session.getActiveSession();
		
		List<String> permissions = session.getPermissions();
		
	    Bundle params = new Bundle();
	    params.putString("fields", "gender,name,locale,birthday");
	    LogFacebookRequest("me", null, params);

	    if (session.isOpened()) {
	    	Request.executeMeRequestAsync(session, callbackUser);
        }
	}
	
	/**
	 * Parses a raw JSON user response and updates the current user, then notifies
	 * OnFacebookUserLoggedIn and fetches friends. errorCode is a field, so after one parse failure
	 * this instance never fetches friends again.
	 */
	public static final class CurrentUserRequestListener extends BaseRequestListener {
        String userData;
        int errorCode = 0;
		boolean doNeedToFetchFriends = false;
        
        public void onComplete(final String response, final Object state) {
        	LogFacebookResponse(response);
        	
        	userData = response;
        	
            if (_currentActivity != null) {
                try {
                	JSONObject jObj = Util.parseJson(userData);
                	String uid = jObj.getString("id");
					
					if (!currentUserId.equalsIgnoreCase(uid)) {
						currentUserId = uid;
					}
    
                	String gender = jObj.has("gender") ? jObj.getString("gender") : "";
                    String name = jObj.has("name") ?jObj.getString("name") : "";
                    String birthday = jObj.has("birthday") ? jObj.getString("birthday") : "";
                    String locale = jObj.has("locale") ?jObj.getString("locale") : "";
                    RailsActivity.Instance.OnFBLoggedIn(birthday, locale, gender);
                    currentUserObj = new FacebookUser(name, uid);
                    currentUserObj.gender = gender;
                    doNeedToFetchFriends = true;
                    UnityPlayer.UnitySendMessage("SocialController", "OnFacebookUserLoggedIn", uid);
                } catch (JSONException e) {
                	LogFacebookError(e);
                	errorCode = 1;
                    e.printStackTrace();
                }
            
                if(errorCode == 0)
                    FriendsListRequest();
            }
        }
        
        public void onIOException(final IOException e, final Object state) {
        	LogFacebookError(e);
        }
        
        public void onMalformedURLException(final MalformedURLException e, final Object state) {
        	LogFacebookError(e);
        }
        
        public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
        	LogFacebookError(e);
        }
    }

	/**
	 * Returns the live shared list, not a copy, so callers see callbackFriends clearing and
	 * refilling it.
	 */
	public static ArrayList<FacebookUser> GetFacebookFriends(){
		return friends;
	}
	
	/**
	 * Filled by callbackFriends and read by PostCustomMessageToRandomFriend.
	 */
	private final static ArrayList<FacebookUser> friends = new ArrayList<FacebookUser>();
	/**
	 * Starts as "" so the equalsIgnoreCase comparisons have a non-null receiver before the first
	 * login.
	 */
	private static String currentUserId = "";
	private static FacebookUser currentUserObj = null;
	public static FacebookUser GetCurrentUserObj() { return currentUserObj; }
	/**
	 * Cleared by LogoutRequestListener when a logout ends or fails.
	 */
	private static boolean isLoggingOut = false;
    
	/**
	 * Blocks until callbackFriends has run; the log line is written even when the session is not
	 * open and nothing is sent.
	 */
	public static void FriendsListRequest() {
    	Session session = Session.getActiveSession();
    	LogFacebookRequest("me/friends", null, null);
        if (session.isOpened()) {
        	Request.executeAndWait(Request.newMyFriendsRequest(session, callbackFriends));
        }
    }
	
	/**
	 * Replaces the friends list and sends two ";"-joined strings, e.g. users A(1) and B(2) give
	 * "A;B" and "1;2". The separator is added before the null check, so a null between 1 and 3
	 * gives "1;;3".
	 */
	private static Request.GraphUserListCallback callbackFriends = new Request.GraphUserListCallback() {

		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			ESLog.d("RailroadJava", "response" + response);
			String friendNameIDsString = "";
			String friendIDsString = "";
			// A failed request brings no list; the friends known before stay.
			if (users == null) return;

			friends.clear();
			for(int i = 0; i < users.size(); ++i){
	
				if(friendIDsString.length()>0) friendIDsString += ";";
				if(friendNameIDsString.length()>0) friendNameIDsString += ";";
	
				if(users.get(i)!=null){
					friendIDsString += users.get(i).getId();
					friendNameIDsString += users.get(i).getName();
					friends.add(new FacebookUser(users.get(i).getName(), users.get(i).getId()));
				}
			}
			
			UnityPlayer.UnitySendMessage("SocialController", "OnFriendsNamesDownloaded", friendNameIDsString);
			UnityPlayer.UnitySendMessage("SocialController", "OnFriendsDownloaded", friendIDsString);
			// Replays the waiting random-friend post, which now picks from the new list, or posts
			// to "me" if it is still empty.
			if (doNeedToPostToRandomFriend) PostCustomMessageToRandomFriend(wfMessage, wfName, wfLink, wfDescription, wfPicture, wfCaption);
		}

    };
    
    
    /**
     * Parses a raw friends response's "data" array into the same two ";"-joined strings that
     * callbackFriends sends.
     */
    public static final class FriendListRequestListener extends BaseRequestListener {
        String friendData;
        
		public void onComplete(final String response, final Object state) {
			LogFacebookResponse(response);
			
			friendData = response;
			
			try {
				JSONArray objs = Util.parseJson(friendData).getJSONArray("data");
				friends.clear();
				
				String friendNameIDsString = "";
				String friendIDsString = "";
	
				for(int i = 0; i < objs.length(); ++i){
					JSONObject obj = objs.getJSONObject(i);
					
					if(friendIDsString.length()>0) friendIDsString += ";";
					if(friendNameIDsString.length()>0) friendNameIDsString += ";";
	
					friendIDsString += obj.getString("id");
					friendNameIDsString += obj.getString("name");
				}
				
				UnityPlayer.UnitySendMessage("SocialController", "OnFriendsNamesDownloaded", friendNameIDsString);
				UnityPlayer.UnitySendMessage("SocialController", "OnFriendsDownloaded", friendIDsString);
			} catch (JSONException e) {
				LogFacebookError(e);
				e.printStackTrace();
			}
        
        }
    }
    
    /**
     * Sends DELETE on the given graph id and waits; the shared callback reports it, so a success
     * shows the post toast.
     */
    public static void DeleteFacebookNotification(final String id) {
    	ESLog.d("DeleteFacebookNotification: " + id);
		
    	Session session = Session.getActiveSession();
		if (session.isOpened()) {
			Request.executeAndWait(new Request(session, id, null, HttpMethod.DELETE, callback));
        }
    }
    
    /**
     * Fetches me/apprequests and waits; callbackNotif forwards the "data" array to the game.
     */
    public static void GetAllFacebookNotifications(final String s) {
    	Session session = Session.getActiveSession();
    	if (session.isOpened()) {
			Request.executeAndWait(new Request(session, "me/apprequests", null, HttpMethod.GET, callbackNotif));
        }
    }
    
    public static class GetAllFacebookNotificationsRequestListener  extends BaseRequestListener {
    	/**
    	 * Shows the post toast before parsing, so it appears even when the JSON below fails to
    	 * parse.
    	 */
    	public void onComplete(final String response, final Object state) {
    		OnMessagePosted(true);
    		
    		JSONObject resultObject;
			try {
				resultObject = new JSONObject(response);
				
	    		JSONArray dataObjects = resultObject.getJSONArray("data");
	    		
	    		String strTosend = dataObjects.toString();
	    		ESLog.d("strTosend" + strTosend);
	    		
	    		UnityPlayer.UnitySendMessage("SocialController", "OnGetAllFacebookNotifications", strTosend);
	    		
			} catch (JSONException e) {
				ESLog.d("JSONException " + e);
			}
    		
    		ESLog.d("Timeline response: " + response);
        }
    }
    
    public static class DeleteRequestListener extends BaseRequestListener {
    	public void onComplete(final String response, final Object state) {
        	
    		ESLog.d("Timeline response: " + response);
        }
    }
    
    /**
     * On error nothing reaches the game; on success the graph object is taken to hold a "data"
     * array.
     */
    private static Request.Callback callbackNotif = new Request.Callback() {
    	public void onCompleted(Response response) {
			FacebookRequestError error = response.getError();
			if (error == null) {
				ESLog.d("RailroadJava", "OnMessagePosted");
				
	    		try {
	    			JSONObject jsnObj = response.getGraphObject().getInnerJSONObject();
	    			JSONArray dataObjects = jsnObj.getJSONArray("data");
	    			String strTosend = dataObjects.toString();
		    		ESLog.d("strTosend" + strTosend);

		    		UnityPlayer.UnitySendMessage("SocialController", "OnGetAllFacebookNotifications", strTosend);
	    		
	    		} catch (JSONException e) {
	    			ESLog.d("JSONException " + e);
	    		}
			
				ESLog.d("Timeline response: " + response);
			}
        }
    };

    /**
     * On success it finishes the logout on mHandler's thread; the error paths only clear
     * isLoggingOut and never call onLogoutFinish.
     */
    private static final class LogoutRequestListener extends BaseRequestListener {
        public void onComplete(String response, Object state) {
        	LogFacebookResponse(response);
        	
            // finish the logout on the handler's thread
        	mHandler.post(new Runnable() {
        		public void run() {
        			isLoggingOut = false;
        			SessionEvents.onLogoutFinish();
        		}
        	});
        }
        
        public void onIOException(final IOException e, final Object state) {
        	LogFacebookError(e);
            isLoggingOut = false;
        }
        
        public void onMalformedURLException(final MalformedURLException e, final Object state) {
        	LogFacebookError(e);
            isLoggingOut = false;
        }
        
        public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
        	LogFacebookError(e);
            isLoggingOut = false;
        }
    }

    /**
     * Only the end of a logout acts here: it clears SessionStore for the current activity.
     */
    private static class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
        public void onAuthSucceed() {
        }
        
        public void onAuthFail(String error) {
        }

        public void onLogoutBegin() {        
        }

        public void onLogoutFinish() {
        	SessionStore.clear(_currentActivity);	     
        }
    }
    
    public static class SampleAuthListener implements SessionEvents.AuthListener {
        public void onAuthSucceed() {
        }
        
        public void onAuthFail(String error) {
        }
    }
    
    /**
     * Tells the game the user has logged out once a logout finishes.
     */
    public static class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }
        
        public void onLogoutFinish() {
        	UnityPlayer.UnitySendMessage("SocialController", "OnFacebookLoggedOut", "input");
        }
    }

	/**
	 * Shows a full-screen WebDialog for the given action and records it in the shared dialog
	 * fields. On success the listener clears the dialog and shows the post toast; on cancel or
	 * error the game hears nothing, and only the action and params are cleared.
	 */
	private static void showDialogWithoutNotificationBar(String action, Bundle params) {
        dialog = (
        	new WebDialog.Builder(_currentActivity, Session.getActiveSession(), action, params)
            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                @Override
                public void onComplete(Bundle values, FacebookException error) {
                	if (error == null) {
                        ESLog.d("RailroadJava", "values=" + values.toString());
                		dialog = null;
                		OnMessagePosted(true);
                	}
                	
                	dialogAction = null;
                	dialogParams = null;
                }
            }))
            .build();
        Window dialog_window = dialog.getWindow(); 
        // setFlags with the same value and mask turns FLAG_FULLSCREEN on, hiding the status bar
        // over the dialog.
        dialog_window.setFlags(
        	WindowManager.LayoutParams.FLAG_FULLSCREEN, 
        	WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Recorded after the build so the listener, which clears them, can only run once they are
        // set.
        dialogAction = action;
        dialogParams = params;
        dialog.show();
    }
	
	/**
	 * Handles a completed wall post: it shows the toast, reports lastType to RailsActivity and
	 * logs the analytics event.
	 */
	public static class WallPostRequestListener extends BaseRequestListener {
        @Override
		public void onComplete(final String response, final Object state) {
        	LogFacebookResponse(response);
        	
			OnMessagePosted(true);
        	
        	RailsActivity.OnFacebookPosted(lastType);
        	
        	try
    		{
        		RailsActivity.tracker.trackEvent("social", "facebookPost", "", 0);
        		RailsActivity.tracker.dispatch();
        	}
            catch (Exception e)
        	{
        		ESLog.e("RailroadJava", "Google Analytics error : " + e.toString());
        	}
        }
        
        @Override
		public void onIOException(final IOException e, final Object state) {
        	LogFacebookError(e);
        }
        
        @Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {
        	LogFacebookError(e);
        }
        
        @Override
		public void onFileNotFoundException(final FileNotFoundException e, final Object state) {
        	LogFacebookError(e);
        }
    }

	/**
	 * Maps the photo upload result to the success path (game message, toast, post type 9) or the
	 * failure toast.
	 */
	private static Request.Callback callbackScreenshot = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
            FacebookRequestError error = response.getError();
            ESLog.d("RailroadJava", "response=" + response);
            if (error == null) {
            	ESLog.d("RailroadJava", "OnScreenshotPosted");
                OnScreenshotPosted();
            }else{
            	ESLog.d("RailroadJava", "OnScreenshotPosted FAIL!!!");
                OnFailedPostingTheScreenshot();
            }
        }
    };

    /**
     * Same success and failure handling as callback: a toast on success, the game message either
     * way.
     */
    private static Request.Callback callbackAction = new Request.Callback() {
        @Override
        public void onCompleted(Response response) {
        	FacebookRequestError error = response.getError();
            ESLog.d("RailroadJava", "response=" + response);
            if (error == null) {
            	ESLog.d("RailroadJava", "OnMessagePosted");
                OnMessagePosted(true);
            }else{
            	ESLog.d("RailroadJava", "OnMessagePosted FAIL!!!");
                OnMessagePosted(false);
            }
        }
    };

    /**
     * Passed to restored or reopened sessions in onCreate and attached in onStart; it only tells
     * RailsActivity that the session is open.
     */
    private static class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            if (session.isOpened()) {
                RailsActivity.OnFacebookLoggedIn();
            }
        }
    }
}
