/*
 * List adapter for the music track settings list, which can be reordered by drag and drop. A list
 * position is the track's stored order value, and it is mapped back to the index in SoundManager's
 * track array. The views are built once, one per track, in array order. A drop shifts the order
 * values of the tracks between the two positions by one and gives the dragged track the target
 * slot. The new order is then saved through SoundManager.
 */
package com.fenvovo.nightsky;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fenvovo.nightsky.settings.SettingsMusicTrackView;
import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.ArrayList;

public class TracksListAdapter extends ArrayAdapter implements DragNDropAdapter
{
	/**
	 * Indexed by the track's array index, not by list position, so getView must map the position
	 * first.
	 */
	SettingsMusicTrackView[] trackViews = null;

	private class ReorderPair
	{
		private SoundManager.Track track = null;
		private int order = 0;

		public ReorderPair(SoundManager.Track track, int order)
		{
			this.track = track;
			this.order = order;
		}

		public SoundManager.Track getTrack()
		{
			return track;
		}

		public int getOrder()
		{
			return order;
		}

		public void apply()
		{
			track.setOrder(order);
		}
	};

	public TracksListAdapter(Context context)
	{
		super(context, R.layout.search_item_view, SoundManager.getInstance().getTracksList());

		SoundManager.Track[] tracks = SoundManager.getInstance().getTracksList();

		trackViews = new SettingsMusicTrackView[tracks.length];
		for (int i = 0; i < trackViews.length; i++)
		{
			trackViews[i] = new SettingsMusicTrackView(context, tracks[i]);
		}
	}

	/**
	 * Assumes the order values are exactly 0 to n − 1 with no gaps or duplicates. If no track has
	 * the order, the -1 returned makes callers fail with an index error.
	 */
	private int mapIndex(int viewIndex)
	{
		SoundManager.Track[] tracks = SoundManager.getInstance().getTracksList();

		for (int i = 0; i < tracks.length; i++)	// Perform a linear search to find the corresponding track
		{
			if (tracks[i].getOrder() == viewIndex)
			{
				return i;
			}
		}

		return -1;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return super.getDropDownView(mapIndex(position), convertView, parent);
	}

	public Object getItem(int position)
	{
		return super.getItem(mapIndex(position));
	}

	public int getItemViewType(int position)
	{
		return super.getItemViewType(mapIndex(position));
	}

	public long getItemId(int position)
	{
		return super.getItemId(mapIndex(position));
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return trackViews[mapIndex(position)];
	}

	public boolean isEnabled(int position)
	{
		return super.isEnabled(mapIndex(position));
	}

	public void onItemDrag(DragNDropListView parent, View view, int position, long id)
	{

	}

	/**
	 * Every new order is read before any is applied, because each apply changes what mapIndex
	 * returns. Example: a drag from 1 to 3 gives the tracks at 2 and 3 orders 1 and 2, and the
	 * dragged track gets 3. Dropping in place just reassigns the dragged track its own order.
	 */
	public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id)
	{
		SoundManager.Track[] tracks = SoundManager.getInstance().getTracksList();

		ArrayList<ReorderPair> reorderData = new ArrayList<ReorderPair>();

		// Read before any change is applied: the target position's current order becomes the
		// dragged track's new order.
		int insertPosition = tracks[mapIndex(endPosition)].getOrder();

		if (startPosition < endPosition)
		{
			for (int i = startPosition + 1; i <= endPosition; i++)
			{
				reorderData.add(new ReorderPair(tracks[mapIndex(i)], tracks[mapIndex(i - 1)].getOrder()));
			}
		}
		else if (endPosition < startPosition)
		{
			// Moving up the list: each track from endPosition to startPosition − 1 takes the order
			// of the next one down.
			for (int i = endPosition; i < startPosition; i++)
			{
				reorderData.add(new ReorderPair(tracks[mapIndex(i)], tracks[mapIndex(i + 1)].getOrder()));
			}
		}

		reorderData.add(new ReorderPair(tracks[mapIndex(startPosition)], insertPosition));

		for (ReorderPair pair : reorderData)
		{
			pair.apply();
		}

		SoundManager.getInstance().saveTracks();
	}

	/**
	 * Id of the view in each row that starts a drag.
	 */
	public int getDragHandler()
	{
		return R.id.track_reorder;
	}
}
