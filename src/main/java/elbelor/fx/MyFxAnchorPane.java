package elbelor.fx;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;

/**
 * An AnchorPane whose content is drawn by a listener: redraw() hands it the children and the
 * pane's pref size.
 */
public class MyFxAnchorPane extends AnchorPane {
	private IAnchorPaneReact listener = null;

	public void react(IAnchorPaneReact listener) {
		this.listener = listener;
	}

	public void redraw() {
		if (listener != null)
			listener.onDraw(getChildren(), getPrefWidth(), getPrefHeight());
	}

	public interface IAnchorPaneReact {
		public void onDraw(List<Node> listNode, double cw, double ch);
	}
}
