/*
 * Runs SMS login in two steps: getAuthCode asks the server to send a code to a mobile number, then
 * submit sends the number and code back. Global supplies a session pair, whose first value goes
 * out as sid and whose second is the AES key for the encrypted reqdata and the reply data. Each
 * public method tries once with the cached session. If the server answers ret_code 100, it asks
 * Global for a refreshed session and tries exactly once more.
 */
package com.lorsanor.service;

import android.content.Context;
import android.support.annotation.RequiresPermission;
import android.text.TextUtils;
import android.util.Pair;

import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.AESUtil;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.DeviceUtils;
import com.lorsanor.utils.Global;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.ParamUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MobileLoginService {

	static final String TAG = "MobileLoginService";
	private Context context;

	public MobileLoginService(Context context) {
		this.context = context;
	}

	@RequiresPermission("android.permission.READ_PHONE_STATE")
    public int getAuthCode(String mobile) {
    	int authCodeStatus = 0;
    	Pair<String, String> sessionPair = Global.getInstance(context).getSession(false);
    	authCodeStatus = getAuthCode(sessionPair, mobile);
    	// 100: session check failed, retry with a refreshed session
    	if (100 == authCodeStatus) {
    		sessionPair = Global.getInstance(context).getSession(true);
    		authCodeStatus = getAuthCode(sessionPair, mobile);
    	}
        return authCodeStatus;
    }

	@RequiresPermission("android.permission.READ_PHONE_STATE")
    private int getAuthCode(Pair<String, String> sessionPair, String mobile) {
    	// Status 3 is returned without any request when there is no session or the number is
    	// empty.
    	int authCodeStatus = 3;
    	if (null == sessionPair || TextUtils.isEmpty(mobile))
    		return authCodeStatus;
    	
    	String url = Constant.URL_API + "smslogin/get_auth_code";
        HttpHelper http = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("sid", sessionPair.first);
        
        JSONObject reqJsonObj = new JSONObject();
        try {
        	// The timestamp and mobile are encrypted together with the device ids, so the server
        	// sees them only inside reqdata.
        	reqJsonObj.put("timestamp", System.currentTimeMillis());
        	reqJsonObj.put("mobile", mobile);
        	// imei、imsi、mac 无法传递时跳过，不能影响业务正常执行
        	DeviceUtils.MyDevice myDevice = DeviceUtils.getIIM(context);
        	if (null != myDevice) {
        		reqJsonObj.put("imei", myDevice.imei);
        		reqJsonObj.put("imsi", myDevice.imsi);
        		reqJsonObj.put("mac", myDevice.mac);
        	}
        	params.put("reqdata", URLEncoder.encode(AESUtil.encrypt(reqJsonObj.toString(), sessionPair.second), "utf-8"));
        } catch (Exception e) {//捕获AES加密错误和json错误
        	// Status 20 marks an encryption or JSON failure, but the request is still sent, and
        	// any non-empty reply overwrites it with its ret_code.
        	authCodeStatus = 20;
        	Logger.e(TAG, "get auth code fail", e);
		} 
        
        String body = http.getHtml(url, params, null);
        JSONObject resultJsonObj = null;
        if (!TextUtils.isEmpty(body)){
        	resultJsonObj = CommonUtils.convertResp(body);
        	// A reply without ret_code yields 10; an empty reply leaves the earlier 3 or 20 in
        	// place.
        	authCodeStatus = resultJsonObj.optInt("ret_code", 10);
        }
       
        return authCodeStatus;
    }
    
    public JSONObject submit(String mobile, String code) {
    	JSONObject resultJsonObj = null;
    	Pair<String, String> sessionPair = Global.getInstance(context).getSession(false);
    	// Without a session no request is made and null is returned; a null reply from the first
    	// try is returned without retrying.
    	if (null == sessionPair)
    		return resultJsonObj;
    	
    	resultJsonObj = submit(sessionPair, mobile, code);
		if (resultJsonObj != null &&
				100 == resultJsonObj.optInt("ret_code", 10)) {
			sessionPair = Global.getInstance(context).getSession(true);
			resultJsonObj = submit(sessionPair, mobile, code);
		}
        return resultJsonObj;
    }

    private JSONObject submit(Pair<String, String> sessionPair, String mobile, String code) {
        String url = Constant.URL_API + "smslogin/auth";
        HttpHelper http = new HttpHelper();
        // Unlike getAuthCode, only sid and reqdata are sent here, not the common parameters from
        // ParamUtils.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("sid", sessionPair.first);
        JSONObject reqJsonObj = new JSONObject();
        try {
        	reqJsonObj.put("timestamp", System.currentTimeMillis());
        	reqJsonObj.put("mobile", mobile);
        	reqJsonObj.put("smscode", code);
        	params.put("reqdata", URLEncoder.encode(AESUtil.encrypt(reqJsonObj.toString(), sessionPair.second), "utf-8"));
        } catch (Exception e) {//捕获AES加密错误和json错误
        	Logger.e(TAG, "submit auth code fail", e);
		} 
        
        JSONObject resultJsonObj = null;
        String body = http.getHtml(url, params, null);
        if(!TextUtils.isEmpty(body)){
        	resultJsonObj = CommonUtils.convertResp(body);
            // The data field is decrypted only on ret_code 0, so error replies are returned as the
            // server sent them.
            if (resultJsonObj.optInt("ret_code", 10) == 0) {
            	// 获取到data后，把其字符串内容转化为json格式
            	String dataStr = resultJsonObj.optString("data", "");
            	// 尝试对data进行解密。如果解密失败需要把原始的data字符串传递给客户端
            	try {            		
            		// The data string is URL-decoded first, then AES-decrypted with the session
            		// key, then parsed, and the resulting object replaces the string under "data".
            		String decDataStr = AESUtil.decrypt(URLDecoder.decode(dataStr, "utf-8"), sessionPair.second);
            		resultJsonObj.put("data", CommonUtils.convertResp(decDataStr));
            	} catch (Exception e) {
            		Logger.e(TAG, "submit method: data convert from string to json object", e);
            	}
            }
        }
        
        return resultJsonObj;
    }
}
