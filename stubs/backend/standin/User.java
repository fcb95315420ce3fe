// A user as the stand-in backend holds it: account, device fields and the profile fields the app reads.
package standin;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

final class User {
	static final String[] INTS = {"sex", "avatar_new", "nation", "province", "city", "native_place", "identity",
			"height", "weight", "education", "job", "income", "blood_type", "marriage", "faith", "smoke", "drink",
			"house", "children", "remote_love", "with_parent", "inte_profile", "inte_photo", "inte_mobile",
			"inte_identity"};
	static final String[] STRS = {"nickname", "nickname_new", "avatar", "feeling", "birthday", "mobile", "qq",
			"deadline", "hobby", "personality"};

	final int id;
	String username;
	String password;
	/** What signup sent about the device. */
	final Map<String, String> device = new HashMap<String, String>();
	/** Profile fields by their JSON name: Integer for INTS, String for STRS. */
	final Map<String, Object> fields = new LinkedHashMap<String, Object>();

	User(int id) {
		this.id = id;
		for (String k : INTS) {
			fields.put(k, 0);
		}
		for (String k : STRS) {
			fields.put(k, "");
		}
	}

	/** The user object; another user's contact fields are left out. */
	JSONObject json(boolean self) {
		Map<String, Object> m = new LinkedHashMap<String, Object>(fields);
		m.put("user_id", id);
		if (!self) {
			m.remove("mobile");
			m.remove("qq");
		}
		return new JSONObject(m);
	}
}
