/*
 * Drives a tiled image viewer: it splits a pane into layout cells from a TileLayout, keeps a list
 * of viewports (ivps), and uses TilePaging to put the viewports of the current page into the cells
 * by position, so cell i on a page shows viewport itemBeg + i. DICOM files of the current study
 * are read into SeriesImageModel entries and sorted. Each entry is then bound into an existing
 * viewport with the same bind key or given a new one, after which onLoad hands the viewport to its
 * cell and counts progress. Mouse, wheel and key handlers first change the current tile or item in
 * TilePaging and then call onTileSelected, which redraws, refreshes side controls and reapplies
 * per-viewport sync state. Actions on sync cells are repeated on the other sync cells, and paging,
 * stack animation and stack position are repeated on the view models returned by
 * searchSyncViewModel, while annotation/measurement sets are loaded on a background thread and
 * matched to viewports by series and instance numbers.
 */
package elbelor.mview.vm;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.scene.Node;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.ProgressListener;
import elbelor.etc.TilePaging;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.ctr.PopDcmAttrController;
import elbelor.mview.ctr.PopMemoController;
import elbelor.mview.ctr.ScnLayoutController;
import elbelor.mview.ctr.VwLayoutCompController;
import elbelor.mview.ctr.VwLayoutContController;
import elbelor.mview.ctr.VwLayoutSideController;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.util.PrgsIndStkPn;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellCaption;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.LayoutViewModelBase;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cell index, tile index and viewport number are kept aligned: lcs holds one cell per tile in tile
 * order, and new viewports get vpn equal to their position in ivps. onLoad, pasteVp, swapViewport
 * and the bind/unbind methods all rely on that numbering.
 */
public class LayoutViewModel extends LayoutViewModelBase {


    /**
     * Selects which kind of cell change() builds when the layout is rebuilt: LayoutCellDcm for
     * DCM, LayoutCellMpr for MPR.
     */
    public enum LYVW_TYPE { DCM, MPR };

    protected Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Set by attachDcmView or attachMprView and read by change(), so a rebuilt grid keeps the same
     * cell kind.
     */
    private LYVW_TYPE       lyvwType = LYVW_TYPE.DCM;
    /**
     * Source of the tile rectangles; getRcs() is used for hit testing in the mouse handlers and
     * getDstRc() for the grid overlay and for sizing rebuilt viewports.
     */
    private TileLayout      tilely = new TileLayout();
    /**
     * Holds item count, current item, current tile and current page; every navigation method
     * changes it first and then calls onTileSelected.
     */
    private TilePaging      tilepg = new TilePaging();
    /**
     * Item index seen by the last onTileSelected; when the item differs, the brightness/contrast
     * controls and the DICOM attribute popup are refreshed. The initial -1 makes the first
     * selection count as a change.
     */
    private int             itOld = -1;
    /**
     * Page seen last; when the current page differs from it, onTileSelected refills the cells and
     * resets annotations instead of only redrawing.
     */
    private int             pgOld = -1;
    /**
     * Whether the tile that was current at the end of the last onTileSelected was a sync cell; an
     * MG pan is carried to the new tile only when this is true.
     */
    boolean isPreviousTileSynced = true;
    private List<SeriesImageModel>  lsim = null;

    public LYVW_TYPE    getLyVwType() {
        return lyvwType;
    }
    public TileLayout.LYTYPE getLayoutType() { return tilely.getLayoutType(); }
    /**
     * TileLayout 을 얻는다.
     * @return
     */
    public TileLayout       getTileLayout() { return tilely; }

    /**
     * TilePaging 을 얻는다.
     * @return
     */
    public TilePaging       getTilePaging() { return tilepg; }


    /**
     * Layout remembered when change() switches to TILE_FULL, so a double-click can go back to it;
     * while it is still null, a double-click on a full layout does not restore anything.
     */
    private TileLayout.LYTYPE lyTypeBeforeFull = null;
    private LayoutViewModel syncvm = null;

    /**
     * set the view model to be synchronized.
     * @param vm the vm
     */
    public void setSyncViewModel(LayoutViewModel vm) {
        syncvm = vm;
    }

    /**
     * Gets sync viewmodel.
     *
     * @return the sync viewmodel
     */
    public LayoutViewModel getSyncViewModel() { return syncvm; }

    /**
     * Set to true by onLoadDcm for every image that takes the bind path, whether or not a matching
     * viewport was found.
     */
    private boolean isTomoVm = false;
    private boolean isLocalLoaded;

    /**
     * Gets if tomo vm.
     *
     * @return the is tomo vm
     */
    public boolean getIsTomoVm() {
        return isTomoVm;
    }

    /**
     * Sets is tomo vm.
     *
     * @param isTomoVm the is tomo vm
     */
    public void setIsTomoVm(boolean isTomoVm) {
        this.isTomoVm = isTomoVm;
    }

    /**
     * @return the isLocalLoaded
     */
    public boolean getIsLocalLoaded() {
        return isLocalLoaded;
    }

    /**
     * @param isLocalLoaded the isLocalLoaded to set
     */
    public void setIsLocalLoaded(boolean isLocalLoaded) {
        this.isLocalLoaded = isLocalLoaded;
    }

    /**
     * Instantiates a new Layout view model.
     *
     * @param ownerCtr the owner ctr
     */
    public LayoutViewModel(MyFxController ownerCtr) {
        super(ownerCtr);

        // Only the content controller's view model drives the global progress indicator; view
        // models with other owners load without it.
        if(ownerCtr instanceof VwLayoutContController) {
            // Any change of the total, including the decrements and increments made during
            // loadDcm, restarts the indicator on the FX thread with the loading text.
            loadTotProp.addListener((ov, oldVal, newVal) -> {
                Platform.runLater(() -> {
                    PrgsIndStkPn prgsi = PrgsIndStkPn.getInstance();
                    prgsi.beg();
                    prgsi.setText("loading image...");
                });
            });

            loadCntProp.addListener((ov, oldVal, newVal) -> {
                Platform.runLater(() -> {
                    PrgsIndStkPn prgsi = PrgsIndStkPn.getInstance();
                    // The fraction is count over the current total, e.g. 30 of 120 gives 0.25; the
                    // total can change during loading, so it is read again on every update.
                    double cur = newVal.doubleValue();
                    double tot = loadTotProp.get();
                    prgsi.setCur(cur/tot);
                });
            });
        }
    }

    /**
     * DICOM 이미지 표시를 위한 LayoutCellDcm 생성
     * @param apn       : 루트패널
     * @param smo       : StudyModel
     * @param wkl       : EtroleWrkl uid
     * @param lytype    : 타일레이아웃 타입
     * @param x         : 타일레이아웃 시작 x
     * @param y         : 타일레이아웃 시작 y
     * @param w         : 타일레이아웃 너비
     * @param h         : 타일레이아웃 높이
     *
     */
    public void attachDcmView(AnchorPane apn, StudyModel smo,  String wkl, TileLayout.LYTYPE lytype, double x, double y, double w, double h) {


        // The view type is set before any cell is built, because change() reads it later to
        // rebuild the same kind of cell.
        lyvwType = LYVW_TYPE.DCM;
        this.apn = apn;
        this.smo = smo;
        this.wkl = wkl;

        // Tiles are generated for the requested type and area, and the paging is resized from the
        // layout's getTw/getTh values so page boundaries match the new grid.
        List<Rc>    rcs = tilely.genRcs(lytype, x, y, w, h);
        tilepg.setTile(tilely.getTw(), tilely.getTh());

        int n = 0;
        // Cell n is placed on tile n; this index is the tile number that TilePaging reports and
        // that getLcCur uses to look the cell up.
        for (Rc rc : rcs) {
            IBaseLayoutCell lc = new LayoutCellDcm(this, n);
            lc.attach(apn, rc.x, rc.y, rc.w, rc.h);
            lcs.add(lc);
            n++;
        }

        // The overridden attach() positions the grid overlay on the layout's destination rectangle
        // before the base attach runs.
        attach();

        // The scene layout controller of this stage is told the new type so its layout controls
        // show it.
        ScnLayoutController scnLyCtr = GlobalVariables.getInstance().getMainStgInst(ownerCtr.getStage()).getScnLayoutController( );
        scnLyCtr.changeLayoutType( lytype, true );

    }

    /**
     * MPR 이미지 표시를 위한 LayoutCellMpr 생성
     * @param apn       : 루트패널
     * @param smo       : StudyModel
     * @param wkl       : EtroleWrkl uid
     * @param lytype    : 타일레이아웃 타입
     * @param x         : 타일레이아웃 시작 x
     * @param y         : 타일레이아웃 시작 y
     * @param w         : 타일레이아웃 너비
     * @param h         : 타일레이아웃 높이
     */
    public void attachMprView(AnchorPane apn, StudyModel smo, String wkl, TileLayout.LYTYPE lytype, double x, double y, double w, double h) {


        // Unlike attachDcmView, the pane, study and worklist uid are handed to the base MPR setup
        // instead of being assigned here.
        super.setupMprView(apn, smo, wkl);
        lyvwType = LYVW_TYPE.MPR;

        List<Rc> rcs = tilely.genRcs(lytype, x, y, w, h);
        tilepg.setTile(tilely.getTw(), tilely.getTh());

        int n = 0;
        for(Rc rc : rcs) {
            // Each MPR cell gets the current cellType and a right-alignment flag from
            // genCellLocatedRight, which reads the layout type that was just generated.
            IBaseLayoutCell lc = new LayoutCellMpr(this, n, cellType, genCellLocatedRight(n));
            lc.attach(apn, rc.x, rc.y, rc.w, rc.h);
            lcs.add(lc);
            ((LayoutCellMpr)lc).setPlaneOrder(0, 1, 2, 3);
            n++;
        }

        attach();

        ScnLayoutController scnLyCtr = GlobalVariables.getInstance().getMainStgInst(ownerCtr.getStage()).getScnLayoutController( );
        scnLyCtr.changeLayoutType( lytype, true );

    }

    /**
     * Read by genCellLocatedRight; it is off by default, so no MPR cell is marked as right-aligned
     * unless set1stCellAlignRight(true) has been called.
     */
    private boolean b1stCellAlignRight = false;
    /**
     * Get 1 st cell align right boolean.
     *
     * @return the boolean
     */
    public boolean get1stCellAlignRight() {
        return b1stCellAlignRight;
    }

    /**
     * Set 1 st cell align right.
     *
     * @param b the b
     */
    public void set1stCellAlignRight(boolean b) {
        b1stCellAlignRight = b;
    }
    //Align Right Tile Functionality for MPR
    private boolean genCellLocatedRight(int cellnum) {
        // in two-column layouts, odd-numbered cells are marked as located on the right side
        if(!b1stCellAlignRight) {
            return false; //If option is turned off, always false
        }
        // Only TILE4, TILE_PAIR_H and TILE_QUAD mark cells; in those layouts cells 1 and 3 return
        // true and cells 0 and 2 return false, and every other layout returns false for all cells.
        if(tilely.getLayoutType().equals(TileLayout.LYTYPE.TILE4)||
                tilely.getLayoutType().equals(TileLayout.LYTYPE.TILE_PAIR_H)||
                tilely.getLayoutType().equals(TileLayout.LYTYPE.TILE_QUAD)){
            if(cellnum % 2==0){
                return false;
            }
            else{
                return true;
            }
        }
        return false;

    }


    @Override
    protected void attach() {
        // The grid overlay takes the destination rectangle of the last generated layout, so it
        // covers all tiles including the spacing between them.
        Rc drc = tilely.getDstRc();
        gridApn.setLayoutX(drc.x);
        gridApn.setLayoutY(drc.y);
        gridApn.setPrefWidth(drc.w);
        gridApn.setPrefHeight(drc.h);

        super.attach();
    }

    /**
     * update the page show (scn layout cont or compare ctr)
     */
    private void updatePageShow() {
        // Posted to the FX thread so it can be called from loading code; the page numbers are read
        // when the runnable runs, not when it is posted.
        Platform.runLater( new Runnable() {
            @Override public void run() {
                int pgt = tilepg.getPageCnt( );
                int pgn = tilepg.getPageCur( );

                // Only the content and compare layout controllers display page info; for any other
                // owner the call has no effect.
                if ( ownerCtr instanceof VwLayoutContController) {
                    ((VwLayoutContController) ownerCtr).setPageInfo( pgn, pgt );
                } else if ( ownerCtr instanceof VwLayoutCompController) {
                    ((VwLayoutCompController) ownerCtr).setPageInfo( pgn, pgt );
                }
            }
        } );
    }


    /**
     * AM 을 재설정한다.
     */
    public void refreshAm() {
        // Public entry to the protected resetAm; onLoadMpr schedules it on the FX thread after an
        // MPR load.
        resetAm();
    }

    /**
     * 타일레이아웃 바꾸기
     * @param lytype
     */
    public void    change(TileLayout.LYTYPE lytype) {

            // Existing cells are removed first, even when there is no pane and the method returns
            // right after without building new ones.
            clearLcs();

            if(apn == null) {
                return;
            }

            // The type before going full is remembered for the double-click toggle; switching
            // between two non-full layouts leaves it unchanged.
            if (lytype == TileLayout.LYTYPE.TILE_FULL) {
                lyTypeBeforeFull = getLayoutType();
            }

            List<Rc> rcs = tilely.genRcs(lytype);
            // Paging must match the new tile grid before getItemBeg is read below, otherwise cells
            // would be filled from the old page start.
            tilepg.setTile(tilely.getTw(), tilely.getTh());

            int n = 0;
            for (Rc rc : rcs) {

                // The cell kind follows lyvwType, so the rebuilt grid keeps DCM or MPR cells as
                // first attached.
                if(lyvwType.equals(LYVW_TYPE.MPR)) {
                    IBaseLayoutCell lc = new LayoutCellMpr( this, n, cellType, genCellLocatedRight( n ) );
                    lc.attach( apn, rc.x, rc.y, rc.w, rc.h );
                    lcs.add( lc );
                } else {
                    IBaseLayoutCell lc = new LayoutCellDcm( this, n );
                    lc.attach( apn, rc.x, rc.y, rc.w, rc.h );
                    lcs.add( lc );
                }

                n++;
            }

            // The grid overlay is added after the cells, so it comes later in the pane's child
            // order and is drawn above them.
            apn.getChildren().add(gridApn);

            Rc drc = tilely.getDstRc();
            gridApn.setLayoutX(drc.x);
            gridApn.setLayoutY(drc.y);
            gridApn.setPrefWidth(drc.w);
            gridApn.setPrefHeight(drc.h);

            // The page is recorded now, so the next onTileSelected does not treat the layout
            // change as a page change and refill the cells again.
            pgOld = tilepg.getPageCur();
            int vpt = ivps.size();
            // Cells are filled from the first item of the current page; cells past the last
            // viewport stay empty, e.g. itemBeg 8 with 10 viewports and 4 cells gives viewports 8
            // and 9 to cells 0 and 1 and leaves cells 2 and 3 empty.
            int vpn = tilepg.getItemBeg();

            for (Iterator<IBaseLayoutCell> lcitr = lcs.iterator(); lcitr.hasNext(); ) {
                IBaseLayoutCell li = lcitr.next();

                li.clearImage( );
                li.delIvp();

                if (vpn < vpt) {
                    IFinalViewport ivp = ivps.get( vpn );
                    if (ivp != null)
                        li.setIvp( ivp, true );
                }

                vpn++;

                // Every cell is marked sync when the study modality is MG, whether or not it
                // received a viewport.
                li.setSyncCell( smo.getModality().equals( "MG" ) );
            }

            // Viewports are resized to the new tile size first, then every viewport in the list is
            // fitted, not only the ones shown on this page.
            resizeVps();

            for (Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext(); ) {
                IFinalViewport ivp = itr.next();
                ivp.finalImpl_fit();
            }

            // Annotations are reset before drawing so the rebuilt cells draw the sets of the
            // viewports they now show.
            resetAm();

            drawLcs(true);
            gridApn.redraw();

            updatePageShow();

            // The chosen type is stored globally under the study's modality.
            GlobalVariables gv = GlobalVariables.getInstance();
            gv.setLyType(smo.getModality(), lytype);
    }

    /**
     * [MPR] cell type 바꾸기(single/tile)
     * @param celltype
     */
    public void changeMprCellType(LayoutCellMprBase.MPRCELL_TYPE celltype) {
        // Ignored for DCM views; inside, every cell is cast to LayoutCellMprBase, so all cells
        // must be MPR cells.
        if(lyvwType == LYVW_TYPE.MPR) {

            //full 로 전환하기 전에 현재 celltype 을 저장한다.
            if(celltype == LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL) {
                cellTypeBeforeFull = getCellType();
            }

            for(Iterator<IBaseLayoutCell> lcitr = lcs.iterator(); lcitr.hasNext();) {
                IBaseLayoutCell lc = lcitr.next();
                LayoutCellMprBase lcm = (LayoutCellMprBase)lc;
                lcm.chageMprCellType(celltype);
            }

            // The new type is stored after the cells change, so cells built later by change() are
            // created with it.
            cellType = celltype;

        }
    }

    /////////////////////////////
    // Mouse Event Handlers

    /**
     * Mouse 왼쪽버튼 누른 handler
     *
     * 1) 제일 먼저 TilePaging.setTileCurInPage() 로 현재 타일번호를 설정한다.
     * 2) 그리고 나서 타일에서의 정규좌표를 구한다.
     * 3) IBaseLayoutCell.onMouseLbDn()
     *
     * !!!! 현재 타일번호는 항상 setTileCurInPage() 를 통해 설정해야 함에 유의할 것.
     *
     * @param e     Mouse event
     */
    @Override
    protected void onMouseLbDn(MouseEvent e) {

        // The press position is kept for onMouseLbDragged, which ignores movement of less than 20
        // pixels from it; it is recorded even when there are no cells or viewports.
        lbClick = true;
        lbclickX = e.getX();
        lbclickY = e.getY();

        if (lcs.isEmpty( ) || ivps.isEmpty( )) {
            return;
        }

        // The loop looks for the tile under the pointer; when the press falls in the spacing
        // between tiles, newtn ends equal to the tile count, pt stays null and the current tile is
        // not changed.
        int oldtn = tilepg.getTileCur();
        int newtn = 0;
        Pt  pt = null;
        List<Rc> rcs = tilely.getRcs();
        for (Rc rc : rcs) {
            if(rc.ptInRc(e.getX(), e.getY())) {
                tilepg.setTileCurInPage(newtn);
                pt = rc.ptToIn(e.getX(), e.getY());
                break;
            }
            newtn++;
        }


        //다른 타일을 선택한 경우 타일만 바뀔 뿐 이다.
        if(oldtn != newtn) {
            // A press on another tile only selects it, and a DCM cell toggles its checked state at
            // the normalized point; a press in the spacing also takes this branch, since newtn
            // then equals the tile count, but pt is null so nothing is toggled.
            IBaseLayoutCell newlc = getLcCur();
            if(newlc != null) {
                if (newlc instanceof LayoutCellDcm lcd && pt != null ) {
                    lcd.toggleCellChecked(pt.x, pt.y);
                }
            }
            onTileSelected();
            return;
        }

        // 근데 타일 간의 spacing 을 클릭한 경우는 정규좌표가 구해질 수 없다.
        if(pt == null) {
            return;
        }

        // The same tile was pressed again, so the cell itself handles the press.
        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            lc.onMouseLbDn(e);
            if(newtn != oldtn) {
                onTileSelected();
            } else {
                // After the cell has used it, a one-shot SLP left mode goes back to DFT, so the
                // next press works in the default mode.
                EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier( e );

                StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance( ).getLeftMouseMode(modifier);
                if (lbmouseMode == StageModeMgr.MouseMode.SLP) { // one-shot slp
                    StageModeMgr.getInstance( ).setLeftMouseMode( StageModeMgr.MouseMode.DFT);
                }
            }
        }
    }

    /**
     * Mouse 오른쪽버튼 누른 handler
     * @param e     Mouse event
     */
    @Override
    protected void onMouseRbDn(MouseEvent e) {

        // Unlike the left-button handler, no press position is stored here, and a press in the
        // tile spacing returns before any tile change is acted on.
        if(lcs.isEmpty() || ivps.isEmpty()) {
            return;
        }
        int oldtn = tilepg.getTileCur();
        int newtn = 0;
        Pt  pt = null;
        List<Rc> rcs = tilely.getRcs();
        for (Rc rc : rcs) {
            if(rc.ptInRc(e.getX(), e.getY())) {
                tilepg.setTileCurInPage(newtn);
                pt = rc.ptToIn(e.getX(), e.getY());
                break;
            }
            newtn++;
        }

        // 근데 타일 간의 spacing 을 클릭한 경우는 정규좌표가 구해질 수 없다.
        if(pt == null) {
            return;
        }

        //다른 타일을 선택한 경우 타일만 바뀔 뿐 이다.
        if(newtn != oldtn) {
            // A right press on another tile only selects it; the cell does not see the press.
            onTileSelected();
            return;
        }

        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            // 오른마우스 버튼을 이용하여 dicom 선택
            lc.onMouseRbDn(e);

            // sync cell 이면 다른 sync cell 들에도 같은 위치를 click
            if(lc.isSyncCell()) {
                // The point is normalized within the current cell's rectangle and replayed on
                // every other sync cell, so all of them select the same relative position; the
                // source cell is skipped because it already handled the press.
                int lcn = lc.getLcn();
                Rc drc = lc.getDrc();
                if(drc.ptInRc(e.getX(), e.getY())) {
                    Pt ipt = drc.ptToIn(e.getX(), e.getY());
                    if (ipt != null) {
                        for(Iterator<IBaseLayoutCell> itr = lcs.iterator(); itr.hasNext();) {
                            IBaseLayoutCell sc = itr.next();
                            if(sc.isSyncCell() && sc.getLcn() != lcn)
                                sc.click(ipt.x, ipt.y);
                        }
                    }
                }
            }
        }

    }

    /**
     * Mouse Double Click handler
     * @param e
     */
    @Override
    protected void onMouseDblClick(MouseEvent e) {

        // In AMS mode with the default left button and no polygon drag, a polyline or polygon
        // being drawn with more than four coordinate values (at least three x,y points) suppresses
        // the full-screen toggle, and the double-click only goes to the cell.
        boolean bNoFullApply = false;

        if(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS) && !AmGlobal.getInstance().isDrawPolygonDrag()) {
            Shape shape = AmGlobal.getInstance().getCurPreCreateObj();
            if(shape instanceof Polyline polyl) {
                if (polyl != null) {
                    if (polyl.getPoints().size() > 4) bNoFullApply = true;
                }
            } else if(shape instanceof Polygon polyg) {
                if (polyg != null) {
                    if (polyg.getPoints().size() > 4) bNoFullApply = true;
                }
            }
        }


        // The current cell is read before the toggle runs, and the toggle is applied before the
        // cell receives the double-click.
        IBaseLayoutCell lc = getLcCur();
        if(!bNoFullApply) {
            onMouseDblClick_ToggleFull(lc);
        }

        if(lc != null) {
            lc.onMouseDblClick(e);
        }

    }


    // double click on image view canvas to expand

    /**
     * Double Click on Image viewer
     * @param lc
     */
    protected void onMouseDblClick_ToggleFull(IBaseLayoutCell lc) {
        if(lc != null) {
            // Exact class checks are used, so a subclass of LayoutCellDcm takes neither branch.
            // For DCM cells the layout flips between TILE_FULL and the remembered type through the
            // scene controller, and changeLayoutType then runs with whatever type is current.
            if(lc.getClass() == LayoutCellDcm.class) {
                if(getLayoutType() == TileLayout.LYTYPE.TILE_FULL) {
                    if(lyTypeBeforeFull != null) {
                        GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().setLyType(lyTypeBeforeFull);
                    }
                } else {
                    GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().setLyType(TileLayout.LYTYPE.TILE_FULL);
                }
                //scnctr - update ui
                GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().changeLayoutType(getLayoutType(), true);
            } else if(lc.getClass() == LayoutCellMprBase.class || lc.getClass() == LayoutCellMpr.class) {
                // MPR cells toggle the cell type instead, by firing the controller's toggle button
                // for MPR_FULL or for the type remembered before going full.
                if(getCellType() == LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL) {
                    if(cellTypeBeforeFull != null) {
                        GlobalVariables.getInstance().getActiveMainStgInst( ).getScnLayoutController( ).fireLyToggleBtn(cellTypeBeforeFull);
                    }
                } else {
                    GlobalVariables.getInstance().getActiveMainStgInst( ).getScnLayoutController( ).fireLyToggleBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL);
                }
            }
        }

        //double click 이면 redo/undo 대기 은닉된 AM 객체 지운다.
        AmGlobal amg = AmGlobal.getInstance();
        amg.tempObjClear();
        amg.preCreateObjClear();
    }

    /**
     * 현재 IFinalViewport 를 얻는다.
     * @return
     */
    @Override
    public IFinalViewport getIvpCur() {
        IFinalViewport ivp = null;

        // The current item is a global viewport index, not a tile index; values outside the list,
        // such as -1 before anything is loaded, give null.
        int vn = tilepg.getItemCur();
        if(vn > -1 && vn < ivps.size()) {
            ivp = ivps.get(vn);
        }
        return ivp;
    }

    @Override
    public IBaseLayoutCell getLcCur() {
        IBaseLayoutCell lc = null;

        // The current tile index is within the page; it gives null when it is at or past the
        // number of cells, e.g. after a switch to a layout with fewer tiles.
        int ln = tilepg.getTileCur();
        if (ln < lcs.size()) {
            lc = lcs.get(ln);
        }

        return lc;
    }

    /**
     * tile 사이즈에 맞도록 resize viewport
     */
    @Override
    public void resizeVps() {

        // All tiles share the size of tile 0; each viewport gets that width and the height minus
        // the caption bar, e.g. a 400x300 tile with a 20-pixel caption gives 400x280. An empty
        // tile list makes get(0) throw.
        Rc rc = tilely.getRcs().get(0);
        for (Iterator<IFinalViewport> ivpitr = ivps.iterator(); ivpitr.hasNext(); ) {
            IFinalViewport vp = ivpitr.next();

            double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight( );
            vp.finalImpl_resize(rc.w, rc.h-CAPTION_HEIGHT, false);
        }
    }

    /////////////////////////////////
    // LayoutCellDcm 용

    public IntegerProperty loadTotProp = new SimpleIntegerProperty(0);
    /**
     * loadTotProp is the expected number of images and loadCntProp the running count; during the
     * file loop the count tracks files, and afterwards it is reset and counts viewports handed to
     * cells by onLoad.
     */
    public IntegerProperty loadCntProp = new SimpleIntegerProperty(0);
    /**
     * Checked once per file by loadDcm; when set, loading stops and returns true, and the models
     * read so far are dropped because they are only stored after the loop. loadDcm does not reset
     * it.
     */
    public  boolean     cancelFlag = false;

    /**
     * 현재 study 의 DICOM 파일을 로딩한다.
     * @return
     */
    public synchronized Boolean    loadDcm(ProgressListener listener) {

        // Reads each local path, turns every image into a SeriesImageModel, sorts the models,
        // stores them in the study and binds each through onLoadDcm. It returns false when there
        // is no study or any exception occurs, and true otherwise, including on cancel.
        try {


            if (smo == null) {
                return false;
            }

            //view update, clear old views
            clearVps();

            // One reader is reused for every file by calling setFile on it inside the loop.
            DcmVtkLib dcmVtk = new DcmVtkLib( );
            if (dcmVtk != null) {

            List<String> fpaths = smo.getLocalPaths( );
            loadCntProp.set( 0 );
            // The total starts as the number of paths, .ann paths included; below it is lowered
            // for duplicate instances and raised for files holding several images.
            loadTotProp.set( fpaths.size( ) );
            if (listener != null) {
                listener.beg( );
            }
            List<SeriesImageModel> listSi = new ArrayList< >();
            // 영상 중복 방지 처리
            List<String> listSopUid = new ArrayList< >();
            // fileNum counts every processed path, skipped ones included, and feeds both
            // loadCntProp and the listener fraction.
            int fileNum = 0;
            for (String fpath : fpaths) {

                // The progress count is set to the number of paths finished before this one.
                loadCntProp.set( fileNum );
                if (cancelFlag) {
                    if (listener != null) {
                        listener.cancelled( );
                    }
                    return true;
                }

                File f = new File( fpath );
                // .ann paths are counted as finished without being read here; loadAms reads them
                // later for the matching .dcm paths.
                if (fpath.toLowerCase().endsWith( ".ann" )) {
                    fileNum++;
                    if (listener != null) {
                        listener.run( (fileNum / (double) loadTotProp.get( )) );
                    }
                    continue;
                }
                // Missing files and files the reader does not accept produce no models but are
                // still counted as processed.
                if ( f.exists()) {
                    dcmVtk.setFile( f );

                    if ( dcmVtk.isValid() ) {

                        DcmDataSet  ds = dcmVtk.loadDataSet();
                        String      sopinstuid = ds.findValue( "SOPInstanceUID", "" );
                        // indexOf is a linear search over the UIDs collected so far, so duplicate
                        // checking grows with the square of the file count.
                        if (listSopUid.indexOf(sopinstuid) >= 0) {
                            // 동일 sop instance uid가 존재하는 경우 skip
                            fileNum++;
                            // skip 된 파일은 전체 개수에서 제외
                            loadTotProp.set(loadTotProp.get() - 1);
                            if (listener != null) {
                                listener.run( (fileNum / (double) loadTotProp.get( )) );
                            }
                            continue;
                        }
                        listSopUid.add(sopinstuid);

                        String  stdinstuid = smo.getStdinstuid( );
                        String  srsinstuid = ds.findValue( "SeriesInstanceUID", "" );


                        String refPhysicianName = ds.findValue("ReferringPhysicianName", "");
                        String operator         = ds.findValue("OperatorsName", "");
                        String institutionName  = ds.findValue("InstitutionName", "");

                        int     srn  = EtcUtil.safeCastInt( ds.findValue( "SeriesNumber", "" ) );
                        int     iin  = EtcUtil.safeCastInt( ds.findValue( "InstanceNumber", "" ) );
                        String  laterality = ds.findValue( "ImageLaterality","" );
                        String  position = ds.findValue( "ViewPosition","" );

                        // Laterality and view position are combined into one MG view position,
                        // stored on every model made from this file.
                        Enums.MGViewPosition mgViewPosition  = vtk3DUtil.getmgViewPosition( laterality,position );

                        List<DicomImage> dcmImgs = null;

                        // bMultiBis marks video, PDF or multiframe files that gave more than one
                        // image; their images get consecutive instance numbers starting from the
                        // file's own number.
                        boolean bMultiBis = false;

                        if ( ds.IsVideoDicom() ) {
                            dcmImgs = dcmVtk.loadVideo( ds, null ,listener);
                            if ( (dcmImgs!= null) && (dcmImgs.size()) > 1)
                                bMultiBis = true;
                        } else if (ds.isPDFDicom()) {
                            dcmImgs = dcmVtk.loadPdf(ds, null, listener);
                            if ( (dcmImgs!= null) && (dcmImgs.size()) > 1)
                                bMultiBis = true;
                        } else if ( ds.isMultiframeDicom() ) {
                            dcmImgs = dcmVtk.loadMultiFrame( ds, null, listener );
                            if ( (dcmImgs!= null) && (dcmImgs.size() > 1) )
                                bMultiBis = true;

                        } else {
                            // Single-image files never set bMultiBis, so if loadImgs returns
                            // several images they all keep the same instance number.
                            dcmImgs = dcmVtk.loadImgs( ds );
                        }

                        // A null result is treated as no images, so the file still counts as
                        // processed but adds no models.
                        if (dcmImgs == null) {
                            dcmImgs = new ArrayList<>();
                        }

                        // increase load total count when read multi image dicom
                        if (dcmImgs.size() > 1) {
                            // Each extra image raises the total, e.g. a 30-frame multiframe file
                            // adds 29, since the file itself was already counted once.
                            loadTotProp.set( loadTotProp.get() + dcmImgs.size( ) - 1);
                        }
                        for ( DicomImage dcmImg: dcmImgs){
                            // Each image becomes its own model with the file path and the reader's
                            // external path; iin is raised after each model, so frames of an
                            // instance-5 file become 5, 6, 7 and so on.
                            SeriesImageModel    si = new SeriesImageModel(stdinstuid, srsinstuid, sopinstuid, srn, iin, mgViewPosition, fpath);
                            si.setDcmImg(dcmImg);
                            si.setExternalPath(dcmVtk.getExternalPath());
                            listSi.add( si);

                            if ( bMultiBis ) {
                                iin++;
                            }
                        }

                        // 현재 로드된 dicom에 대해 patient 관련 정보를 업데이트함, 마지막 dicom에 대해 업데이트됨
                        smo.setRefPhysicianName(refPhysicianName);
                        smo.setOperatorName(operator);
                        smo.setInstitutionName(institutionName);

                        // Manufacturer, ManufacturerModelName 정보 업데이트
                        smo.setManufacturer(ds.findValue("Manufacturer", ""));
                        smo.setManufacturerModelName(ds.findValue("ManufacturerModelName", ""));

                        // The check uses iin after the loop, so for a multi-image file it is
                        // already past the file's own number: a three-frame file with instance 1
                        // ends with iin 4 and does not trigger the name save.
                        if ( iin ==1 && srn ==1){
                            String eng_patient_name = ds.findValue( "PatientName", "" );
                            String kor_patient_name = smo.getPnm();

                            // save_patient_name may send up to three blocking HTTP requests on the
                            // thread running loadDcm, each with 1000 ms timeouts.
                            save_patient_name(eng_patient_name, kor_patient_name);

                        }
                    }

                }

                // The check comes before the increment, so the first collection runs right after
                // the first path, then after every hundredth.
                if (fileNum%100 == 0 ){
                    //100 회 마다 한번씩 Garbage collection 요청함
                    System.gc();
                }
                // 진행정도를 알린다.
                fileNum++;
                if (listener != null) {
                    // The listener gets files done over the current total, e.g. after the 3rd of
                    // 12 paths it receives 0.25.
                    listener.run( (fileNum / (double) loadTotProp.get( )) );
                }
            }

            System.gc();
            // Models are sorted before they are stored and bound, so viewport numbering follows
            // the sort order, not the order of the paths.
            sortStudyModelList( listSi );


            // The study keeps the sorted list, and each model is also added to getSis(), which
            // findIvpBySOPInstUid searches.
            smo.setSeriesImageModels(listSi);

            // The count is reset because onLoad, posted to the FX thread once per bound model,
            // counts against loadTotProp to detect the end of loading.
            loadCntProp.set( 0 );
            for ( SeriesImageModel si : listSi ) {
                smo.getSis().add(si);
                onLoadDcm(si);

            }

            // A difference between the study's expected image count and the number of models is
            // logged as a warning, e.g. 100 expected but 98 loaded after two duplicates.
            String str_cnt = String.format("image count : %d / loaded count : %d", smo.getImgcnt(), listSi.size());

            if (smo.getImgcnt() != listSi.size()) {
                log.warn(str_cnt);
            } else {
                log.trace(str_cnt);
            }

            }

            System.gc();

        } catch (Exception e) {
            // An exception from any single file aborts the whole load and returns false; the
            // viewports were already cleared at the start, and no models from this call are
            // stored.
            log.trace("load dicom : " + e.getMessage());
            e.printStackTrace( );
            return false;
        }

        return true;
    }


    /**
     * Rebinds a list of models that already exist: it sorts the list, replaces the study's model
     * list and binds each model again. getSis() is added to, not cleared.
     */
    public synchronized Boolean    loadDcm_new(List<SeriesImageModel> listSi) {

        log.trace("loadDcm_new, listSi Size : " + (listSi == null ? 0 : listSi.size()));

        if (listSi == null || listSi.isEmpty()) {
            return false;
        }

        sortStudyModelList( listSi );
        smo.getSeriesImageModels( ).clear();

        for(SeriesImageModel si : listSi){
            smo.getSis().add(si);
            smo.getSeriesImageModels().add(si);
            onLoadDcm(si);
        }
        return true;
    }


    /**
     * Appends models after the existing viewports without sorting and without adding them to
     * getSeriesImageModels, so only getSis() and the viewports receive them.
     */
    public Boolean loadDcm_addBlankAppend(List<SeriesImageModel> listSi) {

        if (listSi == null || listSi.isEmpty()) {
            return false;
        }

        for(SeriesImageModel si : listSi){
            smo.getSis().add(si);
            onLoadDcm(si);
        }
        return true;
    }

    /**
     * Rebuilds the viewports from the study's model list with all blank models left out.
     */
    public void removeAllBlankImages() {

        log.trace( "removeAllBlankImages()" );

        StudyModel sm = getSmo();

        // dicomImg 생성하기 전에 삭제하는 경우 방어
        List<SeriesImageModel> blankAddedList = sm.getSeriesImageModels();
        // If any model has no image yet, nothing is removed; the check covers every model, blank
        // or not.
        boolean remove = true;
        for (SeriesImageModel sim : blankAddedList) {
            if (sim.getDcmImg() == null) {
                remove = false;
                break;
            }
        }

        if (!remove) {
            return;
        }

        List<SeriesImageModel> newSims = new ArrayList<>();
        for (SeriesImageModel si : blankAddedList) {
            if ( si.getIsBlank() ) continue;
            newSims.add(si);
        }

        // The list returned by getListIvp is emptied before loadDcm_new binds the kept models
        // again.
        this.getListIvp().clear();
        log.trace( "removed, image count : " + newSims.size() );

        loadDcm_new(newSims);
    }


    /**
     * (stack image 파일마다 series number 가 부여되는 것)
     * 개별적으로 서로 다른 갯수의 slice 와 series 로 분리됨
     * 이 경우에 series bind 기능을 끄고, series unbind 모드로 반응해야 한다.
     *
     * @param ds DcmDataSet
     * @return is unbind series stack image
     */
    private boolean isSeriesUnbinedStackImg(DcmDataSet ds) {

        // Returns true when images of this dataset should each get their own viewport instead of
        // being bound by key; SpacingBetweenSlices is used when SliceThickness is empty.
        String slicethk = ds.findValue( "SliceThickness","" );
        if (slicethk.isEmpty( )) {
            slicethk = ds.findValue( "SpacingBetweenSlices", "" );
        }

        String modality = ds.findValue( "Modality","" );
        // MR and CT always bind, whatever the thickness values.
        if ( modality.equals( "MR" ) || modality.equals( "CT" )) {
            return false;
        }

        // slice thickness 가 비어있으면 slice unbind로 동작
        if (slicethk == null) {
            return true;
        }
        // Any other modality with neither SliceThickness nor SpacingBetweenSlices is unbound.
        if (slicethk.isEmpty( )) {
            return true;
        }


        // With a thickness present, only an MG study is unbound, and MG is read from the study,
        // not the dataset; the literal SOP class UID below forces binding again, and all other
        // modalities bind.
        boolean bNoBind = false;
        if (smo.getModality().equals( "MG" )) {
            bNoBind = true;
        }

        // sop class uid 가 1.2.840.10008.5.1.4.1.1.2 인 경우는 bind 한다.
        String sopClassUid = ds.findValue("SOPClassUID", "");
        if(sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.2") == 0) {
            bNoBind = false;
        }

        return bNoBind;
    }

    /**
     * SeriesImageModel 을 viewport 에 추가(bind)한다.
     *
     * @param m SeriesImageModel
     */
    public synchronized void    onLoadDcm(SeriesImageModel m) {

        // Binds one model: it looks for a viewport with the same bind key, otherwise creates one,
        // adds the image, sets MG anchor and laterality, and posts onLoad to the FX thread.
        DcmDataSet ds = m.getDs( );
        // Video datasets always take the bind path, so their frames stack into one viewport.
        boolean srUnbind = isSeriesUnbinedStackImg( ds ) && !ds.IsVideoDicom( );  // a video's frames stack
        // A new viewport is numbered by the list size before it is added, keeping its vpn equal to
        // its position in ivps.
        int     vpn = ivps.size();
        int     srn = m.getSrsno();
        // New viewports are sized to the first tile; onLoad resizes them again to the tile minus
        // the caption.
        double  dw = tilely.getRcs().get( 0 ).w;
        double  dh = tilely.getRcs().get( 0 ).h;
        String bindkey = m.getDs( ).getBindKey();

        log.trace("sim is blank image : {}", m.getIsBlank());

        IFinalViewport      ivp = null;

        if (!srUnbind) {
            // A viewport matches when the bind keys are equal and either it has no external path
            // or both share the same one; blank models never match, so each gets a viewport of its
            // own.
            for (Iterator<IFinalViewport> itr = ivps.iterator( ); itr.hasNext( ); ) {
                ViewportDcm ivpTmp = (ViewportDcm) itr.next( );
                if( this.smo.getModality() == null || ivpTmp==null) continue;
                String tmpBindkey = ivpTmp.getImgFirst( ).getDs( ).getBindKey();
                boolean bExternalPath = !ivpTmp.getCurrentSi().getExternalPath().isBlank();
                if (tmpBindkey.equals( bindkey ) && (!bExternalPath || ivpTmp.getCurrentSi().getExternalPath().equals( m.getExternalPath() )) && !m.getIsBlank()) {
                    ivp = ivpTmp;
                    log.trace( "onLoadDcm = binded, srn = {}, key = {}", srn, bindkey );
                    break;
                }
            }

            if (ivp == null) {
                log.trace( "onLoadDcm = unbinded, srn = {}, key = {}", srn, bindkey );
                ivp = new ViewportDcm( smo, vpn, srn, dw, dh);
                ivps.add( ivp );
            }
            this.isTomoVm = true;

        } else {

            // Unbound images always get a fresh viewport numbered at the end of the list.
            ivp = new ViewportDcm( smo, vpn, srn, dw, dh);
            ivps.add( ivp );

        }

        ViewportDcm     vp = (ViewportDcm) ivp;
        // A new DicomImage is built from the model's image, dataset and path and appended to the
        // viewport.
        vp.addDcmImg( new DicomImage( m.getBi(), m.getDs(), m.getFpath()) );
        vp.setSrn( m.getSrsno() );
        // Each added image also records its instance number; seriesUnbound later reads images and
        // instance numbers by the same index.
        vp.addIin( m.getImgno() );

        // Bind되는 장면에서의 vpNo
        int vpNo = this.ivps.size( )-1;

        // for mg image : anchor and laterality
        if (this.smo.getModality() != null) {

            // For MG, vpNo, the last position in ivps, is added to the sync set, so the cell
            // showing that viewport becomes a sync cell.
            if (this.smo.getModality().equals( "MG" ) ) {
                // 이미지 갯수만큼 fitvertonly셋팅 및 anchor세팅
                vp.setFitVertOnly(true);
                cellSyncVpns.add(vpNo);

                // The anchor is chosen from the first band of the left and right edge columns,
                // sampled every 100 rows: a 3000-row image is sampled at rows 0 to 2900, 30
                // samples per side. A brighter left edge gives anchor 2; otherwise, ties included,
                // anchor 1.
                BufferedImage bi = m.getBi();
                Raster raster = bi.getRaster();
                int totalRedLeft = 0;
                int totalRedRight = 0;
                // 좌우 가장자리 밝기를 비교하여 anchor 를 정한다.
                for (int i = 0; i < bi.getHeight(); i+=100) {
                    totalRedLeft += raster.getSample(0, i, 0);
                    totalRedRight += raster.getSample(bi.getWidth() - 1, i, 0);
                }

                if (totalRedLeft > totalRedRight) {vp.setCoordinateAnchor(2);}
                else {vp.setCoordinateAnchor(1);}

                // Laterality is set only when the tag contains exactly one of R and L; values with
                // both or neither leave it unchanged.
                String mgLateralityString = m.getDs().findValue("ImageLaterality", "");
                if (mgLateralityString.contains("R") && !mgLateralityString.contains("L")) {
                    vp.setMgLaterality(Enums.MgLaterality.MGRIGHT);
                } else if (mgLateralityString.contains("L") && !mgLateralityString.contains("R")) {
                    vp.setMgLaterality(Enums.MgLaterality.MGLEFT);
                }

                // Blank models end with anchor 0, overriding the edge test.
                if (m.getIsBlank()){vp.setCoordinateAnchor(0);}
            }
        }

        // The first image of a viewport gets a full image update in its cell; later images only
        // refresh the UI.
        if( vp.getImgCnt() ==1) { //첫로딩때만 사용하기 위해서
            Platform.runLater( () -> onLoad(vp,true) );
        }
        else{
            Platform.runLater( () -> onLoad(vp,false) );
        }

        m = null;

        // This runnable is queued after the onLoad runnable above, so when it runs the paging
        // already holds the new item count.
        updatePageShow();
    }



    /**
     * True when any DCM viewport holds more than one image; other viewport types are skipped, and
     * an empty list gives false.
     */
    private boolean isSeriesBindedStack() {

        boolean b = false;

        for (Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext(); ) {
            IFinalViewport ivp = itr.next();

            //binded stack is one ivpCur has more than one image
            if(!(ivp instanceof ViewportDcm) ) continue;

            Viewport vp = (Viewport)ivp;


            if (vp.getImgCnt() > 1) {
                b = true;
                break;
            }
        }
        return b;
    }


    /**
     * series bind/unbound mode 를 전환한다.
     * toggle
     */
    public void seriesBindUnboundStackSwap() {

        boolean b = isSeriesBindedStack();
        if (ivps.isEmpty()){
            return;
        } else {

            IFinalViewport ivp0 = ivps.get( 0 );
            // The toggle acts only when the first viewport is a DCM viewport; any bound stack
            // leads to a full unbind, otherwise everything is bound.
            if(ivp0 instanceof ViewportDcm) {

                if (b) {
                    seriesUnbound();
                } else {
                    seriesBind();
                }
            }

            updatePageShow( );
        }
    }

    /**
     * series unbound 로 바꾼다.
     */
    protected void seriesUnbound() {

        // New single-image viewports are built in a separate list numbered from 0, and then all
        // viewports are replaced at once.
        List<ViewportDcm>  vps = new ArrayList<>();
        Iterator<IFinalViewport>  vpitr = ivps.iterator();
        // New viewports are created at the destination rectangle size; onLoad resizes them to the
        // tile afterwards.
        double  dw = tilely.getDstRc().w;
        double  dh = tilely.getDstRc().h;
        int     vpn = 0;

        while (vpitr.hasNext()) {
            IFinalViewport  ivp = vpitr.next();
            int             srn = ivp.getSrn();
            StudyModel      smo = ivp.getSmo();
            double          pxx = ivp.getPixelSpacingX( );
            double          pxy = ivp.getPixelSpacingY( );
            // Pixel spacing and slice thickness are copied from the source viewport to every
            // viewport split from it.
            double          pxz = ivp.getSliceThickness( );

            Viewport    vp = (Viewport)ivp;

            int     imgcnt = 0;
            if ((imgcnt = vp.getImgCnt( )) > 1) {
                List<DicomImage> dcmImgs = vp.getImgs( );
                for (int i = 0; i < imgcnt; i++) {
                    int iin = ivp.getIin( i );
                    DicomImage dcmImg = dcmImgs.get( i );
                    // Images with no DicomImage or with an instance number of -1 or lower are
                    // dropped.
                    if (dcmImg == null || iin <= -1) {
                        continue;
                    }
                    ViewportDcm dcmvp = new ViewportDcm(smo, vpn, srn, dw, dh );
                    dcmvp.setDcmImg(dcmImg, true);
                    dcmvp.setPixelSpacingX(pxx); dcmvp.setPixelSpacingY(pxy); dcmvp.setSliceThickness(pxz);
                    dcmvp.addIin( iin );
                    if (smo.getModality() != null) {
                        if (smo.getModality().equals( "MG" )) {
                            // For MG, anchors alternate by new viewport number, even numbers 1 and
                            // odd numbers 2, replacing the anchors chosen at load time.
                            if (vpn % 2 == 0) {
                                dcmvp.setCoordinateAnchor( 1 );
                            } else {
                                dcmvp.setCoordinateAnchor( 2 );
                            }
                        }
                    }
                    vps.add( dcmvp );

                    vpn++;
                }
            } else {
                // Single-image viewports are rebuilt too, so the new numbering has no gaps.
                int iin = ivp.getIin( );
                DicomImage dcmImg = vp.getImgFirst( );

                if (iin <= -1) {
                    continue;
                }
                ViewportDcm dcmvp = new ViewportDcm(smo, vpn, srn, dw, dh );
                dcmvp.setDcmImg(dcmImg, true);
                dcmvp.setPixelSpacingX(pxx); dcmvp.setPixelSpacingY(pxy); dcmvp.setSliceThickness(pxz);
                dcmvp.addIin( iin );
                if (smo.getModality() != null) {
                    if (smo.getModality().equals( "MG" )) {
                        if (vpn % 2 == 0) {
                            dcmvp.setCoordinateAnchor( 1 );
                        } else {
                            dcmvp.setCoordinateAnchor( 2 );
                        }
                    }
                }
                vps.add( dcmvp );

                vpn++;
            }

        }

        //clear only vps not clear ams list
        clearVps();

        // Focus goes to item 0, and only the first viewport gets a full image update in its cell.
        tilepg.setItemCur( 0 );
        boolean b1st = true;
        for (ViewportDcm vp: vps) {
            ivps.add( vp );

            if (b1st) {
                b1st = false;
                onLoad( vp ,true);
            } else {
                onLoad( vp, false);
            }
        }

        resetAm();

        drawLcs(false);
        gridApn.redraw();
    }

    /**
     * series bind 로 바꾼다.
     */
    protected void seriesBind() {

        // With zero or one viewport there is nothing to merge, so nothing changes.
        if (ivps.size() > 1) {

        List<ViewportDcm> vps = new ArrayList<>(  );
        Iterator<IFinalViewport> vpitr = ivps.iterator();
        double dw = tilely.getDstRc( ).w;
        double dh = tilely.getDstRc( ).h;
        int vpn = 0;

          while (vpitr.hasNext()) {
              // Every viewport is cast to ViewportDcm, so this expects a list of DCM viewports
              // only.
              ViewportDcm    vp = (ViewportDcm)vpitr.next( );
              int     srn = vp.getSrn();
              int     iin = vp.getIin();
              // The first viewport of each key supplies the anchor, spacing and thickness of the
              // merged viewport.
              int     anchor = vp.getCoordinateAnchor( );
              StudyModel smo = vp.getSmo();
              DicomImage   dcmImg = vp.getImgFirst( );
              DcmDataSet  ds = dcmImg.getDs( );

              double          pxx = vp.getPixelSpacingX( );
              double          pxy = vp.getPixelSpacingY( );
              double          pxz = vp.getSliceThickness( );

              String  bindkey = ds.getBindKey();

              // Viewports without an image are dropped from the result.
              if (vp.hasImg()) {
                  BufferedImage bi = dcmImg.getBi( );
                  ViewportDcm dcmvp = null;
                  // An image joins the first merged viewport with the same bind key and no
                  // external path, so viewports with an external path never take more images here.
                  // Keys A, B, A become two viewports: A with two images and B.
                  for (ViewportDcm tmp : vps) {
                      String tmpBindkey = tmp.getImgFirst( ).getDs( ).getBindKey();
                      boolean bExternalPath = !tmp.getCurrentSi().getExternalPath().isBlank();
                      if (tmpBindkey.equals( bindkey ) && !bExternalPath) {
                          dcmvp = tmp;
                          dcmvp.addDcmImg( dcmImg );
                          dcmvp.addIin( iin );
                          break;
                      }
                  }

                  if (dcmvp == null) {
                      dcmvp = new ViewportDcm(smo, vpn, srn, dw, dh );
                      dcmvp.setCoordinateAnchor( anchor );
                      dcmvp.setDcmImg(dcmImg, true);
                      dcmvp.setPixelSpacingX(pxx); dcmvp.setPixelSpacingY(pxy); dcmvp.setSliceThickness(pxz);
                      dcmvp.addIin( iin );
                      vps.add( dcmvp );

                      vpn++;
                  }
              }

          }

          clearVps();

          tilepg.setItemCur(0);
          boolean    b1st = true;

          for (ViewportDcm vp : vps) {
              ivps.add( vp );

              //최초로딩은 true;
              if (b1st) {
                  b1st = false;
                  onLoad( vp, true );
              } else {
                  onLoad( vp, false );
              }
          }

          resetAm();
          drawLcs(false);
          gridApn.redraw();

      }

    }

    /**
     * 동일한 srn, key 의 ivp 가 없을 때만 MPR viewport 를 생성하여 로드한다.
     * @param srn Series Number
     * @param key Segmentation Key
     * @param dcmImgs dicomImage list
     */
    public void loadMpr(AnchorPane apn, int srn, SegKey key, List<DicomImage> dcmImgs, AnchorPane mprViewPane){
        if(smo == null) {
            return;
        }

        //이미 로드된 경우 skip
        boolean exist = false;
        // A viewport with the same series number and segmentation key means the volume is already
        // loaded; equals is called on that viewport's key.
        for(Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext();) {
            IFinalViewport ivp = itr.next();
            if(ivp.getSrn() == srn && ivp.getSegKey().equals(key)) {
                exist = true;
                break;
            }
        }
        if(exist) return;


        // The current cell must be an MPR cell; its plane rectangles are picked by the cell's
        // plane order for the XY, YZ and ZX planes.
        LayoutCellMprBase   lc = (LayoutCellMprBase)getLcCur();
        List<Rc>            rcs = lc.getPlaneRcs();

        int                 vpn = ivps.size();
        int                 xyn = lc.getPlaneOrderXy();
        int                 yzn = lc.getPlaneOrderYz();
        int                 zxn = lc.getPlaneOrderZx();
        ViewportMpr         vp = new ViewportMpr(smo, vpn, srn, rcs.get(xyn), rcs.get(yzn), rcs.get(zxn));
        vp.setDcmImgs(dcmImgs);
        ivps.add(vp);
        // Paging learns the new item count before the volume is built.
        tilepg.setItemCnt(ivps.size(), 0);

        // The shared progress indicator is attached to the given pane in waiting mode with the
        // cancel button hidden.
        PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance(  );
        prgsiStkpn.attach( apn );
        prgsiStkpn.show();
        prgsiStkpn.waiting();
        prgsiStkpn.setText( "create mpr..." );
        prgsiStkpn.hideCancel();
        // The volume is built on a daemon thread; every UI change made by its listener is posted
        // to the FX thread.
        Thread tr = new Thread( new Runnable() {
            @Override public void run() {
                vp.createMpr( new ProgressListener() {
                    @Override
                    public void beg() {
                        Platform.runLater( () -> prgsiStkpn.beg() );
                    }
                    @Override
                    public boolean run(double cur) {
                        Platform.runLater( () -> prgsiStkpn.setCur( cur ) );
                        return true;
                    }
                    @Override
                    public void cancelled() {

                    }
                    @Override
                    public void succeeded(Object result) {
                        // On success, onLoadMpr runs only when the result is a ViewportMpr; any
                        // other result just hides the indicator.
                        Platform.runLater( () -> prgsiStkpn.hide() );
                        if(result instanceof ViewportMpr) {
                            ViewportMpr mprvp = (ViewportMpr)result;
                            Platform.runLater( () -> onLoadMpr(mprvp) );
                        }
                    }
                    @Override
                    public void failed(String reason) {
                        // On failure the user is warned and, for the content controller, the MPR
                        // tabs are closed; the viewport added to ivps above stays in the list.
                        log.trace( "create mpr failed : " + reason );
                        Platform.runLater( () -> {
                            prgsiStkpn.hide();
                            MyFxAlert.showWarningBox( "create mpr failed : " + reason, MyFxAlert.NORMAL_WAIT );
                            if (ownerCtr instanceof VwLayoutContController) {
                                ((VwLayoutContController) ownerCtr).destroyMprTabs();
                            }
                        } );
                    }
                    @Override
                    public void information(String message){

                    }
                } );
            }
        } );
        // The thread is registered with the indicator before it starts; as a daemon it does not
        // keep the JVM alive.
        prgsiStkpn.setThread(tr);
        tr.setDaemon(true);
        tr.start();

    }


    private void onLoadMpr(ViewportMpr mprvp) {

        // The cursor starts at the middle slice on each axis, e.g. lengths 512, 512 and 200 give
        // 256, 256 and 100.
        mprvp.setXpos(mprvp.getXlen()/2);
        mprvp.setYpos(mprvp.getYlen()/2);
        mprvp.setZpos(mprvp.getZlen()/2);

        onLoad(mprvp,true); //lcCur 은 LayoutCellMpr 임.

        // The YZ view is turned clockwise once after loading, and then the current cell is
        // redrawn.
        mprvp.getVpYz().rotateCW();
        updateVpCur();

        // Annotations are refreshed only when loadTotProp is 0.
        if(loadTotProp.get()==0) {
            // ams refresh
            Platform.runLater( () -> refreshAm() );
        }
    }

    /**
     *
     * 해당 ivp 가 로드되었을때 LayoutCell 에 설정한다.
     *
     * @param ivp        load 된 ivp
     * @param imgUpdate 이미지 ui update여부( false 이면 이미지 로딩없이 ui 만 update )
     */

    private void onLoad(IFinalViewport ivp, boolean imgUpdate) {


        int     tot = ivps.size();

        //전체 item 갯수는 로딩 중 계속 바뀔 수 있으므로 매번 설정한다.
        tilepg.setItemCnt(tot, -1);

        // The page is recorded so the next onTileSelected does not treat it as a page change and
        // refill the cells.
        pgOld = tilepg.getPageCur();

        Rc      rc = tilely.getRcs().get(0);
        double	w = rc.w;
        double	h = rc.h - LayoutCellCaption.getCaptionHeight();
        // Every loaded viewport is resized to tile 0 minus the caption height, whether or not it
        // is shown.
        ivp.finalImpl_resize(w, h, true);

        int vpn = ivp.getVpn();
        // Only viewports numbered below the cell count are put into a cell here, the cell with the
        // same index; higher numbers are placed when a page change refills the cells.
        if(vpn > -1 && vpn < lcs.size()) {
            ivp.finalImpl_fit(); //셀에 보이는 viewport 는 다시 fit 해줌.
            IBaseLayoutCell   lc = getLc(vpn);
            if(lc != null) {
                lc.setIvp(ivp, imgUpdate);
                if(smo.getModality() != null)
                    lc.setSyncCell(smo.getModality().equals("MG"));
            }
        }

        // Each call counts one loaded viewport toward loadTotProp.
        loadCntProp.set( loadCntProp.get() + 1 );

        int t = loadTotProp.get();
        int c = loadCntProp.get();
        // Loading counts as finished when the count equals the total minus one, or 1 for totals of
        // 1 or 2; e.g. with 50 images it fires on the 49th call. A total of 0 never fires.
        if(( c == Math.max(t - 1, 1)) && t != 0) {
            Platform.runLater( () -> {
                PrgsIndStkPn prgsi = PrgsIndStkPn.getInstance();

                prgsi.end();    //이거를 해야 다음번에 다시 열때 정상적으로 열림
                prgsi.hide();
                prgsi.beg();    //progress bar Init

                prgsi.setCur( -1);

                log.trace("여기가 마지막인 경우 일텐데 왜 두번씩 호출되는거니???... " + c + "," + (t - 1));

                // The end of loading starts the annotation fetch and the memo check.
                loadAms();
                checkHasMemo();
            } );
        }
    }


    @Override
    protected void onDrawGrid(List<Node> listNode, double cw, double ch) {

        //cw, ch 는 canvas 의 폭, 높이
        listNode.clear( );

        // Tiles are regenerated with a separate TileLayout at origin 0,0, so the outlines are in
        // grid-pane coordinates and tilely's own tile list is untouched.
        Rc      drc = tilely.getDstRc( );

        TileLayout  lytl = new TileLayout( );
        List<Rc>    rcs = lytl.genRcs(tilely.getLayoutType(), 0.0, 0.0, drc.w, drc.h);

        int     nCur = tilepg.getTileCur( );
        Rc      rcCur = null;
        int     n = 0;
        for (Rc rc : rcs) {

            // The current tile also gets a white outline inset by 1 pixel, e.g. a 200x150 tile at
            // 0,0 gets a 2-pixel line at 1,1 sized 198x148.
            if (n == nCur) {
                rcCur = rc;
            }

            Rectangle rect = new Rectangle( rc.x, rc.y, rc.w, rc.h );
            rect.setStroke( Color.rgb( 100, 100, 100 ) );
            rect.setStrokeWidth( 1 );
            rect.setFill( Color.TRANSPARENT );
            listNode.add( rect );

            n++;
        }

        if(rcCur != null) {
            Rectangle rcselrect = new Rectangle( rcCur.x+1, rcCur.y+1, rcCur.w-2, rcCur.h-2 );
            rcselrect.setStroke( Color.WHITE );
            rcselrect.setStrokeWidth( 2 );
            rcselrect.setFill(Color.TRANSPARENT);
            listNode.add( rcselrect );
        }
    }

    public void resizeRelocate(double x, double y, double w, double h)
    {
        // Tiles are regenerated for the new area before resizeVps, which reads the layout's first
        // tile.
        List<Rc> rcs = tilely.genRcs(x, y, w, h);
        resizeVps();
        int i = 0;
        for (Rc rc : rcs)
        {
            // Tiles beyond the existing cells are ignored; this method never adds or removes
            // cells.
            if (i < lcs.size())
            {
                lcs.get(i).resizeRelocate(rc.x, rc.y, rc.w, rc.h);
            }
            i++;
        }

        gridApn.setLayoutX(x);
        gridApn.setLayoutY(y);
        gridApn.setPrefWidth(w);
        gridApn.setPrefHeight(h);
        gridApn.redraw();
    }

    /////////////////////////////////////////////////////////////////////////
    // draw with auto layout cell fit for mouse drag or sync click

    /**
     * click or zoom sync layout cells
     * @param x
     * @param y
     */
    private void setClickSyncLayoutCells(double x, double y) {

        // Expects a current cell. A point inside it is normalized and clicked on every sync cell,
        // the current one included, or only on the current cell if it is not sync; points outside
        // do nothing.
        IBaseLayoutCell lc = getLcCur();
        Rc drc = lc.getDrc();
        if(drc.ptInRc(x, y)) {
            Pt ipt = drc.ptToIn(x, y);
            if (ipt != null) {
                if(lc.isSyncCell()) {
                    for(Iterator<IBaseLayoutCell> itr = lcs.iterator(); itr.hasNext();) {
                        IBaseLayoutCell sc = itr.next();
                        if(sc.isSyncCell())
                            sc.click(ipt.x, ipt.y);
                    }
                } else {
                    lc.click(ipt.x, ipt.y);
                }
            }
        }
    }

    /**
     * Mouse Left-button Drag Handler
     *
     * @param e MouseEvent
     */
    @Override
    public void onMouseLbDragged(MouseEvent e) {

        // Modes other than PAN and ZOOM start a drag only after a move of 20 pixels or more on
        // either axis from the press, e.g. 15 right and 25 down starts it; PAN and ZOOM also skip
        // the empty checks.
        final int MOUSE_DRAG_THRESHOLD= 20;
        EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
        StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
        if (lbmouseMode == StageModeMgr.MouseMode.PAN || lbmouseMode == StageModeMgr.MouseMode.ZOOM) {
            // PAN, ZOOM 은 drag threshold 없이 바로 셀에 전달한다.
        } else {

            if (!lbDragging) {
                if ((Math.abs( e.getX( ) - lbclickX ) < MOUSE_DRAG_THRESHOLD) &&
                        (Math.abs( e.getY( ) - lbclickY ) < MOUSE_DRAG_THRESHOLD)) {
                    return;
                } else {
                    lbDragging = true;
                }
            }

            if (lcs.isEmpty( ) || ivps.isEmpty( )) {
                return;
            }

        }

        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            // Drags count only after a press seen by this model; inside the current cell they go
            // to the cell, outside they store the current viewport in dragIvp for a move on
            // release.
            if(lbClick) {
                GlobalVariables gv = GlobalVariables.getInstance();
                Rc rc = lc.getDrc();
                if (rc.ptInRc(e.getX(), e.getY())) {
                    gv.getMainStgInst(ownerCtr.getStage()).setLyScnCursor(MainStgInst.MVCURSOR.NONE);
                    lc.onMouseLbDragged(e);

                } else {
                    IFinalViewport ivp = getIvpCur();
                    if (ivp != null) {
                        gv.getMainStgInst( ownerCtr.getStage( ) ).setLyScnCursor( MainStgInst.MVCURSOR.CELLMOVE );
                        dragIvp = ivp;
                    }
                }
            }
        }
    }

    @Override
    protected void onMouseUp(MouseEvent e) {
        //LeftMouse Up 됐으니 MovingCursor 는 지워주자.
        GlobalVariables gv = GlobalVariables.getInstance();
        // Any button release resets the cursor of this stage, including after a viewport move.
        gv.getMainStgInst(ownerCtr.getStage()).setLyScnCursor(MainStgInst.MVCURSOR.NONE);
    }


    /**
     * 뷰포트 dragging 중일 때
     * Mouse Left-button Release Handler
     *
     */
    @Override
    public void onMouseLbUp(MouseEvent e) {

        // Viewports are swapped only in the default SEL left mode; the tile under the release
        // gives the target, which is null for an empty cell, and swapViewport then refuses.
        if(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SEL)) {
            if (dragIvp != null) {
                List<Rc> rcs = tilely.getRcs( );
                IFinalViewport ivpTarget = null;
                int    nFindOrder = 0;
                for (Rc rc : rcs) {
                    if (rc.ptInRc( e.getX( ), e.getY( ) )) {
                        IBaseLayoutCell lc = lcs.get(nFindOrder);
                        ivpTarget = lc.getIvp( );
                        break;
                    }
                    nFindOrder++;
                }

                if (swapViewport( dragIvp, ivpTarget )) {
                    // 뷰포트를 바꾸고, 그 옮겨진 타일에 focus 을 자동으로 옮겨준다.
                    tilepg.setTileCurInPage( nFindOrder );
                    onTileSelected( );
                }
            }
        }

        super.onMouseLbUp( e );
    }

    /**
     * swap ivp
     *
     * @param vp1
     * @param vp2
     */
    public boolean swapViewport(IFinalViewport vp1, IFinalViewport vp2) {

        // Null or identical viewports are refused and false is returned.
        if (vp1 != null && vp2 != null && vp1 != vp2) {

            int vpn1 = vp1.getVpn();
            int vpn2 = vp2.getVpn();

            // The numbers are exchanged, the list is re-sorted by number so positions follow them,
            // and the cells of the current page are refilled.
            vp1.setVpn(vpn2);
            vp2.setVpn(vpn1);


            sortVpnAsc();
            resetVpsInLcs();


            // reset annotation measure
            resetAm();
            // clear & draw
            drawLcs(true);

            //sync vpn changed, swap again
            boolean b1 = cellSyncVpns.contains(vpn1);
            // Sync membership is kept by viewport number, so it moves with the swap: if only one
            // of the two numbers was marked, the mark moves to the other. Marked 3 and unmarked 5
            // become unmarked 3 and marked 5.
            boolean b2 = cellSyncVpns.contains(vpn2);
            if(!b1 && b2) {
                cellSyncVpns.add(vpn1);
                cellSyncVpns.remove( vpn2 );
            } else if(b1 && !b2) {
                cellSyncVpns.remove( vpn1 );
                cellSyncVpns.add(vpn2);
            }

            return true;
        }

        return false;
    }

    /**
     * 함께 동기화할 LayoutViewModel 목록을 얻는다.
     *
     * @return sync LayoutViewModel list
     */
    public List<LayoutViewModel> searchSyncViewModel(){
        // Holds at most two models: the compare/split partner from getMySyncViewModel and, in
        // window-sync mode, the current model of the opposite main stage; this model itself is
        // never added.
        List<LayoutViewModel> result = new ArrayList<>();
        LayoutViewModel syncVm = getMySyncViewModel();
        if(syncVm != null && syncVm != this)
            result.add(syncVm);

        // sync from compare window
        GlobalVariables gv = GlobalVariables.getInstance();
        MainStgInst msi = gv.getMainStgInst(getStage());
        if(msi.getScnLayoutController().isWinSyncMode()) {
            MainStgInst opp_msi = GlobalVariables.getInstance().getOpponentMainStgInst(msi);
            if(opp_msi != null) {
                LayoutViewModel opp_vm = opp_msi.getScnLayoutController().getCurViewModel();
                if(opp_vm != null && opp_vm != this)
                    result.add(opp_vm);
            }
        }
        return result;
    }

    /**
     * 여기는 move 가 아니라 scroll 조작으로 반응하는 부분이다.
     *
     * @param e ScrollEvent
     */
    @Override
    protected void onMouseWheel(ScrollEvent e) {

        if (lcs.isEmpty( )) {
            return;
        }

        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {

            // Only SCROLL wheel mode on a DCM viewport can page tiles; MPR viewports and other
            // wheel modes pass the event straight to the cell.
            IFinalViewport ivp = getIvpCur();
            EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
            StageModeMgr.WheelMode wheelmode = StageModeMgr.getInstance().getWheelMode(modifier);
            if (wheelmode == StageModeMgr.WheelMode.SCROLL) {

                if (ivp instanceof ViewportDcm) {
                    //////////////////////////////////////////////////////////////////////////////////////////////////////
                    // 셀이 scroll 을 처리하지 않으면 타일(page) 단위로 이동한다.
                    Viewport vp = getVpCur( );
                    if ( vp != null) {

                            // MG일 때에는 zoom rate, pan 을 저장
                            if(smo.getModality() != null) {
                                // For MG the zoom and pan are saved; onTileSelected applies the
                                // zoom to sync cells after a page move and then resets it to -1.
                                if (smo.getModality().equals( "MG" )){
                                    prevZoomRate = lc.getVp().getZoomRate();
                                    prevPanX = lc.getVp().getPanX();
                                    prevPanY = lc.getVp().getPanY();
                                }
                            }

                            // A cell that handles the wheel itself returns true and ends the
                            // handling; otherwise the wheel pages the tiles.
                            if (!lc.onMouseWheel( e )) {

                                double delta = e.getDeltaY( );

                                ScnLayoutController scnLyCtr = GlobalVariables.getInstance( ).getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( );
                                boolean bCheck1 = (scnLyCtr != null);
                                // Paging is skipped when the layout is TILE_FULL and some viewport
                                // is a bound stack.
                                boolean bCheck6 = ((getLayoutType() != TileLayout.LYTYPE.TILE_FULL) || !isSeriesBindedStack());

                                // In compare or split mode only one model pages: either sync is
                                // on, or bCheck4/bCheck5 pick the compare or content model that
                                // matches the selected side.
                                boolean bCheck2 = !scnLyCtr.isCompareOrSplitMode();
                                boolean bCheck3 = scnLyCtr.isCompareOrSplitMode() && scnLyCtr.isCompareSync();
                                boolean bCheck4 = scnLyCtr.isCompareOrSplitMode() && !scnLyCtr.isCompareSync() && scnLyCtr.isSelectedLyCompareView() && getCompViewModel() == this;
                                boolean bCheck5 = scnLyCtr.isCompareOrSplitMode() && !scnLyCtr.isCompareSync() && !scnLyCtr.isSelectedLyCompareView() && getContViewModel() == this;

                                // stack viewer를 사용중이 아닐 때 타일단위로 이동
                                if (bCheck1 && bCheck6) {
                                    // 비교 모드에서는 선택된 뷰에서만 동작
                                    if(bCheck2 || bCheck3 || bCheck4 || bCheck5) {
                                        // A positive delta goes one page up unless already on page
                                        // 1; a negative one goes down unless already on the last
                                        // page.
                                        if (delta > 0)
                                        {
                                            if (tilepg.getPageCur() > 1)
                                                pgUp();
                                        }
                                        else if (delta < 0)
                                        {
                                            if (tilepg.getPageCur() < tilepg.getPageCnt())
                                                pgDn();
                                        }

                                        // search all sync layout view controller.
                                        List<LayoutViewModel> syncVMs = searchSyncViewModel();
                                        // compare sync 모드에서는 cont/comp view model 을 반드시 추가함
                                        if(scnLyCtr.isCompareOrSplitMode() && scnLyCtr.isCompareSync()) {
                                            if(getCompViewModel() != this && !syncVMs.contains(getCompViewModel()))
                                                syncVMs.add(getCompViewModel());
                                            if(getContViewModel() != this && !syncVMs.contains(getContViewModel()))
                                                syncVMs.add(getContViewModel());
                                        }
                                        // sync view controller
                                        for(LayoutViewModel syncVm : syncVMs) {

                                            log.trace("cell mousewheel false. Tile scroll... (sync LayoutViewModel)");

                                            // Sync models page without the first/last page checks
                                            // applied above.
                                            if(syncVm != null) {
                                                if (delta > 0) {
                                                    syncVm.pgUp();
                                                } else if (delta < 0) {
                                                    syncVm.pgDn();
                                                }
                                            }
                                            else {
                                                log.trace("syncVm is null");
                                            }
                                        }

                                        return;
                                    }

                                }


                            }

                    }

                } else if (ivp instanceof ViewportMpr) {
                    lc.onMouseWheel( e );
                }
            } else {
                lc.onMouseWheel( e );
            }
        }
    }

    private Boolean prevNextSyncLayoutCells(double delta) {

        if(lcs.isEmpty()) {
            return false;
        }

        // A positive delta steps back and a negative one forward; on a sync cell all sync cells
        // step and the result is true if any moved. A zero delta moves nothing and returns false.
        Boolean result = false;
        IBaseLayoutCell lc = getLcCur();
        if(lc.isSyncCell()) {
            for(Iterator<IBaseLayoutCell> itr = lcs.iterator(); itr.hasNext();) {
                IBaseLayoutCell sc = itr.next();
                if(sc.isSyncCell()) {
                    if (delta > 0) {
                        if(sc.prev())
                            result = true;
                    } else if (delta < 0) {
                        if(sc.next())
                            result = true;
                    }
                }
            }
        } else {
            if (delta > 0) {
                result = lc.prev();
            } else if (delta < 0) {
                result = lc.next();
            }
        }

        return result;
    }

    /**
     * Sync Cell 들에 대해 영상이동, Zoom 처리
     *
     * @param z zoom rate percentage
     * @param dx pan dx
     * @param dy pan dy
     */
    private void setZoomRateSyncLayoutCells(double z, double dx, double dy) {
        if(lcs.isEmpty()) {
            return;
        }

        // The same zoom rate and pan offsets go to every sync cell when the current cell is sync,
        // otherwise only to the current cell.
        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            if(lc.isSyncCell()) {
                for(Iterator<IBaseLayoutCell> itr = lcs.iterator(); itr.hasNext();) {

                    IBaseLayoutCell sc = itr.next();
                    if(sc.isSyncCell()) {
                        sc.setZoomRate(z, dx, dy);
                    }

                }
            } else {
                lc.setZoomRate(z, dx, dy);
            }
        }
    }

    private void zoomSyncLayoutCells(double delta) {
        if(lcs.isEmpty()) {
            return;
        }

        // Same rule as setZoomRateSyncLayoutCells, with a relative zoom step instead of a rate.
        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            if(lc.isSyncCell()) {
                for(Iterator<IBaseLayoutCell> itr = lcs.iterator(); itr.hasNext();) {
                    IBaseLayoutCell sc = itr.next();
                    if(sc.isSyncCell()) {
                        sc.zoom(delta);
                    }
                }
            } else {
                lc.zoom(delta);
            }
        }
    }

    @Override
    public boolean onKeyDn(KeyEvent ke) {

        // Keys typed into the annotation text field (id amTextInput, any case) are left to that
        // field.
        if(ke.getTarget() != null && ke.getTarget() instanceof TextField) {
            TextField tf = (TextField)ke.getTarget();
            if("amTextInput".equalsIgnoreCase(tf.getId()))
                return false;
        }

        IBaseLayoutCell lc = getLcCur();
        IFinalViewport ivp = getIvpCur();

        // For MPR viewports every key goes to the cell.
        if(ivp instanceof ViewportMpr ) {
            // MPR 모드일 때는 셀에 key 를 전달
            if (lc != null) {
                lc.onKeyDn( ke );
                return true;
            }
        } else if(ivp instanceof ViewportDcm ) {
            Viewport vp = getVpCur();
            if (vp != null) {
                if (lc != null) {
                    if (ke.getCode( ) == KeyCode.DOWN) {

                        // UP and DOWN move between tiles unless the viewport is a stack; then the
                        // cell scrolls within it and its result is returned.
                        if (!vp.isStack( )) dn();
                        else return lc.onKeyDn( ke );

                        return true;
                    } else if (ke.getCode( ) == KeyCode.UP) {
                        if (!vp.isStack( )) up();
                        else return lc.onKeyDn( ke );

                        return true;
                    } else if (ke.getCode( ) == KeyCode.LEFT) {
                        // LEFT and RIGHT step one item, PAGE_UP/PAGE_DOWN move a page, HOME and
                        // END jump to the first and last item; other keys, or no current viewport
                        // or cell, return false.
                        lf();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.RIGHT) {
                        rt();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.PAGE_DOWN) {
                        pgDn();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.PAGE_UP) {
                        pgUp();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.HOME) {
                        home();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.END) {
                        end();
                        return true;
                    } else if (ke.getCode( ) == KeyCode.DELETE) {
                        return lc.onKeyDn( ke ); // deletes the selected annotation
                    }
                }
            }
        } else {
            return false;
        }


        return false;
    }

    @Override
    protected void resetAm() {
        // After the base reset, the content controller's side menu is told whether any
        // annotation/measurement set exists.
        super.resetAm(  );

        if(ams.isEmpty()){
            if(ownerCtr instanceof VwLayoutContController ) {
                // get current pn side menu's toggle button
                ((VwLayoutContController) ownerCtr).setHasAms(false);
            }
        } else {
            if(ownerCtr instanceof VwLayoutContController ) {
                ((VwLayoutContController) ownerCtr).setHasAms(true);
            }
        }
    }

    /**
     * 다음 이미지로...
     */
    public void incCur() {
        // Each navigation method changes TilePaging and then calls onTileSelected, which compares
        // against pgOld to decide whether the cells must be refilled.
        tilepg.incItemCur();
        onTileSelected();
    }

    /**
     * 이전 이미지로...
     */
    public void decCur() {
        tilepg.decItemCur();
        onTileSelected();
    }

    /**
     * Takes a global item index, not a tile index.
     */
    public void setItemCur(int iIndex) {
        tilepg.setItemCur( iIndex );
        onTileSelected();
    }

    public int getItemCur() { return tilepg.getItemCur(); }


    /**
     * 위(상) 이미지로...
     */
    public void up() {
        tilepg.up();
        onTileSelected();
    }

    /**
     * 아래(하) 이미지로...
     */
    public void dn() {
        tilepg.dn();
        onTileSelected();
    }

    /**
     * 왼(좌) 이미지로...
     */
    public void lf() {
        // Same steps as decCur.
        tilepg.decItemCur();
        onTileSelected();
    }

    /**
     * 오른(우) 이미지로...
     */
    public void rt() {
        tilepg.incItemCur();
        onTileSelected();
    }

    /**
     * 다음 페이지로...
     */
    public void pgDn() {
        tilepg.pgDn();
        onTileSelected();
    }

    /**
     * 이전 페이지로...
     */
    public void pgUp() {
        tilepg.pgUp();
        onTileSelected();
    }

    /**
     * 마지막 이미지로...
     */
    public void end() {
        tilepg.end();
        onTileSelected();
    }

    /**
     * 처음 이미지로...
     */
    public void home() {
        tilepg.home();
        onTileSelected();
    }

    /**
     * tilePage page cur changed, reset ivp in lc
     */
    private void resetVpsInLcs() {
        // Cell i gets viewport itemBeg + i; cells past the last viewport are cleared and left
        // empty.
        int vpt = ivps.size();
        int vpn = tilepg.getItemBeg();

        // set LayoutCell by page
        for (Iterator<IBaseLayoutCell> lcitr = lcs.iterator(); lcitr.hasNext(); ) {
            IBaseLayoutCell li = lcitr.next();

            li.clearImage( );
            li.delIvp( );

            if (vpn < vpt) {
                IFinalViewport ivp = ivps.get( vpn );
                if(ivp != null)
                    li.setIvp( ivp, true);
            }

            vpn++;
        }

    }

    /**
     * (키이동시에) itemCur 이 바뀌면 해당하는 cell 에 ivp 가 없는 경우 빈 화면에 focus 가 간다.
     */
    private void onTileSelected() {

        // update page info if page changed
        if (pgOld != tilepg.getPageCur()) {

            // On a page change the cells are refilled and annotations reset before a full draw; on
            // the same page a lighter redraw is enough.
            resetVpsInLcs();
            resetAm();
            drawLcs(true);
        } else {
            drawLcs(false);
        }
        pgOld = tilepg.getPageCur();

        gridApn.redraw();

        // item 이 바뀌면 brightness / contrast 와 dicom 속성 창을 갱신한다.
        if(itOld != tilepg.getItemCur()){

            // The side brightness/contrast controls follow the newly current viewport, and the
            // DICOM attribute popup is refreshed only while it is showing.
            GlobalVariables gv = GlobalVariables.getInstance();

            // update right side contrast / brightness value
            IFinalViewport ivp = getIvpCur();
            // reset moved tile contrast, brightness pos
            Viewport vp = getVpCur();
            if(vp != null) {
                double brt = vp.getBrightness();
                double cot = vp.getContrast();
                VwLayoutSideController lySideCtr = GlobalVariables.getInstance().getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( ).getLySideCtr( );
                lySideCtr.updateCtl_ImBrightness( brt );
                lySideCtr.updateCtl_ImContrast( cot );
            }
            // update dicom attr dialog contents
            if(ivp != null) {
                PopDcmAttrController attrctr = gv.getPopDcmAttrCtr();
                if(attrctr.getStage().isShowing()) {
                    attrctr.setDcmDataSet(ivp.getCurrentSi().getDs());
                }
            }
        }

        itOld = tilepg.getItemCur();


        // 타일 이동 후 sync table 적용
        // sync list contain vp so select image at sync list
        // 동기화 체크 해제시 현재 동작까지 적용되고 타일 이동부터 해제됨
        String modality = smo.getModality();
        // Each cell's sync flag is taken from cellSyncVpns by its viewport number; a cell with no
        // viewport is never sync.
        for(Iterator<IBaseLayoutCell> lcitr = lcs.iterator(); lcitr.hasNext();) {
            IBaseLayoutCell lc = lcitr.next();
            IFinalViewport ivp = lc.getIvp();
            if (ivp != null)
            {
                int vpn = ivp.getVpn();

                if (cellSyncVpns.contains(vpn)) {

                    // A positive prevZoomRate saved by the wheel handler is copied to each sync
                    // cell; pan is copied only when the modality is not MG, while MG pan goes
                    // through selectAndPanMgTile.
                    if(prevZoomRate > 0)
                    {
                        lc.getVp().setZoomRate(prevZoomRate);
                        if(!modality.equals("MG")){
                            Viewport vp = lc.getVp();
                            vp.setPan(prevPanX, prevPanY);
                        }
                        lc.draw(true);
                    }

                    lc.setSyncCell(true);

                } else
                    lc.setSyncCell(false);
            }
            else
                lc.setSyncCell(false);
        }

        // 선택된 타일의 Laterality 에 따라 MgLaterality 수정
        IBaseLayoutCell cell = getLcCur();
        // A current cell must exist here; a cell without a viewport gives DEFAULT laterality.
        Viewport vp = cell.getVp();

        Enums.MgLaterality laterality = vp == null ? Enums.MgLaterality.DEFAULT : vp.getMgLaterality();

        // MG 이고 이전 타일이 sync 였으면 pan 을 적용한다.
        if ( modality.equals( "MG" ) && isPreviousTileSynced) {
            selectAndPanMgTile(cell, laterality);
        }
        updatePageShow();

        // 여기서 prev zoomRate 를 초기화한다.
        prevZoomRate = -1;
        // Setting -1 above consumes the saved zoom, so later selections do not reapply it until
        // the wheel saves a new one.
        isPreviousTileSynced = getLcCur().isSyncCell();
        prevLaterality = laterality;
    }

    private void selectAndPanMgTile(IBaseLayoutCell cell, Enums.MgLaterality laterality) {

        cell.getVp();
        // laterality change -> pan change
        if(tilepg.getTileCnt() == 2 && cell.isSyncCell()){
            // Only in two-tile layouts with a sync cell: when the laterality differs from the
            // previous tile's, the horizontal pan is mirrored, e.g. 40 becomes -40, and then
            // applied for the new laterality.
            if(laterality != prevLaterality){
                prevPanX = -prevPanX;
            }
            setMgPan(prevPanX, prevPanY, laterality);
        }
    }

    // calculates the corresponding AM for the given image viewport
    public AnnMea getAnnMea(IFinalViewport ivp) {
        if(ivp == null) {
            return null;
        }

        // Returns the first set whose series and instance numbers match; unlike findAm, the MPR
        // plane is not compared.
        AnnMea am = null;
        int srn = ivp.getSrn();
        int inn = ivp.getIin();
        for(Iterator<AnnMea> itr = ams.iterator(); itr.hasNext();) {
            AnnMea tmp = itr.next();
            if(tmp.getSrn() == srn && tmp.getIin() == inn) {
                am = tmp;
                break;
            }
        }
        return am;

    }

    /**
     *
     * @return 현재 ivp 가 가리키는 DcmDataSet.
     */
    public DcmDataSet getDs() {
        IFinalViewport      ivp = getIvpCur();
        return  ivp == null || ivp.getCurrentSi() == null ? null : ivp.getCurrentSi().getDs();
    }


    /**
     *
     * @param sopInstUid
     *
     * @return IFinalViewport 중 현재 DcmDataset 이 studymodel 에서 작성한 IFinalViewport list 중 sopinstuid 예 일치하는 것을 찾아낸다.
     */
    public IFinalViewport findIvpBySOPInstUid(String sopInstUid) {
        SeriesImageModel curSim = null;
        // The UID is compared case-insensitively to select a model, and then the first viewport
        // with that model's series and instance numbers is returned; null if either step finds
        // nothing.
        List<SeriesImageModel> sims = smo.getSis().getSims();
        for(SeriesImageModel sim : sims) {
            if (sim.getSopinstuid().compareToIgnoreCase(sopInstUid) == 0) {
                curSim = sim;
                break;
            }
        }
        if (curSim == null)
            return null;

        IFinalViewport findIvp = null;
        Iterator<IFinalViewport> ivpitr = ivps.iterator();
        while(ivpitr.hasNext())
        {
            IFinalViewport  ivp = ivpitr.next();
            if (ivp.getSrn() == curSim.getSrsno() && ivp.getIin() == curSim.getImgno())
            {
                findIvp = ivp;
                break;
            }
        }
        return findIvp;
    }

    /**
     * IFinalViewport 붙여넣기
     * @param ivp
     */
    public void pasteVp(IFinalViewport ivp) {
        if(ivp != null) {
            // The pasted viewport is renumbered to the end of the list and loaded with a full
            // image update.
            int vpn = ivps.size();
            ivp.setVpn(vpn);
            ivps.add(ivp);
            onLoad(ivp, true);
        }
    }

    /**
     * IFinalViewport 붙여넣기
     *
     * @param ivps
     */
    public void pasteVps(List<IFinalViewport> ivps){
        if(ivps.isEmpty()) {
            return;
        }


        for(IFinalViewport ivp : ivps) {
            // The parameter shadows the field, so this.ivps is the model's own list being appended
            // to.
            int vpn = this.ivps.size();
            ivp.setVpn(vpn);
            this.ivps.add(ivp);
            onLoad(ivp, true);
        }
    }

    /**
     * Update vp lcs. 현재 tilelayout 에서 보여지는 ivp 를 새로 이미지 그리게 한다.
     */
    public void updateVpLcs() {

        if(ivps.isEmpty()) {
            return;
        }
        int vn = 0;
        // Only as many cells as the page has items are redrawn, e.g. 3 items on a 4-tile page
        // redraw cells 0 to 2; the cell is drawn before the test, so at least one is drawn even
        // with no items.
        int tn = tilepg.getPageHasItemCnt();
        for(Iterator<IBaseLayoutCell> lcitr = lcs.iterator(); lcitr.hasNext();) {
            IBaseLayoutCell lc = lcitr.next();
            lc.draw(true);

            if(++vn >= tn)
                break;
        }
    }

    /**
     * 현재 Cell 에 해당하는 이미지 새로 그리게 한다.
     */
    public void updateVpCur() {

        IBaseLayoutCell lc = getLcCur();
        if(lc != null) {
            lc.draw(true);
        }
    }

    /**
     * 현재 이미지와 함께 동기화 되고 있는 LayoutViewModel 를 얻어낸다.
     * @return
     */
    public LayoutViewModel getMySyncViewModel() {

        // Only in compare/split mode with sync on: it returns the content model when the compare
        // side is selected and the compare model otherwise, the side opposite the selection; in
        // any other mode it returns null.
        LayoutViewModel vm = null;

        ScnLayoutController scnLyCtr = GlobalVariables.getInstance( ).getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( );
        if (scnLyCtr.isCompareOrSplitMode() && scnLyCtr.isCompareSync()) {
            if (scnLyCtr.isSelectedLyCompareView()) {
                VwLayoutContController contCtr = scnLyCtr.getLyContCtr( );
                vm = contCtr.getCurViewModel( );
            } else {
                VwLayoutCompController compCtr = scnLyCtr.getLyCompCtr( );
                vm = compCtr.getCurViewModel( );
            }
        }

        return vm;
    }

    public LayoutViewModel  getSelectedViewModel() {

        // Opposite of getMySyncViewModel: it returns the model of the selected side, and null
        // unless compare sync is on.
        LayoutViewModel vm = null;

        ScnLayoutController scnLyCtr = GlobalVariables.getInstance( ).getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( );
        if (scnLyCtr.isCompareOrSplitMode() && scnLyCtr.isCompareSync() ) {
            if (scnLyCtr.isSelectedLyCompareView()) {
                VwLayoutCompController compCtr = scnLyCtr.getLyCompCtr();
                vm = compCtr.getCurViewModel();
            } else {
                VwLayoutContController contCtr = scnLyCtr.getLyContCtr();
                vm = contCtr.getCurViewModel();
            }

        }
        return vm;
    }

    public LayoutViewModel getContViewModel() {
        ScnLayoutController scnLyCtr = GlobalVariables.getInstance( ).getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( );
        return scnLyCtr.getLyContCtr( ).getCurViewModel( );
    }

    public LayoutViewModel getCompViewModel() {
        ScnLayoutController scnLyCtr = GlobalVariables.getInstance( ).getMainStgInst( ownerCtr.getStage( ) ).getScnLayoutController( );
        return scnLyCtr.getLyCompCtr( ).getCurViewModel( );
    }

    // 동기화할 click 동작을 수행한다.
    public void onSyncClick(double x, double y) {
        setClickSyncLayoutCells(x, y);
    }

    /**
     * Sync Pan 동기화를 위한 함수
     *
     * @param e MouseEvent
     * @param x pan dx
     * @param y pan dy
     */
    public void onSyncPan(MouseEvent e, double x, double y) {
        setPanSyncLayoutCells(e, x, y);
    }

    public void onSyncZoomRate(double z, double dx, double dy) {
        setZoomRateSyncLayoutCells(z,dx,dy);
    }

    public void onSyncZoom(double z) {
        zoomSyncLayoutCells(z);
    }

    public void onSyncFirst() {
        // First and last move only the current cell, even when it is a sync cell.
        IBaseLayoutCell lc = getLcCur();
        if(lc != null)
            lc.first();
        gridApn.redraw();
    }

    public void onSyncLast() {
        IBaseLayoutCell lc = getLcCur();
        if(lc != null)
            lc.last();
        gridApn.redraw();
    }

    public Boolean onSyncPrevNext(double delta) {
        return prevNextSyncLayoutCells(delta);
    }

    // 현재 선택된 이미지에 메모가 있는지 여부 확인
    public void checkHasMemo() {
        // Memos are loaded on the calling thread before the flag is read; only the content
        // controller displays the result.
        PopMemoController popmemoctr = GlobalVariables.getInstance().getPopMemoCtr();
        popmemoctr.loadMemo();

        boolean b = popmemoctr.hasMemo();
        if(ownerCtr instanceof VwLayoutContController) {
            // get current pn side menu's toggle button
            ((VwLayoutContController) ownerCtr).setHasMemo( b );
        }
    }

    /**
     * Viewport numbers whose cells are kept in sync; swapViewport moves entries when numbers
     * change, and onTileSelected reads it to set each cell's sync flag.
     */
    private Set<Integer> cellSyncVpns = new HashSet<>();
    /**
     * Set cell be synchronized
     * @param lc
     * @param b
     */
    public void setCellSyncVp(IBaseLayoutCell lc, boolean b) {

        // A cell without a viewport is left unchanged, its sync flag included.
        IFinalViewport ivp = lc.getIvp();
        if(ivp != null) {
            int n = ivp.getVpn();
            if(b) {
                cellSyncVpns.add(n);
            } else {
                cellSyncVpns.remove(n);
            }
            lc.setSyncCell(b);
        }
    }

    public boolean isSyncCell(IFinalViewport ivp) {
        if(ivp == null) {
            return false;
        }
        int vpn = ivp.getVpn();
        return cellSyncVpns.contains(vpn);
    }

    @Override
    public void stackAniRun(IBaseLayoutCell lc) {
        super.stackAniRun( lc );

        // The current cell of each sync model is started the same way, and that model searches its
        // own sync models in turn.
        List<LayoutViewModel> syncVMs = searchSyncViewModel();
        for(LayoutViewModel syncVm : syncVMs) {
            IBaseLayoutCell syncLC = syncVm.getLcCur();
            syncVm.stackAniRun(syncLC);
        }
    }

    /**
     * stack animation 을 멈추고, 동기화된 view model 들도 멈춘다.
     */
    @Override
    public void stackAniPause() {
        super.stackAniPause( );

        List<LayoutViewModel> syncVMs = searchSyncViewModel();
        for(LayoutViewModel syncVm : syncVMs) {
            syncVm.stackAniPause();
        }
    }

    /**
     * Timer task that advances the animation; it runs off the FX thread and posts each step with
     * Platform.runLater.
     */
    class StackAniTmTask extends TimerTask {

        @Override
        public void run() {

            if ( (stackanilc == null) || !bStackAniRun) {
                return;
            }

            // Until the animated cell reaches its last image, it and every other animating cell
            // step one image; at the end all go back to the first. With 5 images, positions 0 to 3
            // step forward and at 4 they return to 0.
            int t = stackanilc.getImgCnt();
            int c = stackanilc.getImgPos();
            if (c < t-1) {

                for (Iterator<IBaseLayoutCell>   lcitr = lcs.iterator(); lcitr.hasNext();) {
                    IBaseLayoutCell  lc = lcitr.next();
                    if (lc.equals(stackanilc)) {
                        Platform.runLater( () -> lc.next() );
                    } else if (lc.isStackAniRun()) {
                        Platform.runLater( () -> lc.next() );
                    }
                }

            } else {

                for (Iterator<IBaseLayoutCell>   lcitr = lcs.iterator(); lcitr.hasNext();) {
                    IBaseLayoutCell  lc = lcitr.next();
                    if (lc.equals(stackanilc)) {
                        Platform.runLater( () -> lc.first() );
                    } else if (lc.isStackAniRun()) {
                        Platform.runLater( () -> lc.first() );
                    }
                }

            }

        }
    }

    @Override
    public void stackAniFirst(IBaseLayoutCell lc) {
        if (lc == null) {
            return;
        }

        // The cell is paused before being moved, so the timer does not step it again after it is
        // set to the first image.
        lc.stackAniPause();
        lc.first();
        lc.draw(true);

        List<LayoutViewModel> syncVMs = searchSyncViewModel();
        for(LayoutViewModel syncVm : syncVMs) {
            IBaseLayoutCell syncLC = syncVm.getLcCur();
            syncVm.stackAniFirst(syncLC);
        }
    }

    @Override
    public void stackAniLast(IBaseLayoutCell lc) {
        if (lc == null) {
            return;
        }

        lc.stackAniPause();
        lc.last();
        lc.draw(true);

        List<LayoutViewModel> syncVMs = searchSyncViewModel();
        for(LayoutViewModel syncVm : syncVMs) {
            IBaseLayoutCell syncLC = syncVm.getLcCur();
            syncVm.stackAniLast(syncLC);
        }
    }

    /**
     * 해당 lc 의 이미지를 percent 위치로 이동한다.
     * @param lc
     * @param percent
     * @param planeOrder
     */
    @Override
    public void stackPos(IBaseLayoutCell lc, double percent, int planeOrder) {
        assert lc != null;
        if (lc == null) {
            return;
        }

        // Percent is clamped to 0..1, e.g. 1.3 becomes 1 and -0.2 becomes 0; the clamped value is
        // also what the sync models receive.
        percent = Math.min(1, Math.max(0, percent));
        stackAniPause();
        lc.pos(percent, planeOrder);
        lc.draw(true);

        List<LayoutViewModel> syncVMs = searchSyncViewModel();
        for(LayoutViewModel syncVm : syncVMs) {
            IBaseLayoutCell syncLC = syncVm.getLcCur();
            syncVm.stackPos(syncLC, percent, planeOrder);
        }
    }

    /**
     * 전체 셀을 선택한다.
     */
    public void selectAllViewports() {
        for (Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext(); ) {
            IFinalViewport ivp = itr.next();
            // Every DCM viewport is checked, including those on other pages, and then the cells
            // are redrawn.
            if(ivp instanceof ViewportDcm vp) {
                vp.setChecked(true);
            }
        }
        drawLcs(false);
    }

    /**
     * 전체 셀의 선택 해제를 한다.
     */
    public void deselectAllViewports() {
        for (Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext(); ) {
            IFinalViewport ivp = itr.next();
            if(ivp instanceof ViewportDcm vp) {
                vp.setChecked(false);
            }
        }
        drawLcs(false);
    }

    /**
     * 셀 선택의 리스트 리턴
     * @return
     */
    public List<IFinalViewport> getSelectedViewports() {
        List<IFinalViewport> selvps = new ArrayList<>();
        for (Iterator<IFinalViewport> itr = ivps.iterator(); itr.hasNext(); ) {
            IFinalViewport ivp = itr.next();
            if(ivp instanceof ViewportDcm vp) {
                if(vp.isChecked()) {
                    selvps.add(vp);
                }
            }
        }
        return selvps;
    }


    private boolean bShowChkBox = true;
    public void showChkBox(boolean b) {
        // Hiding the check boxes also clears every check.
        bShowChkBox = b;
        if(!b) deselectAllViewports();
    }
    public boolean isShowChkBox() { return bShowChkBox; }

    public void save_patient_name(String eng, String kor){
        // The first string is split on single spaces and the second into single characters by the
        // lookbehind regex; each must give exactly three parts, e.g. three space-separated words
        // and a three-character name.
        String[] eng_parts = eng.split(" ");
        String[] kor_parts = kor.split("(?<=.)");

        if(eng_parts.length != 3 || kor_parts.length !=3){ //이름을 3부분으로 구분할 수 없는 경우 저장하지 않음
            return;
        }else{
            // The pairs are sent in order; a failed first request stops the others, but a failed
            // second one does not stop the third.
            if(!save_patient_name2(eng_parts[0],kor_parts[0])){return;}
            save_patient_name2(eng_parts[1],kor_parts[1]);
            save_patient_name2(eng_parts[2],kor_parts[2]);
        }


    }
    public boolean save_patient_name2(String eng, String kor) {

        log.trace("Translate : " + eng + " / " + kor);
        JsonObject strResponse = null;

        // The pair is posted as a JSON object with english and korean properties to a path under a
        // server URL read from configuration, with 1000 ms timeouts.
        Config cfg = Config.getInstance();
        String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
        IPostMessenger savePatientCon = new HttpPostMessenger(strUrl, "/saveKor");
        savePatientCon.setTimeout(1000,1000);
        JsonObject jsonReq = new JsonObject();
        jsonReq.addProperty("english", eng);
        jsonReq.addProperty("korean", kor);

        // Any response that converts to a JSON object counts as success; its content is only
        // logged.
        strResponse = JsonUtil.jse2json_array_or_object(savePatientCon.requestPost(jsonReq));
        if ( strResponse == null) {
            return false;
        }
        log.trace(strResponse.toString());
        return true;
    }


    public void loadAms() {
        log.trace("loadAms");

        // Runs only when no sets are held; the work runs on a daemon thread, and the final resetAm
        // is posted back to the FX thread.
        if(ams.isEmpty()) {

            Thread tr = new Thread(new Runnable() {
                @Override
                public void run() {
                    ams.clear();


                    log.trace("LayoutViewModel loadAms smo.getStdinstuid(): " + smo.getStdinstuid());
                    String sessionID = "";
                    if(GlobalVariables.getInstance().getLoginUsr() != null){
                        sessionID = GlobalVariables.getInstance().getLoginUsr().getSessionId();
                    }
                    // Server sets are added first; afterwards, local .ann files next to each .dcm
                    // path are merged in.
                    List<AnnMea> loads = AmGlobal.loadAms(sessionID, wkl, smo.getStdinstuid());
                    if (!loads.isEmpty()) {
                        ams.addAll( loads );

                        GlobalVariables.getInstance( ).updateSegmentation( );
                    }

                    // 로컬 fpaths 에 대해서 연관된 *.ANN 파일들이 있을 수 있다.
                    List<String> fpaths = smo.getLocalPaths();
                    for( String strPath : fpaths) {

                        // 그 annFilePath 를 알아낸다.
                        Path path = Paths.get( strPath );
                        String fileName = path.getFileName().toString();
                        if( fileName.toLowerCase().endsWith( ".dcm" ) ) {
                            // The companion path replaces the last four characters, e.g.
                            // dir/abc.dcm becomes dir/abc.ann; the file name without its extension
                            // is taken as the SOP instance UID that locates the viewport.
                            String annFilepath = strPath.substring(0,strPath.length()-4) + ".ann";
                            List<IAmObj> amObjs = AmGlobal.loadIViewAms(annFilepath , AmGlobal.getInstance().getAmFontFamily() );
                            if(amObjs != null && amObjs.size() > 0) {
                                String sopInstUid = fileName.substring(0,fileName.length()-4);
                                IFinalViewport ivp = findIvpBySOPInstUid(sopInstUid);
                                if(ivp != null) {
                                    // Local objects are added to the existing set for that series
                                    // and instance, or to a new set created for them.
                                    AnnMea am = findAm(ivp.getSrn(), ivp.getIin(), ViewportMpr.MPRPLANE.Undefined);
                                    if(am==null) {
                                        am = new AnnMea(wkl, smo.getStdinstuid(), ivp.getSrn(), ivp.getIin(), ViewportMpr.MPRPLANE.Undefined);
                                        ams.add(am);
                                    }
                                    for (IAmObj amobj:amObjs) {
                                        am.addAmObj(amobj);
                                    }
                                }
                            }
                        }
                    }

                    Platform.runLater( () -> resetAm() );
                }
            });

            tr.setDaemon(true);
            tr.start();
        }

    }

    @Override
    public AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE pln) {
        // considering MPR
        for(Iterator<AnnMea> itr = ams.iterator(); itr.hasNext();) {
            // An exact match on series, instance and plane is tried first; null entries are
            // skipped.
            AnnMea am = itr.next();
            if(am == null)
                continue;

            if(am.getSrn() == srn && am.getIin() == iin && am.getPln() == pln){
                return am;
            }
        }

        // With breast extraction enabled in configuration, any set holding a POLYLINE3D object is
        // returned as a fallback, whatever its series or instance.
        boolean enableBreastExtract = Config.getInstance().getBoolean("mView/operation/enable/breastextraction", false);
        if(enableBreastExtract) {

            // special case for mammo : find any segmentation
            for(Iterator<AnnMea> itr = ams.iterator(); itr.hasNext();) {
                AnnMea am = itr.next();
                if(am == null)
                    continue;

                List<IAmObj> amos = am.getAmObjs( );
                for(IAmObj amo : amos) {
                    if(amo.getShapeType() == AmGlobal.AM_SHAPE.POLYLINE3D)
                        return am;
                }
            }
        }

        return null;
    }

    @Override
    public StudyModel getSmo(){
        return smo;
    }
}
