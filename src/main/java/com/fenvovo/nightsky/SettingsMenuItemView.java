/*
 * A single settings menu row: it inflates an icon-and-title layout into itself, tints the icon
 * with the app's base colour, and swaps its background to show whether it is the current item.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SettingsMenuItemView extends LinearLayout
{
    public SettingsMenuItemView(Context context)
    {
        super(context);
        initComponent(context);
    }

    public SettingsMenuItemView(Context context, int iconID, String title)
    {
        super(context);
        // initComponent must run before setItemData, because setItemData looks up views that only
        // exist once the layout has been inflated.
        initComponent(context);
        setItemData(iconID, title);
    }

    public SettingsMenuItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initComponent(context);
    }

    private void initComponent(Context context)
    {
        // The row layout is inflated without a parent and added as a child of this view. The icon
        // tint is set once here with SRC_IN, so any image set later is drawn in the base colour
        // wherever its own pixels are opaque.
        addView(LayoutInflater.from(context).inflate(R.layout.settings_menu_item, null, false));
        ((ImageView)findViewById(R.id.item_icon)).setColorFilter(context.getResources().getColor(R.color.app_base), PorterDuff.Mode.SRC_IN);
    }

    public void setItemData(int iconID, String title)
    {
        ((ImageView)findViewById(R.id.item_icon)).setImageResource(iconID);
        ((TextView)findViewById(R.id.item_title)).setText(title);
    }

    /**
     * Only the background drawable changes; the icon and title stay the same for both states.
     */
    public void setCurrent(boolean current)
    {
        if(current)
        {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_menu_item_selected));
        }
        else
        {
            setBackgroundDrawable(getResources().getDrawable(R.drawable.settings_menu_item_normal));
        }
    }
}
