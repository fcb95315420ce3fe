// Stand-in for the app's HTTP JSON backend: the JDK's HTTP server, state in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import org.json.JSONObject;

public class Backend {
	/** One call of the app: form params in, reply envelope out. */
	interface Api {
		JSONObject call(Map<String, String> p) throws Exception;
	}

	final Map<String, Api> apis = new HashMap<String, Api>();
	/** Operator commands, typed on main()'s standard input: name, then the rest of the line. */
	final Map<String, Function<String, String>> commands = new HashMap<String, Function<String, String>>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	final Random rnd = new SecureRandom();
	/** 10000 is the service account; users get the ids above it. */
	int lastId = 10000;
	/** Where the app reaches this server, ending in '/'. */
	String base;
	private HttpServer server;
	private ExecutorService pool;

	/** The setting the app reads too. */
	public static String server() {
		String s = System.getProperty("lorsanor.server", "http://127.0.0.1:8080/");
		return s.endsWith("/") ? s : s + "/";
	}

	public static void main(String[] args) throws IOException {
		String s = server();
		int port = URI.create(s).getPort();
		Backend b = start(port < 0 ? 80 : port);
		b.base = s;
		System.out.println("serving " + s + "; operator commands on standard input: " + b.commands.keySet());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line; (line = in.readLine()) != null; ) {
			System.out.println(b.command(line));
		}
	}

	/** Runs one operator command line; returns its answer. */
	public synchronized String command(String line) {
		String[] c = line.trim().split("\\s+", 2);
		Function<String, String> f = commands.get(c[0]);
		return f == null ? "commands: " + commands.keySet() : f.apply(c.length > 1 ? c[1] : "");
	}

	public static Backend start(int port) throws IOException {
		Backend b = new Backend();
		b.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		b.server.createContext("/api/", b::api);
		b.server.createContext("/img/", b::img);
		Orders.add(b);
		Support.add(b, b.server);
		b.pool = Executors.newCachedThreadPool();
		b.server.setExecutor(b.pool);
		b.base = "http://127.0.0.1:" + b.port() + "/";
		Accounts.add(b);
		Social.add(b);
		Messages.add(b);
		Mobiles.add(b, Security.add(b));
		Reports.add(b);
		Profiles.add(b, b.server);
		b.server.start();
		return b;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
	}

	private void api(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(5);
		Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		Api api = apis.get(path);
		if (api == null) {
			System.out.println(path + " " + p + " -> 404");
			send(ex, 404, null, new byte[0]);
			return;
		}
		try {
			JSONObject r;
			synchronized (this) {
				r = api.call(p);
			}
			System.out.println(path + " " + p + " -> " + r);
			send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			System.out.println(path + " " + p + " -> 500");
			e.printStackTrace();
			send(ex, 500, null, new byte[0]);
		}
	}

	private void img(HttpExchange ex) throws IOException {
		byte[] b;
		synchronized (this) {
			b = images.get(ex.getRequestURI().getPath().substring(5));
		}
		if (b == null) {
			send(ex, 404, null, new byte[0]);
		} else {
			send(ex, 200, "image/jpeg", b);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		if (type != null) {
			ex.getResponseHeaders().set("Content-Type", type);
		}
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	/** The app does not URL-encode its body: split on '&', then on the first '=', decode each value once. */
	static Map<String, String> form(String body) {
		Map<String, String> p = new HashMap<String, String>();
		for (String kv : body.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) {
				String v = kv.substring(i + 1);
				try {
					v = URLDecoder.decode(v, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// a raw '%' that starts no escape
				}
				p.put(kv.substring(0, i), v);
			}
		}
		return p;
	}

	static String str(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null ? "" : v;
	}

	static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(str(p, key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JSONObject reply(int code, Object data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("ret_code", code);
		r.put("data", data);
		return new JSONObject(r);
	}

	static JSONObject ok(Object data) {
		return reply(0, data);
	}

	static JSONObject fail(int code) {
		return reply(code, "");
	}

	/** A new user with a generated user name and password; birthday = today minus age years. */
	User newUser(int sex, int age) {
		User u = new User(++lastId);
		u.fields.put("sex", sex);
		u.fields.put("birthday", LocalDate.now().minusYears(age).toString());
		u.fields.put("province", 440000); // where the app places a user with none
		String name = String.valueOf(u.id);
		while (byName(name) != null) {
			name += rnd.nextInt(10);
		}
		u.username = name;
		u.password = String.valueOf(100000 + rnd.nextInt(900000));
		users.put(u.id, u);
		return u;
	}

	User byName(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}
}
