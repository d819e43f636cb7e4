// Stand-in for the Facebook SDK's WebDialog and its FeedDialogBuilder, written for this project:
// no web page; show() posts the feed at once and keeps its parameters (caption, description,
// link) in the static field lastShownParams for tests to read.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

public class WebDialog
{
	// The feed parameters of the last dialog shown
	public static Bundle lastShownParams = null;

	private final Bundle params;

	private WebDialog(Bundle params)
	{
		this.params = params;
	}

	public void show()
	{
		lastShownParams = params;
	}

	public static class FeedDialogBuilder
	{
		private final Bundle params = new Bundle();

		public FeedDialogBuilder(Context context)
		{
		}

		public FeedDialogBuilder setCaption(String caption)
		{
			params.putString("caption", caption);
			return this;
		}

		public FeedDialogBuilder setDescription(String description)
		{
			params.putString("description", description);
			return this;
		}

		public FeedDialogBuilder setLink(String link)
		{
			params.putString("link", link);
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(params);
		}
	}
}
