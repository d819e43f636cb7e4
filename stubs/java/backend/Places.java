/*
 * Part of the replacement for the app's own server, written for this project: the place list of
 * places.txt behind /geolocation.php (geocode, timezone) and /api.php (getWeather from weather.txt,
 * getSkyInfo computed by Sky).
 */
package backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * places.txt records: name, address, country, latitude, longitude, timezone (hours east of UTC).
 * weather.txt records: place (a name from places.txt), day1, day2, ... each "cloudy %, day
 * temperature C, night temperature C, wind m/s, visibility km, humidity %", and hour1, hour2, ...
 * each "title, cloudy %". The day patterns repeat over the dates.
 */
class Places implements BackendServer.Endpoint
{
	/** How near a listed place must be for its timezone to count, in kilometres. */
	private static final double TIMEZONE_RADIUS = 300.0;
	private static final int FORECAST_DAYS = 7;

	private final List<Map<String, String>> places;
	private final List<Map<String, String>> weather;

	Places(List<Map<String, String>> places, List<Map<String, String>> weather)
	{
		this.places = places;
		this.weather = weather;
	}

	@Override
	public Object answer(String path, Map<String, String> params, String base)
	{
		String action = BackendServer.require(params, "action");
		if (path.equals("/geolocation.php") && action.equals("geocode"))
		{
			Map<String, String> place = this.search(BackendServer.require(params, "location"));
			if (place == null)
			{
				return BackendServer.failure("No place matches " + params.get("location"));
			}
			return Data.object("result", "ok", "location", Data.object(
					"name", place.get("name"),
					"address", place.get("address"),
					"latitude", Double.valueOf(place.get("latitude")),
					"longitude", Double.valueOf(place.get("longitude")),
					"timezone", Data.number(place.get("timezone"))));
		}
		else if (path.equals("/geolocation.php") && action.equals("timezone"))
		{
			return Data.object("result", "ok", "timezone", this.timezone(latitude(params, "latitude"), longitude(params, "longitude")));
		}
		else if (path.equals("/api.php") && action.equals("getWeather"))
		{
			return this.weather(latitude(params, "lat"), longitude(params, "long"));
		}
		else if (path.equals("/api.php") && action.equals("getSkyInfo"))
		{
			double latitude = latitude(params, "lat");
			double longitude = longitude(params, "long");
			double timezone = this.timezone(latitude, longitude).doubleValue();
			LocalDate today = today(timezone);
			Map<String, Object> result = Data.object("result", "ok");
			result.putAll(Sky.day(latitude, longitude, timezone, today));
			List<Map<String, Object>> week = new ArrayList<Map<String, Object>>();
			for (int day = 1; day < FORECAST_DAYS; day++)
			{
				week.add(Sky.day(latitude, longitude, timezone, today.plusDays(day)));
			}
			result.put("week", week);
			return result;
		}
		return BackendServer.failure("Unknown action " + action);
	}

	/**
	 * Case-insensitive: a place named exactly so, else the first whose name, then whose address,
	 * contains the text; null when none does.
	 */
	private Map<String, String> search(String text)
	{
		String query = text.trim().toLowerCase();
		for (Map<String, String> place : this.places)
		{
			if (place.get("name").toLowerCase().equals(query))
			{
				return place;
			}
		}
		for (Map<String, String> place : this.places)
		{
			if (place.get("name").toLowerCase().contains(query))
			{
				return place;
			}
		}
		for (Map<String, String> place : this.places)
		{
			if (place.get("address").toLowerCase().contains(query))
			{
				return place;
			}
		}
		return null;
	}

	/**
	 * The timezone of the nearest listed place within TIMEZONE_RADIUS, else the nautical zone of
	 * the longitude.
	 */
	private Number timezone(double latitude, double longitude)
	{
		Map<String, String> place = this.nearest(this.places, latitude, longitude);
		if (distance(place, latitude, longitude) <= TIMEZONE_RADIUS)
		{
			return Data.number(place.get("timezone"));
		}
		return Integer.valueOf((int) Math.round(longitude / 15.0));
	}

	private Map<String, Object> weather(double latitude, double longitude)
	{
		Map<String, String> record = this.nearest(this.weather, latitude, longitude);
		Map<String, String> place = this.find(record.get("place"));

		List<String> pattern = new ArrayList<String>();
		for (int index = 1; record.containsKey("day" + index); index++)
		{
			pattern.add(record.get("day" + index));
		}
		LocalDate today = today(this.timezone(latitude, longitude).doubleValue());
		Map<String, Object> days = Data.object();
		for (int day = 0; day < FORECAST_DAYS; day++)
		{
			LocalDate date = today.plusDays(day);
			String[] values = pattern.get((int) (date.toEpochDay() % pattern.size())).split(",");
			days.put(date.toString(), Data.object("night", Data.object(
					"cloudy", Data.number(values[0]),
					"temperature_day", Data.number(values[1]),
					"temperature", Data.number(values[2]),
					"wind", Data.number(values[3]),
					"visibility", Data.number(values[4]),
					"humidity", Data.number(values[5]))));
		}

		List<Map<String, Object>> hourly = new ArrayList<Map<String, Object>>();
		for (int index = 1; record.containsKey("hour" + index); index++)
		{
			String[] values = record.get("hour" + index).split(",");
			hourly.add(Data.object("title", values[0].trim(), "value", Data.number(values[1])));
		}

		return Data.object("result", "ok", "cityName", place.get("name"), "country", place.get("country"), "weather", days, "hourly", hourly);
	}

	/**
	 * Of the records (places, or weather records through their place), the one nearest the point.
	 */
	private Map<String, String> nearest(List<Map<String, String>> records, double latitude, double longitude)
	{
		Map<String, String> best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Map<String, String> record : records)
		{
			Map<String, String> place = record.containsKey("place") ? this.find(record.get("place")) : record;
			double distance = distance(place, latitude, longitude);
			if (distance < bestDistance)
			{
				best = record;
				bestDistance = distance;
			}
		}
		return best;
	}

	private Map<String, String> find(String name)
	{
		for (Map<String, String> place : this.places)
		{
			if (place.get("name").equals(name))
			{
				return place;
			}
		}
		throw new IllegalStateException("weather.txt names an unknown place " + name);
	}

	/** Great-circle distance in kilometres. */
	private static double distance(Map<String, String> place, double latitude, double longitude)
	{
		double lat1 = Math.toRadians(Double.parseDouble(place.get("latitude")));
		double lat2 = Math.toRadians(latitude);
		double deltaLongitude = Math.toRadians(longitude - Double.parseDouble(place.get("longitude")));
		double cosine = Math.sin(lat1) * Math.sin(lat2) + Math.cos(lat1) * Math.cos(lat2) * Math.cos(deltaLongitude);
		return 6371.0 * Math.acos(Math.max(-1.0, Math.min(1.0, cosine)));
	}

	/** The date now at the place, from its timezone in hours. */
	private static LocalDate today(double timezone)
	{
		return Instant.now().plusSeconds((long) (timezone * 3600.0)).atZone(ZoneOffset.UTC).toLocalDate();
	}

	private static double latitude(Map<String, String> params, String name)
	{
		double value = BackendServer.requireNumber(params, name);
		if (!(Math.abs(value) <= 90.0))
		{
			throw new IllegalArgumentException("Latitude out of range");
		}
		return value;
	}

	private static double longitude(Map<String, String> params, String name)
	{
		double value = BackendServer.requireNumber(params, name);
		if (!(Math.abs(value) <= 180.0))
		{
			throw new IllegalArgumentException("Longitude out of range");
		}
		return value;
	}
}
