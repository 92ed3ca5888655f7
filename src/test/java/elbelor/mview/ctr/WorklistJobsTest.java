/*
 * Runs ordered worklist scenarios on a main window built as the program builds it. Setup writes
 * DICOM files into a temporary share and an archive folder and starts the login server and archive
 * through StandInLogin. It also registers one query/retrieve entry per protocol and points the
 * settings at the share, cache and move port. Then it logs in and creates the pop-ups and main
 * window on the FX thread. Tests share msi, scn and the cache, and @Order matters: studies opened
 * early are expected in the recent list later.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.freePort;
import static elbelor.FxTests.popup;
import static elbelor.FxTests.startFx;
import static elbelor.mview.ctr.StandInLogin.login;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.PatientHistory;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.vm.StudyModel;

/**
 * Worklist jobs from the main window as the program builds it, logged in through the login
 * dialog. Needs the MariaDB stand-in with its seed (stubs/db/start.sh) and the SSH stand-in
 * on port 22 serving the seed files (stubs/sshserver/start.sh); the share folder and an archive
 * (stubs/pacs/start.sh) are made here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorklistJobsTest {
	/**
	 * Connection URL without a schema; the paging test appends mView_mPacs.
	 */
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/";
	/**
	 * Varies between runs through the clock, e.g. a nanoTime ending in 56789 gives QR56789. The
	 * paging rows use it plus "PG", so the cleanup delete only touches rows made with that ID.
	 */
	static final String QR_PID = "QR" + System.nanoTime() % 100000;
	static final String QR_UID = UIDUtils.createUID();
	/**
	 * Prefix of the 1001 paging studies, numbered PG_UID.0 to PG_UID.1000.
	 */
	static final String PG_UID = UIDUtils.createUID();
	@TempDir
	static Path tmp;
	static MainStgInst msi;
	static ScnWorklistController scn;
	/**
	 * Opened studies are copied into its dump subfolder, whose files several tests count.
	 */
	static Path cache;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		cache = tmp.resolve("cache");
		// the IVIEW share: the seeded CR study with its annotation sidecar
		Path share = tmp.resolve("share");
		// The seeded CR study's folder in the share; the empty .ANN file next to it must arrive in
		// the cache when the IVIEW test opens it.
		Path crDir = Files.createDirectories(share.resolve("Long_Sav/20240305/2.25.1003"));
		dicom(crDir.resolve("2.25.1003.1.1.dcm"), "P0002", "2.25.1003", "2.25.1003.1.1", "CR");
		Files.writeString(crDir.resolve("2.25.1003.1.1.ANN"), "");
		// the archive, holding one study of two images
		int movePort = freePort();
		Path qrDir = Files.createDirectories(tmp.resolve("qr"));
		// Two MR images with SOP UIDs QR_UID.1 and QR_UID.2, which is why each retrieve in the QR
		// test expects two files.
		for (int i = 1; i <= 2; i++)
			dicom(qrDir.resolve(i + ".dcm"), QR_PID, QR_UID, QR_UID + "." + i, "MR");
		StandInLogin.start(tmp, movePort, qrDir.toString());
		// One entry per QRProtocol value, named "TEST" plus the value; the QR test selects
		// TESTMove and TESTGet by these names.
		for (Enums.QRProtocol pr : Enums.QRProtocol.values()) {
			QRServerModel m = new QRServerModel();
			m.setQrn("TEST" + pr);
			m.setAet("MPACS");
			m.setIp("127.0.0.1");
			m.setPort(StandInLogin.pacsPort);
			m.setProtocol(pr);
			QRServers.getInstance().add(m);
		}

		Config cfg = Config.getInstance();
		cfg.setString("mView/file/cache/dir", cache.toString());
		cfg.setString("mView/iviewserver/smb/path", share.toString());
		cfg.setString("mView/qrservice/localaet", "MVIEW");
		cfg.setInt("mView/qrservice/localport", movePort);
		// All search filters empty and both combos at All, so the first MVIEW search returns every
		// seeded study.
		for (String k : new String[] { "patientid", "patientname", "physicianname", "operatorname", "studydate" })
			cfg.setString("mView/search/" + k, "");
		cfg.setString("mView/search/modality", "All");
		cfg.setString("mView/search/bodypart", "All");
		// the study shown when the program last ended
		cfg.setString("mView/lastloaded", "MVIEW,2.25.1003");
		// user, SSH details from the login server, both databases
		login();
		GlobalVariables gv = GlobalVariables.getInstance();

		// Runs on the FX thread; the pop-ups are registered before the main window is created.
		fx(() -> {
			// the pop-ups App registers, then the main window
			gv.setPopCfgCtr((PopConfigController) popup("PopConfig"));
			gv.setPopDcmAttrCtr((PopDcmAttrController) popup("PopDcmAttr"));
			gv.setPopMemoCtr((PopMemoController) popup("PopMemo"));
			gv.setPopGeneralReportCtr((PopGeneralReportController) popup("PopGeneralReport"));
			Stage stg = new Stage();
			stg.setWidth(1280);
			stg.setHeight(800);
			msi = new MainStgInst();
			msi.create(stg);
			scn = msi.getScnWorklistController();
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception {
		StandInLogin.stop();
	}

	/** A 16x16 grey image of one study. */
	static void dicom(Path f, String pid, String stdUid, String sopUid, String mod) throws Exception {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, sopUid);
		a.setString(Tag.StudyInstanceUID, VR.UI, stdUid);
		a.setString(Tag.SeriesInstanceUID, VR.UI, stdUid + ".1");
		a.setString(Tag.PatientID, VR.LO, pid);
		a.setString(Tag.PatientName, VR.PN, "TEST^" + pid);
		a.setString(Tag.StudyDate, VR.DA, "20240301");
		a.setString(Tag.Modality, VR.CS, mod);
		a.setString(Tag.SeriesNumber, VR.IS, "1");
		// The last dotted part of the SOP UID becomes the instance number, e.g. "2.25.1003.1.1"
		// gives 1 and QR_UID + ".2" gives 2.
		a.setString(Tag.InstanceNumber, VR.IS, sopUid.substring(sopUid.lastIndexOf('.') + 1));
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.Rows, VR.US, 16);
		a.setInt(Tag.Columns, VR.US, 16);
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		a.setInt(Tag.HighBit, VR.US, 7);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		// 256 bytes for 16 rows of 16 pixels; pixel i holds value i, so the rows run through 0 to
		// 255.
		byte[] px = new byte[256];
		for (int i = 0; i < px.length; i++)
			px[i] = (byte) i;
		a.setBytes(Tag.PixelData, VR.OB, px);
		try (DicomOutputStream out = new DicomOutputStream(f.toFile())) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
	}

	/**
	 * Blocks up to 60 s for the result. An exception in c comes back as ExecutionException and a
	 * timeout as TimeoutException. Called from the FX thread itself, it would time out, because
	 * the queued task could not run.
	 */
	static <T> T fx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(60, TimeUnit.SECONDS);
	}

	/** Waits up to a minute until c (run on the FX thread) holds. */
	static void until(String what, Callable<Boolean> c) throws Exception {
		// 600 tries 100 ms apart, so the wait is a minute plus the time the checks take; fail
		// names the condition that never held.
		for (int i = 0; i < 600; i++, Thread.sleep(100))
			if (fx(c))
				return;
		fail(what);
	}

	/** The studies of the rows (on the FX thread). */
	static Set<String> uids(TableView<StudyModel> tbv) {
		// Collected into a set, so duplicate rows of one study count once.
		return tbv.getItems().stream().map(WorklistJobsTest::uid).collect(Collectors.toSet());
	}

	/** The study UID without the padding an archive may send with it. */
	static String uid(StudyModel smo) {
		return smo.getStdinstuid().trim();
	}

	/** The seeded studies among the rows (on the FX thread). */
	static Set<String> seeded(TableView<StudyModel> tbv) {
		// Only 2.25.1001, 1002 and 1003 match, so rows left by the paging, QR or folder tests do
		// not change the counts checked.
		return uids(tbv).stream().filter(u -> u.matches("2\\.25\\.100[123]")).collect(Collectors.toSet());
	}

	/** The worklist scene with the tab of that id selected; its controller. */
	@SuppressWarnings("unchecked")
	static <T> T tab(String id) throws Exception {
		return fx(() -> {
			msi.changeScn(MainStgInst.MVSCN.WK);
			// reduce keeps the last matching tab in tab order; orElseThrow fails when no tab has
			// the id.
			Tab t = scn.fxWorklistTpn.getTabs().stream().filter(x -> id.equals(x.getId())).reduce((a, b) -> b).orElseThrow();
			scn.fxWorklistTpn.getSelectionModel().select(t);
			return (T) t.getUserData();
		});
	}

	/** A double-click on the row of that study. */
	static void dblClick(TableView<StudyModel> tbv, String uid) throws Exception {
		// Row cells exist only once drawn, so the wait comes first. A synthetic MOUSE_CLICKED with
		// click count 2 at (5, 5) is then fired on that row node.
		until("row " + uid, () -> tbv.lookupAll(".table-row-cell").stream()
				.anyMatch(n -> ((TableRow<?>) n).getItem() instanceof StudyModel && uid.equals(uid((StudyModel) ((TableRow<?>) n).getItem()))));
		fx(() -> {
			Node row = tbv.lookupAll(".table-row-cell").stream()
					.filter(n -> ((TableRow<?>) n).getItem() instanceof StudyModel && uid.equals(uid((StudyModel) ((TableRow<?>) n).getItem())))
					.findFirst().get();
			row.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 5, 5, 5, 5, MouseButton.PRIMARY, 2, false, false, false, false,
					true, false, false, true, false, false, null));
			return null;
		});
	}

	/** The layout scene shows that study with all its images. */
	static void shown(String uid, String wkl, int images) throws Exception {
		until(uid + " shown", () -> {
			LayoutViewModel vm = msi.getScnLayoutController().getLayoutController().getCurViewModel();
			// Passes only when the layout scene is current and its model holds the study, the
			// expected worklist name and exactly that many images.
			return msi.getCurScn() == MainStgInst.MVSCN.LY && vm != null && uid.equals(uid(vm.getSmo()))
					&& wkl.equals(vm.getWkl()) && vm.getSmo().getSis().cnt() == images;
		});
	}

	/** Runs the action (which starts a search) and waits for the search's result count. */
	static void searched(VwWorklistMViewController c, Runnable action) throws Exception {
		fx(() -> {
			// Emptied first so the wait below cannot be met by the count from the previous search.
			c.fxResCntLbl.setText("");
			action.run();
			return null;
		});
		until("search done", () -> !c.fxResCntLbl.getText().isEmpty());
	}

	/** A search with one filter set, then Clear. */
	static void search(VwWorklistMViewController c, Runnable filter, Set<String> expected) throws Exception {
		searched(c, () -> {
			filter.run();
			c.fxSearchBtn.fire();
		});
		assertEquals(expected, fx(() -> seeded(c.fxWorklistTbv)));
		// After each filtered search Clear must bring back all three seeded studies, so one filter
		// cannot leak into the next.
		searched(c, c.fxClearBtn::fire);
		assertEquals(3, fx(() -> seeded(c.fxWorklistTbv)).size());
	}

	@Test
	@Order(1)
	void lastStudyReopensAtStart() throws Exception {
		// copied over scp by the SSH stand-in, shown in the layout
		shown("2.25.1003", "MVIEW", 1);
		assertTrue(Files.exists(cache.resolve("dump/20240305/2.25.1003/2.25.1003.1.1.dcm")));
	}

	@Test
	@Order(2)
	void mviewSearchFiltersClearAndNextPage() throws Exception {
		VwWorklistMViewController c = tab("MVIEW");
		// The tab searches on its own when opened; this waits for that result.
		until("first search", () -> seeded(c.fxWorklistTbv).size() == 3);
		search(c, () -> c.fxPidTxf.setText("P0001"), Set.of("2.25.1001", "2.25.1002"));
		search(c, () -> c.fxPnmTxf.setText("KIM"), Set.of("2.25.1003"));
		search(c, () -> c.fxPhysicianTxf.setText("PARK"), Set.of("2.25.1002"));
		search(c, () -> c.fxOperatorTxf.setText("CHOI"), Set.of("2.25.1003"));
		search(c, () -> c.fxModalityCmb.setValue("MR"), Set.of("2.25.1001"));
		// A null modality checks that a search with no modality value still returns every seeded
		// study.
		search(c, () -> c.fxModalityCmb.setValue(null), Set.of("2.25.1001", "2.25.1002", "2.25.1003"));	// no modality setting stored
		search(c, () -> c.fxBodyPartCmb.setValue("CHEST"), Set.of("2.25.1002", "2.25.1003"));
		// No seeded study has the current date, so the expected set is empty.
		search(c, () -> c.fxStudyDateCmb.setValue("Today"), Set.of());
		search(c, () -> {
			c.fxStudyDateDpk1.setValue(LocalDate.of(2024, 2, 1));
			c.fxStudyDateDpk2.setValue(LocalDate.of(2024, 2, 29));
		}, Set.of("2.25.1002"));

		// the next page: 1001 studies, 1000 a page; the scroll bar thumb released at the end
		try (Connection con = DriverManager.getConnection(DB + "mView_mPacs", "sa", "mview")) {
			try (PreparedStatement ps = con.prepareStatement(
					"INSERT INTO Studies (stdinstuid, stddt, stdtm, pid, pnm, modality, bodypart) VALUES (?, '20200101', '000000', ?, 'PAGE^TEST', 'OT', 'HEAD')")) {
				// 1001 rows in one batch under one patient ID: one more than the first page holds,
				// so one row is left for the next page.
				for (int i = 0; i < 1001; i++) {
					ps.setString(1, PG_UID + "." + i);
					ps.setString(2, QR_PID + "PG");
					ps.addBatch();
				}
				ps.executeBatch();
			}
			try {
				searched(c, () -> {
					c.fxPidTxf.setText(QR_PID + "PG");
					c.fxSearchBtn.fire();
				});
				assertEquals("Result : 1000", fx(c.fxResCntLbl::getText));
				fx(() -> {
					c.fxWorklistTbv.layout();
					ScrollBar vsb = (ScrollBar) c.fxWorklistTbv.lookupAll(".scroll-bar").stream()
							.filter(n -> ((ScrollBar) n).getOrientation() == Orientation.VERTICAL).findFirst().get();
					// The scroll bar's centre in table coordinates, so the press and release carry
					// a point on the bar.
					Point2D p = c.fxWorklistTbv.sceneToLocal(vsb.localToScene(vsb.getWidth() / 2, vsb.getHeight() / 2));
					c.fxWorklistTbv.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, p));
					// Pressed, then moved to the end, then released, as a drag of the thumb would
					// do; the release is what should fetch the next page.
					vsb.setValue(vsb.getMax());
					c.fxWorklistTbv.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, p));
					return null;
				});
				until("next page appended", () -> c.fxWorklistTbv.getItems().size() == 1001 && "Result : 1001".equals(c.fxResCntLbl.getText()));
			} finally {
				// Runs even when an assertion fails, deleting every paging row and clearing the
				// search, so later tests see the seeded list.
				try (PreparedStatement ps = con.prepareStatement("DELETE FROM Studies WHERE pid = ?")) {
					ps.setString(1, QR_PID + "PG");
					ps.executeUpdate();
				}
				searched(c, c.fxClearBtn::fire);
			}
		}
	}

	/**
	 * A synthetic single primary-button event at p with the primary button down and screen
	 * coordinates 0.
	 */
	static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, Point2D p) {
		return new MouseEvent(type, p.getX(), p.getY(), 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false,
				false, true, false, false, null);
	}

	@Test
	@Order(3)
	void rowSelectShowsPatientHistory() throws Exception {
		VwWorklistMViewController c = tab("MVIEW");
		until("worklist", () -> seeded(c.fxWorklistTbv).size() == 3);
		fx(() -> {
			// P0001 has two seeded studies, and selecting its row should list both in the history
			// table.
			c.fxWorklistTbv.getSelectionModel().select(c.fxWorklistTbv.getItems().stream().filter(s -> s.getPid().equals("P0001")).findFirst().get());
			return null;
		});
		until("history", () -> uids(c.fxHistoryTbv).equals(Set.of("2.25.1001", "2.25.1002")) && "History : 2".equals(c.fxHisCntLbl.getText()));
		// The same history must also be held by PatientHistory under MVIEW and the patient ID.
		assertEquals(2, PatientHistory.getInstance().get("MVIEW", "P0001").size());
	}

	@Test
	@Order(4)
	void selectedRowsAreCopied() throws Exception {
		// a clicked cell selects its row; Ctrl+C copies the whole row
		VwWorklistMViewController c = tab("MVIEW");
		until("worklist", () -> seeded(c.fxWorklistTbv).size() == 3);
		String text = fx(() -> {
			TableView<StudyModel> t = c.fxWorklistTbv;
			int i = t.getItems().indexOf(t.getItems().stream().filter(s -> s.getStdinstuid().equals("2.25.1002")).findFirst().get());
			// Only the cell in column 6 is selected; the Ctrl+C below must still copy the whole
			// row, shown by values from other columns and no line break.
			t.getSelectionModel().clearAndSelect(i, t.getColumns().get(6));
			t.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.C, false, true, false, false));
			// Read on the FX thread, where the JavaFX clipboard must be accessed.
			return Clipboard.getSystemClipboard().getString();
		});
		assertTrue(text.contains("DR PARK") && text.contains("P0001") && text.contains("CT") && !text.contains("\n"), text);
	}

	@Test
	@Order(5)
	void mviewStudyOpensFromScp() throws Exception {
		VwWorklistMViewController c = tab("MVIEW");
		dblClick(c.fxWorklistTbv, "2.25.1001");
		shown("2.25.1001", "MVIEW", 3);
		// Three .dcm files in the cache folder show every image of the study was copied.
		try (var files = Files.list(cache.resolve("dump/20240115/2.25.1001"))) {
			assertEquals(3, files.filter(f -> f.toString().endsWith(".dcm")).count());
		}
	}

	@Test
	@Order(6)
	void iviewSearchAndOpenFromShare() throws Exception {
		VwWorklistIViewController c = tab("IVIEW");
		fx(() -> {
			c.fxPidTxf.setText("P0002");
			c.fxSearchBtn.fire();
			return null;
		});
		until("IVIEW search", () -> uids(c.fxWorklistTbv).equals(Set.of("2.25.1003")));
		dblClick(c.fxWorklistTbv, "2.25.1003");
		shown("2.25.1003", "IVIEW", 1);
		assertTrue(Files.exists(cache.resolve("dump/20240305/2.25.1003/2.25.1003.1.1.ANN")));
		fx(() -> {
			c.fxClearBtn.fire();
			return null;
		});
	}

	@Test
	@Order(7)
	void qrFindThenOpenByMoveAndByGet() throws Exception {
		// Retrieved files land under the patient ID and study UID.
		Path dump = cache.resolve("dump").resolve(QR_PID).resolve(QR_UID);
		for (String qrn : new String[] { "TESTMove", "TESTGet" }) {
			fx(() -> {
				msi.changeScn(MainStgInst.MVSCN.WK);
				scn.fxQrsCmb.setValue(qrn);
				scn.fxQrConBtn.fire();
				return null;
			});
			until("tab " + qrn, () -> scn.fxWorklistTpn.getTabs().stream().anyMatch(t -> qrn.equals(t.getId())));
			VwWorklistQrController c = tab(qrn);
			until("C-FIND", () -> uids(c.fxWorklistTbv).contains(QR_UID));
			// Files from the TESTMove pass are removed, so the count after TESTGet proves that
			// retrieve brought its own two files.
			if (Files.exists(dump))
				for (File f : dump.toFile().listFiles())
					f.delete();
			dblClick(c.fxWorklistTbv, QR_UID);
			shown(QR_UID, qrn, 2);
			assertEquals(2, dump.toFile().listFiles().length, qrn);
		}
	}

	@Test
	@Order(8)
	void recentListReopens() throws Exception {
		fx(() -> {
			msi.changeScn(MainStgInst.MVSCN.WK);
			scn.fxRecentOpenedBtn.fire();
			return null;
		});
		until("recent tab", () -> scn.fxWorklistTpn.getTabs().stream().anyMatch(t -> "RecentOpened".equals(t.getId())));
		VwWorklistRecentOpenedController c = tab("RecentOpened");
		// Both studies were opened by earlier tests, which this depends on through @Order.
		until("recent list", () -> uids(c.fxWorklistTbv).containsAll(List.of("2.25.1001", "2.25.1003")));
		dblClick(c.fxWorklistTbv, "2.25.1001");
		shown("2.25.1001", "MVIEW", 3);
	}

	@Test
	@Order(9)
	void folderImportListsStudiesOpensOneAndChecksDuplicates() throws Exception {
		// a new study of two images, a copy of the seeded CT and a file that is no DICOM
		Path dir = Files.createDirectories(tmp.resolve("cd/DISK"));
		// The new study has one file in the folder and one in a subfolder, neither named .dcm, so
		// the listing must recurse and not go by extension. The copy of 2.25.1002 and a text file
		// sit beside them.
		String uid = UIDUtils.createUID();
		dicom(dir.resolve("a1"), "CD1", uid, uid + ".1", "CT");
		dicom(Files.createDirectories(dir.resolve("sub")).resolve("a2"), "CD1", uid, uid + ".2", "CT");
		dicom(dir.resolve("b1"), "P0001", "2.25.1002", "2.25.1002.1.1", "CT");
		Files.writeString(dir.resolve("README.TXT"), "not DICOM");
		// addCdStudiesTab is not public, so reflection reaches it; it is invoked on the FX thread
		// with the folder.
		Method add = ScnWorklistController.class.getDeclaredMethod("addCdStudiesTab", File.class);
		add.setAccessible(true);
		fx(() -> {
			msi.changeScn(MainStgInst.MVSCN.WK);
			return add.invoke(scn, dir.toFile());
		});
		until("CD tab", () -> scn.fxWorklistTpn.getTabs().stream().anyMatch(t -> "CdImported".equals(t.getId())));
		VwWorklistMViewController c = tab("CdImported");
		until("two studies", () -> uids(c.fxWorklistTbv).equals(Set.of(uid, "2.25.1002")));
		StudyModel a = fx(() -> c.fxWorklistTbv.getItems().stream().filter(s -> s.getStdinstuid().equals(uid)).findFirst().get());
		// Two images counted for the new study, one from each folder level; the text file adds
		// nothing.
		assertEquals(2, a.getImgcnt());
		dblClick(c.fxWorklistTbv, uid);
		shown(uid, "MVIEW", 2);
		// the upload is offered only for a study the server does not hold
		assertFalse(c.checkDicomExistanceInDb(a));
		assertTrue(c.checkDicomExistanceInDb(fx(() -> c.fxWorklistTbv.getItems().stream().filter(s -> s.getStdinstuid().equals("2.25.1002")).findFirst().get())));
	}
}
