/*
 * Settings panel for the image cache directory. It loads the configured directory into a text
 * field, shows the usable and total space of the drive holding it, and shows the total size of the
 * files under its "dump" subfolder. Apply writes the text field back to the configuration. Edits
 * to the field recompute the changed flag, which enables or disables the Apply button. Disk space
 * is read on the calling thread, while the cache size is summed on a background daemon thread and
 * posted to its label through Platform.runLater.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnCfgDirController extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	@FXML TextField fxImgCacheDirTxf;
	@FXML Button fxImgCacheDirBtn;
	
	@FXML CheckBox fxMoveAllDataChk;
	
	@FXML Button fxClearAllCacheImgBtn;
	
	@FXML Label fxCacheSpaceLbl;
	@FXML Label fxDiskSpaceLbl;
	@FXML ProgressIndicator fxDiskSpaceInd;
	
	@FXML Button fxApplyBtn;
	
	/**
	 * Mirrors hasChanged(); its listener in initialize disables Apply whenever it is false.
	 */
	protected BooleanProperty changed = new SimpleBooleanProperty(false);
	
	/**
	 * The space fields keep their values from the previous call when no root matches or the file
	 * store can't be read; all start at 0.
	 */
	private double freSpaceGb = 0;
	private double totSpaceGb = 0;
	private double usgSpaceGb = 0;
	
	/**
	 * Exact, case-sensitive comparison against the saved value, which defaults to "c:\pacsdata"
	 * when unset, so typing "C:\pacsdata" counts as a change.
	 */
	public boolean hasChanged() {
		Config cfg = Config.getInstance();
		String dir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata");
		
		if ( !fxImgCacheDirTxf.getText().equals(dir) ) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Config cfg = Config.getInstance();
		
		fxImgCacheDirBtn.setOnAction(e->onSelectImgCacheDir());
		fxClearAllCacheImgBtn.setOnAction(e->onClearAllCacheImgs());
		fxApplyBtn.setOnAction(e->onApply());
		
		String imgCacheDir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata");
		fxImgCacheDirTxf.setText(imgCacheDir);
		
		// Runs the size and space checks for the loaded directory; the listeners are attached only
		// after the text is set, so loading doesn't mark the panel as changed.
		this.afterInit();
		
		fxImgCacheDirTxf.textProperty().addListener(v->changed.set(hasChanged()));
		changed.addListener((b)->fxApplyBtn.setDisable(!changed.get()));		
		
		// Starts disabled because the field matches the saved value.
		fxApplyBtn.setDisable(true);
	}
	
	@Override
	public void afterInit() {
		chkCacheFilesSize();
		chkDiskSpace();
	}
	
	public void chkDiskSpace() {
		Config cfg = Config.getInstance();
		String imgCacheDir = fxImgCacheDirTxf.getText();
		
		Path path = Paths.get(imgCacheDir).toAbsolutePath();
		Path rootpath = path.getRoot();
		
		// A relative path is taken from the working directory, so it too has a root to match.
		String drv = rootpath==null? "":rootpath.toString();
		FileSystem fileSystem = FileSystems.getDefault();
		
		// Roots are matched by case-insensitive string, so root "C:\" matches drv "c:\"; only the
		// first match is read, then the loop breaks.
		for (Path root : fileSystem.getRootDirectories()) {
			if ( ! root.toString().toLowerCase().equals(drv.toLowerCase()) ) {
				log.trace(root.toString());
				continue;
			}
			
			FileStore fstore = null;
			
			try {
				fstore = Files.getFileStore(root);
				// Bytes are divided by 1024^3; for example, 500,107,862,016 bytes gives about
				// 465.76 GB.
				totSpaceGb = fstore.getTotalSpace() / Math.pow(1024, 3);
				freSpaceGb = fstore.getUsableSpace() / Math.pow(1024, 3);
			} catch (IOException e1) {
				log.trace("chkDiskSpace : " + e1.getMessage());
			}
			
			break;
		}
		
		usgSpaceGb = totSpaceGb - freSpaceGb;
		
		
		fxDiskSpaceLbl.setText(String.format("[%s] drive space : %.02f / %.02f(GB)", drv, freSpaceGb, totSpaceGb ));
		// Fraction of the drive in use; for example, 400 GB used of 500 GB total gives 0.8.
		fxDiskSpaceInd.setProgress( usgSpaceGb / totSpaceGb);
		
	}
	
	private void chkCacheFilesSize() {
		Config cfg = Config.getInstance();
		String imgCacheDir = fxImgCacheDirTxf.getText();
		
		// Only the "dump" subfolder is measured, not the whole cache directory.
		final String cachedir = EtcUtil.safeWindowsPath(imgCacheDir+"\\dump");
		
		// Keeps the recursive walk off the FX thread; the daemon flag lets the JVM exit while the
		// walk is still running.
		Thread tr = new Thread(new Runnable() {
			public void run() {
				// Used as a mutable accumulator that the recursion adds into; only this thread
				// touches it.
				DoubleProperty dprop = new SimpleDoubleProperty(0.f);
				
				_chkCacheFilesGbSizeRcsv( new File(cachedir), dprop );
				
				final String cachestt = String.format("cache files size [%s] : %.03f(GB)", cachedir, dprop.get() );
				
				// JavaFX controls must be changed on the FX thread, so the label update is posted
				// there.
				Platform.runLater(()->fxCacheSpaceLbl.setText(cachestt));
			}
		});
		tr.setDaemon(true);
		tr.start();
	}
	
	
	/**
	 * Depth-first sum of file sizes; a missing path, a plain file or an empty directory adds
	 * nothing.
	 */
	private void _chkCacheFilesGbSizeRcsv( File dir, DoubleProperty dprop ) {
		File[] files;
		
		if ( !dir.exists() ) return;
		if ( !dir.isDirectory() ) return;
		
		files = dir.listFiles();
		if ( files.length<=0 ) return;
		
		for ( int i=0; i<files.length; i++ ) {
			File f = files[i];
			if ( f.isFile() ) {
				double d1 = dprop.get();
				// Divides by 1.024E09 rather than the 1024^3 used for disk space; for example,
				// 2,048,000,000 bytes adds 2.0.
				double d2 = f.length()/1.024E09;
				dprop.set(d1+d2);
			}
			else
				_chkCacheFilesGbSizeRcsv(f, dprop);
		}
	}
	
	/**
	 * The chooser opens at the saved directory, not the edited text, and that directory is created
	 * first if it is missing.
	 */
	private void onSelectImgCacheDir() {
		 Config cfg = Config.getInstance();
    	
        DirectoryChooser dirChooser = new DirectoryChooser();
        dirChooser.setTitle("Select Local Directory...");
       
        File defaultdir = new File(cfg.getString("mView/file/cache/dir", "c:\\pacsdata"));
        if ( !defaultdir.exists() )
        	defaultdir.mkdirs();
        
        dirChooser.setInitialDirectory(defaultdir);
        
        // Blocks until the dialog closes and returns null on cancel.
        final File dir = dirChooser.showDialog(super.getRoot().getScene().getWindow());

        // On cancel nothing changes; otherwise the field is set, both readouts are refreshed for
        // the new path, and the changed flag is recomputed.
        Platform.runLater(new Runnable() {
			public void run() {
				if ( dir!=null ) {
					if ( dir.exists() ) {
						fxImgCacheDirTxf.setText(dir.getAbsolutePath());
						chkDiskSpace();
						chkCacheFilesSize();
		        		
		        		changed.set(hasChanged());
					}
				}
			}
		});
	}
	
	/**
	 * Static, so it can be called without a panel; it uses the saved directory and clears both its
	 * "dump" and "DUMP$" subfolders.
	 */
	public static void clearDumpImages() {
		Config cfg = Config.getInstance();
		
		String dumpdir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") + "\\dump";
		PnCfgDirController.clearAllFiles(dumpdir);

		dumpdir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") + "\\DUMP$"; 
		PnCfgDirController.clearAllFiles(dumpdir);
	}
	
	/**
	 * Each entry is passed to delDirFiles, which ignores plain files, so only subdirectories
	 * directly inside are removed and the folder itself stays.
	 */
	private static void clearAllFiles( String strDir ) {
		File f = new File( EtcUtil.safeWindowsPath(strDir) );

		if ( !f.exists() ) return;
		
		File[] dirs = f.listFiles();
		if ( dirs.length<=0 ) return;
		
		for ( int i=0; i<dirs.length; i++ )
			delDirFiles( dirs[i]);

	}
	
	/**
	 * Deletes first, then shows the message, then refreshes both readouts so they reflect the
	 * removal.
	 */
	public void onClearAllCacheImgs() {
		PnCfgDirController.clearDumpImages();
		
		MyFxAlert.showMsgBox("All cache files have been deleted !!!!", MyFxAlert.NORMAL_WAIT);
		
		chkDiskSpace();
		chkCacheFilesSize();
	}
	
	/**
	 * Deletes files and recurses into subfolders before deleting the directory itself, since
	 * File.delete only removes an empty directory; failed deletes are ignored.
	 */
	private static void delDirFiles( File dir ) {
		File[] files;
		
		if ( !dir.exists() ) return;
		if ( !dir.isDirectory() ) return;
		
		files = dir.listFiles();	
		if (files.length>0 ) {
			for ( int i=0; i<files.length; i++ ) {
				File f = files[i];
				if ( f.isFile() )
					f.delete();
				else
					delDirFiles(f);
			}
		}
		
		dir.delete();
	}
	
	/**
	 * Writes only when the text differs from the saved value, then clears the flag so Apply
	 * disables.
	 */
	public void onApply() {
		if ( !hasChanged() ) return;

		Config cfg = Config.getInstance();
		cfg.setString("mView/file/cache/dir", fxImgCacheDirTxf.getText());
		changed.set(false);
	}
}
