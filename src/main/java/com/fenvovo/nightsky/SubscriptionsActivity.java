package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvovo.nightsky.settings.SettingsPageWrapper;
import com.fenvovo.nightsky.settings.SettingsSubscriptionsView;

/**
 * Opened instead of Community while no subscription is active: shows the subscription plans (the
 * settings subscriptions page in its page wrapper, whose back button closes the screen).
 */
public class SubscriptionsActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Utilities.hideStatusBar(this);

		setContentView(new SettingsPageWrapper(this, new SettingsSubscriptionsView(this)));
	}

	/**
	 * Purchase results go to PurchasesManager first, as in SettingsActivity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// PurchasesManager gets every result, whatever the request code, before the base class
		// handles it.
		PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
