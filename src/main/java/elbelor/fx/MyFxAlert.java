package elbelor.fx;

import java.awt.Desktop;
import java.io.File;
import java.util.Optional;

import javafx.animation.PauseTransition;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Window;
import javafx.util.Duration;

import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Message boxes; call them on the FX thread. Boxes given waitSec > 0 close by themselves after
 * that many seconds and do not block the caller; the others are closed by the user.
 */
public class MyFxAlert {
	protected static Logger log = LoggerFactory.getLogger(MyFxAlert.class);
	public static final int NORMAL_WAIT = 10;// sec

	private static Alert make(Alert.AlertType type, String title, String msg) {
		Alert a = new Alert(type);
		Window owner = EtcUtil.getOwner();
		if (owner != null)
			a.initOwner(owner);
		a.setTitle(title);
		a.setHeaderText(null);
		a.setContentText(msg);
		a.setResizable(true);
		return a;
	}

	private static void showTimed(Alert a, int waitSec) {
		if (waitSec > 0) {
			PauseTransition pt = new PauseTransition(Duration.seconds(waitSec));
			pt.setOnFinished(e -> a.close());
			a.setOnHidden(e -> pt.stop());
			pt.play();
		}
		a.show();
	}

	public static void showWarningBox(String msg, int waitSec) {
		log.trace("warning : {}", msg);
		showTimed(make(Alert.AlertType.WARNING, "Warning", msg), waitSec);
	}

	public static void showMsgBox(String msg, int waitSec) {
		showTimed(make(Alert.AlertType.INFORMATION, "Message", msg), waitSec);
	}

	public static void showErrBox(String msg) {
		log.trace("error : {}", msg);
		make(Alert.AlertType.ERROR, "Error", msg).show();
	}

	/**
	 * Offers to open the file, or the folder that holds it, with the desktop's program.
	 */
	public static void showOpenBox(String msg, String filePath, int waitSec) {
		ButtonType open = new ButtonType("Open", ButtonBar.ButtonData.LEFT);
		ButtonType folder = new ButtonType("Open Folder", ButtonBar.ButtonData.LEFT);
		Alert a = make(Alert.AlertType.INFORMATION, "Message", msg + "\n" + filePath);
		a.getButtonTypes().setAll(open, folder, ButtonType.CLOSE);
		a.resultProperty().addListener((ov, o, n) -> {
			File f = new File(filePath);
			if (n == open)
				openByDesktop(f);
			else if (n == folder)
				openByDesktop(f.isDirectory() ? f : f.getAbsoluteFile().getParentFile());
		});
		showTimed(a, waitSec);
	}

	private static void openByDesktop(File f) {
		if (f == null)
			return;
		// AWT Desktop may block or be missing (Linux without a desktop), so it runs off the FX thread.
		Thread tr = new Thread(() -> {
			try {
				if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN))
					Desktop.getDesktop().open(f);
				else
					new ProcessBuilder(isWindows() ? "explorer" : "xdg-open", f.getAbsolutePath()).start();
			} catch (Exception e) {
				log.warn("cannot open {}", f, e);
			}
		});
		tr.setDaemon(true);
		tr.start();
	}

	private static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("win");
	}

	/**
	 * Blocks until the user presses OK.
	 */
	public static void showMsgBoxUntilChecked(String msg) {
		make(Alert.AlertType.INFORMATION, "Message", msg).showAndWait();
	}

	/**
	 * Blocks; true when the user pressed OK.
	 */
	public static boolean showConfirmBox(String title, String msg) {
		Optional<ButtonType> r = make(Alert.AlertType.CONFIRMATION, title, msg).showAndWait();
		return r.isPresent() && r.get() == ButtonType.OK;
	}
}
