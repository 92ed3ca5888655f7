package elbelor.mview.ctr;

import static elbelor.FxTests.await;
import static elbelor.FxTests.freePort;
import static elbelor.FxTests.onFx;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.UserModel;
import elbelor.mview.App;
import elbelor.mview.GlobalVariables;
import elbelor.stub.login.LoginServer;

/**
 * The login and archive stand-ins on free ports, and a login through the program's login dialog as
 * TopMenuController.onLogin loads it: the tests begin behind its checks.
 */
public class StandInLogin {
	public static LoginServer srv;
	public static int pacsPort;
	static Path pacsDir;

	/** The archive stand-in (stubs/pacs/start.sh) in folder dir on a free port, holding files, moving to movePort when > 0; its port. */
	public static int startArchive(Path dir, int movePort, String... files) throws Exception {
		int port = freePort();
		List<String> cmd = new ArrayList<>(List.of("sh", System.getProperty("basedir") + "/stubs/pacs/start.sh", "-d", dir.toString()));
		cmd.addAll(List.of(files));
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("PACS_PORT", String.valueOf(port));
		if (movePort > 0)
			pb.environment().put("MVIEW_PORT", String.valueOf(movePort));
		Process p = pb.start();
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(0, p.waitFor(), out);
		return port;
	}

	public static void stopArchive(Path dir) throws Exception {
		long pid = Long.parseLong(Files.readString(dir.resolve("dcmqrscp.pid")).trim());
		ProcessHandle.of(pid).ifPresent(ProcessHandle::destroy);
	}

	/** Starts both stand-ins under dir (the archive holding files, moving to movePort when > 0) and points the settings at them. */
	public static void start(Path dir, int movePort, String... files) throws Exception {
		srv = new LoginServer(0, dir.resolve("login"), LoginServer.DEFAULT_AES_KEY, "mview", "mview", "D:", "/mpacs/data");
		pacsDir = dir.resolve("pacs");
		pacsPort = startArchive(pacsDir, movePort, files);
		Config cfg = Config.getInstance();
		cfg.setString("common/server/Login_Report/connect", "http://127.0.0.1:" + srv.getPort());
		cfg.setString("common/server/PACS/connect", "127.0.0.1:" + pacsPort);
		GlobalVariables.getInstance().setAesIvKey(App.AES_IV_KEY);
	}

	public static void stop() throws Exception {
		srv.stop();
		stopArchive(pacsDir);
	}

	/** the login dialog, loaded as TopMenuController.onLogin loads it, shown */
	public static PopLoginController dialog() throws Exception {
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

	/** id and pw typed, btn pressed; the login user once the dialog closed or refused */
	public static UserModel login(PopLoginController c, String id, String pw, Button btn) throws Exception {
		onFx(() -> {
			c.fxIdTf.setText(id);
			c.fxPwPwf.setText(pw);
			btn.fire();
			return null;
		});
		await(() -> !c.getStage().isShowing() || (c.fxCfgBtn.isVisible() && !c.fxLoginBtn.isDisabled()));
		return GlobalVariables.getInstance().getLoginUsr();
	}

	/** doctor logged in through the dialog */
	public static UserModel login() throws Exception {
		PopLoginController c = dialog();
		UserModel u = login(c, "doctor", "doctor", c.fxLoginBtn);
		assertNotNull(u, "doctor logged in");
		return u;
	}
}
