/*
 * Controls the stack animation delay, which is kept in milliseconds and shown in seconds on a
 * slider and a text field. Slider moves, Enter in the text field, and leaving the field all feed
 * setSpeed. setSpeed clamps the value, refreshes both controls and saves it to Config, and the
 * value is then copied to the twin controller in the other inspect pane. The fromEvent flag stops
 * the control updates made inside setSpeed from calling setSpeed again.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import elbelor.cmn.Config;
import elbelor.fx.MyFxController;
import elbelor.mview.GlobalVariables;
import elbelor.util.EtcUtil;

/*===========================================================================*/
/**
 * <PRE>
 * <B>Slider utility pane.</B>
 * </PRE>
 */
/*===========================================================================*/
public class PnImStackAniController extends MyFxController {

  //------------------------------------------------------------
  // fx:define region
  //------------------------------------------------------------

  @FXML
  Slider fxSlider;

  @FXML
  TextField fxTextField;

  //------------------------------------------------------------
  // attributes
  //------------------------------------------------------------

  boolean fromEvent = false;

  private int speed = 20;

  /**
   * Shortest delay, so fastest animation; MIN_SPEED is the longest delay.
   */
  static final int MAX_SPEED = 20;

  static final int MIN_SPEED = 1500;

  public int getSpeed() {
    return getSpeed(speed);
  }

  /**
   * Clamps a delay to 20..1500 ms: 5 gives 20, 5000 gives 1500, and 500 stays 500.
   */
  public static int getSpeed(int speed) {
    return Math.max(MAX_SPEED, Math.min(MIN_SPEED, speed));
  }

  public void setSpeed(int n) {
    speed = getSpeed(n);
    fxTextField.setText(String.format("%.2f", (double) speed / 1000));
    fxSlider.setValue((double) speed / 1000);
    // Cleared only after both controls are set, since their listeners return early while it is
    // true.
    fromEvent = false;
    Config.getInstance().setInt("mView/stackanimation/speed", speed);
    // Writes the config on every call, including the one made from initialize.
    Config.getInstance().Save(null);
  }

  //------------------------------------------------------------
  // methods
  //------------------------------------------------------------

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    speed = Config.getInstance().getInt("mView/stackanimation/speed", speed);

    fxSlider.valueProperty().addListener((ov, o, n) -> {
      if (this.fromEvent)
        return;
      this.fromEvent = true;
      // The slider value is in seconds, so 0.75 becomes 750 ms.
      setSpeed ((int) (n.doubleValue() * 1000));
      otherSidePnlUpdate();
    });
    fxTextField.textProperty().addListener((ov, o, n) -> {
      if (this.fromEvent)
        return;
      this.fromEvent = true;
      // Strips every character except digits and dots; the setText call re-enters this listener,
      // which returns because fromEvent is already true.
      if (!n.matches("[\\d.]*")) {
        fxTextField.setText(n.replaceAll("[^\\d.]", ""));
      }
    });
    fxTextField.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
      if (event.getCode() == KeyCode.ENTER) {
        String strVal = fxTextField.getText();
        double val = EtcUtil.safeCastDbl(strVal);
        // Same seconds-to-milliseconds step as the slider, for example 1.2 giving 1200.
        setSpeed((int) (val * 1000));
        otherSidePnlUpdate();
      }
    });
    fxTextField.focusedProperty().addListener((ov, o, n) -> {
      if (!n) {
        String strVal = fxTextField.getText();
        double val = EtcUtil.safeCastDbl(strVal);
        setSpeed((int) (val * 1000));
        otherSidePnlUpdate();
      }
    });
    // Set before the first setSpeed so that loading the saved value does not echo back through the
    // listeners.
    this.fromEvent = true;
    setSpeed(speed);
  }

  @Override
  public void afterInit() {
  }

  private void otherSidePnlUpdate() {

    GlobalVariables gv = GlobalVariables.getInstance();
    ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();

    VwLayoutSideController lySideCtr = lyctr.getLySideCtr();

    // owner controller is PnInspectAcd
    if (this.getOwnerController() instanceof PnInspectAcdController) {

      // Returns without change if the other pane or its animation controller has not been built
      // yet.
      if (lySideCtr.getInspTpnCtr() == null)
        return;
      if (lySideCtr.getInspTpnCtr().getImStackAniCtr() == null)
        return;
      // The twin's setSpeed does not call otherSidePnlUpdate, so the update stops after one hop.
      lySideCtr.getInspTpnCtr().getImStackAniCtr().setSpeed(this.speed);

    } else if (this.getOwnerController() instanceof PnInspectTpnController) {

      // owner controller is PnInspectTpn
      if (lySideCtr.getInspAcdCtr() == null)
        return;
      if (lySideCtr.getInspAcdCtr().getImStackAniCtr() == null)
        return;
      lySideCtr.getInspAcdCtr().getImStackAniCtr().setSpeed(this.speed);
    }
  }

}
