/*
 * Drives the viewer's layout scene end to end through one main window that start() builds once, so
 * every test works on whatever scene state the test before it left, in the sequence set by @Order.
 * Inputs are DICOM files that the dcm4che helpers write into a class-wide temporary folder, then
 * open through the controller's Open Directory and Open File paths. The tests press toolbar
 * buttons and fire synthetic mouse, wheel, key and context-menu events at the selected tab's pane
 * or the scene root. They then read back view-model, viewport and control state through onFx,
 * polling with await where the scene updates later.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.popup;
import static elbelor.FxTests.await;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Viewport;
import elbelor.fx.MyFxDynamicToolBar;
import elbelor.fx.MyFxSceneController;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.dcm.DcmFileConverter;
import elbelor.mview.vm.HistoryCell;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.mview.vm.TileLayout;
import elbelor.mview.vm.ViewportDcm;

/**
 * Jobs of the layout scene, driven through the ScnLayoutController that the
 * main window loads, on DICOM files written here.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ScnLayoutJobsTest {

	/**
	 * Static, so JUnit makes one folder for the whole class; each test writes under its own
	 * subfolder name ("open", "layouts", "stack", ...), and reusing a name would mix studies.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Set once in start() and read by every test and helper; nothing resets them between tests.
	 */
	static Stage stg;
	static MainStgInst msi;
	static ScnLayoutController ly;

	@BeforeAll
	static void start() throws Exception {
		// The toolkit is started before the first onFx call below.
		startFx();
		msi = onFx(() -> {
			GlobalVariables gv = GlobalVariables.getInstance();
			// The popup controllers are stored on the shared GlobalVariables instance before the
			// main window is created in the same block.
			gv.setPopMemoCtr((PopMemoController) popup("PopMemo"));
			gv.setPopDcmAttrCtr((PopDcmAttrController) popup("PopDcmAttr"));
			stg = new Stage();
			// A fixed 1280x800 stage gives the tiles real sizes for tile() and keeps the 600,400
			// pointer of the magnifier test inside the window.
			stg.setWidth(1280);
			stg.setHeight(800);
			MainStgInst m = new MainStgInst();
			m.create(stg);
			// Switches to the layout scene, the one whose bar heights the second test checks.
			m.changeScn(MainStgInst.MVSCN.LY);
			return m;
		});
		// Read after onFx has returned the built instance, outside the FX block.
		ly = msi.getScnLayoutController();
	}

	@AfterAll
	static void end() throws Exception {
		onFx(() -> {
			// The stage is removed from the GlobalVariables map before it is closed.
			GlobalVariables.getInstance().delMainStgInstMap(stg);
			stg.close();
			return null;
		});
	}

	// ------------------------------------------------------------------ helpers
	static void fx(Runnable r) throws Exception {
		// Adapts a Runnable to onFx's value-returning form by returning null, for steps that only
		// act.
		onFx(() -> {
			r.run();
			return null;
		});
	}

	/** A 32x32 8-bit image; its pixels tell series and instance apart. */
	static File dcm(Path dir, String pid, String std, String date, String mod, int srn, int iin) throws Exception {
		// Each pixel is srn*60 + iin*20 + column: for series 2, image 3 a row runs 180..211, so
		// different series and instances give different images.
		Attributes a = attrs(pid, std, date, mod, srn, iin, 32, 32);
		byte[] px = new byte[32 * 32];
		// The byte cast keeps the low eight bits, so 180 is stored as -76 and still reads back as
		// 180 unsigned.
		for (int i = 0; i < px.length; i++) px[i] = (byte) (srn * 60 + iin * 20 + i % 32);
		a.setBytes(Tag.PixelData, VR.OB, px);
		return write(dir, a, UID.ExplicitVRLittleEndian);
	}

	/**
	 * UIDs are built from the study UID: series "std.srn", instance "std.srn.iin", so study
	 * "2.25.2001", series 2, image 3 gives instance "2.25.2001.2.3". Only the header of an 8-bit,
	 * one-sample MONOCHROME2 image is set; the caller adds PixelData.
	 */
	static Attributes attrs(String pid, String std, String date, String mod, int srn, int iin, int rows, int cols) {
		Attributes a = new Attributes();
		String srs = std + "." + srn;
		a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, srs + "." + iin);
		a.setString(Tag.StudyInstanceUID, VR.UI, std);
		a.setString(Tag.SeriesInstanceUID, VR.UI, srs);
		a.setString(Tag.PatientID, VR.LO, pid);
		a.setString(Tag.PatientName, VR.PN, "DOE^JANE");
		a.setString(Tag.StudyDate, VR.DA, date);
		a.setString(Tag.StudyTime, VR.TM, "101500");
		a.setString(Tag.Modality, VR.CS, mod);
		a.setString(Tag.StudyDescription, VR.LO, "CHEST");
		// Series and instance numbers are written as decimal strings through string concatenation.
		a.setString(Tag.SeriesNumber, VR.IS, "" + srn);
		a.setString(Tag.InstanceNumber, VR.IS, "" + iin);
		a.setInt(Tag.Rows, VR.US, rows);
		a.setInt(Tag.Columns, VR.US, cols);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		return a;
	}

	/**
	 * Creates any missing parent folders, so nested paths such as DICOM/P3 work on first use.
	 */
	static File write(Path dir, Attributes a, String ts) throws Exception {
		Files.createDirectories(dir);
		// The file takes its name from the SOP instance UID, so writing the same study, series and
		// instance again replaces the earlier file.
		File f = dir.resolve(a.getString(Tag.SOPInstanceUID) + ".dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			// Writes a file meta header for the given transfer syntax, then the dataset.
			out.writeDataset(a.createFileMetaInformation(ts), a);
		}
		return f;
	}

	/** series 1..srs of n images each in dir */
	static Path study(String name, String std, String mod, int srs, int n) throws Exception {
		// Writes srs*n files for patient P9 dated 20240105; study(..., 2, 3) gives six files in
		// two series.
		Path dir = tmp.resolve(name);
		for (int s = 1; s <= srs; s++)
			for (int i = 1; i <= n; i++) dcm(dir, "P9", std, "20240105", mod, s, i);
		return dir;
	}

	/** opens dir through the Open Dir. path and waits for vps viewports */
	static LayoutViewModel openDir(Path dir, int vps) throws Exception {
		// Opens the folder on the FX thread, then polls until the view shows it.
		fx(() -> ly.onOpenDirectory(dir.toFile()));
		// Done when the worklist name ends with the folder name, the viewport count equals vps and
		// the last viewport has images; vps must be at least 1, since index vps-1 is read.
		await(() -> vm() != null && vm().getWkl().endsWith(dir.getFileName().toString()) && vm().getListVp().size() == vps
				&& !vm().getListVp().get(vps - 1).getImgs().isEmpty());
		// Extra settling time after the condition holds.
		Thread.sleep(300);
		return onFx(() -> vm());
	}

	static LayoutViewModel vm() { return ly.getCurViewModel(); }

	/**
	 * The pane of the selected study tab, which the mouse, wheel and lookup helpers act on.
	 */
	static AnchorPane apn(VwLayoutContController c) {
		return (AnchorPane) c.fxTabPn.getSelectionModel().getSelectedItem().getContent();
	}

	static Node tool(String bar, String id) throws Exception {
		// Reads the controller's private toolbar field (tbar1 or tbar2) by reflection and asks it
		// for the node with that id, such as "Quad".
		return ((MyFxDynamicToolBar) field(ly, bar)).getNode(id);
	}

	static void fire(String bar, String id) throws Exception {
		fx(() -> {
			try {
				((ButtonBase) tool(bar, id)).fire();
			} catch (Exception e) {
				// Runnable cannot throw checked exceptions, so failures from tool() are rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		});
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Walks from the object's class up through its superclasses, so a field declared in a
		// subclass is found before a same-named one above it.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				// The cast is unchecked; a wrong target type fails as ClassCastException where the
				// caller assigns the result.
				return (T) f.get(o);
			} catch (NoSuchFieldException next) {
			}
		}
		// Reached only when no class in the chain declares the name.
		throw new NoSuchFieldException(name);
	}

	/** centre of tile n of the current view, in the tab pane's coordinates */
	static Point2D tile(int n) { return tile(vm(), n); }

	/**
	 * Centre of tile n's rectangle from the view model's tile layout: a tile at x=0 with w=640
	 * gives x 320.
	 */
	static Point2D tile(LayoutViewModel vm, int n) {
		Rc rc = vm.getTileLayout().getRcs().get(n);
		return new Point2D(rc.x + rc.w / 2, rc.y + rc.h / 2);
	}

	static void mouse(AnchorPane p, javafx.event.EventType<MouseEvent> t, MouseButton b, Point2D at, int clicks, boolean ctrl) {
		// The point is passed in scene coordinates; JavaFX works out the target-local x and y from
		// them as the event reaches p.
		Point2D s = p.localToScene(at);
		// The primary- and secondary-down flags follow the button, screen coordinates are 0 and
		// stillSincePress is true.
		Event.fireEvent(p, new MouseEvent(t, s.getX(), s.getY(), 0, 0, b, clicks, false, ctrl, false, false,
				b == MouseButton.PRIMARY, false, b == MouseButton.SECONDARY, false, false, true, null));
	}

	static void click(AnchorPane p, Point2D at, int clicks) {
		// Press, release and clicked all carry the same click count, so clicks=2 is a double
		// click.
		mouse(p, MouseEvent.MOUSE_PRESSED, MouseButton.PRIMARY, at, clicks, false);
		mouse(p, MouseEvent.MOUSE_RELEASED, MouseButton.PRIMARY, at, clicks, false);
		mouse(p, MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, at, clicks, false);
	}

	static void drag(AnchorPane p, MouseButton b, Point2D from, Point2D to) {
		// Press at the start, drags through the midpoint to the end with click count 0, then
		// release at the end.
		mouse(p, MouseEvent.MOUSE_PRESSED, b, from, 1, false);
		mouse(p, MouseEvent.MOUSE_DRAGGED, b, from.midpoint(to), 0, false);
		mouse(p, MouseEvent.MOUSE_DRAGGED, b, to, 0, false);
		mouse(p, MouseEvent.MOUSE_RELEASED, b, to, 1, false);
	}

	/** one wheel step down (deltaY < 0) or up at a point */
	static void wheel(AnchorPane p, Point2D at, double dy, boolean ctrl) {
		Point2D s = p.localToScene(at);
		// dy is both deltaY and totalDeltaY; no text units; ctrl sets the control-down flag used
		// for zooming.
		Event.fireEvent(p, new ScrollEvent(ScrollEvent.SCROLL, s.getX(), s.getY(), 0, 0, false, ctrl, false, false, false, false,
				0, dy, 0, dy, ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null));
	}

	static void key(KeyCode k, boolean ctrl) {
		// Press then release at the scene controller's root, with empty character and text.
		Event.fireEvent(ly.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", k, false, ctrl, false, false));
		Event.fireEvent(ly.getRoot(), new KeyEvent(KeyEvent.KEY_RELEASED, "", "", k, false, ctrl, false, false));
	}

	/** the context menu of a cell, opened by a right click at a point */
	static ContextMenu contextMenu(AnchorPane p, Point2D at) {
		// A right press and release go first, then the context-menu request at the same point.
		mouse(p, MouseEvent.MOUSE_PRESSED, MouseButton.SECONDARY, at, 1, false);
		mouse(p, MouseEvent.MOUSE_RELEASED, MouseButton.SECONDARY, at, 1, false);
		Point2D sn = p.localToScene(at), sc = p.localToScreen(at);
		// The request carries both scene and screen coordinates of the point.
		Event.fireEvent(p, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED, sn.getX(), sn.getY(), sc.getX(), sc.getY(), false, null));
		// The last showing ContextMenu in the window list is taken; with none showing, orElseThrow
		// fails the test.
		return (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).reduce((a, b) -> b).orElseThrow();
	}

	static MenuItem item(List<MenuItem> items, String text) {
		for (MenuItem mi : items) {
			// Matches by text prefix, depth first into submenus; the first match in menu order
			// wins, null if none.
			if (mi.getText() != null && mi.getText().startsWith(text)) return mi;
			if (mi instanceof Menu m) {
				MenuItem in = item(m.getItems(), text);
				if (in != null) return in;
			}
		}
		return null;
	}

	static long count(Node n, Predicate<Node> p) {
		// Counts the node itself and then every descendant reached through Parent children.
		long c = p.test(n) ? 1 : 0;
		if (n instanceof Parent pr)
			for (Node ch : pr.getChildrenUnmodifiable()) c += count(ch, p);
		return c;
	}

	static void sync(boolean b) throws Exception {
		// The button is read before entering the FX thread; it is clicked only when the state
		// differs, so asking for the current state changes nothing.
		Node btn = field(ly, "syncBtn");
		fx(() -> {
			if (ly.isCompareSync() != b)
				Event.fireEvent(btn, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
						false, false, true, false, false, false, false, true, null));
		});
	}


	/**
	 * A DICOMDIR of patient P9 holding the current study base.99 of 2024 and priors base.1.. of
	 * earlier years, n images each; opened by Open File, the current study chosen in the dialog.
	 */
	static void openDicomdir(String base, int priors, int n) throws Exception {
		// The current study always has 3 images whatever n is; prior k is dated 2024-k, so k=1
		// gives "20230105" and k=20 gives "20040105".
		Path root = tmp.resolve(base);
		for (int i = 1; i <= 3; i++) dcm(root.resolve("DICOM").resolve("C"), "P9", base + ".99", "20240105", "CT", 1, i);
		for (int k = 1; k <= priors; k++)
			for (int i = 1; i <= n; i++) dcm(root.resolve("DICOM").resolve("P" + k), "P9", base + "." + k, (2024 - k) + "0105", "CT", 1, i);
		// Builds the DICOMDIR at the root from everything under DICOM.
		Util.makeDcmDir(List.of(root.resolve("DICOM").toString()), root.resolve("DICOMDIR").toString());
		// Posted without waiting, so this thread can go on to poll for the series dialog and press
		// its OK button.
		Platform.runLater(() -> ly.onOpenFile(List.of(root.resolve("DICOMDIR").toFile())));
		await(() -> dialog() != null);
		fx(() -> ((ButtonBase) dialog().lookupButton(javafx.scene.control.ButtonType.OK)).fire());
		// Done once the current study base.99 is shown as one viewport of its 3 images.
		await(() -> vm() != null && vm().getSmo().getStdinstuid().equals(base + ".99") && vm().getListVp().size() == 1
				&& vm().getListVp().get(0).getImgCnt() == 3);
	}

	static javafx.scene.control.DialogPane dialog() {
		// Finds the showing dialog with the header "DICOM Series to open", or null.
		for (Window w : Window.getWindows())
			if (w.isShowing() && w.getScene() != null && w.getScene().getRoot() instanceof javafx.scene.control.DialogPane d
					&& "DICOM Series to open".equals(d.getHeaderText())) return d;
		return null;
	}

	/** the shown message boxes whose text holds s */
	static long messages(String s) {
		// Counts showing dialog windows whose content text contains s; 0 when none.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
				&& w.getScene().getRoot() instanceof javafx.scene.control.DialogPane d && d.getContentText() != null
				&& d.getContentText().contains(s)).count();
	}

	static void closeMessages() throws Exception {
		// Works on a copy of the window list, since closing windows changes it while iterating.
		fx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w.getScene() != null
				&& w.getScene().getRoot() instanceof javafx.scene.control.DialogPane).forEach(w -> ((Stage) w).close()));
	}

	// ------------------------------------------------------------------ jobs
	@Test
	@Order(1)
	void comparePressedBeforeAnyStudyIsOpen() throws Exception {
		// run first, so the left side is still empty
		fire("tbar2", "Compare");
		// Compare with an empty left side still enters the two-sided mode, and a second press
		// leaves it.
		assertTrue(onFx(() -> ly.isCompareOrSplitMode()));
		fire("tbar2", "Compare");
		assertFalse(onFx(() -> ly.isCompareOrSplitMode()));
	}

	@Test
	@Order(2)
	void firstShownLayoutSceneKeepsItsBarsUncovered() throws Exception {
		// Waits until both bars have height and the main pane's top anchor equals their summed
		// height.
		await(() -> ly.fxMenuBar.getHeight() + ly.fxTopApn.getHeight() > 0
				&& AnchorPane.getTopAnchor(ly.fxMainApn) == ly.fxMenuBar.getHeight() + ly.fxTopApn.getHeight());
	}

	@Test
	@Order(3)
	void opensDirectoryFilesAndDicomdir() throws Exception {
		// a folder of two series gives one study tab with a stack per series
		Path dir = study("open", "2.25.2001", "CT", 2, 3);
		// Two series of three images give two viewports, the first with its 3 images.
		LayoutViewModel vm = openDir(dir, 2);
		assertEquals(3, vm.getListVp().get(0).getImgCnt());
		assertEquals(1, onFx(() -> ly.getLyContCtr().fxTabPn.getTabs().size()));

		// chosen files of one series
		List<File> files = new ArrayList<>();
		// Instance UIDs of series 2 start with "2.25.2001.2.", so only that series' three files
		// are chosen.
		for (File f : dir.toFile().listFiles()) if (f.getName().startsWith("2.25.2001.2.")) files.add(f);
		fx(() -> ly.onOpenFile(files));
		// Chosen files give a worklist name starting with "FILE;" and one stacked viewport.
		await(() -> vm().getWkl().startsWith("FILE;") && vm().getListVp().size() == 1 && vm().getListVp().get(0).getImgCnt() == 3);

		// a DICOMDIR with one study
		Util.makeDcmDir(List.of(dir.toString()), tmp.resolve("openDICOMDIR").toString());
		fx(() -> ly.onOpenFile(List.of(tmp.resolve("openDICOMDIR").toFile())));
		await(() -> vm().getWkl().equals("DICOMDIR") && vm().getListVp().size() == 2);
		assertEquals("P9", onFx(() -> vm().getSmo().getPid()));
	}

	@Test
	@Order(4)
	void layoutsFullTogglePaging() throws Exception {
		// six single images (CR is not stacked) over the Quad layout make two pages
		LayoutViewModel vm = openDir(study("layouts", "2.25.2101", "CR", 1, 6), 6);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		// Quad shows 4 cells, so 6 viewports need 2 pages.
		fire("tbar2", "Quad");
		assertEquals(TileLayout.LYTYPE.TILE_QUAD, onFx(() -> vm.getLayoutType()));
		assertEquals(4, onFx(() -> vm.getLcs().size()));
		assertEquals(2, onFx(() -> vm.getTilePaging().getPageCnt()));
		fx(() -> key(KeyCode.PAGE_DOWN, false));
		// Page numbers in these asserts count from 1, item numbers from 0: END lands on item 5 of
		// six.
		assertEquals(2, onFx(() -> vm.getTilePaging().getPageCur()));
		fx(() -> key(KeyCode.HOME, false));
		assertEquals(0, onFx(() -> vm.getTilePaging().getItemCur()));
		fx(() -> key(KeyCode.RIGHT, false));
		assertEquals(1, onFx(() -> vm.getTilePaging().getItemCur()));
		fx(() -> key(KeyCode.END, false));
		assertEquals(5, onFx(() -> vm.getTilePaging().getItemCur()));
		fx(() -> key(KeyCode.PAGE_UP, false));
		assertEquals(1, onFx(() -> vm.getTilePaging().getPageCur()));
		// the wheel over a single image pages, a click selects a tile
		fx(() -> wheel(p, tile(0), -40, false));
		// On page 1 of two, one wheel step down over a single image moves to page 2.
		assertEquals(2, onFx(() -> vm.getTilePaging().getPageCur()));
		fx(() -> click(p, tile(1), 1));
		// Page 2 holds items 4 and 5, so its tile 1 is item 5.
		assertEquals(5, onFx(() -> vm.getTilePaging().getItemCur()));
		// a double click shows the tile alone, a second one goes back
		fx(() -> click(p, tile(1), 2));
		assertEquals(TileLayout.LYTYPE.TILE_FULL, onFx(() -> vm.getLayoutType()));
		fx(() -> click(p, tile(0), 2));
		assertEquals(TileLayout.LYTYPE.TILE_QUAD, onFx(() -> vm.getLayoutType()));
		fire("tbar2", "Pair");
		assertEquals(2, onFx(() -> vm.getLcs().size()));
		fire("tbar2", "Pair(V)");
		assertEquals(TileLayout.LYTYPE.TILE_PAIR_V, onFx(() -> vm.getLayoutType()));
		fire("tbar2", "Full");
		assertEquals(1, onFx(() -> vm.getLcs().size()));
		// the tile editor's 5x5 cell
		fire("tbar2", "Tile");
		// The tile editor's private controller and its 5x5 label are reached by reflection.
		PopLayoutEditorController ed = field(ly, "popLayoutEditorCtr");
		Node lb55 = field(ed, "lb55");
		fx(() -> Event.fireEvent(lb55, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, false, false, true, null)));
		// Clicking the 5x5 cell gives 25 cells and closes the editor.
		assertEquals(25, onFx(() -> vm.getLcs().size()));
		assertFalse(onFx(() -> ed.getStage().isShowing()));
	}

	@Test
	@Order(6)
	void stackScrollCineBind() throws Exception {
		LayoutViewModel vm = openDir(study("stack", "2.25.2201", "CT", 2, 3), 2);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Pair");
		Viewport vp = onFx(() -> vm.getListVp().get(0));
		// One wheel step down over a stack moves image 0 to 1; DOWN and UP keys then step by one.
		fx(() -> wheel(p, tile(0), -40, false));
		assertEquals(1, onFx(() -> vp.getImn()));
		fx(() -> key(KeyCode.DOWN, false));
		assertEquals(2, onFx(() -> vp.getImn()));
		fx(() -> key(KeyCode.UP, false));
		assertEquals(1, onFx(() -> vp.getImn()));
		// the caption slider
		elbelor.vm.LayoutCellCaption cap = field(vm.getLc(0), "caption");
		fx(() -> {
			// The slider is marked as changing before the value is set, and the image follows to
			// 0.
			cap.getStackSlider().setValueChanging(true);
			cap.getStackSlider().setValue(0);
		});
		assertEquals(0, onFx(() -> vp.getImn()));
		// cine play steps through the stack until paused
		fx(() -> cap.getPlayPauseBtn().fire());
		// With three images, play reaches the last, index 2.
		await(() -> vp.getImn() == 2);
		fx(() -> cap.getPlayPauseBtn().fire());
		int at = onFx(() -> vp.getImn());
		// After pause the index must stay the same for 600 ms.
		Thread.sleep(600);
		assertEquals(at, onFx(() -> vp.getImn()));
		// unbind gives a viewport per image, bind stacks them again
		fire("tbar2", "Bind");
		// Two series of 3 images unbound give 6 single-image viewports.
		await(() -> vm.getListVp().size() == 6);
		fire("tbar2", "Bind");
		await(() -> vm.getListVp().size() == 2 && vm.getListVp().get(1).getImgCnt() == 3);
	}

	@Test
	@Order(5)
	void cinePlayClickedTwiceStops() throws Exception {
		LayoutViewModel vm = openDir(study("cine", "2.25.2202", "CT", 1, 13), 1);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Full");
		Viewport vp = onFx(() -> vm.getListVp().get(0));
		// two clicks on the caption's play button, the pointer kept where it was: play, then stop
		elbelor.vm.LayoutCellCaption cap = field(vm.getLc(0), "caption");
		// The caption must be laid out in the Full tile before its button bounds are read.
		await(() -> cap.getWidth() > p.getWidth() / 2);	// laid out in the Full tile
		// The button's bounds are mapped from the caption into its parent, and their centre is
		// used as a point on p.
		javafx.geometry.Bounds b = onFx(() -> cap.localToParent(cap.getPlayPauseBtn().getBoundsInParent()));
		Point2D at = new Point2D(b.getCenterX(), b.getCenterY());
		fx(() -> click(p, at, 1));
		// A 13-image stack gives time to see play run before the second click.
		await(() -> vp.getImn() >= 10);
		fx(() -> click(p, at, 1));
		int n = onFx(() -> vp.getImn());
		Thread.sleep(500);
		assertEquals(n, onFx(() -> vp.getImn()));
	}

	@Test
	@Order(7)
	void zoomFitPanWindowLevelRotate() throws Exception {
		LayoutViewModel vm = openDir(study("zoom", "2.25.2301", "CT", 1, 1), 1);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Full");
		Viewport vp = onFx(() -> vm.getVpCur());
		double fit = onFx(() -> vp.getZoomRate());
		Point2D c = onFx(() -> tile(0));
		// Ctrl+wheel zooms in by one step, zoom fit brings the fitted rate back
		fx(() -> wheel(p, c, 40, true));
		// One Ctrl+wheel step up adds 0.05 to the zoom rate, checked to 1e-9.
		assertEquals(fit + 0.05, onFx(() -> vp.getZoomRate()), 1e-9);
		MyFxDynamicToolBar tb1 = field(ly, "tbar1");
		// Zoom Fit is fired twice; the rate must then equal the fitted rate read at the start.
		fx(() -> tb1.getMenu("Zoom Fit").fire());
		fx(() -> tb1.getMenu("Zoom Fit").fire());
		assertEquals(fit, onFx(() -> vp.getZoomRate()), 1e-9);
		// zoom mode: dragging up 100 px adds 0.5
		fire("tbar1", "Zoom");
		fx(() -> drag(p, MouseButton.PRIMARY, c, c.add(0, -100)));
		// In zoom mode a 100 px drag upward adds 0.5.
		assertEquals(fit + 0.5, onFx(() -> vp.getZoomRate()), 1e-9);
		// pan mode: the image follows the pointer
		fire("tbar1", "Pan");
		double px = onFx(() -> vp.getPanX());
		fx(() -> drag(p, MouseButton.PRIMARY, c, c.add(-30, 0)));
		// In pan mode a 30 px drag to the left raises panX by 30.
		assertEquals(px + 30, onFx(() -> vp.getPanX()), 1e-9);
		// the right button sets window/level: 80 px up and right add 0.1 each, shown in the inspector
		fx(() -> drag(p, MouseButton.SECONDARY, c, c.add(80, -80)));
		// A right-button drag 80 px right and 80 px up gives 0.1 brightness and 0.1 contrast, and
		// the inspector shows the same brightness.
		assertEquals(0.1, onFx(() -> vp.getBrightness()), 1e-9);
		assertEquals(0.1, onFx(() -> vp.getContrast()), 1e-9);
		assertEquals(0.1, onFx(() -> ly.getLySideCtr().getInspAcdCtr().getImBrtContCtr().getBrightness()), 1e-9);
		fire("tbar1", "Select");
		fire("tbar2", "CW90");
		assertEquals(1, onFx(() -> vp.getRotate90Count()));
		fire("tbar2", "CCW90");
		assertEquals(0, onFx(() -> vp.getRotate90Count()));
	}

	@Test
	@Order(8)
	void magnifierRulerOverlay() throws Exception {
		LayoutViewModel vm = openDir(study("magnifier", "2.25.2401", "CT", 1, 1), 1);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Full");
		// the magnifier opens under the pointer and follows it
		fire("tbar1", "Magnifier");
		elbelor.mview.vm.Magnifier mag = field(ly, "magnifier");
		Node box = field(mag, "stkpn");
		assertTrue(onFx(() -> mag.isShown()));
		// The real pointer position from the JavaFX Robot, mapped into the layout scene's pane.
		Point2D at = onFx(() -> ly.getScnLyApn().screenToLocal(new javafx.scene.robot.Robot().getMousePosition()));
		assertEquals(at.getX(), onFx(() -> box.getLayoutX() + mag.getWidth() / 2), 1);
		// Moves the pointer to scene point 600,400 on that pane.
		fx(() -> Event.fireEvent(ly.getScnLyApn(), new MouseEvent(MouseEvent.MOUSE_MOVED, 600, 400, 0, 0, MouseButton.NONE, 0, false,
				false, false, false, false, false, false, false, false, true, null)));
		// The magnifier box's left edge lands 250 px left of the pointer's x.
		assertEquals(600 - 250, onFx(() -> box.getLayoutX()), 1);
		fire("tbar1", "Magnifier");
		assertFalse(onFx(() -> mag.isShown()));
		// the ruler from the cell's menu
		Predicate<Node> line = n -> n instanceof javafx.scene.shape.Line;
		long lines = onFx(() -> count(p, line));
		// Showing the ruler adds Line nodes to the pane; the item is fired again afterwards with
		// nothing asserted.
		fx(() -> item(contextMenu(p, tile(0)).getItems(), "Show Ruler").fire());
		assertTrue(onFx(() -> count(p, line)) > lines);
		fx(() -> item(contextMenu(p, tile(0)).getItems(), "Show Ruler").fire());
		// the overlay text, switched off and on by the tab's overlay button
		Predicate<Node> name = n -> n instanceof Text t && t.getText().contains("DOE JANE");
		// The patient name shows in overlay Text nodes with the caret of the name field replaced
		// by a space.
		assertTrue(onFx(() -> count(p, name)) > 0);
		// The overlay toggle is found by its node id in the tab pane.
		ButtonBase ovt = (ButtonBase) onFx(() -> p.lookup("#cont_tab_ovt_btn"));
		fx(() -> ovt.fire());
		assertEquals(0, onFx(() -> count(p, name)));
		fx(() -> ovt.fire());
		assertTrue(onFx(() -> count(p, name)) > 0);
	}

	@Test
	@Order(9)
	void swapCheckSelectAllMgSync() throws Exception {
		LayoutViewModel vm = openDir(study("swap", "2.25.2501", "CT", 2, 1), 2);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Pair");
		// swap the first tile with the second through the cell menu
		fx(() -> item(contextMenu(p, tile(0)).getItems(), "2-1").fire());
		assertEquals(2, onFx(() -> vm.getListVp().get(0).getSrn()));
		// check a cell, then Select All and back
		elbelor.vm.LayoutCellCaption cap = field(vm.getLc(0), "caption");
		fx(() -> cap.getCellCheck().fire());
		assertTrue(onFx(() -> ((ViewportDcm) vm.getListVp().get(0)).isChecked()));
		// Select All is found by node id; a second press clears every check.
		javafx.scene.control.CheckBox all = (javafx.scene.control.CheckBox) onFx(() -> p.lookup("#cont_tab_check_all"));
		fx(() -> all.fire());
		assertTrue(onFx(() -> vm.getListVp().stream().allMatch(v -> ((ViewportDcm) v).isChecked())));
		fx(() -> all.fire());
		assertTrue(onFx(() -> vm.getListVp().stream().noneMatch(v -> ((ViewportDcm) v).isChecked())));
		// a mammography pair is cell-synced: zooming one zooms both
		Path mg = tmp.resolve("mammo");
		for (int i = 1; i <= 2; i++) {
			Attributes a = attrs("P9", "2.25.2502", "20240105", "MG", 1, i, 32, 32);
			a.setString(Tag.ImageLaterality, VR.CS, i == 1 ? "R" : "L");
			a.setString(Tag.ViewPosition, VR.CS, "CC");
			byte[] px = new byte[32 * 32];
			// Image 1 is 150 in columns 17..31 and 0 elsewhere, image 2 the opposite.
			for (int k = 0; k < px.length; k++) px[k] = (byte) ((i == 1) == (k % 32 > 16) ? 150 : 0);
			a.setBytes(Tag.PixelData, VR.OB, px);
			write(mg, a, UID.ExplicitVRLittleEndian);
		}
		LayoutViewModel mvm = openDir(mg, 2);
		AnchorPane mp = onFx(() -> apn(ly.getLyContCtr()));
		assertEquals(2, onFx(() -> mvm.getLcs().size()));
		// A right and left CC MG pair opens as two cells with cell sync set on both.
		assertTrue(onFx(() -> mvm.getLc(0).isSyncCell() && mvm.getLc(1).isSyncCell()));
		double z = onFx(() -> mvm.getListVp().get(1).getZoomRate());
		// A zoom step on tile 0 reaches the second viewport too.
		fx(() -> wheel(mp, tile(0), 40, true));
		assertEquals(z + 0.05, onFx(() -> mvm.getListVp().get(1).getZoomRate()), 1e-9);
	}

	@Test
	@Order(10)
	void compareSplitAndSync() throws Exception {
		// One prior of 3 images besides the current study.
		openDicomdir("2.25.28", 1, 3);
		LayoutViewModel left = onFx(() -> vm());
		// Compare fills the right side with the prior study of the same kind, synced
		fire("tbar2", "Compare");
		await(() -> ly.getLyCompCtr().getCurViewModel() != null && ly.getLyCompCtr().getCurViewModel().getListVp().size() == 1
				&& ly.getLyCompCtr().getCurViewModel().getListVp().get(0).getImgCnt() == 3);
		LayoutViewModel right = onFx(() -> ly.getLyCompCtr().getCurViewModel());
		// The right side holds prior base.1, the only prior written.
		assertEquals("2.25.28.1", onFx(() -> right.getSmo().getStdinstuid()));
		assertTrue(onFx(() -> ly.isCompareOrSplitMode() && ly.isCompareSync()));
		fire("tbar2", "Full");
		AnchorPane lp = onFx(() -> apn(ly.getLyContCtr()));
		Point2D c = onFx(() -> tile(left, 0));
		Viewport r = onFx(() -> right.getListVp().get(0));
		// scroll, zoom and pan on the left move the right side along
		fx(() -> wheel(lp, c, -40, false));
		assertEquals(1, onFx(() -> r.getImn()));
		double z = onFx(() -> r.getZoomRate());
		fx(() -> wheel(lp, c, 40, true));
		assertEquals(z + 0.05, onFx(() -> r.getZoomRate()), 1e-9);
		fire("tbar1", "Pan");
		double px = onFx(() -> r.getPanX());
		fx(() -> drag(lp, MouseButton.PRIMARY, c, c.add(-30, 0)));
		assertEquals(px + 30, onFx(() -> r.getPanX()), 1e-9);
		fire("tbar1", "Select");
		// unsynced, the right side stays
		sync(false);
		// With sync off, another left wheel step leaves the right side at image 1.
		fx(() -> wheel(lp, c, -40, false));
		assertEquals(1, onFx(() -> r.getImn()));
		// Split keeps both sides independent; pressed again it leaves the two-sided view
		fire("tbar2", "Split");
		assertTrue(onFx(() -> ly.isCompareOrSplitMode() && !ly.isCompareSync()));
		fire("tbar2", "Split");
		assertFalse(onFx(() -> ly.isCompareOrSplitMode()));
		assertTrue(onFx(() -> ly.getLyCompCtr().isEmpty()));
	}

	@Test
	@Order(11)
	void historyPanel() throws Exception {
		// 20 priors of 1 image each plus the current study.
		openDicomdir("2.25.29", 20, 1);
		elbelor.mview.vm.HistoryViewModel hv = ly.getLySideCtr().getHistoryViewModel();
		// One history cell per study: 20 priors plus the current one.
		assertEquals(21, onFx(() -> hv.getCurHcs().size()));
		// TAB pages the list down
		javafx.scene.control.ScrollPane sp = field(ly.getLySideCtr(), "fxHisScrollPn");
		// TAB must raise the scroll pane's vertical value.
		double v = onFx(() -> sp.getVvalue());
		fx(() -> key(KeyCode.TAB, false));
		assertTrue(onFx(() -> sp.getVvalue()) > v);
		// a click on a prior opens it
		HistoryCell hc = onFx(() -> hv.getCurHcs().stream().filter(h -> h.getSmo().getStdinstuid().equals("2.25.29.3")).findFirst().orElseThrow());
		fx(() -> Event.fireEvent(hc.getApn(), new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, false, false, true, null)));
		await(() -> vm().getSmo().getStdinstuid().equals("2.25.29.3") && vm().getListVp().size() == 1);
		// Opening a prior keeps the same 21 history cells.
		assertEquals(21, onFx(() -> hv.getCurHcs().size()));
	}

	@Test
	@Order(12)
	void clipboardAndCapture() throws Exception {
		openDir(study("clipboard", "2.25.3001", "CT", 1, 1), 1);
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		fire("tbar2", "Full");
		// Dialogs left open are closed first, so the message count below starts clean.
		closeMessages();
		// Ctrl+C copies the current cell once
		fx(() -> Clipboard.getSystemClipboard().clear());
		// Ctrl+C on the root copies the current cell.
		fx(() -> key(KeyCode.C, true));
		assertTrue(onFx(() -> Clipboard.getSystemClipboard().hasImage()));
		Rc rc = onFx(() -> vm().getLcCur().getDrc());
		// The copied image is as wide as the current cell's rectangle, within 1 px.
		assertEquals((int) rc.w, onFx(() -> (int) Clipboard.getSystemClipboard().getImage().getWidth()), 1);
		// Exactly one shown message contains "Clipboard".
		assertEquals(1, onFx(() -> messages("Clipboard")));
		closeMessages();
		// the toolbar button and the cell menu capture the same way
		fx(() -> Clipboard.getSystemClipboard().clear());
		fire("tbar1", "Clipboard");
		assertTrue(onFx(() -> Clipboard.getSystemClipboard().hasImage()));
		fx(() -> Clipboard.getSystemClipboard().clear());
		fx(() -> item(contextMenu(p, tile(0)).getItems(), "Capture to Clipboard").fire());
		assertTrue(onFx(() -> Clipboard.getSystemClipboard().hasImage()));
		closeMessages();
	}

	@Test
	@Order(13)
	void videoToSystemPlayer() throws Exception {
		// five frames encoded by ffmpeg to MPEG-2, the stream wrapped as encapsulated pixel data
		Path mpg = tmp.resolve("video.mpg");
		// The exit code of ffmpeg must be 0, so the test needs it runnable; its testsrc source
		// makes five 64x64 frames at 25 per second.
		assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x64:rate=25", "-frames:v", "5",
				"-c:v", "mpeg2video", "-f", "mpeg", mpg.toString()).inheritIO().start().waitFor());
		Attributes a = attrs("P9", "2.25.3101", "20240105", "XC", 1, 1, 64, 64);
		// The SOP class is set to the literal UID given here, in place of the one attrs sets.
		a.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.77.1.4.1");
		Fragments fr = new Fragments(VR.OB, 2);
		// The first fragment is the empty Basic Offset Table that encapsulated pixel data begins
		// with; the whole stream follows as one fragment.
		fr.add(new byte[0]);
		fr.add(Files.readAllBytes(mpg));
		a.setValue(Tag.PixelData, VR.OB, fr);
		// Written with the literal transfer syntax UID given here, not the explicit little endian
		// used elsewhere.
		write(tmp.resolve("video"), a, "1.2.840.10008.1.2.4.100");
		// it opens as a stack of its frames
		LayoutViewModel vm = openDir(tmp.resolve("video"), 1);
		// The decoded frames as AWT images, one per image in the stack.
		List<java.awt.image.BufferedImage> bis = onFx(() -> vm.getListVp().get(0).getImgs().stream().map(i -> i.getBi()).toList());
		assertEquals(5, bis.size());
		// First and last frames must differ in their pixels.
		assertFalse(java.util.Arrays.equals(bis.get(0).getRGB(0, 0, 64, 64, null, 0, 64), bis.get(4).getRGB(0, 0, 64, 64, null, 0, 64)));
		AnchorPane p = onFx(() -> apn(ly.getLyContCtr()));
		String video = onFx(() -> vm.getListVp().get(0).getCurrentSi().getExternalPath());
		// The file behind the external path must be as large as the encoded stream.
		assertEquals(Files.size(mpg), Files.size(Path.of(video)));
		MenuItem open = onFx(() -> item(contextMenu(p, tile(0)).getItems(), "Open with external viewer"));
		assertNotNull(open);
		// the menu hands the stream to the desktop's player (mpv), apart from the FX thread
		fx(() -> open.fire());
		// Waits until no thread named ExternalViewer is alive.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("ExternalViewer")));
		// No shown message may name the video path.
		assertEquals(0, onFx(() -> messages(video)));
		closeMessages();
	}

	@Test
	@Order(14)
	void imageProcessPanels() throws Exception {
		Path dir = tmp.resolve("imgproc");
		Attributes a = attrs("P9", "2.25.3201", "20240105", "CT", 1, 1, 32, 32);
		byte[] px = new byte[32 * 32];
		// Pixel i is i*37 mod 251: i=1 gives 37, i=7 gives 8, so values run 0..250.
		for (int i = 0; i < px.length; i++) px[i] = (byte) (i * 37 % 251);
		a.setBytes(Tag.PixelData, VR.OB, px);
		write(dir, a, UID.ExplicitVRLittleEndian);
		LayoutViewModel vm = openDir(dir, 1);
		Viewport vp = onFx(() -> vm.getVpCur());
		PnInspectAcdController insp = ly.getLySideCtr().getInspAcdCtr();
		// brightness and contrast sliders
		javafx.scene.control.Slider brt = field(insp.getImBrtContCtr(), "fxBrtSldr"), cont = field(insp.getImBrtContCtr(), "fxContSldr");
		// Setting the inspector sliders directly must set brightness 0.3 and contrast -0.2 on the
		// viewport.
		fx(() -> brt.setValue(0.3));
		fx(() -> cont.setValue(-0.2));
		assertEquals(0.3, onFx(() -> vp.getBrightness()), 1e-9);
		assertEquals(-0.2, onFx(() -> vp.getContrast()), 1e-9);
		// every effect changes the pixels and Restore puts them back
		javafx.scene.layout.Pane tiles = field(insp.getImEffectBasicCtr(), "fxTilePn");
		// The effect panel's children are taken as buttons; the first is Restore.
		List<ButtonBase> btns = onFx(() -> tiles.getChildren().stream().map(n -> (ButtonBase) n).toList());
		ButtonBase restore = btns.get(0);
		int[] org = onFx(() -> vp.getImgCur().getBi().getRGB(0, 0, 32, 32, null, 0, 32));
		// Restore plus eight effects.
		assertEquals(9, btns.size());
		// Each effect must change the pixels and Restore must return them exactly; the button text
		// names a failing effect.
		for (ButtonBase b : btns.subList(1, btns.size())) {
			fx(() -> b.fire());
			assertFalse(java.util.Arrays.equals(org, onFx(() -> vp.getImgCur().getBi().getRGB(0, 0, 32, 32, null, 0, 32))), b.getText());
			fx(() -> restore.fire());
			assertArrayEquals(org, onFx(() -> vp.getImgCur().getBi().getRGB(0, 0, 32, 32, null, 0, 32)), b.getText());
		}
		// the stack-animation speed slider sets the cine step
		javafx.scene.control.Slider speed = field(insp.getImStackAniCtr(), "fxSlider");
		fx(() -> speed.setValue(0.1));
		// A speed value of 0.1 gives a stack animation speed of 100.
		assertEquals(100, onFx(() -> vm.getLcCur().getStackAniSpeed()));
	}

	@Test
	@Order(15)
	void batchConvertWithUltrasoundCrop() throws Exception {
		// two ultrasound sections side by side in an 800x480 frame
		Path src = tmp.resolve("convert");
		// 480 rows by 800 columns.
		Attributes a = attrs("P9", "2.25.3301", "20240105", "US", 1, 1, 480, 800);
		byte[] px = new byte[480 * 800];
		// Rows 60..419 and columns 50..749 are filled, 60-based left of column 400 and 200-based
		// right of it, giving two blocks 350 wide and 360 high.
		for (int y = 60; y < 420; y++)
			for (int x = 50; x < 750; x++) px[y * 800 + x] = (byte) ((x < 400 ? 60 : 200) + y % 7 + x % 5);
		a.setBytes(Tag.PixelData, VR.OB, px);
		write(src.resolve("sub"), a, UID.ExplicitVRLittleEndian);
		// Only checks that the Convert Folder menu item has an action; the converter is then
		// called directly.
		MenuItem mi = onFx(() -> item(((javafx.scene.control.MenuBar) field(ly, "fxMenuBar")).getMenus().get(0).getItems(), "Convert Folder"));
		assertNotNull(mi.getOnAction());
		// what onRecursiveWork runs on the chosen folder
		File jpg = new File(src + "_Convert_Results" + File.separator + "DICOM2JPG"), crop = new File(src + "_Convert_Results" + File.separator + "Crop");
		// The JPEG keeps the subfolder and takes the instance UID as its name; the crop adds "_1"
		// and "_2".
		DcmFileConverter.convertDcm2JpgRecursive(src.toFile(), jpg);
		DcmFileConverter.autoCropUSArea(jpg, crop);
		assertTrue(new File(jpg, "sub" + File.separator + "2.25.3301.1.1.jpg").isFile());
		for (int n = 1; n <= 2; n++) {
			// Both crops must be 300x300.
			java.awt.image.BufferedImage bi = javax.imageio.ImageIO.read(new File(crop, "sub" + File.separator + "2.25.3301.1.1_" + n + ".jpg"));
			assertEquals(300, bi.getWidth());
			assertEquals(300, bi.getHeight());
		}
	}

	@Test
	@Order(16)
	void worklistMemoryMeter() throws Exception {
		// The heap label and memory bar are private fields, read by reflection.
		javafx.scene.control.Label heap = field(ly, "fxSttLbl1");
		javafx.scene.control.ProgressBar pb = field(ly, "fxPbMemory");
		// Waits until the label starts with "heap:" and the bar shows some use.
		await(() -> heap.getText().startsWith("heap:") && pb.getProgress() > 0);
		javafx.scene.control.Button wk = field(ly, "fxGoWorklistBtn");
		fx(() -> wk.fire());
		// The worklist button switches to the WK scene and the stage shows its scene.
		assertEquals(MainStgInst.MVSCN.WK, onFx(() -> msi.getCurScn()));
		assertSame(onFx(() -> msi.getScnWorklistController().getScene()), onFx(() -> stg.getScene()));
		// The layout scene is shown again at the end.
		fx(() -> msi.changeScn(MainStgInst.MVSCN.LY));
	}
}
