/*
 * Shows a grid of users from LuckyService.getLucky, with a footer that fetches a fresh batch.
 * query() runs the fetch on a plain thread and posts any non-empty result to the handler, which
 * swaps the static data list, redraws and scrolls to the top. A tapped cell opens
 * ProfileInfoActivity with only its position. LuckyAdapter starts an avatar load straight from
 * getView on each cache miss.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsanor.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.LuckyService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.adapter.CustBaseAdapter;
import com.lorsanor.ui.view.LuckyFooterView;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.Place;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 幸运一族页
 */
@SuppressLint("HandlerLeak")
public class LuckyFragment extends BaseFragment {
	static final String TAG = "LuckyFragment";

	private GridView gridView;
	private LuckyAdapter adapter;

	/**
	 * The batch on screen; ProfileInfoActivity reads it by position (src 0).
	 */
	private static List<UserInfo> data = new ArrayList<UserInfo>();

	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2104:// 新的一批
				// Replaces the whole list rather than merging, so any position handed out earlier
				// refers to the new batch afterwards.
				data = (List<UserInfo>) msg.obj;
				adapter.notifyDataSetChanged();
				// Returns to the first cell so the new batch is seen from its top.
				gridView.setSelection(0);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_lucky, container, false);

		gridView = (GridView) view.findViewById(R.id.lucky_gv_user);
		adapter = new LuckyAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ProfileInfoActivity.class);
				intent.putExtra("src", 0);// 从幸运一族过来
				intent.putExtra("idx", position);
				startActivity(intent);
			}
		});

		// 换一批
		LuckyFooterView footer = new LuckyFooterView(getActivity());
		footer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				query();
			}
		});
		((LinearLayout) view).addView(footer);

		// The footer now sits below the grid, a cast that needs the root to be a LinearLayout. The
		// first batch is requested at once, and the grid stays empty until it arrives.
		query();
		return view;
	}

	public void query() {
		// Captured on the calling thread before the worker starts, and used by that worker for the
		// fetch.
		final Context context = getActivity();
		new Thread(new Runnable() {
			public void run() {
				try {
					List<UserInfo> users = LuckyService.getLucky(context);
					// A null or empty result, or an exception, leaves the current batch on screen.
					if (users != null && users.size() > 0) {
						handler.sendMessage(handler.obtainMessage(2104, users));
					}
				} catch (Exception e) {
					Logger.e(TAG, "query lucky fail.", e);
				}
			}
		}).start();
	}

	public static List<UserInfo> getData() {
		return data;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	class LuckyAdapter extends CustBaseAdapter {

		@Override
		public int getCount() {
			return data.size();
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
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item_lucky, parent, false);
			}
			UserInfo user = getItem(position);
			ImageView ivAvatar = (ImageView) convertView.findViewById(R.id.lucky_iv_avatar);
			Bitmap bitmap = getBitmapFromMemoryCache(user.getAvatar());
			if (bitmap != null) {
				ivAvatar.setImageBitmap(bitmap);
			} else {
				ivAvatar.setImageResource(Integer.valueOf(1).equals(user.getSex())
						? R.drawable.av_male : R.drawable.av_female);
				// Repeated getView calls for the same missing avatar do not refetch, because
				// loadBitmap skips URLs already in flight.
				loadBitmap(getActivity(), user.getAvatar());
			}
			String nickname = user.getNickname();
			if (TextUtils.isEmpty(nickname)) {
				nickname = getString(Integer.valueOf(1).equals(user.getSex()) ? R.string.male : R.string.female);
			}
			((TextView) convertView.findViewById(R.id.lucky_tv_nickname)).setText(nickname);
			// For example, age 25 with a known province gives "25岁", a space and the place name;
			// an unknown province shows only the age.
			String location = Place.locationMap.get(user.getProvince());
			((TextView) convertView.findViewById(R.id.lucky_tv_info)).setText(
					user.getAge() + "岁" + (location == null ? "" : " " + location));
			return convertView;
		}
	}
}
