// Stand-in for the Alipay result holder: reads resultStatus, result and memo from PayTask's map.
package com.alipay.android.open;

import android.text.TextUtils;

import java.util.Map;

public class PayResult {

	private String resultStatus;
	private String result;
	private String memo;

	public PayResult(Map<String, String> raw) {
		if (raw != null) {
			resultStatus = raw.get("resultStatus");
			result = raw.get("result");
			memo = raw.get("memo");
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	public String getMemo() {
		return memo;
	}

	public String getMsg() {
		if (TextUtils.equals(resultStatus, "9000")) {
			return "支付成功";
		}
		return TextUtils.isEmpty(memo) ? "支付失败" : memo;
	}
}
