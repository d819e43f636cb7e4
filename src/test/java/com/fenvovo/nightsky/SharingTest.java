/*
 * Checks the share flows from the main screen, a news entry and an object page. The @Before opens
 * main and its share panel. choose() taps a share button, picks a row from the list dialog that
 * follows and returns the next intent main started, or null when none was. Tests then inspect that
 * intent, the latest toast, the content resolver's inserts, or Twitter calls served by
 * BackendServer on localhost. The Twitter tests sign in through a redirect into
 * ActivityWithFacebook, reuse the kept token, and stop BackendServer to reach the error path.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.vending.billing.BillingStandIn;
import com.facebook.widget.WebDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	@After
	public void finish()
	{
		Host.finish();
	}

	private MainActivity activity;

	/**
	 * Opens the share panel, where the app and sky share buttons are.
	 */
	@Before
	public void start()
	{
		Host.prepare();
		activity = Host.startMain().get();
		activity.findViewById(R.id.share_button).performClick();
	}

	/**
	 * Returns null when the chosen row starts no activity, as the second Twitter share does.
	 */
	private Intent choose(int shareButton, int position)
	{
		activity.findViewById(shareButton).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(position);
		Host.waitFor(() -> true, 100);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void appGoesToTheFacebookFeedDialogThroughTheSignInStandIn()
	{
		// lastShownParams is static, so it is cleared first to prove this share set it.
		WebDialog.lastShownParams = null;
		choose(R.id.share_app_button, 0);
		assertNotNull(WebDialog.lastShownParams);
		assertEquals(activity.getString(R.string.share_app_facebook_caption), WebDialog.lastShownParams.getString("caption"));
	}

	@Test
	public void skyGoesByEmailWithThePictureAttachedAsAFile()
	{
		// The started intent is a chooser; the email intent sits inside it under EXTRA_INTENT.
		Intent chooser = choose(R.id.share_sky_button, 2);
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", email.getType());
		Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", attachment.getScheme());
		// A file URI to a non-empty file: the picture was written before the intent went out.
		assertTrue(new File(attachment.getPath()).length() > 0);
	}

	@Test
	public void skyIsSavedToTheGallery()
	{
		// The media store's part: the new picture's entry and its file.
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		// The shadow adds one to this id before its first insert, so the new entry is
		// EXTERNAL_CONTENT_URI/1 and its stream writes into picture.
		shadowOf(activity.getContentResolver()).setNextDatabaseIdForInserts(0);
		shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), picture);

		choose(R.id.share_sky_button, 3);
		assertEquals(activity.getString(R.string.sharing_image_saved), ShadowToast.getTextOfLatestToast());
		assertEquals("image/jpeg", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
		// Masking turns the signed byte -1 into 255; JPEG data begins with byte FF.
		assertEquals(0xFF, picture.toByteArray()[0] & 0xFF);
	}

	@Test
	public void twitterGoesToTheInstalledAppsSendIntent()
	{
		// Installed in the shadow package manager, a package with the Twitter app's name makes the
		// sky share target that app directly.
		PackageInfo twitterApp = new PackageInfo();
		twitterApp.packageName = "com.twitter.android";
		twitterApp.applicationInfo = new ApplicationInfo();
		twitterApp.applicationInfo.packageName = "com.twitter.android";
		shadowOf(activity.getPackageManager()).installPackage(twitterApp);

		Intent tweet = choose(R.id.share_sky_button, 1);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(activity.getString(R.string.share_sky_tweet_text), tweet.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void newsGoesBySmsWithItsTitleAndLink()
	{
		activity.findViewById(R.id.info_button).performClick();
		activity.findViewById(R.id.news_button).performClick();
		NewsActivity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		ViewGroup scroll = news.findViewById(R.id.items_scroll);
		// News loads after the screen opens; the first child of items_scroll becoming a
		// LinearLayout marks the list as filled.
		Host.waitFor(() -> scroll.getChildAt(0) instanceof LinearLayout, 10000);
		((ViewGroup) scroll.getChildAt(0)).getChildAt(0).performClick();
		NewsEntryActivity entry = Robolectric.buildActivity(NewsEntryActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();

		entry.findViewById(R.id.share_button).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3);
		Intent sms = shadowOf(entry).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The body must end with the server URL, the showNews.php path and the entry_id the entry
		// activity was started with; 0 is the getIntExtra fallback.
		assertTrue(sms.getStringExtra("sms_body").endsWith(activity.getString(R.string.server_url) + "/showNews.php?id=" + entry.getIntent().getIntExtra("entry_id", 0)));
	}

	@Test
	public void objectGoesByEmailAsHtmlWithItsCharacteristics()
	{
		// Marks the pack bought with BillingStandIn before purchaseInfoPack, so accepting the
		// offer completes the purchase.
		BillingStandIn.markBought(activity.getString(R.string.purchase_info_pack_id));
		activity.purchaseInfoPack();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> AppSettings.getInstance().isInfoPackPurchased(), 5000);
		activity.findViewById(R.id.search_button).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		// initial_object opens SearchActivity straight on Sirius's page, which the share button
		// then shares.
		open.putExtra("initial_object", "Sirius");
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, open).setup().get();

		search.findViewById(R.id.share_button).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		// Row 2 gives a chooser; the email inside it is read from EXTRA_INTENT.
		Intent email = shadowOf(search).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sirius", email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Canis Major"));
	}

	private boolean tweetDialogShows()
	{
		// True only while the latest alert dialog is showing and titled enter_sharing_message,
		// which marks the tweet dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog.isShowing() && activity.getString(R.string.enter_sharing_message).equals(shadowOf(dialog).getTitle().toString());
	}

	/**
	 * Without the Twitter app, row 1 opens the browser at BackendServer's authenticate page with a
	 * request token. The test does the browser's part: it requests that page without following
	 * redirects and delivers the 302 Location as a VIEW intent to ActivityWithFacebook, which
	 * raises the tweet dialog. Posting shows sharing_success, and the server's timeline holds the
	 * tweet text with media. A second share starts no activity and shows a new tweet dialog, so
	 * the token was kept.
	 */
	@Test
	public void twitterWithoutItsAppSignsInThroughTheBrowserThenTweetsThePictureAndKeepsTheToken() throws Exception
	{
		activity.findViewById(R.id.share_sky_button).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString().startsWith("http://localhost:" + BackendServer.PORT + "/twitter/oauth/authenticate?oauth_token="));

		// The browser's part: the sign-in page sends it on to the app's callback address
		HttpURLConnection signIn = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// Redirects are not followed, so the Location header can be read from the 302 itself.
		signIn.setInstanceFollowRedirects(false);
		assertEquals(302, signIn.getResponseCode());
		Robolectric.buildActivity(ActivityWithFacebook.class, new Intent(Intent.ACTION_VIEW, Uri.parse(signIn.getHeaderField("Location")))).setup();
		Host.waitFor(this::tweetDialogShows, 10000);
		AlertDialog tweet = ShadowAlertDialog.getLatestAlertDialog();
		tweet.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> activity.getString(R.string.sharing_success).equals(ShadowToast.getTextOfLatestToast()), 10000);
		try (InputStream timeline = new URL("http://localhost:" + BackendServer.PORT + "/twitter/1.1/statuses/user_timeline.json").openStream())
		{
			// The first status in the timeline is the one just posted.
			JSONObject status = new JSONArray(new String(timeline.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0);
			assertEquals(activity.getString(R.string.share_sky_tweet_text), status.getString("text"));
			assertTrue(status.getBoolean("media"));
		}

		// A second share goes straight to the tweet dialog with the stored token
		assertNull(choose(R.id.share_sky_button, 1));
		// A new dialog instance, not the earlier one still showing.
		assertNotSame(tweet, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(tweetDialogShows());
	}

	@Test
	public void aTwitterSignInWithoutANetworkEndsTheWaitWithTheSharingError()
	{
		// With the server stopped the sign-in request fails; the progress dialog must close and
		// the error toast appear.
		BackendServer.stop();
		activity.findViewById(R.id.share_sky_button).performClick();
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
		// The progress dialog is captured right after the tap so its closing can be awaited.
		Dialog progress = ShadowDialog.getLatestDialog();
		Host.waitFor(() -> !progress.isShowing(), 10000);
		assertEquals(activity.getString(R.string.sharing_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appsStoreOptionWithoutAStoreAppShowsTheSharingError()
	{
		// With checkActivities on, starting an activity nothing resolves throws, so the store row
		// finds no app to open and shows the error.
		shadowOf(activity.getApplication()).checkActivities(true);
		choose(R.id.share_app_button, 3);
		assertEquals(activity.getString(R.string.sharing_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aTwitterLoginThatComesBackWithoutALoginInProgressEndsWithTheSharingError()
	{
		// A callback with a verifier but no sign-in begun before it.
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.twitter_callback) + "?oauth_verifier=x"));
		callback.setPackage(activity.getPackageName());
		// Its package set to the app's own, the callback address must resolve to
		// ActivityWithFacebook.
		assertEquals(ActivityWithFacebook.class.getName(), activity.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		ActivityWithFacebook screen = Robolectric.buildActivity(ActivityWithFacebook.class, callback).setup().get();
		// The screen finishes by itself and leaves sharing_error as the latest toast.
		Host.waitFor(screen::isFinishing, 5000);
		assertEquals(activity.getString(R.string.sharing_error), ShadowToast.getTextOfLatestToast());
	}
}
