/*
 * Loads, saves and deletes a plain-text memo for the study shown in the active main stage's
 * current layout. Each action follows the same chain from GlobalVariables through the active
 * MainStgInst, ScnLayoutController and LayoutViewModel to the StudyModel, and stops quietly if any
 * link is null. The memo file sits in a "memo" subdirectory of the configured cache directory and
 * is named from the study instance UID and the worklist value, so each study and wkl pair has one
 * file. File reads and writes run on daemon threads, and text-area and flag updates after them are
 * handed back through Platform.runLater.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.util.SysUtil;
import elbelor.vm.StudyModel;

public class PopMemoController extends MyFxSceneController {

	/**
	 * Injected from the FXML; its text is what save writes out and what load fills in.
	 */
	@FXML
	TextArea fxTxa;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
	}

	@Override
	public void afterInit() {
	}

	/**
	 * Set true when the memo file is found or written, and false when it is missing, deleted or
	 * fails to read.
	 */
	private boolean bHasMemo = false;
	public boolean hasMemo() {
		return bHasMemo;
	}
	
	public void loadMemo() {
	
		// Cleared first so a memo from an earlier study does not stay visible when one of the
		// lookups below fails.
		fxTxa.setText("");
		bHasMemo = false;
		GlobalVariables gv = GlobalVariables.getInstance();
		if ( gv==null ) {
			log.trace("GlobalVariables is null");
			return;
		}
		
		MainStgInst msi = gv.getActiveMainStgInst();
		if ( msi==null ) {
			log.trace("MainStgInst is null");
			return;
		}
		
		ScnLayoutController lyctr = msi.getScnLayoutController();
		if ( lyctr==null ) {
			log.trace("ScnLayoutController is null");
			return;
		}
		
		LayoutViewModel vm = lyctr.getCurViewModel();
		if ( vm==null ) {			
			return;
		}
		
		
		StudyModel smo = vm.getSmo();
		if ( smo == null) {
			return;
		}
		// The configured cache directory (or a built-in default when the key is missing) plus a
		// "memo" subdirectory, e.g. cache dir D:\cache gives D:\cache\memo.
		String smemodir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "memo";
		log.trace("PopMemoController.loadMemo() smemodir = " + smemodir);
		File memodir = new File(smemodir);
		// A missing directory is created, and since it cannot hold a memo yet, loading ends with
		// the flag false.
		if ( !memodir.exists()) {
			memodir.mkdirs();
			bHasMemo = false;
			return;
		}
		
		String stdinstuid = smo.getStdinstuid();
		String wkl = vm.getWkl();
		// For study UID 1.2.3 this is <memodir>/MEMO_1.2.3_<wkl after SysUtil.validFilename>.txt;
		// save and delete build the same name.
		File f = new File(smemodir + File.separator + "MEMO_" + stdinstuid + "_" + SysUtil.validFilename(wkl) + ".txt");
		// Set here, before the thread runs, so hasMemo() answers at once from file existence.
		bHasMemo = f.exists();
		Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {
				String stdinstuid = smo.getStdinstuid();
				String wkl = vm.getWkl();
				File f = new File(smemodir + File.separator + "MEMO_" + stdinstuid + "_" + SysUtil.validFilename(wkl) + ".txt");
				if ( f.exists()) {
					try {					
						// A single read may return fewer chars than the buffer holds, so only n
						// chars are used; Math.max keeps an end-of-stream -1 from becoming a
						// negative count.
						char[] buf = new char[(int)f.length()];
						try (Reader rtr = new FileReader(f)) {
							final int n = rtr.read(buf);
							// This runs off the FX thread, so the text area is only touched inside
							// runLater.
							Platform.runLater(()->{
								bHasMemo = true;
								fxTxa.setText(String.valueOf(buf, 0, Math.max(n, 0)));
							});
						}
					} catch (IOException e) {
						log.trace("loadMemo : " + e.getMessage());
						e.printStackTrace();
						bHasMemo = false;
						
					}
				} else {
					bHasMemo = false;
				}
				
			}
			
		});

		tr.setDaemon(true);
		tr.start();
	}
	
	/**
	 * Uses the same lookup chain as loadMemo; an empty text area returns before any file is
	 * touched, so an existing memo is kept rather than emptied.
	 */
	@FXML
	public void onActionSave(ActionEvent e) {
		
		GlobalVariables gv = GlobalVariables.getInstance();
		if ( gv==null ) {
			log.trace("GlobalVariables is null");
			return;
		}
		MainStgInst msi = gv.getActiveMainStgInst();
		if ( msi==null ) {
			log.trace("MainStgInst is null");
			return;
		}
		ScnLayoutController lyctr = msi.getScnLayoutController();
		if ( lyctr==null ) {
			log.trace("ScnLayoutController is null");
			return;
		}
		
		LayoutViewModel vm = lyctr.getCurViewModel();
		if ( vm==null ) {
			return;
		}
		StudyModel smo = vm.getSmo();
		if ( smo == null) {
			return;
		}
		
		if ( fxTxa.getText().isEmpty() ) {
			return;
		}
		String smemodir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "memo";
		log.trace("PopMemoController.loadMemo() smemodir = " + smemodir);
		File memodir = new File(smemodir);
		// Created if missing so the FileWriter below can open a file inside it.
		if ( !memodir.exists()) {
			memodir.mkdirs();

		}
	
		Thread tr = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String stdinstuid = smo.getStdinstuid();
					String wkl = vm.getWkl();
					File f = new File(smemodir + File.separator + "MEMO_" + stdinstuid + "_" + SysUtil.validFilename(wkl) + ".txt");
					char[] swbuf = fxTxa.getText().toCharArray();
					// FileWriter replaces any existing memo with the current text.
					try (Writer wtr = new FileWriter(f)) {
						wtr.write(swbuf);
						wtr.flush();
					}
					// After a successful write, the layout container is told a memo now exists so
					// it can reflect that.
					Platform.runLater(()->{
						bHasMemo = true;
						lyctr.getLyContCtr().setHasMemo(true);
						
					});
				} catch (IOException ex) {
					log.trace("saveMemo : " + ex.getMessage());
					ex.printStackTrace();
				}
				
			}
			
		});

		tr.setDaemon(true);
		tr.start();

	}
	
	/**
	 * Asks for confirmation only when the memo file exists; the text area is then cleared on every
	 * path past the first three null checks, including when the user declines.
	 */
	@FXML
	public void onActionDelete(ActionEvent e) {
		GlobalVariables gv = GlobalVariables.getInstance();
		if ( gv==null ) {
			log.trace("GlobalVariables is null");
			return;
		}
		MainStgInst msi = gv.getActiveMainStgInst();
		if ( msi==null ) {
			log.trace("MainStgInst is null");
			return;
		}
		ScnLayoutController lyctr = msi.getScnLayoutController();
		if ( lyctr==null ) {
			log.trace("ScnLayoutController is null");
			return;
		}
		
		LayoutViewModel vm = lyctr.getCurViewModel();
		if ( vm!=null ) {
			StudyModel smo = vm.getSmo();
			if ( smo != null) {
				String smemodir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "memo";
				log.trace("PopMemoController.loadMemo() smemodir = " + smemodir);
				
				String stdinstuid = smo.getStdinstuid();
				String wkl = vm.getWkl();
				File f = new File(smemodir + File.separator + "MEMO_" + stdinstuid + "_" + SysUtil.validFilename(wkl) + ".txt");
				if ( f.exists() ) {
					if (MyFxAlert.showConfirmBox("memo delete", "Are you sure you want to delete this memo?")) {
							f.delete();
							Platform.runLater(()->{
								bHasMemo = false;
								lyctr.getLyContCtr().setHasMemo(false);
								
							});	
					}
				}
			}
		}
		fxTxa.setText(null);
	}
	
	@FXML
	public void onActionClose(ActionEvent e) {
		// Only hides the dialog; the text area and flag keep their values until the next load.
		GlobalVariables.getInstance().hidePopupMemoDlg();
	}
}
