/*
 * Runs a burner command-line executable found under the working directory's cdburn folder, passing
 * it option strings built here. cmd starts the process, and cmdResult reads its standard output to
 * the end and splits it into lines. The public methods list drives, eject a disc, wait for a disc
 * or start a burn, and they report failure as false or null instead of throwing.
 */
package elbelor.mview.ctr;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class CDBurnerXPWrapper {
	protected static Logger log = LoggerFactory.getLogger(CDBurnerXPWrapper.class);

	// --list-drives
	public static String[] cmdDrives() {
		// Returns the output lines, or null when the process could not start or printed only blank
		// output.
		return cmdResult("--list-drives");
	}

	// --eject -device:n
	public static Boolean cmdEject(int deviceid) {
		String[] results = cmdResult(String.format("--eject -device:%d",deviceid));
		if(results == null) return false;
		for(String result : results) {
			// An eject counts as successful only when some output line starts with "Ejecting
			// disc...".
			if(result.startsWith("Ejecting disc...")) {
				return true;
			}
		}
		return false;
	}

	// --wait-for-disc -device:n
	public static Boolean cmdReady(int deviceid) {
		Process p = cmd(String.format("--wait-for-disc -device:%d",deviceid));
		if(p == null) return false;
		// Polls every 500 ms and stops after the count passes 20, which is about 10 seconds, for
		// example the 21st pass after roughly 10.5 seconds.
		int count = 0;
		while(p.isAlive()) {
			try {
				Thread.sleep(500);
			} catch (Exception ex) {
				log.trace("wait cdroom ready : " + ex.getMessage());
				ex.printStackTrace();
			}
			if(++count > 20) {
				log.trace("wait 10 sec (0.5sec * 20 times)");
				break;
			}
		}
		// A process still running after the wait is destroyed and false is returned; true means
		// only that it ended in time, and its exit code is never read.
		if(p.isAlive()) {
			p.destroy();
			return false;
		}
		return true;
	}

	// --burn-data -device:n -folder[\]:"source" -name:DICOM_from_mView
	public static Process cmdBurn(int deviceid, String sourcePath) {
		// Returns without waiting for the process, so the caller owns it and decides when it has
		// finished; null means it failed to start.
		Process p =cmd(String.format("--burn-data -device:%d -folder[\\]:\"%s\" -name:DICOM_from_mView" ,deviceid, sourcePath));
		log.trace("cmdBurn : " + String.format("--burn-data -device:%d -folder[\"\\\"]:\"%s\" -name:DICOM_from_mView",deviceid, sourcePath));
		return p;
	}

	//--------------------------------------------------------------------------------------
	// cdbxpcmd.exe に引数を渡して起動する。
	// 引数:cdbxpcmd オプション
	//--------------------------------------------------------------------------------------
	protected static Process cmd(String argument) {

		String sdir = System.getProperty("user.dir").replace("\\", "/");
		Path cdburner = Paths.get(sdir, "cdburn","CDBurnerXP-x64-4.5.8.7128", "cdbxpcmd.exe");
		String cmd = cdburner.toAbsolutePath().toString() + " " + argument;
		Process p = null;
		try {
			// If exec fails, the exception is logged and null is returned.
			p = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			log.trace("cmd : " + cmd + " : " + e.getMessage());
			e.printStackTrace();
		}
		return p;
	}

	//--------------------------------------------------------------------------------------
	// cdbxpcmd.exe に引数を渡して実行させる。
	// 引数:cdbxpcmd オプション
	// 戻値:コマンド実行結果
	//--------------------------------------------------------------------------------------
	protected static String[] cmdResult(String argument) {

		Process p = cmd(argument);
		if(p == null) {
			log.trace("Process is null");
			return null;
		}

		p.isAlive();
		String returnData = "";
		try (InputStream in = p.getInputStream(); InputStream err = p.getErrorStream()) {
			int i;
			// Reads one byte at a time until end of stream, which blocks until the process closes
			// its output; each byte becomes one char.
			while((i = in.read())!= -1){
				returnData = returnData + (char)i;
			}
			// Blank output is reported as null, the same result as a failed start.
			if(returnData.isBlank()) return null;

		} catch (IOException e) {
			log.trace("cmd result : " + returnData + " : " + e.getMessage());
			e.printStackTrace();
		}
		// Lines are split on CRLF, so output using bare LF stays in a single element.
		return returnData.split("\r\n");
	}
}
