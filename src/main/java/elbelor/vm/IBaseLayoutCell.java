/*
 * Declares what the layout asks of each grid tile: placing it in a pane, showing and releasing a
 * viewport, redrawing, handling mouse, wheel and key input, pan, zoom and rotation, and stepping
 * through images. The MPR cell implements it and routes each call to its selected plane.
 */
package elbelor.vm;

import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;

import elbelor.cmn.Viewport;
import elbelor.geom.Rc;

/**
 * One tile of the layout grid (2-D cell or MPR cell). Mouse events come in layout (pane)
 * coordinates; click/pan/zoom values are cell-local destination coordinates.
 */
public interface IBaseLayoutCell {
	Viewport getVp();
	IFinalViewport getIvp();
	/** Image area of the cell in pane coordinates. */
	Rc getDrc();
	int getLcn();
	void setAlign(boolean bRight);
	/**
	 * The MPR cell ignores bRight and returns the flag it was last given.
	 */
	boolean getAlign(boolean bRight);
	boolean isSyncCell();
	void setSyncCell(boolean b);

	boolean isStackAniRun();
	void stackAniRun();
	void stackAniPause();
	int getStackAniSpeed();

	/**
	 * The MPR cell returns false and changes nothing when it is already attached to opn with its
	 * views built.
	 */
	boolean attach(Pane opn, double dx, double dy, double dw, double dh);
	void detach();
	void createContextMenu();
	void setIvp(IFinalViewport ivp, boolean imgUpdate);
	void delIvp();
	void release();
	void clearEffect();
	void clearImage();
	void draw(boolean imgUpdate);
	void onDraw(Node node, boolean imgUpdate);
	void resizeRelocate(double dx, double dy, double dw, double dh);
	void onResize(double w, double h);

	void onMouseLbDn(MouseEvent e);
	void onMouseMbDn(MouseEvent e);
	void onMouseRbDn(MouseEvent e);
	void onMouseLbDragged(MouseEvent e);
	void onMouseMbDragged(MouseEvent e);
	void onMouseRbDragged(MouseEvent e);
	void onMouseLbUp(MouseEvent e);
	void onMouseMbUp(MouseEvent e);
	void onMouseRbUp(MouseEvent e);
	void onMouseMove(MouseEvent e);
	void onMouseDblClick(MouseEvent e);
	boolean onMouseWheel(ScrollEvent e);
	boolean onKeyDn(KeyEvent ke);

	void click(double x, double y);
	void pan(double x, double y);
	void setPan(double x, double y);
	double getPanX();
	double getPanY();
	void setPanX(double x);
	void setPanY(double y);
	void zoom(double z);
	void setZoomRate(double z);
	void setZoomRate(double z, double dx, double dy);
	double getZoomRate();
	void rotateCW();
	void rotateCCW();
	void fitCur();

	void first();
	void last();
	/**
	 * In the MPR cell these return true only when the slice position changed, so false at either
	 * end.
	 */
	Boolean prev();
	Boolean next();
	/**
	 * percent is clamped to 0..1 and rounded over the slices: 0.5 of 11 slices gives slice 5.
	 */
	Boolean pos(double percent, int planeOrder);
	void amReset();
	int getImgCnt();
	int getImgPos();
}
