// Stand-in for Google Maps' CameraPosition, written for this project: where the map stand-in's
// camera points (target) and its zoom level.
package com.google.android.gms.maps.model;

public class CameraPosition
{
	public final LatLng target;
	public final float zoom;

	public CameraPosition(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
