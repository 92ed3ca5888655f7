/*
 * Builds a palette of fourteen toggle buttons, one per fixed JavaFX color, in a tile pane, and
 * keeps a separate swatch button that shows the chosen color. A click stores that color in the
 * AmGlobal singleton and repaints the swatch. setSelect works the other way, marking the button
 * whose color equals a given one. initialize calls it last, so the palette opens on the color
 * AmGlobal already holds. The bOneWayCtlBind flag is raised only inside setSelect, so button
 * handlers that run then don't write back to AmGlobal.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;

import elbelor.ams.AmGlobal;
import elbelor.fx.MyFxController;

public class PnAmColorController extends MyFxController {

	@FXML
	AnchorPane fxAncPn;

	@FXML
	TilePane fxTilePn;

	@FXML
	Button fxSelColBtn;

	/**
	 * The group keeps at most one color button selected, and btns keeps them in palette order for
	 * setSelect to scan.
	 */
	private ToggleGroup tgrp = new ToggleGroup();
	private List<ToggleButton> btns = new ArrayList<>();

	class ColorNameSet {
		public Color c;
		public String s;

		public ColorNameSet(Color c, String s) {
			super();
			this.c = c;
			this.s = s;
		}

	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxTilePn.setHgap(4);
		fxTilePn.setVgap(4);

		List<ColorNameSet> cns = new ArrayList<>();
		cns.add(new ColorNameSet(Color.MAGENTA, "MAGENTA"));
		cns.add(new ColorNameSet(Color.DEEPPINK, "DEEPPINK"));
		cns.add(new ColorNameSet(Color.RED, "RED"));
		cns.add(new ColorNameSet(Color.ORANGERED, "ORANGERED"));

		cns.add(new ColorNameSet(Color.ORANGE, "ORANGE"));
		cns.add(new ColorNameSet(Color.YELLOW, "YELLOW"));
		cns.add(new ColorNameSet(Color.GREENYELLOW, "GREENYELLOW"));
		cns.add(new ColorNameSet(Color.LIME, "LIME"));

		cns.add(new ColorNameSet(Color.AQUA, "AQUA"));
		cns.add(new ColorNameSet(Color.BLUE, "BLUE"));
		cns.add(new ColorNameSet(Color.SLATEBLUE, "SLATEBLUE"));
		cns.add(new ColorNameSet(Color.WHITE, "WHITE"));

		cns.add(new ColorNameSet(Color.LIGHTGRAY, "LIGHTGRAY"));
		cns.add(new ColorNameSet(Color.BLACK, "BLACK"));

		for (ColorNameSet cn : cns) {
			ToggleButton btn = new ToggleButton();
			btn.setPrefWidth(36);
			btn.setPrefHeight(36);
			btn.setTooltip(new Tooltip(cn.s));
			btn.setUserData(cn.c);
			btn.setOnAction(e -> {

				if (!bOneWayCtlBind)
					AmGlobal.getInstance().setAmColor(cn.c);

				changeSelCol(cn.c);
			});

			String sc = cn.c.toString();
			// Color.toString gives "0x" plus eight hex digits with alpha last, so trimming two
			// characters at each end leaves RGB, e.g. RED "0xff0000ff" becomes "ff0000".
			sc = sc.substring(2, sc.length() - 2);
			btn.setStyle("-fx-background-color: #" + sc + ";");
			// Replaces the name tooltip set above, so hovering shows the hex code.
			btn.setTooltip(new Tooltip(sc));

			btns.add(btn);
			btn.setToggleGroup(tgrp);
			fxTilePn.getChildren().add(btn);
		}

		setSelect(AmGlobal.getInstance().getAmColor(), true);
	}

	@Override
	public void afterInit() {
	}

	private void changeSelCol(Color c) {
		String sc = c.toString();
		sc = sc.substring(2, sc.length() - 2);
		fxSelColBtn.setStyle("-fx-background-color: #" + sc + ";");
	}

	private boolean bOneWayCtlBind = false;

	/**
	 * Also repaints the swatch, since only a matched button changes it; an unmatched color leaves
	 * the selection and swatch unchanged.
	 */
	public void setSelect(Color c, boolean oneWayBind) {

		bOneWayCtlBind = oneWayBind;
		for (ToggleButton btn : btns) {
			Color tmp = (Color) btn.getUserData();
			if (tmp.equals(c)) {
				btn.setSelected(true);
				changeSelCol(c);
				break;
			}

		}

		bOneWayCtlBind = false;
	}

}
