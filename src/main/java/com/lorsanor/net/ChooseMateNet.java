/*
 * Sends and fetches a user's partner-preference criteria (age range, location, height range,
 * education and income) through two POST calls to the API. set copies each ChooseMate field into
 * the common request parameters and returns the server's ret_code. get rebuilds a ChooseMate from
 * the reply's data object.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.domain.ChooseMate;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

public class ChooseMateNet {

    /**
     * Returns the server's ret_code, or 10 when the reply has none. It returns 20 when the reply
     * is empty, which includes a failed connection, because getHtml then yields an empty string.
     */
    public static int set(Context context, int userId, ChooseMate cm) {
        String api = Constant.URL_API + "choose_mate/set";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        params.put("age_from", cm.getAgeFrom());
        params.put("age_to", cm.getAgeTo());
        params.put("location", cm.getLocation());
        params.put("height_from", cm.getHeightFrom());
        params.put("height_to", cm.getHeightTo());
        params.put("education", cm.getEducation());
        params.put("income", cm.getIncome());
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            return jobj.optInt("ret_code", 10);
        }

        return 20;
    }

    public static ChooseMate get(Context context, int userId) {
        String api = Constant.URL_API + "choose_mate/get";
        HttpHelper helper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);
        params.put("user_id", userId);
        String resp = helper.getHtml(api, params, null);
        if (!TextUtils.isEmpty(resp)) {
            JSONObject jobj = CommonUtils.convertResp(resp);
            // Only ret_code 0 counts as success; a missing code defaults to 10, so it falls
            // through to null just like any other code.
            if (jobj.optInt("ret_code", 10) == 0) {
                JSONObject data = jobj.optJSONObject("data");
                if (data != null) {
                    ChooseMate cm = new ChooseMate();
                    // optInt yields 0 for any missing or non-numeric field, so an absent value
                    // such as age_to comes back as 0 rather than failing.
                    cm.setAgeFrom(data.optInt("age_from"));
                    cm.setAgeTo(data.optInt("age_to"));
                    cm.setLocation(data.optInt("location"));
                    cm.setHeightFrom(data.optInt("height_from"));
                    cm.setHeightTo(data.optInt("height_to"));
                    cm.setEducation(data.optInt("education"));
                    cm.setIncome(data.optInt("income"));
                    return cm;
                }
            }
        }
        return null;
    }

}
