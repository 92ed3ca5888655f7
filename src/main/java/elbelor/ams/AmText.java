/*
 * Draws one text annotation at a single destination point. attach sets the text, zoom and point,
 * and each setter redraws. build scales the font by zoom, with a floor of 10. JSON keeps the text,
 * font family, size and weight.
 */
package elbelor.ams;

import java.util.List;

import com.google.gson.JsonObject;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.geom.Pt;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * A text whose top-left corner sits on one point. Its size is in image pixels, so it grows
 * and shrinks with the zoom (never below 10 on screen).
 */
public class AmText extends AmObj {
	private String text = "";
	private String fontFamily = AmGlobal.getInstance().getAmFontFamily();
	private double textSize = AmGlobal.getInstance().getAmTextSize();
	private FontWeight fontWeight = AmGlobal.getInstance().getAmFontWeight();

	public AmText() {
		super(AM_SHAPE.TEXT);
	}

	/** Puts text at destination (x, y) on pn, shown at zoom. */
	public void attach(Pane pn, String text, double x, double y, double zoom) {
		this.text = text == null ? "" : text;
		this.zoom = zoom;
		// Clearing first keeps exactly one anchor point, which build reads as dest.get(0).
		dest.clear();
		dest.add(new Pt(x, y));
		attach(pn, imgPos);
	}

	public String getText() { return text; }
	public void setText(String s) { text = s == null ? "" : s; redraw(); }
	public void setFontFamily(String s) { fontFamily = s; redraw(); }
	public void setTextSize(double d) { textSize = d; redraw(); }
	public void setFontWeight(FontWeight w) { fontWeight = w; redraw(); }
	public void setColor(Color c) { color = c; redraw(); }

	@Override
	public boolean hit(double x, double y) {
		// Uses the drawn group's bounds, so a point anywhere in the text's box hits; with no
		// anchor, nothing is drawn.
		return !dest.isEmpty() && grp.getBoundsInParent().contains(x, y);
	}

	@Override
	protected void build(List<Node> nodes) {
		Text t = new Text(dest.get(0).x, dest.get(0).y, text);
		// Size 12 at zoom 2 shows as 24; at zoom 0.5 it would be 6 and is raised to 10.
		t.setFont(Font.font(fontFamily, fontWeight, Math.max(10, textSize * zoom)));
		t.setFill(color);
		t.setTextOrigin(VPos.TOP);
		nodes.add(t);
	}

	@Override
	public JsonObject toJson() {
		JsonObject o = super.toJson();
		o.addProperty("text", text);
		o.addProperty("font", fontFamily);
		o.addProperty("size", textSize);
		o.addProperty("weight", fontWeight.name());
		return o;
	}

	@Override
	protected void readJson(JsonObject o) {
		super.readJson(o);
		if (o.has("text")) text = o.get("text").getAsString();
		if (o.has("font")) fontFamily = o.get("font").getAsString();
		if (o.has("size")) textSize = o.get("size").getAsDouble();
		// The weight is stored by enum name, so valueOf maps it back; a name that is not a
		// FontWeight constant throws IllegalArgumentException.
		if (o.has("weight")) fontWeight = FontWeight.valueOf(o.get("weight").getAsString());
	}
}
