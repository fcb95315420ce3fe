/*
 * Runs the account signup screen. The user picks an age from 16 to 80 and taps a sex button, then
 * confirms in a dialog, and register posts those choices with device details to the signup API.
 * Both network replies come back to SignupHandler, routed by request code. Code 8000 is the signup
 * reply: it stores the returned account and starts the profile fetch. Code 8010 is the profile
 * reply: it saves the profile and moves on to MobileAuthStartActivity. The UI listeners and
 * register share the fields age and sex, and the progress state stays on across the whole chain
 * until a failure hides it.
 */
package com.lorsanor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresPermission;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.service.MsgService;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.DeviceUtils;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseActivity {
	static final String TAG = "SignupActivity";
	private ProgressBar pbLoading;
	private Button btnMale;
	private Button btnFemale;
	private Button btnLogin;

	private Spinner spAge;

	/**
	 * Starts at 22 to match the spinner's initial selection; after that, only the spinner listener
	 * changes it.
	 */
	private int age = 22;
	/**
	 * Overwritten by whichever sex button was tapped (1 male, 0 female) before register can run.
	 */
	private int sex = 1;

	/**
	 * Created on first use by getProfileMapper, so go through that method rather than reading this
	 * field.
	 */
	private ProfileMapper profileMapper;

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
		setContentView(R.layout.activity_signup);
		((RoseApp) getApplicationContext()).init();
		RoseApp.getInstance().addActivity(this);

		pbLoading = (ProgressBar) findViewById(R.id.signup_pb_loading);

		TextView tvClause = (TextView) findViewById(R.id.signup_tv_clause);
		tvClause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvClause.setOnClickListener(serviceItemClick);

		spAge = (Spinner) findViewById(R.id.signup_sp_age);
		// 年龄范围 16 到 80 岁
		String[] ages = new String[80 - 16 + 1];
		// Index i-16 holds age i, giving 65 entries: index 0 is "16 岁" and index 64 is "80 岁".
		for (int i = 16; i <= 80; i++) {
			ages[i - 16] = String.valueOf(i) + " 岁";
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this,
				R.layout.spinner_item_age, ages);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAge.setAdapter(aa);
		spAge.setSelection(22 - 16);// 缺省为22岁
		spAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Reverses the index mapping above: position 6 gives 22 and position 64 gives 80.
				age = position + 16;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnMale = (Button) findViewById(R.id.signup_btn_male);
		btnFemale = (Button) findViewById(R.id.signup_btn_female);
		btnLogin = (Button) findViewById(R.id.signup_btn_login);
		btnMale.setOnClickListener(regMaleClick);
		btnFemale.setOnClickListener(regFemaleClick);
		btnLogin.setOnClickListener(loginClick);
	}

	/**
	 * Opens the terms screen from the underlined clause text.
	 */
	View.OnClickListener serviceItemClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent m = new Intent(SignupActivity.this, ClauseActivity.class);
			startActivity(m);
		}
	};

	View.OnClickListener regMaleClick = new View.OnClickListener() {

		@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
		@Override
		public void onClick(View v) {
			// Only records the choice; the dialog in warnSex decides whether register runs.
			sex = 1;
			warnSex();
		}
	};

	View.OnClickListener regFemaleClick = new View.OnClickListener() {

		@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
		@Override
		public void onClick(View v) {
			sex = 0;
			warnSex();
		}
	};

	View.OnClickListener loginClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent m = new Intent(SignupActivity.this, LoginActivity.class);
			startActivity(m);
			// Finishing takes signup off the back stack, so pressing back from login does not
			// return here.
			finish();
		}
	};

	/**
	 * Disabling both sex buttons while a request runs stops a second signup from starting, though
	 * the login button stays usable. Nothing happens if the progress bar was not found.
	 */
	private void showProgress(boolean show) {
		if (pbLoading != null) {
			if (show) {
				btnMale.setEnabled(false);
				btnFemale.setEnabled(false);
				pbLoading.setVisibility(View.VISIBLE);
			} else {
				pbLoading.setVisibility(View.GONE);
				btnMale.setEnabled(true);
				btnFemale.setEnabled(true);
			}
		}
	}

	@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
    void register() {
		// Progress stays on through both requests, and only the failure paths in SignupHandler
		// turn it off again.
		showProgress(true);

		// 创建HttpHelper对象
		HttpHelper httpHelper = new HttpHelper();
		SignupHandler signupHandler = new SignupHandler();

		Map<String, Object> map = ParamUtils.getParams(this);
		map.put("sex", String.valueOf(sex));
		map.put("age", String.valueOf(age));

		// Each device field defaults to "unknown" and is replaced only by a non-empty value, so
		// these keys are never sent empty or null.
		String imei = "unknown";
		String imsi = "unknown";
		String model = "unknown";
		String phone = "unknown";
		String sdkver = "unknown";
		String osver = "unknown";

		// A single try covers every lookup, so a throw part-way leaves the rest at "unknown". For
		// example, if getDeviceId throws, imsi, phone, model, sdkver and osver are all sent as
		// "unknown" too.
		try {
			TelephonyManager tm = getTelephonyManager();
			CharSequence text;
			// Without a TelephonyManager, only the Build values are filled in.
			if (tm != null) {
				text = tm.getDeviceId();
				imei = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();

				text = tm.getSubscriberId();
				imsi = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();

				text = tm.getLine1Number();
				phone = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();
			}

			text = Build.MODEL;
			model = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();

			text = String.valueOf(Build.VERSION.SDK_INT);
			sdkver = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();

			text = Build.VERSION.RELEASE;
			osver = (TextUtils.isEmpty(text)) ? "unknown" : text.toString();

		} catch (Exception e) {
			Log.e(TAG, "get phone mgr", e);
		}

		map.put("imei", imei);
		map.put("imsi", imsi);
		map.put("mac", DeviceUtils.getLocalMacAddress());
		map.put("model", model);
		map.put("phone", phone);
		map.put("sdkver", sdkver);
		map.put("osver", osver);

		// A new uuid is made on each attempt. It is sent as "uuid" and also passed to
		// ParamUtils.md5WithSalt.
		String uuid = UUID.randomUUID().toString();
		map.put("uuid", uuid);

		// Request code 8000 comes back as msg.what, which SignupHandler uses to send the reply to
		// its signup branch.
		httpHelper.getHtmlByPostThread(Constant.URL_API + "signup", map,
				signupHandler, 8000,
				ParamUtils.md5WithSalt(uuid));

	}

	/**
	 * Fetches the new user's own profile ("self" = 1) with request code 8010, reusing
	 * SignupHandler so the reply lands in its profile branch. Unlike register, the last argument
	 * here is built from the whole parameter map rather than from a uuid.
	 */
	protected void setMyProfile(int userId) {
		// 创建HttpHelper对象
		HttpHelper httpHelper = new HttpHelper();
		SignupHandler signupHandler = new SignupHandler();

		Map<String, Object> map = ParamUtils.getParams(this);
		map.put("user_id", String.valueOf(userId));
		map.put("self", "1");
		httpHelper.getHtmlByPostThread(Constant.URL_API + "get_profile", map,
				signupHandler, 8010,
				ParamUtils.buildSign(map));

	}

	/**
	 * Builds the mapper on first use and reuses it for the life of this activity.
	 */
	public ProfileMapper getProfileMapper() {
		if (profileMapper == null) {
			profileMapper = new ProfileMapper(this);
		}
		return profileMapper;
	}

	/**
	 * 使用handler更新页面
	 */
	@SuppressLint("HandlerLeak")
    private final class SignupHandler extends Handler {
		/**
		 * The handler is created on the thread that calls register or setMyProfile, which is the
		 * UI thread here. Its replies therefore run on that thread and can update views directly.
		 */
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			JSONObject json;
			String resp;
			// Each branch checks for failure first and returns after a toast and
			// showProgress(false), so the buttons come back only when the flow stops.
			switch (msg.what) {
			case 8000:
				// 注册请求返回
				resp = msg.obj.toString();
				if (TextUtils.isEmpty(resp)) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				try {
					resp = resp.trim();
					json = new JSONObject(resp);
				} catch (JSONException e2) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}

				// A missing ret_code reads as 10, which counts as failure; only 0 means success.
				int retCode = json.optInt("ret_code", 10);
				if (retCode != 0) {
					CommonUtils.toast(SignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				// 记录成功注册时间
				try {
					// A failure here is only logged, so signup carries on without the stored time.
					long time = System.currentTimeMillis();
					Constant.setRegTime(SignupActivity.this, time);
				} catch (Exception e) {
					Log.e(TAG, "signup time fail.", e);
				}

				JSONObject data = json.optJSONObject("data");
				int userId = data.optInt("user_id");
				String username = data.optString("username");
				String password = data.optString("password");

				// 写用户账号密码到文件
				FileUtils.writeAccount(SignupActivity.this, username, password);
				// The account is stored twice: once in the file above and once through MyProfile.
				String[] acc = new String[2];
				acc[0] = username;
				acc[1] = password;
				MyProfile.setAccount(SignupActivity.this, acc);
				MyProfile.clear();
				MyProfile.userId = userId;
				UserInfo userInfo = new UserInfo();
				// With its id set, case 8010 fills this profile instead of one read back from the
				// database, which may still hold the account used before.
				userInfo.setUserId(userId);
				userInfo.setUsername(username);
				userInfo.setPassword(password);
				MyProfile.setProfile(SignupActivity.this, userInfo);
				// This only starts the profile request. Its reply is handled later on this same
				// thread, after deleteAll below has run.
				setMyProfile(userId);
				// 清空消息记录
				new MsgService(SignupActivity.this).deleteAll();
				break;
			case 8010:
				// 获取用户信息包
				resp = msg.obj.toString();
				// A null from convertResp is treated as a network error, whereas the signup branch
				// parses the text itself.
				json = CommonUtils.convertResp(resp);
				if (json == null) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.network_connection_exception));
					showProgress(false);
					return;
				}

				retCode = json.optInt("ret_code", 10);
				if (retCode != 0) {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.network_connection_exception));
					showProgress(false);
					return;
				}
				// Fields missing from data become 0 through optInt and an empty string through
				// optString.
				data = json.optJSONObject("data");
				if (data != null) {
					userInfo = MyProfile
							.getProfile(getBaseContext());
					userInfo.setUserId(data.optInt("user_id"));
					userInfo.setNickname(data.optString("nickname"));
					userInfo.setNicknameNew(data.optString("nickname_new"));
					userInfo.setSex(data.optInt("sex"));
					userInfo.setAvatar(data.optString("avatar"));
					userInfo.setFeeling(data.optString("feeling"));
					userInfo.setBirthday(data.optString("birthday"));
					userInfo.setNation(data.optInt("nation"));
					userInfo.setProvince(data.optInt("province"));
					userInfo.setCity(data.optInt("city"));
					userInfo.setNativePlace(data.optInt("native_place"));
					userInfo.setIdentity(data.optInt("identity"));
					userInfo.setHeight(data.optInt("height"));
					userInfo.setWeight(data.optInt("weight"));
					userInfo.setEducation(data.optInt("education"));
					userInfo.setJob(data.optInt("job"));
					userInfo.setIncome(data.optInt("income"));
					userInfo.setBloodType(data.optInt("blood_type"));
					userInfo.setMarriage(data.optInt("marriage"));
					userInfo.setFaith(data.optInt("faith"));
					userInfo.setSmoke(data.optInt("smoke"));
					userInfo.setDrink(data.optInt("drink"));
					userInfo.setHouse(data.optInt("house"));
					userInfo.setChildren(data.optInt("children"));
					userInfo.setRemoteLove(data.optInt("remote_love"));
					userInfo.setWithParent(data.optInt("with_parent"));
					userInfo.setMobile(data.optString("mobile"));
					userInfo.setQq(data.optString("qq"));
					userInfo.setHobby(data.optString("hobby"));
					userInfo.setPersonality(data
							.optString("personality"));
					userInfo.setInteProfile(data
							.optInt("inte_profile"));
					userInfo.setIntePhoto(data.optInt("inte_photo"));
					userInfo.setInteMobile(data.optInt("inte_mobile"));
					userInfo.setInteIdentity(data
							.optInt("inte_identity"));
					// The order matters: del is called before save, so del cannot remove the
					// profile that is about to be written.
					getProfileMapper().del();
					getProfileMapper().save(userInfo);
					// On success the progress bar is never hidden; instead, the activity is handed
					// to closeActivity and the mobile verification screen starts.
					RoseApp.getInstance().closeActivity(SignupActivity.this);

					Intent m = new Intent(SignupActivity.this, MobileAuthStartActivity.class);
					startActivity(m);
				} else {
					CommonUtils.toast(SignupActivity.this,
							getString(R.string.network_connection_exception));
					showProgress(false);
				}
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng page tracking: onPageStart here pairs with onPageEnd in onPause under the same
		// TAG.
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	public void onBackPressed() {
		// Finishes the activity directly instead of calling super.
		finish();
	}

	private class SpinnerAdapter extends ArrayAdapter<String> {
		String[] items = new String[] {};
		Context context;

		public SpinnerAdapter(final Context context,
				final int textViewResourceId, final String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18f);

			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(
						android.R.layout.simple_spinner_item, parent, false);
			}

			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18f);

			return convertView;
		}
	}


	/**
	 * Shows a dialog warning that the chosen sex cannot be changed later and that only the
	 * opposite sex's profiles will be visible. Confirm calls register with the sex already stored.
	 * The other button only closes the dialog, so the user can tap a sex button again.
	 */
	public void warnSex() {
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("性别一旦确认将无法更改，您只能看到异性的信息。")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@RequiresPermission(Manifest.permission.READ_PHONE_STATE)
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				register();
			}
		})
		.setNegativeButton("重新选择", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		})
		.create().show();
	}

}
