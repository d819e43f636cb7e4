/*
 * Presents the settings menu and the page for the selected entry. activeItem records which menu
 * entry is chosen and survives recreation through the saved instance state. The menu highlight is
 * restored before the listener is attached, so restoring it cannot open a page by itself. A menu
 * change builds a new page with getPageForItem and places it in the side content holder on tablet
 * layouts, or stacks it over the base layout as activePage elsewhere, where Back removes it before
 * the activity closes. Activity results are passed to PurchasesManager before the default
 * handling.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvovo.nightsky.settings.SettingsEffectsView;
import com.fenvovo.nightsky.settings.SettingsLicensingView;
import com.fenvovo.nightsky.settings.SettingsMainView;
import com.fenvovo.nightsky.settings.SettingsNotificationsView;
import com.fenvovo.nightsky.settings.SettingsPageView;
import com.fenvovo.nightsky.settings.SettingsPageWrapper;
import com.fenvovo.nightsky.settings.SettingsSubscriptionsView;
import com.fenvovo.nightsky.settings.SettingsTracksView;
import com.fenvovo.nightsky.settings.SettingsTutorialView;
import com.fenvovo.nightsky.settings.SettingsUserGuideView;
import com.fenvovo.nightsky.settings.SettingsWebView;

public class SettingsActivity extends Activity
{
    /**
     * Phone-layout overlay holding the open page; null when only the menu is showing.
     */
    private SettingsPageWrapper activePage = null;
    private int activeItem = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Restores the chosen entry after the activity is recreated, so the same menu item is
        // highlighted again.
        if(savedInstanceState != null)
        {
            activeItem = savedInstanceState.getInt("activeItem", 0);
        }

        Utilities.hideStatusBar(SettingsActivity.this);

        setContentView(R.layout.settings_activity);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        ((SettingsMenuView)findViewById(R.id.menu_items)).selectItem(activeItem);

        ((SettingsMenuView)findViewById(R.id.menu_items)).setMenuListener(new SettingsMenuView.SettingsMenuListener()
        {
            @Override
            public void onItemChanged(int id)
            {
                // A new page object is built on every selection, so each visit starts from a fresh
                // view.
                SettingsPageView categoryView = getPageForItem(id);
                // activeItem is updated even when the id has no page, so the saved state still
                // reflects the last tap.
                activeItem = id;

                // Ids without a page leave phones untouched and empty the content pane on tablets.
                if(categoryView != null)
                {
                    // Tablets replace the pane's previous page; phones wrap the page and remember
                    // the wrapper for Back.
                    if(Utilities.isTabletLayout(SettingsActivity.this))
                    {
                        ((FrameLayout)findViewById(R.id.content_holder)).removeAllViews();
                        ((FrameLayout)findViewById(R.id.content_holder)).addView(categoryView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                    else
                    {
                        activePage = new SettingsPageWrapper(SettingsActivity.this, categoryView);
                        ((FrameLayout)findViewById(R.id.base_layout)).addView(activePage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                }
                else if(Utilities.isTabletLayout(SettingsActivity.this))
                {
                    ((FrameLayout) findViewById(R.id.content_holder)).removeAllViews();
                }
            }
        });

        // Tablets show the page for the current entry at start, including one restored from saved
        // state; phones show only the menu until an entry is tapped.
        if(Utilities.isTabletLayout(SettingsActivity.this))
        {
            ((FrameLayout) findViewById(R.id.content_holder)).addView(getPageForItem(activeItem), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Maps a menu id to a newly built page. The link entries all reuse SettingsWebView with a
     * title and an address taken from string resources, and an id that matches no constant yields
     * null.
     */
    private SettingsPageView getPageForItem(int id)
    {
        SettingsPageView categoryView = null;

        if(id == SettingsMenuView.MAIN_ITEM)
        {
            //Main settings
            categoryView = new SettingsMainView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.NOTIFICATIONS_ITEM)
        {
            //Notification settings
            categoryView = new SettingsNotificationsView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.EFFECTS_ITEM)
        {
            //Effects settings
            categoryView = new SettingsEffectsView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.FENVOVO_FACEBOOK_ITEM)
        {
            //Developer Facebook
            categoryView = new SettingsWebView(SettingsActivity.this, getResources().getString(R.string.settings_icandi_facebook_title), getResources().getString(R.string.fenvovo_facebook_url));
        }
        else if(id == SettingsMenuView.TWITTER_ITEM)
        {
            //Developer Twitter
            categoryView = new SettingsWebView(SettingsActivity.this, getResources().getString(R.string.settings_twitter_title), getResources().getString(R.string.fenvovo_twitter_url));
        }
        else if(id == SettingsMenuView.INSTAGRAM_ITEM)
        {
            //Developer Instagram
            categoryView = new SettingsWebView(SettingsActivity.this, getResources().getString(R.string.settings_instagram_title), getResources().getString(R.string.fenvovo_instagram_url));
        }
        else if(id == SettingsMenuView.WEBSITE_ITEM)
        {
            //Developer website
            categoryView = new SettingsWebView(SettingsActivity.this, getResources().getString(R.string.settings_site_title), getResources().getString(R.string.fenvovo_website_url));
        }
        else if(id == SettingsMenuView.NIGHTSKY_FACEBOOK_ITEM)
        {
            //Night Sky Facebook
            categoryView = new SettingsWebView(SettingsActivity.this, getResources().getString(R.string.settings_ns_facebook_title), getResources().getString(R.string.nightsky_facebook_url));
        }
        else if(id == SettingsMenuView.LICENCING_ITEM)
        {
            //Licensing
            categoryView = new SettingsLicensingView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.USER_GUIDE_ITEM)
        {
            //User guide
            categoryView = new SettingsUserGuideView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.TRACKS_ITEM)
        {
            //Available tracks
            categoryView = new SettingsTracksView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.TUTORIAL_ITEM)
        {
            //Tutorial launcher
            categoryView = new SettingsTutorialView(SettingsActivity.this);
        }
        else if(id == SettingsMenuView.SUBSCRIPTIONS_ITEM)
        {
            //Subscription management
            categoryView = new SettingsSubscriptionsView(SettingsActivity.this);
        }

        return(categoryView);
    }

    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt("activeItem", activeItem);
    }

    @Override
    public void onBackPressed()
    {
        // Back closes an open phone page first and only leaves the activity when none is open.
        if(activePage == null)
        {
            super.onBackPressed();
        }
        else
        {
            ((FrameLayout) findViewById(R.id.base_layout)).removeView(activePage);
            activePage = null;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // PurchasesManager sees each result before the default handling does.
        PurchasesManager.getInstance().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
