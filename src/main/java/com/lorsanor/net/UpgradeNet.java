/*
 * Asks the upgrade endpoint, with the common ParamUtils parameters, for upgrade information and
 * returns the response's data object only when ret_code is 0.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 升级提示网络访问
 */
public class UpgradeNet {
	/**
	 * 升级提示
	 * 
	 * @param ctx
	 * @return 返回中的 data 对象，失败时为 null
	 * @throws Exception
	 */
	public static JSONObject upgrade(Context ctx) throws Exception {
		JSONObject data = null;
		String url = Constant.URL_API + "upgrade";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		String html = ch.getHtml(url, params, null);
		// An empty body, missing ret_code (read as 10) or missing data all give null.
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			if (resp.optInt("ret_code", 10) == 0) {
				data = resp.optJSONObject("data");
			}
		}
		return data;
	}
}
