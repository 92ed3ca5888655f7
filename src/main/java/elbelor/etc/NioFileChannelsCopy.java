package elbelor.etc;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies files with NIO channels. A source under srcRoot lands at the same relative place under
 * dstRoot (the root is matched ignoring case); '\' and '/' are mapped to this platform.
 */
public class NioFileChannelsCopy {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public interface INioFChsCopyListener {
		void beg();
		void run(int cur, int tot, Path path);
		void end(List<Path> paths);
		void err(String errtype, Path fpath, Throwable e);
		void cancel();
	}

	/**
	 * Copies every source in turn on the calling thread. A failed file is reported by err() and
	 * the rest go on; an interrupt of the thread stops with cancel().
	 */
	public void copy(List<String> srcs, String srcRoot, String dstRoot, boolean overwrite, INioFChsCopyListener lsner) {
		List<Path> done = new ArrayList<>();
		if (lsner != null) lsner.beg();
		int tot = srcs.size();
		int cur = 0;
		for (String src : srcs) {
			if (Thread.currentThread().isInterrupted()) {
				if (lsner != null) lsner.cancel();
				return;
			}
			cur++;
			Path dst = dstPath(src, srcRoot, dstRoot);
			try {
				copyFile(Paths.get(localPath(src)), dst, overwrite);
				done.add(dst);
				if (lsner != null) lsner.run(cur, tot, dst);
			} catch (Exception e) {
				log.warn("copy failed : {} -> {}", src, dst, e);
				if (lsner != null) lsner.err(e.getClass().getSimpleName(), dst, e);
			}
		}
		if (lsner != null) lsner.end(done);
	}

	/** Copies one file; returns the destination path, or null when the copy failed. */
	public String copy_one(String src, String fromDir, String toDir, boolean overwrite) {
		Path dst = dstPath(src, fromDir, toDir);
		try {
			copyFile(Paths.get(localPath(src)), dst, overwrite);
			return dst.toString();
		} catch (Exception e) {
			log.warn("copy_one failed : {} -> {}", src, dst, e);
			return null;
		}
	}

	/** An existing target is kept unless overwrite is set. */
	protected void copyFile(Path src, Path dst, boolean overwrite) throws IOException {
		if (!overwrite && Files.exists(dst))
			return;
		if (dst.getParent() != null)
			Files.createDirectories(dst.getParent());
		try (FileChannel in = FileChannel.open(src, StandardOpenOption.READ);
			 FileChannel out = FileChannel.open(dst, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			long pos = 0, size = in.size();
			while (pos < size)
				pos += in.transferTo(pos, size - pos, out);
		}
	}

	protected static Path dstPath(String src, String srcRoot, String dstRoot) {
		String s = localPath(src);
		String r = srcRoot == null ? "" : localPath(srcRoot);
		String rel;
		if (!r.isEmpty() && s.regionMatches(true, 0, r, 0, r.length()))
			rel = s.substring(r.length());
		else
			rel = s.replaceFirst("^[A-Za-z]:", "");	// no common root: keep the whole path, drive left out
		rel = rel.replaceFirst("^" + java.util.regex.Pattern.quote(File.separator) + "+", "");
		return Paths.get(localPath(dstRoot), rel);
	}

	protected static String localPath(String p) {
		return File.separatorChar == '/' ? p.replace('\\', '/') : p.replace('/', '\\');
	}
}
