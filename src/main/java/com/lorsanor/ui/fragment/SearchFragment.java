/*
 * Runs a paged user search and lists the results. onCreateView resets the static data list,
 * firstQuery and lastId, then calls query(false). query's worker thread asks SearchService for the
 * page after lastId. It stores the returned last_id and next_page, appends the items to data, and
 * posts message 2102 carrying only that page. The first 2102 builds the adapter and the click
 * listener, and later ones pass the page to refreshData. A changed search condition (request 2100,
 * result 2101) resets the paging state and queries with isModify true. Message 2103 shows a
 * greeting success or failure toast.
 */
package com.lorsanor.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.lorsanor.R;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.SearchService;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.ui.SearchConditionActivity;
import com.lorsanor.ui.adapter.SearchAdapter;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 搜索爱情页
 */
@SuppressLint("HandlerLeak")
public class SearchFragment extends BaseFragment {
	static final String TAG = "SearchFragment";

	private Button btnSearchCondtion;
	private ListView listView;
	private View footer;
	private SearchAdapter adapter;

	/**
	 * Holds every page loaded so far, not just the latest; getData exposes it.
	 */
	private static List<UserInfo> data = new ArrayList<UserInfo>();// 数据来源
	public boolean firstQuery = true;
	/**
	 * Paging cursor: 0 asks for the first page, and each response replaces it with its last_id.
	 */
	public int lastId = 0;
	public boolean nextPage = true;

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2102:// 首页搜索更新列表
				List<UserInfo> items = (List<UserInfo>) msg.obj;

				// firstQuery picks between building a new adapter and feeding the page to the
				// existing one; query itself never changes it.
				if (firstQuery) {
					adapter = new SearchAdapter(SearchFragment.this, listView,
							items, footer, this);
					adapter.setFirstEnter(true);
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							Bundle bundle = new Bundle();
							bundle.putInt("idx", position);
							// The cursor and nextPage are read when the row is tapped, so the
							// profile screen receives the current paging state.
							bundle.putInt("lastId", lastId);
							bundle.putBoolean("nextPage", nextPage);
							bundle.putInt("src", 1);// 从搜索过来
							Intent intent = new Intent(getActivity(),
									ProfileInfoActivity.class);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});

					// 设置适配器前先添加脚布局，设置后再移除
					listView.addFooterView(footer);
					listView.setAdapter(adapter);
					listView.removeFooterView(footer);

					firstQuery = false;
				} else {
					adapter.refreshData(items);
				}
				break;
			case 2103:// 搭讪结果
				// A null result shows no toast; otherwise the Boolean picks the success or failure
				// string.
				if (msg.obj != null) {
					if ((Boolean) msg.obj)
						CommonUtils.toast(getActivity(),
								getString(R.string.say_hi_success));
					else
						CommonUtils.toast(getActivity(),
								getString(R.string.say_hi_fail));
				}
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
		View view = inflater.inflate(R.layout.fragment_search, container,
				false);
		// 添加列表脚布局
		footer = inflater.inflate(R.layout.list_footer_search, container,
				false);

		listView = (ListView) view.findViewById(R.id.search_list_user);
		btnSearchCondtion = (Button) view
				.findViewById(R.id.search_btn_condition);
		btnSearchCondtion.setOnClickListener(searchConditionOnClickListener);

		// 初始化数据
		data = new ArrayList<UserInfo>();
		// 新的列表从第一页查起，并新建适配器
		firstQuery = true;
		lastId = 0;
		// 首次查询
		query(false);

		return view;
	}

	public void query(final boolean isModify) {
		new Thread(new Runnable() {
			public void run() {
				try {
					Map<String, Object> queryMap = SearchService.getData(
							getActivity(), lastId);
					if (queryMap != null && queryMap.size() > 0) {
						// Written on the worker thread, then read by the click listener and by the
						// next query.
						lastId = (Integer) queryMap.get("last_id");
						nextPage = (Boolean) queryMap.get("next_page");

						Object itemsQueryObj = queryMap.get("items");
						if (itemsQueryObj != null) {
							List<UserInfo> itemsQuery = (List<UserInfo>) itemsQueryObj;
							// For example, two pages of 20 leave 40 users in data, but the second
							// 2102 carries only the new 20 for refreshData.
							data.addAll(itemsQuery);
							handler.sendMessage(handler.obtainMessage(2102,
									itemsQuery));
						} else if (isModify) {
							data = new ArrayList<UserInfo>();
							handler.sendMessage(handler.obtainMessage(2102,
									data));
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "search love query fail.", e);
				}
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 搜索条件改变了
		if (2100 == requestCode && 2101 == resultCode) {
			firstQuery = true;
			lastId = 0;
			nextPage = true;
			// 初始化数据
			SearchFragment.data = new ArrayList<UserInfo>();
			query(true);
		}
	}

	View.OnClickListener searchConditionOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					SearchConditionActivity.class);
			startActivityForResult(intent, 2100);
		}
	};

	public static List<UserInfo> getData() {
		return data;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Ends the analytics page session that onResume opened under the same TAG.
		MobclickAgent.onPageEnd(TAG);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
}
