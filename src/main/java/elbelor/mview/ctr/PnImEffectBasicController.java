/*
 * Builds a row of image effect buttons for the viewport currently selected in this stage's layout.
 * Each handler finds the view model through GlobalVariables and does nothing if there is no view
 * model or no current viewport. Otherwise it changes every image of that viewport and then redraws
 * with drawCur(true). Every effect calls vp.backup() before it replaces any image, and Restore
 * calls vp.restore(); what these keep is decided by Viewport. The buttons are added to the tile
 * pane in the order they are built, which is the order they appear in.
 */
package elbelor.mview.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.etc.OpencvFuncs;
import elbelor.fx.MyFxController;
import elbelor.img.ImgProc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.vm.LayoutViewModel;

/*===========================================================================*/
/**
 * <PRE>
 * <B>Image basic effect utility.</B>
 * </PRE>
 */
/*===========================================================================*/
public class PnImEffectBasicController extends MyFxController {

  //------------------------------------------------------------
  // fx:define region
  //------------------------------------------------------------

  @FXML
  AnchorPane fxAncPn;

  /**
   * Holds the buttons; it must be injected from the FXML before initialize runs, since every
   * button is added to it there.
   */
  @FXML
  TilePane fxTilePn;

  //------------------------------------------------------------
  // methods
  //------------------------------------------------------------

  @Override
  public void initialize(URL location, ResourceBundle resources) {

    // restore button
    {
      // Restore takes no backup of its own; it calls vp.restore() and redraws.
      Button btn = new Button("Restore");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.restore();
            // drawCur(true) is used here too, so restored images are redrawn the same way as after
            // an effect.
            vm.drawCur(true);
          }
        }
      });
      // The handler looks up the view model at click time, so it acts on whichever layout view is
      // current when pressed.
      fxTilePn.getChildren().add(btn);
    }

    // invert button
    {
      Button btn = new Button("Invert");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            // The backup is taken before the loop, so it is made from the images as they are
            // before inversion.
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            // Loops over all images of the viewport, not only the one on screen, so every frame of
            // a stack gets the same change; each image's BufferedImage is replaced by the returned
            // one.
            for (DicomImage dcmImg : dcmImgs) {
              dcmImg.setBi(ImgProc.invert(dcmImg.getBi()));
            }
            // drawCur is called once after the loop, so the view refreshes a single time however
            // many images were changed.
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // histogram equalization button
    {
      Button btn = new Button("Histo.Equal.");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            // Each press works on the images as they are now, so pressing twice applies the effect
            // twice, each time after a new backup.
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              dcmImg.setBi(ImgProc.histogramEqualization(dcmImg.getBi()));
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // gamma correction button
    {
      Button btn = new Button("Gamma Correction");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              // Passes a fixed gamma of 0.5 for every image; there is no control to change it.
              dcmImg.setBi(ImgProc.gammaCorrection(dcmImg.getBi(), 0.5));
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // mean filter button
    {
      Button btn = new Button("Mean");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              dcmImg.setBi(ImgProc.mean(dcmImg.getBi()));
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // median filter button
    {
      Button btn = new Button("Median");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              BufferedImage bi = dcmImg.getBi();
              // Median goes through OpencvFuncs rather than ImgProc, with a fixed size argument of
              // 3.
              BufferedImage img = OpencvFuncs.applyMedianBlur(bi, 3);
              dcmImg.setBi(img);
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // noise button
    {
      Button btn = new Button("Add Noise");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              dcmImg.setBi(ImgProc.noise(dcmImg.getBi()));
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // gaussian blur button
    {
      Button btn = new Button("Gaussian Blur");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              // Uses a fixed value of 3.0 as the blur argument.
              dcmImg.setBi(ImgProc.gaussianblur(dcmImg.getBi(), 3.0));
            }
            vm.drawCur(true);
          }
        }
      });
      fxTilePn.getChildren().add(btn);
    }

    // sharpening button
    {
      Button btn = new Button("Sharpening");
      btn.setOnAction(e -> {
        GlobalVariables gv = GlobalVariables.getInstance();
        ScnLayoutController lyctr = gv.getMainStgInst(getStage()).getScnLayoutController();
        LayoutViewModel vm = lyctr.getCurViewModel();
        if (vm != null) {
          Viewport vp = vm.getVpCur();
          if (vp != null) {
            vp.backup();
            List<DicomImage> dcmImgs = vp.getImgs();
            for (DicomImage dcmImg : dcmImgs) {
              // The sharpened image is kept in a local before being set, which gives the same
              // result as the one-line form used by the other buttons.
              BufferedImage imgNew = ImgProc.sharpen(dcmImg.getBi());
              dcmImg.setBi(imgNew);
            }
            vm.drawCur(true);
          }
        }
      });
      // Last button added, so it appears at the end of the tile pane.
      fxTilePn.getChildren().add(btn);
    }
  }

  /**
   * No work after initialization; all buttons are set up in initialize.
   */
  @Override
  public void afterInit() {

  }

}
