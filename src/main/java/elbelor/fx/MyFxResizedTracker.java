/*
 * Reports a region's size once it has stopped changing instead of at every intermediate step. The
 * width and height listeners record the latest size and fold it into sizeChangeProp. The first
 * change while idle starts a background thread that polls until the size is unchanged for one
 * interval, then calls the callback on the JavaFX application thread. None of this is wired up
 * until tracking is called with that callback.
 */
package elbelor.fx;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.layout.Region;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFxResizedTracker {
	protected Logger log = LoggerFactory.getLogger(getClass());
	private Region rgn = null;
	/**
	 * These values are written by the JavaFX thread and read by the polling thread, hence
	 * volatile.
	 */
	private volatile double pw = 0;
	private volatile double ph = 0;
	private volatile double pwOld = 0;
	private volatile double phOld = 0;
	private volatile boolean bResizing = false;
	/**
	 * Combines both dimensions into one number, so 800 by 600 gives 8000600, and a single listener
	 * sees a change in either one.
	 */
	private DoubleProperty sizeChangeProp = new SimpleDoubleProperty(0);
	private IResizedTracker listener = null;
	protected final int RESIZE_TIME_INTERVAL = 1;// millisec
	private boolean bDebug = false;
	
	public void setDebug(boolean b) {
		bDebug = b;
	}

	public MyFxResizedTracker(Region rgn) {
		this.rgn = rgn;
	}

	public void tracking(IResizedTracker listener) {
		this.listener = listener;
		if (rgn != null) {
			rgn.widthProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

					try {
						Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
						log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
					}
					pw = (double) newValue;
					sizeChangeProp.set(pw * 10000 + ph);
					if (bDebug == true)
						log.trace("MyFxResizedTracker.tracking() : w_prop(" + (int) pw + "," + (int) ph + ")");
				}
			});

			rgn.heightProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					try {
						Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
						log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
						e.printStackTrace();
					}
					ph = (double) newValue;
					sizeChangeProp.set(pw * 10000 + ph);
					if (bDebug == true)
						log.trace("MyFxResizedTracker.tracking() : h_prop(" + (int) pw + "," + (int) ph + ")");

				}
			});

			sizeChangeProp.addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					if (bResizing == false) {
						beginTracking();
					}
				}
			});
		}
	}

	/**
	 * Loops until pw and ph match the values saved one interval earlier. After reporting, it
	 * starts again if the size moved while the callback was waiting to run, so a size reached in
	 * that gap is still reported.
	 */
	private void beginTracking() {
		bResizing = true;
		if (bDebug == true)
			log.trace("MyFxResizedTracker.beginTracking() tracking beg...");

		new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (chkResizingEnd()) {
						break;
					}
					if (bDebug == true)
						log.trace("MyFxResizedTracker.beginTracking() : tracking (" + (int) pw + "," + (int) ph + ")");
					pwOld = pw;
					phOld = ph;
					try {
						Thread.sleep(RESIZE_TIME_INTERVAL);
					} catch (InterruptedException e) {
						log.trace("MyFxResizedTracker.tracking : " + e.getMessage());
					}
				}
				if (bDebug == true)
					log.trace("MyFxResizedTracker.beginTracking() tracking end...");

				final double w = pw;
				final double h = ph;
				pwOld = w;
				phOld = h;
				Platform.runLater(() -> {
					// bResizing is cleared on the JavaFX thread, the same thread the size
					// listeners run on.
					bResizing = false;
					listener.onResized(w, h);
					if (pw != w || ph != h) {
						beginTracking();
					}
				});
			}
		}).start();
	}

	private boolean chkResizingEnd() {
		return (pw == pwOld && ph == phOld);
	}

	/**
	 * Resizes the region directly to the last size the listeners recorded.
	 */
	public void refresh() {
		rgn.resize(pw, ph);
	}

	/*****************************************
	 * interface IResizedTracker
	 ******************************************/
	public interface IResizedTracker {
		public void onResized(double width, double height);
	}

}
