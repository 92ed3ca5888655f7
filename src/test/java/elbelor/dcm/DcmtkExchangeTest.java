package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.QueryOption;
import org.dcm4che3.tool.findscu.FindSCU;
import org.dcm4che3.util.UIDUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Echo, C-FIND and C-MOVE against dcmqrscp (stubs/pacs/start.sh) on free local ports. */
public class DcmtkExchangeTest {

	@TempDir
	static Path tmp;
	static int pacsPort, mviewPort;
	static String studyUid = UIDUtils.createUID();

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeAll
	static void startPacs() throws Exception {
		pacsPort = freePort();
		mviewPort = freePort();
		Attributes ds = new Attributes();
		ds.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
		ds.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
		ds.setString(Tag.StudyDate, VR.DA, "20240102");
		ds.setString(Tag.Modality, VR.CS, "CT");
		ds.setString(Tag.PatientName, VR.PN, "HONG^GILDONG");
		ds.setString(Tag.PatientID, VR.LO, "P0001");
		ds.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
		ds.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
		ds.setInt(Tag.Rows, VR.US, 2);
		ds.setInt(Tag.Columns, VR.US, 2);
		ds.setInt(Tag.BitsAllocated, VR.US, 16);
		ds.setInt(Tag.BitsStored, VR.US, 16);
		ds.setInt(Tag.HighBit, VR.US, 15);
		ds.setInt(Tag.PixelRepresentation, VR.US, 0);
		ds.setInt(Tag.SamplesPerPixel, VR.US, 1);
		ds.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		ds.setBytes(Tag.PixelData, VR.OW, new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
		File f = tmp.resolve("ct.dcm").toFile();
		try (DicomOutputStream dos = new DicomOutputStream(f)) {
			dos.writeDataset(null, ds);
		}
		ProcessBuilder pb = new ProcessBuilder("sh", System.getProperty("basedir") + "/stubs/pacs/start.sh", "-d", tmp.resolve("pacs").toString(), f.getPath())
				.redirectErrorStream(true);
		pb.environment().put("PACS_PORT", String.valueOf(pacsPort));
		pb.environment().put("MVIEW_PORT", String.valueOf(mviewPort));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
	}

	@AfterAll
	static void stopPacs() throws Exception {
		long pid = Long.parseLong(Files.readString(tmp.resolve("pacs/dcmqrscp.pid")).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	@Test
	void echoAnswersOnlyTheKnownArchive() throws Exception {
		CEchoSCU scu = new CEchoSCU("MVIEW");
		scu.echo("MPACS", "127.0.0.1", pacsPort);
		assertThrows(Exception.class, () -> scu.echo("NOSUCHAE", "127.0.0.1", pacsPort));
	}

	@Test
	void findListsTheLoadedStudy() throws Exception {
		// the calls ArchiveDcmQr.getStudyWorklist makes
		FindSCU main = new FindSCU();
		main.getAAssociateRQ().setCalledAET("MPACS");
		main.getRemoteConnection().setHostname("127.0.0.1");
		main.getRemoteConnection().setPort(pacsPort);
		main.setInformationModel(FindSCU.InformationModel.StudyRoot,
				new String[] { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian }, EnumSet.noneOf(QueryOption.class));
		main.addLevel("STUDY");
		List<Attributes> found = new ArrayList<>();
		try {
			main.open();
			main.getKeys().setString(Tag.PatientID, VR.LO, "P0001");
			main.getKeys().setString(Tag.PatientName, VR.PN);
			main.getKeys().setString(Tag.StudyInstanceUID, VR.UI);
			FutureDimseRSP rsp = new FutureDimseRSP(main.getAssociation().nextMessageID());
			main.query(rsp);
			main.getAssociation().waitForOutstandingRSP();
			while (rsp.next() && rsp.getDataset() != null) found.add(rsp.getDataset());
		} finally {
			main.close();
		}
		assertEquals(1, found.size());
		assertEquals(studyUid, found.get(0).getString(Tag.StudyInstanceUID));
		assertEquals("HONG^GILDONG", new String(found.get(0).getBytes(Tag.PatientName), "euc-kr").trim());
	}

	@Test
	void moveStoresTheStudyInTheStoreDir() throws Exception {
		Attributes request = new Attributes();
		request.setString(Tag.QueryRetrieveLevel, VR.CS, "SERIES");
		request.setString(Tag.StudyInstanceUID, VR.UI, studyUid);
		File dir = tmp.resolve("dump").toFile();
		CMoveSCU scu = new CMoveSCU("MVIEW", mviewPort, dir.getPath());
		scu.move("MPACS", "127.0.0.1", pacsPort, "MVIEW", request);
		scu.stop();
		assertEquals(1, dir.listFiles().length);
	}
}
