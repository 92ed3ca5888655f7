/*
 * Displays the three orthogonal slice planes of a volume, plus a 3D slot, inside one layout cell,
 * and turns mouse and menu input into plane selection, annotations, zoom, fit and rearranging the
 * planes. Each plane has a slot index held in xyOdr, yzOdr and zxOdr, and planeSel names the slot
 * under the current interaction. The slot index chooses the plane's viewport, its AnnMea container
 * (amXy, amYz, amZx) and its pane in pns. A left press sets planeSel and records the press point
 * before any action runs, and the context menu and zoom/fit calls read that selection afterwards.
 * Releasing a button over another slot swaps the two planes' slots and resets their annotations.
 */
package elbelor.mview.vm;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmPoint;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxGui;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.ctr.PnImStackAniController;
import elbelor.mview.ctr.VwLayoutContController;
import elbelor.mview.ctr.VwLayoutSideController;
import elbelor.ol.OverlayText;
import elbelor.vm.LayoutCellCaption;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Define a cell that will show mpr images of a volume dataset.
 */
public class LayoutCellMpr extends LayoutCellMprBase {
    /**
     * Logger bound to the runtime class, so subclasses log under their own name.
     */
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * All layout state, including the slot indices and plane rectangles, is set up by the base
     * constructor.
     */
    public LayoutCellMpr(LayoutViewModel vm, int lcn, MPRCELL_TYPE cellType, boolean bcellAlignRight) {
        super(vm, lcn, cellType, bcellAlignRight);
    }

    /**
     * Handles a click that is not part of a drag: it first tries to pick an existing annotation
     * object, then either places a point at once, opens a text entry, starts a multi-step shape,
     * or finishes an arc that is already under construction.
     */
    @Override
    protected void amClick(double x, double y) {
        if (ivp == null) {
            return;
        }
        AnnMea am = null;
        IAmObj amo = null;
        Viewport vp = null;
        int pos = 0;
        ViewportMpr.MPRPLANE pln = ViewportMpr.MPRPLANE.Undefined;

        // The selected slot is mapped to the plane's viewport, its annotation container, the slice
        // index on the axis normal to it (Z for XY, X for YZ, Y for ZX) and the plane enum; a slot
        // that holds no plane, such as the 3D one, stops here.
        ViewportMpr ai = (ViewportMpr) ivp;
        if (planeSel == this.xyOdr) {
            vp = ai.getVpXy();
            am = amXy;
            pos = ai.getZpos();
            pln = ViewportMpr.MPRPLANE.XY;
        } else if (planeSel == this.yzOdr) {
            vp = ai.getVpYz();
            am = amYz;
            pos = ai.getXpos();
            pln = ViewportMpr.MPRPLANE.ZY;
        } else if (planeSel == this.zxOdr) {
            vp = ai.getVpZx();
            am = amZx;
            pos = ai.getYpos();
            pln = ViewportMpr.MPRPLANE.XZ;
        } else {
            return;
        }
        if (am != null) {
            amo = am.select(x, y);
        }

        // Only when the click hits no existing object is anything created; a hit just leaves that
        // object selected inside AnnMea.
        if (amo == null) {
            String wkl = vm.getWkl();
            String stdinstuid = vm.getSmo().getStdinstuid();
            AmGlobal amg = AmGlobal.getInstance();
            //未创建工具
            if (amg.getCurPreCreateObj() == null) {
                AmGlobal.AM_SHAPE annShape = amg.getAmShape();
                // The click is mapped into the viewport's source limits, so new shapes are stored
                // in image coordinates rather than screen pixels.
                Pt limpt = posInSrcLim(vp, x, y);
                //点标记
                if (annShape.equals(AmGlobal.AM_SHAPE.POINT)) {
                    AmGlobal.AM_POINT_STYLE ptstyle = amg.getAmPointStyle();
                    Color c = amg.getAmColor();
                    AmPoint amPoint = new AmPoint();
                    // The point is attached to the selected plane's pane, so it is drawn and
                    // clipped with that plane.
                    amPoint.attach(pns.get(planeSel), ptstyle, limpt.x, limpt.y, c);
                    amo = amPoint;

                    //no annmea yet, create it
                    if (am == null && vp != null) {
                        int srn = ((ViewportMpr) ivp).getSrn();
                        am = new AnnMea(wkl, stdinstuid, srn,
                                pos, pln);
                        if (planeSel == this.xyOdr) {
                            amXy = am;
                        } else if (planeSel == this.yzOdr) {
                            amYz = am;
                        } else if (planeSel == zxOdr) {
                            amZx = am;
                        }
                        am.setViewport(vp);
                        vm.addAm(am);
                    }
                    am.addAmObj(amo);

                    //随机标记功能
                    if (amg.IsAmPointRandom()) {
                        // When random point marking is on and the change succeeds, the side panel
                        // of the active main stage is refreshed to show the new state.
                        if (amg.ChangeRandomAmPoint(am)) {
                            GlobalVariables inst = GlobalVariables.getInstance();
                            inst.updateSideCtr(inst.getActiveMainStgInst().getMainStage());
                        }
                    }
                } else if (annShape.equals(AmGlobal.AM_SHAPE.TEXT)) {
                    amTextAreaClick("", limpt.x, limpt.y);
                } else {
                    //非点标记，生成预创建注记标记
                    amg.preCreateObjDrawBeg(annShape, pns.get(planeSel), limpt.x, limpt.y);
                    amg.tempObjCreate(limpt.x, limpt.y);
                }
            } else {
                // With a pre-create object already in progress, this click completes it only if it
                // is an Arc; other in-progress shapes are left for the drag path.
                if (amg.getCurPreCreateObj() instanceof Arc) {
                    amo = amg.preCreateObjDrawEnd2();
                    //no annmea yet, create it

                    if (am == null && vp != null) {
                        int srn = ((ViewportMpr) ivp).getSrn();
                        am = new AnnMea(wkl, stdinstuid, srn,
                                pos, pln);
                        if (planeSel == this.xyOdr) {
                            amXy = am;
                        } else if (planeSel == this.yzOdr) {
                            amYz = am;
                        } else if (planeSel == zxOdr) {
                            amZx = am;
                        }
                        am.setViewport(vp);
                        vm.addAm(am);
                    }
                    if (amo != null) {
                        am.addAmObj(amo);
                    }
                }
            }
        }
    }

    /**
     * Picks the slot under a layout position and converts the position to that slot's viewport
     * coordinates. For cells other than MPR_FULL the selection is cleared first, and only slots 0
     * to 2 may be chosen, so a press on the 3D slot or outside all slots leaves planeSel at -1. An
     * MPR_FULL cell keeps its current selection. The returned point may be null, which callers
     * treat as no usable hit.
     */
    @Override
    protected Pt setCurPlane(double x, double y) {
        if (cellType != MPRCELL_TYPE.MPR_FULL) {
            planeSel = -1;

            int pn = pos2PlaneNo(x, y);
            if (pn >= 0 && pn < 3) {
                planeSel = pn;
            }
        }

        return posLy2VpDst(planeSel, x, y);
    }

    /**
     * Makes the plane being positioned the selected one before delegating, so the base class works
     * on that plane.
     */
    @Override
    public Boolean pos(double percent, int planeOrder) {
        if (planeSel != planeOrder) {
            planeSel = planeOrder;
        }
        return super.pos(percent, planeOrder);
    }

    /**
     * Left empty here, so the calls made after zoom, fit and plane swaps have no effect for this
     * cell.
     */
    @Override
    protected void updateSegEdit() {
    }

    /**
     * Takes every plane node and the grid off the owning pane and clears the node lists. Captions
     * are removed from the pane but stay in their list, parked at -999,-999 so they are off-screen
     * until positioned again.
     */
    @Override
    public void detach() {
        if (opn != null) {
            for (ImageView iv : ivs) {
                opn.getChildren().remove(iv);
            }
            for (AnchorPane apn : listApn) {
                opn.getChildren().remove(apn);
            }
            for (Pane pn : pns) {
                opn.getChildren().remove(pn);
            }
            for (LayoutCellCaption caption : captions) {
                opn.getChildren().remove(caption);
                caption.setLayoutX(-999);
                caption.setLayoutY(-999);
            }
            opn.getChildren().remove(gridApn);
        }
        ivs.clear();
        listApn.clear();
        pns.clear();
    }

    /**
     * Builds the menu items once and installs a handler that rebuilds the item list on each
     * request. The menu appears only for a request close to the last left press on the same plane,
     * and the delete entry is added only in annotation mode when an object is selected.
     */
    @Override
    public void createContextMenu() {
        MenuItem cmnMi1 = new MenuItem("Capture to File");
        // Each capture action looks up the layout controller of this cell's own stage, so it acts
        // on the window that holds this cell.
        cmnMi1.setOnAction(e -> {
            VwLayoutContController lyContCtr = GlobalVariables.getInstance().getMainStgInst(vm.getStage()).getScnLayoutController().getLyContCtr();
            lyContCtr.capturetofile();
            amCtxMenu.hide();
        });
        MenuItem cmnMi2 = new MenuItem("Capture to Clipboard");
        cmnMi2.setOnAction(e -> {
            VwLayoutContController lyContCtr = GlobalVariables.getInstance().getMainStgInst(vm.getStage()).getScnLayoutController().getLyContCtr();
            lyContCtr.capture();
            amCtxMenu.hide();
        });
        MenuItem cmnMi3 = new MenuItem("Show Attribute");
        cmnMi3.setOnAction(e -> {
            VwLayoutContController lyContCtr = GlobalVariables.getInstance().getMainStgInst(vm.getStage()).getScnLayoutController().getLyContCtr();
            ViewportMpr mvp = (ViewportMpr) this.ivp;
            if (mvp != null) {
                lyContCtr.showAttribute(mvp.getDs());
            }
            amCtxMenu.hide();
        });
        CheckMenuItem cmnMi4 = new CheckMenuItem("Show Ruler");
        boolean bshowruler = Config.getInstance().getBoolean("mView/mpr/cell/showruler", false);
        cmnMi4.setSelected(bshowruler);
        // The ruler flag is read again and inverted, not taken from the item's state, then saved
        // and the cell redrawn without the full refresh.
        cmnMi4.setOnAction(e -> {
            Config.getInstance().setBoolean("mView/mpr/cell/showruler", !Config.getInstance().getBoolean("mView/mpr/cell/showruler", false));
            Config.getInstance().Save(null);
            draw(false);
            amCtxMenu.hide();
        });
        MenuItem amCtxMi1 = new MenuItem("Delete Annotation/Measure");
        amCtxMi1.setOnAction(e -> {
            // Deletes the object that getSelectedAmObj returns from its AnnMea; with nothing
            // selected only the menu closes.
            Pair<AnnMea, IAmObj> result = getSelectedAmObj();
            if (result != null) {
                AnnMea am = result.getK();
                IAmObj amo = result.getV();
                am.delAmObj(amo);
            }
            amCtxMenu.hide();
        });
        MenuItem cmnMiCancel = new MenuItem("Cancel");
        cmnMiCancel.setOnAction(e -> {
            amCtxMenu.hide();
        });

        amCtxMenu.hide();
        opn.setOnContextMenuRequested(e -> {
            // No menu when no plane slot is selected.
            if (planeSel < 0 || planeSel >= getPlaneRcs().size()) {
                return;
            }
            Pt pt = new Pt();
            LayoutCellMpr lc = (LayoutCellMpr) vm.getLcCur();
            if (lc != null) {
                // The request point is converted to viewport coordinates of the selected plane so
                // it can be compared with mouseclkpt, which onMouseLbDn stores in the same space.
                pt = lc.posLy2VpDst(planeSel, e.getX(), e.getY());
                if (pt == null) {
                    return;
                }
            }
            // Press at (100,100) and request at (103,104) differ by at most 5 on each axis, so the
            // menu shows; a request at (106,100) is ignored because it counts as a drag rather
            // than a click.
            final double CONTEXT_THRESHOLD = 5;
            if (Math.abs(pt.x - mouseclkpt[planeSel].x) > CONTEXT_THRESHOLD || Math.abs(mouseclkpt[planeSel].y - pt.y) > CONTEXT_THRESHOLD) {
                return;
            }

            log.trace("show menu");
            amCtxMenu.getItems().clear();
            amCtxMenu.getItems().addAll(cmnMi1, cmnMi2, cmnMi3, new SeparatorMenuItem(), cmnMi4);

            //offer deletion only in annotation mode with a selected annotation
            StageModeMgr stgMgr = StageModeMgr.getInstance();
            StageModeMgr.StageMode stagemode = stgMgr.getStageMode();
            if (stagemode == StageModeMgr.StageMode.AMS) {
                Pair<AnnMea, IAmObj> result = getSelectedAmObj();
                if (result != null) {
                    amCtxMenu.getItems().addAll(new SeparatorMenuItem(), amCtxMi1);
                }
            }

            amCtxMenu.getItems().addAll(new SeparatorMenuItem(), cmnMiCancel);
            amCtxMenu.show(opn.getScene().getWindow(), e.getScreenX(), e.getScreenY());
        });
    }

    /**
     * Lays out the cell at a new bounds rectangle: plane rectangles are regenerated from the cell
     * type and alignment, and each 2D plane gets its image view, anchor pane and drawing pane
     * below a caption strip. With a plane rectangle of height 300 and a caption height of 20,
     * content is placed at y+20 with height 280. The 3D slot is skipped. ivs, listApn and pns are
     * indexed by slot, so they must hold an entry for every 2D slot index.
     */
    @Override
    public void resizeRelocate(double x, double y, double w, double h) {
        double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();

        sizepn.setLayoutX(x);
        sizepn.setLayoutY(y);

        //resize to new planeRcs
        planeRcs = genRcs(cellType, x, y, w, h, cellAlignRight);
        dstRc.resize(x, y, w, h);
        for (int n = 0; n < planeRcs.size(); n++) {
            Rc rc = planeRcs.get(n);
            if (n != this.dddOdr) {
                ImageView iv = ivs.get(n);
                if (iv != null) {
                    iv.setLayoutX(rc.x);
                    iv.setLayoutY(rc.y + CAPTION_HEIGHT);
                    iv.setFitWidth(rc.w);
                    iv.setFitHeight(rc.h - CAPTION_HEIGHT);

                    AnchorPane apn = listApn.get(n);
                    apn.setLayoutX(rc.x);
                    apn.setLayoutY(rc.y + CAPTION_HEIGHT);
                    apn.setPrefWidth(rc.w);
                    apn.setPrefHeight(rc.h - CAPTION_HEIGHT);

                    Pane pn = pns.get(n);
                    pn.setLayoutX(rc.x);
                    pn.setLayoutY(rc.y + CAPTION_HEIGHT);
                    pn.setPrefWidth(rc.w);
                    pn.setPrefHeight(rc.h - CAPTION_HEIGHT);
                    // Clipping the pane to its own size keeps annotations drawn past the image
                    // edge from spilling into neighbouring planes.
                    pn.setClip(new Rectangle(0, 0, rc.w, rc.h - CAPTION_HEIGHT));

                    updateCaptionLocation(n, rc);
                }
            }
        }

        gridApn.setLayoutX(x);
        gridApn.setLayoutY(y);
        gridApn.setPrefWidth(w);
        gridApn.setPrefHeight(h);
        gridApn.redraw();

        // Passes the new size to the resize tracker, which is what leads to onResize.
        pnRszTracker.resize(w, h);
    }

    /**
     * Pushes the current plane rectangles into the MPR viewport and resizes it, then either
     * rebuilds annotations or rescales them. bAmReset is true only during a plane swap, in which
     * case amReset rebuilds them for the new layout. Otherwise they are scaled by the inverse of
     * the volume's resample scale: a scale of 2 gives a zoom rate of 0.5 for both axes.
     */
    @Override
    public void onResize(double w, double h) {
        if (ivp != null) {
            ViewportMpr mvp = (ViewportMpr) ivp;

            Rc xy = null, yz = null, zx = null;
            // A slot index beyond the rectangle list passes null for that plane, for cell types
            // that show fewer planes.
            if (planeRcs.size() > this.xyOdr) {
                xy = planeRcs.get(this.xyOdr);
            }
            if (planeRcs.size() > this.yzOdr) {
                yz = planeRcs.get(this.yzOdr);
            }
            if (planeRcs.size() > this.zxOdr) {
                zx = planeRcs.get(this.zxOdr);
            }

            mvp.resetVpsByRcs(xy, yz, zx);

            ivp.finalImpl_resize(w, h, false);

            if (bAmReset) {
                amReset();
            } //compute ratio to maintain the image scale after resize
            else {
                double ratio_x = vtk3DUtil.getResampleScale(mvp.getPixelSpacingX(), mvp.getPixelSpacingY(), mvp.getSliceThickness());
                //目前针对X,Y方向缩放比例是一致的，根据这个比例来进行标注的缩放
                double zoomRate = 1 / ratio_x;
                if (amXy != null) {
                    amXy.resetDestByZoomPan(zoomRate, zoomRate);
                }
                if (amYz != null) {
                    amYz.resetDestByZoomPan(zoomRate, zoomRate);
                }
                if (amZx != null) {
                    amZx.resetDestByZoomPan(zoomRate, zoomRate);
                }
            }
        }

        // The grid redraw is posted to the FX application thread, so it runs after the current
        // layout pass has finished.
        Platform.runLater(() -> {
            gridApn.redraw();
        });
    }

    /**
     * Left press handler. It selects the plane and stores the press point, then stops at the first
     * of these that consumes the event: slice-line positioning in SLP mode, a hit on a section
     * line, or the overlay controls. Next it saves baselines for brightness, zoom or pan drags and
     * runs annotation or viewport click handling, and it ends with a full redraw.
     */
    @Override
    public void onMouseLbDn(MouseEvent e) {
        mouseclickX = e.getX();
        mouseclickY = e.getY();

        int oldplane = planeSel;
        Pt pt = setCurPlane(mouseclickX, mouseclickY);
        // A press outside every plane only redraws the grid so the selection highlight updates.
        if (pt == null) {
            drawMprGrid();
            return;
        }
        // Stored in viewport coordinates per plane; the context menu handler compares against it.
        mouseclkpt[planeSel].x = pt.x;
        mouseclkpt[planeSel].y = pt.y;

        ViewportMpr mvp = (ViewportMpr) ivp;
        Viewport vp = getVp();
        if (mvp == null || vp == null) {
            return;
        }

        EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
        StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);

        //定义if为与处理点或段的移动有关的函数处理
        if (lbmouseMode == StageModeMgr.MouseMode.SLP) {
            // In slice-positioning mode a press that moves the section position consumes the
            // event.
            if (setSectionPos(mouseclickX, mouseclickY, true)) {
                return;
            }
        }
        sectLnSel = checkSelectSectLn(mvp, pt.x, pt.y);
        if (sectLnSel != SECTLN.NONE) {
            draw(true);
            return;
        }

        //若点到了覆盖控制栏，则不进行接下来的处理
        if (onMouseLbDnOverlayControl(pt)) {
            return;
        }

        if (lbmouseMode == StageModeMgr.MouseMode.SRL) {
            return;
        } else if (lbmouseMode == StageModeMgr.MouseMode.BRT) {
            onMouseDnBrightness(e);
        } else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
            // Zoom and pan drags are measured from these baselines saved at press time.
            dZoomRateDn = vp.getZoomRate();
        } else if (lbmouseMode == StageModeMgr.MouseMode.PAN) {
            dPanX = vp.getPanX();
            dPanY = vp.getPanY();
        }

        if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS) || StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGA)) {
            //if clk on different cell: do nothing but change curcell
            if (planeSel != oldplane) {
            } // same
            else {
                //每次单击选择图层后，如果点击即生成的话，需要再单击一次才能生成，除非使用多边形绘制方式
                if (!AmGlobal.getInstance().isDrawPolygonDrag()) {
                    if (AmGlobal.getInstance().isDrawingPreCreateObj()) {
                        amDrag(pt.x, pt.y);
                    } else {
                        amClick(pt.x, pt.y);
                    }
                } else {
                    amClick(pt.x, pt.y);
                }
            }
        } else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGE)) {
            //nothing to do besides the redraw below
        } else {
            // In other stage modes the press goes straight to the plane's viewport.
            vp.click(pt.x, pt.y);
        }

        // mouse down changes display
        draw(true);
    }

    /**
     * If the button is released over another slot, the dragged plane takes that slot and the plane
     * that was there takes the old one. For example, with xyOdr=0, yzOdr=1, zxOdr=2 and a drag
     * from slot 0 to slot 2, xyOdr becomes 2 and zxOdr becomes 0. Annotations are then cleared and
     * rebuilt at the new sizes. A release in annotation mode ends polygon drag drawing instead.
     */
    @Override
    public void onMouseLbUp(MouseEvent e) {
        int curCel = IsPosOnCell(e.getX(), e.getY());
        if (curCel > -1 && curCel != planeSel) {
            //swap
            if (planeSel == this.xyOdr) {
                this.xyOdr = curCel;
                if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                } else if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                }
            } else if (planeSel == this.yzOdr) {
                this.yzOdr = curCel;
                if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                } else if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                }
            } else if (planeSel == this.zxOdr) {
                this.zxOdr = curCel;
                if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                } else if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                }
            }
            amClear();
            updateSegEdit();
            draw(true);
            bAmReset = true;
            // bAmReset is raised only while the tracker refreshes, so a resize it triggers during
            // that call goes through amReset in onResize instead of the zoom-rate rescale.
            pnRszTracker.refresh();
            bAmReset = false;
        } else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
            //一旦发现多边形的时候移动时，则结束多边形拖拽绘制
            if (AmGlobal.getInstance().isDrawPolygonDrag()) {
                amUnclick();
            }
        }
        // Section line selection always ends on release, and the plane repaint is limited to the
        // one selected slot.
        sectLnSel = SECTLN.NONE;
        onDraw(planeSel == this.xyOdr, planeSel == this.yzOdr, planeSel == this.zxOdr, planeSel == this.dddOdr);
    }

    /**
     * Middle-button release applies the same slot swap and annotation reset as onMouseLbUp,
     * without the polygon ending step.
     */
    @Override
    public void onMouseMbUp(MouseEvent e) {
        int curCel = IsPosOnCell(e.getX(), e.getY());
        if (curCel > -1 && curCel != planeSel) {
            //swap
            if (planeSel == this.xyOdr) {
                this.xyOdr = curCel;
                if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                } else if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                }
            } else if (planeSel == this.yzOdr) {
                this.yzOdr = curCel;
                if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                } else if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                }
            } else if (planeSel == this.zxOdr) {
                this.zxOdr = curCel;
                if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                } else if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                }
            }
            amClear();
            updateSegEdit();
            draw(true);
            bAmReset = true;
            pnRszTracker.refresh();
            bAmReset = false;
        }
        sectLnSel = SECTLN.NONE;
        onDraw(planeSel == this.xyOdr, planeSel == this.yzOdr, planeSel == this.zxOdr, planeSel == this.dddOdr);
    }

    /**
     * Right-button release applies the same slot swap and annotation reset as the middle-button
     * handler.
     */
    @Override
    public void onMouseRbUp(MouseEvent e) {
        int curCel = IsPosOnCell(e.getX(), e.getY());
        if (curCel > -1 && curCel != planeSel) {
            //swap
            if (planeSel == this.xyOdr) {
                this.xyOdr = curCel;
                if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                } else if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                }
            } else if (planeSel == this.yzOdr) {
                this.yzOdr = curCel;
                if (curCel == this.zxOdr) {
                    this.zxOdr = planeSel;
                } else if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                }
            } else if (planeSel == this.zxOdr) {
                this.zxOdr = curCel;
                if (curCel == this.xyOdr) {
                    this.xyOdr = planeSel;
                } else if (curCel == this.yzOdr) {
                    this.yzOdr = planeSel;
                }
            }
            amClear();
            updateSegEdit();
            draw(true);
            bAmReset = true;
            pnRszTracker.refresh();
            bAmReset = false;
        }
        sectLnSel = SECTLN.NONE;
        onDraw(planeSel == this.xyOdr, planeSel == this.yzOdr, planeSel == this.zxOdr, planeSel == this.dddOdr);
    }

    @Override
    public void click(double x, double y) {
        System.err.println("LayoutCellMpr.click(): This function is not implemented.");
    }

    @Override
    public void pan(double x, double y) {
        System.err.println("LayoutCellMpr.pan(): This function is not implemented.");
    }

    @Override
    public void zoom(double z) {
        System.err.println("LayoutCellMpr.zoom(): This function is not implemented.");
    }

    /**
     * Zoom is applied only to the selected plane's viewport. The annotations of that plane are
     * then rescaled using the viewport's pixel spacing, so they stay on the image after the zoom.
     */
    @Override
    public void setZoomRate(double z) {
        if (ivp == null) {
            return;
        }

        ViewportMpr mvp = (ViewportMpr) ivp;

        //Set zoom on the viewport of the selected plane
        Viewport vp = null;
        AnnMea am = null;
        if (planeSel == this.yzOdr) {
            vp = mvp.getVpYz();
            am = amYz;
        } else if (planeSel == this.zxOdr) {
            vp = mvp.getVpZx();
            am = amZx;
        } else if (planeSel == this.xyOdr) {
            vp = mvp.getVpXy();
            am = amXy;
        }
        if (vp != null) {
            vp.setZoomRate(z);
            updateSegEdit();
            draw(false);
            if (am != null) {
                am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
            }
        }
    }

    /**
     * Same as the single-argument form but passes dx, dy to the viewport, which uses them in its
     * zoom call.
     */
    @Override
    public void setZoomRate(double z, double dx, double dy) {
        if (ivp == null) {
            return;
        }

        ViewportMpr mvp = (ViewportMpr) ivp;

        //Set zoom on the viewport of the selected plane
        Viewport vp = null;
        AnnMea am = null;
        if (planeSel == this.yzOdr) {
            vp = mvp.getVpYz();
            am = amYz;
        } else if (planeSel == this.zxOdr) {
            vp = mvp.getVpZx();
            am = amZx;
        } else if (planeSel == this.xyOdr) {
            vp = mvp.getVpXy();
            am = amXy;
        }
        if (vp != null) {
            vp.setZoomRate(z, dx, dy);
            updateSegEdit();
            draw(false);
            if (am != null) {
                am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
            }
        }
    }

    /**
     * Reports the selected plane's zoom; with no viewport or no plane selected it returns 1.
     */
    @Override
    public double getZoomRate() {
        if (ivp == null) {
            return 1;
        }

        ViewportMpr mvp = (ViewportMpr) ivp;

        if (planeSel == this.yzOdr) {
            return mvp.getVpYz().getZoomRate();
        } else if (planeSel == this.zxOdr) {
            return mvp.getVpZx().getZoomRate();
        } else if (planeSel == this.xyOdr) {
            return mvp.getVpXy().getZoomRate();
        }

        return 1;
    }

    @Override
    public void setPan(double x, double y) {
        System.err.println("LayoutCellMpr.setPan(): This function is not implemented.");
    }

    /**
     * Fits only the selected plane. The MPR viewport's vertical-only setting decides whether the
     * fit uses height alone, and the plane's annotations are then rescaled to match.
     */
    @Override
    public void fitCur() {
        if (ivp == null) {
            return;
        }

        ViewportMpr mvp = (ViewportMpr) ivp;

        //Fit the viewport of the selected plane
        Viewport vp = null;
        AnnMea am = null;
        if (planeSel == this.yzOdr) {
            vp = mvp.getVpYz();
            am = amYz;
        } else if (planeSel == this.zxOdr) {
            vp = mvp.getVpZx();
            am = amZx;
        } else if (planeSel == this.xyOdr) {
            vp = mvp.getVpXy();
            am = amXy;
        }
        if (vp != null) {
            vp.fit(mvp.getFitVertOnly());
            updateSegEdit();
            this.draw(false);
            if (am != null) {
                am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
            }
        }
    }

    /**
     * Reads the stack animation speed from the side panel of this cell's stage and raises it to at
     * least 50 ms before converting, so an unset speed of 0 becomes 50. With no side controller
     * the value is also 50.
     */
    @Override
    public int getStackAniSpeed() {
        int msec = 0;
        VwLayoutSideController lySideCtr = GlobalVariables.getInstance().getMainStgInst(vm.getStage()).getScnLayoutController().getLySideCtr();
        if (lySideCtr != null) {
            msec = lySideCtr.getInspAcdCtr().getImStackAniCtr().getSpeed();
        }
        msec = Math.max(50, msec);
        return PnImStackAniController.getSpeed(msec);
    }

    /**
     * Left drag handler. Slice-position drags are updated first on every event, and while a
     * section line is held nothing else runs. Pan, zoom, brightness and polygon drawing act only
     * while the pointer stays inside the selected plane's rectangle.
     */
    @Override
    public void onMouseLbDragged(MouseEvent e) {
        if (ivp == null) {
            return;
        }

        Viewport vp = getVp();
        if (vp == null) {
            return;
        }

        EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
        StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
        if (lbmouseMode == StageModeMgr.MouseMode.SRL) {
            return;
        }

        //update the section position while dragging
        setSectionPos(e.getX(), e.getY(), false);
        //在设置位置的时候暂时不处理下面的事件
        if (sectLnSel != SECTLN.NONE) {
            return;
        }

        if (planeSel < 0 || planeSel >= planeRcs.size()) {
            return;
        }
        Rc rcCur = planeRcs.get(planeSel);
        if (rcCur.ptInRc(e.getX(), e.getY())) {
            Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
            if (pt == null) {
                return;
            }
            if (lbmouseMode == StageModeMgr.MouseMode.PAN) {
                onMouseDraggedPan(e);
            } else if (lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
                onMouseDraggedZoom(e);
            } else if (lbmouseMode == StageModeMgr.MouseMode.BRT) {
                onMouseDraggedBrightness(e);
            } else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
                //如使用了多边形工具，则生成注记
                if (AmGlobal.getInstance().isDrawPolygonDrag()) {
                    if (vp != null && pt != null) {
                        amDrag(pt.x, pt.y);
                    }
                }
            }
        }
    }

    /**
     * Draws the corner texts for one plane. The template is looked up first under the modality
     * plus "MPR" (for example "CTMPR"), then under "MPR", then under the modality alone, and a
     * missing series object leaves the modality empty.
     */
    @Override
    protected void drawOverlayText(int planeOrder, List<Node> listChildren, Rc rect) {
        if (this.ivp == null) {
            return;
        }

        ViewportMpr mvp = (ViewportMpr) this.ivp;

        ViewportMpr.MPRPLANE plane = plane(planeType(planeOrder));
        Font textFont = Config.getInstance().getFont("mView/overlay/font");
        Color textColor = Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
        Color backColor = Color.BLACK;

        Viewport vp = null;
        switch (plane) {
            case XY:
                vp = mvp.getVpXy();   //AI :Axial
                break;
            case ZY:
                vp = mvp.getVpYz();   //SI : Sgittal
                break;
            case XZ:
                vp = mvp.getVpZx();   //CI : Coronal
                break;
            default:
                return; //invalid plane type
        }

        String strModality = "";
        if (vp.getSmo() != null) {
            strModality = vp.getSmo().getModality();
        }

        OverlayText overlayText = GlobalVariables.getInstance().getOverlayText();
        Map<String, String> overlays = null;
        if (overlayText.contains(strModality + "MPR")) {
            overlays = overlayText.getOverlayString(strModality + "MPR", vp, plane);
        } else if (overlayText.contains("MPR")) {
            overlays = overlayText.getOverlayString("MPR", vp, plane);
        } else {
            overlays = overlayText.getOverlayString(strModality, vp, plane);
        }

        for (Map.Entry<String, String> entry : overlays.entrySet()) {
            // Each template key must be a javafx Pos constant name such as TOP_LEFT; Pos.valueOf
            // throws IllegalArgumentException for any other key.
            Pos position = Pos.valueOf(entry.getKey());
            // Text is drawn with a black shadow inside the plane rectangle, inflated by -10 in x
            // and 0 in y.
            MyFxGui.shadowMultilineText(listChildren, textFont, textColor, backColor, entry.getValue(),
                    Rc.Inflate(rect, -10, 0), position);
        }
    }

    @Override
    public void setPanX(double x) {
    }

    @Override
    public void setPanY(double y) {
    }
}
