package com.lorsanor.utils;

import android.graphics.Bitmap;

public class BitmapUtilities {

	/**
	 * Scales the bitmap to fit in width x height, keeping its aspect ratio.
	 */
	public static Bitmap getBitmapThumbnail(Bitmap bitmap, int width, int height) {
		if (bitmap == null || width <= 0 || height <= 0) {
			return bitmap;
		}
		float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		return Bitmap.createScaledBitmap(bitmap, w, h, true);
	}
}
