/*
 * Handles chat messages in two places: the local MsgMapper store and the msg API. refreshMsg pulls
 * every message newer than the highest known id and saves it locally. It reacts to a few special
 * message types and notifies the ChatActivity and MoreFragment handlers when they are set.
 * getContact builds the contact list from local messages and can refresh first. The delete and
 * cleanup methods trim the store and the stored max id so that later refreshes stay in step.
 */
package com.lorsanor.service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.MsgMapper;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.Contact;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.net.MsgNet;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.ui.ChatActivity;
import com.lorsanor.ui.fragment.MoreFragment;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgService {

	private static final String TAG = "MsgService";
	private Context context;
	private MsgMapper msgMapper;
	private ProfileMapper profileMapper;

	public MsgService(Context context) {
		this.context = context;
		msgMapper = new MsgMapper(context);
		profileMapper = new ProfileMapper(context);
	}

	public List<Msg> getChat(int contactId) {

		// The list is loaded before any trimming, so a chat over 260 messages is still returned in
		// full this time.
		List<Msg> msgs = msgMapper.getChat(contactId);
		if (msgs != null && msgs.size() > 260)
			msgMapper.deleteChatExpire(contactId); // 删除过期的聊天信息
		// Opening a chat marks all of that contact's messages as read.
		msgMapper.updateRead(contactId);

		return msgs;
	}

	public int send(int contactId, String content) {
		String pwd = "";
		boolean flag = false;

		String[] account = FileUtils.readAccount(context);
		if (account == null)
			account = MyProfile.getAccount(context);
		// The account must have a non-empty first entry; its second entry is the password, sent as
		// pwd and used salted for signing.
		if (account != null && !account[0].equals("")) {
			pwd = account[1];
			flag = true;
		}

		// Status 20 covers both a missing account and an empty reply.
		int status = 20;
		if (flag) {
			String url = Constant.URL_API + "msg/send";
			HttpHelper http = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", MyProfile.userId);
			params.put("contact_id", contactId);
			params.put("content", content);
			params.put("pwd", pwd);

			String body = http.getHtml(url, params, ParamUtils.md5WithSalt(pwd));
			if (!TextUtils.isEmpty(body)) {
				JSONObject json = CommonUtils.convertResp(body);
				status = json.optInt("ret_code", 10);
			} else
				status = 20;
		}

		return status;
	}

	public boolean sayHi(int contactId) {
		boolean flag = false;
		String url = Constant.URL_API + "msg/hello";

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);
		String body = http.getHtml(url, params, null);

		if (!TextUtils.isEmpty(body)) {
			JSONObject json = CommonUtils.convertResp(body);
			// Only ret_code 0 counts as success; a missing code reads as 10.
			if (json.optInt("ret_code", 10) == 0)
				flag = true;
		}

		return flag;
	}

	public boolean toPhoto(int contactId) {
		boolean flag = false;
		String url = Constant.URL_API + "msg/to_photo";

		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("user_id", MyProfile.userId);
		params.put("contact_id", contactId);
		String body = http.getHtml(url, params, null);

		if (!TextUtils.isEmpty(body)) {
			JSONObject json = CommonUtils.convertResp(body);
			if (json.optInt("ret_code", 10) == 0)
				flag = true;
		}

		return flag;
	}

	public Msg refreshMsg() throws Exception {
		List<Msg> msgs = get(getMaxId());
		Msg msg = null;
		if (msgs != null && msgs.size() > 0) {
			int s = msgs.size();
			// Picks the first unread message in list order that was not sent by the current user;
			// it stays null if every message is read or is the user's own.
			for (int i = 0; i < s; i++) { // 获取最新一条未读的信息
				if (msgs.get(i).getRead() == 0 && msgs.get(i).getFromUid() != MyProfile.userId) {
					msg = msgs.get(i);
					break;
				}
			}

			// The loop acts on the first message that matches any of the three cases below and
			// then stops, so each refresh triggers at most one of these actions.
			for (int i = 0, r = msgs.size(); i < r; i++) {
				if (msgs.get(i).getType() == 100) { // 申请实名成功，修改用户本地登记并更改UI
					UserInfo profile = MyProfile.getProfile(context);
					if (profile != null) {
						int userId = profile.getUserId();
						// The identity is written only when it is not already 20, so repeated type
						// 100 messages do not resend 8072.
						if (20 != profile.getIdentity().intValue()) {
							profileMapper.updateIdentity(userId, 20);
							profile.setIdentity(20);
							MyProfile.setProfile(context, profile);
							// notify more fragment
							Handler handler = MoreFragment.handler;
							if (null != handler) {
								Message message = new Message();
								message.what = 8072;
								handler.sendMessage(message);
							}
						}
					}
					break;
				}
				if (msgs.get(i).getType() == 103) {
					// The profile refresh runs on its own thread, and 8073 is sent only after it
					// returns, so MoreFragment sees the fresh profile.
					new Thread() {
						@Override
						public void run() {
							super.run();
							ProfileNet.refreshProfile(context);
							// notify more fragment
							Handler handler = MoreFragment.handler;
							if (null != handler) {
								Message message = new Message();
								message.what = 8073;
								handler.sendMessage(message);
							}
						}
					}.start();
					break;
				}
				if (msgs.get(i).getFromUid() == 10000) {
					ProfileService.refreshProfile(context); // 刷新用户信息
					break;
				}
			}

			// All fetched messages are saved, not only the special ones, and the chat screen gets
			// 4003 only when something new arrived.
			msgMapper.save(msgs);
			// notify 聊天窗口收到新信息
			Handler handler = ChatActivity.handler;
			if (null != handler) {
				Message message = new Message();
				message.what = 4003;
				handler.sendMessage(message);
			}

		}

		return msg;
	}

	/**
	 * Returns the larger of the local highest id and the stored one, and stores it if the local
	 * one is larger. With 120 local and 100 stored it stores and returns 120. After trimming
	 * leaves 80 local, it still returns 100, so deleted messages are not fetched again.
	 */
	private long getMaxId() {
		// 信息id
		long id = msgMapper.selectMaxId();
		long centralId = Global.getMsgMaxId(context);
		if (id > centralId) {
			Global.setMsgMaxId(context, id);
			centralId = id;
		}

		return centralId;
	}

	private List<Msg> get(long maxId) throws Exception {
		List<Msg> msgs = null;
		String url = Constant.URL_API + "msg/get";
		HttpHelper http = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(context);
		params.put("max_id", maxId);
		boolean flag = false;
		// Falls back to the stored profile when MyProfile.userId is 0 or below; with neither, no
		// request is made and null is returned.
		if (MyProfile.userId > 0) {
			params.put("user_id", MyProfile.userId);
			flag = true;
		} else {
			UserInfo profile = MyProfile.getProfile(context);
			if (profile != null) {
				params.put("user_id", profile.getUserId());
				flag = true;
			}
		}

		if (flag) {
			String body = http.getHtml(url, params, null);
			if (!TextUtils.isEmpty(body)) {
				JSONObject json = CommonUtils.convertResp(body);
				if (json.optInt("ret_code", 10) == 0) {
					msgs = Msg.convert(json.optJSONObject("data").optJSONArray("items"));
				}
			}
		}

		return msgs;
	}

	public List<Contact> getContact(boolean isNet) throws Exception {
		if (isNet)
			refreshMsg();

		UserInfo user = MyProfile.getProfile(context);
		int userId;
		if (user != null)
			userId = user.getUserId();
		else
			userId = 0;
		// A missing profile queries with user id 0.
		List<Msg> msgs = msgMapper.selectAll(userId);

		List<Contact> contacts = null;
		if (msgs != null && msgs.size() > 0) {
			contacts = new ArrayList<Contact>();
			List<Integer> uids = new ArrayList<Integer>();

			int s = msgs.size();
			for (int i = 0; i < s; i++) {
				Msg msg = msgs.get(i);
				int contactId;
				// The contact is always the other party: the receiver when the current user sent
				// the message, otherwise the sender.
				if (userId == msg.getFromUid())
					contactId = msg.getToUid();
				else
					contactId = msg.getFromUid();

				// Only the first message seen for each contact is kept, so its read flag and send
				// time stand for that contact.
				if (uids.contains(contactId))
					continue;

				uids.add(contactId);
				contacts.add(new Contact(contactId, msg.getRead(), msg.getSendTime()));

				// The check comes after the add, so the list stops at 51 contacts.
				if (contacts.size() > 50)
					break;
			}

			List<UserInfo> users = ProfileNet.getProfiles(context, uids);
			if (users != null && users.size() > 0) {
				for (UserInfo item : users) {
					// Profiles are matched back by position in uids, which lines up with contacts
					// because both lists were appended together.
					int index = uids.indexOf(item.getUserId());
					contacts.get(index).setUser(item);
				}
			}

		}

		return contacts;
	}

	public void deleteExpireMsg() {

		try {
			int count = msgMapper.selectCount();
			// Keeps at most 2000 messages: with 2300 stored, diff is 300 and deleteExpire(300) is
			// called.
			int diff = count - 2000;
			if (diff > 0)
				msgMapper.deleteExpire(diff);
		} catch (Exception e) {
			Logger.e(TAG, "deleteExpireMsg fail.", e);
		}
	}

	public void deleteAll() {
		try {
			// Resetting the stored max id to 0 with the local rows makes the next refreshMsg fetch
			// from the start.
			Global.setMsgMaxId(context, 0L);
			msgMapper.deleteAll();
		} catch (Exception e) {
			Logger.e(TAG, "delete all msg fail.", e);
		}
	}

	public void delete(int contactId) {
		try {
			// The local rows are removed before the server call, so a network failure still leaves
			// them deleted locally.
			msgMapper.delete(contactId);
			MsgNet.delContact(context, contactId);
		} catch (Exception e) {
			Logger.e(TAG, "delete msg by contactId fail.", e);
		}
	}

	public int getUnreadCount() {
		int count = msgMapper.selectUnreadCount();
		// The count is capped at 99, so 150 unread is reported as 99.
		if (count > 99)
			count = 99;

		return count;
	}
}
