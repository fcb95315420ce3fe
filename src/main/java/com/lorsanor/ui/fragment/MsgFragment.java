/*
 * Builds the messages screen as three tabs over one container. Each tab button gets a click
 * listener and a child fragment, which is found again by tag or newly created and added. select
 * then shows the chosen fragment, hides the other two and recolours the buttons. The views and
 * fragments sit in two three-slot arrays indexed like TAGS and TAB_IDS, so all four arrays must
 * keep the same order.
 */
package com.lorsanor.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lorsanor.R;

/**
 * 消息页：最近联系人、我的关注、系统消息三个子页
 */
public class MsgFragment extends Fragment {
	private static final String[] TAGS = { "contact", "follow", "notify" };
	private static final int[] TAB_IDS = { R.id.msg_btn_contact, R.id.msg_btn_follow, R.id.msg_btn_notify };

	private Button[] tabs = new Button[3];
	private Fragment[] fragments = new Fragment[3];

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_msg, container, false);

		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < 3; i++) {
			final int index = i;
			tabs[i] = (Button) view.findViewById(TAB_IDS[i]);
			tabs[i].setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					select(index);
				}
			});
			// After a configuration change the child manager restores its fragments under these
			// tags, so looking them up first keeps a second copy from being added on top.
			fragments[i] = fm.findFragmentByTag(TAGS[i]);
			if (fragments[i] == null) {
				fragments[i] = i == 0 ? new MsgContactFragment()
						: i == 1 ? new MsgFollowFragment() : new MsgNotifyFragment();
				ft.add(R.id.msg_fl_content, fragments[i], TAGS[i]);
			}
		}
		ft.commit();
		// Runs after the add is committed, so its show and hide act on fragments already queued in
		// the container; every new view starts on the first tab.
		select(0);
		return view;
	}

	private void select(int index) {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < 3; i++) {
			if (i == index) {
				ft.show(fragments[i]);
			} else {
				ft.hide(fragments[i]);
			}
			// The chosen tab's text takes the first colour and the other two take the second.
			tabs[i].setTextColor(i == index ? Color.parseColor("#ae28e5") : Color.parseColor("#848484"));
		}
		ft.commit();
	}
}
