/*
 * Looks up places by name and time zones by coordinates against the app's own server, caching both
 * results. Each cache miss runs on a fresh thread and delivers its result on the main thread; a
 * cache hit calls the listener at once on the caller's thread. Choosing a location or coordinates
 * first pushes them to native code, then records customLocation, refreshes the now view and the
 * popup, and updates the time machine's time zone. useCurrentLocation clears the custom choice.
 * Picking on the sky is switched through native methods, and updatePickedLocation routes a pick to
 * useCoordinates on the UI thread.
 */
package com.fenvovo.nightsky;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class WorldTravellerManager {

	/**
	 * Callback for findLocation; it runs on the main thread after a network lookup, or on the
	 * caller's thread for a cached result.
	 */
	public interface LocationListener {
		void onLocationFound(WorldTravellerLocation location);

		void onError();
	}

	/**
	 * Callback for findTimeZone, with the same threading as LocationListener.
	 */
	public interface TimezoneListener {
		void onTimezoneFound(float timezone);

		void onError();
	}

	/**
	 * Private data members
	 */
	private static WorldTravellerManager			instance		= null;
	/**
	 * Cache keyed by the exact query text; lookups differing only in case or spacing go to the
	 * server again. Synchronized, as workers store results while other threads read.
	 */
	private Map<String, WorldTravellerLocation>		searchResults	= Collections.synchronizedMap(new TreeMap<String, WorldTravellerLocation>());
	/**
	 * The location chosen by name or by coordinates; it is null while the device's current
	 * location is in use, and WorldTravellerNowView stays hidden while it is null.
	 */
	private WorldTravellerLocation					customLocation	= null;

	/**
	 * Time zones keyed by the coordinates' float text, so 51.5f and -0.12f give "51.5x-0.12";
	 * synchronized like searchResults.
	 */
	private Map<String, Float>						cachedTimezones	= Collections.synchronizedMap(new TreeMap<String, Float>());
	/**
	 * Used to post results from worker threads to the main thread.
	 */
	private Handler									handler			= new Handler(Looper.getMainLooper());

	private WorldTravellerManager() {

	}

	public static synchronized WorldTravellerManager getInstance() {
		if (instance == null) {
			instance = new WorldTravellerManager();
		}

		return instance;
	}

	public void findLocation(final String locationName, final LocationListener listener) {
		// On a hit the listener is called synchronously, before findLocation returns.
		if (searchResults.containsKey(locationName)) {
			if (listener != null) {
				listener.onLocationFound(searchResults.get(locationName));
			}
		} else {
			// A name missing from the cache starts a request even if one for the same name is
			// already running; both results are stored and the later put wins.
			Thread thr = new Thread() {
				@Override
				public void run() {
					HttpURLConnection urlConnection = null;
					try {
						// The name is URL-encoded as UTF-8 so spaces and non-ASCII characters
						// survive in the query string.
						URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url)
								+ "/geolocation.php?action=geocode&location=" + URLEncoder.encode(locationName, "UTF-8"));

						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();

						InputStream is = urlConnection.getInputStream();
						StringBuilder buffer = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line = null;

						while ((line = reader.readLine()) != null) {
							buffer.append(line);
						}

						reader.close();

						final JSONObject response = new JSONObject(buffer.toString());

						// Any result other than "ok", compared case-insensitively, is reported as
						// onError and nothing is cached; a missing field inside location throws
						// and goes to the catch instead.
						if (response.getString("result").equalsIgnoreCase("ok")) {
							JSONObject locationObject = response.getJSONObject("location");
							final WorldTravellerLocation newLocation = new WorldTravellerLocation();
							newLocation.setName(locationObject.getString("name"));
							newLocation.setAddress(locationObject.getString("address"));
							newLocation.setLatitude(locationObject.getDouble("latitude"));
							newLocation.setLongitude(locationObject.getDouble("longitude"));
							newLocation.setTimezone((float) locationObject.getDouble("timezone"));

							// Written from a worker thread while findLocation reads it on the
							// caller's thread, through the synchronized map.
							searchResults.put(locationName, newLocation);

							if (listener != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onLocationFound(newLocation);
									}
								});
							}
						} else {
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
						Log.e("WorldTravellerManager", "Unable to lookup location: " + e.getMessage());

						if (listener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError();
								}
							});
						}
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			};

			thr.start();
		}
	}

	public void findTimeZone(final float latitude, final float longitude, final TimezoneListener listener) {
		// Two floats joined by "x", so the same float coordinates always give the same key.
		final String cacheKey = latitude + "x" + longitude;

		if (cachedTimezones.containsKey(cacheKey)) {
			if (listener != null) {
				listener.onTimezoneFound(cachedTimezones.get(cacheKey));
			}
		} else {
			Thread thr = new Thread() {
				@Override
				public void run() {
					HttpURLConnection urlConnection = null;
					try {
						// Coordinates go in as Java's float text without encoding, for example
						// latitude=-33.86.
						URL url = new URL(ResourcesManager.getInstance().getString(R.string.server_url)
								+ "/geolocation.php?action=timezone&latitude=" + latitude + "&longitude=" + longitude);

						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();

						InputStream is = urlConnection.getInputStream();
						StringBuilder buffer = new StringBuilder();
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line = null;

						while ((line = reader.readLine()) != null) {
							buffer.append(line);
						}

						reader.close();

						final JSONObject response = new JSONObject(buffer.toString());

						if (response.getString("result").equalsIgnoreCase("ok")) {
							float timezone = (float) response.getDouble("timezone");

							// Cached before the listener is notified, so a later call with the
							// same key is answered at once.
							cachedTimezones.put(cacheKey, timezone);

							if (listener != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										listener.onTimezoneFound(timezone);
									}
								});
							}
						} else {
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
						Log.e("WorldTravellerManager", "Unable to lookup timezone: " + e.getMessage());

						if (listener != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									listener.onError();
								}
							});
						}
					} finally {
						if (urlConnection != null) {
							urlConnection.disconnect();
						}
					}
				}
			};

			thr.start();
		}
	}

	/**
	 * Clears customLocation before the native switch, so the now view's shouldDisplay turns false
	 * and the view hides on its next poll.
	 */
	public void useCurrentLocation() {
		customLocation = null;

		internalUseCurrentLocation();

		TimeMachineView.getInstance().resetTimezone();
	}

	/**
	 * Native coordinates are set before customLocation and the views. The location's stored time
	 * zone is applied directly, with no lookup, and the location must be non-null because its
	 * getters are called at once.
	 */
	public void useLocation(final WorldTravellerLocation location) {
		internalUserCoordinates((float) location.getLatitude(), (float) location.getLongitude());

		customLocation = location;

		// Update custom location popup
		WorldTravellerNowView.getInstance().setLocation(customLocation);
		WorldTravellerPopup.getInstance().setLocation(customLocation);
		WorldTravellerPopup.getInstance().show();

		// Set timezone
		TimeMachineView.getInstance().setTimezone(location.getTimezone());
	}

	/**
	 * Degrees are split in base 60: 12.3456 gives 12°20'44".
	 */
	private String buildStringForCoordinates(double latitude, double longitude) {
		// Each part is floored, so values are truncated, never rounded, and the sign only picks
		// the direction letter. For example, -33.8688 gives 33°52'7"S, since 0.8688 × 60 = 52.128
		// and 0.128 × 60 = 7.68.
		int degrees = (int) Math.floor(Math.abs(latitude));
		int minutes = (int) Math.floor((Math.abs(latitude) - Math.floor(Math.abs(latitude))) * 60.0f);
		int seconds = (int) Math.floor(((Math.abs(latitude) * 60.0f) - Math.floor((Math.abs(latitude) * 60.0f))) * 60.0f);
		String direction = (latitude < 0) ? "S" : "N";

		int degreesLong = (int) Math.floor(Math.abs(longitude));
		int minutesLong = (int) Math.floor((Math.abs(longitude) - Math.floor(Math.abs(longitude))) * 60.0f);
		int secondsLong = (int) Math.floor(((Math.abs(longitude) * 60.0f) - Math.floor((Math.abs(longitude) * 60.0f)))
				* 60.0f);
		String directionLong = (longitude < 0) ? "W" : "E";

		return degrees + "°" + minutes + "'" + seconds + "\"" + direction + " " + degreesLong + "°" + minutesLong + "'"
				+ secondsLong + "\"" + directionLong;
	}

	/**
	 * Name and address are both the formatted coordinates. The time zone stays unset until
	 * findTimeZone answers, which happens before this method returns if the key is already cached.
	 */
	public void useCoordinates(double latitude, double longitude) {
		internalUserCoordinates((float) latitude, (float) longitude);

		final WorldTravellerLocation selectedLocation = new WorldTravellerLocation();
		selectedLocation.setName(buildStringForCoordinates(latitude, longitude));
		selectedLocation.setAddress(buildStringForCoordinates(latitude, longitude));
		selectedLocation.setLatitude(latitude);
		selectedLocation.setLongitude(longitude);

		customLocation = selectedLocation;

		// Update custom location popup
		WorldTravellerNowView.getInstance().setLocation(customLocation);
		WorldTravellerPopup.getInstance().setLocation(customLocation);
		WorldTravellerPopup.getInstance().show();

		// Look up the timezone for the picked coordinates
		findTimeZone((float) latitude, (float) longitude, new TimezoneListener() {
			@Override
			public void onTimezoneFound(float timezone) {
				selectedLocation.setTimezone(timezone);

				TimeMachineView.getInstance().setTimezone(timezone);
			}

			@Override
			public void onError() {
				// A failed lookup keeps the custom location active and the time machine's current
				// time zone, and shows an alert on MainActivity.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());

				alertDialogBuilder.setTitle(R.string.app_name);
				alertDialogBuilder.setMessage(R.string.timezone_not_found);
				alertDialogBuilder.setNeutralButton("Ok", null);

				alertDialogBuilder.create().show();
			}
		});
	}

	public WorldTravellerLocation getCustomLocation() {
		return customLocation;
	}

	/**
	 * Calls into native code only when the picking state would actually change;
	 * stopPickingLocation mirrors this.
	 */
	public void startPickingLocation() {
		if (internalIsPickingLocation() == false) {
			internalSetPickingLocation(true);
		}
	}

	public void stopPickingLocation() {
		if (internalIsPickingLocation() == true) {
			internalSetPickingLocation(false);
		}
	}

	// Callbacks
	private static void updatePickedLocation(final float latitude, final float longitude) {
		// Posts to MainActivity's UI thread so that useCoordinates, which changes views and shows
		// the popup, runs there whatever thread calls this method.
		MainActivity.getInstance().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WorldTravellerManager.getInstance().useCoordinates(latitude, longitude);
			}
		});
	}

	// Native Methods
	private static native void internalUseCurrentLocation();

	private static native void internalUserCoordinates(float latitude, float longitude);

	private static native void internalSetPickingLocation(boolean value);

	private static native boolean internalIsPickingLocation();
}
