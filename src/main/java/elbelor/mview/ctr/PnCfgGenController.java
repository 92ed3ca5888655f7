/*
 * General settings panel that shows version, build and install information and edits the local AE
 * title, the local port and the dual-window start flag, writing them to the configuration on
 * Apply. Each field's listener filters the input and then recomputes the changed flag, which
 * drives the Apply button. Finding a port starts two threads: t1 animates the button label with
 * dots while t2 scans localhost ports and picks one at random. The finally block in t2 stops t1
 * and restores the button. Once afterInit has registered the close handler, closing the stage
 * interrupts both threads.
 */
package elbelor.mview.ctr;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Random;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.WindowEvent;

import elbelor.cmn.Config;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxController;
import elbelor.util.EtcUtil;
import elbelor.util.PortScanUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnCfgGenController extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	@FXML Label fxVersionLbl;
	@FXML Label fxBuilddateLbl;
	@FXML Label fxInstalldateLbl;
	
	@FXML CheckBox fxDualInstChk;
	@FXML Button fxApplyBtn;
	
	@FXML TextField fxLocalAetTxf;
	@FXML TextField fxLocalportTxf;
	@FXML Button fxCreateAETBtn;
	@FXML Button fxFindPortBtn;
	
	/**
	 * These fields hold the latest find-port threads so makeInterruption can reach them; each
	 * click replaces them.
	 */
	private Thread t1;
	private Thread t2;
	
	protected BooleanProperty changed = new SimpleBooleanProperty(false);
	
	public boolean hasChanged() {
		Config cfg = Config.getInstance();
		
		boolean dualWndStart = cfg.getBoolean("mView/geometry/dualwndstart", false);
		if ( dualWndStart != fxDualInstChk.isSelected() )
			return true;
		
		if ( cfg.getString("mView/qrservice/localaet").compareTo(fxLocalAetTxf.getText() ) != 0 )
			return true;
		// Ports are compared as integers, so "013485" equals a saved 13485 and is not a change.
		if ( cfg.getInt("mView/qrservice/localport",  13485 ) != EtcUtil.safeCastInt(fxLocalportTxf.getText()) )
			return true;
		
		return false;
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Config cfg = Config.getInstance();
		
		String versioninfo = String.format("%s (%s)", cfg.getVersion(), cfg.getVersionPatch() );
		fxVersionLbl.setText("Software version : " + versioninfo);
		fxBuilddateLbl.setText("Build date : " + cfg.getBuildDateString());
		fxInstalldateLbl.setText("Install date : " + cfg.getInstallDateString() + ", S/W valid date : " + cfg.getInstallValidDateString());
		
		fxApplyBtn.setOnAction(e->onApply());
		fxCreateAETBtn.setOnAction(e->onCreateRandomLocalAETitle());
		fxFindPortBtn.setOnAction(e->onFindAvailablePort());
		
		fxLocalAetTxf.setText(cfg.getString("mView/qrservice/localaet", "MVIEW"));
		fxLocalAetTxf.textProperty().addListener((observable, oldValue, newValue) -> {
		    // Allows only letters, digits, underscore and hyphen; "MY AE!" becomes "MYAE". Setting
		    // the cleaned text re-enters this listener, and the cleaned value then passes.
		    if (!newValue.matches("[\\w-]*")) {
		    	fxLocalAetTxf.setText(newValue.replaceAll("[^\\w-]", ""));
		    }
		    
		    changed.set(hasChanged());
		});
		
		fxLocalportTxf.setText(Integer.toString(cfg.getInt("mView/qrservice/localport",  13485 )));
		fxLocalportTxf.textProperty().addListener((observable, oldValue, newValue) -> {
		    // Strips non-digits, so "12a3" becomes "123".
		    if (!newValue.matches("\\d*")) {
		    	fxLocalportTxf.setText(newValue.replaceAll("[^\\d]", ""));
		    }
		    
		    // A value that casts to 0 or less, such as "0", is reset to the default 13485.
		    if (EtcUtil.safeCastInt(fxLocalportTxf.getText())<=0) {
		    	fxLocalportTxf.setText("13485");
		    }
		    
		    changed.set(hasChanged());
		});
		
		fxDualInstChk.setSelected(cfg.getBoolean("mView/geometry/dualwndstart", false));
		
		fxDualInstChk.selectedProperty().addListener((v, o, n)->changed.set(hasChanged()));
		changed.addListener((b)->fxApplyBtn.setDisable(!changed.get()));		
		
		fxApplyBtn.setDisable(true);
	}
	
	/**
	 * Registers the close handler, so getStage() must already return the panel's stage when this
	 * is called.
	 */
	public void afterInit() {
		super.getStage().setOnCloseRequest(this::handleCloseRequest);
		
	}
	
	public void onApply() {
		if ( !hasChanged() ) {
			log.trace("!hasChanged");
			return;
		}

		Config cfg = Config.getInstance();
		
		cfg.setBoolean("mView/geometry/dualwndstart", fxDualInstChk.isSelected());
	    cfg.setString("mView/qrservice/localaet", fxLocalAetTxf.getText()) ;
	    cfg.setInt("mView/qrservice/localport",  EtcUtil.safeCastInt(fxLocalportTxf.getText()));
		changed.set(false);
	}
	
	/**
	 * Builds "MVIEW-" plus three uppercase letters (65 + 0..25 gives 'A'..'Z') and three digits
	 * 0..9, for example "MVIEW-QXB407".
	 */
	private void onCreateRandomLocalAETitle() {
		String recommendedAET= "MVIEW-";
		
		for ( int i=0; i<3; i++ )
			recommendedAET += String.valueOf( (char)((int)(Math.random() * 26) + 65)) ;
		
		for ( int i=0; i<3; i++ )
			recommendedAET += String.valueOf( (int)((Math.random() * 10000) % 10.) );

		fxLocalAetTxf.setText(recommendedAET);
		
		changed.set(hasChanged());
	}
	
	private void onFindAvailablePort() {
		// Stays disabled until the finally block in t2 re-enables it, so only one scan runs per
		// click.
		fxFindPortBtn.setDisable(true);
		
		t1 = new Thread(()->{
			try {
				Platform.runLater(()->{fxFindPortBtn.setText("finding");});
				
				// Up to 10 ticks of 800 ms; dots are added while the text is under 10 characters,
				// so "finding" (7 characters) grows to at most "finding...".
				for ( int i=0; i<10; i++) {
					Thread.sleep(800);
					
					Platform.runLater(()->{
						String btnText = fxFindPortBtn.getText();
						
						if ( btnText.length()<10 )
							fxFindPortBtn.setText(btnText + ".");
					});
					
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		});
		
		t2 = new Thread(()->{
			try {
				Thread.sleep(0);
				
				TimeSpan ts = new TimeSpan();
				ts.beg("Ports Scan");
				
		    	// The returned ports are the candidates; one is chosen uniformly at random below.
		    	List<Integer> allPorts = PortScanUtil.runPortScanAndReturn("localhost");
		    	
		    	ts.end();
		    	
		    	for ( Integer port : allPorts ) {
		    		log.trace("port : {}", port);
		    	}

		    	// With no candidates it returns early, and the finally block still restores the
		    	// button.
		    	if ( allPorts.size()<1 ) {
		    		log.trace("no port available");
		    		return;
		    	}
		    	
		    	Random rand = new Random();
		    	int availableRandomPort = allPorts.get(rand.nextInt(allPorts.size()));
		    	
				
				Platform.runLater(()->{
					fxLocalportTxf.setText(String.valueOf(availableRandomPort));
					changed.set(hasChanged());
				});
				
			} catch (IOException | InterruptedException e) {
				e.printStackTrace();
				
			}
			finally {
				// Runs whether the scan succeeded, failed or found nothing; it stops the dot
				// animation and resets the label to "find".
				t1.interrupt();
				Platform.runLater(()->{
					fxFindPortBtn.setDisable(false); fxFindPortBtn.setText("find");
					changed.set(hasChanged());
				});
			}
			
		});

		t1.start();
		t2.start();
		
	}
	
	private void handleCloseRequest(WindowEvent event) {
		makeInterruption();
	}
	
	public void makeInterruption() {
		// Both threads are null before the first find, so this does nothing then; interrupting a
		// thread that has already finished has no effect.
		if ( t1 != null & t2 != null ) {
			t1.interrupt();
			t2.interrupt();
		}

	}
}
