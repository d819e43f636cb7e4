/*
 * Screen that requests stargazing conditions for coordinates supplied by native code and then
 * fills in the layout. On success it shows today's fields, adds an expandable row for each later
 * day, passes hourly and daily data to two graph views, and finally swaps the loading indicator
 * for the content. On failure it shows a dialog whose only button closes the screen.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StargazingConditionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.hideStatusBar(this);

        setContentView(R.layout.stargazing_conditions_activity);

        // The back button just finishes the activity.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The listener is called with either parsed conditions or a failure; the coordinates are
        // read once, when the request is made.
        StargazingConditionsManager.getInstance().requestConditions(getLatitude(), getLongitude(), new StargazingConditionsManager.StargazingConditionsListener() {
            @Override
            public void onStargazingConditionsReceived(StargazingConditions conditions) {
                ((TextView)findViewById(R.id.location_name)).setText(conditions.getLocation());

                ((TextView)findViewById(R.id.cloudiness)).setText(conditions.getToday().getCloudiness());
                ((TextView)findViewById(R.id.temperature_day)).setText(conditions.getToday().getDayTemperature());
                ((TextView)findViewById(R.id.temperature_night)).setText(conditions.getToday().getNightTemperature());
                ((TextView)findViewById(R.id.sunrise)).setText(conditions.getToday().getSunrise());
                ((TextView)findViewById(R.id.sunset)).setText(conditions.getToday().getSunset());
                ((TextView)findViewById(R.id.wind)).setText(conditions.getToday().getWind(StargazingConditionsActivity.this));
                ((TextView)findViewById(R.id.visibility)).setText(conditions.getToday().getVisibility(StargazingConditionsActivity.this));
                ((TextView)findViewById(R.id.humidity)).setText(conditions.getToday().getHumidity());
                ((TextView)findViewById(R.id.moon_phase)).setText(conditions.getToday().getMoonPhase(StargazingConditionsActivity.this));
                ((TextView)findViewById(R.id.moon)).setText(conditions.getToday().getMoon());
                ((TextView)findViewById(R.id.sun_height)).setText(conditions.getToday().getSunHeight());
                ((TextView)findViewById(R.id.day_length)).setText(conditions.getToday().getDayLength());

                // Clears the rows first so that a second delivery of conditions replaces the rows
                // instead of adding more.
                LinearLayout forecastHolder = (LinearLayout)findViewById(R.id.forecast_holder);
                forecastHolder.removeAllViews();
                // getForecast leaves out today, so rows are added only for the following days.
                for (StargazingConditions.DayForecast day : conditions.getForecast()) {
                    StargazingConditionsItemView itemView = new StargazingConditionsItemView(StargazingConditionsActivity.this, day);
                    forecastHolder.addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                StargazingConditionsGraphView hourlyGraph = (StargazingConditionsGraphView)findViewById(R.id.hourly_graph);
                // The hourly graph keeps at most the first five hourly entries.
                hourlyGraph.setData(conditions.getHourlyForecast());

                StargazingConditionsGraphView dailyGraph = (StargazingConditionsGraphView)findViewById(R.id.daily_graph);
                // The daily graph plots today's cloudiness followed by up to four following days.
                dailyGraph.setData(conditions.getToday(), conditions.getForecast());

                // The content becomes visible only after every field and graph has been filled.
                findViewById(R.id.loading_indicator).setVisibility(View.INVISIBLE);
                findViewById(R.id.content_holder).setVisibility(View.VISIBLE);
            }

            @Override
            public void onRequestFailed() {
                // No dialog is built once the activity is finishing.
                if (!isFinishing()) {
                    // Any exception while building or showing the dialog is logged rather than
                    // passed on.
                    try {
                        new AlertDialog.Builder(StargazingConditionsActivity.this)
                                .setTitle(R.string.app_name)
                                .setMessage(R.string.conditions_read_failed)
                                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Closing the dialog also closes the screen, since there
                                        // is no data to show.
                                        finish();
                                    }
                                }).create().show();
                    } catch (Exception exception) {
                        Log.e("NightSky", exception.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Implemented in native code, so the library that provides them must be loaded before onCreate
     * calls them.
     */
    private static native float getLatitude();
    private static native float getLongitude();
}
