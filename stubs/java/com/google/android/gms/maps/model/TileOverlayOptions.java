// Stand-in for Google Maps' TileOverlayOptions, written for this project: the tile provider of an
// overlay added to the GoogleMap stand-in.
package com.google.android.gms.maps.model;

public class TileOverlayOptions
{
	private TileProvider tileProvider = null;

	public TileOverlayOptions tileProvider(TileProvider tileProvider)
	{
		this.tileProvider = tileProvider;
		return this;
	}

	public TileProvider getTileProvider()
	{
		return tileProvider;
	}
}
