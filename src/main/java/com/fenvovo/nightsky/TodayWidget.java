/*
 * Home-screen widget that shows today's stargazing conditions and an hourly graph for the device's
 * location. On each update it uses the last known GPS or network location at once. It also asks
 * for one fresh fix, which loads the conditions again. Loaded conditions fill every widget id's
 * views and replace the loading indicator with the form. A failed load only logs.
 */
package com.fenvovo.nightsky;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

public class TodayWidget extends AppWidgetProvider 
{
	public TodayWidget() {}

	public void onEnabled(Context context)
	{
		super.onEnabled(context);
	}
	
	/**
	 * The resources context must be set first, because the conditions request builds its server
	 * URL from ResourcesManager. The listener can be called twice, once from the cache and once
	 * from the network, so the widgets may be redrawn twice.
	 */
	private void loadConditions(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds, double lat, double lon)
	{
		ResourcesManager.getInstance().setContext(context);
		AppSettings.getInstance(true);	// Load app settings
		
	   	StargazingConditionsManager.getInstance().requestConditions(lat, lon, new StargazingConditionsManager.StargazingConditionsListener() 
    	{
			@Override
			public void onStargazingConditionsReceived(StargazingConditions value) 
			{
				for (int ID: appWidgetIds) 
				{
					RemoteViews updateViews = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.today_widget);
					
					updateViews.setTextViewText(R.id.location_name, value.getLocation());
					updateViews.setTextViewText(R.id.cloudiness, value.getToday().getCloudiness());
					updateViews.setTextViewText(R.id.temperature_day, value.getToday().getDayTemperature());
					updateViews.setTextViewText(R.id.temperature_night, value.getToday().getNightTemperature());
					updateViews.setTextViewText(R.id.sunrise, value.getToday().getSunrise());
					updateViews.setTextViewText(R.id.sunset, value.getToday().getSunset());
					updateViews.setTextViewText(R.id.wind, value.getToday().getWind(context));
					updateViews.setTextViewText(R.id.visibility, value.getToday().getVisibility(context));
					updateViews.setTextViewText(R.id.humidity, value.getToday().getHumidity());
					updateViews.setTextViewText(R.id.moon_phase, value.getToday().getMoonPhase(context));
					updateViews.setTextViewText(R.id.moon, value.getToday().getMoon());
					updateViews.setTextViewText(R.id.sun_height, value.getToday().getSunHeight());
					updateViews.setTextViewText(R.id.day_length, value.getToday().getDayLength());
					updateViews.setTextViewText(R.id.cloudiness, value.getToday().getCloudiness());
					
					// The graph view is never attached to a window. It is measured, laid out and
					// drawn into its drawing cache off-screen, and that bitmap is handed to the
					// RemoteViews.
					StargazingConditionsGraphView conditions = new StargazingConditionsGraphView(context);
					
					int width = Utilities.convertToPixels(320, context);
					int height = Utilities.convertToPixels(150, context);
					
					conditions.setData(value.getHourlyForecast());
					conditions.measure(width, height);
					conditions.layout(0, 0, width, height);
					conditions.setDrawingCacheEnabled(true);
					
					Bitmap conditionsBitmap = conditions.getDrawingCache();
					
					updateViews.setImageViewBitmap(R.id.hourly_graph, conditionsBitmap);
					
					// Shows the form and hides the loading indicator.
					updateViews.setViewVisibility(R.id.widget_form, View.VISIBLE);
					updateViews.setViewVisibility(R.id.loading_indicator, View.INVISIBLE);
					
					// Each id gets its own RemoteViews and graph bitmap; the loop redoes the same
					// work once per widget.
					appWidgetManager.updateAppWidget(ID, updateViews);
				}
			}

			@Override
			public void onRequestFailed() 
			{
				Log.e("TodayWidget", "Unable to load stargazing conditions");
			}
    	});
	}
	
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location currentLocation = null;
		
		// GPS is tried before network; network is only asked when GPS gave no last location.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)				// In case location is enabled
		{
			currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		if (currentLocation == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
		{
			currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}

		// Without a last known location nothing is shown until the fix requested below arrives.
		if (currentLocation != null)
		{
			loadConditions(context, appWidgetManager, appWidgetIds, currentLocation.getLatitude(), currentLocation.getLongitude());
		}

		// This listener is removed at its first fix, so each update asks for one new fix.
		LocationListener locationListener = new LocationListener()	// Request location updates
		{
			@Override
			public void onLocationChanged(Location location) 
			{
				if (location != null)
				{
					locationManager.removeUpdates(this);
					loadConditions(context, appWidgetManager, appWidgetIds, location.getLatitude(), location.getLongitude());
				}
			}

			@Override
			public void onProviderDisabled(String provider) 
			{

			}

			@Override
			public void onProviderEnabled(String provider) 
			{

			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) 
			{

			}
		};

		// Only one provider is asked, GPS when enabled, otherwise network. The arguments are a
		// 1000 ms minimum interval and a 1 m minimum distance. If neither provider is enabled, no
		// fresh fix is requested.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == true)
		{
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1.0f, locationListener);
		}
		else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true)
		{
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1.0f, locationListener);
		}
	}
	
	public void onDeleted(Context context, int[] appWidgetIds)
	{
		super.onDeleted(context, appWidgetIds);
	}
	
	public void onDisabled(Context context)
	{
		super.onDisabled(context);
	}
}
