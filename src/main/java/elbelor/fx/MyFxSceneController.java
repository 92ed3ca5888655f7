package elbelor.fx;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import elbelor.vm.StudyModel;

/**
 * A controller that owns a Scene on a Stage. It reports settled resizes (onScnResized,
 * onScnAspectChanged) and the stage being shown or hidden with its scene (onShown).
 */
public abstract class MyFxSceneController extends MyFxController {
	private static final Map<Class<?>, Integer> instCnts = new HashMap<>();
	private final int instanceNo;
	private Scene scn = null;
	protected double scn_w = 0;
	protected double scn_h = 0;
	private MyFxResizedTracker rszTracker = null;
	private boolean bUseResizeTracker = true;
	private boolean bTracked = false;
	private boolean bLaidOut = false;

	public MyFxSceneController() {
		// Counted per class, so the first ScnWorklistController is 1 (the main window).
		synchronized (instCnts) {
			instanceNo = instCnts.merge(getClass(), 1, Integer::sum);
		}
	}

	/**
	 * Loads the FXML into a new Scene of w x h (0 or less: the FXML's own size) with the optional
	 * css. The scene is put on the stage unless loadNot. Returns null when the FXML has no
	 * MyFxSceneController (the scene is made all the same). afterInit() is left to the caller.
	 */
	public static MyFxSceneController create(URL fxml, Stage stg, double w, double h, URL css, boolean loadNot) {
		FXMLLoader loader = newLoader(fxml, stg, null);
		Parent root = load(loader, fxml);
		Scene scn = (w > 0 && h > 0) ? new Scene(root, w, h) : new Scene(root);
		if (css != null)
			scn.getStylesheets().add(css.toExternalForm());

		MyFxSceneController ctr = null;
		if (loader.getController() instanceof MyFxSceneController) {
			ctr = loader.getController();
			ctr.setRoot(root);
			ctr.scn = scn;
			ctr.scn_w = w;
			ctr.scn_h = h;
			ctr.hook(stg, root);
		}
		if (!loadNot)
			stg.setScene(scn);
		return ctr;
	}

	private void hook(Stage stage, Parent root) {
		if (root instanceof Region) {
			rszTracker = new MyFxResizedTracker((Region) root);
			rszTracker.tracking((w, h) -> {
				if (!bUseResizeTracker)
					return;
				bTracked = true;
				resized(w, h);
			});
			// The first size settles before the scene is on a window and laid out, while its bars
			// have no height yet: after its first layout on a window the hooks run once more.
			scn.windowProperty().addListener((o, old, w) -> {
				if (w != null && !bLaidOut)
					scn.addPostLayoutPulseListener(new Runnable() {
						@Override
						public void run() {
							Platform.runLater(() -> scn.removePostLayoutPulseListener(this));
							if (bLaidOut)
								return;
							bLaidOut = true;
							if (bUseResizeTracker)
								resized(((Region) root).getWidth(), ((Region) root).getHeight());
						}
					});
			});
		}
		// Only while this scene is the one on the stage; MainStgInst switches two scenes on one stage.
		stage.addEventHandler(WindowEvent.WINDOW_SHOWN, e -> {
			if (stage.getScene() == scn)
				onShown(true);
		});
		stage.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> {
			if (stage.getScene() == scn)
				onShown(false);
		});
	}

	private void resized(double w, double h) {
		scn_w = w;
		scn_h = h;
		onScnAspectChanged(h > w);
		onScnResized();
	}

	public Scene getScene() {
		if (scn == null && getRoot() != null)
			return getRoot().getScene();
		return scn;
	}

	public int getInstanceNo() {
		return instanceNo;
	}

	public void setUseResizeTracker(boolean b) {
		bUseResizeTracker = b;
	}

	@Override
	public void afterInit() {
		log.trace("afterInit instance {}", instanceNo);
	}

	/**
	 * The stage was shown (true) or hidden (false) with this scene on it.
	 */
	public void onShown(boolean bShow) {
	}

	/**
	 * The root's size has settled (scn_w x scn_h).
	 */
	protected void onScnResized() {
		log.trace("onScnResized {} x {}", scn_w, scn_h);
	}

	/**
	 * Called before each onScnResized; bVer is true when the scene is taller than wide.
	 */
	protected void onScnAspectChanged(boolean bVer) {
	}

	/**
	 * Lays the root out again at its tracked size, e.g. after anchors changed.
	 */
	protected void sizeRefresh() {
		if (rszTracker != null && bTracked)
			rszTracker.refresh();
		if (getRoot() != null)
			getRoot().requestLayout();
	}

	/**
	 * Hook for worklist controllers: fetch the study's images and open them.
	 */
	protected void onGetSeriesImages(StudyModel smo, boolean bChangeScn) {
	}
}
