/*
 * Shows one community observing site from the JSON string passed in the "data" intent extra.
 * onCreate parses the coordinates, id and name once into fields, then builds the rows of the
 * details holder in a fixed order. It also wires the back, directions, edit and review buttons,
 * whose listeners later read those same fields. extractParameter gives every lookup a fallback of
 * "", so a missing key or unparsed data shows up as an empty value or a skipped row.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Locale;

import org.json.JSONObject;

public class CommunitySiteDetailsActivity extends Activity{

	private JSONObject data = null;
	private float latitude = 0;
	private float longitude = 0;
	private String siteName = "";
	private int siteID = 0;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utilities.hideStatusBar(this);
		setContentView(R.layout.community_site_details);
		
		try {
			// A missing or malformed extra throws here and is caught below, leaving data null and
			// every field at its default; later lookups then all return "".
			data = new JSONObject(getIntent().getStringExtra("data"));
			// Reads run in order, so if "lat" is absent then "lng" and "id" are never read and
			// stay 0.
			latitude = (float) data.getDouble("lat");
			longitude = (float) data.getDouble("lng");
			siteID = data.getInt("id");
			// The name has its own try so that a site without a usable name still keeps the
			// coordinates and id read above.
			try {
				siteName = data.getString("name");
			} catch (Exception e) {
				siteName = getString(R.string.unititled_location);
			}
			// An empty name is treated the same as a missing one, so the review screen always gets
			// a readable title once parsing reached this point.
			if (siteName.length() == 0)
				siteName = getString(R.string.unititled_location);
		} catch (Exception e) {
			Log.e("CommunitySiteDetails", "Invalid JSON data passed: " + e.getMessage());
		}
		
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.community_site_directions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The device's current position from native code is the start point and the site
				// is the destination; Locale.US forces a dot as the decimal separator, so 48.5
				// never becomes "48,5", which would break the coordinate pairs in the query.
				intent.setData(Uri.parse(String.format(Locale.US, "http://maps.google.com/maps?saddr=%1$f,%2$f&daddr=%3$f,%4$f", getCurrentLocationLatitude(), getCurrentLocationLongitude(), latitude, longitude)));
				startActivity(intent);
			}
		});
		findViewById(R.id.community_site_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommunitySiteDetailsActivity.this, CommunityAddSiteActivity.class);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				intent.putExtra("siteID", siteID);
				intent.putExtra("name", extractParameter("name"));
				intent.putExtra("notes", extractParameter("notes"));
				intent.putExtra("address", extractParameter("address"));
				intent.putExtra("name_l", extractParameter("name_l"));
				intent.putExtra("owner", extractParameter("owner"));
				intent.putExtra("fee", extractParameter("fee"));
				intent.putExtra("sky", extractParameter("sky"));
				intent.putExtra("pads", extractParameter("pads"));
				intent.putExtra("parking", extractParameter("parking"));
				intent.putExtra("b_rooms", extractParameter("b_rooms"));
				intent.putExtra("affil", extractParameter("affil"));
				intent.putExtra("affil_l", extractParameter("affil_l"));
				startActivity(intent);
			}
		});
		findViewById(R.id.community_site_review).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CommunitySiteDetailsActivity.this, CommunityReviewActivity.class);
				intent.putExtra("name", siteName);
				intent.putExtra("siteID", siteID);
				startActivity(intent);
			}
		});
		
		// Rows appear in call order; the two paired rows are always added, while each single row
		// is dropped when its value is empty.
		createDoubledItemView(getString(R.string.new_site_name), extractParameter("name"), getString(R.string.new_site_location), buildStringForCoordinates(latitude, longitude));
		createItemView(getString(R.string.new_site_info), extractParameter("notes"));
		createDoubledItemView(getString(R.string.new_site_add_by), "N/A", getString(R.string.new_site_add_date), extractParameter("date_added"));
		createItemView(getString(R.string.new_site_address), extractParameter("address"));
		createItemView(getString(R.string.new_site_url), extractParameter("name_l"));
		createItemView(getString(R.string.new_site_owner), extractParameter("owner"));
		createItemView(getString(R.string.new_site_fee), extractParameter("fee"));
		createItemView(getString(R.string.new_site_sky), extractParameter("sky"));
		createItemView(getString(R.string.new_site_pads), extractParameter("pads"));
		createItemView(getString(R.string.new_site_parking), extractParameter("parking"));
		createItemView(getString(R.string.new_site_restrooms), extractParameter("b_rooms"));
		createItemView(getString(R.string.new_site_sleep), extractParameter("sleep"));
		createItemView(getString(R.string.new_site_affiliation), extractParameter("affil"));
		createItemView(getString(R.string.new_site_affiliation_url), extractParameter("affil_l"));
	}

	/**
	 * Degrees are split in base 60: 57.234 gives 57°14'2"N.
	 */
	private String buildStringForCoordinates(float latitude, float longitude) {
		// Each part is floored, not rounded, so 59.9 seconds shows as 59; sign only picks the
		// letter, e.g. -122.5 gives 122°30'0"W, and 0 counts as N or E.
		int latDegrees = (int) Math.floor(Math.abs(latitude));
		int latMinutes = (int) Math.floor((Math.abs(latitude) - Math.floor(Math.abs(latitude))) * 60.0);
		int latSeconds = (int) Math.floor((Math.abs(latitude) * 60.0 - Math.floor(Math.abs(latitude) * 60.0)) * 60.0);
		String latNS = latitude < 0 ? "S" : "N";
		int lonDegrees = (int) Math.floor(Math.abs(longitude));
		int lonMinutes = (int) Math.floor((Math.abs(longitude) - Math.floor(Math.abs(longitude))) * 60.0);
		int lonSeconds = (int) Math.floor((Math.abs(longitude) * 60.0 - Math.floor(Math.abs(longitude) * 60.0)) * 60.0);
		String lonWE = longitude < 0 ? "W" : "E";
		return latDegrees + "\u00b0" + latMinutes + "'" + latSeconds + "\"" + latNS + " " + lonDegrees + "\u00b0" + lonMinutes + "'" + lonSeconds + "\"" + lonWE;
	}

	/**
	 * Both values come from the native side at click time, not from the fields of this activity.
	 */
	private static native float getCurrentLocationLatitude();
    private static native float getCurrentLocationLongitude();

	private void createItemView(String name, String value) {
		// Empty values are skipped so that sites with sparse data show no blank rows.
		if (value.length() != 0) {
			CommunitySiteDetailsView view = new CommunitySiteDetailsView(this, name, value);
			LinearLayout containerView = findViewById(R.id.community_site_details_holder);
			containerView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	/**
	 * Unlike createItemView this adds the row even when either value is empty.
	 */
	private void createDoubledItemView(String name1, String value1, String name2, String value2) {
		CommunitySiteDetailsDoubledView view = new CommunitySiteDetailsDoubledView(this, name1, value1, name2, value2);
		LinearLayout containerView = findViewById(R.id.community_site_details_holder);
		containerView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Any failure, whether a missing key or data left null by a failed parse, falls back to "", so
	 * callers never need their own checks.
	 */
	private String extractParameter(String identifier) {
		String result = "";
		try {
			result = data.getString(identifier); 
		} catch (Exception e) {}
		return result;
	}
}
