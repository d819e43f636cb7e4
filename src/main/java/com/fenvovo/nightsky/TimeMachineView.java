/*
 * A scrolling date and time picker overlay that turns a chosen year (2000 to 2100), month, day,
 * hour and minute into seconds since the epoch and hands them to native code. Five tab buttons
 * pick a category; selectCategory rebuilds a horizontal strip of dots and labels through
 * getItemsForCategory and fillItems, and the scroll delegate maps the scroll offset to an item
 * index, which setSelectedItem folds into selectedTime before calling internalSetTime or
 * internalResetTime. A one-second refresh timer runs updateCurrentDate, which either advances the
 * browsed time or follows the system clock, and skips its work while a scroll holds
 * updateTimeLocked. A ten-millisecond timer polls the native shouldDisplay to show or hide the
 * view. Touches fade the view from 0.1 to full alpha, and a five-second timer, restarted on each
 * interaction, dims it again; the reset button's enabled state doubles as the flag that the user
 * has left the present time.
 */
package com.fenvovo.nightsky;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class TimeMachineView extends FrameLayout {
	
	/**
	 * Holds the view whose initComponent ran most recently; getInstance returns it, or null before
	 * any view is built.
	 */
	private static TimeMachineView instance = null;
	/**
	 * Created in onAttachedToWindow and cancelled in onDetachedFromWindow; a cancelled Timer
	 * cannot be rescheduled, so every attach makes new ones.
	 */
	private Timer updateTimer = null;
	private Timer refreshTimer = null;
	/**
	 * Mirrors the last shouldDisplay result: true keeps the view at alpha 0.1 or above, false sets
	 * alpha 0.
	 */
	private boolean isDisplayed = true;
	/**
	 * Category 0 to 4 means year, month, day, hour, minute; starting at -1 lets the first
	 * selectCategory(0) pass its "changed" check.
	 */
	private int selectedCategory = -1;
	/**
	 * Set by fillItems and reused by onMeasure to recentre the strip whenever the measured width
	 * changes.
	 */
	private int fullMargin = 0;
	/**
	 * Pixel distance between neighbouring dot centres, so item index i sits at scrollX = i *
	 * itemWidth.
	 */
	private int itemWidth = 0;
	private int selectedYear = 0;
	/**
	 * Zero-based, as Calendar.MONTH returns it, so it indexes the month label list directly.
	 */
	private int selectedMonth = 0;
	/**
	 * Zero-based: day of month minus one, matching the index in the day label list.
	 */
	private int selectedDay = 0;
	private int selectedHour = 0;
	private int selectedMinute = 0;
	/**
	 * Labels of the shown category; its size bounds the index computed from the scroll offset.
	 */
	private ArrayList<String> activeItems = new ArrayList<String>();
	/**
	 * Seconds since the epoch, with a fraction; shifted by timezoneOffset only when split into
	 * fields.
	 */
	private double selectedTime = 0;
	private double timezoneOffset = 0;
	/**
	 * True from onScrollStarted to onScrollFinished; while set, the refresh timer and onMeasure
	 * leave the strip alone so it is not moved under the finger.
	 */
	private boolean updateTimeLocked = false;
	private Timer fadeOutTimer = null;
	/**
	 * True while the view sits at the dim alpha, so the next touch runs fadeIn; false while fully
	 * shown and a fade-out timer is pending.
	 */
	private boolean fadedOut = true;
	/**
	 * Set by updateCategory and consumed by the next onMeasure, which refills the strip.
	 */
	private boolean needUpdate = false;
	
	/**
	 * Unlike the attribute constructor this picks no category, so the strip stays empty until
	 * selectCategory is called.
	 */
	public TimeMachineView(Context context) { 
		super(context); 
		initComponent(context);
	}
	
	public TimeMachineView(Context context, AttributeSet attrs) {
		super(context, attrs); 
		initComponent(context);
		// Starts on the year tab, which fills the strip and scrolls it to the current year.
		selectCategory(0);
	}
	
	public static TimeMachineView getInstance() {
		return instance;
	}
	
	/**
	 * Only raises a flag; the refill happens in the next onMeasure pass, not here.
	 */
	void updateCategory() {
		needUpdate = true;
	}
	
	private void initComponent(final Context context) {
		instance = this;
        setLayerType(LAYER_TYPE_SOFTWARE, null);
		addView(LayoutInflater.from(context).inflate(R.layout.time_machine_view, null, false));
		
		// define whether the view is displayed or not
		isDisplayed = (getVisibility() == View.VISIBLE) ? true : false;
		
		// store standard events
		findViewById(R.id.time_machine_overlay).setOnTouchListener(new OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { fadeIn(); return false; } });
		// Each tab button maps to its category index 0 to 4.
		findViewById(R.id.time_machine_year).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { selectCategory(0); } });
		findViewById(R.id.time_machine_month).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { selectCategory(1); } });
		findViewById(R.id.time_machine_day).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { selectCategory(2); } });
		findViewById(R.id.time_machine_hour).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { selectCategory(3); } });
		findViewById(R.id.time_machine_minute).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { selectCategory(4); } });
		((ResponsiveHorizontalScrollView)findViewById(R.id.time_machine_items)).setDelegate(new ResponsiveHorizontalScrollView.ResponsiveHorizontalScrollViewDelegate() {

			@Override
			public void onScrollStarted() {
				// Locks out updateCurrentDate and the repositioning in onMeasure for the length of
				// the drag.
				updateTimeLocked = true;
			}
			
			@Override
			public void onScrollChanged(int scrollX) {
				// Restarts the five-second fade-out so the view stays bright while scrolling.
				cancelFadeOut();
				
				// calculate which item is currently selected
				int currentItem = (itemWidth / 2 + scrollX) / itemWidth;
				// Adding half an item width rounds to the nearest dot: with itemWidth 100, scrollX
				// 149 gives (50 + 149) / 100 = 1 and scrollX 150 gives 2; the clamps cover
				// overscroll past either end.
				if (currentItem < 0) currentItem = 0;
				if (currentItem > activeItems.size() - 1) currentItem = activeItems.size() - 1;
				
				// set current selected item and update date
				if (VersionManager.isPro(context)) setSelectedItem(currentItem);
				
				// draw indicator
				float indicatorDistance = Math.abs(scrollX - itemWidth * currentItem) * 2;
				// The indicator shrinks with twice the distance between the scroll offset and the
				// nearest dot, clamped to its own width.
				ImageView indicator = (ImageView)findViewById(R.id.time_machine_current_item);
				
				// shrink indicator while between items
				if (indicatorDistance > indicator.getWidth()) indicatorDistance = indicator.getWidth();
				// Example: a 40 px indicator 10 px past a dot gives distance 20, size 20 and scale
				// 0.5; from 20 px off onward the scale is 0, so it vanishes midway between dots.
				float indicatorNewSize = indicator.getWidth() - indicatorDistance;
				indicator.setScaleX(indicatorNewSize / indicator.getWidth());
				indicator.setScaleY(indicatorNewSize / indicator.getWidth());
				
				// change text items only if the user have a pro version
				if (VersionManager.isPro(context)) {
					// update selected label
					if (selectedCategory == 0) ((Button)findViewById(R.id.time_machine_year)).setText("" + (2000 + currentItem));
					else if (selectedCategory == 1) ((Button)findViewById(R.id.time_machine_month)).setText(getItemsForCategory(1).get(currentItem));
					else if (selectedCategory == 2) ((Button)findViewById(R.id.time_machine_day)).setText((getItemsForCategory(2)).get(currentItem));
					else if (selectedCategory == 3) ((Button)findViewById(R.id.time_machine_hour)).setText(String.format("%1$02d%2$s", currentItem, getResources().getString(R.string.time_machine_hours)));
					else if (selectedCategory == 4) ((Button)findViewById(R.id.time_machine_minute)).setText(String.format("%1$02d%2$s", currentItem, getResources().getString(R.string.time_machine_minutes)));
				}
			}
			
			// When VersionManager.isPro is false, setSelectedItem and the label updates were
			// skipped during the drag, so on release the upgrade flow starts and the strip returns
			// to the unchanged selection.
			@Override
			public void onScrollFinished() {
				cancelFadeOut();
				
				// calculate which item is currently selected
				int currentItem = (findViewById(R.id.time_machine_items).getScrollX() + itemWidth / 2) / itemWidth;
				// Same nearest-dot rounding as onScrollChanged, but read from the scroll view's
				// offset at the moment scrolling stops.
				if (currentItem < 0) currentItem = 0;
				if (currentItem > activeItems.size() - 1) currentItem = activeItems.size() - 1;
				
				// set current selected item and update date
				if (VersionManager.isPro(context)) setSelectedItem(currentItem);
				else {
					MainActivity.getInstance().upgradeToFullVersion();
					// Index of the field that the drag did not change, used for the snap-back.
					currentItem = selectedItem(); // no change
				}
				
				// reset the indicator size
				findViewById(R.id.time_machine_current_item).setScaleX(1f);
				findViewById(R.id.time_machine_current_item).setScaleY(1f);
				
				// snap the items list to the selected item
				findViewById(R.id.time_machine_items).setScrollX(itemWidth * currentItem);
				
				// unlock scroll
				updateTimeLocked = false;
			}
		});
		
		// reset button
		findViewById(R.id.time_machine_reset).setEnabled(false);
		// The button is enabled only while the user browses away from now; clicking disables it
		// first, so the updateCurrentDate call below takes its system-clock branch.
		findViewById(R.id.time_machine_reset).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				v.setEnabled(false);
				TimeMachineView.internalResetTime();
				updateCurrentDate();
				cancelFadeOut();
			}
		});
		
		// initialize the selected date with the current one
        Calendar calendar = (Calendar)Calendar.getInstance().clone();
        // A clone of the default calendar, so fields are read in the device's zone; no timezone
        // offset exists yet at construction.
        calendar.setTime(new Date(System.currentTimeMillis()));
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        // Day of month minus one, e.g. the 15th becomes index 14 in the day labels.
        selectedDay = calendar.get(Calendar.DATE) - 1;
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        selectedMinute = calendar.get(Calendar.MINUTE);
        // Seconds with a fraction, matching the unit passed to internalSetTime.
        selectedTime = System.currentTimeMillis() / 1000.0;
        ((Button)findViewById(R.id.time_machine_year)).setText("" + selectedYear);
        ((Button)findViewById(R.id.time_machine_month)).setText(getItemsForCategory(1).get(selectedMonth));
        ((Button)findViewById(R.id.time_machine_day)).setText((getItemsForCategory(2)).get(selectedDay));
        ((Button)findViewById(R.id.time_machine_hour)).setText(String.format("%1$02d%2$s", selectedHour, getResources().getString(R.string.time_machine_hours)));
        ((Button)findViewById(R.id.time_machine_minute)).setText(String.format("%1$02d%2$s", selectedMinute, getResources().getString(R.string.time_machine_minutes)));
        
		// start faded out
		setAlpha(0.1f);
	}

	/**
	 * Always restarts the fade-out timer, but rebuilds nothing if the index is unchanged or
	 * outside 0 to 4.
	 */
	public void selectCategory(int index) {
		cancelFadeOut();
		
		// change selected tab
		if (selectedCategory != index && index >= 0 && index <= 4) {
			selectedCategory = index;
			setButton(R.id.time_machine_year, selectedCategory == 0);
			setButton(R.id.time_machine_month, selectedCategory == 1);
			setButton(R.id.time_machine_day, selectedCategory == 2);
			setButton(R.id.time_machine_hour, selectedCategory == 3);
			setButton(R.id.time_machine_minute, selectedCategory == 4);
			
			// fill list with values according to the currently selected tab
			activeItems = getItemsForCategory(selectedCategory);
			// fillItems resets itemWidth before update uses it to scroll to the stored value for
			// this category.
			fillItems(activeItems);
			
			// move the list to the previous position for the active category
			update();
		}
	}

	/**
	 * Called every second by the refresh timer, on reset, and on timezone changes; the old fields
	 * are kept so only a change in the shown category's own field moves the strip.
	 */
	private void updateCurrentDate() {
		int oldSelectedYear = selectedYear;
		int oldSelectedMonth = selectedMonth;
		int oldSelectedDay = selectedDay;
		int oldSelectedHour = selectedHour;
		int oldSelectedMinute = selectedMinute;
		
		// An enabled reset button means browsing: each call adds one second and passes the time to
		// native code with userSelected false, so the browsed time keeps running.
		if (findViewById(R.id.time_machine_reset).isEnabled()) {
			// the user is browsing the time
			selectedTime += 1.0;
			internalSetTime(selectedTime, false);
		}
		else {
			// keep tracking the system time
			selectedTime = System.currentTimeMillis() / 1000.0;
		}
		
        // Adding the offset before splitting lets the default-zone calendar yield the chosen
        // zone's fields, e.g. an offset of 3600 shows fields one hour later.
        double currentTime = selectedTime + timezoneOffset;
        Calendar calendar = (Calendar)Calendar.getInstance().clone();
        calendar.setTime(new Date((long)(currentTime * 1000.0)));
        selectedYear = calendar.get(Calendar.YEAR);
        selectedMonth = calendar.get(Calendar.MONTH);
        selectedDay = calendar.get(Calendar.DATE) - 1;
        selectedHour = calendar.get(Calendar.HOUR_OF_DAY);
        // Labels are refreshed on every tick; the scroll move below happens only when the active
        // field changed, and year index is year minus 2000.
        selectedMinute = calendar.get(Calendar.MINUTE);
        ((Button)findViewById(R.id.time_machine_year)).setText("" + selectedYear);
        ((Button)findViewById(R.id.time_machine_month)).setText(getItemsForCategory(1).get(selectedMonth));
        ((Button)findViewById(R.id.time_machine_day)).setText((getItemsForCategory(2)).get(selectedDay));
        ((Button)findViewById(R.id.time_machine_hour)).setText(String.format("%1$02d%2$s", selectedHour, getResources().getString(R.string.time_machine_hours)));
        ((Button)findViewById(R.id.time_machine_minute)).setText(String.format("%1$02d%2$s", selectedMinute, getResources().getString(R.string.time_machine_minutes)));
        
        // only move the list of the active category if its selected item has changed
        if (selectedCategory == 0 && oldSelectedYear != selectedYear) findViewById(R.id.time_machine_items).setScrollX((selectedYear - 2000) * itemWidth);
        else if (selectedCategory == 1 && oldSelectedMonth != selectedMonth) findViewById(R.id.time_machine_items).setScrollX(selectedMonth * itemWidth);
        else if (selectedCategory == 2 && oldSelectedDay != selectedDay) findViewById(R.id.time_machine_items).setScrollX(selectedDay * itemWidth);
        else if (selectedCategory == 3 && oldSelectedHour != selectedHour) findViewById(R.id.time_machine_items).setScrollX(selectedHour * itemWidth);
        else if (selectedCategory == 4 && oldSelectedMinute != selectedMinute) findViewById(R.id.time_machine_items).setScrollX(selectedMinute * itemWidth);
	}

	/**
	 * Writes the strip index into the field of the active category, then decides whether the
	 * result equals now or a browsed moment.
	 */
	private void setSelectedItem(int index) {
		if (selectedCategory == 0) {
			selectedYear = 2000 + index;
			// A new year or month can shorten the month, so the day is clamped: 31 January (day
			// 30) moved to February 2023 (28 days) becomes day 27.
			int maxDays = getNumberOfDays(selectedMonth, selectedYear);
			if (selectedDay > maxDays - 1) selectedDay = maxDays - 1;
		}
		if (selectedCategory == 1) {
			selectedMonth = index;
			int maxDays = getNumberOfDays(selectedMonth, selectedYear);
			if (selectedDay > maxDays - 1) selectedDay = maxDays - 1;
		}
		if (selectedCategory == 2) {
			selectedDay = index;
		}
		if (selectedCategory == 3) {
			selectedHour = index;
		}
		if (selectedCategory == 4) {
			selectedMinute = index;
		}
		
		// calculate if date is the current one, as shown in the chosen timezone
        Calendar calendar = (Calendar)Calendar.getInstance().clone();
        // The current wall time shifted by the timezone offset, split into the same fields as the
        // selection.
        calendar.setTime(new Date(System.currentTimeMillis() + (long)(timezoneOffset * 1000.0)));
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE) - 1;
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
		// Equal down to the minute means the user scrolled back to now, which resumes live
		// tracking instead of freezing the time.
		boolean today = (year == selectedYear && month == selectedMonth && day == selectedDay && hour == selectedHour && minute == selectedMinute);
		if (today) {
			// date has changed to now, enable automatic date adjustement in the engine
			findViewById(R.id.time_machine_reset).setEnabled(false);
			// Stores the unshifted system time; updateCurrentDate adds the offset again when
			// showing it.
			selectedTime = System.currentTimeMillis() / 1000.0;
			internalResetTime();
		}
		else {
			// date has changed, update engine
			findViewById(R.id.time_machine_reset).setEnabled(true);
	        // The deprecated Date constructor takes years since 1900 and a one-based day, hence
	        // the +1 on the zero-based selectedDay. It reads the fields in the default timezone, so
	        // the timezone offset that the shown fields carry is taken off again.
	        calendar.setTime(new Date(selectedYear - 1900, selectedMonth, selectedDay + 1, selectedHour, selectedMinute));
	        // Subtracting the offset undoes the addition made in updateCurrentDate, so the next
	        // tick reproduces the same fields.
	        selectedTime = calendar.getTimeInMillis() / 1000.0 - timezoneOffset;
	        // true marks the time as chosen by the user, unlike the per-second ticks, which pass
	        // false.
	        internalSetTime(selectedTime, true);
		}
	}
	
	/**
	 * Index of the current value in the active strip; years count from 2000, and with no category
	 * the first item is used.
	 */
	private int selectedItem() {
		if (selectedCategory == 0) return selectedYear - 2000;
		if (selectedCategory == 1) return selectedMonth;
		if (selectedCategory == 2) return selectedDay;
		if (selectedCategory == 3) return selectedHour;
		if (selectedCategory == 4) return selectedMinute;
		return 0; // show the first item
	}
	
	/**
	 * Scrolls so the selected dot sits at the centre; needs a current itemWidth from fillItems.
	 */
	private void update() {
		findViewById(R.id.time_machine_items).setScrollX(selectedItem() * itemWidth);
	}

	/**
	 * Index i maps to the value the selection fields use: year 2000 + i, month i, day i + 1, hour
	 * i, minute i.
	 */
	private ArrayList<String> getItemsForCategory(int category) {
		ArrayList<String> items = new ArrayList<String>();
		
		// available years
		if (category == 0) {
			// 101 entries, 2000 to 2100 inclusive.
			for (int i = 2000; i <= 2100; i++) items.add("" + i);
		}
		
		// months names
		else if (category == 1) {
			items.add(getResources().getString(R.string.conditions_january));
			items.add(getResources().getString(R.string.conditions_february));
			items.add(getResources().getString(R.string.conditions_march));
			items.add(getResources().getString(R.string.conditions_april));
			items.add(getResources().getString(R.string.conditions_may));
			items.add(getResources().getString(R.string.conditions_june));
			items.add(getResources().getString(R.string.conditions_july));
			items.add(getResources().getString(R.string.conditions_august));
			items.add(getResources().getString(R.string.conditions_september));
			items.add(getResources().getString(R.string.conditions_october));
			items.add(getResources().getString(R.string.conditions_november));
			items.add(getResources().getString(R.string.conditions_december));
		}
		
		// days of month names
		else if (category == 2) {
			// Uses the stored month and year, so the list length follows the current selection.
			int numberOfDays = getNumberOfDays(selectedMonth, selectedYear);
			for (int i = 1; i <= numberOfDays; i++) {
				// Later assignments win: 4 to 20 each take their own string, then the checks on i
				// % 10 override for 1, 2, 3, 21, 22, 23 and 31, while 11, 12 and 13 keep their
				// own; 24 to 30 keep the time_machine_20day string.
				String dayWord = getResources().getString(R.string.time_machine_20day);
				if (i == 4) dayWord = getResources().getString(R.string.time_machine_4day);
				if (i == 5) dayWord = getResources().getString(R.string.time_machine_5day);
				if (i == 6) dayWord = getResources().getString(R.string.time_machine_6day);
				if (i == 7) dayWord = getResources().getString(R.string.time_machine_7day);
				if (i == 8) dayWord = getResources().getString(R.string.time_machine_8day);
				if (i == 9) dayWord = getResources().getString(R.string.time_machine_9day);
				if (i == 10) dayWord = getResources().getString(R.string.time_machine_10day);
				if (i == 11) dayWord = getResources().getString(R.string.time_machine_11day);
				if (i == 12) dayWord = getResources().getString(R.string.time_machine_12day);
				if (i == 13) dayWord = getResources().getString(R.string.time_machine_13day);
				if (i == 14) dayWord = getResources().getString(R.string.time_machine_14day);
				if (i == 15) dayWord = getResources().getString(R.string.time_machine_15day);
				if (i == 16) dayWord = getResources().getString(R.string.time_machine_16day);
				if (i == 17) dayWord = getResources().getString(R.string.time_machine_17day);
				if (i == 18) dayWord = getResources().getString(R.string.time_machine_18day);
				if (i == 19) dayWord = getResources().getString(R.string.time_machine_19day);
				if (i == 20) dayWord = getResources().getString(R.string.time_machine_20day);
				if (i % 10 == 1 && i != 11) dayWord = getResources().getString(R.string.time_machine_1day);
				if (i % 10 == 2 && i != 12) dayWord = getResources().getString(R.string.time_machine_2day);
				if (i % 10 == 3 && i != 13) dayWord = getResources().getString(R.string.time_machine_3day);
				// Each label is the day number followed by the chosen string, e.g. 22 joined with
				// time_machine_2day.
				items.add(i + dayWord);
			}
		}
		
		// hours of day names
		else if (category == 3) {
			// Two-digit zero padding, e.g. 7 becomes "07" followed by the hours string.
			for (int i = 0; i < 24; i++) items.add(String.format("%1$02d%2$s", i, getResources().getString(R.string.time_machine_hours)));
		}
		
		// minutes names
		else if (category == 4) {
			for (int i = 0; i < 60; i++) items.add(String.format("%1$02d%2$s", i, getResources().getString(R.string.time_machine_minutes)));
		}
		
		return items;
	}

	/**
	 * Months are zero-based here: (1, 2024) gives 29 and (1, 2023) gives 28.
	 */
	private int getNumberOfDays(int month, int year) {
		return new GregorianCalendar(year, month, 1).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Setting a background can replace the view's padding with the drawable's own, so the padding
	 * is read first and reapplied after.
	 */
	private void setButton(int id, boolean selected) {
		// temporarily store button padding values
		int buttonPaddingLeft = findViewById(id).getPaddingLeft();
		int buttonPaddingTop = findViewById(id).getPaddingTop();
		int buttonPaddingRight = findViewById(id).getPaddingRight();
		int buttonPaddingBottom = findViewById(id).getPaddingBottom();
		
		// set selected state
		int backgroundID = (selected) ? R.drawable.time_machine_item_selected : R.drawable.time_machine_item;
		int textID = (selected) ? R.color.time_machine_item_text_selected : R.color.time_machine_item_text;
		
		// restore button padding values and draw
		findViewById(id).setBackgroundDrawable(getResources().getDrawable(backgroundID));
		((Button)findViewById(id)).setTextColor(getResources().getColorStateList(textID));
		findViewById(id).setPadding(buttonPaddingLeft, buttonPaddingTop, buttonPaddingRight, buttonPaddingBottom);
	}
	
	/**
	 * Widest label in pixels for a 14 px sans-serif Paint, each width rounded up; an empty list
	 * yields 0.
	 */
	private int measureItems(ArrayList<String> items) {
		// prepare paint
		Paint paint = new Paint();
		paint.setTextSize(14);
		paint.setAntiAlias(true);
		paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

		// search for the maximum text width
		int maximumTextWidth = 0;
		for (String item : items) {
			int textWidth = (int)Math.ceil(paint.measureText(item, 0, item.length()));
			maximumTextWidth = Math.max(textWidth, maximumTextWidth);
		}
		return maximumTextWidth;
	}

	/**
	 * Builds two rows: images start cap, dot, line, dot, ..., dot, end cap; and one title per
	 * item; both are padded so each label cell's centre lines up with its dot's centre.
	 */
	private void fillItems(ArrayList<String> items) {
		((LinearLayout)findViewById(R.id.time_machine_items_container)).removeAllViews();
		((LinearLayout)findViewById(R.id.time_machine_items_names)).removeAllViews();
		
		// do measurements
		int lineMargin = Utilities.convertToPixels(10, getContext());
		// Example: a widest label of 60 px with 40 dp at 80 px gives textWidth 140; with a 20 px
		// dot, itemWidth is 160.
		int textWidth = measureItems(items) + Utilities.convertToPixels(40, getContext());
		itemWidth = BitmapFactory.decodeResource(getResources(), R.drawable.time_machine_line_dot).getWidth() + textWidth;
		// namesMargin is half of itemWidth, the centre of a label cell; itemsMargin is the start
		// cap width plus half a dot, the centre of the first dot.
		int namesMargin = textWidth / 2 + BitmapFactory.decodeResource(getResources(), R.drawable.time_machine_line_dot).getWidth() / 2;
		int itemsMargin = BitmapFactory.decodeResource(getResources(), R.drawable.time_machine_line_dot).getWidth() / 2 + BitmapFactory.decodeResource(getResources(), R.drawable.time_machine_line_start).getWidth();
		// Taking the larger margin keeps both paddings below at zero or more.
		fullMargin = Math.max(namesMargin, itemsMargin);
		findViewById(R.id.time_machine_items_container).setPadding(fullMargin - itemsMargin, 0, fullMargin - itemsMargin, 0);
		findViewById(R.id.time_machine_items_names).setPadding(fullMargin - namesMargin, 0, fullMargin - namesMargin, 0);
		// Half the view width minus fullMargin puts the first dot at the centre when scrollX is 0;
		// getWidth may still be 0 here, and onMeasure reapplies this with the measured width.
		findViewById(R.id.time_machine_items).setPadding(getWidth() / 2 - fullMargin, 0, getWidth() / 2 - fullMargin, 0);
		
		// add start item
		ImageView startItem = new ImageView(getContext());
		startItem.setImageResource(R.drawable.time_machine_line_start);
		insertItemView(startItem, 0, lineMargin / 2, 0, lineMargin);
		
		// add items and lines
		for (int i = 0; i < items.size(); i++) {
			// insert dot
			ImageView dotItem = new ImageView(getContext());
			dotItem.setImageResource(R.drawable.time_machine_line_dot);
			insertItemView(dotItem, 0, lineMargin / 2, 0, lineMargin);
			
			// insert line (will not be inserted for last item)
			if (i != items.size() - 1) {
				ImageView lineItem = new ImageView(getContext());
				lineItem.setImageResource(R.drawable.time_machine_line);
				lineItem.setScaleType(ImageView.ScaleType.FIT_XY);
				insertItemView(lineItem, 0, lineMargin / 2, 0, lineMargin, textWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
			}
			
			// insert item title
			insertTitle(items.get(i));
		}
		
		// add end item
		ImageView endItem = new ImageView(getContext());
		endItem.setImageResource(R.drawable.time_machine_line_end);
		insertItemView(endItem, 0, lineMargin / 2, 0, lineMargin);
	}
	
	/**
	 * Every title gets weight 1, so the titles share the row width equally; TextView sizes are in
	 * scaled pixels.
	 */
	private void insertTitle(String title) {
		LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.time_machine_items_names);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layout.gravity = Gravity.CENTER;
		layout.weight = 1;
		TextView itemTitle = new TextView(getContext());
		itemTitle.setTextColor(Color.WHITE);
		itemTitle.setTextSize(14);
		itemTitle.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		itemTitle.setGravity(Gravity.CENTER);
		itemTitle.setText(title);
		itemsLayout.addView(itemTitle, layout);
	}
	
	private void insertItemView(View view, int left, int top, int right, int bottom) {
		insertItemView(view, left, top, right, bottom, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Centre gravity aligns caps, dots and lines on one horizontal axis despite different heights.
	 */
	private void insertItemView(View view, int left, int top, int right, int bottom, int width, int height) {
		LinearLayout itemsLayout = (LinearLayout)findViewById(R.id.time_machine_items_container);
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(width, height);
		layout.setMargins(left, top, right, bottom);
		layout.gravity = Gravity.CENTER;
		itemsLayout.addView(view, layout);
	}
	
	/**
	 * Both timers run on their own threads, so each view change is posted to the UI thread through
	 * the context, which is cast to Activity.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// display state timer
		updateTimer = new Timer("TimeMachineView.onAttachedToWindow(update)");
		updateTimer.schedule(new TimerTask() {
			@Override public void run() {
				// Reacts only when the native answer differs from the stored one.
				if (isDisplayed != TimeMachineView.shouldDisplay()) {
					isDisplayed = TimeMachineView.shouldDisplay();
					((Activity)getContext()).runOnUiThread(new Runnable() {
						// Shown means the dim 0.1 alpha, not full; hiding also drops any pending
						// fade-out and marks the view faded so a later touch fades it in again.
						@Override
						public void run() {
							// show view
							setAlpha(isDisplayed ? 0.1f : 0);
							
							// terminate auto fadeout because the view is hidden
							if (!isDisplayed) {
								if (fadeOutTimer != null) {
									fadeOutTimer.cancel();
									fadeOutTimer = null;
								}
								fadedOut = true;
							}
						}
					});
				}
			}
		}, 0, 10);
		
		// refresh timer
		refreshTimer = new Timer("TimeMachineView.onAttachedToWindow(refresh)");
		// Ticks once per second starting at once; skipped while a drag holds updateTimeLocked.
		refreshTimer.schedule(new TimerTask() {
			@Override public void run() {
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!updateTimeLocked) updateCurrentDate();
					}
				});
			}
		}, 0, 1000);
	}
	
	/**
	 * Stops both polling timers so they no longer post work for a detached view.
	 */
	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		// halt timer
		updateTimer.cancel();
		refreshTimer.cancel();
	}
	
	/**
	 * The padding in fillItems used the width at that time, so centring is redone with the
	 * measured width on every measure pass.
	 */
	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// call default implementation
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// update center margins
		findViewById(R.id.time_machine_items).setPadding(getMeasuredWidth() / 2 - fullMargin, 0, getMeasuredWidth() / 2 - fullMargin, 0);
		
		// avoid updating if the user is actively scrolling
		if (!updateTimeLocked) {
			// update list position for the selected item
			update();
		}
		
		// refill items if an update has been requested
		if (needUpdate) {
			// The refill runs 100 ms later on the main thread, outside this measure pass.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					fillItems(activeItems);
					update();
				}
			}, 100);
			// Cleared at once, so several requests before the next measure cause one refill.
			needUpdate = false;
		}
	}
	
	/**
	 * A zero offset makes the shown fields follow the default timezone again.
	 */
	public void resetTimezone() {
		timezoneOffset = 0;
		updateCurrentDate();
	}
	
	/**
	 * The timezone is in hours. The result is that offset in seconds minus the default zone's
	 * current offset (raw plus any DST saving in force).
	 */
	public void setTimezone(double timezone) {
		// convert timezone in hours to an offset in seconds
		timezoneOffset = timezone * 3600.0 - TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000.0;
		// Example: timezone 2.0 in a default zone at +1 with no saving gives 7200 - 3600 = 3600
		// seconds, so fields read one hour ahead of local time.
		updateCurrentDate();
	}
	
	/**
	 * Only acts when faded out; fadedOut is cleared before cancelFadeOut so that call schedules a
	 * fresh dimming timer.
	 */
	private void fadeIn() {
		if (fadedOut) {
			// start fade in
			fadedOut = false;
			ObjectAnimator fadeInAnimation = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofFloat(View.ALPHA, 0.1f, 1.0f));
			fadeInAnimation.setDuration(500);
			fadeInAnimation.setInterpolator(new LinearInterpolator());
			fadeInAnimation.start();
			
			// invalidate fadeout
			cancelFadeOut();
		}
	}
	
	/**
	 * Cancels any pending fade-out and, unless the view is already faded, schedules a new one five
	 * seconds out, so each interaction postpones dimming.
	 */
	private void cancelFadeOut() {
		// cancel old timer
		if (fadeOutTimer != null) {
			fadeOutTimer.cancel();
			fadeOutTimer = null;
		}
		
		// create new timer that will fade out the view after a few seconds
		if (!fadedOut) {
			// A new Timer per schedule; the final local lets the posted task check that it is
			// still the current one.
			final Timer timer = new Timer("TimeMachineView.cancelFadeOut()");
			fadeOutTimer = timer;
			fadeOutTimer.schedule(new TimerTask() { @Override public void run() {
				// the timer's only task has run, so its thread ends
				timer.cancel();
				((Activity)getContext()).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A touch since the timer fired has set a new timer: the view stays in
						// use. Else the view is marked faded, so the next touch fades it in again.
						if (fadeOutTimer != timer) return;
						// Clearing the field and setting fadedOut lets the next touch run fadeIn.
						fadeOutTimer = null;
						fadedOut = true;
						
						// run animation
						ObjectAnimator fadeOutAnimation = ObjectAnimator.ofPropertyValuesHolder(TimeMachineView.this, PropertyValuesHolder.ofFloat(View.ALPHA, 1.0f, 0.1f));
						fadeOutAnimation.setDuration(500);
						fadeOutAnimation.setInterpolator(new LinearInterpolator());
						fadeOutAnimation.start();
					}
				});
			}}, 5000);
		}
	}
	
	/**
	 * Implemented in native code; called when the selection matches now or the reset button is
	 * pressed.
	 */
	private native static void internalResetTime();
	
	/**
	 * time is in seconds since the epoch; userSelected is true from setSelectedItem and false from
	 * the per-second ticks.
	 */
	private native static void internalSetTime(double time, boolean userSelected);
	
	/**
	 * Polled every 10 ms from the display timer's thread, not the UI thread.
	 */
	private native static boolean shouldDisplay();
}
