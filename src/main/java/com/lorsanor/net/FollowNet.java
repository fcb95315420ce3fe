/*
 * Reads and changes a user's follow list on the server. getByCloud returns the raw items array of
 * followed entries. add and cancel both route through action, which posts user_id and follow_id to
 * the chosen endpoint and reduces the reply to success or failure.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FollowNet {

    public static JSONArray getByCloud(Context context, int userId) throws Exception {
        String api = Constant.URL_API + "follow/get";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            // Returns null for an empty reply or a non-zero ret_code, and also when data holds no
            // items array.
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONObject data = jobj.optJSONObject("data");
                return data.optJSONArray("items");
            }
        }
        return null;
    }

    public static boolean add(Context context, int userId, int followId) throws Exception {
        String api = Constant.URL_API + "follow/add";
        return action(context, api, userId, followId);
    }

    public static boolean cancel(Context context, int userId, int followId) throws Exception {
        String api = Constant.URL_API + "follow/cancel";
        return action(context, api, userId, followId);
    }

    /**
     * Package-private so that both public wrappers share it. It returns true only for ret_code 0;
     * an empty reply or a missing code counts as failure. Network errors are caught inside
     * HttpHelper and reach this method as an empty reply.
     */
    static boolean action(Context context, String api, int userId, int followId) {
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("follow_id", followId);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            int ret_code = jobj.optInt("ret_code", 10);
            if (ret_code == 0) {
                return true;
            }
        }
        return false;
    }

}
