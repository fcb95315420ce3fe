// Stand-in backend call for reports of users: report; operator "reports" lists those kept.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Reports {
	/** Each report as "time reporter -> reported: content". */
	private final List<String> kept = new ArrayList<String>();

	static void add(Backend b) {
		Reports r = new Reports();
		b.apis.put("report", p -> r.report(b, p));
		b.commands.put("reports", arg -> r.kept.isEmpty() ? "no reports" : String.join("\n", r.kept));
	}

	/** user_id reports cheater for content: 1 no such user, 2 no content. */
	JSONObject report(Backend b, Map<String, String> p) {
		int from = Backend.num(p, "user_id");
		int cheater = Backend.num(p, "cheater");
		String content = Backend.str(p, "content").trim();
		if (!b.users.containsKey(from) || !b.users.containsKey(cheater) || from == cheater) {
			return Backend.fail(1);
		}
		if (content.isEmpty()) {
			return Backend.fail(2);
		}
		kept.add(Messages.date(System.currentTimeMillis() / 1000) + " " + from + " -> " + cheater + ": " + content);
		return Backend.ok("");
	}
}
