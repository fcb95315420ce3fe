/*
 * Sends one report (user id, cheater, content) with the common ParamUtils parameters and returns
 * the server's ret_code.
 */
package com.lorsanor.net;

import android.content.Context;
import android.text.TextUtils;

import com.lorsanor.domain.Report;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.ParamUtils;

import java.util.Map;

import org.json.JSONObject;

/**
 * 举报网络访问
 */
public class ReportNet {
	
	/**
	 * 提交举报信息
	 * 
	 * @param ctx
	 * @param report
	 *            举报信息（user_id, cheater, content）
	 * @return 服务端返回码，无响应时为20
	 */
	public static int submit(Context ctx, Report report) {
		// Stays 20 when the response body is empty; a body without ret_code yields 10.
		int result = 20;
		String url = Constant.URL_API + "report";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = ParamUtils.getParams(ctx);
		params.put("user_id", report.getUserId());
		params.put("cheater", report.getCheater());
		params.put("content", report.getContent());
		String html = ch.getHtml(url, params, null);
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			result = resp.optInt("ret_code", 10);
		}
		return result;
	}
}
