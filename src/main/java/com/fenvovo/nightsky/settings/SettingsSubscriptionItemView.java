/*
 * Shows one purchasable subscription plan and runs its purchase. setData supplies the display data
 * and the purchase parameters together, and the buy button reads the stored product id and
 * duration only when tapped. A tap starts a purchase, then consumes the returned order token, and
 * the subscription is extended by the stored duration only after a successful consume. A failed
 * consume shows an alert on the UI thread unless the activity is finishing.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvovo.nightsky.PurchasesManager;
import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.SubscriptionsManager;

public class SettingsSubscriptionItemView extends FrameLayout {
    /**
     * Product id handed to the purchase manager; it stays empty until setData runs.
     */
    private String productID = "";
    /**
     * Extension granted after a consumed purchase, passed unchanged to
     * SubscriptionsManager.extend.
     */
    private long extendDuration = 0;

    public SettingsSubscriptionItemView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsSubscriptionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    public SettingsSubscriptionItemView(Context context, String purchaseID, Bitmap cover, String name,
                                        String description, String duration, String price, long extendDuration) {
        super(context);
        // Inflates before setData, because setData looks up the inflated views.
        initComponent(context);
        setData(purchaseID, cover, name, description, duration, price, extendDuration);
    }

    private void initComponent(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.subscriptions_item, null, false), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        findViewById(R.id.subscriptions_buy_button).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // Both fields are read at tap time, so a later setData changes what this button
                // buys.
                PurchasesManager.getInstance().makePurchase(getContext(), productID, new PurchasesManager.PurchaseListener() {
                    @Override public void onPurchaseFinished(String productID, String orderToken) {
                        // Consumes the purchase by its order token; the subscription is extended
                        // only in the success callback below.
                        PurchasesManager.getInstance().consumePurchase(orderToken, new PurchasesManager.ConsumeListener() {
                            @Override public void onConsumeFinished() {
                                SubscriptionsManager.getInstance().extend(extendDuration);
                            }

                            @Override public void onConsumeError() {
                                // No dialog is shown once the hosting activity is finishing;
                                // otherwise the dialog is built and shown on the UI thread.
                                if (!((Activity)getContext()).isFinishing())
                                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            new AlertDialog.Builder(getContext()).setTitle(R.string.app_name).setMessage(R.string.purchase_failed)
                                                    .setNeutralButton("Ok", null).create().show();
                                        }
                                    });
                            }
                        });
                    }
                });
            }
        });
    }

    public void setData(String purchaseID, Bitmap cover, String name, String description, String duration,
                        String price, long extendDuration) {
        this.productID = purchaseID;
        this.extendDuration = extendDuration;
        ((ImageView)findViewById(R.id.subscriptions_cover)).setImageBitmap(cover);
        ((TextView)findViewById(R.id.subscriptions_name)).setText(name);
        ((TextView)findViewById(R.id.subscriptions_description)).setText(description);
        ((TextView)findViewById(R.id.subscriptions_length)).setText(duration);
        setPrice(price);
    }

    public void setPrice(String price) {
        Button buyButton = (Button)findViewById(R.id.subscriptions_buy_button);
        // The buy_now string is a format pattern that receives the price, so setPrice can relabel
        // the button when live prices arrive.
        buyButton.setText(String.format(getResources().getString(R.string.subscriptions_buy_now), price));
    }
}
