/*
 * Sends a feedback text for the user whose profile MyProfile holds and passes FeedbackNet's result
 * code straight back to the caller.
 */
package com.lorsanor.service;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.FeedbackNet;

public class FeedbackService {

	private Context context;

	public FeedbackService(Context context) {
		this.context = context;
	}

	public int submitFeedback(String feedback) {

		// The id comes from the loaded profile rather than MyProfile.userId, so a profile must
		// exist.
		UserInfo user = MyProfile.getProfile(context);
		return FeedbackNet.submit(context, user.getUserId(), feedback);
	}
}
