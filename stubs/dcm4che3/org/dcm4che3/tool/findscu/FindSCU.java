// Stand-in for the dcm4che3 tool class org.dcm4che3.tool.findscu.FindSCU: C-FIND made by dcmtk's
// findscu; the responses it extracts (rsp*.dcm) are read back as Attributes.
package org.dcm4che3.tool.findscu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Stream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.Device;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.QueryOption;
import org.dcm4che3.net.pdu.AAssociateRQ;

public class FindSCU {

	/** query model: the findscu option and the level used when the keys name none */
	public enum InformationModel {
		/**
		 * Only StudyRoot is defined in this stub; the dcm4che3 enum also has PatientRoot and other
		 * models.
		 */
		StudyRoot("-S", "STUDY");

		final String option;
		final String level;

		InformationModel(String option, String level) {
			this.option = option;
			this.level = level;
		}
	}

	private final Device device = new Device();
	private final Connection remote = new Connection();
	private final AAssociateRQ rq = new AAssociateRQ("FINDSCU");
	private final Attributes keys = new Attributes();
	private InformationModel model = InformationModel.StudyRoot;
	private String[] tss = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };
	private Association as;
	private File workDir;

	public AAssociateRQ getAAssociateRQ() {
		return rq;
	}

	public Connection getRemoteConnection() {
		return remote;
	}

	public Device getDevice() {
		return device;
	}

	public Attributes getKeys() {
		return keys;
	}

	public Association getAssociation() {
		return as;
	}

	/**
	 * queryOptions is ignored here, unlike dcm4che3, which negotiates it.
	 */
	public void setInformationModel(InformationModel model, String[] tss, EnumSet<QueryOption> queryOptions) {
		this.model = model;
		this.tss = tss;
	}

	public void addLevel(String s) {
		keys.setString(Tag.QueryRetrieveLevel, VR.CS, s);
	}

	/**
	 * No association is opened here, unlike dcm4che3's open(), which connects to the remote AE;
	 * findscu connects inside query instead.
	 */
	public void open() throws IOException {
		workDir = Files.createTempDirectory("findscu").toFile();
		as = new Association();
	}

	/** Sends the keys as one C-FIND; each match becomes a response, then the final one. */
	public void query(FutureDimseRSP rsp) throws IOException, InterruptedException {
		if (as == null) throw new IOException("not open");
		Attributes rqKeys = new Attributes();
		rqKeys.addAll(keys);
		if (!rqKeys.contains(Tag.QueryRetrieveLevel)) rqKeys.setString(Tag.QueryRetrieveLevel, VR.CS, model.level);
		File qry = new File(workDir, "query.dcm");
		try (DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(qry), UID.ExplicitVRLittleEndian)) {
			dos.writeDataset(null, rqKeys);
		}
		File out = new File(workDir, "rsp");
		out.mkdir();
		List<String> cmd = new ArrayList<>(List.of("findscu", model.option, "-aet", rq.getCallingAET(), "-aec", rq.getCalledAET(),
				"-to", "10", "-td", "60", "-X", "-od", out.getPath()));
		if (tss.length == 1 && UID.ImplicitVRLittleEndian.equals(tss[0])) cmd.add("-xi");
		cmd.addAll(List.of(remote.getHostname(), String.valueOf(remote.getPort()), qry.getPath()));
		try {
			// Blocks until findscu exits, unlike dcm4che3, where query returns once the request is
			// sent.
			as.run(cmd, new File(workDir, "findscu.log"), 300);
			File[] files = out.listFiles((d, n) -> n.startsWith("rsp") && n.endsWith(".dcm"));
			Arrays.sort(files);
			for (File f : files) {
				try (DicomInputStream dis = new DicomInputStream(f)) {
					rsp.onDimseRSP(dis.readDataset(-1, -1));
				}
			}
		} finally {
			rsp.onClose();
		}
	}

	public void close() throws IOException, InterruptedException {
		if (as != null) as.release();
		if (workDir != null) {
			try (Stream<Path> s = Files.walk(workDir.toPath())) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		workDir = null;
	}
}
