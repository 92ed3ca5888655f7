package elbelor;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.stage.Stage;

import elbelor.fx.MyFxSceneController;

/**
 * The JavaFX toolkit for tests: started once, kept up when the last window closes, and work
 * handed to its thread.
 */
public class FxTests {
	public static void startFx() {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException already) {
		}
		Platform.setImplicitExit(false);
	}

	/** Runs c on the FX thread and returns its result. */
	public static <T> T onFx(Callable<T> c) throws Exception {
		FutureTask<T> t = new FutureTask<>(c);
		Platform.runLater(t);
		return t.get(60, TimeUnit.SECONDS);
	}

	/** A pop-up loaded and initialised as App registers it. */
	public static MyFxSceneController popup(String name) {
		MyFxSceneController c = MyFxSceneController.create(FxTests.class.getResource("/elbelor/mview/vw/" + name + ".fxml"),
				new Stage(), 0, 0, FxTests.class.getResource("/dialogbox.css"), false);
		c.afterInit();
		return c;
	}
}
