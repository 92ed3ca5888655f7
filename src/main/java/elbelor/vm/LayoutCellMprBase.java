package elbelor.vm;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.text.Font;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxResizingTracker;
import elbelor.geom.Pt;
import elbelor.geom.Rc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * Base of an MPR cell: one layout tile showing the planes of a ViewportMpr. The arrangement
 * (cellType) splits the tile into slots (genRcs); xyOdr, yzOdr, zxOdr name the slot of each plane,
 * dddOdr the 3-D slot of the quad arrangement, planeSel the selected slot. Each plane slot has an
 * image view, an overlay pane (text, ruler), an annotation pane and a caption (slice slider); a
 * grid layer over the tile draws the slot frames and the section lines, where the other two
 * planes cut the plane. Mouse events come in layout (pane) coordinates.
 * </PRE>
 */
public abstract class LayoutCellMprBase implements IBaseLayoutCell {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public enum MPRCELL_TYPE { MPR_QUAD, MPR_ORTH, MPR_LADV, MPR_LADH, MPR_FULL }

	/** Section line held by the mouse: the plane it stands for, or the crossing of both lines. */
	public enum SECTLN { NONE, XY, ZY, XZ, CROSS }

	private static final double SECTLN_NEAR = 5;		// pixels from a line that grab it
	private static final Color[] PLANE_COLOR = { Color.DODGERBLUE, Color.ORANGERED, Color.LIMEGREEN };	// XY, ZY, XZ
	private static final String[] PLANE_NAME = { "Axial", "Sagittal", "Coronal" };

	protected IFinalViewport ivp = null;
	protected LayoutViewModelBase vm;
	protected Pane opn = null;
	protected int lcn;
	protected int planeSel = 0;
	protected int xyOdr = 0, yzOdr = 1, zxOdr = 2, dddOdr = 3;
	protected AnnMea amXy = null, amYz = null, amZx = null;
	protected List<Pane> pns = new ArrayList<>();				// annotations, by slot
	protected List<ImageView> ivs = new ArrayList<>();			// images, by slot
	protected List<AnchorPane> listApn = new ArrayList<>();	// overlay text and ruler, by slot
	protected List<LayoutCellCaption> captions = new ArrayList<>();
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	protected ContextMenu amCtxMenu = new ContextMenu();
	protected MPRCELL_TYPE cellType;
	protected Pane sizepn = new Pane();						// follows the tile size, for pnRszTracker
	protected List<Rc> planeRcs = new ArrayList<>();			// slot rectangles (with caption), layout coordinates
	protected Rc dstRc = new Rc(0, 0, 0, 0);					// the tile
	protected boolean cellAlignRight;
	protected MyFxResizingTracker pnRszTracker = new MyFxResizingTracker(sizepn);
	protected boolean bAmReset = false;
	protected double mouseclickX = 0, mouseclickY = 0;
	protected Pt[] mouseclkpt = { new Pt(), new Pt(), new Pt(), new Pt() };	// last press per slot, plane coordinates
	protected SECTLN sectLnSel = SECTLN.NONE;
	protected double dZoomRateDn = 1, dPanX = 0, dPanY = 0;

	private boolean bSyncCell = false;
	private boolean bTracking = false;
	private boolean amDragging = false;
	private TextField amTmpTxf = null;
	private Ruler ruler = new Ruler();
	private EventHandler<MouseEvent> captionFilter = this::onCaptionMouse;

	public LayoutCellMprBase(LayoutViewModelBase vm, int lcn, MPRCELL_TYPE cellType, boolean alignRight) {
		this.vm = vm;
		this.lcn = lcn;
		this.cellType = cellType == null ? MPRCELL_TYPE.MPR_QUAD : cellType;
		this.cellAlignRight = alignRight;
		amCtxMenu.setAutoFix(true);
		amCtxMenu.setAutoHide(true);
		sizepn.setMouseTransparent(true);
		gridApn.setMouseTransparent(true);
		gridApn.react((nodes, cw, ch) -> onDrawGrid(nodes));

		// caption n works the plane of slot n
		for (int n = 0; n < 3; n++) {
			final int slot = n;
			LayoutCellCaption c = new LayoutCellCaption();
			c.setCellCheckVisible(false);
			c.setSyncVisible(false);
			c.getFirstBtn().setOnAction(e -> {
				planeSel = slot;
				vm.stackAniFirst(this);
			});
			c.getLastBtn().setOnAction(e -> {
				planeSel = slot;
				vm.stackAniLast(this);
			});
			c.getPlayPauseBtn().setOnAction(e -> {
				boolean bRun = c.getPlayPauseBtn().isSelected();
				vm.stackAniPause();
				if (bRun) {
					planeSel = slot;
					vm.stackAniRun(this);
				}
			});
			c.getStackSlider().valueProperty().addListener(e -> {
				Slider s = c.getStackSlider();
				if (!s.isValueChanging()) return;	// only the user's moves
				double range = s.getMax() - s.getMin();
				vm.stackPos(this, range <= 0 ? 0 : (s.getValue() - s.getMin()) / range, slot);
			});
			captions.add(c);
		}
	}

	// ---------------------------------------------------------------- for the subclass
	protected abstract void amClick(double x, double y);
	/** Selects the plane at (x, y); its plane coordinates, or null off the planes. */
	protected abstract Pt setCurPlane(double x, double y);
	protected abstract void drawOverlayText(int planeOrder, List<Node> listChildren, Rc rect);
	protected void updateSegEdit() {}

	// ---------------------------------------------------------------- arrangement
	public void chageMprCellType(MPRCELL_TYPE type) {
		cellType = type;
		if (planeSel < 0 || planeSel > 2 || planeSel == dddOdr) planeSel = xyOdr;
		if (opn == null) return;
		resizeRelocate(dstRc.x, dstRc.y, dstRc.w, dstRc.h);
		if (ivp instanceof ViewportMpr) ((ViewportMpr) ivp).resetVpsByRcs(planeRc(xyOdr), planeRc(yzOdr), planeRc(zxOdr));
		bAmReset = true;
		pnRszTracker.refresh();
		bAmReset = false;
		draw(true);
	}

	/** Slots of the planes and of the 3-D view. */
	public void setPlaneOrder(int xy, int yz, int zx, int ddd) {
		xyOdr = xy;
		yzOdr = yz;
		zxOdr = zx;
		dddOdr = ddd;
		if (ivp instanceof ViewportMpr) {
			((ViewportMpr) ivp).resetVpsByRcs(planeRc(xyOdr), planeRc(yzOdr), planeRc(zxOdr));
			amReset();
		}
		draw(true);
	}

	public List<Rc> getPlaneRcs() { return planeRcs; }
	public int getPlaneOrderXy() { return xyOdr; }
	public int getPlaneOrderYz() { return yzOdr; }
	public int getPlaneOrderZx() { return zxOdr; }

	/**
	 * Slot rectangles of an arrangement in (x, y, w, h): quad 2x2 (slot 3 the 3-D view); orthogonal
	 * slot 0 on two thirds, 1 and 2 stacked beside it (mirrored when aligned right); ladders three
	 * rows (V) or columns (H); full the selected slot on all, the others empty.
	 */
	protected List<Rc> genRcs(MPRCELL_TYPE type, double x, double y, double w, double h, boolean alignRight) {
		List<Rc> rcs = new ArrayList<>();
		double w2 = Math.floor(w / 2), h2 = Math.floor(h / 2), w3 = Math.floor(w / 3), h3 = Math.floor(h / 3);
		switch (type) {
		case MPR_ORTH:
			double bw = w - w3;
			double bx = alignRight ? x + w3 : x, sx = alignRight ? x : x + bw;
			rcs.add(new Rc(bx, y, bw, h));
			rcs.add(new Rc(sx, y, w3, h2));
			rcs.add(new Rc(sx, y + h2, w3, h - h2));
			break;
		case MPR_LADV:
			for (int n = 0; n < 3; n++) rcs.add(new Rc(x, y + n * h3, w, n == 2 ? h - 2 * h3 : h3));
			break;
		case MPR_LADH:
			for (int n = 0; n < 3; n++) rcs.add(new Rc(x + n * w3, y, n == 2 ? w - 2 * w3 : w3, h));
			break;
		case MPR_FULL:
			for (int n = 0; n < 4; n++) rcs.add(n == planeSel ? new Rc(x, y, w, h) : new Rc(x, y, 0, 0));
			break;
		case MPR_QUAD:
		default:
			rcs.add(new Rc(x, y, w2, h2));
			rcs.add(new Rc(x + w2, y, w - w2, h2));
			rcs.add(new Rc(x, y + h2, w2, h - h2));
			rcs.add(new Rc(x + w2, y + h2, w - w2, h - h2));
			break;
		}
		return rcs;
	}

	protected Rc planeRc(int slot) {
		return (slot >= 0 && slot < planeRcs.size()) ? planeRcs.get(slot) : null;
	}

	/** 0 XY, 1 ZY, 2 XZ, 3 the 3-D view, -1 nothing: what slot n shows. */
	protected int planeType(int n) {
		return n == xyOdr ? 0 : n == yzOdr ? 1 : n == zxOdr ? 2 : n == dddOdr ? 3 : -1;
	}

	protected ViewportMpr.MPRPLANE plane(int type) {
		return type == 0 ? ViewportMpr.MPRPLANE.XY : type == 1 ? ViewportMpr.MPRPLANE.ZY
				: type == 2 ? ViewportMpr.MPRPLANE.XZ : ViewportMpr.MPRPLANE.Undefined;
	}

	/** Slot under (x, y), -1 none. */
	protected int pos2PlaneNo(double x, double y) {
		for (int n = 0; n < planeRcs.size(); n++) {
			Rc rc = planeRcs.get(n);
			if (rc.w > 0 && rc.h > 0 && rc.ptInRc(x, y)) return n;
		}
		return -1;
	}

	/** Plane slot a drag may end on to swap planes; -1 in full view or while a section line is held. */
	protected int IsPosOnCell(double x, double y) {
		if (cellType == MPRCELL_TYPE.MPR_FULL || sectLnSel != SECTLN.NONE) return -1;
		int n = pos2PlaneNo(x, y);
		return (n >= 0 && n < 3 && n != dddOdr) ? n : -1;
	}

	/** Layout point to the point in slot n's image area, null outside it. */
	protected Pt posLy2VpDst(int n, double x, double y) {
		Rc rc = planeRc(n);
		if (rc == null || rc.w <= 0) return null;
		double ch = LayoutCellCaption.getCaptionHeight();
		Rc img = new Rc(rc.x, rc.y + ch, rc.w, rc.h - ch);
		return img.ptInRc(x, y) ? img.ptToIn(x, y) : null;
	}

	/** The point kept within the image as shown by vp. */
	protected Pt posInSrcLim(Viewport vp, double x, double y) {
		Pt a = vp.src2dst(0, 0, 0), b = vp.src2dst(vp.getOrgW() - 1, vp.getOrgH() - 1, 0);
		double lx = Math.max(0, Math.min(a.x, b.x)), ly = Math.max(0, Math.min(a.y, b.y));
		return new Pt(Math.max(lx, Math.min(Math.max(a.x, b.x), x)), Math.max(ly, Math.min(Math.max(a.y, b.y), y)));
	}

	// ---------------------------------------------------------------- IBaseLayoutCell
	@Override
	public Viewport getVp() {
		return (ivp instanceof ViewportMpr) ? ((ViewportMpr) ivp).getVp(plane(planeType(planeSel))) : null;
	}

	@Override public IFinalViewport getIvp() { return ivp; }
	@Override public Rc getDrc() { return dstRc; }
	@Override public int getLcn() { return lcn; }
	@Override public void setAlign(boolean bRight) { cellAlignRight = bRight; }
	@Override public boolean getAlign(boolean bRight) { return cellAlignRight; }
	@Override public boolean isSyncCell() { return bSyncCell; }
	@Override public void setSyncCell(boolean b) { bSyncCell = b; }

	@Override
	public boolean isStackAniRun() {
		for (LayoutCellCaption c : captions) {
			if (c.getPlayPauseBtn().isSelected()) return true;
		}
		return false;
	}

	@Override
	public void stackAniRun() {
		if (planeSel >= 0 && planeSel < captions.size()) captions.get(planeSel).setStackPlay(true);
	}

	@Override
	public void stackAniPause() {
		for (LayoutCellCaption c : captions) c.setStackPlay(false);
	}

	@Override
	public boolean attach(Pane opn, double dx, double dy, double dw, double dh) {
		if (this.opn == opn && ivs.size() == 3) return false;
		this.opn = opn;
		ivs.clear();
		listApn.clear();
		pns.clear();
		for (int n = 0; n < 3; n++) {
			ivs.add(new ImageView());
			AnchorPane apn = new AnchorPane();
			apn.setMouseTransparent(true);
			listApn.add(apn);
			pns.add(new Pane());
		}
		opn.getChildren().addAll(ivs);
		opn.getChildren().addAll(listApn);
		opn.getChildren().addAll(pns);
		opn.getChildren().addAll(captions);
		opn.getChildren().addAll(gridApn, sizepn);
		// caption controls lie under the grid layers: their mouse events are handed on here
		opn.removeEventFilter(MouseEvent.ANY, captionFilter);
		opn.addEventFilter(MouseEvent.ANY, captionFilter);
		if (!bTracking) {
			pnRszTracker.tracking((w, h) -> onResize(w, h));
			bTracking = true;
		}
		createContextMenu();
		resizeRelocate(dx, dy, dw, dh);
		return true;
	}

	private void onCaptionMouse(MouseEvent e) {
		if (e.getTarget() instanceof LayoutCellCaption) return;
		for (LayoutCellCaption c : captions) {
			if (c.getParent() == opn && c.isVisible() && c.getBoundsInParent().contains(e.getX(), e.getY())) {
				c.fireEvent(e.copyFor(e.getSource(), c));
				e.consume();
				return;
			}
		}
	}

	/** Puts caption n over slot rectangle rc. */
	protected void updateCaptionLocation(int n, Rc rc) {
		if (n < 0 || n >= captions.size()) return;
		double ch = LayoutCellCaption.getCaptionHeight();
		LayoutCellCaption c = captions.get(n);
		c.setLayoutX(rc.x);
		c.setLayoutY(rc.y);
		c.setPrefWidth(rc.w);
		c.setMinHeight(ch);
		c.setPrefHeight(ch);
		c.setMaxHeight(ch);
		c.setVisible(rc.w > 0 && rc.h > ch && ivp != null);
	}

	/** Shows ivp (a ViewportMpr); a call from a load thread is done on the FX thread. */
	@Override
	public void setIvp(IFinalViewport ivp, boolean imgUpdate) {
		if (!(ivp instanceof ViewportMpr)) return;
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(() -> setIvp(ivp, imgUpdate));
			return;
		}
		this.ivp = ivp;
		((ViewportMpr) ivp).resetVpsByRcs(planeRc(xyOdr), planeRc(yzOdr), planeRc(zxOdr));
		amReset();
		draw(imgUpdate);
	}

	@Override
	public void delIvp() {
		amClear();
		ivp = null;
	}

	@Override
	public void release() {
		amClear();
		detach();
		ivp = null;
	}

	@Override
	public void clearEffect() {
		for (ImageView iv : ivs) iv.setEffect(null);
	}

	@Override
	public void clearImage() {
		for (ImageView iv : ivs) {
			iv.setEffect(null);
			iv.setImage(null);
		}
	}

	// ---------------------------------------------------------------- drawing
	@Override
	public void draw(boolean imgUpdate) {
		Platform.runLater(() -> onDraw(true, true, true, true));
	}

	@Override
	public void onDraw(Node node, boolean imgUpdate) {
		onDraw(true, true, true, true);
	}

	/** Redraws the planes flagged (XY, ZY, XZ, 3-D) and the grid layer. */
	protected void onDraw(boolean bXy, boolean bYz, boolean bZx, boolean bDdd) {
		if (opn == null || ivs.size() < 3) return;
		boolean[] b = { bXy, bYz, bZx };
		int[] odr = { xyOdr, yzOdr, zxOdr };
		for (int i = 0; i < 3; i++) {
			if (b[i] && odr[i] >= 0 && odr[i] < 3) drawPlane(odr[i]);
		}
		gridApn.redraw();
	}

	private void drawPlane(int slot) {
		ImageView iv = ivs.get(slot);
		List<Node> nodes = listApn.get(slot).getChildren();
		nodes.clear();
		LayoutCellCaption c = captions.get(slot);
		Rc rc = planeRc(slot);
		int type = planeType(slot);
		ViewportMpr mvp = (ivp instanceof ViewportMpr) ? (ViewportMpr) ivp : null;
		Viewport vp = mvp == null ? null : mvp.getVp(plane(type));
		double ch = LayoutCellCaption.getCaptionHeight();
		if (vp == null || rc == null || rc.w <= 0 || rc.h <= ch || !vp.hasImg()) {
			iv.setImage(null);
			c.setVisible(false);
			return;
		}
		vp.setImg(iv);
		drawOverlayText(slot, nodes, new Rc(0, 0, rc.w, rc.h - ch));
		if (Config.getInstance().getBoolean("mView/mpr/cell/showruler", false)) {
			ruler.setPixelSpace(vp.getPixelSpacingX(), vp.getPixelSpacingY());
			ruler.resize(rc.w, rc.h - ch);
			ruler.zoom(vp.getZoomRate());
			ruler.draw(nodes, cellAlignRight);
		}
		ViewportMpr.MPRPLANE pln = plane(type);
		int len = mvp.getLen(pln), pos = mvp.getPos(pln);
		c.setVisible(true);
		c.setStackedCell(len > 1);
		c.setSliderRange(0, pos, len - 1);
		c.setImageno(String.format("%d (%d/%d)", mvp.getSrn(), pos + 1, len));
		c.setDescription(PLANE_NAME[type]);
	}

	/** Redraws the grid layer (frames, selection, section lines). */
	protected void drawMprGrid() {
		gridApn.redraw();
	}

	// planes drawn as the line u = const and v = const in plane p's image
	private static ViewportMpr.MPRPLANE uLine(ViewportMpr.MPRPLANE p) {
		return p == ViewportMpr.MPRPLANE.ZY ? ViewportMpr.MPRPLANE.XY : ViewportMpr.MPRPLANE.ZY;
	}

	private static ViewportMpr.MPRPLANE vLine(ViewportMpr.MPRPLANE p) {
		return p == ViewportMpr.MPRPLANE.XZ ? ViewportMpr.MPRPLANE.XY : ViewportMpr.MPRPLANE.XZ;
	}

	private void onDrawGrid(List<Node> nodes) {
		nodes.clear();
		double ch = LayoutCellCaption.getCaptionHeight();
		ViewportMpr mvp = (ivp instanceof ViewportMpr) ? (ViewportMpr) ivp : null;
		for (int slot = 0; slot < planeRcs.size(); slot++) {
			Rc rc = planeRcs.get(slot);
			if (rc.w <= 0 || rc.h <= 0) continue;
			double ox = rc.x - dstRc.x, oy = rc.y - dstRc.y;
			int type = planeType(slot);
			if (mvp != null && mvp.getVolume() != null && type >= 0 && type < 3) {
				ViewportMpr.MPRPLANE pln = plane(type);
				Viewport vp = mvp.getVp(pln);
				Pt c = mvp.getCrossSrc(pln);
				Rc area = new Rc(ox, oy + ch, rc.w, rc.h - ch);
				addLine(nodes, vp, c.x, 0, c.x, vp.getOrgH() - 1, PLANE_COLOR[uLine(pln).ordinal() - 1], area);
				addLine(nodes, vp, 0, c.y, vp.getOrgW() - 1, c.y, PLANE_COLOR[vLine(pln).ordinal() - 1], area);
			}
			Rectangle r = new Rectangle(ox + 0.5, oy + 0.5, Math.max(0, rc.w - 1), Math.max(0, rc.h - 1));
			r.setFill(null);
			r.setStroke(slot == planeSel ? Color.YELLOW : (type >= 0 && type < 3) ? PLANE_COLOR[type] : Color.GRAY);
			r.setStrokeWidth(slot == planeSel ? 2 : 1);
			nodes.add(r);
		}
	}

	// image line (u1,v1)-(u2,v2) as shown by vp, cut to area (tile coordinates)
	private void addLine(List<Node> nodes, Viewport vp, double u1, double v1, double u2, double v2, Color color, Rc area) {
		Pt a = vp.src2dst(u1, v1, 0), b = vp.src2dst(u2, v2, 0);
		boolean vert = Math.abs(a.x - b.x) < 1e-6;
		double k = vert ? a.x : a.y;
		if (k < 0 || k > (vert ? area.w : area.h)) return;
		double lo = Math.max(0, Math.min(vert ? a.y : a.x, vert ? b.y : b.x));
		double hi = Math.min(vert ? area.h : area.w, Math.max(vert ? a.y : a.x, vert ? b.y : b.x));
		if (hi <= lo) return;
		Line ln = vert ? new Line(area.x + k, area.y + lo, area.x + k, area.y + hi) : new Line(area.x + lo, area.y + k, area.x + hi, area.y + k);
		ln.setStroke(color);
		nodes.add(ln);
	}

	// ---------------------------------------------------------------- section lines
	/** The section line of the selected plane near its point (dx, dy), or NONE. */
	protected SECTLN checkSelectSectLn(ViewportMpr mvp, double dx, double dy) {
		ViewportMpr.MPRPLANE pln = plane(planeType(planeSel));
		if (mvp == null || mvp.getVolume() == null || pln == ViewportMpr.MPRPLANE.Undefined) return SECTLN.NONE;
		Viewport vp = mvp.getVp(pln);
		Pt c = mvp.getCrossSrc(pln);
		boolean bU = nearLine(vp, c.x, 0, c.x, vp.getOrgH() - 1, dx, dy);
		boolean bV = nearLine(vp, 0, c.y, vp.getOrgW() - 1, c.y, dx, dy);
		if (bU && bV) return SECTLN.CROSS;
		if (bU) return SECTLN.valueOf(uLine(pln).name());
		if (bV) return SECTLN.valueOf(vLine(pln).name());
		return SECTLN.NONE;
	}

	private boolean nearLine(Viewport vp, double u1, double v1, double u2, double v2, double dx, double dy) {
		Pt a = vp.src2dst(u1, v1, 0), b = vp.src2dst(u2, v2, 0);
		if (Math.abs(a.x - b.x) < 1e-6)
			return Math.abs(dx - a.x) <= SECTLN_NEAR && dy >= Math.min(a.y, b.y) && dy <= Math.max(a.y, b.y);
		return Math.abs(dy - a.y) <= SECTLN_NEAR && dx >= Math.min(a.x, b.x) && dx <= Math.max(a.x, b.x);
	}

	/**
	 * Moves the planes cutting the selected plane to layout point (x, y): both on a click (slice
	 * position mode), the held section line on a drag. True when handled.
	 */
	protected boolean setSectionPos(double x, double y, boolean bClick) {
		if (!(ivp instanceof ViewportMpr) || (!bClick && sectLnSel == SECTLN.NONE)) return false;
		ViewportMpr mvp = (ViewportMpr) ivp;
		ViewportMpr.MPRPLANE pln = plane(planeType(planeSel));
		if (pln == ViewportMpr.MPRPLANE.Undefined || mvp.getVolume() == null) return false;
		Pt pt = posLy2VpDst(planeSel, x, y);
		if (pt == null) return !bClick;
		Pt s = mvp.getVp(pln).dst2src(pt.x, pt.y);
		boolean bU = bClick || sectLnSel == SECTLN.CROSS || sectLnSel.name().equals(uLine(pln).name());
		boolean bV = bClick || sectLnSel == SECTLN.CROSS || sectLnSel.name().equals(vLine(pln).name());
		mvp.setCrossSrc(pln, s.x, s.y, bU, bV);
		amReset();
		draw(true);
		return true;
	}

	/** Presses on overlay controls: the captions get theirs through the pane's filter, so none here. */
	protected boolean onMouseLbDnOverlayControl(Pt pt) {
		return false;
	}

	// ---------------------------------------------------------------- slices of the selected plane
	private Boolean goPos(int slot, int pos) {
		ViewportMpr.MPRPLANE pln = plane(planeType(slot));
		if (!(ivp instanceof ViewportMpr) || pln == ViewportMpr.MPRPLANE.Undefined) return false;
		ViewportMpr mvp = (ViewportMpr) ivp;
		int old = mvp.getPos(pln);
		mvp.setPos(pln, pos);
		if (mvp.getPos(pln) == old) return false;
		amReset();
		draw(true);
		return true;
	}

	@Override public void first() { goPos(planeSel, 0); }
	@Override public void last() { goPos(planeSel, getImgCnt() - 1); }
	@Override public Boolean prev() { return goPos(planeSel, getImgPos() - 1); }
	@Override public Boolean next() { return goPos(planeSel, getImgPos() + 1); }

	/** Slot planeOrder's plane to percent (0..1) of its slices. */
	@Override
	public Boolean pos(double percent, int planeOrder) {
		if (!(ivp instanceof ViewportMpr)) return false;
		int len = ((ViewportMpr) ivp).getLen(plane(planeType(planeOrder)));
		return goPos(planeOrder, (int) Math.round(Math.max(0, Math.min(1, percent)) * (len - 1)));
	}

	@Override
	public int getImgCnt() {
		return (ivp instanceof ViewportMpr) ? ((ViewportMpr) ivp).getLen(plane(planeType(planeSel))) : 0;
	}

	@Override
	public int getImgPos() {
		return (ivp instanceof ViewportMpr) ? ((ViewportMpr) ivp).getPos(plane(planeType(planeSel))) : 0;
	}

	// ---------------------------------------------------------------- view of the selected plane
	@Override
	public double getPanX() {
		Viewport vp = getVp();
		return vp == null ? 0 : vp.getPanX();
	}

	@Override
	public double getPanY() {
		Viewport vp = getVp();
		return vp == null ? 0 : vp.getPanY();
	}

	@Override public void rotateCW() { rotate(true); }
	@Override public void rotateCCW() { rotate(false); }

	private void rotate(boolean bCW) {
		Viewport vp = getVp();
		if (vp == null) return;
		if (bCW) vp.rotateCW();
		else vp.rotateCCW();
		amResetDest(vp);
		draw(true);
	}

	// annotations of the selected plane follow its view
	private void amResetDest(Viewport vp) {
		AnnMea am = amOf(plane(planeType(planeSel)), false);
		if (am != null) am.resetDestByZoomPan(vp.getPixelSpacingX(), vp.getPixelSpacingY());
	}

	// ---------------------------------------------------------------- mouse
	@Override
	public void onMouseMbDn(MouseEvent e) {
		onMouseDn(e, StageModeMgr.getInstance().getMiddleMouseMode(StageModeMgr.Modifier(e)));
	}

	@Override
	public void onMouseRbDn(MouseEvent e) {
		onMouseDn(e, StageModeMgr.getInstance().getRightMouseMode(StageModeMgr.Modifier(e)));
	}

	// press of the middle or right button: selects the plane, starts the drag of mode
	private void onMouseDn(MouseEvent e, StageModeMgr.MouseMode mode) {
		mouseclickX = e.getX();
		mouseclickY = e.getY();
		Pt pt = setCurPlane(mouseclickX, mouseclickY);
		drawMprGrid();
		Viewport vp = getVp();
		if (pt == null || vp == null) return;
		mouseclkpt[planeSel].x = pt.x;	// the context menu opens only where the press was
		mouseclkpt[planeSel].y = pt.y;
		if (mode == StageModeMgr.MouseMode.BRT) {
			onMouseDnBrightness(e);
		} else if (mode == StageModeMgr.MouseMode.ZOOM) {
			dZoomRateDn = vp.getZoomRate();
		} else if (mode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		}
	}

	@Override
	public void onMouseMbDragged(MouseEvent e) {
		onMouseDragged(e, StageModeMgr.getInstance().getMiddleMouseMode(StageModeMgr.Modifier(e)));
	}

	@Override
	public void onMouseRbDragged(MouseEvent e) {
		onMouseDragged(e, StageModeMgr.getInstance().getRightMouseMode(StageModeMgr.Modifier(e)));
	}

	private void onMouseDragged(MouseEvent e, StageModeMgr.MouseMode mode) {
		if (mode == StageModeMgr.MouseMode.PAN) onMouseDraggedPan(e);
		else if (mode == StageModeMgr.MouseMode.ZOOM) onMouseDraggedZoom(e);
		else if (mode == StageModeMgr.MouseMode.BRT) onMouseDraggedBrightness(e);
	}

	protected void onMouseDnBrightness(MouseEvent e) {
		Viewport vp = getVp();
		if (vp != null) vp.backupBrightnessContrast();
	}

	/** Drag right raises the contrast, up the brightness, from the values at the press. */
	protected void onMouseDraggedBrightness(MouseEvent e) {
		Viewport vp = getVp();
		if (vp == null) return;
		vp.restoreBrightnessContrast();
		vp.setBrightness(vp.getBrightness() + (mouseclickY - e.getY()) * 0.00125);
		vp.setContrast(vp.getContrast() + (e.getX() - mouseclickX) * 0.00125);
		draw(false);
	}

	/** The image follows the pointer from the pan at the press. */
	protected void onMouseDraggedPan(MouseEvent e) {
		Viewport vp = getVp();
		if (vp == null) return;
		vp.setPan(dPanX + (mouseclickX - e.getX()), dPanY + (mouseclickY - e.getY()));
		amResetDest(vp);
		draw(false);
	}

	/** Drag up zooms in (0.005 a pixel) about the press point. */
	protected void onMouseDraggedZoom(MouseEvent e) {
		Viewport vp = getVp();
		Pt ptDn = posLy2VpDst(planeSel, mouseclickX, mouseclickY);
		if (vp == null || ptDn == null) return;
		setZoomRate(dZoomRateDn + (mouseclickY - e.getY()) * 0.005, ptDn.x, ptDn.y);
	}

	@Override
	public void onMouseMove(MouseEvent e) {
		if (!StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) return;
		AmGlobal amg = AmGlobal.getInstance();
		Viewport vp = getVp();
		Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
		if (vp == null || pt == null || !amg.isDrawingPreCreateObj()) return;
		if (amg.getAmShape() == AmGlobal.AM_SHAPE.ANG) {
			amg.preCreateObjDrawing2(pt.x, pt.y);
		} else if (!amg.isDrawPolygonDrag()) {
			Pt lim = posInSrcLim(vp, pt.x, pt.y);
			amg.tempObjDrawing(lim.x, lim.y);
		}
	}

	@Override
	public void onMouseDblClick(MouseEvent e) {
		StageModeMgr smm = StageModeMgr.getInstance();
		StageModeMgr.MouseMode mode = smm.getLeftMouseMode(StageModeMgr.Modifier(e));
		if (smm.IsLeftMouseDefault(StageModeMgr.StageMode.AMS)) {
			if (!AmGlobal.getInstance().isDrawPolygonDrag()) amUnclick();
		} else if (mode == StageModeMgr.MouseMode.PAN || mode == StageModeMgr.MouseMode.ZOOM) {
			fitCur();
		}
	}

	/** Wheel over a plane: its slices, or zoom about the pointer in zoom wheel mode. */
	@Override
	public boolean onMouseWheel(ScrollEvent e) {
		if (!(ivp instanceof ViewportMpr)) return false;
		if (cellType != MPRCELL_TYPE.MPR_FULL) {
			int n = pos2PlaneNo(e.getX(), e.getY());
			if (n < 0 || n > 2 || n == dddOdr) return false;
			planeSel = n;
		}
		Viewport vp = getVp();
		if (vp == null) return false;
		EnumSet<StageModeMgr.Modifier> mod = StageModeMgr.Modifier(e);
		if (StageModeMgr.getInstance().getWheelMode(mod) == StageModeMgr.WheelMode.ZOOM) {
			Pt pt = posLy2VpDst(planeSel, e.getX(), e.getY());
			if (pt == null) return false;
			setZoomRate(vp.getZoomRate() + (e.getDeltaY() + e.getDeltaX()) * 0.5 * 0.0025, pt.x, pt.y);
			return true;
		}
		double d = e.getDeltaY();
		return d > 0 ? prev() : d < 0 ? next() : false;
	}

	/** Up and Down step the slices of the selected plane; Delete removes the selected annotation. */
	@Override
	public boolean onKeyDn(KeyEvent ke) {
		if (ivp == null) return false;
		if (ke.getCode() == KeyCode.UP) {
			prev();
			return true;
		} else if (ke.getCode() == KeyCode.DOWN) {
			next();
			return true;
		} else if (ke.getCode() == KeyCode.DELETE) {
			Pair<AnnMea, IAmObj> sel = getSelectedAmObj();
			if (sel != null) {
				sel.getK().delAmObj(sel.getV());
				return true;
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- annotations
	/** The AnnMea of plane pln at its slice position; made and registered when bCreate. */
	protected AnnMea amOf(ViewportMpr.MPRPLANE pln, boolean bCreate) {
		AnnMea am = pln == ViewportMpr.MPRPLANE.XY ? amXy : pln == ViewportMpr.MPRPLANE.ZY ? amYz : pln == ViewportMpr.MPRPLANE.XZ ? amZx : null;
		if (am != null || !bCreate || !(ivp instanceof ViewportMpr) || pln == ViewportMpr.MPRPLANE.Undefined) return am;
		ViewportMpr mvp = (ViewportMpr) ivp;
		am = new AnnMea(vm.getWkl(), vm.getSmo() == null ? "" : vm.getSmo().getStdinstuid(), mvp.getSrn(), mvp.getPos(pln), pln);
		am.setViewport(mvp.getVp(pln));
		vm.addAm(am);
		if (pln == ViewportMpr.MPRPLANE.XY) amXy = am;
		else if (pln == ViewportMpr.MPRPLANE.ZY) amYz = am;
		else amZx = am;
		return am;
	}

	/** Shows on each plane the annotations of its slice position. */
	@Override
	public void amReset() {
		amClear();
		if (!(ivp instanceof ViewportMpr) || pns.size() < 3) return;
		ViewportMpr mvp = (ViewportMpr) ivp;
		int[] odr = { xyOdr, yzOdr, zxOdr };
		AnnMea[] found = new AnnMea[3];
		for (int t = 0; t < 3; t++) {
			ViewportMpr.MPRPLANE pln = plane(t);
			AnnMea am = vm.findAm(mvp.getSrn(), mvp.getPos(pln), pln);
			if (am != null && odr[t] >= 0 && odr[t] < 3) {
				am.setViewport(mvp.getVp(pln));
				am.attach(pns.get(odr[t]), mvp.getPos(pln));
				found[t] = am;
			}
		}
		amXy = found[0];
		amYz = found[1];
		amZx = found[2];
	}

	protected void amClear() {
		for (AnnMea am : new AnnMea[] { amXy, amYz, amZx }) {
			if (am != null) am.detach();
		}
		amXy = amYz = amZx = null;
	}

	/** The selected annotation, the selected plane's first. */
	protected Pair<AnnMea, IAmObj> getSelectedAmObj() {
		List<AnnMea> list = new ArrayList<>();
		list.add(amOf(plane(planeType(planeSel)), false));
		list.add(amXy);
		list.add(amYz);
		list.add(amZx);
		for (AnnMea am : list) {
			if (am != null && am.getSelectedAmObj() != null) return new Pair<>(am, am.getSelectedAmObj());
		}
		return null;
	}

	/** Moves the selected annotation, or adds a point to the shape being drawn. */
	protected void amDrag(double x, double y) {
		Viewport vp = getVp();
		if (vp == null) return;
		amDragging = true;
		AnnMea am = amOf(plane(planeType(planeSel)), false);
		if (am != null && am.getSelectedAmObj() != null) {
			am.move(x, y);
			return;
		}
		AmGlobal amg = AmGlobal.getInstance();
		if (amg.isDrawingPreCreateObj()) {
			Pt lim = posInSrcLim(vp, x, y);
			amg.preCreateObjDrawing(lim.x, lim.y, vp.getZoomRate(), vp.getPixelSpacingY(), vp.getPixelSpacingX() / vp.getPixelSpacingY());
			amg.tempObjCreate(lim.x, lim.y);
		}
	}

	/** Ends the shape being drawn (kept on the selected plane), or drops it when nothing was drawn. */
	protected void amUnclick() {
		Viewport vp = getVp();
		ViewportMpr.MPRPLANE pln = plane(planeType(planeSel));
		if (vp == null || pln == ViewportMpr.MPRPLANE.Undefined) return;
		AnnMea am = amOf(pln, false);
		AmGlobal amg = AmGlobal.getInstance();
		if (am == null || am.getSelectedAmObj() == null) {
			if (amDragging && amg.isDrawingPreCreateObj()) {
				Shape pre = amg.getCurPreCreateObj();
				IAmObj amo = amg.preCreateObjDrawEnd(pns.get(planeSel), vp.getZoomRate(), vp.getPixelSpacingY(),
						vp.getPixelSpacingX() / vp.getPixelSpacingY(), ((ViewportMpr) ivp).getPos(pln));
				if (amo != null && !(pre instanceof Arc)) {	// arcs end in amClick
					am = amOf(pln, true);
					am.addAmObj(amo);
					am.select(amo);
				}
			} else {
				amg.tempObjClear();
				amg.preCreateObjClear();
			}
		}
		amDragging = false;
	}

	/** Opens a text field at plane point (dx, dy); Enter or leaving it adds the text, Esc drops it. */
	protected void amTextAreaClick(String s, double dx, double dy) {
		int slot = planeSel;
		Rc rc = planeRc(slot);
		Viewport vp = getVp();
		if (amTmpTxf != null || opn == null || rc == null || vp == null) return;
		ViewportMpr.MPRPLANE pln = plane(planeType(slot));
		AmGlobal amg = AmGlobal.getInstance();
		double z = vp.getZoomRate();
		TextField tf = new TextField(s);
		tf.setId("amTextInput");
		tf.setFont(Font.font(amg.getAmFontFamily(), amg.getAmFontWeight(), Math.max(20, Math.min(60, amg.getAmTextSize() * z))));
		tf.setLayoutX(rc.x + dx);
		tf.setLayoutY(rc.y + LayoutCellCaption.getCaptionHeight() + dy);
		amTmpTxf = tf;
		opn.getChildren().add(tf);
		Platform.runLater(tf::requestFocus);
		tf.setOnKeyPressed(e -> {
			if (e.getCode() == KeyCode.ENTER) amTextDone(slot, pln, dx, dy, z, true);
			else if (e.getCode() == KeyCode.ESCAPE) amTextDone(slot, pln, dx, dy, z, false);
		});
		tf.focusedProperty().addListener((o, was, is) -> {
			if (!is) amTextDone(slot, pln, dx, dy, z, true);
		});
	}

	private void amTextDone(int slot, ViewportMpr.MPRPLANE pln, double dx, double dy, double z, boolean bCreate) {
		TextField tf = amTmpTxf;
		if (tf == null) return;
		amTmpTxf = null;
		opn.getChildren().remove(tf);
		String s = tf.getText();
		if (!bCreate || s == null || s.isEmpty() || slot >= pns.size()) return;
		AnnMea am = amOf(pln, true);
		if (am == null) return;
		AmGlobal amg = AmGlobal.getInstance();
		AmText t = new AmText();
		t.attach(pns.get(slot), s, dx, dy, z);
		t.setFontFamily(amg.getAmFontFamily());
		t.setTextSize(amg.getAmTextSize());
		t.setFontWeight(amg.getAmFontWeight());
		t.setColor(amg.getAmColor());
		am.addAmObj(t);
	}
}
