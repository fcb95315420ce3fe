/*
 * Gives every list adapter one static LruCache of bitmaps keyed by URL, plus a loadBitmap that
 * fills it off the main thread through AsyncTask. Subclasses draw from getBitmapFromMemoryCache
 * and call loadBitmap on a miss. A completed load stores the bitmap and calls notifyDataSetChanged
 * so the rows redraw from the cache.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.lorsanor.service.LuckyService;
import com.lorsanor.utils.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Base of the list adapters: one image cache shared by all of them (1/8 of the heap, in bytes).
 */
public abstract class CustBaseAdapter extends BaseAdapter {

	protected static LruCache<String, Bitmap> mMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			// Weighs each entry by its pixel bytes, so the cap counts memory rather than entries;
			// for example, 100 rows of 400 bytes weigh 40,000.
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	/**
	 * Holds the URLs with a fetch in flight, per adapter instance. When add returns false, a
	 * second fetch for the same URL is not started.
	 */
	private final Set<String> loading = new HashSet<String>();

	public Bitmap getBitmapFromMemoryCache(String key) {
		return TextUtils.isEmpty(key) ? null : mMemoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (!TextUtils.isEmpty(key) && bitmap != null && getBitmapFromMemoryCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Fetches an image (file cache, then network) into the memory cache and redraws the rows.
	 */
	protected void loadBitmap(final Context context, final String url) {
		if (TextUtils.isEmpty(url) || getBitmapFromMemoryCache(url) != null || !loading.add(url)) {
			return;
		}
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					Uri uri = LuckyService.getImage(context, url);
					return uri == null ? null : BitmapFactory.decodeFile(uri.getPath());
				} catch (Exception e) {
					Logger.e("CustBaseAdapter", "load image failed.", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Removed even on failure, so a later scroll can retry the URL.
				loading.remove(url);
				if (bitmap != null) {
					addBitmapToMemoryCache(url, bitmap);
					notifyDataSetChanged();
				}
			}
		}.execute();
	}
}
