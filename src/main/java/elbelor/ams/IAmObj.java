package elbelor.ams;

import com.google.gson.JsonObject;

import elbelor.cmn.Viewport;
import javafx.scene.layout.Pane;

/**
 * One annotation or measurement. Its points are kept in image (source) space; the points on
 * the pane (destination) follow the viewport's zoom, pan and rotation.
 */
public interface IAmObj {
	AmGlobal.AM_SHAPE getShapeType();

	/** Destination points to source points through vp (after drawing). */
	void resetSorc(Viewport vp);

	/** Source points to destination points through vp, and redraw. */
	void resetDest(Viewport vp);

	/** True once source points are known (drawn and converted, or loaded). */
	boolean hasSorc();

	void attach(Pane pn, int imgPos);

	void detach();

	/** True when the destination point (x, y) lies on the object. */
	boolean hit(double x, double y);

	void setSelected(boolean b);

	void setVisible(boolean b);

	/** Moves the object by (dx, dy) image pixels. */
	void move(double dx, double dy);

	/** The measure as shown (length, angle or area), or null. */
	String measure();

	JsonObject toJson();
}
