/*
 * Keeps the brightness and contrast of the current viewport in step with two sliders. A slider
 * move stores the value, shows it with two decimals in its text field, and pushes it through
 * onBrightness or onContrast to the current viewport of this stage's layout. updateCtl_Brightness
 * and updateCtl_Contrast set a value from outside, and a guard flag lets the slider follow that
 * value without pushing it back. The clear buttons reset a value to zero and push it at once.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;

import elbelor.cmn.Viewport;
import elbelor.fx.MyFxController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.vm.LayoutViewModel;

/*===========================================================================*/
/**
 * <PRE>
 * <B>Brightness and contrast utility pane.</B>
 * </PRE>
 */
/*===========================================================================*/
public class PnImBrtContController extends MyFxController {

  //------------------------------------------------------------
  // fx:define region
  //------------------------------------------------------------

  @FXML
  AnchorPane fxAncPn;

  //------------------------------------------------------------
  // attributes
  //------------------------------------------------------------

  // apply
  private double brightness = 0.0;
  /**
   * Last value taken from the contrast slider or set by updateCtl_Contrast; onContrast sends this
   * field, not the slider's value.
   */
  private double contrast = 0.0;

  public double getBrightness() {
    return brightness;
  }

  public double getContrast() {
    return contrast;
  }

  // other variables
  private boolean bOnlyBrtCtl = false;

  @FXML
  private Slider fxBrtSldr;

  @FXML
  private TextField fxBrtTxf;

  private boolean bOnlyContCtl = false;

  @FXML
  private Slider fxContSldr;

  @FXML
  private TextField fxContTxf;

  @FXML
  private Button fxBrtClrBtn;

  @FXML
  private Button fxContClrBtn;


  //------------------------------------------------------------
  // methods
  //------------------------------------------------------------

  public void updateCtl_Brightness(double v) {
    // The field is set at once, outside runLater, because the clear button calls onBrightness
    // right after this method, before the queued slider update runs.
    brightness = v;
    Platform.runLater(() -> {
      // The slider listener runs during setValue, so while this flag is true the listener only
      // refreshes the text field and does not call onBrightness. If the slider already holds v, no
      // change event fires and the text is left as it is.
      bOnlyBrtCtl = true;
      fxBrtSldr.setValue(v);
      bOnlyBrtCtl = false;
    });
  }

  public void updateCtl_Contrast(double v) {
    contrast = v;
    Platform.runLater(() -> {
      bOnlyContCtl = true;
      fxContSldr.setValue(v);
      bOnlyContCtl = false;
    });
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    fxBrtTxf.setText("0.00");
    fxContTxf.setText("0.00");

    fxBrtSldr.valueProperty().addListener(new ChangeListener<Number>() {
      public void changed(ObservableValue<? extends Number> ov, Number old_val,
          Number new_val) {
        brightness = new_val.doubleValue();
        // Two decimals are shown, so 0.5 appears as 0.50.
        fxBrtTxf.setText(String.format("%.02f", brightness));
        if (!bOnlyBrtCtl)
          onBrightness();
      }
    });
    fxContSldr.valueProperty().addListener(new ChangeListener<Number>() {
      public void changed(ObservableValue<? extends Number> ov, Number old_val,
          Number new_val) {
        contrast = new_val.doubleValue();
        fxContTxf.setText(String.format("%.02f", contrast));
        if (!bOnlyContCtl)
          onContrast();
      }
    });
    fxBrtClrBtn.setOnAction(e -> {
      updateCtl_Brightness(0.0);
      onBrightness();
    });
    fxContClrBtn.setOnAction(e -> {
      updateCtl_Contrast(0.0);
      onContrast();
    });
  }

  @Override
  public void afterInit() {

  }

  /**
   * Does nothing when the layout has no current view model, or when that model has no current
   * viewport; otherwise sets the brightness on the viewport and asks the view model to refresh it.
   */
  private void onBrightness() {
    GlobalVariables gv = GlobalVariables.getInstance();
    ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
    LayoutViewModel vm = lyctr.getCurViewModel();
    if (vm != null) {
      Viewport vp = vm.getVpCur();
      if (vp != null) {
        vp.setBrightness(brightness);
        vm.updateVpCur();
      }
    }
  }

  private void onContrast() {
    GlobalVariables gv = GlobalVariables.getInstance();
    ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
    LayoutViewModel vm = lyctr.getCurViewModel();
    if (vm != null) {
      Viewport vp = vm.getVpCur();
      if (vp != null) {
        vp.setContrast(contrast);
        vm.updateVpCur();
      }
    }
  }

}
