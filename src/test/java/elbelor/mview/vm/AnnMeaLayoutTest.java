/*
 * A JUnit test that exercises annotations in the layout scene. Setup starts StandInLogin, points
 * the file cache into the temp folder, writes a one-image CT study, opens its folder in a main
 * window and switches to "Ann.Mea." mode. The tests pick a shape from the toolbar and send
 * synthetic mouse and key events to the layout pane at pane points converted from image
 * coordinates. They then check the formatted measures, selection and deletion, the save dialog,
 * and whether saved annotations come back when the study is opened again from its folder or from
 * the cache. All tests share the one static layout controller, so annotations drawn by one test
 * stay in the study for the others.
 */
package elbelor.mview.vm;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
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

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.mview.MainStgInst;
import elbelor.mview.GlobalVariables;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.ctr.PopMemoController;
import elbelor.mview.ctr.ScnLayoutController;
import elbelor.mview.ctr.StandInLogin;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

/**
 * Annotations in the layout scene as a user makes them: a study opened from a folder (one
 * 100x100 CT image, pixel spacing 0.5 mm), "Ann.Mea." mode, shapes drawn with the cell's mouse
 * handlers, the Delete key, "Save Annotations" against the login stand-in and the study opened again.
 */
class AnnMeaLayoutTest {
	/**
	 * Set once in start() and used by every helper to reach the scene and the current view model.
	 */
	static ScnLayoutController ly;
	@TempDir static Path dir;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// The login service is started before the cache folder is set and before login; stop()
		// shuts it down after all tests.
		StandInLogin.start(dir, 0);
		Config.getInstance().setString("mView/file/cache/dir", dir.resolve("cache").toString());
		StandInLogin.login();

		// This Study Instance UID is reused by the cache test, so both tests see the same saved
		// annotations.
		File study = writeStudy(dir.resolve("study"), "1.2.826.0.1.26.1", 1);
		ly = onFx(() -> {
			Stage stg = new Stage();
			stg.setWidth(1600);
			stg.setHeight(1000);
			Stage memo = new Stage();	// as App registers it
			GlobalVariables.getInstance().setPopMemoCtr((PopMemoController) MyFxSceneController.create(
					PopMemoController.class.getResource("/elbelor/mview/vw/PopMemo.fxml"), memo, 0.0, 0.0, null, false));
			MainStgInst msi = new MainStgInst();
			msi.create(stg);
			msi.changeScn(MainStgInst.MVSCN.LY);
			msi.getScnLayoutController().onOpenDirectory(study);
			return msi.getScnLayoutController();
		});
		waitStudy(null);
		onFx(() -> {
			find(ToggleButton.class, "Ann.Mea.").fire();
			CheckBox drag = find(CheckBox.class, "Drag polygons");
			drag.setSelected(true);
			drag.setSelected(false);	// points are clicked, a double click ends a shape
			return null;
		});
	}

	@AfterAll
	static void stop() throws Exception { StandInLogin.stop(); }

	/** A study of one CT file of that many 100x100 frames. */
	static File writeStudy(Path d, String uid, int frames) throws Exception {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, uid + ".1.1");
		a.setString(Tag.StudyInstanceUID, VR.UI, uid);
		a.setString(Tag.SeriesInstanceUID, VR.UI, uid + ".1");
		a.setString(Tag.PatientID, VR.LO, "P26");
		a.setString(Tag.PatientName, VR.PN, "DOE^JANE");
		a.setString(Tag.StudyDate, VR.DA, "20240301");
		a.setString(Tag.Modality, VR.CS, "CT");
		a.setString(Tag.SeriesNumber, VR.IS, "1");
		a.setString(Tag.InstanceNumber, VR.IS, "1");
		// 0.5 mm per pixel in both directions, so a measure in mm is half the length in pixels.
		a.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.5");
		// NumberOfFrames is written only for more than one frame, so a single-frame study has no
		// such tag.
		if (frames > 1)
			a.setInt(Tag.NumberOfFrames, VR.IS, frames);
		a.setInt(Tag.Rows, VR.US, 100);
		a.setInt(Tag.Columns, VR.US, 100);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		a.setInt(Tag.HighBit, VR.US, 7);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		byte[] px = new byte[100 * 100 * frames];
		// Each frame is a horizontal ramp: the column (i % 100) times 2 plus the frame index (i /
		// 10000). For example, i = 10005 is column 5 of frame 1, giving 11.
		for (int i = 0; i < px.length; i++) px[i] = (byte) (i % 100 * 2 + i / 10000);
		a.setBytes(Tag.PixelData, VR.OB, px);
		Files.createDirectories(d);
		File f = d.resolve("1.dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
		// Returns the folder, not the file, because callers pass it to onOpenDirectory.
		return d.toFile();
	}

	/** The control of type t whose text is text, anywhere in the layout scene. */
	static <T extends Node> T find(Class<T> t, String text) {
		// lookupAll("*") walks every node in the scene and the first match is returned; a missing
		// control fails the test with an AssertionError.
		for (Node n : ly.getScene().getRoot().lookupAll("*")) {
			if (t.isInstance(n) && n instanceof javafx.scene.control.Labeled l && text.equals(l.getText())) return t.cast(n);
		}
		throw new AssertionError("no " + text);
	}

	static void closeDialogs() {
		// Hides every window whose root is a DialogPane, which closes the alert left by "Save
		// Annotations".
		Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane).toList().forEach(Window::hide);
	}

	static LayoutViewModel vm() { return ly.getLyContCtr().getCurViewModel(); }

	/** Waits until a study other than old is shown and its saved annotations are asked for. */
	static void waitStudy(LayoutViewModel old) throws Exception {
		// Polls for up to 300 × 100 ms, about 30 s, for a view model other than old whose current
		// cell shows an image.
		for (int i = 0; i < 300; i++) {
			boolean shown = onFx(() -> vm() != null && vm() != old && vm().getLcCur() != null && vm().getLcCur().getVp() != null
					&& vm().getLcCur().getVp().getImgCur() != null);
			if (shown) break;
			Thread.sleep(100);
		}
		Thread.sleep(1000);	// the annotations load on a thread, then on the FX thread
		onFx(() -> null);
	}

	static void figure(AM_SHAPE s) throws Exception {
		onFx(() -> {
			// The shape toggle buttons are told apart by their user data, which holds the
			// AM_SHAPE.
			for (Node n : ly.getScene().getRoot().lookupAll(".toggle-button"))
				if (s.equals(n.getUserData())) {
					((ToggleButton) n).fire();
					return null;
				}
			throw new AssertionError("no figure " + s);
		});
	}

	/** Image point (x, y) of the current cell on the layout pane. */
	static Pt onPane(double x, double y) {
		IBaseLayoutCell lc = vm().getLcCur();
		// Two steps: the viewport maps image to display coordinates, then the cell's drawing
		// context maps those to pane coordinates.
		Pt d = lc.getVp().src2dst(x, y, 0);
		return lc.getDrc().ptToOut(d.x, d.y);
	}

	static AnchorPane pane() { return (AnchorPane) ly.getLyContCtr().getFirstTab().getContent(); }

	static void mouse(EventType<MouseEvent> t, MouseButton b, int clicks, Pt p) {
		Point2D s = pane().localToScene(p.x, p.y);
		boolean down = t == MouseEvent.MOUSE_PRESSED;
		// The down flags are true only on a press of that button, and the still-since-press flag
		// is true, so the release counts as a click rather than the end of a drag.
		Event.fireEvent(pane(), new MouseEvent(t, s.getX(), s.getY(), s.getX(), s.getY(), b, clicks, false, false, false, false,
				down && b == MouseButton.PRIMARY, false, down && b == MouseButton.SECONDARY, false, false, true, null));
	}

	static void click(Pt p, int clicks) {
		// A move to the point comes first, then press, release and clicked, in the order a real
		// click delivers them.
		mouse(MouseEvent.MOUSE_MOVED, MouseButton.NONE, 0, p);
		mouse(MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, clicks, p);
		mouse(MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, clicks, p);
		mouse(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, clicks, p);
	}

	/** Draws shape s through image points xy (x1, y1, x2, y2, ...): a click each, a double click on the last. */
	static IAmObj draw(AM_SHAPE s, double... xy) throws Exception {
		figure(s);
		return onFx(() -> {
			for (int i = 0; i < xy.length; i += 2) click(onPane(xy[i], xy[i + 1]), 1);
			click(onPane(xy[xy.length - 2], xy[xy.length - 1]), 2);
			List<IAmObj> objs = am().getAmObjs();
			// The newest object is the last in the list, so this is the shape just drawn.
			return objs.get(objs.size() - 1);
		});
	}

	static AnnMea am() {
		Viewport vp = vm().getLcCur().getVp();
		// Annotations are looked up by the current viewport's series and instance with the
		// Undefined plane.
		return vm().findAm(vp.getSrn(), vp.getIin(), ViewportMpr.MPRPLANE.Undefined);
	}

	@Test
	void lineIsMeasuredThenSelectedAndDeleted() throws Exception {
		// dx = 40 and dy = 30 give sqrt(1600 + 900) = 50 px, and 50 × 0.5 = 25 mm, shown with two
		// decimals.
		IAmObj line = draw(AM_SHAPE.LINE, 10, 60, 50, 90);	// 50 px of 0.5 mm
		assertEquals(AM_SHAPE.LINE, line.getShapeType());
		assertEquals("25.00 mm", line.measure());

		onFx(() -> {
			Pt p = onPane(30, 75);
			mouse(MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, 1, p);
			mouse(MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, 1, p);
			assertSame(line, am().getSelectedAmObj());
			Event.fireEvent(pane(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.DELETE, false, false, false, false));
			assertFalse(am().getAmObjs().contains(line));
			return null;
		});
	}

	@Test
	void angleOfClickedPointsInDegrees() throws Exception {
		IAmObj ang = draw(AM_SHAPE.ANG, 30, 10, 10, 10, 30, 30);
		assertEquals(AM_SHAPE.ANG, ang.getShapeType());
		// The middle point (10,10) is the vertex; the arms (20,0) and (20,20) meet at 45°, shown
		// with one decimal and a degree sign.
		assertEquals("45.0\u00B0", ang.measure());
	}

	@Test
	void savedAnnotationsLoadWhenTheStudyIsOpenedAgain() throws Exception {
		// A horizontal 60 px line is 60 × 0.5 = 30 mm.
		IAmObj line = draw(AM_SHAPE.LINE, 20, 96, 80, 96);
		assertEquals("30.00 mm", line.measure());
		onFx(() -> {
			find(Button.class, "Save Annotations").fire();
			return null;
		});
		String msg = null;
		// Polls up to 100 times at 100 ms for a dialog whose text starts with "Saving".
		for (int i = 0; i < 100 && msg == null; i++) {
			Thread.sleep(100);
			msg = onFx(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).filter(s -> s.startsWith("Saving")).findFirst().orElse(null));
		}
		assertEquals("Saving annotations is completed.", msg);
		LayoutViewModel old = onFx(() -> {
			closeDialogs();
			// The same folder is opened again; the old view model is passed on so waitStudy waits
			// for the new one.
			ly.onOpenDirectory(dir.resolve("study").toFile());
			return vm();
		});
		waitStudy(old);
		// The reloaded line is a new object, so it is found by its measure text rather than by
		// identity.
		IAmObj back = onFx(() -> am() == null ? null : am().getAmObjs().stream().filter(o -> "30.00 mm".equals(o.measure())).findFirst().orElse(null));
		assertNotNull(back);
		assertEquals(AM_SHAPE.LINE, back.getShapeType());
	}

	@Test
	void mviewStudyOpenedAgainFromTheCacheLoadsItsAnnotations() throws Exception {
		// the study as a MVIEW study whose files are in the cache, opened as the worklist opens it then
		StudyModel smo = new StudyModel();
		smo.setStdinstuid("1.2.826.0.1.26.1");
		smo.setPid("P26");
		smo.setModality("CT");
		// The only cached path is the study file written in setup, under the same UID as the
		// opened study.
		smo.getLocalPaths().add(dir.resolve("study").resolve("1.dcm").toString());
		openCached(smo);
		IAmObj line = draw(AM_SHAPE.LINE, 10, 50, 50, 50);
		assertEquals("20.00 mm", line.measure());
		onFx(() -> {
			find(Button.class, "Save Annotations").fire();
			return null;
		});
		// Waits up to about 10 s for any dialog to appear, then closes it.
		for (int i = 0; i < 100 && onFx(() -> Window.getWindows().stream().noneMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)); i++)
			Thread.sleep(100);	// till "Saving annotations is completed."
		onFx(() -> {
			closeDialogs();
			return null;
		});
		openCached(smo);
		assertNotNull(onFx(() -> am() == null ? null : am().getAmObjs().stream().filter(o -> "20.00 mm".equals(o.measure())).findFirst().orElse(null)));
		// The count in the status text is the number of loaded images, one here.
		assertEquals("Loading Complete !!! (1)", onFx(() -> ((javafx.scene.control.Label) ly.getScene().lookup("#fxSttLbl2")).getText()));
	}

	@Test
	void multiFrameStudyOpenedAgainFromTheCacheLoadsEveryFrame() throws Exception {
		File study = writeStudy(dir.resolve("frames"), "1.2.826.0.1.26.2", 4);
		LayoutViewModel old = onFx(() -> {
			ly.onOpenDirectory(study);
			return vm();
		});
		waitStudy(old);
		// The four frames of the single file are counted as four images.
		assertEquals(4, onFx(() -> vm().getSmo().getSis().cnt()));
		StudyModel smo = new StudyModel();
		smo.setStdinstuid("1.2.826.0.1.26.2");
		smo.setPid("P26");
		smo.setModality("CT");
		smo.getLocalPaths().add(new File(study, "1.dcm").toString());
		// A path whose file no longer exists; the assertions below expect the count to stay 4.
		smo.getLocalPaths().add(new File(study, "gone.dcm").toString());	// a cached file since deleted
		openCached(smo);
		assertEquals(4, onFx(() -> vm().getSmo().getSis().cnt()));
		assertEquals("Loading Complete !!! (4)", onFx(() -> ((javafx.scene.control.Label) ly.getScene().lookup("#fxSttLbl2")).getText()));
	}

	static void openCached(StudyModel smo) throws Exception {
		LayoutViewModel old = onFx(() -> {
			LayoutViewModel vm = vm();
			// The scene change runs on the FX thread and returns the previous view model, so
			// waitStudy can tell when the new one replaces it.
			ly.getLyContCtr().changeScene(smo, "MVIEW");
			return vm;
		});
		// Loading runs on its own thread, off the FX thread, and waitStudy polls until the images
		// are shown.
		new Thread(() -> ly.getLyContCtr().loadLocalDicoms(smo, "MVIEW")).start();
		waitStudy(old);
	}
}
