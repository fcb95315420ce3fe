/*
 * Runs the phone-number verification screen: the user enters a number, asks for a code by SMS,
 * then submits the code. Input is checked on the UI thread with CommonUtils, and only valid input
 * starts a worker thread that calls MobileService. Each worker posts its integer result to the
 * shared handler, which shows a toast. For a successful submit the handler also stores the
 * verified number and closes the page. The handler field is set in onCreate together with the
 * click listeners, so it exists before any worker can run.
 */
package com.lorsanor.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.service.MobileService;
import com.lorsanor.utils.CommonUtils;

/**
 * 手机验证页
 */
public class MobileAuthActivity extends BaseActivity {
	private Button btnBack;
	private Button btnAuthCode;
	private Button btnSubmit;
	private EditText etMobile;
	private EditText etAuthCode;
	/**
	 * Written once in onCreate and read by both worker threads to post their results back.
	 */
	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mobile_auth);
		RoseApp.getInstance().addActivity(this);
		btnBack = (Button) this.findViewById(R.id.mobile_btn_back);
		btnAuthCode = (Button) findViewById(R.id.auth_code_button);
		btnSubmit = (Button) findViewById(R.id.submit_button);
		etMobile = (EditText) findViewById(R.id.phone_number_edittext);
		etAuthCode = (EditText) findViewById(R.id.auth_code_edittext);
		btnBack.setOnClickListener(backClick);
		btnAuthCode.setOnClickListener(authCodeClick);
		btnSubmit.setOnClickListener(submitClick);

		// This handler is built on the main thread with no Looper argument, so it runs on the main
		// looper. Worker threads post here because toasts and finish must run on the UI thread.
		// For 8000 msg.obj is the autoboxed result; 8001 has it in arg1 and the number checked in obj.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 8000:	// 获取验证码结果
					switch ((Integer) msg.obj) {
					case 0:	// 发送成功
						CommonUtils.toast(getApplicationContext(), "验证码发送成功", Gravity.CENTER);
						break;
					case 1:	// 1分种只能发送一次
						CommonUtils.toast(getApplicationContext(), "一分钟只能发送一次验证码", Gravity.CENTER);
						break;
					case 2:	// 一天只能发送一定次数
						CommonUtils.toast(getApplicationContext(), "今天累计免费发送次数用完了", Gravity.CENTER);
						break;
					case 3:	// mobile 已经被认证过
						CommonUtils.toast(getApplicationContext(), "此手机号已被验证过，请更换手机号", Gravity.CENTER);
						break;
					// Catches -1, which the worker sends when getAuthCode throws, and any code
					// outside 0 to 3.
					default:
						CommonUtils.toast(getApplicationContext(), "验证码发送失败", Gravity.CENTER);
						break;
					}
					break;
				case 8001:	// 提交验证结果
					// Code 0 means accepted and 1 a wrong code. Anything else, including -1 from a
					// thrown submit, gets the generic failure toast.
					switch(msg.arg1){
					case 0:
						// Saves the number that was checked, whatever the field holds now. A failure
						// here is only logged: the success toast still shows and the page closes.
						try {
							MobileService mobileService=new MobileService(getApplicationContext());
							mobileService.uptMobile((String) msg.obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
						CommonUtils.toast(getApplicationContext(), "验证成功", Gravity.CENTER);
						back();
						break;
					case 1:
						CommonUtils.toast(getApplicationContext(), "验证码错误", Gravity.CENTER);
						break;
					default:
						CommonUtils.toast(getApplicationContext(), "验证失败", Gravity.CENTER);
						break;
					}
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
	 * 退出
	 */
	void back() {
		finish();
	}
	
	/**
	 * 监听-返回
	 */
	View.OnClickListener backClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			back();
		}
	};
	
	/**
	 * 监听-获取验证码
	 */
	View.OnClickListener authCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The text is read at tap time and handed to the thread, so edits made while the
			// request runs do not change it.
			String mobile=etMobile.getText().toString();
			// Going by the toasts, 0 is a usable number, 1 an empty field and 2 an unsupported
			// number. Any other return does nothing.
			switch(CommonUtils.isMobile(mobile)){
			case 0:
				new GetAuthCodeThread(mobile).start();
				break;
			case 1:
				CommonUtils.toast(MobileAuthActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileAuthActivity.this, "手机号码不支持", Gravity.CENTER);
				break;
			}
		}
	};
	
	/**
	 * 获取验证码的线程
	 */
	class GetAuthCodeThread extends Thread{
		private String mobile;
		public GetAuthCodeThread(String mobile){
			this.mobile=mobile;
		}
		@Override
		public void run() {
			// Stays -1 if getAuthCode throws, so the handler shows the send-failure toast.
			int result=-1;
			try {
				MobileService mobileService=new MobileService(MobileAuthActivity.this);
				result=mobileService.getAuthCode(mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Posted after the try block, so the user gets a toast whether or not the call threw.
			handler.sendMessage(handler.obtainMessage(8000, result));
		}
	}
	
	/**
	 * 监听-提交
	 */
	View.OnClickListener submitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile=etMobile.getText().toString();
			String code=etAuthCode.getText().toString();
			// The number is checked before the code. With both fields empty, only the enter-number
			// prompt appears.
			switch(CommonUtils.isMobile(mobile)){
			case 0:
				// Going by the toasts, 0 means digits only, 1 empty and 2 not numeric. The submit
				// thread starts only on 0.
				switch(CommonUtils.isNumber(code)){
				case 0:
					new SubmitThread(mobile, code).start();
					break;
				case 1:
					CommonUtils.toast(MobileAuthActivity.this, "请输入验证码", Gravity.CENTER);
					break;
				case 2:
					CommonUtils.toast(MobileAuthActivity.this, "验证码不是数字", Gravity.CENTER);
					break;
				}
				break;
			case 1:
				CommonUtils.toast(MobileAuthActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileAuthActivity.this, "手机号码不支持", Gravity.CENTER);
				break;
			}
		}
	};
	
	/**
	 * Holds the number and code captured at tap time and sends them to MobileService.submit off
	 * the UI thread.
	 */
	class SubmitThread extends Thread{
		private String mobile;
		private String code;
		public SubmitThread(String mobile,String code){
			this.mobile=mobile;
			this.code=code;
		}
		@Override
		public void run() {
			// Stays -1 if submit throws, which lands in the handler's generic failure branch.
			int result=-1;
			try {
				MobileService mobileService=new MobileService(MobileAuthActivity.this);
				result=mobileService.submit(mobile, code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result goes in arg1 and the number in obj, so the handler stores the number that
			// was actually verified. arg2 is unused.
			handler.sendMessage(handler.obtainMessage(8001, result, 0, mobile));
		}
	}
	
}
