package elbelor.rpt;

/**
 * Value forms shared by the reports.
 */
public class BaseReportData {
	/** A study date (yyyyMMdd, yyyy-MM-dd, yyyy.MM.dd, ...) as yyyy-MM-dd; other text unchanged. */
	public static String studyDataFormat(String date) {
		if (date == null) return "";
		String d = date.trim().replaceAll("[^0-9]", "");
		if (d.length() < 8) return date.trim();
		return d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6, 8);
	}
}
