// Stand-in for the dcm4che3 tool class org.dcm4che3.tool.getscu.GetSCU: C-GET made by dcmtk's
// getscu, which stores the instances it receives in the storage directory.
package org.dcm4che3.tool.getscu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
import org.dcm4che3.net.pdu.AAssociateRQ;

public class GetSCU {

	/** retrieve model: the getscu option and the level used when the keys name none */
	public enum InformationModel {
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
	private final AAssociateRQ rq = new AAssociateRQ("GETSCU");
	private final Attributes keys = new Attributes();
	private final Map<String, String[]> storageSOPClasses = new LinkedHashMap<>();
	private InformationModel model = InformationModel.StudyRoot;
	private String[] tss = { UID.ExplicitVRLittleEndian, UID.ImplicitVRLittleEndian };
	private File storageDir = new File(".");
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
	 * relational is ignored in this stub, unlike dcm4che3, which negotiates it.
	 */
	public void setInformationModel(InformationModel model, String[] tss, boolean relational) {
		this.model = model;
		this.tss = tss;
	}

	/** Only instances of offered classes are kept; none offered keeps every class. */
	public void addOfferedStorageSOPClass(String cuid, String... tss) {
		// tss is ignored here, and the archive is not limited to these classes as in dcm4che3;
		// instead retrieve filters the received files by their SOP class.
		storageSOPClasses.put(cuid, tss);
	}

	public void setStorageDirectory(File storageDir) {
		this.storageDir = storageDir;
	}

	/**
	 * No association is opened here, unlike dcm4che3's open(); getscu connects inside retrieve.
	 */
	public void open() throws IOException {
		workDir = Files.createTempDirectory("getscu").toFile();
		as = new Association();
	}

	/** Sends the keys as one C-GET and waits until every instance has arrived. */
	public void retrieve() throws IOException, InterruptedException {
		if (as == null) throw new IOException("not open");
		Attributes rqKeys = new Attributes();
		rqKeys.addAll(keys);
		if (!rqKeys.contains(Tag.QueryRetrieveLevel)) rqKeys.setString(Tag.QueryRetrieveLevel, VR.CS, model.level);
		File qry = new File(workDir, "query.dcm");
		try (DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(qry), UID.ExplicitVRLittleEndian)) {
			dos.writeDataset(null, rqKeys);
		}
		// received first into the work folder, so only offered classes reach the storage directory
		File in = new File(workDir, "in");
		in.mkdir();
		List<String> cmd = new ArrayList<>(List.of("getscu", model.option, "-aet", rq.getCallingAET(), "-aec", rq.getCalledAET(),
				"-to", "10", "-td", "60", "-od", in.getPath()));
		if (tss.length == 1 && UID.ImplicitVRLittleEndian.equals(tss[0])) cmd.add("-xi");
		cmd.addAll(List.of(remote.getHostname(), String.valueOf(remote.getPort()), qry.getPath()));
		// Blocks until getscu exits, unlike dcm4che3, where retrieve returns once the C-GET is
		// sent.
		as.run(cmd, new File(workDir, "getscu.log"), 3600);
		storageDir.mkdirs();
		for (File f : in.listFiles()) {
			String cuid;
			try (DicomInputStream dis = new DicomInputStream(f)) {
				Attributes fmi = dis.readFileMetaInformation();
				cuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID, null) : null;
			}
			if (storageSOPClasses.isEmpty() || storageSOPClasses.containsKey(cuid)) {
				Files.move(f.toPath(), new File(storageDir, f.getName()).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			}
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
