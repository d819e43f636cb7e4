// Stand-in for Google Maps' GoogleMap, written for this project. The real map is a renderer that
// can't be had here; this one draws nothing and keeps what the app gives it: markers, tile
// overlays, camera position, map type and listeners. When an overlay is added the map asks its
// provider for tile (0, 0) at the current zoom, as a map would when showing it. Tests read the
// state back with the getters and fire the app's listeners with longClick, clickInfoWindow and
// dragMarker.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap
{
	public static final int MAP_TYPE_HYBRID = 4;

	public interface OnCameraChangeListener
	{
		public void onCameraChange(CameraPosition position);
	}

	public interface OnMapLongClickListener
	{
		public void onMapLongClick(LatLng position);
	}

	public interface OnMarkerDragListener
	{
		public void onMarkerDragStart(Marker marker);
		public void onMarkerDrag(Marker marker);
		public void onMarkerDragEnd(Marker marker);
	}

	public interface OnInfoWindowClickListener
	{
		public void onInfoWindowClick(Marker marker);
	}

	private int mapType = 1;
	// The map opens over (0, 0) at the least zoom it allows.
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private final ArrayList<Tile> shownTiles = new ArrayList<Tile>();
	private OnCameraChangeListener cameraChangeListener = null;
	private OnMapLongClickListener mapLongClickListener = null;
	private OnMarkerDragListener markerDragListener = null;
	private OnInfoWindowClickListener infoWindowClickListener = null;

	GoogleMap()
	{
	}

	public void setMapType(int mapType)
	{
		this.mapType = mapType;
	}

	public int getMapType()
	{
		return mapType;
	}

	public float getMinZoomLevel()
	{
		return 2;
	}

	/**
	 * A fixed 21, unlike Google Maps, where the greatest zoom depends on the map type and the
	 * place.
	 */
	public float getMaxZoomLevel()
	{
		return 21;
	}

	/**
	 * Returns nothing, unlike Google Maps, which returns the TileOverlay it added.
	 */
	public void addTileOverlay(TileOverlayOptions options)
	{
		shownTiles.add(options.getTileProvider().getTile(0, 0, (int)cameraPosition.zoom));
	}

	/**
	 * The tile each overlay's provider gave for (0, 0) when it was added, in the order added.
	 */
	public List<Tile> getShownTiles()
	{
		return new ArrayList<Tile>(shownTiles);
	}

	public Marker addMarker(MarkerOptions options)
	{
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	/**
	 * The markers on the map now (those not removed), in the order added.
	 */
	public List<Marker> getMarkers()
	{
		ArrayList<Marker> shown = new ArrayList<Marker>();
		for (Marker marker : markers)
		{
			if (!marker.isRemoved())
				shown.add(marker);
		}
		return shown;
	}

	/**
	 * Moves at once and tells the listener on the calling thread, unlike Google Maps, which
	 * animates and reports the change later.
	 */
	public void animateCamera(CameraUpdate update)
	{
		cameraPosition = new CameraPosition(update.target != null ? update.target : cameraPosition.target, update.zoom);
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(cameraPosition);
	}

	public CameraPosition getCameraPosition()
	{
		return cameraPosition;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener)
	{
		cameraChangeListener = listener;
	}

	public void setOnMapLongClickListener(OnMapLongClickListener listener)
	{
		mapLongClickListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragListener listener)
	{
		markerDragListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
	{
		infoWindowClickListener = listener;
	}

	/**
	 * For tests: a long press on the map at position.
	 */
	public void longClick(LatLng position)
	{
		if (mapLongClickListener != null)
			mapLongClickListener.onMapLongClick(position);
	}

	/**
	 * For tests: a tap on the marker's info window.
	 */
	public void clickInfoWindow(Marker marker)
	{
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	/**
	 * For tests: drags a draggable marker to position (drag start, the move, drag end).
	 */
	public void dragMarker(Marker marker, LatLng position)
	{
		if (!marker.isDraggable())
			return;
		if (markerDragListener != null)
			markerDragListener.onMarkerDragStart(marker);
		marker.setPosition(position);
		if (markerDragListener != null)
		{
			markerDragListener.onMarkerDrag(marker);
			markerDragListener.onMarkerDragEnd(marker);
		}
	}
}
