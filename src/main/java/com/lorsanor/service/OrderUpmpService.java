/*
 * Requests a UPMP transaction number for the current user and a count through OrderUpmpNet.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.OrderUpmpNet;
import com.lorsanor.utils.Logger;

import org.json.JSONObject;

public class OrderUpmpService {
	
	private static final String TAG = "OrderUpmpServices";

	private Context c;

	public OrderUpmpService(Context context){
		this.c = context;
	}
	
	public JSONObject getTn(int cnt){
		// Null is returned when there is no profile or the call throws, and the exception is only
		// logged.
		JSONObject resp = null;
		UserInfo user = MyProfile.getProfile(c);
		if(user != null){
			int userId = user.getUserId();
			try {
				resp = OrderUpmpNet.getTn(c,userId, cnt);
			} catch (Exception e) {
				Logger.e(TAG, "get tn", e);
			}
		}
		
		return resp;
	}
}
