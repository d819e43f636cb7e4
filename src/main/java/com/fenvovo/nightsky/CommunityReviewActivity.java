/*
 * Lets the user write a review of one community site and submit it to the community web API as a
 * GET request. onCreate reads the site ID and name from the intent and prefills the stored user
 * name and email. The send button runs validateForm and, only if it passes, sendForm. sendForm
 * reads the fields on the UI thread, sends the request and parses the JSON reply on a background
 * thread, then posts the result dialog and the progress dismissal back to the UI thread.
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

public class CommunityReviewActivity extends Activity {

    /**
     * The site being reviewed, read from the intent, shown on screen and sent as site_id; it is 0
     * when the extra is missing.
     */
    private int siteID = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utilities.hideStatusBar(this);

        setContentView(R.layout.community_write_review);

        siteID = getIntent().getIntExtra("siteID", 0);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        ((EditText)findViewById(R.id.review_user_name)).setText(AppSettings.getInstance().getUserName());
        ((EditText)findViewById(R.id.review_user_email)).setText(AppSettings.getInstance().getUserEmail());
        ((TextView)findViewById(R.id.review_site_name)).setText(getIntent().getStringExtra("name"));
        ((TextView)findViewById(R.id.review_site_id)).setText("" + siteID);

        // The review is sent only when validateForm passes; otherwise its alert shows and the form
        // stays open.
        findViewById(R.id.review_send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(validateForm()) {
                    sendForm();
                }
            }
        });
    }

    /**
     * Stops at the first failing check, so at most one alert appears. The user name needs at least
     * 2 characters, and the email must be non-empty and match Patterns.EMAIL_ADDRESS. The review
     * needs at least 20 characters: a 19-character review is rejected and a 20-character one
     * passes.
     */
    private boolean validateForm(){

        String userName = ((EditText) findViewById(R.id.review_user_name)).getText().toString();

        if(userName.length() < 2){
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_user_name).setNeutralButton("Ok", null).create().show();
            return false;
        }

        String userMail = ((EditText) findViewById(R.id.review_user_email)).getText().toString();

        if(userMail.length() == 0 || !android.util.Patterns.EMAIL_ADDRESS.matcher(userMail).matches()){

            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_user_email).setNeutralButton("Ok", null).create().show();
            return false;
        }

        String reviewText = ((EditText) findViewById(R.id.review_text)).getText().toString();

        if(reviewText.length() < 20){

            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.community_missing_review).setNeutralButton("Ok", null).create().show();
            return false;
        }

        return true;
    }

    /**
     * Builds one "&name=value" pair with the value URL-encoded as UTF-8, so the review text stays
     * a single query value. On an encoding error it logs and returns the pair with an empty value,
     * which keeps the parameter in the request.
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
     * Field text is captured on the UI thread before the worker starts, because views must not be
     * read from the worker.
     */
    private void sendForm(){

        final String userName = ((EditText) findViewById(R.id.review_user_name)).getText().toString();
        final String userEmail = ((EditText) findViewById(R.id.review_user_email)).getText().toString();
        final String reviewText = ((EditText) findViewById(R.id.review_text)).getText().toString();

        final ProgressDialog progress = ProgressDialog.show(this, getResources().getString(R.string.app_name), getResources().getString(R.string.please_wait), true);

        // The request runs off the main thread, where Android forbids network I/O.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // siteID is appended as a plain integer; only user-entered text goes through
                // packParameter.
                String requestURL = getString(R.string.community_api_url) + "?action=addReview&app_id=1&site_id=" + siteID;

                requestURL += packParameter("name", userName);
                requestURL += packParameter("email", userEmail);
                requestURL += packParameter("review", reviewText);

                HttpURLConnection urlConnection = null;
                try {

                    URL url = new URL(requestURL);

                    urlConnection = (HttpURLConnection) url.openConnection();

                    urlConnection.setRequestMethod("GET");
                    urlConnection.connect();

                    // An HTTP error status makes getInputStream throw, which leads to the failure
                    // dialog in the catch.
                    InputStream is = urlConnection.getInputStream();

                    StringBuilder buffer = new StringBuilder();
                    BufferedReader r = new BufferedReader(new InputStreamReader(is));

                    String line;

                    while ((line = r.readLine()) != null) {

                        buffer.append(line);
                    }
                    r.close();

                    // The reply's lines are joined without separators and parsed as one JSON
                    // object; a missing "result" key throws into the catch.
                    JSONObject json = new JSONObject(buffer.toString());

                    String result = json.getString("result");

                    // Only the exact value "ok" counts as success; any other value shows the
                    // failure dialog.
                    if(result.equals("ok")) {

                        // No dialog is built for an activity that is already closing.
                        if(!isFinishing()) {

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    new AlertDialog.Builder(CommunityReviewActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_review_success).setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // The screen closes only after the user confirms
                                            // success; after a failure the review stays on screen
                                            // so it can be resent.
                                            CommunityReviewActivity.this.finish();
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

                                    new AlertDialog.Builder(CommunityReviewActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_review_failed).setNeutralButton("Ok", null).create().show();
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

                                new AlertDialog.Builder(CommunityReviewActivity.this).setTitle(R.string.app_name).setMessage(R.string.community_add_review_failed).setNeutralButton("Ok", null).create().show();
                            }
                        });
                    }
                }
                finally{

                    // The connection is null if the URL or openConnection threw.
                    if(urlConnection != null) {

                        urlConnection.disconnect();
                    }
                }

                // Runs after every outcome, so the progress dialog is always dismissed once the
                // request ends.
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
