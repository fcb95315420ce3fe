/*
 * Covers two steps of an Alipay order. sign asks the server for signed order data for a user id
 * and mer_id. result reports the client-side payment outcome back to the server afterwards. Both
 * post the common parameters through HttpHelper without a sign header.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class OrderAlipayNet {

    /**
     * Returns the data object only for ret_code 0; an empty reply, a missing code (read as 10) or
     * any other code gives null.
     */
    public static JSONObject sign(Context context, int userId, int merId) throws Exception {
        String api = Constant.URL_API + "order/alipayv2/sign";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("mer_id", merId);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONObject data = jobj.optJSONObject("data");
                return data;
            }
        }
        return null;
    }

    public static void result(Context context, String orderId, String resultStatus, String success, String memo)
            throws Exception {
        String api = Constant.URL_API + "order/alipayv2/result";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("order_id", orderId);
        params.put("result_status", resultStatus);
        params.put("success", success);
        params.put("memo", memo);
        // The reply is discarded, so the caller gets no signal whether the report arrived.
        helper.getHtml(api, params, null);
    }

}
