/*
 * Collects details of an observing site in a form and submits them to the community web API as a
 * single GET request. When the launching intent carries a nonzero siteID, the form edits an
 * existing site and is prefilled from the intent; otherwise it adds a new one. onCreate stores the
 * coordinates and site ID from the intent in fields that the later request reads. The done button
 * runs validateForm and, only if it passes, sendForm. sendForm copies each field's text on the UI
 * thread, then builds the URL with packParameter, sends it and parses the JSON reply on a
 * background thread, posting dialogs and the progress dismissal back to the UI thread.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class CommunityAddSiteActivity extends Activity {

    /**
     * Coordinates of the site, read from the intent in onCreate and appended to the request
     * unencoded as lat and long; both stay 0 when the extra is absent.
     */
    private float latitude = 0;
    private float longitude = 0;
    /**
     * 0 means a new site; any other value puts onCreate into edit mode and is sent as site_id.
     */
    private int siteID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.hideStatusBar(this);

        setContentView(R.layout.community_new_site);

        latitude = getIntent().getFloatExtra("latitude", 0);
        longitude = getIntent().getFloatExtra("longitude", 0);
        siteID = getIntent().getIntExtra("siteID", 0);

        // Edit mode retitles the screen and prefills fields from string extras. The website field
        // reads the extra "name_l" and the restrooms field reads "b_rooms". Access and weather
        // have no extra here, so they start empty even when editing. A missing extra gives null,
        // which setText shows as empty text.
        if(siteID != 0){
            ((TextView)findViewById(R.id.title_label)).setText(getString(R.string.community_edit_site_title));
            ((EditText)findViewById(R.id.new_site_name)).setText(getIntent().getStringExtra("name"));
            ((EditText)findViewById(R.id.new_site_address)).setText(getIntent().getStringExtra("address"));
            ((EditText)findViewById(R.id.new_site_url)).setText(getIntent().getStringExtra("name_l"));
            ((EditText)findViewById(R.id.new_site_owner)).setText(getIntent().getStringExtra("owner"));
            ((EditText)findViewById(R.id.new_site_fee)).setText(getIntent().getStringExtra("fee"));
            ((EditText)findViewById(R.id.new_site_sky)).setText(getIntent().getStringExtra("sky"));
            ((EditText)findViewById(R.id.new_site_pads)).setText(getIntent().getStringExtra("pads"));
            ((EditText)findViewById(R.id.new_site_parking)).setText(getIntent().getStringExtra("parking"));
            ((EditText)findViewById(R.id.new_site_restrooms)).setText(getIntent().getStringExtra("b_rooms"));
            ((EditText)findViewById(R.id.new_site_affiliation)).setText(getIntent().getStringExtra("affil"));
            ((EditText)findViewById(R.id.new_site_affiliation_url)).setText(getIntent().getStringExtra("affil_l"));
            ((EditText)findViewById(R.id.new_site_info)).setText(getIntent().getStringExtra("notes"));
        }

        // Going back closes the screen without sending anything.
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        ((EditText)findViewById(R.id.new_site_user_name)).setText(AppSettings.getInstance().getUserName());
        ((EditText)findViewById(R.id.new_site_user_email)).setText(AppSettings.getInstance().getUserEmail());

        // Submission starts only when validateForm passes; a failed check shows its own alert and
        // leaves the form open for correction.
        findViewById(R.id.add_pin_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validateForm()) {
                    sendForm();
                }
            }
        });
    }

    /**
     * Checks fields in a fixed order and returns at the first failure, so at most one alert
     * appears. The site name needs at least 3 characters ("M4" fails, "M42" passes), the user name
     * at least 2, and the email must be non-empty and match Patterns.EMAIL_ADDRESS. All other
     * fields may be empty.
     */
    private boolean validateForm(){

        String siteName = ((EditText) findViewById(R.id.new_site_name)).getText().toString();

        if(siteName.length() < 3){
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_name).setNeutralButton("Ok", null).create().show();
            return false;
        }

        String userName = ((EditText) findViewById(R.id.new_site_user_name)).getText().toString();

        if(userName.length() < 2){
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_user_name).setNeutralButton("Ok", null).create().show();
            return false;
        }

        String userMail = ((EditText) findViewById(R.id.new_site_user_email)).getText().toString();

        if(userMail.length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(userMail).matches()){

            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_user_email).setNeutralButton("Ok", null).create().show();
            return false;
        }

        return true;
    }

    /**
     * Returns one "&name=value" pair with the value URL-encoded as UTF-8, so spaces, "&" and "="
     * in user text cannot split or add parameters. For example, name "notes" with value "a b&c"
     * gives "&notes=a+b%26c". If encoding throws, the pair is still added with an empty value, so
     * the parameter list stays the same.
     */
    private String packParameter(String name, String value){

        try {

            return "&" + name + "=" + URLEncoder.encode(value, "utf-8");
        }
        catch(Exception e) {

            Log.e("NightSky", "Unable to pack URL parameter: " + e.getMessage());
        }

        return "&" + name + "=";
    }

    /**
     * Reads every field here on the UI thread, because views must not be touched from the worker
     * thread, and keeps the text in final locals for the worker to capture.
     */
    private void sendForm(){

        final String siteName = ((EditText) findViewById(R.id.new_site_name)).getText().toString();
        final String userName = ((EditText) findViewById(R.id.new_site_user_name)).getText().toString();
        final String userEmail = ((EditText) findViewById(R.id.new_site_user_email)).getText().toString();
        final String address = ((EditText) findViewById(R.id.new_site_address)).getText().toString();
        final String url = ((EditText) findViewById(R.id.new_site_url)).getText().toString();
        final String owner = ((EditText) findViewById(R.id.new_site_owner)).getText().toString();
        final String fee = ((EditText) findViewById(R.id.new_site_fee)).getText().toString();
        final String access = ((EditText) findViewById(R.id.new_site_access)).getText().toString();
        final String sky = ((EditText) findViewById(R.id.new_site_sky)).getText().toString();
        final String pads = ((EditText) findViewById(R.id.new_site_pads)).getText().toString();
        final String parking = ((EditText) findViewById(R.id.new_site_parking)).getText().toString();
        final String restrooms = ((EditText) findViewById(R.id.new_site_restrooms)).getText().toString();
        final String weather = ((EditText) findViewById(R.id.new_site_weather)).getText().toString();
        final String affiliation = ((EditText) findViewById(R.id.new_site_affiliation)).getText().toString();
        final String affiliationURL = ((EditText) findViewById(R.id.new_site_affiliation_url)).getText().toString();
        final String info = ((EditText) findViewById(R.id.new_site_info)).getText().toString();

        // The indeterminate progress dialog stays up until the worker posts its dismissal as its
        // last step.
        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.please_wait), true);

        // Network I/O runs on a separate thread because Android rejects it on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Fixed part of the query: action, app_id=1, site_id (0 for a new site) and the
                // coordinates as Float.toString text. For example, 48.2 and 16.37 give
                // "&lat=48.2&long=16.37", while very small magnitudes print in exponent form such
                // as 1.0E-4.
                String requestURL = getString(R.string.community_api_url) + "?action=addSite&app_id=1&site_id=" + siteID + "&lat=" + latitude + "&long=" + longitude;

                requestURL += packParameter("name", siteName);
                requestURL += packParameter("username", userName);
                requestURL += packParameter("usermail", userEmail);
                requestURL += packParameter("address", address);
                requestURL += packParameter("url", url);
                requestURL += packParameter("owner", owner);
                requestURL += packParameter("fee", fee);
                requestURL += packParameter("access", access);
                requestURL += packParameter("sky", sky);
                requestURL += packParameter("pads", pads);
                requestURL += packParameter("parking", parking);
                requestURL += packParameter("restrooms", restrooms);
                // sleep is always sent with an empty value, so the request always carries the same
                // set of parameter names.
                requestURL += packParameter("sleep", "");
                requestURL += packParameter("weather", weather);
                requestURL += packParameter("affiliation", affiliation);
                requestURL += packParameter("affiliation_url", affiliationURL);
                requestURL += packParameter("notes", info);

                HttpURLConnection urlConnection = null;
                try {

                    URL url = new URL(requestURL);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    // getInputStream throws for HTTP error statuses, and the catch below turns
                    // that into the failure dialog.
                    InputStream is = urlConnection.getInputStream();

                    StringBuilder buffer = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));

                    String line;

                    // Lines are joined without separators before the whole reply is parsed as one
                    // JSON object.
                    while ((line = r.readLine()) != null) {

                        buffer.append(line);
                    }
                    r.close();

                    JSONObject json = new JSONObject(buffer.toString());

                    // getString throws when the reply has no "result" key, and that is handled
                    // like any other failure.
                    String result = json.getString("result");

                    // Only the exact value "ok" counts as success; any other value shows the
                    // failure dialog.
                    if(result.equals("ok")) {

                        // Skips the dialog when the activity is already closing, so no dialog is
                        // attached to a window that is going away.
                        if(!isFinishing()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    new AlertDialog.Builder(CommunityAddSiteActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_site_success).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The screen closes only after the user acknowledges
                                            // success; after a failure the form stays open for
                                            // another try.
                                            CommunityAddSiteActivity.this.finish();
                                        }
                                    }).create().show();
                                }
                            });
                        }
                    }
                    else{

                        if(!isFinishing()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    new AlertDialog.Builder(CommunityAddSiteActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_site_failed).setNeutralButton("Ok", null).create().show();
                                }
                            });
                        }
                    }
                }
                catch(Exception e){

                    if(!isFinishing()) {

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                new AlertDialog.Builder(CommunityAddSiteActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_site_failed).setNeutralButton("Ok", null).create().show();
                            }
                        });
                    }
                }
                finally{

                    // The connection is still null if building the URL or opening the connection
                    // threw.
                    if(urlConnection != null) {

                        urlConnection.disconnect();
                    }
                }

                // Reached after the success, failure and exception paths alike, so the progress
                // dialog is dismissed whatever the outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progress.dismiss();
                    }
                });
            }
        }).start();
    }
}
