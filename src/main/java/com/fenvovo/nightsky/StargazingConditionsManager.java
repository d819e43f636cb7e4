/*
 * Fetches stargazing conditions for a coordinate pair from two server calls, weather and then sky
 * info, on a background thread, and hands the result to a listener. Both JSON replies must report
 * "ok" before they are combined into one StargazingConditions object. The last good result is kept
 * with its coordinates, under the manager's lock, as a one-entry cache. Results and failures from
 * the network thread are posted to the main thread through the handler.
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

import org.json.JSONObject;

public class StargazingConditionsManager
{
	/**
	 * Created lazily by the synchronized getInstance, so only one manager and one cache exist per
	 * process.
	 */
	private static StargazingConditionsManager instance = null;

	/**
	 * Bound to the main looper, so listener callbacks that come from the worker thread run on the
	 * UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * One-entry cache guarded by this manager's monitor; the three fields are written together, so
	 * a reader never pairs a result with another request's coordinates.
	 */
	private StargazingConditions cachedConditions = null;
	private double cachedLatitude = 0;
	private double cachedLongitude = 0;

	public interface StargazingConditionsListener
	{
		void onStargazingConditionsReceived(StargazingConditions value);
		void onRequestFailed();
	}

	private StargazingConditionsManager()
	{
		// Private constructor for singleton pattern
	}

	public static synchronized StargazingConditionsManager getInstance()
	{
		if (instance == null)
		{
			instance = new StargazingConditionsManager();
		}

		return instance;
	}

	public void requestConditions(final double latitude, final double longitude, final StargazingConditionsListener listener)
	{
		// A cached result for the same coordinates is delivered at once on the calling thread, and
		// a fresh request still follows, so the listener can be called twice.
		StargazingConditions cached = null;
		synchronized (this)
		{
			// Exact double comparison: only the very same coordinates hit the cache. Before the
			// first success the cache is null, so a request for 0,0 gets no early callback.
			if (latitude == cachedLatitude && longitude == cachedLongitude)
			{
				cached = cachedConditions;
			}
		}

		if (cached != null && listener != null)
		{
			listener.onStargazingConditionsReceived(cached);
		}

		Thread thread = new Thread()
		{		
			@Override
			public void run()
			{
				HttpURLConnection connection = null;
				try 
				{
					// The coordinates are added as Java's default double text, so 12.5 becomes
					// "12.5" in the query string.
					URL weatherUrl = new URL(ResourcesManager.getInstance().getString(R.string.server_url_legacy) + "/api.php?action=getWeather&long=" + longitude + "&lat=" + latitude);
							
					connection = (HttpURLConnection) weatherUrl.openConnection();
		            connection.setRequestMethod("GET");
		            connection.connect();
		    
		            InputStream inputStream = connection.getInputStream();
		            StringBuilder buffer = new StringBuilder();

		            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

		            String line = null;
		            // readLine strips line breaks; the lines are joined with nothing between them,
		            // which JSON parsing does not need.
		            while ((line = reader.readLine()) != null)
		            {
		                buffer.append(line);
		            }
		            
		            reader.close();
		            // The first connection is closed here because the variable is reused below;
		            // the finally block only sees the second one.
		            connection.disconnect();

		            JSONObject weatherJSON = new JSONObject(buffer.toString());	// Weather request complete
		            
		            
		            URL skyInfoUrl = new URL(ResourcesManager.getInstance().getString(R.string.server_url_legacy) + "/api.php?action=getSkyInfo&long=" + longitude + "&lat=" + latitude);
		            
		            connection = (HttpURLConnection) skyInfoUrl.openConnection();
		            connection.setRequestMethod("GET");
		            connection.connect();
		    
		            inputStream = connection.getInputStream();
		            buffer = new StringBuilder();

		            reader = new BufferedReader(new InputStreamReader(inputStream));
		            
		            line = null;
		            while ((line = reader.readLine()) != null)
		            {
		                buffer.append(line);
		            }
		            
		            reader.close();

		            JSONObject skyInfoJSON = new JSONObject(buffer.toString());	// Sky info request complete
		            
		            // getString throws if "result" is missing, which goes to the catch block and
		            // reports a failure the same way a non-"ok" reply does.
		            if (weatherJSON.getString("result").equalsIgnoreCase("ok") && skyInfoJSON.getString("result").equalsIgnoreCase("ok"))
		            {            
		            	// Cached with its coordinates under the manager's lock; this request's own
		            	// result is what its listener gets.
		            	final StargazingConditions conditions = new StargazingConditions(weatherJSON, skyInfoJSON);
		            	synchronized (StargazingConditionsManager.this)
		            	{
		            		cachedConditions = conditions;
		            		cachedLatitude = latitude;
		            		cachedLongitude = longitude;
		            	}
		            	
		            	if (listener != null)
		            	{
		            		handler.post(new Runnable()
		            		{
								public void run() 
								{
									listener.onStargazingConditionsReceived(conditions);
								}
		            		});
		            	}
		            }
		            else
		            {
		            	if (listener != null)
		            	{
		            		handler.post(new Runnable()
		            		{
								public void run() 
								{
									listener.onRequestFailed();
								}
		            		});
		            	}
		            }
				} 
				catch (Exception error) 
				{
					Log.e("StargazingConditions", "Unable to receive stargazing conditions: " + error.getMessage());
					
					if (listener != null)
					{
						handler.post(new Runnable()
						{
							public void run() 
							{
								listener.onRequestFailed();
							}
						});
					}
				}
				finally
				{
					// Covers the second connection, or the first one if the failure came before it
					// was closed above.
					if (connection != null)
					{
						connection.disconnect();
					}
				}
			}
		};
		
		thread.start();
	}
}
