package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph requests (the service is not reachable here). Requests run
 * against a small in-memory graph that starts from graph.json beside this file: a GET answers the
 * object at the path; a POST to a feed, photos, apprequests or action path ("me/app:action")
 * stores the item there and answers its new id; a DELETE of an id removes that item; any other
 * path answers an error. Only a test's own call to setOfflineForTest makes every request fail, as
 * without a network.
 */
public class Request {
	private static JSONObject graph;
	private static int lastId = 1000;
	private static boolean offline;
	private final String graphPath;
	private final Bundle params;
	private final HttpMethod method;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath, Bundle params, HttpMethod method, Callback callback) {
		this.graphPath = graphPath;
		this.params = params;
		this.method = method;
		this.callback = callback;
	}

	public static void setOfflineForTest(boolean offline) {
		Request.offline = offline;
	}

	public static Response executeAndWait(Request request) {
		Response response;
		try {
			if (offline) {
				throw new JSONException("No network");
			}
			response = new Response(request.run(), null);
		} catch (JSONException e) {
			response = new Response(null, new FacebookRequestError(e.getMessage()));
		}
		if (request.callback != null) {
			request.callback.onCompleted(response);
		}
		return response;
	}

	/** The callback runs later on the main thread, as an answer from the network would. */
	public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
		final Request request = new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject user = response.getGraphObject();
				callback.onCompleted(user == null ? null : new GraphUser(user.getInnerJSONObject()), response);
			}
		});
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				executeAndWait(request);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				if (response.getGraphObject() == null) {
					callback.onCompleted(null, response);
					return;
				}
				List<GraphUser> users = new ArrayList<GraphUser>();
				JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
				for (int i = 0; i < data.length(); i++) {
					users.add(new GraphUser(data.optJSONObject(i)));
				}
				callback.onCompleted(users, response);
			}
		});
	}

	private JSONObject run() throws JSONException {
		synchronized (Request.class) {
			if (graph == null) {
				InputStream in = Request.class.getResourceAsStream("graph.json");
				graph = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			if (method == HttpMethod.GET && graph.has(graphPath)) {
				return graph.getJSONObject(graphPath);
			}
			if (method == HttpMethod.POST && graphPath.matches("[^/]+/(feed|photos|apprequests|[^/]*:[^/]*)")) {
				JSONObject item = new JSONObject().put("id", String.valueOf(++lastId));
				for (String key : params.keySet()) {
					Object value = params.get(key);
					item.put(key, value instanceof byte[] ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : value);
				}
				if (!graph.has(graphPath)) {
					graph.put(graphPath, new JSONObject().put("data", new JSONArray()));
				}
				graph.getJSONObject(graphPath).getJSONArray("data").put(item);
				graph.put(item.getString("id"), item);
				return new JSONObject().put("id", item.getString("id"));
			}
			if (method == HttpMethod.DELETE && graph.remove(graphPath) != null) {
				for (Iterator<String> paths = graph.keys(); paths.hasNext();) {
					JSONArray data = graph.getJSONObject(paths.next()).optJSONArray("data");
					for (int i = data == null ? -1 : data.length() - 1; i >= 0; i--) {
						if (graphPath.equals(data.getJSONObject(i).optString("id"))) {
							data.remove(i);
						}
					}
				}
				return new JSONObject().put("success", true);
			}
			throw new JSONException("Unknown path " + method + " " + graphPath);
		}
	}
}
