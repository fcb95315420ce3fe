/*
 * Wraps OrderAlipayNet for Alipay orders. getTransData signs an order for the current user and a
 * count, and result reports the payment outcome back to the server.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.OrderAlipayNet;
import com.lorsanor.utils.Logger;

import org.json.JSONObject;

public class OrderAlipayService {

	private static final String TAG = "OrderAlipayService";
	
	private Context c;

	public OrderAlipayService(Context context) {
		this.c = context;
	}

	public JSONObject getTransData(int cnt) {
		// Returns null when no profile is loaded or the signing call throws; the error is only
		// logged.
		JSONObject result = null;
		UserInfo user = MyProfile.getProfile(c);
		if(user != null){
			int userId = user.getUserId();
			try {				
				result = OrderAlipayNet.sign(c, userId, cnt);				
			} catch (Exception e) {
				Logger.e(TAG, "alipay-v2 get transdata", e);				
			}
		}
		
		return result;
	}

	public void result(String orderId, String resultStatus, String success, String memo) {
		// Failures are logged and swallowed, so callers get no sign that the report did not reach
		// the server.
		try {
			OrderAlipayNet.result(c, orderId, resultStatus, success, memo);
		} catch (Exception e) {
			Logger.e(TAG, "result", e);
		}
	}
}
