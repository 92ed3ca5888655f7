/*
 * Turns per-key text templates into the strings drawn at each position of a viewport.
 * getOverlayString picks the key's map, or the Default map, and passes each known position's
 * template through fill. fill splits the template into lines and asks value for each tag. value
 * answers viewport tags itself, else reads the current image's data set, else falls back to the
 * study through studyValue. The layouts map is the state shared by the editing methods, the JSON
 * round trip and the rendering.
 */
package elbelor.ol;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Corner texts shown over the images, per modality key ("Default", "MG", "CTMPR", ...).
 * Each key maps javafx.geometry.Pos names (TOP_LEFT, ...) to a template whose {Keyword} tags
 * are DICOM keywords of the image shown, or Zoom, Image, Brightness, Contrast, Plane.
 * A line whose tags all come out empty is left out. Kept as JSON in the settings.
 */
public class OverlayText {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static final String DEFAULT = "Default";
	public static final List<String> POSITIONS = List.of("TOP_LEFT", "TOP_CENTER", "TOP_RIGHT",
			"CENTER_LEFT", "CENTER_RIGHT", "BOTTOM_LEFT", "BOTTOM_CENTER", "BOTTOM_RIGHT");
	private static final Pattern TAG = Pattern.compile("\\{([A-Za-z0-9]+)\\}");
	/**
	 * The full generic type lets Gson rebuild the nested maps as LinkedHashMaps, so the order of
	 * keys and positions survives a save and reload.
	 */
	private static final Type TYPE = new TypeToken<LinkedHashMap<String, LinkedHashMap<String, String>>>() {}.getType();

	private Map<String, LinkedHashMap<String, String>> layouts = new LinkedHashMap<>();
	private boolean bVisible = true;

	public OverlayText() {
		setDefaults();
	}

	/**
	 * MG and MPR start as copies of the Default map, so overriding their BOTTOM_LEFT leaves
	 * Default unchanged; positions with no entry, such as TOP_CENTER, show nothing.
	 */
	private void setDefaults() {
		layouts.clear();
		LinkedHashMap<String, String> d = new LinkedHashMap<>();
		d.put("TOP_LEFT", "{PatientName}\n{PatientID}\n{PatientSex} {PatientAge}");
		d.put("TOP_RIGHT", "{InstitutionName}\n{StudyDate} {StudyTime}\n{Modality} {BodyPartExamined}\n{StudyDescription}");
		d.put("BOTTOM_LEFT", "Se: {SeriesNumber}  Im: {InstanceNumber}\n{SeriesDescription}\n{Image}");
		d.put("BOTTOM_RIGHT", "Zoom: {Zoom}\nB: {Brightness}  C: {Contrast}");
		layouts.put(DEFAULT, d);
		LinkedHashMap<String, String> mg = new LinkedHashMap<>(d);
		mg.put("BOTTOM_LEFT", "{ImageLaterality} {ViewPosition}\nSe: {SeriesNumber}  Im: {InstanceNumber}\n{Image}");
		layouts.put("MG", mg);
		LinkedHashMap<String, String> mpr = new LinkedHashMap<>(d);
		mpr.put("BOTTOM_LEFT", "{Plane}\n{SeriesDescription}");
		layouts.put("MPR", mpr);
	}

	public void fromJsonString(String s) {
		if (s == null || s.isBlank()) {
			setDefaults();
			return;
		}
		try {
			Map<String, LinkedHashMap<String, String>> m = new Gson().fromJson(s, TYPE);
			// A JSON null or an empty object also falls back to the defaults; any other map
			// replaces layouts whole, so a saved map without a Default key leaves unknown keys
			// with no text.
			if (m == null || m.isEmpty()) setDefaults();
			else layouts = m;
		} catch (JsonParseException e) {
			log.warn("overlay text: {}", e.getMessage());
			setDefaults();
		}
	}

	public String toJsonString() {
		return new Gson().toJson(layouts, TYPE);
	}

	public boolean contains(String key) { return key != null && layouts.containsKey(key); }

	public List<String> getKeys() { return List.copyOf(layouts.keySet()); }

	public boolean isbVisible() { return bVisible; }
	public void setbVisible(boolean b) { bVisible = b; }

	public String getTemplate(String key, String pos) {
		Map<String, String> m = layouts.get(key);
		return (m == null || m.get(pos) == null) ? "" : m.get(pos);
	}

	/** Sets the template of key at pos; a new key starts as a copy of the default. */
	public void setTemplate(String key, String pos, String template) {
		// For an unknown key the Default map is copied before the change is applied:
		// setTemplate("CT", "TOP_LEFT", t) with no CT key yields every Default position plus
		// TOP_LEFT = t; with no Default the new map starts empty.
		LinkedHashMap<String, String> m = layouts.computeIfAbsent(key, k -> new LinkedHashMap<>(layouts.getOrDefault(DEFAULT, new LinkedHashMap<>())));
		// Removing the position instead of storing a blank makes it render nothing and read back
		// as "".
		if (template == null || template.isBlank()) m.remove(pos);
		else m.put(pos, template);
	}

	/** Texts by Pos name for the image shown in vp; the default key when key is unknown. */
	public Map<String, String> getOverlayString(String key, Viewport vp, ViewportMpr.MPRPLANE pln) {
		Map<String, String> out = new LinkedHashMap<>();
		if (!bVisible || vp == null) return out;
		Map<String, String> m = layouts.containsKey(key) ? layouts.get(key) : layouts.get(DEFAULT);
		if (m == null) return out;
		for (Map.Entry<String, String> e : m.entrySet()) {
			// Positions stored under other names, for example from edited JSON, are ignored.
			if (!POSITIONS.contains(e.getKey())) continue;
			String s = fill(e.getValue(), vp, pln);
			if (!s.isBlank()) out.put(e.getKey(), s);
		}
		return out;
	}

	/** Template with its tags replaced; lines whose tags are all empty dropped. */
	static String fill(String template, Viewport vp, ViewportMpr.MPRPLANE pln) {
		StringBuilder sb = new StringBuilder();
		// The -1 limit keeps trailing empty lines; lines without tags are copied as literal text.
		for (String line : template.split("\n", -1)) {
			Matcher mt = TAG.matcher(line);
			StringBuilder ln = new StringBuilder();
			boolean tags = false, filled = false;
			while (mt.find()) {
				tags = true;
				String v = value(mt.group(1), vp, pln);
				filled |= !v.isEmpty();
				// quoteReplacement keeps '$' and '\' in values from being read as group
				// references.
				mt.appendReplacement(ln, Matcher.quoteReplacement(v));
			}
			mt.appendTail(ln);
			// With ImageLaterality and ViewPosition both empty, the MG line "{ImageLaterality}
			// {ViewPosition}" is dropped, while "Se: {SeriesNumber}  Im: {InstanceNumber}" with
			// only a series number of 3 stays as "Se: 3  Im:".
			if (tags && !filled) continue;
			if (sb.length() > 0) sb.append('\n');
			sb.append(ln.toString().trim());
		}
		return sb.toString();
	}

	static String value(String tag, Viewport vp, ViewportMpr.MPRPLANE pln) {
		switch (tag) {
		case "Zoom": return String.format("%.2f", vp.getZoomRate());
		// Shown 1-based: index 0 of 5 images gives "1/5"; a single image gives "", which drops a
		// line holding only this tag.
		case "Image": return vp.getImgCnt() > 1 ? (vp.getImn() + 1) + "/" + vp.getImgCnt() : "";
		case "Brightness": return String.format("%.2f", vp.getBrightness());
		case "Contrast": return String.format("%.2f", vp.getContrast());
		case "Plane": return (pln == null || pln == ViewportMpr.MPRPLANE.Undefined) ? "" : pln.name();
		default: break;
		}
		DicomImage img = vp.getImgCur();
		DcmDataSet ds = img == null ? null : img.getDs();
		// Tags are looked up by keyword in the current image's data set; the study fields are used
		// only when there is no image or data set.
		String v = ds != null ? ds.findValue(tag, "") : studyValue(tag, vp.getSmo());
		if (v == null) return "";
		// Eight-digit values of tags ending in Date become yyyy-MM-dd, and the '^' separators of
		// DICOM person names become spaces.
		if (tag.endsWith("Date") && v.matches("\\d{8}"))
			v = v.substring(0, 4) + "-" + v.substring(4, 6) + "-" + v.substring(6);
		return v.replace('^', ' ').trim();
	}

	// study values when there is no data set (e.g. an MPR plane)
	private static String studyValue(String tag, StudyModel smo) {
		// A null returned by any of these getters is turned into "" by value.
		if (smo == null) return "";
		switch (tag) {
		case "PatientName": return smo.getPnm();
		case "PatientID": return smo.getPid();
		case "PatientSex": return smo.getSex();
		case "PatientAge": return smo.getAge();
		case "StudyDate": return smo.getStddt();
		case "Modality": return smo.getModality();
		case "BodyPartExamined": return smo.getBodypart();
		default: return "";
		}
	}
}
