/*
 * Runs the worklist screen: a tab pane holds fixed mView and iView worklist tabs, plus closable
 * tabs for Q/R servers, recently opened studies and imported CD folders. Each tab's user data is
 * its own worklist controller, which later code casts back according to the tab id. initialize
 * wires buttons, the timer and the loading overlay, and afterInit must follow it: it creates the
 * fixed tabs, fills the Q/R server list, schedules reopening of the last loaded study, adds the F1
 * OCR key filter and starts the server status checks. Background threads hand UI work back through
 * Platform.runLater.
 */
package elbelor.mview.ctr;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.StackPane;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.mod.OCRBot;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mod.ServerChecker;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.Worklist;
import elbelor.vm.StudyModel;

/**
 * Extends the OCR-capable base controller, so ocrBot, readPatientIDfromOCR,
 * callDialogProcessSelect and setOCRContextMenu are inherited rather than defined here.
 */
public class ScnWorklistController extends MyFxOCRController {
	// FXML Components:1
	@FXML
	AnchorPane fxScnWkApn;

	@FXML
	ComboBox<String> fxQrsCmb;
	@FXML
	Button fxQrConBtn;
	@FXML
	Button fxSetOcrAreaBtn;
	@FXML
	Button fxRecentOpenedBtn;

	@FXML
	Button fxGoLayoutBtn;
	@FXML
	Button fxImportCdBtn;
	@FXML
	TabPane fxWorklistTpn;
	@FXML
	Label fxSttLbl1;
	@FXML
	Label fxSttLbl2;
	@FXML
	Label fxSttLbl3;
	@FXML
	ProgressBar fxSttPrgs3;
	@FXML
	Label fxSttLbl32;
	@FXML
	Label fxSttLbl4;

	@FXML
	MenuItem miCheckUpdate;

	@FXML
	Button btnCheckPACSServer;

	@FXML
	Button btnCheckAIServer;

	@FXML
	Button btnCheckLoginServer;

	@FXML
	Button btnCheckMSSQLDB;

	@FXML
	Button btnCheckSession;

	// local variables
	private StackPane sisLoadIndStkPn = new StackPane();
	/**
	 * A daemon timer, so it does not keep the JVM running; initialize schedules onTimer on it
	 * every 100 ms.
	 */
	Timer tmScn = new Timer(true);
	/**
	 * Tick counter for onTimer, reset every tenth tick so the status bar progress steps once per
	 * second.
	 */
	private int tmIntervalCnt = 0;

	/**
	 * Instance-level config, used by the tab selection listeners and by the CD import path.
	 */
	Config cfg = Config.getInstance();
	
	/**
	 * Keeps the F1 filter that afterInit registers on the scene.
	 */
	private EventHandler<KeyEvent> keyEventHdlr = null;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The single-line OCR bot must be set here, because afterInit hands ocrBot to the mView
		// and iView worklist controllers.
		setOcrBot(new OCRBot(OCRBot.OCRTYPE.singleLine));

		// init layout:1
		fxWorklistTpn.getTabs().clear();
		// Every tab may be closed by default; the fixed mView and iView tabs turn this off with
		// setClosable(false).
		fxWorklistTpn.setTabClosingPolicy(TabPane.TabClosingPolicy.ALL_TABS);

		// Controls' layout
		fxGoLayoutBtn.setOnAction(e -> {
			// Switches this stage's main instance to the LY scene.
			GlobalVariables.getInstance().getMainStgInst(getStage()).changeScn(MainStgInst.MVSCN.LY);
		});

		fxSetOcrAreaBtn.setTooltip(new Tooltip("Set OCR area for scan patient's ID"));
		fxSetOcrAreaBtn.setTextAlignment(TextAlignment.CENTER);
		fxSetOcrAreaBtn.setOnAction(e -> {
			callDialogProcessSelect(0);
		});
		setOCRContextMenu(fxSetOcrAreaBtn);
		
		fxImportCdBtn.setOnAction(e -> {
			onOpenCdImport();
		});

		fxQrConBtn.setOnAction(e -> {
			onQrConnect();
		});

		fxRecentOpenedBtn.setOnAction(e -> {
			onReviewConnect();
		});

		btnCheckPACSServer.setOnAction(e -> {
			onCheckPACSServer();
		});
		
		btnCheckAIServer.setOnAction(e -> {
			onCheckAIServer();
		});

     	btnCheckLoginServer.setOnAction(e -> {
		    onCheckLoginServer();
		});

     	btnCheckMSSQLDB.setOnAction(e -> {
		    onCheckMSSQLDB();
		});

     	btnCheckSession.setOnAction(e -> {
		    onCheckSession();
		});

		// getParentMenu is null when the item is not inside a menu. The listener fires on every
		// change of showing, on open and on close, and re-checks the update flag file each time.
		if (miCheckUpdate.getParentMenu() != null) {
			Menu parentMenu = miCheckUpdate.getParentMenu();
			parentMenu.showingProperty().addListener(e -> {
				checkNewUpdateAvailable();
			});
		}


		// Delay 0 and period 100 ms. The timer thread is not the FX thread, so onTimer must push
		// any UI change through runLater.
		tmScn.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				onTimer();
			}
		}, 0, 100);

		// Adding the overlay last draws it above the pane's other children; it stays hidden until
		// begGetSisProgressShowing.
		fxScnWkApn.getChildren().add(sisLoadIndStkPn);
		sisLoadIndStkPn.setPrefWidth(160);
		sisLoadIndStkPn.setPrefHeight(160);
		sisLoadIndStkPn.setStyle("-fx-background-color: #00000050;-fx-background-radius:16px;");
		{ // Add loading text
			Label lbl = new Label("getting list...");
			sisLoadIndStkPn.getChildren().add(lbl);
			lbl.setLayoutX(10);
			lbl.setLayoutY(20);
		}
		{
			ProgressIndicator prgsi = new ProgressIndicator();
			sisLoadIndStkPn.getChildren().add(prgsi);
			prgsi.setPrefSize(100,  100);
			prgsi.setMinSize(100,  100);
			
			prgsi.setLayoutX(sisLoadIndStkPn.getWidth()/2-prgsi.getWidth()/2);
			prgsi.setLayoutY(sisLoadIndStkPn.getHeight()/2-prgsi.getHeight()/2+30);

			// A negative progress value makes the JavaFX ProgressIndicator indeterminate, so it
			// spins instead of showing a fraction.
			prgsi.setProgress(-0.5);
		}
		sisLoadIndStkPn.setVisible(false);
	}

	@Override
	public void afterInit() {
		super.afterInit();

		// Centres the overlay in the anchor pane. For a 1000x800 pane and a 160x160 overlay, the
		// layout becomes (420, 320). onScnResized repeats this on every resize.
		double w = sisLoadIndStkPn.getWidth()/2;
		double h = sisLoadIndStkPn.getHeight()/2;
		sisLoadIndStkPn.setLayoutX(fxScnWkApn.getWidth()/2-w);
		sisLoadIndStkPn.setLayoutY(fxScnWkApn.getHeight()/2-h);
		{
			log.trace("scn_w = " + scn_w);
			log.trace("scn_h = " + scn_h);
		}
		Config cfg = Config.getInstance();
		// The "Unknown" default only matters if a configured server has that name; otherwise the
		// fallback below applies.
		String lastQrn = cfg.getString("mView/qrscp/lastqrn", "Unknown");
		// The iView tab is created only when the iView database exists. Because it is created
		// before mView, it comes first in the tab order.
		if(GlobalVariables.getInstance().getDbIView() != null) {
			initIViewServerTab();
		}
		initMViewServerTab();

		{ // init QR server list
			QRServers qrs = QRServers.getInstance();
			List<QRServerModel> lst = qrs.getAll();
			for (QRServerModel m : lst) {
				fxQrsCmb.getItems().add(m.getQrn());
			}
			// The last used server is preferred, then the first configured one. With no servers
			// the combo stays empty, and onQrConnect does nothing.
			if (qrs.get(lastQrn) != null) {
				fxQrsCmb.setValue(lastQrn);
			} else if (lst.size() > 0) {
				QRServerModel m = lst.get(0);
				if (m != null) {
					fxQrsCmb.setValue(m.getQrn());
				}
			}
		}

		
		// The stored value is "worklistName,studyUID". The thread waits 4 seconds so the tabs and
		// worklists can fill before OpenLastData runs. run is synchronized because Object.wait
		// requires holding the monitor of the object it is called on.
		String lastOpenData = Config.getInstance().getString("mView/lastloaded", "");
		if (!lastOpenData.isBlank()) {
			Thread tr = new Thread(new Runnable() {
				@Override
				public synchronized void run() {
					try {
						this.wait(4000, 0);
					} catch (InterruptedException e) {
						log.trace("worklist loading : " + e.getMessage());
						e.printStackTrace();
					}
					OpenLastData();
				}
			
			});
			tr.start();
		}

		// An event filter on the scene sees F1 before the focused control can consume it. Only
		// KEY_PRESSED with F1 triggers the OCR search; every other key passes through untouched.
		Scene scn = getRoot().getScene();
		keyEventHdlr = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				if (ke.getEventType().equals(KeyEvent.KEY_PRESSED) && 
					ke.getCode().equals(KeyCode.F1)){
					firePidOcrBtn();
					return;
				}
				
			}			
		};
		scn.addEventFilter(KeyEvent.ANY, keyEventHdlr);
		
		checkNewUpdateAvailable();

		// Starts the first round of server status checks once the screen is built.
		onShown(true);
	}

	@Override
	public void onShown(boolean bShow) {
		// All five checks run one after another on a single daemon thread, because each one blocks
		// on the network. Each check posts its own button update with runLater. Passing false does
		// nothing.
		if(bShow) {
			Thread tr = new Thread(new Runnable() {

				@Override
				public void run() {
					{
						onCheckAIServer();
					}
					{
						onCheckPACSServer();
					}
					{
						onCheckLoginServer();
					}
					{
						onCheckMSSQLDB();
					}
					{
						onCheckSession();
					}
				}
			});
			tr.setDaemon(true);
			tr.start();
		}
	}
	
	 private void onQrConnect() {
		Config cfg = Config.getInstance();
		String qrn = fxQrsCmb.getValue();
		// The last server name is saved only when a new tab was created. A duplicate name shows a
		// warning and leaves the config as it is.
		if (qrn != null && addQrServerTab(qrn)) {
				cfg.setString("mView/qrscp/lastqrn", qrn);
				cfg.Save(null);
		}
	}

	private void onReviewConnect() {
		addRecentOpenedTab();
	}

	public boolean initMViewServerTab() {
		// The controller is built from FXML with this controller as parent and receives the shared
		// OCR bot, so F1 and the OCR buttons use the same recogniser.
		VwWorklistMViewController wklCtr = (VwWorklistMViewController) MyFxController.create(
				getClass().getResource("/elbelor/mview/vw/VwWorklistMView.fxml"), getStage(), this);
		wklCtr.setOcrBot(ocrBot);
		wklCtr.setOwnerController(this);

		Parent mvwPrt = wklCtr.getRoot();
		// query

		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		// Connects only when a database model exists and is not yet connected. With a null model
		// this step is skipped.
		if (dbmo != null)
			if (!dbmo.isConnected()) {
				dbmo.connect();
			}

		// Registering the worklist name lets Worklist.getStudy find this list's studies later, as
		// OpenLastData does.
		Worklist.getInstance().addWorklist(wklCtr.getWorklistName());

		// insert tab
		Tab tab = new Tab("mView");
		// The icon resource must exist on the classpath; getResource returns null for a missing
		// one, and toString on it would throw.
		URL imgurl = getClass().getResource("/img/mview_h90.png");
		ImageView iv = new ImageView(imgurl.toString());
		{
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			iv.setFitHeight(16);
		}
		tab.setGraphic(iv);

		// Listener for tab selection
		tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean oldv, Boolean newv) {
				URL imgurl = getClass().getResource("/img/mview_h90.png");
				if (newv) {
					imgurl = getClass().getResource("/img/mview_h90_inv.png");
				}
				ImageView iv = new ImageView(imgurl.toString());
				{
					iv.setPreserveRatio(true);
					iv.setPickOnBounds(true);
					iv.setFitHeight(16);
				}
				tab.setGraphic(iv);

				// Reset search setting.
				wklCtr.setFxModality(cfg.getString("mView/search/modality"));
				wklCtr.setFxBodyPart(cfg.getString("mView/search/bodypart"));
				wklCtr.setFxPnmTxf(cfg.getString("mView/search/patientname"));
				wklCtr.setFxPidTxf(cfg.getString("mView/search/patientid"));
				wklCtr.setFxPhysicianTxf(cfg.getString("mView/search/physicianname"));
				wklCtr.setFxOperatorTxf(cfg.getString("mView/search/operatorname"));
				wklCtr.applySearchStudyDate();
			}
		});
		// "MVIEW" is the id that SearchByOCR, OpenLastData_worklist and refreshWorklistIcons match
		// before casting the user data to VwWorklistMViewController.
		tab.setId("MVIEW");
		tab.setClosable(false); // not closable
		tab.setUserData(wklCtr);

		// add worklist panel in tab's content.
		AnchorPane apn = new AnchorPane();
		apn.getChildren().add(mvwPrt);
		MyFxGui.setAnchor(apn, mvwPrt, 0.0, 0.0, 0.0, 0.0);
		tab.setContent(apn);

		fxWorklistTpn.getTabs().add(tab);

		// The controller's afterInit runs only after its tab is in the pane.
		wklCtr.afterInit();
		return true;
	}

	/**
	 * Builds the iView tab the same way as the mView tab, with id "IVIEW" and
	 * VwWorklistIViewController as its user data.
	 */
	public boolean initIViewServerTab() {
		VwWorklistIViewController wklCtr = (VwWorklistIViewController) MyFxController.create(
				getClass().getResource("/elbelor/mview/vw/VwWorklistIView.fxml"), getStage(), this);
		wklCtr.setOcrBot(ocrBot);
		wklCtr.setOwnerController(this);

		Parent mvwPrt = wklCtr.getRoot();
		// query

		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		if (dbmo != null)
			if (!dbmo.isConnected()) {
				dbmo.connect();
			}

		Worklist.getInstance().addWorklist(wklCtr.getWorklistName());

		// insert tab
		Tab tab = new Tab("iView");
		URL imgurl = getClass().getResource("/img/iview_h80.png");
		ImageView iv = new ImageView(imgurl.toString());
		{
			iv.setPreserveRatio(true);
			iv.setPickOnBounds(true);
			iv.setFitHeight(16);
		}
		tab.setGraphic(iv);

		// Listener for tab selection
		tab.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean oldv, Boolean newv) {
				URL imgurl = getClass().getResource("/img/iview_h80.png");
				if (newv) {
					imgurl = getClass().getResource("/img/iview_h80_inv.png");
				}
				ImageView iv = new ImageView(imgurl.toString());
				{
					iv.setPreserveRatio(true);
					iv.setPickOnBounds(true);
					iv.setFitHeight(16);
				}
				tab.setGraphic(iv);

				// Reset search setting.
				wklCtr.setFxModality(cfg.getString("mView/search/modality"));
				wklCtr.setFxBodyPart(cfg.getString("mView/search/bodypart"));
				wklCtr.setFxPnmTxf(cfg.getString("mView/search/patientname"));
				wklCtr.setFxPidTxf(cfg.getString("mView/search/patientid"));
				wklCtr.setFxPhysicianTxf(cfg.getString("mView/search/physicianname"));
				wklCtr.setFxOperatorTxf(cfg.getString("mView/search/operatorname"));
				wklCtr.applySearchStudyDate();
			}
		});
		tab.setId("IVIEW");
		tab.setClosable(false); // not closable
		tab.setUserData(wklCtr);

		// add worklist panel in tab's content.
		AnchorPane apn = new AnchorPane();
		apn.getChildren().add(mvwPrt);
		MyFxGui.setAnchor(apn, mvwPrt, 0.0, 0.0, 0.0, 0.0);
		tab.setContent(apn);

		fxWorklistTpn.getTabs().add(tab);

		wklCtr.afterInit();
		return true;
	}

	public boolean addQrServerTab(final String qrn) {
		boolean bNeedCreate = true;

		// The tab id is the server name, so the duplicate check compares ids. Any tab whose id
		// equals the name, fixed tabs included, counts as already open.
		for (Tab tab : fxWorklistTpn.getTabs()) {
			String nm = tab.getId();
			if (qrn.equals(nm)) {
				MyFxAlert.showWarningBox("The same name Q/R server is already open!", MyFxAlert.NORMAL_WAIT);
				bNeedCreate = false;
				break;
			}
		}
		if (bNeedCreate) {
			VwWorklistQrController wklCtr = (VwWorklistQrController) MyFxController.create(
					getClass().getResource("/elbelor/mview/vw/VwWorklistQr.fxml"), getStage(), this);
			Parent scpPrt = wklCtr.getRoot();
			// The name is set on the controller before the same name is registered in Worklist, so
			// both refer to one list.
			wklCtr.setWorklistName(qrn);

			Worklist.getInstance().addWorklist(qrn);
			// insert tab
			Tab tab = new Tab("QR : " + qrn);
			URL imgurl = getClass().getResource("/img/dicom_tab.png");
			ImageView iv = new ImageView(imgurl.toString());
			{
				iv.setPreserveRatio(true);
				iv.setPickOnBounds(true);
				iv.setFitHeight(16);
			}
			tab.setGraphic(iv);
			tab.setId(qrn);
			tab.setUserData(wklCtr);
			tab.setClosable(true);

			AnchorPane apn = new AnchorPane();
			apn.getChildren().add(scpPrt);
			MyFxGui.setAnchor(apn, scpPrt, 0.0, 0.0, 0.0, 0.0);
			tab.setContent(apn);

			// Adding, selecting and searching are posted to the FX thread, so this method can be
			// called from a background thread, as OpenLastData does. A true result only means the
			// tab was scheduled, not that its search has finished.
			Platform.runLater(() -> {
				fxWorklistTpn.getTabs().add(tab);
				tab.getTabPane().getSelectionModel().select(tab);
				wklCtr.onSearch();
			});
		}
		return bNeedCreate;
	}

	public boolean addRecentOpenedTab() {
		boolean bNeedCreate = true;

		for (Tab tab : fxWorklistTpn.getTabs()) {
			String nm = tab.getId();
			// Only one recent-opened tab may exist, and its fixed id "RecentOpened" is what
			// identifies it.
			if (nm.equals("RecentOpened")) {
				MyFxAlert.showWarningBox("The Recent Opened Tab is already open!", MyFxAlert.NORMAL_WAIT);
				bNeedCreate = false;
				break;
			}
		}
		if (bNeedCreate) {
			VwWorklistRecentOpenedController wklCtr = (VwWorklistRecentOpenedController) MyFxController.create(
					getClass().getResource("/elbelor/mview/vw/VwWorklistReview.fxml"), getStage(), this);
			Parent scpPrt = wklCtr.getRoot();

			// insert tab
			Tab tab = new Tab("Recent Opened");
			URL imgurl = getClass().getResource("/img/recent_tab.png");
			ImageView iv = new ImageView(imgurl.toString());
			{
				iv.setPreserveRatio(true);
				iv.setPickOnBounds(true);
				iv.setFitHeight(16);
			}
			tab.setGraphic(iv);
			tab.setId("RecentOpened");
			tab.setUserData(wklCtr);
			tab.setClosable(true);

			AnchorPane apn = new AnchorPane();
			apn.getChildren().add(scpPrt);
			MyFxGui.setAnchor(apn, scpPrt, 0.0, 0.0, 0.0, 0.0);
			tab.setContent(apn);

			Platform.runLater(() -> {
				fxWorklistTpn.getTabs().add(tab);
				tab.getTabPane().getSelectionModel().select(tab);
				wklCtr.onSearch();
			});
		}
		return false;
	}

	private void addCdStudiesTab(final File dir) {
		log.trace("dir : " + dir);
		VwWorklistMViewController wklCtr = (VwWorklistMViewController) MyFxController.create(
				getClass().getResource("/elbelor/mview/vw/VwWorklistMView.fxml"), getStage(), this);
		Parent scpPrt = wklCtr.getRoot();

		// insert tab
		String[] splitedDirString = dir.toString().replace("\\", "/").split("/");
		String lastFolderName = splitedDirString[splitedDirString.length - 1];
		Tab tab = new Tab(lastFolderName + "(CD Imported)");

		// Every CD tab shares the id "CdImported", so several can be open at once. The OCR search
		// and the icon refresh match only "MVIEW" and "IVIEW", so they skip these tabs.
		tab.setId("CdImported");
		tab.setUserData(wklCtr);
		tab.setClosable(true);

		AnchorPane apn = new AnchorPane();
		apn.getChildren().add(scpPrt);
		MyFxGui.setAnchor(apn, scpPrt, 0.0, 0.0, 0.0, 0.0);
		tab.setContent(apn);

		Platform.runLater(() -> {
			fxWorklistTpn.getTabs().add(tab);
			tab.getTabPane().getSelectionModel().select(tab);
			
			// Walking and parsing happen on a background thread after the tab is added and selected.
			Thread cdTr = new Thread(() -> {
				List<File> everyDcmsInCd = getEveryDcmsInDir(dir);
				List<StudyModel> smos = dcmsToStudyModels(everyDcmsInCd);

				// The results go back to the FX thread, which creates the inner tab, fills it with
				// the studies and only then builds the context menu.
				Platform.runLater(() -> {
					wklCtr.addNewTab();
					wklCtr.setStudyModelsToWorklist(smos);
					wklCtr.createContextMenu();
				});
			});
			cdTr.setDaemon(true);
			cdTr.start();
		});
	}
	
	 /**
	  * Walks all subdirectories and keeps only files the DICOM library recognises. Unreadable
	  * entries are skipped. Any other IOException ends the walk, and the files found so far are
	  * still returned.
	  */
	 private List<File> getEveryDcmsInDir(final File dir) {
		 Path rootPath = Paths.get(dir.toString());
		 
			// One library instance serves every isDcmFile check during the walk.
			DcmVtkLib dvl = new DcmVtkLib();
		 List<File> returnFileList = new ArrayList<File>();
		 
			try {
				Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

					@Override
					public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
						File dcmCandidateFile = new File(file.toString());
						 if(dvl.isDcmFile(dcmCandidateFile)) {
							 returnFileList.add(dcmCandidateFile);
						 }
						
						return FileVisitResult.CONTINUE;
					}

					@Override
					public FileVisitResult visitFileFailed(Path file, IOException exc) {
						exc.printStackTrace();
						return FileVisitResult.CONTINUE;
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}
		 
		 return returnFileList;
	 }
	 
	 /**
	  * Groups DICOM files into studies by StudyInstanceUID, using a linear search over the studies
	  * found so far. The cost therefore grows with the number of files times the number of
	  * studies.
	  */
	 private List<StudyModel> dcmsToStudyModels(final List<File> dcmFiles) {
		 List<StudyModel> lsmo = new ArrayList<StudyModel>();
		 
		 for(File dcm : dcmFiles) {
				DcmVtkLib dvl = new DcmVtkLib();
				DcmDataSet dds = dvl.loadDataSet(dcm);

		 	String studyInstanceUid = dds.findValue("StudyInstanceUID", null);
		 	// Files without a StudyInstanceUID are dropped and counted in no study.
		 	if (studyInstanceUid == null) continue;
		 	
		 	boolean isNew = true;
		 	for(StudyModel s : lsmo) {
		 		// A file of a known study adds its path and raises the image count. Three files of
		 		// study A and one of study B give two models, with counts 3 and 1.
		 		if(s.getStdinstuid().equals(studyInstanceUid)) {
		 			isNew = false;
		 			s.getLocalPaths().add(dcm.toString());
		 			s.setImgcnt(s.getImgcnt()+1);
		 			break;
		 		}
		 	}
		 	
		 	if(isNew) {
		 		StudyModel smo = new StudyModel();
				smo.setStdinstuid(studyInstanceUid);
				// Patient and study fields come from the first file seen for each study only.
				// Accession number and age default to "0", and the other fields default to "".
				smo.setAcsno(dds.findValue("AccessionNumber", "0"));
				smo.setPid(dds.findValue("PatientID", ""));
				smo.setPnm(dds.findValue("PatientName", ""));
				smo.setSex(dds.findValue("PatientSex", ""));
				smo.setAge(dds.findValue("PatientAge", "0"));
				smo.setStddt(dds.findValue("StudyDate", ""));
				smo.setStdtm(dds.findValue("StudyTime", ""));
				smo.setModality(dds.findValue("Modality", ""));
				smo.setBodypart(dds.findValue("BodyPartExamined", ""));
				smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
				smo.setOperatorName(dds.findValue("OperatorsName", ""));
				smo.setInstitutionName(dds.findValue("InstitutionName", ""));
				smo.setManufacturer(dds.findValue("Manufacturer", ""));
				smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));
				smo.getLocalPaths().add(dcm.toString());
				smo.setImgcnt(smo.getImgcnt()+1);
				
				lsmo.add(smo);
		 	}
		 }

		 return lsmo;
	 }

	public void onSceneChanged(double stgw, double stgh) {
		// Resizes the root pane to the given stage size.
		fxScnWkApn.resize(stgw, stgh);
	}

	/**
	 * True from startSttbarPrgs until setSttbarPrgs receives 1.0 or more. While it is true,
	 * onTimer keeps advancing the status bar.
	 */
	private boolean bSearchPrgs = false;

	public void begGetSisProgressShowing() {
		sisLoadIndStkPn.setVisible(true);
	}

	public void endGetSisProgressShowing() {
		sisLoadIndStkPn.setVisible(false);
	}

	@Override
	protected void onScnResized() {
		super.onScnResized();
		double w = sisLoadIndStkPn.getWidth()/2;
		double h = sisLoadIndStkPn.getHeight()/2;
		sisLoadIndStkPn.setLayoutX(fxScnWkApn.getWidth()/2-w);
		sisLoadIndStkPn.setLayoutY(fxScnWkApn.getHeight()/2-h);
	}

	private void onTimer() {
		tmIntervalCnt++;
		// Every tenth 100 ms tick, about once a second, the bar gains 0.1 while it reads below
		// 0.9. Starting from 0, it creeps up for roughly nine seconds and then stops short of full
		// until setSttbarPrgs reports real completion.
		if (tmIntervalCnt % 10 == 0) {
			if (bSearchPrgs) {
				Platform.runLater(() -> {
					double d = fxSttPrgs3.getProgress();
					if (d < 0.9) {
						d += 0.1;
						fxSttPrgs3.setProgress(d);
					}
				});
			}
			tmIntervalCnt = 0;
		}
	}

	public void startSttbarPrgs() {
		bSearchPrgs = true;
		fxSttPrgs3.setProgress(0);
	}

	public void setSttbarPrgs(double d) {
		fxSttPrgs3.setProgress(d);
		// "%%" prints a literal percent sign, so d = 0.5 shows "50.00(%)".
		fxSttLbl32.setText(String.format("%.02f(%%)", 100.0 * d));
		if (d >= 1.0) {
			bSearchPrgs = false;
		}
	}

	/**
	 * The flag is volatile so readers on other threads see the latest value. lock and unlock only
	 * set the flag; nothing waits on it, so callers must check isSearchingHistory themselves.
	 */
	private volatile boolean bSearchingHistory = false;

	public boolean isSearchingHistory() {
		return bSearchingHistory;
	}

	public synchronized void lockSearchingHistory() {
		bSearchingHistory = true;
	}

	public synchronized void unlockSearchingHistory() {
		bSearchingHistory = false;
	}

	// Menu events:1
	@FXML
	public void onOpenFile(ActionEvent event) {
	}

	@FXML
	public void onOpenDirectory(ActionEvent event) {
	}

	@FXML
	public void onConfiguration(ActionEvent event) {
		// The directory controls are refreshed before the shared configuration stage is shown.
		GlobalVariables gv = GlobalVariables.getInstance();
		Stage popCfgStg = gv.getPopCfgCtr().getStage();
		gv.getPopCfgCtr().updateDirCtr();
		popCfgStg.show();
	}

	@FXML
	public void onClose(ActionEvent event) {
		tmc.onClose(getInstanceNo());
	}

	/**
	 * Initialised at construction, before any FXML handler can fire, even though it is declared
	 * after onClose.
	 */
	TopMenuController tmc = new TopMenuController();

	@FXML
	public void onUserInfo(ActionEvent event) {
		tmc.onUserInfo(stg);
	}

	@FXML
	public void onLogin(ActionEvent event) {
		tmc.onLogin(stg);
	}

	@FXML
	public void onHelp(ActionEvent event) {
	}

	@FXML
	public void onAbout(ActionEvent event) {
		tmc.onAbout(stg);
	}

	@FXML
	public void onOpensourceLicense(ActionEvent event) {
		tmc.onOpenSourceLicense();
	}

	@FXML
	public void onReleaseNote(ActionEvent event) {
		// Does nothing when the Desktop API is unsupported. Browse failures are only printed.
		if (Desktop.isDesktopSupported()) {
			try {
				URI uri = new URI("https://docs.example/release-notes");
				Desktop.getDesktop().browse(uri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@FXML
	public void onManual(ActionEvent event) {
		// Same as the release notes handler but opens the manual page.
		if (Desktop.isDesktopSupported()) {
			try {
				URI uri = new URI("https://docs.example/manual");
				Desktop.getDesktop().browse(uri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void checkNewUpdateAvailable() {
		// The graphic is cleared first, so the indicator disappears once the flag file is gone.
		miCheckUpdate.setGraphic(null);

		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();

		// When the working directory's parent is the development folder layout, the release build
		// folder under that parent is checked instead.
		if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
		}

		// Only the existence of needupdate.flag matters; its contents are never read. afterInit
		// calls this, and so does each showing change of the parent menu.
		File fileNeedUpdateFlag = new File(currentPath + File.separator + "needupdate.flag");
		boolean bNeedUpdateFlag = fileNeedUpdateFlag.exists();
		if (bNeedUpdateFlag) {
			ImageView ivUpdate = new ImageView(getClass().getResource("/ico/green.png").toString());
			miCheckUpdate.setGraphic(ivUpdate);
		}
	}

	@FXML
	public void onLaunchModernizer() {

		log.trace("onLaunchModernizer");

		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();

		if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
		}

		// Uses the same directory rule as checkNewUpdateAvailable. The process starts without
		// waiting for it, and a failure is only logged at trace level.
		String modernizer_path = currentPath.toAbsolutePath().toString() + File.separator + "mview_modernizer" + ".exe";

		try {
			ProcessBuilder pb = new ProcessBuilder(modernizer_path);
			pb.start();

			log.trace("onLaunchModernizer - {}", modernizer_path);
		} catch (Exception e) {
			log.trace("onLaunchModernizer failed", e);
		}

	}

	/**
	 * Searches the selected mView or iView worklist tab for a patient ID read by OCR.
	 * 
	 * @param pid
	 */
	public void SearchByOCR(String pid) {
		// Defaults to the mView tab when nothing is selected. When the selected tab is a Q/R,
		// recent or CD tab, neither branch matches and nothing is searched.
		String targetTab = "MVIEW";
		if ((fxWorklistTpn != null & fxWorklistTpn.getSelectionModel().getSelectedItem() != null)) {
			targetTab = fxWorklistTpn.getSelectionModel().getSelectedItem().getId();
		}

		for (Tab tab : fxWorklistTpn.getTabs()) {
			String nm = tab.getId();
			if (nm.equals(targetTab)) {
				if (nm.equals("IVIEW")) {
					VwWorklistIViewController wklCtr = (VwWorklistIViewController) tab.getUserData();
					// Runs the listing search for the OCR patient ID, then starts the history
					// search for the same ID.
					wklCtr.onSearch2(true, pid);
					wklCtr.onSearchHistoryThread("UNKNOWN", pid, "OOO", false);
				} else if (nm.equals("MVIEW")) {
					VwWorklistMViewController wklCtr = (VwWorklistMViewController) tab.getUserData();
					wklCtr.onSearch2(true, pid);
					wklCtr.onSearchHistoryThread("UNKNOWN", pid, "OOO", false);
				}
			}
		}
	}

	public void OpenLastData() {
		String lastOpenData = Config.getInstance().getString("mView/lastloaded", "");
		if (!lastOpenData.isBlank()) {
			// The first part is the worklist name and the second the study UID; any further parts
			// are ignored. "MVIEW,abc" gives worklist MVIEW and study abc.
			String[] LastOpenData = Config.getInstance().getString("mView/lastloaded", "").split(",");
			if (LastOpenData.length < 2) {
				log.trace("lastOpenData must has two data");
				return;
			}
			String wkl = LastOpenData[0];
			String stduid = LastOpenData[1];
			// Runs only when the worklist is not registered yet and its name is a configured Q/R
			// server. The server tab is opened, then Worklist is polled up to 100 times, 100 ms
			// apart (about 10 s), because tab creation and search are posted through runLater.
			if (!Worklist.getInstance().containsWorklist(wkl) && fxQrsCmb.getItems().contains(wkl)) {
				// qr scp does not have now, need refresh scp.
				log.info("OpenLastData wkl는 QR SCP 였음.");
				Thread threadQR = new Thread(new Runnable() {
					@Override
					public void run() {
						addQrServerTab(wkl);
						for (int retry = 0; retry < 100; retry++) {
							// make sure this wait time because the Platform.runLater(()->{ in addQrServerTab(wkl);
			    			// and this stage create we need wait.
							StudyModel smo = Worklist.getInstance().getStudy(wkl, stduid);
							if (smo != null)
							{
								break;
							}
							try {
								Thread.sleep(100, 0);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				});

				threadQR.start();
				try {
					// Blocks the caller until polling ends. In afterInit the caller is the delayed
					// background thread, not the FX thread.
					threadQR.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			log.trace(String.format("OpenLastData wkl %s, stduid %s", wkl, stduid));
			StudyModel smo = Worklist.getInstance().getStudy(wkl, stduid);
			log.trace(String.format("OpenLastData smo %s", smo));
			// If the study still is not in the worklist, nothing is opened.
			if (smo != null) {
				OpenLastData_worklist(smo, wkl, stduid); 
			}
		}
	}

	private void OpenLastData_worklist(final StudyModel smo, final String wkl, final String stduid) {
		// Finds the tab whose id equals the worklist name. "IVIEW" and "MVIEW" use their own
		// controllers, and any other id is treated as a Q/R tab.
		for (Tab tab : fxWorklistTpn.getTabs()) {
			String nm = tab.getId();
			log.trace(String.format("OpenLastData_worklist wkl %s, tab %s", wkl, nm));
			if (wkl.equals(nm)) {
				log.trace("OpenLastData_worklist - Find SMO");
				if (nm.equals("IVIEW")) {
					final VwWorklistIViewController wklCtr = (VwWorklistIViewController) tab.getUserData();

					// Series images load only after the history search thread ends or 10 seconds
					// pass. The wait happens on a separate thread, not on the FX thread.
					Platform.runLater(()->{
						Thread tr = wklCtr.onSearchHistoryThread(smo.getPnm(), smo.getPid(), stduid, false);
						new Thread(()->{
							try {
								tr.join(10000);
							} catch (InterruptedException e) {
								log.trace("iview history loading : " + e.getMessage());
								e.printStackTrace();
							}
							Platform.runLater(()->wklCtr.onGetSeriesImages(smo, true));
						}).start();
					});
				} else if (nm.equals("MVIEW")) {
					VwWorklistMViewController wklCtr = (VwWorklistMViewController) tab.getUserData();
					Platform.runLater(()->{
						Thread tr = wklCtr.onSearchHistoryThread(smo.getPnm(), smo.getPid(), stduid, false);
						new Thread(()->{
							try {
								tr.join(10000);
							} catch (InterruptedException e) {
								log.trace("mview history loading : " + e.getMessage());
								e.printStackTrace();
							}
							Platform.runLater(()->wklCtr.onGetSeriesImages(smo, true));
						}).start();
					});
				} else {
					// The Q/R history search takes the patient ID and study UID, without the
					// patient name. A tab without a controller is skipped.
					final VwWorklistQrController wklCtr = (VwWorklistQrController) tab.getUserData();
					if (wklCtr != null) {
						Platform.runLater(()->{
							Thread tr = wklCtr.onSearchHistory(smo.getPid(), stduid);
							new Thread(()->{
								try {
									tr.join(10000);
								} catch (InterruptedException e) {
									log.trace("qr history loading : " + e.getMessage());
									e.printStackTrace();
								}
								Platform.runLater(()->wklCtr.onGetSeriesImages(smo, true));
							}).start();
						});
						
					}
				}
				// Only the first matching tab is used.
				break;
			}
		}
	}

	public void firePidOcrBtn() {
		// 환자ID 버튼을 누름
		log.trace("OCR Search ID button clicked");

		String ocrPatientId = "";
		// The patient ID is read by the inherited OCR routine. A null or empty result is only
		// logged, and no search runs.
		ocrPatientId = readPatientIDfromOCR();

		if(ocrPatientId != null && !ocrPatientId.isEmpty())
		{
			log.trace("OCR patient = {}", ocrPatientId);
			SearchByOCR(ocrPatientId);
		}
		else
		{
			log.warn("OCR patient is null or empty");
		}
	}
	
	private void onOpenCdImport() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Select Directory to Import");

		Config cfg = Config.getInstance();
		String sdir = cfg.getString("mView/lastpath/lastcdimportdir", "");
		File fdir = new File(sdir);
		// An empty or missing saved directory falls back to the working directory. "C:\app"
		// becomes "/C:/app/".
		if (!fdir.exists()) {
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
			fdir = new File(sdir);
		}
		dirChooser.setInitialDirectory(fdir);
		File dir = dirChooser.showDialog(getStage());

		if (dir != null) {
			addCdStudiesTab(dir);
			// The directory is remembered only when one was chosen; cancelling returns null and
			// leaves the config unchanged.
			this.cfg.setString("mView/lastpath/lastcdimportdir", dir.getAbsolutePath());
			this.cfg.Save(null);
		}
	}

	public void refreshWorklistIcons(String stdInstUID) {
		Thread tr = new Thread(new Runnable() {
			@Override
			public synchronized void run() {
				log.trace("refreshWorklist - {}", stdInstUID);

				// A null or blank UID re-runs the full search on the mView and iView tabs.
				// Otherwise only the row for that study is updated in each tab that lists it.
				boolean bRefreshAll = (stdInstUID == null || stdInstUID.isBlank());
				if (bRefreshAll) {
					log.trace("refreshWorklist - ALL");
					{
						for (Tab tab : fxWorklistTpn.getTabs()) {
							String nm = tab.getId();
							if (nm.equals("IVIEW")) {
								final VwWorklistIViewController wklCtr = (VwWorklistIViewController) tab.getUserData();
								wklCtr.onSearch();
							} else if (nm.equals("MVIEW")) {
								final VwWorklistMViewController wklCtr = (VwWorklistMViewController) tab.getUserData();
								wklCtr.onSearch();
							}
						}
					}
					return;
				}

				// A single-element UID list, because the icon query takes a list of UIDs.
				final List<String> listStrStdInstUidSet = Arrays.asList(stdInstUID);

				for (Tab tab : fxWorklistTpn.getTabs()) {
					String nm = tab.getId();

					if (nm.equals("IVIEW")) {
						final VwWorklistIViewController wklCtr = (VwWorklistIViewController) tab.getUserData();
						final List<StudyModel> items = wklCtr.fxWorklistTbv.getItems();
						// findStudyOnFx reads the table items on the FX thread while this
						// background thread waits for the answer.
						final StudyModel smocur = findStudyOnFx(items, stdInstUID);
						if (smocur != null) {
							List<StudyModel> wklst = Arrays.asList(smocur);
							// Fills in the study's content icons for this one study, off the FX
							// thread.
							DatabaseModel.getContentIconList(listStrStdInstUidSet, wklst, "IVIEW");
							Platform.runLater(() -> {
								int n = items.indexOf(smocur);
								if (n >= 0) {
									// Replacing the row with the same object fires a list change,
									// so the table redraws that row with the new icons.
									items.set(n, smocur);
								}
							});

							Thread tr = wklCtr.onSearchHistory(smocur.getPnm(), smocur.getPid(), stdInstUID);
							try {
								// Waiting for the history search to finish makes the tabs refresh
								// one after another rather than at once.
								tr.join();
							} catch (InterruptedException igore) {

							}
							log.trace("refreshWorklist - IVIEW refresh done");
						}
					}
					if (nm.equals("MVIEW")) {
						final VwWorklistMViewController wklCtr = (VwWorklistMViewController) tab.getUserData();
						final List<StudyModel> items = wklCtr.fxWorklistTbv.getItems();
						final StudyModel smocur = findStudyOnFx(items, stdInstUID);
						if (smocur != null) {
							List<StudyModel> wklst = Arrays.asList(smocur);
							DatabaseModel.getContentIconList(listStrStdInstUidSet, wklst, "MVIEW");
							Platform.runLater(() -> {
								int n = items.indexOf(smocur);
								if (n >= 0) {
									items.set(n, smocur);
								}
							});

							Thread tr = wklCtr.onSearchHistory(smocur.getPnm(), smocur.getPid(), stdInstUID);
							try {
								tr.join();
							} catch (InterruptedException igore) {

							}
							log.trace("refreshWorklist - MVIEW refresh done");
						}
					}
				}
			}

		});
		tr.setDaemon(true);
		tr.start();
	}

	private StudyModel findStudyOnFx(final List<StudyModel> items, final String uid) {
		// Must not be called on the FX thread: ft.get waits for a runLater task that can only run
		// after the current FX event returns. It returns the first study whose UID matches, or
		// null when none matches or the wait fails.
		FutureTask<StudyModel> ft = new FutureTask<StudyModel>(() -> {
			for (StudyModel s : items) {
				if (s.getStdinstuid().equals(uid)) {
					return s;
				}
			}
			return null;
		});
		Platform.runLater(ft);
		try {
			return ft.get();
		} catch (InterruptedException | ExecutionException e) {
			return null;
		}
	}

	protected void onCheckPACSServer() {
		// The blocking check runs on the calling thread: the onShown daemon thread, or the FX
		// thread when the button is clicked. Only the button update goes through runLater.
		final Pair<Boolean, String> checkAlive = ServerChecker.checkMPACSServerAlive();
		
		Platform.runLater(() -> {
			updateCheck(btnCheckPACSServer, checkAlive);
		});
	};

	protected void onCheckAIServer() {
		final Pair<Boolean, String> checkAlive = ServerChecker.checAIServerAlive();
		Platform.runLater(() -> {
			updateCheck(btnCheckAIServer, checkAlive);
		});
	};

	protected void onCheckLoginServer() {
		final Pair<Boolean, String> checkAlive = ServerChecker.checkLoginServerAlive();
		Platform.runLater(() -> {
			updateCheck(btnCheckLoginServer, checkAlive);
		});
	};

	protected void onCheckMSSQLDB() {
		final Pair<Boolean, String> checkAlive = DatabaseModel.checMSSQLDBAlive();
		Platform.runLater(() -> {
			updateCheck(btnCheckMSSQLDB, checkAlive);
		});
	};

	protected void onCheckSession() {
		final GlobalVariables gv = GlobalVariables.getInstance();
		// The session check is made for the currently logged-in user held in GlobalVariables.
		final Pair<Boolean, String> checkAlive = ServerChecker.checSession(gv.getLoginUsr());
		Platform.runLater(() -> {
			updateCheck(btnCheckSession, checkAlive);
		});
	};

	protected void updateCheck(Button btn, Pair<Boolean, String> result) {
		// Shrinks the button to an 8x8 status dot. getK is the alive flag: green with no tooltip
		// when true, red with getV's message as tooltip when false.
		btn.setGraphic(null);
		btn.setPrefWidth(8);
		btn.setPrefHeight(8);
		if(result.getK()) {
			ImageView iv = new ImageView(new Image("/ico/green.png"));
			iv.setFitWidth(8);
			iv.setFitHeight(8);
			btn.setGraphic(iv);
			btn.setTooltip(null);
		} else {
			ImageView iv = new ImageView(new Image("/ico/red.png"));
			iv.setFitWidth(8);
			iv.setFitHeight(8);
			btn.setGraphic(iv);
			btn.setTooltip(new Tooltip(result.getV()));
		}
	}
}
