/*
 * Shows one name and value row of an object's characteristics by inflating a layout into this
 * frame and filling that layout's title and value text views.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ObjectCharacteristicView extends FrameLayout {
	public ObjectCharacteristicView(Context context)
	{
		super(context);
		
		initComponent(context);
	}
	
	public ObjectCharacteristicView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		initComponent(context);
	}
	
	public ObjectCharacteristicView(Context context, String name, String value)
	{
		super(context);
		
		initComponent(context);
		
		// The layout is inflated just above because setData looks up its text views among the
		// inflated children.
		setData(name, value);
	}
	
	public void setData(String name, String value)
	{
		((TextView)findViewById(R.id.item_title)).setText(name);
		((TextView)findViewById(R.id.item_value)).setText(value);
	}
	
	private void initComponent(Context context)
	{
		addView(LayoutInflater.from(context).inflate(R.layout.object_characteristic_view, null, false));
	}
}
