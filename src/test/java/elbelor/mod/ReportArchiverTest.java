package elbelor.mod;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.etc.AES256Util;
import elbelor.stub.login.LoginServer;

/** A general report is stored, listed and deleted through ReportArchiver on the login stand-in. */
class ReportArchiverTest {
	static LoginServer srv;
	static String session;
	@TempDir static Path dir;

	@BeforeAll
	static void start() throws Exception {
		srv = new LoginServer(0, dir, LoginServer.DEFAULT_AES_KEY, "mview", "mview", "D:\\", "mPACS\\");
		String url = "http://127.0.0.1:" + srv.getPort();
		Config.getInstance().setString("common/server/Login_Report/connect", url);
		JsonObject req = new JsonObject();
		req.addProperty("id", "doctor");
		req.addProperty("password", new AES256Util(LoginServer.DEFAULT_AES_KEY).aesEncode("doctor"));
		session = new HttpPostMessenger(url, "/v1/oauth/login").requestPost(req).getAsJsonObject().get("sessionId").getAsString();
	}

	@AfterAll
	static void stop() { srv.stop(); }

	@Test
	void uploadedReportIsListedAndDeletedByItsCreatedStamp() {
		String uid = "1.2.826.0.1.3680043.2.1125.77.1";
		JsonObject data = new JsonObject();
		data.addProperty("reading", "No focal lesion.");
		JsonObject rd = new JsonObject();
		rd.addProperty("writer", "doctor");
		rd.add("data", data);
		JsonObject report = new JsonObject();
		report.add("report_data", rd);

		ReportArchiver ra = new ReportArchiver(session);
		assertNotNull(ra.uploadGeneralReport(uid, report, "", ""), ra.getLastError());

		List<HashMap<String, String>> list = new ReportArchiver(session).downloadGeneralReport(uid);
		assertEquals(1, list.size());
		HashMap<String, String> m = list.get(0);
		assertTrue(m.get("ReportData").contains("No focal lesion."));
		assertEquals("doctor", m.get("writer"));
		// the form the report dialog parses before its overwrite question
		LocalDateTime.parse(m.get("created"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		assertEquals(m, ra.downloadLastGeneralReport_v1(uid));

		assertTrue(ra.deleteGeneralReports_v1(uid, m.get("created")).getK(), ra.getLastError());
		assertTrue(ra.downloadGeneralReport(uid).isEmpty());
	}
}
