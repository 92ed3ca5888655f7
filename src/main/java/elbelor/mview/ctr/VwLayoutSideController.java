/*
 * Runs a side panel whose tab pane holds a history list and an inspector, and rearranges both when
 * the panel switches between a side (vertical) and a top/bottom (horizontal) layout. initialize
 * styles the header labels and both history containers and installs their wheel handlers.
 * afterInit then loads the two inspector panels, builds the header and history for the vertical
 * layout and attaches the history view model. onChangeBottomPos swaps the scroll pane's content,
 * the header box and the anchored inspector. The brightness and contrast setters push one clamped
 * value to both inspector panels so they stay in step.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import lombok.Getter;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.mview.GlobalVariables;
import elbelor.mview.vm.HistoryCell;
import elbelor.mview.vm.HistoryViewModel;

public class VwLayoutSideController extends MyFxController {

  @FXML TabPane fxTapPn;

  @FXML ScrollPane fxHisScrollPn;
  @FXML AnchorPane fxInspApn, fxHisHeader;

  /**
   * Indexes 0 and 1 assume the history tab comes first and the inspector tab second in the tab
   * pane.
   */
  public void selectHistoryViewTab() { fxTapPn.getSelectionModel().select(0); }
  public void selectInspectorTab() { fxTapPn.getSelectionModel().select(1); }
  public int getSelectedTab() { return fxTapPn.getSelectionModel().getSelectedIndex(); }

  // Variables of history view area
  Label fxTitle = new Label("History"), fxTobLbl = new Label();
  /**
   * False means the side (vertical) layout, which afterInit builds first; onChangeBottomPos
   * compares against it to skip redundant rebuilds.
   */
  private boolean bSideAspectBottomHor = false;
  
  /**
   * Shared model whose current cells are copied into whichever of hisHbx or hisVbx matches the
   * layout.
   */
  private HistoryViewModel histvw = new HistoryViewModel(); 
  /**
   * Only one of these two containers is the scroll pane's content at a time; the other keeps its
   * old children until fillHistory runs for its layout.
   */
  private HBox hisHbx = new HBox();
  private VBox hisVbx = new VBox();
  
  // Variables of inspector area
  @Getter private PnInspectAcdController inspAcdCtr = null;
  /**
   * Both inspector controllers stay null until afterInit, so the brightness and contrast setters
   * must not be called before it.
   */
  @Getter private PnInspectTpnController inspTpnCtr = null;

  // Constants
  private final double _SCROLL_SENSIBILITY_VERTICAL = 1.;
  /**
   * Multiplies the wheel delta into pixels: a delta of 40 moves 240 px horizontally but only 40 px
   * vertically.
   */
  private final double _SCROLL_SENSIBILITY_HORIZONTAL = 6.;

  public void updateTitle() {
    String strTitle = histvw.getType().toString();
    fxTitle.setText(strTitle);
    // Keeps the user data equal to the new text, as initialize does, before the history is
    // refilled for the new type.
    fxTitle.setUserData(fxTitle.getText());
    updateSelection();
  }
  public void setTopLbl(String s) { 
    fxTobLbl.setText(s); 
    // The tooltip repeats the full text in case the label is cut short in the narrow vertical
    // header.
    fxTobLbl.setTooltip(new Tooltip(s));
  }

  public boolean isSideAspectBottomHor() { return bSideAspectBottomHor; }

  public HistoryViewModel getHistoryViewModel() { return histvw; }

  @Override
  public void initialize(URL location, ResourceBundle resources) {

    // Initialize style and register event handlers of history view area
    fxTitle.setUserData(fxTitle.getText());
    fxTitle.setStyle("-fx-alignment:CENTER; -fx-padding:1; " +
                     "-fx-font-size: 13; -fx-text-fill: white; -fx-font-weight: bold; "+
                   "-fx-border-color: grey;");
    fxTitle.setAlignment(Pos.CENTER);
    fxTitle.setPrefWidth(150);
    
    fxTobLbl.setAlignment(Pos.CENTER_LEFT);
    
    // A negative top padding of 35 px shifts the tab pane's content upward over its tab headers,
    // so tabs are switched through the select methods.
    String strTabHide = String.valueOf(-35);
    fxTapPn.setStyle("-fx-padding: "+strTabHide+" 0 0 0;");
      
    hisHbx.setStyle("-fx-background-color:#101010;");
    hisHbx.setPrefWidth(800.);
    hisHbx.setPrefHeight(37);
    hisHbx.setAlignment(Pos.CENTER_LEFT);
    hisHbx.setSpacing(5);
      
    hisVbx.setStyle("-fx-background-color:#101010;");
    hisVbx.setPrefWidth(120.);
    hisVbx.setPrefHeight(600);
    hisVbx.setAlignment(Pos.TOP_CENTER);
    hisVbx.setSpacing(5);
    
    fxHisScrollPn.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
    fxHisScrollPn.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
    // The vertical container is the initial content, matching bSideAspectBottomHor being false.
    fxHisScrollPn.setContent(hisVbx);
    
    // Register event handlers
    hisHbx.setOnScroll(new EventHandler<ScrollEvent>() {
      @Override
      public void handle(ScrollEvent event) {
        // The wheel delta in pixels is divided by the content width to get the change in
        // normalized Hvalue: delta -40 becomes -240 px, and on 1200 px of content Hvalue rises by
        // 0.2.
        double deltaY = event.getDeltaY()*_SCROLL_SENSIBILITY_HORIZONTAL;
        double width = fxHisScrollPn.getContent().getBoundsInLocal().getWidth();
        double hValue = fxHisScrollPn.getHvalue();
        fxHisScrollPn.setHvalue(hValue + -deltaY/width); //-deltaY to have (natural) direction of movement
        fxHisScrollPn.setVvalue(0.);
      }
    });

    hisVbx.setOnScroll(new EventHandler<ScrollEvent>() {
      @Override
      public void handle(ScrollEvent event) {
        // Same conversion against content height: delta -60 on 600 px of content raises Vvalue by
        // 0.1.
        double deltaY = event.getDeltaY()*_SCROLL_SENSIBILITY_VERTICAL;
        double height = fxHisScrollPn.getContent().getBoundsInLocal().getHeight();
        double vValue = fxHisScrollPn.getVvalue();
        fxHisScrollPn.setHvalue(0.);
        fxHisScrollPn.setVvalue(vValue + -deltaY/height); //-deltaY to have (natural) direction of movement
      }
    });

  }
  @Override
  public void afterInit() {
    URL url;

    // Initialize inspector editing panel for top/bottom orientation
    url = VwLayoutSideController.this.getClass().getResource("/aqua_black.css");
    // The top/bottom panel's root is added, anchored to all edges and removed again, so its
    // anchors are already set when onChangeBottomPos re-adds it; the side panel stays as the
    // visible inspector.
    inspTpnCtr = (PnInspectTpnController)create(
        getClass().getResource("/elbelor/mview/vw/PnInspectTpn.fxml"), getStage(), this);
    Parent oprTpnPrt = inspTpnCtr.getRoot();
    fxInspApn.getChildren().add(oprTpnPrt);
    MyFxGui.setAnchor(fxInspApn, oprTpnPrt, 0.0, 0.0, 0.0, 0.0);
    fxInspApn.getChildren().remove(oprTpnPrt);

    // Initialize inspector editing panel for side orientation
    inspAcdCtr = (PnInspectAcdController)create(
        getClass().getResource("/elbelor/mview/vw/PnInspectAcd.fxml"), getStage(), this);
    Parent oprAcdPrt = inspAcdCtr.getRoot();
    fxInspApn.getChildren().add(oprAcdPrt);
    MyFxGui.setAnchor(fxInspApn, oprAcdPrt, 0.0, 0.0, 0.0, 0.0);
    
    // Both sub-controllers finish setup only after their roots have been anchored.
    inspTpnCtr.afterInit(); inspAcdCtr.afterInit();
    
    fillHeader(bSideAspectBottomHor);
    
    // The type is set before the history is filled and attached, so the first fill uses the
    // History cells.
    histvw.setType(HistoryViewModel.Type.History);
    fillHistory(bSideAspectBottomHor);

    ScnLayoutController scnLyCtr = GlobalVariables.getInstance().
        getMainStgInst(getStage()).getScnLayoutController();
    MyFxGui.avoidCtlFocus(fxTapPn, scnLyCtr.getScnLyApn());

    // The vertical container is attached because the initial layout is vertical; onChangeBottomPos
    // re-attaches on each switch.
    histvw.attach(hisVbx, getStage());
  }


  public void onChangeBottomPos(boolean b) {
    if(b == bSideAspectBottomHor) return;
    bSideAspectBottomHor = b;

    // Clearing removes whichever inspector root is shown before the branch adds the other one.
    fxInspApn.getChildren().clear();
    if(b) {
      fillHeader(b);

      fillHistory(b);
      // Horizontal layout scrolls sideways only, mirroring the vertical branch's policies.
      fxHisScrollPn.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
      fxHisScrollPn.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      fxHisScrollPn.setContent(hisHbx);

      histvw.attach(hisHbx, getStage());

      Parent prt = inspTpnCtr.getRoot();
      fxInspApn.getChildren().add(prt);
      MyFxGui.setAnchor(fxInspApn, prt, 0.0, 0.0, 0.0, 0.0);
    } else {
      fillHeader(b);

      fillHistory(b);
      fxHisScrollPn.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
      fxHisScrollPn.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
      fxHisScrollPn.setContent(hisVbx);

      histvw.attach(hisVbx, getStage());

      Parent prt = inspAcdCtr.getRoot();
      fxInspApn.getChildren().add(prt);
      MyFxGui.setAnchor(fxInspApn, prt, 0.0, 0.0, 0.0, 0.0);
    }
  }
  
  protected void fillHeader(boolean bHor) {
    // The two labels are reused in both layouts; clearing drops the old box, and adding the labels
    // to a new box moves them out of the old one.
    fxHisHeader.getChildren().clear();
    if(bHor) {
      HBox hboxHeader = new HBox();
      Region spacer = new Region();

      hboxHeader.setSpacing(5);
      // The growing spacer after the labels takes the remaining width in the top/bottom header.
      hboxHeader.getChildren().addAll(fxTitle, fxTobLbl, spacer);

      HBox.setHgrow(fxTitle, Priority.ALWAYS);
      HBox.setHgrow(fxTobLbl, Priority.ALWAYS);
      HBox.setMargin(fxTobLbl, new Insets(5, 0, 5, 0));
      HBox.setHgrow(spacer, Priority.ALWAYS);

      fxHisHeader.getChildren().add(hboxHeader);
      MyFxGui.setAnchor(fxHisHeader, hboxHeader, 0.0); // All when top/bottom
    } else {
      VBox vboxHeader = new VBox();

      vboxHeader.setSpacing(5);
      vboxHeader.getChildren().addAll(fxTitle, fxTobLbl);

      VBox.setVgrow(fxTitle, Priority.NEVER);
      VBox.setVgrow(fxTobLbl, Priority.SOMETIMES);
      VBox.setMargin(fxTobLbl, new Insets(5, 0, 5, 0));

      fxHisHeader.getChildren().add(vboxHeader);
      MyFxGui.setAnchor(fxHisHeader, vboxHeader, 0.0);
    }
  }
  
  /**
   * Refills only the container for the given layout; when the model returns null cells, the
   * container is left empty.
   */
  private void fillHistory(boolean bHor) {
    if(bHor) {
      hisHbx.getChildren().clear();
      List<HistoryCell> hcs = histvw.getCurHcs();
      if(hcs != null) {
        for(HistoryCell hc : hcs)
          hisHbx.getChildren().add(hc.getApn());
      } else return;
    } else {
      hisVbx.getChildren().clear();
      List<HistoryCell> hcs = histvw.getCurHcs();
      if(hcs != null) {
        for(HistoryCell hc : hcs)
          hisVbx.getChildren().add(hc.getApn());
      } else return;
    }

  }

  public void updateSelection() { // Reupdate history trees of and relations to selected viewer
    // Containers are refilled first, then the model refreshes its selection state.
    fillHistory(bSideAspectBottomHor);
    histvw.updateSelection();
  }

  public void updateCtl_ImBrightness(double d) {
    // Clamps to the range -1 to 1: 1.7 becomes 1 and -3 becomes -1, before both inspectors receive
    // the same value.
    d = d > 1. ? 1. : d < -1. ? -1. : d;
    inspAcdCtr.getImBrtContCtr().updateCtl_Brightness(d);
    inspTpnCtr.getImBrtContCtr().updateCtl_Brightness(d);
  }
  public void updateCtl_ImContrast(double d) {
    d = d > 1. ? 1. : d < -1. ? -1. : d;
    inspAcdCtr.getImBrtContCtr().updateCtl_Contrast(d);
    inspTpnCtr.getImBrtContCtr().updateCtl_Contrast(d);
  }

  /**
   * Pages the history forward by one viewport, wrapping to the start when the end is already
   * reached.
   */
  public void scrollToAreaBelowVisible() {
    ScrollPane scrollPane = fxHisScrollPn;

    // Get the total content height and the viewport height
    Region content = (Region) scrollPane.getContent(); // The VBox or HBox inside the ScrollPane
    double totalHeight = content.getBoundsInLocal().getHeight(); // Full content height
    double totalWidth = content.getBoundsInLocal().getWidth();
    // Content taller than 50 px is taken as the vertical list; the horizontal row has a preferred
    // height of 37, so it goes to the width branch.
    if(totalHeight > 50.) {
      double visibleHeight = scrollPane.getViewportBounds().getHeight(); // Layout panel height
      double vValue = scrollPane.getVvalue(); // Current vertical scroll position (normalized)

      // Scroll logic:
      // 1. Calculate the current absolute pixel position of the layout panel top.
      double currentPosition = vValue * (totalHeight - visibleHeight);

      // 2. Calculate the new position by adding the layout panel height (visibleHeight)
      double newPosition = currentPosition + visibleHeight; // scroll by the layout height
      // A 60 px overlap is kept so the previous view's last part stays visible. With Vvalue 0.2,
      // 1000 px of content and a 300 px viewport, the new position is 140+300-60 = 380, giving
      // 380/700 ≈ 0.54.
      newPosition += visibleHeight>60. ? -60 : 0;

      // 3. Convert the new position back to the normalized vValue
      double newVValue = Math.max(0, Math.min(1, newPosition / (totalHeight - visibleHeight)));

      // 4. Scroll to the new position
      if(vValue == 1.) newVValue = 0.;
      // At Vvalue 1 the view wraps back to the top instead of staying at the bottom.
      scrollPane.setVvalue(newVValue);
    }
    else {
      double visibleWidth = scrollPane.getViewportBounds().getWidth(); 
      double hValue = scrollPane.getHvalue(); 
      double currentPosition = hValue * (totalWidth - visibleWidth);
      double newPosition = currentPosition + visibleWidth;
      // Horizontal paging keeps a 100 px overlap: with Hvalue 0.5, 2000 px of content and an 800
      // px viewport, 600+800-100 = 1300, and 1300/1200 is clamped to 1.
      newPosition += visibleWidth>100. ? -100 : 0;
      double newHValue = Math.max(0, Math.min(1, newPosition / (totalWidth - visibleWidth)));
      if(hValue == 1.) newHValue = 0.;
      scrollPane.setHvalue(newHValue);
    }
  }

}
