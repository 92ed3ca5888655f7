package elbelor.stub.login;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import elbelor.etc.AES256Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the sign-in, session and report server that the viewer reaches at
 * common/server/Login_Report/connect. A plain JSON-over-POST service on 127.0.0.1: it checks
 * IDs and passwords (sent AES-encrypted with the viewer's key), keeps sessions, users, reports,
 * annotations and a name dictionary as JSON files in a data folder, and hands out the SSH
 * stand-in's user and password. It licenses nothing.
 *
 * Start: LoginServer [--port 7393] [--data loginserver-data] [--aes-key KEY]
 *        [--ssh-user mview] [--ssh-password mview] [--drive-path D:\] [--mpacs-path mPACS\]
 * A new data folder gets the users doctor/doctor (doctor) and admin/admin (admin).
 */
public class LoginServer {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
	static final Gson gson = new GsonBuilder().setPrettyPrinting().create();

	private final HttpServer server;
	private final Path dataDir;
	private final AES256Util aes;
	private final String sshUser, sshPassword, drivePath, mpacsPath;
	private final Map<String, Function<JsonObject, JsonObject>> routes = new HashMap<>();
	// users: {id, password (plain), name, group, role, expiration, modified, certificate:{dn: AES pw}}
	private final JsonArray users, sessions, reports, annotations;
	private final JsonObject dictionary;

	public static void main(String[] args) throws Exception {
		Map<String, String> a = new HashMap<>();
		for (int i = 0; i + 1 < args.length; i += 2)
			a.put(args[i].replaceFirst("^--", ""), args[i + 1]);
		LoginServer s = new LoginServer(Integer.parseInt(a.getOrDefault("port", "7393")),
				Paths.get(a.getOrDefault("data", "loginserver-data")), a.getOrDefault("aes-key", DEFAULT_AES_KEY),
				a.getOrDefault("ssh-user", "mview"), a.getOrDefault("ssh-password", "mview"),
				a.getOrDefault("drive-path", "D:\\"), a.getOrDefault("mpacs-path", "mPACS\\"));
		s.log.info("login stand-in on http://127.0.0.1:{} , data {}", s.getPort(), s.dataDir.toAbsolutePath());
	}

	/** The key the viewer's App puts in GlobalVariables, unless --aes-key says otherwise. */
	public static final String DEFAULT_AES_KEY = elbelor.mview.App.AES_IV_KEY;

	/** Starts listening on 127.0.0.1:port (0 = any free port). */
	public LoginServer(int port, Path dataDir, String aesKey, String sshUser, String sshPassword, String drivePath, String mpacsPath) throws IOException {
		this.dataDir = dataDir;
		this.aes = new AES256Util(aesKey);
		this.sshUser = sshUser;
		this.sshPassword = sshPassword;
		this.drivePath = drivePath;
		this.mpacsPath = mpacsPath;
		Files.createDirectories(dataDir);
		users = loadArray("users.json");
		if (users.size() == 0) {
			users.add(newUser("doctor", "doctor", "Doctor", "doctor"));
			users.add(newUser("admin", "admin", "Administrator", "admin"));
			save("users.json", users);
		}
		sessions = loadArray("sessions.json");
		reports = loadArray("reports.json");
		annotations = loadArray("annotations.json");
		JsonElement d = load("dictionary.json");
		dictionary = d != null && d.isJsonObject() ? d.getAsJsonObject() : new JsonObject();

		routes.put("/v1/oauth/login", r -> login(r, true));
		routes.put("/login", r -> login(r, false));
		routes.put("/v1/oauth/search-ssh", r -> ssh(true));
		routes.put("/ssh", r -> ssh(false));
		routes.put("/info", r -> info());
		routes.put("/v1/oauth/check-session", this::checkSession);
		routes.put("/v1/oauth/search-session", this::searchSession);
		routes.put("/v1/oauth/delete-session", this::deleteSession);
		routes.put("/v1/oauth/get-user", this::getUser);
		routes.put("/v1/oauth/update-user", this::updateUser);
		routes.put("/v1/oauth/remove-user", this::removeUser);
		routes.put("/exist-content", this::existContent);
		routes.put("/v1/report/ids", this::reportIds);
		routes.put("/v1/report/exist-general", r -> existFlags(r, "general", false));
		routes.put("/report/exist", r -> existFlags(r, "bus", true));
		routes.put("/v1/report/exist", r -> existFlags(r, "bus", false));
		routes.put("/v1/report/download-general", r -> reportDownload(r, "general"));
		routes.put("/v1/report/download", r -> reportDownload(r, "bus"));
		routes.put("/v1/report/upload-general", this::reportUpload);
		routes.put("/v1/report/delete-general", this::reportDelete);
		routes.put("/translate", this::translate);
		routes.put("/saveKor", this::saveKor);
		routes.put("/v1/annotation/save", this::saveAnnotation);
		routes.put("/v1/annotation/load", this::loadAnnotation);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() { return server.getAddress().getPort(); }

	public void stop() { server.stop(0); }

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		JsonObject resp;
		try (InputStream in = ex.getRequestBody()) {
			String path = ex.getRequestURI().getPath();
			Function<JsonObject, JsonObject> f = routes.get(path);
			if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
				resp = info();
			}
			else if (f == null) {
				code = 404;
				resp = fail("Unknown path " + path);
			}
			else {
				String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				JsonElement req = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
				synchronized (this) {
					resp = f.apply(req.isJsonObject() ? req.getAsJsonObject() : new JsonObject());
				}
			}
			log.debug("{} {} -> {}", ex.getRequestMethod(), path, resp);
		}
		catch (Exception e) {
			code = 400;
			resp = fail("Bad request: " + e.getMessage());
		}
		byte[] out = resp.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	// ---------------------------------------------------------------- sign-in and sessions

	/** {id, password:AES[, client_info]} -> {result, sessionId, role, name, group, certificate[, expiration, modified]} */
	private JsonObject login(JsonObject r, boolean v1) {
		String id = str(r, "id");
		if (id.isBlank())
			return fail("ID is empty.");
		JsonObject u = findUser(id);
		if (u == null)
			return fail("Unknown ID: " + id);
		String pw;
		try {
			pw = aes.aesDecode(str(r, "password"));
		}
		catch (Exception e) {
			return fail("The password could not be decrypted.");
		}
		if (!pw.equals(str(u, "password")))
			return fail("Wrong password.");
		JsonObject s = new JsonObject();
		s.addProperty("sessionId", UUID.randomUUID().toString());
		s.addProperty("id", str(u, "id"));
		s.addProperty("created", LocalDateTime.now().format(CREATED));
		s.addProperty("client_info", str(r, "client_info"));
		sessions.add(s);
		save("sessions.json", sessions);
		JsonObject o = ok();
		o.addProperty("sessionId", str(s, "sessionId"));
		for (String k : new String[] { "role", "name", "group" })
			o.addProperty(k, str(u, k));
		o.add("certificate", u.has("certificate") ? u.get("certificate") : new JsonObject());
		if (v1) {
			o.addProperty("expiration", u.has("expiration") ? u.get("expiration").getAsInt() : 0);
			o.addProperty("modified", str(u, "modified"));
		}
		return o;
	}

	/** {sessionId} -> {result, message} */
	private JsonObject checkSession(JsonObject r) {
		return sessionUser(str(r, "sessionId")) == null ? fail("Session is not valid.") : ok();
	}

	/** {id} -> {result, sessions:[{sessionId, id, created, client_info}]} */
	private JsonObject searchSession(JsonObject r) {
		String id = str(r, "id");
		JsonArray a = new JsonArray();
		for (JsonElement e : sessions)
			if (str(e.getAsJsonObject(), "id").equals(id))
				a.add(e);
		JsonObject o = ok();
		o.add("sessions", a);
		return o;
	}

	/** {sessionId} -> {result, message} */
	private JsonObject deleteSession(JsonObject r) {
		String sid = str(r, "sessionId");
		for (int i = 0; i < sessions.size(); i++) {
			if (str(sessions.get(i).getAsJsonObject(), "sessionId").equals(sid)) {
				sessions.remove(i);
				save("sessions.json", sessions);
				return ok();
			}
		}
		return fail("No such session.");
	}

	/** {ssh_password} -> {sshusr, sshpw[, drive_path, mpacs_path]} */
	private JsonObject ssh(boolean v1) {
		JsonObject o = ok();
		o.addProperty("sshusr", sshUser);
		o.addProperty("sshpw", sshPassword);
		if (v1) {
			o.addProperty("drive_path", drivePath);
			o.addProperty("mpacs_path", mpacsPath);
		}
		return o;
	}

	private JsonObject info() {
		JsonObject o = ok();
		o.addProperty("server", "login/report stand-in");
		o.addProperty("users", users.size());
		o.addProperty("sessions", sessions.size());
		o.addProperty("time", LocalDateTime.now().toString());
		return o;
	}

	// ---------------------------------------------------------------- users

	/** {session} -> {result, user:[{id, password:AES, name, group, role, expiration, modified, certificate}]}; others see only themselves. */
	private JsonObject getUser(JsonObject r) {
		JsonObject me = sessionUser(str(r, "session"));
		if (me == null)
			return fail("Session is not valid.");
		JsonArray a = new JsonArray();
		try {
			for (JsonElement e : users) {
				JsonObject u = e.getAsJsonObject();
				if (!isAdmin(me) && u != me)
					continue;
				JsonObject c = u.deepCopy();
				c.addProperty("password", aes.aesEncode(str(u, "password")));
				a.add(c);
			}
		}
		catch (Exception e) {
			return fail("Password encryption failed.");
		}
		JsonObject o = ok();
		o.add("user", a);
		return o;
	}

	/** {session, create_if_not_exist, id, name, group, password:AES, expiration, role[, certificate]} -> {result, message} */
	private JsonObject updateUser(JsonObject r) {
		JsonObject me = sessionUser(str(r, "session"));
		if (me == null)
			return fail("Session is not valid.");
		String id = str(r, "id");
		if (id.isBlank())
			return fail("ID is empty.");
		if (!isAdmin(me) && !str(me, "id").equals(id))
			return fail("Only an administrator may change other users.");
		JsonObject u = findUser(id);
		if (u == null) {
			if (!r.has("create_if_not_exist") || !r.get("create_if_not_exist").getAsBoolean())
				return fail("Unknown ID: " + id);
			u = newUser(id, "", "", "user");
			users.add(u);
		}
		String pw;
		try {
			pw = aes.aesDecode(str(r, "password"));
		}
		catch (Exception e) {
			return fail("The password could not be decrypted.");
		}
		if (pw.isEmpty())
			return fail("Password is empty.");
		if (!pw.equals(str(u, "password")))
			u.addProperty("modified", LocalDateTime.now().format(CREATED));
		u.addProperty("password", pw);
		u.addProperty("name", str(r, "name"));
		u.addProperty("group", str(r, "group"));
		if (r.has("expiration"))
			u.addProperty("expiration", r.get("expiration").getAsInt());
		if (isAdmin(me) && r.has("role"))
			u.addProperty("role", str(r, "role"));
		if (r.has("certificate") && r.get("certificate").isJsonObject())
			u.add("certificate", r.get("certificate"));
		else
			u.add("certificate", new JsonObject());
		save("users.json", users);
		return ok();
	}

	/** {session, id} -> {result, message}; administrators only, and not themselves. */
	private JsonObject removeUser(JsonObject r) {
		JsonObject me = sessionUser(str(r, "session"));
		if (me == null)
			return fail("Session is not valid.");
		if (!isAdmin(me))
			return fail("Only an administrator may remove users.");
		JsonObject u = findUser(str(r, "id"));
		if (u == null)
			return fail("Unknown ID: " + str(r, "id"));
		if (u == me)
			return fail("The logged-in user cannot be removed.");
		users.remove(u);
		for (int i = sessions.size() - 1; i >= 0; i--)
			if (str(sessions.get(i).getAsJsonObject(), "id").equals(str(u, "id")))
				sessions.remove(i);
		save("users.json", users);
		save("sessions.json", sessions);
		return ok();
	}

	// ---------------------------------------------------------------- reports and content flags
	// reports.json: [{_id, StudyInstanceUID, created, writer, kind:"general"|"bus", cert:bool, legacy?:bool, ...}]
	// annotations.json: [{StudyInstanceUID, worklist, writer, created, data:[...]}], one per study

	/** {sessionId, StudyInstanceUID, ArraySpliter} -> {result, _id:Base64}, a byte per study:
	 *  1 legacy BUS report, 2 BUS report with certificate, 4 without, 8 annotation. */
	private JsonObject existContent(JsonObject r) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		String[] uids = uids(r);
		byte[] b = new byte[uids.length];
		for (int i = 0; i < uids.length; i++) {
			for (JsonElement e : reports) {
				JsonObject rp = e.getAsJsonObject();
				if (!str(rp, "StudyInstanceUID").equals(uids[i]) || !str(rp, "kind").equals("bus"))
					continue;
				b[i] |= bool(rp, "legacy") ? 1 : bool(rp, "cert") ? 2 : 4;
			}
			for (JsonElement e : annotations)
				if (str(e.getAsJsonObject(), "StudyInstanceUID").equals(uids[i]))
					b[i] |= 8;
		}
		return base64(b);
	}

	/** A byte per study (1 without certificate, 2 with) of the given kind, or with packed one bit per study. */
	private JsonObject existFlags(JsonObject r, String kind, boolean packed) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		String[] uids = uids(r);
		byte[] b = new byte[uids.length];
		BitSet bits = new BitSet();
		for (int i = 0; i < uids.length; i++) {
			for (JsonElement e : reports) {
				JsonObject rp = e.getAsJsonObject();
				if (!str(rp, "StudyInstanceUID").equals(uids[i]) || !str(rp, "kind").equals(kind))
					continue;
				b[i] |= bool(rp, "cert") ? 2 : 1;
				bits.set(i);
			}
		}
		if (!packed)
			return base64(b);
		byte[] p = new byte[(uids.length + 7) / 8];
		byte[] set = bits.toByteArray();
		System.arraycopy(set, 0, p, 0, set.length);
		return base64(p);
	}

	/** {sessionId, StudyInstanceUID} -> {result, reports:[{_id, created, writer}]}, general reports, newest first. */
	private JsonObject reportIds(JsonObject r) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		String uid = str(r, "StudyInstanceUID");
		JsonArray a = new JsonArray();
		for (int i = reports.size() - 1; i >= 0; i--) {
			JsonObject rp = reports.get(i).getAsJsonObject();
			if (!str(rp, "StudyInstanceUID").equals(uid) || !str(rp, "kind").equals("general"))
				continue;
			JsonObject o = new JsonObject();
			for (String k : new String[] { "_id", "created", "writer" })
				o.addProperty(k, str(rp, k));
			a.add(o);
		}
		JsonObject o = ok();
		o.add("reports", a);
		return o;
	}

	/** {sessionId, StudyInstanceUID} -> {result, reports:[{_id, created, writer, report, signature, certPem}]}, newest first. */
	private JsonObject reportDownload(JsonObject r, String kind) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		JsonArray a = new JsonArray();
		for (int i = reports.size() - 1; i >= 0; i--) {
			JsonObject rp = reports.get(i).getAsJsonObject();
			if (str(rp, "StudyInstanceUID").equals(str(r, "StudyInstanceUID")) && str(rp, "kind").equals(kind))
				a.add(rp);
		}
		JsonObject o = ok();
		o.add("reports", a);
		return o;
	}

	/** {sessionId, StudyInstanceUID, report:{report_data:{writer,...},...}, signature, certPem} -> {result, _id, created} */
	private JsonObject reportUpload(JsonObject r) {
		JsonObject me = sessionUser(str(r, "sessionId"));
		if (me == null)
			return fail("Session is not valid.");
		if (str(r, "StudyInstanceUID").isBlank() || !r.has("report") || !r.get("report").isJsonObject())
			return fail("StudyInstanceUID or report is missing.");
		JsonObject data = r.getAsJsonObject("report").has("report_data") ? r.getAsJsonObject("report").getAsJsonObject("report_data") : new JsonObject();
		JsonObject rp = new JsonObject();
		rp.addProperty("_id", UUID.randomUUID().toString());
		rp.addProperty("StudyInstanceUID", str(r, "StudyInstanceUID"));
		rp.addProperty("created", LocalDateTime.now().format(CREATED));
		rp.addProperty("writer", str(data, "writer").isBlank() ? str(me, "id") : str(data, "writer"));
		rp.addProperty("kind", "general");
		rp.addProperty("cert", !str(r, "signature").isBlank());
		rp.add("report", r.get("report"));
		rp.addProperty("signature", str(r, "signature"));
		rp.addProperty("certPem", str(r, "certPem"));
		reports.add(rp);
		save("reports.json", reports);
		JsonObject o = ok();
		o.addProperty("_id", str(rp, "_id"));
		o.addProperty("created", str(rp, "created"));
		return o;
	}

	/** {sessionId, StudyInstanceUID, created} -> {result, deleted}: the general reports created at that time
	 *  (given to the second or finer, 'T' or ' ' between date and time). */
	private JsonObject reportDelete(JsonObject r) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		String created = str(r, "created").replace('T', ' ');
		if (created.length() < 19)
			return fail("created is missing or shorter than yyyy-MM-dd HH:mm:ss.");
		int n = 0;
		for (int i = reports.size() - 1; i >= 0; i--) {
			JsonObject rp = reports.get(i).getAsJsonObject();
			if (str(rp, "StudyInstanceUID").equals(str(r, "StudyInstanceUID")) && str(rp, "kind").equals("general")
					&& str(rp, "created").replace('T', ' ').startsWith(created)) {
				reports.remove(i);
				n++;
			}
		}
		if (n == 0)
			return fail("No report of " + str(r, "StudyInstanceUID") + " created at " + created);
		save("reports.json", reports);
		JsonObject o = ok();
		o.addProperty("deleted", n);
		return o;
	}

	// ---------------------------------------------------------------- annotations

	/** {sessionId, worklist, StudyInstanceUID, data:[...]} -> {result}; replaces the study's entry, empty data removes it. */
	private JsonObject saveAnnotation(JsonObject r) {
		JsonObject me = sessionUser(str(r, "sessionId"));
		if (me == null)
			return fail("Session is not valid.");
		String uid = str(r, "StudyInstanceUID");
		if (uid.isBlank())
			return fail("StudyInstanceUID is empty.");
		for (int i = annotations.size() - 1; i >= 0; i--)
			if (str(annotations.get(i).getAsJsonObject(), "StudyInstanceUID").equals(uid))
				annotations.remove(i);
		JsonArray data = r.has("data") && r.get("data").isJsonArray() ? r.getAsJsonArray("data") : new JsonArray();
		if (data.size() > 0) {
			JsonObject a = new JsonObject();
			a.addProperty("StudyInstanceUID", uid);
			a.addProperty("worklist", str(r, "worklist"));
			a.addProperty("writer", str(me, "id"));
			a.addProperty("created", LocalDateTime.now().format(CREATED));
			a.add("data", data);
			annotations.add(a);
		}
		save("annotations.json", annotations);
		return ok();
	}

	/** {sessionId, worklist, StudyInstanceUID} -> {result, data:[...]} (empty when none). */
	private JsonObject loadAnnotation(JsonObject r) {
		if (sessionUser(str(r, "sessionId")) == null)
			return fail("Session is not valid.");
		JsonObject o = ok();
		o.add("data", new JsonArray());
		for (JsonElement e : annotations)
			if (str(e.getAsJsonObject(), "StudyInstanceUID").equals(str(r, "StudyInstanceUID")) && e.getAsJsonObject().has("data"))
				o.add("data", e.getAsJsonObject().get("data"));
		return o;
	}

	// ---------------------------------------------------------------- patient name dictionary

	/** {SyllableArray, ArraySpliter} -> {result, data:[{english, korean}]} for the known parts. */
	private JsonObject translate(JsonObject r) {
		JsonArray a = new JsonArray();
		String sep = str(r, "ArraySpliter").isEmpty() ? "," : str(r, "ArraySpliter");
		for (String s : str(r, "SyllableArray").split(java.util.regex.Pattern.quote(sep))) {
			if (!dictionary.has(s))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("english", s);
			o.addProperty("korean", dictionary.get(s).getAsString());
			a.add(o);
		}
		JsonObject o = ok();
		o.add("data", a);
		return o;
	}

	/** {english, korean} -> {result} */
	private JsonObject saveKor(JsonObject r) {
		if (str(r, "english").isBlank())
			return fail("english is empty.");
		dictionary.addProperty(str(r, "english"), str(r, "korean"));
		save("dictionary.json", dictionary);
		return ok();
	}

	// ---------------------------------------------------------------- helpers

	private JsonObject findUser(String id) {
		for (JsonElement e : users)
			if (str(e.getAsJsonObject(), "id").equals(id))
				return e.getAsJsonObject();
		return null;
	}

	private JsonObject sessionUser(String sid) {
		if (sid.isBlank())
			return null;
		for (JsonElement e : sessions)
			if (str(e.getAsJsonObject(), "sessionId").equals(sid))
				return findUser(str(e.getAsJsonObject(), "id"));
		return null;
	}

	private static boolean isAdmin(JsonObject u) { return "admin".equalsIgnoreCase(str(u, "role")); }

	private static JsonObject newUser(String id, String pw, String name, String role) {
		JsonObject u = new JsonObject();
		u.addProperty("id", id);
		u.addProperty("password", pw);
		u.addProperty("name", name);
		u.addProperty("group", "");
		u.addProperty("role", role);
		u.addProperty("expiration", 0);
		u.addProperty("modified", LocalDateTime.now().format(CREATED));
		u.add("certificate", new JsonObject());
		return u;
	}

	private static String[] uids(JsonObject r) {
		String sep = str(r, "ArraySpliter").isEmpty() ? "," : str(r, "ArraySpliter");
		String s = str(r, "StudyInstanceUID");
		return s.isEmpty() ? new String[0] : s.split(java.util.regex.Pattern.quote(sep), -1);
	}

	private static JsonObject base64(byte[] b) {
		JsonObject o = ok();
		o.addProperty("_id", Base64.getEncoder().encodeToString(b));
		return o;
	}

	private static String str(JsonObject o, String k) {
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
	}

	private static boolean bool(JsonObject o, String k) {
		return o.has(k) && o.get(k).isJsonPrimitive() && o.get(k).getAsBoolean();
	}

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("result", true);
		return o;
	}

	private static JsonObject fail(String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("result", false);
		o.addProperty("message", msg);
		return o;
	}

	private JsonElement load(String name) {
		Path p = dataDir.resolve(name);
		try {
			return Files.exists(p) ? JsonParser.parseString(Files.readString(p)) : null;
		}
		catch (Exception e) {
			log.warn("{} unreadable, starting empty: {}", p, e.getMessage());
			return null;
		}
	}

	private JsonArray loadArray(String name) {
		JsonElement e = load(name);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
	}

	private void save(String name, JsonElement e) {
		try {
			Path tmp = dataDir.resolve(name + ".tmp");
			Files.writeString(tmp, gson.toJson(e));
			Files.move(tmp, dataDir.resolve(name), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		}
		catch (IOException ex) {
			log.warn("saving {} failed: {}", name, ex.getMessage());
		}
	}
}
