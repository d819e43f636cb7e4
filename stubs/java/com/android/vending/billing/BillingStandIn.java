// Billing stand-in, written for this project: an in-app billing service that answers unpaid.
// Nothing is owned and a buy never pays: getBuyIntent hands back a buy page (a PendingIntent for
// BUY_ACTION that nothing answers), so no purchase result ever comes back. Only a test's own call
// to markBought(sku) makes an item owned (test-only by convention; the app never calls it): then
// getPurchases lists it, and getBuyIntent answers "item already owned" (7), which sends
// PurchasesManager down its success path. consumePurchase takes an owned item back. Every product
// asked for has the price PRICE. The owned items are static and last for the whole JVM:
// clearBought() empties them between tests.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class BillingStandIn extends Service
{
	public static final String BUY_ACTION = "com.android.vending.billing.BillingStandIn.BUY";
	public static final String PRICE = "$0.99";

	private static final int RESULT_OK = 0;
	private static final int RESULT_ERROR = 6;
	private static final int RESULT_ITEM_ALREADY_OWNED = 7;
	private static final int RESULT_ITEM_NOT_OWNED = 8;

	// Owned product id -> its purchase token
	private static final LinkedHashMap<String, String> bought = new LinkedHashMap<String, String>();

	/**
	 * Test-only: makes sku owned, as if it had been paid for.
	 */
	public static synchronized void markBought(String sku)
	{
		bought.put(sku, "token-" + sku);
	}

	/**
	 * Test-only: nothing owned any more.
	 */
	public static synchronized void clearBought()
	{
		bought.clear();
	}

	private static synchronized String tokenOf(String sku)
	{
		return bought.get(sku);
	}

	private static synchronized LinkedHashMap<String, String> boughtCopy()
	{
		return new LinkedHashMap<String, String>(bought);
	}

	private static synchronized boolean consume(String purchaseToken)
	{
		for (Map.Entry<String, String> entry : bought.entrySet())
		{
			if (entry.getValue().equals(purchaseToken))
			{
				bought.remove(entry.getKey());
				return true;
			}
		}
		return false;
	}

	private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub()
	{
		// Every id asked for gets a detail, unlike Google Play billing, which leaves out ids it
		// does not know.
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
		{
			Bundle answer = new Bundle();
			try
			{
				ArrayList<String> details = new ArrayList<String>();
				for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
				{
					JSONObject item = new JSONObject();
					item.put("productId", sku);
					item.put("type", type);
					item.put("price", PRICE);
					item.put("title", sku);
					item.put("description", sku);
					details.add(item.toString());
				}
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putStringArrayList("DETAILS_LIST", details);
			}
			catch (Exception ex)
			{
				answer.putInt("RESPONSE_CODE", RESULT_ERROR);
			}
			return answer;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
		{
			Bundle answer = new Bundle();
			if (tokenOf(sku) != null)
			{
				answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
			}
			else
			{
				Intent buyPage = new Intent(BUY_ACTION);
				buyPage.putExtra("productId", sku);
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandIn.this, 0, buyPage, PendingIntent.FLAG_IMMUTABLE));
			}
			return answer;
		}

		// type and continuationToken are ignored, so every owned item comes in one page with no
		// INAPP_DATA_SIGNATURE_LIST, unlike Google Play billing, which lists one type and signs
		// each purchase.
		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
		{
			Bundle answer = new Bundle();
			try
			{
				ArrayList<String> skus = new ArrayList<String>();
				ArrayList<String> purchases = new ArrayList<String>();
				for (Map.Entry<String, String> entry : boughtCopy().entrySet())
				{
					JSONObject purchase = new JSONObject();
					purchase.put("packageName", packageName);
					purchase.put("productId", entry.getKey());
					purchase.put("purchaseState", 0);
					purchase.put("purchaseToken", entry.getValue());
					skus.add(entry.getKey());
					purchases.add(purchase.toString());
				}
				answer.putInt("RESPONSE_CODE", RESULT_OK);
				answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
				answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
			}
			catch (Exception ex)
			{
				answer.putInt("RESPONSE_CODE", RESULT_ERROR);
			}
			return answer;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
		{
			return consume(purchaseToken) ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}
}
