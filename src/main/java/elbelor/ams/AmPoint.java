/*
 * Draws a marker as one text glyph, the symbol of its point style, centred on its single dest
 * point. Its size is a fixed count of pane pixels, whatever the zoom. The style comes from
 * AmGlobal at construction and can be replaced by attach or readJson. It is written to JSON as
 * "point". Picking tests a circle around the point.
 */
package elbelor.ams;

import java.util.List;

import com.google.gson.JsonObject;

import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.geom.Pt;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;

/**
 * A marker: the symbol of its point style centred on one point, of fixed size on screen.
 */
public class AmPoint extends AmObj {
	/**
	 * This is the glyph's font size in pane pixels, and it also sets the pick radius.
	 */
	static final double SIZE = 20;

	/**
	 * This runs at construction, so each new marker takes the style that is current globally at
	 * that moment.
	 */
	private AM_POINT_STYLE ptStyle = AmGlobal.getInstance().getAmPointStyle();

	public AmPoint() {
		super(AM_SHAPE.POINT);
	}

	/** Puts the marker at destination (x, y) on pn. */
	public void attach(Pane pn, AM_POINT_STYLE style, double x, double y, Color c) {
		ptStyle = style;
		color = c;
		// dest is emptied first so the marker always holds exactly one point.
		dest.clear();
		dest.add(new Pt(x, y));
		attach(pn, imgPos);
	}

	public AM_POINT_STYLE getPointStyle() { return ptStyle; }

	@Override
	public boolean hit(double x, double y) {
		// The pick radius is SIZE / 2 + 2 = 12 pane pixels, used in place of the segment test.
		return !dest.isEmpty() && Math.hypot(x - dest.get(0).x, y - dest.get(0).y) <= SIZE / 2 + 2;
	}

	@Override
	protected void build(List<Node> nodes) {
		Text t = new Text(String.valueOf(ptStyle.symbol()));
		t.setFont(Font.font("SansSerif", SIZE));
		t.setFill(color);
		t.setTextOrigin(VPos.CENTER);
		t.setTextAlignment(TextAlignment.CENTER);
		// Moving left by half the glyph's measured width centres it horizontally; VPos.CENTER
		// centres it vertically on y.
		t.setX(dest.get(0).x - t.getLayoutBounds().getWidth() / 2);
		t.setY(dest.get(0).y);
		nodes.add(t);
	}

	@Override
	public JsonObject toJson() {
		JsonObject o = super.toJson();
		o.addProperty("point", ptStyle.name());
		return o;
	}

	@Override
	protected void readJson(JsonObject o) {
		super.readJson(o);
		// Without "point", the style taken at construction stays.
		if (o.has("point")) ptStyle = AM_POINT_STYLE.valueOf(o.get("point").getAsString());
	}
}
