/*
 * Loads the publisher's game list from a JSON feed and feeds it to a list adapter. updateMoreGames
 * hands the request to RequestManager, parse turns the body's "games" array into Game objects, and
 * deliver swaps them into the adapter on the UI thread and then tells the delegate. For each row
 * the adapter checks whether the game's package is installed and gives the button a play or
 * install action.
 */
package com.elravo.myrailway;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the publisher's game list from its more-games feed and shows it as a list: each game with
 * a button that plays it when it is installed and opens its market link when not.
 */
public class MoreGamesController {
	private static final String FEED_URL = "http://offers.example/moregames.json";

	public interface MoreGamesDelegate {
		void onSuccess();

		void onFailure();
	}

	private static class Game {
		String name;
		String description;
		String packageName;
		String link;
	}

	private final Context context;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final GamesAdapter adapter = new GamesAdapter();
	private MoreGamesDelegate delegate;

	public MoreGamesController(Context context) {
		this.context = context;
	}

	public void setDelegate(MoreGamesDelegate delegate) {
		this.delegate = delegate;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	/** Loads the list in the background; the delegate hears the result on the UI thread. */
	public void updateMoreGames() {
		// Success and failure both end in deliver, which reports back on the UI thread.
		RequestManager.instance().sendGetRequest(FEED_URL, "", 15000, 2, new RequestManager.RequestListener() {
			@Override
			public boolean getCancelFlag() {
				return false;
			}

			@Override
			public void onSuccess(int code, byte[] body) {
				try {
					// The body is decoded as UTF-8; a body that is not JSON, or that has no
					// "games" array, counts as a failure.
					deliver(parse(new String(body, StandardCharsets.UTF_8)));
				} catch (JSONException e) {
					deliver(null);
				}
			}

			@Override
			public void onDataReceived(ByteArrayOutputStream data) {
			}

			@Override
			public void onFailure() {
				deliver(null);
			}
		});
	}

	private static List<Game> parse(String body) throws JSONException {
		JSONArray list = new JSONObject(body).getJSONArray("games");
		List<Game> games = new ArrayList<Game>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject json = list.getJSONObject(i);
			Game game = new Game();
			// optString gives an empty string for a missing key, so an incomplete entry still
			// becomes a row instead of failing the list.
			game.name = json.optString("name");
			game.description = json.optString("description");
			game.packageName = json.optString("package");
			game.link = json.optString("link");
			games.add(game);
		}
		return games;
	}

	/** Null games is a failure: the list loaded before, if any, stays. */
	private void deliver(final List<Game> games) {
		// The adapter's list is replaced only on the UI thread, matching notifyDataSetChanged, and
		// the delegate is told afterwards. The delegate may be null.
		uiHandler.post(new Runnable() {
			public void run() {
				if (games != null) {
					adapter.games = games;
					adapter.notifyDataSetChanged();
				}
				if (delegate != null) {
					if (games != null)
						delegate.onSuccess();
					else
						delegate.onFailure();
				}
			}
		});
	}

	private boolean isInstalled(String packageName) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that is
			// the only "not installed" answer.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private class GamesAdapter extends BaseAdapter {
		List<Game> games = new ArrayList<Game>();

		@Override
		public int getCount() {
			return games.size();
		}

		@Override
		public Object getItem(int position) {
			return games.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position serves as the id, so ids change whenever a new list is delivered.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.moregames_cell, parent, false);
			final Game game = games.get(position);
			((TextView)row.findViewById(R.id.package_caption)).setText(game.name);
			((TextView)row.findViewById(R.id.package_desc)).setText(game.description);
			// Checked each time the row is bound, so a game installed since the last bind shows
			// play once the list is redrawn.
			final boolean installed = isInstalled(game.packageName);
			Button button = row.findViewById(R.id.button_action);
			button.setText(installed ? R.string.play_text : R.string.install_text);
			// A new listener each bind, so a recycled row never opens the previous game.
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = installed ? context.getPackageManager().getLaunchIntentForPackage(game.packageName)
							: new Intent(Intent.ACTION_VIEW, Uri.parse(game.link));
					// getLaunchIntentForPackage can return null, and the click then does nothing.
					if (intent != null) {
						// Needed because the context need not be an Activity, and starting an
						// activity from another context requires a new task.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
						} catch (ActivityNotFoundException e) {
							ESLog.e("MoreGames", "Nothing opens " + intent);
						}
					}
				}
			});
			return row;
		}
	}
}
