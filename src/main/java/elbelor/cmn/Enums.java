package elbelor.cmn;

import java.util.EnumSet;
import java.util.StringJoiner;

/**
 * Enumerations shared by the program.
 */
public class Enums {

	/** Contents attached to a study, shown as icons in the worklists. */
	public enum ContentType {
		iViewReport("/ico/report_16.png", true),
		iViewMemo("/ico/memo_16.png", true),
		iViewAnnotation("/ico/ams_16.png", true),
		Annotation("/ico/ams_16.png", false),
		BUSAIResult("/ico/overlay_16.png", false),
		Memo("/ico/memo_16.png", false),
		MammousN("/ico/config_16.png", false);

		private final String icon;
		private final boolean iconInverse;

		ContentType(String icon, boolean iconInverse) {
			this.icon = icon;
			this.iconInverse = iconInverse;
		}

		public String getIconResource() { return icon; }

		/** iView contents get a brightened icon. */
		public boolean isIconInverse() { return iconInverse; }

		public static String EnumSet2String(EnumSet<ContentType> set) { return join(set); }
	}

	/** Reports of a study. */
	public enum ReportType {
		BusReport("/ico/report_16.png"),
		BusReportCert("/img/signature.png"),
		BusReportNoCert("/ico/report_16.png"),
		Abus3dReport("/ico/report_16.png"),
		ReportCert("/img/signature.png"),
		ReportNoCert("/ico/report_16.png");

		private final String icon;

		ReportType(String icon) { this.icon = icon; }

		public String getIconResource() { return icon; }

		public static String EnumSet2String(EnumSet<ReportType> set) { return join(set); }
	}

	/** How a Q/R server sends the retrieved images. */
	public enum QRProtocol { Move, Get }

	/** What is captured. */
	public enum CaptureType {
		currentRaw, allRaw, currentCell, allCell, annotation;

		/** By name, ignoring case; currentRaw when unknown. */
		public static CaptureType getType(String s) { return byName(CaptureType.class, s, currentRaw); }
	}

	public enum CaptureSize {
		image, cell;

		/** By name, ignoring case; image when unknown. */
		public static CaptureSize getType(String s) { return byName(CaptureSize.class, s, image); }
	}

	/** Layers drawn into a capture. */
	public enum CaptureInclude {
		overlay, annotation, ruler;

		/** Names joined by ','. */
		public static String toEnumSetString(EnumSet<CaptureInclude> set) { return join(set); }

		/** Reverse of toEnumSetString; unknown names are skipped. */
		public static EnumSet<CaptureInclude> fromEnumSetString(String s) {
			EnumSet<CaptureInclude> set = EnumSet.noneOf(CaptureInclude.class);
			if (s == null) return set;
			for (String n : s.split(",")) {
				CaptureInclude c = byName(CaptureInclude.class, n, null);
				if (c != null) set.add(c);
			}
			return set;
		}
	}

	public enum CaptureOutput {
		png, jpeg, dicom, upload, clipboard;

		/** By name, ignoring case; png when unknown. */
		public static CaptureOutput getType(String s) { return byName(CaptureOutput.class, s, png); }
	}

	/** State of the signature of a report. */
	public enum DigitalCertification { uncertified, doctored, verified }

	/** Side of a mammography image. */
	public enum MgLaterality { DEFAULT, MGLEFT, MGRIGHT }

	/** View of a mammography image. */
	public enum MGViewPosition { RCC, LCC, RMLO, LMLO, UNKNOWN }

	private static <E extends Enum<E>> String join(EnumSet<E> set) {
		StringJoiner sj = new StringJoiner(",");
		if (set != null)
			for (E e : set) sj.add(e.name());
		return sj.toString();
	}

	private static <E extends Enum<E>> E byName(Class<E> c, String s, E def) {
		if (s != null)
			for (E e : c.getEnumConstants())
				if (e.name().equalsIgnoreCase(s.trim())) return e;
		return def;
	}
}
