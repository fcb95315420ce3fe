/*
 * Thin wrapper over ChooseMateNet for the mate preference: set stores it for the signed-in user
 * and get reads it for any user id.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.ChooseMate;
import com.lorsanor.net.ChooseMateNet;

public class ChooseMateService {
	
	private Context context;
	
	public ChooseMateService(Context context){
		this.context = context;
	}
	
	public boolean set(ChooseMate mate){
		// The user id is always MyProfile.userId, and only a result code of 0 counts as success.
		return ChooseMateNet.set(context, MyProfile.userId, mate) == 0;
	}
	
	public ChooseMate get(int userId){
		return ChooseMateNet.get(context, userId);
	}
}
