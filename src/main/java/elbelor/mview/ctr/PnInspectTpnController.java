/*
 * Builds a two-tab panel whose tabs hold horizontal rows of sub-panels, one row for image
 * processing and one for annotation and measurement. The tabs and their scrolling containers are
 * created in initialize, so the tabs exist before any sub-panel does. afterInit then loads each
 * sub-panel from its FXML, adds its root to the matching row and sizes it. Only after every
 * sub-panel is placed does it call each sub-panel's own afterInit. The getters expose the
 * sub-panel controllers, and they return null until afterInit has run.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import elbelor.fx.MyFxController;

public class PnInspectTpnController extends MyFxController {

	/**
	 * Injected from FXML. Whatever tabs the FXML declares are replaced in initialize.
	 */
	@FXML
	TabPane fxTabPn;
	/**
	 * Stays null until initialize creates it, so the two select methods below only take effect
	 * after loading.
	 */
	Tab tab_improc = null;
	Tab tab_annmea = null;

	public void selectImProcTab () {
		fxTabPn.getSelectionModel().select(tab_improc);
	}
	public void selectAnnMeaTab () {
		fxTabPn.getSelectionModel().select(tab_annmea);
	}

	/**
	 * Created when the object is constructed, so initialize can put them into the scroll panes
	 * before afterInit fills them.
	 */
	HBox hbox_improc = new HBox();
	HBox hbox_annmea = new HBox();
	HBox hbox_3d = new HBox();

	/**
	 * Each sub-panel controller is assigned in afterInit, and its getter returns null before then.
	 */
	PnImBrtContController imBrtContCtr=null;						// image process
	PnImEffectBasicController imEffectBasicCtr=null;				// image process
	PnImStackAniController imStackAniCtr=null;						// image process

	public PnImBrtContController getImBrtContCtr() {return imBrtContCtr;}
	public PnImEffectBasicController getImEffectBasicCtr() {return imEffectBasicCtr;}
	public PnImStackAniController getImStackAniCtr() {return imStackAniCtr;}

	PnAmGeneralController amGeneralCtr=null;					// annotation & measurement mode buttons
	PnAmFigureController amFigureCtr=null;				// annotation & measurement mode
	PnAmTextController amTextCtr=null;						// annotation & measurement mode
	PnAmPointController amPointCtr=null;				// annotation & measurement mode
	PnAmLineController amLineCtr=null;					// annotation & measurement mode
	PnAmColorController amColorCtr=null;

	public PnAmGeneralController getAmCtr() { return amGeneralCtr; }
	public PnAmFigureController getAmFigureCtr() { return amFigureCtr; }
	public PnAmTextController getAmTextCtr() { return amTextCtr; }
	public PnAmPointController getAmPointCtr() { return amPointCtr; }
	public PnAmLineController getAmLineCtr() { return amLineCtr; }
	public PnAmColorController getAmColorCtr() { return amColorCtr; }

//	***[[[ IMPLEMENT fxmlLoader -------------------------------------------------------------------------------------- START {
    @Override public void initialize(URL location, ResourceBundle resources) {
		// A top padding of -35 shifts the tab content upward over the header strip, so tabs are
		// switched from code through selectImProcTab and selectAnnMeaTab.
		String strTabHide = String.valueOf(-35);
		fxTabPn.setStyle("-fx-padding: "+strTabHide+" 0 0 0;");

		// Clearing first leaves exactly these two tabs, in this order.
		fxTabPn.getTabs().clear();
		tab_improc = new Tab("Image Process");
		tab_annmea = new Tab("Ann. & Mea.");
		fxTabPn.getTabs().addAll(tab_improc, tab_annmea);

		// tab width 규격화 Scroll pane 활용
		List<Tab> tabs = fxTabPn.getTabs();
		// Each tab gets a ScrollPane whose horizontal bar is always shown, so a row wider than the
		// window scrolls sideways.
		for (Tab tab : tabs) {
			ScrollPane scroll = new ScrollPane();
			scroll.hbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.ALWAYS);
			tab.setContent(scroll);
		}

		// The ScrollPane casts below hold only because the loop above gave every tab a ScrollPane
		// as its content.
		hbox_improc.setStyle("-fx-background-color: #000000");
		hbox_annmea.setStyle("-fx-background-color: #000000");
		hbox_3d.setStyle("-fx-background-color: #000000");

		hbox_improc.setSpacing(2);
		hbox_annmea.setSpacing(2);
		hbox_3d.setSpacing(2);

		((ScrollPane)tab_improc.getContent()).setContent(hbox_improc);
		((ScrollPane)tab_annmea.getContent()).setContent(hbox_annmea);

		// The image-processing tab is shown by default.
		fxTabPn.getSelectionModel().select(tab_improc);

	}

	/**
	 * This must run after initialize, since it fills the rows built there. It also uses
	 * getStage(), which is passed to each sub-panel along with this controller.
	 */
	@Override public void afterInit() {

		//__ IMPROVE PANE _______________________________________ START {
		imBrtContCtr = (PnImBrtContController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnImBrtCont.fxml"), getStage(), this);
		// create returns a MyFxController, so each cast must match the controller type declared in
		// that FXML.
		imEffectBasicCtr = (PnImEffectBasicController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnImEffectBasic.fxml"), getStage(), this);
		imStackAniCtr = (PnImStackAniController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnImStackAni.fxml"), getStage(), this);

		Parent imBrtContPrt = imBrtContCtr.getRoot();
		Parent imEffectBasicPrt = imEffectBasicCtr.getRoot();
		Parent imStackAniPrt = imStackAniCtr.getRoot();

		// Roots appear left to right in this order. The casts that follow require each FXML root
		// to be an AnchorPane. All three roots get height 150, the first two get widths 180 and
		// 500, and the stack-animation pane keeps its own width.
		hbox_improc.getChildren().addAll(imBrtContPrt, imEffectBasicPrt, imStackAniPrt);

		((AnchorPane)imBrtContPrt).setPrefHeight(150);
		((AnchorPane)imEffectBasicPrt).setPrefHeight(150);
		((AnchorPane)imStackAniPrt).setPrefHeight(150);

		((AnchorPane)imBrtContPrt).setPrefWidth(180);
		((AnchorPane)imEffectBasicPrt).setPrefWidth(500);

		//__ }_______________________________________ END IMPROVE PANE

		//___ ANNOTATION & MEASUMENT INFOS _______________________________________ START {

		amGeneralCtr = (PnAmGeneralController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmGeneral.fxml"), getStage(), this);
		amFigureCtr = (PnAmFigureController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmFigure.fxml"), getStage(), this);
		amTextCtr = (PnAmTextController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmText.fxml"), getStage(), this);
		amPointCtr = (PnAmPointController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmPoint.fxml"), getStage(), this);
		amLineCtr = (PnAmLineController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmLine.fxml"), getStage(), this);
		amColorCtr = (PnAmColorController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnAmColor.fxml"), getStage(), this);

		Parent amGeneralPrt = amGeneralCtr.getRoot();
		Parent amFigurePrt = amFigureCtr.getRoot();
		Parent amTextPrt = amTextCtr.getRoot();
		Parent amPointPrt = amPointCtr.getRoot();
		Parent amLinePrt = amLineCtr.getRoot();
		Parent amColorPrt = amColorCtr.getRoot();

		// The display order differs from the creation order, with the text pane placed last. Every
		// root is set to height 150. The widths run from 180 for general, text and line, through
		// 220 for point, to 300 for figure and color.
		hbox_annmea.getChildren().addAll(amGeneralPrt, amFigurePrt,  amPointPrt, amLinePrt, amColorPrt, amTextPrt);
		((AnchorPane)amGeneralPrt).setPrefHeight(150);
		((AnchorPane)amFigurePrt).setPrefHeight(150);
		((AnchorPane)amTextPrt).setPrefHeight(150);
		((AnchorPane)amPointPrt).setPrefHeight(150);
		((AnchorPane)amLinePrt).setPrefHeight(150);
		((AnchorPane)amColorPrt).setPrefHeight(150);

		((AnchorPane)amGeneralPrt).setPrefWidth(180);
		((AnchorPane)amFigurePrt).setPrefWidth(300);
		((AnchorPane)amTextPrt).setPrefWidth(180);
		((AnchorPane)amPointPrt).setPrefWidth(220);
		((AnchorPane)amLinePrt).setPrefWidth(180);
		((AnchorPane)amColorPrt).setPrefWidth(300);
		((AnchorPane)amFigurePrt).setPrefWidth(300);

		//___ }_______________________________________ ANNOTATION & MEASUMENT INFOS

		//....................................................................... CALL AFTER-INIT EVENTS

		imBrtContCtr.afterInit();
		// The sub-panels' afterInit calls come only after all of them are created, attached and
		// sized.
		imEffectBasicCtr.afterInit();
		imStackAniCtr.afterInit();

		// The annotation and measurement sub-panels are initialised in creation order, which is
		// not their display order.
		amGeneralCtr.afterInit();
		amFigureCtr.afterInit();
		amTextCtr.afterInit();
		amPointCtr.afterInit();
		amLineCtr.afterInit();
		amColorCtr.afterInit();



	}
//	}]]] ---------------------------------------------------------------------------------------------------- END







}
