// Stand-in for Google Maps' MarkerOptions, written for this project: the chained settings
// CommunityActivity gives a new marker (snippet and icon are taken and dropped, as nothing draws
// them); GoogleMap.addMarker turns them into a Marker.
package com.google.android.gms.maps.model;

public class MarkerOptions
{
	LatLng position = null;
	boolean draggable = false;
	String title = null;

	public MarkerOptions position(LatLng position)
	{
		this.position = position;
		return this;
	}

	public MarkerOptions draggable(boolean draggable)
	{
		this.draggable = draggable;
		return this;
	}

	public MarkerOptions title(String title)
	{
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet)
	{
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon)
	{
		return this;
	}
}
