/*
 * Draws a closed region as a translucent filled polygon over its destination points. It reports
 * the area of its source points and keeps the segmentation tag in JSON alongside the inherited
 * fields.
 */
package elbelor.ams;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.geom.Pt;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

/**
 * A segmented region ("Mass"): a filled polygon with the segmentation tag current when drawn.
 * Its image points make the exported mask (GlobalVariables.updateSegmentation).
 */
public class AmSegmentation extends AmObj {
	private String tag = AmGlobal.getInstance().getCurrentSegmentationTag();

	public AmSegmentation() {
		super(AM_SHAPE.SEGMENTATION);
	}

	public List<Pt> getSorcPoints() { return new ArrayList<>(sorc); }

	public Color getColor() { return color; }

	public String getTag() { return tag; }

	@Override
	protected boolean closed() { return true; }

	@Override
	protected void build(List<Node> nodes) {
		Polygon p = style(new Polygon());
		p.getPoints().setAll(flat(dest));
		// Keeps the same hue at 0.35 of its opacity, so opaque red becomes red with alpha 0.35 and
		// the image shows through.
		p.setFill(color.deriveColor(0, 1, 1, 0.35));
		nodes.add(p);
	}

	@Override
	public String measure() {
		// Fewer than three image points enclose no area, so there is no measure.
		return sorc.size() < 3 ? null : fmt("%.2f mm\u00B2", area(sorc));
	}

	@Override
	public JsonObject toJson() {
		JsonObject o = super.toJson();
		o.addProperty("tag", tag);
		return o;
	}

	@Override
	protected void readJson(JsonObject o) {
		super.readJson(o);
		// When the JSON has no tag, the tag current at construction stays.
		if (o.has("tag")) tag = o.get("tag").getAsString();
	}
}
