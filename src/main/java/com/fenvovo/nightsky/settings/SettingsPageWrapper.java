/*
 * Frames a settings page with a title bar and a back button. Only the constructor that takes a
 * page fills the frame in: it places the page in the content holder, copies the page's title into
 * the header, and routes the back button to the hosting activity.
 */
package com.fenvovo.nightsky.settings;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvovo.nightsky.R;

public class SettingsPageWrapper extends FrameLayout {
    public SettingsPageWrapper(Context context) {
        super(context);
        initComponent(context);
    }

    /**
     * The context must be an Activity, since the back button casts it to one; any other context
     * makes a tap on back throw a ClassCastException.
     */
    public SettingsPageWrapper(Context context, SettingsPageView content) {
        super(context);
        initComponent(context);

        // Swallow touches so they don't fall through to the views underneath the page
        findViewById(R.id.content_holder).setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        ((FrameLayout)findViewById(R.id.content_holder)).addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ((TextView)findViewById(R.id.page_title)).setText(content.getPageTitle());
        findViewById(R.id.back_button).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                ((Activity)getContext()).onBackPressed();
            }
        });
    }

    public SettingsPageWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    private void initComponent(Context context) {
        // Inflates the frame layout on every constructor path; the holder, title and back button
        // looked up later all come from it.
        addView(LayoutInflater.from(context).inflate(R.layout.settings_page_wrapper_view, null, false));
    }
}
