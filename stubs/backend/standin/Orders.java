// Stand-in backend calls for membership orders: Alipay sign and result, WeChat Pay apply, prepaid card, UnionPay tn.
// Billing is not rebuilt: no payment service is reached, so every order stays unpaid; only an Alipay result of 9000
// (which the Alipay stand-in never gives) marks one paid, and no order makes a user a member.
package standin;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Every call that makes an order goes through order, which keys it by the current second plus a
 * running count and stores it unpaid; only alipayResult changes a status later.
 */
final class Orders {
	/** The packages by merId: days of membership and price in yuan, as the app shows them. */
	static final Map<Integer, int[]> PACKAGES = Map.of(1010, new int[] {100, 50}, 1011, new int[] {365, 100});
	/** The stand-in merchant's WeChat Pay account; its key signs the PayReq. */
	static final String WX_APPID = "wx0000000000000000", WX_PARTNER = "1000000000";

	final Backend b;
	final String wxKey;
	final Map<String, Map<String, Object>> orders = new LinkedHashMap<String, Map<String, Object>>();
	int seq;

	private Orders(Backend b) {
		this.b = b;
		this.wxKey = new BigInteger(128, b.rnd).toString(16);
	}

	static void add(Backend b) {
		Orders o = new Orders(b);
		b.apis.put("order/alipayv2/sign", o::alipaySign);
		b.apis.put("order/alipayv2/result", o::alipayResult);
		b.apis.put("order/wxpay/apply", o::wxpayApply);
		b.apis.put("order/prepaid_card/submit", o::prepaidCard);
		b.apis.put("order/upmp/tn", o::upmpTn);
	}

	/** A new unpaid order of the user for the package, or null for an unknown user or package. */
	private Map<String, Object> order(Map<String, String> p, String way) {
		int mer = Backend.num(p, "mer_id");
		if (!b.users.containsKey(Backend.num(p, "user_id")) || !PACKAGES.containsKey(mer)) {
			return null;
		}
		String id = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + String.format("%04d", ++seq);
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		o.put("order_id", id);
		o.put("user_id", Backend.num(p, "user_id"));
		o.put("mer_id", mer);
		o.put("way", way);
		o.put("total", PACKAGES.get(mer)[1]);
		o.put("status", "unpaid");
		orders.put(id, o);
		return o;
	}

	private static String subject(Map<String, Object> o) {
		return "会员服务" + PACKAGES.get((Integer) o.get("mer_id"))[0] + "天";
	}

	JSONObject alipaySign(Map<String, String> p) {
		Map<String, Object> o = order(p, "alipay");
		if (o == null) {
			return Backend.fail(1);
		}
		Map<String, Object> biz = new LinkedHashMap<String, Object>();
		biz.put("out_trade_no", o.get("order_id"));
		biz.put("total_amount", o.get("total") + ".00");
		biz.put("subject", subject(o));
		biz.put("product_code", "QUICK_MSECURITY_PAY");
		// Unlike Alipay's app payment, whose order string carries app_id, sign_type and sign, this
		// one has no app_id and no signature.
		String trans = "biz_content=" + URLEncoder.encode(new JSONObject(biz).toString(), StandardCharsets.UTF_8)
				+ "&charset=utf-8&method=alipay.trade.app.pay&timestamp="
				+ URLEncoder.encode(LocalDateTime.now().withNano(0).toString().replace('T', ' '), StandardCharsets.UTF_8)
				+ "&version=1.0";
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("trans_data", trans);
		data.put("order_id", o.get("order_id"));
		return Backend.ok(data);
	}

	JSONObject alipayResult(Map<String, String> p) {
		Map<String, Object> o = orders.get(Backend.str(p, "order_id"));
		if (o == null || !"alipay".equals(o.get("way")) || !o.get("user_id").equals(Backend.num(p, "user_id"))) {
			return Backend.fail(1);
		}
		o.put("result_status", Backend.str(p, "result_status"));
		o.put("memo", Backend.str(p, "memo"));
		if ("9000".equals(p.get("result_status")) && "true".equals(p.get("success"))) {
			o.put("status", "paid");
		}
		return Backend.ok(new JSONObject(o));
	}

	JSONObject wxpayApply(Map<String, String> p) throws Exception {
		Map<String, Object> o = order(p, "wxpay");
		if (o == null) {
			return Backend.fail(1);
		}
		Map<String, Object> req = new TreeMap<String, Object>();
		req.put("appid", WX_APPID);
		req.put("partnerid", WX_PARTNER);
		// WeChat Pay issues prepayid from its unified order call; here it is built from the order
		// id, with no call out.
		req.put("prepayid", "wx" + o.get("order_id"));
		req.put("noncestr", new BigInteger(128, b.rnd).toString(16));
		req.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
		req.put("package", "Sign=WXPay");
		StringBuilder s = new StringBuilder();
		for (Map.Entry<String, Object> e : req.entrySet()) {
			s.append(e.getKey()).append('=').append(e.getValue()).append('&');
		}
		byte[] md5 = MessageDigest.getInstance("MD5").digest((s + "key=" + wxKey).getBytes(StandardCharsets.UTF_8));
		req.put("sign", String.format("%032X", new BigInteger(1, md5)));
		o.put("prepayid", req.get("prepayid"));
		return Backend.ok(new JSONObject(req));
	}

	JSONObject prepaidCard(Map<String, String> p) {
		String type = Backend.str(p, "type");
		if (!type.equals("SZX") && !type.equals("UNICOM") || Backend.str(p, "card_number").isEmpty()
				|| Backend.str(p, "card_pwd").isEmpty()) {
			return Backend.fail(2);
		}
		Map<String, Object> o = order(p, "prepaid_card");
		if (o == null) {
			return Backend.fail(1);
		}
		o.put("card_type", type);
		o.put("card_number", Backend.str(p, "card_number"));
		return Backend.ok(new JSONObject(o));
	}

	JSONObject upmpTn(Map<String, String> p) {
		Map<String, Object> o = order(p, "upmp");
		if (o == null) {
			return Backend.fail(1);
		}
		// UnionPay issues tn from its own backend; here it is the order id plus three random
		// digits.
		o.put("tn", o.get("order_id") + String.format("%03d", b.rnd.nextInt(1000)));
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("tn", o.get("tn"));
		data.put("order_id", o.get("order_id"));
		return Backend.ok(data);
	}
}
