/*
 * Backs the settings panel for the database connection. The connect string, user and password are
 * loaded from Config, and each edit recomputes the changed flag by comparing the fields with
 * Config; that flag enables Apply. onApply writes the fields back to Config and reconnects the
 * shared DatabaseModel held by GlobalVariables. onConnectionTest tries the current values on a
 * temporary model without touching Config or the shared connection.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.DatabaseModel;

public class PnCfgSvrController extends MyFxController {

    @FXML TextArea					fxDbConTxa;
    @FXML TextField					fxDbUsrTxf;
    @FXML PasswordField				fxDbPwdPwf;
    
    @FXML Button					fxApplyBtn;
    
    @FXML ImageView 				ivTestResult;
    @FXML Label						lbTestResult;
    
    /**
     * Recomputed rather than latched, so typing a value back to its stored text disables Apply
     * again.
     */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxDbPwdPwf.setSkin(new MyFxVisiblePasswordFieldSkin(fxDbPwdPwf));
		
		Config cfg = Config.getInstance();
		String dbcon = cfg.getString("mView/mviewserver/db/connect");
		String dbusr = cfg.getString("mView/mviewserver/db/user");
		String dbpwd = cfg.getString("mView/mviewserver/db/password");

		fxDbConTxa.setText(dbcon);
		fxDbUsrTxf.setText(dbusr);
		fxDbPwdPwf.setText(dbpwd);
		
		fxDbConTxa.textProperty().addListener(v->changed.set(hasChanged()));
		fxDbUsrTxf.textProperty().addListener(v->changed.set(hasChanged()));
		fxDbPwdPwf.textProperty().addListener(v->changed.set(hasChanged()));
				
		fxApplyBtn.setOnAction(e -> onApply());
		
		changed.addListener(b->fxApplyBtn.setDisable(!changed.get()));
		
		fxApplyBtn.setDisable(true);
	}
	
	@Override
	public void afterInit() {
	}
	
	/**
	 * Opens a temporary connection with the current field values and shows green with "succeeded"
	 * or red with "failed"; an exception clears the icon and label instead. The temporary model is
	 * closed in every case that created it.
	 */
	@FXML
	void onConnectionTest() {
		DatabaseModel dbmoTemp = null;
		try {
			dbmoTemp = new DatabaseModel("MVIEW", fxDbConTxa.getText(), fxDbUsrTxf.getText(), fxDbPwdPwf.getText());
			dbmoTemp.connect();
			if(dbmoTemp.isConnected()) 
			{
				ivTestResult.setImage(new Image("/ico/green.png"));
				lbTestResult.setText("succeeded");
			}else {
				ivTestResult.setImage(new Image("/ico/red.png"));
				lbTestResult.setText("failed");		
			}
		}catch(Exception e) {
			e.printStackTrace();
			log.trace("Database connection test exception :",e);
			ivTestResult.setImage(null);
			lbTestResult.setText("");
		}finally {
			if(dbmoTemp!=null) dbmoTemp.close();
		}
	}
	
	/**
	 * Returns at once when nothing differs. After Config is written, the flag is recomputed, which
	 * makes it false and disables Apply.
	 */
	public void onApply() {
		if(!hasChanged()) return;
		
		// update config
		Config cfg = Config.getInstance();
		cfg.setString("mView/mviewserver/db/connect", fxDbConTxa.getText());
		cfg.setString("mView/mviewserver/db/user", fxDbUsrTxf.getText());
		cfg.setString("mView/mviewserver/db/password", fxDbPwdPwf.getText());
		changed.set(hasChanged());
		
		// The values are read back from Config, so the connection uses what was just stored.
		String dbcon = cfg.getString("mView/mviewserver/db/connect");
		String dbusr = cfg.getString("mView/mviewserver/db/user");
		String dbpwd = cfg.getString("mView/mviewserver/db/password");
		
		//region *** database ***
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		// With no shared model yet, a new one is published only if it connects. An existing model
		// is retargeted and reconnected; if that fails, it is closed, removed from GlobalVariables
		// and a warning is shown.
		if(dbmo==null) {
			dbmo = new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
			dbmo.close();
			dbmo.connect();
			if(dbmo.isConnected()) {
				GlobalVariables.getInstance().setDb(dbmo);
			}
		}else {
			dbmo.setCon(dbcon);
			dbmo.setUsr(dbusr);
			dbmo.setPwd(dbpwd);
			dbmo.close();
			dbmo.connect();
			if(dbmo.isConnected()==false) {
				dbmo.close();
				GlobalVariables.getInstance().setDb(null);
    	        MyFxAlert.showWarningBox("Unability to access MView DB", MyFxAlert.NORMAL_WAIT);
			}
		}
		//endregion
	}
	
	/**
	 * Compares each field's text with its Config value in turn and returns true at the first
	 * difference.
	 */
	public boolean hasChanged() {
		Config cfg = Config.getInstance();
		String dbcon = cfg.getString("mView/mviewserver/db/connect");
		String dbusr = cfg.getString("mView/mviewserver/db/user");
		String dbpwd = cfg.getString("mView/mviewserver/db/password");
		if(!fxDbConTxa.getText().equals(dbcon))	return true;
		if(!fxDbUsrTxf.getText().equals(dbusr))	return true;
		if(!fxDbPwdPwf.getText().equals(dbpwd))	return true;
		return false;
	}
	
	
}
