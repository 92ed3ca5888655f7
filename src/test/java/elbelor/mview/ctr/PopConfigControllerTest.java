/*
 * Loads the configuration dialog from its FXML and runs its Server and Q/R tabs: Apply on the
 * Server tab must connect the MariaDB database or warn and clear it, and the Q/R tab must write
 * its list file, refuse a duplicate name and echo archives. The class shares one dialog, its
 * controller in cfg, and an archive started by StandInLogin on a free port. start() saves the Q/R
 * list file and the current database handle, and end() puts both back and reloads QRServers, so
 * the real list file in the working directory is not left changed.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.await;
import static elbelor.FxTests.freePort;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import javafx.scene.control.DialogPane;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServers;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.DatabaseModel;

/**
 * The configuration dialog loaded as App loads it: the Server tab against the MariaDB
 * stand-in (127.0.0.1:3306), the Q/R tab's list file and its echo against dcmqrscp on a free port.
 */
class PopConfigControllerTest {
	static final String DB = "jdbc:mariadb://127.0.0.1:3306/mView_mPacs";

	@TempDir
	static Path tmp;
	static int pacsPort;
	static PopConfigController cfg;
	/**
	 * The Q/R list file is the one QRServers uses in the working directory, so its bytes are saved
	 * before any test writes to it.
	 */
	static Path qrFile = Paths.get(System.getProperty("user.dir"), QRServers.FILE_NAME);
	static byte[] qrSaved;
	static DatabaseModel dbSaved;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		qrSaved = Files.exists(qrFile) ? Files.readAllBytes(qrFile) : null;
		dbSaved = GlobalVariables.getInstance().getDb();
		// With no database set, Apply must create one, which the first test asserts.
		GlobalVariables.getInstance().setDb(null);
		Config.getInstance().setString("mView/mviewserver/db/connect", "");	// the stand-ins' value would leave Apply nothing to change
		Config.getInstance().setString("mView/qrservice/localaet", "MVIEW");

		// startArchive returns the port it bound; the echo test aims a row at it.
		pacsPort = StandInLogin.startArchive(tmp.resolve("pacs"), 0);

		cfg = onFx(() -> {
			URL fxml = PopConfigControllerTest.class.getResource("/elbelor/mview/vw/PopConfig.fxml");
			PopConfigController c = (PopConfigController) MyFxSceneController.create(fxml, new Stage(), 0, 0, null, false);
			// afterInit is called after create, in the same order the application uses, so the
			// tabs' sub-controllers exist before the tests reach them.
			c.afterInit();
			return c;
		});
	}

	@AfterAll
	static void end() throws Exception {
		StandInLogin.stopArchive(tmp.resolve("pacs"));
		// Restores the file byte for byte, or deletes it when none existed before the tests, then
		// reloads so QRServers holds the same list as the file.
		if (qrSaved != null) Files.write(qrFile, qrSaved);
		else Files.deleteIfExists(qrFile);
		QRServers.getInstance().loadJson();
		GlobalVariables.getInstance().setDb(dbSaved);
	}

	/** fills the Q/R form after New and presses Add */
	static void addQrs(String qrn, String aet, int port) {
		// Must run on the FX thread; onNew clears the form before the fields are filled, so onAdd
		// adds a new row rather than changing the selected one.
		PnCfgQrsController q = cfg.qrsCtr;
		q.onNew();
		q.fxQrnTxf.setText(qrn);
		q.fxAetTxf.setText(aet);
		q.fxIpTxf.setText("127.0.0.1");
		q.fxPortTxf.setText(String.valueOf(port));
		q.onAdd();
	}

	@Test
	void serverApplyConnectsTheDatabaseOrWarns() throws Exception {
		PnCfgSvrController s = cfg.svrCtr;
		onFx(() -> {
			s.fxDbConTxa.setText(DB);
			s.fxDbUsrTxf.setText("sa");
			s.fxDbPwdPwf.setText("mview");
			s.onApply();
			return null;
		});
		DatabaseModel db = GlobalVariables.getInstance().getDb();
		assertNotNull(db);
		assertTrue(db.isConnected());
		// A working connection is also saved to Config under the same key start() emptied.
		assertEquals(DB, Config.getInstance().getString("mView/mviewserver/db/connect"));

		onFx(() -> {
			s.fxDbConTxa.setText("jdbc:mariadb://127.0.0.1:3306/mView_nosuchdb");
			s.onApply();
			return null;
		});
		// An unknown database name drops the connection already held, leaving no database, and
		// brings up the warning box.
		assertNull(GlobalVariables.getInstance().getDb());
		assertTrue(onFx(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null
				&& w.getScene().getRoot() instanceof DialogPane
				&& "Unability to access MView DB".equals(((DialogPane) w.getScene().getRoot()).getContentText()))));
	}

	@Test
	void qrServerAddedAppliedAndReadBackFromItsFile() throws Exception {
		onFx(() -> {
			addQrs("TESTQR", "TESTAE", 104);
			cfg.qrsCtr.onApply();
			return null;
		});
		// Read back as generic maps; Gson turns a JSON number into a Double when the target is
		// Object, so port 104 comes back as 104.0.
		List<Map<String, Object>> list = new Gson().fromJson(Files.readString(qrFile), new TypeToken<List<Map<String, Object>>>() {}.getType());
		Map<String, Object> m = list.stream().filter(e -> "TESTQR".equals(e.get("qrn"))).findFirst().orElseThrow();
		assertEquals("TESTAE", m.get("aet"));
		assertEquals("127.0.0.1", m.get("ip"));
		assertEquals(104.0, m.get("port"));
	}

	@Test
	void qrServerModifiedToAnotherRowsNameIsRefused() throws Exception {
		PnCfgQrsController q = cfg.qrsCtr;
		onFx(() -> {
			// Clears the table first so the rows of the earlier test don't share names with the
			// ones added here.
			q.fxQrsTbv.getItems().clear();
			addQrs("QRA", "AEA", 104);
			addQrs("QRB", "AEB", 105);
			q.fxQrsTbv.getSelectionModel().select(1);
			q.onSelectRow();
			q.onModify();
			q.fxQrnTxf.setText("QRA");
			q.onModify();
			return null;
		});
		// Renaming QRB to QRA failed: both rows keep their names and order, so a name already held
		// by another row is not accepted.
		assertEquals(List.of("QRA", "QRB"), onFx(() -> q.fxQrsTbv.getItems().stream().map(r -> r.getQrn()).toList()));
	}

	@Test
	void echoTurnsTheArchiveRowGreenAndADeadOneRed() throws Exception {
		// A port found free has nothing listening, so its echo fails.
		int dead = freePort();
		PnCfgQrsController q = cfg.qrsCtr;
		onFx(() -> {
			q.fxQrsTbv.getItems().clear();
			addQrs("ECHOPACS", "MPACS", pacsPort);
			addQrs("ECHODOWN", "MPACS", dead);
			q.fxEchoBtn.fire();
			return null;
		});
		// Echo runs in the background; it is done when the button is enabled again and no row
		// keeps the value 0 it has before an answer.
		await(() -> !q.fxEchoBtn.isDisabled() && q.fxQrsTbv.getItems().stream().allMatch(r -> r.getEcho() != 0));
		onFx(() -> {
			PnCfgQrsController.QrsRow up = q.fxQrsTbv.getItems().get(0), down = q.fxQrsTbv.getItems().get(1);
			// 1 marks an answered echo and -1 a failed one.
			assertEquals(1, up.getEcho());
			assertEquals(-1, down.getEcho());
			// Column 5 of the table holds the echo icon as an ImageView.
			ImageView icon = (ImageView) q.fxQrsTbv.getColumns().get(5).getCellData(up);
			assertTrue(icon.getImage().getUrl().endsWith("/ico/green.png"));
			return null;
		});
	}
}
