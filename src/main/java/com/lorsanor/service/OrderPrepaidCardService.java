/*
 * Submits a prepaid card order through OrderPrepaidCardNet for the user in the stored profile. It
 * returns the server's JSON reply.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.OrderPrepaidCardNet;
import com.lorsanor.utils.Logger;

import org.json.JSONObject;

public class OrderPrepaidCardService {

	private static final String TAG = "OrderPrepaidService";
	
	private Context c;

	public OrderPrepaidCardService(Context context) {
		this.c = context;
	}

	public JSONObject submit(int merId, String type, String card, String pwd) {
		// Stays null when no profile is loaded or the network call throws; exceptions are logged,
		// not rethrown.
		JSONObject resp = null;
		UserInfo user = MyProfile.getProfile(c);
		if(user != null){
			int userId = user.getUserId();
			try {				
				resp = OrderPrepaidCardNet.submit(c, userId, merId, type, card, pwd);				
			} catch (Exception e) {
				Logger.e(TAG, "submit order", e);				
			}
		}
		
		return resp;
	}
}
