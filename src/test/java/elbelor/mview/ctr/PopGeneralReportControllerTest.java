/*
 * Carries one general report through the report dialog: a new report from the toolbar for a CT
 * study opened from a file, saved and signed, listed and verified after reopening, then deleted
 * after the patient ID is typed in. start() logs in through StandInLogin's servers, gives the
 * login user the signgate test certificate, builds the report pop-up as App does and reuses or
 * creates the main window, then opens the written file and waits until the study is on screen.
 * Message boxes are answered from the test thread by answer(), while the buttons that bring them
 * up are fired with Platform.runLater so the FX thread is never waited on while a box is open.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.certificate.signgate;
import elbelor.cmn.Enums;
import elbelor.etc.AES256Util;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.ReportArchiver;
import elbelor.mview.App;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;

/**
 * General report on a study opened from a file: written in the report dialog from the
 * toolbar's Report, saved and signed, listed again and verified after reopening, deleted with the
 * patient ID. Logged in through the login dialog to the stand-ins started here; the user has the
 * stand-in certificate.
 */
class PopGeneralReportControllerTest {
	static final String PID = "RPT0001", STUDY = "1.2.826.0.1.3680043.2.1125.38.1";
	@TempDir static Path dir;
	static PopGeneralReportController rpt;
	static ScnLayoutController ly;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		StandInLogin.start(dir, 0);
		StandInLogin.login();
		GlobalVariables gv = GlobalVariables.getInstance();
		AES256Util aes = new AES256Util(App.AES_IV_KEY);
		// The certificate password is stored AES-encoded under App's key, as the report code
		// expects to find it for the signing step.
		gv.getLoginUsr().setCertDNs(Map.of(signgate.TEST_DN, aes.aesEncode(signgate.TEST_PW)));

		rpt = onFx(() -> {
			// the pop-up as App makes it, and the main window
			Stage stg = new Stage();
			stg.setTitle("Report");
			PopGeneralReportController c = (PopGeneralReportController) MyFxSceneController.create(
					App.class.getResource("/elbelor/mview/vw/PopGeneralReport.fxml"), stg, 0.0, 0.0, App.class.getResource("/dialogbox.css"), false);
			c.afterInit();
			gv.setPopGeneralReportCtr(c);
			// An earlier test class in the same run may already have made a main window; it is
			// reused, so only one layout controller is in use.
			if (gv.getActiveMainStgInst() == null || gv.getActiveMainStgInst().getScnLayoutController() == null) {
				Stage main = new Stage();
				main.setWidth(1280);
				main.setHeight(800);
				new MainStgInst().create(main);
			}
			ly = gv.getActiveMainStgInst().getScnLayoutController();
			return c;
		});
		File f = dir.resolve("ct1.dcm").toFile();
		writeCt(f);
		onFx(() -> {
			ly.onOpenFile(List.of(f));
			return null;
		});
		// Up to 100 polls of 100 ms, about 10 seconds, for the study to be shown before any test
		// runs.
		for (int i = 0; i < 100 && !onFx(PopGeneralReportControllerTest::shown); i++)
			Thread.sleep(100);
		assertTrue(onFx(PopGeneralReportControllerTest::shown), "study shown");
	}

	@AfterAll
	static void stop() throws Exception {
		onFx(() -> {
			rpt.getStage().hide();
			return null;
		});
		StandInLogin.stop();
	}

	static boolean shown() {
		var vm = ly.getCurViewModel();
		// True once the current view holds this study and at least one viewport has an image
		// loaded; null checks cover the steps of loading that come before.
		return vm != null && vm.getSmo() != null && STUDY.equals(vm.getSmo().getStdinstuid())
				&& vm.getListVp().stream().anyMatch(vp -> vp != null && vp.getCurrentSi() != null);
	}

	/** One 32x32 CT slice of the test patient. */
	static void writeCt(File f) throws Exception {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, STUDY + ".1.1");
		a.setString(Tag.StudyInstanceUID, VR.UI, STUDY);
		a.setString(Tag.SeriesInstanceUID, VR.UI, STUDY + ".1");
		a.setString(Tag.PatientID, VR.LO, PID);
		a.setString(Tag.PatientName, VR.PN, "TEST^REPORT");
		a.setString(Tag.PatientSex, VR.CS, "F");
		a.setString(Tag.StudyDate, VR.DA, "20240301");
		a.setString(Tag.Modality, VR.CS, "CT");
		a.setString(Tag.SeriesNumber, VR.IS, "1");
		a.setString(Tag.InstanceNumber, VR.IS, "1");
		a.setInt(Tag.Rows, VR.US, 32);
		a.setInt(Tag.Columns, VR.US, 32);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.BitsAllocated, VR.US, 16);
		a.setInt(Tag.BitsStored, VR.US, 12);
		a.setInt(Tag.HighBit, VR.US, 11);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		// Two bytes per pixel for 16 bits allocated; only the low byte is set, to (i % 32) * 8, so
		// each row runs 0, 8, ... 248 across its 32 columns, well inside the 12 stored bits.
		byte[] px = new byte[32 * 32 * 2];
		for (int i = 0; i < 32 * 32; i++)
			px[2 * i] = (byte) (i % 32 * 8);
		a.setBytes(Tag.PixelData, VR.OW, px);
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
	}

	@SuppressWarnings("unchecked")
	static <T extends Node> T node(String id) {
		// Finds a control of the report scene by its fx:id; the caller picks the type, and a wrong
		// one fails at the cast.
		return (T) rpt.getScene().lookup("#" + id);
	}

	/** Waits for a showing dialog whose text starts with text, answers it with ok (and input). */
	static void answer(String text, String input) throws Exception {
		// Header and content texts are joined, with null read as empty, so a prompt in either part
		// can be matched by its start.
		Function<Window, DialogPane> find = w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane
				&& (Objects.toString(((DialogPane) w.getScene().getRoot()).getContentText(), "")
						+ Objects.toString(((DialogPane) w.getScene().getRoot()).getHeaderText(), "")).startsWith(text)
								? (DialogPane) w.getScene().getRoot() : null;
		// Up to 200 polls 100 ms apart, about 20 seconds; the sleep sits in the update step, so it
		// runs only after a miss.
		for (int i = 0; i < 200; i++, Thread.sleep(100)) {
			DialogPane d = onFx(() -> Window.getWindows().stream().map(find).filter(Objects::nonNull).findFirst().orElse(null));
			if (d != null) {
				// The answer runs on the FX thread without waiting, because firing OK can itself
				// open the next box.
				Platform.runLater(() -> {
					if (input != null)
						((TextField) d.lookup(".text-field")).setText(input);
					((Button) d.lookupButton(ButtonType.OK)).fire();
				});
				return;
			}
		}
		fail("no dialog: " + text);
	}

	@Test
	void reportIsSavedSignedListedVerifiedAndDeletedWithThePatientId() throws Exception {
		// toolbar Report: a new report from the study and the login user
		onFx(() -> {
			ly.onReport();
			return null;
		});
		assertTrue(onFx(() -> rpt.getStage().isShowing()));
		// The ID field is filled after the dialog shows, so it is polled for up to 5 seconds.
		for (int i = 0; i < 50 && !PID.equals(onFx(() -> ((TextField) node("tfId")).getText())); i++)
			Thread.sleep(100);
		assertEquals("TEST^REPORT", onFx(() -> ((TextField) node("tfName")).getText()));
		onFx(() -> {
			((TextArea) node("taReading")).setText("No focal lesion.");
			((TextArea) node("taConclusion")).setText("Normal study.");
			return null;
		});
		Platform.runLater(() -> ((Button) node("btnSave")).fire());
		// The save is done only once its confirmation box is answered; the archive must then hold
		// exactly one report for the study.
		answer("The report saved.", null);
		ReportArchiver ra = new ReportArchiver(GlobalVariables.getInstance().getLoginUsr().getSessionId());
		assertEquals(1, ra.downloadGeneralReport(STUDY).size());

		// opened again: listed, its text shown and its signature verified
		onFx(() -> {
			ly.onNewReport();
			((ComboBox<?>) node("cbReports")).getSelectionModel().select(0);
			return null;
		});
		for (int i = 0; i < 50 && !"No focal lesion.".equals(onFx(() -> ((TextArea) node("taReading")).getText())); i++)
			Thread.sleep(100);
		assertEquals("No focal lesion.", onFx(() -> ((TextArea) node("taReading")).getText()));
		assertEquals(Enums.DigitalCertification.verified, rpt.certification);
		assertNotNull(onFx(() -> ((ImageView) node("ivSignatureCheck")).getImage()));

		// Delete asks for the patient ID
		Platform.runLater(() -> ((Button) node("btnDelete")).fire());
		// The first box states the patient and takes the typed patient ID; the second confirms the
		// delete.
		answer("Patient Name : TEST^REPORT", PID);
		answer("Delete report complete.", null);
		assertTrue(ra.downloadGeneralReport(STUDY).isEmpty());
		// With its only report gone the dialog closes, checked for up to 5 seconds.
		for (int i = 0; i < 50 && onFx(() -> rpt.getStage().isShowing()); i++)
			Thread.sleep(100);
		assertFalse(onFx(() -> rpt.getStage().isShowing()), "closed with its last report");
	}
}
