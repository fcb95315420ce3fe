/*
 * Collects free-text feedback and submits it in the background. Save hides the keyboard, checks
 * the text, strips emojis and starts FeedbackThread. That thread calls
 * FeedbackService.submitFeedback and posts the integer result to handler as message 8200. The
 * handler then toasts success and closes the screen, or toasts failure and stays.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.FeedbackService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.EmojiFilter;
import com.lorsanor.utils.Logger;
import com.umeng.analytics.MobclickAgent;

@SuppressLint("HandlerLeak")
public class FeedbackActivity extends BaseActivity {
	static final String TAG = "FeedbackActivity";
	private EditText etFeedback;
	private Button btnSave;
	private Button btnBack;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		this.etFeedback = ((EditText) findViewById(R.id.feedback_et_content));
		this.btnSave = ((Button) findViewById(R.id.feedback_btn_save));
		this.btnSave.setOnClickListener(saveClick);
		this.btnBack = ((Button) findViewById(R.id.feedback_btn_back));
		this.btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeedbackActivity.this.finish();
			}
		});
	}

	View.OnClickListener saveClick = new View.OnClickListener() {
		@SuppressWarnings("static-access")
		public void onClick(View v) {
			InputMethodManager manager = (InputMethodManager) getSystemService(FeedbackActivity.this.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			String str = FeedbackActivity.this.etFeedback.getText().toString();
			// The ten-character minimum is checked on the raw text before emoji removal, so a
			// message made only of emojis can pass it and is caught by the empty check after
			// filtering.
			if ((TextUtils.isEmpty(str)) || (str.length() < 10)) {
				CommonUtils.toast(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.content_more_than_10));
				return;
			}
			// Trimming after removal means text left with only spaces is rejected too.
			str = EmojiFilter.removeAllEmojis(str).trim();
			if (TextUtils.isEmpty(str)) {
				CommonUtils.toast(FeedbackActivity.this, FeedbackActivity.this.getResources().getString(R.string.no_support_emojj));
				return;
			}
			new FeedbackActivity.FeedbackThread(str).start();
		}
	};

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 8200) {
				int result = ((Integer) msg.obj).intValue();
				// Only 0 counts as success; any other value, including the -1 left by an
				// exception, keeps the screen open so the user can retry.
				if (result == 0) {
					String str = FeedbackActivity.this.getResources().getString(R.string.submit_success);
					CommonUtils.toast(FeedbackActivity.this.getApplicationContext(), str);
					FeedbackActivity.this.finish();
				} else {
					String str = FeedbackActivity.this.getResources().getString(R.string.submit_fail);
					CommonUtils.toast(FeedbackActivity.this.getApplicationContext(), str);
				}
			}
		}
	};

	class FeedbackThread extends Thread {
		private String content;

		public FeedbackThread(String content) {
			this.content = content;
		}

		public void run() {
			// Starts at -1 so that a thrown exception still posts a failure result instead of
			// leaving the screen with no reply.
			int result = -1;
			try {
				FeedbackService fs = new FeedbackService(FeedbackActivity.this);
				result = fs.submitFeedback(this.content);
			} catch (Exception e) {
				Logger.e("FeedbackActivity", "save Feedback", e);
			}
			FeedbackActivity.this.handler.sendMessage(FeedbackActivity.this.handler.obtainMessage(8200, Integer.valueOf(result)));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("FeedbackActivity");
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("FeedbackActivity");
		MobclickAgent.onPause(this);
	}
	
}
