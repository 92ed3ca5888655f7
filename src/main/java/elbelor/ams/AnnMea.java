package elbelor.ams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.vm.ViewportMpr;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotations and measurements of one image (series number, instance number) or of one
 * MPR plane slice. Objects keep image points; while attached to a cell's pane they are drawn
 * through the cell's viewport.
 */
public class AnnMea {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private final String wkl, stdinstuid;
	private final int srn, iin;
	private final ViewportMpr.MPRPLANE pln;
	private final List<IAmObj> amObjs = new CopyOnWriteArrayList<>();
	private IAmObj selected = null;
	private Viewport vp = null;
	private Pane pn = null;
	private int imgPos = 0;
	private boolean bVisible = true;
	private Pt last = null;					// last select/move point, on the pane

	public AnnMea(String wkl, String stdinstuid, int srn, int iin, ViewportMpr.MPRPLANE pln) {
		this.wkl = wkl;
		this.stdinstuid = stdinstuid;
		this.srn = srn;
		this.iin = iin;
		this.pln = pln == null ? ViewportMpr.MPRPLANE.Undefined : pln;
	}

	public String getWkl() { return wkl; }
	public String getStdinstuid() { return stdinstuid; }
	public int getSrn() { return srn; }
	public int getIin() { return iin; }
	public ViewportMpr.MPRPLANE getPln() { return pln; }
	public List<IAmObj> getAmObjs() { return amObjs; }
	public IAmObj getSelectedAmObj() { return selected; }

	public void setViewport(Viewport vp) { this.vp = vp; }

	/** Adds an object; one drawn on the pane gets its image points from the viewport. */
	public void addAmObj(IAmObj amo) {
		if (amo == null || amObjs.contains(amo)) return;
		if (!amo.hasSorc()) amo.resetSorc(vp);
		amObjs.add(amo);
		if (pn != null) {
			amo.attach(pn, imgPos);
			amo.resetDest(vp);
		}
		amo.setVisible(bVisible);
	}

	public void delAmObj(IAmObj amo) {
		if (amo == null) return;
		amObjs.remove(amo);
		amo.detach();
		if (selected == amo) selected = null;
	}

	/** Selects the topmost visible object at pane point (x, y); null (and nothing selected) when none. */
	public IAmObj select(double x, double y) {
		IAmObj hit = null;
		if (bVisible) {
			for (int i = amObjs.size() - 1; i >= 0 && hit == null; i--) {
				if (amObjs.get(i).hit(x, y)) hit = amObjs.get(i);
			}
		}
		select(hit);
		last = new Pt(x, y);
		return hit;
	}

	/** Selects amo (null: none). */
	public void select(IAmObj amo) {
		for (IAmObj o : amObjs) o.setSelected(o == amo);
		selected = amObjs.contains(amo) ? amo : null;
	}

	/** Moves the selected object with the pointer, now at pane point (x, y). */
	public void move(double x, double y) {
		if (selected == null) return;
		if (last != null) {
			if (vp != null && selected.hasSorc()) {
				Pt a = vp.dst2src(last.x, last.y), b = vp.dst2src(x, y);
				selected.move(b.x - a.x, b.y - a.y);
				selected.resetDest(vp);
			} else {
				selected.move(x - last.x, y - last.y);
			}
		}
		last = new Pt(x, y);
	}

	/** Draws the objects on pn for image position imgPos (the frame, for 3-D polylines). */
	public void attach(Pane pn, int imgPos) {
		if (this.pn != null && this.pn != pn) detach();
		this.pn = pn;
		this.imgPos = imgPos;
		for (IAmObj o : amObjs) {
			o.attach(pn, imgPos);
			o.resetDest(vp);
			o.setVisible(bVisible);
		}
	}

	public void detach() {
		for (IAmObj o : amObjs) o.detach();
		pn = null;
	}

	/**
	 * Projects the objects again after zoom, pan, rotation or resize. The viewport gives the
	 * geometry and the pixel spacing, so the arguments are not needed (callers pass spacings
	 * or a scale).
	 */
	public void resetDestByZoomPan(double sx, double sy) {
		if (vp == null) return;
		for (IAmObj o : amObjs) o.resetDest(vp);
	}

	public boolean isVisible() { return bVisible; }

	public void setbVisible(boolean b) {
		bVisible = b;
		for (IAmObj o : amObjs) o.setVisible(b);
		if (!b) select((IAmObj) null);
	}

	// ---------------------------------------------------------------- JSON
	/** {srn, iin, pln, objs:[...]} with image points. */
	public JsonObject toJson() {
		JsonObject o = new JsonObject();
		o.addProperty("srn", srn);
		o.addProperty("iin", iin);
		o.addProperty("pln", pln.name());
		JsonArray a = new JsonArray();
		for (IAmObj amo : amObjs) a.add(amo.toJson());
		o.add("objs", a);
		return o;
	}

	public static AnnMea fromJson(JsonObject o, String wkl, String stdinstuid) {
		AnnMea am = new AnnMea(wkl, stdinstuid, o.get("srn").getAsInt(), o.get("iin").getAsInt(),
				o.has("pln") ? ViewportMpr.MPRPLANE.valueOf(o.get("pln").getAsString()) : ViewportMpr.MPRPLANE.Undefined);
		if (o.has("objs")) {
			for (JsonElement e : o.getAsJsonArray("objs")) {
				IAmObj amo = AmGlobal.fromJson(e.getAsJsonObject());
				if (amo != null) am.amObjs.add(amo);
			}
		}
		return am;
	}
}
