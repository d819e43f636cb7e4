/*
 * A settings row holding a title and an on/off switch, with one listener that hears every change
 * of the switch. The title comes from the title XML attribute, and only when the view is built
 * from XML.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.fenvovo.nightsky.R;

public class SettingsSwitcherItemView extends FrameLayout {
    public interface SettingsSwitcherListener {
        void onSwitcherChanged(SettingsSwitcherItemView switcher, boolean value);
    }

    /**
     * Null until setSwitcherChangeListener runs, so changes made before then are not reported.
     */
    private SettingsSwitcherListener listener = null;

    public SettingsSwitcherItemView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsSwitcherItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);

        // If the title attribute is absent the title is set to null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingsSwitcherItem);
        ((TextView)findViewById(R.id.item_title)).setText(a.getString(R.styleable.SettingsSwitcherItem_title));
        a.recycle();
    }

    private void initComponent(Context context) {
        addView(LayoutInflater.from(context).inflate(R.layout.settings_switcher_item, null, false), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((Switch)findViewById(R.id.item_switcher)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Passes isChecked through unchanged and also fires for changes made from code, so
                // calling setChecked with a different value reaches the listener.
                if (listener != null)
                    listener.onSwitcherChanged(SettingsSwitcherItemView.this, isChecked);
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null stops reporting.
     */
    public void setSwitcherChangeListener(SettingsSwitcherListener value) {
        listener = value;
    }

    public boolean isChecked() {
        return ((Switch)findViewById(R.id.item_switcher)).isChecked();
    }

    /**
     * Setting the value the switch already has does not reach the listener, since the switch
     * reports only real changes.
     */
    public void setChecked(boolean value) {
        ((Switch)findViewById(R.id.item_switcher)).setChecked(value);
    }
}
