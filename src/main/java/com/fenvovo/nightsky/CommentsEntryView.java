/*
 * Builds one comment row by inflating the comments_entry_view layout into this FrameLayout; the
 * constructor that takes a CommentEntry then fills the user, date and text labels from it. Each
 * constructor calls initComponent right after super, so the labels exist before findViewById looks
 * them up.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CommentsEntryView extends FrameLayout {

    public CommentsEntryView(Context context) {
        super(context);
        // invoke initializer
        initComponent(context);
    }
    /**
     * entry must be non-null, since its getters are called directly.
     */
    public CommentsEntryView(Context context, CommentEntry entry) {
        super(context);
        // invoke initializer
        initComponent(context);
        // setup new values
        ((TextView)findViewById(R.id.comment_entry_user)).setText(entry.getUserName());
        ((TextView)findViewById(R.id.comment_entry_date)).setText(entry.getDate());
        ((TextView)findViewById(R.id.comment_entry_text)).setText(entry.getText());
    }
    public CommentsEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // invoke initializer
        initComponent(context);
    }

    // initialize ui component
    private void initComponent(Context context) {
        LayoutInflater mainInflator = LayoutInflater.from(context);
        // With no parent given, the layout root's own layout_ attributes are not applied; addView
        // then gives it default parameters.
        View view = mainInflator.inflate(R.layout.comments_entry_view, null, false);
        addView(view);
    }
}
