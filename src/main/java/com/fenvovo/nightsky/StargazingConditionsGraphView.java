/*
 * Custom view that draws a line chart of labelled points on a 0–100 scale. Titles run along the
 * bottom, and four faint horizontal bands are labelled from poor at the bottom to excellent at the
 * top. Higher values are drawn lower, and the point with the smallest value is drawn filled and
 * larger. The setData overloads turn daily or hourly forecasts into parallel title and value
 * arrays and trigger a redraw. The built-in sample arrays are drawn until setData is called.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;

public class StargazingConditionsGraphView extends View {
    private String[] titles = new String[] { "20:00", "23:00", "02:00", "05:00", "08:00" };
    private int[] values = new int[] { 100, 0, 30, 25, 60 };

    /**
     * A single Paint is reused for everything; onDraw changes its size, colour and style, so
     * computeTextSize results depend on the size set at that moment.
     */
    private Paint paint;

    public StargazingConditionsGraphView(Context context) {
        super(context);
        initComponent();
    }

    public StargazingConditionsGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent();
    }

    public StargazingConditionsGraphView(Context context, ArrayList<String> titlesValue, ArrayList<Integer> valuesValue) {
        super(context);
        initComponent();
        setData(titlesValue, valuesValue);
    }

    private void initComponent() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        // This size is replaced in onDraw before anything is measured or drawn.
        paint.setTextSize(32);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setARGB(255, 255, 255, 255);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cellWidth = getWidth();
        int cellHeight = getHeight();

        paint.setARGB(255, 255, 255, 255);

        // Band labels are measured at size 10, the same size they are drawn at, so conditionWidth
        // matches the left label column.
        paint.setTextSize(10);
        int conditionsExcellentSize = computeTextSize(getContext().getString(R.string.conditions_excellent)).x;
        int conditionsGoodSize = computeTextSize(getContext().getString(R.string.conditions_good)).x;
        int conditionsFairSize = computeTextSize(getContext().getString(R.string.conditions_fair)).x;
        int conditionsPoorSize = computeTextSize(getContext().getString(R.string.conditions_poor)).x;
        int conditionWidth = Math.max(conditionsExcellentSize, Math.max(conditionsGoodSize, Math.max(conditionsFairSize, conditionsPoorSize)));
        // Titles are measured at 16, the size still set when they are drawn next.
        paint.setTextSize(16);
        int titleWidth = 0;
        for (String currentTitle : titles) {
            titleWidth = Math.max(titleWidth, computeTextSize(currentTitle).x);
        }

        // The plot area starts after the widest band label plus a 15dp gap.
        int titlesHolderX = conditionWidth + convertToPixels(15);
        // Half the widest title is subtracted so that the last centred title stays inside the
        // view. For example, with width 400 and five titles, each step is 100.
        int titlesHolderWidth = cellWidth - titlesHolderX - titleWidth / 2;
        for (int i = 0; i < titles.length; ++i) {
            // The title baseline sits 10dp above the bottom edge.
            int y = cellHeight - convertToPixels(10);
            // Uses integer step division. Titles are centred on their slot; a single title sits at
            // the first slot.
            canvas.drawText(titles[i], i * (titlesHolderWidth / Math.max(1, titles.length - 1)) + titlesHolderX - computeTextSize(titles[i]).x / 2, y, paint);
        }

        // Draws a connector between each pair of neighbouring titles, starting and ending 5dp from
        // each title's edge; with fewer than two titles nothing is drawn.
        for (int i = 0; i < titles.length - 1; ++i) {
            // Raised a quarter of the title height above the baseline so the line passes near the
            // middle of the text.
            int y = cellHeight - convertToPixels(10) - computeTextSize(titles[0]).y / 4;
            int startX = i * (titlesHolderWidth / (titles.length - 1)) + titlesHolderX + computeTextSize(titles[i]).x / 2 + convertToPixels(5);
            int endX = (i + 1) * (titlesHolderWidth / (titles.length - 1)) + titlesHolderX - computeTextSize(titles[i + 1]).x / 2 - convertToPixels(5);
            canvas.drawLine(startX, y, endX, y, paint);
        }

        // Chart height without the title row: the 10dp bottom margin, a 5dp gap and one title
        // line. With no titles, "" still splits into one line, so one line height is still
        // subtracted.
        int cellHeightWithoutTexts = cellHeight - convertToPixels(10) - convertToPixels(5) - computeTextSize(titles.length > 0 ? titles[0] : "").y - 0;
        // Four equal bands from the bottom of the chart upward.
        int subHeight = cellHeightWithoutTexts / 4;

        String[] conditionsTexts = new String[] {getResources().getString(R.string.conditions_excellent),
                getResources().getString(R.string.conditions_good),
                getResources().getString(R.string.conditions_fair),
                getResources().getString(R.string.conditions_poor) };

        // i = 0 is the bottom line labelled poor, and i = 3 is labelled excellent. Lines are drawn
        // at alpha 20, and labels are opaque and placed 3dp above their line.
        for (int i = 0; i < 4; ++i) {
            paint.setARGB(20, 255, 255, 255);
            canvas.drawLine(0, 0 + cellHeightWithoutTexts - i * subHeight, cellWidth, 0 + cellHeightWithoutTexts - i * subHeight, paint);

            paint.setARGB(255, 255, 255, 255);
            paint.setTextSize(10);
            canvas.drawText(conditionsTexts[3 - i], 0, 0 + cellHeightWithoutTexts - i * subHeight - convertToPixels(3), paint);
        }

        // The series colour comes from an app resource and stays set for all the segments and
        // circles below.
        paint.setColor(getResources().getColor(R.color.app_base));

        // The point with the lowest value is drawn highlighted
        int maxIndex = 0;
        // Ties keep the earliest index because the comparison is strict.
        for (int i = 1; i < titles.length; ++i) {
            if (values[i] < values[maxIndex])
                maxIndex = i;
        }

        // Each segment joins two points and is shortened horizontally at each end by that point's
        // circle radius: 5dp for the highlighted point, 3dp for others.
        for (int i = 0; i < titles.length - 1; ++i) {
            int startX = titlesHolderX + i * (titlesHolderWidth / (titles.length - 1)) + convertToPixels(i + 0 == maxIndex ? 5 : 3);
            // Value 100 sits on the bottom line and value 0 sits 10dp below the top. For example,
            // with a height of 210px and 10dp = 10px, value 60 gives 210 - 200·40/100 = 130.
            int startY = 0 + cellHeightWithoutTexts - (int)((cellHeightWithoutTexts - convertToPixels(5) - convertToPixels(5)) * (100 - values[i + 0]) / 100.0);
            int endX = titlesHolderX + (i + 1) * (titlesHolderWidth / (titles.length - 1)) - (convertToPixels(i + 1 == maxIndex ? 5 : 3));
            int endY = 0 + cellHeightWithoutTexts - (int)((cellHeightWithoutTexts - convertToPixels(5) - convertToPixels(5)) * (100 - values[i + 1]) / 100.0);
            canvas.drawLine(startX, startY, endX, endY, paint);
        }
        // Circles are drawn with a 2dp stroke; the highlighted one is filled, the others are
        // outlines.
        for (int i = 0; i < titles.length; ++i) {
            int x = titlesHolderX + i * (titlesHolderWidth / Math.max(1, titles.length - 1));
            int y = 0 + cellHeightWithoutTexts - (int)((cellHeightWithoutTexts - convertToPixels(5) - convertToPixels(5)) * (100 - values[i]) / 100.0);
            int circleRadii = convertToPixels(i == maxIndex ? 5 : 3);

            paint.setStrokeWidth(convertToPixels(2));
            paint.setStyle(i == maxIndex ? Paint.Style.FILL : Paint.Style.STROKE);
            canvas.drawCircle(x, y, circleRadii, paint);
        }

        // Resets stroke width and style so the next onDraw starts with fill style and width 1.
        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Converts dp to pixels and truncates, e.g. 5dp at density 1.5 is 7.5 and becomes 7.
     */
    private int convertToPixels(int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Width is the widest line and height is line count × (descent − ascent) at the current text
     * size; "a\nbb" counts two line heights.
     */
    private Point computeTextSize(String text) {
        Paint.FontMetricsInt bounds = paint.getFontMetricsInt();
        int textWidth = 0;
        int textHeight = 0;
        String[] lines = text.split("\n");
        for (String currentLine : lines) {
            int lineWidth = (int)Math.ceil(paint.measureText(currentLine, 0, currentLine.length()));
            if (lineWidth > textWidth)
                textWidth = lineWidth;
            textHeight += (int) Math.ceil(bounds.descent - bounds.ascent);
        }
        return new Point(textWidth, textHeight);
    }

    /**
     * Callers in this view pass lists of equal length, and every index up to the larger size is
     * read from both.
     */
    public void setData(ArrayList<String> titlesValue, ArrayList<Integer> valuesValue) {
        int size = Math.max(titlesValue.size(), valuesValue.size());
        titles = new String[size];
        values = new int[size];
        for (int i = 0; i < size; ++i) {
            titles[i] = titlesValue.get(i);
            values[i] = valuesValue.get(i);
        }
        // Schedules a redraw with the new arrays.
        invalidate();
    }

    /**
     * Today comes first, then up to four following days, for at most five points; cloudiness is
     * the value, so cloudier days plot toward poor.
     */
    public void setData(StargazingConditions.DayForecast today, ArrayList<StargazingConditions.DayForecast> forecast) {
        ArrayList<String> titlesValue = new ArrayList<String>();
        ArrayList<Integer> valuesValue = new ArrayList<Integer>();
        titlesValue.add(today.getDate(getContext()));
        valuesValue.add(Integer.valueOf(today.getCloudinessValue()));
        for (int i = 0; i < Math.min(4, forecast.size()); ++i) {
            titlesValue.add(forecast.get(i).getDate(getContext()));
            valuesValue.add(forecast.get(i).getCloudinessValue());
        }
        setData(titlesValue, valuesValue);
    }

    /**
     * Takes only the first five hourly entries, matching the five slots of the sample data.
     */
    public void setData(ArrayList<StargazingConditions.HourForecast> forecast) {
        ArrayList<String> titlesValue = new ArrayList<String>();
        ArrayList<Integer> valuesValue = new ArrayList<Integer>();
        for (int i = 0; i < Math.min(5, forecast.size()); ++i) {
            titlesValue.add(forecast.get(i).getTime());
            valuesValue.add(forecast.get(i).getValue());
        }
        setData(titlesValue, valuesValue);
    }
}
