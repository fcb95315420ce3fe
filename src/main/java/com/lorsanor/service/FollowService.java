/*
 * Manages the signed-in user's follow list. get reads the followed ids from the cloud and turns
 * them into full profiles through ProfileNet. add and cancel pass a single target id to FollowNet
 * and return its boolean, always on behalf of MyProfile.userId.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.FollowNet;
import com.lorsanor.net.ProfileNet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class FollowService {
	
	private Context context;
	
	public FollowService(Context context){
		this.context = context;
	}
	
	public List<UserInfo> get() throws Exception{
		JSONArray ids = FollowNet.getByCloud(context, MyProfile.userId);
		List<Integer> follows = new ArrayList<Integer>();
		// optInt turns an entry that is not a number into 0 rather than throwing, so a bad entry
		// becomes id 0.
		for(int i = 0, s = ids.length(); i < s; i++)
			follows.add(ids.optInt(i));
		// No follows give an empty list: getProfiles returns null for an empty id list, as on a failure.
		return follows.isEmpty() ? new ArrayList<UserInfo>() : ProfileNet.getProfiles(context, follows);
	}
	
	public boolean add(int followUid) throws Exception{
		return FollowNet.add(context, MyProfile.userId, followUid);
	}
	
	public boolean cancel(int followUid) throws Exception{
		return FollowNet.cancel(context, MyProfile.userId, followUid);
	}
}
