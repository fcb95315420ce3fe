/*
 * Uploads a JPEG avatar file on its own thread as a multipart form together with the user id. It
 * then refreshes the cached profile from the server on the same thread. A failure in either step
 * is logged and ends the run.
 */
package com.lorsanor.task;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.ProfileNet;
import com.lorsanor.net.SocketHttpHelper;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FormFile;
import com.lorsanor.utils.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 头像上传线程
 */
public class UploadAvatarThread extends Thread {

    static final String TAG = "UploadAvatarThread";

    private String path = "";

    Context context;


    public UploadAvatarThread(Context context, String path) {
        super();
        this.context = context;
        this.path = path;
    }

    @Override
    public void run() {
        Map<String, String> params = new HashMap<String, String>();
        int userId = MyProfile.userId;
        // A static userId of 0 falls back to the cached profile's id, and 0 is sent if there is no
        // cached profile either.
        if (userId == 0) {
            UserInfo user = MyProfile.getProfile(context);
            if (user != null) {
                userId = user.getUserId();
            }
        }
        params.put("user_id", String.valueOf(userId));

        // The file goes in the form field "data" with type image/jpeg, whatever the file actually
        // contains.
        FormFile formfile = new FormFile(new File(path), "data", "image/jpeg");
        try {
            SocketHttpHelper.post(Constant.URL_UPLOAD_AVATAR, params, formfile);
            // Runs only if the post did not throw, so a failed upload leaves the cached profile as
            // it was.
            ProfileNet.refreshProfile(context);
        } catch (Exception e) {
            Logger.e(TAG, "upload avtar failed.", e);
        }
    }

}
