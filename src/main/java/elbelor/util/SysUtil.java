package elbelor.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.StringJoiner;

/**
 * File and path name checks.
 */
public class SysUtil {

	/**
	 * s with every character a file name may not hold (\ / : * ? " < > | and control characters)
	 * turned into '_'. null gives "".
	 */
	public static String validFilename(String s) {
		if (s == null)
			return "";
		return s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
	}

	/**
	 * Each part of the path made a valid file name, parts joined with this platform's separator
	 * (the code joins with '\\'): "c:\conv\a?b.png" gives "c:\conv\a_b.png" on Windows and
	 * "c:/conv/a_b.png" on Linux. A drive ("c:") and a leading separator are kept.
	 */
	public static String validPathname(String path) {
		if (path == null)
			return "";
		String[] parts = path.split("[\\\\/]+");
		StringJoiner sj = new StringJoiner(File.separator);
		for (int n = 0; n < parts.length; n++) {
			if (parts[n].isEmpty())
				continue;
			boolean drive = n == 0 && parts[n].matches("[A-Za-z]:");
			sj.add(drive ? parts[n] : validFilename(parts[n]));
		}
		String lead = "";
		if (path.startsWith("\\") || path.startsWith("/"))
			lead = (File.separatorChar == '\\' && path.matches("^[\\\\/]{2}.*")) ? "\\\\" : File.separator;
		return lead + sj.toString();
	}

	/**
	 * f itself when nothing stands there, else the first free "name (n).ext" beside it.
	 */
	public static File getUniqueFileName(File f) {
		if (!f.exists())
			return f;
		String name = f.getName();
		int i = name.lastIndexOf('.');
		String base = i > 0 ? name.substring(0, i) : name;
		String ext = i > 0 ? name.substring(i) : "";
		File u = f;
		for (int n = 1; u.exists(); n++)
			u = new File(f.getParentFile(), String.format("%s (%d)%s", base, n, ext));
		return u;
	}

	/**
	 * Copies src to dst; an existing dst is kept and the copy gets a free name beside it.
	 */
	public static void copyFileExistRename(String src, String dst) throws IOException {
		Files.copy(new File(src).toPath(), getUniqueFileName(new File(dst)).toPath());
	}
}
