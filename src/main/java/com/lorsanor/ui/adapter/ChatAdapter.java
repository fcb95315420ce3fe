/*
 * Fills a chat list from Msg rows, each showing the formatted send time and one of two bubbles. A
 * message goes to the avatar side when its sender id equals contactId, and every other message
 * goes to the opposite bubble. The contact's avatar is requested into the shared cache at
 * construction, and each row draws it from there, using a default drawable until it arrives.
 */
package com.lorsanor.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.ui.ProfileInfoActivity;
import com.lorsanor.utils.DateFormatUtils;

import java.util.List;

/**
 * Chat rows: the contact's messages on the left with the avatar, mine on the right.
 */
public class ChatAdapter extends CustBaseAdapter {

	private Context context;
	private List<Msg> data;
	private int contactId;
	private String contactAvatar;

	public ChatAdapter(Context context, ListView listView, List<Msg> data, int contactId, String contactAvatar) {
		this.context = context;
		this.data = data;
		this.contactId = contactId;
		this.contactAvatar = contactAvatar;
		// Starts the single avatar fetch up front; when it finishes, the base class calls
		// notifyDataSetChanged and the rows pick up the image.
		loadBitmap(context, contactAvatar);
	}

	/**
	 * Keeps the given list reference, so later changes to that list show on the next redraw.
	 */
	public void refreshData(List<Msg> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data != null ? data.size() : 0;
	}

	@Override
	public Msg getItem(int position) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.list_item_chat, parent, false);
			wrapper = new DataWrapper();
			wrapper.tvTime = (TextView) convertView.findViewById(R.id.chat_tv_time);
			wrapper.vLeft = convertView.findViewById(R.id.chat_ll_left);
			wrapper.imgAvatar = (ImageView) convertView.findViewById(R.id.chat_iv_avatar);
			wrapper.tvLeft = (TextView) convertView.findViewById(R.id.chat_tv_left);
			wrapper.tvRight = (TextView) convertView.findViewById(R.id.chat_tv_right);
			// The listener is set once per inflated row and reads contactId from the adapter, so
			// recycled rows need no rebinding.
			wrapper.imgAvatar.setOnClickListener(avatarClick);
			convertView.setTag(wrapper);
		} else {
			wrapper = (DataWrapper) convertView.getTag();
		}

		Msg msg = getItem(position);
		wrapper.tvTime.setText(DateFormatUtils.formatDateTime(msg.getSendTime()));
		if (msg.getFromUid() == contactId) {
			wrapper.vLeft.setVisibility(View.VISIBLE);
			wrapper.tvRight.setVisibility(View.GONE);
			wrapper.tvLeft.setText(msg.getContent());
			Bitmap bitmap = getBitmapFromMemoryCache(contactAvatar);
			if (bitmap != null) {
				wrapper.imgAvatar.setImageBitmap(bitmap);
			} else {
				// The fallback drawable depends on MyProfile's sex: sex 1 or no profile gives
				// av_female, and a null or any other value gives av_male.
				UserInfo profile = MyProfile.getProfile(context);
				wrapper.imgAvatar.setImageResource(profile == null || Integer.valueOf(1).equals(profile.getSex())
						? R.drawable.av_female : R.drawable.av_male);
			}
		} else {
			// Rows are recycled, so both visibility states are set each time to undo whatever the
			// previous message left.
			wrapper.vLeft.setVisibility(View.GONE);
			wrapper.tvRight.setVisibility(View.VISIBLE);
			wrapper.tvRight.setText(msg.getContent());
		}
		return convertView;
	}

	/** The contact's avatar opens their profile, without the message button. */
	private final View.OnClickListener avatarClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Contact id 10000 opens no profile screen, so the click is ignored.
			if (contactId == 10000) {
				return;
			}
			Intent intent = new Intent(context, ProfileInfoActivity.class);
			intent.putExtra("userId", contactId);
			intent.putExtra("sendMsgShow", false);
			context.startActivity(intent);
		}
	};

	final class DataWrapper {
		TextView tvTime;
		View vLeft;
		ImageView imgAvatar;
		TextView tvLeft;
		TextView tvRight;
	}
}
