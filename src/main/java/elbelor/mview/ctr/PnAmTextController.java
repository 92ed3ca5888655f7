/*
 * Connects the annotation text panel to the AmGlobal singleton. Four FXML size buttons form one
 * exclusive group, with values 30, 60, 90 and 120 in userData. Each click writes its size unless
 * setSelectTxSize is running. The font combo lists every AWT font family, each rendered in its own
 * face at size 11. The stored family is preselected, and later selections write the chosen family
 * name back.
 */
package elbelor.mview.ctr;

import java.awt.GraphicsEnvironment;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import elbelor.ams.AmGlobal;
import elbelor.fx.MyFxController;

public class PnAmTextController extends MyFxController {
	@FXML AnchorPane fxAncPn;
	@FXML	ToggleButton fxTxSizeBtn1;
	@FXML	ToggleButton fxTxSizeBtn2;
	@FXML	ToggleButton fxTxSizeBtn3;
	@FXML	ToggleButton fxTxSizeBtn4;
	@FXML ComboBox<Label> fxFontCmb;
	
	private ToggleGroup tgrp = new ToggleGroup();
	private List<ToggleButton> btns = new ArrayList<ToggleButton>();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Text Size 설정
		fxTxSizeBtn1.setToggleGroup(tgrp);		
		fxTxSizeBtn2.setToggleGroup(tgrp);		
		fxTxSizeBtn3.setToggleGroup(tgrp);		
		fxTxSizeBtn4.setToggleGroup(tgrp);		
		// These Doubles are what setSelectTxSize compares against. Each click handler passes the
		// matching int literal to setAmTextSize.
		fxTxSizeBtn1.setUserData(30.0);
		fxTxSizeBtn2.setUserData(60.0);
		fxTxSizeBtn3.setUserData(90.0);
		fxTxSizeBtn4.setUserData(120.0);
		btns.add(fxTxSizeBtn1);
		btns.add(fxTxSizeBtn2);
		btns.add(fxTxSizeBtn3);
		btns.add(fxTxSizeBtn4);
		fxTxSizeBtn1.setOnAction( e-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmTextSize(30);
			}
		});		
		fxTxSizeBtn2.setOnAction( e-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmTextSize(60);
			}
		});		
		fxTxSizeBtn3.setOnAction( e-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmTextSize(90);
			}
		});
		fxTxSizeBtn4.setOnAction( e-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmTextSize(120);
			}
		});
		
		// Font Family 선택
		AmGlobal amg = AmGlobal.getInstance();
		// Family names come from AWT's local GraphicsEnvironment and are then turned into JavaFX
		// fonts one by one.
		String[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();	
		
		for(String s:fonts) {
			Font font = Font.font(s, FontWeight.NORMAL, 11);
			Label lbl = new Label(s);
			lbl.setFont(font);
			fxFontCmb.getItems().add( lbl );
		}

		// The stored family is matched by exact label text. If it is not installed, no combo item
		// is selected.
		String fontnm = amg.getAmFontFamily();
		for( Label lbl:fxFontCmb.getItems() ) {				
			if( lbl.getText().equals(fontnm) ) {
				fxFontCmb.getSelectionModel().select(lbl);
				break;
			}
		}
		// The listener is added after the preselection, so that initial select does not write the
		// family back to AmGlobal.
		fxFontCmb.valueProperty().addListener( new ChangeListener<Label>() {
			@Override
			public void changed(ObservableValue<? extends Label> ov, Label oldVal, Label newVal) {				
				// The value becomes null when the selection is cleared, and null or empty names
				// are never stored.
				if( newVal != null ) {
					String s = newVal.getText();
					if( s != null && !s.isEmpty() ) 
						amg.setAmFontFamily(s);
				}
			}
		});
		
		// 출력 크기 현재 상태 꺼내기
		setSelectTxSize( amg.getAmTextSize(), true );
	}

	@Override
	public void afterInit() {
	}
	
	private boolean bOneWayCtlBind = false;
	/**
	 * Uses the same matching as the line panel. The first exact == match is selected, no match
	 * changes nothing, and the flag always ends false.
	 */
	public void setSelectTxSize(double d, boolean b1waybind) {
		bOneWayCtlBind = b1waybind;
		for(ToggleButton btn:btns) {			
			double tmp = (double)btn.getUserData();
			if( tmp == d) {
				btn.setSelected(true);
				break;
			}
		}
		bOneWayCtlBind = false;
	}	
	
}
