// Stand-in for the dcm4che3 class org.dcm4che3.net.Association: one exchange with a remote AE, run
// by a dcmtk network tool (findscu, getscu) as a separate process.
package org.dcm4che3.net;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Association {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private int msgId = 0;
	private Process process;

	public synchronized int nextMessageID() {
		msgId = (msgId % 0xFFFF) + 1;
		return msgId;
	}

	/** The tool runs to its end inside the request, so nothing is outstanding afterwards. */
	public synchronized void waitForOutstandingRSP() throws InterruptedException {
		while (process != null && process.isAlive()) wait(100);
	}

	/**
	 * Runs a dcmtk tool with its log in logFile and returns its log lines. An exit code other
	 * than 0 (no association, rejected, aborted) or the time limit throws IOException.
	 */
	public List<String> run(List<String> cmd, File logFile, long timeoutSec) throws IOException, InterruptedException {
		log.debug("dcmtk: {}", cmd);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logFile).start();
		synchronized (this) {
			process = p;
		}
		try {
			if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) throw new IOException(cmd.get(0) + " timed out");
			List<String> lines = Files.readAllLines(logFile.toPath(), StandardCharsets.ISO_8859_1);
			for (String l : lines) log.debug("{}: {}", cmd.get(0), l);
			if (p.exitValue() != 0) {
				String last = lines.isEmpty() ? "exit " + p.exitValue() : lines.get(lines.size() - 1);
				throw new IOException(cmd.get(0) + " failed: " + last);
			}
			return lines;
		} finally {
			release();
		}
	}

	/** Ends a tool that is still running. */
	public synchronized void release() {
		if (process != null && process.isAlive()) process.destroyForcibly();
		notifyAll();
	}
}
