/*
 * Runs the phone-number verification screen shown at startup, with a way to skip it. Valid input
 * starts a worker thread that calls MobileService, and each worker posts its integer result to the
 * shared handler, which shows a toast. A successful submit stores the verified number and moves on
 * to MainActivity. The skip button takes the same jumpMain path without verifying. The back key
 * only closes this screen and does not open the main page.
 */
package com.lorsanor.ui;

import android.content.Intent;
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
 * 首页启动时的手机验证页
 */
public class MobileAuthStartActivity extends BaseActivity {
	private Button btnAuthCode;
	private Button btnSubmit;
	private Button btnJump;
	private EditText etMobile;
	private EditText etAuthCode;
	/**
	 * Set once in onCreate and read by both worker threads when they post their results.
	 */
	public Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_mobile_auth_start);
		RoseApp.getInstance().addActivity(this);
		btnJump = (Button) this.findViewById(R.id.btn_jump);
		btnAuthCode = (Button) findViewById(R.id.auth_code_button);
		btnSubmit = (Button) findViewById(R.id.submit_button);
		etMobile = (EditText) findViewById(R.id.phone_number_edittext);
		etAuthCode = (EditText) findViewById(R.id.auth_code_edittext);
		btnJump.setOnClickListener(jumpClick);
		btnAuthCode.setOnClickListener(authCodeClick);
		btnSubmit.setOnClickListener(submitClick);

		// This handler is built on the main thread without a Looper, so it runs on the main
		// looper. Workers post here because toasts and navigation must run on the UI thread.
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
					// Catches -1, sent when getAuthCode throws, and any code outside 0 to 3.
					default:
						CommonUtils.toast(getApplicationContext(), "验证码发送失败", Gravity.CENTER);
						break;
					}
					break;
				case 8001:	// 提交验证结果
					// 0 means accepted and 1 a wrong code. Any other value, such as -1 from a
					// thrown submit, gets the generic failure toast.
					switch(msg.arg1){
					case 0:
						// Stores the number that was checked, whatever the field holds now. A failure
						// is only logged, and the user still moves on to the main page.
						try {
							MobileService mobileService=new MobileService(getApplicationContext());
							mobileService.uptMobile((String) msg.obj);
						} catch (Exception e) {
							e.printStackTrace();
						}
						CommonUtils.toast(getApplicationContext(), "验证成功", Gravity.CENTER);
						jumpMain();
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
	
	/**
	 * 跳过执行
	 */
	void jumpMain(){
		// Starts the main page first and then finishes this screen, so this screen is removed from
		// the back stack.
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		back();
	}
	
	/**
	 * 监听-跳过
	 */
	View.OnClickListener jumpClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			jumpMain();
		}
	};
	
	/**
	 * 重写返回键
	 */
	@Override
	public void onBackPressed() {
		// Unlike the skip button, the back key only finishes the screen and does not start
		// MainActivity.
		back();
	}
	
	/**
	 * 退出ACT
	 */
	void back() {
		finish();
	}

	
	/**
	 * 监听-获取验证码
	 */
	View.OnClickListener authCodeClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The field is read at tap time, so later edits do not change a request that is
			// already running.
			String mobile=etMobile.getText().toString();
			// Going by the toasts, 0 is a usable number, 1 an empty field and 2 unsupported. Other
			// values do nothing.
			switch(CommonUtils.isMobile(mobile)){
			case 0:
				new GetAuthCodeThread(mobile).start();
				break;
			case 1:
				CommonUtils.toast(MobileAuthStartActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileAuthStartActivity.this, "手机号码不支持", Gravity.CENTER);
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
			// Stays -1 when getAuthCode throws, and the handler turns that into the send-failure
			// toast.
			int result=-1;
			try {
				MobileService mobileService=new MobileService(MobileAuthStartActivity.this);
				result=mobileService.getAuthCode(mobile);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Sent outside the try block, so a failed request still gets a toast.
			handler.sendMessage(handler.obtainMessage(8000, result));
		}
	}
	
	/**
	 * 监听-提交
	 */
	View.OnClickListener submitClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String str_mobile=etMobile.getText().toString();
			String str_code=etAuthCode.getText().toString();
			// The number is validated before the code. An empty number with a bad code shows only
			// the number prompt.
			switch(CommonUtils.isMobile(str_mobile)){
			case 0:
				// Going by the toasts, 0 means digits, 1 empty and 2 not numeric. Only 0 starts
				// the submit thread.
				switch(CommonUtils.isNumber(str_code)){
				case 0:
					new SubmitThread(str_mobile, str_code).start();
					break;
				case 1:
					CommonUtils.toast(MobileAuthStartActivity.this, "请输入验证码", Gravity.CENTER);
					break;
				case 2:
					CommonUtils.toast(MobileAuthStartActivity.this, "验证码不是数字", Gravity.CENTER);
					break;
				}
				break;
			case 1:
				CommonUtils.toast(MobileAuthStartActivity.this, "请输入手机号", Gravity.CENTER);
				break;
			case 2:
				CommonUtils.toast(MobileAuthStartActivity.this, "手机号码不支持", Gravity.CENTER);
				break;
			}
		}
	};
	
	/**
	 * Carries the number and code from the tap into a background call to MobileService.submit.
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
			// Left at -1 if submit throws, which falls into the handler's generic failure branch.
			int result=-1;
			try {
				MobileService mobileService=new MobileService(MobileAuthStartActivity.this);
				result=mobileService.submit(mobile, code);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The number travels in obj so the handler saves the number that was verified, not the
			// field's current text. arg2 is unused.
			handler.sendMessage(handler.obtainMessage(8001, result, 0, mobile));
		}
	}
	
}
