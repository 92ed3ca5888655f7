package elbelor.rpt;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.text.Font;

import elbelor.cmn.DicomImage;

/**
 * One node of a report tree. CONTAINER stacks its children, TABLE_COL4 lays them out four to a
 * row (label, value, label, value), COLUMN_2 two to a row; LABEL and CONTEXT hold text (a CONTEXT
 * also images), BLANK is an empty line. A null font means the maker's default.
 */
public class RMItem {
	public enum Type { CONTAINER, BLANK, LABEL, CONTEXT, TABLE_COL4, COLUMN_2 }

	public final StringProperty text = new SimpleStringProperty("");
	public final ObjectProperty<Font> font = new SimpleObjectProperty<>();
	public final ObjectProperty<Pos> align = new SimpleObjectProperty<>(Pos.CENTER_LEFT);
	/** left indent in steps of BaseReportMaker.INDENT_STEP */
	public final IntegerProperty indent = new SimpleIntegerProperty(0);

	private final Type type;
	private final String id;
	private final List<RMItem> children = new ArrayList<>();
	private final List<DicomImage> images = new ArrayList<>();

	public RMItem(Type type, String id) {
		this.type = type;
		this.id = id;
	}

	public Type getType() { return type; }
	public String getId() { return id; }
	public List<RMItem> getChildren() { return children; }
	public List<DicomImage> getImages() { return images; }

	public void addChild(RMItem item) {
		if (item != null) children.add(item);
	}

	/** Adds item unless it is null, or holds no text or image and empty items are not shown. */
	public boolean addValidChild(RMItem item, boolean bShowEmpty) {
		if (item == null || (!bShowEmpty && !item.hasContext())) return false;
		children.add(item);
		return true;
	}

	/** Keeps a copy of the valid images. */
	public void setImages(List<DicomImage> imgs) {
		images.clear();
		if (imgs == null) return;
		for (DicomImage img : imgs) {
			if (img != null && img.isValid()) images.add(img);
		}
	}

	/** true when a CONTEXT in this subtree has text or images; labels and blanks do not count */
	public boolean hasContext() {
		if (type == Type.CONTEXT)
			return (text.get() != null && !text.get().isBlank()) || !images.isEmpty();
		for (RMItem c : children) {
			if (c.hasContext()) return true;
		}
		return false;
	}
}
