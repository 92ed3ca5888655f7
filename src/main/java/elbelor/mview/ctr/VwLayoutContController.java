/*
 * Drives one tab pane of study views. Each tab holds an AnchorPane with two toolbars and a
 * LayoutViewModel as user data, and its id is the study instance UID, ":" and the worklist name.
 * Studies arrive from local files or folders, DICOM query/retrieve, SSH copies made with scp over
 * JSch, or SMB copies; the chunked loaders parse each file into SeriesImageModel lists and feed
 * them in order to the tab's view model. The counter studySelectedCount works as a generation
 * number that stops older chunked loads. In compare or split mode two instances are paired through
 * the scene controller, and mammography views are padded with blank images so pages line up.
 */
package elbelor.mview.ctr;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.TabPaneSkin;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.ams.AnnMea;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.QRProtocol;
import elbelor.cmn.Enums.ReportType;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.NioFileChannelsCopy;
import elbelor.etc.Pair;
import elbelor.etc.ProgressListener;
import elbelor.util.SysUtil;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.ArchiveDcmQr;
import elbelor.mview.mod.ArchiveIViewSmb;
import elbelor.mview.mod.ArchiveMViewSsh;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.Studies;
import elbelor.mview.mod.Worklist;
import elbelor.mview.vm.HistoryViewModel;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.mview.vm.LayoutViewModel.LYVW_TYPE;
import elbelor.mview.vm.Magnifier;
import elbelor.mview.vm.TileLayout;
import elbelor.mview.vm.ViewportDcm;
import elbelor.util.EtcUtil;
import elbelor.util.PrgsIndStkPn;
import elbelor.vm.IBaseLayoutCell;
import elbelor.vm.IFinalViewport;
import elbelor.vm.LayoutCellMprBase;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StageModeMgr;
import elbelor.vm.StageModeMgr.Modifier;
import elbelor.vm.StageModeMgr.MouseMode;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;
import elbelor.vtk.vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkImageData;

public class VwLayoutContController extends MyFxController {

	/**
	 * Outcome of pullDcmSmb_new2(). pullDcmSmb_new() only acts on failed_noData, by retrying with
	 * short-save paths. A pull that runs to its end returns failed_pulledCount.
	 */
	public enum Result_PullSMB {
		success, failed_noData, failed_noTab, failed_studySelectedCount, failed_pulledCount
	};

	protected static Logger log = LoggerFactory.getLogger(VwLayoutContController.class);
	/**
	 * Set to true once pullDcmQr() has started a retrieve thread, and set back to false on the FX
	 * thread in the succeeded, failed and cancelled callbacks. While it is true, pullDcmQr()
	 * refuses a second start and shows a warning.
	 */
	SimpleBooleanProperty IsLoadingThreadRunning = new SimpleBooleanProperty(false);

	@FXML
	javafx.scene.layout.AnchorPane fxLyApn;

	@FXML
	TabPane fxTabPn;
	/**
	 * Height of the tab header strip. initialize() shifts the pane up by _TAP_H + 5 to hide the
	 * headers, and the toolbars, focus holder and buttons of each tab are sized from this value.
	 */
	public static final double _TAP_H = 30.0;
	/**
	 * Insets of the content area inside each tab. The top inset of 36 leaves room for the
	 * toolbars. genTabContArea() applies these insets.
	 */
	protected static final double cont_tab_padding_t = _TAP_H + 6, cont_tab_padding_b = 10,
			cont_tab_padding_lr = 5;
	/**
	 * Set from outside. autoScrollAfterCompare() reads it from the cont controller and scrolls
	 * both compare view models currentPage - 1 steps from home.
	 */
	private int currentPage = 0;

	boolean compareModeSyncScroll = false;

	/**
	 * Builds the Rc that view models and the magnifier are placed in. The + _TAP_H + 5 - _TAP_H
	 * terms cancel to + 5, so h is the pane height minus 41. Example: a 1000 x 700 tab pane gives
	 * x 5, y 36, w 990 and h 659.
	 */
	protected Rc genTabContArea() {
		double x = cont_tab_padding_lr, y = cont_tab_padding_t, w = fxTabPn.getWidth() - cont_tab_padding_lr * 2,
				h = fxTabPn.getHeight() + _TAP_H + 5 - _TAP_H - cont_tab_padding_t
						- cont_tab_padding_b;
		return new Rc(x, y, w, h);
	}

	/**
	 * Created in afterInit(). onLyApnResized(), showMagnifier(), hideMagnifier() and
	 * isShownMagnifier() use it without a null check, so afterInit() must run first.
	 */
	protected Magnifier magnifier = null;

	/**
	 * Generation counter for chunked loads. Each pull keeps the value from incrementAndGet() and
	 * compares it with get() between chunks. A newer pull or stopLoading() raises the counter, so
	 * the older loop sees a mismatch and returns. Example: a pull starts with 5, stopLoading()
	 * makes the counter 6, and the next check (5 != 6) ends that loop.
	 */
	private AtomicInteger studySelectedCount = new AtomicInteger(0);

	/**
	 * When true, pullDcmSmb_new2() still writes the failure text to the label but skips the error
	 * box.
	 */
	boolean isCompareModeBlankAdded = false;

	public VwLayoutContController() {
	}

	/**
	 * Makes running chunked loads stop at their next check.
	 */
	public void stopLoading() {
		// Only loops that compare the counter react: the SSH and SMB chunked pulls and
		// getDicomListForABus(). A chunk already running finishes before its check is reached.
		studySelectedCount.incrementAndGet();
	}

	public boolean isEmpty() {
		return fxTabPn.getTabs().isEmpty();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getCurrentPage() {
		return this.currentPage;
	}

	/**
	 * Hides the tab headers with a negative top padding and keeps tab selection, focus and key
	 * presses under this controller's control. The listeners added here are the only route from a
	 * change of tab selection to onTabChanged().
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {

		// Example: _TAP_H 30 gives "-35", so the style becomes "-fx-padding: -35 0 0 0;" and the
		// header row is moved above the visible area.
		String strTabHide = String.valueOf((int) (-_TAP_H - 5));
		fxTabPn.setStyle("-fx-padding: " + strTabHide + " 0 0 0;");
		// the tab pane's skin passes mouse events on, so the scene's magnifier follows moves over the cells
		fxTabPn.setSkin(new TabPaneSkin(fxTabPn) { { consumeMouseEvents(false); } });
		// Removes any tabs declared in the FXML, so that every tab comes from createTab() and
		// carries the expected ids and content.
		fxTabPn.getTabs().clear();
		// when the selected tab is changed, call onTabChanged()
		fxTabPn.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Tab>() {
			@Override
			public void changed(ObservableValue<? extends Tab> ov, Tab oldVal, Tab newVal) {
				onTabChanged(oldVal, newVal);
			}
		});
		// When the tab pane gains focus, focus moves on to the selected tab's hidden text field
		// through focusHold(). The pane is hidden during that call and shown again afterwards.
		fxTabPn.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if (newVal.booleanValue() == false) {
					return;
				}
				Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
				if (tab != null) {
					fxTabPn.setVisible(false);
					focusHold();
					fxTabPn.setVisible(true);
				}
			}
		});
		// Key presses aimed at the tab pane itself are consumed, so the pane's own key handling
		// does not act on them. Presses on nodes inside a tab pass through.
		fxTabPn.addEventFilter(KeyEvent.KEY_PRESSED, (e) -> {
			if (e.getTarget() == fxTabPn) {
				e.consume();
			}
		});
	}
	
	/**
	 * Looks among the direct children of the selected tab's AnchorPane for the TextField with id
	 * cont_tab_focus_holder, which createTab() adds to every tab, and gives it focus. Does nothing
	 * when no tab is selected or the tab has no content.
	 */
	public void focusHold() {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab == null) {
			return;
		}
		AnchorPane apn = (AnchorPane) tab.getContent();
		if (apn == null) {
			return;
		}
		for (Node node : apn.getChildren()) {
			if (node instanceof TextField) {
				String sid = node.getId();
				if (sid == null)
					continue;
				if (sid.equals("cont_tab_focus_holder")) {
					node.requestFocus();
					break;
				}
			}
		}
	}

	/**
	 * Builds the magnifier over the tab content area and wires the mouse. Presses and drags on the
	 * outer pane select and move the magnifier only with the primary button and only while it is
	 * shown; every release deselects it. Presses and drags on the tab pane are passed to this
	 * stage's ScnLayoutController together with this controller.
	 */
	@Override
	public void afterInit() {
		Rc rc = genTabContArea();
		magnifier = new Magnifier(fxLyApn, rc.x, rc.y, rc.w, rc.h);
		magnifier.hide();
		fxLyApn.setOnMousePressed((e) -> {
			if (e.getButton().equals(MouseButton.PRIMARY) && magnifier.isShown()) {
				magnifier.select(e.getX(), e.getY());
			}
		});
		fxLyApn.setOnMouseDragged((e) -> {
			if (e.getButton().equals(MouseButton.PRIMARY) && magnifier.isShown()) {
				magnifier.move(e.getX(), e.getY());
			}
		});
		fxLyApn.setOnMouseReleased((e) -> {
			magnifier.deselect();
		});
		
		// Kept so the anonymous handlers can pass this controller and look up its stage.
		MyFxController myfxctr = this;
		fxTabPn.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				// Each press on the tab pane counts as user activity in GlobalVariables before the
				// scene controller is told.
				GlobalVariables.getInstance().updateLastAliveAction();
				ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnLayoutController();
				scnctr.onLyMousePressed(myfxctr);
			}
		});
		fxTabPn.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnLayoutController();
				scnctr.onLyMouseDragged(myfxctr);
			}
		});
	}

	/**
	 * Builds the tab caption: patient name, id in brackets, modality, a formatted date and time,
	 * and the suffix. Dashes and colons are removed, and the date part is formatted only when at
	 * least 12 characters remain; fewer leave it empty. Example: digits "111122334455..." become
	 * "1111/22/33 44:55".
	 */
	private String genTabnm(StudyModel smo, String suffix) {
		if (smo == null)
			return "Unknown";

		String sdttm = smo.getStddt() + smo.getStdtm();
		sdttm = sdttm.replace("-", "");
		sdttm = sdttm.replace(":", "");
		String sdttm2 = "";
		if (sdttm.length() >= 12) {
			sdttm = sdttm.substring(0, 12);
			sdttm2 = sdttm.substring(0, 4) + "/" + sdttm.substring(4, 6) + "/" + sdttm.substring(6, 8) + " "
					+ sdttm.substring(8, 10) + ":" + sdttm.substring(10, 12);
		}
		return smo.getPnm() + "(" + smo.getPid() + ") " + smo.getModality() + " " + sdttm2 + " " + suffix;
	}

	/**
	 * Search for Tab by investigating the id content of the tab
	 */
	protected Tab findTab(String stdinstuid, String wkl) {
		// Ids are set in createTab() as stdinstuid + ":" + wkl, so an MPR tab of the same study
		// (wkl "MPR_...") is a separate match. Returns the first equal id, or null.
		String id = stdinstuid + ":" + wkl;
		Tab findTab = null;
		for (Tab tab : fxTabPn.getTabs()) {
			if (tab.getId().equals(id)) {
				findTab = tab;
				break;
			}
		}
		return findTab;
	}

	/**
	 * Setting the box fires the checkbox listener added in createTab(). That listener calls
	 * onSelectAllCheckBox() unless bOnChkBoxDeselect is set, so this call ticks or unticks the box
	 * and also selects or deselects every viewport.
	 */
	public void selectAllCheckbox(boolean b) {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			CheckBox chkbox = findTabContent_SelectAllCheckBox(tab);
			if (chkbox != null) {
				chkbox.setSelected(b);
			}
		}
	}

	/**
	 * Applies the checkbox state to the current view model: true selects all viewports and false
	 * deselects them. Does nothing without a current view model.
	 */
	private void onSelectAllCheckBox(boolean b) {
		LayoutViewModel vm = getCurViewModel();
		if (vm != null) {
			if(b)
				vm.selectAllViewports();
			else
				vm.deselectAllViewports();
		}
	}

	/**
	 * True only while onDeselectCheckBox() runs. The checkbox listener checks it, so unticking the
	 * box there leaves the viewport selection as it is.
	 */
	private boolean bOnChkBoxDeselect = false;
	/**
	 * Unticks the current tab's Select All box without deselecting any viewports. The flag is set
	 * before setSelected() and cleared after it, because JavaFX property listeners run inside that
	 * call.
	 */
	public void onDeselectCheckBox() {
		bOnChkBoxDeselect = true;
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			CheckBox chkbox = findTabContent_SelectAllCheckBox(tab);
			if (chkbox != null) {
				chkbox.setSelected(false);
			}
		}
		bOnChkBoxDeselect = false;
	}

	/**
	 * Looks in the tab's AnchorPane for the toolbar with id cont_tab_tbar1 and, within its items,
	 * the CheckBox with id cont_tab_check_all. Returns null if either is missing. The tab content
	 * must be an AnchorPane, as createTab() builds it.
	 */
	private CheckBox findTabContent_SelectAllCheckBox(Tab tab) {
		CheckBox chkbox = null;
		if (tab != null) {
			boolean bBreak = false;
			AnchorPane apn = (AnchorPane) tab.getContent();
			for (Node node : apn.getChildren()) {
				String sid = node.getId();
				if (sid == null)
					continue;
				if (sid.equals("cont_tab_tbar1")) {
					if (node instanceof ToolBar) {
						ToolBar tbar = (ToolBar) node;
						for (Node node2 : tbar.getItems()) {
							String sid2 = node2.getId();
							if (sid2 == null)
								continue;
							if (sid2.equals("cont_tab_check_all")) {
								if (node2 instanceof CheckBox) {
									chkbox = (CheckBox) node2;
									bBreak = true;
								}
							}
						}
						if (bBreak)
							break;
					}
				}
			}
		}
		return chkbox;
	}

	/**
	 * Same search as findTabContent_SelectAllCheckBox(), but in toolbar cont_tab_tbar2 and for the
	 * Label with id cont_tab_page. setPageInfo() writes into that label.
	 */
	private Label findTabContent_PageLabel(Tab tab) {
		Label lbl = null;
		if (tab != null) {
			boolean bBreak = false;
			AnchorPane apn = (AnchorPane) tab.getContent();
			for (Node node : apn.getChildren()) {
				String sid = node.getId();
				if (sid == null)
					continue;
				if (sid.equals("cont_tab_tbar2")) {
					if (node instanceof ToolBar) {
						ToolBar tbar = (ToolBar) node;
						for (Node node2 : tbar.getItems()) {
							String sid2 = node2.getId();
							if (sid2 == null)
								continue;
							if (sid2.equals("cont_tab_page")) {
								if (node2 instanceof Label) {
									lbl = (Label) node2;
									bBreak = true;
								}
							}
						}
						if (bBreak)
							break;
					}
				}
			}
		}
		return lbl;
	}

	/**
	 * Finds a Button by id in toolbar cont_tab_tbar2, where createTab() puts the memo and report
	 * buttons. Returns null if the id belongs to another control type.
	 */
	private Button findTabContent_Button(Tab tab, String btnID) {
		Button btn = null;
		if (tab != null) {
			boolean bBreak = false;
			AnchorPane apn = (AnchorPane) tab.getContent();
			for (Node node : apn.getChildren()) {
				String sid = node.getId();
				if (sid == null)
					continue;
				if (sid.equals("cont_tab_tbar2")) {
					if (node instanceof ToolBar) {
						ToolBar tbar = (ToolBar) node;
						for (Node node2 : tbar.getItems()) {
							String sid2 = node2.getId();
							if (sid2 == null)
								continue;
							if (sid2.equals(btnID)) {
								if (node2 instanceof Button) {
									btn = (Button) node2;
									bBreak = true;
								}
							}
						}
						if (bBreak)
							break;
					}
				}
			}
		}
		return btn;
	}

	/**
	 * ToggleButton version of findTabContent_Button(), used for the overlay (cont_tab_ovt_btn) and
	 * annotation (cont_tab_ams_btn) toggles.
	 */
	private ToggleButton findTabContent_ToggleButton(Tab tab, String btnID) {
		ToggleButton btn = null;
		if (tab != null) {
			boolean bBreak = false;
			AnchorPane apn = (AnchorPane) tab.getContent();
			for (Node node : apn.getChildren()) {
				String sid = node.getId();
				if (sid == null)
					continue;
				if (sid.equals("cont_tab_tbar2")) {
					if (node instanceof ToolBar) {
						ToolBar tbar = (ToolBar) node;
						for (Node node2 : tbar.getItems()) {
							String sid2 = node2.getId();
							if (sid2 == null)
								continue;
							if (sid2.equals(btnID)) {
								if (node2 instanceof ToggleButton) {
									btn = (ToggleButton) node2;
									bBreak = true;
								}
							}
						}
						if (bBreak)
							break;
					}
				}
			}
		}
		return btn;
	}

	/**
	 * Writes "Page cur/tot" into the selected tab's page label and gives its tooltip the same
	 * text. Example: (2, 5) shows "Page 2/5". Other tabs keep their old text.
	 */
	public void setPageInfo(int cur, int tot) {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			Label lbl = findTabContent_PageLabel(tab);
			if (lbl != null) {
				lbl.setText("Page " + Integer.toString(cur) + "/" + Integer.toString(tot));
				lbl.setTooltip(new Tooltip(lbl.getText()));
			}
		}
	}

	/**
	 * Builds a tab for a study and worklist: id stdinstuid:wkl, dark AnchorPane content, a hidden
	 * focus holder, a left toolbar (Select All and an info label) and a right-to-left toolbar
	 * (page label and memo, report, overlay and annotation buttons). The tab is added to the pane
	 * but not selected, and it has no view model until the caller sets the user data. Returns null
	 * for a null study.
	 */
	protected Tab createTab(StudyModel smo, String wkl) {
		if (smo == null)
			return null;

		String stdinstuid = smo.getStdinstuid();
		Tab tab = new Tab();
		tab.setClosable(true);

		tab.setText(genTabnm(smo, ""));

		String strTabId = stdinstuid + ":" + wkl;
		tab.setId(strTabId);
		// when Tab is closed, call onTabClosed()
		tab.setOnClosed((e) -> {
			Tab t = (Tab) e.getSource();
			onTabClosed(t, false);
		});
		AnchorPane contApn = new AnchorPane();
		contApn.setStyle("-fx-background-color: #101010;");

		tab.setContent(contApn);

		// Everything from the first " (" after the start of the name is dropped. Example: "A B
		// (X)" becomes "A B".
		String pname = smo.getPnm();
		if (pname.indexOf(" (") > 0)
			pname = pname.substring(0, pname.indexOf(" ("));
		String info = pname + " (" + smo.getPid() + ")" + " " + smo.getStddt() + " " + smo.getModality();

		// focusHold() gives this field focus. It holds the study info text and is only 10 pixels
		// wide.
		TextField focusHolderTxf = new TextField(info);
		focusHolderTxf.setId("cont_tab_focus_holder");
		focusHolderTxf.setPrefWidth(10);
		focusHolderTxf.setPrefHeight(_TAP_H);
		contApn.getChildren().add(focusHolderTxf);
		MyFxGui.setAnchor(contApn, focusHolderTxf, 5d, 1d, -1, -1);

		ToolBar tbar1 = new ToolBar();
		tbar1.setId("cont_tab_tbar1");
		tbar1.setPrefHeight(_TAP_H + 2);
		contApn.getChildren().add(tbar1);
		MyFxGui.setAnchor(contApn, tbar1, 22d, 1d, 220, -1);

		CheckBox chk = new CheckBox("Select All");
		chk.setId("cont_tab_check_all");
		tbar1.getItems().add(chk);
		// Reacts to every change of the box, whether from the user or from selectAllCheckbox(),
		// unless onDeselectCheckBox() is running.
		chk.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> ov, Boolean oldval, Boolean newval) {
				if(!bOnChkBoxDeselect)
					onSelectAllCheckBox(newval);
			}
		});

		Separator sprt11 = new Separator();
		sprt11.setOrientation(Orientation.VERTICAL);
		sprt11.setPrefHeight(_TAP_H - 14);
		tbar1.getItems().add(sprt11);
		Label infoLbn = new Label();
		infoLbn.setText(info + ", " + smo.getBodypart());
		infoLbn.setTooltip(new Tooltip(infoLbn.getText()));
		contApn.getChildren().add(infoLbn);
		MyFxGui.setAnchor(contApn, infoLbn, _TAP_H, 5d, -1, -1);
		tbar1.getItems().add(infoLbn);

		ToolBar tbar2 = new ToolBar();
		// Right-to-left orientation lays out the items from the right edge in the order they are
		// added, so the page label sits at the far right and the buttons follow to its left.
		tbar2.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
		tbar2.setId("cont_tab_tbar2");
		tbar2.setPrefWidth(220 + 14);
		tbar2.setPrefHeight(_TAP_H + 2);
		contApn.getChildren().add(tbar2);
		MyFxGui.setAnchor(contApn, tbar2, -1, 1d, 3d, -1);

		Label pageLbl = new Label("Page 1/1");
		pageLbl.setId("cont_tab_page");
		pageLbl.setTooltip(new Tooltip(pageLbl.getText()));
		// NEGATIVE_INFINITY is the JavaFX USE_PREF_SIZE value, so the label never shrinks below
		// the width of its text.
		pageLbl.setMinWidth(Double.NEGATIVE_INFINITY);
		tbar2.getItems().add(pageLbl);

		Separator sprt21 = new Separator();
		sprt21.setOrientation(Orientation.VERTICAL);
		sprt21.setPrefHeight(_TAP_H - 14);
		tbar2.getItems().add(sprt21);

		ImageView ivMem = new ImageView(new Image(getClass().getResource("/ico/memo_16.png").toString()));
		ImageView ivRpt = new ImageView(new Image(getClass().getResource("/ico/report_16.png").toString()));
		ImageView ivOvt = new ImageView(new Image(getClass().getResource("/ico/overlay_16.png").toString()));
		ImageView ivAms = new ImageView(new Image(getClass().getResource("/ico/ams_16.png").toString()));

		Button memBtn = new Button();
		Button rptBtn = new Button();
		// Overlay and annotation toggles start selected. Their actions pass the new selected state
		// to onOverlayTextClick() and onAmsClick().
		ToggleButton ovtBtn = new ToggleButton();
		ovtBtn.setSelected(true);
		ToggleButton amsBtn = new ToggleButton();
		amsBtn.setSelected(true);

		memBtn.setId("cont_tab_mem_btn");
		rptBtn.setId("cont_tab_rpt_btn");
		ovtBtn.setId("cont_tab_ovt_btn");
		amsBtn.setId("cont_tab_ams_btn");

		memBtn.setTooltip(new Tooltip("memo"));
		rptBtn.setTooltip(new Tooltip("report"));
		ovtBtn.setTooltip(new Tooltip("overlay"));
		amsBtn.setTooltip(new Tooltip("annotation & measurement"));

		memBtn.setPrefWidth(_TAP_H - 10);
		rptBtn.setPrefWidth(_TAP_H - 10);
		ovtBtn.setPrefWidth(_TAP_H - 10);
		amsBtn.setPrefWidth(_TAP_H - 10);
		memBtn.setPrefHeight(_TAP_H - 10);
		rptBtn.setPrefHeight(_TAP_H - 10);
		ovtBtn.setPrefHeight(_TAP_H - 10);
		amsBtn.setPrefHeight(_TAP_H - 10);

		memBtn.setGraphic(ivMem);
		rptBtn.setGraphic(ivRpt);
		ovtBtn.setGraphic(ivOvt);
		amsBtn.setGraphic(ivAms);

		tbar2.getItems().add(memBtn);
		tbar2.getItems().add(rptBtn);
		tbar2.getItems().add(ovtBtn);
		tbar2.getItems().add(amsBtn);

		// The report icon is brightened when the study has one of the four listed report types or
		// iViewReport content. The next statement negates the same test to disable the button, so
		// the button can be clicked exactly when its icon is brightened.
		setHasButton(smo.hasReportType(EnumSet.of(ReportType.BusReport
				, ReportType.BusReportCert
				, ReportType.BusReportNoCert
				, ReportType.Abus3dReport))
				|| smo.hasContentType(ContentType.iViewReport), rptBtn);

		rptBtn.setDisable(!smo.hasReportType(EnumSet.of(ReportType.BusReport
				, ReportType.BusReportCert
				, ReportType.BusReportNoCert
				, ReportType.Abus3dReport))
			&& !smo.hasContentType(ContentType.iViewReport));
		
		// Memo and annotation icons are brightened by content type. The overlay icon is always
		// brightened.
		setHasButton(smo.hasContentType(EnumSet.of(ContentType.Memo
												, ContentType.iViewMemo)), memBtn);
		setHasButton(smo.hasContentType(EnumSet.of(ContentType.Annotation
												, ContentType.iViewAnnotation)), amsBtn);
		setHasButton(true, ovtBtn);

		memBtn.setOnAction((e) -> {
			onMemoClick();
		});

		rptBtn.setOnAction((e) -> {
			onReportClick();
		});
		ovtBtn.setOnAction((e) -> {
			onOverlayTextClick(ovtBtn.isSelected());
		});
		amsBtn.setOnAction((e) -> {
			onAmsClick(amsBtn.isSelected());
		});

		fxTabPn.getTabs().add(tab);

		// A non-MPR tab destroys every MPR tab and every other tab, and keeps only itself. MPR
		// tabs are added alongside the tabs already open.
		if (!wkl.startsWith("MPR")) {
			// destroy other tabs (dicoms and mprs)
			destoryOtherTabs(tab.getId());
		}

		return tab;
	}

	private void onMemoClick() {
		GlobalVariables.getInstance().showPopupMemoDlg();
	}

	private void onReportClick() {
		// The report action goes to this stage's ScnLayoutController. Nothing happens when the
		// stage has none.
		MainStgInst stage = GlobalVariables.getInstance().getMainStgInst(getStage());
		ScnLayoutController lyCtr = stage.getScnLayoutController();
		if (lyCtr != null)
			lyCtr.onReport();
	}

	/**
	 * Overlay-text visibility is held once in GlobalVariables, not per tab. The current view
	 * model's cells are redrawn, and the selected tab's toggle is set to the same state.
	 */
	private void onOverlayTextClick(boolean bSelect) {
		GlobalVariables.getInstance().getOverlayText().setbVisible(bSelect);
		LayoutViewModel vm = getCurViewModel();
		if (vm != null)
			vm.drawLcs(false);

		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			ToggleButton btn = findTabContent_ToggleButton(tab, "cont_tab_ovt_btn");
			if (btn != null)
				btn.setSelected(bSelect);
		}
	}

	/**
	 * While the stage mode is AMS, the toggle is forced back on and annotation visibility stays as
	 * it is. In any other mode every AnnMea of the current view model gets the new visibility, the
	 * cells are redrawn, and the toggle is set to match.
	 */
	private void onAmsClick(boolean bSelect) {
		StageModeMgr mgr = StageModeMgr.getInstance();
		if(mgr.getStageMode() == StageModeMgr.StageMode.AMS) {
			Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
			if (tab != null) {
				ToggleButton btn = findTabContent_ToggleButton(tab, "cont_tab_ams_btn");
				if (btn != null)
					btn.setSelected(true);
			}
			return;
		}
	
		
		LayoutViewModel vm = getCurViewModel();
		if (vm != null) {
			List<AnnMea> ams = vm.getAms();
			for(AnnMea am : ams) {
				am.setbVisible(bSelect);
			}
			vm.drawLcs(false);
		}

		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			ToggleButton btn = findTabContent_ToggleButton(tab, "cont_tab_ams_btn");
			if (btn != null)
				btn.setSelected(bSelect);
		}
	}

	/**
	 * A ColorAdjust with brightness 0.9 and zero contrast, hue and saturation marks that content
	 * exists; removing the effect shows the plain icon. The same effect is built in
	 * setHasButton(), setHasOverlayText() and setHasAms(). The button must have a graphic, as
	 * createTab() gives each one.
	 */
	public void setHasMemo(boolean b) {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			Button btn = findTabContent_Button(tab, "cont_tab_mem_btn");
			if (btn != null) {
				if (b) {
					ColorAdjust ca = new ColorAdjust();
					ca.setBrightness(0.9);
					ca.setContrast(0.0);
					ca.setHue(0.0);
					ca.setSaturation(0.0);
					btn.getGraphic().setEffect(ca);
				} else {
					btn.getGraphic().setEffect(null);
				}
			}
		}
	}

	/**
	 * Overload for Button. The ToggleButton overload below applies the same brightening.
	 * createTab() uses these before the tab is selected, since they take the button directly.
	 */
	public void setHasButton(boolean b, Button btn) {
		if (btn != null) {
			if (b) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				ca.setContrast(0.0);
				ca.setHue(0.0);
				ca.setSaturation(0.0);
				btn.getGraphic().setEffect(ca);
			} else {
				btn.getGraphic().setEffect(null);
			}
		}
	}

	public void setHasButton(boolean b, ToggleButton btn) {
		if (btn != null) {
			if (b) {
				ColorAdjust ca = new ColorAdjust();
				ca.setBrightness(0.9);
				ca.setContrast(0.0);
				ca.setHue(0.0);
				ca.setSaturation(0.0);
				btn.getGraphic().setEffect(ca);
			} else {
				btn.getGraphic().setEffect(null);
			}
		}
	}

	public void setHasOverlayText(boolean b) {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			ToggleButton btn = findTabContent_ToggleButton(tab, "cont_tab_ovt_btn");
			if (btn != null) {
				if (b) {
					ColorAdjust ca = new ColorAdjust();
					ca.setBrightness(0.9);
					ca.setContrast(0.0);
					ca.setHue(0.0);
					ca.setSaturation(0.0);
					btn.getGraphic().setEffect(ca);
				} else {
					btn.getGraphic().setEffect(null);
				}
			}
		}
	}

	/**
	 * Besides the highlight, also disables the toggle when b is false and then unselects it, so a
	 * study without annotations shows an off toggle that cannot be clicked.
	 */
	public void setHasAms(boolean b) {
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab != null) {
			ToggleButton btn = findTabContent_ToggleButton(tab, "cont_tab_ams_btn");
			if (btn != null) {
				if (b) {
					ColorAdjust ca = new ColorAdjust();
					ca.setBrightness(0.9);
					ca.setContrast(0.0);
					ca.setHue(0.0);
					ca.setSaturation(0.0);
					btn.getGraphic().setEffect(ca);
				} else {
					btn.getGraphic().setEffect(null);
				}
				btn.setDisable(!b);
				if (btn.isDisabled())
					btn.setSelected(false);
			}
		}
	}

	/**
	 * Moves the tab for strStdInstUid and wkl from another controller's pane into this one and
	 * selects it. The tab is added here before it is removed there, and its content and view model
	 * move with the Tab object. Nothing happens when the other pane has no such tab.
	 */
	public void bringTab(String wkl, VwLayoutContController lyCtlFrom, String strStdInstUid) {
		Tab tab = lyCtlFrom.findTab(strStdInstUid, wkl);

		if (tab == null)
			return;
		List<Tab> listFromTab = lyCtlFrom.fxTabPn.getTabs();
		List<Tab> listToTab = fxTabPn.getTabs();
		try {
			listToTab.add(tab);
			listFromTab.remove(tab);
		} catch (Exception e) {
			log.trace("VwLayoutContController.bringTab(): listTab exception : " + e.getMessage());
			e.printStackTrace();
		}
		fxTabPn.getSelectionModel().select(tab);
	}

	/**
	 * Exchanges the first tabs of this pane and lyCtlFrom by rebuilding them. Each side gets
	 * setLayoutView() with the other side's study and worklist, and then destroyTab() is called
	 * for the old first tab on each side. setLayoutView() ignores a null study, so when only
	 * lyCtlFrom has a tab, its study is opened here and its tab is destroyed there.
	 */
	public void swapTab(VwLayoutContController lyCtlFrom) {
		log.trace("swapTab");
		if (lyCtlFrom == null)
			return;
		// Returns without change when this pane has tabs and the other pane has none.
		if (!isEmpty() && lyCtlFrom.isEmpty())
			return;

		List<Tab> listFromTab = lyCtlFrom.fxTabPn.getTabs();
		List<Tab> listToTab = fxTabPn.getTabs();
		try {
			Tab tab1 = (listFromTab.size() > 0) ? listFromTab.get(0) : null;
			Tab tab2 = (listToTab.size() > 0) ? listToTab.get(0) : null;
			LayoutViewModel vm1 = null, vm2 = null;
			if (tab1 != null)
				vm1 = (LayoutViewModel) tab1.getUserData();
			if (tab2 != null)
				vm2 = (LayoutViewModel) tab2.getUserData();
			StudyModel sm1 = null;
			String wkl1 = null;
			StudyModel sm2 = null;
			String wkl2 = null;
			if (vm1 != null) {
				sm1 = vm1.getSmo();
				wkl1 = vm1.getWkl();
			}
			if (vm2 != null) {
				sm2 = vm2.getSmo();
				wkl2 = vm2.getWkl();
			}

			lyCtlFrom.setLayoutView(sm2, wkl2, null);
			setLayoutView(sm1, wkl1, null);
			if (tab1 != null)
				lyCtlFrom.destroyTab(tab1.getId());
			if (tab2 != null)
				destroyTab(tab2.getId());

		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("VwLayoutContController.swapTab(): listTab exception");
		}
	}

	/**
	 * Called when the selected tab is changed. Resizes the new tab's view and
	 * updates the history view and the layout type.
	 */
	protected void onTabChanged(Tab oldtab, Tab newtab) {
		// A null new tab, as when the last tab is removed, leaves layout and history unchanged;
		// onTabClosed() clears the history in that case. Otherwise the view is resized first, then
		// history is rebuilt, then the layout type is applied.
		log.trace("1.onTabChanged");
		if (newtab != null) {
			onLyApnResized();
			setHistoryView(newtab);
			changeLyType(newtab);
		}
	}

	/**
	 * Makes the scene controller's layout controls follow the given tab. The layout type comes
	 * from the tab's view model, and for MPR view models the MPR cell type is applied as well.
	 * Tabs without a view model are ignored.
	 */
	protected void changeLyType(Tab tab) {
		if (tab == null) {
			return;
		}
		log.trace("2.changeLyType");
		LayoutViewModel vm = (LayoutViewModel) tab.getUserData();
		if (vm != null) {
			ScnLayoutController scnLyCtr = GlobalVariables.getInstance().getMainStgInst(getStage())
					.getScnLayoutController();
			TileLayout.LYTYPE lytype = vm.getLayoutType();
			scnLyCtr.changeLayoutType(lytype, true);
			if (vm.getLyVwType().equals(LYVW_TYPE.MPR)) {
				LayoutCellMprBase.MPRCELL_TYPE celltype = vm.getCellType();
				scnLyCtr.changeMprCellType(celltype, true);
			}
		}
	}

	/**
	 * Called when Tab is created.
	 */
	protected void onTabCreated(Tab tab) {
		log.trace("VwLayoutMainController.onTabCreated() : " + tab);
	}

	/**
	 * Called when Tab is closed. Images are released for non-MPR tabs.
	 *
	 * @param closetab
	 * @param forceHistClear If true, History is cleared even when other tabs
	 *                       remain
	 */
	protected void onTabClosed(Tab closetab, boolean forceHistClear) {
		// Releases what the tab's view model holds. This does not remove the tab from the pane;
		// the destroy methods remove it afterwards, and the close button removes it before this
		// runs.
		LayoutViewModel vm = (LayoutViewModel) closetab.getUserData();

		if (vm != null) {
			String wkl = vm.getWkl();
			StudyModel smo = vm.getSmo();

			// MPR view models are fed the images of the DICOM tab's viewport in makeMpr(), and
			// only non-MPR tabs clear their images here.
			if (!wkl.startsWith("MPR")) {
				vm.clearImages();
			}

			if (smo != null) {
				String stdinstuid = smo.getStdinstuid();
				Worklist wklst = Worklist.getInstance();
				// Removes the study from the Worklist entry named by the tab's wkl.
				wklst.delStudy(wkl, stdinstuid);
			}
			vm.detach();
			vm = null;
		}

		// History is cleared when no tab remains or forceHistClear is set
		if (fxTabPn.getTabs().size() == 0 || forceHistClear) {
			GlobalVariables gv = GlobalVariables.getInstance();
			ScnLayoutController scnLyCtr = gv.getMainStgInst(getStage()).getScnLayoutController();
			HistoryViewModel hv = scnLyCtr.getLySideCtr().getHistoryViewModel();
			hv.clear();
		}
		// Asks the JVM for a collection after each close; the JVM may ignore the request.
		System.gc();
	}

	/**
	 * Rebuilds the side panel's patient history from the tab's view model (worklist, patient name,
	 * id and selected study UID) and refreshes its selection. A null tab clears the history
	 * instead. Tabs without a view model or study only get the selection refresh.
	 */
	public void setHistoryView(Tab tab) {
		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController scnLyCtr = gv.getMainStgInst(getStage()).getScnLayoutController();
		HistoryViewModel hv = scnLyCtr.getLySideCtr().getHistoryViewModel();
		if (tab == null) {
			hv.clear();
			return;
		}
		
		LayoutViewModel ivm = (LayoutViewModel) tab.getUserData();
		if (ivm != null) {
			String wkl = ivm.getWkl();
			StudyModel smo = ivm.getSmo();
			if (smo != null) {
				String pid = smo.getPid();
				String selStdinstuid = smo.getStdinstuid();
				hv.resetPatientHistoryView(wkl, smo.getPnm(), pid, selStdinstuid);
			}
		}
		if(scnLyCtr.getLySideCtr()!=null)
			scnLyCtr.getLySideCtr().updateSelection();

	}

	/**
	 * Relocates the current view and the magnifier to the tab content area
	 */
	public void onLyApnResized() {
		// Only the selected tab's view model is laid out again; other tabs are resized when they
		// are selected, through onTabChanged(). The magnifier's stage always follows the new area,
		// and the shared PrgsIndStkPn is asked to reallocate.
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();

		if (tab != null) {
			LayoutViewModel vm = (LayoutViewModel) tab.getUserData();
			// Enlarge/Expand the view of the currently selected tab
			if (vm != null) {
				Rc rc = genTabContArea();
				vm.resizeRelocate(rc.x, rc.y, rc.w, rc.h);
			}
		}
		Rc rc = genTabContArea();
		magnifier.setStage(rc.x, rc.y, rc.w, rc.h);

		PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
		prgsiStkpn.reallocate();
	}

	/**
	 * Estimates the heap left after loading: maxMemory - totalMemory + freeMemory is what the heap
	 * can still provide, and the total size of the listed files is subtracted as the cost of
	 * loading them. Missing files count as 0 bytes. Example: 4096 MB max, 1024 MB total, 300 MB
	 * free and 1200 MB of files leave 2172 MB, above a 500 MB floor, so the result is true.
	 */
	private boolean isAvailableMemoryToLoadFiles(final List<String> listFileDir, final long lSafeMinMemory) {

		// Get total bytes of all files
		long lFileSizeTotal = 0;
		for (String strFileDir : listFileDir) {
			File file = new File(strFileDir);
			if (file.exists()) {
				lFileSizeTotal += file.length();
			}
		}

		log.trace("Available processors (cores): " + Runtime.getRuntime().availableProcessors());

		/* Free memory */
		long freeMemory = Runtime.getRuntime().freeMemory();
		log.trace("Free memory (bytes): " + freeMemory);
		// maxMemory return Long.MAX_VALUE if there is no limit
		long maxMemory = Runtime.getRuntime().maxMemory();
		log.trace("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : maxMemory));
		long totalMemory = Runtime.getRuntime().totalMemory();
		log.trace("Total memory (bytes): " + totalMemory);
		// Remainder memory will remain after load the DICOM
		long lMemoryRoomWillRemain = maxMemory - totalMemory + freeMemory - lFileSizeTotal;
		log.trace("Will remain free memory after load DICOM: " + lMemoryRoomWillRemain);

		// at least lSafeMinMemory has to remain free
		if (lMemoryRoomWillRemain > lSafeMinMemory) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shows a resizable warning and blocks in showAndWait() until it is closed, so it must be
	 * called on the FX thread. It is owned by EtcUtil.getOwner() when that returns an owner.
	 */
	private void showWarningAlert(String strTitle, String strHeader, String strContent) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setResizable(true);
		if (EtcUtil.getOwner() != null)
			alert.initOwner(EtcUtil.getOwner());
		alert.setTitle(strTitle);
		alert.setHeaderText(strHeader);
		alert.setContentText(strContent);
		alert.showAndWait();
	}

	/**
	 * Opens a study in a new tab. The memory check comes first. Then the tab is created and
	 * selected, and a view model is attached with the modality's layout type. A new view model
	 * loads DICOM through loadDcmForTab(), while vm_old has its viewports rebuilt from its own
	 * series. History and the current data in GlobalVariables are updated last. A null study does
	 * nothing.
	 */
	private void setLayoutView(StudyModel smo, String wkl, LayoutViewModel vm_old) {
		if (smo == null) {
			return;
		}

		// 500 * 1024 * 1024 is 524,288,000 bytes, which fits in an int before it is widened to
		// long.
		if (!isAvailableMemoryToLoadFiles(smo.getLocalPaths(), 500 * 1024 * 1024)) {

			showWarningAlert("Out of memory", "There is not enough free memory to load this data.",
					"Please close any tabs you are not using and try again.");
			// When memory is short, the study's images are cleared, no tab is made, and the user
			// is asked to close tabs.
			smo.clearImages();
			smo = null;

			return;
		}

		Tab tab = createTab(smo, wkl);
		log.trace("setLayoutView(): " + fxTabPn.getTabs().size() + "th Tab Created.");

		// Select the created tab; loadDcmForTab() loads into the selected tab
		fxTabPn.getSelectionModel().select(tab);

		LayoutViewModel vm = new LayoutViewModel(this);

		// A given vm_old replaces the new model, so the tab shows the old model's state.
		if (vm_old != null) {
			vm = vm_old;
		}

		tab.setUserData(vm);

		// TILE_FULL is used only when the study has no modality; otherwise GlobalVariables maps
		// the modality to a layout type.
		TileLayout.LYTYPE lytype = TileLayout.LYTYPE.TILE_FULL;
		if (smo.getModality() != null) {
			GlobalVariables gv = GlobalVariables.getInstance();
			lytype = gv.getLyType(smo.getModality());
		}

		Rc rc = genTabContArea();
		AnchorPane apn = (AnchorPane) tab.getContent();
		vm.attachDcmView(apn, smo, wkl, lytype, rc.x, rc.y, rc.w, rc.h);
		if (vm_old == null) {
			loadDcmForTab();
		} else {
			// Deferred to the FX thread: vm_old's viewports are cleared and then created again by
			// onLoadDcm(), once for each SeriesImageModel of its study, in list order.
			Platform.runLater(() -> {
				vm_old.clearVps();

				// re-create new each vp and load each series img
				for (SeriesImageModel si : vm_old.getSmo().getSis().getSims()) {
					vm_old.onLoadDcm(si);
				}
			});
		}
		setHistoryView(tab);
		GlobalVariables.getInstance().updateCurrentData();
	}

	/**
	 * Posts the load to the FX thread. There the progress overlay is attached to the outer pane
	 * and put in waiting state, and the selected tab's view model is loaded on a daemon thread.
	 * Progress arrives both through the loadTotProp and loadCntProp listeners and through the
	 * ProgressListener callbacks. Each overlay change is posted back with Platform.runLater,
	 * because the loader thread may fire them.
	 */
	private void loadDcmForTab() {
		Platform.runLater(() -> {
			PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
			AnchorPane apn = fxLyApn;
			prgsiStkpn.attach(apn);
			prgsiStkpn.hideCancel();
			prgsiStkpn.show();
			prgsiStkpn.waiting();
			prgsiStkpn.setText("Load DICOM files...");

			// The selected tab is read when this task runs, not when loadDcmForTab() was called.
			// setLayoutView() selects the new tab just before calling it.
			Tab tabcur = fxTabPn.getSelectionModel().getSelectedItem();
			if (tabcur == null) {
				log.trace("current tab is null");
				return;
			}

			LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
			// Any positive total starts the progress bar.
			vm2.loadTotProp.addListener(new ChangeListener<Number>() {

				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
					if (newValue instanceof Integer) {
						int value = (Integer) newValue;
						if (value > 0) {
							Platform.runLater(() -> prgsiStkpn.beg());
						}
					}
				}
			});
			// Progress is the loaded count divided by the total read at that moment. Example: 30
			// of 120 gives 0.25.
			vm2.loadCntProp.addListener(new ChangeListener<Number>() {
				@Override
				public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {

					if (newValue instanceof Integer) {
						int value = (Integer) newValue;
						int tot = vm2.loadTotProp.get();
						Platform.runLater(() -> prgsiStkpn.setCur((double) value / tot));
					}
				}
			});
			Thread tr = new Thread(new Runnable() {
				@Override
				public void run() {
					Boolean result = vm2.loadDcm(new ProgressListener() {
						@Override
						public void beg() {
							Platform.runLater(() -> prgsiStkpn.beg());
						}

						@Override
						public boolean run(double cur) {
							Platform.runLater(() -> prgsiStkpn.setCur(cur));
							return true;
						}

						@Override
						public void succeeded(Object result) {
							Platform.runLater(() -> {
								prgsiStkpn.end();
								prgsiStkpn.hide();
							});
						}

						@Override
						public void failed(String reason) {
							Platform.runLater(() -> {
								prgsiStkpn.end();
								prgsiStkpn.hide();
								MyFxAlert.showWarningBox("Failed to load DICOM files...\nReason : " + reason,
										MyFxAlert.NORMAL_WAIT);
							});
						}

						@Override
						public void cancelled() {
							Platform.runLater(() -> {
								prgsiStkpn.end();
								prgsiStkpn.hide();
							});
						}

						@Override
						public void information(String message) {
							Platform.runLater(() -> prgsiStkpn.setText(message));
						}
					});
					// Runs after loadDcm() returns, whatever callbacks fired. It ends and hides
					// the overlay and warns when the result is false.
					Platform.runLater(() -> {
						prgsiStkpn.end();
						prgsiStkpn.hide();
						if (!result)
							MyFxAlert.showWarningBox("Failed to load DICOM files...", MyFxAlert.NORMAL_WAIT);
					});
				}
			});
			// The thread is registered with the overlay. It is a daemon thread, so an unfinished
			// load does not keep the JVM running at exit.
			prgsiStkpn.setThread(tr);
			tr.setDaemon(true);
			tr.start();
		});
	}

	/**
	 * Like setLayoutView() but without the memory check and without loading. It makes and selects
	 * the tab, attaches a view model for the modality's layout, has the scene controller destroy
	 * its compare tab for this study, records the study as recently opened and refreshes the
	 * history selection. The chunked loaders fill the view model afterwards and find the tab by
	 * study UID and wkl.
	 */
	private void setEmptyLayoutView(StudyModel smo, String wkl) {

		Tab tab = createTab(smo, wkl);
		
		log.trace("setEmptyLayoutView(): {}th Tab Created. (worklist : {})", fxTabPn.getTabs().size(), wkl);

		fxTabPn.getSelectionModel().select(tab);

		LayoutViewModel vm = new LayoutViewModel(this);

		tab.setUserData(vm);

		TileLayout.LYTYPE lytype = TileLayout.LYTYPE.TILE_FULL;
		if (smo.getModality() != null) {
			GlobalVariables gv = GlobalVariables.getInstance();
			lytype = gv.getLyType(smo.getModality());
		}

		Rc rc = genTabContArea();
		AnchorPane apn = (AnchorPane) tab.getContent();
		vm.attachDcmView(apn, smo, wkl, lytype, rc.x, rc.y, rc.w, rc.h);
		
		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController scnLyCtr = gv.getMainStgInst(getStage()).getScnLayoutController();
		scnLyCtr.destroyCompareTab(smo, wkl);
		HistoryViewModel hv = scnLyCtr.getLySideCtr().getHistoryViewModel(); 
		GlobalVariables.getInstance().getRecentOpened().addRecentOpened(wkl, smo);
		hv.updateSelection();
	}

	/**
	 * Returns the view model of the first tab whose study UID equals strStdInstUid. It stops with
	 * null at a null list entry instead of skipping it, and expects every tab to carry a view
	 * model with a study.
	 */
	public LayoutViewModel getViewModel(String strStdInstUid) {
		List<Tab> listTab = fxTabPn.getTabs();
		for (Tab tab : listTab) {
			if (tab == null) {
				return null;
			}
			LayoutViewModel vm = (LayoutViewModel) tab.getUserData();
			StudyModel smo = vm.getSmo();
			if (strStdInstUid.equals(smo.getStdinstuid())) {
				return vm;
			}
		}
		return null;
	}

	public LayoutViewModel getCurViewModel() {
		// Returns null when no tab is selected. Otherwise returns the tab's user data, which is
		// also null for a tab whose caller has not set a view model yet.
		Tab tab = fxTabPn.getSelectionModel().getSelectedItem();
		if (tab == null) {
			return null;
		}
		return (LayoutViewModel) tab.getUserData();
	}

	protected AnchorPane getCurAnchorPane() {
		Tab seltab = fxTabPn.getSelectionModel().getSelectedItem();
		if (seltab == null) {
			log.trace("getCurViewport : selected tab is no exist");
			return null;
		}
		return (AnchorPane) seltab.getContent();
	}

	protected Viewport getCurViewport() {
		// Casts the current viewport to Viewport. capturetofile() and convert() use the result for
		// the current image's SOP instance UID and its image list.
		LayoutViewModel vm = getCurViewModel();
		if (vm == null) {
			log.trace("getCurViewport : current view model is no exist");
			return null;
		}
		return (Viewport) vm.getIvpCur();
	}

	public void selectTab(Tab tab) {
		log.trace("selectTab");
		fxTabPn.getSelectionModel().select(tab);
	}

	/**
	 * Selects the first tab whose study UID matches. An MPR tab shares the UID of its DICOM tab,
	 * so tab order decides which of them is picked. Every tab must carry a view model with a
	 * study.
	 */
	public boolean selectTabByStdInstUid(String strStdInstUid) {
		log.trace("selectTabByStdInstUid");
		List<Tab> listTab = fxTabPn.getTabs();
		for (Tab tab : listTab) {
			if (tab == null) {
				continue;
			}
			LayoutViewModel vm = (LayoutViewModel) tab.getUserData();
			StudyModel smo = vm.getSmo();
			if (strStdInstUid.equals(smo.getStdinstuid())) {
				selectTab(tab);
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the bounds now but moves the selection later on the FX thread, reading the index
	 * again at that time. Example: with 3 tabs and index 1 selected, 2 < 3, so it returns true and
	 * index 2 is selected. With index 2 selected, 3 <= 3 returns false. With nothing selected the
	 * index is -1, so index 0 is selected.
	 */
	public boolean selectNextTab() {
		int iTabCount = fxTabPn.getTabs().size();
		int iCurrTabIdx = fxTabPn.getSelectionModel().getSelectedIndex();
		iCurrTabIdx++;
		log.trace("iTabCount: " + iTabCount + ", iCurrTabIdx + 1: " + iCurrTabIdx);
		if (iTabCount <= iCurrTabIdx) {
			return false;
		}

		Platform.runLater(() -> {
			int index = fxTabPn.getSelectionModel().getSelectedIndex();
			index++;
			fxTabPn.getSelectionModel().select(index);
		});
		return true;
	}

	/**
	 * Creates or reuses an MPR tab for the current viewport of the selected DICOM tab. It is
	 * refused in compare or split mode, without a study, or without a viewport image; the Pair
	 * carries the result and a message for the user. An existing MPR tab whose view model already
	 * has a viewport for the series is only selected. Otherwise a tab is created if needed, and
	 * loadMpr() receives the viewport's images and the tab content.
	 */
	public Pair<Boolean, String> makeMpr() {
		Tab dcmtab = fxTabPn.getSelectionModel().getSelectedItem();
		if (dcmtab == null) {
			return new Pair<Boolean, String>(false, "No DICOM tab has been selected.");
		}

		LayoutViewModel dcmvm = (LayoutViewModel) dcmtab.getUserData();
		StudyModel smo = dcmvm.getSmo();
		if (smo == null) {
			return new Pair<Boolean, String>(false, "StudyModel is empty.");
		}

		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController scnLyCtr = gv.getMainStgInst(getStage()).getScnLayoutController();
		if (scnLyCtr == null || scnLyCtr.isCompareOrSplitMode()) {
			return new Pair<Boolean, String>(false,
					"It is currently in Compare mode or Split mode.\r\n" + "Please exit the Compare/Split function.");
		}

		ViewportDcm vp = (ViewportDcm) dcmvm.getVpCur();
		if (vp == null) {
			return new Pair<Boolean, String>(false, "Viewport is empty.");
		}

		if (vp.getImgFirst() == null) {
			return new Pair<Boolean, String>(false, "Viewport is empty.");
		}

		int srn = vp.getSrn();
		List<DicomImage> dcmImgs = vp.getImgs();

		// The worklist name holds the series number and segment key, so each series and key gets
		// its own tab id. Example: series 3 with a key printing as k gives "MPR_3_k" and the id
		// "<stdinstuid>:MPR_3_k".
		String wkl = "MPR_" + Integer.toString(srn) + "_" + vp.getSegKey().toString();
		String stdinstuid = smo.getStdinstuid();
		LayoutViewModel mprvm = null;
		Tab mprtab = findTab(stdinstuid, wkl);

		// An existing MPR tab without a viewport for srn is not created again; its view model goes
		// on to loadMpr() below.
		if (mprtab != null) {
			mprvm = (LayoutViewModel) mprtab.getUserData();
			if (mprvm != null) {
				if (mprvm.hasSrnVp(srn)) {
					// Use originally created mpr
					fxTabPn.getSelectionModel().select(mprtab);
					GlobalVariables.getInstance().updateFigure(true);
					log.trace("use originally created mpr");
					return new Pair<Boolean, String>(true, "Select the MPR tab that is already created.");
				}
			}
		} else {
			mprtab = createTab(smo, wkl);

			mprvm = new LayoutViewModel(this);
			mprtab.setUserData(mprvm);

			// MPR tabs always start as TILE_FULL, whatever the modality's layout type is.
			TileLayout.LYTYPE lytype = TileLayout.LYTYPE.TILE_FULL;

			Rc rc = genTabContArea();
			AnchorPane apn = (AnchorPane) mprtab.getContent();
			mprvm.attachMprView(apn, smo, wkl, lytype, rc.x, rc.y, rc.w, rc.h);
			mprvm.loadAms(); // Load AnnMeas of this series
			fxTabPn.getSelectionModel().select(mprtab);
			log.trace("new mpr created1");
		}

		if (mprvm != null) {
			mprvm.loadMpr(fxLyApn, srn, vp.getSegKey(), dcmImgs, (AnchorPane) mprtab.getContent());
			GlobalVariables.getInstance().updateFigure(true);
			log.trace("new mpr created2");
		}
		return new Pair<Boolean, String>(true, "Create a new MPR tab.");
	}

	/**
	 * Closes every tab whose id contains ":MPR" and turns the scene controller's MPR toggle off.
	 * Each tab is selected before onTabClosed() runs, which fires onTabChanged() for it. Removal
	 * happens in a second pass, because removing from the live tab list inside the for-each loop
	 * would throw ConcurrentModificationException.
	 */
	public void destroyMprTabs() {
		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController scnLyCont = gv.getActiveMainStgInst().getScnLayoutController();

		List<Tab> listTab = fxTabPn.getTabs();
		List<Tab> listRemoveTab = new ArrayList<Tab>();
		for (Tab tab : listTab) {
			String strTabId = tab.getId();
			if (strTabId.contains(":MPR")) {
				selectTab(tab);
				onTabClosed(tab, false);
				listRemoveTab.add(tab);

				scnLyCont.setSelectMprToggleBtn(false);
			}
		}

		for (Tab tab : listRemoveTab) {
			listTab.remove(tab);
		}

		GlobalVariables.getInstance().updateFigure(false);
	}

	/**
	 * Closes every tab. Non-MPR tabs get onTabClosed() in the first pass, and MPR tabs are left to
	 * destroyMprTabs(), so each tab is closed once. Everything collected is then removed; removing
	 * a tab that destroyMprTabs() already took out changes nothing.
	 */
	public void destroyAllTabs() {
		GlobalVariables gv = GlobalVariables.getInstance();
		List<Tab> listTab = fxTabPn.getTabs();
		List<Tab> listRemoveTab = new ArrayList<Tab>();
		for (Tab tab : listTab) {
			selectTab(tab);
			if (!tab.getId().contains(":MPR"))
				onTabClosed(tab, false);
			listRemoveTab.add(tab);
		}

		if (!listRemoveTab.isEmpty()) {
			destroyMprTabs();
		}

		for (Tab tab : listRemoveTab) {
			System.out.println("Remove tab : " + tab.getText());
			listTab.remove(tab);
		}
	}

	/**
	 * Destroys all MPR tabs, then closes and removes every remaining tab whose id is not
	 * strExceptTabId, removing in a second pass as in destroyMprTabs().
	 */
	public void destoryOtherTabs(String strExceptTabId) {
		destroyMprTabs();

		List<Tab> listTab = fxTabPn.getTabs();
		List<Tab> listRemoveTab = new ArrayList<Tab>();
		for (Tab tab : listTab) {
			String strTabId = tab.getId();
			// The ids are compared with !=, which compares object identity. createTab() passes its
			// tab's own id object, so that tab is kept. A literal such as "" keeps none of the
			// tabs, whose ids are built by concatenation.
			if (strTabId != strExceptTabId) {
				selectTab(tab);
				onTabClosed(tab, false);
				listRemoveTab.add(tab);
			}
		}

		for (Tab tab : listRemoveTab) {
			log.trace("Remove tab : " + tab.getText());
			listTab.remove(tab);
		}
	}

	/**
	 * Closes and removes the tab with the given id, and when it found one also destroys every MPR
	 * tab.
	 */
	public void destroyTab(String strTabId) {
		GlobalVariables gv = GlobalVariables.getInstance();
		@SuppressWarnings("unused")
		ScnLayoutController scnLyCont = gv.getActiveMainStgInst().getScnLayoutController();
		List<Tab> listTab = fxTabPn.getTabs();
		List<Tab> listRemoveTab = new ArrayList<Tab>();
		for (Tab tab : listTab) {
			String strCurTabId = tab.getId();
			// The ids are compared with ==, which compares object identity, so callers pass the
			// Tab's own getId() result, as swapTab() and the pullDcmQr() failure callbacks do.
			if (strCurTabId == strTabId) {
				selectTab(tab);
				onTabClosed(tab, false);
				listRemoveTab.add(tab);
			}
		}

		if (!listRemoveTab.isEmpty()) {
			destroyMprTabs();
		}

		for (Tab tab : listRemoveTab) {
			log.trace("Remove tab : " + tab.getText());
			listTab.remove(tab);
		}
	}

	/**
	 * Searches the cells of every MPR view model for a ViewportMpr whose segment key equals key,
	 * and returns that viewport's vtkImageData. Each cell is cast to LayoutCellMprBase, so MPR
	 * tabs must hold only such cells. Returns null when there is no MPR tab or no match.
	 */
	public vtkImageData getVolume(SegKey key) {
		List<LayoutViewModel> vms = getMprLayoutViewModel();
		if (vms == null) {
			return null;
		}
		for (LayoutViewModel vm : vms) {
			for (IBaseLayoutCell lc : vm.getLcs()) {
				LayoutCellMprBase lcmpr = (LayoutCellMprBase) lc;
				if (lcmpr == null) {
					continue;
				}
				ViewportMpr mvp = (ViewportMpr) lcmpr.getIvp();
				if (mvp != null && mvp.getSegKey().equals(key)) {
					return mvp.getVolume();
				}
			}
		}
		return null;
	}

	/**
	 * Collects the view models of tabs whose id contains ":MPR", skipping tabs without one.
	 * Returns null instead of an empty list, and the callers check for that.
	 */
	private List<LayoutViewModel> getMprLayoutViewModel() {
		List<LayoutViewModel> vms = new ArrayList<LayoutViewModel>();

		List<Tab> listTab = fxTabPn.getTabs();
		for (Tab tab : listTab) {
			String strTabId = tab.getId();
			if (strTabId.contains(":MPR")) {
				LayoutViewModel vm = (LayoutViewModel) tab.getUserData();
				if (vm == null) {
					continue;
				}

				vms.add(vm);
			}
		}

		if (vms.size() == 0) {
			return null;
		}

		return vms;
	}

	/**
	 * Same search as getVolume(), but returns the cell. getViewportMpr() reads its viewport.
	 */
	public LayoutCellMprBase getLayoutCellMpr(SegKey key) {
		List<LayoutViewModel> vms = getMprLayoutViewModel();
		if (vms == null) {
			return null;
		}
		for (LayoutViewModel vm : vms) {
			for (IBaseLayoutCell lc : vm.getLcs()) {
				LayoutCellMprBase lcmpr = (LayoutCellMprBase) lc;
				if (lcmpr == null) {
					continue;
				}
				ViewportMpr mvp = (ViewportMpr) lcmpr.getIvp();
				if (mvp != null && mvp.getSegKey().equals(key)) {
					return lcmpr;
				}
			}
		}
		return null;
	}

	public ViewportMpr getViewportMpr(SegKey key) {
		LayoutCellMprBase lcmpr = getLayoutCellMpr(key);
		if (lcmpr != null) {
			return (ViewportMpr) lcmpr.getIvp();
		}
		return null;
	}

	/**
	 * Fits the magnifier to the current content area and points it at the selected tab's pane
	 * before showing it. With no tab selected, it keeps its previous zoom pane.
	 */
	public void showMagnifier() {
		log.trace("showmagnifier");

		Rc rc = genTabContArea();
		magnifier.setStage(rc.x, rc.y, rc.w, rc.h);

		Tab seltab = fxTabPn.getSelectionModel().getSelectedItem();
		if (seltab != null) {
			AnchorPane apn = (AnchorPane) seltab.getContent();
			if (apn != null) {
				magnifier.setZoomPane(apn);
			}
		}
		magnifier.show();
	}

	public void hideMagnifier() {
		magnifier.hide();
		// When the unmodified left-button mode is MAG, it is set back to DFT, so the mode does not
		// stay on the magnifier after it is hidden.
		if (StageModeMgr.getInstance().getLeftMouseMode(EnumSet.noneOf(Modifier.class)) == MouseMode.MAG)
			StageModeMgr.getInstance().setLeftMouseMode(MouseMode.DFT);
	}

	public boolean isShownMagnifier() {
		return magnifier.isShown();
	}

	/**
	 * Copies the current cell to the clipboard. The tab's whole content is snapshotted, and an
	 * ImageView placed at the cell's Rc shows only the part of that snapshot under the cell; a
	 * second snapshot of the view becomes the clipboard image. vx = sw * (rc.x / sw) is simply
	 * rc.x. Example: a cell at x 400 in an 800-wide pane is cropped from 400. The temporary view
	 * is added to fxLyApn and removed once the copy is done.
	 */
	public void capture() {
		LayoutViewModel vm = getCurViewModel();
		AnchorPane apn = getCurAnchorPane();
		if (vm == null || apn == null) {
			return;
		}
		IBaseLayoutCell lc = vm.getLcCur();
		Rc rc = lc.getDrc();
		ImageView iv = new ImageView();
		iv.setLayoutX(rc.x);
		iv.setLayoutY(rc.y);
		iv.setFitWidth(rc.w);
		iv.setFitHeight(rc.h);

		fxLyApn.getChildren().add(iv);

		double sw = apn.getWidth();
		double sh = apn.getHeight();
		WritableImage wi = new WritableImage((int) sw, (int) sh);
		apn.snapshot(null, wi); // Take a snapshot (rendering) of a node and return the rendered image
		iv.setImage(wi);
		double vw = rc.w, vh = rc.h;
		double vx = sw * (rc.x / sw);
		double vy = sh * (rc.y / sh);
		iv.setViewport(new Rectangle2D(vx, vy, vw, vh));
		iv.setPreserveRatio(true);
		WritableImage wi2 = iv.snapshot(new SnapshotParameters(), null);

		Clipboard clipboard = Clipboard.getSystemClipboard();
		ClipboardContent cont = new ClipboardContent();
		cont.putImage(wi2);
		clipboard.setContent(cont);
		fxLyApn.getChildren().remove(iv);

		MyFxAlert.showMsgBox("Clipboard Image has been copied!!!", MyFxAlert.NORMAL_WAIT);
	}

	/**
	 * Saves the current cell, cropped the same way as in capture(), as an image file chosen in a
	 * save dialog. The dialog offers PNG and JPEG, suggests the current image's SOP instance UID
	 * as the name, and starts in the last convert folder stored in Config when that folder exists.
	 * Without a viewport, view model or tab content it only warns.
	 */
	public void capturetofile() {
		Viewport vp = getCurViewport();
		LayoutViewModel vm = getCurViewModel();
		AnchorPane apn = getCurAnchorPane();
		if (vp == null || vm == null || apn == null) {
			MyFxAlert.showWarningBox("capture : convert failed", MyFxAlert.NORMAL_WAIT);
			return;
		}

		Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG files (*.png)", "*.png"));
		fileChooser.getExtensionFilters().add(new ExtensionFilter("JPEG files (*.jpg)", "*.jpg"));
		fileChooser.setInitialFileName(vp.getImgCur().getSopInstUid());

		if (!cfg.getString("mView/lastpath/convert", "").isBlank()) {
			File f = new File(cfg.getString("mView/lastpath/convert", ""));
			if (f.exists())
				fileChooser.setInitialDirectory(f);
		}

		Stage ownerStg = getStage();
		File file = null;
		try {
			file = fileChooser.showSaveDialog(ownerStg);
		} catch (IllegalArgumentException ex) {
			log.trace("showSaveDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			file = fileChooser.showSaveDialog(ownerStg);
		}

		if (file != null) {
			// Save the current folder information.
			if (cfg.getString("mView/lastpath/convert", "") != file.getParentFile().getPath()) {
				// The chosen folder is stored in Config and saved, so the next save dialog here or
				// in convert() opens there.
				cfg.setString("mView/lastpath/convert", file.getParentFile().getPath());
				cfg.Save(null);
			}

			IBaseLayoutCell lc = vm.getLcCur();
			Rc rc = lc.getDrc();
			ImageView iv = new ImageView();
			iv.setLayoutX(rc.x);
			iv.setLayoutY(rc.y);
			iv.setFitWidth(rc.w);
			iv.setFitHeight(rc.h);

			fxLyApn.getChildren().add(iv);

			double sw = apn.getWidth();
			double sh = apn.getHeight();
			WritableImage wi = new WritableImage((int) sw, (int) sh);
			apn.snapshot(null, wi); // Take a snapshot (rendering) of a node and return the rendered image
			iv.setImage(wi);
			double vw = rc.w, vh = rc.h;
			double vx = sw * (rc.x/sw);
			double vy = sh * (rc.y/sh);
			iv.setViewport(new Rectangle2D(vx, vy, vw, vh));
			iv.setPreserveRatio(true);
			WritableImage wi2 = iv.snapshot(new SnapshotParameters(), null);

			String strPath = file.getPath();
			// The format name is the text after the last dot, used only when that dot comes after
			// the last slash or backslash. Example: "scan.png" gives "png". A name without an
			// extension writes nothing, but the temporary view is still removed.
			int i = strPath.lastIndexOf('.');
			int p = Math.max(strPath.lastIndexOf('/'), strPath.lastIndexOf('\\'));
			if (i > p) {
				String strExt = strPath.substring(i + 1);
				try {
					ImageIO.write(SwingFXUtils.fromFXImage(wi2, null), strExt, file);
					MyFxAlert.showOpenBox("successfully saved capture to file", file.getAbsolutePath(),
							MyFxAlert.NORMAL_WAIT);
				} catch (IOException e1) {
					log.trace("capture to file. write : " + file, e1);
					MyFxAlert.showWarningBox("capture : write file failed", MyFxAlert.NORMAL_WAIT);
				}
			}
			fxLyApn.getChildren().remove(iv);
		}
	}

	/**
	 * Exports the current viewport's images. With a .dcm name the source files are copied
	 * unchanged; otherwise each DicomImage's BufferedImage is written with ImageIO in the chosen
	 * format. When this viewport has no images, the view model's current viewport is used instead.
	 * The dialog and the stored folder work as in capturetofile().
	 */
	public void convert() {
		Viewport vp = getCurViewport();
		if (vp == null) {
			MyFxAlert.showWarningBox("Convert failed : No viewport exist.", MyFxAlert.NORMAL_WAIT);
			return;
		}

		Config cfg = Config.getInstance();
		FileChooser fileChooser = new FileChooser();
		fileChooser.getExtensionFilters().add(new ExtensionFilter("PNG files (*.png)", "*.png"));
		fileChooser.getExtensionFilters().add(new ExtensionFilter("JPEG files (*.jpg)", "*.jpg"));
		fileChooser.getExtensionFilters().add(new ExtensionFilter("DICOM files (*.dcm)", "*.dcm"));
		fileChooser.setInitialFileName(vp.getImgCur().getSopInstUid());

		if (!cfg.getString("mView/lastpath/convert", "").isBlank()) {
			File f = new File(cfg.getString("mView/lastpath/convert", ""));
			if (f.exists())
				fileChooser.setInitialDirectory(f);
		}

		Stage ownerStg = getStage();
		File file = null;
		try {
			file = fileChooser.showSaveDialog(ownerStg);
		} catch (IllegalArgumentException ex) {
			log.trace("showSaveDialog : " + ex.getMessage());
			ex.printStackTrace();
			fileChooser.setInitialDirectory(null);
			file = fileChooser.showSaveDialog(ownerStg);
		}

		if (file != null) {
			// Save the current folder information.
			if (cfg.getString("mView/lastpath/convert", "") != file.getParentFile().getPath()) {
				cfg.setString("mView/lastpath/convert", file.getParentFile().getPath());
				cfg.Save(null);
			}

			List<DicomImage> dcmImgs = vp.getImgs();
			if (dcmImgs == null || dcmImgs.isEmpty()) {
				LayoutViewModel vm = getCurViewModel();
				if (vm != null && vm.getVpCur() != null) {
					dcmImgs = vm.getVpCur().getImgs();
				}
				if (dcmImgs == null || dcmImgs.isEmpty()) {
					MyFxAlert.showWarningBox("Convert failed : No current image exist.", MyFxAlert.NORMAL_WAIT);
					return;
				}
			}

			String strPath = file.getPath();
			int i = strPath.lastIndexOf('.');
			int p = Math.max(strPath.lastIndexOf('/'), strPath.lastIndexOf('\\'));
			if (i > p) {
				String strExt = strPath.substring(i + 1);

				try {
					// If the file to be converted is a DICOM file, it is copied as is.
					if (strExt.equalsIgnoreCase("dcm")) {
						for (DicomImage dcmImg : dcmImgs) {
							String path = dcmImg.getFilePath();
							if (path != null && !path.isBlank()) {
								// A .ann source goes next to the chosen file under the same base
								// name. Example: choosing "out.dcm" sends "a.ann" to "out.ann".
								// Every other source is copied to the chosen path itself.
								if (path.toLowerCase().endsWith(".ann")) {
									SysUtil.copyFileExistRename(path, strPath.substring(0, i) + ".ann");
									continue;
								}
								SysUtil.copyFileExistRename(path, file.toPath().toAbsolutePath().toString());
							}
						}
					} else {
						// The same chosen file is passed for each image, and
						// SysUtil.getUniqueFileName(file) supplies the name that is written.
						for (DicomImage dcmImg : dcmImgs)
							ImageIO.write(dcmImg.getBi(), strExt, SysUtil.getUniqueFileName(file));
					}
					MyFxAlert.showOpenBox("Convert done", file.getAbsolutePath(), MyFxAlert.NORMAL_WAIT);
				} catch (IOException e1) {
					log.trace("capture to file. write : " + file + " : " + e1.getMessage());
					e1.printStackTrace();
					MyFxAlert.showWarningBox("Convert failed : " + e1.getMessage(), MyFxAlert.NORMAL_WAIT);
				}
			}
		}
	}

	/**
	 * Shows the DICOM attributes of the current view model's data set. Nothing happens without a
	 * selected tab, tab content or view model.
	 */
	public void showAttribute() {
		Tab seltab = fxTabPn.getSelectionModel().getSelectedItem();
		if (seltab == null) {
			return;
		}
		AnchorPane apn = (AnchorPane) seltab.getContent();
		if (apn == null) {
			return;
		}

		LayoutViewModel vm = getCurViewModel();
		if (vm == null) {
			return;
		}

		DcmDataSet ds = vm.getDs();
		showAttribute(ds);
	}

	/**
	 * Hands the data set to the shared attribute dialog controller before the popup is shown, so
	 * the popup shows this data set. A null data set is only logged.
	 */
	public void showAttribute(DcmDataSet ds) {
		if (ds == null) {
			log.trace("DcmDataSet is null");
			return;
		}

		GlobalVariables gv = GlobalVariables.getInstance();
		PopDcmAttrController popDcmAttrCtr = gv.getPopDcmAttrCtr();
		popDcmAttrCtr.setDcmDataSet(ds);

		gv.showPopupDcmAttrDlg();
	}

	/**
	 * Opens the current series' external file with the desktop's default application. The path is
	 * the one DcmVtkLib reported when the series was read in getSeriesImageModelFromDcm(). A blank
	 * path does nothing.
	 */
	public void openVideoWithExternalViewer() {
		Tab seltab = fxTabPn.getSelectionModel().getSelectedItem();
		if (seltab == null) {
			return;
		}
		AnchorPane apn = (AnchorPane) seltab.getContent();
		if (apn == null) {
			return;
		}

		LayoutViewModel vm = getCurViewModel();
		if (vm == null) {
			return;
		}

		IBaseLayoutCell lc = vm.getLcCur();
		if (lc == null) {
			return;
		}

		IFinalViewport ivp = lc.getIvp();
		if (ivp != null) {
			if (ivp.getCurrentSi() != null) {
				String strVideoPath = ivp.getCurrentSi().getExternalPath();
				if (strVideoPath.isBlank()) {
					return;
				}

				new Thread(() -> {	// the desktop's open blocks the FX thread under GTK, so it runs apart
				try {
					Desktop.getDesktop().open(new File(strVideoPath));
				} catch (IOException e1) {
					e1.printStackTrace();

					StringJoiner sj = new StringJoiner(System.lineSeparator());
					sj.add("Failed to execute file : " + strVideoPath);
					sj.add("Error : " + e1.getMessage());
					// The failure is shown through Platform.runLater, because JavaFX alerts must
					// be created on the FX thread and not on this worker.
					Platform.runLater(() -> MyFxAlert.showWarningBox(sj.toString(), MyFxAlert.NORMAL_WAIT));
				}
				}, "ExternalViewer").start();
			}
		}
	}

	/**
	 * Fits every viewport and redraws all cells when bAllCell is true; otherwise fits and redraws
	 * only the current viewport. onSyncFit() runs after either branch.
	 */
	public void zoomFit(boolean bAllCell) {
		Tab seltab = fxTabPn.getSelectionModel().getSelectedItem();
		if (seltab == null) {
			return;
		}
		AnchorPane apn = (AnchorPane) seltab.getContent();
		if (apn == null) {
			return;
		}

		LayoutViewModel vm = getCurViewModel();
		if (vm == null) {
			return;
		}

		if (bAllCell) {
			List<IFinalViewport> ivps = vm.getListIvp();
			for (IFinalViewport ivp : ivps) {
				if (ivp != null)
					ivp.finalImpl_fit();
			}
			vm.drawLcs(false);
		} else {
			IFinalViewport ivp = vm.getIvpCur();
			if (ivp == null) {
				return;
			}
			ivp.finalImpl_fit();
			vm.drawCur(true);
		}

		vm.onSyncFit();
	}
	
	/**
	 * Empties this pane down to one empty tab for the study and switches the active main stage to
	 * the layout scene. No images are loaded here. The progress overlay's cancel control is hidden
	 * and the label reads "Loading...".
	 */
	public void changeScene(StudyModel smo, String wkl) {
		GlobalVariables gv = GlobalVariables.getInstance();
		PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
		prgsiStkpn.hideCancel();
		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();

		scnctr.setLbl2("Loading...");
		destroyAllTabs();
		setEmptyLayoutView(smo, wkl);
		MainStgInst mainStg = gv.getActiveMainStgInst();
		mainStg.changeScn(MainStgInst.MVSCN.LY);
	}

	/**
	 * First stage of an SSH load. It takes a new generation from studySelectedCount, lists the
	 * study's series through ArchiveMViewSsh, and appends one remote path per series to the
	 * study's remote paths. The returned map (smo, wkl, srsdir, dstroot, atomic) is the input of
	 * getDicomAndDisplayMView(), getDicomFilePaths() and getDicomListForABus(). Returns null
	 * without a database model.
	 */
	public Map<String, Object> getDicomPathSshMView(StudyModel smo, String wkl, DatabaseModel dbmo) {
		GlobalVariables gv = GlobalVariables.getInstance();
		// Taking the generation here ends any chunked load that holds an older value.
		int atomic = studySelectedCount.incrementAndGet();
		String host = gv.getSshHost().replace("/", "");
		String usr = gv.getSshUsr();
		String pwd = gv.getSshPwd();
		String pathSSH = gv.getSshPath();
		log.trace("pullDcmSsh host: " + host + " / usr: " + usr);
		IArchiveBase arcv = new ArchiveMViewSsh(dbmo, usr, host, pwd, null);
		if (dbmo == null)
			return null;
		
		Config cfg = Config.getInstance();
		String srsdir = null;
		// Local copies go to the dump folder under the configured cache folder.
		// copyRemoteToLocal() swaps srsdir in each remote path for this folder.
		String dstdir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") + "\\" + "dump";	
		String stdinstuid = smo.getStdinstuid();
		List<SeriesImageModel> sis = arcv.getSeriesImages(stdinstuid);
		for (SeriesImageModel si : sis) {

			
			if (si.getFpath() == null)
				continue;
			if (si.getFpath().isBlank())
				continue;
			String srcpath="";
			// With an SSH base path, each remote file is base + "\" + fpath and srsdir is that
			// base; otherwise the series' fpath2 is the base, and series without it are skipped.
			// Example: base "/data" and fpath "x/1.dcm" give "/data\x/1.dcm", which
			// copyRemoteToLocal() turns into "/data/x/1.dcm". Remote paths are appended without
			// clearing, so readers remove duplicates with distinct().
			if(!pathSSH.isBlank()) {
				srcpath = pathSSH + "\\" + si.getFpath();
				srsdir = pathSSH;
			}else{
				if(si.getFpath2() == null)
					continue;
				if(si.getFpath2().isBlank())
					continue;
				srcpath = si.getFpath2() + "\\" + si.getFpath();
				srsdir = si.getFpath2();
			}
			smo.getRemotePaths().add(srcpath);
		}
		
		StringProperty fpath3Prop = new SimpleStringProperty();
		StringProperty fpath4Prop = new SimpleStringProperty();
		IntegerProperty totProp = new SimpleIntegerProperty(0);
		dbmo.mv_getSeriesImagesPath(stdinstuid, fpath3Prop, fpath4Prop, totProp);
		String dbPahth2 = fpath3Prop.get()+"/"+fpath4Prop.get();
		
		Map<String, Object> returnMap = new HashMap<>();
		returnMap.put("smo", smo);
		returnMap.put("wkl", wkl);
		returnMap.put("srsdir", srsdir);
		returnMap.put("dstroot", dstdir);
		returnMap.put("atomic", atomic);
		return returnMap;
	}

	/**
	 * Second stage of an SSH load. The remote files are copied and parsed in parallel chunks of
	 * 10, and each chunk goes in list order to the tab's view model. The loop stops when the
	 * generation in the map differs from studySelectedCount or the tab is gone. A missing tab is
	 * first replaced by a single empty tab. After the loop, annotations and memo state are loaded,
	 * and on the FX thread the result is reported and compare-mode blanks and scrolling are
	 * applied.
	 */
	public void getDicomAndDisplayMView(Map<String, Object> map) {
		log.trace("getDicomAndDisplayMView");
		StudyModel smo = (StudyModel) map.get("smo");
		String wkl = (String) map.get("wkl");
		String srsdir = (String) map.get("srsdir");
		String dstdir = (String) map.get("dstroot");
		int atomic = (int) map.get("atomic");
		
		Tab tabcur = findTab(smo.getStdinstuid(), wkl);
		if (tabcur == null) {
			// 로컬 파일을 Worklist나 RecentOpened를 통해서 열지 않고 다이렉트형태로 열때는
			// 생성된 tab이 없으므로 새로 생성하는 부분.
			log.trace("HistoryViewModel.onSelect 에서 호출한 상태라면 생성된 tab이 없으므로");
			destroyAllTabs();
			setEmptyLayoutView(smo, wkl);
		}
		
		List<String> spathList = smo.getRemotePaths().stream().distinct().toList();
		List<SeriesImageModel> simListForBlankControl = new ArrayList<SeriesImageModel>();

		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();
		long beforeTime = System.currentTimeMillis();
		try {
			int chunkSize = 10;
			// There is one extra round. Example: 25 paths give ceil(2.5) + 1 = 4 rounds starting
			// at 0, 10, 20 and 30; the last has end 25 <= start 30 and is skipped by the end >
			// start test.
			int numberOfChunks = (int) Math.ceil((double) spathList.size() / chunkSize) + 1;
			// The study's local paths are rebuilt from the copies that pullDcmSsh_new_sub()
			// records through addLocalPath().
			smo.clearLocalPaths();

			// Scene buttons stay disabled during the load; the finally block enables them again,
			// also after a stop or an error.
			scnctr.setBtnsDisable(true);
			for (int chunk = 0; chunk < numberOfChunks; chunk++) {
				int start = chunk * chunkSize;
				int end = Math.min(start + chunkSize, spathList.size());
				if (end > start) {
					List<String> sublist = spathList.subList(start, end);
					// Each index i is keyed as start + i, so the position in the whole list
					// survives the parallel stream. Files that fail to copy or parse give null and
					// are filtered out, and sorting by key afterwards restores the list order.
					Map<Integer, List<SeriesImageModel>> subMap = IntStream.range(0, sublist.size()).parallel().boxed()
							.map(i -> new AbstractMap.SimpleEntry<>((start + i),
									pullDcmSsh_new_sub(sublist.get(i), srsdir, dstdir, false, smo, wkl))) // returned si
							.filter(entry -> entry.getValue() != null)
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
					
					// Checked after the chunk is copied but before it is shown, so a load
					// overtaken by a newer one does not add that chunk to the view.
					if (atomic != studySelectedCount.get()) {
						log.trace("STOP !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return;
					}
					
					List<SeriesImageModel> siList = subMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
							.map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
					for (SeriesImageModel sim : siList) {
						simListForBlankControl.add(sim);
					}
					tabcur = findTab(smo.getStdinstuid(), wkl);

					if (tabcur == null) {
						log.trace("Tab is null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return;
					}

					LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
					vm2.loadDcm_new(siList);
					
					if (atomic != studySelectedCount.get()) {
						System.out.println("STOP !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			scnctr.setBtnsDisable(false);
			// Runs even after a stop. The view model's series list is replaced by everything
			// loaded so far, and addBlankFront() and addBlankBack() later read that list.
			if (tabcur != null) {
				LayoutViewModel contVm = (LayoutViewModel) tabcur.getUserData();
				contVm.getSmo().getSeriesImageModels().clear();
				for(SeriesImageModel sim:simListForBlankControl) {
					contVm.getSmo().getSeriesImageModels().add(sim);
				}
				
				log.trace("\n\nfinally : " + contVm.getSmo().getSeriesImageModels().size());
			}
		}
		long afterTime = System.currentTimeMillis();
		long secDiffTime = afterTime - beforeTime;
		System.out.println("전체 로딩시간 ssh(m) : " + secDiffTime);
		
		int loaded_count2 = smo.getSis().cnt();
		String str_cnt = String.format("(%d / %d)", loaded_count2, smo.getImgcnt());

		// A mismatch between the DB image count and the loaded count goes to standard error; a
		// match goes to standard output.
		if (smo.getImgcnt() != loaded_count2) {
			System.err.println("Loading Result : " + str_cnt);
		} else {
			System.out.println("Loading Result : " + str_cnt);
		}
		
		// The tab is looked up again. This point is reached only when the loop ran to its end or
		// threw; a stop returns earlier.
		tabcur = findTab(smo.getStdinstuid(), wkl);
		LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
		vm2.loadAms();
		vm2.checkHasMemo();
		
		// 로딩완료후 DCM의 개수와 리스트의 개수를 비교 해서 로딩에러 표기
		Platform.runLater(() -> {
			// Fewer loaded images than the DB count means the load failed, and the database
			// connection state decides which message is shown. compareTwoVmAndAddBlank() runs
			// through EtcUtil.runAndWait(), and only then is autoScrollAfterCompare() called.
			if (smo.getImgcnt() > loaded_count2) {
				DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
				if (dbmo.isConnected() == false) {
					scnctr.setLbl2("MPACS DB connection failed !!!!!!");
					MyFxAlert.showErrBox("MPACS DB connection failed !!!!!!");
				} else {
					scnctr.setLbl2("Loading Fail !!!!!! " + str_cnt);
					MyFxAlert.showErrBox("Loading Fail _ getDicomAndDisplayMView" + str_cnt);
				}
			} else {
				scnctr.setLbl2("Loading Complete !!! (" + loaded_count2 + ")");				
			}
			EtcUtil.runAndWait(() -> compareTwoVmAndAddBlank(false));
			autoScrollAfterCompare();
		});

	}

	/**
	 * Parses every local path of the study on the calling thread, skips files that give null,
	 * marks the view model as locally loaded, and loads all series in one call before loading
	 * annotations and memo state. A missing tab is created as in getDicomAndDisplayMView(). The
	 * finished label is set on the FX thread.
	 */
	public void loadLocalDicoms(StudyModel smo, String wkl) {
		log.trace("loadLocalDicoms");
		Tab tabcur = findTab(smo.getStdinstuid(), wkl);
		if (tabcur == null) {
			// 로컬 파일을 Worklist나 RecentOpened를 통해서 열지 않고 다이렉트형태로 열때는
			// 생성된 tab이 없으므로 새로 생성하는 부분.
			log.trace("HistoryViewModel.onSelect 에서 호출한 상태라면 생성된 tab이 없으므로");
			destroyAllTabs();
			setEmptyLayoutView(smo, wkl);
			tabcur = findTab(smo.getStdinstuid(), wkl);
		}
		List<String> ls = smo.getLocalPaths();

		List<SeriesImageModel> returnList = new ArrayList<>();
		for (String s : ls) {
			List<SeriesImageModel> simList = getSeriesImageModelFromDcm(smo, null, s);
			if (simList != null)
				returnList.addAll(simList);
		}
		log.trace("loadLocalDicoms, returnList size : " + returnList.size());
		LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
		vm2.setIsLocalLoaded(true);
		vm2.loadDcm_new(returnList);
		vm2.loadAms();
		vm2.checkHasMemo();
		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();
		Platform.runLater(() -> scnctr.setLbl2("Loading Complete !!! (" + smo.getSis().cnt() + ")"));

	}

	/**
	 * Copies only: each chunk of 10 remote paths is fetched in parallel by copy_one_ssh(), and one
	 * map per chunk, from list index to local path, is added to the result. Only null results are
	 * filtered out, so a failed copy that returned "" stays in its map. There is no generation
	 * check, so stopLoading() does not end this loop.
	 */
	public List<Map<Object,Object>> getDicomFilePaths(Map<String, Object> map) {
		StudyModel smo = (StudyModel) map.get("smo");
		String srsdir = (String) map.get("srsdir");
		String dstdir = (String) map.get("dstroot");

		List<String> spathList = smo.getRemotePaths().stream().distinct().toList();
		List<Map<Object,Object>> dicomFilePaths = new ArrayList<Map<Object,Object>>(); 
		long beforeTime = System.currentTimeMillis();
		try {
			int chunkSize = 10;
			int numberOfChunks = (int) Math.ceil((double) spathList.size() / chunkSize) + 1;

			for (int chunk = 0; chunk < numberOfChunks; chunk++) {
				int start = chunk * chunkSize;
				int end = Math.min(start + chunkSize, spathList.size());
				if (end > start) {
					List<String> sublist = spathList.subList(start, end);
					Map<Object, Object> subString = IntStream.range(0, sublist.size()).parallel().boxed()
							.map(i -> new AbstractMap.SimpleEntry<>((start + i),
									copy_one_ssh(sublist.get(i), srsdir, dstdir))) // returned local path
							.filter(entry -> entry.getValue() != null)
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));					
					dicomFilePaths.add(subString);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		long afterTime = System.currentTimeMillis();
		long secDiffTime = afterTime - beforeTime;
		log.trace("전체 로딩시간 ssh(m) : " + secDiffTime);
		return dicomFilePaths;
	}
	/**
	 * Same copy and parse as getDicomAndDisplayMView(), but the sorted-key maps of each chunk are
	 * collected instead of being fed to a view model. The study's local paths are cleared first.
	 * Returns null when the generation changes or any exception occurs.
	 */
	public List<Map<Integer,List<SeriesImageModel>>> getDicomListForABus(Map<String, Object> map) {
		StudyModel smo = (StudyModel) map.get("smo");
		String wkl  = (String) map.get("wkl");
		String srsdir = (String) map.get("srsdir");
		String dstdir = (String) map.get("dstroot");
		int atomic = (int) map.get("atomic");
		List<String> spathList = smo.getRemotePaths().stream().distinct().toList();
		long beforeTime = System.currentTimeMillis();
		List<Map<Integer,List<SeriesImageModel>>> subMapList = new ArrayList<Map<Integer, List<SeriesImageModel>>>(); 
		log.trace("breakpoint");
		try {
			int chunkSize = 10;
			int numberOfChunks = (int) Math.ceil((double) spathList.size() / chunkSize) + 1;
			smo.clearLocalPaths();
			
			for (int chunk = 0; chunk < numberOfChunks; chunk++) {
				int start = chunk * chunkSize;
				int end = Math.min(start + chunkSize, spathList.size());
				if (end > start) {
					List<String> sublist = spathList.subList(start, end);
					Map<Integer, List<SeriesImageModel>> subMap = IntStream.range(0, sublist.size()).parallel().boxed()
							.map(i -> new AbstractMap.SimpleEntry<>((start + i),
									pullDcmSsh_new_sub(sublist.get(i), srsdir, dstdir, false, smo, wkl))) // returned si
							.filter(entry -> entry.getValue() != null)
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
					
					subMapList.add(subMap);
					if (atomic != studySelectedCount.get()) {
						System.out.println("STOP !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} 

		long afterTime = System.currentTimeMillis();
		long secDiffTime = afterTime - beforeTime;
		log.trace("전체 로딩시간 ssh(m) : " + secDiffTime);
		return subMapList;
	}
	
	/**
	 * Copies one remote file over SSH and parses it into series models for smo. The local path is
	 * recorded through addLocalPath(), which is synchronized, because the chunk items run in
	 * parallel.
	 */
	public List<SeriesImageModel> pullDcmSsh_new_sub(String srsFile, String replaceFrDirNm, String replaceToDirNm,
			boolean bOverwrite, StudyModel smo, String wkl) {
		String filepath = copy_one_ssh(srsFile, replaceFrDirNm, replaceToDirNm);
		List<SeriesImageModel> si = getSeriesImageModelFromDcm(smo, wkl, filepath);

		if (filepath != null) {
			addLocalPath(smo, filepath);
		}
		return si;
	}

	/**
	 * Opens a new JSch session for each file from the SSH settings in GlobalVariables, and always
	 * disconnects it in finally. Host keys are checked strictly against ~/.ssh/known_hosts, so an
	 * unknown host throws; the method then logs and returns null. Password is the only
	 * authentication offered, and compression is requested.
	 */
	public String copy_one_ssh(String srsFile, String replaceFrDirNm, String replaceToDirNm) {
		GlobalVariables gv = GlobalVariables.getInstance();
		String host = gv.getSshHost();
		String usr = gv.getSshUsr();
		String pwd = gv.getSshPwd();

		// A ":port" suffix is dropped and slashes are removed. Example: "host:2222" gives "host".
		// getSession(usr, host) then uses JSch's default port 22.
		String[] host2 = host.split(":");
		if (host2.length > 1) {
			host = host2[0];
		}
		host = host.replace("/", "");
		String result = null;
		Session session = null;
		try {
			JSch jsch = new JSch();
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator
					+ "known_hosts");
			session = jsch.getSession(usr, host);
			session.setPassword(pwd);
			session.setConfig("StrictHostKeyChecking", "yes");
			session.setConfig("Compression", "yes");
			session.setConfig("PreferredAuthentications", "password");

			result = copyRemoteToLocal(session, srsFile, replaceFrDirNm, replaceToDirNm);

		} catch (Exception e) {
			e.printStackTrace();
			log.warn("copy_one_ssh failed. {} ", srsFile, e);
		} finally {
			if (session != null)
				session.disconnect();
		}

		return result;

	}

	/**
	 * Fetches one file with the scp source protocol over an exec channel. The local path is the
	 * remote path with forward slashes, srsdir swapped for the dump folder, and made Windows-safe
	 * by EtcUtil. If that file already exists, it is returned without connecting. Returns "" when
	 * the session cannot connect or the file is missing at the end.
	 */
	private static String copyRemoteToLocal(Session session, String srsFile, String replaceFrDirNm,
			String replaceToDirNm) throws JSchException, IOException {
		String localFilePath = null;
		srsFile = srsFile.replace("\\", "/");
		localFilePath = EtcUtil.safeWindowsPath(srsFile.replace(replaceFrDirNm, replaceToDirNm));
		File localFile = new File(localFilePath);
		if(localFile.exists()) 
			return localFilePath;
		// Up to 10 connection attempts, 10 ms apart; a failed attempt disconnects the session
		// before the next try.
		int RETRY = 10;
		boolean bSSHSuccess = false;
		for (int retry = 0; retry < RETRY; retry++) {
			if (bSSHSuccess)
				break;
			try {
				session.connect();
				bSSHSuccess = true;
			} catch (Exception e) {
				log.trace("session connection failed", e);
				session.disconnect();
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					log.trace("session disconnect failed", e1);
					e1.printStackTrace();
				}
			}
		}

		if (!bSSHSuccess) {
			log.trace("session connection failed retry {}, filename = {}", RETRY, srsFile);
			return "";
		}

		// "scp -f" makes the remote side send the file. The quotes keep a path with spaces as one
		// argument.
		String command = "scp -f " + "\"" + srsFile + "\"";

		ChannelExec channel = (ChannelExec) session.openChannel("exec");

		channel.setCommand(command);

		OutputStream out = channel.getOutputStream();
		InputStream in = channel.getInputStream();

		channel.connect();

		byte[] buf = new byte[1024];

		// send '\00'
		buf[0] = 0;
		out.write(buf, 0, 1);
		out.flush();

		int filecount = 0;
		// Each pass handles one file record: a 'C' header, the file bytes, then a status byte. Any
		// first byte other than 'C' ends the loop, including -1 at end of stream.
		while (true) {
			int c = checkAck(in);
			if (c != 'C') {
				if (filecount == 0)
					log.trace("ssh first check ack failed. {}", c);
				break;
			}
			filecount++;

			// read '0644 '
			int nReadByte = in.read(buf, 0, 5);
			// The five bytes just read are the mode field and its space from the 'C' header; they
			// are not used.
			if (nReadByte < 0) {
				break; // error
			}

			// The size is parsed one digit at a time until the space. Example: the bytes '1', '2',
			// '0', '4', '8' and ' ' give 12048.
			long filesize = 0;
			while (true) {
				if (in.read(buf, 0, 1) < 0) {
					// error
					break;
				}
				if (buf[0] == ' ')
					break;
				filesize = filesize * 10 + (long) (buf[0] - '0');
			}

			// The rest of the header, the remote file name up to the newline, is read into buf and
			// dropped; the local name comes from localFilePath.
			for (int i = 0;; i++) {
				if (in.read(buf, i, 1) < 0) {
					// error
					break;
				}
				if (buf[i] == (byte) 0x0a) {
					new String(buf, 0, i);
					break;
				}
			}

			log.trace("ssh write file. file size = {} ", filesize);
			// send '\00'
			buf[0] = 0;
			out.write(buf, 0, 1);
			out.flush();

			localFile.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(localFilePath);

			int foo;
			try {
				// Each read asks for at most buf.length bytes or the bytes still due, whichever is
				// smaller. Example: 2500 bytes take reads of up to 1024, 1024 and then 452.
				while (true) {
					if (buf.length < filesize)
						foo = buf.length;
					else
						foo = (int) filesize;
					foo = in.read(buf, 0, foo);
					if (foo < 0) {
						// error
						log.trace("ssh write file error. read failed");
						break;
					}

					fos.write(buf, 0, foo);
					filesize -= foo;
					if (filesize == 0L)
						break;
				}
			} finally {
				// The stream is closed in any case, and a partial file with bytes still due is
				// deleted, so the exists() check at the top never takes it for a finished copy
				// later.
				try {
					fos.close();
				} finally {
					if (filesize != 0L)
						localFile.delete();
				}
			}
			if (filesize != 0L)
				break;

			// After the data the sender sends a status byte, and anything but 0 ends the transfer.
			if (checkAck(in) != 0) {
				log.trace("ssh check ack failed. {}", c);
				break; // error
			}

			// send '\00'
			buf[0] = 0;
			out.write(buf, 0, 1);
			out.flush();

			log.trace("ssh write file done.");
			try {
				if (fos != null)
					fos.close();
			} catch (Exception ex) {
				System.out.println(ex);
				log.trace("ssh file close failed", ex);
			}
		}

		channel.disconnect();
		session.disconnect();

		// The result depends only on whether the local file exists now.
		File fileLocal = new File(localFilePath);
		if (!fileLocal.exists()) {
			log.trace("Local file is not Exist: remote {}, local {}", srsFile, localFilePath);
			return "";
		}

		return localFilePath;
	}

	/**
	 * Reads one status byte. For 1 (error) or 2 (fatal error) it also reads the message up to a
	 * newline or end of stream and prints it. Every value, including 'C' for a file header, is
	 * returned for the caller to act on.
	 */
	public static int checkAck(InputStream in) throws IOException {
		// b may be 0 for success,
		// 1 for error,
		// 2 for fatal error,
		// -1
		int b = in.read();
		if (b == 0)
			return b;
		if (b == -1)
			return b;

		if (b == 1 || b == 2) {
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char) c);
			} while (c != '\n' && c != -1);
			if (b == 1) { // error
				System.out.print(sb.toString());
			}
			if (b == 2) { // fatal error
				System.out.print(sb.toString());
			}
		}
		return b;
	}

	/**
	 * Starts an SMB load. It takes a new generation, shows one empty tab for the study in the
	 * layout scene, lists the remote paths when the study has none, and works out the source root
	 * srsdir. pullDcmSmb_new2() then runs on a new thread, with a single retry using short-save
	 * paths when nothing could be loaded.
	 */
	public void pullDcmSmb_new(StudyModel smo, String wkl, DatabaseModel dbmo) {
		GlobalVariables gv = GlobalVariables.getInstance();
		int atomic = studySelectedCount.incrementAndGet();
		PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
		prgsiStkpn.hideCancel();	
		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();

		scnctr.setLbl2("Loading...");
		long beforeTime2 = System.currentTimeMillis();
		destroyAllTabs();
		setEmptyLayoutView(smo, wkl);
		MainStgInst mainStg = gv.getActiveMainStgInst();
		mainStg.changeScn(MainStgInst.MVSCN.LY);

		Config cfg = Config.getInstance();
		String smbPath = cfg.getString("mView/iviewserver/smb/path", "\\\\192.168.0.222");

		IArchiveBase arcv = new ArchiveIViewSmb(dbmo, smbPath);

		String srsdir = "";
		String dstdir = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") + "\\" + "dump";
		// The three save-folder names are read from Config and lowercased, so they match against
		// the lowercased remote paths below.
		String short_sav = cfg.getString("mView/file/cache/shortsave").toLowerCase();
		String long_sav = cfg.getString("mView/file/cache/longsave").toLowerCase();
		String middle_sav = cfg.getString("mView/file/cache/middlesave").toLowerCase();
		System.out.println("short_sav: " + short_sav + " / long_sav: " + long_sav);
		String hiddenFolder = "";
		
		// check whether the folder name has a "$" at the end
		if (short_sav.length() > 0 && long_sav.length() > 0) {
			// When both the short and the long folder names end in "$", "$" is appended after each
			// series folder. The later "$$" replace keeps only one sign when the folder already
			// ends in one. Example: "Long_Sav$" becomes "Long_Sav$$" and then "Long_Sav$".
			if (short_sav.substring(short_sav.length() - 1, short_sav.length()).equals("$")
					&& long_sav.substring(long_sav.length() - 1, long_sav.length()).equals("$")) {
				hiddenFolder = "$";
			}
		}
		
		// For each series two paths are listed: the file and its annotation file. A name whose
		// last dot part is "dcm" in any case gets that part swapped for "ANN"; any other name gets
		// ".ANN" appended. Example: "x\1.dcm" adds "x\1.ANN". Paths are built only when the study
		// has none yet.
		if(smo.getRemotePaths().isEmpty()) {
			List<String> remotePaths = new ArrayList<String>();
			List<SeriesImageModel> simos = arcv.getSeriesImages(smo.getStdinstuid());
			for(SeriesImageModel si : simos) {
				String path = smbPath + "\\" + si.getFpath2() + hiddenFolder + "\\" + si.getFpath();
				path = path.replace("$$", "$");
				remotePaths.add(path);
				String[] dummy1 = path.split("\\.");
				if(dummy1.length>0&&dummy1[dummy1.length-1].toLowerCase().equals("dcm")) {
					dummy1[dummy1.length-1] = "ANN";
					StringJoiner sj = new StringJoiner(".");
					for(String dummy2 : dummy1) {
						sj.add(dummy2);
					}
					remotePaths.add(sj.toString());
					
				}else {
					remotePaths.add(path+".ANN");
				}
			}
			smo.getRemotePaths().addAll(remotePaths);
		}

		// Empty folder names get default values, both in Config and here. This happens after the
		// "$" test above, which therefore saw the empty values.
		if (short_sav.equals("")) {
			cfg.setString("mView/file/cache/shortsave", "short_sav");
			short_sav = "short_sav";
		}
		if (long_sav.equals("")) {
			cfg.setString("mView/file/cache/longsave", "long_sav");
			long_sav = "long_sav";
		}
		if (middle_sav.equals("")) {
			cfg.setString("mView/file/cache/middlesave", "middle_sav");
			middle_sav = "middle_sav";
		}

		// iview 설정파일에서 입력받은 shortsave, longsave, middlesave 폴더명을 비교해서 remotePath중에
		// 해당되는 폴더명이 포함되어있는지 확인
		// 우선순위: shortsave, longsave, middlesave
		for (String s : smo.getRemotePaths()) {
			// srsdir becomes the lowercased first part of the first remote path that contains a
			// folder name, up to and including that name. Short is tried before long and long
			// before middle. Example: "x\long_sav\a\1.dcm" gives "x\long_sav". A match at index 0
			// does not count, because the test is > 0.
			s = s.toLowerCase();
			int n = 0;
			if ((n = s.indexOf(short_sav)) > 0) {
				srsdir = s.substring(0, n + short_sav.length());
				break;
			}
			if ((n = s.indexOf(long_sav)) > 0) {
				srsdir = s.substring(0, n + long_sav.length());
				break;
			}
			if ((n = s.indexOf(middle_sav)) > 0) {
				srsdir = s.substring(0, n + middle_sav.length());
				break;
			}
		}
		
		System.out.println("ArchiveIView.pullDcmFiles() srsdir = " + srsdir);
		System.out.println("ArchiveIView.pullDcmFiles() dstdir = " + dstdir);
	 
		// The local paths are cleared here. pullDcmSmb_new_sub() fills them again through
		// addLocalPath() as each file is copied.
		smo.getLocalPaths().clear();
		long afterTime2 = System.currentTimeMillis();
		long secDiffTime2 = afterTime2 - beforeTime2;
		System.out.println("시간차이_TTTT : " + secDiffTime2);
		
		String srsdir2 = srsdir;
		// Runs on a separate thread so the FX thread stays free. On failed_noData the long-save
		// folder is swapped for the short-save one, in lowercase in srsdir and as "Long_Sav" to
		// "Short_Sav" in the remote paths, and the pull is tried once more. A second failed_noData
		// shows a warning on the FX thread.
		new Thread(() -> {
			if (Result_PullSMB.failed_noData == pullDcmSmb_new2(smo, wkl, srsdir2, dstdir,atomic)) {
				System.out.println("Did not find Long_Sav folder");

				String srsdir3 = srsdir2.replace("long_sav", "short_sav");
				List<String> newPathList = new ArrayList<String>();
				for(String spath : smo.getRemotePaths()) {
					spath = spath.replace("Long_Sav", "Short_Sav");
					newPathList.add(spath);
				}
				smo.getRemotePaths().clear();
				smo.getRemotePaths().addAll(newPathList);
				
				if(Result_PullSMB.failed_noData == pullDcmSmb_new2(smo, wkl, srsdir3, dstdir, atomic)) {
					Platform.runLater(() -> MyFxAlert.showWarningBox("Failed to load data file from server. The data file may not exist on the server.", MyFxAlert.NORMAL_WAIT));
					return;
				}

			}
		}).start();
	}

	/**
	 * Copies the SMB paths, made safe by EtcUtil.safeSambaPath and with duplicates removed, in
	 * parallel chunks of 20, and feeds each chunk in order to the tab's view model. Returns
	 * failed_studySelectedCount when the generation has moved on, failed_noTab when the tab is
	 * gone, failed_noData when the first chunk gives nothing, and failed_pulledCount after a full
	 * pass. Afterwards annotations, memo state, the result label and compare padding are handled.
	 */
	public Result_PullSMB pullDcmSmb_new2(StudyModel smo, String wkl, String srsdir, String dstdir, int atomic) {
		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();
		int loaded_count = 0;
		

		List<String> spathList = new ArrayList<String>();
		for (String spath : smo.getRemotePaths()) {
			spath = EtcUtil.safeSambaPath(spath);
			spathList.add(spath);
		}
		spathList = spathList.stream().distinct().toList();

		log.trace("pathlist size = {}", spathList.size());

		long beforeTime = System.currentTimeMillis();

		Map<Integer, List<SeriesImageModel>> resultMap = new ConcurrentHashMap<>();

		try {
			int chunkSize = 20;
			// Example: 45 paths give ceil(2.25) + 1 = 4 rounds: 0-20, 20-40, 40-45, and an empty
			// one that the end > start test skips.
			int numberOfChunks = (int) Math.ceil((double) spathList.size() / chunkSize) + 1;

			for (int chunk = 0; chunk < numberOfChunks; chunk++) {
				int start = chunk * chunkSize;
				int end = Math.min(start + chunkSize, spathList.size());

				// 청크 범위의 유효성 검사
				if (end > start) {
					List<String> sublist = spathList.subList(start, end);

					Map<Integer, List<SeriesImageModel>> subMap = IntStream.range(0, sublist.size()).parallel().boxed()
							.map(i -> new AbstractMap.SimpleEntry<>((start + i),
									pullDcmSmb_new_sub(sublist.get(i), srsdir, dstdir, false, smo, wkl)))
							.filter(entry -> entry.getValue() != null)
							.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

					if (atomic != studySelectedCount.get()) {
						System.out.println("STOP !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return Result_PullSMB.failed_studySelectedCount;
					}
					
					// loaded_count is still 0 only in the first chunk, so an empty result there is
					// reported as failed_noData, and pullDcmSmb_new() retries with short-save
					// paths.
					if (loaded_count == 0 && subMap.size() == 0) {
						// nothing could be loaded from the first chunk
						return Result_PullSMB.failed_noData;
					}


					if (sublist.size() != subMap.size()) {
						log.trace("sublist size = {}, subMap size ={}", sublist.size(), subMap.size());
					}

					// Counts paths tried, not files loaded: the whole chunk size is added even
					// when some files failed.
					loaded_count += sublist.size();

					List<SeriesImageModel> siList = subMap.entrySet().stream().sorted(Map.Entry.comparingByKey())
							.map(Map.Entry::getValue).flatMap(Collection::stream).collect(Collectors.toList());
					Tab tabcur = findTab(smo.getStdinstuid(), wkl);

					if (tabcur == null) {
						System.out.println("Tab is null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return Result_PullSMB.failed_noTab;
					}

					LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
					vm2.loadDcm_new(siList);
					
					if (atomic != studySelectedCount.get()) {
						System.out.println("STOP !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
						return Result_PullSMB.failed_studySelectedCount;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		long afterTime = System.currentTimeMillis();
		long secDiffTime = afterTime - beforeTime;
		System.out.println("전체 로딩시간 smb(m) : " + secDiffTime);

		int loaded_count_file = loaded_count;
		int loaded_count_image = smo.getSis().cnt();
		String str_cnt = String.format("(files : %d / Image : %d / DB : %d)", loaded_count_file, loaded_count_image,
				smo.getImgcnt());
		// Every image has two listed paths, the file and its .ANN, so a complete load expects
		// twice the DB image count in files. Example: 40 DB images expect 80 files.
		if (smo.getImgcnt() * 2 != loaded_count_file) {
			System.err.println("Loading Result : " + str_cnt);
		} else {
			System.out.println("Loading Result : " + str_cnt);
		}

		
		
		System.out.println("Local Path : " + smo.getLocalPaths().size());
		Tab tabcur = findTab(smo.getStdinstuid(), wkl);
		if (tabcur != null) {
			LayoutViewModel vm2 = (LayoutViewModel) tabcur.getUserData();
			vm2.loadAms();
			vm2.checkHasMemo();
		}
		// 로딩완료후 DCM의 개수와 리스트의 개수를 비교 해서 로딩에러 표기
		Platform.runLater(() -> {
			// An image count equal to the DB count, or twice it, counts as loaded: "Complete" when
			// the file count also matches, "Done" otherwise. Any other count is a failure, and the
			// message depends on whether the database connection is up.
			if (smo.getImgcnt() == loaded_count_image || smo.getImgcnt() * 2 == loaded_count_image) {
				if (smo.getImgcnt() * 2 != loaded_count_file) {
					scnctr.setLbl2("Loading Done !!! (" + loaded_count_image + ")");
				} else {
					scnctr.setLbl2("Loading Complete !!! (" + loaded_count_image + ")");
				}

			} else {
				DatabaseModel dbmo = GlobalVariables.getInstance().getDbIView();
				if (dbmo.isConnected() == false) {
					scnctr.setLbl2("IVIEW DB connection failed !!!!!!");
					MyFxAlert.showErrBox("IVIEW DB connection failed !!!!!!");
				} else {
					scnctr.setLbl2("Loading Fail !!!!!! " + str_cnt);
					if(!isCompareModeBlankAdded ) {
						MyFxAlert.showErrBox("Loading Fail _ pullDcmSmb_new2" + str_cnt);
					}
				}
			}
			
			// compare mode 일때 두 Vm의 사이즈를 비교해서 사이즈가 다를 경우 smaller한 쪽에 blank image 붙이기
			EtcUtil.runAndWait(() -> compareTwoVmAndAddBlank(false));
			autoScrollAfterCompare();
		});
		return Result_PullSMB.failed_pulledCount;

	}

	/**
	 * Works on the current view models of the scene's cont and comp controllers, whichever
	 * instance it is called on. Blanks are removed from both first, then the viewports are
	 * counted. Only in compare or split mode, and only when both studies are MG, are new blanks
	 * added: appended to the side with fewer viewports, or placed by asymmetricSyncAddBlanks().
	 * Example: 6 cont and 4 comp viewports give 2 blanks appended to comp.
	 */
	public void compareTwoVmAndAddBlank(boolean isAsymmetricSync) {
		ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();
		VwLayoutContController contController = scnctr.getLyContCtr();
		VwLayoutContController compController = scnctr.getLyCompCtr();
		LayoutViewModel contVm = contController.getCurViewModel();
		LayoutViewModel compVm = compController.getCurViewModel();
		
		if(contVm == null || compVm == null)
			return;
		
		contVm.removeAllBlankImages();
		compVm.removeAllBlankImages();
			
		int contVpCnt = contVm.getListIvp().size();
		int compVpCnt = compVm.getListIvp().size();
		log.trace("cont, comp vp size : " + contVpCnt + ", " + compVpCnt);

		if (scnctr.isCompareOrSplitMode()) {
			StudyModel contSmo = contVm.getSmo();
			StudyModel compSmo = compVm.getSmo();
			String contSmoModality = contSmo.getModality();
			String compSmoModality = compSmo.getModality();
			if (contSmoModality.equals("MG") && compSmoModality.equals("MG")) {
				int sub = contVpCnt - compVpCnt;
				int abs = Math.abs(sub);
				if (isAsymmetricSync) {
					asymmetricSyncAddBlanks(contVm, compVm);
				} else {
					
					if (sub > 0) {
						addBlankBack(compVm, abs);
					} else if (sub < 0) {
						addBlankBack(contVm, abs);
					}
				}
			}
		}
	}

	/**
	 * On the FX thread, sends both view models home() and then calls dn() currentPage - 1 times on
	 * each, using the cont controller's page for both. Example: page 3 gives two dn() calls; page
	 * 0 or 1 gives none.
	 */
	private void autoScrollAfterCompare() {
		Platform.runLater(() -> {
			ScnLayoutController scnctr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnLayoutController();
			VwLayoutContController contController = scnctr.getLyContCtr();
			VwLayoutContController compController = scnctr.getLyCompCtr();
			LayoutViewModel contVm = contController.getCurViewModel();
			LayoutViewModel compVm = compController.getCurViewModel();
			int scrollToPage = contController.getCurrentPage() - 1;
			log.trace("scroll to page : " + scrollToPage);
			if (contVm != null) {
				contVm.home();
				for (int i = 0; i < scrollToPage; i++) {
					contVm.dn();
				}
			}
			if (compVm != null) {
				compVm.home();
				for (int i = 0; i < scrollToPage; i++) {
					compVm.dn();
				}
			}

		});
	}

	private void asymmetricSyncAddBlanks(LayoutViewModel contVm, LayoutViewModel compVm) {
		// pad the front so both view models are on the same page,
		// then pad the back so both have the same number of viewports
		log.trace("asymmetricSyncAddBlanks");
		int contVmCurItem = contVm.getItemCur();
		int compVmCurItem = compVm.getItemCur();
		int contVmCurPage = contVm.getTilePaging().getPageCur();
		int compVmCurPage = compVm.getTilePaging().getPageCur();
		log.trace("contVmCurPage : " + contVmCurPage);
		log.trace("compVmCurPage : " + compVmCurPage);
		
		// The front pad goes to comp when cont's current item is greater, otherwise to cont, and
		// its size is the difference of the current pages. Example: pages 4 and 2 give 2 blanks in
		// front, doubled by addBlankFront() for a TILE_PAIR_H layout.
		LayoutViewModel frontAddingVm = (contVmCurItem > compVmCurItem)?compVm:contVm;
		int sub = contVmCurPage - compVmCurPage;
		int abs = Math.abs(sub);
		log.trace("adding " + abs + " blanks in front");
		addBlankFront(frontAddingVm, abs);
		log.trace("after adding front blank");
		// The counts are taken after the front pad, and the difference is appended to the side
		// with fewer viewports. Example: 10 and 7 viewports add 3 blanks to the second side.
		int contVpCnt = contVm.getListVp().size();
		int compVpCnt = compVm.getListVp().size();
		LayoutViewModel backAddingVm = (contVpCnt > compVpCnt)?compVm:contVm;
		int sub2 = contVpCnt - compVpCnt;
		int abs2 = Math.abs(sub2);
		log.trace("adding " + abs2 + " blanks in back");
		addBlankBack(backAddingVm, abs2);
		
		
	}
	
	/**
	 * True only for TILE_PAIR_H. addBlankFront() doubles its count in that case.
	 */
	private boolean isTileLayoutTypePair(LayoutViewModel vm) {
		TileLayout tl = vm.getTileLayout();
		if (tl.getLayoutType().equals(TileLayout.LYTYPE.TILE_PAIR_H)) {
			return true;
		}

		return false;
	}
	
	/**
	 * Reloads the view model with cnt blank series placed before all non-blank series; old blanks
	 * are dropped. Each blank copies the ids and data set of the first real series, uses the
	 * shared blankImage, and is flagged blank. With no real series no blanks are made, but the
	 * viewports are still cleared and reloaded.
	 */
	private void addBlankFront(LayoutViewModel vm, int cnt) {
		if (isTileLayoutTypePair(vm)) {
			// A pair layout doubles the count. Example: 2 becomes 4.
			cnt *= 2;
		}

		List<SeriesImageModel> originalImageList = vm.getSmo().getSeriesImageModels();
		List<SeriesImageModel> blankRemovedList = new ArrayList<SeriesImageModel>();
		for(int i=0;i<originalImageList.size();i++) {
			SeriesImageModel sim = originalImageList.get(i);
			if(!sim.getIsBlank()) {
				blankRemovedList.add(sim);
			}
		}
		log.trace("addBlankFront, original Image List size : " + blankRemovedList.size());
		
		if(blankRemovedList.size()>0) {
			SeriesImageModel sim = blankRemovedList.get(0);
			for(int i=0;i<cnt;i++) {
				SeriesImageModel newSim = new SeriesImageModel(sim.getStdinstuid(), sim.getSrsinstuid(), sim.getSopinstuid(), sim.getSrsno(), sim.getImgno(), sim.getmgViewPosition(), sim.getFpath());
				newSim.setIsBlank(true);
				DicomImage di = new DicomImage(blankImage, sim.getDs(), sim.getFpath());
				newSim.setDcmImg(di);
				// Inserting at index 0 each time puts all blanks ahead of the first real series.
				blankRemovedList.add(0, newSim);
				
			}
		}
		vm.clearVps();
		vm.loadDcm_addBlankAppend(blankRemovedList);
	}

	/**
	 * Appends cnt blanks, modelled on the first series, to the study's own series list rather than
	 * to a copy, so they stay in that list after the view is rebuilt from it. An empty list gets
	 * no blanks but is still reloaded.
	 */
	private void addBlankBack(LayoutViewModel vm, int cnt) {
		List<SeriesImageModel> originalImageList = vm.getSmo().getSeriesImageModels();
		log.trace("original Image List size : " + originalImageList.size());
		if(originalImageList.size()>0) {
			SeriesImageModel sim = originalImageList.get(0);
			for(int i=0;i<cnt;i++) {
				SeriesImageModel newSim = new SeriesImageModel(sim.getStdinstuid(), sim.getSrsinstuid(), sim.getSopinstuid(), sim.getSrsno(), sim.getImgno(), sim.getmgViewPosition(), sim.getFpath());
				newSim.setIsBlank(true);
				DicomImage di = new DicomImage(blankImage, sim.getDs(), sim.getFpath());
				newSim.setDcmImg(di);
				log.trace("adding blank image to originalImageList, number " + (i+1));
				originalImageList.add(newSim);
			}
		}
		vm.clearVps();
		vm.loadDcm_addBlankAppend(originalImageList);
	}
	
	/**
	 * Read once, at class initialisation, from /img/blank.png on the classpath; null if reading
	 * fails. Every blank DicomImage shares this one BufferedImage.
	 */
	private static final BufferedImage blankImage = getBlankImage();
	private static BufferedImage getBlankImage() {
		try {
			InputStream is = VwLayoutContController.class.getResourceAsStream("/img/blank.png");
			return ImageIO.read(is);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * SMB version of pullDcmSsh_new_sub(): copies one file with NioFileChannelsCopy into the dump
	 * folder, parses it into series models, and records the local path. Called in parallel from
	 * pullDcmSmb_new2().
	 */
	public List<SeriesImageModel> pullDcmSmb_new_sub(String srsFile, String replaceFrDirNm, String replaceToDirNm,
			boolean bOverwrite, StudyModel smo, String wkl) {
		log.trace("pullDcmSmb_new_sub start.  {}", srsFile);
		NioFileChannelsCopy nfccp = new NioFileChannelsCopy();
		String filepath = nfccp.copy_one(srsFile, replaceFrDirNm, replaceToDirNm, false);
		List<SeriesImageModel> si = getSeriesImageModelFromDcm(smo, wkl, filepath);

		if (filepath != null) {
			addLocalPath(smo, filepath);
		}
		return si;
	}

	/**
	 * Synchronized on this controller, because parallel chunk workers add to the same study's
	 * list. It only protects additions made through this method.
	 */
	public synchronized void addLocalPath(StudyModel smo, String filepath) {
		smo.getLocalPaths().add(filepath);
	}

	public List<SeriesImageModel> pullDcmSmb_new_sub2(String filepath, StudyModel smo, String wkl) {
		return getSeriesImageModelFromDcm(smo, wkl, filepath);
	}

	/**
	 * Reads one DICOM file into SeriesImageModels, one for each DicomImage. Returns null for a
	 * null path, a missing or invalid file, or a file with no images. Video, PDF and multiframe
	 * files go to their own loaders. Each call also overwrites the study's referring physician,
	 * operator, institution and manufacturer fields with this file's values.
	 */
	public List<SeriesImageModel> getSeriesImageModelFromDcm(StudyModel smo, String wkl, String fpath) {
		List<SeriesImageModel> ret_si = new ArrayList<>();
		DcmVtkLib dcmVtk = new DcmVtkLib();
		if (dcmVtk != null && fpath != null) {
			File f = new File(fpath);
			if (!f.exists())
				return null;
			dcmVtk.setFile(f);
			if (!dcmVtk.isValid())
				return null;
			DcmDataSet ds = dcmVtk.loadDataSet();
			String sopinstuid = ds.findValue("SOPInstanceUID", "");
			String stdinstuid = smo.getStdinstuid();
			String srsinstuid = ds.findValue("SeriesInstanceUID", "");
			String refPhysicianName = ds.findValue("ReferringPhysicianName", "");
			String operator = ds.findValue("OperatorsName", "");
			String institutionName = ds.findValue("InstitutionName", "");

			int srn = EtcUtil.safeCastInt(ds.findValue("SeriesNumber", ""));
			int iin = EtcUtil.safeCastInt(ds.findValue("InstanceNumber", ""));
			String laterality = ds.findValue("ImageLaterality", "");
			String position = ds.findValue("ViewPosition", "");
			// Laterality and view position are combined into one mammography view position by
			// vtk3DUtil.
			Enums.MGViewPosition mgViewPosition = vtk3DUtil.getmgViewPosition(laterality, position);
			List<DicomImage> dcmImgs = null;
			boolean bMultiBis = false;
			if (ds.IsVideoDicom()) {
				dcmImgs = dcmVtk.loadVideo(ds, null, null);
				if (dcmImgs != null && dcmImgs.size() > 1)
					bMultiBis = true;
			} else if (ds.isPDFDicom()) {
				dcmImgs = dcmVtk.loadPdf(ds, null, null);
				if (dcmImgs != null && dcmImgs.size() > 1)
					bMultiBis = true;
			} else if (ds.isMultiframeDicom()) {
				dcmImgs = dcmVtk.loadMultiFrame(ds, null, null);
				if (dcmImgs != null && dcmImgs.size() > 1)
					bMultiBis = true;
			} else
				dcmImgs = dcmVtk.loadImgs(ds);
			if (dcmImgs == null || dcmImgs.isEmpty())
				return null;

			// When a video, PDF or multiframe file gives more than one image, each image gets the
			// next instance number. Example: 3 frames with InstanceNumber 5 get 5, 6 and 7. A
			// single image keeps the file's number.
			for (DicomImage dcmImg : dcmImgs) {
				SeriesImageModel si = new SeriesImageModel(stdinstuid, srsinstuid, sopinstuid, srn, iin, mgViewPosition,
						fpath);
				si.setDcmImg(dcmImg);
				// openVideoWithExternalViewer() opens this path later.
				si.setExternalPath(dcmVtk.getExternalPath());
				ret_si.add(si);
				if (bMultiBis)
					iin++;
			}

			smo.setRefPhysicianName(refPhysicianName);
			smo.setOperatorName(operator);
			smo.setInstitutionName(institutionName);
			smo.setManufacturer(ds.findValue("Manufacturer", ""));
			smo.setManufacturerModelName(ds.findValue("ManufacturerModelName", ""));

			return ret_si;
		}
		return null;
	}

	/**
	 * Retrieves a study by DICOM query/retrieve through ArchiveDcmQr, unless it already has local
	 * paths; then it switches to the layout scene and opens the study directly. Only one retrieve
	 * runs at a time, guarded by IsLoadingThreadRunning, which succeeded, failed and cancelled
	 * clear on the FX thread. Progress goes to the shared overlay attached to pane.
	 */
	public void pullDcmQr(StudyModel smo, String wkl, String aet, String hostip, int port, QRProtocol protocol,
			Pane pane, boolean bChangeScn) {
		if (IsLoadingThreadRunning.get()) {
			MyFxAlert.showWarningBox("The loading is in progress. Please wait a minute", MyFxAlert.NORMAL_WAIT);
			return;
		}
		GlobalVariables gv = GlobalVariables.getInstance();
		// The time span started here is ended in the succeeded, failed and cancelled callbacks.
		gv.getMainStgInst(getStage()).getScnLayoutController().beginTimeSpan("qr to local files");

		if (!smo.getLocalPaths().isEmpty()) {
			MainStgInst mainStg = gv.getActiveMainStgInst();
			mainStg.changeScn(MainStgInst.MVSCN.LY);
			ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
			// The tab is selected on the scene's layout controller, which may be a different
			// instance, before setLayoutView() adds a tab to this one.
			VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
			lyContControl.selectTabByStdInstUid(smo.getStdinstuid());
			setLayoutView(smo, wkl, null);
		} else {
			PrgsIndStkPn prgsIndPn = PrgsIndStkPn.getInstance();
			prgsIndPn.attach(pane);
			prgsIndPn.show();
			prgsIndPn.waiting();
			prgsIndPn.setText("getting file list...");

			MyFxController myfxctr = this; 
			IArchiveBase arcv = new ArchiveDcmQr(aet, hostip, port, protocol);
			Thread thread = arcv.pullDcmFiles(smo, wkl, new IArchiveBase.IPullDcmFilesListener() {

				@Override
				public void beg(StudyModel smo, String wkl) {
					Platform.runLater(() -> {
						PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
						prgsiStkpn.beg();
					});
				}

				@Override
				public boolean run(StudyModel smo, String wkl, int cur, int tot) {
					Platform.runLater(() -> {
						PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
						// The fraction is cur / tot. Example: 15 of 60 gives 0.25. The archive
						// receives the overlay's checkSuccess() as the return value.
						prgsiStkpn.setCur(cur / (double) tot);
					});
					PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
					return prgsiStkpn.checkSuccess();
				}

				@Override
				public void succeeded(StudyModel smo, String wkl) {
					Platform.runLater(() -> {
						PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
						prgsiStkpn.hide();
						MainStgInst mainStg = gv.getActiveMainStgInst();
						mainStg.changeScn(MainStgInst.MVSCN.LY);
						ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
						VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
						lyContControl.selectTabByStdInstUid(smo.getStdinstuid());
						setLayoutView(smo, wkl, null);
						GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnLayoutController().endTimeSpan();
						IsLoadingThreadRunning.set(false);
					});
				}

				@Override
				public void failed(StudyModel smo, String wkl, String reason) {
					log.trace("pullDcmQr failed : " + reason);
					Platform.runLater(() -> {
						PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
						prgsiStkpn.hide();
						MyFxAlert.showWarningBox("pullDcmQr failed : " + reason, MyFxAlert.NORMAL_WAIT);

						String stdinstuid = smo.getStdinstuid();
						// On failure or cancel, a tab already made for the study is destroyed, and
						// the study's images and local paths are cleared, so the next pullDcmQr()
						// retrieves again instead of opening local files.
						Tab tab = findTab(stdinstuid, wkl);
						if (tab != null) {
							log.trace("Failed. tab is exist");
							destroyTab(tab.getId());
						}
						smo.clearImages();
						smo.clearLocalPaths();

						GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnLayoutController().endTimeSpan();
						IsLoadingThreadRunning.set(false);
					});
				}

				@Override
				public void cancelled(StudyModel smo, String wkl) {
					log.trace("pullDcmQr cancelled");
					Platform.runLater(() -> {
						PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
						prgsiStkpn.hide();

						String stdinstuid = smo.getStdinstuid();
						Tab tab = findTab(stdinstuid, wkl);
						if (tab != null) {
							log.trace("Cancelled. tab is exist");
							destroyTab(tab.getId());
						}
						smo.clearImages();
						smo.clearLocalPaths();

						GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnLayoutController().endTimeSpan();
						IsLoadingThreadRunning.set(false);

						MyFxAlert.showMsgBox("pullDcmQr cancelled", MyFxAlert.NORMAL_WAIT);
					});
				}

				@Override
				public void get(File f) {
				}
			});
			PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
			prgsiStkpn.setThread(thread);
			IsLoadingThreadRunning.set(true);
		}
	}

	/**
	 * Groups the given files by StudyInstanceUID into StudyModels kept under worklist wkl. A blank
	 * wkl becomes "FILES:" plus the first file's parent folder. A study is created from the first
	 * file with a new UID, and every DICOM file's path is added to its study. Non-DICOM files are
	 * skipped. When there are studies, all tabs are closed, and each study opens through
	 * setLayoutView() with its memory check.
	 */
	public void setLocalFiles(List<File> files, String wkl) {
		if (files == null)
			return;
		if (files.isEmpty())
			return;

		DcmVtkLib dcmVtk = new DcmVtkLib();
		if (wkl.isBlank())
			wkl = "FILES:" + files.get(0).getParent();
		Worklist wklst = Worklist.getInstance();
		List<StudyModel> smos = null;
		Studies studies = wklst.getStudies(wkl);
		if (studies != null)
			smos = studies.getAll();
		if (smos == null) {
			smos = new ArrayList<>();
			wklst.addStudies(wkl, smos);
		}
		for (File f : files) {
			// Is imgfile valid for dicom?

			log.trace("VwLayoutController.setLocalFiles() 1 = " + f.getAbsolutePath());
			dcmVtk.setFile(f);
			dcmVtk.isDcmFile();
			log.trace("VwLayoutController.setLocalFiles() err = " + dcmVtk.getLastErrMsg());
			if (dcmVtk.isDcmFile()) {
				log.trace("VwLayoutController.setLocalFiles() 2 = " + f.getAbsolutePath());
				DcmDataSet dds = dcmVtk.loadDataSet();
				if (dds != null) {
					String stdinstuid = dds.findValue("StudyInstanceUID", "");
					StudyModel smo = null;
					// Studies are matched within the worklist's existing list, so files added in a
					// later call join the studies already there.
					for (StudyModel tmp : smos) {
						if (tmp.getStdinstuid().equals(stdinstuid)) {
							smo = tmp;
							break;
						}
					}
					if (smo == null) {
						smo = new StudyModel();
						smo.setStdinstuid(stdinstuid);
						// Missing tags fall back to "0" for accession number and age and to an
						// empty string for all others.
						smo.setAcsno(dds.findValue("AccessionNumber", "0"));
						smo.setPid(dds.findValue("PatientID", ""));
						smo.setPnm(dds.findValue("PatientName", ""));
						smo.setSex(dds.findValue("PatientSex", ""));
						smo.setAge(dds.findValue("PatientAge", "0"));
						smo.setStddt(dds.findValue("StudyDate", ""));
						smo.setStdtm(dds.findValue("StudyTime", ""));
						smo.setModality(dds.findValue("Modality", ""));
						smo.setBodypart(dds.findValue("BodyPartExamined", ""));
						smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
						smo.setOperatorName(dds.findValue("OperatorsName", ""));
						smo.setInstitutionName(dds.findValue("InstitutionName", ""));
						smo.setManufacturer(dds.findValue("Manufacturer", ""));
						smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));
						smos.add(smo);
						wklst.addStudy(wkl, smo);
					}
					smo.getLocalPaths().add(f.getAbsolutePath());
				}
			}
		}

		if (smos.size() > 0)
			destoryOtherTabs("");

		for (StudyModel smo : smos) {
			setLayoutView(smo, wkl, null);
		}
	}

	/**
	 * Scans a folder tree on a daemon thread under worklist "DIR;" plus the absolute path, with
	 * progress on the shared overlay. After a successful scan all tabs are closed, and each study
	 * opens with setLayoutView() on the FX thread. Platform.runLater keeps the order in which
	 * tasks were posted, so the closing runs first.
	 */
	public void setLocalFiles_fromDir(File dir) {
		if (dir == null)
			return;

		PrgsIndStkPn prgsiStkpn = PrgsIndStkPn.getInstance();
		prgsiStkpn.show();
		prgsiStkpn.waiting();
		prgsiStkpn.setText("open files in directory");

		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				String wkl = "DIR;" + dir.getAbsolutePath();
				Worklist wklst = Worklist.getInstance();
				List<StudyModel> smos = null;

				Studies studies = wklst.getStudies(wkl);
				if (studies != null)
					smos = studies.getAll();
				if (smos == null) {
					smos = new ArrayList<>();
					wklst.addStudies(wkl, smos);
				}

				Integer dfn = 0;
				PrgsIndStkPn.ThreadResult result = findDirDcmReculsive(dir, smos, dfn, new ProgressListener() {
					@Override
					public void beg() {
						Platform.runLater(() -> prgsiStkpn.beg());
					}

					@Override
					public boolean run(double cur) {
						Platform.runLater(() -> prgsiStkpn.setCur(cur));
						return true;
					}

					@Override
					public void succeeded(Object result) {
						Platform.runLater(() -> {
							prgsiStkpn.end();
							prgsiStkpn.hide();
						});
					}

					@Override
					public void failed(String reason) {
						Platform.runLater(() -> {
							prgsiStkpn.end();
							prgsiStkpn.hide();
							prgsiStkpn.setThread(null);
						});
					}

					@Override
					public void cancelled() {
						Platform.runLater(() -> {
							prgsiStkpn.end();
							prgsiStkpn.hide();
							prgsiStkpn.setThread(null);
						});
					}

					@Override
					public void information(String message) {
						Platform.runLater(() -> prgsiStkpn.setText(message));
					}
				});

				// A cancelled or failed scan opens nothing; the listener has already hidden the
				// overlay.
				if (result == PrgsIndStkPn.ThreadResult.Cancelled || result == PrgsIndStkPn.ThreadResult.Failed) {
					return;
				}

				if (smos.size() > 0)
					Platform.runLater(() -> destoryOtherTabs(""));

				int tot = smos.size();
				Platform.runLater(() -> {
					prgsiStkpn.show();
					prgsiStkpn.beg();
				});
				// One task is posted for each study, and the progress shows how many had started.
				// Example: the third of 4 studies shows 2 / 4 = 0.5.
				for (int n = 0; n < tot; n++) {
					StudyModel smo = smos.get(n);
					int idx = n;
					Platform.runLater(() -> {
						setLayoutView(smo, wkl, null);
						prgsiStkpn.setCur(idx / (double) tot);
					});
				}

				Platform.runLater(() -> {
					prgsiStkpn.end();
					prgsiStkpn.hide();
					prgsiStkpn.setThread(null);
				});
			}
		});
		prgsiStkpn.setThread(tr);
		tr.setDaemon(true);
		tr.start();

	}

	/**
	 * Depth-first walk: subfolders recurse with the same list and listener, and DICOM files are
	 * grouped by StudyInstanceUID as in setLocalFiles(). Progress restarts in each folder through
	 * beg() and is entries done divided by entries in that folder; for example 3 of 12 gives 0.25.
	 * A folder that cannot be listed counts as empty.
	 */
	PrgsIndStkPn.ThreadResult findDirDcmReculsive(File dir, List<StudyModel> smos, Integer dfn,
			ProgressListener lsner) {
		File[] files = dir.listFiles();
		if (files == null)
			files = new File[0];
		lsner.beg();
		int count = 0;
		for (File f : files) {
			// Thread.interrupted() also clears the flag, so the Cancelled result, and not the
			// flag, carries the stop up through the recursion.
			if (Thread.interrupted()) {
				if (lsner != null)
					lsner.cancelled();
				return PrgsIndStkPn.ThreadResult.Cancelled;
			}
			if (f.isDirectory()) {
				PrgsIndStkPn.ThreadResult result = findDirDcmReculsive(f, smos, dfn, lsner);
				if (result == PrgsIndStkPn.ThreadResult.Cancelled || result == PrgsIndStkPn.ThreadResult.Failed)
					return result;
			} else {
				// Is imgfile valid for dicom?
				DcmVtkLib dcmVtk = new DcmVtkLib();
				if (dcmVtk.isDcmFile(f)) {
					DcmDataSet dds = dcmVtk.loadDataSet(f);
					if (dds != null) {
						String stdinstuid = dds.findValue("StudyInstanceUID", "");
						StudyModel smo = null;
						for (StudyModel tmp : smos) {
							if (tmp.getStdinstuid().equals(stdinstuid)) {
								smo = tmp;
								break;
							}
						}
						if (smo == null) {
							smo = new StudyModel();
							smo.setStdinstuid(stdinstuid);
							smo.setAcsno(dds.findValue("AccessionNumber", "0"));
							smo.setPid(dds.findValue("PatientID", ""));
							smo.setPnm(dds.findValue("PatientName", ""));
							smo.setSex(dds.findValue("PatientSex", ""));
							smo.setAge(dds.findValue("PatientAge", "0"));
							smo.setStddt(dds.findValue("StudyDate", ""));
							smo.setStdtm(dds.findValue("StudyTime", ""));
							smo.setModality(dds.findValue("Modality", ""));
							smo.setBodypart(dds.findValue("BodyPartExamined", ""));
							smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
							smo.setOperatorName(dds.findValue("OperatorsName", ""));
							smo.setInstitutionName(dds.findValue("InstitutionName", ""));
							smo.setManufacturer(dds.findValue("Manufacturer", ""));
							smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));
							smos.add(smo);
						}
						smo.getLocalPaths().add(f.getAbsolutePath());
						// dfn is a boxed Integer parameter, so the increment changes only this
						// call's copy, and the count restarts in each folder. A collection is
						// requested when that count is a multiple of 100.
						dfn++;
					}
				}
				if (dfn % 100 == 0) {
					System.gc();
				}
			}
			if (lsner != null) {
				lsner.run((double) ++count / files.length);
			}
		}
		if (lsner != null)
			lsner.succeeded(null);
		return PrgsIndStkPn.ThreadResult.Succeeded;
	}

	/**
	 * Shows the selection checkboxes in the view model of every tab, not only the selected one,
	 * and redraws each. hideChkBoxAllVms() reverses this.
	 */
	public void showChkBoxAllVms() {
		fxTabPn.getTabs().forEach((e) -> {
			LayoutViewModel vm = (LayoutViewModel) e.getUserData();
			if (vm != null) {
				vm.showChkBox(true);
				vm.drawLcs(false);
			}
		});
	}

	public void hideChkBoxAllVms() {
		fxTabPn.getTabs().forEach((e) -> {
			LayoutViewModel vm = (LayoutViewModel) e.getUserData();
			if (vm != null) {
				vm.showChkBox(false);
				vm.drawLcs(false);
			}
		});
	}

	public Tab getFirstTab() {
		if (fxTabPn.getTabs().size() > 0) {
			return fxTabPn.getTabs().get(0);
		}
		return null;
	}
}
