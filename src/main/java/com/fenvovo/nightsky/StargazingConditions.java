/*
 * Turns a weather JSON object and a moon JSON object into a list of per-day forecasts and a list
 * of hourly values. The constructor sorts the weather date keys and takes each date's "night"
 * object. It pairs the i-th date with the i-th moon entry: the top-level moon object comes first,
 * then the "week" array entries. It keeps as many days as the shorter of the two lists, and index
 * 0 is treated as today. Any exception is logged and ends parsing, so the lists keep whatever was
 * added before the failure. DayForecast stores metric numbers and converts or formats them each
 * time a getter is called.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class StargazingConditions {
    /**
     * City name and country joined by a comma and a line break; stays null if either lookup
     * throws.
     */
    private String location;

    /**
     * Days in date order; getToday and getForecast both depend on element 0 being today.
     */
    private ArrayList<DayForecast> forecast = new ArrayList<DayForecast>();
    /**
     * Hourly entries in the order of the JSON array; getHourlyForecast hands out this same list.
     */
    private ArrayList<HourForecast> hourlyForecast = new ArrayList<HourForecast>();

    public StargazingConditions(JSONObject weatherData, JSONObject moonData) {
        try {
            location = weatherData.getString("cityName") + ",\n" + weatherData.getString("country");

            ArrayList<JSONObject> weather = new ArrayList<JSONObject>();
            ArrayList<JSONObject> moon = new ArrayList<JSONObject>();

            JSONObject weatherForecast = weatherData.getJSONObject("weather");
            ArrayList<String> dates = new ArrayList<String>();
            for (Iterator<?> iterator = weatherForecast.keys(); iterator.hasNext();) {
                dates.add((String) iterator.next());
            }
            // Keys in yyyy-MM-dd form sort as plain strings in calendar order, so dates and
            // weather stay aligned oldest first.
            Collections.sort(dates);
            for (String date : dates) {
                weather.add(weatherForecast.getJSONObject(date).getJSONObject("night"));
            }

            // The top-level moon object becomes entry 0 and is paired with the earliest date; the
            // week entries follow in array order.
            moon.add(moonData);
            JSONArray moonForecast = moonData.getJSONArray("week");
            for (int i = 0; i < moonForecast.length(); ++i) {
                moon.add(moonForecast.getJSONObject(i));
            }

            // Pairs entries by index and stops at the shorter list, e.g. 7 weather dates and 1 + 5
            // moon entries give 6 days.
            for (int i = 0; i < Math.min(weather.size(), moon.size()); ++i) {
                forecast.add(new DayForecast(dates.get(i), weather.get(i), moon.get(i)));
            }

            // Parsed after the daily forecasts, so if anything above throws, this list stays
            // empty.
            JSONArray hourly = weatherData.getJSONArray("hourly");
            for (int i = 0; i < hourly.length(); ++i) {
                hourlyForecast.add(new HourForecast(hourly.getJSONObject(i)));
            }
        } catch ( Exception e ) {
            Log.e("StargazingConditions", "Unable to parse stargazing data: " + e.getMessage());
        }
    }

    public String getLocation() {
        return location;
    }

    /**
     * Returns null when no day was parsed.
     */
    public DayForecast getToday() {
        return forecast.size() == 0 ? null : forecast.get(0);
    }

    /**
     * Copies every element from index 1 on, so today is left out; the result is empty when fewer
     * than two days exist, and changing it does not affect this object.
     */
    public ArrayList<DayForecast> getForecast() {
        ArrayList<DayForecast> data = new ArrayList<DayForecast>();
        for (int i = 1; i < forecast.size(); ++i) {
            data.add(forecast.get(i));
        }
        return data;
    }

    /**
     * Returns the internal list itself rather than a copy.
     */
    public ArrayList<HourForecast> getHourlyForecast() {
        return hourlyForecast;
    }

    /**
     * Inner class, so each day holds a reference to its parent StargazingConditions; all numbers
     * are stored in metric units.
     */
    public class DayForecast {
        private Date date;
        private int cloudiness;
        private int temperatureDay;
        private int temperatureNight;
        private int wind;
        private int visibility;
        private int humidity;
        /**
         * Holds 100 minus the source "moon" value, e.g. a source value of 30 is stored as 70;
         * getMoon and getMoonPhase both read this inverted number.
         */
        private int moon;
        private String sunrise;
        private String sunset;
        private String dayLength;
        private String sunHeight;

        /**
         * Steps run in order, and the first failed lookup ends parsing. Fields not yet reached
         * keep 0 or null, so a bad date string leaves every field at its default.
         */
        protected DayForecast(String dateValue, JSONObject weatherData, JSONObject moonData) {
            try {
                // Parsed as midnight in the device's default time zone.
                date = new SimpleDateFormat("yyyy-MM-dd").parse(dateValue);

                cloudiness = weatherData.getInt("cloudy");
                // Math.round rounds halves upward, e.g. 2.5 becomes 3 and -2.5 becomes -2.
                temperatureDay = (int)Math.round(weatherData.getDouble("temperature_day"));
                // Inside the night object, "temperature" is the night value, and "temperature_day"
                // is read separately.
                temperatureNight = (int)Math.round(weatherData.getDouble("temperature"));
                wind = (int)Math.round(weatherData.getDouble("wind"));
                visibility = (int)Math.round(weatherData.getDouble("visibility"));
                humidity = weatherData.getInt("humidity");

                moon = 100 - moonData.getInt("moon");
                sunrise = moonData.getString("sunrise");
                sunset = moonData.getString("sunset");
                dayLength = moonData.getString("dayLength");
                sunHeight = moonData.getString("height");
            } catch (Exception e) {
                Log.e("StargazingConditions", "Unable to parse stargazing data: " + e.getMessage());
            }
        }

        public String getCloudiness() {
            return cloudiness + "%";
        }

        public int getCloudinessValue() {
            return cloudiness;
        }

        public String getDayTemperature() {
            // Celsius to Fahrenheit, with the cast truncating toward zero, e.g. 21 gives 69.8 and
            // is shown as 69. The trailing slash lets the night temperature follow directly.
            return AppSettings.getInstance().isUseImperialUnits() ? (int)(1.8 * temperatureDay + 32.f) + "\u00B0/" : temperatureDay + "\u00B0/";
        }

        public String getNightTemperature() {
            // Same conversion without the slash, e.g. -3 gives 26.6 and is shown as 26.
            return AppSettings.getInstance().isUseImperialUnits() ? (int)(1.8 * temperatureNight + 32.f) + "\u00B0" : temperatureNight + "\u00B0";
        }

        public String getWind(Context context) {
            // Treats wind as m/s: dividing by 1000 and multiplying by 3600 gives km/h, then
            // 0.62137 gives mph, rounded up. For example, 5 m/s becomes 18 km/h, then 11.18, and
            // is shown as 12.
            return AppSettings.getInstance().isUseImperialUnits() ?
                    (int)Math.ceil((wind / 1000.0) * 3600.0 * 0.62137) + context.getString(R.string.conditions_miles_per_hour)
                    : wind + context.getString(R.string.conditions_meters_per_second);
        }

        public String getVisibility(Context context) {
            // Treats visibility as km and rounds miles up. Math.ceil returns a double, so 10 km
            // becomes 6.2137 and is shown as "7.0".
            return AppSettings.getInstance().isUseImperialUnits() ?
                    Math.ceil(visibility * 0.62137) + context.getString(R.string.conditions_miles)
                    : visibility  + context.getString(R.string.conditions_kilometers);
        }

        public String getHumidity() {
            return humidity + "%";
        }

        public String getMoon() {
            return moon + "%";
        }

        public String getSunrise() {
            return sunrise;
        }

        public String getSunset() {
            return sunset;
        }

        public String getDayLength() {
            return dayLength;
        }

        public String getSunHeight() {
            return sunHeight;
        }

        /**
         * Places the stored percentage into one of nine bands, e.g. 50 falls in 48–52 and gives
         * conditions_moon5. A value outside 0–100 returns an empty string.
         */
        public String getMoonPhase(Context context) {
            String moonPhase = "";
            if (moon >= 0 && moon <= 2) {
                moonPhase = context.getString(R.string.conditions_moon1);
            } else if (moon >= 3 && moon <= 17) {
                moonPhase = context.getString(R.string.conditions_moon2);
            } else if (moon >= 18 && moon <= 32) {
                moonPhase = context.getString(R.string.conditions_moon3);
            } else if (moon >= 33 && moon <= 47) {
                moonPhase = context.getString(R.string.conditions_moon4);
            } else if (moon >= 48 && moon <= 52) {
                moonPhase = context.getString(R.string.conditions_moon5);
            } else if (moon >= 53 && moon <= 67) {
                moonPhase = context.getString(R.string.conditions_moon6);
            } else if (moon >= 68 && moon <= 82) {
                moonPhase = context.getString(R.string.conditions_moon7);
            } else if (moon >= 83 && moon <= 97) {
                moonPhase = context.getString(R.string.conditions_moon8);
            } else if (moon >= 98 && moon <= 100) {
                moonPhase = context.getString(R.string.conditions_moon9);
            }
            return moonPhase;
        }

        public String getDate(Context context) {
            // Loads the parsed date into a fresh Calendar so the month and day of month can be
            // read in the default time zone.
            Calendar calendar = (Calendar)Calendar.getInstance().clone();
            calendar.setTime(date);

            String month = "";
            // Calendar.MONTH starts at zero, so case 0 is January and case 11 is December.
            switch (calendar.get(Calendar.MONTH)) {
                case 0:
                    month = context.getString(R.string.conditions_january);
                    break;
                case 1:
                    month = context.getString(R.string.conditions_february);
                    break;
                case 2:
                    month = context.getString(R.string.conditions_march);
                    break;
                case 3:
                    month = context.getString(R.string.conditions_april);
                    break;
                case 4:
                    month = context.getString(R.string.conditions_may);
                    break;
                case 5:
                    month = context.getString(R.string.conditions_june);
                    break;
                case 6:
                    month = context.getString(R.string.conditions_july);
                    break;
                case 7:
                    month = context.getString(R.string.conditions_august);
                    break;
                case 8:
                    month = context.getString(R.string.conditions_september);
                    break;
                case 9:
                    month = context.getString(R.string.conditions_october);
                    break;
                case 10:
                    month = context.getString(R.string.conditions_november);
                    break;
                case 11:
                    month = context.getString(R.string.conditions_december);
                    break;
            }

            // Puts the day number first, e.g. the 14th gives "14 " followed by the month string.
            return calendar.get(Calendar.DAY_OF_MONTH) + " " + month;
        }

        /**
         * Works like getDate but maps Calendar.DAY_OF_WEEK to a weekday string; it returns an
         * empty string only if no case matches.
         */
        public String getDay(Context context) {
            Calendar calendar = (Calendar)Calendar.getInstance().clone();
            calendar.setTime(date);

            String day = "";
            switch ( calendar.get(Calendar.DAY_OF_WEEK) ) {
                case Calendar.SUNDAY:
                    day = context.getString(R.string.conditions_sunday);
                    break;
                case Calendar.MONDAY:
                    day = context.getString(R.string.conditions_monday);
                    break;
                case Calendar.TUESDAY:
                    day = context.getString(R.string.conditions_tuesday);
                    break;
                case Calendar.WEDNESDAY:
                    day = context.getString(R.string.conditions_wednesday);
                    break;
                case Calendar.THURSDAY:
                    day = context.getString(R.string.conditions_thursday);
                    break;
                case Calendar.FRIDAY:
                    day = context.getString(R.string.conditions_friday);
                    break;
                case Calendar.SATURDAY:
                    day = context.getString(R.string.conditions_saturday);
                    break;
            }

            return day;
        }
    }

    /**
     * One hourly point: the label comes from "title" and the integer from "value", and the graph
     * plots the value on a 0–100 scale.
     */
    public class HourForecast {
        private String time;
        private int value;

        /**
         * If parsing fails, time may be left null and value left at 0.
         */
        protected HourForecast(JSONObject hourlyData) {
            try {
                time = hourlyData.getString("title");
                value = hourlyData.getInt("value");
            } catch (Exception e) {
                Log.e("StargazingConditions", "Unable to parse stargazing data: " + e.getMessage());
            }
        }

        public String getTime() {
            return time;
        }

        public int getValue() {
            return value;
        }
    }
}
