// Stand-in backend calls for accounts and profiles: signup, login, get_profile, get_profiles, upt_account.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Accounts {
	static final String[] DEVICE = {"imei", "imsi", "mac", "model", "phone", "sdkver", "osver", "uuid"};

	static void add(Backend b) {
		b.apis.put("signup", p -> signup(b, p));
		b.apis.put("login", p -> login(b, p));
		b.apis.put("get_profile", p -> getProfile(b, p));
		b.apis.put("get_profiles", p -> getProfiles(b, p));
		b.apis.put("upt_account", p -> uptAccount(b, p));
	}

	static JSONObject signup(Backend b, Map<String, String> p) {
		String sex = Backend.str(p, "sex");
		int age = Backend.num(p, "age");
		if (!sex.equals("0") && !sex.equals("1") || age < 16 || age > 80) {
			return Backend.fail(1);
		}
		User u = b.newUser(Integer.parseInt(sex), age);
		for (String k : DEVICE) {
			u.device.put(k, Backend.str(p, k));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("user_id", u.id);
		data.put("username", u.username);
		data.put("password", u.password);
		return Backend.ok(data);
	}

	/** The user with this user name and password, or null. */
	static User account(Backend b, Map<String, String> p) {
		User u = b.byName(Backend.str(p, "username"));
		return u != null && u.password.equals(Backend.str(p, "password")) ? u : null;
	}

	static JSONObject login(Backend b, Map<String, String> p) {
		User u = account(b, p);
		if (u == null) {
			return Backend.fail(1);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("user_id", u.id);
		return Backend.ok(data);
	}

	static JSONObject getProfile(Backend b, Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		return u == null ? Backend.fail(1) : Backend.ok(u.json(Backend.num(p, "self") == 1));
	}

	static JSONObject getProfiles(Backend b, Map<String, String> p) {
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (String id : Backend.str(p, "user_ids").split(",")) {
			try {
				User u = b.users.get(Integer.parseInt(id.trim()));
				if (u != null) {
					items.add(u.json(false));
				}
			} catch (NumberFormatException e) {
				// not an id
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", items);
		return Backend.ok(data);
	}

	static JSONObject uptAccount(Backend b, Map<String, String> p) {
		User u = account(b, p);
		if (u == null) {
			return Backend.fail(1);
		}
		String name = Backend.str(p, "new_username");
		String password = Backend.str(p, "new_password");
		User other = b.byName(name);
		if (other != null && other != u) {
			return Backend.fail(2);
		}
		if (name.isEmpty() || password.isEmpty()) {
			return Backend.fail(3);
		}
		u.username = name;
		u.password = password;
		return Backend.ok("");
	}
}
