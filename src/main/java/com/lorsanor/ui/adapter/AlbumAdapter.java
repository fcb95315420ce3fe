/*
 * Backs a photo grid from a Photo list, drawing real photos from the shared memory cache. The
 * adapter registers itself as the grid's scroll listener and fetches images only for the visible
 * cells: once on the first onScroll that reports visible cells, and again each time scrolling
 * stops. A finished fetch redraws the grid through the base class.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorsanor.R;
import com.lorsanor.domain.Photo;

import java.util.List;

/**
 * Grid of own photos; a Photo with an empty url is the "add" cell.
 */
public class AlbumAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {

	private Context context;
	private List<Photo> data;
	/**
	 * While true, the next onScroll with visible cells loads them; setFirstEnter(true) re-arms
	 * this.
	 */
	private boolean isFirstEnter = true;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	public AlbumAdapter(Context context, List<Photo> data, GridView gridView) {
		this.context = context;
		this.data = data;
		gridView.setOnScrollListener(this);
	}

	public void setFirstEnter(boolean firstEnter) {
		isFirstEnter = firstEnter;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Photo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_album, parent, false);
		}
		ImageView ivPhoto = (ImageView) convertView.findViewById(R.id.album_iv_photo);
		String url = getItem(position).getUrl();
		if (TextUtils.isEmpty(url)) {
			ivPhoto.setScaleType(ImageView.ScaleType.CENTER);
			ivPhoto.setImageResource(android.R.drawable.ic_input_add);
		} else {
			ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// A cache miss sets a null bitmap, which leaves the cell blank until a load finishes;
			// getView itself never starts a load.
			ivPhoto.setImageBitmap(getBitmapFromMemoryCache(url));
		}
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps();
			isFirstEnter = false;
		}
	}

	private void loadBitmaps() {
		// Covers only the visible window and is capped by getCount against a shrunken list;
		// loadBitmap skips empty-URL cells.
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount && i < getCount(); i++) {
			loadBitmap(context, getItem(i).getUrl());
		}
	}
}
