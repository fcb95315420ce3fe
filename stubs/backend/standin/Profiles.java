// Stand-in backend calls for one's own profile, mate criteria, photos and verification: upt_profile,
// choose_mate/get, choose_mate/set, get_album, del_photo, the avatar, photo and identity uploads; operator "approve"
// and "inte".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class Profiles {
	/** What upt_profile may change; nickname goes to review as nickname_new. */
	static final List<String> EDITABLE = Arrays.asList("nickname", "birthday", "province", "city", "nation", "height",
			"weight", "education", "job", "income", "blood_type", "marriage", "smoke", "drink", "house", "children",
			"remote_love", "with_parent", "hobby", "personality");
	static final String[] MATE = {"age_from", "age_to", "location", "height_from", "height_to", "education", "income"};
	static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");

	private final Backend b;
	private final Map<Integer, Map<String, Object>> mates = new HashMap<Integer, Map<String, Object>>();
	/** Each user's life photos: url, is_new (1 until the operator approves it). */
	private final Map<Integer, List<Map<String, Object>>> albums = new HashMap<Integer, List<Map<String, Object>>>();

	private Profiles(Backend b) {
		this.b = b;
	}

	static void add(Backend b, HttpServer server) {
		Profiles s = new Profiles(b);
		b.apis.put("upt_profile", s::uptProfile);
		b.apis.put("choose_mate/get", s::mateGet);
		b.apis.put("choose_mate/set", s::mateSet);
		b.apis.put("get_album", s::album);
		b.apis.put("del_photo", s::delPhoto);
		server.createContext("/upload/avatar", ex -> s.upload(ex, s::avatar));
		server.createContext("/upload/photo", ex -> s.upload(ex, s::photo));
		server.createContext("/upload/identity", ex -> s.upload(ex, s::identity));
		Function<String, String> earlier = b.commands.get("approve");
		b.commands.put("approve", arg -> s.approve(arg, earlier));
		b.commands.put("inte", s::inte);
	}

	JSONObject uptProfile(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		if (u == null) {
			return Backend.fail(1);
		}
		Map<String, Object> changed = new HashMap<String, Object>();
		for (String k : EDITABLE) {
			if (!p.containsKey(k)) {
				continue;
			}
			if (!(u.fields.get(k) instanceof Integer)) {
				changed.put(k.equals("nickname") ? "nickname_new" : k, p.get(k));
				continue;
			}
			try {
				changed.put(k, Integer.parseInt(p.get(k).trim()));
			} catch (NumberFormatException e) {
				return Backend.fail(2);
			}
		}
		if (u.fields.get("nickname").equals(changed.get("nickname_new"))) {
			changed.remove("nickname_new");
		}
		u.fields.putAll(changed);
		u.fields.put("inte_profile", complete(u) >= 90 ? 1 : 0);
		return Backend.ok("");
	}

	/** Completeness in percent: 5 for each field given, 10 each for hobbies and personality. */
	static int complete(User u) {
		int pct = u.fields.get("nickname").equals("") && u.fields.get("nickname_new").equals("") ? 0 : 5;
		for (String k : EDITABLE.subList(4, 18)) { // nation to with_parent
			pct += (Integer) u.fields.get(k) > 0 ? 5 : 0;
		}
		pct += (Integer) u.fields.get("province") > 0 ? 5 : 0;
		return pct + (u.fields.get("hobby").equals("") ? 0 : 10) + (u.fields.get("personality").equals("") ? 0 : 10);
	}

	/** The user's criteria; 0 (no limit) for each one never set. */
	JSONObject mateGet(Map<String, String> p) {
		int id = Backend.num(p, "user_id");
		if (!b.users.containsKey(id)) {
			return Backend.fail(1);
		}
		Map<String, Object> m = mates.get(id);
		if (m == null) {
			m = new LinkedHashMap<String, Object>();
			for (String k : MATE) {
				m.put(k, 0);
			}
		}
		return Backend.ok(m);
	}

	JSONObject mateSet(Map<String, String> p) {
		int id = Backend.num(p, "user_id");
		if (!b.users.containsKey(id)) {
			return Backend.fail(1);
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (String k : MATE) {
			m.put(k, Backend.num(p, k));
		}
		mates.put(id, m);
		return Backend.ok("");
	}

	/** self 1: every photo of one's own album; self 0: the approved ones. */
	JSONObject album(Map<String, String> p) {
		int id = Backend.num(p, "user_id");
		if (!b.users.containsKey(id)) {
			return Backend.fail(1);
		}
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> photo : albums.getOrDefault(id, new ArrayList<Map<String, Object>>())) {
			if (Backend.num(p, "self") == 1 || photo.get("is_new").equals(0)) {
				items.add(photo);
			}
		}
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("items", items);
		return Backend.ok(data);
	}

	/** A life photo, kept under its thumbnail and full-size names, waiting for review. */
	JSONObject photo(User u, byte[] image) {
		List<Map<String, Object>> album = albums.computeIfAbsent(u.id, k -> new ArrayList<Map<String, Object>>());
		String name = "photo/" + u.id + "_" + System.nanoTime() + "_";
		b.images.put(name + "160_120.jpg", image);
		b.images.put(name + "800_480.jpg", image);
		Map<String, Object> photo = new LinkedHashMap<String, Object>();
		photo.put("url", b.base + "img/" + name + "160_120.jpg");
		photo.put("is_new", 1);
		album.add(photo);
		return Backend.ok("");
	}

	/** The user's own photo (url, pwd = the password): removed from the album with its images. */
	JSONObject delPhoto(Map<String, String> p) {
		User u = b.users.get(Backend.num(p, "user_id"));
		if (u == null || !u.password.equals(Backend.str(p, "pwd"))) {
			return Backend.fail(1);
		}
		List<Map<String, Object>> album = albums.getOrDefault(u.id, new ArrayList<Map<String, Object>>());
		for (Map<String, Object> photo : album) {
			if (photo.get("url").equals(Backend.str(p, "url"))) {
				album.remove(photo);
				String name = ((String) photo.get("url")).substring((b.base + "img/").length());
				b.images.remove(name);
				b.images.remove(name.replaceFirst("160_120", "800_480"));
				return Backend.ok("");
			}
		}
		return Backend.fail(2);
	}

	/** A new avatar: kept under a new name, which get_profile then gives as avatar. */
	JSONObject avatar(User u, byte[] image) {
		String name = "avatar/" + u.id + "_" + System.nanoTime() + ".jpg";
		b.images.put(name, image);
		u.fields.put("avatar", b.base + "img/" + name);
		return Backend.ok("");
	}

	/** An ID photo: kept for the operator, the identity under review. */
	JSONObject identity(User u, byte[] image) {
		b.images.put("identity/" + u.id + ".jpg", image);
		u.fields.put("inte_identity", 2);
		return Backend.ok("");
	}

	/** A multipart upload: user_id and the picture in field data. */
	private void upload(HttpExchange ex, BiFunction<User, byte[], JSONObject> store) throws IOException {
		Map<String, byte[]> parts = multipart(ex);
		byte[] id = parts.getOrDefault("user_id", new byte[0]);
		byte[] image = parts.get("data");
		JSONObject r;
		synchronized (b) {
			User u = user(new String(id, StandardCharsets.UTF_8));
			r = u == null || image == null || image.length == 0 ? Backend.fail(1) : store.apply(u, image);
		}
		System.out.println(ex.getRequestURI().getPath().substring(1) + " {user_id=" + new String(id, StandardCharsets.UTF_8)
				+ ", data=" + (image == null ? "none" : image.length + " bytes") + "} -> " + r);
		byte[] body = r.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The parts of a multipart/form-data body by field name (bytes kept as sent). */
	static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		int i = type.indexOf("boundary=");
		if (i < 0) {
			return parts;
		}
		for (String part : body.split(Pattern.quote("--" + type.substring(i + 9).trim()))) {
			int head = part.indexOf("\r\n\r\n");
			Matcher m = NAME.matcher(head < 0 ? "" : part.substring(0, head));
			if (m.find()) {
				String content = part.substring(head + 4);
				content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
				parts.put(m.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		return parts;
	}

	private User user(String id) {
		try {
			return b.users.get(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Operator: approve nickname|photos|identity USER_ID. An approved identity makes the user verified
	 * (identity 20) and leaves them a type-100 notice from the service account. Other kinds go to the
	 * approve command registered before this one.
	 */
	String approve(String arg, Function<String, String> earlier) {
		String[] a = arg.trim().split("\\s+");
		User u = a.length == 2 ? user(a[1]) : null;
		if (u == null || !Arrays.asList("nickname", "photos", "identity").contains(a[0])) {
			return earlier != null ? earlier.apply(arg) : "usage: approve nickname|photos|identity USER_ID";
		}
		if (a[0].equals("nickname") && !u.fields.get("nickname_new").equals("")) {
			u.fields.put("nickname", u.fields.get("nickname_new"));
			u.fields.put("nickname_new", "");
		} else if (a[0].equals("photos") && albums.containsKey(u.id)) {
			albums.get(u.id).forEach(photo -> photo.put("is_new", 0));
			u.fields.put("inte_photo", albums.get(u.id).size() >= 3 ? 1 : 0);
		} else if (a[0].equals("identity") && u.fields.get("inte_identity").equals(2)) {
			u.fields.put("inte_identity", 1);
			u.fields.put("identity", 20);
			b.command("message " + Chat.SERVICE + " " + u.id + " 100 " + Chat.APPROVED);
		} else {
			return "nothing to approve: " + arg;
		}
		return a[0] + " of " + u.id + " approved";
	}

	/** Operator: inte USER_ID profile|photo|mobile|identity VALUE sets a verification mark by hand. */
	String inte(String arg) {
		String[] a = arg.trim().split("\\s+");
		User u = a.length == 3 ? user(a[0]) : null;
		if (u == null || !Arrays.asList("profile", "photo", "mobile", "identity").contains(a[1]) || !a[2].matches("[0-2]")) {
			return "usage: inte USER_ID profile|photo|mobile|identity 0|1|2";
		}
		u.fields.put("inte_" + a[1], Integer.parseInt(a[2]));
		return "inte_" + a[1] + " of " + u.id + " = " + a[2];
	}
}
