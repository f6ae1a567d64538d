package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's web dialog (the service is not reachable here). Showing it
 * stands for the user confirming it: it completes at once with no error. An "apprequests" dialog
 * posts the request to me/apprequests and answers its "request" id and its recipients as "to[0]",
 * "to[1]"... taken from the "to" or "suggestions" parameter. Only a test's own call to
 * closeNextForTest makes the next dialog stand for the user closing it: it completes with an error.
 */
public class WebDialog extends Dialog {
	private final Session session;
	private final String action;
	private final Bundle params;
	private final OnCompleteListener listener;
	private static boolean closeNext;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, action, params, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, session, "apprequests", params);
		}
	}

	private WebDialog(Context context, Session session, String action, Bundle params, OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.action = action;
		this.params = params;
		this.listener = listener;
	}

	public static void closeNextForTest() {
		closeNext = true;
	}

	@Override
	public void show() {
		super.show();
		if (closeNext) {
			closeNext = false;
			dismiss();
			listener.onComplete(null, new FacebookException());
			return;
		}
		Bundle values = new Bundle();
		if ("apprequests".equals(action)) {
			String to = params.containsKey("to") ? params.getString("to") : params.getString("suggestions", "");
			Bundle request = new Bundle(params);
			request.putString("to", to);
			Response response = Request.executeAndWait(new Request(session, "me/apprequests", request, HttpMethod.POST, null));
			values.putString("request", response.getGraphObject().getInnerJSONObject().optString("id"));
			String[] recipients = to.isEmpty() ? new String[0] : to.split(",");
			for (int i = 0; i < recipients.length; i++) {
				values.putString("to[" + i + "]", recipients[i]);
			}
		}
		dismiss();
		if (listener != null) {
			listener.onComplete(values, null);
		}
	}
}
