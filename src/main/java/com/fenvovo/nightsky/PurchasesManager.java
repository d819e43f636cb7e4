/*
 * Wraps the Play in-app billing service, version 3, as a process-wide singleton. initializeService
 * binds the service, and the connection callback stores the binder interface that the other calls
 * use. Purchases, consumes, restores and price queries each run on a new thread, and their
 * listeners are called on that thread. A purchase started with the buy intent finishes only when
 * the activity forwards its result to onActivityResult with request code 1001, which reports to
 * the listener saved by makePurchase. A restore asked for before the service is bound is saved and
 * run once it connects.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONObject;

public class PurchasesManager
{
	public interface ConsumeListener
	{
		public void onConsumeFinished();
		public void onConsumeError();
	}
	
	public interface PurchaseListener
	{
		public void onPurchaseFinished(String purchaseID, String purchaseToken);
	}
	
	public interface PriceListener
	{
		public void onPricesReceived(TreeMap<String, String> prices);
		public void onPricesError();
	}
	
	/**
	 * Created lazily by getInstance, and used by the connection callback to replay a pending
	 * restore.
	 */
	private static PurchasesManager instance = null;
	private IInAppBillingService billingService = null;
	private Context applicationContext = null;
	/**
	 * Set on each makePurchase and read by onActivityResult, so only the latest purchase's
	 * listener is told of a result.
	 */
	private PurchaseListener activeListener = null;
	/**
	 * Holds a restore asked for before the service was bound; only the last such listener is kept.
	 */
	private PurchaseListener restoreListener = null;
	
	public static synchronized PurchasesManager getInstance()
	{
		if (instance == null)
		{
			instance = new PurchasesManager();
		}
		
		return instance;
	}
	
	public void makePurchase(final Context context, final String purchaseID, final PurchaseListener listener)
	{
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					activeListener = listener;
					
					// The response code 0 means the buy intent was granted, and 7 means the item
					// is already owned.
					Bundle buyIntentBundle = billingService.getBuyIntent(3, context.getApplicationContext().getPackageName(), purchaseID, "inapp", "");
					
					int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
					
					if (responseCode == 0)
					{
						PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
						
						((Activity)context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
					}
					else if (responseCode == 7)
					{
						// Already purchased
						
						Bundle ownedItems = billingService.getPurchases(3, applicationContext.getPackageName(), "inapp", null);
						
						if (ownedItems.getInt("RESPONSE_CODE") == 0)
						{
							ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							
							for (int i = 0; i < skus.size(); i++)
							{
								if (skus.get(i).equals(purchaseID))
								{
									// The token stays empty if no purchase data entry has a
									// matching productId or an entry fails to parse.
									String purchaseToken = "";
									
									for (int j = 0; j < purchaseDataList.size(); j++)
									{
										try {
											JSONObject jObject = new JSONObject(purchaseDataList.get(j));
											
											if (jObject.getString("productId").equals(purchaseID))
											{
												purchaseToken = jObject.getString("purchaseToken");
												
												break;
											}
										}
										catch (Exception e)
										{
											Log.e("PurchasesManager", "Unable to get purchase token: " + e.getMessage());
										}
									}
									
									if (listener != null)
									{
										listener.onPurchaseFinished(purchaseID, purchaseToken);
									}
									
									break;
								}
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	public void consumePurchase(final String purchaseToken, final ConsumeListener listener)
	{
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any code other than 0 is reported as a consume error; exceptions are only
					// printed, so the listener then hears nothing.
					int response = billingService.consumePurchase(3, applicationContext.getPackageName(), purchaseToken);
					
					if (listener != null)
					{
						if (response == 0)
						{
							listener.onConsumeFinished();
						}
						else
						{
							listener.onConsumeError();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	public void restorePurchases(final PurchaseListener listener)
	{
		if (billingService == null)
		{
			restoreListener = listener;
			
			return;
		}
		
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Each owned item is reported separately with an empty token, so a listener
					// that needs a token must fetch it elsewhere.
					Bundle ownedItems = billingService.getPurchases(3, applicationContext.getPackageName(), "inapp", null);
		
					int response = ownedItems.getInt("RESPONSE_CODE");
					
					if (response == 0)
					{
						ArrayList<String> skus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						
						if (listener != null)
						{
							for (int i = 0; i < skus.size(); i++)
							{
								listener.onPurchaseFinished(skus.get(i), "");
							}
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}
	
	public void pullPrices(final String[] prices, final PriceListener listener)
	{
		(new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<String> skuList = new ArrayList<String>();
					
					Collections.addAll(skuList, prices);
					
					Bundle querySkus = new Bundle();
					
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					
					Bundle querySkuDetails = billingService.getSkuDetails(3, applicationContext.getPackageName(), "inapp", querySkus);
					
					int responseCode = querySkuDetails.getInt("RESPONSE_CODE");
					
					if (responseCode == 0)
					{
						ArrayList<String> responseList = querySkuDetails.getStringArrayList("DETAILS_LIST");
						
						// Slots start as null, so a requested ID that the service does not return
						// maps to null in the result.
						String[] pulledPrices = new String[prices.length];
						
						for (int i = 0; i < pulledPrices.length; i++)
						{
							pulledPrices[i] = null;
						}
						
						for (String thisResponse : responseList)
						{
							JSONObject jObject = new JSONObject(thisResponse);
							
							String sku = jObject.optString("productId");
							String price = jObject.optString("price");
							
							// Each returned product is matched by productId to its requested
							// position, for example ["a", "b"] with only "b" returned gives
							// {a=null, b=price}.
							for (int i = 0; i < prices.length; i++)
							{
								if (prices[i].equals(sku))
								{
									pulledPrices[i] = price;
									
									break;
								}
							}
						}
						
						// The map is a TreeMap, so its entries are ordered by product ID rather
						// than by request order.
						TreeMap<String, String> ret = new TreeMap<String, String>();
						
						for (int i = 0; i < prices.length; i++)
						{
							ret.put(prices[i], pulledPrices[i]);
						}
						
						if (listener != null)
						{
							listener.onPricesReceived(ret);
						}
					}
					else
					{
						if (listener != null)
						{
							listener.onPricesError();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		})).start();
	}

	public void initializeService(Context context)
	{
		// The application context is kept for later service calls, while the given context owns
		// the binding and must be the one passed to releaseService.
		applicationContext = context.getApplicationContext();
		
	    Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
	    
	    serviceIntent.setPackage("com.android.vending");
	    
	    context.bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	public void releaseService(Context context)
	{
		context.unbindService(billingServiceConnection);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		try {
			if (requestCode == 1001)
			{
				if (resultCode == Activity.RESULT_OK)
				{
					if (activeListener != null)
					{
						// Only a successful result with request code 1001 is handled, and only
						// when a purchase listener is set; a missing token is logged and reported
						// as an empty string.
						JSONObject jObject = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
						String purchaseToken = "";
						
						try {
							purchaseToken = jObject.getString("purchaseToken");
						}
						catch (Exception e)
						{
							Log.e("PurchasesManager", "Unable to get purchase token: " + e.getMessage());
						}
						
						activeListener.onPurchaseFinished(jObject.getString("productId"), purchaseToken);
					}
				}
			}
		}
		catch (Exception e)
		{
		    e.printStackTrace();
		}
	}
	
	private ServiceConnection billingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			billingService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Once bound, any saved restore is run, and the saved listener is cleared so it runs
			// only once.
			billingService = IInAppBillingService.Stub.asInterface(service);
			
			if (restoreListener != null)
			{
				instance.restorePurchases(restoreListener);
				
				restoreListener = null;
			}
		}
	};
}
