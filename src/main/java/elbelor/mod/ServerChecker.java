package elbelor.mod;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alive checks of the PACS, AI and login servers, and the session calls of the login server:
 * POST /v1/oauth/check-session {sessionId} -> {result, message}
 * POST /v1/oauth/search-session {id} -> {result, sessions:[{sessionId, id, created, client_info}]}
 * POST /v1/oauth/delete-session {sessionId} -> {result, message}
 */
public class ServerChecker {
	protected static Logger log = LoggerFactory.getLogger(ServerChecker.class);

	static final int TIMEOUT_MS = 3000;

	/** The result of the last login server check; the report icons are asked for only while it is true. */
	public static final AtomicBoolean isLoginServerAlive = new AtomicBoolean(false);

	/** A TCP connect to the host:port of common/server/PACS/connect (port 104 when none is given). */
	public static Pair<Boolean, String> checkMPACSServerAlive() {
		return checkTcp("PACS", Config.getInstance().getString("common/server/PACS/connect", ""), 104);
	}

	/** A TCP connect to the host:port of common/server/AI/connect. */
	public static Pair<Boolean, String> checAIServerAlive() {
		return checkTcp("AI", Config.getInstance().getString("common/server/AI/connect", ""), 80);
	}

	/** Any HTTP answer from common/server/Login_Report/connect counts as alive. */
	public static Pair<Boolean, String> checkLoginServerAlive() {
		String url = loginUrl();
		if (url.isBlank()) {
			isLoginServerAlive.set(false);
			return new Pair<>(false, "Login server address is not set.");
		}
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) URI.create(url).toURL().openConnection();
			con.setConnectTimeout(TIMEOUT_MS);
			con.setReadTimeout(TIMEOUT_MS);
			int code = con.getResponseCode();
			log.trace("login server {} : HTTP {}", url, code);
			isLoginServerAlive.set(true);
			return new Pair<>(true, "Login server is alive.");
		}
		catch (Exception e) {
			isLoginServerAlive.set(false);
			return new Pair<>(false, "Login server (" + url + ") is not responding. " + e.getMessage());
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}

	/** Asks the login server whether the user's session is still valid. */
	public static Pair<Boolean, String> checSession(UserModel user) {
		if (user == null || user.getSessionId() == null || user.getSessionId().isBlank())
			return new Pair<>(false, "No user is logged-in");
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", user.getSessionId());
		JsonObject resp = post("/v1/oauth/check-session", req);
		if (resp == null)
			return new Pair<>(false, "No answer from the login server.");
		boolean ok = resp.has("result") && resp.get("result").getAsBoolean();
		String msg = resp.has("message") ? resp.get("message").getAsString() : (ok ? "Session is alive." : "Session is not valid.");
		return new Pair<>(ok, msg);
	}

	/** The live sessions of a user id, each with the key "sessionId"; empty on any failure. */
	public static List<Map<String, String>> searchSession(String id) {
		List<Map<String, String>> list = new ArrayList<>();
		JsonObject req = new JsonObject();
		req.addProperty("id", id == null ? "" : id);
		JsonObject resp = post("/v1/oauth/search-session", req);
		if (resp == null || !resp.has("sessions") || !resp.get("sessions").isJsonArray())
			return list;
		for (JsonElement e : resp.get("sessions").getAsJsonArray()) {
			Map<String, String> m = new HashMap<>();
			JsonObject o = e.getAsJsonObject();
			for (String k : o.keySet())
				m.put(k, o.get(k).isJsonNull() ? "" : o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString());
			list.add(m);
		}
		return list;
	}

	public static boolean deleteSession(String sessionId) {
		if (sessionId == null || sessionId.isBlank())
			return false;
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		JsonObject resp = post("/v1/oauth/delete-session", req);
		return resp != null && resp.has("result") && resp.get("result").getAsBoolean();
	}

	static String loginUrl() {
		Config cfg = Config.getInstance();
		String s = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect", ""));
		return s == null ? "" : s.trim();
	}

	/** A messenger to the login server for the given path, or null when its address is not http(s). */
	static IPostMessenger messenger(String path) {
		String url = loginUrl();
		IPostMessenger m = null;
		if (url.toLowerCase().startsWith("http:"))
			m = new HttpPostMessenger(url, path);
		else if (url.toLowerCase().startsWith("https:"))
			m = new HttpsPostMessenger(url, path);
		if (m != null)
			m.setTimeout(TIMEOUT_MS, TIMEOUT_MS);
		return m;
	}

	static JsonObject post(String path, JsonObject req) {
		IPostMessenger m = messenger(path);
		if (m == null)
			return null;
		return JsonUtil.jse2json_array_or_object(m.requestPost(req));
	}

	/** "host:port", "host" or "scheme://host:port/..." */
	static Pair<Boolean, String> checkTcp(String what, String connect, int defPort) {
		if (connect == null || connect.isBlank())
			return new Pair<>(false, what + " server address is not set.");
		String s = connect.trim();
		int i = s.indexOf("://");
		if (i >= 0)
			s = s.substring(i + 3);
		i = s.indexOf('/');
		if (i >= 0)
			s = s.substring(0, i);
		String host = s;
		int port = defPort;
		i = s.lastIndexOf(':');
		if (i > 0) {
			host = s.substring(0, i);
			try {
				port = Integer.parseInt(s.substring(i + 1).trim());
			}
			catch (NumberFormatException e) {
				return new Pair<>(false, what + " server address is wrong: " + connect);
			}
		}
		try (Socket sock = new Socket()) {
			sock.connect(new InetSocketAddress(host, port), TIMEOUT_MS);
			return new Pair<>(true, what + " server is alive.");
		}
		catch (Exception e) {
			return new Pair<>(false, what + " server (" + host + ":" + port + ") is not responding. " + e.getMessage());
		}
	}
}
