/*
 * Shows a web page as a settings page. The three-argument constructor inflates the layout, stores
 * the given title and enables JavaScript. It then installs a client and loads the URL. Links open
 * inside the same WebView, the loading indicator is hidden when a page finishes, and load errors
 * appear in an alert with the WebView's description. The two standard constructors only inflate
 * the layout, so the title stays empty and nothing loads.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenvovo.nightsky.R;

public class SettingsWebView extends SettingsPageView {
	/**
	 * Stays empty unless the titled constructor sets it; getPageTitle returns it unchanged.
	 */
	private String pageTitle = "";
	
	public SettingsWebView(final Context context) {
		super(context);
		initComponent(context);
	}

	public SettingsWebView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		initComponent(context);
	}
	
	public SettingsWebView(final Context context, final String title, final String url) {
		super(context);
		initComponent(context);
		// The client below is installed before the final loadUrl, so the first page also goes
		// through its callbacks.
		pageTitle = title;
		((WebView)findViewById(R.id.web_view)).getSettings().setJavaScriptEnabled(true);
		((WebView)findViewById(R.id.web_view)).setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				view.loadUrl(url);
				return true;
			}
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				findViewById(R.id.loading_indicator).setVisibility(GONE);
			}
			
			@Override
			public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
				if (!((Activity)getContext()).isFinishing()) {
					new AlertDialog.Builder(getContext())
						.setTitle(R.string.app_name)
						.setMessage(description)
						.setNeutralButton("Ok", null)
		            	.create()
		            	.show();
				}
			}
		});
		((WebView)findViewById(R.id.web_view)).loadUrl(url);
	}
	
	private void initComponent(final Context context) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View parentView = inflater.inflate(R.layout.settings_web_view, null, false);
		addView(parentView);
	}

	@Override
	public String getPageTitle() {
		return pageTitle;
	}
}
