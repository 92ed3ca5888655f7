package elbelor.mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.etc.Pair;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the report calls of the login/report server, bound to one session.
 * POST /v1/report/ids {sessionId, StudyInstanceUID} -> {result, reports:[{_id, created, writer}]}
 * POST /v1/report/exist-general, /report/exist, /v1/report/exist
 *      {sessionId, StudyInstanceUID:"uid1,uid2", ArraySpliter:","} -> {result, _id:<Base64>}
 * POST /v1/report/download-general (general), /v1/report/download (BUS) {sessionId, StudyInstanceUID}
 *      -> {result, reports:[{_id, created, writer, report:{report_data,...}, signature, certPem}]}, newest first
 * POST /v1/report/upload-general {sessionId, StudyInstanceUID, report, signature, certPem} -> {result, _id, created}
 * POST /v1/report/delete-general {sessionId, StudyInstanceUID, created} -> {result, deleted}
 * A failed call answers {result:false, message}; the message is kept for getLastError().
 */
public class ReportArchiver {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private final String sessionId;
	private String lastError = "";

	public ReportArchiver(String sessionId) {
		this.sessionId = sessionId == null ? "" : sessionId;
	}

	public String getLastError() { return lastError; }

	/** The general reports of a study: "_id", "created" (yyyy-MM-dd'T'HH:mm:ss.SSSSSS) and "writer"; empty on failure. */
	public List<Map<String, Object>> getReportIdsByStdInstUid(String stdInstUid) {
		List<Map<String, Object>> list = new ArrayList<>();
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		req.addProperty("StudyInstanceUID", stdInstUid);
		JsonObject resp = post("/v1/report/ids", req);
		if (resp == null || !resp.has("reports") || !resp.get("reports").isJsonArray())
			return list;
		for (JsonElement e : resp.get("reports").getAsJsonArray()) {
			JsonObject o = e.getAsJsonObject();
			Map<String, Object> m = new HashMap<>();
			for (String k : o.keySet())
				m.put(k, o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : o.get(k).toString());
			list.add(m);
		}
		return list;
	}

	/** One byte per study: 1 = general report without certificate, 2 = with certificate. Base64, or null. */
	public String checkExistGeneralReport_v1(List<String> stdInstUids) {
		return checkExist("/v1/report/exist-general", stdInstUids);
	}

	/** One bit per study (bit i%8 of byte i/8) = a BUS report exists. Base64, or null. */
	public String checkExistReport(List<String> stdInstUids) {
		return checkExist("/report/exist", stdInstUids);
	}

	/** One byte per study: 1 = BUS report without certificate, 2 = with certificate. Base64, or null. */
	public String checkExistReport_v1(List<String> stdInstUids) {
		return checkExist("/v1/report/exist", stdInstUids);
	}

	protected String checkExist(String path, List<String> stdInstUids) {
		if (stdInstUids == null || stdInstUids.isEmpty())
			return null;
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		req.addProperty("StudyInstanceUID", String.join(",", stdInstUids));
		req.addProperty("ArraySpliter", ",");
		JsonObject resp = post(path, req);
		if (resp == null || !resp.has("_id"))
			return null;
		return resp.get("_id").getAsString();
	}

	/** The general reports of a study as report maps (see toMap), newest first; empty on failure. */
	public List<HashMap<String, String>> downloadGeneralReport(String stdInstUid) {
		return download("/v1/report/download-general", stdInstUid);
	}

	/** The BUS reports of a study as report maps, newest first; empty on failure. */
	public List<HashMap<String, String>> downloadReport(String stdInstUid) {
		return download("/v1/report/download", stdInstUid);
	}

	/** The newest general report of a study, or null when it has none. */
	public Map<String, String> downloadLastGeneralReport_v1(String stdInstUid) {
		List<HashMap<String, String>> list = downloadGeneralReport(stdInstUid);
		return list.isEmpty() ? null : list.get(0);
	}

	/** Stores report ({report_data, reference_information, os}) with its signature; the answer, or null. */
	public JsonObject uploadGeneralReport(String stdInstUid, JsonObject report, String signature, String certPem) {
		JsonObject req = request(stdInstUid);
		req.add("report", report);
		req.addProperty("signature", signature == null ? "" : signature);
		req.addProperty("certPem", certPem == null ? "" : certPem);
		return post("/v1/report/upload-general", req);
	}

	/** Deletes the general reports of a study created at created (yyyy-MM-dd HH:mm:ss). */
	public Pair<Boolean, String> deleteGeneralReports_v1(String stdInstUid, String created) {
		JsonObject req = request(stdInstUid);
		req.addProperty("created", created == null ? "" : created);
		JsonObject resp = post("/v1/report/delete-general", req);
		if (resp == null)
			return new Pair<>(false, lastError);
		return new Pair<>(true, (resp.has("deleted") ? resp.get("deleted").getAsString() : "0") + " report(s) deleted");
	}

	/** A report not from the server ({report, created[, writer, signature, certPem]}) as a report map. */
	public HashMap<String, String> convertReport(JsonObject report) {
		return report == null ? null : toMap(report);
	}

	protected List<HashMap<String, String>> download(String path, String stdInstUid) {
		List<HashMap<String, String>> list = new ArrayList<>();
		JsonObject resp = post(path, request(stdInstUid));
		if (resp == null || !resp.has("reports") || !resp.get("reports").isJsonArray())
			return list;
		for (JsonElement e : resp.get("reports").getAsJsonArray())
			list.add(toMap(e.getAsJsonObject()));
		return list;
	}

	/**
	 * Report map: "ReportData" (the report JSON), "created" (yyyy-MM-dd HH:mm:ss), "writer" (of
	 * report_data when not given), "signature", "certPem", "fromIView" ("true"/"false") and "_id".
	 */
	protected static HashMap<String, String> toMap(JsonObject o) {
		JsonObject report = o.has("report") && o.get("report").isJsonObject() ? o.getAsJsonObject("report") : new JsonObject();
		JsonObject data = report.has("report_data") && report.get("report_data").isJsonObject() ? report.getAsJsonObject("report_data") : new JsonObject();
		String created = str(o, "created").replace('T', ' ');
		HashMap<String, String> m = new HashMap<>();
		m.put("_id", str(o, "_id"));
		m.put("created", created.length() > 19 ? created.substring(0, 19) : created);
		m.put("writer", o.has("writer") ? str(o, "writer") : str(data, "writer"));
		m.put("ReportData", report.toString());
		m.put("signature", str(o, "signature"));
		m.put("certPem", str(o, "certPem"));
		m.put("fromIView", str(data, "fromIView").isEmpty() ? "false" : str(data, "fromIView"));
		return m;
	}

	protected static String str(JsonObject o, String k) {
		return o.has(k) && o.get(k).isJsonPrimitive() ? o.get(k).getAsString() : "";
	}

	protected JsonObject request(String stdInstUid) {
		JsonObject req = new JsonObject();
		req.addProperty("sessionId", sessionId);
		req.addProperty("StudyInstanceUID", stdInstUid == null ? "" : stdInstUid);
		return req;
	}

	/** The answer when its result is true; otherwise null with lastError set. */
	protected JsonObject post(String path, JsonObject req) {
		IPostMessenger m = ServerChecker.messenger(path);
		if (m == null) {
			lastError = "Report server address is neither http nor https.";
			return null;
		}
		JsonObject resp = JsonUtil.jse2json_array_or_object(m.requestPost(req));
		if (resp == null) {
			lastError = "No answer from the report server (" + m.getUrl() + ").";
			return null;
		}
		if (resp.has("result") && !resp.get("result").getAsBoolean()) {
			lastError = resp.has("message") ? resp.get("message").getAsString() : "Report server refused " + path;
			log.trace("{} : {}", path, lastError);
			return null;
		}
		lastError = "";
		return resp;
	}
}
