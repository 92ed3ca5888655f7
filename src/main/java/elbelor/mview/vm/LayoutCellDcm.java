/*
 * Displays one DICOM viewport inside a layout pane and turns mouse, wheel and key input into
 * viewport changes, stack navigation and annotation editing. attach adds the image view, an
 * overlay anchor pane, an annotation pane and the caption bar to the output pane, and
 * resizeRelocate places the first three below a fixed-height caption strip. draw posts a redraw
 * that ends in onDraw, which rebuilds caption controls, overlay text and the ruler from the
 * current viewport. Zoom, pan, brightness and stack moves go through the layout view model and are
 * repeated on each synced view model. After each change the current AnnMea is rebound or its
 * screen positions are rebuilt. Press handlers must run before drag handlers, because drags
 * measure from the press point and start values that the press stores.
 */
package elbelor.mview.vm;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmPoint;
import elbelor.ams.AmPolyline3D;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxResizingTracker;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.ctr.PnImStackAniController;
import elbelor.mview.ctr.VwLayoutContController;
import elbelor.mview.ctr.VwLayoutSideController;
import elbelor.ol.OverlayText;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellCaption;
import elbelor.vm.Ruler;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * DICOM 영상 출력 셀
 *	- Layout 내부에 one-of-many 형태로 존재
 *	- 캡션, 영상, overlay, annotation/measure 레이어를 관리
 * </PRE>
 */
public class LayoutCellDcm implements IBaseLayoutCell {
// ----------------------------------------------------------------------------------------------
// 변수 영역
// ----------------------------------------------------------------------------------------------
      protected Logger log = LoggerFactory.getLogger(this.getClass());
// ==============================================================================================
      private ViewportDcm vp = null;
      /**
       * The layout view model that owns this cell. Most handlers reach zoom, pan, stack moves,
       * annotation lookup and controller access through it, and release sets it to null.
       */
      private LayoutViewModel vm = null;
//==============================================================================================
      private Pane opn = null;              // output pane
      // 여기서 넘겨받은 값은 픽셀단위임.
      private int lcn = 0;                  // layout cell number
      /**
       * Image-area rectangle in the output pane's coordinates. attach first stores the raw cell
       * bounds, then resizeRelocate moves the top down by the caption height, so getDrc and every
       * hit test exclude the caption strip.
       */
      private double lcx = 0, lcy = 0,      // layout cell 랜더링 포인트
              lcw = 0, lch = 0;             // layout cell 랜더링 사각형
      /**
       * Stored by setAlign and returned by getAlign. drawRuler does not read it and picks its side
       * from the parity of lcn instead.
       */
      private boolean bRightAlign = false;
      // mouse event 에서 쓰이는 부분.
      private double mouseclickX = 0;
      /**
       * Pointer position of the last left, middle or right press, in output-pane coordinates,
       * recorded before any bounds check. Zoom, brightness and pan drags measure their offsets
       * from it, and the context menu handler compares it with the request point.
       */
      private double mouseclickY = 0;
      /**
       * Zoom rate captured at the press. A zoom drag adds its vertical offset to this value rather
       * than to the live rate, so the result depends only on the total drag distance.
       */
      private double dZoomRateDn = 0;       // zoom 에 사용
      /**
       * Viewport pan captured at the press, for the same reason. onMouseDraggedPan adds the total
       * pointer offset to these starting values.
       */
      private double dPanX = 0;
      private double dPanY = 0;
      /**
       * Last pan computed by a drag or set through setPanX/setPanY. initMgPan and finishMgPan pass
       * it to setMgPan, and finishMgPan mirrors the X value onto the paired cell.
       */
      private double panX = 0.0;
      private double panY = 0.0;
      /**
       * Breast side used for the current pan drag. initMgPan resets it to DEFAULT on each left or
       * middle press and sets it only for a two-tile MG layout whose paired cell shows the
       * opposite side.
       */
      Enums.MgLaterality mgLaterality = Enums.MgLaterality.DEFAULT;

      /**
       * Read once from the configuration when the cell is built. When true, an MG pan swaps both
       * paired images for one-tenth-size copies at the press and restores them at release.
       */
      private boolean useThumbnailWhileMgPan =
              Config.getInstance().getBoolean("mView/dcm/cell/mgThumbnail", false);

// ==============================================================================================
      private ImageView iv = new ImageView();   // 출력됨, 단일 view 용
      /**
       * Overlay layer above the image. onDraw clears and rebuilds its children on each redraw;
       * they hold the overlay text and ruler, or a black fill when there is no viewport.
       */
      private MyFxAnchorPane cellApn = new MyFxAnchorPane();
      /**
       * Host pane for annotation shapes and for the drawing in progress. AnnMea objects, points
       * and text are attached here, and resizeRelocate clips it to the image area.
       */
      private Pane pn = new Pane();             // 출력때 clip처리됨, fx처리용
      private LayoutCellCaption caption = new LayoutCellCaption();
      /**
       * Watches pn's size and calls onResize through the callback registered in attach.
       */
      private MyFxResizingTracker pnRszTracker = new MyFxResizingTracker(pn);
      private Ruler ruler = new Ruler();        // ruler
//==============================================================================================
      private ContextMenu amCtxMenu = new ContextMenu(); // AnnMea, context pop menu
//==============================================================================================
      private boolean bSyncCell = false;        // 싱크연결 활성화
//==============================================================================================
      private AnnMea am = null;                 // annotation and measurement
      /**
       * Set by amDrag and cleared at the end of amUnclick. When no object is selected, this lets
       * amUnclick tell a finished drag from a plain click.
       */
      private boolean amDragging = false;       // 가결측정 중 mouse-up event 를 구분하기위한 floag
      /**
       * Press position on a selected annotation object, in cell-local coordinates. -1 marks it
       * unset, and amDrag measures the drag distance only when both values are above zero.
       */
      private double amDragStartX = -1;         // mouse drag start position
      private double amDragStartY = -1;
      /**
       * Straight-line distance from the press point to the latest drag point. Zero at release
       * means the object was clicked without moving, and that is when a selected text object is
       * opened for editing.
       */
      private double amDragDist = 0;            // 길이가 있다는 말
      /**
       * Temporary text input placed on the output pane while text is typed or edited.
       * amTextAreaUnclick removes it and sets this back to null.
       */
      private TextField amTmpTxf = null;
      /**
       * Cell-local position where an existing text object was pressed. It is copied from the drag
       * start so amTextAreaEdit can place its input field there.
       */
      private double editPosX = 0;
      private double editPosY = 0;

      /**
       * Cell-local anchor for the text being entered. amTextAreaClosenCreateAmText attaches the
       * new AmText at this point.
       */
      private double amtx_x = 0;                // for an new am text
      private double amtx_y = 0;

// ----------------------------------------------------------------------------------------------
// method 영역, 순서
// ----------------------------------------------------------------------------------------------
// -------------------------------------public method---------------------------------------------
      @Override
      public Viewport getVp() {
            return vp;
      }

      @Override
      public IFinalViewport getIvp() {
            return vp;
      }

      @Override
      public Rc getDrc() {
            // Returns the image area below the caption, as last set by attach or resizeRelocate.
            // posLy2VpDst and posVpDst2Ly map between pane points and cell-local points through
            // this rectangle.
            return new Rc(lcx, lcy, lcw, lch);
      }

      @Override
      public int getLcn() {
            return lcn;
      }

      @Override
      public void setAlign(boolean bRight) {
            bRightAlign = bRight;
      }

      @Override
      public boolean getAlign(boolean bRight){
          return this.bRightAlign;
      }

      @Override
      public boolean isSyncCell() {
            return bSyncCell;
      }

      @Override
      public void setSyncCell(boolean b) {
            // The sync flag is kept only while a viewport is bound. With no viewport the button is
            // hidden and the flag is forced back to false, even when true was requested.
            bSyncCell = b;
            caption.setSync(b);
            if( vp == null) {
                  caption.setSyncVisible(false);
                  bSyncCell = false;
            } else {
                  caption.setSyncVisible(true);
            }
      }

      @Override
      public boolean isStackAniRun() {
            // The stack animation state is read only from the selection of the caption's
            // play/pause button. stackAniRun and stackAniPause change that button; they do not
            // start or stop playback themselves.
            return caption.getPlayPauseBtn().isSelected();
      }

      @Override
      public void stackAniRun() {
            caption.getPlayPauseBtn().setSelected(true);
      }

      @Override
      public void stackAniPause() {
            caption.getPlayPauseBtn().setSelected(false);
      }

      /**
       * Wires the caption controls to the view model and sets up the context menu object. Nothing
       * is added to a scene here; attach does that.
       */
      public LayoutCellDcm(LayoutViewModel vm, int lcn) {
            this.vm = vm;
            this.lcn = lcn;

            // context menu
            amCtxMenu.setAutoFix(true);
            amCtxMenu.setAutoHide(true);

            // caption event
            caption.getCellCheck().setOnAction(e -> {
                log.trace("caption.getCellCheck() {}", caption.getCellCheck().isSelected());

                // The checkbox state is copied into the viewport so that drawOverlayControl can
                // restore it on later redraws.
                if (vp != null) {
                    vp.setChecked(caption.getCellCheck().isSelected());
                }

                // notify the controller when the checkbox is deselected
                if (!caption.getCellCheck().isSelected()) {
                    // Unchecking is reported to the layout controller of this view model's main
                    // stage, which is looked up at the moment of the click.
                    VwLayoutContController lyContCtr = GlobalVariables.getInstance()
                            .getMainStgInst(vm.getStage()).getScnLayoutController().getLyContCtr();

                    lyContCtr.onDeselectCheckBox();
                }

                draw(false);
            });

            caption.getFirstBtn().setOnAction(e -> {
                if (vm != null) {
                    vm.stackAniFirst(this);
                }
            });

            caption.getLastBtn().setOnAction(e -> {
                if (vm != null) {
                    vm.stackAniLast(this);
                }
            });

            caption.getPlayPauseBtn().setOnAction(e -> {
                if (vm != null) {
                    // The button's selection has already changed when its action runs. An
                    // unselected button therefore means the user just paused, and a selected one
                    // means play.
                    if (!isStackAniRun()) {
                        vm.stackAniPause();
                    } else {
                        vm.stackAniRun(this);
                    }
                }
            });

            caption.getSyncBtn().setOnAction(e -> {
                log.trace("caption.getSyncBtn()");
                this.bSyncCell = caption.getSyncBtn().isSelected();

                // The button state is stored even without a viewport, but the view model is told
                // only when a viewport is present.
                if (vp != null) {
                    vm.setCellSyncVp(this, bSyncCell);
                }
            });

            caption.getStackSlider().valueProperty().addListener(e -> {
                // Only changes made while the slider reports valueChanging move the stack.
                // Programmatic value changes that leave valueChanging false return here, so they
                // do not feed back into navigation.
                if (!caption.getStackSlider().valueChangingProperty().get()) {
                    return;
                }

                // percent is value / (max - min) + min. With min 0, max 99 and value 49.5 it is
                // 0.5, and that value goes to vm.stackPos.
                double percent = caption.getStackSlider().getValue() /
                        (caption.getStackSlider().getMax() - caption.getStackSlider().getMin()) +
                        caption.getStackSlider().getMin();

                if (vm != null) {
                    vm.stackPos(this, percent, 0);
                }
                caption.getStackSlider().setValueChanging(false);
            });
      }

// Attach 처리가 이루어진후 resize 수신됨.
// onResize 처리는 attach()되어야만 동작함!
// 상단 정보바는 dcm viewport 가 attach됐을때만 보여야함.
      @Override
      public boolean attach(Pane opn, double dx, double dy, double dw, double dh) {
            // Attaching to the same pane while still attached is a no-op returning false. The
            // bounds are only updated when the pane differs or the cell was detached.
            if (this.opn == opn && opn.getChildren().contains(iv)) {
                  log.trace("LayotuCellDcm.attach - already attached");
                  return false;
            }

            // If iv is already a child of the new pane while this.opn pointed elsewhere, the pane
            // and bounds are taken over here, and the check below returns false without adding the
            // nodes again.
            this.opn = opn;
            this.lcx = dx;
            this.lcy = dy;
            this.lcw = dw;
            this.lch = dh;

            if (opn.getChildren().contains(iv) == true) {
                  log.trace("LayotuCellDcm.attach - already attached");
                  return false;
            }

            // Child order sets the stacking: the image at the bottom, the overlay anchor pane over
            // it, then the annotation pane, with the caption added last on top.
            opn.getChildren().add(iv);
            opn.getChildren().add(cellApn);
            opn.getChildren().add(pn);

            //cellApn event
            LayoutCellDcm lc = this;
            // cellApn.redraw reaches onDraw through this callback, which passes imgUpdate true
            // whatever draw was given.
            cellApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
                  @Override
                  public void onDraw(List<Node> listNode, double cw, double ch) {
                        lc.onDraw(cellApn, true);
                  }
            });

            //resize tracking
            pnRszTracker.tracking(new MyFxResizingTracker.IResizingTracker() {
                  @Override
                  public void onResizing(double w, double h) {
                        lc.onResize(w, h);
                  }
            });

            // context menu
            createContextMenu();

            // pane event filter : caption 영역의 mouse event 는 caption 으로 전달
            opn.getChildren().add(caption);
            // The filter is registered once per caption, tracked by the caption's own flag. It
            // re-fires at the caption any mouse event that lands inside the caption bounds and
            // consumes the original, so the pane's own mouse handling does not act on caption
            // clicks.
            if (!caption.isSetEventFilter()) {
                  opn.addEventFilter(MouseEvent.ANY, (e) -> {
                        if (e.getTarget().getClass() != caption.getClass() && caption.boundsInParentProperty().get().contains(e.getX(), e.getY())) {
                              MouseEvent event = e.copyFor(e.getSource(), caption);
                              caption.fireEvent(event);
                              e.consume();
                        }
                  });
                  caption.setEventFilter(true);
            }

            // The caption bar is shown only when a viewport is bound, and its stack controls
            // follow whether that viewport holds a stack.
            if (vp == null) {
                  caption.setVisible(false);
            } else {
                  caption.setVisible(true);
                  caption.setStackedCell(vp.isStack());
            }

            // resizeRelocate overwrites the bounds just stored and moves the image area below the
            // caption.
            resizeRelocate(dx, dy, dw, dh);
            return true;
      }

// layout장에서 viewport 변경시 호출됨
      @Override
      public void detach() {
            // Removes the four nodes added by attach and clears the annotation shapes in pn. The
            // pane's context menu handler is cleared too, while the mouse filter registered in
            // attach stays on the pane.
            if (opn != null) {
                  pn.getChildren().clear();
                  opn.getChildren().remove(iv);
                  opn.getChildren().remove(cellApn);
                  opn.getChildren().remove(pn);
                  opn.getChildren().remove(caption);

                  // The caption is parked far off-screen because that filter tests the caption's
                  // bounds in parent. If it stayed in place, its last bounds could still divert
                  // clicks in the pane.
                  caption.setLayoutX(-999);
                  caption.setLayoutY(-999);

                  // disable context menu
                  opn.setOnContextMenuRequested(null);
            }
      }

      private Pair<AnnMea, IAmObj> getSelectedAmObj() {
            log.trace("getSelectedAmObj");
            // Looks up the viewport of the tile paging's current item rather than this cell's vp,
            // so the result follows the view model's current cell. Returns null unless that image
            // has an AnnMea with a selected object.
            ViewportDcm vp = (ViewportDcm) vm.getIvp(vm.getTilePaging().getItemCur());
            if (vp != null) {
                  int srn = vp.getSrn();
                  int iin = vp.getIin();
                  AnnMea am = vm.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
                  if (am != null) {
                        IAmObj amo = am.getSelectedAmObj();
                        if (amo != null) {
                              return new Pair<AnnMea, IAmObj>(am, amo);
                        }
                  }
            }
            return null;
      }

      // context menu
      @Override
      public void createContextMenu() {
            // Builds the menu items on each attach and installs a handler on the output pane that
            // refills the menu on each request, so opn must already be set. The global items fetch
            // the layout controller of this view model's stage when they are clicked.
            MenuItem cmnMi1 = new MenuItem("Convert to File");
            // cmnMi1 event
            cmnMi1.setOnAction((e) -> {
                // button 으로 일하는포인트 복제
                VwLayoutContController lyContCtr = GlobalVariables.getInstance()
                        .getMainStgInst(vm.getStage())
                        .getScnLayoutController().getLayoutController();
                lyContCtr.convert();
                amCtxMenu.hide();
            });

            MenuItem cmnMi2 = new MenuItem("Capture to Clipboard");
            // cmnMi2 event
            cmnMi2.setOnAction((e) -> {
                // button 으로 일하는포인트 복제
                VwLayoutContController lyContCtr = GlobalVariables.getInstance()
                        .getMainStgInst(vm.getStage())
                        .getScnLayoutController().getLayoutController();
                lyContCtr.capture();
                amCtxMenu.hide();
            });

            MenuItem cmnMi3 = new MenuItem("Show Attribute");
            // cmnMi3 event
            cmnMi3.setOnAction((e) -> {
                // button 으로 일하는포인트 복제
                VwLayoutContController lyContCtr = GlobalVariables.getInstance()
                        .getMainStgInst(vm.getStage())
                        .getScnLayoutController().getLayoutController();
                lyContCtr.showAttribute();
                //close context menu
                amCtxMenu.hide();
            });

            CheckMenuItem cmnMi4 = new CheckMenuItem("Show Ruler");
            // The check mark is read from the configuration only when the item is built. The
            // action flips the stored value instead of reading the item, saves the configuration,
            // and redraws every cell of the view model.
            cmnMi4.setSelected(Config.getInstance().getBoolean("mView/dcm/cell/showruler", false));
            cmnMi4.setOnAction((e) -> {
                Config.getInstance().setBoolean("mView/dcm/cell/showruler",
                        !Config.getInstance().getBoolean("mView/dcm/cell/showruler", false));
                Config.getInstance().Save(null);

                vm.drawLcs(false);
                //close context menu
                amCtxMenu.hide();
            });

            Menu menuSwap = new Menu("Swap to");

            MenuItem cmnMiExtVwr = new MenuItem("Open with external viewer");
            cmnMiExtVwr.setOnAction((e) -> {
                VwLayoutContController lyContCtr = GlobalVariables.getInstance()
                        .getMainStgInst(vm.getStage())
                        .getScnLayoutController().getLayoutController();
                lyContCtr.openVideoWithExternalViewer();
                //close context menu
                amCtxMenu.hide();
            });

            MenuItem amCtxMiDelAm = new MenuItem("Delete Annotation/Measure");
            amCtxMiDelAm.setOnAction((e) -> {
                // 선택된 am 요소 삭제
                Pair<AnnMea, IAmObj> result = getSelectedAmObj();
                if (result != null) {
                    result.getK().delAmObj(result.getV());
                    GlobalVariables.getInstance().updateSegmentation(result.getV());
                }

                //close context menu
                amCtxMenu.hide();
            });

            MenuItem cmnMiCancel = new MenuItem("Cancel");
            cmnMiCancel.setOnAction((e) -> {
                // 아무 작업안함

                //close context menu
                amCtxMenu.hide();
            });

            amCtxMenu.hide();
            // amCtxMenu event
            opn.setOnContextMenuRequested((e) -> {
                // Context Menu 표시되는 옯성에 대하여 button down시 포인터에 대한 좌표값을 기준으로
                // context menu 사용할 수 있는지 판단한다.
                // cell 에서의 작업내용에 대한 좌표를 확인해야한다.
                double rbX = 0;
                double rbY = 0;
                // The press point is taken from the view model's current cell, which is not
                // necessarily this one.
                LayoutCellDcm lc = (LayoutCellDcm) vm.getLcCur();
                // Example: a press at (100, 100) and a request at (108, 100) differ by 8 in X,
                // which exceeds RANGE 5. The handler then returns without a menu, treating the
                // request as the end of a drag. A press at exactly 0 on either axis skips this
                // test.
                if (lc != null) {
                    rbX = lc.mouseclickX;
                    rbY = lc.mouseclickY;
                }
                // 포인터 좌표간의 오차범위
                final double RANGE = 5.;
                // button down event 로부터 Context menu가 show되는 타이밍에 까지 event가 있는지 확인한다.
                if (rbX != 0 && rbY != 0 &&
                        (Math.abs(e.getX() - rbX) > RANGE || Math.abs(e.getY() - rbY) > RANGE)) {
                    // 해당 영역을 넘는 경우 아무 작업을 하지 않는다.
                    // 위에서 button down event 가 있는 상태로 mouse move & drag 가 있었던 것으로 판단함.
                    return;
                }
                // The menu is rebuilt from scratch each time, so the optional sections below match
                // the current cell, mode and selection.
                amCtxMenu.getItems().clear();

                //display global option items in context menu
                amCtxMenu.getItems().addAll(cmnMi1, cmnMi2, cmnMi3, new SeparatorMenuItem(), cmnMi4);

                //display swap cell items in context menu
                menuSwap.getItems().clear();

                // Offers every other viewport of the view model that has a first image with a
                // dataset. The current viewport is left out.
                for (Viewport vp : vm.getListVp()) {
                    if (vp == null || vp.getImgFirst() == null ||
                            vp.getImgFirst().getDs() == null || vp == vm.getVpCur()) {
                        continue;
                    }

                    // series description
                    String sd = vp.getCurrentSi().getDs().findValue("SeriesDescription", "");
                    // The label matches the caption format. Series 3, instance 1, showing image
                    // index 0 of 20, reads "3-1 (1/20)" followed by the series description.
                    String labelCell = String.format("%d-%d (%d/%d) %s",
                            vp.getSrn(),
                            vp.getIin(),
                            vp.getImn() + 1,
                            vp.getImgCnt(),
                            sd
                    );

                    MenuItem cmnCell = new MenuItem(labelCell);
                    cmnCell.setOnAction((ev) -> {
                        // The current viewport is read when the item is chosen. vp is the loop
                        // variable captured for this item.
                        vm.swapViewport(vm.getVpCur(), vp);
                        //close context menu
                        amCtxMenu.hide();
                    });

                    menuSwap.getItems().add(cmnCell);
                }

                // The submenu and its separator are added only when at least one other viewport
                // qualified.
                if (menuSwap.getItems().size() > 0) {
                    amCtxMenu.getItems().addAll(new SeparatorMenuItem(), menuSwap);
                }
            // add menu for opening the  external viewer if possible
            // need to add the menu item only while the video media was exist
            if (lc != null && lc.getIvp() != null && lc.getIvp().getCurrentSi() != null) {
                // The external viewer item appears only when the current image has a non-blank
                // external path.
                String strVideoPath = lc.getIvp().getCurrentSi().getExternalPath();
                if (!strVideoPath.isBlank()) {
                    // 외부 파일 경로가 있는 경우 context menu 에 추가한다.
                    amCtxMenu.getItems().addAll(new SeparatorMenuItem(), cmnMiExtVwr);
                }
            }

                //=================================================================
                //context menu 에 action item들 추가
                //=================================================================
                StageModeMgr.StageMode stageMode = StageModeMgr.getInstance().getStageMode();
                // annotation 기능이 활성화 된 상태여야하고, 현재 선택된 그림은 am이 있어야 한다.
                // 가끔 am 이 지정되지 않은(현재 순번 영상에 대하여 등록된 요소가 없는) 상태가 있으므로
                // 그 경우 menu를 추가하지 않는다.
                if (stageMode == StageModeMgr.StageMode.AMS && getSelectedAmObj() != null) {
                    amCtxMenu.getItems().addAll(new SeparatorMenuItem(), amCtxMiDelAm);
                }

                // Cancel is always last, after its own separator.
                amCtxMenu.getItems().addAll(new SeparatorMenuItem(), cmnMiCancel);

                // The menu is shown on the pane's window at the screen position of the request.
                amCtxMenu.show(opn.getScene().getWindow(), e.getScreenX(), e.getScreenY());
            });
            // amCtxMenu event ends..
      }

// ----------------------------------------------------------------------------------------------
      @Override
      public synchronized void setIvp(IFinalViewport ivp, boolean imgUpdate) {
            if (ivp == null) {
                  return;
            }

            // ivp must be a ViewportDcm, because the cast throws otherwise. With imgUpdate true,
            // setImg is called on iv before setVp applies the view state.
            this.vp = (ViewportDcm) ivp;
            if (this.vp == null) {
                  return;
            }

            if (imgUpdate == true) {
                  this.vp.setImg(iv);
            }

            if (vp == null) {
                  vp = (ViewportDcm) ivp;
            }

            vp.setVp(iv);

            double psx = vp.getPixelSpacingX();
            double psy = vp.getPixelSpacingY();
            // The ruler gets the spacing in unrotated order here. rotateCW and rotateCCW swap the
            // pair on odd quarter turns.
            ruler.setPixelSpace(psx, psy);

            draw(true);

            // Sync state for the new viewport comes from the view model, and the sync button is
            // shown because a viewport is now bound.
            caption.setSync(vm.isSyncCell(vp));
            caption.setSyncVisible(true);
      }

      @Override
      public void delIvp() {
            // Drops only the reference. The next onDraw then clears the image, shows a black fill
            // and hides the caption.
            this.vp = null;
      }

      @Override
      public void release() {
            // Detaches from the pane before dropping vm and vp. Handlers that reach vm should not
            // run after this.
            detach();
            vm = null;
            vp = null;
      }

// ----------------------------------------------------------------------------------------------
      @Override
      public void clearEffect() {
            iv.setEffect(null);
      }

      @Override
      public void clearImage() {
            iv.setEffect(null);
            iv.setImage(null);
      }

      @Override
      public void draw(boolean imgUpdate) {
            // Ignores imgUpdate and posts a redraw to the JavaFX application thread. The redraw
            // reaches onDraw through the callback set in attach, which passes true.
            Platform.runLater(() -> cellApn.redraw());
      }

      /**
       * Resizes and zooms the ruler on each redraw even when it is hidden, so turning the
       * configuration flag on shows it at the current scale. Odd cell numbers draw it on the
       * right; for example, cell 3 gives 3 % 2 = 1.
       */
      protected void drawRuler(List<Node> listChildren, double cw, double ch) {
            if (vp == null) {
                  return;
            }

            ruler.resize(cw, ch);
            ruler.zoom(vp.getZoomRate());
            boolean rightAlign = false;

            if ( this.lcn % 2 != 0 ) {
                rightAlign = true;
            }

            if (Config.getInstance().getBoolean("mView/dcm/cell/showruler", false)) {
                  ruler.draw(listChildren, rightAlign);
            }
      }

      /**
       * Updates the caption widgets from the viewport. The checkbox is shown only when the view
       * model enables it.
       */
      private void drawOverlayControl(List<Node> listChildren, double cw, double ch) {
            if (vp == null) {
                  caption.setVisible(false);
                  return;
            }
            caption.setVisible(true);
            caption.setCellCheckVisible(vm.isShowChkBox());//show only if Synchronize Selection of checkbox is enabled
            caption.setCellCheck(vp.isChecked());

            int srn = vp.getSrn();
            int iin = vp.getIin();
            int imn = vp.getImn();
            int imt = vp.getImgCnt();

            // The slider spans 0 to count - 1, with the current index as its value. For 10 images
            // at index 4 the range is 0..9 and the label reads "srn-iin (5/10)".
            caption.setSliderRange(0, imn, imt - 1);

            String imgnum = String.format("%d-%d (%d/%d)", srn, iin, imn + 1, imt);
            caption.setImageno(imgnum);

            String sd;
            // With no dataset the description is cleared, so the previous series' text does not
            // remain.
            if (vp.getCurrentSi().getDs() != null) {
                  sd = vp.getCurrentSi().getDs().findValue("SeriesDescription", "");
                  caption.setDescription(sd);
            } else {
                  caption.setDescription("");
            }

            caption.setStackedCell(vp.isStack());
            // The play state is refreshed only for stacks.
            if (vp.isStack()) {
                  caption.setStackPlay(isStackAniRun());
            }
      }

      /**
       * Overlay strings come from the shared OverlayText by modality, using "Default" when the
       * viewport has no study model. Each map key must be a javafx Pos constant name, since
       * Pos.valueOf throws for anything else. Each text block is placed at that position inside
       * the cell rect, narrowed by Rc.Inflate(rect, -10, 0).
       */
      private void drawOverlayText(List<Node> listChildren, Rc rect) {
            if (vp == null) {
                  return;
            }

            // overlay text font
            Font textFont = Config.getInstance().getFont("mView/overlay/font");
            // Text uses the configured color, white by default, with black passed to
            // shadowMultilineText as the shadow color.
            Color textColor = Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
            Color backColor = Color.BLACK;

            OverlayText overlayText = GlobalVariables.getInstance().getOverlayText();

            Map<String, String> overlays = overlayText.getOverlayString(vp.getSmo() != null ? vp.getSmo().getModality() : "Default", vp, ViewportMpr.MPRPLANE.Undefined);
            for (Map.Entry<String, String> entry : overlays.entrySet()) {
                  Pos position = Pos.valueOf(entry.getKey());
                  MyFxGui.shadowMultilineText(listChildren, textFont, textColor, backColor, entry.getValue(),
                          Rc.Inflate(rect, -10, 0), position);
            }
      }

      @Override
      public synchronized void onDraw(Node node, boolean imgUpdate) {
            // node must be the MyFxAnchorPane handed over by the attach callback. Its children
            // form the overlay layer only, so clearing them does not remove iv, pn or the caption.
            // The size comes from the preferred width and height set in resizeRelocate.
            MyFxAnchorPane apn = (MyFxAnchorPane) node;
            List<Node> listChildren = apn.getChildren();
            double cw = apn.getPrefWidth();
            double ch = apn.getPrefHeight();

            listChildren.clear();

            if (vp != null) {
                  // With imgUpdate true, the image is pushed to iv before the view state is
                  // applied.
                  if (imgUpdate == true) {
                        vp.setImg(iv);
                  }

                  vp.setVp(iv);

                  // text overlay
                  Rc rectOverlaytext = new Rc(0, 0, cw, ch);
                  // Overlay text is drawn first, then the caption controls are updated, then the
                  // ruler is added, so the ruler sits above the overlay text.
                  drawOverlayText(listChildren, rectOverlaytext);

                  // overlay shape
                  drawOverlayControl(listChildren, cw, ch);

                  //draw ruler
                  drawRuler(listChildren, cw, ch);
            } else {
                  // Without a viewport the cell shows a black rectangle over the whole image area
                  // and hides the caption.
                  iv.setImage(null);
                  javafx.scene.shape.Rectangle rect = new javafx.scene.shape.Rectangle(0, 0, cw, ch);
                  rect.setFill(Color.BLACK);
                  listChildren.add(rect);
                  caption.setVisible(false);
            }
      }

// sc to dst 처리
      //pn : sc
      //iv : dst
      @Override
      public void resizeRelocate(double dx, double dy, double dw, double dh) {
// caption   고정 높이 적용
// iv        캡션 가린스로 재지정
// cellApn   캡션 가린스로 재지정
// pn : clip : 입력레이어 캡션 가린스로 재지정
// tracker   pn 대상으로 지정
            final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();

            // Example with a 24-pixel caption: a cell at y 100 with height 400 gets its image area
            // at y 124 with height 376. iv, cellApn and pn all use that rectangle, while the
            // caption takes the strip above.
            lcx = dx;
            lcy = dy + CAPTION_HEIGHT;
            lcw = dw;
            lch = dh - CAPTION_HEIGHT;

            iv.setLayoutX(dx);
            iv.setLayoutY(dy + CAPTION_HEIGHT);
            iv.setFitWidth(dw);
            iv.setFitHeight(dh - CAPTION_HEIGHT);

            cellApn.setLayoutX(dx);
            cellApn.setLayoutY(dy + CAPTION_HEIGHT);
            cellApn.setPrefWidth(dw);
            cellApn.setPrefHeight(dh - CAPTION_HEIGHT);
            // cellApn is redrawn directly here on the calling thread, not posted through draw.
            cellApn.redraw();

            pn.setLayoutX(dx);
            pn.setLayoutY(dy + CAPTION_HEIGHT);
            pn.setPrefWidth(dw);
            pn.setPrefHeight(dh - CAPTION_HEIGHT);
            // The tracker gets the full cell height dh. onResize subtracts the caption height from
            // the height it receives before resizing the viewport.
            pnRszTracker.resize(dw, dh);
            // dst 영역 지정.. pn을 caption 영역만큼 축소하고,
            // 그 잘린 공간만큼 아래로 배치된 구조 이므로 아래와 같이 지정해야함
            pn.setClip(new javafx.scene.shape.Rectangle(0, 0, dw, dh - CAPTION_HEIGHT));

            // set CAPTION_HEIGHT
            caption.setLayoutX(dx);
            caption.setLayoutY(dy);
            caption.setPrefWidth(dw);
            // Minimum, preferred and maximum height are all pinned, so the caption cannot grow or
            // shrink with its content.
            caption.setMinHeight(CAPTION_HEIGHT);
            caption.setPrefHeight(CAPTION_HEIGHT);
            caption.setMaxHeight(CAPTION_HEIGHT);
      }

// am 이 pn 기본 관측좌표에서 src 와 dst 가 1:1 매칭될수있는 조건일때 x서 dst 정보를 리셋해야함
      @Override
      public void onResize(double w, double h) {
            // Annotation screen positions are rebuilt first, then the viewport is resized to the
            // area below the caption, then a redraw is posted.
            if (am != null && vp != null) {
                  am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
            }
            if (vp != null) {
                  final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
                  vp.finalImpl_resize(w, h - CAPTION_HEIGHT, false);
            }
            draw(false);
      }

// ----------------------------------------------------------------------------------------------
      private Pt posLy2VpDst(double x, double y) {
            // Returns null for points outside the image area, including the caption strip, and
            // callers use that to ignore presses and drags there. Inside the area, drc.ptToIn
            // gives the cell-local point.
            Pt pt = null;
            Rc drc = getDrc();
            if (drc.ptInRc(x, y) == true) {
                  pt = drc.ptToIn(x, y);
            }
            return pt;
      }

      /**
       * Reverse of posLy2VpDst without a bounds check. It is used to place the text field on the
       * output pane.
       */
      private Pt posVpDst2Ly(double x, double y) {
            Rc drc = getDrc();
            return drc.ptToOut(x, y);
      }

      /**
       * Clamps a cell-local point to the displayed image's bounding box, then raises negative
       * values to 0. The box comes from mapping source corners (0,0) and (W-1,H-1) through src2dst
       * and sorting each axis, since rotation can swap the corners. Example: for an image shown
       * from (50,20) to (450,520), the point (500,10) becomes (450,20). Requires a non-null vp.
       */
      private Pt posInSrcLim(double dx, double dy) {
            Pt limlt = vp.src2dst(0, 0, 0);
            Pt limrb = vp.src2dst(vp.getOrgW() - 1, vp.getOrgH() - 1, 0);
            // rotated image corners
            Pt a = limlt;
            limlt = new Pt(Math.min(a.x, limrb.x), Math.min(a.y, limrb.y));
            limrb = new Pt(Math.max(a.x, limrb.x), Math.max(a.y, limrb.y));
            dx = (dx < limlt.x ? limlt.x : (dx > limrb.x ? limrb.x : dx));
            dy = (dy < limlt.y ? limlt.y : (dy > limrb.y ? limrb.y : dy));

            dx = (dx < 0.0 ? 0.0 : dx);
            dy = (dy < 0.0 ? 0.0 : dy);

            return new Pt(dx, dy);
      }

      /**
       * Uses the same bounding box as posInSrcLim but only tests containment, with the edges
       * included. Returns false when no viewport is bound. onMouseWheel uses it to ignore scrolls
       * outside the image.
       */
      private boolean isPosInSrcLim(double dx, double dy) {
            if (vp == null) {
                  return false;
            }
            Pt limlt = vp.src2dst(0, 0, 0);
            Pt limrb = vp.src2dst(vp.getOrgW() - 1, vp.getOrgH() - 1, 0);
            // rotated image corners
            Pt a = limlt;
            limlt = new Pt(Math.min(a.x, limrb.x), Math.min(a.y, limrb.y));
            limrb = new Pt(Math.max(a.x, limrb.x), Math.max(a.y, limrb.y));
            if (dx >= limlt.x && dx <= limrb.x) {
                  if (dy >= limlt.y && dy <= limrb.y) {
                        return true;
                  }
            }
            return false;
      }

      /**
       * True only for a left/right pair in either order. DEFAULT or two equal sides give false.
       */
      private boolean isSymmetric(Enums.MgLaterality l1, Enums.MgLaterality l2) {
          if ( l1 == Enums.MgLaterality.MGLEFT &&
                  l2 == Enums.MgLaterality.MGRIGHT ) {
              return true;
          }
          else if ( l1 == Enums.MgLaterality.MGRIGHT &&
                  l2 == Enums.MgLaterality.MGLEFT ) {
              return true;
          }

          return false;
      }

      /**
       * False when there is no paired cell or the paired cell has no viewport.
       */
      private boolean isOppositeCellSymmetric(Enums.MgLaterality currentCellLaterality) {
          IBaseLayoutCell oppositeCell = getOppositeCell();
          if (oppositeCell == null || oppositeCell.getVp() == null) {
              return false;
          }
          Viewport oppositeViewport = oppositeCell.getVp();
          Enums.MgLaterality oppositeCellLaterality = oppositeViewport.getMgLaterality();

          return isSymmetric(currentCellLaterality, oppositeCellLaterality);
      }

      /**
       * Pairs cells by list index: 0 with 1, 2 with 3, and so on. It searches for the view model's
       * current cell, not necessarily this one, and returns null when that cell is not in the
       * list.
       */
      private IBaseLayoutCell getOppositeCell() {
          List<IBaseLayoutCell> cellList = vm.getLcs();
          IBaseLayoutCell currentCell = vm.getLcCur();
          IBaseLayoutCell oppositeCell = null;
          if (cellList.size() > 0) {
              for (int i = 0; i < cellList.size(); i++) {
                  if (cellList.get(i).equals(currentCell)) {
                      if (i % 2 == 0) {
                          oppositeCell = cellList.get(i + 1);
                      } else if (i % 2 == 1) {
                          oppositeCell = cellList.get(i - 1);
                      }
                  }
              }
          } else {
              this.log.trace("error, cellList size < 1");
          }

          return oppositeCell;
      }

      /**
       * Scales to one tenth with bilinear filtering into an image of the same type; a 3000x4000
       * source gives 300x400. Because of the integer division, each side of the source must be at
       * least 10 pixels, as BufferedImage rejects zero sizes.
       */
      private BufferedImage getThumbnail(BufferedImage bi) {
          BufferedImage resizedImage = new BufferedImage(bi.getWidth() / 10, bi.getHeight() / 10, bi.getType());
          Graphics2D g2d = resizedImage.createGraphics();
          AffineTransform transform =  AffineTransform.getScaleInstance(0.1, 0.1);
          AffineTransformOp scaleOp = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);
          scaleOp.filter(bi, resizedImage);
          g2d.dispose();

          return resizedImage;
      }

      /**
       * Calls vp.backup before replacing the current image's BufferedImage with its thumbnail.
       * finishMgPan brings the images back through DicomImage.restore.
       */
      private void exchangeToThumb(Viewport vp) {
          DicomImage dcmImg = vp.getImgCur();
          BufferedImage thumb = getThumbnail(dcmImg.getBi());
          List<BufferedImage> thumbs = new ArrayList<>();
          thumbs.add(thumb);
          vp.backup();
          dcmImg.setBi(thumb);
      }

// mouse 가 위에 있을때만 호출됨
      @Override
      public void onMouseLbDn(MouseEvent e) {
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(witKey);

            // The press point is saved before the bounds check. A press in the caption or outside
            // the image therefore still updates the point that drags and the context menu compare
            // against.
            mouseclickX = e.getX();
            mouseclickY = e.getY();

            Pt pt = posLy2VpDst(mouseclickX, mouseclickY);
            if (pt == null) {
                  return;
            }

            // Mode-specific start values are captured first. For PAN, initMgPan runs before the
            // pan start is read, because with thumbnails enabled it may call setMgPan.
            if (lbmouseMode == StageModeMgr.MouseMode.BRT) {
                  onMouseDnBrightness(e);
            } else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM && vp != null) {
                  dZoomRateDn = vp.getZoomRate();
            } else if (lbmouseMode == StageModeMgr.MouseMode.PAN && vp != null) {
                  initMgPan();
                  dPanX = vp.getPanX();
                  dPanY = vp.getPanY();
                  this.log.trace("dPan init");
            }

            // Outside annotation mode, a press only syncs the click and passes the current item to
            // the checkbox-selected and synced view models. It then returns without touching
            // annotations.
            if (!StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
                if (vp != null) {
                    vm.onSyncClick(mouseclickX, mouseclickY);
                }

                //apply cur cell to checkbox selected cell
                LayoutViewModel vmSelected = vm.getSelectedViewModel();
                if (vmSelected != null && vmSelected != vm) {
                    vmSelected.setItemCur(vm.getItemCur());
                }

                //apply cur cell to selected synch model cells
                List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                for (LayoutViewModel syncVm : syncVMs) {
                    syncVm.setItemCur(vm.getItemCur());
                }

                return;
            }

// click 수신됨. am class 생성 및 처리 시작
// 영상보기가 아닌 am 이 가능한 레이져에서만 click 됐을때만 처리함
            if (!AmGlobal.getInstance().isDrawPolygonDrag()) {
                  // In polygon-drag drawing each press goes through amClick. Otherwise a press
                  // while a shape is being drawn continues it via amDrag, and any other press
                  // selects an object or starts a new one.
                  if (AmGlobal.getInstance().isDrawingPreCreateObj()) {
                        amDrag(pt.x, pt.y);
                  } else {
                        amClick(pt.x, pt.y);
                  }
            } else {
                  amClick(pt.x, pt.y);
            }
      }

      @Override
      public void onMouseLbDragged(MouseEvent e) {
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(witKey);

            // Dispatches on the left-button mode for the current modifiers. SRL does nothing here,
            // and the fallback edits annotations only in annotation mode, ignoring points outside
            // the image.
            if (lbmouseMode == StageModeMgr.MouseMode.SRL) {
                // scroll 모드에서는 drag 를 처리하지 않음
            } else if (lbmouseMode == StageModeMgr.MouseMode.PAN) {
                onMouseDraggedPan(e, mgLaterality);
            } else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                onMouseDraggedZoom(e);
            } else if (lbmouseMode == StageModeMgr.MouseMode.BRT) {
                onMouseDraggedBrightness(e);
            } else {
                if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
                    Pt pt = posLy2VpDst(e.getX(), e.getY());
                    if (pt != null) {
                        amDrag(pt.x, pt.y);
                    }
                }
            }

      }

      @Override
      public void onMouseMbDragged(MouseEvent e) {
            // Middle and right drags handle only PAN, ZOOM and BRT; other modes are ignored.
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(witKey);

            if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
                onMouseDraggedPan(e, mgLaterality);
            } else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                onMouseDraggedZoom(e);
            } else if (mbmouseMode == StageModeMgr.MouseMode.BRT) {
                onMouseDraggedBrightness(e);
            }
      }

      @Override
      public void onMouseRbDragged(MouseEvent e) {
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(witKey);

            if (rbmouseMode == StageModeMgr.MouseMode.PAN) {
                onMouseDraggedPan(e, mgLaterality);
            } else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                onMouseDraggedZoom(e);
            } else if (rbmouseMode == StageModeMgr.MouseMode.BRT) {
                onMouseDraggedBrightness(e);
            }
      }

      protected void onMouseDraggedZoom(MouseEvent e) {
            if (vp != null) {
                  // Example: pressed at rate 1.0 and moved up 100 pixels gives 1.0 + 100 x 0.005 =
                  // 1.5, and moving down lowers the rate. The press point, converted to cell-local
                  // coordinates, is the zoom center, and a press outside the image stops the drag.
                  double dZoomRate = dZoomRateDn + ((mouseclickY - e.getY()) * 0.005);

                  Pt ptDn = posLy2VpDst(mouseclickX, mouseclickY);
                  if (ptDn == null) {
                        return;
                  }

                  Pt pt = posLy2VpDst(e.getX(), e.getY());

                  // The own and the synced view models zoom about the cell-local press point.
                  vm.onSyncZoomRate(dZoomRate, ptDn.x, ptDn.y);

                  // Annotation positions are recomputed after the own model zooms and before the
                  // synced models are updated.
                  if (am != null) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }

                  List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                  for (LayoutViewModel syncVm : syncVMs) {
                        syncVm.onSyncZoomRate(dZoomRate, ptDn.x, ptDn.y);
                  }
            }
      }

      /**
       * Saves the current brightness and contrast so each drag step can start again from them.
       */
      protected void onMouseDnBrightness(MouseEvent e) {
            if (vp != null) {
                  vp.backupBrightnessContrast();
            }
      }

// change contrast and brightness by paint
      protected synchronized void onMouseDraggedBrightness(MouseEvent e) {
            if (vp != null) {
                  // dx로는 contrast, dy로는 brightness
                  double dx = e.getX() - mouseclickX;
                  double dy = (mouseclickY - e.getY());

                  // dx and dy measure from the press point, not from the last event, so the
                  // backed-up values are restored before the offset is added; otherwise each event
                  // would add the whole offset again. Example: 80 pixels up adds 80 x 0.00125 =
                  // 0.1 brightness, and 80 pixels right adds 0.1 contrast.
                  vp.restoreBrightnessContrast();

                  VwLayoutSideController lySideCtr = GlobalVariables.getInstance()
                          .getMainStgInst(vm.getStage())
                          .getScnLayoutController().getLySideCtr();

                  //brightness
                  double dorgbr = vp.getBrightness();
                  double dbr = (dy * 0.00125) + dorgbr;
                  // The side panel controls receive the same values before the viewport does.
                  lySideCtr.updateCtl_ImBrightness(dbr);
                  vp.setBrightness(dbr);

                  //contrast
                  double dcont = vp.getContrast();
                  dcont = (dx * 0.00125) + dcont;
                  lySideCtr.updateCtl_ImContrast(dcont);
                  vp.setContrast(dcont);

                  vp.setVp(iv);
                  this.draw(false);
            }
      }

      /**
       * The pan is the press-time pan plus the pointer offset in the opposite direction. Starting
       * from pan 0, dragging 30 pixels right and 10 down gives (-30, -10). DEFAULT laterality goes
       * through onSyncPan and a breast side goes through setMgPan, for this view model and each
       * synced one.
       */
      protected void onMouseDraggedPan(MouseEvent e, Enums.MgLaterality laterality) {
          double panX = dPanX + (mouseclickX - e.getX());
          double panY = dPanY + (mouseclickY - e.getY());

          if ( laterality == Enums.MgLaterality.DEFAULT) {
              vm.onSyncPan(e, panX, panY);
          } else {
              vm.setMgPan(panX, panY, laterality);
          }
          this.panX = panX;
          this.panY = panY;

          if ((am != null)) {
              am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
          }

          List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
          for (LayoutViewModel syncVm : syncVMs) {
              if ( laterality == Enums.MgLaterality.DEFAULT) {
                  syncVm.onSyncPan(e, panX, panY);
              } else {
                  syncVm.setMgPan(panX, panY, laterality);
              }
          }
      }


      @Override
      public void onMouseLbUp(MouseEvent e) {
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(witKey);

            // A release outside the image still ends an MG pan before returning, so thumbnails
            // swapped in at the press are restored.
            Pt pt = posLy2VpDst(e.getX(), e.getY());
            if (pt == null) {
                  if (lbmouseMode == StageModeMgr.MouseMode.PAN) {
                        finishMgPan();
                  }
                  return;
            }

            // In annotation mode with polygon-drag drawing, the release finishes the current drag
            // step.
            if ((StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) && (AmGlobal.getInstance().isDrawPolygonDrag())) {
                  amUnclick();
            } else {
                  StageModeMgr.MouseMode mode = StageModeMgr.MouseMode.SRL;
            }

            if (lbmouseMode == StageModeMgr.MouseMode.PAN) {
                    finishMgPan();
            }
      }

      @Override
      public void onMouseMbDn(MouseEvent e) {
            // Unlike the left press, there is no bounds check. The point is stored and the start
            // values for the middle-button mode are captured.
            mouseclickX = e.getX();
            mouseclickY = e.getY();
            if (vp == null) {
                  return;
            }

            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(witKey);

            if (mbmouseMode == StageModeMgr.MouseMode.BRT) {
                onMouseDnBrightness(e);
            } else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                dZoomRateDn = vp.getZoomRate();
            } else if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
                initMgPan();
                dPanX = vp.getPanX();
                dPanY = vp.getPanY();
            }
      }

      @Override
      public void onMouseRbDn(MouseEvent e) {
            mouseclickX = e.getX();
            mouseclickY = e.getY();
            if (vp == null) {
                  return;
            }

            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(witKey);

            // The right-button PAN branch reads the pan start but does not call initMgPan. A right
            // drag therefore uses the laterality left by the last left or middle press.
            if (rbmouseMode == StageModeMgr.MouseMode.BRT) {
                  onMouseDnBrightness(e);
            } else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                  dZoomRateDn = vp.getZoomRate();
            } else if (rbmouseMode == StageModeMgr.MouseMode.PAN) {
                  dPanX = vp.getPanX();
                  dPanY = vp.getPanY();
            }

      }

      @Override
      public void onMouseMbUp(MouseEvent e) {
            EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
            StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(witKey);

            if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
                    finishMgPan();
            }
      }

      @Override
      public void onMouseRbUp(MouseEvent e) {
            // Selects the annotation object under the release point on the cell's current image,
            // so a following context-menu delete can act on it.
            Pt pt = posLy2VpDst(e.getX(), e.getY());
            if ( vp != null && pt != null ) {
                int srn = vp.getSrn();
                int iin = vp.getIin();
                AnnMea am = vm.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
                if (am != null) {
                    am.select(pt.x, pt.y);
                }
            }
      }

      @Override
      public void onMouseMove(MouseEvent e) {
// ----------------------------------------------------------------------------------------------
// annotation 처리중 그리는 도중의 임시 모양을 갱신하는 부분
// 그리기 모양에 따라서 이동 모양은 다르게 적용함.
// ----------------------------------------------------------------------------------------------
            if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
                // Only previews shapes while one is being drawn. Angles use preCreateObjDrawing2;
                // other shapes move the temporary outline through amMove unless polygon drag is
                // active.
                AmGlobal amg = AmGlobal.getInstance();
                AmGlobal.AM_SHAPE annShape = amg.getAmShape();
                Pt pt = posLy2VpDst(e.getX(), e.getY());
                if (pt != null) {
                    if (annShape.equals(AmGlobal.AM_SHAPE.ANG)) {
                        if (amg.isDrawingPreCreateObj()) {
                            amg.preCreateObjDrawing2(pt.x, pt.y);
                        }
                    } else {
                        if (amg.isDrawingPreCreateObj()) {
                            // shape 단위 테두리 그려서 나타내는 부분.
                            if (!amg.isDrawPolygonDrag()) {
                                amMove(pt.x, pt.y);
                            }
                        }
                    }
                }
            }
      }

      @Override
      public void onMouseDblClick(MouseEvent e) {
// ----------------------------------------------------------------------------------------------
// event producer : double_click
// ----------------------------------------------------------------------------------------------
          EnumSet<StageModeMgr.Modifier> witKey = StageModeMgr.Modifier(e);
          StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(witKey);

          // In annotation mode a double click ends the current drawing unless polygon drag is
          // active. Otherwise, a double click in PAN or ZOOM fits this view model and the synced
          // ones and rebuilds annotation positions.
          if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
              if (!AmGlobal.getInstance().isDrawPolygonDrag()) {
                  amUnclick();
              }
          } else {
              if (lbmouseMode == StageModeMgr.MouseMode.PAN || lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                  if (vp != null) {
                      vm.onSyncFit();
                      if (am != null) {
                          am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                      }
                      draw(false);

                      List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                      for (LayoutViewModel syncVm : syncVMs) {
                          syncVm.onSyncFit();
                      }
                  }
              } else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SEL)) {
              }
          }
      }

// ----------------------------------------------------------------------------------------------
// wheel 이벤트 : 관측좌표계 기준 dx,dy 로 들어옴
      @Override
      public boolean onMouseWheel(ScrollEvent e) {
            double x = e.getX();
            double y = e.getY();

            EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
            StageModeMgr.WheelMode wheelmode = StageModeMgr.getInstance().getWheelMode(modifier);
            wheelmode = StageModeMgr.getInstance().getWheelMode(modifier);

            // ZOOM works anywhere in the image area. SCROLL and any other mode first require the
            // point, made cell-local by subtracting lcx and lcy, to lie on the displayed image,
            // and return false otherwise.
            switch (wheelmode) {
                  case ZOOM:
                        return onMouseWheelZoom(e);

                  case SCROLL:
                  default:
                        // 영역 밖에서 동작없도록 처리
                        if (isPosInSrcLim(x - lcx, y - lcy) == false) {
                              // 영역 밖의 상태이므로, 이벤트 처리 유유
                              return false;
                        }

                        return onMouseWheelScroll(e);
            }
      }

      protected boolean onMouseWheelZoom(ScrollEvent e) {
            if (vp != null) {
                  double x = e.getX();
                  double y = e.getY();
                  // Both axes are averaged, so horizontal wheels also zoom: deltaY 40 and deltaX 0
                  // give 20, raising the rate by 20 x 0.0025 = 0.05. Returns false when the
                  // pointer is outside the image or no viewport is bound.
                  double delta = (e.getDeltaY() + e.getDeltaX()) * 0.5;
                  double dZoomRate = vp.getZoomRate() + (delta * 0.0025);

                  Pt ptDn = posLy2VpDst(x, y);
                  if (ptDn == null) {
                        return false;
                  }
                  vm.onSyncZoomRate(dZoomRate, ptDn.x, ptDn.y);
                  if (am != null) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }

                  List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                  for (LayoutViewModel syncVm : syncVMs) {
                        // Synced models zoom about the same cell-local point.
                        syncVm.onSyncZoomRate(dZoomRate, ptDn.x, ptDn.y);
                  }
                  return true;
            }
            return false;
      }

      protected boolean onMouseWheelScroll(ScrollEvent e) {
            if (vp != null) {
                  double delta = e.getDeltaY();

                  // For stacks, this model steps first, and annotations are rebound only when it
                  // moved. The current item is then passed to the selected and synced models; a
                  // synced model that cannot step pages up for a positive delta or down for a
                  // negative one. Non-stack viewports step only this model. The result reflects
                  // this model only.
                  if (vp.isStack()) {
                        Boolean result = vm.onSyncPrevNext(delta);
                        if (result) {
                              amReset();
                        }

                        //apply cur cell to checkbox selected cell
                        LayoutViewModel vmSelected = vm.getSelectedViewModel();
                        if (vmSelected != null && vmSelected != vm) {
                              vmSelected.setItemCur(vm.getItemCur());
                        }

                        //apply cur cell to selected synch model cells
                        List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                        for (LayoutViewModel syncVm : syncVMs) {
                              syncVm.setItemCur(vm.getItemCur());
                              if (!syncVm.onSyncPrevNext(delta)) {
                                    if (delta > 0) {
                                          syncVm.pgUp();
                                    } else if (delta < 0) {
                                          syncVm.pgDn();
                                    }
                              }
                        }

                        return result;
                  } else {
                        Boolean result = vm.onSyncPrevNext(delta);
                        if (result) {
                              amReset();
                        }
                        return result;
                  }
            }
            return false;
      }

      @Override
      public boolean onKeyDn(KeyEvent ke) {
            if (this.vp == null) {
                  return false;
            }

            // Arrow keys step only stacks, DOWN by -1 and UP by +1, and the step is repeated on
            // synced models. For non-stacks they fall through to false.
            if (ke.getCode() == KeyCode.DOWN) {
                  if (vp.isStack()) {
                        vm.onSyncPrevNext(-1);
                        amReset();
                        List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                        for (LayoutViewModel syncVm : syncVMs) {
                              syncVm.onSyncPrevNext(-1);
                        }
                        return true;
                  }
            } else if (ke.getCode() == KeyCode.UP) {
                  if (vp.isStack()) {
                        vm.onSyncPrevNext(1);
                        amReset();

                        List<LayoutViewModel> syncVMs = vm.searchSyncViewModel();
                        for (LayoutViewModel syncVm : syncVMs) {
                              syncVm.onSyncPrevNext(1);
                        }
                        return true;
                  }
            }
            else if (ke.getCode() == KeyCode.DELETE) {
                  // DELETE acts on the tile paging's current item, not on this cell's viewport,
                  // and returns true only when a selected object was removed.
                  ViewportDcm vp = (ViewportDcm) vm.getIvp(vm.getTilePaging().getItemCur());
                  if (vp != null) {
                        int srn = vp.getSrn();
                        // The annotations are kept by series and instance number.
                        int iin = vp.getIin();
                        AnnMea am = vm.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
                        if (am != null) {
                              IAmObj amo = am.getSelectedAmObj();
                              if (amo != null) {
                                    am.delAmObj(amo);
                                    GlobalVariables.getInstance().updateSegmentation(amo);
                                    return true;
                              }
                        }
                  }
            }

            return false;
      }

// ----------------------------------------------------------------------------------------------
      @Override
      public void click(double x, double y) {
            if (vp != null) {
                  vp.click(x, y);
            }
      }

// 관측좌표계 x, y 가 들어옴
      @Override
      public void pan(double x, double y) {
            // pan, setPan, zoom, setZoomRate and fitCur each change the viewport, post a redraw,
            // and rebuild annotation screen positions so the marks follow the image.
            if (vp != null) {
                  vp.pan(x, y);
                  draw(false);
                  if ((am != null)) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

// 관측좌표계 x, y 가 들어옴 -> src 기준 쉬프트만 이루어짐
      @Override
      public void setPan(double x, double y) {
            if (vp != null) {
                  vp.setPan(x, y);
                  draw(false);
                  if ((am != null)) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

      @Override
      public double getPanX() {
            // Returns -1 when no viewport is bound.
            double dResult = -1;
            if (vp != null) {
                  dResult = vp.getPanX();
            } else {
                  this.log.trace("Error: getPanX(): vp is null!");
            }
            return dResult;
      }

      @Override
      public double getPanY() {
            // default error code
            double dResult = -1;
            if (vp != null) {
                  dResult = vp.getPanY();
            } else {
                  this.log.trace("Error: getPanY(): vp is null!");
            }
            return dResult;
      }

      @Override
      public void setPanX(double x) {
          // Stores the value in the field that initMgPan and finishMgPan use. The viewport itself
          // is not changed.
          this.panX = x;
      }

      @Override
      public void setPanY(double y) {
          this.panY = y;
      }

// 관측좌표계 z 가 들어옴
      @Override
      public void zoom(double z) {
            if (vp != null) {
                  vp.zoom(z);
                  draw(false);
                  if (am != null) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

// 관측좌표계 z 가 들어옴
      @Override
      public void setZoomRate(double z) {
            if (vp != null) {
                  vp.setZoomRate(z);
                  draw(false);
                  if (am != null) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

// 관측좌표계 z, dx, dy 가 들어옴
      @Override
      public void setZoomRate(double z, double dx, double dy) {
            if (vp != null) {
                  vp.setZoomRate(z, dx, dy);
                  draw(false);
                  if (am != null) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

      @Override
      public double getZoomRate() {
            double result = -1;
            if (vp != null) {
                  result = vp.getZoomRate();
            } else {
                  this.log.trace("Error: getZoomRate(): vp is null!");
            }
            return result;
      }

      @Override
      public void rotateCW() {
            if (vp != null) {
                  vp.rotateCW();
                  double psx = vp.getPixelSpacingX();
                  double psy = vp.getPixelSpacingY();
                  // On odd quarter-turn counts the image axes are swapped, so the ruler gets the Y
                  // spacing as X: counts 1 or 3 give (psy, psx), and 0 or 2 give (psx, psy). The
                  // redraw passes true because the image itself changes.
                  if (vp.getRotate90Count() % 2 == 0) {
                      ruler.setPixelSpace(psx, psy);
                  } else {
                      ruler.setPixelSpace(psy, psx);
                  }

                  if ((am != null)) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
                  draw(true);
            }
      }

      @Override
      public void rotateCCW() {
            if (vp != null) {
                  vp.rotateCCW();
                  double psx = vp.getPixelSpacingX();
                  double psy = vp.getPixelSpacingY();
                  // Same spacing swap as rotateCW.
                  if (vp.getRotate90Count() % 2 == 0) {
                        ruler.setPixelSpace(psx, psy);
                  } else {
                        ruler.setPixelSpace(psy, psx);
                  }

                  if ((am != null)) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
                  draw(true);
            }
      }

      @Override
      public void fitCur() {
            if (vp != null) {
                  vp.finalImpl_fit();
                  draw(false);
                  if ((am != null)) {
                        am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
                  }
            }
      }

      public void fitAll() {
            // Fits this cell only, the same as fitCur.
            fitCur();
      }

// ----------------------------------------------------------------------------------------------
// reset AnnMea object too
// ----------------------------------------------------------------------------------------------
      @Override
      public void first() {
            // Each stack move rebinds the annotation set, because annotations are looked up by the
            // series and instance numbers of the new image.
            if (vp != null) {
                  vp.firstImg(iv);
                  draw(true);
                  amReset();
            }
      }

      @Override
      public void last() {
            if (vp != null) {
                  vp.lastImg(iv);
                  draw(true);
                  amReset();
            }
      }

      @Override
      public Boolean prev() {
            Boolean result = false;
            if (vp != null) {
                  result = vp.prevImg(iv);
                  // Redraw and amReset run only when the image actually changed, and the result
                  // tells the caller whether it did.
                  if (result) {
                        draw(true);
                        amReset();
                  }
            }
            return result;
      }

      @Override
      public Boolean next() {
            Boolean result = false;
            if (vp != null) {
                  result = vp.nextImg(iv);
                  if (result) {
                        draw(true);
                        amReset();
                  }
            }
            return result;
      }

      @Override
      public Boolean pos(double percent, int planeOrder) {
            Boolean result = false;
            if (vp != null) {
                  result = vp.posImg(iv, percent);
                  if (result) {
                        draw(true);
                        amReset();
                  }
            }
            return result;
      }

// change image position
      @Override
      public void amReset() {
            // Detaches the previous set from pn, then looks up the set for the current series and
            // instance. With no match, am stays null until a new annotation is created.
            amClear();
            if (vp != null) {
                  int srn = vp.getSrn();
                  int iin = vp.getIin();
                  am = vm.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
                  if (am != null) {
                        am.setViewport(vp);
                        am.attach(pn, getImgPos());
                  }
            }
      }

      private void amClear() {
            if (am != null) {
                  am.detach();
            }
            am = null;
      }

// mouse down시 select, draggable 요소만 위에서 전달됨
      private void amClick(double x, double y) {
            if (vp == null) {
                  return;
            }

            // First tries to select an existing object under the point. A hit only records the
            // drag start, which amDrag and amUnclick use.
            IAmObj amo = null;
            if (am != null) {
                  amo = am.select(x, y);
            }

            if (amo == null) {
                  String wkl = vm.getWkl();
                  String stdinstuid = vm.getSmo().getStdinstuid();

                  AmGlobal amg = AmGlobal.getInstance();
                  // When a pre-created shape exists, only an Arc is finished on click; other
                  // pending shapes are left unchanged.
                  if (amg.getCurPreCreateObj() != null) {

// 원호 생성작업 처리
                        if (amg.getCurPreCreateObj() instanceof Arc) {
                              // 선택된 구조물이 없으면 도구가 그리기상태
                              amo = amg.preCreateObjDrawEnd2();

                              // The AnnMea for this image is created on first use and registered
                              // with the view model before the object is added.
                              if (am == null) {
                                    if (vp != null) {
                                          int srn = vp.getSrn();
                                          int iin = vp.getIin();
                                          am = new AnnMea(wkl, stdinstuid, srn, iin, ViewportMpr.MPRPLANE.Undefined);
                                          am.setViewport(vp);
                                          vm.addAm(am);
                                    }
                              }

                              if (amo != null) {
                                    am.addAmObj(amo);
                              }
                        }
                  } else {
// 그 외의 모양생성작업 처리
                        AmGlobal.AM_SHAPE annShape = amg.getAmShape();
                        // New objects start at the point clamped to the displayed image.
                        Pt limpt = posInSrcLim(x, y);

                        if (annShape.equals(AmGlobal.AM_SHAPE.POINT)) {
                              AmGlobal.AM_POINT_STYLE ptstyle = amg.getAmPointStyle();
                              Color c = amg.getAmColor();
                              AmPoint amPoint = new AmPoint();
                              amPoint.attach(pn, ptstyle, limpt.x, limpt.y, c);
                              amo = amPoint;

                              if (am == null) {
                                    if (vp != null) {
                                          int srn = vp.getSrn();
                                          int iin = vp.getIin();
                                          am = new AnnMea(wkl, stdinstuid, srn, iin, ViewportMpr.MPRPLANE.Undefined);
                                          am.setViewport(vp);
                                          vm.addAm(am);
                                    }
                              }
                              am.addAmObj(amo);

                              // With random point styles, the next point's style may change after
                              // this one is added, and the side controls of the active stage are
                              // then refreshed.
                              if (amg.IsAmPointRandom() == true) {
                                    // point tool이 선택된 경우 다음번 그리기 요소에
                                    // 현재 표시되는 도구모양과 색상을 적용해야함
                                    if (amg.ChangeRandomAmPoint(am)) {
                                          GlobalVariables.getInstance().
                                                  updateSideCtr(GlobalVariables.getInstance().getActiveMainStgInst().getMainStage());
                                    }
                              }
                        } else if (annShape.equals(AmGlobal.AM_SHAPE.TEXT)) {
                              // Text opens an input field instead of creating an object at once.
                              amTextAreaClick("", limpt.x, limpt.y);
                        } else {
                              // Other shapes begin a pre-created drawing on pn and a temporary
                              // object at the start point.
                              amg.preCreateObjDrawBeg(annShape, pn, limpt.x, limpt.y);
                              amg.tempObjCreate(limpt.x, limpt.y);
                        }
                  }
            } else {
// selected or double click 시는 여기로 옴
                  amDragStartX = x;
                  amDragStartY = y;
            }
      }

// amObj 가 선택된 상태 or drag up 처리모드 상태
      private void amDrag(double x, double y) {
            if (vp == null) {
                  return;
            }
            // Marks the gesture as a drag for amUnclick.
            amDragging = true;
            Pt limpt = posInSrcLim(x, y);

            IAmObj amo = null;
            if (am != null) {
                  amo = am.getSelectedAmObj();
            }
// amObj 가 선택된 경우 여기 동작
            if (amo != null) {
                  if ((amDragStartX > 0) && (amDragStartY > 0)) {
                        // Example: a start of (10,10) and a current point of (13,14) give a
                        // distance of 5.
                        amDragDist = Math.sqrt((y - amDragStartY) * (y - amDragStartY) + (x - amDragStartX) * (x - amDragStartX));
                  }

                  am.move(x, y);
            } else {
                  AmGlobal amg = AmGlobal.getInstance();
                  if (amg.isDrawingPreCreateObj()) {
                        // The spacing ratio follows rotation. With X spacing 0.2, Y spacing 0.1
                        // and an even quarter-turn count, the ratio is 2 and the Y spacing is
                        // passed; on odd counts the ratio is 0.5 and the X spacing is passed.
                        if (vp.getRotate90Count() % 2 == 0) {
                            double ratio = vp.getPixelSpacingX() / vp.getPixelSpacingY();
                            amg.preCreateObjDrawing(limpt.x, limpt.y, vp.getZoomRate(),
                                    vp.getPixelSpacingY(), ratio);
                        } else {
                            double ratio = vp.getPixelSpacingY() / vp.getPixelSpacingX();
                            amg.preCreateObjDrawing(limpt.x, limpt.y, vp.getZoomRate(),
                                    vp.getPixelSpacingX(), ratio);
                        }
                        amg.tempObjCreate(limpt.x, limpt.y);
                  }
            }
      }

      private void amMove(double x, double y) {
            if (vp == null) {
                  return;
            }

            // Updates only the temporary outline, clamped to the image.
            Pt limpt = posInSrcLim(x, y);
            AmGlobal amg = AmGlobal.getInstance();
            amg.tempObjDrawing(limpt.x, limpt.y);
      }

// drag 모드 종료 (ex.polygon)
      private void amUnclick() {
            if (vp == null) {
                  return;
            }

            // With no selected object, a drag completes the pending shape, and a plain click
            // clears the temporary and pre-created shapes. With a selected object, an unmoved
            // click on a text object opens it for editing, and text left empty is deleted.
            IAmObj amo = null;
            if (am != null) {
                  amo = am.getSelectedAmObj();
            }

            AmGlobal amg = AmGlobal.getInstance();
            if (amo == null) {
                  String wkl = vm.getWkl();
                  String stdinstuid = vm.getSmo().getStdinstuid();
                  Shape preShape = amg.getCurPreCreateObj();

                  if ( amDragging == true) {
                        if (amg.isDrawingPreCreateObj()) {
                              if (vp.getRotate90Count() % 2 == 0) {
                                  double ratio = vp.getPixelSpacingX() / vp.getPixelSpacingY();
                                  // preCreateObjDrawEnd gets the same spacing and ratio choice as
                                  // in amDrag.
                                  amo = amg.preCreateObjDrawEnd(pn, vp.getZoomRate(), vp.getPixelSpacingY(), ratio, getImgPos());
                              } else {
                                  double ratio = vp.getPixelSpacingY() / vp.getPixelSpacingX();
                                  amo = amg.preCreateObjDrawEnd(pn, vp.getZoomRate(), vp.getPixelSpacingX(), ratio, getImgPos());
                              }
                              // Arc results are not added here; arcs are completed in amClick.
                              if ((preShape instanceof Arc) == false) {
                                if (am == null) {
                                    if (vp != null) {
                                        int srn = vp.getSrn();
                                        int iin = vp.getIin();
                                        am = new AnnMea(wkl, stdinstuid, srn, iin,
                                                ViewportMpr.MPRPLANE.Undefined);
                                        am.setViewport(vp);
                                        vm.addAm(am);
                                    }
                                }

                                // 새로 그린 POLYLINE3D 는 기존 POLYLINE3D 객체가 있으면 그 객체에 병합한다.
                                if ((amo != null) &&
                                        (amo.getShapeType() == AmGlobal.AM_SHAPE.POLYLINE3D)) {
                                    // Only the first existing POLYLINE3D in the set receives the
                                    // new points. The new object is then detached and dropped, so
                                    // the set keeps a single such object.
                                    for( IAmObj amone : am.getAmObjs() ) {
                                        if ( amone.getShapeType() == AmGlobal.AM_SHAPE.POLYLINE3D) {
                                            AmPolyline3D amo3D = (AmPolyline3D) amone;
                                            // dst to sorc 좌표 변환
                                            amo.resetSorc(vp);
                                            // shape 의 sorc data -> AmPolyline3D 에 추가
                                            amo3D.addSorcData(getImgPos(), ((AmPolyline3D) amo).getSorcPoints(getImgPos()));
                                            // sorc to dst 좌표변환
                                            amo3D.resetDest(vp, getImgPos());

                                            amo.detach();
                                            amo = null;
                                            break;
                                        }
                                    }
                                }

                                // A newly completed object is added and selected, followed by a
                                // segmentation update.
                                if (amo != null) {
                                    am.addAmObj(amo);
                                    am.select(amo);

                                    GlobalVariables.getInstance().updateSegmentation();
                                }
                              }
                        }
                  }
                    else {
                        amg.tempObjClear();
                        amg.preCreateObjClear();
                  }
            } else {
                  if (amDragDist == 0) {
// am text 편집부분은 AmText 내부에서 amDragStartX 가 설정됨
                        AmGlobal.AM_SHAPE annShape = amg.getAmShape();
                        if (annShape.equals(AmGlobal.AM_SHAPE.TEXT) && amo instanceof AmText) {
                              editPosX = amDragStartX;
                              editPosY = amDragStartY;
                              amTextAreaEdit((AmText) amo);
                              if (((AmText) amo).getText().isEmpty()) {
                                    am.delAmObj(amo);
                                    GlobalVariables.getInstance().updateSegmentation(amo);
                              }
                        }
                  }

                  GlobalVariables.getInstance().updateSegmentation();
            }

            // Drag state is reset on every path through amUnclick except the early return when no
            // viewport is bound.
            amDragStartX = -1;
            amDragStartY = -1;
            amDragDist = 0;
            amDragging = false;
      }

      private void amTextAreaClick(String s, double dx, double dy) {
            // Creates the shared input field if needed and adds it only when it is not already on
            // the pane, so a second click while typing leaves the open field in place.
            if (amTmpTxf == null) {
                  amTmpTxf = new TextField(s);
                  amTmpTxf.setId("amTextInput");
            }

            boolean bhas = false;
            for (Node node : opn.getChildren()) {
                  if (node.equals(amTmpTxf) == true) {
                        bhas = true;
                        break;
                  }
            }

            if (vp != null) {
                  double z = vp.getZoomRate();
                  if (bhas == false) {
                        opn.getChildren().add(amTmpTxf);

                        AmGlobal amg = AmGlobal.getInstance();
                        double txSize = amg.getAmTextSize();
                        String fs = amg.getAmFontFamily();
                        FontWeight fw = amg.getAmFontWeight();

                        // The font size is the text size times zoom, clamped to 20..60. Size 12
                        // gives 30 at zoom 2.5, 20 at zoom 1, and 60 at zoom 10.
                        amTmpTxf.setFont(Font.font(fs, fw, Math.max(20, Math.min(60, txSize * z))));
                        amtx_x = dx;
                        amtx_y = dy;

                        // The cell-local anchor is mapped back to pane coordinates, because the
                        // field is a child of the output pane, not of pn.
                        Pt pt = posVpDst2Ly(dx, dy);
                        amTmpTxf.setLayoutX(pt.x);
                        amTmpTxf.setLayoutY(pt.y);
                        // Focus is requested after the current pulse, once the field is in the
                        // scene.
                        Platform.runLater(() -> amTmpTxf.requestFocus());

                        amTmpTxf.setOnKeyPressed((e) -> {
                              if (e.getCode().equals(KeyCode.ENTER)) {
                                    // Enter commits and Escape discards; both remove the field. z
                                    // is the zoom captured when the field opened.
                                    amTextAreaClosenCreateAmText(z, true);
                              } else if (e.getCode().equals(KeyCode.ESCAPE)) {
                                    amTextAreaClosenCreateAmText(z, false);
                              }
                        });
                        amTmpTxf.focusedProperty().addListener(new ChangeListener<Boolean>() {
                              @Override
                              public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                    if (newValue == false) {
                                          // Losing focus commits, like Enter. If removing the
                                          // field after Enter also triggers this, amTmpTxf is
                                          // already null, amTextAreaUnclick returns the empty
                                          // original, and no second AmText is made.
                                          amTextAreaClosenCreateAmText(z, true);
                                    }
                              }
                        });
                  }
            }
      }

      private void amTextAreaClosenCreateAmText(double zoomrate, Boolean createAmText) {
            AmGlobal amg = AmGlobal.getInstance();
            double txSize = amg.getAmTextSize();
            String fs = amg.getAmFontFamily();
            FontWeight fw = amg.getAmFontWeight();

            Color c = amg.getAmColor();
            // Removes the field and takes its text. A new AmText is created at amtx_x, amtx_y only
            // for non-empty text when createAmText is true, and the AnnMea for this image is
            // created first if absent; that step needs a bound vp.
            String ss = amTextAreaUnclick("");
            if ((ss.isEmpty() != true) && (createAmText == true)) {
                  if (am == null) {
                        String wkl = vm.getWkl();
                        String stdinstuid = vm.getSmo().getStdinstuid();
                        int srn = vp.getSrn();
                        int iin = vp.getIin();
                        am = new AnnMea(wkl, stdinstuid, srn, iin, ViewportMpr.MPRPLANE.Undefined);
                        am.setViewport(vp);
                        vm.addAm(am);
                  }

                  AmText amText = new AmText();
                  amText.attach(pn, ss, amtx_x, amtx_y, zoomrate);
                  amText.setFontFamily(fs);
                  amText.setTextSize(txSize);
                  amText.setFontWeight(fw);
                  amText.setColor(c);

                  am.addAmObj(amText);
            }
      }

      private void amTextAreaEdit(AmText amTxtObj) {
            if (amTmpTxf == null) {
                  amTmpTxf = new TextField(amTxtObj.getText());
                  amTmpTxf.setId("amTextInput");
            }

            boolean bhas = false;
            for (Node node : opn.getChildren()) {
                  if (node.equals(amTmpTxf) == true) {
                        bhas = true;
                        break;
                  }
            }

            if (vp != null) {
                  AmGlobal amg = AmGlobal.getInstance();
                  double txSize = amg.getAmTextSize();
                  String fs = amg.getAmFontFamily();
                  FontWeight fw = amg.getAmFontWeight();

                  // Opens the field at the edit position with the caret at the end. The field
                  // starts with the object's text only when no field existed before.
                  double z = vp.getZoomRate();
                  if (bhas == false) {
                        opn.getChildren().add(amTmpTxf);

                        amTmpTxf.setFont(Font.font(fs, fw, Math.max(20, Math.min(60, txSize * z))));
                        amtx_x = editPosX;
                        amtx_y = editPosY;
                        Pt pt = posVpDst2Ly(amtx_x, amtx_y);
                        amTmpTxf.setLayoutX(pt.x);
                        amTmpTxf.setLayoutY(pt.y);
                        Platform.runLater(() -> {
                              amTmpTxf.positionCaret(amTmpTxf.getText().length());
                              amTmpTxf.requestFocus();
                        });

                        amTmpTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
                              @Override
                              public void handle(KeyEvent ke) {
                                    log.trace("Text edit : key event {}", ke);
                                    if (ke.getCode().equals(KeyCode.ENTER)) {
                                          // Enter and focus loss write the field text back to the
                                          // object. Escape removes the field and leaves the
                                          // object's text as it was.
                                          amTxtObj.setText(amTextAreaUnclick(amTxtObj.getText()));
                                    } else if (ke.getCode().equals(KeyCode.ESCAPE)) {
                                          amTextAreaUnclick("");
                                    }
                              }
                        });
                        amTmpTxf.focusedProperty().addListener(new ChangeListener<Boolean>() {
                              @Override
                              public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                                    if (newValue == false) {
                                          // A repeated call after removal returns the object's own
                                          // text, so setText leaves it unchanged.
                                          amTxtObj.setText(amTextAreaUnclick(amTxtObj.getText()));
                                    }
                              }
                        });
                  }
            }

      }

      private String amTextAreaUnclick(String original) {
            // Returns the field text when a field exists, otherwise the given original. In both
            // cases amTmpTxf is cleared, and the field is removed from the output pane if present.
            String s = original;
            if (amTmpTxf != null) {
                  s = amTmpTxf.getText();
                  for (Node node : opn.getChildren()) {
                        if (node.equals(amTmpTxf) == true) {
                              opn.getChildren().remove(amTmpTxf);
                              break;
                        }
                  }
            }
            amTmpTxf = null;
            return s;
      }

      @Override
      public int getImgCnt() {
            if (vp != null) {
                  return vp.getImgCnt();
            }
            return 0;
      }

      @Override
      public int getImgPos() {
            // Current image index, or 0 with no viewport. It is passed to am.attach and used in
            // the POLYLINE3D merge.
            if (vp != null) {
                  return vp.getImn();
            }
            return 0;
      }

      @Override
      public int getStackAniSpeed() {
            // Reads the raw setting from the side panel's stack animation control, using 0 when
            // the side controller is missing, and converts it with
            // PnImStackAniController.getSpeed.
            int msec = 0;

            // get the speed control
            VwLayoutSideController lySideCtr = GlobalVariables.getInstance()
                  .getMainStgInst(vm.getStage())
                  .getScnLayoutController().getLySideCtr();

            if (lySideCtr != null) {
                  msec = lySideCtr.getInspAcdCtr().getImStackAniCtr().getSpeed();
            }

            return (PnImStackAniController.getSpeed(msec));
      }

      private void initMgPan() {
          // Reset first, so a non-MG or unpaired press pans through the normal synced path.
          this.mgLaterality = Enums.MgLaterality.DEFAULT;
          if (vp == null || vp.getSmo() == null) {
              return;
          }
          // these image makes mammographic pan faster
          String modality = vp.getSmo().getModality();
          // Applies only to MG studies in a two-tile layout, and the modality string must be
          // non-null.
          if (modality.equals("MG") && vm.getTilePaging().getTileCnt() == 2) {
                  Enums.MgLaterality thisCellLaterality = vp.getMgLaterality();
                  // The laterality is taken only when the paired cell shows the opposite breast.
                  // Otherwise mgLaterality stays at the default set above.
                  if ( isOppositeCellSymmetric(thisCellLaterality)) {
                      this.mgLaterality = thisCellLaterality;
                  }

              // With thumbnails enabled, both paired viewports get reduced images before the drag
              // starts, and the stored pan is reapplied with the current laterality.
              if (useThumbnailWhileMgPan) {
                  this.exchangeToThumb(vp);
                  IBaseLayoutCell opCell = getOppositeCell();
                  if (opCell == null || opCell.getVp() == null) {
                      return;
                  }
                  Viewport opVp = opCell.getVp();
                  this.exchangeToThumb(opVp);

                  vm.setMgPan(panX, panY, mgLaterality);
              }
          }
      }

      private void finishMgPan() {
          if (vp == null || vp.getSmo() == null) {
              return;
          }
          StudyModel sm = vp.getSmo();
          String modality = sm.getModality();
          if (modality.equals("MG") && vm.getTilePaging().getTileCnt() == 2) {
              if (useThumbnailWhileMgPan) {
                  // Restores every image of both viewports, then mirrors the horizontal pan onto
                  // the paired cell: panX 40 becomes -40 there, with Y unchanged. setMgPan then
                  // applies the pan to the pair.
                  for (DicomImage dcmImg : vp.getImgs()) {
                      dcmImg.restore();
                  }

                  IBaseLayoutCell opCell = getOppositeCell();
                  if (opCell == null || opCell.getVp() == null) {
                      return;
                  }
                  Viewport op = opCell.getVp();
                  for (DicomImage dcmImg : op.getImgs()) {
                      dcmImg.restore();
                  }
                  getOppositeCell().setPanX(-panX);
                  getOppositeCell().setPanY(panY);

                  vm.setMgPan(panX, panY, mgLaterality);
              }
          }

      }

      public boolean toggleCellChecked(double x, double y) {
            // Lets the caption decide whether the point hits its checkbox. On a toggle the new
            // state is copied to the viewport, so a viewport must be bound at that point.
            boolean result = caption.toggleCellChecked(x, y);
            if (result) {
                  vp.setChecked(caption.getCellCheck().isSelected());
            }

            return result;
      }
}
