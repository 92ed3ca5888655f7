/*
 * Holds application-wide viewer state in one instance that is created when the class loads. The
 * state covers the main windows keyed by their JavaFX Stage, the active window, the popup dialog
 * controllers, the database models, connection and OCR settings, per-modality tile layouts, layout
 * hotkeys and overlay text. Construction reads Config for hotkey overrides and saved overlay text,
 * so Config must be readable before this class is first used. The window helpers go from the
 * active or given MainStgInst to its layout scene controller and side panel. updateSegmentation
 * fills segmentation polygons of the current image into a PNG in the cache directory.
 */
package elbelor.mview;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmSegmentation;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Hotkey;
import elbelor.geom.Pt;
import elbelor.mod.ReportArchiver;
import elbelor.mod.UserModel;
import elbelor.mview.ctr.PnInspectAcdController;
import elbelor.mview.ctr.PnInspectTpnController;
import elbelor.mview.ctr.PopConfigController;
import elbelor.mview.ctr.PopDcmAttrController;
import elbelor.mview.ctr.PopGeneralReportController;
import elbelor.mview.ctr.PopMemoController;
import elbelor.mview.ctr.ScnLayoutController;
import elbelor.mview.ctr.VwLayoutSideController;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.RecentOpenedModel;
import elbelor.mview.mod.checkSessionTask;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.mview.vm.TileLayout;
import elbelor.mview.vm.ViewportDcm;
import elbelor.ol.OverlayText;
import elbelor.util.EtcUtil;
import elbelor.vm.IFinalViewport;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalVariables {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * Eager static creation, so the constructor, and its Config reads, run when GlobalVariables is
	 * first loaded.
	 */
	private static final GlobalVariables instance = new GlobalVariables();
    public static GlobalVariables getInstance() {
        return instance;
    }
    
    /**
     * Instance field initializers run before this body whatever their textual position, so
     * mapHotkeysLayout and overlayText already exist here.
     */
    private GlobalVariables() {
    	setMapHotkeysLayoutDefult();
		loadOverlayText();
    }

    /**
     * Hotkey string to button ID, kept one-to-one in both directions; setHotkey relies on this to
     * move a button to a new key.
     */
    private BiMap<String, String> mapHotkeysLayout = HashBiMap.create();
    private OverlayText overlayText = new OverlayText();
    
    // key: Stage(window), value: MainStgInstance
    private Map<Stage, MainStgInst> mainStgInstMap = new HashMap<Stage, MainStgInst>();
    /**
     * Set only through setActiveMainStgInst; delMainStgInstMap does not clear it.
     */
    private MainStgInst activeMainStgInst = null;
    private PopConfigController popCfgCtr = null;
    private PopDcmAttrController popAttrCtr = null;
    private PopMemoController popMemoCtr = null;
	private PopGeneralReportController popGeneralReportCtr = null;
	
    private DatabaseModel dbmo = null;
    private DatabaseModel dbmoIView = null;
    
	private ReportArchiver _reportArchiver = null;
	
	private String _ivKey = "";
	
	/**
	 * Connection settings stored exactly as given by their setters; each getter returns an empty
	 * string until its setter is called.
	 */
	private String ssh_usr = "";
	private String ssh_host = "";
	private String ssh_pwd = "";
	private String ssh_path = "";	
	
	private UserModel loginUsr = null;
	private checkSessionTask checkSession = null;
	
	private int _iOcrPort = -1; // OCR service port
	private String _iOcrIp = ""; // OCR service IP address

	private Process _processOcr = null;	// OCR server process
	
	/**
	 * Built lazily by initMapLyType on the first setLyType or getLyType call.
	 */
	private Map<String, TileLayout.LYTYPE> _mapLyType = null;
	
	/**
	 * Null when setDicomDir was never called or was given a path that did not exist at that time.
	 */
	Path pathDicomDir = null;
	
	private boolean isAbusOpened = false;

	RecentOpenedModel recentOpened = new RecentOpenedModel();

	/**
	 * A Stage that is already registered has its instance replaced.
	 */
	public void addMainStgInstMap(Stage stg, MainStgInst inst) {
        mainStgInstMap.put(stg, inst);
    }
    public void delMainStgInstMap(Stage stg) {
        mainStgInstMap.remove(stg);
    }
    /**
     * Scans the entries comparing keys with equals; returns null when stg is not registered.
     */
    public MainStgInst getMainStgInst(Stage stg) {
        MainStgInst msi = null;

        Iterator<Map.Entry<Stage, MainStgInst>> itr = mainStgInstMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Stage, MainStgInst> et = itr.next();
            if (et.getKey().equals(stg)) {
                msi = et.getValue();
                break;
            }
        }

        return msi;
    }
    /**
     * Counts entries in HashMap iteration order, which is unspecified, so order is not the window
     * opening order. Returns null when order is negative or at least the map size; with two
     * windows, order 2 gives null.
     */
    public MainStgInst getMainStgs(int order){
        MainStgInst msi = null;
        int count = 0;

        Iterator<Map.Entry<Stage, MainStgInst>> itr = mainStgInstMap.entrySet().iterator();
        while (itr.hasNext()) {
            Map.Entry<Stage, MainStgInst> et = itr.next();
            if(count == order){
                msi = et.getValue();
                break;
            }
            count++;
        }
        return msi;
    }
    public void setActiveMainStgInst(MainStgInst msi) { activeMainStgInst = msi; }
    public MainStgInst getActiveMainStgInst() { return activeMainStgInst; }
	public int getMainStgInstCnt() { return mainStgInstMap.size(); }
	/**
	 * True once two or more windows are registered.
	 */
	public boolean isOpen2ndMainStgInst() { return (mainStgInstMap.size() > 1) ? true : false; }
	// Get the first MainStgInst other than the given one
	public MainStgInst getOpponentMainStgInst(MainStgInst msi) {
	    MainStgInst opp_msi = null;
	
	    Iterator<Map.Entry<Stage, MainStgInst>> itr = mainStgInstMap.entrySet().iterator();
	    while (itr.hasNext()) {
	        Map.Entry<Stage, MainStgInst> et = itr.next();
	        if (!et.getValue().equals(msi)) {
	            opp_msi = et.getValue();
	            break;
	        }
	    }
	
	    return opp_msi;
	}
    
	public void setPopCfgCtr(PopConfigController ctr) { 
		this.popCfgCtr = ctr; 
	}
	public void setPopDcmAttrCtr(PopDcmAttrController ctr) { 
		this.popAttrCtr = ctr; 
	}
	public void setPopMemoCtr(PopMemoController ctr) { this.popMemoCtr = ctr; }
	public void setPopGeneralReportCtr(PopGeneralReportController ctr) { this.popGeneralReportCtr = ctr; }
	
	public PopConfigController getPopCfgCtr() { return this.popCfgCtr; }
	public PopDcmAttrController getPopDcmAttrCtr() { return this.popAttrCtr; }
	public PopMemoController getPopMemoCtr() { return this.popMemoCtr; }
	public PopGeneralReportController getPopGeneralReportCtr() { return this.popGeneralReportCtr; }
	
	/**
	 * Each show and hide call does nothing until the matching controller has been registered
	 * through its setter.
	 */
	public void showPopupConfigDlg() {
		if(this.popCfgCtr != null)
			this.popCfgCtr.getStage().show();
	}
	public void hidePopupConfigDlg() {
		if(this.popCfgCtr != null)
			this.popCfgCtr.getStage().hide();
	}
	public void showPopupDcmAttrDlg() {
		if(this.popAttrCtr != null)
			this.popAttrCtr.getStage().show();
	}
	public void hidePopupDcmAttrDlg() {
		if(this.popAttrCtr != null)
			this.popAttrCtr.getStage().hide();
	}
	public void showPopupMemoDlg() {
		if(this.popMemoCtr != null)
			this.popMemoCtr.getStage().show();
	}
	public void hidePopupMemoDlg() {
		if(this.popMemoCtr != null)
			this.popMemoCtr.getStage().hide();
	}
	/**
	 * Needs both a view model and a registered controller; setInformation runs before show so the
	 * dialog opens with vm's data.
	 */
	public void showPopupGeneralReportDlg(LayoutViewModel vm, PopGeneralReportController.LAUNCH_TYPE type) {
		if (vm != null) {
			if(this.popGeneralReportCtr != null) {
				this.popGeneralReportCtr.setInformation(vm, type);
				this.popGeneralReportCtr.getStage().show();
			}
		}
	}
	public void hidePopupGeneralReportDlg() {
		if(this.popGeneralReportCtr != null)
			this.popGeneralReportCtr.getStage().hide();
	}

	public DatabaseModel getDb() { return dbmo; }
	public void setDb(DatabaseModel m) { dbmo = m; }
	public DatabaseModel getDbIView() { return dbmoIView; }
	public void setDbIView(DatabaseModel m) { dbmoIView = m; }
	
	public ReportArchiver getReportArchiver() { return _reportArchiver; }
	public void setReportArchiver(ReportArchiver reportArchiver) { _reportArchiver = reportArchiver; }
	
	public void setAesIvKey(String s) { _ivKey = s; }
	public String getAesIvKey() { return _ivKey; }

	public void setSshUsr(String s) { ssh_usr = s; }
	public void setSshHost(String s) { ssh_host = s; }
	public void setSshPwd(String s) { ssh_pwd = s; }
	public void setSshPath(String s) { ssh_path = s; }
	public String getSshUsr() { return ssh_usr; }
	public String getSshHost() { return ssh_host; }
	public String getSshPwd() { return ssh_pwd; }	
	public String getSshPath() { return ssh_path; }

	public void setLoginUsr(UserModel usr) { loginUsr = usr; }
	/**
	 * A user with a missing or blank ID or session ID is reported as null, as if nobody were
	 * logged in, but the stored field is left as it is.
	 */
	public UserModel getLoginUsr() { 
		if (loginUsr!=null) {
			if(	loginUsr.getId()==null || loginUsr.getId().isBlank() ||
				loginUsr.getSessionId()==null || loginUsr.getSessionId().isBlank()	) {
				return null;
			}
		}
		return loginUsr; 
	}
	
	public void setCheckSessionTask(checkSessionTask task) {
		this.checkSession = task;
	}

	/**
	 * Does nothing until setCheckSessionTask has supplied a task.
	 */
	public void updateLastAliveAction() {
		if (this.checkSession==null) return;
		this.checkSession.updateLastAliveAction();
	}
	
	public void setOcrPort(int iPort) { _iOcrPort = iPort; }
	public int getOcrPort() { return _iOcrPort; }
	public void setOcrIp(String strIp) { _iOcrIp = strIp; }
	public String getOcrIp() { return _iOcrIp; }
	
	/**
	 * Destroys any process held before storing the new one, so passing null ends and forgets the
	 * current OCR process.
	 */
	public void setOcrProcess(Process ocrProcess) {
		if(_processOcr != null) {
			_processOcr.destroy();
		}
		_processOcr = ocrProcess;
	}
	/**
	 * A process that has exited is cleared through setOcrProcess(null), so this returns null
	 * rather than a dead process.
	 */
	public Process getOcrProcess() {
		if(_processOcr == null) return null;
		if(_processOcr.isAlive() == false) setOcrProcess(null);
		return _processOcr;
	}
	/**
	 * Reads the process's standard output to end of stream, so it blocks until that stream closes.
	 * Each line is re-terminated with "\n". On a read error it logs at trace level and returns
	 * null.
	 */
	public String getProcessCmdBuffer(Process process) {
		if(process == null) return null;

		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		StringBuffer readBuffer = new StringBuffer();
		String line = null;
		try {
			while((line = bufferedReader.readLine()) != null) {
				readBuffer.append(line).append("\n");
			}

			return readBuffer.toString();
		}catch(Exception e) {
			log.trace("process command : " + e.getMessage());
			e.printStackTrace();
		}

		return null;
	}
	
	/**
	 * Default layouts for modality codes; any modality not listed falls back to TILE_FULL in
	 * getLyType.
	 */
	private void initMapLyType() {
		_mapLyType = new HashMap<String, TileLayout.LYTYPE>();
		
		_mapLyType.put("US", TileLayout.LYTYPE.TILE_QUAD);
		_mapLyType.put("MG", TileLayout.LYTYPE.TILE_PAIR_H);
		_mapLyType.put("CR", TileLayout.LYTYPE.TILE_PAIR_H);
		_mapLyType.put("CT", TileLayout.LYTYPE.TILE4);
		_mapLyType.put("MR", TileLayout.LYTYPE.TILE4);
		_mapLyType.put("BM", TileLayout.LYTYPE.TILE_FULL);
		_mapLyType.put("DX", TileLayout.LYTYPE.TILE_FULL);
		_mapLyType.put("ECG", TileLayout.LYTYPE.TILE_FULL);
		_mapLyType.put("SPIRO", TileLayout.LYTYPE.TILE_FULL);
		_mapLyType.put("ES", TileLayout.LYTYPE.TILE4);
		_mapLyType.put("OP", TileLayout.LYTYPE.TILE4);
	}
	/**
	 * Initializes the defaults first so that the other modalities keep their default layouts after
	 * this override.
	 */
	public void setLyType(String strModality, TileLayout.LYTYPE lyType) {
		if (_mapLyType==null) initMapLyType(); 
		_mapLyType.put(strModality, lyType);
	}
	/**
	 * Keys match exactly: "CT" gives TILE4, while "ct" or an unlisted "XA" gives TILE_FULL.
	 */
	public TileLayout.LYTYPE getLyType(String strModality) {
		if (_mapLyType==null) initMapLyType(); 
		return _mapLyType.getOrDefault(strModality, TileLayout.LYTYPE.TILE_FULL);
	}
	
	public Path getDicomDir() {
		return pathDicomDir;
	}
	/**
	 * Keeps the path only if it exists now; otherwise the field becomes null and isViewer returns
	 * false.
	 */
	public void setDicomDir(String path) {
		pathDicomDir = Paths.get(path);
		if (!Files.exists(pathDicomDir)) pathDicomDir = null;
	}
	/**
	 * Checks existence again on each call, so a directory removed after setDicomDir makes this
	 * false.
	 */
	public boolean isViewer() {
		if (pathDicomDir==null) return false;
		return Files.exists(pathDicomDir); 
	}
	
    /**
     * Only acts when the active window shows the LY scene and has a current view model. It saves
     * the view model's getWkl value and the study instance UID, joined by a comma, under
     * mView/lastloaded and writes the config. The UID part is empty when there is no study model.
     */
    public void updateCurrentData() {
        if(this.getActiveMainStgInst() == null) return;
        MainStgInst msi = this.getActiveMainStgInst();
        if(!msi.getCurScn().equals(MainStgInst.MVSCN.LY)) return;

        ScnLayoutController lyctr = msi.getScnLayoutController();
        if(lyctr != null) {
            LayoutViewModel vm = lyctr.getCurViewModel();
            if(vm == null) return;
            
            StringJoiner sj = new StringJoiner(",");
            sj.add(vm.getWkl());
            sj.add(vm.getSmo()!=null ? vm.getSmo().getStdinstuid() : "");
            Config.getInstance().setString("mView/lastloaded", sj.toString());
            Config.getInstance().Save(null);
        }
    }

	/**
	 * Picks the inspector panel by side aspect: bottom-horizontal uses the Tpn inspector, any
	 * other aspect uses the Acd one.
	 */
	public void updateFigure(boolean bMPR) {
        final MainStgInst msi = this.getActiveMainStgInst();
        if(msi == null) return;
		final VwLayoutSideController lySideCtr = msi.getScnLayoutController().getLySideCtr();
		if(lySideCtr == null) return;
		if(lySideCtr.isSideAspectBottomHor()) {
			PnInspectTpnController inspTpnCtr = lySideCtr.getInspTpnCtr();
			inspTpnCtr.getAmFigureCtr().updateFigure(bMPR);
		}
		else {
			PnInspectAcdController inspActCtr = lySideCtr.getInspAcdCtr();
			inspActCtr.getAmFigureCtr().updateFigure(bMPR);
		}
	}

	/**
	 * Same panel choice as updateFigure but for the window of the given Stage; copies AmGlobal's
	 * current shape, point style and line style into that panel's selectors.
	 */
	public void updateSideCtr(Stage stg) {
		AmGlobal amg = AmGlobal.getInstance();

        final MainStgInst msi = this.getMainStgInst(stg);
        if(msi == null) return;
		final VwLayoutSideController lySideCtr = msi.getScnLayoutController().getLySideCtr();
		if(lySideCtr == null) return;
		if(lySideCtr.isSideAspectBottomHor()) {
			PnInspectTpnController inspTpnCtr = lySideCtr.getInspTpnCtr();
			inspTpnCtr.getAmFigureCtr().setSelect(amg.getAmShape(), true);
			inspTpnCtr.getAmPointCtr().setSelect(amg.getAmPointStyle(), true);
			inspTpnCtr.getAmLineCtr().setSelectStyle(amg.getAmLineStyle(), true);
		} else {
			PnInspectAcdController inspActCtr = lySideCtr.getInspAcdCtr();
			inspActCtr.getAmFigureCtr().setSelect(amg.getAmShape(), true);
			inspActCtr.getAmPointCtr().setSelect(amg.getAmPointStyle(), true);
			inspActCtr.getAmLineCtr().setSelectStyle(amg.getAmLineStyle(), true);
		}
	}

	/**
	 * Regenerates the PNG only for segmentation shapes; null or other shapes are ignored.
	 */
	public void updateSegmentation(IAmObj amo) {
		if(amo != null && amo.getShapeType() == AmGlobal.AM_SHAPE.SEGMENTATION) {
			updateSegmentation();
		}
	}
	/**
	 * Requires an active main window, since its scene controller is read without a null check.
	 */
	public void updateSegmentation() {
		final ScnLayoutController lyctr = this.getActiveMainStgInst().getScnLayoutController();
		Config cfg = Config.getInstance();
		// The cache directory comes from config, with "c:\pacsdata" used when the key is unset;
		// the segmentation subfolder is created when missing.
		String segmentationPath = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") 
				+ File.separator + "segmentation";

		File theDir = new File(segmentationPath); 
		if(!theDir.exists()) { 
			theDir.mkdirs();
		}

		final LayoutViewModel vm = lyctr.getCurViewModel();
		if (vm != null) {
			// Works only on the viewport of the current tile, and only when it is a ViewportDcm.
			IFinalViewport ivp = vm.getIvp(vm.getTilePaging().getItemCur());
			if (ivp instanceof ViewportDcm vp) {
				int srn = vp.getSrn();
				int iin = vp.getIin();
				// Looks up the annotation set for the viewport's getSrn and getIin values with no
				// MPR plane.
				AnnMea am = vm.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined);
				// One file per image and user: the SOP instance UID, then "_User_", then the last
				// login user made usable in a Windows path, then ".png".
				String fielpath = segmentationPath 
						+ File.separator
						+ vp.getImgCur().getSopInstUid()
						+ "_User_"
						+ EtcUtil.safeWindowsPath(cfg.getString("mView/login/lastuser"))
						+ ".png";
				// delete old file
				File file2delete = new File(fielpath);
				// Deleting first means an image with no drawable segmentation ends up with no
				// file, because the write below happens only when a polygon was filled.
				file2delete.delete();

				// Image size comes from the dataset's Columns and Rows values.
				int width = Integer.parseInt(vm.getDs().findValue("Columns", "0")); 
				int height = Integer.parseInt(vm.getDs().findValue("Rows", "0"));
				// A new TYPE_3BYTE_BGR image starts all black, so every pixel outside the filled
				// polygons stays black.
				BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR); 
				Graphics gc = image.getGraphics(); 

				boolean bExistSegmentation = false;
				if(am != null) {
					for(IAmObj amObj : am.getAmObjs()) {
						if(amObj.getShapeType() == AmGlobal.AM_SHAPE.SEGMENTATION) {
							AmSegmentation amSegment = (AmSegmentation)amObj;
							List<Pt> pts = amSegment.getSorcPoints();

							// A segmentation with no points is skipped and does not count as
							// existing.
							if(pts.size() == 0) continue;

							// The int casts drop the fraction of each coordinate, so x = 10.7 is
							// drawn at 10.
							int[] xPoints = new int[pts.size()];
							int[] yPoints = new int[pts.size()];
							
							for(int n=0; n<pts.size(); n++) {
								xPoints[n] = (int)pts.get(n).x;
								yPoints[n] = (int)pts.get(n).y;
							}
							
							// Treats color components as fractions from 0 to 1, scales them and
							// rounds; 0.5 gives 0.5 × 255 + 0.5 = 128. The clamps below keep any
							// value outside that range within 0 to 255.
							int r = (int)(amSegment.getColor().getRed() * 255.0 + 0.5);
							int g = (int)(amSegment.getColor().getGreen() * 255.0 + 0.5);
							int b = (int)(amSegment.getColor().getBlue() * 255.0 + 0.5);
							
							r = (r > 255 ? 255 : r < 0 ? 0 : r);
							g = (g > 255 ? 255 : g < 0 ? 0 : g);
							b = (b > 255 ? 255 : b < 0 ? 0 : b);

							gc.setColor(new Color(r, g, b));
							// Polygons are filled in list order, so later segments paint over
							// earlier ones where they overlap.
							gc.fillPolygon(xPoints, yPoints, pts.size());

							bExistSegmentation = true;
						}
					}
				}
				
				gc.dispose();

				// The PNG is written only if at least one segment was filled; a write failure is
				// logged at trace level and otherwise ignored.
				if(bExistSegmentation) {
					try {
						ImageIO.write(image, "png", new File(fielpath));
					}
					catch(IOException e) {
						log.trace("updateSegmentation : " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public BiMap<String, String> getMapHotkeysLayout() { return this.mapHotkeysLayout; }
	/**
	 * forcePut drops any other key bound to btnID and any other button bound to hotkey.
	 * setHotkey("F5", "Zoom") therefore removes the default F3 binding for Zoom.
	 */
	public void setHotkey(String hotkey, String btnID) {
		mapHotkeysLayout.forcePut(hotkey, btnID);
	}
	/**
	 * Resets to the four defaults, then applies each config override that is not the "_NO_VALUE_"
	 * marker, compared case-insensitively. Overrides go through setHotkey, so a configured key
	 * that equals another default can take it over. If mView/hotkey/zoom holds F2's string, Select
	 * loses its key.
	 */
	public void setMapHotkeysLayoutDefult() {
		mapHotkeysLayout.clear();
		mapHotkeysLayout.put(new Hotkey(KeyCode.F2).toString(), "Select");
		mapHotkeysLayout.put(new Hotkey(KeyCode.F3).toString(), "Zoom");
		mapHotkeysLayout.put(new Hotkey(KeyCode.F3, false, false, true).toString(), "Zoom Fit");
		mapHotkeysLayout.put(new Hotkey(KeyCode.F4).toString(), "Pan");
		
		String hotkey = Config.getInstance().getString("mView/hotkey/select", "_NO_VALUE_");
		if(hotkey.compareToIgnoreCase("_NO_VALUE_") != 0) {
			this.setHotkey(hotkey, "Select");
		}
		
		String hotkey1 = Config.getInstance().getString("mView/hotkey/zoom", "_NO_VALUE_");
		if(hotkey1.compareToIgnoreCase("_NO_VALUE_") != 0) {
			this.setHotkey(hotkey1, "Zoom");
		}
		
		String hotkey2 = Config.getInstance().getString("mView/hotkey/zoom fit", "_NO_VALUE_");
		if(hotkey2.compareToIgnoreCase("_NO_VALUE_") != 0) {
			this.setHotkey(hotkey2, "Zoom Fit");
		}
		
		String hotkey3 = Config.getInstance().getString("mView/hotkey/pan", "_NO_VALUE_");
		if(hotkey3.compareToIgnoreCase("_NO_VALUE_") != 0) {
			this.setHotkey(hotkey3, "Pan");
		}
	}
	
	public OverlayText getOverlayText() {
        return overlayText;
    }
	/**
	 * Fills the existing overlayText object from the JSON saved under mView/overlay/save.
	 */
	protected void loadOverlayText() {
		String overlaytextdata = Config.getInstance().getString("mView/overlay/save");
		overlayText.fromJsonString(overlaytextdata);
	}

	
	private StudyModel smo = null;
	public void setSmo(StudyModel smo) {
		this.smo = smo;
	}
	public StudyModel getSmo() {
		return this.smo;
	}
	
	/**
	 * Stored and read only through this pair of accessors.
	 */
	public void setIsAbusOpened(boolean value) {
		isAbusOpened = value;
	}
	public boolean getIsAbusOpened() {
		return isAbusOpened;
	}

	/**
	 * The same RecentOpenedModel is returned on every call; it is created along with the
	 * singleton.
	 */
	public RecentOpenedModel getRecentOpened() {
		return this.recentOpened;
	}
}
