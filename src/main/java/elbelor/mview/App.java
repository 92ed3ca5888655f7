package elbelor.mview;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Timer;

import javafx.application.Application;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.OCRBot;
import elbelor.mod.QRServers;
import elbelor.mod.ServerChecker;
import elbelor.mview.ctr.PopConfigController;
import elbelor.mview.ctr.PopDcmAttrController;
import elbelor.mview.ctr.PopGeneralReportController;
import elbelor.mview.ctr.PopMemoController;
import elbelor.mview.ctr.TopMenuController;
import elbelor.mview.mod.checkSessionTask;
import elbelor.mview.plugin.PluginStubSvr;
import elbelor.mview.plugin.Plugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Program start. Settings first (GlobalVariables reads them when it is built), then the AES key,
 * viewer mode, plug-ins, Q/R servers and the pop-ups, then login, the session task and the main
 * window. Started with a published folder as its argument it runs as a viewer, without login.
 */
public class App extends Application {
	protected static Logger log = LoggerFactory.getLogger(App.class);

	/** key of the passwords that travel to the login server */
	public static final String AES_IV_KEY = "elbelor.mview.login.aes256.iv.key";

	private static Timer sessionTimer = null;

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		Config cfg = Config.getInstance();
		GlobalVariables gv = GlobalVariables.getInstance();
		gv.setAesIvKey(AES_IV_KEY);

		// viewer mode : started on a published folder (USB, CD) or its DICOMDIR
		List<String> args = getParameters().getRaw();
		if (!args.isEmpty()) {
			File dir = new File(args.get(0));
			gv.setDicomDir((dir.isDirectory() ? new File(dir, "DICOMDIR") : dir).getPath());
		}

		gv.setOcrIp(cfg.getString(OCRBot.KEY_OCR_IP, "127.0.0.1"));
		gv.setOcrPort(cfg.getInt(OCRBot.KEY_OCR_PORT, OCRBot.DEFAULT_OCR_PORT));

		Plugins.getInstance().loadJson();
		PluginStubSvr.getInstance().bind(cfg.getString("mView/plugin/stubname", "MVWPLUGIN1"), cfg.getInt("mView/plugin/rmiport", 32311));
		QRServers.getInstance().loadJson();

		gv.setPopCfgCtr((PopConfigController)createPopup("PopConfig", "Configuration"));
		gv.setPopDcmAttrCtr((PopDcmAttrController)createPopup("PopDcmAttr", "DICOM Attributes"));
		gv.setPopMemoCtr((PopMemoController)createPopup("PopMemo", "Memo"));
		gv.setPopGeneralReportCtr((PopGeneralReportController)createPopup("PopGeneralReport", "Report"));

		if (!gv.isViewer()) new TopMenuController().onLogin(stage);

		// the session begins now : the inactivity time counts from here
		checkSessionTask task = new checkSessionTask();
		task.updateLastAliveAction();
		gv.setCheckSessionTask(task);
		sessionTimer = new Timer("checkSession", true);
		long period = Math.max(1, cfg.getInt("mView/login/checksessiontime", 1)) * 60000L;
		sessionTimer.schedule(task, period, period);

		// "x,y,w,h" as ScreenPositionUtil.getStagePosition writes it
		String[] pos = cfg.getString("mView/geometry/instance1/position", "").split(",");
		if (pos.length == 4) {
			stage.setX(Double.parseDouble(pos[0]));
			stage.setY(Double.parseDouble(pos[1]));
			stage.setWidth(Double.parseDouble(pos[2]));
			stage.setHeight(Double.parseDouble(pos[3]));
		} else {
			stage.setWidth(1280);
			stage.setHeight(800);
		}
		new MainStgInst().create(stage);

		// the viewer shows the published study in the layout at once
		if (gv.isViewer()) {
			MainStgInst msi = gv.getMainStgInst(stage);
			msi.changeScn(MainStgInst.MVSCN.LY);
			msi.getScnLayoutController().onDICOMDIR();
		}
	}

	private MyFxSceneController createPopup(String name, String title) {
		Stage stg = new Stage();
		stg.setTitle(title);
		URL fxml = App.class.getResource("/elbelor/mview/vw/" + name + ".fxml");
		MyFxSceneController ctr = MyFxSceneController.create(fxml, stg, 0.0, 0.0, App.class.getResource("/dialogbox.css"), false);
		ctr.afterInit();
		return ctr;
	}

	/**
	 * Releases what start began : the session timer and the server session, the RMI stub, the
	 * OCR process and the settings.
	 */
	public static void end() {
		GlobalVariables gv = GlobalVariables.getInstance();
		if (sessionTimer != null) sessionTimer.cancel();
		if (gv.getLoginUsr() != null) ServerChecker.deleteSession(gv.getLoginUsr().getSessionId());
		PluginStubSvr.getInstance().release();
		gv.setOcrProcess(null);
		Config.getInstance().Save(null);
	}
}
