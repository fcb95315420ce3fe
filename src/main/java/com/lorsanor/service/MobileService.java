/*
 * Binds a mobile number to the signed-in account. getAuthCode requests a verification code and
 * submit sends the number and code back. Both read the stored account first, from FileUtils and
 * then from MyProfile, and only call the server when an account name exists. They sign the request
 * with the salted MD5 of its password. uptMobile then records the confirmed number both in the
 * cached profile and in the local profile table.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.data.ProfileMapper;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class MobileService {

	static final String TAG = "MobileService";
	
	private Context context;
	private ProfileMapper profileMapper;

	public MobileService(Context context) {
		this.context = context;
		profileMapper = new ProfileMapper(context);
	}

	public int getAuthCode(String mobile) {
		String pwd = "";
		boolean flag = false;
		String[] account;
		account = FileUtils.readAccount(context);
		if (account == null)
			account = MyProfile.getAccount(context);
		// An account whose first entry is empty counts as not logged in, the same as no account at
		// all.
		if (account != null && !account[0].equals("")) {
			pwd = account[1];
			flag = true;
		}
		// Status 4 means no usable account and the user has to log in again; it is also kept when
		// the reply is empty.
		int status = 4;
		if (flag) {
			String url = Constant.URL_API + "mobile/get_auth_code";
			UserInfo user = MyProfile.getProfile(context);
			HttpHelper http = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", user.getUserId());
			params.put("mobile", mobile);
			// The third argument is the salted MD5 of the stored password, so the same account
			// must be readable here as at login.
			String body = http.getHtml(url, params, ParamUtils.md5WithSalt(pwd));
			if (!TextUtils.isEmpty(body)) {
				JSONObject json = CommonUtils.convertResp(body);
				// A reply without ret_code becomes 10, never 0.
				status = json.optInt("ret_code", 10);
			}
		} else { // 登录异常，需要重新登录
			status = 4;
		}

		return status;
	}

	public int submit(String mobile, String code) {
		String pwd = "";
		boolean flag = false;
		String[] account;
		account = FileUtils.readAccount(context);
		if (account == null)
			account = MyProfile.getAccount(context);
		if (account != null && !account[0].equals("")) {
			pwd = account[1];
			flag = true;
		}
		// As in getAuthCode, 4 stays when there is no account or the reply body is empty.
		int status = 4;
		if (flag) {
			String url = Constant.URL_API + "mobile/auth";
			UserInfo user = MyProfile.getProfile(context);
			HttpHelper http = new HttpHelper();
			Map<String, Object> params = ParamUtils.getParams(context);
			params.put("user_id", user.getUserId());
			params.put("mobile", mobile);
			params.put("code", code);
			String body = http.getHtml(url, params, ParamUtils.md5WithSalt(pwd));
			if (!TextUtils.isEmpty(body)) {
				JSONObject json = CommonUtils.convertResp(body);
				status = json.optInt("ret_code", 10);
			}
		}

		return status;
	}

	public void uptMobile(String mobile) {
		UserInfo profile = MyProfile.getProfile(context);
		profile.setMobile(mobile);
		// Sets the mobile-bound flag to 1 alongside the number, and writes the cached profile
		// before the database row.
		profile.setInteMobile(1);
		MyProfile.setProfile(context, profile);
		profileMapper.updateMobile(profile.getUserId(), mobile);
	}
}
