package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxController;
import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of a layout view model: the cells (tiles) of one study view, the viewports shown in them,
 * the annotation sets, and the grid layer on top of the cells. Mouse events on the root pane are
 * dispatched here (pane coordinates) to the hooks the subclass overrides; stack animation runs
 * on a timer here.
 */
public abstract class LayoutViewModelBase {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	protected MyFxController ownerCtr;
	protected AnchorPane apn = null;
	protected StudyModel smo = null;
	protected String wkl = "";
	protected List<IBaseLayoutCell> lcs = new ArrayList<>();
	protected List<IFinalViewport> ivps = new CopyOnWriteArrayList<>();	// filled by load threads
	protected List<AnnMea> ams = new CopyOnWriteArrayList<>();
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	protected LayoutCellMprBase.MPRCELL_TYPE cellType = LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD;
	protected LayoutCellMprBase.MPRCELL_TYPE cellTypeBeforeFull = null;

	// mouse state
	protected boolean lbClick = false;
	protected double lbclickX = 0, lbclickY = 0;
	protected boolean lbDragging = false;
	protected IFinalViewport dragIvp = null;

	// view of the tile left, for mammography tile changes
	protected double prevZoomRate = -1;
	protected double prevPanX = 0, prevPanY = 0;
	protected Enums.MgLaterality prevLaterality = Enums.MgLaterality.DEFAULT;

	// stack animation
	protected IBaseLayoutCell stackanilc = null;
	protected boolean bStackAniRun = false;
	private Timer aniTimer = null;

	private EventHandler<MouseEvent> mouseHdlr = this::onMouse;
	private EventHandler<ScrollEvent> scrollHdlr = this::onMouseWheel;
	private AnchorPane hdlrApn = null;

	public LayoutViewModelBase(MyFxController ownerCtr) {
		this.ownerCtr = ownerCtr;
		gridApn.react((listNode, cw, ch) -> onDrawGrid(listNode, cw, ch));
	}

	// ------------------------------------------------------------------ abstract
	public abstract IFinalViewport getIvpCur();
	public abstract IBaseLayoutCell getLcCur();
	/** Sizes every viewport to the tile size. */
	public abstract void resizeVps();

	// ------------------------------------------------------------------ setup
	/** Study and pane of an MPR view; cells are made by the subclass. */
	protected void setupMprView(AnchorPane apn, StudyModel smo, String wkl) {
		this.apn = apn;
		this.smo = smo;
		this.wkl = wkl;
	}

	/** Puts the grid layer over the cells and takes the pane's mouse events. */
	protected void attach() {
		if (apn == null) return;
		apn.getChildren().remove(gridApn);
		apn.getChildren().add(gridApn);
		if (hdlrApn != apn) {
			removeHandlers();
			apn.addEventHandler(MouseEvent.ANY, mouseHdlr);
			apn.addEventHandler(ScrollEvent.SCROLL, scrollHdlr);
			hdlrApn = apn;
		}
		gridApn.redraw();
	}

	private void removeHandlers() {
		if (hdlrApn != null) {
			hdlrApn.removeEventHandler(MouseEvent.ANY, mouseHdlr);
			hdlrApn.removeEventHandler(ScrollEvent.SCROLL, scrollHdlr);
			hdlrApn = null;
		}
	}

	/** Takes the cells, the grid layer and the event handlers off the pane. */
	public void detach() {
		stackAniPause();
		clearLcs();
		removeHandlers();
	}

	/** Releases the cells and takes the grid layer off. */
	protected void clearLcs() {
		stackAniPause();
		for (IBaseLayoutCell lc : lcs) lc.release();
		lcs.clear();
		if (apn != null) apn.getChildren().remove(gridApn);
	}

	/** Empties the cells and drops the viewports (annotations stay). */
	public void clearVps() {
		for (IBaseLayoutCell lc : lcs) {
			lc.clearImage();
			lc.delIvp();
		}
		ivps.clear();
	}

	/** Frees every image of the study view. */
	public void clearImages() {
		stackAniPause();
		for (IFinalViewport ivp : ivps) ivp.finalImpl_release();
		clearVps();
		ams.clear();
		if (smo != null) smo.clearImages();
	}

	// ------------------------------------------------------------------ getters
	public Stage getStage() { return ownerCtr == null ? null : ownerCtr.getStage(); }
	public StudyModel getSmo() { return smo; }
	public String getWkl() { return wkl; }
	public List<AnnMea> getAms() { return ams; }
	public LayoutCellMprBase.MPRCELL_TYPE getCellType() { return cellType; }
	public List<IBaseLayoutCell> getLcs() { return lcs; }
	public List<IFinalViewport> getListIvp() { return ivps; }

	public IBaseLayoutCell getLc(int n) { return (n >= 0 && n < lcs.size()) ? lcs.get(n) : null; }
	public IFinalViewport getIvp(int n) { return (n >= 0 && n < ivps.size()) ? ivps.get(n) : null; }

	/** The 2-D viewports (every viewport that is a Viewport). */
	public List<Viewport> getListVp() {
		List<Viewport> vps = new ArrayList<>();
		for (IFinalViewport ivp : ivps) {
			if (ivp instanceof Viewport) vps.add((Viewport) ivp);
		}
		return vps;
	}

	/** The current 2-D viewport; for an MPR view the selected plane of the current cell. */
	public Viewport getVpCur() {
		IFinalViewport ivp = getIvpCur();
		if (ivp instanceof ViewportMpr) {
			IBaseLayoutCell lc = getLcCur();
			return lc == null ? null : lc.getVp();
		}
		return (ivp instanceof Viewport) ? (Viewport) ivp : null;
	}

	public boolean hasSrnVp(int srn) {
		for (IFinalViewport ivp : ivps) {
			if (ivp.getSrn() == srn) return true;
		}
		return false;
	}

	// ------------------------------------------------------------------ drawing
	public void drawLcs(boolean imgUpdate) {
		for (IBaseLayoutCell lc : lcs) lc.draw(imgUpdate);
	}

	public void drawCur(boolean imgUpdate) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) lc.draw(imgUpdate);
	}

	/** Grid layer content; cw, ch its size. */
	protected void onDrawGrid(List<Node> listNode, double cw, double ch) {}

	public void rotateCW() {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) lc.rotateCW();
	}

	public void rotateCCW() {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) lc.rotateCCW();
	}

	/** Fits the current cell, or all sync cells when it is one. */
	public void onSyncFit() {
		IBaseLayoutCell lc = getLcCur();
		if (lc == null) return;
		for (IBaseLayoutCell sc : lcs) {
			if (sc == lc || (lc.isSyncCell() && sc.isSyncCell())) sc.fitCur();
		}
	}

	/** Pans the current cell, or all sync cells when it is one, to (x, y). */
	protected void setPanSyncLayoutCells(MouseEvent e, double x, double y) {
		IBaseLayoutCell lc = getLcCur();
		if (lc == null) return;
		for (IBaseLayoutCell sc : lcs) {
			if (sc == lc || (lc.isSyncCell() && sc.isSyncCell())) sc.setPan(x, y);
		}
	}

	/**
	 * Mammography pan: cells of laterality lat (all, for DEFAULT) get (x, y), the other breast
	 * the mirrored (-x, y). Applies to the current cell and the sync cells; the current cell's
	 * pan is kept as the pan to give when the tile changes.
	 */
	public void setMgPan(double x, double y, Enums.MgLaterality lat) {
		IBaseLayoutCell cur = getLcCur();
		for (IBaseLayoutCell lc : lcs) {
			Viewport vp = lc.getVp();
			if (vp == null || !(lc == cur || lc.isSyncCell())) continue;
			boolean same = lat == Enums.MgLaterality.DEFAULT || vp.getMgLaterality() == lat;
			lc.setPan(same ? x : -x, y);
			if (lc == cur) {
				prevPanX = same ? x : -x;
				prevPanY = y;
			}
		}
	}

	/**
	 * Image of viewport vp. With annotation or cell capture, and vp shown in a cell, the cell as
	 * shown (with its annotations); otherwise the image at its own resolution.
	 */
	public BufferedImage capture(EnumSet<Enums.CaptureType> types, Viewport vp) {
		if (vp == null) return null;
		boolean bCell = types != null && (types.contains(Enums.CaptureType.annotation)
				|| types.contains(Enums.CaptureType.currentCell) || types.contains(Enums.CaptureType.allCell));
		if (bCell && apn != null && apn.getScene() != null && Platform.isFxApplicationThread()) {
			for (IBaseLayoutCell lc : lcs) {
				if (lc.getIvp() != vp) continue;
				Rc rc = lc.getDrc();
				Bounds b = apn.localToParent(new BoundingBox(rc.x, rc.y, rc.w, rc.h));
				SnapshotParameters sp = new SnapshotParameters();
				sp.setViewport(new Rectangle2D(b.getMinX(), b.getMinY(), b.getWidth(), b.getHeight()));
				gridApn.setVisible(false);
				WritableImage wi = apn.snapshot(sp, null);
				gridApn.setVisible(true);
				int w = (int) wi.getWidth(), h = (int) wi.getHeight();
				int[] px = new int[w * h];
				wi.getPixelReader().getPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), px, 0, w);
				BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				bi.setRGB(0, 0, w, h, px, 0, w);
				return bi;
			}
		}
		return vp.renderSrc();
	}

	// ------------------------------------------------------------------ annotations
	public void addAm(AnnMea am) {
		if (am != null && !ams.contains(am)) ams.add(am);
	}

	public AnnMea findAm(int srn, int iin, ViewportMpr.MPRPLANE pln) {
		for (AnnMea am : ams) {
			if (am != null && am.getSrn() == srn && am.getIin() == iin && am.getPln() == pln) return am;
		}
		return null;
	}

	/** Re-attaches to every cell the annotations of the image it shows. */
	protected void resetAm() {
		for (IBaseLayoutCell lc : lcs) lc.amReset();
	}

	/** Drops the annotation selection and any shape being drawn. */
	public void deselectAms() {
		for (AnnMea am : ams) {
			if (am != null) am.select((IAmObj) null);
		}
		AmGlobal amg = AmGlobal.getInstance();
		amg.tempObjClear();
		amg.preCreateObjClear();
	}

	// ------------------------------------------------------------------ ordering
	/** Series images in series number, then instance number order. */
	protected void sortStudyModelList(List<SeriesImageModel> sims) {
		if (sims == null) return;
		sims.sort(Comparator.comparingInt(SeriesImageModel::getSrsno).thenComparingInt(SeriesImageModel::getImgno));
	}

	/** Viewports in viewport number order. */
	protected void sortVpnAsc() {
		ivps.sort(Comparator.comparingInt(IFinalViewport::getVpn));
	}

	// ------------------------------------------------------------------ stack animation
	/** Starts stepping lc (and every cell whose play toggle is on) at lc's speed. */
	public void stackAniRun(IBaseLayoutCell lc) {
		if (lc == null) return;
		stackanilc = lc;
		bStackAniRun = true;
		lc.stackAniRun();
		if (aniTimer == null) {
			aniTimer = new Timer("stackani", true);
			scheduleAni();
		}
	}

	private void scheduleAni() {
		IBaseLayoutCell lc = stackanilc;
		Timer tm = aniTimer;
		if (!bStackAniRun || lc == null || tm == null) return;
		try {
			tm.schedule(new TimerTask() {
				@Override
				public void run() {
					Platform.runLater(() -> {
						if (aniTimer != tm) return;
						stackAniStep();
						scheduleAni();
					});
				}
			}, Math.max(20, lc.getStackAniSpeed()));
		} catch (IllegalStateException e) {
			log.trace("stack animation timer stopped");
		}
	}

	// next image in each running cell, back to the first after the last
	private void stackAniStep() {
		for (IBaseLayoutCell lc : new ArrayList<>(lcs)) {
			if (lc != stackanilc && !lc.isStackAniRun()) continue;
			if (lc.getImgPos() < lc.getImgCnt() - 1) lc.next();
			else lc.first();
		}
	}

	public void stackAniPause() {
		bStackAniRun = false;
		if (aniTimer != null) {
			aniTimer.cancel();
			aniTimer = null;
		}
		for (IBaseLayoutCell lc : lcs) lc.stackAniPause();
		stackanilc = null;
	}

	public void stackAniFirst(IBaseLayoutCell lc) {
		if (lc == null) return;
		lc.stackAniPause();
		lc.first();
	}

	public void stackAniLast(IBaseLayoutCell lc) {
		if (lc == null) return;
		lc.stackAniPause();
		lc.last();
	}

	public void stackPos(IBaseLayoutCell lc, double percent, int planeOrder) {
		if (lc == null) return;
		lc.pos(Math.min(1, Math.max(0, percent)), planeOrder);
	}

	// ------------------------------------------------------------------ input
	private void onMouse(MouseEvent e) {
		if (e.getTarget() instanceof TextInputControl) return;	// e.g. the annotation text box
		IBaseLayoutCell lc;
		if (e.getEventType() == MouseEvent.MOUSE_PRESSED) {
			if (e.getButton() == MouseButton.PRIMARY) onMouseLbDn(e);
			else if (e.getButton() == MouseButton.SECONDARY) onMouseRbDn(e);
			else if (e.getButton() == MouseButton.MIDDLE && (lc = getLcCur()) != null) lc.onMouseMbDn(e);
		} else if (e.getEventType() == MouseEvent.MOUSE_DRAGGED) {
			if (e.getButton() == MouseButton.PRIMARY) onMouseLbDragged(e);
			else if (e.getButton() == MouseButton.SECONDARY && (lc = getLcCur()) != null) lc.onMouseRbDragged(e);
			else if (e.getButton() == MouseButton.MIDDLE && (lc = getLcCur()) != null) lc.onMouseMbDragged(e);
		} else if (e.getEventType() == MouseEvent.MOUSE_RELEASED) {
			onMouseUp(e);
			if (e.getButton() == MouseButton.PRIMARY) onMouseLbUp(e);
			else if (e.getButton() == MouseButton.SECONDARY && (lc = getLcCur()) != null) lc.onMouseRbUp(e);
			else if (e.getButton() == MouseButton.MIDDLE && (lc = getLcCur()) != null) lc.onMouseMbUp(e);
		} else if (e.getEventType() == MouseEvent.MOUSE_CLICKED) {
			if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) onMouseDblClick(e);
		} else if (e.getEventType() == MouseEvent.MOUSE_MOVED) {
			if ((lc = getLcCur()) != null) lc.onMouseMove(e);
		}
	}

	protected void onMouseLbDn(MouseEvent e) {}
	protected void onMouseRbDn(MouseEvent e) {}
	protected void onMouseDblClick(MouseEvent e) {}
	protected void onMouseLbDragged(MouseEvent e) {}
	/** Any button released. */
	protected void onMouseUp(MouseEvent e) {}

	/** Left button released: the cell finishes its drag or shape. */
	protected void onMouseLbUp(MouseEvent e) {
		IBaseLayoutCell lc = getLcCur();
		if (lc != null) lc.onMouseLbUp(e);
		lbClick = false;
		lbDragging = false;
		dragIvp = null;
	}

	protected void onMouseWheel(ScrollEvent e) {}

	/** Key press given by the screen; true when used. */
	public boolean onKeyDn(KeyEvent ke) { return false; }
}
