package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.App;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.checkSessionTask;
import elbelor.stub.login.LoginServer;

/**
 * Login (J02, J03), session end (J07) and status lights (J06) through the program's own dialog and
 * worklist, against the login and archive stand-ins on free ports and the MariaDB databases on
 * 127.0.0.1:3306 (stubs/db).
 */
class LoginSessionTest {
	static final String LOGIN_KEY = "common/server/Login_Report/connect";
	@TempDir
	static Path tmp;
	static LoginServer srv;
	static GlobalVariables gv = GlobalVariables.getInstance();

	@BeforeAll
	static void start() throws Exception {
		startFx();
		srv = new LoginServer(0, tmp.resolve("login"), LoginServer.DEFAULT_AES_KEY, "mview", "mview", "D:", "/mpacs/data");
		int pacsPort = freePort();
		ProcessBuilder pb = new ProcessBuilder("sh", System.getProperty("basedir") + "/stubs/pacs/start.sh", "-d",
				tmp.resolve("pacs").toString()).redirectErrorStream(true);
		pb.environment().put("PACS_PORT", String.valueOf(pacsPort));
		Process p = pb.start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());

		Config cfg = Config.getInstance();
		cfg.setString(LOGIN_KEY, "http://127.0.0.1:" + srv.getPort());
		cfg.setString("common/server/PACS/connect", "127.0.0.1:" + pacsPort);
		cfg.setString("mView/mviewserver/db/connect", "jdbc:mariadb://127.0.0.1:3306/mView_mPacs");
		cfg.setString("mView/mviewserver/db/password", "mview");
		cfg.setString("mView/iviewserver/db/connect", "jdbc:mariadb://127.0.0.1:3306/mView");
		cfg.setString("mView/iviewserver/db/password", "mview");
		gv.setAesIvKey(App.AES_IV_KEY);
	}

	@AfterAll
	static void stop() throws Exception {
		srv.stop();
		long pid = Long.parseLong(Files.readString(tmp.resolve("pacs").resolve("dcmqrscp.pid")).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void waitFor(Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 300 && !onFx(c); i++)
			Thread.sleep(100);
		assertTrue(onFx(c));
	}

	/** the login dialog, loaded as TopMenuController.onLogin loads it, shown */
	static PopLoginController dialog() throws Exception {
		return onFx(() -> {
			Stage stg = new Stage(StageStyle.UNDECORATED);
			stg.initModality(Modality.APPLICATION_MODAL);
			PopLoginController c = (PopLoginController) MyFxSceneController.create(
					TopMenuController.class.getResource("/elbelor/mview/vw/PopLogin.fxml"), stg, 0.0, 0.0,
					TopMenuController.class.getResource("/dialogbox.css"), false);
			stg.show();
			return c;
		});
	}

	static UserModel login(PopLoginController c, String id, String pw, Button btn) throws Exception {
		onFx(() -> {
			c.fxIdTf.setText(id);
			c.fxPwPwf.setText(pw);
			btn.fire();
			return null;
		});
		waitFor(() -> !c.getStage().isShowing() || (c.fxCfgBtn.isVisible() && !c.fxLoginBtn.isDisabled()));
		return gv.getLoginUsr();
	}

	static UserModel login() throws Exception {
		PopLoginController c = dialog();
		return login(c, "doctor", "doctor", c.fxLoginBtn);
	}

	static void logout() {
		new checkSessionTask().logout();
		gv.setLoginUsr(null);
	}

	/** the texts of the message boxes on screen (FX thread) */
	static String alerts() {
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
		waitFor(() -> alerts().contains("Enter your id !!!"));

		assertNull(login(c, "doctor", "wrong", c.fxLoginBtn));
		assertTrue(c.getStage().isShowing());
		assertTrue(onFx(LoginSessionTest::alerts).contains("Failed to retrieve user information."));

		UserModel u = login(c, "doctor", "doctor", c.fxLoginBtn);
		assertFalse(c.getStage().isShowing());
		assertEquals("doctor", u.getId());
		assertTrue(ServerChecker.checSession(u).getK());
		assertTrue(gv.getDb().isConnected());
		assertTrue(gv.getDbIView().isConnected());
		assertEquals("mview", gv.getSshUsr());
		assertEquals("mview", gv.getSshPwd());
		assertEquals("//127.0.0.1:" + srv.getPort(), gv.getSshHost());
		assertEquals("D:/mpacs/data", gv.getSshPath());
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
		task.setShowAlert(false);
		UserModel u = login();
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
		task.updateLastAliveAction();
		assertTrue(ServerChecker.deleteSession(u.getSessionId()));
		task.run();
		assertNull(gv.getLoginUsr());
	}

	static String light(Button b) {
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
		waitFor(() -> !light(w.btnCheckSession).isEmpty());
		assertEquals("green.png", light(w.btnCheckPACSServer));
		assertEquals("green.png", light(w.btnCheckLoginServer));
		assertEquals("green.png", light(w.btnCheckMSSQLDB));
		assertEquals("green.png", light(w.btnCheckSession));
		assertEquals("red.png", light(w.btnCheckAIServer));

		Config cfg = Config.getInstance();
		String url = cfg.getString(LOGIN_KEY);
		cfg.setString(LOGIN_KEY, "http://127.0.0.1:" + freePort());
		try {
			onFx(() -> {
				w.btnCheckLoginServer.fire();
				return null;
			});
			waitFor(() -> light(w.btnCheckLoginServer).equals("red.png"));
		} finally {
			cfg.setString(LOGIN_KEY, url);
		}
	}
}
