package elbelor.fx.toolbar;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Region;

/**
 * One toolbar control with the text it had when added, so text mode can be switched off and on.
 */
public class ToolBarItem {
	private final Region region;
	private final String text;
	private double maxWidth = 0;

	public ToolBarItem(Region control, String text) {
		this.region = control;
		this.text = text == null ? "" : text;
	}

	public Region getRegion() {
		return region;
	}

	public boolean isVisible() {
		return region.isVisible();
	}

	/**
	 * Width from the last layout pass, or the pref width before the first one.
	 */
	public double calcWidth() {
		double w = region.getWidth();
		return w > 0 ? w : region.prefWidth(-1);
	}

	/**
	 * Text and icon, or icon only (kept with text when there is no icon).
	 */
	public void setShowText(boolean b) {
		if (!(region instanceof Labeled))
			return;
		Labeled lb = (Labeled) region;
		if (b) {
			lb.setText(text);
			lb.setContentDisplay(ContentDisplay.TOP);
		} else if (lb.getGraphic() != null) {
			lb.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		}
	}

	/**
	 * The widest width the content has asked for so far (measured without a set pref width).
	 */
	public double getMaxWidth() {
		double pw = region.getPrefWidth();
		region.setPrefWidth(Region.USE_COMPUTED_SIZE);
		region.applyCss();
		double w = region.prefWidth(-1);
		region.setPrefWidth(pw);
		if (w <= 0)
			w = pw;// no skin yet (not in a scene): keep the size it was given
		if (w > maxWidth)
			maxWidth = w;
		return maxWidth;
	}
}
