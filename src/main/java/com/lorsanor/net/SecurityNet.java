/*
 * Two handshake steps against the security endpoints. shake1 gets a public-key index and an
 * RSA-encrypted payload holding sid and p1 into a SecuritySession. shake2 sends a sid with request
 * data and decrypts the reply with a caller-supplied private key to get key3. Neither adds the
 * common ParamUtils parameters.
 */
package com.lorsanor.net;

import android.text.TextUtils;

import com.lorsanor.domain.SecuritySession;
import com.lorsanor.utils.CommonUtils;
import com.lorsanor.utils.Constant;
import com.lorsanor.utils.Logger;
import com.lorsanor.utils.RSACryptography;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 安全接口网络访问
 */
public class SecurityNet {
	static final String TAG = "SecurityNet";

	/**
	 * 连接验证第一阶段
	 * 
	 * @return
	 */
	public static SecuritySession shake1() {
		SecuritySession s = null;
		String url = Constant.URL_API + "security/shake1";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			String html = ch.getHtml(url, params, null);
			if (!TextUtils.isEmpty(html)) {
				// A session is returned for any non-empty body, even when only p0Idx gets set;
				// null means no response.
				s = new SecuritySession();
				JSONObject resp = CommonUtils.convertResp(html);
				// A missing code defaults to 10, outside 0 to 9, so nothing is decrypted.
				int p0Idx = resp.optInt("ret_code", 10);
				s.setP0Idx(p0Idx);
				// 返回码即公钥下标，超出范围时不解密
				if (p0Idx >= 0 && p0Idx < 10) {
					String data = resp.optString("data");
					if (!TextUtils.isEmpty(data)) {
						// Data is URL-decoded as UTF-8 before decryption; a failure here is logged
						// and the partly filled session is still returned.
						String handshake1Data = RSACryptography.decryptByPublicKey(
								URLDecoder.decode(data, "utf-8"),
								Constant.RSA_PUBLIC_KEY[p0Idx]);

						JSONObject obj = new JSONObject(handshake1Data);
						s.setSid(obj.optString("sid", ""));
						s.setP1(obj.optString("p1", ""));
					}
				}
			}
		} catch (Exception e) {
			Logger.e(TAG, "握手失败", e);
		}
		return s;
	}

	/**
	 * 连接验证第二阶段
	 * 
	 * @param sid
	 * @param privateKey
	 * @param reqData
	 * @return
	 */
	public static String shake2(String sid, String privateKey, String reqData) {
		String key3 = null;
		String url = Constant.URL_API + "security/shake2";
		HttpHelper ch = new HttpHelper();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", sid);
		params.put("reqdata", reqData);
		String html = ch.getHtml(url, params, null);
		if (!TextUtils.isEmpty(html)) {
			JSONObject resp = CommonUtils.convertResp(html);
			// Any other code, an empty body or a failed decrypt or parse leaves key3 null; errors
			// are logged, not thrown.
			if (resp.optInt("ret_code", 10) == 0) {
				String data = resp.optString("data");
				try {
					String key3Rsp = RSACryptography.decryptByPrivateKey(
							URLDecoder.decode(data, "utf-8"), privateKey);
					if (!TextUtils.isEmpty(key3Rsp)) {
						JSONObject obj = new JSONObject(key3Rsp);
						key3 = obj.optString("key3");
					}
				} catch (Exception e) {
					Logger.e(TAG, e.getMessage(), e);
				}
			}
		}
		return key3;
	}

}
