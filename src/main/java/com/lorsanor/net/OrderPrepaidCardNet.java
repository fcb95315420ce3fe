/*
 * Submits a prepaid card payment, sending the card type, number and password with the user id and
 * mer_id, and returns the server's data object.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class OrderPrepaidCardNet {

    public static JSONObject submit(Context context, int userId, int merchId, String type, String card, String pwd)
            throws Exception {
        String api = Constant.URL_API + "order/prepaid_card/submit";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("mer_id", merchId);
        params.put("type", type);
        params.put("card_number", card);
        params.put("card_pwd", pwd);
        // The card number and password travel in the form body, and no sign header is attached.
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            // Null means an empty reply, a non-zero ret_code, or ret_code 0 without a data object.
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONObject data = jobj.optJSONObject("data");
                return data;
            }
        }
        return null;
    }

}
