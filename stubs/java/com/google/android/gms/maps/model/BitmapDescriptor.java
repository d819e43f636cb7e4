// Stand-in for Google Maps' BitmapDescriptor, written for this project: a marker's icon from a
// drawable resource; nothing is drawn, so it keeps nothing.
package com.google.android.gms.maps.model;

public class BitmapDescriptor
{
	/**
	 * The resource id is dropped and no image is loaded.
	 */
	BitmapDescriptor(int resourceId)
	{
	}
}
