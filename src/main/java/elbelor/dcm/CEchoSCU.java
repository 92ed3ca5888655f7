package elbelor.dcm;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-ECHO (verification) from a calling AE title to remote archives, one at a time. The exchange
 * is made by dcmtk's echoscu.
 */
public class CEchoSCU {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private String callingAET;
	// Kept for the callers' pools; each echo runs as one short process.
	private ExecutorService executor;
	private ScheduledExecutorService scheduledExecutor;

	public CEchoSCU(String callingAET) {
		this.callingAET = callingAET;
	}

	public void setExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}

	/** Returns when the archive answered; throws when it is unreachable, refuses or fails. */
	public void echo(String calledAET, String host, int port) throws IOException, InterruptedException {
		List<String> cmd = List.of("echoscu", "-aet", callingAET, "-aec", calledAET,
				"-to", "5", "-ta", "10", "-td", "10", host, String.valueOf(port));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).trim();
		if (!p.waitFor(30, TimeUnit.SECONDS)) p.destroyForcibly();
		if (p.isAlive() || p.exitValue() != 0) {
			throw new IOException("echo " + calledAET + "@" + host + ":" + port + " failed: " + out);
		}
		log.trace("echo {}@{}:{} ok", calledAET, host, port);
	}
}
