/*
 * Lists the users the current user follows and opens a profile screen for a tapped row.
 * onCreateView calls query, whose worker thread loads users through FollowService and posts
 * message 4004 to the handler. The handler stores the list in the static data field, builds a new
 * FollowAdapter and attaches the click listener. The listener passes the row position as "idx"
 * along with source code 3. getData exposes the same static list that "idx" indexes into. A
 * RESULT_CANCELED return from the profile screen reloads the list.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorsanor.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.FollowService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.adapter.FollowAdapter;
import com.lorsanor.utils.Logger;

import java.util.List;

@SuppressLint("HandlerLeak")
public class MsgFollowFragment extends Fragment {
	private static final String TAG = "MsgFollowFragment";

	/**
	 * Static, so it survives across fragment instances and can be read through getData without a
	 * fragment reference.
	 */
	private static List<UserInfo> data;// 数据来源
	private FollowService followService;
	private ListView listView;
	private FollowAdapter adapter;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4004:
				data = (List<UserInfo>) msg.obj;
				adapter = new FollowAdapter(getActivity(), listView, data);
				adapter.setFirstEnter(true);
				listView.setAdapter(adapter);
				// The click listener is attached again on every 4004, so it only exists once a
				// list has arrived.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Bundle bundle = new Bundle();
						// The position matches an index into data, because the adapter was built
						// from that same list.
						bundle.putInt("idx", position);
						bundle.putInt("src", 3);// 从关注过来
						Intent intent = new Intent(getActivity(),
								ProfileInfoActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, 0);
					}
				});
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

		View view = inflater.inflate(R.layout.fragment_msg_follow, container,
				false);

		listView = (ListView) view.findViewById(R.id.msg_follow_list);

		query();

		return view;
	}

	/**
	 * Runs on a worker thread and reads getActivity() there. A null result posts nothing, so the
	 * previous adapter stays in place; the list and its adapter change together in 4004.
	 */
	public void query() {
		new Thread(new Runnable() {
			public void run() {
				try {
					followService = new FollowService(getActivity());
					List<UserInfo> items = followService.get();
					if (items != null) {
						handler.sendMessage(handler.obtainMessage(4004, items));
					}
				} catch (Exception e) {
					Logger.e(TAG, "query follow fail.", e);
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A back press from the profile screen yields RESULT_CANCELED, which re-fetches the follow
		// list.
		if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED)
			query();
	}

	public static List<UserInfo> getData() {
		return data;
	}
}
