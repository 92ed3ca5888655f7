/*
 * Builds the shape tool palette as toggle buttons in one toggle group, each carrying an AM_SHAPE
 * as user data. A click stores that shape in AmGlobal and asks GlobalVariables to refresh the side
 * controls for this stage. The make-surface button acts at once instead: it finds the first
 * POLYLINE3D object in the current layout view model, asks for an STL path, builds a ruled surface
 * through vtk3DUtil and remembers the folder in Config. Config flags hide the polyline3D, surface
 * and segmentation buttons, and the segmentation button shows a choice box whose selected tag goes
 * into AmGlobal. setSelect, called at the end of initialize with AmGlobal's current shape, selects
 * the matching button while bOneWayCtlBind is raised.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.ams.AmPolyline3D;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.mview.GlobalVariables;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.util.PrgsIndStkPn;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnAmFigureController extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML
	AnchorPane fxAncPn;
	@FXML
	TilePane fxTilePn;

	@FXML
	ChoiceBox<String> fxChoiceSegTag;

	/**
	 * The group keeps at most one shape button selected; btns holds them in insertion order for
	 * setSelect and the brightness pass.
	 */
	private ToggleGroup tgrp = new ToggleGroup();
	private List<ToggleButton> btns = new ArrayList<>();

	@Override
	public void initialize(URL location, ResourceBundle resources) {

		fxTilePn.setHgap(2);
		fxTilePn.setVgap(2);

		// None

		ToggleButton btnNone = new ToggleButton();
		// Each shape button below follows this pattern: join the group, get a 40 by 40 icon, carry
		// its AM_SHAPE as user data, and on click store that shape in AmGlobal and refresh the
		// stage's side controls, unless setSelect is running.
		btnNone.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btnNone, this.getClass().getResource("/ico/none_24.png"), "", 40, 40);
		btnNone.setTooltip(new Tooltip("None"));
		btnNone.setUserData(AM_SHAPE.NONE);
		btns.add(btnNone);
		fxTilePn.getChildren().add(btnNone);
		btnNone.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.NONE);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// point
		ToggleButton btn1 = new ToggleButton();
		btn1.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn1, this.getClass().getResource("/ico/point1_24.png"), "", 40, 40);
		btn1.setTooltip(new Tooltip("Point"));
		btn1.setUserData(AM_SHAPE.POINT);
		btns.add(btn1);
		fxTilePn.getChildren().add(btn1);
		btn1.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.POINT);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// line
		ToggleButton btn2 = new ToggleButton();
		btn2.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn2, this.getClass().getResource("/ico/line1_24.png"), "", 40, 40);
		btn2.setTooltip(new Tooltip("Line"));
		btn2.setUserData(AM_SHAPE.LINE);
		btns.add(btn2);
		fxTilePn.getChildren().add(btn2);
		btn2.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.LINE);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Arrow
		ToggleButton btn3 = new ToggleButton();
		btn3.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn3, this.getClass().getResource("/ico/point_arrow.png"), "", 40, 40);
		btn3.setTooltip(new Tooltip("Arrow"));
		btn3.setUserData(AM_SHAPE.ARROW);
		btns.add(btn3);
		fxTilePn.getChildren().add(btn3);
		btn3.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.ARROW);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Rect

		ToggleButton btn4 = new ToggleButton();
		btn4.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn4, this.getClass().getResource("/ico/rect_24.png"), "", 40, 40);
		btn4.setTooltip(new Tooltip("Rectangle"));
		btn4.setUserData(AM_SHAPE.RECT);
		btns.add(btn4);
		fxTilePn.getChildren().add(btn4);
		btn4.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.RECT);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Circle

		ToggleButton btn5 = new ToggleButton();
		btn5.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn5, this.getClass().getResource("/ico/circle_24.png"), "", 40, 40);
		btn5.setTooltip(new Tooltip("Circle"));
		btn5.setUserData(AM_SHAPE.CIRCLE);
		btns.add(btn5);
		fxTilePn.getChildren().add(btn5);
		btn5.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.CIRCLE);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// ellipse
		ToggleButton btn6 = new ToggleButton();
		btn6.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn6, this.getClass().getResource("/ico/ellipse_24.png"), "", 40, 40);
		btn6.setTooltip(new Tooltip("Elipse"));
		btn6.setUserData(AM_SHAPE.ELLIPSE);
		btns.add(btn6);
		fxTilePn.getChildren().add(btn6);
		btn6.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.ELLIPSE);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// poly line
		ToggleButton btn7 = new ToggleButton();
		btn7.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn7, this.getClass().getResource("/ico/polyline_24.png"), "", 40, 40);
		btn7.setTooltip(new Tooltip("Polyline"));
		btn7.setUserData(AM_SHAPE.POLYLINE);
		btns.add(btn7);
		fxTilePn.getChildren().add(btn7);
		btn7.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.POLYLINE);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// polygon
		ToggleButton btn8 = new ToggleButton();
		btn8.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn8, this.getClass().getResource("/ico/polygon_24.png"), "", 40, 40);
		btn8.setTooltip(new Tooltip("Polygon"));
		btn8.setUserData(AM_SHAPE.POLYGON);
		btns.add(btn8);
		fxTilePn.getChildren().add(btn8);
		btn8.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.POLYGON);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Angle
		ToggleButton btn9 = new ToggleButton();
		btn9.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn9, this.getClass().getResource("/ico/angle1_24.png"), "", 40, 40);
		btn9.setTooltip(new Tooltip("Angle"));
		btn9.setUserData(AM_SHAPE.ANG);
		btns.add(btn9);
		fxTilePn.getChildren().add(btn9);
		btn9.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.ANG);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Text
		ToggleButton btn10 = new ToggleButton();
		btn10.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn10, this.getClass().getResource("/ico/text_24.png"), "", 40, 40);
		btn10.setTooltip(new Tooltip("Text"));
		btn10.setUserData(AM_SHAPE.TEXT);
		btns.add(btn10);
		fxTilePn.getChildren().add(btn10);
		btn10.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.TEXT);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// Poly3 Line
		ToggleButton btn11 = new ToggleButton();
		btn11.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn11, this.getClass().getResource("/ico/polyline3d_24.png"), "", 40, 40);
		btn11.setTooltip(new Tooltip("Polyline3D"));
		btn11.setUserData(AM_SHAPE.POLYLINE3D);
		btns.add(btn11);
		fxTilePn.getChildren().add(btn11);
		btn11.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.POLYLINE3D);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});

		// make surface with polyline

		ToggleButton btn12 = new ToggleButton();
		btn12.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btn12, this.getClass().getResource("/ico/surface_24.png"), "", 40, 40);
		btn12.setTooltip(new Tooltip("Make Surface with Polyline3D"));
		btn12.setUserData(AM_SHAPE.MAKESURFACE);
		btns.add(btn12);
		fxTilePn.getChildren().add(btn12);
		// Unlike the other handlers, this one exports a file instead of storing the shape in
		// AmGlobal.
		btn12.setOnAction(e -> {

			if (!bOneWayCtlBind) {

				GlobalVariables gv = GlobalVariables.getInstance();

				ScnLayoutController lyctr = gv.getActiveMainStgInst().getScnLayoutController();
				lyctr.getLyContCtr();

				// Stays false when there is no view model or no POLYLINE3D object, which leads to
				// the failure warning below.
				boolean bDoneOp = false;

				// find polyline3D
				LayoutViewModel vm = lyctr.getCurViewModel();
				if (vm != null) {

					List<AnnMea> setAMs = vm.getAms();

					// Only the first POLYLINE3D object found is exported, scanning annotations and
					// then their objects in list order; the labelled break ends both loops after
					// it.
					OUT_LOOP: for (AnnMea iOneAM : setAMs) {

						List<IAmObj> ams = iOneAM.getAmObjs();

						for (IAmObj am : ams) {

							if (am.getShapeType() != AM_SHAPE.POLYLINE3D)
								continue;

							// Set as soon as a polyline is found, so cancelling the save dialog
							// shows no failure warning; once a file is picked, it is overwritten
							// with the surface result.
							bDoneOp = true;

							// now make surface with polyline3d

							Config cfg = Config.getInstance();

							FileChooser fileChooser = new FileChooser();

							// Set extension filter
							fileChooser.setTitle("Save file");

							ExtensionFilter stlFileFilter = new ExtensionFilter("STL File", "*.stl");

							fileChooser.getExtensionFilters().add(stlFileFilter);
							fileChooser.setSelectedExtensionFilter(stlFileFilter);

							fileChooser.setInitialFileName("ruled_surface.stl");

							// Starts the dialog in the last export folder only when one is stored
							// and that folder still exists.
							if (!cfg.getString("mView/lastpath/exportstl").isBlank()) {
								File f = new File(cfg.getString("mView/lastpath/exportstl"));
								if (f.exists())
									fileChooser.setInitialDirectory(f);
							}

							// Show stlFile dialog
							File selectedFile = null;

							// If the dialog rejects the initial directory with
							// IllegalArgumentException, the directory is cleared and the dialog
							// shown once more; a second exception leaves the handler.
							try {
								selectedFile = fileChooser.showSaveDialog(lyctr.getScene().getWindow());
							} catch (IllegalArgumentException ex) {
								log.trace("fileChooser.showSaveDialog : " + ex.getMessage());
								ex.printStackTrace();
								fileChooser.setInitialDirectory(null);
								selectedFile = fileChooser.showSaveDialog(lyctr.getScene().getWindow());
							}

							if (selectedFile != null) {

								AmPolyline3D poly3D = (AmPolyline3D) am;

								// make stlFile

								PrgsIndStkPn prgsi = PrgsIndStkPn.getInstance();
								prgsi.setText("Make surface from Polyline3D");

								// The progress indicator stays up while createRuledSurface runs
								// and is hidden once it returns its boolean result.
								prgsi.waiting();
								prgsi.show();

								bDoneOp = vtk3DUtil.createRuledSurface(poly3D.getReconPoints(5.0),
										selectedFile.getAbsolutePath());

								prgsi.hide();

								if (bDoneOp) {

									// save config
									if (!selectedFile.getParentFile().getPath()
											.equals(cfg.getString("mView/lastpath/exportstl"))) {
										cfg.setString("mView/lastpath/exportstl", selectedFile.getParentFile().getPath());
										cfg.Save(null);
									}

									MyFxAlert.showOpenBox("Make Surface with Polyline3D done!",
											selectedFile.getAbsolutePath(), MyFxAlert.NORMAL_WAIT);
								}

							}

							break OUT_LOOP;
						}
					}
				}

				// if failed
				if (!bDoneOp) {

					MyFxAlert.showWarningBox("Make Surface with Polyline3D failed", MyFxAlert.NORMAL_WAIT);

				}

			}

		});

		// Both polyline3D buttons are hidden unless this flag is set, and it defaults to false;
		// hidden buttons stay in btns and the group, so setSelect can still select them.
		boolean bBreastExtractable = Config.getInstance().getBoolean("mView/operation/enable/breastextraction", false);
		btn11.setVisible(bBreastExtractable);
		btn12.setVisible(bBreastExtractable);

		// segmentation
		ToggleButton btnSegmentationTool = new ToggleButton();
		btnSegmentationTool.setToggleGroup(tgrp);
		MyFxGui.setToggleButton(btnSegmentationTool, this.getClass().getResource("/ico/segmentation_24.png"), "", 40,
				40);
		btnSegmentationTool.setTooltip(new Tooltip("Mass"));
		btnSegmentationTool.setUserData(AM_SHAPE.SEGMENTATION);
		btns.add(btnSegmentationTool);
		fxTilePn.getChildren().add(btnSegmentationTool);
		btnSegmentationTool.setOnAction(e -> {

			if (!bOneWayCtlBind) {
				AmGlobal.getInstance().setAmShape(AM_SHAPE.SEGMENTATION);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}

			// Runs even while bOneWayCtlBind is set, so the tag choice box follows a click on this
			// button.
			fxChoiceSegTag.setVisible(btnSegmentationTool.isSelected());

		});
		// The tag choice box follows every change of this button's state, including deselection
		// and selection from code.
		btnSegmentationTool.selectedProperty()
				.addListener((ov, oldSel, newSel) -> fxChoiceSegTag.setVisible(newSel));

		// exportsegmentation
		boolean bExportSegmentation1 = Config.getInstance().getBoolean("mView/operation/enable/exportsegmentation",
				false);
		// Same rule as above for the segmentation button: hidden by default unless the config flag
		// is set, yet still selectable through setSelect.
		btnSegmentationTool.setVisible(bExportSegmentation1);

		// make them bright.
		for (ToggleButton btn : btns) {
			// The graphic is cast to ImageView and brightened by 0.9 on ColorAdjust's -1 to 1
			// scale; buttons without a graphic are skipped.
			ImageView iv = (ImageView) btn.getGraphic();
			if (iv != null) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				iv.setEffect(ca);
			}

		}

		// combo list of segmentation target
		fxChoiceSegTag.setItems(FXCollections.observableArrayList("Disease"));
		// Index -1 arrives when the selection is cleared, so out-of-range indexes are ignored and
		// the stored tag is left as it was.
		fxChoiceSegTag.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> ov, Number old_value, Number new_value) {

				int nValue = new_value.intValue();
				if (nValue < 0 || nValue >= fxChoiceSegTag.getItems().size())
					return;

				String strTag = fxChoiceSegTag.getItems().get(nValue).toString();
				AmGlobal.getInstance().setCurrentSegmentationTag(strTag);
			}
		});

		// Selecting the first item fires the listener above, so AmGlobal's segmentation tag is set
		// to the first entry on every initialize.
		fxChoiceSegTag.getSelectionModel().selectFirst();

		AmGlobal amg = AmGlobal.getInstance();
		// Runs after every button is in btns so the shape AmGlobal holds can be matched; the
		// choice box visibility is then set directly, because the selection listener fires only
		// when the state actually changes.
		setSelect(amg.getAmShape(), true);

		// hide/show segmentation tag
		fxChoiceSegTag.setVisible(btnSegmentationTool.isSelected());

	}

	@Override
	public void afterInit() {
	}

	private boolean bOneWayCtlBind = false;

	/**
	 * Matches by equals on each button's user data and selects the first hit; an unmatched or null
	 * shape changes nothing. The flag is raised only for the loop, so handlers that run during it
	 * skip writing to AmGlobal.
	 */
	public void setSelect(AM_SHAPE shape, boolean oneWayBind) {

		bOneWayCtlBind = oneWayBind;
		for (ToggleButton btn : btns) {
			AM_SHAPE tmp = (AM_SHAPE) btn.getUserData();
			if (tmp.equals(shape)) {
				btn.setSelected(true);
				break;
			}

		}

		bOneWayCtlBind = false;
	}

	
	/**
	 * Returns the anchor pane's height and logs the tile pane's height beside it at trace level;
	 * both are layout values that read 0 before the pane is laid out.
	 */
	public final double getHeight() {
		
		log.trace("fxTilePn height = " + fxTilePn.getHeight());
		log.trace("fxAncPn height = " + fxAncPn.getHeight());
		return fxAncPn.getHeight();
		
	}

	
	public void updateFigure(boolean bMPR) {
	}

}
