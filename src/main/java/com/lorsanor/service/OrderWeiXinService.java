/*
 * Creates a WeChat Pay order for the current user and a count through OrderWxpayNet.apply. It
 * returns the reply JSON.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.OrderWxpayNet;
import com.lorsanor.utils.Logger;

import org.json.JSONObject;

public class OrderWeiXinService {

	private static final String TAG = "OrderWeiXinService";

	private Context c;

	public OrderWeiXinService(Context context) {
		this.c = context;
	}
	
	public JSONObject unifiedOrder(int cnt) {
		// Stays null when no profile is loaded or the request throws; the failure is logged under
		// this class's tag.
		JSONObject resp = null;
		UserInfo user = MyProfile.getProfile(c);
		if(user != null){
			int userId = user.getUserId();
			try {				
				resp = OrderWxpayNet.apply(c, userId, cnt);				
			} catch (Exception e) {
				Logger.e(TAG, "wxpay apply order", e);				
			}
		}
		
		return resp;
	}
}
