// Stand-in backend calls for chat and blocks: msg/send, dislike/get, dislike/add, dislike/del; the service account
// 10000 in get_profiles.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Chat {
	static final int SERVICE = 10000;
	static final String APPROVED = "恭喜您，身份认证已通过审核！";

	private final Backend b;
	private final Messages m;

	private Chat(Backend b, Messages m) {
		this.b = b;
		this.m = m;
	}

	static void add(Backend b, Messages m) {
		Chat c = new Chat(b, m);
		b.apis.put("msg/send", c::send);
		b.apis.put("dislike/get", c::dislikeGet);
		b.apis.put("dislike/add", p -> c.dislike(p, true));
		b.apis.put("dislike/del", p -> c.dislike(p, false));
		Backend.Api profiles = b.apis.get("get_profiles");
		b.apis.put("get_profiles", p -> c.withService(p, profiles.call(p)));
	}

	/** A text from user_id, who signs with pwd, to contact_id: 3 wrong account, 4 no such contact or no text. */
	JSONObject send(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		int to = Backend.num(p, "contact_id");
		String content = Backend.str(p, "content");
		if (u == null || !u.password.equals(Backend.str(p, "pwd"))) {
			return Backend.fail(3);
		}
		if (!b.users.containsKey(to) || to == u.id || content.trim().isEmpty()) {
			return Backend.fail(4);
		}
		m.post(u.id, to, content, 1);
		return Backend.ok("");
	}

	Set<Integer> dislikes(int userId) {
		return m.dislikes.computeIfAbsent(userId, k -> new LinkedHashSet<Integer>());
	}

	JSONObject dislikeGet(Map<String, String> p) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", new ArrayList<Integer>(dislikes(Backend.num(p, "user_id"))));
		return Backend.ok(data);
	}

	/** Blocks or unblocks dislike_id for user_id: 1 no such user. */
	JSONObject dislike(Map<String, String> p, boolean add) {
		int userId = Backend.num(p, "user_id");
		int other = Backend.num(p, "dislike_id");
		if (!b.users.containsKey(userId) || !b.users.containsKey(other) || userId == other) {
			return Backend.fail(1);
		}
		if (add) {
			dislikes(userId).add(other);
		} else {
			dislikes(userId).remove(other);
		}
		return Backend.ok("");
	}

	/** get_profiles answers for the service account too. */
	JSONObject withService(Map<String, String> p, JSONObject reply) throws Exception {
		if (reply.optInt("ret_code") == 0 && ("," + Backend.str(p, "user_ids").replace(" ", "") + ",").contains("," + SERVICE + ",")) {
			Map<String, Object> service = new LinkedHashMap<String, Object>();
			service.put("user_id", SERVICE);
			service.put("nickname", "红娘");
			service.put("identity", 20);
			JSONArray items = reply.getJSONObject("data").getJSONArray("items");
			items.put(new JSONObject(service));
		}
		return reply;
	}
}
