/*
 * Settings page that shows tracks in a drag-and-drop list. The list is filled by a
 * TracksListAdapter built from the page's context, with dragging switched on.
 */
package com.fenvovo.nightsky.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import com.fenvovo.nightsky.R;
import com.fenvovo.nightsky.TracksListAdapter;
import com.terlici.dragndroplist.DragNDropListView;

public class SettingsTracksView extends SettingsPageView {
    public SettingsTracksView(Context context) {
        super(context);
        initComponent(context);
    }

    public SettingsTracksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initComponent(context);
    }

    @Override public String getPageTitle() {
        return getResources().getString(R.string.settings_tracks_title);
    }

    private void initComponent(Context context) {
        // Inflates the layout first, so the tracks_list lookup below can find the list.
        addView(LayoutInflater.from(context).inflate(R.layout.settings_tracks_view, null, false));

        DragNDropListView listView = (DragNDropListView)findViewById(R.id.tracks_list);
        listView.setDragNDropAdapter(new TracksListAdapter(context));
        listView.setDraggingEnabled(true);
        // Both callbacks have empty bodies, so a drag or a drop starts no extra work in this
        // class.
        listView.setOnItemDragNDropListener(new DragNDropListView.OnItemDragNDropListener() {
            @Override public void onItemDrag(DragNDropListView parent, View view, int position, long id) {

            }

            @Override public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {

            }
        });
    }
}
