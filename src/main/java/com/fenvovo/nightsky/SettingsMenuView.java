/*
 * Builds a scrollable side menu of settings entries and reports which one is tapped. Construction
 * registers for the "UPDATE_SETTINGS_MENU" notification, adds three groups of item views separated
 * by spacer views, hides one entry and appends a version label. Each item carries its integer
 * constant as its view tag. A shared click listener highlights the tapped item and passes that tag
 * to the single registered listener. Highlighting only happens when the tablet layout check
 * passes.
 */
package com.fenvovo.nightsky;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class SettingsMenuView extends ScrollView implements NotificationCenter.Observer {
	
	/**
	 * Items are added in ascending order of these values, so each value is also that item's index
	 * in items, which selectItem(int) relies on.
	 */
	public static final int MAIN_ITEM = 0;
	public static final int NOTIFICATIONS_ITEM = 1;
	public static final int EFFECTS_ITEM = 2;
	public static final int SUBSCRIPTIONS_ITEM = 3;
	public static final int TRACKS_ITEM = 4;
	public static final int FENVOVO_FACEBOOK_ITEM = 5;
	public static final int TWITTER_ITEM = 6;
	public static final int INSTAGRAM_ITEM = 7;
	public static final int WEBSITE_ITEM = 8;
	public static final int NIGHTSKY_FACEBOOK_ITEM = 9;
	public static final int USER_GUIDE_ITEM = 10;
	public static final int TUTORIAL_ITEM = 11;
	public static final int LICENCING_ITEM = 12;
	
	private LinearLayout itemsLayout = null;	
	/**
	 * Holds only the menu entries, not the dividers or the version label, so its indices stop
	 * matching itemsLayout child indices after the first divider.
	 */
	private ArrayList<SettingsMenuItemView> items = new ArrayList<SettingsMenuItemView>();
	private SettingsMenuListener menuListener = null;
	
	public SettingsMenuView(Context context) {
		super(context);
		initComponent(context);
	}
	
	public SettingsMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initComponent(context);
	}
	
	private void initComponent(Context context) {
		
		NotificationCenter.getInstance().registerObserver(this, "UPDATE_SETTINGS_MENU");
		
		setBackgroundColor(0xFF37474F);
		
		// A ScrollView takes a single direct child, so every entry goes into itemsLayout inside
		// this inner scroll view.
		ScrollView itemsScroll = new ScrollView(context);
		addView(itemsScroll, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		itemsLayout = new LinearLayout(context);		
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		// Animates the layout whenever children are added, removed or change visibility.
		itemsLayout.setLayoutTransition(new LayoutTransition());
		
		itemsScroll.addView(itemsLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		
		items.clear();		
		OnClickListener listener = new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Selection is updated before the listener runs. The Integer cast holds because
				// addItem tags every view that gets this listener with an int.
				selectItem((SettingsMenuItemView)view);
				if (menuListener != null)					
					menuListener.onItemChanged((Integer)view.getTag());
			}
		};
		
		addItem(R.drawable.settings_main_icon, getResources().getString(R.string.settings_main_title), MAIN_ITEM, listener);
		addItem(R.drawable.settings_notifications_icon, getResources().getString(R.string.settings_notifications_title), NOTIFICATIONS_ITEM, listener);
		addItem(R.drawable.settings_effects_icon, getResources().getString(R.string.settings_effects_title), EFFECTS_ITEM, listener);
		addItem(R.drawable.settings_subscriptions_icon, getResources().getString(R.string.settings_subscriptions_title), SUBSCRIPTIONS_ITEM, listener);
		addItem(R.drawable.settings_tracks_icon, getResources().getString(R.string.settings_tracks_title), TRACKS_ITEM, listener);
		
		addDivider();
		
		addItem(R.drawable.settings_facebook_icon, getResources().getString(R.string.settings_icandi_facebook_title), FENVOVO_FACEBOOK_ITEM, listener);
		addItem(R.drawable.settings_twitter_icon, getResources().getString(R.string.settings_twitter_title), TWITTER_ITEM, listener);
		addItem(R.drawable.settings_instagram_icon, getResources().getString(R.string.settings_instagram_title), INSTAGRAM_ITEM, listener);
		addItem(R.drawable.settings_site_icon, getResources().getString(R.string.settings_site_title), WEBSITE_ITEM, listener);
		addItem(R.drawable.settings_facebook_icon, getResources().getString(R.string.settings_ns_facebook_title), NIGHTSKY_FACEBOOK_ITEM, listener);
		
		addDivider();
		
		addItem(R.drawable.settings_guide_icon, getResources().getString(R.string.settings_guide_title), USER_GUIDE_ITEM, listener);
		addItem(R.drawable.settings_tutorial_icon, getResources().getString(R.string.settings_tutorial_title), TUTORIAL_ITEM, listener);
		addItem(R.drawable.settings_licensing_icon, getResources().getString(R.string.settings_licensing_title), LICENCING_ITEM, listener);
		
		addDivider();
		
		// Tag lookup compares with equals, so the boxed value 4 finds the tracks entry. That entry
		// stays in items, so selectItem(TRACKS_ITEM) still marks it.
		findViewWithTag(TRACKS_ITEM).setVisibility(View.GONE);
		
		TextView versionLabel = new TextView(getContext());
		String ns = "Night Sky";
		if (VersionManager.isPro(getContext()))			
			ns = "Night Sky Pro";
		
		// This check runs after the Pro check, so if both report true the label reads "Night Sky
		// Lite".
		if (VersionManager.isLite(getContext()))			
			ns = "Night Sky Lite";
		
		versionLabel.setText(String.format(getResources().getString(R.string.settings_version), ns));		
		versionLabel.setTextSize(10.0f);
		versionLabel.setTextColor(Color.WHITE);
		versionLabel.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
		
		// Converts 20dp to pixels and truncates the result. For example, a display density of 2.0
		// gives 40 px, applied to the left, right and bottom of the label.
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20.0f, getContext().getResources().getDisplayMetrics());
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParameters.setMargins(margin, 0, margin, margin);
		itemsLayout.addView(versionLabel, layoutParameters);
	}
	
	/**
	 * Creates an entry, tags it with its constant and appends it to both the layout and items,
	 * keeping the two in the same order.
	 */
	private void addItem(int iconID, String title, int tag, View.OnClickListener listener) {
		SettingsMenuItemView newItem  = new SettingsMenuItemView(getContext(), iconID, title);
		if (listener != null)
			newItem.setOnClickListener(listener);
		newItem.setTag(tag);
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Only the first child of the layout gets the 25dp top margin, which pushes the whole list
		// down from the top edge.
		if (itemsLayout.getChildCount() == 0){
			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25, getContext().getResources().getDisplayMetrics());
			layoutParameters.setMargins(0, margin, 0, 0);
		}
		itemsLayout.addView(newItem, layoutParameters);
		items.add(newItem);
	}
	
	private void addDivider() {
		View dividerView = new View(getContext());		
		// The height is zero, so each divider adds only its 18dp top and bottom margins, 36dp of
		// empty space in total.
		LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18.0f, getContext().getResources().getDisplayMetrics());
		layoutParameters.setMargins(0, margin, 0, margin);
		itemsLayout.addView(dividerView, layoutParameters);		
	}
	
	private void selectItem(SettingsMenuItemView item) {
		// On non-tablet layouts this does nothing, so no entry is ever marked current there.
		if (Utilities.isTabletLayout(getContext())){
			// Clears every entry before marking one, so at most one entry is current at a time.
			for (int i = 0; i < items.size(); i++)
				items.get(i).setCurrent(false);
			
			item.setCurrent(true);
		}
	}
	
	public void selectItem(int index) {		
		// The index is taken as a position in items, equal to the item constants. A value outside
		// 0 to 12 makes the list lookup throw IndexOutOfBoundsException.
		selectItem(items.get(index));
	}
	
	/**
	 * Only one listener is kept. A new call replaces the previous one, and null stops the
	 * callbacks.
	 */
	public void setMenuListener(SettingsMenuListener value) {
		menuListener = value;
	}
	
	@Override
	public void onNotificationReceived(Object sender, String name, Object userData) {
	}
	
	/**
	 * Receives the tag constant of the tapped entry, after the highlight has already been updated.
	 */
	public interface SettingsMenuListener {
		
		public void onItemChanged(int Index);
	}
}
