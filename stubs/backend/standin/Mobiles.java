// Stand-in backend calls for mobile numbers: SMS log-in and sign-up (smslogin/*, AES under a handshake session) and
// the check of a user's number (mobile/*). No SMS goes out: the code is printed to the log, where a person reads it.
package standin;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class Mobiles {
	/** Codes a number gets a day. */
	static final int DAILY = 5;

	/** The last code sent to a number (null once used), when, and how many went that day. */
	private static final class Sent {
		String code;
		long time;
		LocalDate day;
		int count;
	}

	private final Backend b;
	private final Security security;
	/** Codes by number, one map per use: a code for log-in doesn't verify a number, nor the other way round. */
	private final Map<String, Sent> login = new HashMap<String, Sent>();
	private final Map<String, Sent> bind = new HashMap<String, Sent>();

	private Mobiles(Backend b, Security security) {
		this.b = b;
		this.security = security;
	}

	static void add(Backend b, Security security) {
		Mobiles m = new Mobiles(b, security);
		b.apis.put("smslogin/get_auth_code", m::smsCode);
		b.apis.put("smslogin/auth", m::smsAuth);
		b.apis.put("smslogin/signup", m::smsSignup);
		b.apis.put("mobile/get_auth_code", m::code);
		b.apis.put("mobile/auth", m::auth);
	}

	/** Sends a new code: 0, or 1 within a minute of the last, 2 when the day's codes are used up, 4 not a mobile. */
	private int send(Map<String, Sent> sent, String mobile) {
		if (!mobile.matches("1\\d{10}")) {
			return 4;
		}
		Sent s = sent.computeIfAbsent(mobile, k -> new Sent());
		long now = System.currentTimeMillis();
		if (now - s.time < 60000) {
			return 1;
		}
		if (!LocalDate.now().equals(s.day)) {
			s.day = LocalDate.now();
			s.count = 0;
		}
		if (s.count >= DAILY) {
			return 2;
		}
		s.count++;
		s.time = now;
		s.code = String.format("%06d", b.rnd.nextInt(1000000));
		System.out.println("SMS to " + mobile + ": code " + s.code);
		return 0;
	}

	private static boolean sentCode(Map<String, Sent> sent, String mobile, String code) {
		Sent s = sent.get(mobile);
		return s != null && s.code != null && s.code.equals(code);
	}

	/** The user who verified this number, or null. */
	private User owner(String mobile) {
		for (User u : b.users.values()) {
			if (mobile.equals(u.fields.get("mobile")) && Integer.valueOf(1).equals(u.fields.get("inte_mobile"))) {
				return u;
			}
		}
		return null;
	}

	private void verify(User u, String mobile) {
		u.fields.put("mobile", mobile);
		u.fields.put("inte_mobile", 1);
	}

	private JSONObject smsCode(Map<String, String> p) {
		JSONObject r = security.open(p);
		if (r == null) {
			return Backend.fail(100);
		}
		int code = send(login, r.optString("mobile"));
		return code == 0 ? Backend.ok("") : Backend.fail(code);
	}

	/** 0 with the account sealed for a verified number, 1 for a number no one has verified, 2 a wrong code. */
	private JSONObject smsAuth(Map<String, String> p) throws Exception {
		JSONObject r = security.open(p);
		if (r == null) {
			return Backend.fail(100);
		}
		String mobile = r.optString("mobile");
		if (!sentCode(login, mobile, r.optString("smscode"))) {
			return Backend.fail(2);
		}
		User u = owner(mobile);
		if (u == null) {
			return Backend.fail(1);
		}
		login.get(mobile).code = null;
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("user_id", u.id);
		data.put("username", u.username);
		data.put("password", u.password);
		return Backend.ok(security.seal(p, new JSONObject(data)));
	}

	/** A new user for a number no one has verified, with the code sent to it; the account comes back sealed. */
	private JSONObject smsSignup(Map<String, String> p) throws Exception {
		JSONObject r = security.open(p);
		if (r == null) {
			return Backend.fail(100);
		}
		String mobile = r.optString("mobile");
		if (!sentCode(login, mobile, r.optString("smscode"))) {
			return Backend.fail(2);
		}
		if (owner(mobile) != null) {
			return Backend.fail(3);
		}
		Map<String, String> q = new HashMap<String, String>();
		for (Iterator<String> i = r.keys(); i.hasNext();) {
			String k = i.next();
			q.put(k, r.optString(k));
		}
		JSONObject res = Accounts.signup(b, q);
		if (res.optInt("ret_code") != 0) {
			return res;
		}
		JSONObject data = res.getJSONObject("data");
		verify(b.users.get(data.getInt("user_id")), mobile);
		login.get(mobile).code = null;
		return Backend.ok(security.seal(p, data));
	}

	/** 3 for a number someone verified already, 4 for an unknown user; else as send. */
	private JSONObject code(Map<String, String> p) {
		String mobile = Backend.str(p, "mobile");
		if (!b.users.containsKey(Backend.num(p, "user_id"))) {
			return Backend.fail(4);
		}
		int code = owner(mobile) != null ? 3 : send(bind, mobile);
		return code == 0 ? Backend.ok("") : Backend.fail(code);
	}

	/** 0 the number is the user's now, 1 a wrong code, 3 someone else verified it meanwhile, 4 an unknown user. */
	private JSONObject auth(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		String mobile = Backend.str(p, "mobile");
		if (u == null) {
			return Backend.fail(4);
		}
		if (!sentCode(bind, mobile, Backend.str(p, "code"))) {
			return Backend.fail(1);
		}
		User owner = owner(mobile);
		if (owner != null && owner != u) {
			return Backend.fail(3);
		}
		verify(u, mobile);
		bind.get(mobile).code = null;
		return Backend.ok("");
	}
}
