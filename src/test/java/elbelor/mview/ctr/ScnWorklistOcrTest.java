/*
 * Tests the IVIEW worklist's OCR button from start to finish. Setup starts a local OCR server and
 * logs in through StandInLogin. It builds a main window if none is active and shows a separate
 * stage whose label holds a patient ID. It waits until the native window list and a capture of
 * that stage show the text, then writes the program name, title and ID rectangle into the capture
 * settings. The test fires the button and checks that the read ID reaches the search setting, the
 * worklist lists that patient's two studies, and the layout shows one of them.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.jna.WindowTools;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.stub.ocr.OcrServer;
import elbelor.vm.StudyModel;

/**
 * Patient ID by OCR from the worklist scene: the OCR button of the iView worklist reads the
 * ID that a "Medical" program window shows in the stored area, keeps it in the settings, searches
 * the worklist for it and opens the patient's study. Needs the database stand-in (MariaDB with
 * stubs/db, its files in target/stubdata/share) and an X display; the OCR stand-in starts here.
 */
class ScnWorklistOcrTest {
	/**
	 * The window list is matched on an entry ending with this title, and the capture settings
	 * store it as the target process.
	 */
	static final String TITLE = "Medical Chart - worklist OCR";
	static OcrServer srv;
	static Stage chart;
	@TempDir static Path cache, standIns;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// Port 0 lets the server take any free port; getPort then gives the value written to the
		// OCR port setting.
		srv = new OcrServer(0, "tesseract");
		GlobalVariables gv = GlobalVariables.getInstance();
		gv.setOcrIp("127.0.0.1");
		gv.setOcrPort(srv.getPort());
		Config cfg = Config.getInstance();
		// Paths.get throws when the basedir system property is unset, so the test JVM must be
		// given it.
		cfg.setString("mView/iviewserver/smb/path", Paths.get(System.getProperty("basedir"), "target", "stubdata", "share").toString());
		cfg.setString("mView/file/cache/dir", cache.toString());
		cfg.setString("mView/lastloaded", "");
		StandInLogin.start(standIns, 0);
		StandInLogin.login();

		Rectangle area = onFx(() -> {
			// A main window already built by an earlier test in this JVM is reused; a new one is
			// created only when none is active.
			if (gv.getActiveMainStgInst() == null || gv.getActiveMainStgInst().getScnWorklistController() == null) {
				Stage main = new Stage();
				main.setWidth(1280);
				main.setHeight(800);
				new MainStgInst().create(main);
			}
			ScnWorklistController wk = gv.getActiveMainStgInst().getScnWorklistController();
			// The IVIEW tab is added only when no tab has that id, so running this setup again
			// does not add a second one.
			if (wk.fxWorklistTpn.getTabs().stream().noneMatch(t -> "IVIEW".equals(t.getId())))
				wk.initIViewServerTab();
			// the chart of another program, shown over the viewer
			Label pid = new Label("P0001");
			HBox line = new HBox(new Label("Patient ID: "), pid);
			line.setStyle("-fx-padding: 30; -fx-background-color: white;");
			line.getChildren().forEach(n -> ((Label) n).setFont(Font.font("System", FontWeight.BOLD, 36)));
			chart = new Stage();
			chart.setTitle(TITLE);
			chart.setScene(new Scene(line, 480, 110));
			chart.setX(0);
			chart.setY(0);
			chart.show();
			chart.toFront();
			// CSS and layout are applied first so the label has its real size; without them its
			// bounds could still be empty when read below.
			line.applyCss();
			line.layout();
			// The capture area is the label's scene bounds padded by 6 px left and right and 4 px
			// top and bottom, e.g. a label at (150, 30) sized 100x40 gives (144, 26, 112, 48).
			Bounds b = pid.localToScene(pid.getBoundsInLocal());
			return new Rectangle((int) b.getMinX() - 6, (int) b.getMinY() - 4, (int) b.getWidth() + 12, (int) b.getHeight() + 8);
		});
		String entry = null;
		// Polls up to 100 times at 100 ms for the native entry, since the window may be listed
		// only some time after show returns.
		for (int i = 0; i < 100 && entry == null; i++, Thread.sleep(100))
			entry = onFx(WindowTools::getListWindowName).stream().filter(s -> s.endsWith(WindowTools.SEP + TITLE)).findFirst().orElse(null);
		assertNotNull(entry, "chart window listed");
		// The part before the first separator is the program name, used both for capture and as
		// the target program setting.
		String program = entry.split(WindowTools.SEP)[0];
		// Waits up to about 10 s for dark pixels in the area; running out of time does not fail
		// here, the test goes on regardless.
		for (int i = 0; i < 100 && !drawn(program, area); i++)
			Thread.sleep(100);
		// the area as "Set OCR area" stores it
		cfg.setString("mView/ocr/capture/pid/targetprogram", program);
		cfg.setString("mView/ocr/capture/pid/targetprocess", TITLE);
		cfg.setInt("mView/ocr/capture/pid/x", area.x);
		cfg.setInt("mView/ocr/capture/pid/y", area.y);
		cfg.setInt("mView/ocr/capture/pid/width", area.width);
		cfg.setInt("mView/ocr/capture/pid/height", area.height);
		// Emptied so the first assertion in the test can pass only if the OCR button stored the ID
		// it read.
		cfg.setString("mView/search/patientid", "");
	}

	@AfterAll
	static void stop() throws Exception {
		onFx(() -> {
			chart.close();
			return null;
		});
		srv.stop();
		StandInLogin.stop();
	}

	/** The ID's dark text is in the capture of the chart window. */
	static boolean drawn(String program, Rectangle area) throws Exception {
		// A null capture ends the scan at once with false; otherwise any pixel whose lowest ARGB
		// byte (blue) is below 60 counts as drawn text.
		BufferedImage bi = onFx(() -> WindowTools.capture(program, TITLE));
		for (int y = area.y; bi != null && y < area.getMaxY(); y++)
			for (int x = area.x; x < area.getMaxX(); x++)
				if ((bi.getRGB(x, y) & 0xff) < 60)
					return true;
		return false;
	}

	@Test
	void ocrButtonReadsThePatientIdSearchesAndOpensTheStudy() throws Exception {
		MainStgInst msi = GlobalVariables.getInstance().getActiveMainStgInst();
		onFx(() -> {
			// Raised again before the button reads the area, with a 300 ms pause for the window
			// system to restack.
			chart.toFront();
			return null;
		});
		Thread.sleep(300);
		VwWorklistIViewController iv = onFx(() -> {
			Tab tab = msi.getScnWorklistController().fxWorklistTpn.getTabs().stream().filter(t -> "IVIEW".equals(t.getId())).findFirst().get();
			tab.getTabPane().getSelectionModel().select(tab);
			VwWorklistIViewController c = (VwWorklistIViewController) tab.getUserData();
			c.fxOcrSearchBtn.fire();
			return c;
		});
		// Read with no waiting, so the button must store the ID before fire returns on the FX
		// thread.
		assertEquals("P0001", Config.getInstance().getString("mView/search/patientid"));
		List<String> pids = null;
		// Polls up to about 10 s for exactly two rows; on a timeout the last list read is what the
		// assertion reports.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			pids = onFx(() -> iv.fxWorklistTbv.getItems().stream().map(StudyModel::getPid).collect(Collectors.toList()));
			if (pids.size() == 2)
				break;
		}
		assertEquals(List.of("P0001", "P0001"), pids);
		// the first small study of the patient opens in the layout
		ScnLayoutController ly = msi.getScnLayoutController();
		boolean opened = false;
		// Up to about 20 s until the layout holds a study of P0001 and at least one viewport has a
		// current series.
		for (int i = 0; i < 200 && !opened; i++, Thread.sleep(100))
			opened = onFx(() -> ly.getCurViewModel() != null && ly.getCurViewModel().getSmo() != null
					&& "P0001".equals(ly.getCurViewModel().getSmo().getPid())
					&& ly.getCurViewModel().getListVp().stream().anyMatch(vp -> vp != null && vp.getCurrentSi() != null));
		assertTrue(opened, "study of P0001 shown");
	}
}
