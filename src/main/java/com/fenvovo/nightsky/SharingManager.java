/*
 * Shows a share chooser for news items, object articles, the app itself and rendered sky images,
 * then sends the chosen item to Facebook, Twitter, e-mail, SMS, the store or the gallery. Each
 * public share method builds a four-entry list, shows it through ShareListAdapter and maps the
 * clicked position to a private sender. Twitter sharing keeps state across calls in static fields.
 * loginWithTwitter stores the client and request token, the pending tweet waits in
 * twitterSharingData, and handleTwitterCallback later trades the verifier for an access token,
 * saves it to the original activity's preferences and sends the waiting tweet. Many paths cast the
 * Context to Activity, so callers pass an Activity.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Lazily created single instance reached through getInstance. It has no instance fields, so all
 * shared Twitter state lives in the static fields below.
 */
public class SharingManager {
	
	// Private member variables
	private static SharingManager instance = null;
	/**
	 * Client used for every Twitter API call. loginWithTwitter sets it without an access token,
	 * and restoreTwitter sets it with the saved one. It is never set back to null, so later shares
	 * reuse it.
	 */
	private static Twitter twitter = null;
	/**
	 * Tweet waiting for sign-in to finish. sendTweet sets it just before loginWithTwitter, and
	 * handleTwitterCallback consumes it and clears it on both success and failure.
	 */
	private static TwitterData twitterSharingData = null;
	/**
	 * Request token from loginWithTwitter. handleTwitterCallback needs this same object, together
	 * with the verifier, to obtain the access token, so it must survive until the callback
	 * arrives.
	 */
	private static RequestToken requestToken = null;

	/**
	 * Synchronized so two threads calling at once cannot each create an instance; every later call
	 * returns the first one.
	 */
	public static synchronized SharingManager getInstance() {
		if (instance == null) {
			instance = new SharingManager();
		}
		return instance;
	}
	
	/**
	 * Opens a chooser of e-mail apps with a subject, an HTML body and, when attachment is
	 * non-null, a stream extra. shareSky is the only caller here that passes an attachment; the
	 * other e-mail paths pass null.
	 */
	private void sendEmail(Context context, String subject, String htmlText, String attachment) {
		Intent intent = new Intent(Intent.ACTION_SEND,Uri.parse("mailto:"));  
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Html.fromHtml turns the markup into a Spanned, so the extra carries formatted text
		// rather than raw tags.
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlText));  
		if (attachment != null) {
			// Attachment is parsed as a URI, so callers pass a file:// address.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(attachment));
		}
		// The message/rfc822 type makes the chooser offer apps that handle e-mail messages.
		intent.setType("message/rfc822");
		// All callers reach this from a dialog click, so the chooser starts from the UI thread.
		context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_select_email)));
	}
	
	/**
	 * Opens the SMS composer with the text prefilled through the sms_body extra. Any exception,
	 * such as no app handling the intent, is caught and reported with a toast instead of being
	 * thrown.
	 */
	private void sendMessage(final Context context, String text) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setType("vnd.android-dir/mms-sms");
			intent.putExtra("sms_body", text);  
			context.startActivity(intent);    
		}
		catch (Exception e) {
			((Activity)context).runOnUiThread(new Runnable() {
			    public void run() {
			    	// The toast is posted through the Activity's UI thread, so context must be an
			    	// Activity on this path.
			    	Toast.makeText(context, context.getResources().getString(R.string.no_sms_app), Toast.LENGTH_LONG).show();
			    }
			});
		}
	}
	
	/**
	 * Writes the bitmap as PNG to share.png in the temp folder and returns that path. Every call
	 * overwrites the same file, so a new share replaces the previous image. On any exception,
	 * including a null bitmap, it logs the error and returns an empty string.
	 */
	private String cacheBitmap(Bitmap bitmap) {
		// Save the image in the cache folder
		String imageFile = ResourcesManager.getInstance().getTempFolder() + "/share.png";
		try {
			FileOutputStream fos = new FileOutputStream(new File(imageFile));
			// PNG is lossless, so the encoder ignores the quality value 100.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos); 
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			Log.e("NightSky", "Unable to save image for sharing: " + e.getMessage());
			// The empty string tells the caller that no file was written.
			imageFile = "";
		}
		return imageFile;
	}
	
	/**
	 * Builds the client from the consumer key and secret plus the access token and secret that
	 * handleTwitterCallback saved. It does nothing if a client already exists, so a client left by
	 * loginWithTwitter is reused as is.
	 */
	private void restoreTwitter(final Context context) {
		if (twitter == null) {
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(context.getResources().getString(R.string.twitter_consumer_key));
			builder.setOAuthConsumerSecret(context.getResources().getString(R.string.twitter_consumer_secret));
			// Tokens come from the calling activity's own preferences, where handleTwitterCallback
			// stores them for the activity the share started from.
			builder.setOAuthAccessToken(((Activity)context).getPreferences(Context.MODE_PRIVATE).getString("twitter_token", ""));
			builder.setOAuthAccessTokenSecret(((Activity)context).getPreferences(Context.MODE_PRIVATE).getString("twitter_secret", ""));
			twitter = new TwitterFactory(builder.build()).getInstance();
		}
	}
	
	/**
	 * Starts the OAuth sign-in. A worker thread builds a client with only the consumer
	 * credentials, fetches a request token bound to the callback URI from resources, and opens the
	 * returned authentication URL. The progress dialog is shown first on the calling UI thread and
	 * dismissed through runOnUiThread in both outcomes.
	 */
	private void loginWithTwitter(final Context context) {
		final ProgressDialog progress = ProgressDialog.show(context, context.getResources().getString(R.string.twitter_sharing), context.getResources().getString(R.string.please_wait), true);
		new Thread(new Runnable() {
			public void run() {
				// This new client, which has no access token, replaces the static one.
				// handleTwitterCallback later uses this same client to exchange the verifier.
				ConfigurationBuilder builder = new ConfigurationBuilder();
		        builder.setOAuthConsumerKey(context.getResources().getString(R.string.twitter_consumer_key));
		        builder.setOAuthConsumerSecret(context.getResources().getString(R.string.twitter_consumer_secret));
		        twitter = new TwitterFactory(builder.build()).getInstance();
		        try {
		        	// This is a network call, which is why it runs off the UI thread. The token is
		        	// kept in the static field for handleTwitterCallback.
		        	requestToken = twitter.getOAuthRequestToken(context.getResources().getString(R.string.twitter_callback));
		        	((Activity)context).runOnUiThread(new Runnable() {
		        	    public void run() {
		        	    	progress.dismiss();
		        	    }
		        	});
		        	
		            // Opens the sign-in page with ACTION_VIEW. After approval, the OAuth flow
		            // returns to the callback URI with an oauth_verifier query parameter, which
		            // handleTwitterCallback reads.
		            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestToken.getAuthenticationURL())));
		        }
		        catch (Exception e) {
		        	Log.e("NightSky", "Unable to login with Twitter: " + e.getMessage());
		        	((Activity)context).runOnUiThread(new Runnable() {
		        	    public void run() {
		        	    	progress.dismiss();
		        	    	Toast.makeText(context, context.getResources().getString(R.string.sharing_error), Toast.LENGTH_LONG).show();
		        	    }
		        	});
		        }
			}
		}).start();
	}
	
	/**
	 * Completes the sign-in begun by loginWithTwitter. On a worker thread it trades the request
	 * token and the verifier from the callback URI for an access token, saves the token and
	 * secret, sends the waiting tweet and finishes the activity that received the callback. Both
	 * twitter and requestToken must still hold the values from loginWithTwitter. On any exception
	 * it shows the sharing error, finishes the activity and drops the waiting tweet.
	 */
	public void handleTwitterCallback(final Context context, final Uri uri) {
		new Thread(new Runnable() {
			public void run() {
				// Get the access token
				final String verifier = uri.getQueryParameter("oauth_verifier");
	            try {
					// This is a network call. A missing or rejected verifier throws, and control
					// goes to the catch below.
					AccessToken accessToken = twitter.getOAuthAccessToken(requestToken, verifier);
					// Store the token for further use, with the activity the share started from
					SharedPreferences.Editor editor = ((Activity)twitterSharingData.getContext()).getPreferences(Context.MODE_PRIVATE).edit();
					// Saved under the same keys that sendTweet checks and restoreTwitter reads, so
					// later shares from that activity skip sign-in.
					editor.putString("twitter_token", accessToken.getToken());
					editor.putString("twitter_secret", accessToken.getTokenSecret());
					// commit writes synchronously, which is acceptable because this already runs
					// on a worker thread.
					editor.commit();
		            // Send the tweet if necessary
		            if (twitterSharingData != null) {
		            	// internalSendTweet posts its dialog through runOnUiThread on the original
		            	// activity, so calling it from this worker thread is allowed.
		            	internalSendTweet(twitterSharingData.getContext(),
		            					  twitterSharingData.getContent(),
		            					  twitterSharingData.getImage());
		            }
		            // Cleared after use so the pending tweet is consumed only once.
		            twitterSharingData = null;
		            ((Activity)context).finish();
				} 
	            catch (Exception e) {
	            	((Activity)context).runOnUiThread(new Runnable() {
	        	    	public void run() {
	        	    		Toast.makeText(context, context.getResources().getString(R.string.sharing_error), Toast.LENGTH_LONG).show();
	        	    		((Activity)context).finish();
	        	    	}
	        		});
	            	// The pending tweet is dropped on failure, and the user has to start the share
	            	// again.
	            	twitterSharingData = null;
				}
            }
		}).start();
	}
	
	/**
	 * Shows an editable dialog prefilled with the tweet text. On Ok, a worker thread posts the
	 * edited text, adds the image as media when one is given, and toasts success or error. It uses
	 * the static client, so restoreTwitter or the sign-in must have set it first. Cancel just
	 * closes the dialog.
	 */
	private void internalSendTweet(final Context context, final String text, final Bitmap image) {
    	((Activity)context).runOnUiThread(new Runnable() {
	    	public void run() {
	    		// The dialog is built inside runOnUiThread because one caller is the worker thread
	    		// in handleTwitterCallback.
	    		final EditText textField = new EditText(context);
	    	    textField.setText(text);
	    	    new AlertDialog.Builder(context)
	    	    .setTitle(context.getResources().getString(R.string.enter_sharing_message))
	    	    .setView(textField)
	    	    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	    	    	public void onClick(DialogInterface dialog, int whichButton) {
	    	    		final ProgressDialog progress = ProgressDialog.show(context, context.getResources().getString(R.string.twitter_sharing), context.getResources().getString(R.string.please_wait), true);
	    	    		// updateStatus and the media upload are network work, so they run on their
	    	    		// own thread. The progress dialog is dismissed from the UI thread after
	    	    		// either result.
	    	    		new Thread(new Runnable() {
	    	    			public void run() {
	    	    				try {
	    	    					// The field is read at send time, so any edit the user made
	    	    					// replaces the prefilled text.
	    	    					StatusUpdate status = new StatusUpdate(textField.getText().toString());
	    	    					// Attach media if necessary
	    	    					if (image != null) {
	    	    						// The bitmap is first written to share.png because the
	    	    						// media is attached as a File.
	    	    						status.setMedia(new File(cacheBitmap(image)));
	    	    					}
	    	    					// Send the tweet
	    	    					twitter.updateStatus(status);
	    	    					((Activity)context).runOnUiThread(new Runnable() {
	    	    			        	public void run() {
	    	    			        		Toast.makeText(context, context.getResources().getString(R.string.sharing_success), Toast.LENGTH_LONG).show();
	    	    			        		progress.dismiss();
	    	    			        	}
	    	    					});
	    	    				}
			    	    		catch (Exception e) {
			    	    			((Activity)context).runOnUiThread(new Runnable() {
			    	    	        	public void run() {
			    	    	        		Toast.makeText(context, context.getResources().getString(R.string.sharing_error), Toast.LENGTH_LONG).show();
			    	    	        		progress.dismiss();
			    	    	        	}
					    	    	});
			    	    		}
	    	    			}
	    	    		}).start();
	    	    	}
	    	    })
	    	    .setNegativeButton(context.getResources().getString(R.string.cancel), null).show();
	    	}
		});
	}
	
	/**
	 * Chooses one of three paths. If the Twitter app is installed, it hands the text and image to
	 * that app. If not, and no token is saved, it stores the tweet and starts sign-in. If a token
	 * is saved, it rebuilds the client and shows the compose dialog. For example, a first share on
	 * a device without the app saves TwitterData and opens the sign-in page, and the tweet goes
	 * out only after handleTwitterCallback runs.
	 */
	private void sendTweet(Context context, String text, Bitmap image) {
		// If we have a Twitter client, send the info with this client
		if (findTwitterClient(context)) {
	        Intent tweetIntent = new Intent(Intent.ACTION_SEND, Uri.parse("twitter:"));
	        tweetIntent.setType("image/*");
	        tweetIntent.putExtra(Intent.EXTRA_TEXT, text);
	        tweetIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + cacheBitmap(image)));
	        tweetIntent.setPackage("com.twitter.android");
	        context.startActivity(tweetIntent);
		}
		else {
			// Check if we already have an access token for this device
			String accessToken = ((Activity)context).getPreferences(Context.MODE_PRIVATE).getString("twitter_token", null);
			// If we don't have a token, ask the user to login with Twitter
			if (accessToken == null) {
				// Store the tweet info, we'll send the tweet once we get our token
				twitterSharingData = new TwitterData(context, text, image);
				// Ask the user to login
				loginWithTwitter(context);
			}
			else {
				// Restore our Twitter access token and secret and send the tweet
				restoreTwitter(context);
				internalSendTweet(context, text, image);
			}
		}
	}
	
	/**
	 * Posts to Facebook once a session is open. With an image, it asks for an optional message and
	 * uploads the photo to me/photos. Without one, it opens a feed dialog using title as caption,
	 * plus description and url as link. When no session is active or cached, nothing happens.
	 */
	private void postFacebook(final Context context, final String title, final String description, final String url, final Bitmap image) {
		// Define our callback
		Session.StatusCallback callback = new Session.StatusCallback() {
			@Override
		    public void call(Session session, SessionState state, Exception exception) {
				// The callback can run for several state changes but acts only when the session is
				// opened or its token updated; other states produce no message.
				if (state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED) {
					((Activity)context).runOnUiThread(new Runnable() {
			    	    public void run() {
							// shareSky and shareArticle pass a bitmap and get the photo upload;
							// shareNews and shareApp pass null and get the feed dialog.
							if (image != null) {
				    			// Ask the user for an optional message
				    	    	final EditText textField = new EditText(context);
				    	    	new AlertDialog.Builder(context)
				    	    	.setTitle(context.getResources().getString(R.string.enter_sharing_message))
				    	    	.setView(textField)
				    	    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				    	    		public void onClick(DialogInterface dialog, int whichButton) {
				    	    			// Share image with optional message
				    	    			final ProgressDialog progress = ProgressDialog.show(context, context.getResources().getString(R.string.facebook_sharing), context.getResources().getString(R.string.please_wait), true);
				    	    			Bundle params = new Bundle();
				    				    // The bitmap goes into the request parameters as a
				    				    // Parcelable under "picture", next to the typed message.
				    				    params.putParcelable("picture", image);
				    				    params.putString("message", textField.getText().toString());
				    				    // executeAsync sends the POST without blocking this click
				    				    // handler. In onCompleted, any response error shows the
				    				    // sharing error toast, and otherwise the success toast
				    				    // appears.
				    				    new Request(Session.getActiveSession(),
			    				            "me/photos",
			    				            params,
			    				            HttpMethod.POST,
			    				            new Request.Callback() {
			    				                public void onCompleted(Response response) {
			    				                	// Close the progress dialog box
			    				                	progress.dismiss();
			    				                	// Notify the user
			    				                    if (response.getError() != null) {
			    				                    	Toast.makeText(context, context.getResources().getString(R.string.sharing_error), Toast.LENGTH_SHORT).show();
			    				                    }
			    				                    else {
			    				                    	Toast.makeText(context, context.getResources().getString(R.string.sharing_success), Toast.LENGTH_SHORT).show();
			    				                    }
			    				                }
			    				            }
			    				        ).executeAsync();
				    				}
				    	    	})
					    	    .setNegativeButton(context.getResources().getString(R.string.cancel), null).show();
							}
							else {
								// Build the publish Dialog box
							    WebDialog publishDialog = (new WebDialog.FeedDialogBuilder(context))
							    .setCaption(title)
							    .setDescription(description)
							    .setLink(url)
							    .build();
			
							    // The feed dialog does the posting itself, and no result is
							    // reported back here.
							    publishDialog.show();
							}
			    	    }
				    });
				}
		    }
		};
		// Check if we already have an active session
    	Session session = Session.getActiveSession();
    	// Falls back to a session restored from the token cache, so a previous login can be
    	// reused.
    	if (session == null) {
    		// Check for a local session
    		session = Session.openActiveSessionFromCache(context);
    	}
        // If we have an existing session, we don't want to popup the
    	// log-in dialog if we don't have one
    	if (session != null) {
	    	// A session that is neither open nor closed is opened for publishing with the
	    	// publish_actions permission. An open or closed session goes through openActiveSession
	    	// with login UI allowed. Both paths report through the same callback.
	    	if (! session.isOpened() && ! session.isClosed()) {
	            (session).openForPublish((new Session.OpenRequest((Activity)context))
	                .setPermissions("publish_actions")
	                .setCallback(callback));
	        }
	        else {
	            Session.openActiveSession((Activity)context, true, callback);
	        }
    	}
	}
	
	/**
	 * Returns true when the Twitter app package is installed. getApplicationInfo throws
	 * NameNotFoundException otherwise, which maps to false.
	 */
	private static boolean findTwitterClient(Context context) {
	    boolean found = false;
	    try {
	        context.getPackageManager().getApplicationInfo("com.twitter.android", 0 );
	        found = true;
	    }
	    catch (PackageManager.NameNotFoundException e) {
	        found = false;
	    }
	    return found;
	}
	
	
	/**
	* Class for describing an object characteristic.
	*/
	public static class ObjectCharacteristic {
		// Private member variables
		private String name = "";
		private String value = "";
		// Proxy functions
		public void setName (String name) { this.name = name; }
		public String getName() { return name; }
		public void setValue (String value) { this.value = value; }
		public String getValue() { return value; }
		// Constructors
		public ObjectCharacteristic() { }
		/**
		 * Name and value become the two cells of one table row in the article e-mail. Both default
		 * to empty strings, so an object built with the no-argument constructor prints blank
		 * cells.
		 */
		public ObjectCharacteristic(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}
	
	/**
	 * Shows the four-way chooser for an object article. Facebook gets objectName as caption,
	 * infoText as description and the image. Twitter and SMS get objectName and url on two lines.
	 * E-mail gets an HTML page with the image inlined as base64 PNG, a table of characteristics
	 * and infoText.
	 */
	public void shareArticle(final Context context, final String objectName, final ArrayList<ObjectCharacteristic> characteristics, final String infoText, final String url, final Bitmap image) {
		// Share the news article
		ShareListItem items[] = { new ShareListItem("Facebook", R.drawable.share_item_facebook),
								  new ShareListItem("Twitter", R.drawable.share_item_twitter),
								  new ShareListItem("E-mail", R.drawable.share_item_mail),
								  new ShareListItem(context.getResources().getString(R.string.sharing_message_method), R.drawable.share_item_message)};
		// Ask how the article should be shared
		AlertDialog dialog = new AlertDialog.Builder(context)
			 									  .setTitle(R.string.share_news_with)
			 									  .setAdapter(new ShareListAdapter(context, items), new DialogInterface.OnClickListener() {
			 										  public void onClick(DialogInterface dialogInterface, int position) {
			 											  // Positions follow the order of items: 0 is
			 											  // Facebook, 1 Twitter, 2 e-mail and 3 message.
			 											  if (position == 0) {
			 												  postFacebook(context, objectName, infoText, url, image);
			 											  }
			 											  else if (position == 1) {
			 												  // For example, objectName "Mars" and url U give the
			 												  // tweet text "Mars\nU".
			 												  sendTweet(context, objectName + "\n" + url, image);
			 											  }
			 											  else if (position == 2) {
			 												  // Accumulates the table rows; an empty
			 												  // characteristics list leaves the table with no
			 												  // rows.
			 												  String characteristics_html = "";
			 												  
			 												  // Each characteristic adds one two-cell row. For
			 												  // example, ("Magnitude", "-2.9") and ("Distance",
			 												  // "1.5 AU") yield two tr elements. Names and values
			 												  // are inserted as given, without HTML escaping.
			 												  for(ObjectCharacteristic entry : characteristics) {
			 													  characteristics_html += "<tr>" +
			 															  		  	  "<td width=\"50%\" style=\"border-bottom: 1pt solid black;\">" + entry.getName() + "</td>" +
			 											  						  	  "<td width=\"50%\" style=\"border-bottom: 1pt solid black;\">" + entry.getValue() + "</td>" +
			 											  					  	  "</tr>";
			 												  }
			 												  
			 												  // In this format string, %1$s takes the base64
			 												  // image, %2$s the rows and %3$s infoText. %%
			 												  // produces a literal percent sign, so the widths
			 												  // come out as 100% and 50%.
			 												  String htmlTemplate = "<html><body>" +
			 														  				"<div style=\"background-color: black;\">" +
			 														  					"<img src=\"data:image/png;base64,%1$s\" width=\"100%%\">" +
			 														  				"</div>" +
			 													  						"<br/>" +
			 													  						"<table border=\"0\" width=\"50%%\" style=\"float: left; margin-right: 15px;\" cellspacing=\"0\">" +
			 													  							"%2$s" +
			 													  						"</table>" +
			 													  						"%3$s" +
			 													  					"</body></html>";
			 													  					  
			 												  ByteArrayOutputStream bos = new ByteArrayOutputStream();
			 											      // The image must not be null for e-mail; compression
			 											      // is PNG, as the data URI says.
			 											      image.compress(Bitmap.CompressFormat.PNG, 100, bos);
			 											      byte[] imageAsArray = bos.toByteArray();
			 											      // Encoded as text so the picture can sit inside the
			 											      // data URI in the body rather than travel as an
			 											      // attachment.
			 											      String encodedImage = Base64.encodeToString(imageAsArray, Base64.DEFAULT);
			 											      
			 											      // The rows and infoText are arguments, not part of
			 											      // the format string, so any percent signs they
			 											      // contain are copied literally.
			 											      htmlTemplate = String.format(htmlTemplate, encodedImage, characteristics_html, infoText);
			 											      
			 											      // The attachment is null because the picture is
			 											      // already embedded in the HTML body.
			 											      sendEmail(context, objectName, htmlTemplate, null);
			 											  }
			 											  else if (position == 3) {
															  sendMessage(context, objectName + "\n" + url);
			 											  }
			 										  }
			 									  }).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Shows the chooser for a news entry. Facebook, Twitter and SMS link to the news page, built
	 * from server_url plus "/showNews.php?id=" and the entry ID; for example, ID 42 gives
	 * server_url followed by "/showNews.php?id=42".
	 */
	public void shareNews(final Context context, final NewsEntry entry) {
		ShareListItem items[] = { new ShareListItem("Facebook", R.drawable.share_item_facebook),
								  new ShareListItem("Twitter", R.drawable.share_item_twitter),
								  new ShareListItem("E-mail", R.drawable.share_item_mail),
								  new ShareListItem(context.getResources().getString(R.string.sharing_message_method), R.drawable.share_item_message) };
			
		// Ask how the news item should be shared
		AlertDialog dialog = new AlertDialog.Builder(context)
			 									  .setTitle(R.string.share_news_with)
			 									  .setAdapter(new ShareListAdapter(context, items), new DialogInterface.OnClickListener() {
			 										  public void onClick(DialogInterface dialogInterface, int position) {
			 											  if (position == 0) {
			 												  // No bitmap is passed, so postFacebook uses the feed
			 												  // dialog with title, plain body and link.
			 												  postFacebook(context,
			 														  	entry.getTitle(),
			 														  	entry.getPlainBody(),
			 														  	context.getString(R.string.server_url) + "/showNews.php?id=" + entry.getID(),
			 														  	null);
			 											  }
			 											  else if (position == 1) {
			 												  String tweet =	entry.getTitle() + "\n" +
			 														  		context.getString(R.string.server_url) + "/showNews.php?id=" + entry.getID();
			 												  // ResourcesManager loads the cover image from its
			 												  // URL inside this click handler before sendTweet
			 												  // runs.
			 												  sendTweet(context, tweet, ResourcesManager.getInstance().getBitmapFromURL(entry.getCoverURL()));
			 											  }
			 											  else if (position == 2) {
			 												  // The body comes ready-made from entry.buildHTML,
			 												  // and no file is attached.
			 												  sendEmail(context, entry.getTitle(), entry.buildHTML(), null);
			 											  }
			 											  else if (position == 3) {
			 												  // Same title and link text as the tweet, sent as an
			 												  // SMS.
			 												  String message =	entry.getTitle() + "\n" +
			 														  				context.getString(R.string.server_url) + "/showNews.php?id=" + entry.getID();
			 												  
															  sendMessage(context, message);
			 											  }
			 										  }
			 									  }).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Shows the chooser for recommending the app. The fourth entry is a gift option that opens the
	 * app's store page instead of sending a message.
	 */
	public void shareApp(final Context context) {
		// Share the application
		ShareListItem items[] = { new ShareListItem("Facebook", R.drawable.share_item_facebook),
								  new ShareListItem("Twitter", R.drawable.share_item_twitter),
								  new ShareListItem("E-mail", R.drawable.share_item_mail),
								  new ShareListItem(context.getResources().getString(R.string.sharing_gift_method), R.drawable.share_item_gift) };
		// Ask how the app should be shared
		AlertDialog dialog = new AlertDialog.Builder(context)
			 									  .setTitle(R.string.share_news_with)
			 									  .setAdapter(new ShareListAdapter(context, items), new DialogInterface.OnClickListener() {
			 										  public void onClick(DialogInterface dialogInterface, int position) {
			 											  if (position == 0) {
				 												// With an empty description and no image, Facebook
				 												// shows the feed dialog with the caption and the
				 												// store link.
				 												postFacebook(context,
					 														  context.getResources().getString(R.string.share_app_facebook_caption), "",
					 														  "https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro",
					 														  null);
			 											  }
			 											  else if (position == 1) {
			 												  // The tweet uses fixed text from resources and a
			 												  // null image, so the compose dialog attaches no
			 												  // media.
			 												  sendTweet(context, context.getResources().getString(R.string.share_app_tweet_text), null);
			 											  }
			 											  else if (position == 2) {
			 												  // Format string with four slots, %1$s to %4$s,
			 												  // filled in order from the share_app_email_body_line
			 												  // resources. The fixed part is a store card with
			 												  // icon, rating stars and links to both app stores.
			 												  String htmlTemplate = "<html>" +
			 														  					"<body>" +
			 														  						"<b>%1$s</b>" +
			 														  						"</span></div>" +
			 														  						"<div>" +
			 														  							"<span style=\"font-size: 16px;\"><b><br/></b></span>" +
			 														  						"</div>" +
			 														  						"<div>" +
			 														  							"<span style=\"font-size: 16px;\">" +
																										"<b>%2$s</b>" +
																									"</div>" +
																									"<div>" +
																										"<br/>" +
																										"<div bgcolor=\"#FFFFFF\">" +
																											"<div>" +
																												"<table border=\"0\">" +
																													"<tbody/>" +
																												"</table>" +
																											"</div>" +
																										"</div>" +
																										"<div bgcolor=\"#FFFFFF\">" +
																											"<div>" +
																												"<table border=\"0\">" +
																													"<tbody>" +
																														"<tr>" +
																															"<td style=\"padding-right: 10px; vertical-align: top;\">" +
																																"<a target=\"_blank\" href=\"http://itunes.apple.com/us/app/id914945059\">" +
																																	"<img height=\"170\" border=\"0\" width=\"170\" src=\"http://www.vendor-site.example/emailimages/IconPro.png\" style=\"border-radius: 30px 30px 30px 30px;\" alt=\"Cover Art\"/>" +
																																"</a>" +
																															"</td>" +
																															"<td style=\"vertical-align: top;\">" +
																																"<a target=\"_blank\" style=\"color: black; text-decoration: none;\" href=\"http://itunes.apple.com/us/app/id914945059\">" +
																																	"<h1 style=\"font: bold 16px Helvetica,Arial,sans-serif; margin-right: 0px; margin-bottom: 3px; margin-left: 0px;\">Night Sky Pro</h1>" +
																																	"<p style=\"font: 14px Helvetica,Arial,sans-serif; margin: 0px 0px 2px;\">Example Studio</p>" +
																																	"<p style=\"font: 14px Helvetica,Arial,sans-serif; margin: 0px 0px 2px;\">Category: Reference</p>" +
																																	"<p style=\"font: 14px Helvetica,Arial,sans-serif; margin: 0px 0px 2px;\">Updated: Aug 01, 2013</p>" +
																																"</a>" +
																																"<ul>" +
																																	"<li style=\"display: inline; margin-top: 0px; margin-bottom: 0px; margin-left: 0px;\">" +
																																		"<img height=\"11\" width=\"11\" src=\"http://www.vendor-site.example/emailimages/rating-star.png\"/>" +
																																	"</li> " +
																																	"<li style=\"display: inline; margin-top: 0px; margin-bottom: 0px; margin-left: 0px;\">" +
																																		"<img height=\"11\" width=\"11\" src=\"http://www.vendor-site.example/emailimages/rating-star.png\"/>" +
																																	"</li> " +
																																	"<li style=\"display: inline; margin-top: 0px; margin-bottom: 0px; margin-left: 0px;\">" +
																																		"<img height=\"11\" width=\"11\" src=\"http://www.vendor-site.example/emailimages/rating-star.png\"/>" +
																																	"</li> " +
																																	"<li style=\"display: inline; margin-top: 0px; margin-bottom: 0px; margin-left: 0px;\">" +
																																		"<img height=\"11\" width=\"11\" src=\"http://www.vendor-site.example/emailimages/rating-star-half.png\"/>" +
																																	"</li> " +
																																	"<li style=\"display: inline; margin-top: 0px; margin-bottom: 0px; margin-left: 0px;\">" +
																																		"<img height=\"11\" width=\"11\" src=\"http://www.vendor-site.example/emailimages/rating-star.png\"/>" +
																																	"</li>" +
																																"</ul> " +
																																"<span style=\"display: inline-block; font: bold 11px Helvetica,Arial,sans-serif; color: rgb(79, 84, 89);\">98 Ratings</span>" +
																																"<div style=\"font: 14px Helvetica,Arial,sans-serif; margin: 0px;\">" +
																																	"<a target=\"_blank\" href=\"http://itunes.apple.com/us/app/id914945059\">" +
																																		"<img height=\"34\" width=\"180\" src=\"http://www.vendor-site.example/emailimages/view_item_button.png\"/>" +
																																	"</a>" +
																																"</div>" +
																															"</td>" +
																														"</tr>" +
																													"</tbody>" +
																												"</table>" +
																											"</div>" +
																										"</div>" +
																										"<br/>" +
																										"<div>" +
																											"<div bgcolor=\"#FFFFFF\">" +
																												"<div/>" +
																											"</div>" +
																										"</div>" +
																									"</div>" +
																									"<div>" +
																										"<a target=\"_blank\" href=\"http://itunes.apple.com/gb/app/id914945059\">http://itunes.apple.com/gb/<wbr/>app/id914945059?<wbr/>mt=8</a>" +
																									"</div>" +
																									"<div>" +
																										"<font size=\"5\">" +
																											"<br>" +
																												"<b>%3$s</b> <a target=\"_blank\" href=\"https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro\">https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro</a>" +
																											"<br>" +
																												"<b>%4$s</b>" +
																								"</body>" +
																							"</html>";
			 												  
			 												  // Each resource string fills its own numbered slot,
			 												  // so the four lines appear in template order.
			 												  String message = String.format(	htmlTemplate,
			 														  							context.getResources().getString(R.string.share_app_email_body_line1),
			 														  							context.getResources().getString(R.string.share_app_email_body_line2),
			 														  							context.getResources().getString(R.string.share_app_email_body_line3),
			 														  							context.getResources().getString(R.string.share_app_email_body_line4));
			 												  
			 												  sendEmail(context,
			 														  context.getResources().getString(R.string.share_app_email_subject),
			 														  message,
			 														  null);
			 											  }
			 											  else if (position == 3) {
			 												  // Open the Play Store
				 											Intent intent = new Intent(Intent.ACTION_VIEW,
				 													Uri.parse("market://details?id=" + "com.fenvovo.nightskypro"));
				 											// Opens the store app by market scheme; with no
				 											// store app installed the sharing error shows.
				 											try {
				 												context.startActivity(intent);
				 											}
				 											catch (ActivityNotFoundException e) {
				 												Toast.makeText(context, context.getResources().getString(R.string.sharing_error), Toast.LENGTH_LONG).show();
				 											}
			 											  }
			 										  }
			 									 }).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Shows the chooser for a rendered sky image. Facebook uploads it as a photo, Twitter sends it
	 * with fixed text, e-mail attaches it as a cached PNG file, and the gallery entry saves it as
	 * a JPEG through MediaStore.
	 */
	public void shareSky(final Context context, final Bitmap image) {
		// Share items
		ShareListItem items[] = { new ShareListItem("Facebook", R.drawable.share_item_facebook),
								  new ShareListItem("Twitter", R.drawable.share_item_twitter),
								  new ShareListItem("E-mail", R.drawable.share_item_mail),
								  new ShareListItem(context.getResources().getString(R.string.sharing_gallery_method), R.drawable.share_item_gallery)};
		// Ask how the image should be shared
		AlertDialog dialog = new AlertDialog.Builder(context)
			 									  .setTitle(R.string.share_news_with)
			 									  .setAdapter(new ShareListAdapter(context, items), new DialogInterface.OnClickListener() {
			 										  public void onClick(DialogInterface dialogInterface, int position) {
			 											  if (position == 0) {
			 												  // Passing the bitmap makes postFacebook take the
			 												  // photo upload path, with a prompt for an optional
			 												  // message.
			 												  postFacebook(context,
			 													  			context.getResources().getString(R.string.share_sky_facebook_caption), "",
			 														  		"https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro",
			 														  		image);
			 											  }
			 											  else if (position == 1) {
			 												  // The bitmap becomes tweet media or, when the
			 												  // Twitter app is installed, the stream handed to it.
			 												  sendTweet(context, context.getResources().getString(R.string.share_sky_tweet_text), image);
			 											  }
			 											  else if (position == 2) {
			 												  // Uses the same four body lines as the app e-mail,
			 												  // but with the store links inline and no store card;
			 												  // the picture travels as an attachment instead.
			 												  String htmlTemplate = "<html>" +
			 														  					"<body>" +
			 														  						"<b>%1$s</b>" +
			 														  						"</span></div>" +
			 														  						"<div>" +
			 														  							"<span style=\"font-size: 16px;\"><b><br/></b></span>" +
			 														  						"</div>" +
			 														  						"<div>" +
			 														  							"<span style=\"font-size: 16px;\"><b>%2$s <a target=\"_blank\" href=\"http://itunes.apple.com/us/app/id914945059?mt=8\">http://itunes.apple.com/us/<wbr/>app/id914945059?<wbr/>mt=8</a><br>" +
																											"<b>%3$s</b> <a target=\"_blank\" href=\"https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro\">https://play.google.com/store/apps/details?id=com.fenvovo.nightskypro</a><br>" +
																											"<b>%4$s</b>" +
																									"</body>" +
																							"</html>";
			 												  
			 												  String message = String.format(	htmlTemplate,
			 														  							context.getResources().getString(R.string.share_app_email_body_line1),
			 														  							context.getResources().getString(R.string.share_app_email_body_line2),
			 														  							context.getResources().getString(R.string.share_app_email_body_line3),
			 														  							context.getResources().getString(R.string.share_app_email_body_line4));

			 												  sendEmail(context,
			 														  context.getResources().getString(R.string.share_sky_email_subject),
			 												   					message,
			 												   					"file://" + cacheBitmap(image));
			 											  }
			 											  else if (position == 3) {
			 												  // Save image in gallery
			 												  ContentValues values = new ContentValues();
			 												  // Title, empty description, capture time and MIME
			 												  // type describe the new gallery entry before any
			 												  // pixels are written.
			 												  values.put(Images.Media.TITLE, "Night Sky");
			 												  values.put(Images.Media.DESCRIPTION,"");
			 												  values.put(Images.Media.DATE_TAKEN, System.currentTimeMillis());
			 												  values.put(Images.Media.MIME_TYPE, "image/jpeg");
			 												  // insert creates the media row and returns its
			 												  // content URI; the image bytes are then written
			 												  // through that URI.
			 												  Uri url = context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI,  values);
			 												  try {
			 													  OutputStream outstream = context.getContentResolver().openOutputStream(url);
			 													  // Written as JPEG at quality 100, matching the
			 													  // image/jpeg MIME type set above.
			 													  image.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			 													  outstream.close();
			 													  Toast.makeText(context, context.getResources().getString(R.string.sharing_image_saved), Toast.LENGTH_LONG).show();
			 												  }
			 												  catch (Exception e) {
			 													  Log.e("SharingManager", "Unable to save image in gallery: " + e.getMessage());
			 													  Toast.makeText(context, context.getResources().getString(R.string.sharing_image_failed), Toast.LENGTH_LONG).show();
			 												  }
			 											  }
			 										  }
			 									 }).setCancelable(true).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Class for describing a menu item.
	 */
	protected class ShareListItem {
		// Private member variables
		private String name;
		private int iconID;
		// Constructors
		public ShareListItem() { }
		/**
		 * Each instance is one row of the chooser: a label and a drawable resource ID, both read
		 * by ShareListAdapter.getView.
		 */
		public ShareListItem(String name, int iconID) {
			this.name = name;
			this.iconID = iconID;
		}
		// Proxy functions
		void setName(String value) { name = value; }
		String getName() {return name; }
		void setIconID(int value) { iconID = value; }
		int getIconID() { return iconID; }
	}
	
	/**
	 * Class that describes the adapter that will be used in the Share popup.
	 */
	protected class ShareListAdapter extends ArrayAdapter<ShareListItem> {
		// Private member variables
		private ShareListItem items[] = null;
		// Constructor
		public ShareListAdapter(Context context, ShareListItem[] items) {
			// The array is kept so getView can look up rows by position. The layout given to super
			// is the same one getView inflates.
			super(context, R.layout.share_item_view, items);
	        this.items = items;
		}
		// Override getView
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Try to recycle an existing if possible
			if (convertView == null) {
            // The adapter's context must be an Activity for this inflater. Inflating with a null
            // parent ignores the layout parameters of the row's root element.
            LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
            convertView = inflater.inflate(R.layout.share_item_view, null);
        }
			
		// Update the text of the view
			((ImageView)convertView.findViewById(R.id.item_icon)).setImageResource(items[position].getIconID());
			((TextView)convertView.findViewById(R.id.item_title)).setText(items[position].getName());
			
        	// A recycled view gets this position's icon and label set every time, so it never
        	// keeps the previous row's content.
        	return convertView;
		}
	}
	
	/**
	 * Holds a tweet while the user signs in: the Activity the share started from, plus the text
	 * and the optional image. handleTwitterCallback later uses that Activity's preferences and UI
	 * thread.
	 */
	private class TwitterData {
		// Private member variables
		private Context context;
		private String content;
		private Bitmap image;
		// Constructors
		public TwitterData() { }
		public TwitterData(Context context, String content, Bitmap image) {
			this.context = context;
			this.content = content;
			this.image = image;
		}
		// Proxy functions
		public void setContent(String content) { this.content = content; }
		public String getContent() { return content; }
		public void setImage(Bitmap image) { this.image = image; }
		public Bitmap getImage() { return image; }
		public void setContext(Context context) { this.context = context; }
		public Context getContext() { return context; }
	}
}
