/*
 * List item view that inflates the upgrade_view_item layout into itself, filling its whole size.
 * The icon-and-text constructor then sets the icon image and text from resource ids.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class UpgradeItemView  extends FrameLayout
{
	public UpgradeItemView (Context context)
	{
		super(context);
		
		initComponent(context);
	}
	
	public UpgradeItemView (Context context, int iconID, int textID)
	{
		super(context);
		
		// Must come before the findViewById calls, which only find views once the layout has been
		// added.
		initComponent(context);
		
		((ImageView)findViewById(R.id.upgrade_item_icon)).setImageResource(iconID);
		((TextView)findViewById(R.id.upgrade_item_text)).setText(textID);
	}
	
	public UpgradeItemView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initComponent(context);
	}
	
	private void initComponent(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated with no parent, so the layout's own root size attributes are not used. The view
		// is added below with MATCH_PARENT in both directions.
		View layout = inflater.inflate(R.layout.upgrade_view_item, null, false);

		addView(layout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}
}
