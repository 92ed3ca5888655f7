/*
 * Provides the general annotation panel: a save button, a checkbox for showing measures and a
 * checkbox for dragging polygons. Saving runs on a daemon worker thread that finds the layout view
 * model of this controller's stage, passes its annotation list and the login session id to
 * AmGlobal.saveAms, and posts the result dialog back to the FX thread. Both checkboxes start from
 * the AmGlobal singleton's flags and write changes back to it; only the measure toggle also
 * redraws the current layout.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.vm.LayoutViewModel;

public class PnAmGeneralController extends MyFxController {
	
	@FXML Button fxSaveBtn;
	@FXML CheckBox fxShowMeasure;
	@FXML CheckBox fxPolylineDrag;
		
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Annotation 저장 Event 연결
		fxSaveBtn.setOnAction((event)->{		
			// Inside the anonymous Runnable `this` would mean the Runnable, so the controller is
			// captured here to reach getStage() from run().
			MyFxController myfxctr = this;
			// The whole lookup and AmGlobal.saveAms run on this worker thread, so the FX
			// application thread stays free while the save is in progress.
			Thread tr = new Thread( new Runnable() {
				@Override
				public void run() {
					GlobalVariables gv = GlobalVariables.getInstance();					
					ScnLayoutController scnLyCtr = gv.getMainStgInst(myfxctr.getStage()).getScnLayoutController();
					LayoutViewModel vm = scnLyCtr.getLyContCtr().getCurViewModel();
					List<AnnMea> ams = vm.getAms();
					
					// With no logged-in user the empty string is passed to saveAms as the session
					// id.
					String sessionID = "";
					if( GlobalVariables.getInstance().getLoginUsr() != null )
						sessionID = GlobalVariables.getInstance().getLoginUsr().getSessionId();
					boolean bResult = AmGlobal.saveAms(sessionID, ams);
					
					if( bResult ) {
						// Dialogs have to be shown on the FX application thread, so both outcomes
						// are posted with Platform.runLater instead of being shown from the
						// worker.
						Platform.runLater( ()-> {
							MyFxAlert.showMsgBox("Saving annotations is completed.", MyFxAlert.NORMAL_WAIT);
						} );						
					} else {
						Platform.runLater( ()-> {
							MyFxAlert.showWarningBox("Saving annotations failed.", MyFxAlert.NORMAL_WAIT);
						} );
					}					
				}
			});
			// As a daemon, an unfinished save does not keep the JVM alive when the application
			// exits.
			tr.setDaemon(true);
			tr.start();
		});
		
		AmGlobal amg = AmGlobal.getInstance();
		
		// 측정 선 표시
		fxShowMeasure.setSelected( amg.isMeasuresVisible() );				
		fxShowMeasure.selectedProperty().addListener( (ov, oldval, newval)-> {
			// The layout is refreshed only when the new value differs from the global flag, so an
			// unchanged value causes no redraw.
			if( amg.isMeasuresVisible() != newval ) {				
				amg.setMeasuresVisible(newval);
				
				// Layout 갱신
				GlobalVariables gv = GlobalVariables.getInstance();					
				ScnLayoutController scnLyCtr = gv.getMainStgInst(getStage()).getScnLayoutController();
				LayoutViewModel vm = scnLyCtr.getLyContCtr().getCurViewModel();
				// Redraws the annotations of the current view so the changed visibility appears at
				// once.
				vm.refreshAm();
			}
		});
		
		// 다각형 도형 잡고 이동하기
		fxPolylineDrag.setSelected( amg.isDrawPolygonDrag() );
		fxPolylineDrag.selectedProperty().addListener( new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean oldval, Boolean newval) {
				// This flag is only stored; unlike measure visibility, no layout refresh follows.
				if( amg.isDrawPolygonDrag() != newval ) 
					amg.setDrawPolygonDrag(newval);				
			}
		});
	}

	@Override
	public void afterInit() {
	}
	
}
