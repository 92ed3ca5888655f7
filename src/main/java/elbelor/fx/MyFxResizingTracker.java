/*
 * Calls a listener with a region's size only after both a width event and a height event have
 * arrived since the last call, pairing the two separate property events. resize and refresh change
 * the region while setting the bw and bh flags themselves.
 */
package elbelor.fx;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

public class MyFxResizingTracker {
	private Region rgn = null;
	private double pw = 0;
	private double ph = 0;
	/**
	 * Set when a width event has arrived since the last call; bh does the same for height.
	 */
	private boolean bw = false;
	private boolean bh = false;

	public MyFxResizingTracker(Region rgn) {
		this.rgn = rgn;
	}

	public void tracking(IResizingTracker listener) {
		if (rgn != null) {
			rgn.widthProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					pw = (double) newValue;
					bw = true;
					if (bw && bh) {
						listener.onResizing(pw, ph);
						bw = false;
						bh = false;
					}
				}
			});

			rgn.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					ph = (double) newValue;
					bh = true;
					if (bw && bh) {
						listener.onResizing(pw, ph);
						bw = false;
						bh = false;
					}
				}
			});
		}
	}

	/**
	 * Sizes are compared after rounding to whole pixels; a recorded 799.6 and a requested 800.2
	 * both become 800. When neither dimension differs, nothing is set.
	 */
	public void resize(double w, double h) {
		bw = false;
		bh = false;
		pw = Math.round(pw);
		ph = Math.round(ph);
		w = Math.round(w);
		h = Math.round(h);

		if (pw != w && ph != h) {
			rgn.setPrefWidth(w);
			rgn.setPrefHeight(h);
		} else if (pw != w && ph == h) {
			bh = true;// height won't change, so only the width event has to fire the listener
			rgn.setPrefWidth(w);
		} else if (pw == w && ph != h) {
			bw = true;// width won't change, so only the height event has to fire the listener
			rgn.setPrefHeight(h);
		}
	}

	/**
	 * The pending flags are cleared after each step, so only a later pair of width and height
	 * events fires the listener. The saved preferred sizes are restored at the end.
	 */
	public void refresh() {
		bw = false;
		bh = false;
		double prefW = rgn.getPrefWidth();
		double prefH = rgn.getPrefHeight();
		rgn.setPrefWidth(pw + 1);
		bw = false;
		rgn.setPrefHeight(ph + 1);
		bh = false;
		rgn.resize(pw - 1, ph - 1);
		rgn.setPrefWidth(prefW);
		rgn.setPrefHeight(prefH);
	}

	/*****************************************
	 * interface IResizingTracker
	 ******************************************/
	public interface IResizingTracker {
		public void onResizing(double width, double height);
	}

}
