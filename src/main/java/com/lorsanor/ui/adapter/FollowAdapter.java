/*
 * Binds each UserInfo to a row with an avatar, a badge, a nickname and a location/age/height line,
 * reusing row views through a DataWrapper tag. Avatars are drawn only from the shared cache. The
 * adapter acts as the list's scroll listener and loads once on the first onScroll that reports
 * visible rows, so the opening screen fills before any scrolling.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.Place;

import java.util.List;

/**
 * Rows of the users I follow; avatars load for the visible rows when scrolling stops.
 */
public class FollowAdapter extends CustBaseAdapter implements AbsListView.OnScrollListener {

	private Context context;
	private List<UserInfo> data;
	private boolean isFirstEnter = true;
	private int mFirstVisibleItem;
	private int mVisibleItemCount;

	public FollowAdapter(Context context, ListView listView, List<UserInfo> data) {
		this.context = context;
		this.data = data;
		listView.setOnScrollListener(this);
	}

	public void setFirstEnter(boolean firstEnter) {
		isFirstEnter = firstEnter;
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public UserInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DataWrapper wrapper;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_follow, parent, false);
			wrapper = new DataWrapper();
			wrapper.imgAvatar = (ImageView) convertView.findViewById(R.id.follow_iv_avatar);
			wrapper.imgMember = (ImageView) convertView.findViewById(R.id.follow_iv_member);
			wrapper.tvNickname = (TextView) convertView.findViewById(R.id.follow_tv_nickname);
			wrapper.tvInfo = (TextView) convertView.findViewById(R.id.follow_tv_info);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		UserInfo user = getItem(position);
		// getView never starts a load. A miss shows the default drawable until loadBitmaps fetches
		// the image and the base class redraws.
		Bitmap bitmap = getBitmapFromMemoryCache(user.getAvatar());
		if (bitmap != null) {
			wrapper.imgAvatar.setImageBitmap(bitmap);
		} else {
			// Integer.valueOf(1).equals copes with a null sex: only sex 1 gives av_male, while
			// null or any other value gives av_female.
			wrapper.imgAvatar.setImageResource(Integer.valueOf(1).equals(user.getSex())
					? R.drawable.av_male : R.drawable.av_female);
		}
		String nickname = user.getNickname();
		// A null or empty nickname falls back to the same sex-based label.
		if (TextUtils.isEmpty(nickname)) {
			nickname = context.getString(Integer.valueOf(1).equals(user.getSex()) ? R.string.male : R.string.female);
		}
		wrapper.tvNickname.setText(nickname);
		// The badge shows only when identity equals 20; a null identity hides it.
		wrapper.imgMember.setVisibility(Integer.valueOf(20).equals(user.getIdentity()) ? View.VISIBLE : View.GONE);
		// An unknown province maps to null, which drops the location and its space. For example,
		// age 28 and height 170 then give "28岁 170cm".
		String location = Place.locationMap.get(user.getProvince());
		wrapper.tvInfo.setText((location == null ? "" : location + " ") + user.getAge() + "岁 "
				+ user.getHeight() + "cm");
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
		// The window from the first visible row for the visible count is capped by getCount, so a
		// list that shrank between scroll callbacks is not overrun.
		for (int i = mFirstVisibleItem; i < mFirstVisibleItem + mVisibleItemCount && i < getCount(); i++) {
			loadBitmap(context, getItem(i).getAvatar());
		}
	}

	final class DataWrapper {
		ImageView imgAvatar;
		ImageView imgMember;
		TextView tvNickname;
		TextView tvInfo;
	}
}
