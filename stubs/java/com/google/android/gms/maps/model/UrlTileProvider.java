// Stand-in for Google Maps' UrlTileProvider, written for this project: getTile reads the bytes
// at the URL the subclass builds with getTileUrl (any scheme java.net.URL can open); a null URL
// gives NO_TILE and a failed read gives null (tile not available).
package com.google.android.gms.maps.model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

public abstract class UrlTileProvider implements TileProvider
{
	private final int width;
	private final int height;

	public UrlTileProvider(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);

	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		URL url = getTileUrl(x, y, zoom);
		if (url == null)
			return NO_TILE;

		try
		{
			InputStream stream = url.openStream();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = stream.read(buffer)) != -1)
			{
				data.write(buffer, 0, count);
			}
			stream.close();
			return new Tile(width, height, data.toByteArray());
		}
		catch (Exception ex)
		{
			return null;
		}
	}
}
