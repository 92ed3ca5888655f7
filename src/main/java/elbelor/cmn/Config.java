package elbelor.cmn;

import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import elbelor.etc.Pair;
import javafx.scene.control.TreeItem;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;

/**
 * Settings: a tree of values under '/' keys (e.g. "mView/file/cache/dir"). The shipped defaults
 * are the resource config_default.json; the user's values are kept in config.json in the working
 * directory. It also gives the version and build date of the build, and the install date and the
 * date until which the installation is valid.
 */
public class Config {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static final String FILE_NAME = "config.json";
	/** An installation is valid this many days from its recorded install date. */
	public static final int INSTALL_VALID_DAYS = 365;

	static final String KEY_INSTALL_DATE = "common/install/date";
	static final String KEY_STUDY_DATE = "mView/search/studydate";
	static final String KEY_CAPTURE_PID = "mView/ocr/capture/pid/";

	/** Study-date presets of the worklist combos and how far each reaches back from today. */
	static final String[] STUDY_DATE_PRESETS = { "All", "Today", "1 Week", "2 Week", "1 Month", "3 Month",
			"6 Month", "1 Year", "2 Year", "3 Year" };
	private static final Period[] STUDY_DATE_SPANS = { null, Period.ZERO, Period.ofWeeks(1), Period.ofWeeks(2),
			Period.ofMonths(1), Period.ofMonths(3), Period.ofMonths(6), Period.ofYears(1), Period.ofYears(2),
			Period.ofYears(3) };
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	private static Config instance = null;

	public static synchronized Config getInstance() {
		if (instance == null)
			instance = new Config(Paths.get(System.getProperty("user.dir"), FILE_NAME));
		return instance;
	}

	/** One setting, or a branch of the tree (then only key is set). */
	public static class ConfigItem {
		private final String key;
		private String value = "";
		private String type = "";
		private String defvalue = null;		// null: no shipped default
		private String description = "";
		public LocalDateTime lastUpdated = null;

		public ConfigItem(String key) { this.key = key; }

		public String getKey() { return key; }
		public String getValue() { return value; }
		public String getType() { return type; }
		public String getDefvalue() { return defvalue == null ? "" : defvalue; }
		public String getDescription() { return description; }
		public void setValue(String value) { this.value = value == null ? "" : value; }
		public void setDefvalue(String defvalue) { this.defvalue = defvalue; }
		public void setDescription(String description) { this.description = description == null ? "" : description; }
	}

	private final Path path;
	/** every key that has a value or a default */
	private final Map<String, ConfigItem> items = new TreeMap<>();
	private String version = "";
	private String buildDate = "";
	private LocalDateTime installDate;

	/** Loads the defaults, then the settings at path; the first start records the install date. */
	Config(Path path) {
		this.path = path;
		loadDefaults();
		load();
		loadBuild();
		installDate = parseDateTime(getString(KEY_INSTALL_DATE));
		if (installDate == null) {
			installDate = LocalDateTime.now().withNano(0);
			setString(KEY_INSTALL_DATE, installDate.toString(), "first start of this installation");
			Save(null);
		}
	}

	private ConfigItem item(String key) {
		return items.computeIfAbsent(key, k -> new ConfigItem(k.substring(k.lastIndexOf('/') + 1)));
	}

	private static String typeOf(JsonElement e) {
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) return "Boolean";
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber())
			return e.getAsString().contains(".") ? "Double" : "Integer";
		return "String";
	}

	private void loadDefaults() {
		try (InputStream in = Config.class.getResourceAsStream("/config_default.json")) {
			if (in == null) {
				log.warn("config_default.json not found");
				return;
			}
			JsonObject o = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			for (String k : o.keySet()) {
				ConfigItem it = item(k);
				it.defvalue = o.get(k).getAsString();
				it.value = it.defvalue;
				it.type = typeOf(o.get(k));
			}
		} catch (Exception e) {
			log.warn("config_default.json load failed", e);
		}
	}

	/** A value is a plain JSON value or an object with value, type, description, lastUpdated. */
	private void load() {
		if (!Files.exists(path))
			return;
		try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
			for (String k : o.keySet()) {
				JsonElement e = o.get(k);
				if (e.isJsonNull())
					continue;
				ConfigItem it = item(k);
				if (e.isJsonObject()) {
					JsonObject jo = e.getAsJsonObject();
					if (jo.has("value") && !jo.get("value").isJsonNull()) {
						it.value = jo.get("value").getAsString();
						it.type = typeOf(jo.get("value"));
					}
					if (jo.has("type")) it.type = jo.get("type").getAsString();
					if (jo.has("description")) it.description = jo.get("description").getAsString();
					if (jo.has("lastUpdated")) it.lastUpdated = parseDateTime(jo.get("lastUpdated").getAsString());
				} else {
					it.value = e.getAsString();
					if (it.type.isEmpty()) it.type = typeOf(e);
				}
			}
		} catch (Exception e) {
			log.warn("config load failed : {}", path, e);
		}
	}

	/**
	 * Writes the settings that differ from the shipped defaults (or carry a description) to
	 * path; null means the file the settings were loaded from.
	 */
	public synchronized boolean Save(String path) {
		Path p = path == null ? this.path : Paths.get(path);
		JsonObject o = new JsonObject();
		for (Map.Entry<String, ConfigItem> en : items.entrySet()) {
			ConfigItem it = en.getValue();
			if (it.value.equals(it.defvalue) && it.description.isEmpty())
				continue;
			JsonObject jo = new JsonObject();
			jo.addProperty("value", it.value);
			jo.addProperty("type", it.type);
			if (!it.description.isEmpty()) jo.addProperty("description", it.description);
			if (it.lastUpdated != null) jo.addProperty("lastUpdated", it.lastUpdated.toString());
			o.add(en.getKey(), jo);
		}
		try {
			if (p.getParent() != null)
				Files.createDirectories(p.getParent());
			Files.writeString(p, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(o),
					StandardCharsets.UTF_8);
			return true;
		} catch (IOException e) {
			log.warn("config save failed : {}", p, e);
			return false;
		}
	}

	/** The settings as a tree (branches per key part) for the configuration table. */
	public synchronized TreeItem<ConfigItem> getRoot() {
		TreeItem<ConfigItem> root = new TreeItem<>(new ConfigItem("config"));
		root.setExpanded(true);
		Map<String, TreeItem<ConfigItem>> nodes = new HashMap<>();
		for (Map.Entry<String, ConfigItem> en : items.entrySet()) {
			String[] segs = en.getKey().split("/");
			TreeItem<ConfigItem> parent = root;
			String p = "";
			for (int i = 0; i < segs.length - 1; i++) {
				p = p + "/" + segs[i];
				TreeItem<ConfigItem> n = nodes.get(p);
				if (n == null) {
					n = new TreeItem<>(new ConfigItem(segs[i]));
					parent.getChildren().add(n);
					nodes.put(p, n);
				}
				parent = n;
			}
			TreeItem<ConfigItem> leaf = new TreeItem<>(en.getValue());
			parent.getChildren().add(leaf);
			nodes.put(p + "/" + segs[segs.length - 1], leaf);
		}
		return root;
	}

	// ---- values ----------------------------------------------------------------------------

	private void set(String key, String value, String type) {
		ConfigItem it = item(key);
		it.value = value == null ? "" : value;
		it.type = type;
		it.lastUpdated = LocalDateTime.now();
	}

	/** null when the key has neither a value nor a default. */
	public synchronized String getString(String key) {
		ConfigItem it = items.get(key);
		return it == null ? null : it.value;
	}

	public synchronized String getString(String key, String def) {
		ConfigItem it = items.get(key);
		return it == null ? def : it.value;
	}

	/** The shipped default, null when there is none. */
	public synchronized String getStringDefault(String key) {
		ConfigItem it = items.get(key);
		return it == null ? null : it.defvalue;
	}

	public synchronized void setString(String key, String value) {
		set(key, value, "String");
	}

	public synchronized void setString(String key, String value, String description) {
		set(key, value, "String");
		item(key).setDescription(description);
	}

	public synchronized boolean getBoolean(String key, boolean def) {
		String s = getString(key);
		if (s == null) return def;
		s = s.trim();
		if (s.equalsIgnoreCase("true")) return true;
		if (s.equalsIgnoreCase("false")) return false;
		return def;
	}

	public synchronized void setBoolean(String key, boolean value) {
		set(key, Boolean.toString(value), "Boolean");
	}

	/** Also sets the default value and the description of the key. */
	public synchronized void setBoolean(String key, boolean value, boolean def, String description) {
		set(key, Boolean.toString(value), "Boolean");
		item(key).defvalue = Boolean.toString(def);
		item(key).setDescription(description);
	}

	public synchronized int getInt(String key, int def) {
		String s = getString(key);
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public synchronized void setInt(String key, int value) {
		set(key, Integer.toString(value), "Integer");
	}

	/** Kept as "family,style,size"; the default font when unset or unreadable. */
	public synchronized Font getFont(String key) {
		String s = getString(key);
		try {
			String[] a = s.split(",");
			String style = a[1].toLowerCase();
			return Font.font(a[0].trim(), style.contains("bold") ? FontWeight.BOLD : FontWeight.NORMAL,
					style.contains("italic") ? FontPosture.ITALIC : FontPosture.REGULAR, Double.parseDouble(a[2].trim()));
		} catch (Exception e) {
			return Font.getDefault();
		}
	}

	public synchronized void setFont(String key, Font font) {
		if (font != null)
			set(key, font.getFamily() + "," + font.getStyle() + "," + font.getSize(), "Font");
	}

	/** Kept as a web colour ("0xffffffff"). */
	public synchronized Color getColor(String key, Color def) {
		String s = getString(key);
		try {
			return s == null || s.isBlank() ? def : Color.web(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	public synchronized void setColor(String key, Color color) {
		if (color != null)
			set(key, color.toString(), "Color");
	}

	/** A server address as a URL: trimmed, "http://" added when it has no scheme, no trailing '/'. */
	public String convertUrl(String url) {
		if (url == null)
			return null;
		String s = url.trim();
		if (s.isEmpty())
			return s;
		if (!s.matches("^[A-Za-z][A-Za-z0-9+.-]*://.*"))
			s = "http://" + s;
		while (s.endsWith("/"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/** Area of the target window read by the patient-ID OCR (keys .../x, y, width, height). */
	public synchronized Rectangle getCapturePidRc() {
		return new Rectangle(getInt(KEY_CAPTURE_PID + "x", 0), getInt(KEY_CAPTURE_PID + "y", 0),
				getInt(KEY_CAPTURE_PID + "width", 0), getInt(KEY_CAPTURE_PID + "height", 0));
	}

	// ---- study date of the worklist searches --------------------------------------------------
	// Kept under mView/search/studydate: "" for All, a preset name, or "yyyy-MM-dd~yyyy-MM-dd"
	// for dates picked by hand (either side may be empty).

	private static int presetIndex(String s) {
		if (s == null) return -1;
		if (s.isBlank()) return 0;
		for (int i = 0; i < STUDY_DATE_PRESETS.length; i++)
			if (STUDY_DATE_PRESETS[i].equalsIgnoreCase(s.trim())) return i;
		return -1;
	}

	/**
	 * The preset shown in the study-date combo (the same String instance as the combo item),
	 * or null when the dates were picked by hand.
	 */
	public synchronized String getStudyDateComboString() {
		int n = presetIndex(getString(KEY_STUDY_DATE, ""));
		return n < 0 ? null : STUDY_DATE_PRESETS[n];
	}

	/** From and to date of the search; null means open. A preset reaches back from today. */
	public synchronized Pair<LocalDate, LocalDate> getStudyDate() {
		String s = getString(KEY_STUDY_DATE, "");
		int n = presetIndex(s);
		if (n >= 0) {
			if (STUDY_DATE_SPANS[n] == null)
				return new Pair<>(null, null);
			LocalDate today = LocalDate.now();
			return new Pair<>(today.minus(STUDY_DATE_SPANS[n]), today);
		}
		String[] a = s.split("~", -1);
		return new Pair<>(parseDate(a[0]), a.length > 1 ? parseDate(a[1]) : null);
	}

	/**
	 * Stores a new study date: the preset when fromCombo, otherwise the picked dates. Returns
	 * true when the stored value changed (an unknown preset changes nothing).
	 */
	public synchronized boolean updateStudyDate(LocalDate from, LocalDate to, String preset, boolean fromCombo) {
		String val;
		if (fromCombo) {
			int n = presetIndex(preset);
			if (n < 0)
				return false;
			val = n == 0 ? "" : STUDY_DATE_PRESETS[n];
		} else if (from == null && to == null) {
			val = "";
		} else {
			val = (from == null ? "" : from.format(DATE)) + "~" + (to == null ? "" : to.format(DATE));
		}
		if (val.equals(getString(KEY_STUDY_DATE, "")))
			return false;
		setString(KEY_STUDY_DATE, val);
		return true;
	}

	// ---- build and installation --------------------------------------------------------------

	private void loadBuild() {
		Properties p = new Properties();
		try (InputStream in = Config.class.getResourceAsStream("/build.properties")) {
			if (in != null)
				p.load(in);
		} catch (IOException e) {
			log.warn("build.properties load failed", e);
		}
		version = filtered(p.getProperty("version"));
		buildDate = filtered(p.getProperty("build.date"));
	}

	/** "" for a missing or unfiltered (${...}) value. */
	private static String filtered(String s) {
		return s == null || s.contains("${") ? "" : s.trim();
	}

	/** The version without its last part ("1.0" of "1.0.0"). */
	public String getVersion() {
		int n = version.lastIndexOf('.');
		return n > 0 ? version.substring(0, n) : version;
	}

	/** The last part of the version ("0" of "1.0.0"). */
	public String getVersionPatch() {
		int n = version.lastIndexOf('.');
		return n > 0 ? version.substring(n + 1) : "";
	}

	/** null when the build did not record it. */
	public LocalDate getBuildDate() {
		return parseDate(buildDate);
	}

	public String getBuildDateString() {
		return buildDate;
	}

	public String getInstallDateString() {
		return installDate.format(DATE);
	}

	/** Install date plus INSTALL_VALID_DAYS. */
	public LocalDateTime getInstallValidDate() {
		return installDate.plusDays(INSTALL_VALID_DAYS);
	}

	public String getInstallValidDateString() {
		return getInstallValidDate().format(DATE);
	}

	private static LocalDate parseDate(String s) {
		try {
			return s == null || s.isBlank() ? null : LocalDate.parse(s.trim(), DATE);
		} catch (Exception e) {
			return null;
		}
	}

	private static LocalDateTime parseDateTime(String s) {
		try {
			return s == null || s.isBlank() ? null : LocalDateTime.parse(s.trim());
		} catch (Exception e) {
			return null;
		}
	}
}
