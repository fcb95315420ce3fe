/*
 * Turns a file or content uri into a readable file path. It tries the media store's data column
 * first, then copies the content into the app's cache. When neither works it logs the failure and
 * returns null.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UriUtils {

	private static final String TAG = "UriUtils";

	/**
	 * File path of a file: or content: uri. A content uri without a _data column is copied into
	 * a cache file. Null when it can not be read.
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A uri with no scheme is taken as a plain path.
		if (scheme == null || "file".equals(scheme)) {
			return uri.getPath();
		}
		if (!"content".equals(scheme)) {
			return null;
		}
		String path = null;
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
				if (cursor.moveToFirst() && index > -1) {
					path = cursor.getString(index);
				}
				cursor.close();
			}
		} catch (Exception e) {
			Logger.e(TAG, "query data column failed.", e);
		}
		// A listed path the app can't read falls through to the copy below.
		if (path != null && new File(path).canRead()) {
			return path;
		}
		// The name comes from the uri string's hash, so the same uri overwrites the same cache
		// file on each call.
		File file = new File(context.getCacheDir(), "uri" + Math.abs(uri.toString().hashCode()));
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.close();
			return file.getPath();
		} catch (Exception e) {
			Logger.e(TAG, "copy uri failed.", e);
			return null;
		}
	}
}
