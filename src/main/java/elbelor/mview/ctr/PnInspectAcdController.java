/*
 * Builds an accordion with two titled panes, one for image processing and one for annotation and
 * measurement, each holding a scroll pane around a black VBox. initialize sets up the panes and
 * expands the image pane. afterInit then loads each tool panel from its FXML with this controller
 * as owner, stacks the roots in the two VBoxes, sizes them, and finally calls each
 * sub-controller's afterInit. The sub-controller getters return null until afterInit has run.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Accordion;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import elbelor.cmn.Config;
import elbelor.fx.MyFxController;

/*===========================================================================*/
/**
 * <PRE>
 * <B>Dicom image inspect pane using accordion.</B>
 * </PRE>
 */
/*===========================================================================*/
public class PnInspectAcdController extends MyFxController {

  //------------------------------------------------------------
  // fx:define region
  //------------------------------------------------------------

  @FXML
  Accordion fxAccd;

  //------------------------------------------------------------
  // attributes
  //------------------------------------------------------------

  TitledPane ttpn_improc = null;

  TitledPane ttpn_annmea = null;

  /**
   * Opens the image processing pane; the accordion collapses the other one.
   */
  public void expendImProcTtpn() {
    this.fxAccd.setExpandedPane(this.ttpn_improc);
  }

  public void expendAnnMeaTtpn() {
    this.fxAccd.setExpandedPane(this.ttpn_annmea);
  }

  /**
   * Reports the open pane as 0 for image processing, 1 for annotation and measurement, and -1 when
   * neither is open, as when the accordion is fully collapsed.
   */
  public int getCurrentExpendTtpn() {
    TitledPane cur = this.fxAccd.getExpandedPane();
    if (cur == ttpn_improc) {
      return 0;
    } else if (cur == ttpn_annmea) {
      return 1;
    }
    return -1;
  }

  /**
   * Created with the controller, so they exist before initialize puts them in the scroll panes.
   */
  VBox vbox_improc = new VBox();

  VBox vbox_annmea = new VBox();

  /**
   * Image processing panels, null until afterInit.
   */
  PnImBrtContController imBrtContCtr = null;

  PnImEffectBasicController imEffectBasicCtr = null;

  PnImStackAniController imStackAniCtr = null;

  public PnImBrtContController getImBrtContCtr() {
    return imBrtContCtr;
  }

  public PnImEffectBasicController getImEffectBasicCtr() {
    return imEffectBasicCtr;
  }

  public PnImStackAniController getImStackAniCtr() {
    return this.imStackAniCtr;
  }


  /**
   * Annotation and measurement panels, also filled in afterInit and null before it.
   */
  PnAmGeneralController amGeneralCtr = null;

  PnAmFigureController amFigureCtr = null;

  PnAmPointController amPointCtr = null;

  PnAmLineController amLineCtr = null;

  PnAmColorController amColorCtr = null;

  PnAmTextController amTextCtr = null;

  public PnAmGeneralController getAmGenralCtr() {
    return amGeneralCtr;
  }

  public PnAmFigureController getAmFigureCtr() {
    return amFigureCtr;
  }

  public PnAmPointController getAmPointCtr() {
    return amPointCtr;
  }

  public PnAmLineController getAmLineCtr() {
    return amLineCtr;
  }

  public PnAmColorController getAmColorCtr() {
    return amColorCtr;
  }

  public PnAmTextController getAmTextCtr() {
    return amTextCtr;
  }

  //------------------------------------------------------------
  // methods
  //------------------------------------------------------------

  @Override
  public void initialize(URL location, ResourceBundle resources) {

    // Removes any panes from the FXML so the accordion holds only the two built here, in this
    // order.
    this.fxAccd.getPanes().clear();

    ttpn_improc = new TitledPane("Image Process", null);
    ttpn_annmea = new TitledPane("Ann. & Mea.", null);
    this.fxAccd.getPanes().addAll(ttpn_improc, ttpn_annmea);

    List<TitledPane> ttlpns = this.fxAccd.getPanes();
    for (TitledPane ttlpn : ttlpns) {
      ScrollPane scroll = new ScrollPane();
      // The vertical bar is always shown, whether or not the content overflows.
      scroll.vbarPolicyProperty().set(ScrollPane.ScrollBarPolicy.ALWAYS);
      ttlpn.setContent(scroll);
    }

    // The loop above set each titled pane's content to a ScrollPane, and the casts below depend on
    // that.
    vbox_improc.setStyle("-fx-background-color: #000000");
    vbox_annmea.setStyle("-fx-background-color: #000000");
    vbox_improc.setSpacing(2);
    vbox_annmea.setSpacing(2);

    ((ScrollPane) ttpn_improc.getContent()).setContent(vbox_improc);
    ((ScrollPane) ttpn_annmea.getContent()).setContent(vbox_annmea);

    // The image processing pane starts open, though the sub-panels it shows are only added in
    // afterInit.
    this.fxAccd.setExpandedPane(this.ttpn_improc);
  }

  @Override
  public void afterInit() {
    // Each sub-panel is created with this controller as owner; PnImStackAniController checks that
    // owner to tell which inspect pane it belongs to.
    imBrtContCtr = (PnImBrtContController) PnImBrtContController.create(this.getClass().getResource("/elbelor/mview/vw/PnImBrtCont.fxml"), this.getStage(), this);
    imEffectBasicCtr = (PnImEffectBasicController) PnImEffectBasicController.create(this.getClass().getResource("/elbelor/mview/vw/PnImEffectBasic.fxml"), this.getStage(), this);
    imStackAniCtr = (PnImStackAniController) PnImStackAniController.create(this.getClass().getResource("/elbelor/mview/vw/PnImStackAni.fxml"), this.getStage(), this);

    Parent imBrtContPrt = imBrtContCtr.getRoot();
    Parent imEffectBasicPrt = imEffectBasicCtr.getRoot();
    Parent imStackAniPrt = imStackAniCtr.getRoot();

    // The order of addAll is the top-to-bottom order in the image processing pane.
    vbox_improc.getChildren().addAll(imBrtContPrt, imEffectBasicPrt, imStackAniPrt);

    ((AnchorPane) imBrtContPrt).setPrefWidth(200);
    ((AnchorPane) imEffectBasicPrt).setPrefWidth(200);
    ((AnchorPane) imStackAniPrt).setPrefWidth(200);

    ((AnchorPane) imEffectBasicPrt).setPrefHeight(330);

    amGeneralCtr = (PnAmGeneralController) PnAmGeneralController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmGeneral.fxml"), this.getStage(), this);
    amFigureCtr = (PnAmFigureController) PnAmFigureController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmFigure.fxml"), this.getStage(), this);
    amPointCtr = (PnAmPointController) PnAmPointController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmPoint.fxml"), this.getStage(), this);
    amLineCtr = (PnAmLineController) PnAmLineController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmLine.fxml"), this.getStage(), this);
    amColorCtr = (PnAmColorController) PnAmColorController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmColor.fxml"), this.getStage(), this);
    amTextCtr = (PnAmTextController) PnAmTextController.create(this.getClass().getResource("/elbelor/mview/vw/PnAmText.fxml"), this.getStage(), this);

    Parent amGeneralPrt = amGeneralCtr.getRoot();
    Parent amFigurePrt = amFigureCtr.getRoot();
    Parent amPointPrt = amPointCtr.getRoot();
    Parent amLinePrt = amLineCtr.getRoot();
    Parent amColorPrt = amColorCtr.getRoot();
    Parent amTextPrt = amTextCtr.getRoot();

    // The roots are cast to AnchorPane below, so each of these FXML files needs an AnchorPane root
    // or a ClassCastException follows.
    vbox_annmea.getChildren().addAll(amGeneralPrt, amFigurePrt, amPointPrt, amLinePrt, amColorPrt, amTextPrt);

    ((AnchorPane) amGeneralPrt).setPrefWidth(200);
    ((AnchorPane) amFigurePrt).setPrefWidth(200);
    ((AnchorPane) amPointPrt).setPrefWidth(200);
    ((AnchorPane) amLinePrt).setPrefWidth(200);
    ((AnchorPane) amColorPrt).setPrefWidth(200);
    ((AnchorPane) amTextPrt).setPrefWidth(200);

    ((AnchorPane) amGeneralPrt).setPrefHeight(150);
    // The figure panel gets 200 plus the largest extra that any enabled option needs, not their
    // sum: breast extraction alone gives 240, and export segmentation alone or both options give
    // 270.
    double heightFigure = 200;
    double height2Add = 0;
    if (Config.getInstance().getBoolean("mView/operation/enable/breastextraction", false))
      height2Add = Math.max(height2Add, 40);
    if (Config.getInstance().getBoolean("mView/operation/enable/exportsegmentation", false))
      height2Add = Math.max(height2Add, 70);
    ((AnchorPane) amFigurePrt).setPrefHeight(heightFigure + height2Add);
    ((AnchorPane) amPointPrt).setPrefHeight(180);
    ((AnchorPane) amLinePrt).setPrefHeight(150);
    ((AnchorPane) amColorPrt).setPrefHeight(200);
    ((AnchorPane) amTextPrt).setPrefHeight(140);

    // sub-controller
    imBrtContCtr.afterInit();
    // Like the call above it, this runs only once every panel is created, added and sized.
    imEffectBasicCtr.afterInit();
    imStackAniCtr.afterInit();
    amGeneralCtr.afterInit();
    amFigureCtr.afterInit();
    amTextCtr.afterInit();
    amPointCtr.afterInit();
    amLineCtr.afterInit();
    amColorCtr.afterInit();
  }

}
