package com.fenvovo.nightsky;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunityActivity extends FragmentActivity 
{
	private GoogleMap mapView;
	private ArrayList<Marker> 					activeMarkers = new ArrayList<Marker>();
	private boolean isAllowDropPins = false;
	private Marker 							    newPinMarker = null;
	private HashMap<Marker, JSONObject>			markersData = new HashMap<Marker, JSONObject>();
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.hideStatusBar(this);

		setContentView(R.layout.community_activity);
		
		// Here is where we will initialize the map and manage it
		mapView = ((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		mapView.setMapType(GoogleMap.MAP_TYPE_HYBRID);
		
		// Add 2001 tiles overlay
		mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new PollutionsTilesOverlay("Tiles2001Updated", 2, 7)));
		
		// Add Europe tiles overlay
		mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new PollutionsTilesOverlay("TilesEuropeWest", 2, 6)));
		
		// Add Oceania tiles overlay
		mapView.addTileOverlay(new TileOverlayOptions().tileProvider(new PollutionsTilesOverlay("TilesOceania", 0, 6)));
		
		// Assign camera moved listener
		mapView.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
		    @Override
		    public void onCameraChange(CameraPosition position) {

		        // Zoom is held at 2 or more. Below that, the overlays and pins would be shown on
		        // repeated copies of the world.
		        if (position.zoom < 2) {
		            // Move camera to a zoom of 2.
		            mapView.animateCamera(CameraUpdateFactory.zoomTo(2));
		        }
		    }
		});
		
		// Assign on long click listener
		mapView.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(LatLng position) 
			{
				// Pins can only be dropped after the user picks "select on map" and confirms the
				// instructions. Only one new pin exists at a time, so any previous one is removed
				// first.
				if (isAllowDropPins)
				{
					// If we already have an active pin then remove it
					if (newPinMarker != null)
						newPinMarker.remove();
					
					// Create marker options
					MarkerOptions newPinMarkerOptions = new MarkerOptions();
					newPinMarkerOptions.position(position);
					newPinMarkerOptions.draggable(true);
					newPinMarkerOptions.title(ResourcesManager.getInstance().getString(R.string.community_new_location_title));
					newPinMarkerOptions.snippet(String.format(ResourcesManager.getInstance().getString(R.string.community_new_location_hint), 
									(float)position.latitude, 
									(float)position.longitude));
					newPinMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pollution_pin_new));
					
					// Insert new marker to the map
					newPinMarker = mapView.addMarker(newPinMarkerOptions);
				}
			}
		});
		
		// Assign on marker drag listener
		mapView.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker marker) 
			{
				marker.hideInfoWindow();
			}
			
			@Override
			public void onMarkerDragEnd(Marker marker) 
			{
			}
			
			@Override
			public void onMarkerDrag(Marker marker) 
			{
				marker.setSnippet(String.format(ResourcesManager.getInstance().getString(R.string.community_new_location_hint), 
						(float)marker.getPosition().latitude, 
						(float)marker.getPosition().longitude));
			}
		});
		
		// Assign on info window click listener
		mapView.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) 
			{
				// The new pin and the current-location marker have no entry in markersData, so
				// tapping their info windows does nothing.
				if ((marker != newPinMarker) && 
					markersData.containsKey(marker))
				{
					Intent siteDetailsIntent = new Intent(CommunityActivity.this, CommunitySiteDetailsActivity.class);

					// Pass the site data
					siteDetailsIntent.putExtra("data", markersData.get(marker).toString());
					
					// Push details screen
					startActivity(siteDetailsIntent);
				}
			}
		});
		
		// Load the sites
		loadSites();
		
		// Assign back button
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	finish();
		    }
		});  

		// Assign add new pin button
		findViewById(R.id.add_new_pin).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
	    		AlertDialog.Builder confirmationDlgBuilder = new AlertDialog.Builder(CommunityActivity.this);
	    		confirmationDlgBuilder.setTitle(R.string.app_name);
	    		confirmationDlgBuilder.setMessage(R.string.community_add_new_pin);
	    		confirmationDlgBuilder.setPositiveButton(R.string.community_new_pin_current, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
		    			openNewPinScreen(getCurrentLocationLatitude(), getCurrentLocationLongitude());
					}
	    		});
	    		confirmationDlgBuilder.setNeutralButton(R.string.community_new_pin_select, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
			    		AlertDialog.Builder instructionsDlgBuilder = new AlertDialog.Builder(CommunityActivity.this);
			    		instructionsDlgBuilder.setTitle(R.string.app_name);
			    		instructionsDlgBuilder.setMessage(R.string.community_new_pin_instructions);
			    		instructionsDlgBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) 
							{
								isAllowDropPins = true;
								findViewById(R.id.add_new_pin).setVisibility(View.GONE);
								findViewById(R.id.community_done_button).setVisibility(View.VISIBLE);
							}
			    		});
			    		instructionsDlgBuilder.create().show();
					}
	    		});
	    		confirmationDlgBuilder.setNegativeButton(R.string.cancel, null);
	    		confirmationDlgBuilder.create().show();
		    }
		});  

		// Assign done button
		findViewById(R.id.community_done_button).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) 
		    {
				// With no pin dropped, Continue just leaves pin mode. With a pin, Continue opens
				// the add-site screen at its position and Discard drops it. Both paths reset the
				// buttons.
				if (newPinMarker == null)
				{
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(CommunityActivity.this);
			    	dlgBuilder.setTitle(R.string.app_name);
			    	dlgBuilder.setMessage(R.string.community_no_pin_confirmation);
			    	dlgBuilder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							isAllowDropPins = false;
							
							if (newPinMarker != null)
								newPinMarker.remove();
							newPinMarker = null;
							
							findViewById(R.id.add_new_pin).setVisibility(View.VISIBLE);
							findViewById(R.id.community_done_button).setVisibility(View.GONE);
						}
					});
			    	dlgBuilder.setNegativeButton(R.string.cancel, null);
			    	dlgBuilder.create().show();
				}
				else
				{
					AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(CommunityActivity.this);
			    	dlgBuilder.setTitle(R.string.app_name);
			    	dlgBuilder.setMessage(R.string.community_new_pin_confirmation);
			    	dlgBuilder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
				    		// Read the position before remove(), because newPinMarker is cleared
				    		// straight after.
				    		openNewPinScreen(
				    				(float)newPinMarker.getPosition().latitude, 
				    				(float)newPinMarker.getPosition().longitude);
							isAllowDropPins = false;
							newPinMarker.remove();
							newPinMarker = null;
							
							findViewById(R.id.add_new_pin).setVisibility(View.VISIBLE);
							findViewById(R.id.community_done_button).setVisibility(View.GONE);
						}
					});
			    	dlgBuilder.setNeutralButton(R.string.button_discard, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							isAllowDropPins = false;
							newPinMarker.remove();
							newPinMarker = null;
							
							findViewById(R.id.add_new_pin).setVisibility(View.VISIBLE);
							findViewById(R.id.community_done_button).setVisibility(View.GONE);
						}
					});
			    	dlgBuilder.setNegativeButton(R.string.cancel, null);
			    	dlgBuilder.create().show();
				}
		    }
		});  
		
		// Assign current location button
		findViewById(R.id.current_location).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) 
		    {
		    	mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(
		        		new LatLng(getCurrentLocationLatitude(), getCurrentLocationLongitude()), 
		        		15));
		    }
		});  
	}
	
    private void openNewPinScreen(float latitude, float longitude)
    {
		Intent siteDetailsIntent = new Intent(CommunityActivity.this, CommunityAddSiteActivity.class);
		
		// Put the options inside
		siteDetailsIntent.putExtra("latitude", latitude);
		siteDetailsIntent.putExtra("longitude", longitude);
		
		// Push details screen
		startActivity(siteDetailsIntent);
    }
	
	/**
	 * May be called from the loader thread, so every map change runs on the UI thread. Each call
	 * replaces every marker from the previous call, including the current-location marker. This
	 * keeps the shown set equal to the latest data.
	 */
	private void parseSites(final JSONArray sites) 
	{
		runOnUiThread(new Runnable() {
			@Override
			public void run() 
			{
				try 
				{
					// Remove all previous site pins from the map
					for (Marker activeMarker : activeMarkers)
					{
						activeMarker.remove();
					}
					
					// Clear data
					activeMarkers.clear();
					markersData.clear();
					
					// Parse array of sites
					for (int sitesCounter = 0; sitesCounter < sites.length(); sitesCounter++)
					{
						// Any site missing "lat" or "lng" throws here and ends the whole parse.
						// The failure dialog then closes the screen on Ok, and markers added
						// before the failure stay on the map.
						JSONObject siteObject = sites.getJSONObject(sitesCounter);
						double	latitude = siteObject.getDouble("lat"),
								longitude = siteObject.getDouble("lng");
						// A missing or JSON-null name falls back to the localized untitled label.
						String	title = (siteObject.has("name") && !siteObject.isNull("name")) ?
								siteObject.getString("name") : ResourcesManager.getInstance().getString(R.string.unititled_location);
						
						// Create marker options
						MarkerOptions newSiteMarkerOptions = new MarkerOptions();
						newSiteMarkerOptions.position(new LatLng(latitude, longitude));
						newSiteMarkerOptions.title(title);
						newSiteMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.pollution_pin));
						
						if (siteObject.has("address") && !siteObject.isNull("address"))
							newSiteMarkerOptions.snippet(siteObject.getString("address"));
						
						// Insert new marker to the map
						Marker newPin = mapView.addMarker(newSiteMarkerOptions);
						
						// Add markers to local active pin buffer
						activeMarkers.add(newPin);
						
						// Add marker data to hash map
						markersData.put(newPin, siteObject);
					}
					
					// Add current location marker to active markers
					activeMarkers.add(mapView.addMarker(new MarkerOptions()
							.position(new LatLng(getCurrentLocationLatitude(), getCurrentLocationLongitude()))
							.title(ResourcesManager.getInstance().getString(R.string.current_location))
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.community_current_location))));
				} 
				catch (Exception ex) 
				{
					// The failure dialog is skipped once the activity is finishing, because a
					// dialog cannot be shown on a window that is going away.
					Log.e("NightSky", "Unable to pull dark sites: " + ex.getMessage());
					
					// Show error message
					if (!isFinishing())
					{
					    new AlertDialog.Builder(CommunityActivity.this)
					        .setTitle(R.string.app_name)
					        .setMessage(R.string.community_read_failed)
					        .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) 
								{
									finish();
								}
					        }).create()
					        .show();
					}
				}
			}
		});
	}
	
	/**
	 * The cached file is shown first for a quick display. The server copy then replaces the
	 * markers and is written back as the new cache. Because the cache is only rewritten after a
	 * successful parse, it always holds a list that parsed.
	 */
	private void loadSites()
	{
		// First read from file and then start thread to update stored file
		String readDataPath = ResourcesManager.getInstance().getBaseFolder() + "/community.json";
        File readDataFile = new File(readDataPath);
        if (readDataFile.exists())
        {
		    try
		    {
				BufferedReader reader = new BufferedReader( new FileReader (readDataPath));
				StringBuilder jsonBuilder = new StringBuilder();
				String line;
				while( ( line = reader.readLine() ) != null )
				{
					// The newline keeps line breaks, although JSON parsing does not need them.
					jsonBuilder.append( line ).append("\n");
				}
				reader.close();
				
				// Parse stored info from file
				parseSites(new JSONArray(jsonBuilder.toString()));
		    }
		    catch( Exception ex )
		    {
		    	Log.e("NightSky", "Unable to read dark sites from file: " + ex.getMessage());
		    }
        }
	    
		// Load pulled pollutions from the server
		Thread infoBasicThread = new Thread()
	    {
	        public void run() 
	        {
	        	HttpURLConnection urlConnection = null;
	        	try
	        	{
	                // Download the dark sites list
	                String apiUrl = ResourcesManager.getInstance().getString(R.string.base_server_url);
	                URL url = new URL(apiUrl + "/nightsky-apns/dsf/fetch_info_new.php");
			    
	                urlConnection = (HttpURLConnection) url.openConnection();
	                urlConnection.setRequestMethod("GET");
	                urlConnection.connect();
			    
	                // Read information from input stream
	        		InputStream responceStream= urlConnection.getInputStream();
	        		StringBuilder jsonBuilder = new StringBuilder();
	        		BufferedReader reader = new BufferedReader(new InputStreamReader(responceStream));
	        		String line;
	        		while( ( line = reader.readLine() ) != null )
	        		{
	        			jsonBuilder.append( line );
	        		}
	        		reader.close();
	                
	            	// Get locations information
					JSONArray sitesArray = new JSONArray( jsonBuilder.toString() );
					
					// Parse array of sites
					parseSites(sitesArray);

		    		try
		    		{
		    			// Write this info to file
		                String writeDataPath = ResourcesManager.getInstance().getBaseFolder() + "/community.json";
		                File writeDataFile = new File(writeDataPath);
	                	FileWriter writeDataWriter = new FileWriter(writeDataFile);
	                	try
	                	{
	                		writeDataWriter.write(jsonBuilder.toString());
	                	}
	                	finally
	                	{
	                		writeDataWriter.close();
	                	}
		    		}
		    		catch( Exception ex )
		    		{
		    			Log.e("NightSky", "Unable to write dark sites to file: " + ex.getMessage());
		    		}
	        	}
	        	catch( Exception ex )
	        	{
	        		// A network or parse failure closes the screen through the dialog even when
	        		// cached sites are already shown.
	        		Log.e("NightSky", "Unable to pull dark sites: " + ex.getMessage());
	        		
					if (!isFinishing())
					{
			        	// Invoke it in UI thread
	    		        runOnUiThread(new Runnable() {
	    		            public void run() 
	    		            {
	    		        		try
	    		        		{
	    	        		    	AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(CommunityActivity.this);
	    	        		    	dlgBuilder.setTitle(R.string.app_name);
	    	        		    	dlgBuilder.setMessage(R.string.community_read_failed);
	    	        		    	dlgBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) 
										{
											finish();
										}
									});
	    	        		    	dlgBuilder.create().show();
	    		        		}
	    		        		catch (Exception ex) { Log.e("NightSky", ex.getMessage()); }
	    		            }
	    		        });
					}
	        	}
	        	finally
	        	{
	        		if (urlConnection != null)
	        			urlConnection.disconnect();
	        	}
	        }
	    };
	    infoBasicThread.start();
	}
	
	// Current location provided by native code
    private static native float getCurrentLocationLatitude(); 
    private static native float getCurrentLocationLongitude(); 
	
	protected class PollutionsURLTilesOverlay extends UrlTileProvider
	{
		private String baseFolder = "";

		public PollutionsURLTilesOverlay() { super(256, 256); }
		public PollutionsURLTilesOverlay(String _baseFolder) 
		{ 
			super(256, 256) ; 
			baseFolder = _baseFolder;
		}

		@Override
		public URL getTileUrl(int x, int y, int z) 
		{
			URL tileUrl = null;
			
			try 
			{
				// Bottom-origin row flip, as in PollutionsTilesOverlay: the file row is 2^z - 1 -
				// y.
				int max_y = (int)Math.pow(2d, z);
				
				// Build the remote url of the given tile
				tileUrl = new URL("http://www.tileserver.example/nightsky-apns/pro/tiles/" + 
										baseFolder + "/" + 
										z + "/" + x + "/" + Math.abs(y + 1 - max_y) + ".png");
			} 
			catch (Exception ex) 
			{
				Log.e("CommunityActivity", "Unable to build tile URL: " + ex.getMessage());
			}
			
			// If the URL cannot be built this stays null, which UrlTileProvider treats as no tile.
			return tileUrl;
		}
	}
	
	protected class PollutionsTilesOverlay implements TileProvider
	{
		private String baseFolder = "";
		/**
		 * These defaults read mapView, so instances may only be created after mapView is assigned
		 * in onCreate.
		 */
		private int 	minZoom = (int)Math.ceil(mapView.getMinZoomLevel()),
						maxZoom = (int)Math.ceil(mapView.getMaxZoomLevel());

		public PollutionsTilesOverlay() { }
		public PollutionsTilesOverlay(String _baseFolder, int _minZoom, int _maxZoom) 
		{ 
			baseFolder = _baseFolder;
			minZoom = _minZoom;
			maxZoom = _maxZoom;
		}
		
		@Override
		public Tile getTile(int x, int y, int zoom) 
		{
			// Try to load data from the local assets folder
			if ((zoom >= minZoom) && (zoom <= maxZoom))
			{
				// Same bottom-origin row flip as the stored tiles use: the file row is 2^zoom - 1
				// - y.
				int 	max_y = (int)Math.pow(2d, zoom);
				byte[] data = AssetsProvider.openFileForRead("tiles/" + baseFolder + "/" + zoom + "/" + x + "/" + Math.abs(y + 1 - max_y) + ".png");
				// NO_TILE tells the map that this position has no tile. A null return would mean
				// the tile is unavailable and should be requested again.
				return (data == null) ? NO_TILE : new Tile(256, 256, data);
			}
			else if (zoom > maxZoom)
			{
				int		overZoom = (int)Math.pow(2d, zoom - maxZoom),
				 		// Over-zoomed tiles sharing one stored pixel along each side; 1 up to overZoom 256
						borrowedDataZoom = 1,
						zoomRatio = 1;
				byte[]  borrowedData = null; 
				
				// If we are zooming more than 256x then the cut part is the one stored pixel
				// that the tile falls in
				if (overZoom > 256)
				{
					// Stored tiles sit at maxZoom, so every over-zoomed tile is cut from one
					// stored tile. With overZoom = 2^(zoom - maxZoom), e.g. maxZoom 7 and zoom 9,
					// overZoom is 4. Above 256 a slice would be under one pixel, so it is one
					// whole stored pixel: overZoom 1024 gives borrowedDataZoom 4.
					borrowedDataZoom = overZoom / 256;
				}
				// Side length in pixels of the slice, counted on the stored tile scaled up
				// borrowedDataZoom times. overZoom 4 gives 1 * 256 / 4 = 64. overZoom 1024 gives
				// 4 * 256 / 1024 = 1. Because overZoom is a power of two, the division is exact.
				zoomRatio = borrowedDataZoom * 256 / overZoom;

				// Get tile coordinates at the max stored zoom level
				int baseX = x / overZoom;
				int baseY = y / overZoom;
				
				// Read stored data from file
				int max_y = (int)Math.pow(2d, maxZoom);
				borrowedData = AssetsProvider.openFileForRead("tiles/" + baseFolder + "/" + maxZoom + "/" + baseX + "/" + Math.abs(baseY + 1 - max_y) + ".png");
				if (borrowedData == null)
					return NO_TILE;

				// Get offsets of the tile
				int xOffset = 0;
				int yOffset = 0;
				// Pixel offset of the slice inside the stored tile. x = 13 with overZoom 4 gives
				// (13 - 12) * 64 = 64. Above 256 the offset on the scaled-up tile is divided back
				// to the stored pixel, so the stored tile is never scaled up. The offset plus
				// zoomRatio never exceeds the bitmap side, so createBitmap stays in bounds.
				xOffset = (x - baseX * overZoom) * zoomRatio / borrowedDataZoom;
				yOffset = (y - baseY * overZoom) * zoomRatio / borrowedDataZoom;
								
				Bitmap stretchedBitmap = BitmapFactory.decodeByteArray(borrowedData, 0, borrowedData.length);
				
				// Cut the slice. The returned Tile keeps this smaller size, zoomRatio by
				// zoomRatio, and the map stretches it to the tile's screen area.
				stretchedBitmap = Bitmap.createBitmap(stretchedBitmap, xOffset, yOffset, zoomRatio, zoomRatio, new Matrix(), false);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				stretchedBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				return new Tile(zoomRatio, zoomRatio, stream.toByteArray());
			}
			else
			{
				return NO_TILE;
			}
		}	
	}
}
