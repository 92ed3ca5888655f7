/*
 * Runs the upload dialog end to end against an archive started for the class on a free port. Two
 * DICOM files of one study are written to disk, the dialog sends them to the archive registered as
 * TESTPACS, and a study-level C-FIND must then return exactly that one study. The FX toolkit comes
 * up once for the class, and the archive keeps its data under the temporary folder and is stopped
 * after the tests.
 */
package elbelor.ctr;

import static elbelor.FxTests.freePort;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.stage.Stage;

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

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.ctr.StandInLogin;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

/** The upload dialog stores a study's files in the archive stand-in (dcmqrscp), where C-FIND finds it. */
class PopDcmSendControllerTest {

	@TempDir
	static Path tmp;
	static int pacsPort;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// The returned port is the one both the server entry and the C-FIND below connect to.
		pacsPort = StandInLogin.startArchive(tmp.resolve("pacs"), freePort());
	}

	@AfterAll
	static void stop() throws Exception {
		StandInLogin.stopArchive(tmp.resolve("pacs"));
	}

	@Test
	void sendStoresTheStudyWhereFindFindsIt() throws Exception {
		String stdUid = UIDUtils.createUID();
		StudyModel smo = new StudyModel();
		smo.setPid("P7");
		smo.setStdinstuid(stdUid);
		// Both instances share one study UID and one series UID, so the archive holds a single
		// study of two files.
		for (int i = 1; i <= 2; i++) {
			Attributes ds = new Attributes();
			ds.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
			ds.setString(Tag.SOPInstanceUID, VR.UI, stdUid + "." + i);
			ds.setString(Tag.PatientID, VR.LO, "P7");
			ds.setString(Tag.PatientName, VR.PN, "ROE^RICHARD");
			ds.setString(Tag.StudyInstanceUID, VR.UI, stdUid);
			ds.setString(Tag.SeriesInstanceUID, VR.UI, stdUid + ".1");
			ds.setString(Tag.Modality, VR.CS, "CT");
			Path f = tmp.resolve("IM" + i + ".dcm");
			try (DicomOutputStream out = new DicomOutputStream(f.toFile())) {
				// The meta group gives each file explicit VR little endian as its transfer syntax.
				out.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
			}
			smo.getLocalPaths().add(f.toString());
		}
		QRServerModel m = new QRServerModel();
		m.setQrn("TESTPACS");
		m.setAet("MPACS");
		m.setIp("127.0.0.1");
		m.setPort(pacsPort);
		// The entry carries the archive's AE title, host and port; the dialog's combo later
		// selects it by the name TESTPACS.
		QRServers.getInstance().add(m);
		Config.getInstance().setString("mView/qrservice/localaet", "MVIEW");

		// Building, showing and sending all run on the FX thread; the transfer's end is then
		// polled below.
		PopDcmSendController c = onFx(() -> {
			Stage stg = new Stage();
			PopDcmSendController ctr = (PopDcmSendController) MyFxSceneController
					.create(getClass().getResource("/elbelor/vw/PopDcmSend.fxml"), stg, 600, 280, null, false);
			stg.setOnHidden(e -> ctr.onHidded());
			ctr.setSmo(smo);
			ctr.fxArchiveCmb.setValue("TESTPACS");
			stg.show();
			ctr.onSend();
			return ctr;
		});
		String status = "";
		// Polls every 100 ms for up to about 30 s, reading the label only once the dialog is no
		// longer running; a status starting with Completed or Error ends the wait.
		for (int i = 0; i < 300 && !status.startsWith("Completed") && !status.startsWith("Error"); i++) {
			Thread.sleep(100);
			status = onFx(() -> c.isRunning() ? "" : c.fxStatusLbl.getText());
		}
		assertTrue(status.startsWith("Completed! 2 file(s)"), status);

		// The query goes straight to the archive, so it checks what was stored, not what the
		// dialog reports.
		FindSCU find = new FindSCU();
		find.getAAssociateRQ().setCalledAET("MPACS");
		find.getRemoteConnection().setHostname("127.0.0.1");
		find.getRemoteConnection().setPort(pacsPort);
		find.setInformationModel(FindSCU.InformationModel.StudyRoot,
				new String[] { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian }, EnumSet.noneOf(QueryOption.class));
		find.addLevel("STUDY");
		List<Attributes> found = new ArrayList<>();
		try {
			find.open();
			find.getKeys().setString(Tag.StudyInstanceUID, VR.UI, stdUid);
			// PatientID is set with no value, which makes it a key to be returned in each match.
			find.getKeys().setString(Tag.PatientID, VR.LO);
			// FutureDimseRSP gathers the responses; after waitForOutstandingRSP each next() gives
			// one matched dataset until the final response, whose dataset is null.
			FutureDimseRSP rsp = new FutureDimseRSP(find.getAssociation().nextMessageID());
			find.query(rsp);
			find.getAssociation().waitForOutstandingRSP();
			while (rsp.next() && rsp.getDataset() != null)
				found.add(rsp.getDataset());
		} finally {
			find.close();
		}
		assertEquals(1, found.size());
		assertEquals("P7", found.get(0).getString(Tag.PatientID));
	}
}
