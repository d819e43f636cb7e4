// Stand-in for Google Maps' BitmapDescriptor, written for this project: names the drawable
// resource a marker's icon comes from (nothing is drawn).
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
	private final int resourceId;

	BitmapDescriptor(int resourceId)
	{
		this.resourceId = resourceId;
	}
}
