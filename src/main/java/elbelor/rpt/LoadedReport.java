package elbelor.rpt;

import java.util.HashMap;

/**
 * One stored report as ReportArchiver gives it: "ReportData" (the report JSON), "created"
 * (yyyy-MM-dd HH:mm:ss), "writer", "signature", "certPem", "fromIView" and the server's "_id".
 */
public class LoadedReport {
	private final HashMap<String, String> map;

	public LoadedReport(HashMap<String, String> map) {
		this.map = map == null ? new HashMap<>() : map;
	}

	/** the value of key, "" when missing */
	public String find(String key) {
		String v = map.get(key);
		return v == null ? "" : v;
	}

	public String getReport() { return find("ReportData"); }
	public String getSignature() { return find("signature"); }
	public String getPem() { return find("certPem"); }
	public String getCreated() { return find("created"); }
	public String getReportWriter() { return find("writer"); }

	@Override
	public String toString() {
		return getCreated() + " / " + getReportWriter();
	}
}
