// Stand-in backend calls for finding people and follows: good_luck, search, get_feeling, upt_feeling, follow/*;
// operator "approve feeling".
package standin;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Social {
	static final int LUCKY_BATCH = 9;
	static final int SEARCH_PAGE = 10;

	private final Backend b;
	/** Follower id to the ids followed, in the order followed. */
	private final Map<Integer, Set<Integer>> follows = new HashMap<Integer, Set<Integer>>();
	/** A monologue sent by its user, waiting for review. */
	private final Map<Integer, String> newFeeling = new HashMap<Integer, String>();

	private Social(Backend b) {
		this.b = b;
	}

	static void add(Backend b) {
		Social s = new Social(b);
		b.apis.put("good_luck", s::goodLuck);
		b.apis.put("search", s::search);
		b.apis.put("get_feeling", s::getFeeling);
		b.apis.put("upt_feeling", s::uptFeeling);
		b.apis.put("follow/get", s::followGet);
		b.apis.put("follow/add", p -> s.follow(p, true));
		b.apis.put("follow/cancel", p -> s.follow(p, false));
		b.commands.put("approve", s::approve);
	}

	static int num(User u, String key) {
		return (Integer) u.fields.get(key);
	}

	static int age(User u) {
		try {
			return Period.between(LocalDate.parse((String) u.fields.get("birthday")), LocalDate.now()).getYears();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** A batch of users of the other sex than the one sent, at random. */
	JSONObject goodLuck(Map<String, String> p) {
		int sex = Backend.num(p, "sex");
		List<User> all = new ArrayList<User>();
		for (User u : b.users.values()) {
			if (num(u, "sex") != sex && u.id != Backend.num(p, "user_id")) {
				all.add(u);
			}
		}
		Collections.shuffle(all, b.rnd);
		List<JSONObject> lucks = new ArrayList<JSONObject>();
		for (User u : all.subList(0, Math.min(LUCKY_BATCH, all.size()))) {
			lucks.add(u.json(false));
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("lucks", lucks);
		return Backend.ok(data);
	}

	/** Whether the user passes the filters; 0 is "any" for province, marriage and income. */
	static boolean matches(User u, Map<String, String> p) {
		int age = age(u);
		int height = num(u, "height");
		return num(u, "sex") == Backend.num(p, "sex")
				&& (Backend.num(p, "province") == 0 || Backend.num(p, "province") == num(u, "province"))
				&& age >= Backend.num(p, "age_from") && age <= Backend.num(p, "age_to")
				&& height >= Backend.num(p, "height_from") && height <= Backend.num(p, "height_to")
				&& (Backend.num(p, "marriage") == 0 || Backend.num(p, "marriage") == num(u, "marriage"))
				&& (Backend.num(p, "income") == 0 || Backend.num(p, "income") == num(u, "income"));
	}

	/** The matching users, newest first, one page after last_id (0: the first page). */
	JSONObject search(Map<String, String> p) {
		int lastId = Backend.num(p, "last_id");
		List<User> found = new ArrayList<User>();
		for (User u : b.users.values()) {
			if ((lastId == 0 || u.id < lastId) && matches(u, p)) {
				found.add(u);
			}
		}
		Collections.reverse(found);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (User u : found.subList(0, Math.min(SEARCH_PAGE, found.size()))) {
			items.add(u.json(false));
			lastId = u.id;
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("next_page", found.size() > SEARCH_PAGE);
		data.put("last_id", lastId);
		data.put("items", items);
		return Backend.ok(data);
	}

	JSONObject getFeeling(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		if (u == null) {
			return Backend.fail(1);
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("content", u.fields.get("feeling"));
		data.put("new_content", newFeeling.getOrDefault(u.id, ""));
		return Backend.ok(data);
	}

	JSONObject uptFeeling(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		if (u == null || Backend.str(p, "feeling").trim().isEmpty()) {
			return Backend.fail(1);
		}
		newFeeling.put(u.id, Backend.str(p, "feeling"));
		return Backend.ok("");
	}

	/** Operator: approve feeling USER_ID makes the monologue waiting for review the user's own. */
	String approve(String arg) {
		String[] a = arg.trim().split("\\s+");
		User u = a.length == 2 && a[0].equals("feeling") && a[1].matches("\\d{1,9}") ? b.users.get(Integer.parseInt(a[1])) : null;
		if (u == null || !newFeeling.containsKey(u.id)) {
			return "usage: approve feeling|nickname|photos|identity USER_ID (one waiting for review)";
		}
		u.fields.put("feeling", newFeeling.remove(u.id));
		return "feeling of " + u.id + " approved";
	}

	JSONObject followGet(Map<String, String> p) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", new ArrayList<Integer>(follows.getOrDefault(Backend.num(p, "user_id"), Collections.emptySet())));
		return Backend.ok(data);
	}

	JSONObject follow(Map<String, String> p, boolean add) {
		int userId = Backend.num(p, "user_id");
		int followId = Backend.num(p, "follow_id");
		if (!b.users.containsKey(userId) || !b.users.containsKey(followId) || userId == followId) {
			return Backend.fail(1);
		}
		Set<Integer> ids = follows.computeIfAbsent(userId, k -> new LinkedHashSet<Integer>());
		if (add) {
			ids.add(followId);
		} else {
			ids.remove(followId);
		}
		return Backend.ok("");
	}
}
