// Stand-in for Google Maps' Marker, written for this project: a pin on the GoogleMap stand-in
// keeping the position, title and draggability its MarkerOptions said (nothing draws its snippet
// or icon); remove() takes it off the map's marker list.
package com.google.android.gms.maps.model;

public class Marker
{
	private LatLng position;
	private final boolean draggable;
	private final String title;
	private boolean removed = false;

	/**
	 * Made by GoogleMap.addMarker.
	 */
	public Marker(MarkerOptions options)
	{
		position = options.position;
		draggable = options.draggable;
		title = options.title;
	}

	public LatLng getPosition()
	{
		return position;
	}

	/**
	 * Used by GoogleMap's drag helper to move the pin.
	 */
	public void setPosition(LatLng position)
	{
		this.position = position;
	}

	public boolean isDraggable()
	{
		return draggable;
	}

	public String getTitle()
	{
		return title;
	}

	/**
	 * The snippet is dropped here; the real marker shows it in its info window.
	 */
	public void setSnippet(String snippet)
	{
	}

	public void hideInfoWindow()
	{
		// The stand-in draws no info windows, so there is nothing to hide.
	}

	public void remove()
	{
		removed = true;
	}

	public boolean isRemoved()
	{
		return removed;
	}
}
