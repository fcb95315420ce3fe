/*
 * Runs the launch screen. On each start it checks the runtime permissions, and once all are
 * granted it starts CheckNetThread. That thread waits for a network connection, then logs in with
 * a saved account or jumps straight on. Login and profile replies come back through WelcomeHandler
 * on the main thread as messages 8001 and 8002, and 8007 signals that no network appeared. A
 * successful profile reply is saved and then jump() opens the next screen after a delay. The
 * volatile checking flag is shared by onStart, the worker thread and the handler. It also adds a
 * launcher shortcut once and provides two static helpers for permission checks and a
 * device-identity JSON string.
 */
package com.lorsanor.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsanor.MyProfile;
import com.lorsanor.NetReceiver;
import com.lorsanor.R;
import com.lorsanor.RoseApp;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.service.MsgService;
import com.lorsanor.uikit.MMAlert;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.ParamUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 初始界面，分发动作(初始化全局变量,发起网络请求等）
 * 
 */
public class WelcomeActivity extends Activity {
	/**
	 * Also used as the analytics page name in onPause and onResume.
	 */
	private static String TAG = "WelcomeActivity";
	private WelcomeHandler handler;
	private ProfileMapper profileMapper;
	/**
	 * True while a check, its login and profile fetch, or the jump after them is under way; each
	 * reply clears it, and the step that goes on sets it again.
	 */
	private volatile boolean checking;

	/**
	 * Created lazily on first use. It is only called from WelcomeHandler, so it runs on the main
	 * thread and needs no locking.
	 */
	ProfileMapper getProfileMapper()
	{
		if (profileMapper == null)
			profileMapper = new ProfileMapper(this);

		return profileMapper;
	}

	/**
	 * Double-brace initialisation: an anonymous ArrayList subclass filled in its instance
	 * initializer. init_permission checks each entry and requests any that are missing together.
	 */
	final List<String> permissionsList = new ArrayList<String>() {{
		add(Manifest.permission.INTERNET);
		add(Manifest.permission.ACCESS_WIFI_STATE);
		add(Manifest.permission.ACCESS_NETWORK_STATE);
		add(Manifest.permission.GET_TASKS);
		add(Manifest.permission.VIBRATE);
		add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		add(Manifest.permission.READ_PHONE_STATE);
		add(Manifest.permission.CAMERA);
	}};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		// Registers this activity with the application object, whose exit(this) is what
		// onBackPressed calls.
		RoseApp.getInstance().addActivity(this);
		// Built in onCreate on the main thread, so handleMessage and the jump() runnable run
		// there. It must exist before onStart can start CheckNetThread, which sends to it.
		handler = new WelcomeHandler();

		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);

		// The preference flag written by addShortCut makes the shortcut broadcast go out only on
		// the first launch.
		if (!isAddShortCut())
			addShortCut();

		//删除过期消息
		MsgService msgService = new MsgService(WelcomeActivity.this);
		msgService.deleteExpireMsg();
	}

	@Override
	protected void onStart() {
		// Runs on every onStart, including the return from the settings screen, so permissions are
		// checked again and a new CheckNetThread starts each time they are all granted, unless one
		// is still under way.
		if (!checking)
			init_permission(this);
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	/**
	 * 系统版本是否为6.0(API 23)及以上
	 */
	public boolean getSdkVersionSix() {
		// VERSION_CODES.M is API 23, the first level where dangerous permissions are granted at
		// run time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 *   申请权限(6.0版本以上需要用户手动来允许权限，如若获取不到权限App将不能正常工作)
     */
	private void init_permission(Activity activity) {
		if (getSdkVersionSix()) {
			/**
			 * 请求所需的权限
			 */
			List<String> mPermissionList = new ArrayList<String>();
			// Keeps only permissions not yet granted. For example, if CAMERA and READ_PHONE_STATE
			// are denied, the request array holds just those two.
			for (int i = 0; i < permissionsList.size(); i++) {
				if (ContextCompat.checkSelfPermission(activity, permissionsList.get(i)) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(permissionsList.get(i));
				}
			}
			if (mPermissionList.isEmpty()) {// 未授予的权限为空，表示都授予了
				// Set before the thread starts, so an onStart arriving during the check does not
				// start a second thread.
				checking = true;
				new CheckNetThread().start();
			} else {//请求权限方法
				String[] permissions = mPermissionList.toArray(new String[mPermissionList.size()]);//将List转为数组
				// The request code 1 is not checked in onRequestPermissionsResult, which treats
				// every callback the same way.
				ActivityCompat.requestPermissions(activity, permissions, 1);
			}
		} else {
			// 6.0以下安装时已授予权限
			checking = true;
			new CheckNetThread().start();
		}
	}

	/**
	 * 权限回调的方法
	 * requestCode
	 *         请求对应的标识码
	 * permissions
	 *         权限数组，内容是请求的权限
	 * grantResults
	 *         授权结果对应的数组
	 *         与声明的权限数组，是相对应的。
	 * PackageManager.PERMISSION_GRANTED : 授权
	 * PackageManager.PERMISSION_DENIED : 拒绝
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		//如果有权限没有被允许
		for (int i = 0; i < grantResults.length; i++) {
			// Read before the grant test. After a denial, true means the user can still be asked
			// again, and false means "don't ask again" was chosen, which decides between the two
			// dialogs.
			boolean re = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {//权限被拒绝
				// The dialog body is built in code: one black text view, plus a grey second line
				// in the re-ask case.
				LinearLayout linearLayout = new LinearLayout(getApplicationContext());
				linearLayout.setOrientation(LinearLayout.VERTICAL);
				TextView textView = new TextView(getApplicationContext());
				textView.setPadding(50,50,50,50);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 14);
				textView.setTextColor(Color.rgb(0, 0, 0));
				if (re) {//第一次拒绝（点击了取消）
					textView.setText(getResources().getText(R.string.allow_grant));
					TextView textView2 = new TextView(getApplicationContext());
					textView2.setTextColor(Color.rgb(128, 128, 128));
					textView2.setPadding(50 , 20 , 50 , 50);
					textView2.setText(getResources().getText(R.string.allow_grant2));
					textView2.setTextSize(TypedValue.COMPLEX_UNIT_DIP , 14);
					linearLayout.addView(textView , 0);
					linearLayout.addView(textView2 , 1);
					MMAlert.showAlert(this, linearLayout, R.string.warm_prompt, R.string.allow_grant_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retrying runs the whole check again, so only the permissions still
							// missing are requested.
							init_permission(WelcomeActivity.this);
						}
					});
				} else {//选择了不再提醒
					textView.setText(getResources().getText(R.string.get_grant));
					linearLayout.addView(textView);
					MMAlert.showAlert(this, linearLayout, R.string.warm_prompt, R.string.get_grant_btn, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Opens this app's system settings page. When the user comes back,
							// onStart runs init_permission again.
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							intent.setData(Uri.fromParts("package", getApplication().getPackageName(), null));
							if (intent.resolveActivity(getApplication().getPackageManager()) != null) {//说明系统中存在这个activity
								getApplication().startActivity(intent);
							}
						}
					});
				}
				// The first denied permission shows one dialog and ends the callback, so the
				// network check does not start.
				return;
			}
		}
		// Reached only when no result was denied. An empty grantResults array skips the loop and
		// also starts the check.
		checking = true;
		new CheckNetThread().start();
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);//回调父类方法
	}

	class GetSessionThread extends Thread
	{
		/**
		 * Any exception is printed and dropped, so the thread simply ends.
		 */
		public void run(){
			try {
				Global.getInstance(WelcomeActivity.this).getSession(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * account[0] is the mobile number and account[1] the password. Both are stored in MyProfile
	 * before the request is sent.
	 */
	protected void login(String[] account) {
		String mobile = account[0];
		String password = account[1];

		UserInfo user = new UserInfo();
		user.setUsername(mobile);
		user.setPassword(password);
		MyProfile.setProfile(WelcomeActivity.this,user);
		
		HttpHelper helper = new HttpHelper();
		Map<String, Object> map = ParamUtils.getParams(WelcomeActivity.this);
		map.put("username", String.valueOf(mobile));
		map.put("password", String.valueOf(password));
		// The signature is built from the full map after the credentials are added. The reply
		// reaches WelcomeHandler as message 8001.
		helper.getHtmlByPostThread(Constant.URL_API + "login", map, handler,
				8001, ParamUtils.buildSign(map));
	}

	/**
	 * 从服务器下载用户信息
	 * 
	 * @param userId 用户ID
	 */
	protected void setMyProfile(int userId) {
		// The handler cleared checking when the login reply arrived, so it is set again while the
		// profile request is outstanding.
		checking = true;

		HttpHelper helper = new HttpHelper();
		Map<String, Object> map = ParamUtils.getParams(WelcomeActivity.this);
		map.put("user_id", String.valueOf(userId));
		map.put("self", "1");
		// The reply arrives as message 8002. "self" is sent as "1" with the user id.
		helper.getHtmlByPostThread(Constant.URL_API + "get_profile", map,
				handler, 8002, ParamUtils.buildSign(map));
	}

	protected void jump()
	{
		// Keeps checking set through the one-second delay. The runnable runs on the main thread,
		// picks MainActivity when MyProfile.exist() is true and SignupActivity otherwise, and
		// finishes this screen so it leaves the back stack.
		checking = true;
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Class<?> c;
				if (MyProfile.exist()) {
					c = MainActivity.class;
				} else {
					c = SignupActivity.class;
				}
				Intent intent = new Intent(WelcomeActivity.this, c);
				startActivity(intent);
				finish();
			}
		}, 1000);
	}

	@Override
	public void onBackPressed() {
		// Back does not just close this screen; it calls the application-wide exit.
		RoseApp.getInstance().exit(this);
	}

	/**
	 * 处理登录、获取用户资料的返回结果及网络异常
	 */
	@SuppressLint("HandlerLeak")
	private final class WelcomeHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Cleared for every message, including 8007 and unknown codes. A reply that leads
			// nowhere therefore lets the next onStart retry.
			checking = false;
			// 10 is the fallback when the body has no ret_code; it matches neither handled case.
			int ret_code = 10;
			switch (msg.what) {
			case 8001:
				JSONObject retData = CommonUtils.convertResp(msg.obj.toString());
				if(null != retData){
					// 0 goes on to fetch the profile and 1 opens LoginActivity. Any other code
					// only clears checking.
					ret_code = retData.optInt("ret_code" , 10);
					switch (ret_code){
						case 0 :
							JSONObject data = retData.optJSONObject("data");
							if (data != null) {
								// optInt gives 0 when user_id is absent, so the profile is then
								// requested for user 0.
								setMyProfile(data.optInt("user_id"));
							}else CommonUtils.toast(WelcomeActivity.this, getString(R.string.network_connection_exception));
							break;
						case 1 :
							Intent intent = new Intent(WelcomeActivity.this,LoginActivity.class);
							startActivity(intent);
							finish();
							break;
					}
				} else CommonUtils.toast(getApplicationContext() , getString(R.string.network_connection_exception));
				break;
			case 8002:
				retData = CommonUtils.convertResp(msg.obj.toString());
				if(null != retData){
					ret_code = retData.optInt("ret_code" , 10);
					switch (ret_code){
						case 0 :
							JSONObject data = retData.optJSONObject("data");
							if(data != null)
							{
								MyProfile.userId = data.optInt("user_id");

								UserInfo user = new UserInfo();
								user.setUserId(data.optInt("user_id"));
								user.setNickname(data.optString("nickname"));
								user.setNicknameNew(data.optString("nickname_new"));
								user.setSex(data.optInt("sex"));
								user.setAvatar(data.optString("avatar"));
								user.setAvatarNew(data.optInt("avatar_new"));
								user.setFeeling(data.optString("feeling"));
								user.setBirthday(data.optString("birthday"));
								user.setNation(data.optInt("nation"));
								// Both a missing province and a province of 0 become 440000. For
								// example, "province":0 is stored as 440000.
								int province = data.optInt("province" , 440000);
								if(province == 0)
									province = 440000;
								user.setProvince(province);
								user.setCity(data.optInt("city"));
								user.setNativePlace(data.optInt("native_place"));
								user.setIdentity(data.optInt("identity"));
								user.setHeight(data.optInt("height"));
								user.setWeight(data.optInt("weight"));
								user.setEducation(data.optInt("education"));
								user.setJob(data.optInt("job"));
								user.setIncome(data.optInt("income"));
								user.setBloodType(data.optInt("blood_type"));
								user.setMarriage(data.optInt("marriage"));
								user.setFaith(data.optInt("faith"));
								user.setSmoke(data.optInt("smoke"));
								user.setDrink(data.optInt("drink"));
								user.setHouse(data.optInt("house"));
								user.setChildren(data.optInt("children"));
								user.setRemoteLove(data.optInt("remote_love"));
								user.setWithParent(data.optInt("with_parent"));
								user.setMobile(data.optString("mobile"));
								user.setQq(data.optString("qq"));
								user.setHobby(data.optString("hobby"));
								user.setPersonality(data.optString("personality"));
								user.setInteProfile(data.optInt("inte_profile"));
								user.setIntePhoto(data.optInt("inte_photo"));
								user.setInteMobile(data.optInt("inte_mobile"));
								user.setInteIdentity(data.optInt("inte_identity"));
								MyProfile.setProfile(WelcomeActivity.this, user);

								// Copies the province just saved into the stored query parameters,
								// reading it back through MyProfile.getProfile.
								QueryParams qp = MyProfile.getQueryParams(WelcomeActivity.this);
								UserInfo my = MyProfile.getProfile(getBaseContext());
								qp.location = my.getProvince();
								MyProfile.setQueryParams(getBaseContext(), qp);

								// Assumes select() returns an object even when nothing is stored,
								// because getUserId() is called on it directly.
								UserInfo userInfo = getProfileMapper().select();

								// Inserts when no profile of this user is stored (another user's row,
								// left by a switch of account, is removed first), otherwise overwrites it.
								if(null == userInfo.getUserId() || !userInfo.getUserId().equals(user.getUserId())) {
									getProfileMapper().del();
									getProfileMapper().save(user);
								} else
									getProfileMapper().update(user);

								jump();
							}else CommonUtils.toast(getApplicationContext(), getString(R.string.network_connection_exception));
							break;
						// A profile reply with code 1 stops here without a jump, leaving the user
						// on this screen.
						case 1 :
							break;
					}
				} else CommonUtils.toast(WelcomeActivity.this , getString(R.string.network_connection_exception));
				break;
			// Sent by CheckNetThread when no connection appears within its wait.
			case 8007: //网络状态异常
				CommonUtils.toast(getApplicationContext() , getString(R.string.network_connection_exception));
				break;
			default:
				break;
			}
		}
	}

	// 登录是否需要等网络连接请求
	class CheckNetThread extends Thread {
		public void run() {
			boolean isConn = NetReceiver.getNetStatus(getApplicationContext());
			// The initial check plus up to 15 retries 500 ms apart gives at most 16 checks over
			// about 7.5 seconds.
			int max = 15;
			for (int i = 0; i < max && !isConn; i++) {
				try {
					// An interrupt is ignored, and the loop goes on to the next check.
					Thread.sleep(500);
				} catch (InterruptedException e) {
				}
				isConn = NetReceiver.getNetStatus(getApplicationContext());
			}
			if (isConn) {
				// The account file is tried first and the preferences second. A stored account
				// whose mobile number is empty counts as no account.
				String[] account = FileUtils
						.readAccount(getApplicationContext());
				if (account != null) {
					login(account);
				} else
				{
					account = MyProfile.getAccount(getApplicationContext());
					if (account != null && !account[0].equals(""))
						login(account);
					else
					{
						// With no account, the cached profile is cleared and jump() runs with no
						// login, directly from this worker thread.
						MyProfile.clear();
						jump();
					}
				}
			} else
				handler.sendMessage(handler.obtainMessage(8007));
		}
	}

	/**
	 * 是否添加快捷方式
	 * @return
	 */
	boolean isAddShortCut() {
		// Returns true when reading the preferences throws, so no shortcut is attempted then. It
		// returns false when the key has never been written.
		boolean result = true;
		try {
			SharedPreferences settings = getSharedPreferences("prefs_lorsanor",
					Context.MODE_PRIVATE);
			result = settings.getBoolean("shutcut", false);
		} catch (Exception e) {
		}
		return result;
	}

	private void addShortCut(){
		// This is the launcher's install-shortcut broadcast. The "duplicate" extra set to false
		// asks the launcher not to add a second copy.
		Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		//快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME,getResources().getString(R.string.app_name));
		try {
			// Assumes the app icon is a BitmapDrawable. If the package is not found, the error is
			// logged and the shortcut is sent without an icon.
			shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, ((BitmapDrawable) getPackageManager().getApplicationIcon(getApplication().getPackageName())).getBitmap());
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG , "add short cut" , e);
		}
		shortcut.putExtra("duplicate", false);
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// The shortcut reopens this activity as a launcher entry point.
		intent.setComponent(new ComponentName(this, WelcomeActivity.class));
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		//发送广播，请求桌面添加快捷方式
		sendBroadcast(shortcut);

		// The flag is saved whether or not the launcher accepted the shortcut. commit() writes it
		// synchronously.
		SharedPreferences settings = getSharedPreferences(
				"prefs_lorsanor", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("shutcut", true);
		editor.commit();
	}


	/**
	 * On API 23 and above it calls Context.checkSelfPermission through reflection, and any failure
	 * counts as not granted. Below API 23 it asks PackageManager about this package.
	 */
	public static boolean checkPermission(Context context, String permission) {
		boolean result = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				Class<?> clazz = Class.forName("android.content.Context");
				Method method = clazz.getMethod("checkSelfPermission", String.class);
				int rest = (Integer) method.invoke(context, permission);
				result = rest == PackageManager.PERMISSION_GRANTED;
			} catch (Exception e) {
				result = false;
			}
		} else {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Builds JSON with "mac" and "device_id". device_id falls back from the telephony id, to the
	 * MAC, to ANDROID_ID. Any exception returns null.
	 */
	public static String getDeviceInfo(Context context) {
		try{
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = null;

			if (checkPermission(context, Manifest.permission.READ_PHONE_STATE)) {
				device_id = tm.getDeviceId();
			}

			FileReader fstream = null;
			try {
				// Reads wlan0 first and eth0 second. If eth0 is also missing, that exception
				// reaches the outer catch and the method returns null.
				fstream = new FileReader("/sys/class/net/wlan0/address");
			} catch (FileNotFoundException e) {
				fstream = new FileReader("/sys/class/net/eth0/address");
			}

			BufferedReader in = null;
			String mac = null;
			try
			{
				in = new BufferedReader(fstream, 1024);
				// Only the first line of the sysfs file is read as the MAC.
				mac = in.readLine();
			} catch (IOException e) {
			} finally {
				try {
					fstream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// With a null mac, JSONObject.put leaves the "mac" key out.
			json.put("mac", mac);
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context
						.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);
			return json.toString();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}
}
