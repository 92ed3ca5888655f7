package elbelor.mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the report calls of the login/report server, bound to one session.
 * POST /v1/report/ids {sessionId, StudyInstanceUID} -> {result, reports:[{_id, created, writer}]}
 * POST /v1/report/exist-general, /report/exist, /v1/report/exist
 *      {sessionId, StudyInstanceUID:"uid1,uid2", ArraySpliter:","} -> {result, _id:<Base64>}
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
