/*
 * Draws one study of a patient history list as a fixed-size canvas thumbnail inside an anchor
 * pane. The pane carries a tooltip with the study date, modality and body part. Mouse press and
 * click on the pane are passed to the owning HistoryViewModel. The view model then calls click,
 * select, unselect or cleanselect, and each of these changes the cell's flags and repaints through
 * drawCell. release frees the study's images and detaches the canvas from the pane.
 */
package elbelor.mview.vm;

import java.util.EnumSet;
import java.util.Objects;
import java.util.StringJoiner;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.paint.CycleMethod;
import javafx.scene.paint.LinearGradient;
import javafx.scene.paint.Stop;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.etc.Pair;
import elbelor.fx.MyFxGui;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryCell {
	/**
	 * Two independent marks, one for each viewer. A cell can hold both at once, and drawCell then
	 * paints a gradient border.
	 */
	public enum HC_SELECT {
		select,
		selectCompare
	};
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private HistoryViewModel		hvw = null;
	private Pair<String, String>	wklPid = null;
	private StudyModel				smo = null;
	private String					sinfo1;
	private Tooltip					tooltip = new Tooltip();

	private AnchorPane				pn	= null;
	private Canvas					cv	= null;
	private double					thumb_w = 0, thumb_h = 0;

	/**
	 * Marks now on the cell: select and unselect add or remove one mark, and cleanselect replaces
	 * the whole set with an empty one.
	 */
	private EnumSet<HC_SELECT>		selected = EnumSet.noneOf(HC_SELECT.class);

	public HistoryViewModel getHistoryView() {
		return hvw;
	}
	public void setHistoryView(HistoryViewModel hvm) {
		hvw = hvm;
	}
	public Pair<String, String> getWklPid() {
		return wklPid;
	}
	public StudyModel getSmo() {
		return smo;
	}
	public String getStdinstuid() {
		return smo != null ? smo.getStdinstuid() : null;
	}
	public AnchorPane getApn() {
		return pn;
	}
	public Canvas getCv() {
		return cv;
	}

	public HistoryCell(HistoryViewModel hvw, Pair<String, String> wklPid, StudyModel smo, double w, double h) {
		this.hvw = hvw;
		this.wklPid = wklPid;
		this.smo = smo;
		thumb_w = w;
		thumb_h = h;

		pn = new AnchorPane();
		cv = new Canvas();

		pn.setPrefWidth(w);
		pn.setPrefHeight(h);
		cv.setWidth(w);
		cv.setHeight(h);

		pn.getChildren().add(cv);
		Tooltip.install(pn, tooltip);
		MyFxGui.setAnchor(pn, cv, 0d);

		// Keeps only the first ten characters of the study date string, so a longer value with a
		// time part is cut to the date. Shorter values are used as they are.
		String	strDate = smo.getStddt();
		if (strDate.length() > 10) {
			strDate = strDate.substring(0, 10);
		}
		sinfo1 = String.format("%s %s\n%s",
				strDate,
				smo.getModality(),
				smo.getBodypart());
		tooltip.setText(sinfo1);

		// Press and click go to different view-model methods: press only highlights the cell as
		// current, while click runs the selection that opens the study.
		pn.setOnMousePressed(e->{
			if (hvw != null)
				hvw.onClick(this);
		});
		pn.setOnMouseClicked(e->{
			if (hvw != null)
				hvw.onSelect(this);
		});
		pn.setOnMouseReleased(e->{

		});

	}
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof HistoryCell cell)) {
			return false;
		}

		// Two cells are equal when both the study model and the worklist/patient pair are equal. A
		// null on one side only makes them unequal, and hashCode uses the same two fields.
		if (smo == null && cell.smo != null) return false;
		if (smo != null && cell.smo == null) return false;

		if (wklPid == null && cell.wklPid != null) return false;
		if (wklPid != null && cell.wklPid == null) return false;

		if (smo.equals(cell.smo) && wklPid.equals(cell.wklPid)) {
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return Objects.hash(wklPid, smo);
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add(smo.getPid());
		sj.add(smo.getPnm());
		sj.add(this.sinfo1);
		return sj.toString();
	}

	public void drawCell() {
		if (cv == null) {
			return;
		}

		GraphicsContext gc = cv.getGraphicsContext2D();

		// Clears the whole thumbnail first, so every call repaints the text and border from
		// scratch.
		gc.clearRect(0, 0, thumb_w, thumb_h);

		Font font = Font.font("Tahoma", FontWeight.BOLD, 13);
		gc.setFont(font);

		// The text is drawn twice at the same spot, first black with a blur and then sharp white,
		// which gives the white text a dark halo.
		if (smo != null) {
			gc.setFill(Color.BLACK);
			gc.setEffect(new GaussianBlur(1));
			gc.fillText(this.sinfo1, 5, 15);
			gc.setFill(Color.WHITE);
			gc.setEffect(null);
			gc.fillText(this.sinfo1, 5, 15);

			// The border style is chosen in order: a thin grey line by default, a 4-pixel white
			// line when clicked, and an 8-pixel line for any selection mark, which replaces the
			// clicked style.
			gc.setStroke(Color.rgb(150, 150, 150));
			gc.setLineWidth(2);

			if (bClicked) {
				gc.setStroke(Color.rgb(255, 255, 255));
				gc.setLineWidth(4);
			}

			if (selected.contains(HC_SELECT.select) && selected.contains(HC_SELECT.selectCompare)) {
				Stop[] stops = new Stop[] { new Stop(0, Color.rgb(0, 200, 255)), new Stop(1, Color.rgb(255, 200, 0))};
				// Proportional coordinates from x 0 to 1 spread the gradient across the cell's
				// width, cyan on the left and amber on the right.
				LinearGradient lg = new LinearGradient(0, 0, 1, 0, true, CycleMethod.NO_CYCLE, stops);
				gc.setStroke(lg);
				gc.setLineWidth(8);
			}
			else if (selected.contains(HC_SELECT.select)) {
				gc.setStroke(Color.rgb(0, 200, 255));
				gc.setLineWidth(8);
			}
			else if (selected.contains(HC_SELECT.selectCompare)) {
				gc.setStroke(Color.rgb(255, 200, 0));
				gc.setLineWidth(8);
			}



		}
		// The stroke is centred on the canvas edge, so about half of the line width falls outside
		// and is clipped; for example, 4 of the 8 pixels show.
		gc.strokeRect(0, 0, thumb_w, thumb_h);
	}

	private boolean bClicked = false;

	/**
	 * Sets the highlight that drawCell turns into the white border; the view model clears it on
	 * every other cell before setting it on one.
	 */
	public void click(boolean b) {
		bClicked = b;
		drawCell();
	}

	protected void select(HC_SELECT select) {
		selected.add(select);
		drawCell();
	}

	protected void unselect(HC_SELECT select) {
		selected.remove(select);
		drawCell();
	}

	protected void cleanselect() {
		selected = EnumSet.noneOf(HC_SELECT.class);
		drawCell();
	}

	public void release() {
		// After this the canvas is no longer a child of the pane, so later drawCell calls paint a
		// canvas that is not shown.
		this.smo.clearImages();
		pn.getChildren().clear();
	}

}
