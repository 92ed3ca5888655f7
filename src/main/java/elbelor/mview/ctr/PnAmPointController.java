/*
 * Builds the point style palette: one text toggle button for each AM_POINT_STYLE constant except
 * NONE, labelled with the style's symbol character. A button click stores its style and the Random
 * checkbox state in AmGlobal, then calls updateSideCtr. Toggling Random alone re-sends the current
 * style with the new random flag. setSelect matches a style to its button, and while it runs the
 * handlers skip writing back.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmGlobal.AM_POINT_STYLE;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.mview.GlobalVariables;

public class PnAmPointController extends MyFxController {
	@FXML AnchorPane fxAncPn;
	@FXML TilePane fxTilePn;
	@FXML CheckBox fxchRandom;
	
	private ToggleGroup tgrp = new ToggleGroup();
	private List<ToggleButton> btns = new ArrayList<ToggleButton>();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxTilePn.setHgap(2);
		fxTilePn.setVgap(2);
		
		// Random
		fxchRandom.setOnAction( e-> {
			// This handler has no bOneWayCtlBind check, so it always writes the current style
			// together with the new random state.
			AM_POINT_STYLE ptStyle = AmGlobal.getInstance().getAmPointStyle();
			AmGlobal.getInstance().setAmPointStyle(ptStyle, fxchRandom.isSelected());
			GlobalVariables.getInstance().updateSideCtr(getStage());
		});
		
		// EnumSet.allOf returns the constants in declaration order, so the buttons appear in enum
		// order.
		List<AM_POINT_STYLE> pointStyles = new ArrayList<AM_POINT_STYLE>(EnumSet.allOf(AM_POINT_STYLE.class));
		if( pointStyles.contains(AM_POINT_STYLE.NONE))
			pointStyles.remove(AM_POINT_STYLE.NONE);
		for(AM_POINT_STYLE pointStyle:pointStyles) {
			ToggleButton btnPt = new ToggleButton();			
			char c2 = pointStyle.symbol();			
			MyFxGui.setToggleButton(btnPt, null, String.valueOf(c2), 40, 40);		
			btnPt.setTooltip( new Tooltip(pointStyle.symbolname()) );
			btnPt.setUserData(pointStyle);				
			// The enhanced for makes pointStyle a new variable on each pass, so each lambda
			// captures its own style.
			btnPt.setOnAction( (e)-> {
				if( bOneWayCtlBind == false ) {
					AmGlobal.getInstance().setAmPointStyle(pointStyle, fxchRandom.isSelected());
					GlobalVariables.getInstance().updateSideCtr(getStage());
				}
			});
			btns.add(btnPt);
			btnPt.setToggleGroup(tgrp);
			fxTilePn.getChildren().add(btnPt);
		}
		
		// Point 번호 글자 크기 설정
		for(ToggleButton btn:btns) {
			// Sets the font of the symbol text on each button.
			btn.setStyle("-fx-font: 12 arial;");
			
			// The brightness effect is applied only when setToggleButton left an ImageView
			// graphic; a null graphic is skipped.
			ImageView iv = (ImageView)btn.getGraphic();			
			if( iv != null ) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);	
				iv.setEffect(ca);				
			}
		}
		
		AmGlobal amg = AmGlobal.getInstance();		
		setSelect(amg.getAmPointStyle(), true);
	}

	@Override
	public void afterInit() {
	}
	
	private boolean bOneWayCtlBind = false;
	/**
	 * Stops at the first button whose style equals ptstyle. No match, as with NONE or null, leaves
	 * the selection unchanged, and the flag is then reset to false.
	 */
	public void setSelect(AM_POINT_STYLE ptstyle, boolean b1waybind) {
		bOneWayCtlBind = b1waybind;
		for(ToggleButton btn:btns) {			
			AM_POINT_STYLE tmp = (AM_POINT_STYLE)btn.getUserData();
			if( tmp.equals(ptstyle) ) {
				btn.setSelected(true);
				break;
			}
		}
		bOneWayCtlBind = false;
	}
}
