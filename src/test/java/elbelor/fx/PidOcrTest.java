/*
 * Opens a JavaFX window titled as a chart program, with a bold ID label over grey specks, and
 * waits until WindowTools lists it and its capture shows the dark text. One test drives the OCR
 * dialogs: it picks that window's row, drags over the label's rectangle in the area dialog and
 * expects Config to hold the program, the process and the area. The other stores an empty area and
 * expects readPatientIDfromOCR to return an empty string and show an error dialog naming the
 * process. Both use the window and the area set up once for the class.
 */
package elbelor.fx;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.Objects;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.function.Function;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import elbelor.cmn.Config;
import elbelor.jna.WindowTools;
import elbelor.mod.OCRBot;
import javafx.application.Platform;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Patient ID by OCR: a "Medical" program's window opened here is listed and its ID area
 * marked and stored; an area that cannot be read gives the open error. Needs an X display.
 */
class PidOcrTest {
	/**
	 * Serves as the window title, as the process name stored in Config and as the name expected in
	 * the error text.
	 */
	static final String TITLE = "Medical Chart - PID test";
	/**
	 * Prefix of the Config keys this test sets and checks.
	 */
	static final String KEY = "mView/ocr/capture/pid/";
	static Stage chart;
	static String entry;
	/**
	 * The label's scene bounds widened by 6 px on the left and right and 4 px above and below; it
	 * is both the area dragged in the dialog and the area expected back from Config.
	 */
	static Rectangle pidArea;

	/** The scene side of the OCR buttons, as the worklist and layout scenes have it. */
	static class OcrScene extends MyFxOCRController {
		/**
		 * Left empty; the tests only call the OCR methods inherited from MyFxOCRController.
		 */
		@Override
		public void initialize(URL location, ResourceBundle resources) {
		}

		@Override
		public void afterInit() {
		}
	}

	@BeforeAll
	static void start() throws Exception {
		startFx();

		pidArea = onFx(() -> {
			// the ID label over specks of dirt
			Canvas dirt = new Canvas(560, 120);
			GraphicsContext g = dirt.getGraphicsContext2D();
			g.setFill(Color.rgb(235, 235, 225));
			g.fillRect(0, 0, 560, 120);
			// A fixed seed gives the same specks on every run.
			Random rnd = new Random(7);
			for (int i = 0; i < 600; i++) {
				g.setFill(Color.gray(0.45 + rnd.nextDouble() * 0.4));
				g.fillRect(rnd.nextInt(560), rnd.nextInt(120), 1 + rnd.nextInt(2), 1 + rnd.nextInt(2));
			}
			Label pid = new Label("20240117");
			HBox line = new HBox(new Label("PID "), pid);
			line.setStyle("-fx-padding: 30;");
			line.getChildren().forEach(n -> ((Label) n).setFont(Font.font("System", FontWeight.BOLD, 40)));
			chart = new Stage();
			chart.setTitle(TITLE);
			chart.setScene(new Scene(new StackPane(dirt, line), 560, 120));
			chart.setX(0);
			chart.setY(0);
			chart.show();
			// CSS and layout are applied first so the label has real bounds before they are read.
			line.applyCss();
			line.layout();
			Bounds b = pid.localToScene(pid.getBoundsInLocal());
			return new Rectangle((int) b.getMinX() - 6, (int) b.getMinY() - 4, (int) b.getWidth() + 12, (int) b.getHeight() + 8);
		});
		// listed and drawn
		for (int i = 0; i < 100 && (entry == null || !drawn()); i++, Thread.sleep(100))
			entry = onFx(WindowTools::getListWindowName).stream().filter(s -> s.endsWith(WindowTools.SEP + TITLE))
					.findFirst().orElse(null);
		// The loop above retries every 100 ms, up to 100 times, until an entry ends with the
		// separator and the title and drawn() finds its text.
		assertTrue(entry != null && drawn(), "window listed and drawn");
	}

	/** The ID's dark text is in the capture. */
	static boolean drawn() throws Exception {
		// The capture is taken by the entry's part before WindowTools.SEP and the title.
		BufferedImage bi = onFx(() -> WindowTools.capture(entry.split(WindowTools.SEP)[0], TITLE));
		// Only the blue channel is read; any value under 60 inside the area counts as the dark
		// text, and a null capture gives false.
		for (int y = pidArea.y; bi != null && y < pidArea.getMaxY(); y++)
			for (int x = pidArea.x; x < pidArea.getMaxX(); x++)
				if ((bi.getRGB(x, y) & 0xff) < 60)
					return true;
		return false;
	}

	@AfterAll
	static void stop() throws Exception {
		// The window is closed on the FX thread.
		onFx(() -> {
			chart.close();
			return null;
		});
	}

	/** Waits for a showing window that c accepts (c runs on the FX thread). */
	static <T> T await(Function<Window, T> c) throws Exception {
		// Polls up to 100 times every 100 ms; c maps each showing window to a result or null, and
		// the first non-null one is returned.
		for (int i = 0; i < 100; i++, Thread.sleep(100)) {
			T found = onFx(() -> Window.getWindows().stream().filter(Window::isShowing).map(c)
					.filter(Objects::nonNull).findFirst().orElse(null));
			if (found != null)
				return found;
		}
		// fail throws, so its generic return value is never used.
		return fail("window not shown");
	}

	static String title(Window w) {
		// Windows that are not stages, and stages without a title, give an empty string, so the
		// callers' string checks never meet null.
		return w instanceof Stage && ((Stage) w).getTitle() != null ? ((Stage) w).getTitle() : "";
	}

	/**
	 * Stores the target's program and process and the capture rectangle under the keys the OCR
	 * read uses.
	 */
	static void setTarget(Rectangle rc) {
		Config cfg = Config.getInstance();
		cfg.setString(KEY + "targetprogram", entry.split(WindowTools.SEP)[0]);
		cfg.setString(KEY + "targetprocess", TITLE);
		cfg.setInt(KEY + "x", rc.x);
		cfg.setInt(KEY + "y", rc.y);
		cfg.setInt(KEY + "width", rc.width);
		cfg.setInt(KEY + "height", rc.height);
	}

	@Test
	void pickedWindowAndMarkedAreaAreStored() throws Exception {
		OcrScene scn = new OcrScene();
		onFx(() -> {
			scn.callDialogProcessSelect(0);
			return null;
		});
		// the list dialog: "Select" on the chart's row captures it and opens the area dialog
		Button select = await(w -> !"Select open your application".equals(title(w)) ? null
				: w.getScene().getRoot().lookupAll(".list-cell").stream()
						.map(c -> ((ListCell<?>) c).getGraphic()).filter(g -> g instanceof HBox)
						.map(g -> ((HBox) g).getChildren())
						.filter(k -> ((Label) k.get(1)).getText().endsWith(" ~ " + TITLE))
						.map(k -> (Button) k.get(2)).findFirst().orElse(null));
		Platform.runLater(select::fire);
		// The area dialog is found by its title prefix and its pane by the id ocrAreaPane.
		Node pane = await(w -> title(w).startsWith("Set OCR area") ? w.getScene().lookup("#ocrAreaPane") : null);
		onFx(() -> {
			// The rectangle's corners, taken as pane coordinates, are turned into scene points for
			// the mouse events.
			Point2D p0 = pane.localToScene(pidArea.x, pidArea.y);
			Point2D p1 = pane.localToScene(pidArea.getMaxX(), pidArea.getMaxY());
			// Press, drag and release mark the area from its top-left to its bottom-right corner;
			// OK then saves it.
			pane.fireEvent(mouse(MouseEvent.MOUSE_PRESSED, p0));
			pane.fireEvent(mouse(MouseEvent.MOUSE_DRAGGED, p1));
			pane.fireEvent(mouse(MouseEvent.MOUSE_RELEASED, p1));
			((Button) pane.getScene().lookup("#ocrAreaOk")).fire();
			return null;
		});
		Config cfg = Config.getInstance();
		assertEquals(entry.split(WindowTools.SEP)[0], cfg.getString(KEY + "targetprogram"));
		assertEquals(TITLE, cfg.getString(KEY + "targetprocess"));
		// The stored rectangle must equal the dragged area exactly.
		assertEquals(pidArea, cfg.getCapturePidRc());
	}

	/** A mouse event at scene point p, as the pointer would give it. */
	static MouseEvent mouse(EventType<MouseEvent> type, Point2D p) {
		// Scene and screen coordinates are both p, with the primary button held and no modifier
		// keys; the pick result is null.
		return new MouseEvent(type, p.getX(), p.getY(), p.getX(), p.getY(), MouseButton.PRIMARY, 1, false, false,
				false, false, true, false, false, false, false, false, null);
	}

	@Test
	void emptyAreaShowsTheOpenError() throws Exception {
		// A zero-size area at the origin is stored for the listed window.
		setTarget(new Rectangle(0, 0, 0, 0));
		OcrScene scn = new OcrScene();
		scn.setOcrBot(new OCRBot(OCRBot.OCRTYPE.singleLine));
		// The read returns an empty ID and raises the error dialog awaited next.
		assertEquals("", onFx(scn::readPatientIDfromOCR));
		// The error is the first showing window whose root is a DialogPane.
		DialogPane err = await(w -> w.getScene().getRoot() instanceof DialogPane ? (DialogPane) w.getScene().getRoot() : null);
		assertEquals("[PID OCR] Failed open process", err.getHeaderText());
		assertEquals("Can't open your program: " + TITLE, err.getContentText());
		// OK is fired on the FX thread to close the dialog.
		Platform.runLater(() -> ((Button) err.lookupButton(ButtonType.OK)).fire());
	}
}
