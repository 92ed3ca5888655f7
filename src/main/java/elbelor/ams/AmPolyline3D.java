package elbelor.ams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.google.gson.JsonObject;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;

/**
 * A 3-D polyline: one polyline per image position (frame) of a stack; the one of the shown
 * frame is drawn. getReconPoints gives the curves in mm for a ruled surface.
 */
public class AmPolyline3D extends AmObj {
	private final Map<Integer, List<Pt>> data = new TreeMap<>();

	public AmPolyline3D() {
		super(AM_SHAPE.POLYLINE3D);
	}

	/** Sets the image points of the polyline on frame imgPos. */
	public void addSorcData(int imgPos, List<Pt> pts) {
		if (pts != null && !pts.isEmpty()) data.put(imgPos, new ArrayList<>(pts));
	}

	public List<Pt> getSorcPoints(int imgPos) {
		return new ArrayList<>(data.getOrDefault(imgPos, new ArrayList<>()));
	}

	/** Shows the polyline of frame imgPos through vp. */
	public void resetDest(Viewport vp, int imgPos) {
		this.imgPos = imgPos;
		resetDest(vp);
	}

	@Override
	public void resetSorc(Viewport vp) {
		super.resetSorc(vp);
		addSorcData(imgPos, sorc);
	}

	@Override
	public void resetDest(Viewport vp) {
		if (!bSorc) return;
		sorc = getSorcPoints(imgPos);
		if (sorc.isEmpty()) {
			dest.clear();
			redraw();
			return;
		}
		super.resetDest(vp);
	}

	@Override
	public void attach(Pane pn, int imgPos) {
		if (imgPos != this.imgPos && bSorc) dest.clear();
		super.attach(pn, imgPos);
	}

	@Override
	public void move(double dx, double dy) {
		super.move(dx, dy);
		if (bSorc) addSorcData(imgPos, sorc);
	}

	/**
	 * The polylines of all frames in frame order, each resampled every step mm along its length,
	 * as points {x, y, z} in mm (z = frame position x slice thickness).
	 */
	public List<List<double[]>> getReconPoints(double step) {
		List<List<double[]>> out = new ArrayList<>();
		for (Map.Entry<Integer, List<Pt>> e : data.entrySet()) {
			List<Pt> p = e.getValue();
			if (p.size() < 2) continue;
			double z = e.getKey() * thick, total = length(p);
			int n = Math.max(2, (int) Math.ceil(total / Math.max(step, 1e-6)) + 1);
			List<double[]> line = new ArrayList<>();
			int seg = 1;
			double done = 0;
			for (int i = 0; i < n; i++) {
				double s = total * i / (n - 1);
				while (seg < p.size() - 1 && done + mm(p.get(seg - 1), p.get(seg)) < s) {
					done += mm(p.get(seg - 1), p.get(seg));
					seg++;
				}
				Pt a = p.get(seg - 1), b = p.get(seg);
				double l = mm(a, b), t = l == 0 ? 0 : Math.min(1, (s - done) / l);
				line.add(new double[] { (a.x + t * (b.x - a.x)) * psx, (a.y + t * (b.y - a.y)) * psy, z });
			}
			out.add(line);
		}
		return out;
	}

	@Override
	protected void build(List<Node> nodes) {
		Polyline pl = style(new Polyline());
		pl.getPoints().setAll(flat(dest));
		nodes.add(pl);
	}

	@Override
	public JsonObject toJson() {
		JsonObject o = super.toJson();
		o.remove("pts");
		JsonObject f = new JsonObject();
		for (Map.Entry<Integer, List<Pt>> e : data.entrySet()) f.add(String.valueOf(e.getKey()), ptsJson(e.getValue()));
		o.add("frames", f);
		o.addProperty("thick", thick);
		o.addProperty("psx", psx);
		o.addProperty("psy", psy);
		return o;
	}

	@Override
	protected void readJson(JsonObject o) {
		super.readJson(o);
		if (o.has("frames"))
			for (String k : o.getAsJsonObject("frames").keySet()) addSorcData(Integer.parseInt(k), ptsFromJson(o.getAsJsonObject("frames").get(k)));
		if (o.has("thick")) thick = o.get("thick").getAsDouble();
		if (o.has("psx")) psx = o.get("psx").getAsDouble();
		if (o.has("psy")) psy = o.get("psy").getAsDouble();
		bSorc = true;
	}
}
