/*
 * Signs up a new account from a phone number and SMS code that arrive as intent extras, after the
 * user picks an age and a sex. Tapping a sex button opens a confirmation dialog, and confirming
 * calls register, which posts an AES-encrypted payload of profile and device details to the signup
 * endpoint. SignupHandler handles the reply: it retries once the server reports an expired
 * session, decrypts the new account's credentials with the session key and stores them, then
 * requests the full profile. When that second reply arrives, the profile is saved to the local
 * database and the activity hands over to MainActivity.
 */
package com.lorsanor.ui;

import android.Manifest.permission;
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
import android.util.Pair;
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
import com.lorsanor.utils.AESUtil;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.DeviceUtils;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileLoginSignupActivity extends BaseActivity {

	static final String TAG = "MobileLoginSignupAct";
	/**
	 * Defaults to 22 so that it agrees with the spinner's initial selection (index 6) even if the
	 * user never touches the spinner.
	 */
	private int age = 22;
	/**
	 * Set to 1 by the male button and 0 by the female button, then sent as a string in the signup
	 * payload.
	 */
	private int sex = 1;
	private Button btnMale;
	private Button btnFemale;
	private Button btnLogin;
	private ProgressBar pbLoading;
	private Spinner spAge;
	/**
	 * Both come from intent extras and are sent as "mobile" and "smscode"; getStringExtra returns
	 * null when an extra is missing, and org.json's put drops a key whose value is null.
	 */
	private String mobile;
	private String authCode;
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
		
		setContentView(R.layout.activity_mobile_login_signup);
		
		// The activity is registered with the application object, which SignupHandler later asks
		// to close this activity after the profile is saved.
		RoseApp app = (RoseApp) getApplicationContext();
		app.init();
		RoseApp.getInstance().addActivity(this);
		Intent it = getIntent();
		mobile = it.getStringExtra("mobile");
		authCode = it.getStringExtra("authCode");
		pbLoading = (ProgressBar) findViewById(R.id.mobile_login_signup_pb_loading);
		TextView tvClause = (TextView) findViewById(R.id.mobile_login_signup_tv_clause);
		tvClause.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tvClause.setOnClickListener(serviceItemClick);
		
		this.spAge = (Spinner) this.findViewById(R.id.mobile_login_signup_sp_age);
		// Builds 65 labels from "16 岁" to "80 岁", so a label's index is always its age minus 16;
		// for example, index 0 is 16 and index 64 is 80.
		String str = " 岁";
		String[] items = new String[80 - 16 + 1];
		for (int i = 16; i <= 80; i++) {
			items[i - 16] = String.valueOf(i) + str;
		}
		ArrayAdapter<String> aa = new ArrayAdapter<String>(this, 
				R.layout.spinner_item_age, items);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spAge.setAdapter(aa);
		// Index 22 - 16 = 6 selects "22 岁", which matches the default value of the age field.
		this.spAge.setSelection(22 - 16);
		this.spAge.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Reverses the label mapping; for example, position 10 gives an age of 26.
				age = position + 16;
			}
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		btnMale = (Button) findViewById(R.id.mobile_login_signup_btn_male);
		btnFemale = (Button) findViewById(R.id.mobile_login_signup_btn_female);
		btnLogin = (Button) findViewById(R.id.mobile_login_signup_btn_login);
		
		// Both sex buttons only set sex and open the confirmation dialog, so the age must be
		// chosen before one of them is tapped.
		btnMale.setOnClickListener(regMaleClick);
		btnFemale.setOnClickListener(regFemaleClick);
		btnLogin.setOnClickListener(loginClick);
	}
	
	View.OnClickListener serviceItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MobileLoginSignupActivity.this,
					ClauseActivity.class);
			startActivity(intent);
		}
	};
	
	View.OnClickListener regMaleClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sex = 1;
			warnSex();
		}
	};
	
	View.OnClickListener regFemaleClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			sex = 0;
			warnSex();
		}
	};
	
	View.OnClickListener loginClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Intent intent = new Intent(MobileLoginSignupActivity.this, 
					LoginActivity.class);
			startActivity(intent);
			finish();
		}
	};

	/**
	 * Disables both sex buttons while a request is in flight so registration cannot start twice;
	 * the login link stays enabled.
	 */
	private void showProgress(final boolean show) {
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
	
	@RequiresPermission(permission.READ_PHONE_STATE)
	void register(boolean retry) {
		showProgress(true);
		
		HttpHelper helper = new HttpHelper();
		Handler handler = new SignupHandler();
		Map<String, Object> params;
		try {
			params = getSignupParams(retry);
			helper.getHtmlByPostThread(Constant.URL_API 
					+ "smslogin/signup", 
					params, handler, 8103, null);
		} catch (JSONException e) {
			Logger.e(TAG, "mobile login's signup fail.", e);
		}
	}
	
	@RequiresPermission(permission.READ_PHONE_STATE)
	Map<String, Object> getSignupParams(boolean retry) throws JSONException {
		Map<String, Object> params = ParamUtils.getParams(this);

		Pair<String,String> p = Global.getInstance(this).getSession(retry);
		if (p != null) {
			params.put("sid", p.first);
			String key = p.second;
			JSONObject j = new JSONObject();
			String deviceId = "unknown";
			String subscriberId = "unknown";
			String model = "unknown";
			String sdkver = "unknown";
			String osver = "unknown";
			// Every device field keeps "unknown" until it is read. If a telephony call throws, for
			// example because READ_PHONE_STATE is missing, the later assignments are skipped and
			// model, sdkver and osver also stay "unknown".
			try {
				TelephonyManager tm = getTelephonyManager();
				if (tm != null) {
					deviceId = tm.getDeviceId();
					if (TextUtils.isEmpty(deviceId))
						deviceId = "unknown";
					subscriberId = tm.getSubscriberId();
					if (TextUtils.isEmpty(subscriberId))
						subscriberId = "unknown";
				}
				model = Build.MODEL;
				if (TextUtils.isEmpty(model))
					model = "unknown";
				sdkver = String.valueOf(Build.VERSION.SDK_INT);
				if (TextUtils.isEmpty(sdkver))
					sdkver = "unknown";
				osver = android.os.Build.VERSION.RELEASE;
				if (TextUtils.isEmpty(osver))
					osver = "unknown";
			} catch (Exception e) {
				Log.e(TAG, "get phone mgr", e);
			}
			// The payload is a JSON object. Every value is a string except timestamp, which is a
			// long in milliseconds.
			j.put("sex", String.valueOf(sex));
			j.put("age", String.valueOf(age));
			j.put("imei", deviceId); // imei
			j.put("imsi", subscriberId); // imsi
			j.put("mac", DeviceUtils.getLocalMacAddress());
			j.put("model",	model); // model
			j.put("sdkver",	sdkver); // sdkver
			j.put("osver",	osver); // osver
			j.put("timestamp", System.currentTimeMillis());
			j.put("mobile", mobile);
			j.put("smscode", authCode);
			// The JSON text is encrypted with the session's second element and then URL-encoded.
			// SignupHandler reverses both steps on the response's "data".
			String enc = AESUtil.encrypt(j.toString(), key);
			try {
				params.put("reqdata", URLEncoder.encode(enc, "utf-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	
		return params;
	}

	/**
	 * Requests the full profile of the new user, flagged as self-info and signed with
	 * ParamUtils.buildSign. The reply is handled as what code 8010.
	 */
	protected void setMyProfile(int userId) {
		HttpHelper helper = new HttpHelper();
		Handler handler = new SignupHandler();
		Map<String, Object> params = ParamUtils.getParams(this);
		params.put("user_id", String.valueOf(userId));
		params.put("self", "1"); //1:self info
		helper.getHtmlByPostThread(Constant.URL_API + "get_profile", params, handler, 8010, ParamUtils.buildSign(params));
	}

	/**
	 * Draws both the closed spinner and its drop-down rows with the platform's simple_spinner_item
	 * layout, with text set to 18.
	 */
	private class SpinnerAdapter extends ArrayAdapter<String> {

		String[] items = new String[0];
		Context context;

		public SpinnerAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
			items = objects;
			this.context = context;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater
						.inflate(android.R.layout.simple_spinner_item, parent,
								false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18);
			return convertView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater
						.inflate(android.R.layout.simple_spinner_item, parent,
								false);
			}
			TextView tv = (TextView) convertView
					.findViewById(android.R.id.text1);
			tv.setText(items[position]);
			tv.setTextSize(18);
			return convertView;
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final class SignupHandler extends Handler {
		@Override
		@RequiresPermission(permission.READ_PHONE_STATE)
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 8010:
				// Treats a null parse result, a non-zero ret_code or a missing "data" object as
				// the same network-error toast, and re-enables the sex buttons in each case.
				JSONObject jres = CommonUtils.convertResp(msg.obj.toString());
				if (jres == null) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.network_connection_exception));
					showProgress(false);
				} else {
					// A missing ret_code defaults to 10, so only an explicit 0 counts as success.
					int ret = jres.optInt("ret_code", 10);
					if (ret != 0) {
						CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.network_connection_exception));
						showProgress(false);
					} else {
						JSONObject data = jres.optJSONObject("data");
						if (data != null) {
							UserInfo profile = MyProfile.getProfile(getBaseContext());
							profile.setUserId(data.optInt("user_id"));
							profile.setNickname(data.optString("nickname"));
							profile.setNicknameNew(data.optString("nickname_new"));
							profile.setSex(data.optInt("sex"));
							profile.setAvatar(data.optString("avatar"));
							profile.setFeeling(data.optString("feeling"));
							profile.setBirthday(data.optString("birthday"));
							profile.setNation(data.optInt("nation"));
							profile.setProvince(data.optInt("province"));
							profile.setCity(data.optInt("city"));
							profile.setNativePlace(data.optInt("native_place"));
							profile.setIdentity(data.optInt("identity"));
							profile.setHeight(data.optInt("height"));
							profile.setWeight(data.optInt("weight"));
							profile.setEducation(data.optInt("education"));
							profile.setJob(data.optInt("job"));
							profile.setIncome(data.optInt("income"));
							profile.setBloodType(data.optInt("blood_type"));
							profile.setMarriage(data.optInt("marriage"));
							profile.setFaith(data.optInt("faith"));
							profile.setSmoke(data.optInt("smoke"));
							profile.setDrink(data.optInt("drink"));
							profile.setHouse(data.optInt("house"));
							profile.setChildren(data.optInt("children"));
							profile.setRemoteLove(data.optInt("remote_love"));
							profile.setWithParent(data.optInt("with_parent"));
							profile.setMobile(data.optString("mobile"));
							profile.setQq(data.optString("qq"));
							profile.setHobby(data.optString("hobby"));
							profile.setPersonality(data.optString("personality"));
							profile.setInteProfile(data.optInt("inte_profile"));
							profile.setIntePhoto(data.optInt("inte_photo"));
							profile.setInteMobile(data.optInt("inte_mobile"));
							profile.setInteIdentity(data.optInt("inte_identity"));
							
							// Deletes the stored profile before saving, so the database ends up
							// holding only this account's profile.
							getProfileMapper().del();
							getProfileMapper().save(profile);

							// After the profile is saved, the user moves on to MainActivity and
							// this screen is finished.
							RoseApp.getInstance().closeActivity(MobileLoginSignupActivity.this);

							Intent intent = new Intent(MobileLoginSignupActivity.this, MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.network_connection_exception));
							showProgress(false);
						}
					}
				}
				break;
			case 8103:
				// A null response, an empty one or one that is not JSON each gives the same
				// signup-failed toast and re-enables the buttons.
				if (msg.obj == null) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				String rawResp = msg.obj.toString();
				if (TextUtils.isEmpty(rawResp)) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				JSONObject j;
				try {
					rawResp = rawResp.trim();
					j = new JSONObject(rawResp);
				} catch (JSONException e) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				
				int ret = j.optInt("ret_code", 10);
				// 100: session expired, register again with a fresh session
				if (ret == 100) {
					// The progress bar stays visible through the retry, and each further response
					// code 100 triggers another register(true).
					register(true);
					return;
				}
				if (ret != 0) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				try {
					// A failure to record the registration time is only logged; signup continues.
					Constant.setRegTime(MobileLoginSignupActivity.this, 
							System.currentTimeMillis());
				} catch (Exception e) {
					Log.e(TAG, "signup time fail.", e);
				}
				
				// "data" holds the URL-encoded ciphertext of the account details. The key is the
				// second element of the session returned by getSession(false), the same element
				// that was used to encrypt the request.
				String userInfoBuf = j.optString("data");
				Pair<String, String> pairKey = Global.getInstance(getApplicationContext()).getSession(false);
				if (pairKey == null) {
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
					return;
				}
				String key = pairKey.second;
				try {
					userInfoBuf = URLDecoder.decode(userInfoBuf, "utf-8");
					String userInfoPlain = AESUtil.decrypt(userInfoBuf, key);
					JSONObject u = new JSONObject(userInfoPlain);
					int userId = u.optInt("user_id");
					String username = u.optString("username");
					String password = u.optString("password");
					// The credentials are stored twice: written through FileUtils and set on
					// MyProfile as a two-element array of username and password.
					FileUtils.writeAccount(
							MobileLoginSignupActivity.this, 
							username, 
							password);
					String[] account = new String[] {username, password};
					MyProfile.setAccount(MobileLoginSignupActivity.this, account);
					// Cached profile state is cleared before the new user id is set, so no field
					// from an earlier account carries over into the new profile.
					MyProfile.clear();
					MyProfile.userId = userId;
					UserInfo useri = new UserInfo();
					// With its id set, case 8010 fills this profile instead of one read back from
					// the database, which may still hold the account used before.
					useri.setUserId(userId);
					useri.setUsername(username);
					useri.setPassword(password);
					MyProfile.setProfile(MobileLoginSignupActivity.this, useri);
					// The progress bar stays visible here; it is cleared or the screen is left
					// only when the 8010 reply arrives.
					setMyProfile(userId);
					// Deletes every message held by MsgService so nothing from a previous account
					// remains.
					new MsgService(MobileLoginSignupActivity.this).deleteAll();
				} catch (Exception e) {
					// Told as the other failures are, with the sex buttons enabled again.
					Logger.e(TAG, "signup fail.", e);
					CommonUtils.toast(MobileLoginSignupActivity.this, getString(R.string.signup_failed_try_again));
					showProgress(false);
				}
				break;
			}
		}
	}
	
	/**
	 * Creates the mapper lazily on first use and reuses it afterwards, so the delete and the save
	 * in case 8010 share one instance.
	 */
	public ProfileMapper getProfileMapper() {
		if (profileMapper == null) {
			profileMapper = new ProfileMapper(this);
		}
		return profileMapper;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page start and end calls are paired across onResume and onPause, both under TAG.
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
		// Back starts MobileLoginActivity and finishes this screen instead of simply popping the
		// back stack.
		Intent intent = new Intent(this, MobileLoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Warns that the chosen sex cannot be changed later and that only the other sex's information
	 * will be shown. Only the positive button starts registration, with a fresh session request.
	 * The negative button just closes the dialog so the user can choose again, and the sex field
	 * keeps the value that was just tapped until another button is pressed.
	 */
	public void warnSex() {
		new AlertDialog.Builder(this)
		.setTitle("提示")
		.setMessage("性别一旦确认将无法更改，您只能看到异性的信息。")
		.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			@RequiresPermission(permission.READ_PHONE_STATE)
			public void onClick(DialogInterface dialog, int which) {
				register(false);
			}
		})
		.setNegativeButton("重新选择", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create().show();
	}
}
