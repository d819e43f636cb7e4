/*
 * Part of the replacement for the app's own server, written for this project: the sun and moon
 * values of /api.php?action=getSkyInfo, computed from the coordinates and the date.
 */
package backend;

import java.time.LocalDate;
import java.util.Locale;
import java.util.Map;

/**
 * The sunrise equation (solar transit and hour angle with -0.833 degrees for refraction and the
 * sun's disc), the sun's height at transit, and the moon's age from the new moon of 2000-01-06
 * 18:14 UTC.
 */
class Sky
{
	private static final double J2000 = 2451545.0;
	private static final double UNIX_EPOCH = 2440587.5;
	private static final double NEW_MOON = 2451550.26;
	private static final double SYNODIC_MONTH = 29.530588853;

	/**
	 * For one date at the place: "sunrise", "sunset" (local "HH:mm", "--:--" when the sun does not
	 * rise or set), "dayLength" ("16h 24m"), "height" (the sun's height at noon, "62°") and "moon":
	 * 100 minus the moon's age in percent of its month at the local midnight ending the date, so
	 * that the app's 100 - moon reads 0 at new moon and 50 at full moon.
	 */
	static Map<String, Object> day(double latitude, double longitude, double timezone, LocalDate date)
	{
		// Days from 2000-01-01 (epoch day 10957) and the mean solar noon at this longitude
		long days = date.toEpochDay() - 10957L;
		double noon = days - longitude / 360.0;
		double anomaly = Math.toRadians(normalize(357.5291 + 0.98560028 * noon));
		double centre = 1.9148 * Math.sin(anomaly) + 0.0200 * Math.sin(2 * anomaly) + 0.0003 * Math.sin(3 * anomaly);
		double eclipticLongitude = Math.toRadians(normalize(Math.toDegrees(anomaly) + centre + 180.0 + 102.9372));
		double transit = J2000 + noon + 0.0053 * Math.sin(anomaly) - 0.0069 * Math.sin(2 * eclipticLongitude);
		double declination = Math.asin(Math.sin(eclipticLongitude) * Math.sin(Math.toRadians(23.4397)));

		double phi = Math.toRadians(latitude);
		double cosHourAngle = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(declination)) / (Math.cos(phi) * Math.cos(declination));
		String sunrise = "--:--";
		String sunset = "--:--";
		int dayMinutes;
		if (cosHourAngle <= -1.0)
		{
			dayMinutes = 24 * 60;
		}
		else if (cosHourAngle >= 1.0)
		{
			dayMinutes = 0;
		}
		else
		{
			double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
			sunrise = clock(transit - hourAngle / 360.0, timezone);
			sunset = clock(transit + hourAngle / 360.0, timezone);
			dayMinutes = (int) Math.round(hourAngle * 2.0 / 15.0 * 60.0);
		}
		double height = 90.0 - Math.abs(latitude - Math.toDegrees(declination));

		double midnight = J2000 + days + 0.5 - timezone / 24.0;
		double age = ((midnight - NEW_MOON) / SYNODIC_MONTH) % 1.0;
		if (age < 0)
		{
			age += 1.0;
		}

		return Data.object(
				"moon", 100 - (int) Math.round(age * 100.0),
				"sunrise", sunrise,
				"sunset", sunset,
				"dayLength", (dayMinutes / 60) + "h " + (dayMinutes % 60) + "m",
				"height", Math.round(height) + "\u00B0");
	}

	/** A Julian date as the local "HH:mm" at the timezone (hours). */
	private static String clock(double julianDate, double timezone)
	{
		double localDays = julianDate - UNIX_EPOCH + timezone / 24.0;
		long minutes = Math.round((localDays - Math.floor(localDays)) * 24.0 * 60.0) % (24 * 60);
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	private static double normalize(double degrees)
	{
		double result = degrees % 360.0;
		return (result < 0) ? result + 360.0 : result;
	}
}
