/*
 * Times a CRC32 checksum of one fixed file path, logging the file size in megabytes and the
 * elapsed seconds at trace level.
 */
package elbelor.util;

import java.io.File;

import elbelor.etc.Crc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestUtil {
	protected static Logger log = LoggerFactory.getLogger(TestUtil.class);
	
	public static void main(String[] args) {
		testCrc();
	}
	
	
	private static void testCrc() {
		
		log.trace(Long.toString(1024*1024));
		String fpath = "E:\\!backup2\\db\\mViewBak";
		File file = new File(fpath);
		log.trace(Long.toString(file.length()));
		log.trace("Check CRC16 of file : "+fpath);
		// The timer starts after the size lookups, so only the checksum call is measured.
		long ms_beg = System.currentTimeMillis();
		
		log.trace("CRC32 = "+Crc.getCrc32(fpath));
		
		
		// Dividing by 1000.0 keeps the fraction, so 2500 ms becomes 2.500 sec.
		double sec_elps = (System.currentTimeMillis() - ms_beg) / 1000.0;
		// A 3145728-byte file prints 3.000 MB.
		log.trace(String.format("It(%.03f MB) takes %.03f sec.\n", file.length()/(1024.0*1024.0), sec_elps));
	}
	

}
