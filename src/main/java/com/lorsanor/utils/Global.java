/*
 * Process-wide singleton for app metadata and storage paths computed once at construction: package
 * name, version code, channel from manifest meta-data, and the app directory, placed on external
 * storage when mounted and under internal files otherwise. Other utilities read these values
 * through getInstance. The class also caches a session pair from SecurityService. It keeps the
 * highest retrieved message id as well, mirrored into SharedPreferences so it survives restarts.
 */
package com.lorsanor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Pair;

import com.lorsanor.domain.SecuritySession;
import com.lorsanor.service.SecurityService;

import java.io.File;
import java.util.HashSet;

public class Global {

	private static final String TAG = "Global";
	private static Global instance;
	private final String appName = "lorsanor";
	// user info
	private Pair<String, String> session;
	// application info
	private Context appContext;
	private String pkgName;
	private String verCode;
	private String channel;
	private boolean sdMounted;
	private String sdDir;
	/**
	 * Always ends with '/', so callers append file names directly, as in getDirApp() +
	 * "account.ini".
	 */
	private String dirApp;
	private String dirTmp;
	private File cache;
	public static final String PREFS_NAME = "prefs_lorsanor";
	
	public static HashSet<Integer> dislikeList;
	
	// msg id
	private static long sMsgMaxId = 0L;
	private static String KEY_MSG_MAX_ID = "msg_max_id";
	
	private Global(Context context) {
		this.appContext = context;
		initAppInfo(this.appContext);
	}

	/**
	 * The first caller's Context is kept for the whole process, and contexts passed later are
	 * ignored.
	 */
	public static Global getInstance(Context context) {
		if (instance == null) {
			instance = new Global(context);
		}
		return instance;
	}

	private void initAppInfo(Context context) {
		try {
			String pkgName = context.getPackageName();
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
			this.pkgName = appInfo.packageName;
			this.verCode = String.valueOf(context.getPackageManager()
					.getPackageInfo(pkgName, 0).versionCode);

			// The channel meta-data may be a string, or an int when written as a number, so the
			// int read covers that case and the app name covers an absent value. If the manifest
			// has no meta-data at all, the exception leaves channel null.
			this.channel = appInfo.metaData.getString("UMENG_CHANNEL");
			if (TextUtils.isEmpty(this.channel)) {
				int tmp = appInfo.metaData.getInt("UMENG_CHANNEL");
				if (tmp != 0) {
					this.channel = String.valueOf(tmp);
				}
			}
			if (TextUtils.isEmpty(this.channel)) {
				// add App name as default channel information
				this.channel = appName;
			}
		} catch (Exception e) {
			Logger.e(TAG, "init app info", e);
		}

		try {
			// When mounted, the app directory is the external root plus "lorsanor/". Otherwise it
			// is the internal files directory plus "/".
			this.sdMounted = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			if (this.sdMounted) {
				this.sdDir = Environment.getExternalStorageDirectory()
						.getCanonicalPath();
				// Normalizes to a trailing slash so dirApp can be built by plain concatenation.
				this.sdDir = this.sdDir.endsWith("/") ? this.sdDir
						: this.sdDir + "/";
				this.dirApp = this.sdDir + appName + "/";
			} else {
				this.dirApp = context.getFilesDir().getPath() + "/";
			}
		} catch (Exception e) {
			Logger.e(TAG, "init mount dir info", e);
		}
	}
	
	/**
	 * Creates "<dirApp>cache" on demand and records it in cache. Returns null only when dirApp was
	 * never set because initialization threw.
	 */
	public File getCache() {
		if(TextUtils.isEmpty(this.dirApp)) {
			return null;
		}
		File dir = new File(this.dirApp, "cache");
		cache = dir;
		if(!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}
	
	public String getTmpDir() {
		// Built on first call and reused. Unlike getCache, this method creates no directory.
		if (TextUtils.isEmpty(this.dirTmp)) {
			this.dirTmp = this.dirApp + "tmp/";
		}
		return this.dirTmp;
	}
	
	public String getVerCode() {
		return this.verCode;
	}
	
	public String getChannel() {
		return this.channel;
	}
	
	public String getPkgName() {
		return this.pkgName;
	}
	
	public boolean isSdMounted() {
		return this.sdMounted;
	}

	public String getSdDir() {
		return this.sdDir;
	}

	public String getDirApp() {
		return this.dirApp;
	}

	public String getAppName() {
		return this.appName;
	}
	
	/**
	 * Gets the session id and key.
	 * 
	 * @return
	 */
	public Pair<String, String> getSession(boolean shake) {
		// Runs a new handshake when no session is cached or shake is true. If the handshake
		// returns null, the previous pair, possibly null, is kept.
		if (this.session == null || shake) {
			SecurityService sService = new SecurityService();
			SecuritySession session = sService.shake(1);
			if (session != null) {
				this.session = new Pair<String, String>(session.getSid(), session.getKey3());
			}
		}
		return this.session;
	}
	
	/**
	 * Gets the message max id for retrieving the latest message.
	 * 
	 * @param context
	 * @return
	 */
	public static long getMsgMaxId(Context context) {
		// A null context gives 0 without touching the cache.
		if (context == null) {
			return 0L;
		}
		// Zero doubles as "not loaded yet", so a stored 0 is read from preferences again on every
		// call.
		if (0L == sMsgMaxId) {
			SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
			sMsgMaxId = settings.getLong(KEY_MSG_MAX_ID, 0L);
		}
		
		return sMsgMaxId;
	}
	
	/**
	 * Sets the message max id after retrieving the message.
	 * 
	 * @param context
	 * @param msgMaxId
	 */
	public static void setMsgMaxId(Context context, long msgMaxId) {
		if (context == null) {
			return;
		}
		// The memory value is updated before the synchronous commit, so getMsgMaxId returns the
		// new id even if the write fails.
		sMsgMaxId = msgMaxId;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(KEY_MSG_MAX_ID, msgMaxId);
		editor.commit();
	}
}
