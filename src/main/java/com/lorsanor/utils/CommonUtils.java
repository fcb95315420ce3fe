/*
 * Static helpers used across the app: toasts that reuse one cached Toast, JSON parsing of server
 * responses, two checks for contact details in free text, a profile-completeness score, foreground
 * and screen-state checks through system services, and validation of phone and numeric strings.
 * Every toast overload ends in the private toast method, whose static fields hold the Toast,
 * application context and gravity from the previous call. calcComplete, when given null, loads the
 * profile with the context saved by the most recent toast call.
 */
package com.lorsanor.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private static final String TAG = "CommonUtils";

	/**
	 * These three fields are written together on every new Toast and compared together on the next
	 * call to decide whether mToast can be reused.
	 */
	private static Context mContext;
	private static Toast mToast;
	private static int mGravity;

	/**
	 * containsContact counts a message as holding contact details if any one of these substrings
	 * appears anywhere in it.
	 */
	private static final String[] KEYWORDS = new String[] { "q", "Q", "wx",
			"WX", "扣", "抠", "微信", "联系", "电话", "企鹅", "球球", "秋秋", "号码" };

	private static void toast(Context context, String msg, int gravity,
			int duration) {
		// 同一应用内复用同一个 Toast；位置或时长不同时新建
		if (mToast != null && mContext == context.getApplicationContext()
				&& mGravity == gravity && mToast.getDuration() == duration) {
			mToast.setText(msg);
		} else {
			// All three cache fields are reassigned together so the reuse test on the next call
			// compares against the Toast that is actually held.
			mContext = context.getApplicationContext();
			mGravity = gravity;
			mToast = Toast.makeText(mContext, msg, duration);
		}

		// -111 is the sentinel for "keep the Toast's default position"; setGravity runs only for
		// other values.
		if (-111 != gravity) {
			mToast.setGravity(gravity, 0, 0);
		}
		mToast.show();
	}

	/**
	 * Short toast at the given gravity; pass -111 to leave the default position.
	 */
	public static void toast(Context context, String msg, int gravity) {
		toast(context, msg, gravity, Toast.LENGTH_SHORT);
	}

	public static void toast(Context context, String msg) {
		toast(context, msg, -111);
	}

	public static void toastLong(Context context, String msg) {
		toast(context, msg, -111, Toast.LENGTH_LONG);
	}

	/**
	 * Returns null for null or empty input and for text that does not parse as a JSON object.
	 * Surrounding whitespace is trimmed first, so padded responses still parse.
	 */
	public static JSONObject convertResp(String resp) {
		JSONObject retVal = null;
		if (TextUtils.isEmpty(resp)) {
			return retVal;
		}
		try {
			retVal = new JSONObject(resp.trim());
		} catch (JSONException e) {
			Logger.e(TAG, e.getMessage() + ":" + e.getCause());
		}
		return retVal;
	}

	public static boolean existContact(String contents) {
		// Matches text holding at least eight consecutive ASCII digits anywhere. [\s\S]* lets the
		// surrounding text span line breaks, which '.' would not. For example "call 12345678 now"
		// matches and "1234567" does not.
		String regex = "([\\s\\S]*)([\\d]{8})([\\s\\S]*)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(contents);
		return matcher.matches();
	}

	/**
	 * Scores profile completeness out of 100. Sixteen fields (nickname when non-empty, fifteen
	 * numeric codes when set and positive) give 5 each, and hobby and personality give 10 each: 16
	 * × 5 + 2 × 10 = 100. A profile with only nickname and height scores 10.
	 */
	public static int calcComplete(UserInfo userInfo) {
		int retVal = 0;
		if (userInfo == null) {
			userInfo = MyProfile.getProfile(mContext);
		}
		if (!TextUtils.isEmpty(userInfo.getNickname())) {
			retVal += 5;
		}
		if (userInfo.getNation() != null && userInfo.getNation() > 0) {
			retVal += 5;
		}
		if (userInfo.getHeight() != null && userInfo.getHeight() > 0) {
			retVal += 5;
		}
		if (userInfo.getWeight() != null && userInfo.getWeight() > 0) {
			retVal += 5;
		}
		if (userInfo.getBloodType() != null && userInfo.getBloodType() > 0) {
			retVal += 5;
		}
		if (userInfo.getProvince() != null && userInfo.getProvince() > 0) {
			retVal += 5;
		}
		if (userInfo.getEducation() != null && userInfo.getEducation() > 0) {
			retVal += 5;
		}
		if (userInfo.getJob() != null && userInfo.getJob() > 0) {
			retVal += 5;
		}
		if (userInfo.getIncome() != null && userInfo.getIncome() > 0) {
			retVal += 5;
		}
		if (userInfo.getMarriage() != null && userInfo.getMarriage() > 0) {
			retVal += 5;
		}
		if (userInfo.getHouse() != null && userInfo.getHouse() > 0) {
			retVal += 5;
		}
		if (userInfo.getSmoke() != null && userInfo.getSmoke() > 0) {
			retVal += 5;
		}
		if (userInfo.getDrink() != null && userInfo.getDrink() > 0) {
			retVal += 5;
		}
		if (userInfo.getChildren() != null && userInfo.getChildren() > 0) {
			retVal += 5;
		}
		if (userInfo.getRemoteLove() != null && userInfo.getRemoteLove() > 0) {
			retVal += 5;
		}
		if (userInfo.getWithParent() != null && userInfo.getWithParent() > 0) {
			retVal += 5;
		}
		// Hobby and personality only need to be non-null, even if empty, to earn their points.
		if (userInfo.getHobby() != null) {
			retVal += 10;
		}
		if (userInfo.getPersonality() != null) {
			retVal += 10;
		}
		return retVal;
	}

	/**
	 * Checks whether this app is running in foreground.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isRunningForeground(Context context) {
		// Compares the package of the top activity in the most recent task with this app's package
		// name from Global. Any exception, such as an empty task list, yields false.
		boolean flag = false;
		try {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			String procName = am.getRunningTasks(1).get(0).topActivity
					.getPackageName();
			Global global = Global.getInstance(context);
			if (!TextUtils.isEmpty(procName)
					&& procName.equals(global.getPkgName())) {
				flag = true;
			}
		} catch (Exception e) {
			Logger.e(TAG, "isRunningForeground", e);
		}
		return flag;
	}

	/**
	 * Checks whether the device is screen on.
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isScreenOn(Context context) {
		// False also when the power service lookup or the isScreenOn call throws.
		boolean flag = false;
		try {
			PowerManager pm = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			flag = pm.isScreenOn();
		} catch (Exception e) {
			Logger.e(TAG, "isScreenOn", e);
		}
		return flag;
	}
	
	/**
	 * Checks whether the message contains contact information.
	 * 
	 * @param message
	 * @return
	 */
	public static boolean containsContact(String message) {
		// Null or empty messages never count as containing contact details.
		if (TextUtils.isEmpty(message)) {
			return false;
		}

		boolean flag = false;
		// First pass: the first keyword found ends the search.
		for (String keyword : KEYWORDS) {
			if (message.indexOf(keyword) != -1) {
				flag = true;
				break;
			}
		}
		if(!flag) {
			// The second pass runs only when no keyword matched. It counts the characters
			// isContactChar accepts anywhere in the message, adjacent or not. More than five sets
			// the flag, so "ab 12 cd 3" (seven counted) returns true and "hello" (five) returns
			// false.
			int count = 0;
			for (char c : message.toCharArray()) {
				if (isContactChar(c)) {
					count++;
				}
			}
			if(count > 5) {
				flag = true;
			}
		}
		return flag;
	}
	
	/**
	 * Tests one character, first against ASCII letters and digits, then against a listed set of
	 * other characters. The input is a single character and both patterns end in '*', so matches()
	 * succeeds exactly when that character is in the class.
	 */
	static boolean isContactChar(char c) {
		String s = String.valueOf(c);
		boolean ret = s.matches("^[a-zA-Z0-9]*");
		if(!ret) {
			ret = s.matches("^[\u96f6\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u2460\u2461\u2462\u2463\u2464\u2465\u2466\u2467\u2468\u2474\u2475\u2476\u2477\u2478\u2479\u247a\u247b\u247c\u2488\u2489\u248a\u248b\u248c\u248d\u248e\u248f\u2490\u3220\u3221\u3222\u3223\u3224\u3225\u3226\u3227\u3228]*");
		}
		return ret;
	}

	/**
	 * Checks whether the mobile number is legal.
	 * 
	 * @param mobile
	 * @return
	 */
	public static int isMobile(String mobile) {
		// Returns 0 when valid, 1 when null or empty, and 2 when the pattern fails. It accepts an
		// optional three-digit prefix written "(123)" or "123-", then eleven digits starting 13,
		// 15 or 18. "13812345678" and "(010)13812345678" give 0, and "14812345678" gives 2.
		int retVal = 0;
		if (TextUtils.isEmpty(mobile)) {
			retVal = 1;
			return retVal;
		}

		String regExp = "^((\\(\\d{3}\\))|(\\d{3}\\-))?(13\\d{9}|18\\d{9}|15[0123456789]\\d{8})$";
		if (!mobile.matches(regExp)) {
			retVal = 2;
			return retVal;
		}
		return retVal;
	}

	/**
	 * Checks whether the string is number.
	 * 
	 * @param number
	 * @return
	 */
	public static int isNumber(String number) {
		// Uses the same 0/1/2 convention as isMobile. Only ASCII digits pass, so "-5" and "1.5"
		// give 2.
		int retVal = 0;
		if (TextUtils.isEmpty(number)) {
			retVal = 1;
			return retVal;
		}

		String regExp = "[0-9]*";
		Pattern pattern = Pattern.compile(regExp);
		if (!pattern.matcher(number).matches()) {
			retVal = 2;
			return retVal;
		}
		return retVal;
	}
}
