package elbelor.dcm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * C-MOVE with our own storage port: the archive sends the instances to destAET, which must be
 * this AE (localAET at localPort), and they are written into storeDir. The exchange is made by
 * dcmtk's movescu, which receives the C-STOREs itself.
 */
public class CMoveSCU {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private String localAET;
	private int localPort;
	private String storeDir;
	private Process process = null;

	public CMoveSCU(String localAET, int localPort, String storeDir) {
		this.localAET = localAET;
		this.localPort = localPort;
		this.storeDir = storeDir;
	}

	/** Returns when the move has ended; throws when the archive cannot be reached or refuses. */
	public void move(String calledAET, String host, int port, String destAET, Attributes request) throws IOException, InterruptedException {
		File dir = new File(storeDir);
		dir.mkdirs();
		File qry = File.createTempFile("cmove", ".dcm");
		File logf = File.createTempFile("cmove", ".log");
		try {
			try (DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(qry), UID.ExplicitVRLittleEndian)) {
				dos.writeDataset(null, request);
			}
			List<String> cmd = List.of("movescu", "-S", "-aet", localAET, "-aec", calledAET, "-aem", destAET,
					"+P", String.valueOf(localPort), "-od", dir.getPath(),
					"-to", "10", "-td", "60", host, String.valueOf(port), qry.getPath());
			log.trace("move: {}", cmd);
			synchronized (this) {
				process = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logf).start();
			}
			if (!process.waitFor(1, TimeUnit.HOURS)) throw new IOException("movescu timed out");
			String out = new String(Files.readAllBytes(logf.toPath()), StandardCharsets.ISO_8859_1).trim();
			if (process.exitValue() != 0) throw new IOException("move from " + calledAET + "@" + host + ":" + port + " failed: " + out);
			if (!out.isEmpty()) log.trace("movescu: {}", out);
		} finally {
			stop();
			qry.delete();
			logf.delete();
		}
	}

	/** Ends movescu if it still runs (and with it the storage port). */
	public synchronized void stop() {
		if (process != null && process.isAlive()) process.destroyForcibly();
	}
}
