/*
 * Chat screen for one contact: it loads the stored conversation through MsgService, shows it in a
 * ListView with a buy footer, and lets the user type text or expressions and send. Network and
 * storage work runs on small Thread subclasses. Each thread posts a numbered message to the static
 * handler, which updates the list, toasts and spinner labels on the UI thread. The input area
 * switches between the soft keyboard and an expression panel using the isEmogiShow flag, a global
 * layout listener that measures keyboard height, and swapped RelativeLayout rules. Block state is
 * shared with other code through Global.dislikeList.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.mabeijianxi.jianxiexpression.ExpressionGridFragment;
import com.mabeijianxi.jianxiexpression.ExpressionShowFragment;
import com.mabeijianxi.jianxiexpression.widget.ExpressionEditText;
import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Msg;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.DislikeNet;
import com.lorsanor.service.MsgService;
import com.lorsanor.ui.adapter.ChatAdapter;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.DateFormatUtils;
import com.lorsanor.utils.EmojiFilter;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;

/**
 * 聊天界面
 */
@SuppressLint("HandlerLeak")
public class ChatActivity extends FragmentActivity implements
		ExpressionGridFragment.ExpressionClickListener, ExpressionGridFragment.ExpressionDeleteClickListener {

	/**
	 * Used both as the log tag and as the page name passed to the analytics page start and end
	 * calls in onResume and onPause.
	 */
	static final String TAG = "ChatActivity";

	/**
	 * Peer id taken from the intent, defaulting to 0; the send, spinner and handler paths treat
	 * any value not above 0 as having no contact and just call back().
	 */
	private int contactId;
	private String contactAvatar;
	/**
	 * Boxed so onSaveInstanceState can skip it when null; onCreate sets it from the intent, where
	 * a missing extra gives 0.
	 */
	private Integer contactIdentity = null;

	private RelativeLayout rlRoot;

	private Button btnBack;

	private RelativeLayout rlSend;
	private ListView lvChat;
	/**
	 * Same list object the adapter renders: send appends a pending Msg to it, and handler code
	 * 4003 replaces it with a fresh read from MsgService.
	 */
	private List<Msg> data;
	private ChatAdapter adapter;

	/**
	 * Static, so every background thread posts to whichever instance last ran onCreate; each
	 * thread reads the field only when it posts its result.
	 */
	public static Handler handler;

	private FrameLayout flEmogi;

	private ImageView ivEmogi;

	private ExpressionEditText etContent;
	private Button btnSend;

	/**
	 * Last measured keyboard height in pixels; the layout listener resizes the expression panel
	 * only when a new measurement differs from this.
	 */
	private int supportSoftInputHeight;
	private boolean keyboardShown;
	/**
	 * True while the expression panel stands in for the keyboard; it decides the emoji button's
	 * next action and whether the layout listener may hide the panel.
	 */
	private boolean isEmogiShow;

	private ExpressionShowFragment expressionShowFragment;

	/**
	 * Spinner labels from R.array.report_dislike; index 1 is switched between the block and
	 * unblock texts according to Global.dislikeList.
	 */
	private String[] report_dislike;
	private Spinner spReportDislike;
	private ArrayAdapter<String> adapterReportDislike;
	private Button btnReportDislike;

	/**
	 * Footer under the messages holding the buy button; openSendSwitch chooses between showing
	 * this button and the send bar.
	 */
	private LinearLayout listFooter;
	private Button btnBuy;

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);

		this.contactId = bundle.getInt("contactId");
		this.contactAvatar = bundle.getString("contactAvatar");
		// This runs after onCreate, so saved values override the intent's; when identity was null
		// and not saved, getInt yields 0 here.
		this.contactIdentity = bundle.getInt("contactIdentity");
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		bundle.putInt("contactId", this.contactId);
		bundle.putString("contactAvatar", this.contactAvatar);
		// putInt cannot take null, so a null identity is simply left out of the bundle.
		if (null != this.contactIdentity) {
			bundle.putInt("contactIdentity", this.contactIdentity);
		}
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_chat);

		RoseApp.getInstance().addActivity(this);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		this.rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
		this.flEmogi = (FrameLayout) findViewById(R.id.fl_emogi);

		this.btnBack = (Button) findViewById(R.id.msg_btn_back);
		this.btnBack.setOnClickListener(this.backClick);

		this.lvChat = (ListView) findViewById(R.id.chat_lv);
		// Touching the list hides the keyboard; returning false leaves scrolling and item clicks
		// to the list itself.
		this.lvChat.setOnTouchListener(new View.OnTouchListener() {

			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(ChatActivity.this);
				return false;
			}
		});

		this.ivEmogi = (ImageView) findViewById(R.id.chat_iv_emogi);
		// Acts as a toggle: with the panel open it brings back the keyboard, otherwise it swaps
		// the keyboard for the panel.
		this.ivEmogi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isEmogiShow) {
					showKeyboard(ChatActivity.this, etContent);
				} else {
					replaceEmogi();
				}
			}
		});

		this.etContent = (ExpressionEditText) findViewById(R.id.chat_et_content);
		// Tapping the field while the panel is open resets the panel and reopens the keyboard.
		this.etContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showKeyboard(ChatActivity.this, etContent);
			}
		});

		this.rlSend = (RelativeLayout) findViewById(R.id.chat_rl_send);
		this.btnSend = (Button) findViewById(R.id.chat_btn_send);
		this.btnSend.setOnClickListener(this.sendClick);

		this.btnReportDislike = (Button) findViewById(R.id.chat_btn_report_dislike);
		this.btnReportDislike.setOnClickListener(this.reportDislikeClick);

		Intent intent = getIntent();
		this.contactId = intent.getIntExtra("contactId", 0);
		this.contactIdentity = intent.getIntExtra("contactIdentity", 0);
		this.contactAvatar = intent.getStringExtra("contactAvatar");

		// For contact id 10000 the report/block button is hidden; openSendSwitch also hides the
		// send bar and footer for this id.
		if (10000 == this.contactId) {
			this.btnReportDislike.setVisibility(View.GONE);
		}

		this.listFooter = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.list_footer_chat, null);
		this.btnBuy = (Button) listFooter.findViewById(R.id.chat_btn_buy);
		this.btnBuy.setOnClickListener(this.buyClick);
		// The footer is attached before setAdapter, which older ListView versions require for
		// footers to appear.
		this.lvChat.addFooterView(listFooter);

		// getMsgs also stores the list in data, so the adapter and the handler work on one shared
		// list.
		this.adapter = new ChatAdapter(this, this.lvChat, getMsgs(this), this.contactId, this.contactAvatar);
		this.lvChat.setAdapter(this.adapter);

		// getCount includes the footer, so this scrolls to the very bottom and the newest message
		// is in view.
		this.lvChat.setSelection(this.lvChat.getCount() - 1);

		setListenerToRootView();

		// Created on the main thread, so handleMessage runs on the UI thread. Codes: 4010 dislike
		// list fetched, 4003 messages refreshed, 4002 send result, 4011 and 4012 block and unblock
		// results.
		handler = new Handler() {

			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 4010:
					// Posted even when the fetch threw; then the list may still be null and
					// nothing changes. If the contact is already listed, label 1 becomes the
					// unblock text.
					if (ChatActivity.this.contactId > 0 && null != Global.dislikeList) {
						if (Global.dislikeList.contains(ChatActivity.this.contactId)) {
							if (null == ChatActivity.this.report_dislike) {
								ChatActivity.this.report_dislike = getResources().getStringArray(
										R.array.report_dislike);
							}
							ChatActivity.this.report_dislike[1] = "取消拉黑";
						}
					}
					break;
				case 4003:
					// GetThread has refreshed messages, so the chat is re-read from MsgService,
					// the adapter gets the new list, and the view scrolls to the end.
					data = getMsgs(getApplicationContext());
					adapter.refreshData(data);
					lvChat.setSelection(lvChat.getCount() - 1);
					break;
				case 4002:
					String result = "";

					// obj is the Integer from SendThread: 0 success, 1 and 2 are limit messages,
					// and anything else, including the default 20 after an exception, gives the
					// generic failure text.
					switch ((Integer) msg.obj) {
					case 1:
						result = "会员发信次数达到上限，请联系客服";
						break;
					case 2:
						result = "今天免费发信次数用完了";
						break;
					case 0:
						// On success the last item, the pending message added by send, gets the
						// current time. With null or empty data this case falls through to
						// default, but no toast appears because obj is 0.
						if (null != data && data.size() > 0) {
							Msg msgModel = data.get(data.size() - 1);
							msgModel.setSendTime(DateFormatUtils.formatDateTime(new Date()));

							adapter.refreshData(data);
							lvChat.setSelection(lvChat.getCount() - 1);

							break;
						}
					default:
						result = getString(R.string.send_msg_fail);
						break;
					}

					// Success stays silent; every other code shows the chosen text.
					if (0 != (Integer) msg.obj) {
						CommonUtils.toast(getApplicationContext(), result);
					}
					break;
				case 4011:
					// Code from AddDislikeThread, which has already added the contact to
					// Global.dislikeList on 0; 20 means the call threw.
					int addResultCode = ((Integer) msg.obj).intValue();
					String addResultText = "";
					if (0 == addResultCode) {
						addResultText = "拉黑成功";
						// The ArrayAdapter wraps this array directly, so changing index 1 changes
						// the spinner item text.
						report_dislike[1] = "取消拉黑";
					} else {
						addResultText = "拉黑失败";
					}
					CommonUtils.toast(getApplicationContext(), addResultText);
					break;
				case 4012:
					int removeResultCode = ((Integer) msg.obj).intValue();
					String removeResultText = "";
					if (0 == removeResultCode) {
						removeResultText = "取消拉黑成功";
						// Mirror of 4011: a successful unblock turns label 1 back into the block
						// text.
						report_dislike[1] = "拉黑";
					} else {
						removeResultText = "取消拉黑失败";
					}
					CommonUtils.toast(getApplicationContext(), removeResultText);
					break;
				default:
					break;
				}

			}
		};

		// Must follow the handler assignment, because it may start GetDislikeListThread, which
		// posts to handler.
		bindSpReportDislike();

		initEvent();
	}

	private void initEvent() {
		setListenerToRootView();
	}

	/**
	 * Builds the report/block spinner. If the shared list is not loaded yet, it is fetched in the
	 * background and code 4010 fixes label 1 later; otherwise label 1 is set here.
	 */
	void bindSpReportDislike() {
		report_dislike = getResources().getStringArray(R.array.report_dislike);
		this.spReportDislike = (Spinner) findViewById(R.id.chat_sp_report_dislike);

		if (null == Global.dislikeList) {
			GetDislikeListThread dislikeListThread = new GetDislikeListThread(this);
			dislikeListThread.start();
		} else {
			if (this.contactId > 0) {
				if (Global.dislikeList.contains(this.contactId)) {
					report_dislike = getResources().getStringArray(R.array.report_dislike);
					report_dislike[1] = "取消拉黑";
				}
			}
		}

		this.adapterReportDislike = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				report_dislike);
		this.adapterReportDislike.setDropDownViewResource(R.layout.spinner_item_report_dislike);// 设置下拉列表的风格
		this.spReportDislike.setAdapter(adapterReportDislike);
		// Index 2 is the resting choice; the listener sends it to its default branch, so only
		// positions 0 and 1 cause actions.
		this.spReportDislike.setSelection(2, true);
		this.spReportDislike.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
				case 0:
					// Position 0 opens the report screen for this contact.
					if (ChatActivity.this.contactId > 0) {
						Intent intent = new Intent(ChatActivity.this, Report1Activity.class);
						intent.putExtra("contactId", ChatActivity.this.contactId);
						startActivity(intent);
					} else {
						back();
					}
					break;
				case 1:
					// Position 1 toggles block state based on the shared list. If the list is not
					// loaded, it only starts the fetch, and the user must choose again after 4010
					// arrives.
					if (null != Global.dislikeList) {
						if (ChatActivity.this.contactId > 0) {
							if (Global.dislikeList.contains(ChatActivity.this.contactId)) {
								RemoveDislikeThread removeDislikeThread = new RemoveDislikeThread(
										getApplicationContext(), ChatActivity.this.contactId);
								removeDislikeThread.start();
							} else {
								AddDislikeThread addDislikeThread = new AddDislikeThread(getApplicationContext(),
										ChatActivity.this.contactId);
								addDislikeThread.start();
							}
						} else {
							back();
						}
					} else {
						GetDislikeListThread dislikeListThread = new GetDislikeListThread(ChatActivity.this);
						dislikeListThread.start();
					}
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
	}

	@Override
	public void onPause() {
		super.onPause();

		// Closes the analytics page session opened in onResume.
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Redraws from data in case messages changed while paused.
		this.adapter.refreshData(this.data);

		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Re-reads the profile on each start, so identity changes made on another screen take
		// effect when the user returns.
		openSendSwitch();

		// Refreshes messages in the background; its 4003 reply reloads the list.
		GetThread get = new GetThread();
		get.start();
	}

	private void openSendSwitch() {
		// Contact 10000 gets neither footer nor send bar. Otherwise sending is allowed when the
		// user's own identity is nonzero or the contact's identity is 20; for example own 0 and
		// contact 20 shows the send bar, while own 0 and contact 0 shows only the buy button.
		if (10000 == this.contactId) {
			this.listFooter.setVisibility(View.GONE);
			this.rlSend.setVisibility(View.GONE);
		} else {
			UserInfo profile = MyProfile.getProfile(this);

			// A missing profile counts as identity 0.
			int Identity = null == profile ? 0 : profile.getIdentity();
			if (0 != Identity) {
				this.btnBuy.setVisibility(View.GONE);
				showSendText();
			} else if (null != contactIdentity && 20 == contactIdentity) {
				this.btnBuy.setVisibility(View.GONE);
				showSendText();
			} else {
				this.btnBuy.setVisibility(View.VISIBLE);
				this.rlSend.setVisibility(View.GONE);
			}
		}
	}

	private void showSendText() {
		// Unpins and hides the expression panel, then shows the send bar pinned to the parent
		// bottom.
		RelativeLayout.LayoutParams params_emogi = new RelativeLayout.LayoutParams(this.flEmogi.getLayoutParams());
		params_emogi.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		this.flEmogi.setLayoutParams(params_emogi);
		this.flEmogi.setVisibility(View.GONE);

		this.rlSend.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams params_send = new RelativeLayout.LayoutParams(this.rlSend.getLayoutParams());
		params_send.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		this.rlSend.setLayoutParams(params_send);
	}

	private List<Msg> getMsgs(Context appContext) {
		MsgService msm = new MsgService(appContext);
		// Also assigns data, so the returned list is the one the handler later edits.
		this.data = msm.getChat(this.contactId);

		return this.data;
	}

	View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			back();
		}

	};

	View.OnClickListener reportDislikeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (isFinishing()) {
				return;
			} else {
				// Resetting to 2 first means choosing 0 or 1 again is still a selection change and
				// fires the listener.
				spReportDislike.setSelection(2, true);
				spReportDislike.performClick();
			}
		}
	};

	View.OnClickListener buyClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ChatActivity.this, BuyServiceActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * 身份认证状态
	 * 
	 * @return 0：已认证 1：手机未认证 2：身份未认证
	 */
	int isAuth() {
		// Only an empty mobile number gives a nonzero result: sex 0 gives 1 when identity is 20
		// and 2 otherwise, and sex 1 gives 1. For example sex 0, identity 0 and no mobile gives 2,
		// which leads to authAll; a null profile gives 0.
		int result = 0;

		UserInfo profile = MyProfile.getProfile(this);
		if (null != profile) {
			if (0 == profile.getSex() && TextUtils.isEmpty(profile.getMobile())) {
				if (20 == profile.getIdentity()) {
					result = 1;
				} else {
					result = 2;
				}
			}

			if (1 == profile.getSex() && TextUtils.isEmpty(profile.getMobile())) {
				result = 1;
			}
		}
		return result;
	}

	void authAll() {
		// Shown for isAuth 2: offers mobile verification or the membership purchase screen.
		new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("您的安全等级较低，请选择如下方式突破限制！")
				.setPositiveButton("手机认证", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ChatActivity.this, MobileAuthActivity.class);
						startActivity(intent);
					}
				}).setNegativeButton("开通会员", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ChatActivity.this, BuyServiceActivity.class);
						startActivity(intent);
					}
				}).create().show();
	}

	void authMobile() {
		// Shown for isAuth 1: offers only mobile verification.
		new AlertDialog.Builder(this).setTitle("温馨提示").setMessage("根据中华人民共和国相关法律规定，社交应用必须进行手机认证")
				.setPositiveButton("立即认证", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(ChatActivity.this, MobileAuthActivity.class);
						startActivity(intent);
					}
				}).create().show();
	}

	View.OnClickListener sendClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (contactId > 0) {
				String strContent = etContent.getText().toString();
				// Empty text is ignored silently. Text of only spaces shows the empty-content
				// toast, and text made only of emoji, which EmojiFilter strips to nothing, shows
				// the unsupported toast.
				if (TextUtils.isEmpty(strContent)) {
					return;
				}

				strContent = strContent.trim();
				if (strContent.length() <= 0) {
					CommonUtils.toast(getApplicationContext(), getString(R.string.msg_content_not_null), Gravity.CENTER);
					return;
				}

				strContent = EmojiFilter.removeAllEmojis(strContent).trim();
				if (TextUtils.isEmpty(strContent)) {
					CommonUtils.toast(getApplicationContext(), getResources().getString(R.string.no_support_emojj));
					return;
				}

				// Sends only when isAuth returns 0; the other codes open a verification dialog
				// instead.
				switch (isAuth()) {
				case 0: // 已认证
					send(strContent);
					break;
				case 1: // 手机未认证
					authMobile();
					break;
				case 2: // 未认证
					authAll();
					break;
				}
			} else {
				back();
			}
		}

	};

	public void send(String content) {
		// Clears the input and closes the panel or keyboard, then shows a pending message at once,
		// before SendThread's 4002 reply updates it.
		this.etContent.setText("");
		this.etContent.clearFocus();

		hideKeyboardAndEmoji(this);

		Msg msg = new Msg(0, MyProfile.userId, this.contactId, content, 1, 1, "发送中...");
		this.data.add(msg);
		this.adapter.refreshData(this.data);
		this.lvChat.setSelection(this.lvChat.getCount() - 1);

		SendThread thread = new SendThread(this.contactId, content);
		thread.start();

		// Sets the hidden-keyboard state again after the focus and layout changes above.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	class GetThread extends Thread {

		@Override
		public void run() {
			// Failures are only logged; 4003 is posted either way, so the list still reloads from
			// local storage.
			try {
				MsgService chatManager = new MsgService(ChatActivity.this);
				chatManager.refreshMsg();
			} catch (Exception e) {
				Logger.e(TAG, "get msg fail.", e);
			}

			Message msg = handler.obtainMessage(4003);
			ChatActivity.handler.sendMessage(msg);
		}
	}

	class SendThread extends Thread {
		/**
		 * Copied at construction, so later edits to the field do not change what is sent.
		 */
		private int contactId = 0;
		private String content = null;

		public SendThread(int contactId, String content) {
			this.contactId = contactId;
			this.content = content;
		}

		@Override
		public void run() {
			Message msg = null;
			// Stays 20 when send throws, which the 4002 branch reports as a generic failure.
			int result = 20;
			try {
				MsgService chatManager = new MsgService(ChatActivity.this);
				result = chatManager.send(this.contactId, this.content);
			} catch (Exception e) {
				e.printStackTrace();
			}

			msg = handler.obtainMessage(4002, result);
			ChatActivity.handler.sendMessage(msg);
		}
	}

	@Override
	public void onBackPressed() {
		back();
	}

	void back() {
		// Returns the contact id to the caller with RESULT_CANCELED before finishing.
		Intent intent = getIntent();
		intent.putExtra("contactId", this.contactId);
		ChatActivity.this.setResult(RESULT_CANCELED, intent);

		finish();
	}

	/**
	 * Blocks the contact through DislikeNet and, on code 0, adds it to the loaded shared list so
	 * later spinner choices toggle the right way; posts 4011 with the code.
	 */
	class AddDislikeThread extends Thread {
		private Context appContext;
		private int dislike;

		public AddDislikeThread(Context appContext, int dislike) {
			this.appContext = appContext;
			this.dislike = dislike;
		}

		@Override
		public void run() {
			Message msg = null;

			// 20 is kept when the call throws and is reported as failure.
			int result_code = 20;
			try {
				result_code = DislikeNet.add(this.appContext, this.dislike);
				if (result_code == 0) {
					if (null != Global.dislikeList) {
						Global.dislikeList.add(this.dislike);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "add dislike fail.", e);
			}

			msg = handler.obtainMessage(4011, result_code);
			ChatActivity.handler.sendMessage(msg);
		}
	}

	/**
	 * Unblocks through DislikeNet, updates the loaded shared list on code 0, and posts 4012 with
	 * the code.
	 */
	class RemoveDislikeThread extends Thread {
		private Context appContext;
		private int dislike;

		public RemoveDislikeThread(Context appContext, int dislike) {
			this.appContext = appContext;
			this.dislike = dislike;
		}

		@Override
		public void run() {
			Message msg = null;

			int result_code = 20;
			try {
				result_code = DislikeNet.remove(this.appContext, this.dislike);
				if (result_code == 0) {
					if (null != Global.dislikeList) {
						Global.dislikeList.remove(this.dislike);
					}
				}
			} catch (Exception e) {
				Logger.e(TAG, "remove dislike fail.", e);
			}

			msg = handler.obtainMessage(4012, result_code);
			ChatActivity.handler.sendMessage(msg);
		}
	}

	class GetDislikeListThread extends Thread {
		private Context appContext = null;

		public GetDislikeListThread(Context appContext) {
			this.appContext = appContext;
		}

		@Override
		public void run() {
			Message msg = null;
			try {
				// On failure the previous value, possibly null, is kept; 4010 is posted in both
				// cases.
				Global.dislikeList = DislikeNet.getAll(this.appContext);
			} catch (Exception e) {
				Logger.e(TAG, "get dislike list fail.", e);
			}
			msg = handler.obtainMessage(4010);
			ChatActivity.handler.sendMessage(msg);
		}
	}

	private boolean isKeyboardShown(View rootView) {
		// Reports a keyboard when the visible frame ends more than 100dp above the root's bottom.
		// For example at density 2 the limit is 200px; a root bottom of 1920 and a frame bottom of
		// 1200 differ by 720, so it is shown.
		final int softKeyboardHeight = 100;
		Rect r = new Rect();

		rootView.getWindowVisibleDisplayFrame(r);
		DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
		int heightDiff = rootView.getBottom() - r.bottom;
		return heightDiff > softKeyboardHeight * dm.density;
	}

	private void setListenerToRootView() {
		// On every layout it updates keyboardShown. When the keyboard appears at a new height, the
		// expression panel takes that height and is hidden, so a later swap to the panel matches
		// the keyboard's size.
		rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				keyboardShown = isKeyboardShown(rlRoot);

				if (flEmogi != null) {
					if (keyboardShown) {
						if (supportSoftInputHeight != getSupportSoftInputHeight()) {
							ivEmogi.setImageResource(R.drawable.fabu_biaoqing_icon);
							isEmogiShow = false;

							// The listener is removed while the panel's size changes and is added
							// back right after.
							rlRoot.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							supportSoftInputHeight = getSupportSoftInputHeight();
							flEmogi.getLayoutParams().height = supportSoftInputHeight;
							flEmogi.requestLayout();
							flEmogi.setVisibility(View.GONE);
							rlRoot.getViewTreeObserver().addOnGlobalLayoutListener(this);
						}
					} else {
						// With the keyboard gone and no panel requested, the panel is hidden and
						// the icon reset.
						if (!isEmogiShow) {
							flEmogi.setVisibility(View.GONE);
							ivEmogi.setImageResource(R.drawable.fabu_biaoqing_icon);
						}
					}
				}
			}
		});
	}

	private int getSupportSoftInputHeight() {
		Rect r = new Rect();
		// Height is the root view height minus the visible frame's bottom, less the soft buttons
		// bar on API 20 and up. For example 1920 - 1000 - 126 gives 794.
		getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
		int screenHight = getWindow().getDecorView().getRootView().getHeight();
		int softInputHeight = screenHight - r.bottom;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			softInputHeight = softInputHeight - getSoftButtonsBarHeight();
		}

		return softInputHeight;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private int getSoftButtonsBarHeight() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		int usableHeight = metrics.heightPixels;
		getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

		int realHeight = metrics.heightPixels;
		if (realHeight > usableHeight) {
			return realHeight - usableHeight;
		} else {
			return 0;
		}
	}

	@Override
	public void expressionDeleteClick(View v) {
		// Expression grid callbacks edit etContent through ExpressionShowFragment's static
		// helpers.
		ExpressionShowFragment.delete(etContent);
	}

	@Override
	public void expressionClick(String expressionName) {
		ExpressionShowFragment.input(etContent, expressionName);
	}

	private void hideKeyboard(Activity activity) {
		if (null == activity) {
			return;
		}

		// Does nothing when there is no decor view yet or it has no window token.
		View view = activity.getWindow().peekDecorView();
		if (view != null) {
			if (null == view.getWindowToken()) {
				return;
			} else {
				InputMethodManager inputmanger = (InputMethodManager) activity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		}
	}

	private void hideEmogj() {
		// Clears panel mode: resets the icon, unpins and hides the panel, and pins the send bar to
		// the bottom.
		isEmogiShow = false;
		ivEmogi.setImageResource(R.drawable.fabu_biaoqing_icon);

		RelativeLayout.LayoutParams paramsEmogiLayout = new RelativeLayout.LayoutParams(flEmogi.getLayoutParams());
		paramsEmogiLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		flEmogi.setLayoutParams(paramsEmogiLayout);
		flEmogi.setVisibility(View.GONE);

		RelativeLayout.LayoutParams paramsSendLayout = new RelativeLayout.LayoutParams(rlSend.getLayoutParams());
		paramsSendLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		rlSend.setLayoutParams(paramsSendLayout);
	}

	private void hideKeyboardAndEmoji(Activity activity) {
		// Closes whichever input is active: the panel if shown, otherwise the keyboard.
		if (isEmogiShow) {
			hideEmogj();
		} else {
			hideKeyboard(activity);
		}
	}

	private void showKeyboard(final Activity context, final View view) {
		// Resets the panel like hideEmogj, then 150 ms later focuses the view and asks the input
		// method to show the keyboard.
		isEmogiShow = false;
		ivEmogi.setImageResource(R.drawable.fabu_biaoqing_icon);

		RelativeLayout.LayoutParams paramsEmogiLayout = new RelativeLayout.LayoutParams(flEmogi.getLayoutParams());
		paramsEmogiLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
		flEmogi.setLayoutParams(paramsEmogiLayout);
		flEmogi.setVisibility(View.GONE);

		RelativeLayout.LayoutParams paramsSendLayout = new RelativeLayout.LayoutParams(rlSend.getLayoutParams());
		paramsSendLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
		rlSend.setLayoutParams(paramsSendLayout);

		new Handler().postDelayed(new Runnable() {
			public void run() {
				view.setFocusable(true);
				view.setFocusableInTouchMode(true);
				view.requestFocus();
				((InputMethodManager) (context.getSystemService(Context.INPUT_METHOD_SERVICE))).showSoftInput(view, 0);
			}
		}, 150L);
	}

	private void replaceEmogi() {
		// Enters panel mode and hides the keyboard, then 150 ms later pins the panel to the bottom
		// and places the send bar above it.
		isEmogiShow = true;
		ivEmogi.setImageResource(R.drawable.fabu_keyboard_icon);
		hideKeyboard(this);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				RelativeLayout.LayoutParams paramsEmogiLayout = new RelativeLayout.LayoutParams(flEmogi
						.getLayoutParams());
				paramsEmogiLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				flEmogi.setLayoutParams(paramsEmogiLayout);
				flEmogi.setVisibility(View.VISIBLE);

				RelativeLayout.LayoutParams paramsSendLayout = new RelativeLayout.LayoutParams(rlSend
						.getLayoutParams());
				paramsSendLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
				paramsSendLayout.addRule(RelativeLayout.ABOVE, flEmogi.getId());
				rlSend.setLayoutParams(paramsSendLayout);

				// The fragment is put into fl_emogi only while the field is null, so it is added
				// the first time only and later toggles reuse the container.
				if (null == ChatActivity.this.expressionShowFragment) {
					ChatActivity.this.expressionShowFragment = ExpressionShowFragment.newInstance();
					getSupportFragmentManager().beginTransaction()
							.replace(R.id.fl_emogi, ExpressionShowFragment.newInstance()).commit();
				}

			}

		}, 150L);
	}

}
