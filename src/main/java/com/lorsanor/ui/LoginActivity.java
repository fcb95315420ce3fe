/*
 * Signs a user in with a username and password, prefilling the fields from the saved account file
 * or, failing that, the locally stored profile. A login tap posts the credentials with a signature
 * through HttpHelper, which hands the reply to MyHandler as message 8080. On success the handler
 * saves the account, sets MyProfile to the new user id, requests the full profile, deletes stored
 * messages, opens the welcome screen and closes this one. The mobile-login and signup buttons
 * replace this screen rather than stacking on it.
 */
package com.lorsanor.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONObject;

/**
 * 登录窗口
 */
public class LoginActivity extends BaseActivity {

	static final String TAG = "LoginActivity";

	private Button btnLogin;
	private Button btnMobileLogin;
	private Button btnSignup;
	private EditText etUserName;
	private EditText etPassword;

	private String username;
	private String password;

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);
		// 初始化组件
		btnLogin = (Button) findViewById(R.id.login_btn_login);
		btnSignup = (Button) findViewById(R.id.login_btn_signup);
		btnMobileLogin = (Button) findViewById(R.id.login_btn_mobile_login);
		
		etUserName = (EditText) findViewById(R.id.login_username);
		etPassword = (EditText) findViewById(R.id.login_passwrod);
		btnLogin.setOnClickListener(loginClick);
		btnSignup.setOnClickListener(signupClick);
		btnMobileLogin.setOnClickListener(mobileLoginClick);

		initAccount();
	}

	/**
	 * The account file wins and the local profile table is read only when the file yields null;
	 * account[0] is the username and account[1] the password.
	 */
	void initAccount() {
		String[] account = FileUtils.readAccount(this);
		if (account == null) {
			/** 直接查询本地帐号信息 **/
			ProfileMapper profileMapper = new ProfileMapper(this);
			UserInfo userInfo = profileMapper.select();
			if (userInfo != null) {
				account = new String[] { userInfo.getUsername(),
						userInfo.getPassword() };
			}
		}
		if (account != null) {
			etUserName.setText(account[0]);
			etPassword.setText(account[1]);
		}
	}

	View.OnClickListener loginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			username = etUserName.getText().toString();
			password = etPassword.getText().toString();

			// check shows a toast for the first empty field and no request is sent.
			if (check(username, password)) {
				// 如果用户名密码都有效
				HttpHelper httpHelper = new HttpHelper();
				Handler handler = new MyHandler();
				Map<String, Object> params = ParamUtils.getParams(LoginActivity.this);
				params.put("username", String.valueOf(username));
				params.put("password", String.valueOf(password));

				// The signature is built from the map after both credentials are added, so it
				// covers them; 8080 is the code MyHandler switches on.
				httpHelper.getHtmlByPostThread(
						Constant.URL_API + "login", params, handler, 8080,
						ParamUtils.buildSign(params));
			}
		}
	};
	
	View.OnClickListener mobileLoginClick = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, MobileLoginActivity.class);
			startActivity(intent);
			// Finishing here means this login screen is not left under the mobile-login screen.
			finish();
		}};
	
	View.OnClickListener signupClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Username is checked before password, so with both empty only the username toast appears.
	 */
	boolean check(String username, String password) {
		if (TextUtils.isEmpty(username)) {
			CommonUtils.toast(this, getResources().getString(R.string.username_can_not_empty));
		} else if (TextUtils.isEmpty(password)) {
			CommonUtils.toast(this, getResources().getString(R.string.password_can_not_empty));
		} else {
			return true;
		}
		return false;
	}

	/**
	 * 查询个人资料
	 * 
	 * @param userId
	 */
	protected void setMyProfile(int userId) {
		// Asks for the user's own profile, with self set to 1, and tags the reply with code 8002.
		HttpHelper httpHelper = new HttpHelper();
		Handler handler = new MyHandler();
		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", String.valueOf(userId));
		params.put("self", "1");
		httpHelper.getHtmlByPostThread(
				Constant.URL_API + "get_profile", params, handler, 8002,
				ParamUtils.buildSign(params));
	}

	@Override
	public void onResume() {
		super.onResume();
		// Page start and resume are paired with page end and pause in onPause under the same TAG.
		MobclickAgent.onPageStart(TAG); // 统计页面
		MobclickAgent.onResume(this); // 统计时长
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	/**
	 * 用户按返回键退出方法
	 */
	@Override
	public void onBackPressed() {
		this.finish();
	}

	@SuppressLint("HandlerLeak")
	private final class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 8080:
				JSONObject json = CommonUtils.convertResp(msg.obj.toString());
				if (json == null) {
					// 响应无效
					CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.login_fail));
				} else {
					// A missing ret_code defaults to 10, which, like any code other than 0 or 1,
					// gets no toast and no navigation.
					int retCode = json.optInt("ret_code", 10);
					switch (retCode) {
					case 0:
						JSONObject jsonData = json.optJSONObject("data");
						if (jsonData != null) {
							int loginUserId = jsonData.optInt("user_id", 0);
							// A reply without data, or with a user id of 0 or less, counts as
							// failed and only shows a toast.
							if (loginUserId > 0) {
								// 写文件
								FileUtils.writeAccount(LoginActivity.this,
										username, password);
								String[] account = new String[] { username,
										password };
								// Credentials go both to the account file and to MyProfile; clear
								// runs before the user id and the profile are assigned, so the new
								// values are set last, and the profile holds only username and
								// password until setMyProfile's reply.
								MyProfile.setAccount(LoginActivity.this, account);
								MyProfile.clear();
								MyProfile.userId = loginUserId;
								UserInfo userInfo = new UserInfo();
								userInfo.setUsername(username);
								userInfo.setPassword(password);
								MyProfile.setProfile(LoginActivity.this, userInfo);
								// 查询个人资料
								setMyProfile(loginUserId);
								// Stored messages are deleted once the new session is set up,
								// before the welcome screen opens and this activity is closed.
								new MsgService(LoginActivity.this).deleteAll();
								
								LoginActivity.this.startActivity(new Intent(LoginActivity.this, WelcomeActivity.class));
								RoseApp.getInstance().closeActivity(LoginActivity.this);
							} else {
								CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.password_can_not_empty));
							}
						} else {
							CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.password_can_not_empty));
						}
						break;
					case 1:
						CommonUtils.toast(LoginActivity.this, getResources().getString(R.string.login_fail));
						break;
					}
				}
				break;
			}
		}
	}

}
