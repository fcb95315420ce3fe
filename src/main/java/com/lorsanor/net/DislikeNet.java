/*
 * Keeps the current user's dislike list on the server: getAll downloads the disliked ids, and add
 * and remove post a single id. Each call builds its parameters from ParamUtils.getParams and sends
 * them as a form POST through a fresh HttpHelper. No user id is added here beyond what
 * ParamUtils.getParams supplies.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DislikeNet {

    /**
     * Returns an empty set, not null, when the reply is empty, ret_code is not 0, or data holds no
     * items array. Duplicate ids in items collapse into one entry.
     */
    public static HashSet<Integer> getAll(Context context) {
        HashSet<Integer> out = new HashSet<Integer>();
        String api = Constant.URL_API + "dislike/get";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONArray items = jobj.optJSONObject("data").optJSONArray("items");
                if (items != null) {
                    int length = items.length();
                    for (int i = 0; i < length; ++i) {
                        // optInt returns 0 for an element that is not a number, so such an entry
                        // is added as id 0.
                        int dislikeId = items.optInt(i);
                        out.add(dislikeId);
                    }
                }
            }
        }

        return out;
    }

    /**
     * The id is sent as a string. Returns ret_code, or 10 when the reply is empty or has no
     * ret_code, so both of those cases give the same value.
     */
    public static int add(Context context, int dislikeId) {
        String api = Constant.URL_API + "dislike/add";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("dislike_id", String.valueOf(dislikeId));
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            return jobj.optInt("ret_code", 10);
        }

        return 10;
    }

    /**
     * Mirrors add against the dislike/del endpoint and returns the same codes.
     */
    public static int remove(Context context, int dislikeId) {
        String api = Constant.URL_API + "dislike/del";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("dislike_id", String.valueOf(dislikeId));
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            return jobj.optInt("ret_code", 10);
        }

        return 10;
    }

}
