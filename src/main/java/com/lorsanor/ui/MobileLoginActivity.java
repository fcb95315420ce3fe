/*
 * Runs a phone-number login screen. A click on the code button checks the number, then fetches an
 * auth code on a background thread and starts a 60-second resend countdown. A click on submit
 * checks both fields and posts the number and code on another thread. Both threads hand their
 * result to the handler as message 8100 or 8101, so the toasts and navigation run on the main
 * thread. A successful result either stores the returned account and opens WelcomeActivity, or
 * forwards the number and code to MobileLoginSignupActivity.
 */
package com.lorsanor.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresPermission;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.service.MobileLoginService;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Logger;

import org.json.JSONObject;

public class MobileLoginActivity extends BaseActivity {
	private EditText etMobile, etAuthCode;
	private Button btnBack, btnAuthCode, btnSubmit;
	/**
	 * Assigned in onCreate; both worker threads post to it, and they are only started from click
	 * listeners, so it is set before any thread uses it.
	 */
	public Handler handler;

	/**
	 * Kept from the last submit that passed validation, so the 8101 handler can pass the number
	 * and code on to the signup screen.
	 */
	private String mobile;
	private String authCode;

	// 请求获取验证码
	View.OnClickListener authCodeClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String mobile = etMobile.getText().toString();
			// The check returns 0 for a usable number, and 1 or 2 for the two cases that show a
			// prompt instead.
			int status = CommonUtils.isMobile(mobile);
			switch (status) {
			case 0:
				new GetAuthCodeThread(mobile).start();
				// The countdown starts as soon as the request is sent, whatever the server later
				// answers.
				timer.start();
				break;
			case 1:
				CommonUtils.toast(MobileLoginActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileLoginActivity.this, "手机号码格式不支持", Gravity.CENTER);
				break;
			}
		}
	};

	/**
	 * Counts 60 seconds in 1-second ticks and keeps the code button disabled until onFinish
	 * re-enables it.
	 */
	private CountDownTimer timer = new CountDownTimer(60 * 1000, 1 * 1000) {

		@Override
		public void onTick(long millisUntilFinished) {
			// The isFinishing checks stop a tick from updating the button of an activity that is
			// closing.
			if (!isFinishing()) {
				btnAuthCode.setEnabled(false);
				// Integer division truncates, so 45999 ms left shows as 45.
				btnAuthCode.setText(millisUntilFinished / 1000 + "秒后可重发");
			}
		}

		@Override
		public void onFinish() {
			if (!isFinishing()) {
				btnAuthCode.setEnabled(true);
				btnAuthCode.setText("免费获取验证码");
			}
		}

	};

	// 点击提交按钮
	View.OnClickListener submitClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String mobile = etMobile.getText().toString();
			String code = etAuthCode.getText().toString();
			int status = CommonUtils.isMobile(mobile);
			switch (status) {
			case 0:
				// The code uses the same 0/1/2 result scheme as the phone number check.
				status = CommonUtils.isNumber(code);
				switch (status) {
				case 0:
					MobileLoginActivity.this.mobile = mobile;
					MobileLoginActivity.this.authCode = code;
					new SubmitThread(mobile, code).start();
					break;
				case 1:
					CommonUtils.toast(MobileLoginActivity.this, "请输入验证码", Gravity.CENTER);
					break;
				case 2:
					CommonUtils.toast(MobileLoginActivity.this, "验证码不是数字", Gravity.CENTER);
					break;
				}
				break;
			case 1:
				CommonUtils.toast(MobileLoginActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileLoginActivity.this, "手机号码不支持", Gravity.CENTER);
				break;
			}
		}

	};

	// 跳转到登陆页面
	View.OnClickListener backClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			back();
		}

	};

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// One watcher serves both fields, so each edit re-reads both lengths rather than only
			// the field that changed.
			int mobileLen = etMobile.getText().toString().length();
			int codeLen = etAuthCode.getText().toString().length();
			setSubmitBtnEnable(mobileLen, codeLen);
		}

	};

	/**
	 * 请求获取验证码
	 */
	class GetAuthCodeThread extends Thread {
		private String mobile;

		public GetAuthCodeThread(String mobile) {
			this.mobile = mobile;
		}

		@RequiresPermission("android.permission.READ_PHONE_STATE")
		@Override
		public void run() {
			int authCodeStatus;
			try {
				MobileLoginService service = new MobileLoginService(MobileLoginActivity.this);
				authCodeStatus = service.getAuthCode(mobile);
			} catch (Exception e) {
				// A thrown exception becomes -1, which falls through to the default failure toast
				// in the handler.
				authCodeStatus = -1;
				e.printStackTrace();
			}
			// obtainMessage stores the int as an Integer, which the 8100 branch casts back.
			handler.sendMessage(handler.obtainMessage(8100, authCodeStatus));
		}
	}

	/**
	 * 提交手机号和验证码
	 */
	class SubmitThread extends Thread {
		private String code;
		private String mobile;

		public SubmitThread(String mobile, String code) {
			this.mobile = mobile;
			this.code = code;
		}

		@Override
		public void run() {
			// Stays null if submit throws; the handler then treats the result as status 20.
			JSONObject jsonObject = null;
			try {
				MobileLoginService service = new MobileLoginService(MobileLoginActivity.this);
				jsonObject = service.submit(mobile, code);
			} catch (Exception e) {
				Logger.e("SignupActivity", "mobile login submit fail.", e);
			}
			handler.sendMessage(handler.obtainMessage(8101, jsonObject));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mobile_login);
		RoseApp.getInstance().addActivity(this);
		btnBack = (Button) findViewById(R.id.mobile_login_btn_back);
		btnAuthCode = (Button) findViewById(R.id.mobile_login_auth_code_button);
		btnSubmit = (Button) findViewById(R.id.mobile_login_submit_button);

		etMobile = (EditText) findViewById(R.id.mobile_login_phone_number_edittext);
		etAuthCode = (EditText) findViewById(R.id.mobile_login_auth_code_edittext);

		btnBack.setOnClickListener(backClick);
		btnAuthCode.setOnClickListener(authCodeClick);
		btnSubmit.setOnClickListener(submitClick);

		// The submit button starts disabled until both fields reach the required lengths.
		setSubmitBtnEnable(0, 0);
		etMobile.addTextChangedListener(textWatcher);
		etAuthCode.addTextChangedListener(textWatcher);

		handler = new Handler() {

			public void handleMessage(Message msg) {
				JSONObject jsonObject = null;
				switch (msg.what) {
				// 验证码请求结果的提示消息
				case 8100:
					Integer authCodeStatus = (Integer) msg.obj;
					switch (authCodeStatus) {
					case 0:
						CommonUtils.toast(getApplicationContext(), "验证码发送成功", Gravity.CENTER);
						break;
					case 1:
						CommonUtils.toast(getApplicationContext(), "一分钟只能发送一次验证码", Gravity.CENTER);
						break;
					case 2:
						CommonUtils.toast(getApplicationContext(), "今天累计免费发送次数用完了", Gravity.CENTER);
						break;
					default:
						CommonUtils.toast(getApplicationContext(), "验证码发送失败", Gravity.CENTER);
						break;
					}
					break;
				// 手机登录验证结果的消息
				case 8101:
					jsonObject = (JSONObject) msg.obj;
					// The default of 20 sends a null result or a missing ret_code to the final
					// failure toast.
					int status = 20;
					if (jsonObject != null) {
						status = jsonObject.optInt("ret_code", 20);
					}
					if (status == 0) {
						// Reuses the variable for the nested "data" object; a status of 0 without
						// it still shows the failure toast.
						jsonObject = jsonObject.optJSONObject("data");
						if (jsonObject != null) {
							// 修改本地保存的账号和密码
							String userIdStr = jsonObject.optString("user_id");
							String usernameStr = jsonObject.optString("username");
							String passwordStr = jsonObject.optString("password");
							// 保存用户帐号
							FileUtils.writeAccount(MobileLoginActivity.this, usernameStr, passwordStr);
							String[] account = new String[] { usernameStr, passwordStr };
							MyProfile.setAccount(MobileLoginActivity.this, account);

							// 清空切换账号以前的用户信息
							MyProfile.clear();
							// The new user id and profile are set only after MyProfile.clear, so
							// they belong to the account just stored.
							MyProfile.userId = Integer.valueOf(userIdStr);
							UserInfo userInfo = new UserInfo();
							userInfo.setUsername(usernameStr);
							userInfo.setPassword(passwordStr);
							MyProfile.setProfile(MobileLoginActivity.this, userInfo);
							// 清除聊天记录
							new MsgService(MobileLoginActivity.this).deleteAll();
							// 跳转到首页
							Intent intent = new Intent(MobileLoginActivity.this, WelcomeActivity.class);
							startActivity(intent);
							// Closes this screen through the application's activity list, which it
							// joined in onCreate.
							RoseApp.getInstance().closeActivity(MobileLoginActivity.this);
							CommonUtils.toast(getApplicationContext(), "验证成功", Gravity.CENTER);
						} else {
							CommonUtils.toast(getApplicationContext(), "验证失败", Gravity.CENTER);
						}
					} else if (status == 1) {
						CommonUtils.toast(getApplicationContext(), "验证成功，请完善信息", Gravity.CENTER);
						Intent intent = new Intent(MobileLoginActivity.this, MobileLoginSignupActivity.class);
						intent.putExtra("mobile", mobile);
						intent.putExtra("authCode", authCode);
						startActivity(intent);
						// Calls finish instead of back(), so LoginActivity is not opened on the
						// way to signup.
						finish();
					} else if (status == 2) {
						CommonUtils.toast(getApplicationContext(), "验证码错误", Gravity.CENTER);
					} else {
						CommonUtils.toast(getApplicationContext(), "验证失败", Gravity.CENTER);
					}
					break;
				default:
					break;
				}
			}
		};
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		back();
	}

	/**
	 * Shared by the back button and the system back key; it opens LoginActivity and then finishes
	 * this screen.
	 */
	void back() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Cancelling stops pending ticks from reaching the button after the screen is destroyed.
		// Nulling the field makes a second call skip this block.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		super.onDestroy();
	}

	private void setSubmitBtnEnable(int mobileLen, int codeLen) {
		// Both lengths must match exactly: an 11-character number with a 5-character code leaves
		// submit disabled.
		if (11 == mobileLen && 6 == codeLen) {
			btnSubmit.setEnabled(true);
		} else {
			btnSubmit.setEnabled(false);
		}
	}

}
