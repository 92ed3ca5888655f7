/*
 * Holds one main window. It loads the worklist and layout scenes into a stage, registers itself in
 * the shared GlobalVariables map, and switches the stage between the two scenes and among the
 * layout scene's cursors. create must run first, because changeScn and setLyScnCursor dereference
 * the controllers it builds. Focus changes make an instance the active one in GlobalVariables.
 * Close requests store the window position in Config, and closing instance 1 also ends the whole
 * application.
 */
package elbelor.mview;

import java.net.URL;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Cursor;
import javafx.scene.ImageCursor;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.ctr.ScnLayoutController;
import elbelor.mview.ctr.ScnWorklistController;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.util.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainStgInst {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	//
	// member
	//
	private int instno = 0;
	/**
	 * Stays null until create gets past its early return.
	 */
	private Stage mainStg = null;
	private ScnWorklistController wkCtr = null;
	private ScnLayoutController lyCtr = null;
	/**
	 * Starts at WK to match the worklist scene that create puts on the stage first.
	 */
	private MVSCN mvscn = MVSCN.WK;
	/**
	 * Records the cursor last applied, so that setLyScnCursor skips a request for the cursor
	 * already shown.
	 */
	private MVCURSOR lyscnCursor = MVCURSOR.NONE;

	/**
	 * The cursor images are loaded from the classpath when the object is constructed, each with
	 * its hotspot at (32, 32); if a resource is missing, getResource returns null and construction
	 * fails.
	 */
	private ImageCursor cusorDragTabCopy = new ImageCursor(new Image(this.getClass()
			.getResource("/cursor/drag_tabcopy.png")
			.toString()), 32, 32);
	private ImageCursor cusorDragCellCopy = new ImageCursor(new Image(this.getClass()
			.getResource("/cursor/drag_cellcopy.png")
			.toString()), 32, 32);
	private ImageCursor cusorJogHor = new ImageCursor(new Image(this.getClass()
			.getResource("/cursor/jog_hor.png")
			.toString()), 32, 32);
	private ImageCursor cusorJogVer = new ImageCursor(new Image(this.getClass()
			.getResource("/cursor/jog_ver.png")
			.toString()), 32, 32);

	//
	// enum
	//
	public enum MVSCN {
		WK, // Worklist
		LY // Layout
	}

	/**
	 * ROWMOVE and NONE have no case of their own in setLyScnCursor, so both end up with the
	 * default cursor.
	 */
	public enum MVCURSOR {
		NONE,
		TABCOPY,
		CELLMOVE,
		ROWMOVE,
		JOGHOR,
		JOGVER,
		TRANSPARENT,
	}

	//
	// constructor
	//
	public MainStgInst() {
	}

	//
	// getter
	//
	public int getInstno() {
		return instno;
	}

	public Stage getMainStage() {
		return mainStg;
	}

	public ScnWorklistController getScnWorklistController() {
		return wkCtr;
	}

	public ScnLayoutController getScnLayoutController() {
		return lyCtr;
	}

	public void create(Stage stg) {

		GlobalVariables gv = GlobalVariables.getInstance();
		// Counts the instances that are already registered; when there are more than one, this
		// instance stays unregistered with a null stage and null controllers, and nothing is
		// shown.
		if(gv.getMainStgInstCnt() > 1) {
			log.trace("MainStgInst.create() : 2nd instance is aleady opened !!!");
			return;
		}

		// record user activity on mouse press
		stg.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> gv.updateLastAliveAction());

		//
		mainStg = stg;
		// Registered before the scenes are built, so the map already holds this instance while the
		// controllers initialise.
		gv.addMainStgInstMap(stg, this);

		Config.getInstance();

		// css file
		URL cssUrl = this.getClass().getResource("/aqua_black.css");

		// fxml file
		URL wkfxml = this.getClass().getResource("/elbelor/mview/vw/ScnWorklist.fxml");
		URL lyfxml = this.getClass().getResource("/elbelor/mview/vw/ScnLayout.fxml");

		double w = stg.getWidth();
		double h = stg.getHeight();

		// Both scenes are sized to the stage's current width and height and share the same
		// stylesheet.
		wkCtr = (ScnWorklistController)MyFxSceneController.create(wkfxml, stg, w, h, cssUrl, /*loadNot*/false);
		lyCtr = (ScnLayoutController)MyFxSceneController.create(lyfxml, stg, w, h, cssUrl, /*loadNot*/true);
		// The instance number comes from the worklist controller and decides the title, the close
		// behaviour and the Config key the position is saved under.
		instno = wkCtr.getInstanceNo();
		log.trace("MainStgInst.create() instno = " + instno);

		// title
		String title = "m V i e w";
		if(GlobalVariables.getInstance().isViewer()) title += " (viewer)";
		// For example, instance 2 in viewer mode gets the title "m V i e w (viewer) - Sync.
		// Window".
		if(instno > 1)               title += " - Sync. Window";
		stg.setTitle(title);

		// 表示
		stg.show();
		// The worklist scene goes on first, matching the initial mvscn of WK; the layout scene is
		// only attached later by changeScn.
		stg.setScene(wkCtr.getScene());
		wkCtr.afterInit();
		lyCtr.afterInit();
		// The toolbar plugin is added only after the layout controller's afterInit has run.
		lyCtr.addPlugin2ToolBar3();

		// フォーカスを得たインスタンスをアクティブにする
		MainStgInst msi = this;
		stg.focusedProperty().addListener(new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> ov, Object oldValue, Object newValue) {
				boolean b = (Boolean)newValue;
				if(b == true) {
					GlobalVariables.getInstance().setActiveMainStgInst(msi);
				}
			}
		});
		// Also marks this window active right away, without waiting for a focus change to be
		// reported.
		gv.setActiveMainStgInst(this);

		if(instno == 1) {
			// Closing instance 1 saves the positions (and instance 2's, if it exists), calls
			// App.end, then exits both JavaFX and the JVM, so every other window closes with it.
			stg.setOnCloseRequest(e -> {
				log.trace("Save geometry instance1");
				saveGeometryPosition();
				App.end();

				Platform.exit();
				System.exit(0);
			});
		}else {
			// Any other instance only saves its position and removes itself from the map, and the
			// application keeps running.
			stg.setOnCloseRequest(e -> {
				log.trace("Save geometry instance {}", instno);
				saveGeometryPosition();
				gv.delMainStgInstMap(stg);
			});
		}
	}

	/**
	 * Keys have the form "mView/geometry/instance%d/position"; for instance 2 that gives
	 * "mView/geometry/instance2/position".
	 */
	public void saveGeometryPosition() {
		Stage stg = getMainStage();
		int instno = getInstno();

		// instance1のClose時、instance2があるときだけ instance2のstage1があるときだけinstance2の位置を保存
		if(instno == 1) {
			GlobalVariables gv = GlobalVariables.getInstance();
			if(gv.getMainStgInstCnt() > 1) {
				// The entry at index 1 of the registry is stored under the instance2 key whatever
				// its own instance number is.
				MainStgInst subStgInst = gv.getMainStgs(1);
				if(subStgInst != null) {
					Config.getInstance().setString(String.format("mView/geometry/instance%d/position", 2)
									, ScreenPositionUtil.getStagePosition(subStgInst.getMainStage()));
				}
			}
		}

		if(stg != null) {
			Config.getInstance().setString(String.format("mView/geometry/instance%d/position", instno)
									, ScreenPositionUtil.getStagePosition(stg));
			// Config is written out only here, so the instance-2 value set above is persisted only
			// when this instance's stage is non-null.
			Config.getInstance().Save(null);
		}

	}

	public MVSCN getCurScn() {
		return mvscn;
	}

	/**
	 * Does nothing when the requested scene is already current or when either scene is null.
	 */
	public void changeScn(MVSCN scn) {

		Scene wkscn = wkCtr.getScene();
		Scene lyscn = lyCtr.getScene();
		if(mvscn.equals(scn) == false && wkscn != null && lyscn != null) {

			if(scn.equals(MVSCN.WK)) {
				// WorklistScene
				MyFxGui.sceneChange(mainStg, wkscn);
				// onShown(true) is called after the worklist is back on the stage; when leaving,
				// onShown(false) is called before the switch.
				wkCtr.onShown(true);
			}else if(scn.equals(MVSCN.LY)) {
				// LayoutScene
				wkCtr.onShown(false);
				MyFxGui.sceneChange(mainStg, lyscn);
			}
			mvscn = scn;
			// Runs after mvscn has been updated.
			GlobalVariables.getInstance().updateCurrentData();

			// 非同期タスクキルフラグ
			LayoutViewModel vm2 = lyCtr.getCurViewModel();
			// Any switch, in either direction, sets the cancel flag on the current layout view
			// model.
			if(vm2 != null) vm2.cancelFlag = true;
		}
	}

	public MVCURSOR getLyScnCursor() {
		return lyscnCursor;
	}

	/**
	 * Does nothing when the layout scene is null or the cursor is unchanged; a request made while
	 * the scene is null is not recorded.
	 */
	public void setLyScnCursor(MVCURSOR cursor) {

		Scene lyscn = lyCtr.getScene();
		if(lyscn != null && lyscnCursor.equals(cursor) == false) {


			switch(cursor) {
			case TABCOPY:
				lyscn.setCursor(cusorDragTabCopy);
				break;
			case CELLMOVE:
				lyscn.setCursor(cusorDragCellCopy);
				break;
			case JOGHOR:
				lyscn.setCursor(cusorJogHor);
				break;
			case JOGVER:
				lyscn.setCursor(cusorJogVer);
				break;
			case TRANSPARENT:
				// Cursor.NONE hides the pointer completely.
				lyscn.setCursor(Cursor.NONE);
				break;
			case NONE:
			default:
				lyscn.setCursor(Cursor.DEFAULT);
				break;
			}

			lyscnCursor = cursor;
		}
	}



}
