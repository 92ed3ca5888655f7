/*
 * Computes the CRC-32 of a file by streaming it, so large files are never held in memory at once.
 */
package elbelor.etc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.CRC32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checksums of files.
 */
public class Crc {
	protected static Logger log = LoggerFactory.getLogger(Crc.class);

	/** CRC-32 of the file, or -1 when it cannot be read. */
	public static long getCrc32(String path) {
		CRC32 crc = new CRC32();
		byte[] buf = new byte[1 << 16];
		try (InputStream in = Files.newInputStream(Paths.get(path))) {
			int n;
			// Reads 64 KiB at a time until end of stream, where read returns -1.
			while ((n = in.read(buf)) > 0)
				crc.update(buf, 0, n);
		} catch (IOException | RuntimeException e) {
			log.warn("getCrc32 failed : {}", path, e);
			return -1;
		}
		return crc.getValue();
	}
}
