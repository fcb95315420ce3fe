/*
 * Fetches one page of the user search. It builds request parameters from the common set, the
 * opposite of the cached profile's sex and the saved query filters. It then calls the search
 * endpoint and turns the JSON reply into a map holding next_page, last_id and a list of UserInfo.
 */
package com.lorsanor.service;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.MyProfile;
import com.lorsanor.domain.QueryParams;
import com.lorsanor.domain.UserInfo;
import com.lorsanor.net.HttpHelper;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchService {

    /**
     * lastId is the cursor taken from the previous page's last_id. Returns null on an empty reply
     * or a nonzero ret_code, and an empty map when the reply has no data object.
     */
    public static Map<String, Object> getData(Context context, int lastId) {
        String url = Constant.URL_API + "search";
        HttpHelper httpHelper = new HttpHelper();
        Map<String, Object> params = ParamUtils.getParams(context);

        // 搜索异性
        int sex = MyProfile.getProfile(context).getSex().intValue();
        // 0 becomes 1 and any other value becomes 0; for example, a cached sex of 1 searches for
        // 0.
        sex = sex == 0 ? 1 : 0;
        params.put("sex", sex);

        QueryParams qps = MyProfile.getQueryParams(context);

        params.put("last_id", lastId);
        params.put("province", qps.location);
        params.put("age_from", qps.ageFrom);
        params.put("age_to", qps.ageTo);
        params.put("height_from", qps.heightFrom);
        params.put("height_to", qps.heightTo);
        params.put("marriage", qps.marriage);
        params.put("income", qps.income);

        Map<String, Object> data = null;

        String html = httpHelper.getHtml(url, params, null);
        if (!TextUtils.isEmpty(html)) {
            JSONObject jsonObj = CommonUtils.convertResp(html);
            // A missing ret_code defaults to 10, so it counts as a failure.
            if (jsonObj.optInt("ret_code", 10) == 0) {
                data = new HashMap<String, Object>();
                JSONObject dataJson = jsonObj.optJSONObject("data");
                if (dataJson != null) {
                    data.put("next_page", dataJson.optBoolean("next_page"));
                    data.put("last_id", dataJson.optInt("last_id"));

                    List<UserInfo> userList = UserInfo.convert(dataJson.optJSONArray("items"));
                    data.put("items", userList);
                }
            }
        }

        return data;
    }

}
