/*
 * Shows a searchable, filterable list of info-pack items and opens the details of the one chosen.
 * The six searchFilters flags and the query text are passed to InfoPackManager.filterItems to
 * decide the list. Every query change or filter toggle rebuilds the adapter, and a click re-runs
 * the same filter to find the clicked item. On tablet layouts the details replace the content
 * holder beside the list; elsewhere they are laid over the base layout as activePage, which Back
 * removes before it leaves. An initial_object extra picks which item opens at start.
 */
package com.fenvovo.nightsky;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

public class SearchActivity extends Activity
{
    /**
     * Indexed as in the filter dialog: 0 constellations, 1 stars, 2 planets, 3 satellites, 4
     * comets, 5 deep space.
     */
    private boolean[] searchFilters = {true, true, true, true, true, true};
    private String searchQuery = "";
    /**
     * Phone-layout overlay that onBackPressed removes; null when nothing is overlaid.
     */
    private ObjectInfoViewWrapper activePage = null;
    private int selectedItem = 0;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utilities.hideStatusBar(SearchActivity.this);

        setContentView(R.layout.search_activity);

        // Categories a variant does not offer are switched off before the first list is built:
        // Lite loses satellites and deep space, and the variant that is neither Lite nor Pro loses
        // deep space.
        if(VersionManager.isLite(SearchActivity.this))
        {
            searchFilters[3] = false;
            searchFilters[5] = false;
        }
        else if(!VersionManager.isPro(SearchActivity.this))
        {
            searchFilters[5] = false;
        }

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        List<TextView> editFields = Utilities.findChildrenByClass((ViewGroup)findViewById(R.id.search_field), TextView.class);

        for(TextView field : editFields)
        {
            field.setTextColor(Color.WHITE);
        }

        findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);

                String[] items = new String[]{getString(R.string.search_constellations), getString(R.string.search_stars), getString(R.string.search_planets), getString(R.string.search_satellites), getString(R.string.search_comets), getString(R.string.search_deepspace)};
                boolean[] values = new boolean[]{searchFilters[0], searchFilters[1], searchFilters[2], searchFilters[3], searchFilters[4], searchFilters[5]};

                // The dialog lists only the categories the variant offers, so its rows and checked
                // values are cut down to match.
                if(VersionManager.isLite(SearchActivity.this))
                {
                    items = new String[]{getString(R.string.search_constellations), getString(R.string.search_stars), getString(R.string.search_planets), getString(R.string.search_comets)};
                    values = new boolean[]{searchFilters[0], searchFilters[1], searchFilters[2], searchFilters[4]};
                }
                else if(!VersionManager.isPro(SearchActivity.this))
                {
                    items = new String[]{getString(R.string.search_constellations), getString(R.string.search_stars), getString(R.string.search_planets), getString(R.string.search_satellites), getString(R.string.search_comets)};
                    values = new boolean[]{searchFilters[0], searchFilters[1], searchFilters[2], searchFilters[3], searchFilters[4]};
                }

                builder.setTitle(getString(R.string.search_in)).setMultiChoiceItems(items, values, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked)
                    {
                        // Maps a dialog row back to a searchFilters index. Lite hides satellites,
                        // so rows 3 and up sit one index lower: row 3 (comets) becomes index 4.
                        // The non-Pro list only drops the last entry, so its rows already line up.
                        if(VersionManager.isLite(SearchActivity.this) && which >= 3)
                        {
                            which++;
                        }

                        // Each toggle rebuilds the list at once.
                        searchFilters[which] = isChecked;
                        filterItems();
                    }
                }).setCancelable(true);

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(true);
                alert.show();
            }
        });

        // Fills the list before any typing, using an empty query and the variant's default
        // filters.
        filterItems();

        ((SearchView)findViewById(R.id.search_field)).setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return(false);
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                searchQuery = newText;
                filterItems();
                return(false);
            }
        });

        ((ListView)findViewById(R.id.items_list)).setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // The list is filtered again with the same query and filters, so the position maps
                // to the item shown, provided filterItems returns a stable order.
                selectedItem = position;
                InfoPackManager.InfoPackItem[] items = InfoPackManager.getInstance().filterItems(searchQuery, searchFilters[0], searchFilters[1], searchFilters[2], searchFilters[3], searchFilters[4], searchFilters[5]);
                // Item file names come from the display name, lowercased with spaces and slashes
                // turned into underscores, so "Andromeda Galaxy" loads
                // info_pack/andromeda_galaxy.xml.
                String itemPath = items[position].getName().toLowerCase().replace(" ", "_").replace("/", "_");
                itemPath = "info_pack/" + itemPath + ".xml";

                // Tablets swap the content of the side pane; phones stack a full-screen wrapper
                // and remember it so Back can close it.
                if(Utilities.isTabletLayout(SearchActivity.this))
                {
                    ((FrameLayout) findViewById(R.id.content_holder)).removeAllViews();
                    ((FrameLayout) findViewById(R.id.content_holder)).addView(new ObjectInfoView(SearchActivity.this, items[position].getName(), itemPath), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
                else
                {
                    activePage = new ObjectInfoViewWrapper(SearchActivity.this, items[position].getName(), itemPath);
                    ((FrameLayout) findViewById(R.id.base_layout)).addView(activePage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            }
        });

        if(getIntent().getStringExtra("initial_object") != null)
        {
            // The requested object is matched case-insensitively against the unfiltered list; if
            // nothing matches, the first item opens.
            InfoPackManager.InfoPackItem[] items = InfoPackManager.getInstance().filterItems("", true, true, true, true, true, true);
            selectedItem = 0;

            for(int i = 0; i < items.length; i++)
            {
                InfoPackManager.InfoPackItem item = items[i];

                if(item.getName().equalsIgnoreCase(getIntent().getStringExtra("initial_object")))
                {
                    selectedItem = i;
                    break;
                }
            }

            if(selectedItem < 0 || selectedItem >= items.length)
            {
                selectedItem = 0;
            }

            String itemPath = items[selectedItem].getName().toLowerCase().replace(" ", "_").replace("/", "_");
            itemPath = "info_pack/" + itemPath + ".xml";

            if(Utilities.isTabletLayout(SearchActivity.this))
            {
                ((FrameLayout) findViewById(R.id.content_holder)).addView(new ObjectInfoView(SearchActivity.this, items[selectedItem].getName(), itemPath), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            else
            {
                activePage = new ObjectInfoViewWrapper(SearchActivity.this, items[selectedItem].getName(), itemPath);
                ((FrameLayout) findViewById(R.id.base_layout)).addView(activePage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // activePage is cleared once this start-up page is added, so onBackPressed does
                // not remove the page and Back goes straight to the default handling.
                activePage = null;
            }
        }
        else if(Utilities.isTabletLayout(SearchActivity.this))
        {
            // Tablets with no requested object open the first item of the unfiltered list, since
            // selectedItem is still 0 here.
            InfoPackManager.InfoPackItem[] items = InfoPackManager.getInstance().filterItems("", true, true, true, true, true, true);
            String itemPath = items[selectedItem].getName().toLowerCase().replace(" ", "_").replace("/", "_");
            itemPath = "info_pack/" + itemPath + ".xml";
            ((FrameLayout) findViewById(R.id.content_holder)).addView(new ObjectInfoView(SearchActivity.this, items[selectedItem].getName(), itemPath), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Asks InfoPackManager for the items matching the current query and flags, and installs a new
     * adapter each time.
     */
    private void filterItems()
    {
        InfoPackManager.InfoPackItem[] items = InfoPackManager.getInstance().filterItems(searchQuery, searchFilters[0], searchFilters[1], searchFilters[2], searchFilters[3], searchFilters[4], searchFilters[5]);
        SearchListAdapter adapter = new SearchListAdapter(SearchActivity.this, items);
        ((ListView)findViewById(R.id.items_list)).setAdapter(adapter);
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an overlaid detail page and only falls through to the default
        // behaviour when none is open.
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

    protected class SearchListAdapter extends ArrayAdapter
    {
        /**
         * The adapter keeps its own reference to the array so getView can read icon paths, names
         * and descriptions directly.
         */
        private InfoPackManager.InfoPackItem[] items = null;

        public SearchListAdapter(Context context, InfoPackManager.InfoPackItem[] items)
        {
            super(context, R.layout.search_item_view, items);
            this.items = items;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Recycled rows are reused; only a new row is inflated.
            if(convertView == null)
            {
                convertView = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.search_item_view, null);
            }

            Bitmap bitmap = null;

            try
            {
                // The icon is decoded from assets on every getView call.
                InputStream ims = getContext().getAssets().open(items[position].getIconPath());
                bitmap = BitmapFactory.decodeStream(ims);
                ims.close();
            }
            catch(Exception ex)
            {
                // When an icon cannot be loaded the error is logged and the row gets a null
                // bitmap, which also clears any icon left in a recycled row.
                Log.e("SearchActivity", "Unable to open image from file: " + ex.getMessage());
            }

            ((ImageView)convertView.findViewById(R.id.item_icon)).setImageBitmap(bitmap);
            ((TextView)convertView.findViewById(R.id.item_title)).setText(items[position].getName());
            ((TextView)convertView.findViewById(R.id.item_description)).setText(items[position].getDescription());

            return(convertView);
        }
    }
}
