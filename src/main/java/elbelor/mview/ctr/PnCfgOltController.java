/*
 * Overlay settings panel that embeds an OverlayPreview next to a font button and a text color
 * picker, and on Apply saves the overlay text as JSON along with the color and font. The preview's
 * changed flag is bound both ways to this panel's flag, so edits in the preview enable Apply, and
 * applying here clears the preview's flag too. The chosen font is kept in the button's user data
 * from selection until Apply.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;

import elbelor.cmn.Config;
import elbelor.fx.MyFxController;
import elbelor.mview.GlobalVariables;
import elbelor.ol.OverlayPreview;

import org.controlsfx.dialog.FontSelectorDialog;

public class PnCfgOltController extends MyFxController {
	
	@FXML HBox hboxContainer;
	@FXML private ColorPicker pickerTextColor;
	@FXML private Button btnFont;      
	
	@FXML Button fxApplyBtn;
	protected BooleanProperty changed = new SimpleBooleanProperty(false);	
	
	OverlayPreview preview = new OverlayPreview();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// The preview starts from the overlay text held in GlobalVariables, which hasChanged and
		// onApply also serialize.
		preview.setOverlayText( GlobalVariables.getInstance().getOverlayText());
		
		hboxContainer.getChildren().add(preview);
		HBox.setHgrow(preview, Priority.ALWAYS);
		
		fxApplyBtn.setOnAction(e->onApply());
		
		// Binding both ways first sets the preview's flag to this panel's current false.
		preview.changed.bindBidirectional(changed);
		
		changed.addListener((b)->fxApplyBtn.setDisable(!changed.get()));		
		
		fxApplyBtn.setDisable(true);
		
		Font textFont =  Config.getInstance().getFont("mView/overlay/font");
		// User data carries the pending font that hasChanged and onApply read.
		btnFont.setUserData(textFont);
		// The size is truncated to an int, so a 12.5 pt Arial shows as "Arial,12".
		btnFont.setText(textFont.getName() + "," + Integer.toString((int)textFont.getSize()));		
		
		Color textColor =  Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
		pickerTextColor.setValue(textColor);
		
	}
	
	@Override
	public void afterInit() {
	}
	
	@FXML
    void onChangeFont() {
		Font textFont =  Config.getInstance().getFont("mView/overlay/font");
		
		FontSelectorDialog dlg = new FontSelectorDialog(textFont);
        dlg.setContentText("Overlay Text font");
        Optional<Font> optionalFont = dlg.showAndWait();
        if (optionalFont.isPresent()) {
        	textFont = optionalFont.get();
			btnFont.setText(textFont.getName() + "," + Integer.toString((int)textFont.getSize() ));
			btnFont.setUserData(textFont);
			
			changed.set(true);
        }		
	}
	
	/**
	 * Marks the panel changed without comparing; hasChanged on Apply decides whether anything is
	 * written.
	 */
	@FXML
    void onChangeTextColor() {
		changed.set(true);
	}
	
	public boolean hasChanged() {
		Config cfg = Config.getInstance();
		
		final String overlaytextdata = cfg.getString("mView/overlay/save");
		final String curoverlaytextdata = GlobalVariables.getInstance().getOverlayText().toJsonString();
		 
		// No saved overlay text, or saved text that differs from the current JSON,
		// counts as changed.
		if ( overlaytextdata==null || overlaytextdata.isBlank() || !overlaytextdata.equals(curoverlaytextdata)  )
			return true;
		
		// Compares the picker against the saved color, which defaults to white when unset.
		if ( !Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE).equals(pickerTextColor.getValue()) )
			return true;
		
		// The font is compared only when a pending font is set on the button.
		if ( btnFont.getUserData() != null ) {
			Font textFont = (Font) btnFont.getUserData();
			if ( !textFont.equals(Config.getInstance().getFont("mView/overlay/font")) )
				return true;
		}
		
		
		return false;
	}
	
	/**
	 * Writes all three settings together even when only one differs.
	 */
	public void onApply() {
		if ( !hasChanged() ) return;
		
		Config cfg = Config.getInstance();
		
		final String curoverlaytextdata = GlobalVariables.getInstance().getOverlayText().toJsonString();
		cfg.setString("mView/overlay/save", curoverlaytextdata);
		
		cfg.setColor("mView/overlay/textcolor", pickerTextColor.getValue() );
		cfg.setFont("mView/overlay/font", (Font)btnFont.getUserData() );
		changed.set(false);
	}	
}
