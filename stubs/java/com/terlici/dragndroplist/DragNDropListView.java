// Replacement for the DragNDropListView library's list, written for this project: a ListView
// whose rows can be dragged by their handle view (the adapter's getDragHandler() id). A press on a
// row's handle picks the row up; lifting the finger drops it on the row under the finger (or the
// first/last row when above/below them), and the adapter's onItemDrop reorders the data. The
// adapter and the OnItemDragNDropListener hear both the pick-up and the drop. Nothing is drawn
// while dragging.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView
{
	public interface OnItemDragNDropListener
	{
		public void onItemDrag(DragNDropListView parent, View view, int position, long id);

		public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
	}

	private DragNDropAdapter dragNDropAdapter = null;
	private OnItemDragNDropListener dragNDropListener = null;
	private boolean draggingEnabled = false;
	private boolean dragging = false;
	private int startPosition = INVALID_POSITION;
	private View dragView = null;

	public DragNDropListView(Context context)
	{
		super(context);
	}

	public DragNDropListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setDragNDropAdapter(DragNDropAdapter adapter)
	{
		dragNDropAdapter = adapter;
		setAdapter(adapter);
	}

	public void setDraggingEnabled(boolean enabled)
	{
		draggingEnabled = enabled;
	}

	public void setOnItemDragNDropListener(OnItemDragNDropListener listener)
	{
		dragNDropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN && startDrag(event))
			return true;

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!dragging)
			return super.onTouchEvent(event);

		switch (event.getAction())
		{
			case MotionEvent.ACTION_UP:
				drop(event);
				break;
			case MotionEvent.ACTION_CANCEL:
				dragging = false;
				dragView = null;
				break;
		}
		return true;
	}

	/**
	 * Picks up the row under the press if the press is on that row's handle.
	 */
	private boolean startDrag(MotionEvent event)
	{
		if (!draggingEnabled || dragNDropAdapter == null)
			return false;

		int x = (int)event.getX(), y = (int)event.getY();
		int position = pointToPosition(x, y);
		if (position == INVALID_POSITION)
			return false;

		View row = getChildAt(position - getFirstVisiblePosition());
		View handle = (row == null) ? null : row.findViewById(dragNDropAdapter.getDragHandler());
		if (handle == null || handle.getVisibility() != VISIBLE)
			return false;

		Rect handleRect = new Rect();
		handle.getDrawingRect(handleRect);
		offsetDescendantRectToMyCoords(handle, handleRect);
		if (!handleRect.contains(x, y))
			return false;

		dragging = true;
		startPosition = position;
		dragView = row;

		long id = getItemIdAtPosition(position);
		dragNDropAdapter.onItemDrag(this, row, position, id);
		if (dragNDropListener != null)
			dragNDropListener.onItemDrag(this, row, position, id);
		return true;
	}

	/**
	 * Drops the picked-up row on the row under the finger: the first row whose bottom lies below
	 * the finger, or the last row when the finger is below them all.
	 */
	private void drop(MotionEvent event)
	{
		int y = (int)event.getY();
		int endPosition = getLastVisiblePosition();
		for (int i = 0; i < getChildCount(); i++)
		{
			if (y < getChildAt(i).getBottom())
			{
				endPosition = getFirstVisiblePosition() + i;
				break;
			}
		}

		View view = dragView;
		dragging = false;
		dragView = null;

		long id = getItemIdAtPosition(startPosition);
		dragNDropAdapter.onItemDrop(this, view, startPosition, endPosition, id);
		if (dragNDropListener != null)
			dragNDropListener.onItemDrop(this, view, startPosition, endPosition, id);

		// The adapter's order has changed: take the rows anew.
		invalidateViews();
	}
}
