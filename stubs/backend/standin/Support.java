// Stand-in backend calls for user support: feedback2/save and upgrade. Operator "update VERSION" posts an app update
// (an .apk built here at run time, unsigned, served under /apk/); operator "feedback" lists the feedback kept.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

final class Support {
	private final Backend b;
	private final List<JSONObject> feedback = new ArrayList<JSONObject>();
	/** The posted update: its version code (0 for none), file name and bytes. */
	private int version;
	private String apkName;
	private byte[] apk;

	private Support(Backend b) {
		this.b = b;
	}

	static void add(Backend b, HttpServer server) {
		Support s = new Support(b);
		b.apis.put("feedback2/save", s::saveFeedback);
		b.apis.put("upgrade", s::upgrade);
		b.commands.put("update", s::update);
		b.commands.put("feedback", s::listFeedback);
		server.createContext("/apk/", s::serveApk);
	}

	/** Keeps a user's feedback: 1 no such user, 2 empty. */
	JSONObject saveFeedback(Map<String, String> p) {
		int userId = Backend.num(p, "user_id");
		String content = Backend.str(p, "content").trim();
		if (!b.users.containsKey(userId)) {
			return Backend.fail(1);
		}
		if (content.isEmpty()) {
			return Backend.fail(2);
		}
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("user_id", userId);
		f.put("content", content);
		f.put("time", Messages.date(System.currentTimeMillis() / 1000));
		feedback.add(new JSONObject(f));
		return Backend.ok("");
	}

	/** The URL of the posted .apk when its version is above the app_ver sent, else an empty one. */
	JSONObject upgrade(Map<String, String> p) {
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("url", version > Backend.num(p, "app_ver") ? b.base + "apk/" + apkName : "");
		return Backend.ok(data);
	}

	/** Operator: update VERSION posts an update with this version code; its .apk is a zip made now. */
	String update(String arg) {
		int v;
		try {
			v = Integer.parseInt(arg.trim());
		} catch (NumberFormatException e) {
			v = 0;
		}
		if (v <= 0) {
			return "usage: update VERSION (a version code above 0)";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("assets/update.txt"));
			zip.write(("com.lorsanor version code " + v + ", made by the stand-in backend, unsigned\n").getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		version = v;
		apkName = "lorsanor-" + v + ".apk";
		apk = out.toByteArray();
		return "update " + v + " posted: " + b.base + "apk/" + apkName + " (" + apk.length + " bytes)";
	}

	/** Operator: feedback lists what users sent, oldest first. */
	String listFeedback(String arg) {
		StringBuilder sb = new StringBuilder(feedback.size() + " feedback");
		for (JSONObject f : feedback) {
			sb.append('\n').append(f);
		}
		return sb.toString();
	}

	private void serveApk(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring(5);
		byte[] body;
		synchronized (b) {
			body = name.equals(apkName) ? apk : null;
		}
		System.out.println("apk/" + name + " -> " + (body == null ? "404" : body.length + " bytes"));
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, body.length);
		}
		try (OutputStream os = ex.getResponseBody()) {
			if (body != null) {
				os.write(body);
			}
		}
	}
}
