// Stand-in backend calls for messages and system notices: msg/get, msg/hello, msg/to_photo, msg/del, sysmsg/get;
// operator "notice" and "message".
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

final class Messages {
	static final String HELLO = "你好，很高兴认识你！";
	static final String TO_PHOTO = "你好，我想看看你的生活照，可以上传几张吗？";

	/** One message; time in Unix seconds. */
	static final class Msg {
		final int id;
		final int from;
		final int to;
		final String content;
		final int type;
		final long time = System.currentTimeMillis() / 1000;
		/** Users it is hidden from: who deleted its conversation, or a receiver who blocked its sender. */
		final Set<Integer> deletedBy = new HashSet<Integer>();
		/** Users msg/get gave it to, so that one asking again from its second gets it once. */
		final Set<Integer> given = new HashSet<Integer>();

		Msg(int id, int from, int to, String content, int type) {
			this.id = id;
			this.from = from;
			this.to = to;
			this.content = content;
			this.type = type;
		}

		JSONObject json(int userId) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			m.put("id", id);
			m.put("from_uid", from);
			m.put("to_uid", to);
			m.put("content", content);
			m.put("read", from == userId ? 1 : 0); // one's own message is read
			m.put("type", type);
			m.put("send_time", date(time));
			return new JSONObject(m);
		}
	}

	private final Backend b;
	final List<Msg> msgs = new ArrayList<Msg>();
	/** System notices, the id being the index + 1. */
	private final List<JSONObject> notices = new ArrayList<JSONObject>();
	/** "from>to" of each greeting sent. */
	private final Set<String> hellos = new HashSet<String>();
	/** Blocker id to the ids blocked (the dislike calls). */
	final Map<Integer, Set<Integer>> dislikes = new HashMap<Integer, Set<Integer>>();
	/** "from>to" of each request for photos. */
	private final Set<String> toPhotos = new HashSet<String>();

	private Messages(Backend b) {
		this.b = b;
	}

	static void add(Backend b) {
		Messages m = new Messages(b);
		b.apis.put("msg/to_photo", m::toPhoto);
		b.commands.put("message", m::message);
		b.apis.put("msg/get", m::get);
		b.apis.put("msg/hello", m::hello);
		b.apis.put("msg/del", m::del);
		b.apis.put("sysmsg/get", m::sysmsgGet);
		b.commands.put("notice", m::notice);
		Chat.add(b, m);
	}

	/** Keeps a message; one whose receiver blocked its sender is held back from the receiver. */
	void post(int from, int to, String content, int type) {
		Msg m = new Msg(msgs.size() + 1, from, to, content, type);
		if (dislikes.getOrDefault(to, Set.of()).contains(from)) {
			m.deletedBy.add(to);
		}
		msgs.add(m);
	}

	static String date(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(seconds * 1000));
	}

	/** The user's messages sent since max_id (Unix seconds, as the app sends it), both ways. */
	JSONObject get(Map<String, String> p) {
		int userId = Backend.num(p, "user_id");
		long since = Long.parseLong("0" + Backend.str(p, "max_id").trim());
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Msg m : msgs) {
			if ((m.from == userId || m.to == userId) && !m.deletedBy.contains(userId)
					&& (m.time > since || m.time == since && !m.given.contains(userId))) {
				items.add(m.json(userId));
				m.given.add(userId);
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", items);
		return Backend.ok(data);
	}

	/** A greeting to contact_id, once per pair: 1 no such user, 2 greeted already. */
	JSONObject hello(Map<String, String> p) {
		int from = Backend.num(p, "user_id");
		int to = Backend.num(p, "contact_id");
		if (!b.users.containsKey(from) || !b.users.containsKey(to) || from == to) {
			return Backend.fail(1);
		}
		if (!hellos.add(from + ">" + to)) {
			return Backend.fail(2);
		}
		post(from, to, HELLO, 1);
		return Backend.ok("");
	}

	/** A request to contact_id for life photos, left as a message, once per pair: 1 no such user, 2 asked already. */
	JSONObject toPhoto(Map<String, String> p) {
		int from = Backend.num(p, "user_id");
		int to = Backend.num(p, "contact_id");
		if (!b.users.containsKey(from) || !b.users.containsKey(to) || from == to) {
			return Backend.fail(1);
		}
		if (!toPhotos.add(from + ">" + to)) {
			return Backend.fail(2);
		}
		post(from, to, TO_PHOTO, 1);
		return Backend.ok("");
	}

	/** Operator: message FROM TO TYPE TEXT leaves a message (10000 is the service account). */
	String message(String line) {
		String[] a = line.trim().split("\\s+", 4);
		try {
			if (a.length == 4 && b.users.containsKey(Integer.parseInt(a[1]))) {
				post(Integer.parseInt(a[0]), Integer.parseInt(a[1]), a[3], Integer.parseInt(a[2]));
				return "message " + msgs.size() + " posted";
			}
		} catch (NumberFormatException e) {
			// not a number
		}
		return "usage: message FROM TO TYPE TEXT";
	}

	/** Deletes the conversations with contact_ids (comma-separated) for user_id only. */
	JSONObject del(Map<String, String> p) {
		int userId = Backend.num(p, "user_id");
		Set<Integer> contacts = new HashSet<Integer>();
		for (String id : Backend.str(p, "contact_ids").split(",")) {
			try {
				contacts.add(Integer.parseInt(id.trim()));
			} catch (NumberFormatException e) {
				// not an id
			}
		}
		for (Msg m : msgs) {
			if (m.from == userId && contacts.contains(m.to) || m.to == userId && contacts.contains(m.from)) {
				m.deletedBy.add(userId);
			}
		}
		return Backend.ok("");
	}

	JSONObject sysmsgGet(Map<String, String> p) {
		int maxId = Backend.num(p, "max_id");
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", notices.subList(Math.min(Math.max(maxId, 0), notices.size()), notices.size()));
		return Backend.ok(data);
	}

	/** Operator: notice TEXT posts a system notice to every user. */
	String notice(String text) {
		if (text.trim().isEmpty()) {
			return "usage: notice TEXT";
		}
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", notices.size() + 1);
		n.put("content", text.trim());
		n.put("send_time", date(System.currentTimeMillis() / 1000));
		notices.add(new JSONObject(n));
		return "notice " + notices.size() + " posted";
	}
}
