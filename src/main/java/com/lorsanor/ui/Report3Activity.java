/*
 * Free-text reporting step for a contact. The contact id arrives as an intent extra and survives
 * recreation through the saved instance state. Tapping save checks the text and starts
 * ReportThread, which submits the Report with the user id, contact id and content through
 * ReportNet. It posts the result to the handler with what 6000, where 0 closes the screen and
 * anything else shows a failure toast.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Report;
import com.lorsanor.net.ReportNet;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;

/**
 * 举报<br>
 */
public class Report3Activity extends BaseActivity {
	private Button btnBack;
	private Button btnSave;
	private EditText etContent;
	/**
	 * Id of the reported contact, passed on as the Report's cheater field; it is 0 if the
	 * launching intent gave none.
	 */
	private int contactId;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Called after onCreate, so the saved id overrides the one read from the intent.
		contactId = savedInstanceState.getInt("contactId");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("contactId", this.contactId);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_step3);
		RoseApp.getInstance().addActivity(this);

		this.contactId = getIntent().getIntExtra("contactId", 0);

		this.btnBack = (Button) this.findViewById(R.id.report_step3_btn_back);
		this.btnBack.setOnClickListener(backClick);

		this.btnSave = (Button) this.findViewById(R.id.report_step3_btn_save);
		this.btnSave.setOnClickListener(saveClick);

		this.etContent = (EditText) this
				.findViewById(R.id.report_step3_et_content);
	}

	View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			back();
		}
	};

	View.OnClickListener saveClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 1、非空检查
			String content = etContent.getText().toString();
			// Empty text is rejected first, so the length check below never sees an empty string.
			if (TextUtils.isEmpty(content)) {
				String tip = getResources().getString(
						R.string.content_can_not_empty);
				CommonUtils.toast(Report3Activity.this, tip);
				return;
			}
			// 2、长度检查
			if (content.trim().length() < 15) {
				String tip = getResources().getString(
						R.string.content_may_not_be_less_than_15_words);
				CommonUtils.toast(Report3Activity.this, tip);
				return;
			}

			// 保存
			new ReportThread(contactId, content).start();
		}
	};

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 6000) {
				if ((Integer) msg.obj == 0) {
					String tip = getResources().getString(
							R.string.report_success);
					CommonUtils.toast(getApplicationContext(), tip);
					// 关闭界面
					back();
				} else {
					String tip = getResources().getString(
							R.string.report_failed);
					CommonUtils.toast(getApplicationContext(), tip);
				}
			}
		}
	};

	void back() {
		finish();
	}

	class ReportThread extends Thread {
		private int cheater;
		private String content;

		public ReportThread(int cheater, String content) {
			super();
			this.cheater = cheater;
			this.content = content;
		}

		@Override
		public void run() {
			int result;

			try {
				// Built fresh on each save; the user id is read from the stored profile at that
				// moment.
				Report report = new Report();
				report.setUserId(MyProfile.getProfile(Report3Activity.this)
						.getUserId());
				report.setCheater(cheater);
				report.setContent(content);

				// 发送内容
				result = ReportNet.submit(Report3Activity.this, report);
			} catch (Exception e) {
				// Any exception is logged and turned into -1, which the handler treats as a
				// failure.
				Logger.e("SignupActivity", "report fail", e);
				result = -1;
			}

			handler.sendMessage(handler.obtainMessage(6000,
					result));
		}
	}
}
