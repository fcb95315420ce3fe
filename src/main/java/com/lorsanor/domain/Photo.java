/*
 * Parses photos from a JSON array into url and is_new pairs, and turns a photo list into
 * larger-image URLs. Both static helpers return null rather than an empty list when their input is
 * null or empty.
 */
package com.lorsanor.domain;

import android.text.TextUtils;

import com.lorsanor.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo {

	private static final String TAG = "Photo";
	
	private String url;
	private int isNew;
	
	public Photo() {
		super();
	}
	
	public Photo(String url, int isNew) {
		super();
		this.url = url;
		this.isNew = isNew;
	}
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getIsNew() {
		return isNew;
	}
	public void setIsNew(int isNew) {
		this.isNew = isNew;
	}
	
	public static List<Photo> convert(JSONArray jsonArray) {
		List<Photo> list = null;
		if(jsonArray != null && jsonArray.length()>0) {
			list = new ArrayList<Photo>();
			int size = jsonArray.length();
			for (int i=0; i<size; i++) {
				try {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					Photo photo = new Photo();
					photo.setUrl(jsonObj.optString("url"));
					// A missing or non-numeric is_new becomes 0, and a missing url becomes an
					// empty string.
					photo.setIsNew(jsonObj.optInt("is_new", 0));
					list.add(photo);
				} catch (JSONException e) {
					// An element that is not a JSON object makes getJSONObject throw; it is logged
					// and skipped, so the list can be shorter than the array.
					Logger.e(TAG, "json convert obj", e);
				}
			}
		}
		return list;
	}
	
	public static ArrayList<String> getUrls(List<Photo> photoList) {
		ArrayList<String> urlList = null;
		if(photoList != null && photoList.size()>0) {
			urlList = new ArrayList<String>();
			for (Photo photo : photoList) {
				String url = photo.getUrl();
				// Empty URLs are dropped; in the rest only the first 160_120 is replaced, e.g.
				// .../p_160_120.jpg becomes .../p_800_480.jpg, and URLs without it are kept as
				// they are.
				if(!TextUtils.isEmpty(url)) {
					//将160*120的原图URL地址替换成800*480的大图URL地址
					url = url.replaceFirst("160_120", "800_480");
					urlList.add(url);
				}
			}
		}
		return urlList;
	}
	
}
