// Stand-in for Google Maps' TileProvider, written for this project: what a tile overlay asks for
// its tiles; NO_TILE means "there is no tile here", null means "not available now".
package com.google.android.gms.maps.model;

public interface TileProvider
{
	public static final Tile NO_TILE = new Tile(-1, -1, null);

	public Tile getTile(int x, int y, int zoom);
}
