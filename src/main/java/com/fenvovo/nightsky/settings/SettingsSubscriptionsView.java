/*
 * Builds the subscriptions page: five plan rows, a panel for the current plan, and a loading state
 * while live prices are fetched. Rows are created with fixed placeholder prices. A price request
 * to the purchase manager then replaces those prices and reveals the list when it returns. The
 * current-plan panel is drawn from the subscription's remaining days and redrawn whenever
 * SubscriptionsManager reports an update, for as long as the view is attached to a window.
 * Callbacks that touch views are posted to the activity's UI thread, so the host context must be
 * an Activity.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenvovo.nightsky.PurchasesManager;
import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.SubscriptionsManager;

import java.util.ArrayList;
import java.util.TreeMap;

public class SettingsSubscriptionsView extends SettingsPageView implements SubscriptionsManager.SubscriptionsUpdateListener {
    /**
     * Rows in insertion order; the price callback indexes this list by position in the products
     * array, so the two orders must match.
     */
    private ArrayList<SettingsSubscriptionItemView> items = new ArrayList<>();

    public SettingsSubscriptionsView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsSubscriptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    @Override public String getPageTitle() {
        return getResources().getString(R.string.settings_subscriptions_title);
    }

    private void initComponent(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.settings_subscriptions_view, null, false));

        // Each call appends one row; the last argument is the plan length in months, from 24 for
        // the first row down to 1 for the last.
        insertItems(R.string.subscriptions_diamond_product, R.drawable.subscriptions_diamond_plan, R.string.subscriptions_diamond_plan,
                R.string.subscriptions_diamond_description, R.string.subscriptions_diamond_length, "$4.99", 2 * 12);
        insertItems(R.string.subscriptions_platinum_product, R.drawable.subscriptions_platinum_plan, R.string.subscriptions_platinum_plan,
                R.string.subscriptions_platinum_description, R.string.subscriptions_platinum_length, "$3.99", 12);
        insertItems(R.string.subscriptions_gold_product, R.drawable.subscriptions_gold_plan, R.string.subscriptions_gold_plan,
                R.string.subscriptions_gold_description, R.string.subscriptions_gold_length, "$2.99", 6);
        insertItems(R.string.subscriptions_silver_product, R.drawable.subscriptions_silver_plan, R.string.subscriptions_silver_plan,
                R.string.subscriptions_silver_description, R.string.subscriptions_silver_length, "$1.99", 3);
        insertItems(R.string.subscriptions_bronze_product, R.drawable.subscriptions_bronze_plan, R.string.subscriptions_bronze_plan,
                R.string.subscriptions_bronze_description, R.string.subscriptions_bronze_length, "$0.99", 1);

        // Same order as the items inserted above
        final String[] products = new String[] {
                getResources().getString(R.string.subscriptions_diamond_product),
                getResources().getString(R.string.subscriptions_platinum_product),
                getResources().getString(R.string.subscriptions_gold_product),
                getResources().getString(R.string.subscriptions_silver_product),
                getResources().getString(R.string.subscriptions_bronze_product)
        };
        // The placeholder prices set above stay on screen if this request fails or returns nothing
        // for a product.
        PurchasesManager.getInstance().pullPrices(products, new PurchasesManager.PriceListener() {
            @Override public void onPricesReceived(final TreeMap<String, String> prices) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {
                    @Override public void run() {
                        // Walks the returned product ids and finds each one's index in products;
                        // ids missing from products are skipped, and a null price shows as $0.00.
                        for (String p: prices.keySet()) {
                            for (int i = 0; i < products.length; ++i)
                                if (products[i].equals(p)) {
                                    String price = prices.get(p);
                                    items.get(i).setPrice(price == null ? "$0.00" : price);
                                    break;
                                }
                        }
                        // The list is revealed and the loading indicator hidden only on success;
                        // the error path leaves both as they were.
                        findViewById(R.id.subscriptions_items).setVisibility(VISIBLE);
                        findViewById(R.id.subscriptions_loading).setVisibility(INVISIBLE);
                    }
                });
            }

            @Override public void onPricesError() {
                // Shows an alert unless the activity is finishing.
                if (!((Activity)getContext()).isFinishing())
                    ((Activity)getContext()).runOnUiThread(new Runnable() {
                        @Override public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                            dialog.setTitle(R.string.app_name);
                            dialog.setMessage(R.string.unable_pull_prices);
                            dialog.setNeutralButton("Ok", null);
                            dialog.create().show();
                        }
                    });
            }
        });

        updateCurrentPlan();
    }

    /**
     * Creates one plan row and appends it to both the layout and items. The month count becomes
     * milliseconds at 30 days a month: 1 month gives 2,592,000,000 ms and 24 months give
     * 62,208,000,000 ms. The 1000L and the long parameter keep this product in long arithmetic,
     * well inside its range.
     */
    private void insertItems(int productID, int cover, int name, int description, int length, String price, long expirationDuration) {
        Bitmap c = BitmapFactory.decodeResource(getResources(), cover);
        String product = getResources().getString(productID);
        String n = getResources().getString(name);
        String d = getResources().getString(description);
        String l = getResources().getString(length);
        // Months (of 30 days) to milliseconds
        SettingsSubscriptionItemView itemView = new SettingsSubscriptionItemView(getContext(), product, c, n, d, l, price,
                expirationDuration * 60 * 60 * 24 * 30 * 1000L);
        // Appending here keeps items in step with the order of the insertItems calls.
        items.add(itemView);
        ((LinearLayout)findViewById(R.id.subscriptions_items)).addView(itemView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void updateCurrentPlan() {
        if (SubscriptionsManager.getInstance().isActive()) {
            // Whole days left, truncated toward zero, so 1.9 days of remaining time counts as 1;
            // the divisor of 86,400,000 fits in an int.
            int leftDays = (int)((SubscriptionsManager.getInstance().getExpirationDate() - System.currentTimeMillis()) / (60 * 60 * 24 * 1000));
            // Bronze is the default for 30 days or fewer. Each branch below needs strictly more
            // days than its bound, so 200 days picks platinum, and exactly 360 also picks platinum
            // rather than diamond.
            int background = R.drawable.subscriptions_bronze_panel;
            int title = R.string.subscriptions_bronze_plan;
            if (leftDays > 360) {
                background = R.drawable.subscriptions_diamond_panel;
                title = R.string.subscriptions_diamond_plan;
            }
            else if (leftDays > 180) {
                background = R.drawable.subscriptions_platinum_panel;
                title = R.string.subscriptions_platinum_plan;
            }
            else if (leftDays > 90) {
                background = R.drawable.subscriptions_gold_panel;
                title = R.string.subscriptions_gold_plan;
            }
            else if (leftDays > 30) {
                background = R.drawable.subscriptions_silver_panel;
                title = R.string.subscriptions_silver_plan;
            }
            ((ImageView)findViewById(R.id.subscriptions_current_plan_background)).setImageResource(background);
            ((TextView)findViewById(R.id.current_member_type)).setText(title);
            ((TextView)findViewById(R.id.current_member_left_days)).setText(leftDays + " " + getContext().getString(R.string.days_left));
            findViewById(R.id.subscriptions_current_plan).setVisibility(VISIBLE);
        }
        else
            findViewById(R.id.subscriptions_current_plan).setVisibility(GONE);
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers only while attached to a window and unregisters on detach, so updates reach
        // the page only during that span.
        SubscriptionsManager.getInstance().registerListener(this);
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        SubscriptionsManager.getInstance().removeListener(this);
    }

    /**
     * Posted to the UI thread because updateCurrentPlan changes views.
     */
    @Override public void onSubscriptionsUpdate() {
        ((Activity)getContext()).runOnUiThread(new Runnable() {
            @Override public void run() {
                updateCurrentPlan();
            }
        });
    }
}
