package elbelor.vm;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * Caption strip above a layout cell: check box, stack controls (first, play/pause, last, slider),
 * image number, sync button and series description. The image number follows the slider, so the
 * buttons stay under the pointer while the number grows during cine.
 * The cell's pane re-fires mouse events over the strip at the strip itself (the grid layer lies
 * on top of it), so the strip finds the control under the pointer and works it.
 */
public class LayoutCellCaption extends HBox {
	private static final double CAPTION_HEIGHT = 24;

	private CheckBox cellCheck = new CheckBox();
	private Label lblImageno = new Label();
	private Button firstBtn = new Button("|<");
	private ToggleButton playPauseBtn = new ToggleButton(">");
	private Button lastBtn = new Button(">|");
	private Slider stackSlider = new Slider(0, 0, 0);
	private ToggleButton syncBtn = new ToggleButton("Sync");
	private Label lblDescription = new Label();
	private boolean bEventFilter = false;

	public static double getCaptionHeight() { return CAPTION_HEIGHT; }

	public LayoutCellCaption() {
		setSpacing(4);
		setPadding(new Insets(1, 4, 1, 4));
		setAlignment(Pos.CENTER_LEFT);
		setStyle("-fx-background-color: #202020;");
		lblImageno.setStyle("-fx-text-fill: white;");
		lblDescription.setStyle("-fx-text-fill: #c0c0c0;");
		for (ButtonBase b : new ButtonBase[] { firstBtn, playPauseBtn, lastBtn, syncBtn }) {
			b.setStyle("-fx-font-size: 10px; -fx-padding: 1 4 1 4;");
			b.setFocusTraversable(false);
		}
		cellCheck.setFocusTraversable(false);
		stackSlider.setFocusTraversable(false);
		stackSlider.setMinWidth(40);
		HBox.setHgrow(stackSlider, Priority.ALWAYS);
		getChildren().addAll(cellCheck, firstBtn, playPauseBtn, lastBtn, stackSlider, lblImageno, syncBtn, lblDescription);
		setStackedCell(false);

		addEventHandler(MouseEvent.ANY, e -> {
			if (e.getTarget() != this || !isVisible()) return;	// a control hit directly works by itself
			Node n = hit(e.getX(), e.getY());
			if (n == null) return;
			if (n == stackSlider) {
				if (e.getEventType() == MouseEvent.MOUSE_PRESSED || e.getEventType() == MouseEvent.MOUSE_DRAGGED)
					slideTo(e.getX());
			} else if (e.getEventType() == MouseEvent.MOUSE_CLICKED) {
				((ButtonBase) n).fire();
			}
			e.consume();
		});
	}

	// visible control under (x, y) in caption coordinates
	private Node hit(double x, double y) {
		for (Node n : getChildren()) {
			if ((n instanceof ButtonBase || n instanceof Slider) && n.isVisible() && n.getBoundsInParent().contains(x, y))
				return n;
		}
		return null;
	}

	// sets the slider value at x as a user change
	private void slideTo(double x) {
		double minx = stackSlider.getBoundsInParent().getMinX();
		double w = stackSlider.getBoundsInParent().getWidth();
		double f = w <= 0 ? 0 : Math.max(0, Math.min(1, (x - minx) / w));
		double v = Math.round(stackSlider.getMin() + f * (stackSlider.getMax() - stackSlider.getMin()));
		stackSlider.setValueChanging(true);
		stackSlider.setValue(v);
		stackSlider.setValueChanging(false);
	}

	public CheckBox getCellCheck() { return cellCheck; }
	public ButtonBase getFirstBtn() { return firstBtn; }
	public ButtonBase getLastBtn() { return lastBtn; }
	public ToggleButton getPlayPauseBtn() { return playPauseBtn; }
	public ToggleButton getSyncBtn() { return syncBtn; }
	public Slider getStackSlider() { return stackSlider; }

	public boolean isSetEventFilter() { return bEventFilter; }
	public void setEventFilter(boolean b) { bEventFilter = b; }

	public void setSync(boolean b) { syncBtn.setSelected(b); }
	public void setSyncVisible(boolean b) { show(syncBtn, b); }
	public void setCellCheckVisible(boolean b) { show(cellCheck, b); }
	public void setCellCheck(boolean b) { cellCheck.setSelected(b); }

	/** Stack controls are shown only for a cell holding more than one image. */
	public void setStackedCell(boolean b) {
		show(firstBtn, b);
		show(playPauseBtn, b);
		show(lastBtn, b);
		show(stackSlider, b);
	}

	public void setStackPlay(boolean b) { playPauseBtn.setSelected(b); }

	public void setSliderRange(double min, double value, double max) {
		stackSlider.setMin(min);
		stackSlider.setMax(Math.max(min, max));
		stackSlider.setValue(value);
	}

	public void setImageno(String s) { lblImageno.setText(s); }
	public void setDescription(String s) { lblDescription.setText(s); }

	/** Works the check box when (x, y), in caption coordinates, lies on it. */
	public boolean toggleCellChecked(double x, double y) {
		if (cellCheck.isVisible() && cellCheck.getBoundsInParent().contains(x, y)) {
			cellCheck.fire();
			return true;
		}
		return false;
	}

	private static void show(Node n, boolean b) {
		n.setVisible(b);
		n.setManaged(b);
	}
}
