/*
 * Deletes a conversation contact on the server, sending the contact id under contact_ids together
 * with the user id from the locally stored profile. When no profile is stored, no request is sent.
 * The reply is never read.
 */
package com.lorsanor.net;

import android.content.Context;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

public class MsgNet {

    public static void delContact(Context context, int contactId) throws Exception {
        String api = Constant.URL_API + "msg/del";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("contact_ids", contactId);

        // 1. 取得当前用户资料
        boolean hasAccount = true;
        UserInfo info = MyProfile.getProfile(context);
        if (info != null) {
            params.put("user_id", info.getUserId());
        } else {
            hasAccount = false;
        }

        // 2. 有用户资料时才删除
        if (hasAccount) {
            helper.getHtml(api, params, null);
        }
    }

}
