package elbelor;

import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestPlan;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;

/**
 * The JavaFX toolkit for tests: started once, kept up when the last window closes, and work
 * handed to its thread. As the listener of each test JVM's run (META-INF/services), it starts every
 * test class from the stand-ins' settings: stubs/config.json put in place as the config.json that
 * Config reads first.
 */
public class FxTests implements TestExecutionListener {
	@Override
	public void testPlanExecutionStarted(TestPlan plan) {
		try {
			Files.copy(Paths.get(System.getProperty("basedir"), "stubs", Config.FILE_NAME),
					Paths.get(System.getProperty("user.dir"), Config.FILE_NAME), StandardCopyOption.REPLACE_EXISTING);
			Config.getInstance();	// read here, before a test moves user.dir
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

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

	/** Waits up to 30 s until b, asked on the FX thread, holds. */
	public static void await(BooleanSupplier b) throws Exception {
		for (int i = 0; i < 300; i++) {
			if (onFx(() -> b.getAsBoolean())) return;
			Thread.sleep(100);
		}
		fail("timed out");
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** A pop-up loaded and initialised as App registers it. */
	public static MyFxSceneController popup(String name) {
		MyFxSceneController c = MyFxSceneController.create(FxTests.class.getResource("/elbelor/mview/vw/" + name + ".fxml"),
				new Stage(), 0, 0, FxTests.class.getResource("/dialogbox.css"), false);
		c.afterInit();
		return c;
	}
}
