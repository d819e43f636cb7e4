// Replacement for the DragNDropListView library's adapter interface, written for this project:
// a list adapter that names its rows' drag handle view and hears when a row is picked up and
// dropped, so it can reorder its data.
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter
{
	public void onItemDrag(DragNDropListView parent, View view, int position, long id);

	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);

	/**
	 * Id of the view inside each row that starts a drag when pressed.
	 */
	public int getDragHandler();
}
