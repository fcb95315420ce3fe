/*
 * Second step of reporting a contact. Each preset category button sends a fixed category label as
 * the report content on a background thread. The "other" button forwards the contact id to
 * Report3Activity for free text and closes this screen. ReportThread builds a Report from the
 * signed-in user's id, the contact id and the content, calls ReportNet.submit, and posts the
 * result code to the handler with what 6000. Only a result of 0 closes the screen; any other
 * value, including -1 for an exception, shows a failure toast and leaves the categories on screen.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.Report;
import com.lorsanor.net.ReportNet;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Logger;

/**
 * 举报<br>
 * Second reporting step. Each category button submits at once, and "other" opens the free-text
 * step instead.
 */
public class Report2Activity extends BaseActivity {
	private Button btnBack;
	private Button btnSurrogate;
	private Button btnWineCheater;
	private Button btnMoneyCheater;
	private Button btnSellAndAds;
	private Button btnMlm;
	private Button btnSexWrong;
	private Button btnSexService;
	private Button btnOther;
	/**
	 * Id of the contact being reported, taken from the "contactId" extra (0 when the extra is
	 * missing) and sent as the Report's cheater field.
	 */
	private int contactId;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Runs after onCreate, so the saved value replaces the one onCreate read from the intent
		// when the activity is recreated.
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
		setContentView(R.layout.activity_report_step2);
		RoseApp.getInstance().addActivity(this);

		this.contactId = getIntent().getIntExtra("contactId", 0);

		this.btnBack = (Button) this.findViewById(R.id.report_step2_btn_back);
		this.btnBack.setOnClickListener(backClick);

		this.btnSurrogate = (Button) this
				.findViewById(R.id.report_step2_btn_surrogate);
		this.btnSurrogate.setOnClickListener(surrogateClick);

		this.btnWineCheater = (Button) this
				.findViewById(R.id.report_step2_btn_wine_cheater);
		this.btnWineCheater.setOnClickListener(wineCheaterClick);

		this.btnMoneyCheater = (Button) this
				.findViewById(R.id.report_step2_btn_money_cheater);
		this.btnMoneyCheater.setOnClickListener(moneyCheaterClick);

		this.btnSellAndAds = (Button) this
				.findViewById(R.id.report_step2_btn_sell_and_ads);
		this.btnSellAndAds.setOnClickListener(sellAndAdsClick);

		this.btnMlm = (Button) this.findViewById(R.id.report_step2_btn_mlm);
		this.btnMlm.setOnClickListener(mlmClick);

		this.btnSexWrong = (Button) this
				.findViewById(R.id.report_step2_btn_wine_sex_wrong);
		this.btnSexWrong.setOnClickListener(sexWrongClick);

		this.btnSexService = (Button) this
				.findViewById(R.id.report_step2_btn_sex_service);
		this.btnSexService.setOnClickListener(sexServiceClick);

		this.btnOther = (Button) this.findViewById(R.id.report_step2_btn_other);
		this.btnOther.setOnClickListener(otherClick);
	}

	View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	};

	View.OnClickListener surrogateClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("代孕");
		}
	};

	View.OnClickListener wineCheaterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("酒托；饭托");
		}
	};

	View.OnClickListener moneyCheaterClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("钱财欺诈");
		}
	};

	View.OnClickListener sellAndAdsClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("推销；广告");
		}
	};

	View.OnClickListener mlmClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("传销");
		}
	};

	View.OnClickListener sexWrongClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("性别不对");
		}
	};

	View.OnClickListener sexServiceClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			report("性服务");
		}
	};

	View.OnClickListener otherClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Uses the same "contactId" key that Report3Activity reads. Finishing here means
			// backing out of step three skips this screen.
			Intent intent = new Intent(Report2Activity.this,
					Report3Activity.class);
			intent.putExtra("contactId", contactId);
			startActivity(intent);
			back();
		}
	};

	@SuppressLint("HandlerLeak")
	public final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 6000) {
				// Unboxes the result: 0 is success, and every other value, such as the -1 set on
				// an exception, counts as failure.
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

	/**
	 * Each call starts its own thread, so every tap sends a separate request.
	 */
	void report(String content) {
		new ReportThread(contactId, content).start();
	}

	void back() {
		finish();
	}

	/**
	 * Keeps the network call off the main thread and reports back only through the handler.
	 */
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
				Report report = new Report();
				// Reads the reporter's id from the stored profile at submit time, not when the
				// screen opened.
				report.setUserId(MyProfile.getProfile(Report2Activity.this)
						.getUserId());
				report.setCheater(cheater);
				report.setContent(content);

				// 发送内容
				result = ReportNet.submit(Report2Activity.this, report);
			} catch (Exception e) {
				// Any exception, from reading the profile or from the request, becomes -1, so the
				// handler shows the failure tip.
				Logger.e("SignupActivity", "report fail", e);
				result = -1;
			}

			// obtainMessage boxes the int result into msg.obj, which the handler casts back to
			// Integer.
			handler.sendMessage(handler.obtainMessage(6000,
					result));
		}
	}
}
