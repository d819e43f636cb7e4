package com.fenvovo.nightsky;

/**
 * A place picked in the world traveller: its name, postal address, coordinates in degrees and
 * timezone as an offset from UTC in hours (e.g. 5.5). Filled through the setters by
 * WorldTravellerManager.
 */
public class WorldTravellerLocation
{
	/**
	 * Fields start as empty strings and zeros, so the getters return null only when a setter was
	 * passed null.
	 */
	private String name = "";
	private String address = "";
	private double latitude = 0;
	private double longitude = 0;
	/**
	 * Fractional hours: 5.5 is UTC+5:30; negative values lie behind UTC.
	 */
	private float timezone = 0;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAddress()
	{
		return address;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public double getLatitude()
	{
		return latitude;
	}

	public void setLatitude(double latitude)
	{
		this.latitude = latitude;
	}

	public double getLongitude()
	{
		return longitude;
	}

	public void setLongitude(double longitude)
	{
		this.longitude = longitude;
	}

	public float getTimezone()
	{
		return timezone;
	}

	public void setTimezone(float timezone)
	{
		this.timezone = timezone;
	}
}
