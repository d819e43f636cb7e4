/*
 * Row for one day's forecast: it inflates the item layout, fills its text fields from a
 * DayForecast and shows or hides an extra details section on each tap. The toggle flips a flag,
 * then sets the details visibility and swaps the expand icon to match.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StargazingConditionsItemView extends LinearLayout {
    /**
     * Starts collapsed and is flipped on every click.
     */
    private boolean expanded = false;

    public StargazingConditionsItemView(Context context) {
        super(context);
        initComponent(context);
    }

    public StargazingConditionsItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public StargazingConditionsItemView(Context context, StargazingConditions.DayForecast forecast) {
        super(context);
        initComponent(context);
        setForecast(forecast);
    }

    private void initComponent(Context context) {
        setOrientation(VERTICAL);

        // Inflated with no parent and added with explicit parameters, so the item layout becomes
        // the single child of this vertical LinearLayout.
        addView(LayoutInflater.from(context).inflate(R.layout.stargazing_conditions_item, null, false), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // The whole row is the click target, not just the expand icon.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                View additionalData = findViewById(R.id.additional_data);
                additionalData.setVisibility(!expanded ? View.GONE : View.VISIBLE);
                ((ImageView)findViewById(R.id.expand_view)).setImageResource(expanded ? R.drawable.conditions_collapse : R.drawable.conditions_expand);
            }
        });
    }

    /**
     * findViewById searches the inflated child, so this must run after initComponent, which every
     * constructor does first; calling it again replaces the displayed day.
     */
    public void setForecast(StargazingConditions.DayForecast forecast) {
        ((TextView)findViewById(R.id.date)).setText(forecast.getDate(getContext()));
        ((TextView)findViewById(R.id.day_name)).setText(forecast.getDay(getContext()));

        ((TextView)findViewById(R.id.cloudiness)).setText(forecast.getCloudiness());
        ((TextView)findViewById(R.id.temperature_day)).setText(forecast.getDayTemperature());
        ((TextView)findViewById(R.id.temperature_night)).setText(forecast.getNightTemperature());
        ((TextView)findViewById(R.id.sunrise)).setText(forecast.getSunrise());
        ((TextView)findViewById(R.id.sunset)).setText(forecast.getSunset());
        ((TextView)findViewById(R.id.wind)).setText(forecast.getWind(getContext()));
        ((TextView)findViewById(R.id.visibility)).setText(forecast.getVisibility(getContext()));
        ((TextView)findViewById(R.id.humidity)).setText(forecast.getHumidity());
        ((TextView)findViewById(R.id.moon)).setText(forecast.getMoon());
        ((TextView)findViewById(R.id.sun_height)).setText(forecast.getSunHeight());
        ((TextView)findViewById(R.id.day_length)).setText(forecast.getDayLength());
    }
}
