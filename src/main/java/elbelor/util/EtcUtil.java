package elbelor.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.concurrent.CountDownLatch;

import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small static helpers: owner window, path mapping, safe number/date parsing.
 */
public class EtcUtil {
	protected static Logger log = LoggerFactory.getLogger(EtcUtil.class);

	/**
	 * The focused stage, else any showing stage, else null.
	 */
	public static Window getOwner() {
		Window any = null;
		for (Window w : Window.getWindows()) {
			if (!(w instanceof Stage) || !w.isShowing())
				continue;
			if (w.isFocused())
				return w;
			if (any == null)
				any = w;
		}
		return any;
	}

	/**
	 * The code joins paths with '\\' (Windows). Both '\\' and '/' become this platform's separator
	 * and repeated ones collapse: "c:\pacsdata\\dump/x" gives "c:\pacsdata\dump\x" on Windows and
	 * "c:/pacsdata/dump/x" on Linux. A leading "\\\\" (UNC) is kept on Windows. null stays null.
	 */
	public static String safeWindowsPath(String path) {
		if (path == null)
			return null;
		String sep = File.separator;
		boolean unc = sep.equals("\\") && (path.startsWith("\\\\") || path.startsWith("//"));
		String s = path.replaceAll("[\\\\/]+", sep.equals("\\") ? "\\\\" : sep);
		return unc ? "\\" + s : s;
	}

	/**
	 * A share path ("\\\\host\\share\\..." on Windows; a local folder on other systems), mapped
	 * like safeWindowsPath.
	 */
	public static String safeSambaPath(String path) {
		return safeWindowsPath(path);
	}

	public static boolean isFileExist(String path) {
		return path != null && !path.isBlank() && new File(path).exists();
	}

	/**
	 * The number in s (trimmed; "12.7" gives 12), or 0 when s is not a number.
	 */
	public static int safeCastInt(String s) {
		if (s == null)
			return 0;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return (int) safeCastDbl(s);
		}
	}

	public static double safeCastDbl(String s) {
		if (s == null)
			return 0;
		try {
			double d = Double.parseDouble(s.trim());
			return Double.isFinite(d) ? d : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Reads a DICOM date "yyyyMMdd" or a date with separators ("yyyy/MM/dd", "yyyy-M-d"). null when
	 * it is not a valid date.
	 */
	public static LocalDate str2localdate(String s) {
		if (s == null || s.isBlank())
			return null;
		try {
			String[] p = s.trim().split("[^0-9]+");
			if (p.length == 1 && p[0].length() == 8)
				return LocalDate.of(Integer.parseInt(p[0].substring(0, 4)), Integer.parseInt(p[0].substring(4, 6)),
						Integer.parseInt(p[0].substring(6, 8)));
			if (p.length == 3)
				return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (RuntimeException e) {
			log.trace("str2localdate : {}", s);
		}
		return null;
	}

	/**
	 * Runs r on the FX thread and returns when it is done (at once when already on it).
	 */
	public static void runAndWait(Runnable r) {
		if (Platform.isFxApplicationThread()) {
			r.run();
			return;
		}
		CountDownLatch done = new CountDownLatch(1);
		Platform.runLater(() -> {
			try {
				r.run();
			} finally {
				done.countDown();
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * The mainboard serial number, or "" when the system does not tell it.
	 */
	public static String getMotherboardSN() {
		try {
			if (File.separatorChar == '\\') {
				Process p = new ProcessBuilder("wmic", "baseboard", "get", "serialnumber").redirectErrorStream(true).start();
				String[] ls = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\R");
				// first line is the header "SerialNumber"
				return ls.length > 1 ? ls[ls.length - 1].trim() : "";
			}
			Path sn = Path.of("/sys/class/dmi/id/board_serial");// readable by root only on most systems
			if (Files.isReadable(sn))
				return Files.readString(sn).trim();
		} catch (Exception e) {
			log.trace("getMotherboardSN : {}", e.toString());
		}
		return "";
	}

	/**
	 * Deletes the files (not folders) in dir last changed more than days days ago.
	 */
	public static void removeOldDateFiles(String dir, int days) {
		File[] fs = new File(safeWindowsPath(dir)).listFiles();
		if (fs == null)
			return;
		long limit = System.currentTimeMillis() - days * 24L * 3600 * 1000;
		for (File f : fs) {
			if (f.isFile() && f.lastModified() < limit && !f.delete())
				log.trace("removeOldDateFiles : cannot delete {}", f);
		}
	}
}
