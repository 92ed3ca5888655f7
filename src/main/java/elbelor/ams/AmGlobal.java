package elbelor.ams;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import elbelor.cmn.Config;
import elbelor.geom.Pt;
import elbelor.mod.HttpPostMessenger;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Arc;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.Shape;
import javafx.scene.text.FontWeight;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The current annotation tool and style, the shape being drawn, and saving/loading.
 * <PRE>
 * Drawing (points on the cell's pane):
 *   preCreateObjDrawBeg      first point; the pre-create object (a Polyline, or a Polygon for
 *                            polygons and segmentations) holds the points so far
 *   preCreateObjDrawing      next point: a click adds one; with "Polygon drag" a drag adds
 *                            points to free-hand shapes and moves the end of the others
 *   tempObjCreate/Drawing    the preview of the shape up to the pointer
 *   preCreateObjDrawEnd      (double click, or release with "Polygon drag") makes the object;
 *                            two-point shapes use the first and last point
 *   angle with "Polygon drag": the drag gives the first arm, then the pre-create object is an
 *   Arc, the pointer moves the second arm (preCreateObjDrawing2) and a click ends it
 *   (preCreateObjDrawEnd2)
 * </PRE>
 */
public class AmGlobal {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public enum AM_SHAPE {
		NONE, POINT, LINE, ARROW, RECT, CIRCLE, ELLIPSE, POLYLINE, POLYGON, ANG, TEXT, POLYLINE3D, MAKESURFACE, SEGMENTATION
	}

	public enum AM_POINT_STYLE {
		NONE(' ', "None"), CIRCLE('\u25CF', "Circle"), SQUARE('\u25A0', "Square"), TRIANGLE('\u25B2', "Triangle"),
		DIAMOND('\u25C6', "Diamond"), STAR('\u2605', "Star"), CROSS('\u271A', "Cross"), XMARK('\u2716', "X");

		private final char c;
		private final String nm;

		AM_POINT_STYLE(char c, String nm) {
			this.c = c;
			this.nm = nm;
		}

		public char symbol() { return c; }
		public String symbolname() { return nm; }
	}

	public enum AM_LINE_STYLE {
		SOLID, BROKEN1, BROKEN2
	}

	// colours random points take
	static final Color[] RANDOM_COLORS = { Color.MAGENTA, Color.RED, Color.ORANGE, Color.YELLOW, Color.LIME, Color.AQUA, Color.BLUE, Color.WHITE };

	private static AmGlobal inst = null;

	public static synchronized AmGlobal getInstance() {
		if (inst == null) inst = new AmGlobal();
		return inst;
	}

	private AM_SHAPE amShape = AM_SHAPE.LINE;
	private AM_POINT_STYLE amPointStyle = AM_POINT_STYLE.CIRCLE;
	private boolean bAmPointRandom = false;
	private Color amColor = Color.YELLOW;
	private AM_LINE_STYLE amLineStyle = AM_LINE_STYLE.SOLID;
	private double amLineWidth = 1.0;
	private double amTextSize = 30;
	private String amFontFamily = "SansSerif";
	private FontWeight amFontWeight = FontWeight.NORMAL;
	private boolean bMeasuresVisible = true;
	private boolean bDrawPolygonDrag = false;
	private String currentSegmentationTag = "Disease";
	private final Random random = new Random();

	// shape being drawn
	private AM_SHAPE preShape = AM_SHAPE.NONE;
	private Pane prePn = null;
	private Shape curPre = null;
	private final List<Pt> prePts = new ArrayList<>();
	private boolean bDrawing = false;
	private AmObj temp = null;				// preview
	private Pt floating = null;				// pointer
	private int preImgPos = 0;				// image of the angle whose second arm is drawn

	public AM_SHAPE getAmShape() { return amShape; }
	public void setAmShape(AM_SHAPE s) { amShape = s; }
	public AM_POINT_STYLE getAmPointStyle() { return amPointStyle; }

	public void setAmPointStyle(AM_POINT_STYLE s, boolean random) {
		amPointStyle = s;
		bAmPointRandom = random;
	}

	public boolean IsAmPointRandom() { return bAmPointRandom; }
	public Color getAmColor() { return amColor; }
	public void setAmColor(Color c) { amColor = c; }
	public AM_LINE_STYLE getAmLineStyle() { return amLineStyle; }
	public void setAmLineStyle(AM_LINE_STYLE s) { amLineStyle = s; }
	public double getAmLineWidth() { return amLineWidth; }
	public void setAmLineWidth(double d) { amLineWidth = d; }
	public double getAmTextSize() { return amTextSize; }
	public void setAmTextSize(int n) { amTextSize = n; }
	public String getAmFontFamily() { return amFontFamily; }
	public void setAmFontFamily(String s) { amFontFamily = s; }
	public FontWeight getAmFontWeight() { return amFontWeight; }
	public boolean isMeasuresVisible() { return bMeasuresVisible; }
	public void setMeasuresVisible(boolean b) { bMeasuresVisible = b; }
	public boolean isDrawPolygonDrag() { return bDrawPolygonDrag; }
	public void setDrawPolygonDrag(boolean b) { bDrawPolygonDrag = b; }
	public String getCurrentSegmentationTag() { return currentSegmentationTag; }
	public void setCurrentSegmentationTag(String s) { currentSegmentationTag = s; }

	/**
	 * For the next random point: a symbol not yet used by the points of am (any, once all are
	 * used) and another colour. True when the style changed.
	 */
	public boolean ChangeRandomAmPoint(AnnMea am) {
		List<AM_POINT_STYLE> free = new ArrayList<>(EnumSet.complementOf(EnumSet.of(AM_POINT_STYLE.NONE)));
		List<AM_POINT_STYLE> all = new ArrayList<>(free);
		if (am != null) {
			for (IAmObj o : am.getAmObjs())
				if (o instanceof AmPoint p) free.remove(p.getPointStyle());
		}
		if (free.isEmpty()) free = all;
		free.remove(amPointStyle);
		if (free.isEmpty()) return false;
		amPointStyle = free.get(random.nextInt(free.size()));
		Color c;
		do {
			c = RANDOM_COLORS[random.nextInt(RANDOM_COLORS.length)];
		} while (c.equals(amColor));
		amColor = c;
		return true;
	}

	// ---------------------------------------------------------------- drawing
	static boolean isFreehand(AM_SHAPE s) {
		return s == AM_SHAPE.POLYLINE || s == AM_SHAPE.POLYGON || s == AM_SHAPE.POLYLINE3D || s == AM_SHAPE.SEGMENTATION;
	}

	/** A new, empty object of shape s. */
	static AmObj create(AM_SHAPE s) {
		switch (s) {
		case POINT: return new AmPoint();
		case TEXT: return new AmText();
		case POLYLINE3D: return new AmPolyline3D();
		case SEGMENTATION: return new AmSegmentation();
		case NONE:
		case MAKESURFACE: return null;
		default: return new AmFigure(s);
		}
	}

	public boolean isDrawingPreCreateObj() { return bDrawing; }
	public Shape getCurPreCreateObj() { return curPre; }

	public void preCreateObjDrawBeg(AM_SHAPE shape, Pane pn, double x, double y) {
		preCreateObjClear();
		tempObjClear();
		if (shape == null || EnumSet.of(AM_SHAPE.NONE, AM_SHAPE.MAKESURFACE, AM_SHAPE.POINT, AM_SHAPE.TEXT).contains(shape)) return;
		preShape = shape;
		prePn = pn;
		curPre = (shape == AM_SHAPE.POLYGON || shape == AM_SHAPE.SEGMENTATION) ? new Polygon() : new Polyline();
		prePts.add(new Pt(x, y));
		bDrawing = true;
		syncPre();
	}

	/** Next point at (x, y); zoom, spacing and ratio are the view's (measures come from the viewport later). */
	public void preCreateObjDrawing(double x, double y, double zoom, double spacing, double ratio) {
		if (!bDrawing) return;
		if (!(curPre instanceof Arc)) {
			Pt p = new Pt(x, y), l = prePts.get(prePts.size() - 1);
			if (!bDrawPolygonDrag) prePts.add(p);
			else if (isFreehand(preShape)) {
				if (Math.hypot(x - l.x, y - l.y) >= 2) prePts.add(p);
			} else {
				while (prePts.size() > 1) prePts.remove(prePts.size() - 1);
				prePts.add(p);
			}
			syncPre();
		}
		floating = new Pt(x, y);
		refreshTemp();
	}

	/** Pointer moved while drawing an angle: the loose end follows. */
	public void preCreateObjDrawing2(double x, double y) {
		if (!bDrawing) return;
		floating = new Pt(x, y);
		refreshTemp();
	}

	/** Ends the shape being drawn and puts the object on pn; null when there is none (yet). */
	public IAmObj preCreateObjDrawEnd(Pane pn, double zoom, double spacing, double ratio, int imgPos) {
		if (!bDrawing || curPre instanceof Arc) return null;
		List<Pt> pts = reduce(preShape, dedupe(prePts));
		if (preShape == AM_SHAPE.ANG && bDrawPolygonDrag && pts.size() == 2) {
			// first arm done; the second follows the pointer until the next click
			prePts.clear();
			prePts.addAll(pts);
			curPre = new Arc();
			preImgPos = imgPos;
			floating = pts.get(1);
			refreshTemp();
			return null;
		}
		AmObj o = null;
		if (pts.size() >= AmFigure.minPts(preShape)) {
			o = create(preShape);
			o.dest = new ArrayList<>(pts);
			o.attach(pn, imgPos);
		}
		tempObjClear();
		preCreateObjClear();
		return o;
	}

	/** Ends an angle whose second arm follows the pointer. */
	public IAmObj preCreateObjDrawEnd2() {
		if (!(curPre instanceof Arc) || prePts.size() < 2 || floating == null) return null;
		List<Pt> pts = dedupe(List.of(prePts.get(0), prePts.get(1), floating));
		AmObj o = null;
		if (pts.size() == 3) {
			o = create(AM_SHAPE.ANG);
			o.dest = new ArrayList<>(pts);
			o.attach(prePn, preImgPos);
		}
		tempObjClear();
		preCreateObjClear();
		return o;
	}

	public void preCreateObjClear() {
		prePts.clear();
		curPre = null;
		bDrawing = false;
		preShape = AM_SHAPE.NONE;
	}

	public void tempObjCreate(double x, double y) {
		floating = new Pt(x, y);
		refreshTemp();
	}

	public void tempObjDrawing(double x, double y) {
		floating = new Pt(x, y);
		refreshTemp();
	}

	public void tempObjClear() {
		if (temp != null) temp.detach();
		temp = null;
		floating = null;
	}

	private void syncPre() {
		Double[] d = AmObj.flat(prePts);
		if (curPre instanceof Polyline p) p.getPoints().setAll(d);
		else if (curPre instanceof Polygon p) p.getPoints().setAll(d);
	}

	/** The preview: the shape through the points so far and the pointer. */
	private void refreshTemp() {
		if (!bDrawing || prePn == null) return;
		List<Pt> pts = new ArrayList<>(prePts);
		if (floating != null) pts.add(floating);
		pts = reduce(preShape, dedupe(pts));
		if (temp == null) {
			temp = create(preShape);
			temp.attach(prePn, 0);
		}
		temp.setDest(pts);
	}

	/** Consecutive points closer than a pixel count once. */
	static List<Pt> dedupe(List<Pt> pts) {
		List<Pt> out = new ArrayList<>();
		for (Pt p : pts) {
			Pt l = out.isEmpty() ? null : out.get(out.size() - 1);
			if (l == null || Math.hypot(p.x - l.x, p.y - l.y) >= 1) out.add(new Pt(p.x, p.y));
		}
		return out;
	}

	/** The points a shape is made of: first and last for two-point shapes, three for an angle. */
	static List<Pt> reduce(AM_SHAPE s, List<Pt> pts) {
		int n = pts.size();
		if (n <= 2 || isFreehand(s)) return pts;
		if (s == AM_SHAPE.ANG) return n == 3 ? pts : List.of(pts.get(0), pts.get(1), pts.get(n - 1));
		return List.of(pts.get(0), pts.get(n - 1));
	}

	// ---------------------------------------------------------------- save / load
	/** An object from its JSON (AmObj.toJson); null for an unknown type. */
	static IAmObj fromJson(JsonObject o) {
		try {
			AmObj amo = create(AM_SHAPE.valueOf(o.get("type").getAsString()));
			if (amo != null) amo.readJson(o);
			return amo;
		} catch (RuntimeException e) {
			LoggerFactory.getLogger(AmGlobal.class).trace("skipped annotation {} : {}", o, e.toString());
			return null;
		}
	}

	static HttpPostMessenger messenger(String path) {
		Config cfg = Config.getInstance();
		return new HttpPostMessenger(cfg.convertUrl(cfg.getString("common/server/Login_Report/connect")), path);
	}

	static boolean ok(JsonElement e) {
		return e != null && e.isJsonObject() && e.getAsJsonObject().has("result") && e.getAsJsonObject().get("result").getAsBoolean();
	}

	/**
	 * Stores the annotations per study on the login/report server:
	 * POST /v1/annotation/save {sessionId, worklist, StudyInstanceUID, data:[AnnMea JSON]}.
	 */
	public static boolean saveAms(String sessionId, List<AnnMea> ams) {
		Map<String, JsonObject> reqs = new LinkedHashMap<>();
		for (AnnMea am : ams) {
			JsonObject r = reqs.computeIfAbsent(am.getStdinstuid(), k -> {
				JsonObject o = new JsonObject();
				o.addProperty("sessionId", sessionId);
				o.addProperty("worklist", am.getWkl());
				o.addProperty("StudyInstanceUID", k);
				o.add("data", new JsonArray());
				return o;
			});
			r.getAsJsonArray("data").add(am.toJson());
		}
		boolean b = true;
		for (JsonObject r : reqs.values()) b &= ok(messenger("/v1/annotation/save").requestPost(r));
		return b;
	}

	/** The study's annotations from the server (empty when none or unreachable). */
	public static List<AnnMea> loadAms(String sessionId, String wkl, String stdinstuid) {
		List<AnnMea> ams = new ArrayList<>();
		JsonObject r = new JsonObject();
		r.addProperty("sessionId", sessionId);
		r.addProperty("worklist", wkl);
		r.addProperty("StudyInstanceUID", stdinstuid);
		JsonElement e = messenger("/v1/annotation/load").requestPost(r);
		if (!ok(e) || !e.getAsJsonObject().has("data") || !e.getAsJsonObject().get("data").isJsonArray()) return ams;
		for (JsonElement a : e.getAsJsonObject().getAsJsonArray("data")) {
			try {
				ams.add(AnnMea.fromJson(a.getAsJsonObject(), wkl, stdinstuid));
			} catch (RuntimeException ex) {
				getInstance().log.trace("skipped annotation set: {}", ex.toString());
			}
		}
		return ams;
	}

	/**
	 * Reads an IVIEW sidecar (".ann", or ".ANN" as copied from the share). Plain text, one shape
	 * per line, '#' starts a comment, image pixel coordinates:
	 * <PRE>
	 *   SHAPE COLOUR ARG X,Y [X,Y ...] [| TEXT]
	 *   LINE #ffff00 2 10,10 110,10          ARG = line width (figures)
	 *   POINT #ff0000 STAR 40,50             ARG = point style
	 *   TEXT #ffffff 30 20,30 | left lobe    ARG = text size
	 * </PRE>
	 * SHAPE is an AM_SHAPE name. Unknown or broken lines are skipped.
	 */
	public static List<IAmObj> loadIViewAms(String annPath, String fontFamily) {
		List<IAmObj> objs = new ArrayList<>();
		File f = new File(annPath);
		if (!f.isFile()) f = new File(annPath.replaceAll("\\.ann$", ".ANN"));
		if (!f.isFile()) return objs;
		try {
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				int bar = line.indexOf('|');
				String text = bar < 0 ? "" : line.substring(bar + 1).trim();
				String[] t = (bar < 0 ? line : line.substring(0, bar)).trim().split("\\s+");
				if (t.length < 4 || t[0].startsWith("#")) continue;
				try {
					AmObj o = create(AM_SHAPE.valueOf(t[0].toUpperCase()));
					if (o == null) continue;
					o.color = Color.web(t[1]);
					if (o instanceof AmPoint) o.readJson(pointStyle(t[2]));
					else if (o instanceof AmText tx) {
						tx.setTextSize(Double.parseDouble(t[2]));
						tx.setFontFamily(fontFamily);
						tx.setText(text);
					} else o.lineWidth = Double.parseDouble(t[2]);
					List<Pt> pts = new ArrayList<>();
					for (int i = 3; i < t.length; i++) {
						String[] xy = t[i].split(",");
						pts.add(new Pt(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
					}
					if (o instanceof AmPolyline3D p3) p3.addSorcData(0, pts);
					o.setSorc(pts);
					objs.add(o);
				} catch (RuntimeException e) {
					getInstance().log.trace("{}: skipped line '{}'", f, line);
				}
			}
		} catch (Exception e) {
			getInstance().log.trace("{} unreadable: {}", f, e.toString());
		}
		return objs;
	}

	private static JsonObject pointStyle(String s) {
		JsonObject o = new JsonObject();
		o.addProperty("point", AM_POINT_STYLE.valueOf(s.toUpperCase()).name());
		return o;
	}
}
