/*
 * Shows system messages in a list. onCreate creates MyHandler, and onCreateView calls query.
 * query's worker thread loads messages through SysMsgService and posts message 4000 only when the
 * list is non-empty. MyHandler then builds a new ListViewAdapter from that list. chkShow decides
 * whether each row's checkbox is visible. It is read only when a row is bound, so a change appears
 * as rows are redrawn.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.R;
import com.lorsanor.domain.SysMsg;
import com.lorsanor.service.SysMsgService;

import java.util.List;

/**
 * 消息界面之系统消息列表
 */
@SuppressLint("HandlerLeak")
public class MsgNotifyFragment extends Fragment {
	static final String TAG = "MsgNotifyFragment";
	/**
	 * Static, while the handler and adapter are per-instance fields.
	 */
	private static ListView listView;

	private ListViewAdapter listViewAdapter;
	public Handler handler;
	/**
	 * Read by getView on every bind; true shows the per-row checkbox, false removes it from layout
	 * with GONE.
	 */
	public boolean chkShow = false;

	private SysMsgService sysMsgService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onCreateView runs query, which posts to this handler; onCreate always
		// precedes onCreateView.
		handler = new MyHandler(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_msg_notify, container,
				false);

		listView = (ListView) view.findViewById(R.id.msg_notify_list);

		// 查找最近系统消息
		query();

		return view;
	}

	public void query() {
		new Thread(new Runnable() {
			public void run() {
				try {
					sysMsgService = new SysMsgService(getActivity());
					List<SysMsg> queryItems = sysMsgService.get();
					// An empty or null result posts nothing, leaving the current adapter in place.
					if (queryItems != null && queryItems.size() > 0)
						handler.sendMessage(handler.obtainMessage(4000,
								queryItems));
				} catch (Exception e) {
					// Failures are only printed, and the list stays as it was.
					e.printStackTrace();
				}
			}
		}).start();
	}

	class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<SysMsg> listItems;// 数据集合

		public ListViewAdapter(Context context, List<SysMsg> listItems) {
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public SysMsg getItem(int position) {
			// A position past the end returns null instead of throwing.
			if (listItems != null && listItems.size() > position)
				return listItems.get(position);
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ListItemView listItemView = null;
			// View-holder pattern: a new row is inflated once and its two TextViews are cached in
			// the tag, and recycled rows reuse that holder; the checkbox is looked up on each bind
			// instead.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = listContainer.inflate(
						R.layout.list_item_msg_notify, null);
				listItemView.tvInfo = (TextView) convertView
						.findViewById(R.id.msg_notify_item_tv_info);
				listItemView.tvDate = (TextView) convertView
						.findViewById(R.id.msg_notify_item_tv_date);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			listItemView.tvInfo.setText(listItems.get(position).getContent());
			String _date = listItems.get(position).getSendTime();
			// Drops everything from the last colon on, for example "12:30:45" becomes "12:30";
			// sendTime must contain a colon, since lastIndexOf returns -1 otherwise and
			// substring(0, -1) throws.
			listItemView.tvDate.setText(_date.substring(0,
					_date.lastIndexOf(":")));

			CheckBox chkView = (CheckBox) convertView
					.findViewById(R.id.msg_item_chk);
			if (chkShow)
				chkView.setVisibility(View.VISIBLE);
			else
				chkView.setVisibility(View.GONE);

			return convertView;
		}

		public final class ListItemView {
			public TextView tvInfo;
			public TextView tvDate;
		}
	}

	@SuppressLint("HandlerLeak")
	public final class MyHandler extends Handler {
		private Context context;

		public MyHandler(Context context) {
			this.context = context;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4000:
				List<SysMsg> items = (List<SysMsg>) msg.obj;
				listViewAdapter = new ListViewAdapter(context, items);
				listView.setAdapter(listViewAdapter);
				break;
			}
		}
	}
}
