/*
 * Drives the news screens the way a user reaches them: from the main screen's info menu to the
 * feed, then to an entry, while the local BackendServer answers each request. Each helper builds
 * the next activity from the intent the previous one started, and waits through Host.waitFor for
 * views that fill in after background loads. Tests that stop the backend to force a failure
 * restart it on the same port in a finally block, so a failed assertion never leaves later tests
 * without a server. Results are checked in views, dialogs and toasts, in files under
 * ResourcesManager's folders, and on the server through its comments query.
 */
package com.fenvovo.nightsky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.widget.WebDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

/** The news button's jobs: the feed, an entry opened, a like, and the entry's comments. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest
{
	/**
	 * Destroys each MainActivity that Host started. The news activities built here are not in that
	 * list.
	 */
	@After
	public void finish()
	{
		Host.finish();
	}

	private MainActivity main;

	@Before
	public void start()
	{
		// The singletons and the backend are reset before each launch, so NewsManager starts empty
		// in every test.
		Host.prepare();
		main = Host.startMain().get();
	}

	private NewsActivity openFeed()
	{
		// The news button is in the info menu, which the info button opens first.
		main.findViewById(R.id.info_button).performClick();
		main.findViewById(R.id.news_button).performClick();
		// Robolectric does not launch a started activity by itself. The intent that MainActivity
		// started is taken from its shadow and built into a NewsActivity through its whole setup.
		return Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	private static LinearLayout feedOf(NewsActivity news)
	{
		// The feed counts as ready only when the scroll view's first child is a LinearLayout with
		// at least one item, since the items arrive after the feed has loaded.
		final ScrollView scroll = (ScrollView) news.findViewById(R.id.items_scroll);
		Host.waitFor(() -> scroll.getChildAt(0) instanceof LinearLayout && ((LinearLayout) scroll.getChildAt(0)).getChildCount() > 0, 10000);
		return (LinearLayout) scroll.getChildAt(0);
	}

	/** Opens the feed's wide (newest) item: "A close look at the Moon's craters", id 3. */
	private NewsEntryActivity openNewest()
	{
		NewsActivity news = openFeed();
		// The feed's covers are loaded (and cached) first, as a user sees them before tapping
		for (ImageView cover : Utilities.findChildrenByClass(feedOf(news), ImageView.class))
		{
			if (cover.getId() == R.id.item_cover)
			{
				// Each cover gets up to 10 s. Feed views with other ids are passed over.
				Host.waitFor(() -> cover.getDrawable() != null, 10000);
			}
		}
		// The feed's first child is the wide newest item, and its click starts NewsEntryActivity.
		feedOf(news).getChildAt(0).performClick();
		return Robolectric.buildActivity(NewsEntryActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
	}

	private static String text(View parent, int id)
	{
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void waitForImage(final View parent, final int id)
	{
		Host.waitFor(() -> ((ImageView) parent.findViewById(id)).getDrawable() != null, 10000);
	}

	private static String latestDialogMessage()
	{
		// The message of whichever AlertDialog was shown last. Failure and validation messages are
		// checked through it.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String serverComments(int id) throws Exception
	{
		// Asks the backend directly, bypassing the app, for one entry's comments, so a test sees
		// what the server really stored.
		try (InputStream input = new URL("http://localhost:" + BackendServer.PORT + "/news.php?action=comments&id=" + id).openStream())
		{
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void feedShowsTheNewestWideAndTheRestTwoARowWithCachedCovers() throws Exception
	{
		LinearLayout feed = feedOf(openFeed());
		// Three entries give two children: the newest item on its own, then one row holding the
		// other two.
		assertEquals(2, feed.getChildCount());
		NewsLastItemView newest = (NewsLastItemView) feed.getChildAt(0);
		assertEquals("A close look at the Moon's craters", text(newest, R.id.item_title));
		assertEquals("12 September 2024", text(newest, R.id.item_date));
		LinearLayout row = (LinearLayout) feed.getChildAt(1);
		assertEquals(2, row.getChildCount());
		assertEquals("Saturn at opposition", text(row.getChildAt(0), R.id.item_title));
		assertEquals("Perseids at their best this week", text(row.getChildAt(1), R.id.item_title));
		// Three entries: the one row is the last row, so it gets the 30dp outer margin below too
		for (int i = 0; i < 2; i++)
		{
			LinearLayout.LayoutParams margins = (LinearLayout.LayoutParams) row.getChildAt(i).getLayoutParams();
			assertEquals(margins.topMargin, margins.bottomMargin);
		}
		waitForImage(newest, R.id.item_cover);
		waitForImage(row.getChildAt(0), R.id.item_cover);
		waitForImage(row.getChildAt(1), R.id.item_cover);
		// The cover file in the cache folder shows the image was saved. news.json in the base
		// folder shows the feed itself was written to disk.
		assertTrue(new File(ResourcesManager.getInstance().getCacheFolder(), "cover_moon.png").exists());
		assertTrue(Files.readString(new File(ResourcesManager.getInstance().getBaseFolder(), "news.json").toPath()).contains("Saturn at opposition"));
	}

	@Test
	public void feedFailureShowsItsDialogWhoseOkClosesTheScreen()
	{
		// With the backend stopped, the feed request fails.
		BackendServer.stop();
		try
		{
			NewsActivity news = openFeed();
			Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000);
			assertEquals(news.getString(R.string.news_read_failed), latestDialogMessage());
			// The failure dialog's negative button closes the news screen. The wait ends once the
			// activity is finishing.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Host.waitFor(news::isFinishing, 5000);
		}
		finally
		{
			BackendServer.start(BackendServer.PORT);
		}
	}

	@Test
	public void entryOpensWithBodyAndImagesAndATapOpensAnotherAndShareHandsItOn()
	{
		NewsEntryActivity activity = openNewest();
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.items_list);
		// The entry screen lists all three entries: the tapped one opened and the other two
		// closed.
		assertEquals(3, list.getChildCount());
		NewsOpenedEntryView opened = (NewsOpenedEntryView) list.getChildAt(0);
		assertEquals("A close look at the Moon's craters", text(opened, R.id.item_title));
		ViewGroup body = (ViewGroup) opened.findViewById(R.id.content_holder);
		// The newest entry's body has three paragraph views, and the third holds an image with its
		// caption.
		assertEquals(3, body.getChildCount());
		assertTrue(((TextView) body.getChildAt(0)).getText().toString().startsWith("Craters show best along the terminator, the line"));
		NewsImageParagraphView image = (NewsImageParagraphView) body.getChildAt(2);
		assertEquals("Craters near the terminator, a few days after first quarter", text(image, R.id.paragraph_image_comment));
		waitForImage(opened, R.id.item_cover);
		waitForImage(image, R.id.paragraph_image);
		assertTrue(list.getChildAt(1) instanceof NewsClosedEntryView);

		// Tapping a closed entry opens it and closes the one that was open, so index 0 becomes
		// closed and index 2 opened.
		list.getChildAt(2).performClick();
		assertTrue(list.getChildAt(0) instanceof NewsClosedEntryView);
		opened = (NewsOpenedEntryView) list.getChildAt(2);
		assertEquals("Perseids at their best this week", text(opened, R.id.item_title));
		// Its body closes its first paragraph twice: the stray [/p] is passed over
		assertEquals(3, ((ViewGroup) opened.findViewById(R.id.content_holder)).getChildCount());

		opened.findViewById(R.id.share_button).performClick();
		// Sharing first asks for a channel through a dialog titled with share_news_with.
		assertEquals(activity.getString(R.string.share_news_with), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** Saturn's body: text, the rings' image, text, then one paragraph of Titan's image, a line and Rhea's. */
	@Test
	public void imagesAmongTheTextAllShowAndTheTextBetweenThemIsSharedByEmailAndFacebook()
	{
		NewsActivity news = openFeed();
		((ViewGroup) feedOf(news).getChildAt(1)).getChildAt(0).performClick();
		NewsEntryActivity activity = Robolectric.buildActivity(NewsEntryActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		// Saturn was the first item of the row, so on the entry screen it is the child at index 1,
		// the one that opened.
		NewsOpenedEntryView opened = (NewsOpenedEntryView) ((LinearLayout) activity.findViewById(R.id.items_list)).getChildAt(1);
		ViewGroup body = (ViewGroup) opened.findViewById(R.id.content_holder);
		// The paragraph with two images gives two image views, at indices 3 and 4. The line
		// between the images gets no view of its own.
		assertEquals(5, body.getChildCount());
		assertEquals("Titan, the largest moon", text(body.getChildAt(3), R.id.paragraph_image_comment));
		assertEquals("Rhea, the second largest", text(body.getChildAt(4), R.id.paragraph_image_comment));
		String between = "Titan, the largest moon, shows as a faint star close by.";

		opened.findViewById(R.id.share_button).performClick();
		// Item 2 of the share dialog sends by email. The started intent carries the real message
		// in EXTRA_INTENT, and its text is a Spanned with image spans.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(2);
		Spanned email = (Spanned) ((Intent) shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getCharSequenceExtra(Intent.EXTRA_TEXT);
		List<String> images = new ArrayList<String>();
		for (ImageSpan image : email.getSpans(0, email.length(), ImageSpan.class))
		{
			// Only the file name after the last slash is kept, so the check does not depend on
			// where the images are stored.
			images.add(image.getSource().substring(image.getSource().lastIndexOf('/') + 1));
		}
		// The cover comes first, then each paragraph image in body order.
		assertEquals(Arrays.asList("cover_planets.png", "para_rings.png", "para_titan.png", "para_rhea.png"), images);
		assertTrue(email.toString().contains(between));

		// Cleared first, so the wait below can only end on the dialog that this share opens.
		WebDialog.lastShownParams = null;
		opened.findViewById(R.id.share_button).performClick();
		// Item 0 shares to Facebook. Its WebDialog parameters are waited for rather than read at
		// once.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		Host.waitFor(() -> WebDialog.lastShownParams != null, 5000);
		// The plain-text description must hold the line between the images and the line after it,
		// each ended by a newline.
		assertTrue(WebDialog.lastShownParams.getString("description").contains(between + "\nTitan and Rhea, the two largest moons\n"));
	}

	@Test
	public void likeCountsOnceIsRememberedAndAFailureLetsItBeTriedAgain() throws Exception
	{
		NewsEntryActivity activity = openNewest();
		LinearLayout list = (LinearLayout) activity.findViewById(R.id.items_list);
		final View like = list.getChildAt(0).findViewById(R.id.like_button);
		like.performClick();
		// The button is disabled on the click itself, before the server replies, so a second tap
		// cannot send another like.
		assertFalse(like.isEnabled());
		Host.waitFor(() -> activity.getString(R.string.liked_successfully).equals(ShadowToast.getTextOfLatestToast()), 10000);
		// NewsManager's copy of the entry holds the count after the like, 22.
		assertEquals(22, NewsManager.getInstance().getEntries().get(0).getLikes());
		// liked.json holds the liked entry ids as a JSON array. Id 3 is the newest entry.
		assertEquals("[3]", Files.readString(new File(ResourcesManager.getInstance().getBaseFolder(), "liked.json").toPath()));
		// Opened again, the liked entry's button stays disabled
		list.getChildAt(1).performClick();
		list.getChildAt(0).performClick();
		assertFalse(list.getChildAt(0).findViewById(R.id.like_button).isEnabled());

		BackendServer.stop();
		try
		{
			// Opens the second entry, so that its like button is in the opened view.
			list.getChildAt(1).performClick();
			final View otherLike = list.getChildAt(1).findViewById(R.id.like_button);
			otherLike.performClick();
			assertFalse(otherLike.isEnabled());
			Host.waitFor(() -> activity.getString(R.string.unable_to_like).equals(ShadowToast.getTextOfLatestToast()), 10000);
			// After the failure the button is enabled again and the count stays at 9, so the like
			// can be tried again.
			assertTrue(otherLike.isEnabled());
			assertEquals(9, NewsManager.getInstance().getEntries().get(1).getLikes());
		}
		finally
		{
			BackendServer.start(BackendServer.PORT);
		}
	}

	private static AlertDialog openComments(NewsEntryActivity activity)
	{
		((LinearLayout) activity.findViewById(R.id.items_list)).getChildAt(0).findViewById(R.id.comment_button).performClick();
		// The comments dialog is the latest AlertDialog. Its list only becomes visible once the
		// comments have loaded.
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Host.waitFor(() -> dialog.findViewById(R.id.comments_list_scroll).getVisibility() == View.VISIBLE, 10000);
		return dialog;
	}

	private static void fill(AlertDialog dialog, String name, String email, String comment)
	{
		((EditText) dialog.findViewById(R.id.comments_user_name)).setText(name);
		((EditText) dialog.findViewById(R.id.comments_user_email)).setText(email);
		((EditText) dialog.findViewById(R.id.comments_comment_text)).setText(comment);
		// The positive button sends the comment. Any validation message appears as a separate
		// dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void commentsAreReadAndAPostedOneShowsWithNameAndEmailRemembered() throws Exception
	{
		NewsEntryActivity activity = openNewest();
		final AlertDialog dialog = openComments(activity);
		// The title carries the server's count for entry 3, one comment before the post.
		assertEquals("Comments (1)", shadowOf(dialog).getTitle().toString());
		final ViewGroup holder = (ViewGroup) dialog.findViewById(R.id.comments_view_list_holder);
		assertEquals(1, holder.getChildCount());
		assertEquals("Priya", text(holder.getChildAt(0), R.id.comment_entry_user));

		fill(dialog, "Ada", "ada@example.org", "Clear skies and sharp craters tonight.");
		Host.waitFor(() -> holder.getChildCount() == 2, 10000);
		// The new comment is listed first, above the one already there.
		assertEquals("Ada", text(holder.getChildAt(0), R.id.comment_entry_user));
		// After posting, only the comment text is cleared. Name and email stay, as the reopened
		// dialog shows.
		assertEquals("", text(dialog.getWindow().getDecorView(), R.id.comments_comment_text));
		// The comment is checked on the server too, not only in the dialog.
		assertTrue(serverComments(3).contains("Clear skies and sharp craters tonight."));

		dialog.dismiss();
		// A fresh dialog reads the comments again and fills in the remembered name and email.
		AlertDialog again = openComments(activity);
		ViewGroup list = (ViewGroup) again.findViewById(R.id.comments_view_list_holder);
		assertEquals(2, list.getChildCount());
		assertEquals("Clear skies and sharp craters tonight.", text(list.getChildAt(0), R.id.comment_entry_text));
		assertEquals("Ada", text(again.getWindow().getDecorView(), R.id.comments_user_name));
		assertEquals("ada@example.org", text(again.getWindow().getDecorView(), R.id.comments_user_email));
	}

	@Test
	public void aMissingNameBadEmailOrShortTextShowsItsMessageAndSendsNothing() throws Exception
	{
		NewsEntryActivity activity = openNewest();
		AlertDialog dialog = openComments(activity);
		// Each row holds the name, email and comment to send, then the message expected: a blank
		// name, a rejected address, and an empty comment.
		String[][] cases = {
				{"", "ada@example.org", "Not sent: no name given.", activity.getString(R.string.comments_missing_name)},
				{"Ada", "ada@example", "Not sent: a bad address.", activity.getString(R.string.comments_missing_email)},
				{"Ada", "ada@example.org", "", activity.getString(R.string.comments_missing_text)}};
		for (String[] fields : cases)
		{
			fill(dialog, fields[0], fields[1], fields[2]);
			assertEquals(fields[3], latestDialogMessage());
			// The comments dialog stays open after each message, so the next case reuses it.
			assertTrue(dialog.isShowing());
		}
		// The posting indicator never showed, and the server holds neither of the two texts that
		// start with "Not sent".
		assertEquals(View.INVISIBLE, dialog.findViewById(R.id.comments_posting_indicator).getVisibility());
		assertFalse(serverComments(3).contains("Not sent"));
	}
}
