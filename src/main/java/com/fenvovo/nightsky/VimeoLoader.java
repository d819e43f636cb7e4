/*
 * Resolves a Vimeo video ID to a playable stream URL by fetching the player's config JSON on a new
 * background thread. It then picks one entry from the config's progressive file list. The URL, or
 * an error for any failure, is posted to the listener on the main thread through the handler.
 */
package com.fenvovo.nightsky;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class VimeoLoader {

	//
	// Private Data Members
	//
	private static VimeoLoader instance	= null;
	/**
	 * Bound to the main looper, so every listener callback runs on the UI thread.
	 */
	private final Handler		handler	= new Handler(Looper.getMainLooper());

	//
	// Public Interfaces
	//
	public interface VideoURLListener {
		void onURLReceived(String url);

		void onError();
	}

	//
	// Construction/Destruction
	//
	private VimeoLoader() {
	}

	//
	// Static Methods
	//
	public static synchronized VimeoLoader getInstance() {
		if (instance == null) {
			instance = new VimeoLoader();
		}

		return instance;
	}

	//
	// Public Methods
	//
	public void loadVideo(final String videoID, final VideoURLListener listener) {
		// Each call starts its own thread, so concurrent requests run independently of one
		// another.
		Thread thr = new Thread() {
			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				try {
					URL url = new URL("https://player.vimeo.com/video/" + videoID + "/config");

					Log.e("VimeoLoader", "Request URL - " + url.toString());

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.connect();

					Log.e("VimeoLoader", "Connecting...");

					InputStream is = urlConnection.getInputStream();
					StringBuilder buffer = new StringBuilder();
					BufferedReader reader = new BufferedReader(new InputStreamReader(is));
					String line = null;

					Log.e("VimeoLoader", "Read stream...");

					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					reader.close();

					Log.e("VimeoLoader", "Parse JSON...");

					final JSONObject response = new JSONObject(buffer.toString());

					JSONArray videosArrayObject = response.getJSONObject("request").getJSONObject("files")
							.getJSONArray("progressive");

					// Picks an entry near the middle: length 4 gives 4 / 2 - 1 = 1, length 5 also
					// gives index 1 because the division is integer, and length 1 gives -1, which
					// is clamped to 0 below.
					int videoIndex = ((int) Math.ceil(videosArrayObject.length() / 2)) - 1;

					if (videoIndex < 0) {
						videoIndex = 0;
					}

					// With an empty array this sets the index back to -1, so getJSONObject throws
					// and the catch reports onError.
					if (videoIndex >= videosArrayObject.length()) {
						videoIndex = videosArrayObject.length() - 1;
					}

					JSONObject videoObject = videosArrayObject.getJSONObject(videoIndex);

					if (videoObject != null) {
						final String videoURL = videoObject.getString("url");

						// Return
						if (listener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onURLReceived(videoURL);
								}
							});
						}
					} else {
						Log.e("VimeoLoader", "Unable to load video info, no SD element found");

						if (listener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError();
								}
							});
						}
					}
				} catch (Exception e) {
					// Network failures, HTTP error statuses, malformed JSON and missing keys all
					// end here and reach the listener as onError.
					Log.e("VimeoLoader", "Unable to load video info: " + e.getMessage());

					if (listener != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onError();
							}
						});
					}
				} finally {
					// Releases the connection on both the success and the failure path.
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		};

		thr.start();
	}
}
