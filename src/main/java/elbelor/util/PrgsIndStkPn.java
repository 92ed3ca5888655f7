package elbelor.util;

import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * The one progress overlay: an indicator, a text and a Cancel button, centred over the pane it is
 * attached to. Cancel interrupts the thread given by setThread and makes checkSuccess() false.
 */
public class PrgsIndStkPn extends StackPane {
	public enum ThreadResult {
		Succeeded, Cancelled, Failed
	}

	private static PrgsIndStkPn instance = null;

	public static synchronized PrgsIndStkPn getInstance() {
		if (instance == null)
			instance = new PrgsIndStkPn();
		return instance;
	}

	private final ProgressIndicator pi = new ProgressIndicator();
	private final Label lbl = new Label();
	private final Button btnCancel = new Button("Cancel");
	private volatile boolean bCancelled = false;
	private volatile Thread thread = null;

	private PrgsIndStkPn() {
		pi.setPrefSize(60, 60);
		lbl.setTextFill(Color.WHITE);
		btnCancel.setOnAction(e -> cancel());
		VBox vb = new VBox(8, pi, lbl, btnCancel);
		vb.setAlignment(Pos.CENTER);
		getChildren().add(vb);
		setStyle("-fx-background-color: rgba(0,0,0,0.6); -fx-background-radius: 8; -fx-padding: 12;");
		// placed by reallocate(), not by the parent's layout
		setManaged(false);
		setVisible(false);
	}

	public void attach(Pane pane) {
		Parent old = getParent();
		if (old != pane) {
			if (old instanceof Pane)
				((Pane) old).getChildren().remove(this);
			pane.getChildren().add(this);
		}
		setCancelVisible(true);
		reallocate();
	}

	/**
	 * Centres the overlay in its pane (call after the pane was resized).
	 */
	public void reallocate() {
		if (!(getParent() instanceof Pane))
			return;
		Pane p = (Pane) getParent();
		autosize();
		relocate(Math.max(0, (p.getWidth() - getWidth()) / 2), Math.max(0, (p.getHeight() - getHeight()) / 2));
	}

	public void show() {
		setVisible(true);
		toFront();
		reallocate();
	}

	public void hide() {
		setVisible(false);
	}

	public void waiting() {
		pi.setProgress(ProgressIndicator.INDETERMINATE_PROGRESS);
	}

	public void setText(String s) {
		lbl.setText(s);
		reallocate();
	}

	public void hideCancel() {
		setCancelVisible(false);
	}

	private void setCancelVisible(boolean b) {
		btnCancel.setVisible(b);
		btnCancel.setManaged(b);
	}

	/**
	 * A new run starts at 0 and is not cancelled.
	 */
	public void beg() {
		bCancelled = false;
		pi.setProgress(0);
	}

	/**
	 * 0..1; below 0 the indicator spins.
	 */
	public void setCur(double cur) {
		pi.setProgress(cur < 0 ? ProgressIndicator.INDETERMINATE_PROGRESS : Math.min(1, cur));
	}

	/**
	 * The run is over: the thread is forgotten and the overlay is ready for the next one.
	 */
	public void end() {
		pi.setProgress(1);
		thread = null;
		bCancelled = false;
		setCancelVisible(true);
	}

	public void setThread(Thread tr) {
		thread = tr;
	}

	/**
	 * false once the user pressed Cancel during this run.
	 */
	public boolean checkSuccess() {
		return !bCancelled;
	}

	private void cancel() {
		bCancelled = true;
		lbl.setText("Cancelling...");
		Thread tr = thread;
		if (tr != null)
			tr.interrupt();
	}
}
