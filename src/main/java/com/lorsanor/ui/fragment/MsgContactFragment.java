/*
 * Shows the user's recent contacts and opens a chat when one is tapped. onCreateView starts query
 * on a worker thread, which loads contacts through MsgService and posts message 4001 with the list
 * to the static handler. The handler then builds the adapter on the handler's thread. Message 4006
 * re-runs the query with queryTotal false. The list view, data, service, handler and adapter are
 * all static so that the static query method and the static nested MyHandler can reach them.
 * Returning from the chat screen with RESULT_CANCELED reloads the list.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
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
import com.lorsanor.domain.Contact;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.adapter.MsgContactAdapter;
import com.lorsanor.utils.Logger;

import java.util.List;

/**
 * 消息页面之最近联系人列表
 */
@SuppressLint("HandlerLeak")
public class MsgContactFragment extends Fragment {
	static final String TAG = "MsgContactFragment";
	private static ListView listView;
	private static List<Contact> data;
	private static MsgService msgService;
	/**
	 * Static and assigned in onCreate, so it must exist before onCreateView calls query, which
	 * posts to it.
	 */
	public static Handler handler;
	private static MsgContactAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 初始化消息处理handler
		handler = new MyHandler(getActivity());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_msg_list, container,
				false);
		listView = (ListView) view.findViewById(R.id.msg_info_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 点击联系人进入聊天界面
				Contact contact = (Contact) parent.getItemAtPosition(position);
				Bundle bundle = new Bundle();
				bundle.putInt("contactId", contact.getUserId());
				// Defaults sent when the contact has no attached user, so ChatActivity always
				// finds both extras.
				String avatarUrl = "";
				int identity = 0;
				if (contact.getUser() != null) {
					avatarUrl = contact.getUser().getAvatar();
					identity = contact.getUser().getIdentity();
				}
				bundle.putString("contactAvatar", avatarUrl);
				bundle.putInt("contactIdentity", identity);
				Intent intent = new Intent(getActivity(), ChatActivity.class);
				intent.putExtras(bundle);
				// Request code 0 is the one onActivityResult checks before reloading.
				startActivityForResult(intent, 0);
			}
		});
		// 查找最近联系人
		query(getActivity(), true);

		return view;
	}

	// 获取最近联系人
	public static void query(final Context context, final boolean queryTotal) {
		new Thread(new Runnable() {
			public void run() {
				try {
					msgService = new MsgService(context);
					data = msgService.getContact(queryTotal);
					// A null or empty result posts nothing, so the list keeps whatever adapter it
					// already had, or stays empty on the first load.
					if (data != null && data.size() > 0) {
						handler.sendMessage(handler.obtainMessage(4001, data));
					}
				} catch (Exception e) {
					Logger.e(TAG, "get contact fail.", e);
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An activity that finishes without calling setResult reports RESULT_CANCELED, so a plain
		// back press from the chat reloads the contacts.
		if (requestCode == 0 && resultCode == Activity.RESULT_CANCELED)
			query(getActivity(), true);
	}

	/**
	 * Static nested handler; it reaches the fragment's state only through the static fields, and
	 * its context is the activity captured in onCreate.
	 */
	public static final class MyHandler extends Handler {
		private Context context;

		public MyHandler(Context context) {
			this.context = context;
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4001: // 显示最近联系人列表
				data = (List<Contact>) msg.obj;
				// Every 4001 replaces the adapter rather than updating it, and the handler itself
				// is handed to the new adapter.
				adapter = new MsgContactAdapter(context, listView, data, this);
				adapter.setFirstEnter(true);
				listView.setAdapter(adapter);
				break;
			case 4006: // 刷新最近联系人列表
				// Unlike view creation and the return from chat, which pass true, this refresh
				// queries with queryTotal false.
				query(context, false);
				break;
			}
		}
	}
}
