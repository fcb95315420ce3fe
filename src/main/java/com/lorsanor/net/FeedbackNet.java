/*
 * Submits user feedback text, but only when a stored account with a non-empty name exists. The
 * account pair is read first from FileUtils and then from MyProfile. Its second element is hashed
 * by ParamUtils.md5WithSalt into the sign header that HttpHelper attaches.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.FileUtils;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class FeedbackNet {

    public static int submit(Context context, int userId, String content) {
        String api = Constant.URL_API + "feedback2/save";
        String pwd = "";
        // 1. 取得当前帐号密码
        boolean hasAccount = true;
        String[] accountPair = FileUtils.readAccount(context);
        if (accountPair == null) {
            accountPair = MyProfile.getAccount(context);
        }
        // Index 0 is checked for an empty name and index 1 is taken as the password, so a stored
        // pair must hold both elements.
        if (accountPair == null || accountPair[0].equals("")) {
            hasAccount = false;
        } else {
            pwd = accountPair[1];
        }

        // 2. 有帐号时才提交
        if (hasAccount) {
            HttpHelper helper = new HttpHelper();
            Map<String, Object> params = ParamUtils.getParams(context);
            params.put("user_id", userId);
            params.put("content", content);
            String resp = helper.getHtml(api, params, ParamUtils.md5WithSalt(pwd));
            if (!TextUtils.isEmpty(resp)) {
                JSONObject jobj = CommonUtils.convertResp(resp);
                return jobj.optInt("ret_code", 10);
            }
        }

        // 20 covers both the no-account case and an empty reply, while a reply without ret_code
        // gives 10.
        return 20;
    }

}
