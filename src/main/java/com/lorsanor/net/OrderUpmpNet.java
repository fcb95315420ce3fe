/*
 * Posts the user id and mer_id to the order/upmp/tn endpoint and returns the data object from the
 * reply.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class OrderUpmpNet {

    public static JSONObject getTn(Context context, int userId, int merId) {
        String api = Constant.URL_API + "order/upmp/tn";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("mer_id", merId);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            // Returns data only for ret_code 0. A missing code defaults to 10, and an empty reply
            // or any other code gives null.
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONObject data = jobj.optJSONObject("data");
                return data;
            }
        }
        return null;
    }

}
