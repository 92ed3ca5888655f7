/*
 * Drives the program's login dialog, session check task and worklist status lights against the
 * login and archive servers that StandInLogin starts once for the class, and checks the login user
 * and connections left in the GlobalVariables singleton. Each test first calls logout(), or logs
 * in again, because the login user, Config and GlobalVariables are shared by every test in the
 * run. Dialog work runs on the FX thread through onFx, while the test thread polls with await for
 * message boxes and lights that appear later. Config values a test changes are put back in a
 * finally block so later tests see the usual settings.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.await;
import static elbelor.FxTests.freePort;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static elbelor.mview.ctr.StandInLogin.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.checkSessionTask;

/**
 * Login, session end and status lights through the program's own dialog and
 * worklist, against the login and archive stand-ins on free ports and the MariaDB databases on
 * 127.0.0.1:3306 (stubs/db).
 */
class LoginSessionTest {
	/**
	 * The Config key holding the login server URL; the status-light test points it at a dead port
	 * and then restores it.
	 */
	static final String LOGIN_KEY = "common/server/Login_Report/connect";
	@TempDir
	static Path tmp;
	/**
	 * The program-wide singleton whose login user, database handles and file-server settings the
	 * assertions read.
	 */
	static GlobalVariables gv = GlobalVariables.getInstance();

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// Starts StandInLogin's servers with the temp directory as their storage; srv, dialog()
		// and login() below come from the same class through the static import.
		StandInLogin.start(tmp, 0);
	}

	@AfterAll
	static void stop() throws Exception {
		StandInLogin.stop();
	}

	/**
	 * Ends the session through the program's own task and then clears the user, so a test never
	 * starts with a login left by the one before.
	 */
	static void logout() {
		new checkSessionTask().logout();
		gv.setLoginUsr(null);
	}

	/** the texts of the message boxes on screen (FX thread) */
	static String alerts() {
		// Only showing windows whose root is a DialogPane count, so closed boxes from earlier
		// steps drop out; the texts are joined with "|" and callers test with contains. Reads
		// window state, so it must run on the FX thread.
		return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).collect(Collectors.joining("|"));
	}

	@Test
	void emptyIdAndWrongPasswordAreRefusedRightOnesLogIn() throws Exception {
		logout();
		PopLoginController c = dialog();
		onFx(() -> {
			c.fxIdTf.setText("");
			c.fxLoginBtn.fire();
			return null;
		});
		// The box comes up after the button's handler returns, so the text is polled rather than
		// read once.
		await(() -> alerts().contains("Enter your id !!!"));

		// A wrong password gives no user and leaves the dialog open for another try.
		assertNull(login(c, "doctor", "wrong", c.fxLoginBtn));
		assertTrue(c.getStage().isShowing());
		assertTrue(onFx(LoginSessionTest::alerts).contains("Failed to retrieve user information."));

		UserModel u = login(c, "doctor", "doctor", c.fxLoginBtn);
		assertFalse(c.getStage().isShowing());
		assertEquals("doctor", u.getId());
		// A correct login must also leave a live server session and both database connections
		// open, and copy the file-server user, password, host and path into GlobalVariables; the
		// host must carry the port the test server actually bound.
		assertTrue(ServerChecker.checSession(u).getK());
		assertTrue(gv.getDb().isConnected());
		assertTrue(gv.getDbIView().isConnected());
		assertEquals("mview", gv.getSshUsr());
		assertEquals("mview", gv.getSshPwd());
		assertEquals("//127.0.0.1:" + srv.getPort(), gv.getSshHost());
		assertEquals("D:/mpacs/data", gv.getSshPath());
	}

	@Test
	void anExpiredInstallIsRefusedAndLeavesNoSession() throws Exception {
		logout();
		// installDate is private, so it is set by reflection on the Config singleton; the old
		// value is kept to put back in the finally block.
		Field f = Config.class.getDeclaredField("installDate");
		f.setAccessible(true);
		Object installed = f.get(Config.getInstance());
		// One day past INSTALL_VALID_DAYS: with 30 valid days the date would be 31 days ago, just
		// outside the allowed span.
		f.set(Config.getInstance(), LocalDateTime.now().minusDays(Config.INSTALL_VALID_DAYS + 1));
		try {
			PopLoginController c = dialog();
			assertNull(login(c, "admin", "admin", c.fxLoginBtn));
			assertTrue(c.getStage().isShowing());
			assertTrue(onFx(LoginSessionTest::alerts).contains("The application has expired."));
			// The refused login must not have created a server session for admin.
			assertTrue(ServerChecker.searchSession("admin").isEmpty());
		} finally {
			f.set(Config.getInstance(), installed);
		}
	}

	@Test
	void offlineClosesTheDialogWithNoUser() throws Exception {
		logout();
		PopLoginController c = dialog();
		assertNull(login(c, "doctor", "", c.fxOfflineBtn));
		assertFalse(c.getStage().isShowing());
	}

	@Test
	void inactivityOrADeadSessionLogsOut() throws Exception {
		Config cfg = Config.getInstance();
		checkSessionTask task = new checkSessionTask();
		// No alert box, so run() can be called straight from the test thread without waiting on a
		// dialog.
		task.setShowAlert(false);
		UserModel u = login();
		// The test expects 125 000 ms of idleness to be past a usertimeout of 1, so run() must log
		// the user out and end the server session.
		cfg.setInt("mView/login/usertimeout", 1);
		try {
			// the last mouse press two minutes ago
			Field f = checkSessionTask.class.getDeclaredField("lastAlive");
			f.setAccessible(true);
			f.setLong(task, System.currentTimeMillis() - 125_000);
			task.run();
			assertNull(gv.getLoginUsr());
			assertFalse(ServerChecker.checSession(u).getK());
		} finally {
			cfg.setInt("mView/login/usertimeout", 0);
		}
		// an active user whose session the server ended
		u = login();
		// Marks the user active now, so the second run() can only log out because the server no
		// longer knows the session.
		task.updateLastAliveAction();
		assertTrue(ServerChecker.deleteSession(u.getSessionId()));
		task.run();
		assertNull(gv.getLoginUsr());
	}

	static String light(Button b) {
		// Reduces the button's icon URL to its file name by dropping everything through the last
		// slash, e.g. ".../ico/green.png" gives "green.png"; an empty string means no ImageView
		// graphic has been set yet.
		return b.getGraphic() instanceof ImageView ? ((ImageView) b.getGraphic()).getImage().getUrl().replaceAll(".*/", "") : "";
	}

	@Test
	void statusLightsGreenWithTheStandInsRedForADeadLoginServer() throws Exception {
		login();
		ScnWorklistController w = onFx(() -> {
			Stage stg = new Stage();
			ScnWorklistController c = (ScnWorklistController) MyFxSceneController.create(
					MyFxSceneController.class.getResource("/elbelor/mview/vw/ScnWorklist.fxml"), stg, 1280, 800,
					MyFxSceneController.class.getResource("/aqua_black.css"), false);
			stg.show();
			return c;
		});
		// The session light is the one awaited; the other four are then read as they stand.
		await(() -> !light(w.btnCheckSession).isEmpty());
		assertEquals("green.png", light(w.btnCheckPACSServer));
		assertEquals("green.png", light(w.btnCheckLoginServer));
		assertEquals("green.png", light(w.btnCheckMSSQLDB));
		assertEquals("green.png", light(w.btnCheckSession));
		// No AI server is started for the tests, so its light is red.
		assertEquals("red.png", light(w.btnCheckAIServer));

		Config cfg = Config.getInstance();
		String url = cfg.getString(LOGIN_KEY);
		// A free port has nothing listening, so a check against it fails and the login light must
		// turn red after the button is pressed.
		cfg.setString(LOGIN_KEY, "http://127.0.0.1:" + freePort());
		try {
			onFx(() -> {
				w.btnCheckLoginServer.fire();
				return null;
			});
			await(() -> light(w.btnCheckLoginServer).equals("red.png"));
		} finally {
			cfg.setString(LOGIN_KEY, url);
		}
	}
}
