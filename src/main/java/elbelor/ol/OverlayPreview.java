package elbelor.ol;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Insets;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Editor of the overlay texts: a modality key (type a new one to add it) and, laid out like
 * the image corners, the template of each position. Edits go straight into the OverlayText and
 * set changed.
 */
public class OverlayPreview extends BorderPane {
	public BooleanProperty changed = new SimpleBooleanProperty(false);

	private OverlayText ot = null;
	private ComboBox<String> keyCmb = new ComboBox<>();
	private GridPane grid = new GridPane();
	private TextArea[] tas = new TextArea[OverlayText.POSITIONS.size()];
	private boolean bLoading = false;

	public OverlayPreview() {
		keyCmb.setEditable(true);
		HBox top = new HBox(6, new Label("Modality"), keyCmb);
		top.setPadding(new Insets(4));
		setTop(top);

		grid.setHgap(4);
		grid.setVgap(4);
		grid.setPadding(new Insets(4));
		grid.setStyle("-fx-background-color: black;");
		for (int i = 0; i < 3; i++) {
			ColumnConstraints cc = new ColumnConstraints();
			cc.setPercentWidth(100 / 3.0);
			grid.getColumnConstraints().add(cc);
			RowConstraints rc = new RowConstraints();
			rc.setVgrow(Priority.ALWAYS);
			grid.getRowConstraints().add(rc);
		}
		int n = 0;
		for (String pos : OverlayText.POSITIONS) {
			TextArea ta = new TextArea();
			ta.setPromptText(pos);
			ta.setPrefRowCount(4);
			ta.setStyle("-fx-control-inner-background: #101010; -fx-text-fill: white;");
			ta.textProperty().addListener((o, ov, nv) -> {
				if (bLoading || ot == null || keyCmb.getValue() == null) return;
				ot.setTemplate(keyCmb.getValue(), pos, nv);
				changed.set(true);
			});
			tas[n++] = ta;
			// 3x3 grid by the position name, the centre left empty
			int col = pos.endsWith("LEFT") ? 0 : pos.endsWith("RIGHT") ? 2 : 1;
			int row = pos.startsWith("TOP") ? 0 : pos.startsWith("BOTTOM") ? 2 : 1;
			grid.add(ta, col, row);
		}
		setCenter(grid);

		keyCmb.valueProperty().addListener((o, ov, nv) -> showKey(nv));
	}

	public void setOverlayText(OverlayText ot) {
		this.ot = ot;
		keyCmb.getItems().setAll(ot.getKeys());
		keyCmb.setValue(OverlayText.DEFAULT);
		showKey(OverlayText.DEFAULT);
	}

	// shows the templates of key; an unknown key is added as a copy of the default
	private void showKey(String key) {
		if (ot == null || key == null || key.isBlank()) return;
		if (!ot.contains(key)) {
			for (String pos : OverlayText.POSITIONS) ot.setTemplate(key, pos, ot.getTemplate(OverlayText.DEFAULT, pos));
			keyCmb.getItems().add(key);
			changed.set(true);
		}
		bLoading = true;
		for (int i = 0; i < tas.length; i++) tas[i].setText(ot.getTemplate(key, OverlayText.POSITIONS.get(i)));
		bLoading = false;
	}
}
