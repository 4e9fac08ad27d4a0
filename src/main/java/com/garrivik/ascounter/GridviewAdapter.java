/*
 * Turns two parallel lists, round names and their thumbnails, into grid tiles; the same position
 * indexes both lists, so they must have equal length and matching order. getView fills a tile by
 * reusing the recycled row when the grid passes one, otherwise inflating gridview_row, then sets
 * image and label from that position.
 */
package com.garrivik.ascounter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Feeds the saved-rounds grid: one tile a round, its target thumbnail over its name.
 */
public class GridviewAdapter extends BaseAdapter {
	/**
	 * Used only to reach the layout inflater for new tiles.
	 */
	private Activity activity;
	/**
	 * Decides the tile count; getItem returns these labels, which tests use to find a tile's
	 * position.
	 */
	private ArrayList<String> listNames;
	/**
	 * Held by reference, so one list entry keeps the same Bitmap object until the list is changed.
	 */
	private ArrayList<Bitmap> listThumbnails;

	public GridviewAdapter(Activity activity, ArrayList<String> listNames, ArrayList<Bitmap> listThumbnails) {
		this.activity = activity;
		this.listNames = listNames;
		this.listThumbnails = listThumbnails;
	}

	@Override
	public int getCount() {
		// A thumbnails list shorter than this makes getView throw for the last positions.
		return listNames.size();
	}

	/**
	 * The tile's label, the file name without ".ascj".
	 */
	@Override
	public Object getItem(int position) {
		return listNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift when an earlier round is removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows an older round; both views are overwritten below, so nothing
		// stale stays.
		if (convertView == null) {
			// Passing false leaves attaching to the GridView, which adds the returned view itself.
			convertView = activity.getLayoutInflater().inflate(R.layout.gridview_row, parent, false);
		}
		((ImageView) convertView.findViewById(R.id.imGV)).setImageBitmap(listThumbnails.get(position));
		((TextView) convertView.findViewById(R.id.txtGV)).setText(listNames.get(position));
		return convertView;
	}
}
