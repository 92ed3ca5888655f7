/*
 * Drives the image layout screen: it hosts a left content layout and an optional right compare
 * layout inside the main pane, builds the toolbars, and routes each toolbar, hotkey and mouse
 * action to whichever side is selected. Selection is kept in bSelCompLyVw and only counts while
 * compareModeProp is Compare or Split, so most handlers repeat the same choice: right side if
 * selected in those modes, otherwise left. initialize wires the panes and the sync button, and
 * afterInit, which needs the scene, builds the toolbars, creates the left, right and side
 * sub-controllers and attaches the layout-type and MPR-cell properties whose listeners apply
 * changes to view models. changeLayoutType and changeMprCellType set a guard flag so the toolbar
 * can mirror a view model without applying the value to it again. Files, directories and DICOMDIR
 * media are loaded into the selected side, and report, plugin, OCR and second-window actions start
 * here.
 */
package elbelor.mview.ctr;

import com.google.common.collect.BiMap;

import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.robot.Robot;
import javafx.scene.text.TextAlignment;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import elbelor.ams.AnnMea;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Hotkey;
import elbelor.ctr.PopDcmSendController;
import elbelor.etc.HeapSizeTmChk;
import elbelor.etc.Pair;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxDynamicToolBar;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.fx.MyFxResizedTracker;
import elbelor.fx.MyFxSceneController;
import elbelor.fx.MyFxToggleSplitMenuButton;
import elbelor.img.SerializableBi;
import elbelor.jna.WindowTools;
import elbelor.mod.OCRBot;
import elbelor.mod.ReportArchiver;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.App;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.dcm.DcmFileConverter;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.PatientHistory;
import elbelor.mview.plugin.PluginModel;
import elbelor.mview.plugin.PluginStubSvr;
import elbelor.mview.plugin.Plugins;
import elbelor.mview.vm.HistoryViewModel;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.mview.vm.Magnifier;
import elbelor.mview.vm.TileLayout;
import elbelor.util.EtcUtil;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.media.DicomDirReader;

public class ScnLayoutController extends MyFxOCRController {
	@FXML AnchorPane fxScnLyApn;
	@FXML MenuBar fxMenuBar;
	@FXML AnchorPane fxTopApn;			// 툴바 등이 위치. Screen Scene의 Top위치에 위치함
	@FXML AnchorPane fxMainApn;			// 실제 Study Image가 위치하는 AnchorPane
	@FXML AnchorPane fxSideApn;		// History View, Inspector 창이 위치 함. Verticle/Horizontal Mode 을 고려해서 사용되는 AnchorPane
	@FXML Button fxGoWorklistBtn;		// Worklist scn으로 전환하는 Button
	@FXML ToolBar fxSttTbr;
	@FXML ProgressBar fxPbMemory;
	@FXML Label fxSttLbl1;
	@FXML Label fxSttLbl2;
	@FXML Label fxSttLbl3;
	@FXML Label fxSttLbl4;
	@FXML MenuItem miCheckUpdate;
	
	

	/**
	 * Layout 화면을 표시하기 위한 Sub scene 의 AnchorPane (Normal Layout에 대한 Content area, Compare 화면에 대한 Content area)
	 */
	private AnchorPane lyContentApn = new AnchorPane();			// Content area용 (Normal Layout 제어, Compare 시 왼쪽 Area)
	private AnchorPane lyCompareApn = new AnchorPane();			// Compare 화면시 오른쪽 Area
	/**
	 * Layout 화면 관리 Controller. Scene마다 초기화 시 Sub scene이 초기화되며 초기화된 Controller를 포인팅 함.
	 * Compare(비교) 창이 열려 있지 않을 때에는 lyContCtr의 View Model을 수행.
	 * 그렇지 않을 때에는 lyContCtr. lyCompCtr 두곳의 View Model Instance 중 선택된 view model을 조작 함.
	 */
	private VwLayoutContController lyContCtr = null;
	/**
	 * Compare(비교) 창 Controller
	 */
	private VwLayoutCompController lyCompCtr = null;

	/**
	 * 현재의 Layout 모드가 MPR Mode인지 일반 Mode 인지 저장.
	 */
	private boolean isMprMode = false;
	/**
	 * Compare/Split 모드에서 Compare View (오른쪽 Area)가 선택된 상태인지 저장.
	 */
	private boolean bSelCompLyVw = false;
	/**
	 * Layout Controller인 Contents 창과, Compare 창 각각의 창의 크기 조절 시 Tracker.
	 */
	MyFxResizedTracker contApnResizedTracker = new MyFxResizedTracker(lyContentApn);
	/**
	 * Compare 창의 크기 조절 Tracker
	 */
	MyFxResizedTracker compApnResizedTracker = new MyFxResizedTracker(lyCompareApn);
	/**
	 * Tile Layout 선택용 Layout Editor popup controller
	 */
	PopLayoutEditorController popLayoutEditorCtr = null;
	/**
	 * Layout Window를 Verticle 모드인지 저장.
	 */
	private boolean bAspectVert = false;
	/**
	 * Compare 모드에서 양쪽 View 를 동기화 할지 여부를 나타내는 Flag
	 */
	private boolean bCompareSync = false;
	/**
	 * Overlay button centred at the bottom of the main pane; it is visible only in Compare or
	 * Split mode and each click flips bCompareSync, swapping between the two chain icons built in
	 * initialize.
	 */
	private Button syncBtn = new Button();
	private ImageView unsyncIv = null;
	private ImageView syncIv = null;
	protected Magnifier magnifier = null;
	/**
	 * Created as a daemon timer, so it never keeps the JVM alive on its own; afterInit schedules
	 * the heap check on it once a second, and the hide handler of a second window cancels that
	 * window's timer.
	 */
	private Timer tmHeapChk = new Timer(true);

	/**
	 * Maps a hotkey string, as produced by Hotkey.toString, to a toolbar item id; the key filter
	 * looks it up forward to fire buttons, and makeToolBar1 uses its inverse to put the shortcut
	 * into button captions.
	 */
	BiMap<String, String> mapBtnCode = null;

	/**
	 * Side panel sizes: the widths apply when the side panel sits left of the main pane, the
	 * heights when it sits above it; the INSP value is used when side tab index 1 is selected and
	 * the HIST value for every other tab.
	 */
	public final static double SIDEPN_W_HIST = 150.0;
	public final static double SIDEPN_W_INSP = 200.0;
	public final static double SIDEPN_H_HIST = 105.0;
	public final static double SIDEPN_H_INSP = 150.0;


	/**
	 * Normal and compact toolbar button sizes; compact sizes apply while toolbar 1 is narrower
	 * than TOOLBAR_LIMIT_WIDTH, so at 1024 pixels buttons shrink to 50x50 and at 1025 they return
	 * to 80x60 (110 wide for split menu buttons).
	 */
	static final double TOOLBTN_WIDTH_SMALL = 50;
	static final double TOOLBTN_WIDTH = 80;
	static final double TOOLBTN_HEIGHT_SMALL = 50;
	static final double TOOLBTN_HEIGHT = 60;
	static final double TOOLBTN_GOTOSTUDYLIST_WIDTH = 100;
	static final int TOOLBAR_LIMIT_WIDTH = 1025;


	/**
	 * 1 : File, Mouse 모드 등의 버튼이 위치한 toolbar.
	 * 2 : Compare, MPR, Rotate, Layout 등이 위치한 toolbar.
	 * 3 : Plug-in toolbar.
	 */
	private MyFxDynamicToolBar tbar1 = new MyFxDynamicToolBar();
	private MyFxDynamicToolBar tbar2 = new MyFxDynamicToolBar();
	private ToolBar tbar3 = new ToolBar();

	/**
	 * Installed in afterInit as a scene event filter for every key event type, so it sees keys
	 * before the focused control does.
	 */
	private EventHandler<KeyEvent> keyEventHdlr = null;
	private KeyCodeCombination kbCtrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);

	/**
	 * Its listener calls onSetCompareMode, so setting this property re-lays out the panes at once;
	 * History stands for the single-layout mode.
	 */
	private ObjectProperty<HistoryViewModel.Type> compareModeProp = new SimpleObjectProperty<>(HistoryViewModel.Type.History);		// Compare/Split 모드 선택된 상태 관리하기 위한 객체
	private TimeSpan ts = new TimeSpan();
	protected BooleanProperty zoomfitProp = new SimpleBooleanProperty(false);
	/**
	 * Side whose layout started a drag; set by onLyMouseDragged and cleared on every
	 * onLyMouseReleased, whether or not a drop happened.
	 */
	Initializable dragLyCtr = null;
	Initializable moveLyCtr = null;
	
	private VwLayoutSideController lySideCtr = null;

	// Magnifier
	private BooleanProperty bShowMagnifierProp = new SimpleBooleanProperty(false);
	
	/**
	 * Guards set by changeLayoutType and changeMprCellType: while true, the matching property
	 * listener returns before applying the value, so the toolbar can reflect a view model's state
	 * without changing that view model again.
	 */
	private boolean bCtlUpdOnly_lyType = false;
	private boolean bCtlUpdOnly_clType = false;
	/**
	 * Hold enum ordinals; the listeners in afterInit ignore values outside the enum's range. A
	 * property only notifies on change, so setting the ordinal it already holds does nothing.
	 */
	private IntegerProperty lyTypeProp = new SimpleIntegerProperty(0);
	private IntegerProperty mprCellTypeProp = new SimpleIntegerProperty(0);
	

	/**
	 * 주요 Title Menu 기능은 class로 분리해서 처리함.
	 */
	TopMenuController tmc = new TopMenuController();
	
	/**
	 * Mirrors the persisted zoom fit setting; resize, MPR cell change and the zoom fit menu
	 * consult it before refitting.
	 */
	public Boolean getZoomfitProp() {
		return this.zoomfitProp.get();
	}
	public void setZoomfitProp(Boolean bZoomfit) {
		this.zoomfitProp.set(bZoomfit);
	}
	
	/**
	 * Paired with endTimeSpan: the span started here is ended there and its text shown in status
	 * label 2.
	 */
	public void beginTimeSpan(String s) {
		this.ts.beg(s);
	}
	
	public void endTimeSpan() {
		// Posted with runLater so it can be called from a worker thread; the span ends when the FX
		// thread runs the task, not at the call itself.
		Platform.runLater(() -> { this.fxSttLbl2.setText(this.ts.end()); });
	}
	
	public AnchorPane getScnLyApn() { return this.fxScnLyApn; }
	public void setLbl1(String s) { this.fxSttLbl1.setText(s); }
	public void setLbl2(String s) { this.fxSttLbl2.setText(s); }
	public void setLbl3(String s) { this.fxSttLbl3.setText(s); }
	public void setLbl4(String s) { this.fxSttLbl4.setText(s); }
	
	/**
	 * True only for Compare or Split; History and any other type count as the single-layout mode,
	 * in which the right side is never used.
	 */
	public boolean isCompareOrSplitMode() {
		if (compareModeProp.get() != HistoryViewModel.Type.Compare
				&& compareModeProp.get() != HistoryViewModel.Type.Split) {
			return false;
		}
		return true;
	}
	
	public VwLayoutContController getLyContCtr() { return this.lyContCtr; }
	public VwLayoutCompController getLyCompCtr() { return this.lyCompCtr; }

	/**
	 * 현재 선택된 Layout viewModel controller를 리턴해 줌.
	 */
	public VwLayoutContController getLayoutController() {
		// Outside Compare/Split the left controller is returned even when bSelCompLyVw is still
		// true from an earlier compare session.
		if (isCompareOrSplitMode()) {
			if (this.isSelectedLyCompareView()) {
				return this.getLyCompCtr();
			} else {
				return this.getLyContCtr();
			}
		} else {
			return this.getLyContCtr();
		}
	}
	
	/**
	 * Set by toolbar_mpr: true after the left controller builds an MPR view, false when the MPR
	 * toggle is cleared.
	 */
	public void setIsMprMode(boolean isMpr) { this.isMprMode = isMpr; }
	public boolean getIsMprMode() { return this.isMprMode; }
	
	/**
	 * Read by many handlers, but it only decides anything while isCompareOrSplitMode is true.
	 */
	public boolean isSelectedLyCompareView() { return this.bSelCompLyVw; }
	
	/**
	 * Turned on when Compare is entered and by the sync button; onSetCompareMode turns it off when
	 * the mode goes back to single layout.
	 */
	public boolean isCompareSync() { return this.bCompareSync; }

	/**
	 * 해당 Layout Type에 대한 버튼의 String ID 를 return
	 * @param lyType layout type
	 * @return ID String
	 */
	private String getSidLyTogBtn(TileLayout.LYTYPE lyType) {
		// Returned ids must equal the keys given to addItemRepository in makeToolBar2 and the
		// names in the reset strings; a type without a case here returns null, which the fire
		// methods treat as nothing to do.
		String sid = null;
		switch (lyType) {
		case TILE_FULL:  sid = "Full"; break;
		case TILE_PAIR_H:  sid = "Pair"; break;
		case TILE_2PAIR: sid = "2 Pair"; break;
		case TILE_PAIR_V:  sid = "Pair(V)"; break;
		case TILE_QUAD: sid = "Quad"; break;
		case TILE4: sid = "Tile"; break;
		case TILE5: sid = "5x5"; break;
		case TILE6: sid = "6x6"; break;
		default: break;
		}
		return sid;
	}
	
	/**
	 * Same contract for MPR cell types; these ids are registered in makeToolBar2 and listed in
	 * changeMprCellType's reset string.
	 */
	private String getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE cellType) {
		String sid = null;
		switch (cellType) {
		case MPR_QUAD: sid = "MPR Quad"; break;
		case MPR_ORTH: sid = "Orthogonal"; break;
		case MPR_LADV: sid = "Ladder V"; break;
		case MPR_LADH: sid = "Ladder H"; break;
		case MPR_FULL: sid = "MPR FULL"; break;
		default: break;
		}
		return sid;
	}
	
	/**
	 * Finds the first plugin whose title matches the literal and starts it through launchBus; a
	 * disabled match shows a warning and stops, and no match is only written to the trace log.
	 */
	public void fireBreastUsBtn() {
		List<PluginModel> pmos = Plugins.getInstance().getAll();
		boolean find = false;
		for (PluginModel pmo : pmos) {
			if ("Breast US".equals(pmo.getTtl()) == false) continue;
			if (!pmo.isEnable()) {
				MyFxAlert.showWarningBox("The Breast US plugin is disabled.", MyFxAlert.NORMAL_WAIT);
				return;
			}
			launchBus(pmo);
			find = true;
			break;
		}
		if (find == false)
			log.trace("ERROR !!! Did not Find Breast US");
	}
	/**
	 * Despite the parameter name, true enables the Mass toggle and false disables it; the toggle
	 * stays visible either way.
	 */
	public void setEnableSegment3dBtn(boolean visible) {
		ToggleButton togBtn = (ToggleButton) this.tbar1.getNode("Mass");
		togBtn.disableProperty().set(visible ? false : true);
	}
	
	/**
	 * fire runs the toggle's action, so select mode is entered exactly as if the user clicked it,
	 * including the side-tab switch in toolbar_select.
	 */
	public void fireSelectToggleBtn() {
		ToggleButton togBtn = (ToggleButton) this.tbar1.getNode("Select");
		togBtn.fire();
	}
	
	/**
	 * Firing a layout toggle runs its action, which sets lyTypeProp, so the layout reaches the
	 * view models through the normal listener path.
	 */
	public void fireLyToggleBtn(TileLayout.LYTYPE lyType) {
		String sid = getSidLyTogBtn(lyType); if (sid == null) return;
		ToggleButton togBtn = (ToggleButton) this.tbar2.getNode(sid);
		togBtn.fire();
	}
	public void fireLyToggleBtn(LayoutCellMprBase.MPRCELL_TYPE cellType) {
		String sid = getSidLyTogBtn(cellType); if (sid == null) return;
		ToggleButton togBtn = (ToggleButton) this.tbar2.getNode(sid);
		togBtn.fire();
	}
	
	/**
	 * Only changes the toggle's state; setSelected does not run toolbar_mpr, so no MPR view is
	 * built or left here.
	 */
	public void setSelectMprToggleBtn(boolean bSelect) {
		ToggleButton togBtn = (ToggleButton) this.tbar2.getNode("MPR");
		togBtn.setSelected(bSelect);
	}
	
	

	/**
	 * Shows the plugin's image in a borderless Swing frame sized to the image and centred on the
	 * screen: on a 1920x1080 screen an 800x600 image is placed at (560, 240). The call is then
	 * logged with plugin name, action and SOP UID.
	 */
	public void setPluginResult(SerializableBi sbi, String strPluginName, String strDidWhat, String strSopUid) {
		BufferedImage bi = sbi.getBi();
		// Plug-in 결과 이미지를 테두리 없는 창으로 화면 중앙에 표시
		JFrame f = new JFrame();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		f.setUndecorated(true);
		ImageIcon image = new ImageIcon(bi);
		JLabel lbl = new JLabel(image);
		f.getContentPane().add(lbl);
		f.setSize(image.getIconWidth(), image.getIconHeight());
		int x = (screenSize.width - f.getSize().width) / 2;
		int y = (screenSize.height - f.getSize().height) / 2;
		f.setLocation(x, y);
		f.setVisible(true);
		log.trace(strPluginName + " " + strDidWhat + ": " + strSopUid);
	}
	/**
	 * Looks the study up by instance UID only in the side that getLayoutController would pick; the
	 * other side is never searched, so a study shown only there yields whatever that side's lookup
	 * returns for a miss.
	 */
	public LayoutViewModel getViewModel(String strStdInstUid) {
		if (isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				return this.lyCompCtr.getViewModel(strStdInstUid);
			} else {
				return this.lyContCtr.getViewModel(strStdInstUid);
			}
		} else {
			return this.lyContCtr.getViewModel(strStdInstUid);
		}
	}

	/**
	 * Same side choice as getLayoutController; returns the selected side's current view model.
	 */
	public LayoutViewModel getCurViewModel() {
		if (isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				return this.lyCompCtr.getCurViewModel();
			} else {
				return this.lyContCtr.getCurViewModel();
			}
		} else {
			return this.lyContCtr.getCurViewModel();
		}
	}

	/**
	 * A press on the right layout selects it only in Compare or Split mode; a press on any other
	 * side selects the left. The pressed side's current tab is pushed to the history view, then
	 * onSelectedLyVw repaints the highlight and mirrors that side's layout into the toolbar.
	 */
	public void onLyMousePressed(Initializable lyctr) {
		if (lyctr.equals(this.lyCompCtr))  {
			// Compare Layout (Right area) 영역이 선택되었을 때.
			if (this.isCompareOrSplitMode() == true) {
				this.bSelCompLyVw = true;
				Tab tabCurr = this.lyCompCtr.fxTabPn.getSelectionModel().getSelectedItem();
				if (tabCurr != null) {
					this.lyCompCtr.setHistoryView(tabCurr);
				}
			}
		} else {
			this.bSelCompLyVw = false;
			Tab tabCurr = this.lyContCtr.fxTabPn.getSelectionModel().getSelectedItem();
			if (tabCurr != null) {
				this.lyContCtr.setHistoryView(tabCurr);
			}
		}
		this.onSelectedLyVw();
	}
	
	/**
	 * Drag and Drop 동작
	 * @param lyctr
	 */
	public void onLyMouseDragged(Initializable lyctr) {
		dragLyCtr = lyctr;
	}
	
	/**
	 * Drag 중이던 Layout 을 반대편 Layout 영역에 놓으면 tab 을 이동
	 * @param lyctr
	 * @param x
	 * @param y
	 */
	public void onLyMouseReleased(Initializable lyctr, double x, double y) {
		// A drop counts only in Compare or Split mode. For a drag from the left, x must lie past
		// one left-pane width plus the 2-pixel margin and before twice that, so with a 500-pixel
		// pane 502 < x < 1004. For a drag from the right, x must lie within one such width to the
		// left of zero, -502 < x < 0. In both cases y must lie within the source pane's height.
		if (dragLyCtr != null && this.isCompareOrSplitMode()) {
			if (dragLyCtr.equals(lyContCtr)) {
				double dw = lyContentApn.getWidth() + 2.0;
				double dw2 = (lyContentApn.getWidth() + 2.0) * 2;
				double dh = lyContentApn.getHeight();
				if (x > dw && x < dw2 && y >= 0 && y < dh) {
					onDragAndDropCont2Comp();
				}
			} else if (dragLyCtr.equals(lyCompCtr)) {
				double dw = lyCompareApn.getWidth() + 2.0;
				double dh = lyCompareApn.getHeight();
				if (x > -dw && x < 0 && y >= 0 && y < dh) {
					onDragAndDropComp2Cont();
				}
			}
		}
		// Cleared whatever the outcome, so a later release without a new drag never moves a tab.
		dragLyCtr = null;
	}
	
	/**
	 * The magnifier follows the pointer only while it is both shown and selected; its top-left
	 * corner is set so the pointer is at its centre, e.g. a 200x200 magnifier with the pointer at
	 * (500, 300) moves to (400, 200).
	 */
	public void onLyMouseMove(double x, double y) {
		if (magnifier.isShown()) {
			if (magnifier.isSelected()) {
				double dX = x - magnifier.getWidth() / 2;
				double dY = y - magnifier.getHeight() / 2;
				magnifier.move(dX, dY);
			}
		}
	}
	
	public VwLayoutSideController getLySideCtr() { return this.lySideCtr; }

	/**
	 * 해당 Controller의 GUI 초기화
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Runs when the FXML is loaded, before the controller's scene is ready; anything that
		// needs scene sizes, the toolbars or the sub-controllers waits for afterInit.
		this.ocrBot = new OCRBot(OCRBot.OCRTYPE.singleLine);
		
		Config cfg = Config.getInstance();
		this.mapBtnCode = GlobalVariables.getInstance().getMapHotkeysLayout();
		
		// Zoom fit defaults to on when the configuration has no stored value.
		this.setZoomfitProp(cfg.getBoolean("mView/toolbar/zoomfit", true));
		
		fxMainApn.setStyle("-fx-background-color: #000000;");
		lyContentApn.setStyle("-fx-background-color: #707070;");
		lyCompareApn.setStyle("-fx-background-color: #707070;"); 	// default state is invisible.
		
		fxMainApn.getChildren().add(lyContentApn);
		fxMainApn.getChildren().add(lyCompareApn);
		
		// Both sub panes start anchored to fill the main pane; the right one stays hidden until
		// onSetCompareMode anchors the two side by side.
		MyFxGui.setAnchor(fxMainApn, lyContentApn, 0.0, 0.0, 0.0, 0.0);
		MyFxGui.setAnchor(fxMainApn, lyCompareApn, -1.0, 0.0, 0.0, 0.0);
		lyCompareApn.setVisible(false);
		
		/**
		 * Go worklist 버튼 설정
		 */
		fxGoWorklistBtn.setOnAction((e) -> {
			// Switches this window's stage to the worklist scene and, when comparing, strips the
			// blank images that compare sync may have inserted.
			GlobalVariables gv = GlobalVariables.getInstance();
			gv.getMainStgInst(getStage()).changeScn(MainStgInst.MVSCN.WK);
			if (isCompareOrSplitMode()) {
				goBackToOriginalImageSet();
			}
		});
		
		// Every change of the compare mode property re-anchors the panes through onSetCompareMode.
		compareModeProp.addListener(new ChangeListener<HistoryViewModel.Type>() {
			@Override
			public void changed(ObservableValue<? extends HistoryViewModel.Type> observable, HistoryViewModel.Type oldValue, HistoryViewModel.Type newValue) {
				onSetCompareMode(newValue);
			}
		});
		// Each pane informs its own layout controller when its size changes; the null checks cover
		// resizes arriving before afterInit has created the controllers.
		contApnResizedTracker.tracking(new MyFxResizedTracker.IResizedTracker() {
			@Override
			public void onResized(double w, double h) {
				if (lyContCtr != null) {
					lyContCtr.onLyApnResized();
				}
			}
		});
		compApnResizedTracker.tracking(new MyFxResizedTracker.IResizedTracker() {
			@Override
			public void onResized(double w, double h) {
				if (lyCompCtr != null) {
					lyCompCtr.onLyApnResized();
					log.trace(String.format("cont : %d, comp : %d", (int) lyContentApn.getWidth(), (int) lyCompareApn.getWidth()));
				}
			}
		});
		
		// The update indicator is recomputed every time the showing state of the menu holding this
		// item changes.
		if (miCheckUpdate.getParentMenu() != null) {
			Menu parentMenu = miCheckUpdate.getParentMenu();
			parentMenu.showingProperty().addListener(e -> checkNewUpdateAvailable());
		}
		
		// Compare Mode Synchronize Button
		unsyncIv = new ImageView(new Image(this.getClass().getResource("/ico/unchain4_64.png").toString()));
		syncIv = new ImageView(new Image(this.getClass().getResource("/ico/chain4_64.png").toString()));
		// Both chain icons share one effect that raises brightness and removes saturation, so they
		// render light and grey.
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(0.9);
		ca.setContrast(0.0);
		ca.setHue(0.0);
		ca.setSaturation(0.0);
		unsyncIv.setEffect(ca);
		syncIv.setEffect(ca);
		syncBtn.setStyle("-fx-text-fill: #e0e0e0");
		syncBtn.setStyle("-fx-background-color : #00000050");
		syncBtn.setGraphic(this.unsyncIv);
		fxMainApn.getChildren().add(syncBtn);
		// Places the button at the bottom centre from the pane's current size; updateSyncBtn
		// repeats this calculation on resize and aspect changes.
		double pos_syncbtn_x = fxMainApn.getWidth() / 2 - syncBtn.getWidth() / 2;
		double pos_syncbtn_y = fxMainApn.getHeight() - syncBtn.getHeight();
		syncBtn.setLayoutX(pos_syncbtn_x);
		syncBtn.setLayoutY(pos_syncbtn_y);
		syncBtn.setVisible(false);
		// Each click flips sync, but sync is forced off when the right side has no current view
		// model. syncAllLyCont then re-applies the layout and pads or un-pads both sides to match.
		syncBtn.setOnMouseClicked((event) -> {
			this.bCompareSync = !this.bCompareSync;
			if (this.lyCompCtr.getCurViewModel() == null) this.bCompareSync = false;		// compare 시 lycompctr에 viewmodel 없으면, off 시킴
			if (this.bCompareSync) {
				syncBtn.setGraphic(this.syncIv);
			} else {
				syncBtn.setGraphic(this.unsyncIv);
			}
			syncAllLyCont();
		});
		
		// Viewer mode disables the way back to the worklist.
		this.fxGoWorklistBtn.setDisable(GlobalVariables.getInstance().isViewer());
	}
	
	/**
	 * Needs a current view model on both sides, else returns at once. Both sides first get the
	 * selected side's layout type through onChangeLayoutType. Blank images are always stripped;
	 * with sync on, compareTwoVmAndAddBlank then adds them again, in asymmetric form when the two
	 * sides are on different pages, e.g. left page 0 and right page 2.
	 */
	private void syncAllLyCont() {
		LayoutViewModel vmCont = this.lyContCtr.getCurViewModel();
		LayoutViewModel vmComp = this.lyCompCtr.getCurViewModel();
		if (vmCont == null || vmComp == null) {
			return;
		}
		if (this.bSelCompLyVw) {
			this.onChangeLayoutType(vmComp.getLayoutType());
		} else {
			this.onChangeLayoutType(vmCont.getLayoutType());
		}
		if (this.bCompareSync) {
			log.trace("synced.");
			goBackToOriginalImageSet();
			
			boolean isTomoCompare = vmCont.getIsTomoVm() | vmComp.getIsTomoVm();
			if (vmCont.getTilePaging().getPageCur() == vmComp.getTilePaging().getPageCur()) {
				log.trace("symmetric sync");
				this.lyContCtr.compareTwoVmAndAddBlank(false);
			} else {
				log.trace("asymmetric sync");
				this.lyContCtr.compareTwoVmAndAddBlank(true);
			}
		} else {
			log.trace("unsynced.");
			goBackToOriginalImageSet();
		}
	}

	/**
	 * Scene 이 준비된 후 Magnifier, Key event, Toolbar, Sub controller 등을 설정
	 */
	@Override
	public void afterInit() {
		// Called once the scene exists; the magnifier is created over fxScnLyApn's current width
		// and height and kept hidden until showMagnifier is called.
		super.afterInit();
		
		this.magnifier = new Magnifier(this.fxScnLyApn, 0, 0, this.fxScnLyApn.getWidth(), this.fxScnLyApn.getHeight());
		magnifier.hide();

		// 마우스 왼쪽/오른쪽 버튼 클릭시 Magnifier hide
		fxScnLyApn.setOnMousePressed(e -> {
			// A primary or secondary press anywhere on the screen closes a visible magnifier.
			if (e.getButton().equals(MouseButton.PRIMARY) || e.getButton().equals(MouseButton.SECONDARY)) {
				if (magnifier.isShown()) {
					hideMagnifier();
				}
			}
		});
		
		fxScnLyApn.setOnMouseMoved(e -> {
			onLyMouseMove(e.getX(), e.getY());
		});
		
		Scene scn = this.getRoot().getScene();
		// Ctrl+C captures the selected side. Any other key press first fires every toolbar button
		// and menu item whose id the hotkey maps to; then F1 starts the OCR search and TAB scrolls
		// the side panel and is consumed. A remaining key goes to the left view model and, in
		// Compare or Split, also to the right one, and is consumed if either handles it.
		this.keyEventHdlr = new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				LayoutViewModel ivm1 = null;
				LayoutViewModel ivm2 = null;
				ivm1 = lyContCtr.getCurViewModel();
				ivm2 = lyCompCtr.getCurViewModel();
				// Checked before the hotkey map, so Ctrl+C always captures and never reaches a
				// hotkey binding.
				if (kbCtrlC.match(ke) && ke.getEventType().equals(KeyEvent.KEY_PRESSED)) {
					if (isCompareOrSplitMode()) {
						if (bSelCompLyVw) {
							lyCompCtr.capture();
						}  else {
							lyContCtr.capture();
						}
					} else {
						lyContCtr.capture();
					}
				} else if (ke.getEventType().equals(KeyEvent.KEY_PRESSED)) {
					// Both toolbars and their menu items are searched with the same id, so an id
					// present in more than one place fires each of them.
					String strBtnCode = mapBtnCode.get(Hotkey.fromKeyEvent(ke).toString());
					if (strBtnCode != null) {
						ButtonBase btn;
						MenuItem menuitem;
						btn = (ButtonBase) tbar1.getNode(strBtnCode);
						if (btn != null) btn.fire();
						menuitem = tbar1.getMenu(strBtnCode);
						if (menuitem != null) menuitem.fire();
						btn = (ButtonBase) tbar2.getNode(strBtnCode);
						if (btn != null) btn.fire();
						menuitem = tbar2.getMenu(strBtnCode);
						if (menuitem != null) menuitem.fire();
					}
					if (ke.getCode().equals(KeyCode.F1)) {
						ScnLayoutController.this.firePidOcrBtn();
						return;
					} else if (ke.getCode().equals(KeyCode.TAB)) {
						ScnLayoutController.this.getLySideCtr().scrollToAreaBelowVisible();
						ke.consume();
						return;
					}

					// The right side receives the key only in Compare or Split mode, and receives
					// it even when the left side has already handled it.
					if (ivm1 != null && ivm1.onKeyDn(ke)) ke.consume();
					if (isCompareOrSplitMode()) {
						if (ivm2 != null && ivm2.onKeyDn(ke)) ke.consume();
					}
				} else if (ke.getEventType().equals(KeyEvent.KEY_RELEASED)) {
				}
			}
		};
		scn.addEventFilter(KeyEvent.ANY, keyEventHdlr);
		
		// toolbar 정의
		this.makeToolBar1();
		// Compact sizes apply below TOOLBAR_LIMIT_WIDTH to all three toolbars. The plugin toolbar
		// width comes from its item count, which includes its leading label: 3 items give 3*50+30
		// = 180 when compact or 3*80 = 240 otherwise, and toolbar 2's right anchor is kept at that
		// width plus 100.
		tbar1.widthProperty().addListener((obs, oldWidth, newWidth) -> {
			log.trace("Toolbar1 width  {} -> {} ", oldWidth, newWidth);
			
			this.setToolbarButtonSize(tbar1.getItems(), newWidth.intValue() < TOOLBAR_LIMIT_WIDTH);
			this.setToolbarButtonSize(tbar2.getItems(), newWidth.intValue() < TOOLBAR_LIMIT_WIDTH);
			this.setToolbarButtonSize(tbar3.getItems(), newWidth.intValue() < TOOLBAR_LIMIT_WIDTH);
			log.trace("toolbar2 width = {}", tbar2.widthProperty().get());
			
			double widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH;
			if (tbar3.isVisible()) {
				if (newWidth.intValue() < TOOLBAR_LIMIT_WIDTH) {
					widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH_SMALL + 30;
				} else {
					widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH;
				}
			} else {
				widthPluginToolbar = 0;
			}
			tbar3.setPrefWidth(widthPluginToolbar);
			AnchorPane.setRightAnchor(this.tbar2, widthPluginToolbar + 100.0);	// plug-in 아이콘 영역
		});
		this.makeToolBar2();
		StageModeMgr msmode = StageModeMgr.getInstance();
		// Keeps toolbar toggle states in step with mode changes made anywhere, including hotkeys
		// and other controllers; middle and right button changes have no toolbar button to update.
		msmode.setListener(new StageModeMgr.IModeChangeListener() {
			@Override
			public void onStageModeChanged(StageModeMgr.StageMode mode) {
				onStgModeChanged(mode);
			}
			
			@Override
			public void onLeftMouseModeChanged(StageModeMgr.MouseMode mode) {
				onMouseLbModeChanged(mode);
			}

			@Override
			public void onMiddleMouseModeChanged(StageModeMgr.MouseMode mode) {
			}

			@Override
			public void onRightMouseModeChanged(StageModeMgr.MouseMode mode) {
			}

			@Override
			public void onMouseWheelModeChanged(StageModeMgr.WheelMode mode) {
				onMouseWhlModeChanged(mode);
			}
		});
		
		// Toolbar 3 sits at the same top offset as toolbar 2, anchored on the right;
		// addPlugin2ToolBar3 appends plugin buttons after the label added here.
		this.fxTopApn.getChildren().add(this.tbar3);
		AnchorPane.setRightAnchor(this.tbar3, 100.0);// plug-in 아이콘 영역
		AnchorPane.setTopAnchor(this.tbar3, 70.0);
		tbar3.setPrefHeight(32.0);
		tbar3.getItems().add(new Label("Plug-in"));
		
		// Left and right controllers are created from FXML with this controller as parent and
		// anchored with a 2-pixel margin inside their panes, the margin that onLyMouseReleased
		// adds in its drop test.
		this.lyContCtr = (VwLayoutContController) MyFxController.create(this.getClass().getResource("/elbelor/mview/vw/VwLayoutCont.fxml"), this.getStage(), this);
		Parent lyContPrt = this.lyContCtr.getRoot();
		this.lyContentApn.getChildren().add(lyContPrt);
		MyFxGui.setAnchor(this.lyContentApn, lyContPrt, 2.0, 2.0, 2.0, 2.0);
		
		this.lyCompCtr = (VwLayoutCompController) MyFxController.create(this.getClass().getResource("/elbelor/mview/vw/VwLayoutComp.fxml"), this.getStage(), this);
		Parent lyCompPrt = this.lyCompCtr.getRoot();
		this.lyCompareApn.getChildren().add(lyCompPrt);
		MyFxGui.setAnchor(this.lyCompareApn, lyCompPrt, 2.0, 2.0, 2.0, 2.0);
		
		// get Inspector & Search default UI controller
		this.lySideCtr = (VwLayoutSideController) MyFxController.create(this.getClass().getResource("/elbelor/mview/vw/VwLayoutSide.fxml"), this.getStage(), this);
		Parent lySidePrt = this.lySideCtr.getRoot();
		this.fxSideApn.getChildren().add(lySidePrt);
		MyFxGui.setAnchor(this.fxSideApn, lySidePrt, 0.0, 0.0, 0.0, 0.0);
		
		// Sub-controller afterInit runs only after all three are created and attached to their
		// panes.
		this.lyContCtr.afterInit();
		this.lyCompCtr.afterInit();
		this.lySideCtr.afterInit();

		// A layout chosen on the toolbar or in the layout editor popup arrives here as an ordinal;
		// ordinals outside the enum are ignored, and the guard flag lets changeLayoutType tick
		// buttons without re-applying the layout.
		lyTypeProp.addListener(new ChangeListener<Number> () {
			@Override
			public void changed(ObservableValue<? extends Number> ov,
				Number oldv, Number newv) {
				int n = (int) newv;
				if (n < 0 || n >= TileLayout.LYTYPE.values().length) return;
				TileLayout.LYTYPE ly = TileLayout.LYTYPE.values()[n];
				if (bCtlUpdOnly_lyType == true) return;
				onChangeLayoutType(ly);
			}
		});

		// Same path for MPR cell types: an out-of-range ordinal or a set guard stops it, otherwise
		// onChangeMprCellType applies the type to the selected side.
		mprCellTypeProp.addListener(new ChangeListener<Number> () {
			@Override
			public void changed(ObservableValue<? extends Number> ov,
				Number oldv, Number newv) {
				int n = (int) newv;
				if (n < 0 || n >= LayoutCellMprBase.MPRCELL_TYPE.values().length) return;
				LayoutCellMprBase.MPRCELL_TYPE cl = LayoutCellMprBase.MPRCELL_TYPE.values()[n];
				if (bCtlUpdOnly_clType == true) return;
				onChangeMprCellType(cl);
			}
		});

		// Set after the toolbars and listeners exist so the mode listener can tick the Select
		// toggle.
		msmode.setStageMode(StageModeMgr.StageMode.SEL);

		HeapSizeTmChk heapchk = new HeapSizeTmChk();
		// The check runs on the timer thread, so label and bar are updated through runLater. Byte
		// counts are divided by 1.024E9 for the label, so 2.048E9 bytes shows as 2.00; the bar
		// shows usage over heap, e.g. 1 of 4 gives 0.25, and 0 when usage is 0.
		heapchk.setListener(new HeapSizeTmChk.IHeapSizeTmChkListener() {
			@Override
			public void onCheck(long heap, long usage, long free) {
				String s = String.format("heap:%.02f, usage:%.02f, free:%.02f (GB)",
					(float) heap / 1.024E9F,
					(float) usage / 1.024E9F,
					(float) free / 1.024E9F);
				Platform.runLater(() -> { 
					if (usage != 0) {
						fxPbMemory.setProgress((double)usage / (double)heap);
					} else {
						fxPbMemory.setProgress(0);
					}
					fxSttLbl1.setText(s);
				});
			}
		});

		// First check immediately, then every 1000 ms for the life of the timer.
		tmHeapChk.scheduleAtFixedRate(heapchk, 0, 1000);
		
		// Called here as well as on menu display so the indicator is correct before the menu is
		// ever opened.
		checkNewUpdateAvailable();
	}
	
	@Override
	protected void onScnResized() {
		log.trace("ScnLayoutController onScnResized");
		double w = fxMainApn.getWidth();
		if (this.isCompareOrSplitMode()) {
			lyContentApn.setPrefWidth((w / 2) - 2);
			lyCompareApn.setPrefWidth((w / 2) - 2);
			log.trace(String.format("TTT : %d", (int) ((w / 2) - 2)));
		}
		if (this.getZoomfitProp()) {
			if (this.isCompareOrSplitMode() && this.isSelectedLyCompareView()) {
				if (this.getLyCompCtr() != null) {
					this.getLyCompCtr().zoomFit(true);
				}
			}
			if (this.getLyContCtr() != null) {
				this.getLyContCtr().zoomFit(true);
			}
		}
		super.onScnResized();
		updateSyncBtn();
	}
	
	
	/**
	 * 가로/세로 Aspect 전환 시 Main, Side panel 의 anchor 들을 재설정
	 */
	@Override
	protected void onScnAspectChanged(boolean bVer) {
		// A size refresh is skipped when the orientation did not change, unless Compare or Split
		// needs both halves laid out again.
		boolean bCallSizeRefresh = true;
		if (bAspectVert == bVer) {
			bCallSizeRefresh = false;
		}

		bAspectVert = bVer;
		// The top offset is the menu bar plus the toolbar pane, the bottom offset the status bar;
		// with 25 and 140 the top is 165, and in vertical mode with the history tab the main pane
		// then starts at 165 + 105 = 270.
		double t_anc = this.fxMenuBar.getHeight() + this.fxTopApn.getHeight();
		double b_anc = this.fxSttTbr.getHeight();
		// Constraints are cleared first because the two orientations anchor different edges;
		// otherwise an anchor left over from the other orientation would keep pulling the panes.
		AnchorPane.clearConstraints(fxMainApn);
		AnchorPane.clearConstraints(fxSideApn);
		if (!bVer) {	// Horizontal case
			// 선택된 Side tab 에 따라 side area 폭 결정
			double width = SIDEPN_W_HIST;	// default
			// Side tab index 1 gets the wider inspector width; every other index uses the history
			// width.
			if (lySideCtr.getSelectedTab() == 1) {
				width = SIDEPN_W_INSP;
			}
			AnchorPane.setLeftAnchor(fxMainApn, width);
			AnchorPane.setTopAnchor(fxMainApn, t_anc);
			AnchorPane.setRightAnchor(fxMainApn, 0.0);
			AnchorPane.setBottomAnchor(fxMainApn, b_anc);

			AnchorPane.setLeftAnchor(fxSideApn, 0.0);
			AnchorPane.setTopAnchor(fxSideApn, t_anc);
			AnchorPane.setBottomAnchor(fxSideApn, b_anc);
			fxSideApn.setPrefWidth(width);
			
			if (this.lySideCtr != null) {
				this.lySideCtr.onChangeBottomPos(false);
			}
		} else {	// Verticle case
			double height = SIDEPN_H_HIST;
			if (lySideCtr.getSelectedTab() == 1) {
				height = SIDEPN_H_INSP;
			}
			
			AnchorPane.setLeftAnchor(fxMainApn, 0.0);
			AnchorPane.setTopAnchor(fxMainApn, t_anc + height);
			AnchorPane.setRightAnchor(fxMainApn, 0.0);
			AnchorPane.setBottomAnchor(fxMainApn, b_anc);

			AnchorPane.setLeftAnchor(fxSideApn, 0.0);
			AnchorPane.setTopAnchor(fxSideApn, t_anc);
			AnchorPane.setRightAnchor(fxSideApn, 0.0);
			
			fxSideApn.setPrefHeight(height);

			if (lySideCtr != null) {
				this.lySideCtr.onChangeBottomPos(true);
			}
		}
		if (bCallSizeRefresh || this.isCompareOrSplitMode()) {
			super.sizeRefresh();
			updateSyncBtn();
		}
	}
	
	public boolean isShowMagnifier() { return this.bShowMagnifierProp.get(); }
	
	/**
	 * Only the SCROLL wheel mode has a toolbar toggle; other wheel modes leave it untouched.
	 */
	private void onMouseWhlModeChanged(StageModeMgr.WheelMode mode) {
		Node node;
		if (mode == StageModeMgr.WheelMode.SCROLL) {
			ToggleButton tgb;
			node = tbar1.getNode("Scroll");
			if (node != null && node instanceof ToggleButton) {
				tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		}
	}
	
	/**
	 * Each toggle shows whether the left-button default belongs to its stage mode; Mass is ticked
	 * for either segmentation mode. Nodes that are missing or not toggles are skipped.
	 */
	private void onStgModeChanged(StageModeMgr.StageMode mode) {
		Node node;
		ToggleButton tgb;
		
		node = tbar1.getNode("Select");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SEL));
		}
		
		node = tbar1.getNode("AnnMea");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS));
		}
		
		node = tbar1.getNode("Mass");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGA)
				|| StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SGE));
		}
	}
	
	/**
	 * The left-button mode without modifiers decides which tool toggle is ticked; Zoom may be a
	 * plain toggle or a split menu toggle, so both types are handled. The stage-mode toggles are
	 * refreshed afterwards.
	 */
	private void onMouseLbModeChanged(StageModeMgr.MouseMode mode) {
		Node node;
		ToggleButton tgb;
		MyFxToggleSplitMenuButton tsb;
		
		StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(StageModeMgr.Modifier.class));
		node = tbar1.getNode("Magnifier");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(lbmouseMode == StageModeMgr.MouseMode.MAG);
		}
		node = tbar1.getNode("Zoom");
		if (node != null) {
			if (node instanceof ToggleButton) {
				tgb = (ToggleButton) node;
				tgb.setSelected(lbmouseMode == StageModeMgr.MouseMode.ZOOM);
			} else if (node instanceof MyFxToggleSplitMenuButton) {
				tsb = (MyFxToggleSplitMenuButton) node;
				tsb.setSelected(lbmouseMode == StageModeMgr.MouseMode.ZOOM);
			}
		}
		node = tbar1.getNode("Pan");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(lbmouseMode == StageModeMgr.MouseMode.PAN);
		}
		node = tbar1.getNode("Brightness");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(lbmouseMode == StageModeMgr.MouseMode.BRT);
		}
		node = tbar1.getNode("Slice Pos.");
		if (node != null && node instanceof ToggleButton) {
			tgb = (ToggleButton) node;
			tgb.setSelected(lbmouseMode == StageModeMgr.MouseMode.SLP);
		}
		onStgModeChanged(StageModeMgr.getInstance().getStageMode());
	}
	
	/**
	 * Hides the magnifiers held by both layout controllers; the screen-level magnifier is closed
	 * separately by hideMagnifier.
	 */
	private void setOffMagnifier() {
		this.lyCompCtr.hideMagnifier();
		this.lyContCtr.hideMagnifier();
	}
	
	/**
	 * Clears annotation and measurement selection in each side's current view model, regardless of
	 * which side is selected.
	 */
	private void setDeselectAms() {
		LayoutViewModel vmc = this.lyCompCtr.getCurViewModel();
		if (vmc != null) vmc.deselectAms();
		vmc = this.lyContCtr.getCurViewModel();
		if (vmc != null) vmc.deselectAms();
	}
	
	/**
	 * Toolbar 1 의 버튼들을 생성하고 배치
	 */
	private void makeToolBar1() {
		// Toolbar 1 occupies the top row and leaves 100 pixels free on the right.
		this.fxTopApn.getChildren().add(this.tbar1);
		AnchorPane.setLeftAnchor(this.tbar1, 0.0);
		AnchorPane.setRightAnchor(this.tbar1, 100.0);
		AnchorPane.setTopAnchor(this.tbar1, 0.0);
		
		// Every item is stored under an id with addItemRepository; the reset string at the end
		// decides which ids are shown, and getNode and the hotkey map use the same ids.
		Button btnOpenDir = MyFxGui.makeButton(this.getClass().getResource("/ico/open1_24.png"), "Open Dir.", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnOpenDir.setTooltip(new Tooltip("Open files in selected directory"));
		tbar1.addItemRepository("Open Dir.", btnOpenDir);
		btnOpenDir.setOnAction(e -> onOpenDirectory((ActionEvent) null));
		btnOpenDir.setDisable(GlobalVariables.getInstance().isViewer());

		Button btnOpenFile = MyFxGui.makeButton(this.getClass().getResource("/ico/open2_24.png"), "Open File", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnOpenFile.setTooltip(new Tooltip("Open files"));
		tbar1.addItemRepository("Open File", btnOpenFile);
		btnOpenFile.setOnAction(e -> onOpenFile((ActionEvent) null));
		btnOpenFile.setDisable(GlobalVariables.getInstance().isViewer());

		Button btnUpload = MyFxGui.makeButton(this.getClass().getResource("/ico/upload1_24.png"), "Upload", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnUpload.setTooltip(new Tooltip("DICOM file upload t oserver"));
		tbar1.addItemRepository("Upload", btnUpload);
		btnUpload.setOnAction(e -> toolbar_upload());
		btnUpload.setDisable(GlobalVariables.getInstance().isViewer());

		Button btnConvert = MyFxGui.makeButton(this.getClass().getResource("/ico/convert1_24.png"), "Convert", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnConvert.setTooltip(new Tooltip("Convert DICOM to image file"));
		tbar1.addItemRepository("Convert", btnConvert);
		// Convert, Attribute and Clipboard act on the selected side in Compare or Split mode and
		// on the left side otherwise.
		btnConvert.setOnAction((e) -> {
			if (this.isCompareOrSplitMode()) {
				if (this.bSelCompLyVw) {
					this.lyCompCtr.convert();
				}  else {
					this.lyContCtr.convert();
				}
			} else {
				this.lyContCtr.convert();
			}
		});
		
		Button btnUsbPub = MyFxGui.makeButton(this.getClass().getResource("/ico/usb_24.png"), "USB | CD Publish", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnUsbPub.setTooltip(new Tooltip("USB / CD Publish"));
		tbar1.addItemRepository("USB | CD Publish", btnUsbPub);
		btnUsbPub.setOnAction(e -> toolbar_usbpublish());
		btnUsbPub.setDisable(GlobalVariables.getInstance().isViewer());

		Button btnDcmAttr = MyFxGui.makeButton(this.getClass().getResource("/ico/attribute1_24.png"), "Attribute", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnDcmAttr.setTooltip(new Tooltip("View DICOM attributes"));
		tbar1.addItemRepository("Attribute", btnDcmAttr);
		btnDcmAttr.setOnAction((e) -> {
			if (this.isCompareOrSplitMode()) {
				if (this.bSelCompLyVw) {
					this.lyCompCtr.showAttribute();
				}  else {
					this.lyContCtr.showAttribute();
				}
			} else {
				this.lyContCtr.showAttribute();
			}
		});
		
		Button btnClipboard = MyFxGui.makeButton(this.getClass().getResource("/ico/cut1_24.png"), "Clipboard", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnClipboard.setTooltip(new Tooltip("Copy DICOM to clipboard image"));
		tbar1.addItemRepository("Clipboard", btnClipboard);
		btnClipboard.setOnAction((e) -> {
			if (this.isCompareOrSplitMode()) {
				if (this.bSelCompLyVw) {
					this.lyCompCtr.capture();
				}  else {
					this.lyContCtr.capture();
				}
			} else {
				this.lyContCtr.capture();
			}
		});
		
		MyFxToggleSplitMenuButton btnReport = MyFxGui.makeToggleSplitMenuButton(
				this.getClass().getResource("/ico/report1_24.png"),
				"Report",
				110,
				TOOLBTN_HEIGHT);
		btnReport.setTooltip(new Tooltip("Show report"));
		tbar1.addItemRepository("Report", btnReport);
		// The report toggle behaves as a plain button: onReport runs and the toggle is cleared
		// again afterwards.
		btnReport.setOnAction(e -> {
			TimeSpan ts = new TimeSpan();
			ts.beg("General Report");
			onReport();
			ts.end();
			btnReport.setSelected(false);
		});
		MenuItem menuNewReport = new MenuItem("Create New Report");
		tbar1.addMenuItem("Create New Report", menuNewReport);
		menuNewReport.setOnAction(e -> onNewReport());
		btnReport.getItems().addAll(menuNewReport);

		ToggleButton btnMagnifier = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/magnifier1_24.png"), "Magnifier", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMagnifier.setTooltip(new Tooltip("Toggle Magnifier"));
		tbar1.addItemRepository("Magnifier", btnMagnifier);
		btnMagnifier.setOnAction(e -> toolbar_magnifier(btnMagnifier));
		
		Label lblWheel = MyFxGui.makeLabel(this.getClass().getResource("/ico/scroll1_24.png"), "Wheel");
		tbar1.addItemRepository("Wheel", lblWheel);
		
		String btnId, btnText, strShortCut;
		// Inverse map from item id to hotkey, used for captions: if Select is bound to key text K
		// the caption becomes Select(K), and with no binding it stays Select.
		BiMap<String, String> invMapBtnCode = this.mapBtnCode.inverse();
		
		btnId = "Scroll";
		btnText = btnId;
		ToggleButton btnScroll = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/scroll1_24.png"), btnText, TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnScroll.setTooltip(new Tooltip("Scroll"));
		tbar1.addItemRepository(btnId, btnScroll);
		// Scroll sets the wheel mode for the no-modifier state only.
		btnScroll.setOnAction(e -> StageModeMgr.getInstance().setWheelMode(Map.of(
			EnumSet.noneOf(StageModeMgr.Modifier.class), StageModeMgr.WheelMode.SCROLL)));
		
		btnId = "Select";
		strShortCut = invMapBtnCode.get(btnId) == null ? "" : invMapBtnCode.get(btnId).toString();
		btnText = btnId + (strShortCut.isEmpty() ? "" : "(" + strShortCut + ")");
		ToggleButton btnSelect = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/select1_24.png"), btnText, TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnSelect.setTooltip(new Tooltip("Select"));
		tbar1.addItemRepository("Select", btnSelect);
		btnSelect.setOnAction((e) -> toolbar_select());
		
		btnId = "Zoom";
		strShortCut = invMapBtnCode.get(btnId) == null ? "" : invMapBtnCode.get(btnId).toString();
		btnText = btnId + (strShortCut.isEmpty() ? "" : "(" + strShortCut + ")");
		MyFxToggleSplitMenuButton btnZoom = MyFxGui.makeToggleSplitMenuButton(this.getClass().getResource("/ico/zoom1_24.png"), btnText, 110, TOOLBTN_HEIGHT);
		btnZoom.setTooltip(new Tooltip("Zoom"));
		tbar1.addItemRepository(btnId, btnZoom);
		btnZoom.setOnAction(e -> toolbar_zoom(btnZoom));
		
		btnId = "Zoom Fit";
		strShortCut = invMapBtnCode.get(btnId) == null ? "" : invMapBtnCode.get(btnId).toString();
		btnText = btnId + (strShortCut.isEmpty() ? "" : "(" + strShortCut + ")");
		CheckMenuItem menuZoomFit = new CheckMenuItem(btnText);
		
		tbar1.addMenuItem(btnId, menuZoomFit);
		menuZoomFit.setOnAction(e -> toolbar_zoomfit(menuZoomFit));
		// The check mark starts from the stored setting, the same value initialize put in
		// zoomfitProp.
		menuZoomFit.setSelected(Config.getInstance().getBoolean("mView/toolbar/zoomfit", true));
		btnZoom.getItems().addAll(menuZoomFit);
		btnZoom.setDisable(false);
		
		btnId = "Pan";
		strShortCut = invMapBtnCode.get(btnId) == null ? "" : invMapBtnCode.get(btnId).toString();
		btnText = btnId + (strShortCut.isEmpty() ? "" : "(" + strShortCut + ")");
		ToggleButton btnPan = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/pan1_24.png"), btnText, TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnPan.setTooltip(new Tooltip("Pan"));
		tbar1.addItemRepository("Pan", btnPan);
		btnPan.setOnAction(e -> toolbar_pan(btnPan));
		
		Label lblMouse = MyFxGui.makeLabel(this.getClass().getResource("/ico/mouse1_lbtn_24.png"), "Mouse");
		tbar1.addItemRepository("Mouse", lblMouse);
		
		ToggleButton btnAnnMea = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/annmea_24.png"), "Ann.Mea.", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnAnnMea.setTooltip(new Tooltip("Annotation / Measure"));
		tbar1.addItemRepository("AnnMea", btnAnnMea);
		btnAnnMea.setOnAction(e -> toolbar_annotation_measure(btnAnnMea));
		
		ToggleButton btnBrt = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/brightness1_24.png"), "Brightness", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnBrt.setTooltip(new Tooltip("Brightness"));
		tbar1.addItemRepository("Brightness", btnBrt);
		btnBrt.setOnAction(e -> toolbar_brightness(btnBrt));
		
		ToggleButton btnSlicePos = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/position_24.png"), "Slice Pos.", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		tbar1.addItemRepository("Slice Pos.", btnSlicePos);
		btnSlicePos.setTooltip(new Tooltip("Slice position"));
		// Slice position takes over the left mouse button after closing the magnifier and
		// annotation selection; unselecting returns the left button to the default mode.
		btnSlicePos.setOnAction(e -> {
			if (btnSlicePos.isSelected()) {
				this.setOffMagnifier();
				this.setDeselectAms();
				StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.SLP);
			} else {
				StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
			}
		});

		Button btnConfig = MyFxGui.makeButton(this.getClass().getResource("/ico/config1_24.png"), "Configuration", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnConfig.setTooltip(new Tooltip("Configuration"));
		tbar1.addItemRepository("Configuration", btnConfig);
		btnConfig.setOnAction(e -> { GlobalVariables.getInstance().showPopupConfigDlg(); });

		// tbar1.reset rebuilds the visible items from this list of ids; a name must match an
		// addItemRepository key above for its item to appear.
		String strItemArr = "Open Dir.,Open File,Donwload,Upload,Convert,USB | CD Publish,Attribute,Clipboard,Report/#Mouse,Magnifier,Select,Zoom,Pan,AnnMea,Brightness,Slice Pos.,Mass/Configuration,Test";
		tbar1.reset(strItemArr);

		// Brightens each item's icon and stops items from keeping focus; the casts expect any
		// graphic to be an ImageView.
		for (Node node : tbar1.getNodes()) {
			ImageView iv = null;
			if (node instanceof Button) {
				iv = (ImageView) ((Button) node).getGraphic();
			} else if (node instanceof ToggleButton) {
				iv = (ImageView) ((ToggleButton) node).getGraphic();
			} else if (node instanceof MyFxToggleSplitMenuButton) {
				iv = (ImageView) ((MyFxToggleSplitMenuButton) node).getGraphic();
			} else if (node instanceof Label) {
				iv = (ImageView) ((Label) node).getGraphic();
			}
			if (iv != null) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				iv.setEffect(ca);
			}
			MyFxGui.avoidCtlFocus(node, fxMainApn);
		}
	}
	
	/**
	 * Enables or disables the Upload and USB/CD Publish buttons together; both must already be
	 * registered in toolbar 1.
	 */
	public void setBtnsDisable(boolean disable) {
		Node uploadBtnNode = tbar1.getNode("Upload");
		Button uploadBtn = (Button)uploadBtnNode;
		Node usbExportBtnNode = tbar1.getNode("USB | CD Publish");
		Button usbExportBtn = (Button)usbExportBtnNode;
		
		uploadBtn.setDisable(disable);
		usbExportBtn.setDisable(disable);
	}
	
	private void makeToolBar2() {
		// Toolbar 2 sits 70 pixels below the top; its right anchor of 420 is replaced by plugin
		// width plus 100 once plugins are added or toolbar 1 is resized.
		this.fxTopApn.getChildren().add(this.tbar2);
		AnchorPane.setLeftAnchor(this.tbar2, 0.0);
		AnchorPane.setRightAnchor(this.tbar2, 420.0);
		AnchorPane.setTopAnchor(this.tbar2, 70.0);
		
		ToggleButton btnCompare = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/compare1_24.png"), "Compare", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		ToggleButton btnSplit = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/split1_24.png"), "Split", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnCompare.setTooltip(new Tooltip("Compare"));
		tbar2.addItemRepository("Compare", btnCompare);
		btnCompare.setOnAction(e -> toolbar_compare(btnCompare, btnSplit));
		btnSplit.setTooltip(new Tooltip("Split"));
		tbar2.addItemRepository("Split", btnSplit);
		btnSplit.setOnAction(e -> toolbar_split(btnSplit, btnCompare));

		Button btnCompareWnd = MyFxGui.makeButton(this.getClass().getResource("/ico/comparewnd_24.png"), "2 Windows", 100, TOOLBTN_HEIGHT);
		btnCompareWnd.setTooltip(new Tooltip("Compare with 2nd windows"));
		tbar2.addItemRepository("2 Windows", btnCompareWnd);
		// Opens a second main-stage instance on a non-modal stage owned by this window. When that
		// stage is hidden, its heap timer and worklist timer are cancelled.
		btnCompareWnd.setOnAction((e) -> {
			Stage ownstg = this.getStage();
			Stage stg = new Stage();
			stg.initModality(Modality.NONE);
			stg.initOwner(ownstg);
			
			MainStgInst msi = new MainStgInst();
			msi.create(stg);
			stg.addEventHandler(WindowEvent.WINDOW_HIDDEN, ev -> { msi.getScnLayoutController().tmHeapChk.cancel(); msi.getScnWorklistController().tmScn.cancel(); });
			log.trace("ScnLayoutController.makeToolBar2() MainStgInst 2nd instance = " + msi.getInstno());
		});

		ToggleButton btnCompareWndSync = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/chain1_24.png"), "Win.Sync.", 100, TOOLBTN_HEIGHT);
		btnCompareWndSync.setTooltip(new Tooltip("Synchronize with 2nd windows"));
		tbar2.addItemRepository("Win.Sync.", btnCompareWndSync);
		// The toggle's new state is copied to the other window's toggle, so both windows show the
		// same Win.Sync. state.
		btnCompareWndSync.setOnAction((e)->{
			boolean b = btnCompareWndSync.isSelected();
			setWinSyncMode(b);
		});
		
		ToggleButton btnMPR = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/3d2_24.png"), "MPR", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMPR.setTooltip(new Tooltip("Show MPR layout"));
		tbar2.addItemRepository("MPR", btnMPR);
		btnMPR.setOnAction(e -> toolbar_mpr(btnMPR));

		Label lblSrs = MyFxGui.makeLabel(null, "Series");
		tbar2.addItemRepository("Series", lblSrs);

		Button btnBind = MyFxGui.makeButton(this.getClass().getResource("/ico/sr_bind_24.png"), "Bind", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnBind.setTooltip(new Tooltip("Bind / Unbind in the same series"));
		tbar2.addItemRepository("Bind", btnBind);
		// Acts on the selected side's current view model; nothing happens when it has none.
		btnBind.setOnAction(e -> {
			LayoutViewModel vm = this.getCurViewModel();
			if (vm != null) {
				vm.seriesBindUnboundStackSwap();
			}
		});
		
		Label lblLayout = MyFxGui.makeLabel(null, "Layout");
		tbar2.addItemRepository("Layout", lblLayout);
		
		Label lblRotate = MyFxGui.makeLabel(null, "Rotate");
		tbar2.addItemRepository("Rotate", lblRotate);

		Button btnCcw90 = MyFxGui.makeButton(this.getClass().getResource("/ico/ccw90_24.png"), "CCW 90\u02da", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnCcw90.setTooltip(new Tooltip("Rotate CCW 90\u02da"));
		tbar2.addItemRepository("CCW90", btnCcw90);
		btnCcw90.setOnAction(e -> toolbar_rotateCCW());
		
		Button btnCw90 = MyFxGui.makeButton(this.getClass().getResource("/ico/cw90_24.png"), "CW 90\u02da", TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnCw90.setTooltip(new Tooltip("Rotate CW 90\u02da"));
		tbar2.addItemRepository("CW90", btnCw90);
		btnCw90.setOnAction(e -> toolbar_rotateCW());
		
		ToggleButton btnFull = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_full_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE_FULL), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnFull.setTooltip(new Tooltip("Full layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE_FULL), btnFull);
		// Layout toggles act only when becoming selected; each sets lyTypeProp to its type's
		// ordinal and the listener applies it. The Tile button instead opens the layout editor.
		btnFull.setOnAction(e -> {
			if (btnFull.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE_FULL.ordinal());
			}
		});
		
		ToggleButton btnPair = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_pair_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_H), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnPair.setTooltip(new Tooltip("Horizontal pair layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_H), btnPair);
		btnPair.setOnAction(e -> {
			if (btnPair.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE_PAIR_H.ordinal());
			}
		});
		
		ToggleButton btnPairVer = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_pair_ver_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_V), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnPairVer.setTooltip(new Tooltip("Vertical pair layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_V), btnPairVer);
		btnPairVer.setOnAction(e -> {
			if (btnPairVer.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE_PAIR_V.ordinal());
			}
		});
		
		ToggleButton btn2Pair = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_2pair_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE_2PAIR), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btn2Pair.setTooltip(new Tooltip("2 pair layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE_2PAIR), btn2Pair);
		btn2Pair.setOnAction(e -> {
			if (btn2Pair.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE_2PAIR.ordinal());
			}
		});
		
		ToggleButton btnQuad = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_quad_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE_QUAD), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnQuad.setTooltip(new Tooltip("Quad layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE_QUAD), btnQuad);
		btnQuad.setOnAction(e -> {
			if (btnQuad.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE_QUAD.ordinal());
			}
		});
		
		ToggleButton btnLy44 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_4x4_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE4), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnLy44.setTooltip(new Tooltip("Tile layout"));
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE4), btnLy44);
		btnLy44.setOnAction((e) -> { toolbar_tilelayout44(btnLy44);});

		ToggleButton btnLy55 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_5x5_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE5), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE5), btnLy55);
		btnLy55.setOnAction(e -> {
			if (btnLy55.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE5.ordinal());
			}
		});
		
		ToggleButton btnLy66 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_6x6_24.png"), getSidLyTogBtn(TileLayout.LYTYPE.TILE6), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		tbar2.addItemRepository(getSidLyTogBtn(TileLayout.LYTYPE.TILE6), btnLy66);
		btnLy66.setOnAction(e -> {
			if (btnLy66.isSelected()) {
				lyTypeProp.set(TileLayout.LYTYPE.TILE6.ordinal());
			}
		});
		
		Label lblMpr = MyFxGui.makeLabel(null, "MPR\nCell");
		tbar2.addItemRepository("MPRC", lblMpr);
		
		ToggleButton btnMpr0 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_quad_24.png"), getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMpr0.setTooltip(new Tooltip("MPR Quad layout"));
		tbar2.addItemRepository(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD), btnMpr0);
		// MPR cell toggles follow the same pattern through mprCellTypeProp.
		btnMpr0.setOnAction(e -> {
			if (btnMpr0.isSelected()) {
				mprCellTypeProp.set(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD.ordinal());
			}
		});
		
		ToggleButton btnMpr1 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_mpr2l_24.png"), getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMpr1.setTooltip(new Tooltip("MPR Orthogonal layout"));
		tbar2.addItemRepository(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH), btnMpr1);
		btnMpr1.setOnAction(e -> {
			if (btnMpr1.isSelected()) {
				mprCellTypeProp.set(LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH.ordinal());
			}
		});
		
		ToggleButton btnMpr2 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_mpr1l_24.png"), getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADV), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMpr2.setTooltip(new Tooltip("MPR Ladder V layout"));
		tbar2.addItemRepository(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADV), btnMpr2);
		btnMpr2.setOnAction(e -> {
			if (btnMpr2.isSelected()) {
				mprCellTypeProp.set(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADV.ordinal());
			}
		});
		
		ToggleButton btnMpr3 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_mpr1t_24.png"), getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADH), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMpr3.setTooltip(new Tooltip("MPR Ladder H layout"));
		tbar2.addItemRepository(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADH), btnMpr3);
		btnMpr3.setOnAction(e -> {
			if (btnMpr3.isSelected()) {
				mprCellTypeProp.set(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADH.ordinal());
			}
		});

		ToggleButton btnMpr4 = MyFxGui.makeToggleButton(this.getClass().getResource("/ico/layout_full_24.png"), getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnMpr4.setTooltip(new Tooltip("MPR FULL layout"));
		tbar2.addItemRepository(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL), btnMpr4);
		btnMpr4.setOnAction(e -> {
			if (btnMpr4.isSelected()) {
				mprCellTypeProp.set(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL.ordinal());
			}
		});
		
		String strOcrLblId = "OCR";
		Label lblOcr = MyFxGui.makeLabel(null, strOcrLblId);
		tbar2.addItemRepository(strOcrLblId, lblOcr);
		
		String strSetOcrBtnId = "Set OCR";
		Button btnSetOcr = MyFxGui.makeButton(this.getClass().getResource("/ico/setocr_24.png"), strSetOcrBtnId, TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnSetOcr.setTooltip(new Tooltip("Set OCR area for scan patient's ID"));
		btnSetOcr.setTextAlignment(TextAlignment.CENTER);
		tbar2.addItemRepository(strSetOcrBtnId, btnSetOcr);
		// Opens the OCR area selection dialog; the context menu is attached by the OCR base
		// controller.
		btnSetOcr.setOnAction(e -> callDialogProcessSelect(0));
		this.setOCRContextMenu(btnSetOcr);
		
		String strSearchOcrBtnId = "OCR Search";
		Button btnSearchOcr = MyFxGui.makeButton(this.getClass().getResource("/ico/ocr_24.png"), strSearchOcrBtnId, TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
		btnSearchOcr.setTooltip(new Tooltip("Scan Patient's ID with OCR and Search"));
		btnSearchOcr.setTextAlignment(TextAlignment.CENTER);
		tbar2.addItemRepository(strSearchOcrBtnId, btnSearchOcr);
		btnSearchOcr.setOnAction(e -> firePidOcrBtn());
		
		String strItemArr = strSearchOcrBtnId + "," + "Compare,MPR/#Rotate,CCW90,CW90/Series,Bind/#Layout,Tile,Full,Pair,Pair(V),Quad/#MPRC,Orthogonal,Ladder V,Ladder H,MPR FULL" + "/" + strOcrLblId + "," + strSetOcrBtnId;
		log.trace("ScnLayoutController.makeToolBar2() strItemArr = " + strItemArr);
		tbar2.reset(strItemArr);

		// Every toolbar 2 item that is a ButtonBase gets its icon brightened; labels keep their
		// look.
		for (Node node : tbar2.getNodes()) {
			ImageView iv = null;
			if (node instanceof ButtonBase) {
				iv= (ImageView) ((ButtonBase) node).getGraphic();
			}
			if (iv != null) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				iv.setEffect(ca);
			}
			MyFxGui.avoidCtlFocus(node, fxMainApn);
		}
	}
	
	/**
	 * Opens the layout editor just right of the Tile button: x adds toolbar 2's x, the button's x
	 * and its width, y adds the menu bar and both toolbar heights to the button's y, both as
	 * offsets from the owner stage's position. E.g. 0 + 600 + 80 puts it 680 pixels right of the
	 * stage's left edge.
	 */
	private void toolbar_tilelayout44(ToggleButton btnLy44) {
		btnLy44.setSelected(true);
		double xPosInStage = this.tbar2.getLayoutX() + btnLy44.getLayoutX() + btnLy44.getWidth();
		double yPosInStage = this.fxMenuBar.getHeight() + this.tbar1.getHeight() + this.tbar2.getHeight() + btnLy44.getLayoutY();
		Stage ownerStg = (Stage) this.getRoot().getScene().getWindow();
		showPopupLayoutEditor(ownerStg, xPosInStage, yPosInStage);
	}
	
	/**
	 * Rotates only the selected side's current view model; nothing happens when that side has
	 * none.
	 */
	private void toolbar_rotateCW() {
		LayoutViewModel vm = null;
		if (this.isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				vm = this.lyCompCtr.getCurViewModel();
			} else {
				vm = this.lyContCtr.getCurViewModel();
			}
		} else {
			vm = this.lyContCtr.getCurViewModel();
		}
		if (vm != null) {
			vm.rotateCW();
		}
	}
	
	private void toolbar_rotateCCW() {
		LayoutViewModel vm = null;
		if (this.isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				vm = this.lyCompCtr.getCurViewModel();
			} else {
				vm = this.lyContCtr.getCurViewModel();
			}
		} else {
			vm = this.lyContCtr.getCurViewModel();
		}
		if (vm != null) {
			vm.rotateCCW();
		}
	}
	
	/**
	 * Selecting MPR asks the left controller to build an MPR view; on failure the toggle is
	 * cleared and the reason from the result pair is shown. Unselecting reselects the current
	 * study's tab by UID, using an empty UID when there is no current view model.
	 */
	private void toolbar_mpr(ToggleButton btnMpr) {
		if (btnMpr.isSelected()) {
			Pair<Boolean, String> result = this.lyContCtr.makeMpr();
			if (result.getK()) {
				this.setIsMprMode(true);
			} else {
				btnMpr.setSelected(false);
				MyFxAlert.showWarningBox("Failed to change to MPR mode : " + result.getV(), MyFxAlert.NORMAL_WAIT);
			}
		} else {
			String strStdInstUid = "";
			LayoutViewModel vm = null;
			vm = this.lyContCtr.getCurViewModel();
			if (vm != null) {
				StudyModel smo = vm.getSmo();
				strStdInstUid = smo.getStdinstuid();
			}
			this.lyContCtr.selectTabByStdInstUid(strStdInstUid);
			this.setIsMprMode(false);
		}
	}
	
	/**
	 * Toggles between Split and History and sets both compare toggles from the new mode. Entering
	 * Split titles the history panel, shows view-model check boxes and, if only one side has
	 * content, moves the selection to the empty one. Leaving Split moves the right side's tabs to
	 * the left when the right is selected, clears the right side, restores the history type and
	 * selects the left.
	 */
	private void toolbar_split(ToggleButton btnSplit, ToggleButton btnCompare) {
		if (compareModeProp.get() == HistoryViewModel.Type.Split) {
			compareModeProp.set(HistoryViewModel.Type.History);
		} else {
			compareModeProp.set(HistoryViewModel.Type.Split);
		}
		
		btnCompare.setSelected(compareModeProp.get() == HistoryViewModel.Type.Compare ? true : false);
		btnSplit.setSelected(compareModeProp.get() == HistoryViewModel.Type.Split ? true : false);
		if (isCompareOrSplitMode()) {
			if (this.getLySideCtr() != null) {
				this.getLySideCtr().getHistoryViewModel().setType(HistoryViewModel.Type.Split);
				this.getLySideCtr().updateTitle();
			}

			this.lyContCtr.showChkBoxAllVms();
			
			if (this.lyContCtr.isEmpty() == false && this.lyCompCtr.isEmpty() == true) {
				log.trace("Compare controller가 비어 있음. select를 compare controller로 이동");
				this.bSelCompLyVw = true;
			} else if (this.lyContCtr.isEmpty() == true && this.lyCompCtr.isEmpty() == false) {
				log.trace("cont controller가 비어 있음. select를 cont controller로 이동");
				this.bSelCompLyVw = false;
			}
			this.onSelectedLyVw();
			
			if (this.isSelectedLyCompareView()) {
				Tab tab = this.lyCompCtr.getFirstTab();
				if (tab != null) {
					this.lyCompCtr.setHistoryView(tab);
				}
			}
		} else {
			if (this.lyContCtr.isEmpty() == false && this.lyCompCtr.isEmpty() == true) {
				log.trace("Compare controller가 비어 있음. select를 compare controller로 이동");
				this.bSelCompLyVw = false;
				this.onSelectedLyVw();
			} else if (this.lyContCtr.isEmpty() == true && this.lyCompCtr.isEmpty() == false) {
				log.trace("cont controller가 비어 있음. select를 cont controller로 이동");
				this.bSelCompLyVw = true;
				this.onSelectedLyVw();
			}
			if (this.isSelectedLyCompareView()) {
				this.lyContCtr.swapTab(this.lyCompCtr);
			}

			// Right-side tabs are destroyed on every exit path, after any swap, so right-side
			// content survives only if it was the selected side.
			this.lyCompCtr.destroyAllTabs ();
			if (this.getLySideCtr() != null) {
				this.getLySideCtr().getHistoryViewModel().setType(HistoryViewModel.Type.History);
				this.getLySideCtr().updateTitle();
			}

			this.bSelCompLyVw = false;
			this.onSelectedLyVw();
		}

		// Any exception while refreshing the history selection is ignored, so the mode change
		// above stands even if that lookup fails.
		try {
		// update left side panel history model
		HistoryViewModel hv = GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().getLySideCtr().getHistoryViewModel();
		hv.updateSelection();
		} catch (Exception ex) {}
	}
	
	/**
	 * The left side's current page is recorded before the switch when the left side has a current
	 * view model.
	 */
	private void toolbar_compare(ToggleButton btnCompare, ToggleButton btnSplit) {
		// Entering Compare turns sync on before the mode property changes; leaving it goes through
		// onSetCompareMode, which turns sync off and restores the unchained icon.
		LayoutViewModel contVm = lyContCtr.getCurViewModel();
		if (contVm != null) {
			int currentVmPage = contVm.getTilePaging().getPageCur();
			log.trace(new StringBuilder("current Page : ").append(currentVmPage).toString());
			lyContCtr.setCurrentPage(currentVmPage);
		}
		if (compareModeProp.get() == HistoryViewModel.Type.Compare) {
			compareModeProp.set(HistoryViewModel.Type.History);
		} else {
			/**
			 * Compare toolbar 선택시 동기화 되도록 처리
			 */
			this.bCompareSync = true;
			this.syncBtn.setGraphic(this.syncIv);
			
			compareModeProp.set(HistoryViewModel.Type.Compare);
		}

		btnCompare.setSelected(compareModeProp.get() == HistoryViewModel.Type.Compare ? true : false);
		btnSplit.setSelected(compareModeProp.get() == HistoryViewModel.Type.Split ? true : false);
		if (isCompareOrSplitMode()) {
			if (this.getLySideCtr() != null) {
				this.getLySideCtr().getHistoryViewModel().setType(HistoryViewModel.Type.Compare);
				this.getLySideCtr().updateTitle();
			}

			this.lyContCtr.showChkBoxAllVms();
			// When both sides hold content, the unselected side is emptied if it shows a different
			// study from the selected one.
			if (this.lyContCtr.isEmpty() == false && this.lyCompCtr.isEmpty() == false) {
				if (this.getCurViewModel() != null) {
					destroyCompareTab (this.getCurViewModel().getSmo (), this.getCurViewModel ().getWkl ());
				}
				
			}

			if (this.isSelectedLyCompareView()) {
				Tab tab = this.lyCompCtr.getFirstTab();
				if (tab != null) {
					this.lyCompCtr.setHistoryView(tab);
				}
			}
			// With only the left side filled, the right side is selected so the next opened study
			// lands there; if the history view's onSelectFirst for the left study returns true,
			// selection goes back to the left.
			if (this.lyContCtr.isEmpty() == false && this.lyCompCtr.isEmpty() == true) {
				log.trace("Compare controller가 비어 있음. select를 compare controller로 이동");
				this.bSelCompLyVw = true;
				this.onSelectedLyVw();
				String stdInstUid = this.lyContCtr.getCurViewModel().getSmo().getStdinstuid();
				if (this.getLySideCtr().getHistoryViewModel().onSelectFirst(stdInstUid)) {
					this.bSelCompLyVw = false;
					this.onSelectedLyVw();
				}
			} else if (this.lyContCtr.isEmpty() == true && this.lyCompCtr.isEmpty() == false) {
				log.trace("cont controller가 비어 있음. select를 cont controller로 이동");
				this.bSelCompLyVw = false;
				this.onSelectedLyVw();
			}
		} else {
			// disable sync mode compare
			goBackToOriginalImageSet();
			if (this.lyContCtr.isEmpty() == false && this.lyCompCtr.isEmpty() == true) {
				log.trace("Compare controller가 비어 있음. select를 compare controller로 이동");
				this.bSelCompLyVw = false;
				this.onSelectedLyVw();
			} else if (this.lyContCtr.isEmpty() == true && this.lyCompCtr.isEmpty() == false) {
				log.trace("cont controller가 비어 있음. select를 cont controller로 이동");
				this.bSelCompLyVw = true;
				this.onSelectedLyVw();
			}
			if (this.isSelectedLyCompareView()) {
				this.lyContCtr.swapTab(this.lyCompCtr);
			}

			this.lyCompCtr.destroyAllTabs ();
			if (this.getLySideCtr() != null) {
				this.getLySideCtr().getHistoryViewModel().setType(HistoryViewModel.Type.History);
				this.getLySideCtr().updateTitle();
			}

			this.bSelCompLyVw = false;
			this.onSelectedLyVw();
		}

		try {
		// update left side panel history model
		HistoryViewModel hv = GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().getLySideCtr().getHistoryViewModel();
		hv.updateSelection();
		} catch (Exception ex) {}
	}
	/**
	 * Acts only when both sides have a current view model and both studies have modality MG; blank
	 * images are then removed from both sides.
	 */
	private void goBackToOriginalImageSet() {
		log.trace("goBackToOriginalImageSet()");
		LayoutViewModel contVm = lyContCtr.getCurViewModel();
		LayoutViewModel compVm = lyCompCtr.getCurViewModel();
		if (contVm != null & compVm != null) {
			StudyModel contSmo = contVm.getSmo();
			StudyModel compSmo = compVm.getSmo();
			if (contSmo.getModality().equals("MG") && compSmo.getModality().equals("MG")) {
				contVm.removeAllBlankImages();
				compVm.removeAllBlankImages();
			}
		}			
	}
	
	/**
	 * Opens a 600x280 non-resizable DICOM send dialog for the left side's current study, or
	 * nothing when there is none. The dialog controller is told when its stage is hidden.
	 */
	private void toolbar_upload() {
		LayoutViewModel vm = lyContCtr.getCurViewModel();
		if (vm != null) {
			StudyModel smo = vm.getSmo();
			Stage popDcmSendStg = new Stage();
			popDcmSendStg.initOwner(this.getStage());
			popDcmSendStg.setTitle("DICOM Upload");
			
			popDcmSendStg.setWidth(600);
			popDcmSendStg.setHeight(280);
			
			URL css = this.getClass().getResource("/dialogbox.css");
			URL fxml = this.getClass().getResource("/elbelor/vw/PopDcmSend.fxml");
			PopDcmSendController popDcmSendCtr = (PopDcmSendController) MyFxSceneController.create(fxml, popDcmSendStg, 600, 280, css, false);
			popDcmSendStg.setOnHidden(ev -> {
				popDcmSendCtr.onHidded();
			});
			popDcmSendCtr.setSmo(smo);
			
			popDcmSendStg.setResizable(false);
			popDcmSendStg.show();
		}
	}
	
	/**
	 * Publishes the studies the patient history holds for the left study's worklist and patient
	 * id, or only that study when no history exists. The entry with the current study's UID is
	 * replaced by the current model so its loaded local paths are used.
	 */
	private void toolbar_usbpublish() {
		
		LayoutViewModel vm = lyContCtr.getCurViewModel();
		if (vm != null) {
			String wkl = vm.getWkl();
			StudyModel smo = vm.getSmo();
			String selStdinstuid = smo.getStdinstuid();
			
			List<StudyModel> smos = PatientHistory.getInstance().get(wkl, smo.getPid());
			if(smos == null) smos = Arrays.asList(smo);
			for(int n = 0; n < smos.size(); n++) {
				if(smos.get(n).getStdinstuid().equals(selStdinstuid)) {
					log.trace(new StringBuilder("LocalPath size : ").append(smos.get(n).getLocalPaths().size()).append(", ").append(smo.getLocalPaths().size()).toString());
					smos.set(n, smo);
				}
			}
			
			if (smos.isEmpty() == false) {
				Stage popUsbPublishCtrStage = new Stage();
				popUsbPublishCtrStage.initOwner(this.getStage());
				popUsbPublishCtrStage.setTitle("UsbPublish");
				
				popUsbPublishCtrStage.setWidth(600);
				popUsbPublishCtrStage.setHeight(500);
				
				URL css = this.getClass().getResource("/dialogbox.css");
				URL fxml = this.getClass().getResource("/elbelor/mview/vw/PopUsbPublish.fxml");
				PopUsbPublishController popUsbPublishCtr = (PopUsbPublishController) MyFxSceneController.create(fxml, popUsbPublishCtrStage, 600, 500, css, false);
				
				popUsbPublishCtr.setSmos(wkl, smos);
				
				popUsbPublishCtrStage.show();
			}
		}
	}
	
	/**
	 * Annotation selection is cleared first. Selecting sets the left button to MAG and opens the
	 * magnifier at the pointer, converted from screen to fxScnLyApn coordinates through the FX
	 * Robot; unselecting returns the left button to default and hides the magnifier.
	 */
	private void toolbar_magnifier(ToggleButton btnMagnifier) {
		this.setDeselectAms();
		if (btnMagnifier.isSelected()) {
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.MAG);
			
			// The pointer position on the screen is turned into the scene layout's coordinates, so
			// the magnifier appears under the pointer.
			Robot robot = new Robot();
			double dx = fxScnLyApn.screenToLocal(robot.getMousePosition()).getX();	// screen to scene layout position
			double dy = fxScnLyApn.screenToLocal(robot.getMousePosition()).getY();
			showMagnifier(dx, dy);
		} else {
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
			hideMagnifier();
		}
	}
	
	/**
	 * Returns to select mode with the history tab; onScnAspectChanged is called with the unchanged
	 * orientation so the panes are re-anchored for the history tab's size.
	 */
	private void toolbar_select() {
		log.trace("select BTN");
		this.setOffMagnifier();
		this.setDeselectAms();
		StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
		lySideCtr.selectHistoryViewTab();
		onScnAspectChanged(bAspectVert);
	}
	
	/**
	 * The right button is set to brightness in both branches; only the left button's mode depends
	 * on the toggle.
	 */
	private void toolbar_zoom(MyFxToggleSplitMenuButton btnZoom) {
		if (btnZoom.isSelected()) {
			this.setOffMagnifier();
			this.setDeselectAms();
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.ZOOM);
			StageModeMgr.getInstance().setRightMouseMode(StageModeMgr.MouseMode.BRT);
		} else {
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
			StageModeMgr.getInstance().setRightMouseMode(StageModeMgr.MouseMode.BRT);
		}
	}
	
	/**
	 * Flips the zoom fit flag, mirrors it on the check item and saves the configuration. Turning
	 * it on refits at once, the left side always and the right only when selected in Compare or
	 * Split; turning it off leaves the current zoom as it is.
	 */
	private void toolbar_zoomfit(CheckMenuItem menuZoomFit) {
		// zoom fit 설정을 toggle 하고 config 에 저장
		Boolean bZipFit = !this.getZoomfitProp();
		this.setZoomfitProp(bZipFit);
		menuZoomFit.setSelected(bZipFit);
		
		Config.getInstance().setBoolean("mView/toolbar/zoomfit", bZipFit);
		Config.getInstance().Save(null);
		
		if (bZipFit) {
			this.setOffMagnifier();
			this.setDeselectAms();
			if (this.isCompareOrSplitMode() && this.isSelectedLyCompareView()) {
				if (this.getLyCompCtr() != null) {
					this.getLyCompCtr().zoomFit(true);
				}
			}
			if (this.getLyContCtr() != null) {
				this.getLyContCtr().zoomFit(true);
			}
		}
	}
	
	private void toolbar_pan(ToggleButton btnPan) {
		if (btnPan.isSelected()) {
			this.setOffMagnifier();
			this.setDeselectAms();
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.PAN);
			StageModeMgr.getInstance().setRightMouseMode(StageModeMgr.MouseMode.BRT);
		} else {
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.DFT);
			StageModeMgr.getInstance().setRightMouseMode(StageModeMgr.MouseMode.BRT);
		}
	}
	
	/**
	 * Selecting switches to annotation/measure mode with the inspector's annotation section open,
	 * loads the left side's annotations and marks every one visible. Unselecting returns to select
	 * mode with the history tab. Both paths re-anchor the panes since the side tab size changes.
	 */
	private void toolbar_annotation_measure(ToggleButton btnAnnMea) {
		if (btnAnnMea.isSelected()) {
			this.setOffMagnifier();
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.AMS);
			lySideCtr.selectInspectorTab();
			lySideCtr.getInspAcdCtr().expendAnnMeaTtpn();
			lySideCtr.getInspTpnCtr().selectAnnMeaTab();

			LayoutViewModel vm = this.lyContCtr.getCurViewModel();
			if (vm != null) {
				vm.loadAms();
				// show all ams of view model
				List<AnnMea> ams = vm.getAms();
				for (AnnMea am : ams) {
					am.setbVisible(true);
				}
			}
			onScnAspectChanged(bAspectVert);
		} else {
			this.setOffMagnifier();
			this.setDeselectAms();
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
			lySideCtr.selectHistoryViewTab();
			onScnAspectChanged(bAspectVert);
		}
	}
	
	/**
	 * Selecting gives the left button brightness control and opens the inspector's image
	 * processing section; unselecting returns to select mode with the history tab. Both paths
	 * re-anchor the panes for the new side tab size.
	 */
	private void toolbar_brightness(ToggleButton btnBrt) {
		if (btnBrt.isSelected()) {
			this.setOffMagnifier();
			this.setDeselectAms();
			StageModeMgr.getInstance().setLeftMouseMode(StageModeMgr.MouseMode.BRT);
			lySideCtr.selectInspectorTab();
			lySideCtr.getInspAcdCtr().expendImProcTtpn();
			lySideCtr.getInspTpnCtr().selectImProcTab();
			onScnAspectChanged(bAspectVert);
		} else {
			this.setOffMagnifier();
			this.setDeselectAms();
			StageModeMgr.getInstance().setStageMode(StageModeMgr.StageMode.SEL);
			lySideCtr.selectHistoryViewTab();
			onScnAspectChanged(bAspectVert);
		}
	}
	
	/**
	 * The editor stage is built once, undecorated and always on top, and bound to lyTypeProp so
	 * its choice takes the same listener path as the toolbar. Later calls reuse the controller's
	 * stage and only move and show it at the owner's position plus the given offsets.
	 */
	private void showPopupLayoutEditor(Stage ownerStg, double xPosInStage, double yPosInStage) {
		Stage stgPopLayoutEditor = null;
		if (this.popLayoutEditorCtr == null) {
			stgPopLayoutEditor = new Stage();
			stgPopLayoutEditor.setTitle("Layout Editor");
			stgPopLayoutEditor.initOwner(ownerStg);
			stgPopLayoutEditor.setAlwaysOnTop(true);
			stgPopLayoutEditor.initStyle(StageStyle.UNDECORATED);
			URL fxml = this.getClass().getResource("/elbelor/mview/vw/PopLayoutEditor.fxml");
			URL css = this.getClass().getResource("/dialogbox.css");
			this.popLayoutEditorCtr = (PopLayoutEditorController) MyFxSceneController.create(fxml, stgPopLayoutEditor, 150.0, 150.0, css, false);
			this.popLayoutEditorCtr.afterInit();
			this.popLayoutEditorCtr.setLyTypeProp(this.lyTypeProp);
		} else {
			stgPopLayoutEditor = this.popLayoutEditorCtr.getStage();
		}
		if (stgPopLayoutEditor == null) {
			return ;
		}
		stgPopLayoutEditor.setX(ownerStg.getX() + xPosInStage);
		stgPopLayoutEditor.setY(ownerStg.getY() + yPosInStage);
		stgPopLayoutEditor.show();
	}
	
	/**
	 * A plugin is added only if it is valid, enabled, not the excluded title, and its executable
	 * exists at dir + separator + file name. Links are not followed for that check. A malformed icon
	 * path leaves the icon URL null, and the button is still made.
	 */
	public void addPlugin2ToolBar3() {
		List<PluginModel> pmos = Plugins.getInstance().getAll();
		for (PluginModel pmo : pmos) {
			// Abus3D 는 toolbar 에 표시하지 않음
			if (pmo.isValid() && pmo.isEnable() && !"Abus3D".equals(pmo.getTtl())) {
				URL icoUrl1 = null;
				try {
					icoUrl1 = Paths.get(pmo.getIcon1()).toUri().toURL();
				} catch (MalformedURLException e) {
					log.trace("addPlugin2ToolBar3 : " + e.getMessage());
					e.printStackTrace();
				}
				String fpath = pmo.getDir() + File.separator + pmo.getFnm();
				if (Files.exists(Paths.get(fpath), LinkOption.NOFOLLOW_LINKS) == false) {
					continue;
				}
				log.trace("ScnLayoutController.addPlugin2ToolBar3() fpath = " + fpath + ", group=" + pmo.getGroup());
				
				Tooltip tooltip = new Tooltip();
				tooltip.setText(pmo.getDsc());
				PluginStubSvr psvr = PluginStubSvr.getInstance();
				String stubnm = psvr.getStubName();
				int rmiport = psvr.getRmiPort();

				// Group 1 buttons clear the left study's shown user report and launch through
				// launchBus only for the matching title. They are disabled for a logged-in user
				// whose role is neither doctor nor admin; with no one logged in they stay enabled.
				if (pmo.getGroup() == 1) {
					Button btn = MyFxGui.makeButton(icoUrl1, pmo.getTtl(), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
					btn.setOnAction(e -> {
						LayoutViewModel vm = this.lyContCtr.getCurViewModel();
						if (vm != null) {
							StudyModel smo = vm.getSmo();
							smo.setUserReportShow(null);
						}
						
						if ("Breast US".equals(pmo.getTtl())) {
							launchBus (pmo);
						}
					});
					btn.setTooltip(tooltip);
					
					GlobalVariables gv = GlobalVariables.getInstance();
					UserModel userModel = gv.getLoginUsr();
					if(userModel != null && userModel.getRole() != UserModel.Role.doctor && userModel.getRole() != UserModel.Role.admin)
						btn.setDisable(true);

					tbar3.getItems().add(btn);
				} else {
					// Other groups start the plugin executable directly with the stub name and RMI
					// port as its two arguments, sharing this process's standard streams; a start
					// failure shows a warning.
					Button btn = MyFxGui.makeButton(icoUrl1, pmo.getTtl(), TOOLBTN_WIDTH, TOOLBTN_HEIGHT);
					btn.setOnAction(e -> {
						try {
							ProcessBuilder pb = new ProcessBuilder(fpath, stubnm, String.valueOf(rmiport));
							pb = pb.inheritIO();
							pb.start();
						} catch (IOException e1) {
							log.trace(String.format("process : %s,%s,%s : %s", fpath, stubnm, String.valueOf(rmiport), e1.getMessage()));
							e1.printStackTrace();
							MyFxAlert.showWarningBox("The plugin could not be started.", MyFxAlert.NORMAL_WAIT);
						}
					});
					btn.setTooltip(tooltip);
					tbar3.getItems().add(btn);
				}
			}
		}
		// The leading label counts as an item, so one item or fewer means no plugins: the toolbar
		// is hidden and gets zero width. Otherwise 4 items give 200 pixels compact or 320 normal,
		// and toolbar 2's right anchor becomes that width plus 100.
		boolean bNoPlugins = (tbar3.getItems().size() <= 1);
		tbar3.setVisible(!bNoPlugins);
		
		double widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH;
		if (tbar3.isVisible()) {
			if (tbar1.widthProperty().get() < TOOLBAR_LIMIT_WIDTH) {
				widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH_SMALL;
			} else {
				widthPluginToolbar = tbar3.getItems().size() * TOOLBTN_WIDTH;
			}
		} else {
			widthPluginToolbar = 0;
		}
		tbar3.setPrefWidth(widthPluginToolbar);
		
		AnchorPane.setRightAnchor(this.tbar2, widthPluginToolbar + 100.0);// plug-in 아이콘 영역
		log.trace("widthPluginToolbar = {}, {}", tbar3.getWidth(), tbar3.getPrefWidth());
	}
	
	/**
	 * Pushes the state to the other window's Win.Sync. toggle; this window's toggle is not
	 * touched, and without a partner window nothing happens.
	 */
	public void setWinSyncMode(boolean b) {
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst msi = gv.getMainStgInst(this.getStage());
		MainStgInst opp_msi = gv.getOpponentMainStgInst(msi);
		if (opp_msi != null) {
			ScnLayoutController opp_lyctr = opp_msi.getScnLayoutController();
			opp_lyctr.setWinSyncCtl(b);
		}
	}
	
	/**
	 * setSelected does not run the button's action, so this does not call back into the first
	 * window.
	 */
	public void setWinSyncCtl(boolean b) {
		Node node = this.tbar2.getNode("Win.Sync.");
		if (node != null && node instanceof ToggleButton) {
			ToggleButton tgb = (ToggleButton) node;
			tgb.setSelected(b);
		}
	}
	
	/**
	 * Sync state is read from the toggle itself; false when the toggle cannot be found.
	 */
	public boolean isWinSyncMode() {
		boolean b = false;
		Node node = this.tbar2.getNode("Win.Sync.");
		if (node != null && node instanceof ToggleButton) {
			ToggleButton tgb = (ToggleButton) node;
			b = tgb.isSelected();
		}
		return b;
	}
	
	/**
	 * Applied through the listener unless the guard is set; nothing happens when the ordinal
	 * equals the current value.
	 */
	public void setLyType(TileLayout.LYTYPE lyType) {
		lyTypeProp.set(lyType.ordinal());
	}
	/**
	 * Rebuilds both toolbars with the tile-layout items, ticks the toggle for lyType and stores
	 * its ordinal. With bCtlUpdOnly true the listener skips onChangeLayoutType so only the toolbar
	 * changes; with false a changed ordinal reaches the view models. The guard is reset at the end
	 * either way.
	 */
	public void changeLayoutType(TileLayout.LYTYPE lyType, boolean bCtlUpdOnly) {
		this.bCtlUpdOnly_lyType = bCtlUpdOnly;
		String strItemArr1 = "Open Dir.,Open File,Donwload,Upload,Convert,USB | CD Publish,Attribute,Clipboard,Report/#Mouse,Magnifier,Select,Zoom,Pan,AnnMea,Brightness/Configuration,Test";
		tbar1.reset(strItemArr1);
		
		String strItemArr2 = "OCR Search,Compare,Split,MPR/#Rotate,CCW90,CW90/Series,Bind/#Layout,Tile,Full,Pair,Pair(V),Quad/OCR,Set OCR";
		tbar2.reset(strItemArr2);
		
		if (lyType.equals(TileLayout.LYTYPE.TILE_FULL)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE_FULL));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE_PAIR_H)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_H));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE_PAIR_V)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE_PAIR_V));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE_2PAIR)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE_2PAIR));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE_QUAD)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE_QUAD));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE4)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE4));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE5)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE5));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (lyType.equals(TileLayout.LYTYPE.TILE6)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(TileLayout.LYTYPE.TILE6));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		}
		this.lyTypeProp.set(lyType.ordinal());
		this.bCtlUpdOnly_lyType = false;
	}
	
	/**
	 * Same as changeLayoutType but with the MPR cell group in toolbar 2, Slice Pos. and Mass in
	 * toolbar 1, and mprCellTypeProp as the target.
	 */
	public void changeMprCellType(LayoutCellMprBase.MPRCELL_TYPE ceType, boolean bCtlUpdOnly) {
		this.bCtlUpdOnly_clType = bCtlUpdOnly;
		log.trace("3.chagngeMprCellType");
		String strItemArr1 = "Open Dir.,Open File,Donwload,Upload,Convert,USB | CD Publish,Attribute,Clipboard,Report/#Mouse,Magnifier,Select,Zoom,Pan,AnnMea,Brightness,Slice Pos.,Mass/Configuration,Test";
		tbar1.reset(strItemArr1);

		String strItemArr2 = "OCR Search,Compare,Split,MPR/#Rotate,CCW90,CW90/Series,Bind/#MPRC,MPR Quad,Orthogonal,Ladder V,Ladder H,MPR FULL";
		tbar2.reset(strItemArr2);
		
		log.trace("MPRCELL_TYPE : {}", ceType);
		
		if (ceType.equals(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_QUAD));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (ceType.equals(LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH));
			if (node != null) {
				log.trace("4.setSelected");
				if (node instanceof ToggleButton) {
					ToggleButton tgb = (ToggleButton) node;
					if (tgb.isSelected() == false) {
						tgb.setSelected(true);
					}
				}
			}
		} else if (ceType.equals(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADV)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADV));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (ceType.equals(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADH)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_LADH));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		} else if (ceType.equals(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL)) {
			Node node = this.tbar2.getNode(getSidLyTogBtn(LayoutCellMprBase.MPRCELL_TYPE.MPR_FULL));
			if (node != null && node instanceof ToggleButton) {
				ToggleButton tgb = (ToggleButton) node;
				if (tgb.isSelected() == false) {
					tgb.setSelected(true);
				}
			}
		}
		this.mprCellTypeProp.set(ceType.ordinal());
		this.bCtlUpdOnly_clType = false;
	}
	
	/**
	 * Outside Compare/Split only the left view model changes. In Compare/Split, when the left view
	 * model has a sync partner both sides change, otherwise only the selected side. Global current
	 * data is refreshed afterwards even if no view model changed.
	 */
	private void onChangeLayoutType(TileLayout.LYTYPE lyType) {
		log.trace("onchangelayouttype");
		LayoutViewModel vmCont = this.lyContCtr.getCurViewModel();
		LayoutViewModel vmComp = this.lyCompCtr.getCurViewModel();
		if (this.isCompareOrSplitMode()) {
			if (vmCont == null || vmCont.getMySyncViewModel() == null) {
				if (this.bSelCompLyVw) {
					if (vmComp != null) {
						vmComp.change(lyType);
					}
				} else {
					if (vmCont != null) {
						vmCont.change(lyType);
					}
				}
			} else {
				if (vmComp != null) {
					vmComp.change(lyType);
				}
				if (vmCont != null) {
					vmCont.change(lyType);
				}
			}
		} else {
			if (vmCont != null) {
				vmCont.change(lyType);
			}
		}
		GlobalVariables.getInstance().updateCurrentData();
	}
	
	/**
	 * Changes the cell type of the selected side's current view model and, with zoom fit on,
	 * refits only that side; no view model means no change.
	 */
	private void onChangeMprCellType(LayoutCellMprBase.MPRCELL_TYPE ceType) {
		log.trace("onchangeMprCellType");
		LayoutViewModel vm = null;
		if (this.isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				vm = this.lyCompCtr.getCurViewModel();
			} else {
				vm = this.lyContCtr.getCurViewModel();
			}
		} else {
			vm = this.lyContCtr.getCurViewModel();
		}
		if (vm != null) {
			vm.changeMprCellType(ceType);
			
			if (this.getZoomfitProp()) {
				if (this.isCompareOrSplitMode()) {
					if (this.bSelCompLyVw) {
						this.lyCompCtr.zoomFit(true);
					} else {
						this.lyContCtr.zoomFit(true);
					}
				} else {
					this.lyContCtr.zoomFit(true);
				}
			}
		}
	}
	
	/**
	 * For a Button, ToggleButton or Label, the first ImageView that lookupAll finds under its
	 * graphic gets the light grey effect used on the toolbars and the text is set light grey.
	 * Other node types and nodes without an image are left alone.
	 */
	public void setImgBtnDesignTag(Node node) {
		if (node instanceof Button || node instanceof ToggleButton || node instanceof Label) {
			Node g = null;
			if (node instanceof Button) {
				g = ((Button) node).getGraphic();
			} else if (node instanceof ToggleButton) {
				g = ((ToggleButton) node).getGraphic();
			} else if (node instanceof Label) {
				g = ((Label) node).getGraphic();
			}
			if (g != null) {
				Set<Node> tags = g.lookupAll("ImageView");
				if (tags.isEmpty() == false) {
					Iterator<Node> itr = tags.iterator();
					Node tag = itr.next();
					if (tag != null) {
						ColorAdjust ca = new ColorAdjust();
						ca.setBrightness(0.9);
						ca.setContrast(0.0);
						ca.setHue(0.0);
						ca.setSaturation(0.0);
						node.setStyle("-fx-text-fill: #e0e0e0");
						tag.setEffect(ca);
					}
				}
			}
		}
	}
	
	/**
	 * Compare and Split place the panes side by side, each half the main width less 2 (1200 gives
	 * 598), and show the right pane and the sync button. Any other type lets the left pane fill
	 * the main pane, hides the right pane and the sync button, and turns sync off.
	 */
	private void onSetCompareMode(HistoryViewModel.Type type) {
		AnchorPane.clearConstraints(lyContentApn);
		AnchorPane.clearConstraints(lyCompareApn);
		if (type == HistoryViewModel.Type.Compare || type == HistoryViewModel.Type.Split) {
			double w = fxMainApn.getWidth();
			MyFxGui.setAnchor(fxMainApn, lyContentApn, 0.0, 0.0, -1.0, 0.0);
			MyFxGui.setAnchor(fxMainApn, lyCompareApn, -1.0, 0.0, 0.0, 0.0);
			
			lyContentApn.setPrefWidth((w / 2) - 2);
			lyCompareApn.setPrefWidth((w / 2) - 2);
			lyCompareApn.setVisible(true);
			lyContentApn.setStyle("-fx-background-color: #707070;");
			
			syncBtn.setVisible(true);
			updateSyncBtn();
		} else {
			MyFxGui.setAnchor(fxMainApn, lyContentApn, 0.0, 0.0, 0.0, 0.0);
			lyCompareApn.setVisible(false);
			lyContentApn.setStyle("-fx-background-color: #707070;");
			
			syncBtn.setVisible(false);
			syncBtn.setGraphic(this.unsyncIv);
			this.bCompareSync = false;
		}
	}
	
	@FXML
	public void onOpenFile(ActionEvent event) {
		// Starts the chooser in the last opened directory; if that no longer exists, the working
		// directory is used in slash form, e.g. C:\app becomes /C:/app/. A cancelled chooser
		// returns null, which the list overload ignores.
		Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Select Local File...");
		String sdir = cfg.getString("mView/lastpath/lastopendir", "");
		File fdir = new File(sdir);
		if (fdir.exists() == false) {
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
			fdir = new File(sdir);
		}
		fileChooser.setInitialDirectory(fdir);
		
		List<File> files = fileChooser.showOpenMultipleDialog(this.getStage());
		this.onOpenFile(files);
	}
	
	/**
	 * 선택된 File 들을 Layout 에 open. DICOMDIR 하나만 선택된 경우 DICOMDIR 로 open
	 * @param files
	 */
	public void onOpenFile(List<File> files) {
		if (files == null) {
			return;
		}
		
		Config cfg = Config.getInstance();
		
		// Case-insensitive name test; a DICOMDIR picked together with other files is opened as a
		// plain file.
		if (files.size() == 1 && files.get(0).getPath().toUpperCase().endsWith("DICOMDIR")) {
			OpenDICOMDIR(files.get(0));
		} else {
			HistoryViewModel hv = this.lySideCtr.getHistoryViewModel();
			hv.clear();

			// The worklist key is FILE; followed by every absolute path, each ending in a
			// semicolon: files /d/a and /d/b give FILE;/d/a;/d/b;.
			StringBuilder sb = new StringBuilder();
			sb.append("FILE;");
			for (File file : files) {
				sb.append(file.getAbsoluteFile());
				sb.append(";");
			}

			String wkl = sb.toString();
			// Files go to the right side only when it is selected in Compare or Split mode.
			if(this.isCompareOrSplitMode() && this.isSelectedLyCompareView()) {
				this.lyCompCtr.setLocalFiles(files, wkl);
			} else {
				this.lyContCtr.setLocalFiles(files, wkl);
			}

		}
		// The remembered directory is the first file's parent, also after a DICOMDIR open.
		File f = files.get(0);
		cfg.setString("mView/lastpath/lastopendir", f.getParent());
		cfg.Save(null);		
	}
	
	@FXML
	public void onOpenDirectory(ActionEvent event) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		
		dirChooser.setTitle("Select Local Directory...");
		
		Config cfg = Config.getInstance();
		
		String sdir = cfg.getString("mView/lastpath/lastopendir", "");
		File fdir = new File(sdir);
		if (fdir.exists() == false) {
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
			fdir = new File(sdir);
		}
		dirChooser.setInitialDirectory(fdir);
		
		File fdir2 = dirChooser.showDialog(this.getStage());
		
		onOpenDirectory(fdir2);
	}
	
	/**
	 * Clears the history panel, loads the directory's files into the selected side, and remembers
	 * the directory itself for the next chooser.
	 */
	public void onOpenDirectory(File filePath) {
		if (filePath == null) {
			return;
		}
		
		Config cfg = Config.getInstance();
		
		HistoryViewModel hv = this.lySideCtr.getHistoryViewModel();
		hv.clear();

		if(this.isCompareOrSplitMode() && this.isSelectedLyCompareView()) {
			this.lyCompCtr.setLocalFiles_fromDir(filePath);
		} else {
			this.lyContCtr.setLocalFiles_fromDir(filePath);
		}
		
		cfg.setString("mView/lastpath/lastopendir", filePath.getAbsolutePath());
		cfg.Save(null);
	}

	/**
	 * 선택한 폴더의 DICOM 을 JPG 로 변환하고 US 영역을 Crop 한 후 프로그램 종료.
	 * @param event
	 */
	@FXML
	public void onRecursiveWork(ActionEvent event) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		
		dirChooser.setTitle("Select source.");
		
		Config cfg = Config.getInstance();
		
		String sdir = cfg.getString("mView/lastpath/lastopendir", "");
		File fdir = new File(sdir);
		if (fdir.exists() == false) {
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/";
			fdir = new File(sdir);
		}
		dirChooser.setInitialDirectory(fdir);
		
		File fdirSource = dirChooser.showDialog(this.getStage());
		if (fdirSource == null) {
			return;
		}
		cfg.setString("mView/lastpath/lastopendir", fdirSource.getAbsolutePath());
		cfg.Save(null);
		
		// Results go to folders beside the source: for /scans/in, converted images go to
		// /scans/in_Convert_Results/DICOM2JPG and cropped ones to /scans/in_Convert_Results/Crop.
		File fdirDest1 = new File(fdirSource.getAbsolutePath() + "_Convert_Results" + File.separator + "DICOM2JPG");
		File fdirDest2 = new File(fdirSource.getAbsolutePath() + "_Convert_Results" + File.separator + "Crop");
		DcmFileConverter.convertDcm2JpgRecursive(fdirSource, fdirDest1);
		DcmFileConverter.autoCropUSArea(fdirDest1, fdirDest2);
		
		JOptionPane.showMessageDialog(null, "Convert work complete!");
		// The process exits with status 1 once the message box is closed.
		System.exit(1);
	}
	
	/**
	 * Returns an empty string for a missing record or tag, a single value as it is, and several
	 * values joined with spaces, e.g. A and B give A B.
	 */
	String readTag(Attributes attr, int tag) {
		if (attr == null) {
			return "";
		}
		String[] values = attr.getStrings(tag);
		if (values == null) {
			return "";
		}
		if (values.length == 1) {
			return values[0];
		}
		return String.join(" ", values);
	}

	/**
	 * Opens the DICOMDIR path held globally; any failure, including a cancelled study choice,
	 * shows the reason in an error alert, then ends the app, the FX platform and the JVM with
	 * status 0.
	 */
	public void onDICOMDIR() {
		// DICOMDIR open 에 실패하면 오류를 표시하고 Viewer 를 종료
		File fpath = GlobalVariables.getInstance().getDicomDir().toFile();
		Pair<Boolean, String> result = OpenDICOMDIR(fpath);
		
		if (!result.getK()) {
			Alert alert = new Alert(Alert.AlertType.ERROR);
			if (EtcUtil.getOwner() != null)
				alert.initOwner(EtcUtil.getOwner());
			alert.setResizable(true);
			alert.setTitle("DICOM Viewer Error");
			alert.setHeaderText(result.getV());
			alert.setContentText("Please check USB or CD.\nViewer program is closed.");
			alert.showAndWait();
			App.end();
			Platform.exit();
			System.exit(0);
		}
	}
	
	/**
	 * Reads the DICOMDIR in two passes. The first walks patient, study, series and instance
	 * records, builds one StudyModel per study holding its existing files, and keys each study
	 * record by a label of patient id, name, study date, study time and description. The second
	 * pass gathers the chosen study's existing files, which are loaded into the selected side
	 * under the worklist key DICOMDIR.
	 */
	protected Pair<Boolean, String> OpenDICOMDIR(File fpath) {
		HistoryViewModel hv = this.lySideCtr.getHistoryViewModel();
		hv.clear();

		DicomDirReader ddr = null;
		List<StudyModel> smos = new ArrayList<StudyModel>();
		List<File> files = new ArrayList<File>();
		String selStdiuid = "";
		try {
			ddr = new DicomDirReader(fpath);
			Attributes patRec = ddr.findPatientRecord();
			TreeMap<String, Attributes> studyRecs = new TreeMap<String, Attributes>();

			while (patRec != null) {
				Attributes studyRec = ddr.findStudyRecord(patRec);
				while (studyRec != null) {
					List<String> filepaths = new ArrayList<String>();
					
					Attributes seriesRec = ddr.findSeriesRecord(studyRec);
					while (seriesRec != null) {
						Attributes instRec = ddr.findLowerInstanceRecord(seriesRec, true);
						while (instRec != null) {
							String[] rfid = instRec.getStrings(Tag.ReferencedFileID);
							// Referenced File ID parts are joined with the platform separator and
							// resolved beside the DICOMDIR file, so IMG and 0001 next to
							// /m/DICOMDIR give /m/IMG/0001; files that do not exist are skipped.
							if (rfid.length > 0) {
								Path root = fpath.toPath();
								Path path2 = root.resolveSibling(String.join(File.separator, rfid));
								String filepath = path2.toAbsolutePath().toString();
								File file = new File(filepath);
								if (file.exists()) {
									filepaths.add(filepath);
								}
							}
							instRec = ddr.findNextInstanceRecord(instRec, true);
						}
						seriesRec = ddr.findNextSeriesRecord(seriesRec);
					}
					
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
					SimpleDateFormat format2 = new SimpleDateFormat("HH:mm:ss");

					String strInfo = String.format("%s %s - %s %s, %s",
						readTag(patRec, Tag.PatientID),
						readTag(patRec, Tag.PatientName),
						format.format(studyRec.getDate(Tag.StudyDate)),
						format2.format(studyRec.getDate(Tag.StudyTime)),
						readTag(studyRec, Tag.StudyDescription));
					strInfo = strInfo.trim();

					StudyModel smo = new StudyModel();
					smo.setStdinstuid(readTag(studyRec, Tag.StudyInstanceUID));
					smo.setStddt(readTag(studyRec, Tag.StudyDate));
					smo.setStdtm(readTag(studyRec, Tag.StudyTime));
					smo.setPid(readTag(patRec, Tag.PatientID));
					smo.setPnm(readTag(patRec, Tag.PatientName));
					smo.setSex(readTag(patRec, Tag.PatientSex));
					smo.setBirthday(readTag(patRec, Tag.PatientBirthDate));
					
					// Modality comes from the study's first series record, and the body part field
					// is filled with the study description.
					seriesRec = ddr.findSeriesRecord(studyRec);
					if (seriesRec != null) {
						smo.setModality(readTag(seriesRec, Tag.Modality));
						smo.setBodypart(readTag(studyRec, Tag.StudyDescription));
					}
					smo.getLocalPaths().clear();
					smo.getLocalPaths().addAll(filepaths);

					smos.add(smo);
					
					// Studies with equal labels share one map entry, the later record replacing
					// the earlier, while smos keeps every study.
					studyRecs.put(strInfo, studyRec);
					studyRec = ddr.findNextStudyRecord(studyRec);
				}

				patRec = ddr.findNextPatientRecord(patRec);
			}
			
			Attributes studyRec = null;
			// More than one study brings up a chooser preset to the last label in sorted order,
			// and cancelling returns a failure pair; exactly one is taken directly; none is a
			// failure.
			if (studyRecs.size() > 1) {
				ChoiceDialog<String> d = new ChoiceDialog<>(studyRecs.lastKey(), studyRecs.keySet());
				d.setHeaderText("DICOM Series to open");
				d.setContentText("please select the study of patient");
				Optional<String> result = d.showAndWait();

				if (result.isEmpty()) {
					return new Pair<Boolean, String>(false, "Cancelled");
				}
				
				studyRec = studyRecs.get(d.getSelectedItem());
			}
			else if (studyRecs.size() == 1) {
				studyRec = studyRecs.values().iterator().next();
			}
			else {
				return new Pair<Boolean, String>(false, "DICOM study information is NOT exists.");
			}
			
			selStdiuid = readTag(studyRec, Tag.StudyInstanceUID);
			
			Attributes seriesRec = ddr.findSeriesRecord(studyRec);
			while (seriesRec != null) {
				Attributes instRec = ddr.findLowerInstanceRecord(seriesRec, true);
				while (instRec != null) {
					String[] rfid = instRec.getStrings(Tag.ReferencedFileID);
					if (rfid.length > 0) {
						Path root = fpath.toPath();
						Path path2 = root.resolveSibling(String.join(File.separator, rfid));
						String filepath = path2.toAbsolutePath().toString();
						File file = new File(filepath);
						if (file.exists()) {
							files.add(file);
						}
					}
					instRec = ddr.findNextInstanceRecord(instRec, true);
				}
				seriesRec = ddr.findNextSeriesRecord(seriesRec);
			}
		} catch (IOException e) {
			log.trace("OpenDICOMDIR : " + fpath + " : " + e.getMessage());
			e.printStackTrace();
		} finally {
			if(ddr != null) {
				try {
					ddr.close();
				} catch(Exception e) {
					log.trace("DicomDirReader close : " + e.getMessage());
					e.printStackTrace();
				}
			}
		}
		
		if (files.isEmpty()) {
			log.trace("OpenDICOMDIR - DICOMDIR no file exists");
			return new Pair<Boolean, String>(false, "NO DICOM file exists.");
		}

		// The history is stored under the key DICOMDIR and the chosen study's patient id; if no
		// study carries the chosen UID, the first study's patient id is used.
		StudyModel smo_selected = null;
		for (StudyModel smo : smos) {
			if (smo.getStdinstuid().equals(selStdiuid)) {
				smo_selected = smo;
				break;
			}
		}
		if (smo_selected == null) {
			smo_selected = smos.get(0);
		}
		PatientHistory ph = PatientHistory.getInstance();
		ph.set("DICOMDIR", smo_selected.getPid(), smos);

		// The worklist key for a DICOMDIR is "DICOMDIR", the key its history is kept under.
		String wkl = "DICOMDIR";
		if(this.isCompareOrSplitMode() && this.isSelectedLyCompareView()) {
			this.lyCompCtr.setLocalFiles(files, wkl);
		} else {
			this.lyContCtr.setLocalFiles(files, wkl);
		}
		
		return new Pair<Boolean, String>(true, "");
	}
	
	/**
	 * Does nothing outside Compare/Split. Otherwise the selected pane gets the highlight
	 * background and the other grey, and the toolbar mirrors the selected side's layout type, plus
	 * its MPR cell type for MPR views, with update-only flags so neither is applied again.
	 */
	private void onSelectedLyVw() {
		if (this.isCompareOrSplitMode()) {
			if (this.bSelCompLyVw) {
				this.lyContentApn.setStyle("-fx-background-color: #707070;");
				this.lyCompareApn.setStyle("-fx-background-color: #00aaff;");
				
				LayoutViewModel vm = this.lyCompCtr.getCurViewModel();
				if (vm != null) {
					TileLayout.LYTYPE lytype = vm.getLayoutType();
					this.changeLayoutType(lytype, true);
					if (vm.getLyVwType().equals(LayoutViewModel.LYVW_TYPE.MPR)) {
						LayoutCellMprBase.MPRCELL_TYPE cltype = vm.getCellType();
						this.changeMprCellType(cltype, true);
					}
				}
			} else {
				this.lyContentApn.setStyle("-fx-background-color: #00aaff;");
				this.lyCompareApn.setStyle("-fx-background-color: #707070;");
				
				LayoutViewModel vm = this.lyContCtr.getCurViewModel();
				if (vm != null) {
					TileLayout.LYTYPE lytype = vm.getLayoutType();
					this.changeLayoutType(lytype, true);
					if (vm.getLyVwType().equals(LayoutViewModel.LYVW_TYPE.MPR)) {
						LayoutCellMprBase.MPRCELL_TYPE cltype = vm.getCellType();
						this.changeMprCellType(cltype, true);
					}
				}
			}
		}
	}
	
	/**
	 * Moves the left side's current tab into the right controller, identified by its worklist key
	 * and study UID; nothing happens when the left side has no current view model.
	 */
	private void onDragAndDropCont2Comp() {
		LayoutViewModel vm = lyContCtr.getCurViewModel();
		if (vm != null) {
			String wkl = vm.getWkl();
			lyCompCtr.bringTab(wkl, this.lyContCtr, vm.getSmo().getStdinstuid());
		}
	}
	
	/**
	 * Mirror of the left-to-right move, bringing the right side's current tab into the left
	 * controller.
	 */
	private void onDragAndDropComp2Cont() {
		LayoutViewModel vm = lyCompCtr.getCurViewModel();
		if (vm != null) {
			String wkl = vm.getWkl();
			lyContCtr.bringTab(wkl, this.lyCompCtr, vm.getSmo().getStdinstuid());
		}
	}
	
	/**
	 * Header menu 처리
	 */
	@FXML
	public void onConfiguration(ActionEvent event) {
		// Shows the shared configuration popup's stage.
		GlobalVariables gv = GlobalVariables.getInstance();
		Stage popCfgStg = gv.getPopCfgCtr().getStage();
		popCfgStg.show();
	}
	
	@FXML
	public void onClose(ActionEvent event) {
		// Menu handlers here delegate to TopMenuController; close passes this window's instance
		// number so only this window is affected.
		tmc.onClose(getInstanceNo());
	}
	
	@FXML
	public void onUserInfo(ActionEvent event) {
		tmc.onUserInfo(this.stg);
	}
	
	@FXML
	public void onLogin(ActionEvent event) {
		tmc.onLogin(this.stg);
	}
	
	@FXML
	public void onHelp(ActionEvent event) {
	}
	
	@FXML
	public void onAbout(ActionEvent event) {
		tmc.onAbout(this.stg);
	}
	
	@FXML
	public void onOpensourceLicense(ActionEvent event) {
		tmc.onOpenSourceLicense();
	}
	
	@FXML
	public void onReleaseNote(ActionEvent event) {
		// Opens the page in the system browser only where Desktop browsing is supported; errors
		// are printed and otherwise ignored.
		if (Desktop.isDesktopSupported()) {
			try {
				URI uri = new URI("https://docs.example/releasenote");
				Desktop.getDesktop().browse(uri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	@FXML
	public void onManual(ActionEvent event) {
		if (Desktop.isDesktopSupported()) {
			try {
				URI uri = new URI("https://docs.example/manual");
				Desktop.getDesktop().browse(uri);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Shows a green icon on the update menu item when a needupdate.flag file exists in the working
	 * directory, or in a build output folder when the working directory's parent has one specific
	 * name. The graphic is cleared first so the icon disappears once the flag file is gone.
	 */
	private void checkNewUpdateAvailable() {
		miCheckUpdate.setGraphic(null);

		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
		}
		
		File fileNeedUpdateFlag = new File(currentPath + File.separator + "needupdate.flag");
		boolean bNeedUpdateFlag = fileNeedUpdateFlag.exists();
		if (bNeedUpdateFlag) {
			ImageView ivUpdate = new ImageView(getClass().getResource("/ico/green.png").toString());
			miCheckUpdate.setGraphic(ivUpdate);
		}
	}
	
	@FXML
	public void onLaunchModernizer() {
		// Starts the modernizer executable from the same directory that checkNewUpdateAvailable
		// inspects; a start failure is only logged.
		log.trace("onLaunchModernizer");

		Path currentPath = Paths.get(System.getProperty("user.dir"));
		Path parentPath = currentPath.getParent();
		if (parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17")) {
			currentPath = Paths.get(parentPath.toString(), "mview_build\\\\Release");
		}
		
		String modernizer_path = currentPath.toAbsolutePath().toString() + File.separator + "mview_modernizer.exe";
		try {
			ProcessBuilder pb = new ProcessBuilder(modernizer_path);
			pb.start();
			log.trace("onLaunchModernizer - {}", modernizer_path);
		} catch (Exception e) {
			log.trace("onLaunchModernizer failed", e);
		}
	}
	
	public void onReport() {
		// Uses the selected side's current view model and needs a logged-in user and a reachable
		// login server; otherwise it warns and stops.
		LayoutViewModel vm = this.lyCompCtr.getCurViewModel();
		if (this.isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				vm = this.lyCompCtr.getCurViewModel();
			} else {
				vm = this.lyContCtr.getCurViewModel();
			}
		} else {
			vm = this.lyContCtr.getCurViewModel();
		}

		if (vm != null) {
			StudyModel smo = vm.getSmo();
			String strStdInstUid = smo.getStdinstuid();
			GlobalVariables gv = GlobalVariables.getInstance();
			
			if (gv.getLoginUsr() == null) {
				MyFxAlert.showWarningBox("No user is logged-in", MyFxAlert.NORMAL_WAIT);
				return ;
			}
			
			ReportArchiver reportArchiver = new ReportArchiver(gv.getLoginUsr().getSessionId());

			Pair<Boolean, String> checkAlive = ServerChecker.checkLoginServerAlive();
			if ((boolean) checkAlive.getK() == false) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				if (EtcUtil.getOwner() != null) {
					alert.initOwner(EtcUtil.getOwner());
				}
				alert.setResizable(true);
				alert.setTitle("Review report");
				alert.setHeaderText("Unable to connect to report server");
				alert.setContentText("Please check if there is a problem with the report server.\r\n" + checkAlive.getV());
				alert.showAndWait();
				return ;
			}		

			// When the study has a BUS report and also a general or iView report, the user picks
			// one with BUS preselected, and cancelling stops. With only one kind, that kind is
			// downloaded; with neither, an empty general list is used.
			boolean bHasBusReport = smo.hasReportType(EnumSet.of(
				Enums.ReportType.BusReport, Enums.ReportType.BusReportCert, Enums.ReportType.BusReportNoCert));
			boolean bHasGeneralReport = smo.hasReportType(EnumSet.of(
					Enums.ReportType.ReportCert, Enums.ReportType.ReportNoCert));
			boolean bHasIViewReport = smo.hasContentType(Enums.ContentType.iViewReport);
			List<HashMap<String, String>> mapUserReport = null;
			List<HashMap<String, String>> mapGeneralReport = null;
			
			if (bHasBusReport == true && (bHasGeneralReport == true || bHasIViewReport == true)) {
				ChoiceDialog<String> d = new ChoiceDialog<>("BUS Report", new String[] { "BUS Report", "General Report" });
				d.setHeaderText("Choose report to load");
				d.setContentText("please select the type of report");
				Optional<String> result = d.showAndWait();

				if (result.isEmpty()) {
					return;
				}

				if (result.get().equals("General Report")) {
					mapGeneralReport = reportArchiver.downloadGeneralReport(strStdInstUid);
				} else if (result.get().equals("BUS Report")) {
					mapUserReport = reportArchiver.downloadReport(strStdInstUid);
				} else {
					mapGeneralReport = new ArrayList<>();
				}
			} else if (bHasBusReport == true) {
				mapUserReport = reportArchiver.downloadReport(strStdInstUid);
			} else if (bHasGeneralReport == true) {
				mapGeneralReport = reportArchiver.downloadGeneralReport(strStdInstUid);
			} else {
				mapGeneralReport = new ArrayList<>();
			}
			
			// A non-empty BUS report is handed to the study and shown by launching the plugin.
			// Otherwise the general list, plus a converted iView report when the study has one and
			// the database is available, opens the general report dialog: in New mode when the
			// study has neither general nor iView reports, else in First mode.
			if (mapUserReport != null && !mapUserReport.isEmpty()) {	// Bus Report data가 존재하는 경우
				smo.setUserReportShow(mapUserReport);
				fireBreastUsBtn ();
			} else {
				if (vm != null) {
					smo.setUserReportShow(mapGeneralReport);
					// iView 리포트 READ
					if (bHasIViewReport == true) {
						try {
							DatabaseModel db = GlobalVariables.getInstance().getDbIView();
							if (db != null) {
								Map<String, String> result = db.iv_getUserReport(smo.getiViewReportKey());
								HashMap<String, String> report = GlobalVariables.getInstance().getPopGeneralReportCtr().convertIviewReport(vm, result);
								if (report != null && report.isEmpty() == false) {
									mapGeneralReport.add(report);
									smo.setUserReportShow(mapGeneralReport);
								}
							}
						} catch(Exception e) {
							log.trace("Read iView User Report failed.", e);
						}
					}
					
					gv.showPopupGeneralReportDlg(vm, 
							(bHasGeneralReport == false && bHasIViewReport == false) ? PopGeneralReportController.LAUNCH_TYPE.New : PopGeneralReportController.LAUNCH_TYPE.First);
				}
			}
		}
	}
	
	public void onNewReport() {
		// Same checks as onReport, but it always downloads the general reports, adds a converted
		// iView report when the database yields a non-empty one, and opens the dialog in New mode.
		LayoutViewModel vm = this.lyCompCtr.getCurViewModel();
		if (this.isCompareOrSplitMode()) {
			if (bSelCompLyVw) {
				vm = this.lyCompCtr.getCurViewModel();
			} else {
				vm = this.lyContCtr.getCurViewModel();
			}
		} else {
			vm = this.lyContCtr.getCurViewModel();
		}

		if (vm != null) {
			StudyModel smo = vm.getSmo();
			String strStdInstUid = smo.getStdinstuid();
			GlobalVariables gv = GlobalVariables.getInstance();
			
			if (gv.getLoginUsr() == null) {
				MyFxAlert.showWarningBox("No user is logged-in", MyFxAlert.NORMAL_WAIT);
				return ;
			}
			
			ReportArchiver reportArchiver = new ReportArchiver(gv.getLoginUsr().getSessionId());

			Pair<Boolean, String> checkAlive = ServerChecker.checkLoginServerAlive();
			if ((boolean) checkAlive.getK() == false) {
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				if (EtcUtil.getOwner() != null) {
					alert.initOwner(EtcUtil.getOwner());
				}
				alert.setResizable(true);
				alert.setTitle("Review report");
				alert.setHeaderText("Unable to connect to report server");
				alert.setContentText("Please check if there is a problem with the report server\r\n" + checkAlive.getV());
				alert.showAndWait();
				return ;
			}		
			
			List<HashMap<String, String>> mapGeneralReport = reportArchiver.downloadGeneralReport(strStdInstUid);
			if (vm != null) {
				smo.setUserReportShow(mapGeneralReport);
				// iView 리포트 READ
				try {
					DatabaseModel db = GlobalVariables.getInstance().getDbIView();
					if (db != null) {
						Map<String, String> result = db.iv_getUserReport(smo.getiViewReportKey());
						HashMap<String, String> report = GlobalVariables.getInstance().getPopGeneralReportCtr().convertIviewReport(vm, result);
						if (report != null && report.isEmpty() == false) {
							mapGeneralReport.add(report);
							smo.setUserReportShow(mapGeneralReport);
						}
					}
				} catch(Exception e) {
					log.trace("Read iView User Report failed.", e);
				}
				
				gv.showPopupGeneralReportDlg(vm, 
						PopGeneralReportController.LAUNCH_TYPE.New);
			}
		}
	}
	
	public void showMagnifier(double x, double y) {
		// The magnifier area takes the main pane's layout position and its on-screen size
		// truncated to whole pixels, then is centred on (x, y) and selected so onLyMouseMove keeps
		// it under the pointer; e.g. a 200-wide magnifier at x 500 starts at 400.
		Bounds bounds = fxMainApn.getBoundsInLocal();
		Bounds screenBounds = fxMainApn.localToScreen(bounds);
		int boundW = (int) screenBounds.getWidth();
		int boundH = (int) screenBounds.getHeight();
		double magStageX = fxMainApn.getLayoutX();
		double magStageY = fxMainApn.getLayoutY();
		double magStageW = boundW; 
		double magStageH = boundH;
		
		magnifier.setStage(magStageX, magStageY, magStageW, magStageH);
		magnifier.setZoomPane(fxMainApn);
		magnifier.show();
		double dX = x - magnifier.getWidth()/2; 
		double dY = y - magnifier.getHeight()/2;
		magnifier.move(dX, dY);
		magnifier.select(dX, dY);
	}
	
	public void hideMagnifier() {
		// Deselecting first stops pointer following before the magnifier is hidden.
		magnifier.deselect();
		magnifier.hide();
	}
	
	public boolean isShownMagnifier () {
		return magnifier.isShown();
	}
	
	/**
	 * Split menu buttons switch between 110 and 50 wide, other buttons between 80 and 50, and
	 * heights between 60 and 50; labels and other nodes keep their size.
	 */
	public void setToolbarButtonSize(ObservableList<Node> nodeList, boolean small) {
		for (Node node: nodeList) {
			if (node instanceof MyFxToggleSplitMenuButton) {
				MyFxToggleSplitMenuButton btn = (MyFxToggleSplitMenuButton) node;
				btn.setPrefWidth(small ? TOOLBTN_WIDTH_SMALL : 110);
				btn.setPrefHeight(small ? TOOLBTN_HEIGHT_SMALL : TOOLBTN_HEIGHT);
			} else if (node instanceof ButtonBase) {
				ButtonBase btn = (ButtonBase) node;
				btn.setPrefWidth(small ? TOOLBTN_WIDTH_SMALL : TOOLBTN_WIDTH);
				btn.setPrefHeight(small ? TOOLBTN_HEIGHT_SMALL : TOOLBTN_HEIGHT);
			}
		}
	}

	/**
	 * Runs only for a valid, enabled plugin whose executable exists. Windows with three fixed
	 * titles are closed first, then the executable starts with the stub name and RMI port as
	 * arguments and shares this process's standard streams; a start failure shows a warning.
	 */
	public void launchBus(PluginModel pmo) {
		if (pmo != null
			&& pmo.isValid()
			&& pmo.isEnable()) {
			String fpath = pmo.getDir() + File.separator + pmo.getFnm();
			
			if (EtcUtil.isFileExist(fpath) == false) {
				MyFxAlert.showWarningBox("The BUS plugin file does not exist.", MyFxAlert.NORMAL_WAIT);
				return ;
			}
			
			PluginStubSvr psvr = PluginStubSvr.getInstance();
			String stubnm = psvr.getStubName();
			int rmiport = psvr.getRmiPort();
			
			log.trace(String.format("Stub : %s / %s", stubnm, String.valueOf(rmiport)));

			WindowTools.closeWindow("Breast US");
			WindowTools.closeWindow("Smart Report");
			WindowTools.closeWindow("Preview Report");
			try {
				ProcessBuilder pb = new ProcessBuilder(fpath, stubnm, String.valueOf(rmiport));
				pb = pb.inheritIO();
				pb.start();
			} catch (IOException e1) {
				e1.printStackTrace();
				MyFxAlert.showWarningBox("The BUS plugin could not be started.", MyFxAlert.NORMAL_WAIT);
			}
		} else {
			log.trace("Breast US plugin is invalid or disabled");
		}
	}

	/**
	 * Reads a patient id from the OCR area and searches this window's worklist with it; a null or
	 * empty result is only logged.
	 */
	public void firePidOcrBtn() {
		log.trace("OCR Search ID button clicked");
		ScnWorklistController wkCtr = GlobalVariables.getInstance().getMainStgInst(this.getStage()).getScnWorklistController();
		String ocrPatientId = "";
		ocrPatientId = this.readPatientIDfromOCR();

		if(ocrPatientId == null || ocrPatientId.isEmpty()) {
			log.warn("OCR patient is null or empty");
		} else {
			log.trace("OCR patient = {}", ocrPatientId);
			wkCtr.SearchByOCR(ocrPatientId);
		}
	}

	/**
	 * Compare 모드에서 선택되지 않은 쪽 Layout 이 주어진 study 와 다른 study 를 보이고 있으면,
	 * 그 쪽의 tab 들을 모두 삭제하고 그 쪽을 선택한다.
	 * @param smo 비교 기준 study model
	 * @param wkl 비교 기준 worklist
	 * @return tab 이 삭제되었으면 true
	 */
	public boolean destroyCompareTab (StudyModel smo, String wkl) {
		// Only Compare mode qualifies; in Split both sides are kept as they are.
		if (compareModeProp.get() != HistoryViewModel.Type.Compare) {
			return false;
		}
		if (smo == null || wkl.isBlank () == true) {
			return false;
		}
		// Both sides must have a current view model before any comparison is made.
		if (this.getLyContCtr() == null || this.getLyContCtr().getCurViewModel() == null
			|| this.getLyCompCtr() == null || this.getLyCompCtr().getCurViewModel() == null) {
			return false;
		}

		boolean bCompareView = this.isSelectedLyCompareView();
		// The other side is cleared when its worklist key differs ignoring case, or its study is
		// not the same under the SameType filter; the history selection is dropped first and the
		// cleared side becomes the selected one.
		if (bCompareView == true) {
			// check lyContCtr has this smo
			if (this.getLyContCtr().isEmpty() == false
				&& (this.getLyContCtr().getCurViewModel().getWkl().compareToIgnoreCase(wkl) != 0
				|| HistoryViewModel.Filter.IsSameStudyModel(HistoryViewModel.Filter.SameType, this.getLyContCtr().getCurViewModel().getSmo(), smo) == false)) {
				// deselect side history view model
				HistoryViewModel hv = GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().getLySideCtr().getHistoryViewModel();
				hv.deselect();
				
				this.getLyContCtr().destroyAllTabs  ();
				this.bSelCompLyVw = false;
				this.onSelectedLyVw();
				return true;
			}

		} else {
			// check lyCompCtr has this smo
			if (this.getLyCompCtr().isEmpty() == false
				&& (this.getLyCompCtr().getCurViewModel().getWkl().compareToIgnoreCase(wkl) != 0
				|| HistoryViewModel.Filter.IsSameStudyModel(HistoryViewModel.Filter.SameType, this.getLyCompCtr().getCurViewModel().getSmo(), smo) == false)) {
				// deselect side history view model
				HistoryViewModel hv = GlobalVariables.getInstance().getActiveMainStgInst().getScnLayoutController().getLySideCtr().getHistoryViewModel();
				hv.deselect();

				this.getLyCompCtr().destroyAllTabs(); // Empty Tabs in LyCompCtr
				this.bSelCompLyVw = true;	// select lyCompCtr
				this.onSelectedLyVw();
				return true;
			}
		}

		return false;
	}
	
	private void updateSyncBtn() {
		// Re-centres the visible button at the bottom of the main pane: a 1200x800 pane with an
		// 80x70 button gives (560, 730); a hidden button is left where it is.
		if (this.syncBtn.isVisible()) {
			double w = this.fxMainApn.getWidth();
			double h = this.fxMainApn.getHeight();
			double pos_syncbtn_x = w / 2 - this.syncBtn.getWidth() / 2;
			double pos_syncbtn_y = h - this.syncBtn.getHeight(); 
			this.syncBtn.setLayoutX(pos_syncbtn_x);
			this.syncBtn.setLayoutY(pos_syncbtn_y);
		}
	}
}
