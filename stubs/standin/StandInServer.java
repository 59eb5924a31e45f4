// Stand-in for the app's server, which can't be had: answers the forms that the app posts to its six
// host names (all pointed at this machine by the setup's hosts-file lines) on port 80, and on 443
// with the certificate that the setup makes. While the system property standin.down is true it
// answers every request with 503, as a server that is down. It keeps users and their achievements in memory,
// starting from data/users.json; sessions and news come from data/sessions.json and data/news.xml.
// Replies are JSON text; "pro" is always "0".
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
	private static final List<String> SLUGS = Arrays.asList("training_completed", "training_week_completed", "training_schedule_half",
			"training_schedule_completed_5", "training_schedule_completed_10", "training_schedule_completed_15", "training_schedule_completed_20",
			"time_2_5hour", "time_5hour", "time_7_5hour", "time_10hour", "time_15hour",
			"distance_10km", "distance_50km", "distance_100km", "distance_200km", "distance_350km",
			"social_share_fb", "social_share_twitter");
	private static final int[] POSITIONS = {1, 2, 3, 4, 5, 6, 7, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 1, 2};
	private static StandInServer running;

	private final File data;
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, Set<String>> achievements = new HashMap<String, Set<String>>();
	private int nextId = 1;

	private StandInServer(File data) throws IOException, JSONException {
		this.data = data;
		JSONArray seed = new JSONArray(read("users.json"));
		for (int i = 0; i < seed.length(); i++) {
			addUser(seed.getJSONObject(i));
		}
	}

	/** Starts the stand-in once in this JVM; when another process holds the ports it is taken as running. */
	public static synchronized void start() throws Exception {
		if (running != null) return;
		StandInServer server = new StandInServer(new File(System.getProperty("standin.data", "stubs/standin/data")));
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress(80), 0);
			http.createContext("/", server);
			http.start();
			File keys = new File(System.getProperty("standin.dir", "/var/lib/runtrainer-standin"), "server.p12");
			KeyStore store = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keys);
			store.load(in, "changeit".toCharArray());
			in.close();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, "changeit".toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", server);
			https.start();
		} catch (BindException e) {
			System.err.println("Stand-in server: ports in use, taking it as running elsewhere");
		}
		running = server;
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), "UTF-8");
	}

	private String addUser(JSONObject user) throws JSONException {
		String id = "" + nextId++;
		user.put("userid", id);
		users.put(id, user);
		achievements.put(id, new LinkedHashSet<String>());
		return id;
	}

	private JSONObject findUser(String field, String value) {
		for (JSONObject user : users.values()) {
			if (value != null && value.equals(user.optString(field, null))) return user;
		}
		return null;
	}

	/** A member's achievements in the order of SLUGS, which is the order the app's screens count them in. */
	private JSONArray achievementList(String id) throws JSONException {
		JSONArray list = new JSONArray();
		for (int i = 0; achievements.containsKey(id) && i < SLUGS.size(); i++) {
			if (achievements.get(id).contains(SLUGS.get(i))) {
				list.put(new JSONObject().put("slug", SLUGS.get(i)).put("position", POSITIONS[i]));
			}
		}
		return list;
	}

	private String account(JSONObject user) throws JSONException {
		String id = user.getString("userid");
		JSONObject counts = new JSONObject().put("training", 7).put("time", 5).put("distance", 5).put("social", 2);
		return new JSONObject().put("userid", id).put("counts", new JSONArray().put(counts)).put("achievements", achievementList(id))
				.put("picture", user.optString("picture", "")).put("pro", "0").put("gender", user.optString("gender", "1"))
				.put("weight", user.optString("weight", "70")).put("birthdate", user.optString("birthdate", "")).toString();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static boolean missing(Map<String, String> fields, String... names) {
		for (String name : names) {
			if (fields.get(name) == null || fields.get(name).isEmpty()) return true;
		}
		return false;
	}

	private synchronized String answer(String path, Map<String, String> f) throws IOException, JSONException {
		if (path.equals("/rest/createAccount.php")) {
			if (missing(f, "username", "password", "email")) return "{\"error\":\"004\"}";
			if (findUser("username", f.get("username")) != null) return "{\"error\":\"001\"}";
			JSONObject user = new JSONObject().put("username", f.get("username")).put("password", f.get("password")).put("email", f.get("email"));
			return new JSONObject().put("userid", addUser(user)).toString();
		} else if (path.equals("/rest/logIn.php")) {
			JSONObject user = findUser("username", f.get("username"));
			if (user == null || !user.getString("password").equals(f.get("password"))) return "{\"error\":\"002\"}";
			return account(user);
		} else if (path.equals("/rest/registerUserFB.php")) {
			if (missing(f, "fbid")) return "{\"error\":\"004\"}";
			JSONObject user = findUser("fbid", f.get("fbid"));
			if (user == null) {
				user = new JSONObject().put("fbid", f.get("fbid")).put("username", f.get("username")).put("password", f.get("password"))
						.put("email", f.get("email")).put("birthdate", f.get("birthdate")).put("gender", "female".equals(f.get("gender")) ? "1" : "0");
				addUser(user);
			}
			user.put("picture", f.get("pictureurl"));
			return account(user);
		} else if (path.equals("/rest/updateAchievement.php")) {
			JSONArray earned = new JSONArray(f.containsKey("achievements") ? f.get("achievements") : "[]");
			JSONArray unlocked = new JSONArray();
			Set<String> held = achievements.get(f.get("userid"));
			for (int i = 0; held != null && i < earned.length(); i++) {
				if (SLUGS.contains(earned.getString(i)) && held.add(earned.getString(i))) unlocked.put(earned.getString(i));
			}
			return unlocked.toString();
		} else if (path.equals("/rest/getUserAchievements.php")) {
			return achievementList(f.get("userid")).toString();
		} else if (path.equals("/rest/getSessions.php")) {
			JSONObject user = users.get(f.get("userid"));
			JSONObject sessions = new JSONObject(read("sessions.json"));
			return user != null && sessions.has(user.getString("username")) ? sessions.getJSONArray(user.getString("username")).toString() : "[]";
		}
		return null;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] reply;
		String type = "application/json";
		try {
			if (path.endsWith(".png")) {
				reply = Files.readAllBytes(new File(data, "placeholder.png").toPath());
				type = "image/png";
			} else if (path.equals("/rss/news.xml")) {
				reply = read("news.xml").getBytes("UTF-8");
				type = "application/rss+xml";
			} else {
				String answer = answer(path, form(exchange));
				reply = answer == null ? null : answer.getBytes("UTF-8");
			}
		} catch (JSONException e) {
			reply = null;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		if (Boolean.getBoolean("standin.down")) {
			exchange.sendResponseHeaders(503, -1);
		} else if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.sendResponseHeaders(200, reply.length);
			OutputStream out = exchange.getResponseBody();
			out.write(reply);
			out.close();
		}
		exchange.close();
	}
}
