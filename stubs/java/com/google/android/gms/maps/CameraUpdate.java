// Stand-in for Google Maps' CameraUpdate, written for this project: a camera move made by
// CameraUpdateFactory; a null target keeps the camera's current target.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate
{
	final LatLng target;
	final float zoom;

	CameraUpdate(LatLng target, float zoom)
	{
		this.target = target;
		this.zoom = zoom;
	}
}
