package com.lorsanor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

public class PhotoUtils {

	private static final String TAG = "PhotoUtils";
	private static final int MAX_PIXELS = 1280 * 960;

	/**
	 * Writes src downscaled (and turned upright) into dest as JPEG; failures are only logged.
	 */
	public static void decodeSampledBitmapFromResource(Context context, String src, String dest) {
		FileOutputStream out = null;
		try {
			Bitmap bitmap = loadBitmap(src, true);
			if (bitmap == null) {
				Logger.e(TAG, "can not decode " + src);
				return;
			}
			new File(dest).getParentFile().mkdirs(); // the app's tmp folder, made before only by the camera paths
			out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		} catch (Exception e) {
			Logger.e(TAG, "downscale failed.", e);
		} finally {
			try {
				if (out != null) out.close();
			} catch (Exception e) {
				Logger.e(TAG, "close failed.", e);
			}
		}
	}

	/**
	 * Decodes a picture file turned as its EXIF orientation says; sampled keeps it within
	 * MAX_PIXELS.
	 */
	public static Bitmap loadBitmap(String path, boolean sampled) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (sampled) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			opts.inSampleSize = computeSampleSize(opts, -1, MAX_PIXELS);
			opts.inJustDecodeBounds = false;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return null;
		}
		int degree = 0;
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (Exception e) {
			Logger.e(TAG, "read exif failed.", e);
		}
		if (degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * Power of two that brings the picture within maxNumOfPixels (if > 0) without taking its
	 * shorter side below minSideLength (if > 0).
	 */
	public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
		int w = options.outWidth;
		int h = options.outHeight;
		int size = 1;
		while (maxNumOfPixels > 0 && (long) (w / size) * (h / size) > maxNumOfPixels
				&& (minSideLength <= 0 || Math.min(w, h) / (size * 2) >= minSideLength)) {
			size *= 2;
		}
		return size;
	}
}
