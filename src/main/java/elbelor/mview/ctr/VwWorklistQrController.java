/*
 * Searches a query/retrieve server for studies and shows them in two tables: fxWorklistTbv holds
 * the search results and fxHistoryTbv holds the other studies of the selected patient.
 * setWorklistName loads the AE title, host, port and protocol from QRServers. onSearch then reads
 * the filter controls and queries an ArchiveDcmQr on a daemon thread, stores the result in
 * Worklist under the worklist name, and posts the rows back to the FX thread. Selecting a worklist
 * row starts onSearchHistory, which runs while the owner ScnWorklistController holds its history
 * lock. The study-date combo and the two pickers are kept in step through Config, and
 * bDoNotUpdateStudyDate mutes their listeners while applySearchStudyDate writes values back.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.TextAlignment;
import javafx.util.Callback;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.geom.Rc;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.ArchiveDcmQr;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.Worklist;
import elbelor.mview.mod.worklistColumnProperty;
import elbelor.vm.StudyModel;

/**
 * The log field, getStage and getOwnerController used below are inherited. The owner controller
 * must be a ScnWorklistController, because onSearch and onSearchHistory cast it without a check.
 */
public class VwWorklistQrController extends MyFxOCRController {

	@FXML AnchorPane mainPane;
	@FXML TableView<StudyModel> fxWorklistTbv;
	@FXML TableView<StudyModel> fxHistoryTbv;
	/**
	 * Becomes visible only after a search that succeeds with zero rows. A failed search hides it.
	 */
	@FXML Label lbWorklistNoData;
	@FXML Label fxResCntLbl, fxHisCntLbl;
	@FXML Button fxSearchBtn, fxOcrSearchBtn, fxClearBtn;
	@FXML TextField fxPnmTxf, fxPidTxf, fxPhysicianTxf, fxOperatorTxf;
	@FXML ComboBox<String> fxModalityCmb, fxBodyPartCmb;
	@FXML DatePicker fxStudyDateDpk1, fxStudyDateDpk2;
	/**
	 * Holds range presets such as "1 Week". Config turns the preset and the two picker dates into
	 * the saved search range.
	 */
	@FXML ComboBox<String> fxStudyDateCmb;

	/**
	 * Serves both as the QRServers lookup key and as the Worklist key for stored results. It stays
	 * null until setWorklistName is called.
	 */
	private String wklnm = null;
	/**
	 * Set while applySearchStudyDate writes the pickers and combo. Without it, each of those
	 * setValue calls would reach Config.updateStudyDate again through the listeners.
	 */
	private boolean bDoNotUpdateStudyDate = false;
	
	/**
	 * If QRServers has no entry for the name, only wklnm changes and the previous connection
	 * fields stay in place.
	 */
	public void setWorklistName(String wk) {
		wklnm = wk;
		QRServerModel qrmo = QRServers.getInstance().get(wklnm);
		if(qrmo != null) {
			aet = qrmo.getAet();
			hostip = qrmo.getIp();
			port = qrmo.getPort();
			protocol = qrmo.getProtocol();
		}
	}
	public String getWorklistName() { return wklnm; }
	
	/**
	 * These stay at "", 0 and null until a known worklist name is set. They are passed unchanged
	 * to every ArchiveDcmQr and to pullDcmQr.
	 */
	private String aet = "";
	private String hostip = "";
	private int port = 0;
	private Enums.QRProtocol protocol;
	public String getAet() { return aet; }
	public String getHostIp() { return hostip; }
	public int getPort() { return port; }
	public Enums.QRProtocol getProtocol() { return protocol; }
	
	/**
	 * True from a mouse press that lands on the vertical scroll bar until the next release on the
	 * table.
	 */
	private boolean bTbv1Scroll = false;
	/**
	 * Finds the first vertical ScrollBar under the table by its .scroll-bar style class. It
	 * converts the press point and the bar's layout origin to scene coordinates, then checks the
	 * point against a rectangle built from that origin and the bar's width and height. The
	 * rectangle covers the whole bar, both track and thumb. Returns false when the lookup finds no
	 * vertical bar.
	 */
	private boolean isClickOnTbv1VSbarThumb(double x, double y) {
		boolean b = false;
		ScrollBar vsb = null;
		for(Node node : fxWorklistTbv.lookupAll(".scroll-bar" )) {
		    ScrollBar sb = (ScrollBar) node ;
		    if(sb.getOrientation().equals(Orientation.VERTICAL)) {
		    	vsb = sb;
		    	break;
		    }
		}
		if(vsb != null) {
			// The event's x and y are relative to the table, so the point is converted to scene
			// space to match ptv.
			Point2D pt = fxWorklistTbv.localToScene(x, y);
			double vx = vsb.getLayoutX();	
			double vy = vsb.getLayoutY();
			// layoutX and layoutY are in the parent's coordinate space, so the parent does the
			// conversion.
			Point2D ptv = vsb.getParent().localToScene(vx, vy);
			Bounds prc = vsb.getBoundsInLocal();
			// Only the width and height of these screen bounds are used. The rectangle's position
			// comes from ptv.
			Bounds rc = vsb.localToScreen(prc);
			
			log.trace("VwWorklistQrController.isClickOnTbv1VSbarThumb({},{}) [{},{},{},{}]", pt.getX(), pt.getY(), ptv.getX(), ptv.getY(), ptv.getX()+rc.getWidth(), ptv.getY()+rc.getHeight());
			Rc vsrc = new Rc(ptv.getX(), ptv.getY(), rc.getWidth(), rc.getHeight());
			if(vsrc.ptInRc(pt.getX(), pt.getY())) b = true;
		}
		return b;
	}
	/**
	 * Reads the value of the vertical bar and calls onSearchPageIncreament once the value reaches
	 * 1.0. b is never set, so the method returns false every time, and its caller ignores the
	 * result.
	 */
	private boolean isTbv1VSbarThumbMovingEnd() {
		boolean b = false;
		ScrollBar vsb = null;
		for(Node node : fxWorklistTbv.lookupAll(".scroll-bar" )) {
		    ScrollBar sb = (ScrollBar) node ;
		    if(sb.getOrientation().equals(Orientation.VERTICAL)) {
		    	vsb = sb;
		    	break;
		    }
		}
		if(vsb != null) {
			double v = vsb.getValue();
			log.trace(String.format("VwWorklistQrController.isTbv1VSbarThumbMovingEnd() : %.02f\n", v));
			if(v >= 1.0) {
				onSearchPageIncreament();
			}
		}
		return b;
	}
	
	private void onSearchPageIncreament() { }

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		// Must run before the items are added so that every list cell and the editor use the
		// "Label=keywords" display rules.
		this.initialize_multisearch_combobox();

		lbWorklistNoData.setVisible(false);
		Config cfg = Config.getInstance();
		// The modality choices come from one comma-separated config string. Entries may take the
		// form "Label=kw1|kw2", which the cell factory formats for display.
		String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
		fxModalityCmb.getItems().addAll(modalityTypes);
		
		String fxModality = cfg.getString("mView/search/modality", "All");
		fxModalityCmb.setValue(fxModality);
		
		String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
		fxBodyPartCmb.getItems().addAll(bodypartTypes);
		
		String fxBodyPart = cfg.getString("mView/search/bodypart", "All");
		fxBodyPartCmb.setValue(fxBodyPart);
		
		// These exact preset strings go to Config.updateStudyDate as the combo value, so Config
		// decides how each one maps to a date range.
		fxStudyDateCmb.getItems().add("All");
		fxStudyDateCmb.getItems().add("Today");
		fxStudyDateCmb.getItems().add("1 Week");
		fxStudyDateCmb.getItems().add("2 Week");
		fxStudyDateCmb.getItems().add("1 Month");
		fxStudyDateCmb.getItems().add("3 Month");
		fxStudyDateCmb.getItems().add("6 Month");
		fxStudyDateCmb.getItems().add("1 Year");
		fxStudyDateCmb.getItems().add("2 Year");
		fxStudyDateCmb.getItems().add("3 Year");
		fxStudyDateCmb.setValue(Config.getInstance().getStudyDateComboString());
		fxStudyDateCmb.setPromptText("yyyy/MM/dd");
		// A null end of the saved range leaves that picker empty.
		Pair<LocalDate,LocalDate> studydates = cfg.getStudyDate();
		if(studydates.getK() != null) fxStudyDateDpk1.setValue(studydates.getK());
		if(studydates.getV() != null) fxStudyDateDpk2.setValue(studydates.getV());

		MyFxGui.setupDatePicker(fxStudyDateDpk1);
		MyFxGui.setupDatePicker(fxStudyDateDpk2);
		
		
		// Each change is saved to the config at once, including the resets that onClear makes to
		// "All".
		fxModalityCmb.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
				cfg.setString("mView/search/modality", newVal);
				cfg.Save(null);
			}
		});
		fxBodyPartCmb.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
				cfg.setString("mView/search/bodypart", newVal);
				cfg.Save(null);
			}
		});
		// When the preset is not the string Config currently returns, Config recomputes the range
		// (last argument true). If Config reports a change, applySearchStudyDate copies the new
		// range and preset back into the controls.
		fxStudyDateCmb.valueProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
				if(bDoNotUpdateStudyDate) return;
				
				if(newVal != Config.getInstance().getStudyDateComboString()) {
					if(cfg.updateStudyDate(fxStudyDateDpk1.getValue(), fxStudyDateDpk2.getValue(), newVal, true)) { 
						applySearchStudyDate();
					}
				}
			}
		});

		fxSearchBtn.setOnAction((e) -> { this.onSearch(); });
		
		fxOcrSearchBtn.setTooltip(new Tooltip("Scan Patient's ID with OCR"));
		fxOcrSearchBtn.setTextAlignment(TextAlignment.CENTER);
		// Passes OCR scanning to the ScnWorklistController of the main stage that hosts this view.
		fxOcrSearchBtn.setOnAction((e) -> {
			ScnWorklistController wkCtr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnWorklistController();
			wkCtr.firePidOcrBtn();
		});
		
		// Resets every filter and then searches with the cleared filters.
		fxClearBtn.setOnAction((e) -> { onClear(); onSearch(); });
		
		// Enter starts a search only from the patient ID and name fields. The physician and
		// operator fields have no key handler.
		fxPidTxf.setOnKeyPressed( new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) { onSearch(); }
			}
		});
		fxPnmTxf.setOnKeyPressed( new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) { onSearch(); }
			}
		});
		
		// The first check returns only when both the old and new values are null. Otherwise the
		// listener continues when either side is null or the dates differ. It passes false, and
		// the combo's current preset, so Config treats the picker dates as the source.
		fxStudyDateDpk1.valueProperty().addListener((ov, oldVal, newVal) -> {
			if(bDoNotUpdateStudyDate) return;
			if(oldVal == null && oldVal == newVal) return; 
			if(oldVal == null || newVal == null || oldVal.compareTo(newVal) != 0) {
				if(cfg.updateStudyDate(newVal, fxStudyDateDpk2.getValue(), fxStudyDateCmb.getValue(), false)) { 							
					applySearchStudyDate();
				}
			}
		});
		fxStudyDateDpk2.valueProperty().addListener((ov, oldVal, newVal) -> {
			if(bDoNotUpdateStudyDate) return;
			if(oldVal == null && oldVal == newVal) return; 
			if(oldVal == null || newVal == null || oldVal.compareTo(newVal) != 0) {
				if(cfg.updateStudyDate(fxStudyDateDpk1.getValue(), newVal, fxStudyDateCmb.getValue(), false)) { 								
					applySearchStudyDate();
				}
			}
		});
		
		// The empty label replaces the table's default empty-content text. lbWorklistNoData
		// reports empty results instead.
		fxWorklistTbv.setPlaceholder(new Label(""));
		fxHistoryTbv.setPlaceholder(new Label(""));
		this.createTableColumn(fxWorklistTbv);
		this.createTableColumn(fxHistoryTbv);

		// Each non-null selection starts a plain thread that calls onSearchHistory. That method
		// takes the history lock and starts its own daemon thread. The history is queried by the
		// pid of the selected study.
		fxWorklistTbv.getSelectionModel().selectedItemProperty().addListener( (obs, oldSel, newSel) -> {
			if (newSel != null) {
				StudyModel m = fxWorklistTbv.getSelectionModel().getSelectedItem();
				final String pid = m.getPid();
				new Thread(new Runnable() {
					@Override public void run() { onSearchHistory(pid, m.getStdinstuid()); } 
				}).start();
			}
		});
		
		// A primary double-click on a non-empty row selects the row if needed, which also fires
		// the history search through the selection listener. It then opens the study with the
		// screen change flag set to true.
		fxWorklistTbv.setRowFactory( new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
			@Override
			public TableRow<StudyModel> call(TableView<StudyModel> param) {
				final TableRow<StudyModel> row = new TableRow<>();
				row.setOnMouseClicked((e) -> {
					StudyModel smo = row.getItem();
					if(e.getButton().equals(MouseButton.PRIMARY) && (e.getClickCount() == 2) && (!row.isEmpty()) ) {
						if(row.isSelected() == false) fxWorklistTbv.getSelectionModel().select(row.getIndex());
						if(smo != null) { onGetSeriesImages(smo, true); }
					}
				});
				return row;
			}
		});
		
		// Works like the worklist rows, but selecting a history row starts no further history
		// search.
		fxHistoryTbv.setRowFactory( new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
			@Override
			public TableRow<StudyModel> call(TableView<StudyModel> param) {
				final TableRow<StudyModel> row = new TableRow<>();
				row.setOnMouseClicked((e) -> {
					if(e.getButton().equals(MouseButton.PRIMARY)) {
						StudyModel smo = row.getItem();
						if( (e.getClickCount() == 2) && (!row.isEmpty()) ) {
							if(row.isSelected() == false) fxHistoryTbv.getSelectionModel().select(row.getIndex());
							if(smo != null) { onGetSeriesImages(smo, true); }
						}
					}
				});
				return row;
			}
		});
		
		
		// Event filters see the press before the scroll bar consumes it. The press records whether
		// it hit the vertical bar, and the release then checks whether the bar reached its end.
		fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_PRESSED, (e) -> {
			bTbv1Scroll = isClickOnTbv1VSbarThumb(e.getX(), e.getY());
			if(bTbv1Scroll) { log.trace("VwWorklistQrController.initialize() : fxWorklistTbv scrollbar dragging beg ..."); }
		});
		fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_RELEASED, (e) -> {
			if(bTbv1Scroll) { log.trace("VwWorklistQrController.initialize() : fxWorklistTbv scrollbar dragging end !!!"); isTbv1VSbarThumbMovingEnd(); }
			bTbv1Scroll = false;
		});
		
		// Ctrl+C copies the selected rows of either table through MyFxGui. setOnKeyPressed
		// replaces any key handler set earlier on these tables.
		final KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
		fxWorklistTbv.setOnKeyPressed(event -> { 
			if (keyCodeCopy.match(event)) { MyFxGui.copySelectionToClipboard(fxWorklistTbv); }
		});   
		fxHistoryTbv.setOnKeyPressed(event -> { 
			if (keyCodeCopy.match(event)) { MyFxGui.copySelectionToClipboard(fxHistoryTbv); }
		});   
	}
	
	/**
	 * For list cells, an item "A=x|y" shows A with the tooltip "A - x,y". Any other item shows as
	 * it is, with itself as the tooltip.
	 */
	private void initialize_multisearch_combobox() {
		fxModalityCmb.setCellFactory( p -> {
            final ListCell<String> cell = new ListCell<String>() {
                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if(!empty) {
                        // split drops trailing empty parts, so "A=" splits to one part and takes
                        // the plain branch, which shows "A=". "A=b=c" gives three parts and also
                        // shows in full.
                        if(name.contains("=") && name.split("=").length == 2) {
                            String[] substrs = name.split("=");
                            setText(substrs[0]);
                            String keywords = substrs[1].replace("|", ",");
                            setTooltip(new Tooltip(substrs[0]+" - "+keywords));
                        } else {
                            setText(name);
                            setTooltip(new Tooltip(name));
                        }
                    } else {
                        setText(null);
                        setTooltip(null);
                    }
                }
            };
            return cell;
        });
		
		// The editor shows only the text before the first '='. For example, "A=x|y" shows as "A",
		// and "=x" shows as an empty string. fromString returns the typed text unchanged.
		fxModalityCmb.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }
            @Override
            public String toString(String arg0) {
                if(arg0 == null) return "";
                if(arg0.contains("=")) {
                    String[] substrs = arg0.split("=");
                    return substrs[0];
                } else {
                    return arg0;
                }
            }
        }));
		// BodyPart
		fxBodyPartCmb.setCellFactory( p -> {
            final ListCell<String> cell = new ListCell<String>() {
                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if(!empty) {
                        if(name.contains("=") && name.split("=").length == 2) {
                            String[] substrs = name.split("=");
                            setText(substrs[0]);
                            String keywords = substrs[1].replace("|", ",");
                            setTooltip(new Tooltip(substrs[0]+" - "+keywords));
                        } else {
                            setText(name);
                            setTooltip(new Tooltip(name));
                        }
                    } else {
                        setText(null);
                        setTooltip(null);
                    }
                }
            };
            return cell;
        });
		fxBodyPartCmb.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
            @Override
            public String fromString(String arg0) {
                return arg0;
            }
            @Override
            public String toString(String arg0) {
                if(arg0 == null) return "";
                if(arg0.contains("=")) {
                    String[] substrs = arg0.split("=");
                    return substrs[0];
                } else {
                    return arg0;
                }
            }
        }));
	}
	
	@Override
	public void afterInit() { }

	/**
	 * Empties both tables at once, then resets the filters and searches again. onSearch clears the
	 * tables a second time before it queries.
	 */
	public void clearsearch() {
		fxWorklistTbv.getItems().clear();
		fxHistoryTbv.getItems().clear();
		onClear();
		onSearch();
	}
	
	/**
	 * Copies Config's current range and preset into the controls. Calls from inside the listeners
	 * above rely on the flag so that these setValue calls do not start another update.
	 */
	public void applySearchStudyDate() {
		bDoNotUpdateStudyDate = true;
		Pair<LocalDate,LocalDate> date = Config.getInstance().getStudyDate();
		fxStudyDateDpk1.setValue(date.getK());
		fxStudyDateDpk2.setValue(date.getV());
		fxStudyDateCmb.setValue(Config.getInstance().getStudyDateComboString());
		bDoNotUpdateStudyDate = false;
	}
	
	/**
	 * Rebuilds the columns in a fixed order. Each column reads a StudyModel property by name
	 * through PropertyValueFactory, so each name must match a StudyModel accessor, or its cells
	 * stay empty. Accession No. and Study Instance UID get a preferred width of 0.
	 */
	private void createTableColumn(TableView tbv) {
		tbv.getColumns().clear();
		List<worklistColumnProperty> listColProperty = new ArrayList<>();
		listColProperty.add(new worklistColumnProperty("acsno", "Accession No.", 0, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("stdinstuid", "Study Instance UID", 0, "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add(new worklistColumnProperty("refPhysicianName", "Physician", 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("operatorName", "Operator", 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("pid", "Patient ID", 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("pnm", "Patient Name", 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("age", "Age", 70, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("sex", "Sex", 60, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("bodypart", "Body Part", 140, "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add(new worklistColumnProperty("modality", "Modality", 80, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("stddt", "Date/Time", 140, "-fx-alignment: CENTER;"));
		// The newline puts the header on two lines.
		listColProperty.add(new worklistColumnProperty("imgcnt", "Image\nCount", 70, "-fx-alignment: CENTER;"));
		for(worklistColumnProperty colProp: listColProperty) {
			TableColumn tc = new TableColumn<>();
			tc.setCellValueFactory(new PropertyValueFactory<>(colProp.getPropertyName()));
			tc.setText(colProp.getColumnTitle());
			tc.setPrefWidth(colProp.getColumnWidth());
			tc.setStyle(colProp.getColumnStyle());
			tbv.getColumns().add(tc);
		}
	}

	/**
	 * Clears both tables and starts the owner's progress bar on the calling thread. It then reads
	 * the filters and queries the server on a daemon thread. The progress bar is set to 1.0 on
	 * both the success path and the failure path.
	 */
	public void onSearch() {
		ScnWorklistController scnWkCtr = (ScnWorklistController)this.getOwnerController();
		fxWorklistTbv.getItems().clear();
		fxHistoryTbv.getItems().clear();
		
		scnWkCtr.startSttbarPrgs();
		
		lbWorklistNoData.setVisible(false);
		Thread tr = new Thread(new Runnable() {
			@Override public void run() {
				// The stored worklist for this name is removed before the query, so a failed query
				// leaves no entry for it.
				Worklist.getInstance().delWorklist(wklnm);
				// sex and report are not read from any control, so both are always sent as "".
				String pid = null, pnm = null, sex = null, mod = null, bod = null, report = "", physicianName = null, operatorTxf = null, dt1 = null, dt2 = null;
				List<StudyModel> smos = new ArrayList<StudyModel>();
				try {
					IArchiveBase arcv =  new ArchiveDcmQr(aet, hostip, port, protocol);
					
					pid = fxPidTxf.getText(); // pid(환자번호) 검색조건 설정
					pnm = fxPnmTxf.getText(); // pnm(이름) 검색조건 설정
					mod = fxModalityCmb.getSelectionModel().getSelectedItem(); // modality(촬영종류) 검색조건 설정
					bod = fxBodyPartCmb.getSelectionModel().getSelectedItem(); // bodypart(검사종류) 검색조건 설정
					physicianName = fxPhysicianTxf.getText();
					operatorTxf = fxOperatorTxf.getText();
					// pid(환자번호)가 설정되지 않거나 기본값인 경우, pid(환자번호) 조건을 null 설정
					pid = (pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID")) ? null : pid; 
					// pnm(이름)이 설정되지 않거나 기본값인 경우, pnm(이름) 조건을 null 설정
					pnm = (pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name")) ? null : pnm; 
					// Empty physician and operator filters stay null when passed to
					// getStudyWorklist. The other filters become "" below.
					physicianName = (physicianName.isEmpty()) ? null : physicianName;
					operatorTxf = (operatorTxf.isEmpty()) ? null : operatorTxf;
					mod = (mod == null || mod.equals("All")) ? null : mod;
					bod = (bod == null || bod.equals("All")) ? null : bod;
					// Both dates use the 8-digit yyyyMMdd form. An empty picker sends "".
					if(fxStudyDateDpk1.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt = fxStudyDateDpk1.getValue();
						dt1 = ldt.format(sdf);
					}
					if(fxStudyDateDpk2.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt =fxStudyDateDpk2.getValue();
						dt2 = ldt.format(sdf);
					}
					
					// null 조건은 빈 문자열로 변경
					pid = pid == null ? "" : pid;
					pnm = pnm == null ? "" : pnm;
					sex = sex == null ? "" : sex;
					mod = mod == null ? "" : mod;
					bod = bod == null ? "" : bod;
					dt1 = dt1 == null ? "" : dt1;
					dt2 = dt2 == null ? "" : dt2;
					
					
					smos.addAll(arcv.getStudyWorklist(pid, pnm, sex, mod, bod, report, physicianName, operatorTxf, dt1, dt2, 0, 0, null, null));
					// Results are stored in Worklist before the tables update, under the same
					// wklnm that was deleted above.
					Worklist.getInstance().addStudies(wklnm, smos);

					// Table and label updates must run on the FX thread. smos is not changed after
					// this point.
					Platform.runLater( new Runnable() {
						@Override public void run() {
							fxWorklistTbv.setItems(FXCollections.observableArrayList(smos));
							
							fxResCntLbl.setText(String.format("Result : %d", smos.size()));
							
							scnWkCtr.setSttbarPrgs( 1.0 );
							lbWorklistNoData.setVisible((smos.size() == 0) ? true : false) ;
						}
					});
				} catch (Exception ex) {
					log.trace("worklist search : " + ex.getMessage());
					ex.printStackTrace();
					Platform.runLater(new Runnable() {
						@Override public void run() {
							lbWorklistNoData.setVisible(false);
							scnWkCtr.setSttbarPrgs( 1.0 );
							MyFxAlert.showWarningBox("Search failed. " +ex.getMessage(), MyFxAlert.NORMAL_WAIT);
						}
					});
				}
			} 
		});
		// A daemon thread does not keep the JVM alive if the application exits during a search.
		tr.setDaemon(true);
		tr.start();
		
	}
	
	
	/**
	 * Takes the owner's history lock before the worker starts, and the worker releases it in
	 * finally, even when the query throws. The table clear is queued before the worker can queue
	 * its results, and runLater tasks run in order, so the clear always comes first. Returns the
	 * started thread so a caller can join it.
	 */
	public Thread onSearchHistory(String pid, String selStdinstuid) {
		GlobalVariables.getInstance();
		
		ScnWorklistController scnWkCtr = (ScnWorklistController)this.getOwnerController();
		scnWkCtr.lockSearchingHistory();
		
		Platform.runLater(() -> fxHistoryTbv.getItems().clear());
		
		Thread tr = new Thread(new Runnable() {
			@Override public void run() {
				try {
				List<StudyModel> smos = new ArrayList<StudyModel>();
				String qpid = null;
				
				qpid = fxPidTxf.getText(); // pid(환자번호) 검색조건 설정
				// qpid(환자번호)가 설정되지 않거나 기본값인 경우, qpid(환자번호) 조건을 null 설정
				qpid = (qpid.isEmpty() || qpid.equals("차트번호") || qpid.equals("Patient ID")) ? null : qpid;
				IArchiveBase arcv;
				arcv =  new ArchiveDcmQr(aet, hostip, port, protocol);
				// The query uses the pid argument taken from the selected row, not qpid.
				smos.addAll(arcv.getStudyHistory(pid));

				// The history count label is updated together with the rows.
				Platform.runLater( new Runnable() {
					@Override public void run() {
						fxHistoryTbv.setItems(FXCollections.observableArrayList(smos));
						fxHisCntLbl.setText(String.format("History : %d", smos.size()));
					}
				});
				} finally {
					scnWkCtr.unlockSearchingHistory();
				}
			} 
		});
		tr.setDaemon(true);
		tr.start();
		
		return tr;
	}

	/**
	 * Each setValue fires the listeners added in initialize. As a result, the modality and body
	 * part are saved to the config, and the study-date range goes through Config.updateStudyDate,
	 * just as if the user had made the change.
	 */
	private void onClear() {
		fxPnmTxf.setText("");
		fxPidTxf.setText("");
		fxPhysicianTxf.setText("");
		fxOperatorTxf.setText("");
		fxModalityCmb.setValue("All");
		fxBodyPartCmb.setValue("All");
		fxStudyDateCmb.setValue("All");
		fxStudyDateCmb.setValue("All");
		fxStudyDateDpk1.setValue(null);
		fxStudyDateDpk2.setValue(null);
	}
	
	/**
	 * Opens the study through the layout controller of the active main stage, which may not be the
	 * stage that hosts this view. It passes this worklist's connection fields and mainPane, and
	 * forwards bChangeScn unchanged.
	 */
	@Override
	public void onGetSeriesImages(StudyModel smo, boolean bChangeScn) {
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst mainStg = gv.getActiveMainStgInst();
		ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
		VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
		lyContControl.pullDcmQr(smo, wklnm, aet, hostip, port, protocol, mainPane, bChangeScn);
	}
}
