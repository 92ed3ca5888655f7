/*
 * Builds two rows of toggle buttons for the annotation line settings: three line styles in
 * fxTilePn and three widths in fxTilePn2. Each button keeps its value in userData, and its action
 * handler writes that value to the AmGlobal singleton. Style clicks also call updateSideCtr for
 * this stage, but width clicks do not. setSelectStyle and setSelectWidth move the selection to
 * match a given value by searching the button lists. While they run with the flag set, the action
 * handlers skip writing to AmGlobal.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.TilePane;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmGlobal.AM_LINE_STYLE;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.mview.GlobalVariables;

public class PnAmLineController extends MyFxController {
	@FXML AnchorPane fxAncPn;
	@FXML TilePane fxTilePn;
	@FXML TilePane fxTilePn2;
		
	/**
	 * Each ToggleGroup makes selection exclusive within its row, so at most one style and one
	 * width button are selected.
	 */
	private ToggleGroup styleTrgp = new ToggleGroup();
	/**
	 * Buttons are added in creation order. setSelectStyle searches this list by userData, so every
	 * style button must carry an AM_LINE_STYLE.
	 */
	private List<ToggleButton> styleBtns = new ArrayList<ToggleButton>();
	
	private ToggleGroup widthTrgp = new ToggleGroup();
	private List<ToggleButton> widthBtns = new ArrayList<ToggleButton>();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxTilePn.setHgap(2);
		fxTilePn.setVgap(2);
				
		// 선 모양 변경
		// Solid Line
		ToggleButton btn1 = new ToggleButton();					
		MyFxGui.setToggleButton(btn1, this.getClass().getResource("/ico/line1_24.png"), "", 40, 40);		
		btn1.setTooltip( new Tooltip("Solid") );
		// The enum stored here is cast back in setSelectStyle; a userData of any other type there
		// would throw ClassCastException.
		btn1.setUserData(AM_LINE_STYLE.SOLID);
		btn1.setOnAction( (e)-> {
			// The flag is true only while setSelectStyle or setSelectWidth is running, and the
			// AmGlobal write is skipped during that window.
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmLineStyle(AM_LINE_STYLE.SOLID);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});
		styleBtns.add(btn1);
		btn1.setToggleGroup(styleTrgp);
		fxTilePn.getChildren().add(btn1);
		
		// Broken Line 1
		ToggleButton btn2 = new ToggleButton();					
		MyFxGui.setToggleButton(btn2, this.getClass().getResource("/ico/line2_24.png"), "", 40, 40);		
		btn2.setTooltip( new Tooltip("Broken 1") );
		btn2.setUserData(AM_LINE_STYLE.BROKEN1);
		btn2.setOnAction( (e)-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmLineStyle(AM_LINE_STYLE.BROKEN1);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});
		styleBtns.add(btn2);
		btn2.setToggleGroup(styleTrgp);
		fxTilePn.getChildren().add(btn2);
		
		// Broken Line 2
		ToggleButton btn3 = new ToggleButton();					
		MyFxGui.setToggleButton(btn3, this.getClass().getResource("/ico/line3_24.png"), "", 40, 40);		
		btn3.setTooltip( new Tooltip("Broken 2") );
		btn3.setUserData(AM_LINE_STYLE.BROKEN2);
		btn3.setOnAction( (e)-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmLineStyle(AM_LINE_STYLE.BROKEN2);
				GlobalVariables.getInstance().updateSideCtr(getStage());
			}
		});
		styleBtns.add(btn3);
		btn3.setToggleGroup(styleTrgp);
		fxTilePn.getChildren().add(btn3);	
		
		// 선택 안된 직선 버튼들은 밝게 보이도록 한다.
		for(ToggleButton btn:styleBtns) {				
			// The graphic must be an ImageView or null; other buttons are left without the
			// brightness effect.
			ImageView iv = (ImageView)btn.getGraphic();			
			if( iv != null ) {
				ColorAdjust ca = new ColorAdjust();
				// The same 0.9 brightness is set on every style button here, whatever its
				// selection state.
				ca.setBrightness(0.9);	
				iv.setEffect(ca);				
			}
		}
		// Selects the button for the stored style. With the flag set, the handlers cannot write
		// the value back.
		setSelectStyle( AmGlobal.getInstance().getAmLineStyle(), true );
			
		// 선 굵기 변경
		// Thin
		ToggleButton btn11 = new ToggleButton();					
		MyFxGui.setToggleButton(btn11, this.getClass().getResource("/ico/linewidth1_24.png"), "", 40, 40);		
		btn11.setTooltip( new Tooltip("Thin") );
		// Stored as a boxed Double. setSelectWidth unboxes it and compares with ==, so only an
		// exact 1.0, 3.0 or 5.0 matches a button.
		btn11.setUserData(1.0);
		btn11.setOnAction( (e)-> {
			if( bOneWayCtlBind == false ) {
				// Width changes are stored only; updateSideCtr is not called as it is for style
				// changes.
				AmGlobal.getInstance().setAmLineWidth(1.0);
			}
		});
		widthBtns.add(btn11);
		btn11.setToggleGroup(widthTrgp);
		fxTilePn2.getChildren().add(btn11);
		
		// Normal
		ToggleButton btn21 = new ToggleButton();					
		MyFxGui.setToggleButton(btn21, this.getClass().getResource("/ico/linewidth2_24.png"), "", 40, 40);		
		btn21.setTooltip( new Tooltip("Normal") );
		btn21.setUserData(3.0);
		btn21.setOnAction( (e)-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmLineWidth(3.0);
			}
		});
		widthBtns.add(btn21);
		btn21.setToggleGroup(widthTrgp);
		fxTilePn2.getChildren().add(btn21);
		
		// Thick
		ToggleButton btn31 = new ToggleButton();					
		MyFxGui.setToggleButton(btn31, this.getClass().getResource("/ico/linewidth3_24.png"), "", 40, 40);		
		btn31.setTooltip( new Tooltip("Thick") );
		btn31.setUserData(5.0);
		btn31.setOnAction( (e)-> {
			if( bOneWayCtlBind == false ) {
				AmGlobal.getInstance().setAmLineWidth(5.0);
			}
		});
		widthBtns.add(btn31);
		btn31.setToggleGroup(widthTrgp);
		fxTilePn2.getChildren().add(btn31);	
		
		// 선택 안된 버튼들은 밝게 보이도록 한다.
		for(ToggleButton btn:widthBtns) {				
			ImageView iv = (ImageView)btn.getGraphic();			
			if( iv != null ) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);	
				iv.setEffect(ca);				
			}
		}		
		// If the stored width is none of 1.0, 3.0 or 5.0, for example 2.0, no width button is
		// selected at startup.
		setSelectWidth(AmGlobal.getInstance().getAmLineWidth(), true);
	}

	@Override
	public void afterInit() {
	}
	
	/**
	 * Field initializers run at construction, so the flag is already false before the FXML loader
	 * calls initialize.
	 */
	private boolean bOneWayCtlBind = false;
	/**
	 * Stops at the first button whose style equals lnstyle. If none matches, including when
	 * lnstyle is null, the current selection is left as it is.
	 */
	public void setSelectStyle(AM_LINE_STYLE lnstyle, boolean b1waybind) {
		bOneWayCtlBind = b1waybind;
		for(ToggleButton btn:styleBtns) {			
			AM_LINE_STYLE tmp = (AM_LINE_STYLE)btn.getUserData();
			if( tmp.equals(lnstyle) ) {
				btn.setSelected(true);
				break;
			}
		}
		// Always reset to false, not to the previous value, so a nested call would clear the flag
		// early.
		bOneWayCtlBind = false;
	}
	
	public void setSelectWidth(double d, boolean b1waybind) {
		bOneWayCtlBind = b1waybind;
		for(ToggleButton btn:widthBtns) {			
			// The exact == test means a computed width such as 2.9999 selects nothing and leaves
			// the previous button selected.
			double tmp = (double)btn.getUserData();
			if( tmp == d) {
				btn.setSelected(true);
				break;
			}
		}
		bOneWayCtlBind = false;
	}	
	
}
