package elbelor.fx;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import elbelor.geom.Rc;
import elbelor.util.EtcUtil;

/**
 * Static JavaFX helpers: toolbar controls, anchoring, shadowed text, table copy, date pickers.
 */
public class MyFxGui {
	private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy/MM/dd");

	/**
	 * A text and the point it is drawn at.
	 */
	public static class PosText {
		public final String text;
		public final double x;
		public final double y;

		public PosText(String text, double x, double y) {
			this.text = text;
			this.x = x;
			this.y = y;
		}
	}

	private static ImageView icon(URL url) {
		return url == null ? null : new ImageView(new Image(url.toExternalForm()));
	}

	/**
	 * Icon above the text; icon only when the text is empty.
	 */
	private static void setLabeled(Labeled c, URL url, String text, double w, double h) {
		c.setText(text);
		c.setGraphic(icon(url));
		c.setContentDisplay(text == null || text.isEmpty() ? ContentDisplay.GRAPHIC_ONLY : ContentDisplay.TOP);
		c.setPrefSize(w, h);
	}

	public static Button makeButton(URL url, String text, double w, double h) {
		Button b = new Button();
		setLabeled(b, url, text, w, h);
		return b;
	}

	public static ToggleButton makeToggleButton(URL url, String text, double w, double h) {
		ToggleButton b = new ToggleButton();
		setLabeled(b, url, text, w, h);
		return b;
	}

	public static MyFxToggleSplitMenuButton makeToggleSplitMenuButton(URL url, String text, double w, double h) {
		MyFxToggleSplitMenuButton b = new MyFxToggleSplitMenuButton();
		setLabeled(b, url, text, w, h);
		return b;
	}

	public static Label makeLabel(URL url, String text) {
		Label l = new Label(text, icon(url));
		l.setContentDisplay(ContentDisplay.TOP);
		return l;
	}

	/**
	 * Icon of iw x ih left of the text.
	 */
	public static void setButton(Button b, URL url, String text, double w, double h, int iw, int ih) {
		ImageView iv = icon(url);
		if (iv != null) {
			iv.setFitWidth(iw);
			iv.setFitHeight(ih);
			iv.setPreserveRatio(true);
		}
		b.setText(text);
		b.setGraphic(iv);
		b.setContentDisplay(ContentDisplay.LEFT);
		b.setPrefSize(w, h);
	}

	public static void setToggleButton(ToggleButton b, URL url, String text, double w, double h) {
		setLabeled(b, url, text, w, h);
	}

	/**
	 * Anchors child (already in parent) by left, top, right, bottom; a value below 0 leaves that
	 * side free.
	 */
	public static void setAnchor(AnchorPane parent, Node child, double l, double t, double r, double b) {
		AnchorPane.setLeftAnchor(child, l < 0 ? null : l);
		AnchorPane.setTopAnchor(child, t < 0 ? null : t);
		AnchorPane.setRightAnchor(child, r < 0 ? null : r);
		AnchorPane.setBottomAnchor(child, b < 0 ? null : b);
		parent.requestLayout();
	}

	public static void setAnchor(AnchorPane parent, Node child, double all) {
		setAnchor(parent, child, all, all, all, all);
	}

	/**
	 * Keeps keyboard focus off ctl (clicks included) and hands it to focusTarget, so the scene's
	 * hotkeys keep working.
	 */
	public static void avoidCtlFocus(Node ctl, Node focusTarget) {
		ctl.setFocusTraversable(false);
		ctl.focusedProperty().addListener((ov, o, n) -> {
			if (n && focusTarget != null)
				focusTarget.requestFocus();
		});
	}

	/**
	 * Puts the selected rows (or cells) on the clipboard: cells joined by tab, rows by newline, in
	 * visible column order. A row selected as a whole gives all its visible columns.
	 */
	public static void copySelectionToClipboard(TableView<?> tbv) {
		List<? extends TableColumn<?, ?>> cols = tbv.getVisibleLeafColumns();
		Map<Integer, StringJoiner> rows = new TreeMap<>();
		List<TablePosition<?, ?>> sel = new ArrayList<>();
		for (TablePosition<?, ?> p : tbv.getSelectionModel().getSelectedCells())
			sel.add(p);
		sel.sort(Comparator.comparingInt((TablePosition<?, ?> p) -> cols.indexOf(p.getTableColumn())));
		for (TablePosition<?, ?> pos : sel) {
			int r = pos.getRow();
			StringJoiner sj = rows.computeIfAbsent(r, k -> new StringJoiner("\t"));
			// a row selection copies the whole row, also when a cell of it was clicked
			if (pos.getTableColumn() == null || !tbv.getSelectionModel().isCellSelectionEnabled()) {
				if (sj.length() == 0)
					for (TableColumn<?, ?> c : cols)
						sj.add(cellText(c, r));
			} else {
				sj.add(cellText(pos.getTableColumn(), r));
			}
		}
		if (rows.isEmpty())
			return;
		StringJoiner all = new StringJoiner("\n");
		rows.values().forEach(sj -> all.add(sj.toString()));
		ClipboardContent cc = new ClipboardContent();
		cc.putString(all.toString());
		Clipboard.getSystemClipboard().setContent(cc);
	}

	private static String cellText(TableColumn<?, ?> c, int row) {
		Object o = c.getCellData(row);
		return o == null ? "" : o.toString();
	}

	/**
	 * Shows dates as yyyy/MM/dd, also accepts yyyyMMdd or yyyy-MM-dd, and commits typed text when
	 * the picker loses focus (JavaFX would drop it).
	 */
	public static void setupDatePicker(DatePicker dp) {
		dp.setPromptText("yyyy/MM/dd");
		dp.setConverter(new StringConverter<LocalDate>() {
			@Override
			public String toString(LocalDate d) {
				return d == null ? "" : d.format(DATE_FMT);
			}

			@Override
			public LocalDate fromString(String s) {
				return EtcUtil.str2localdate(s);
			}
		});
		dp.focusedProperty().addListener((ov, o, n) -> {
			if (!n && dp.isEditable()) {
				LocalDate d = dp.getConverter().fromString(dp.getEditor().getText());
				if (d != null || dp.getEditor().getText().isBlank())
					dp.setValue(d);
				else
					dp.getEditor().setText(dp.getConverter().toString(dp.getValue()));
			}
		});
	}

	/**
	 * Puts scn on the stage and keeps the window's size.
	 */
	public static void sceneChange(Stage stg, Scene scn) {
		double w = stg.getWidth();
		double h = stg.getHeight();
		stg.setScene(scn);
		if (!stg.isMaximized() && !stg.isFullScreen() && w > 0 && h > 0) {
			stg.setWidth(w);
			stg.setHeight(h);
		}
	}

	/**
	 * Draws t in fg over a copy in shadow, one pixel down and right.
	 */
	public static void shadowText(GraphicsContext gc, Color fg, Color shadow, PosText t) {
		gc.setFill(shadow);
		gc.fillText(t.text, t.x + 1, t.y + 1);
		gc.setFill(fg);
		gc.fillText(t.text, t.x, t.y);
	}

	/**
	 * Adds s (lines split by '\n') as one Text node placed in rc at pos, e.g. BOTTOM_RIGHT puts it
	 * right-aligned against rc's bottom-right corner. back is drawn as an outline shadow.
	 */
	public static void shadowMultilineText(List<Node> out, Font font, Color fg, Color back, String s, Rc rc, Pos pos) {
		if (s == null || s.isEmpty())
			return;
		Text t = new Text(s);
		if (font != null)
			t.setFont(font);
		t.setFill(fg);
		t.setTextOrigin(VPos.TOP);
		DropShadow ds = new DropShadow(2, 1, 1, back);
		ds.setSpread(0.8);
		t.setEffect(ds);
		HPos hp = pos.getHpos();
		t.setTextAlignment(hp == HPos.LEFT ? TextAlignment.LEFT : hp == HPos.RIGHT ? TextAlignment.RIGHT : TextAlignment.CENTER);
		double tw = t.getLayoutBounds().getWidth();
		double th = t.getLayoutBounds().getHeight();
		double x = hp == HPos.LEFT ? rc.x : hp == HPos.RIGHT ? rc.x + rc.w - tw : rc.x + (rc.w - tw) / 2;
		VPos vp = pos.getVpos();
		double y = vp == VPos.TOP ? rc.y : vp == VPos.CENTER ? rc.y + (rc.h - th) / 2 : rc.y + rc.h - th;
		t.setX(x);
		t.setY(y);
		out.add(t);
	}
}
