/*
 * Runs the IVIEW worklist screen: a filter form, a paged study table and a patient-history table.
 * Filter values are restored from Config on initialize and written back as the user edits them.
 * onSearch2 and onSearchPageIncreament read the form on a daemon thread, query ArchiveIViewSmb
 * over the IVIEW database and post the rows back with Platform.runLater. A row selection calls
 * onSearchHistoryThread, and a double-click opens the study's images. A shared searchGen counter
 * and pageCur tie paging to the most recent search, and the bDoNotUpdateStudyDate flag stops the
 * date widgets from feeding changes back into each other.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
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
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.ArchiveIViewSmb;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.PatientHistory;
import elbelor.mview.mod.Worklist;
import elbelor.mview.mod.worklistColumnProperty;
import elbelor.mview.vm.HistoryViewModel;
import elbelor.util.EtcUtil;
import elbelor.vm.StudyModel;

public class VwWorklistIViewController extends MyFxOCRController 
{
	@FXML
	AnchorPane mainPane;
	@FXML
	TableView<StudyModel> fxWorklistTbv;
	@FXML
	TableView<StudyModel> fxHistoryTbv;
	@FXML
	Label lbWorklistNoData;
	@FXML
	Label fxResCntLbl;
	@FXML
	Label fxHisCntLbl;
	@FXML
	Button fxSearchBtn;
	@FXML
	Button fxOcrSearchBtn;
	@FXML
	Button fxClearBtn;
	@FXML
	TextField fxPnmTxf;
	@FXML
	TextField fxPidTxf;
	@FXML
	TextField fxPhysicianNameTxf;
	@FXML
	ComboBox<String> fxModalityCmb;
	@FXML
	ComboBox<String> fxBodyPartCmb;
	@FXML
	DatePicker fxStudyDateDpk1;
	@FXML
	DatePicker fxStudyDateDpk2;
	@FXML
	ComboBox<String> fxStudyDateCmb;

	/**
	 * Page size passed to every worklist query; page N returns up to this many rows.
	 */
	private int DEFAULT_TBV_ROW_CNT = 1000;
    
    /**
     * Worklist key used when caching studies in Worklist and PatientHistory and when pulling
     * images, so every query and cache entry from this controller is filed under it.
     */
    private final String wklnm = "IVIEW";
    public String getWorklistName() { return wklnm; }
    /**
     * Set only while applySearchStudyDate rewrites the date combo and pickers, so their listeners
     * ignore those programmatic changes.
     */
    private boolean bDoNotUpdateStudyDate = false;
    /**
     * Plain string rather than a control: it is stored by its setter but not read by any search in
     * this controller.
     */
    String fxOperatorTxf = "";
	public void setFxModality(String s) { fxModalityCmb.setValue(s); }
	public void setFxBodyPart(String s) { fxBodyPartCmb.setValue(s); }
	public void setStudyDate(String s) { fxStudyDateCmb.setValue(s);}
	public void setStudyDateDpk1(LocalDate s) { fxStudyDateDpk1.setValue(s);}
	public void setStudyDateDpk2(LocalDate s) { fxStudyDateDpk2.setValue(s); }
	public void setFxPnmTxf(String s) { fxPnmTxf.setText(s); }
	public void setFxPidTxf(String s) { fxPidTxf.setText(s); }
	public void setFxPhysicianTxf(String s) { fxPhysicianNameTxf.setText(s); }
	public void setFxOperatorTxf(String s) { fxOperatorTxf = s; }

	GlobalVariables global = GlobalVariables.getInstance();
    /**
     * Restores the form from Config, wires listeners that save each filter back to Config, builds
     * both tables and finally hooks the scrollbar press and release filters that drive paging;
     * afterInit, not this method, runs the first search.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
    	initialize_multisearch_combobox();
    	Config cfg = Config.getInstance();
		lbWorklistNoData.setVisible(false);
    	fxPhysicianNameTxf.setText(cfg.getString("mView/search/physicianname", ""));
    	fxPnmTxf.setText(cfg.getString("mView/search/patientname", ""));
    	fxPidTxf.setText(cfg.getString("mView/search/patientid", ""));
    	// Config holds comma-separated lists, so an entry of the form "label=kw1|kw2" becomes one
    	// grouped combo item that the cell factory displays as its label.
    	String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
    	fxModalityCmb.getItems().addAll(modalityTypes);
    	String fxModality = cfg.getString("mView/search/modality");
        fxModalityCmb.setValue(fxModality);
    	String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
    	fxBodyPartCmb.getItems().addAll(bodypartTypes);
    	String fxBodyPart = cfg.getString("mView/search/bodypart");
        fxBodyPartCmb.setValue(fxBodyPart);
        //---------------------------------
    	// For fxStudyDateCmb 
        //---------------------------------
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
        // The preset chosen here must be one of the labels above for the combo to show it as a
        // selection; updateStudyDate turns a preset into concrete from/to dates.
        fxStudyDateCmb.setValue(cfg.getStudyDateComboString());
		fxStudyDateCmb.setPromptText("yyyy/MM/dd");
        Pair<LocalDate,LocalDate> studydates = cfg.getStudyDate();
        if (studydates.getK() != null) {
        	fxStudyDateDpk1.setValue(studydates.getK());
        }
        if (studydates.getV() != null) {
        	fxStudyDateDpk2.setValue(studydates.getV());
        }        
		// setupDatePicker runs after the stored dates are assigned, and before the listeners below
		// exist, so restoring them triggers no search or save.
		MyFxGui.setupDatePicker(fxStudyDateDpk1);
		MyFxGui.setupDatePicker(fxStudyDateDpk2);
    	fxModalityCmb.valueProperty().addListener(new ChangeListener<String>() {
	        @Override public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
	        	cfg.setString("mView/search/modality", newVal);
	        	cfg.Save(null);
	        }    
	    });
    	fxBodyPartCmb.valueProperty().addListener(new ChangeListener<String>() {
	        @Override public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
	        	cfg.setString("mView/search/bodypart", newVal);
	        	cfg.Save(null);
	        }    
	    });
    	fxStudyDateCmb.valueProperty().addListener(new ChangeListener<String>() {
	        @Override public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
	        	// Skips changes made by applySearchStudyDate itself, which would otherwise call
	        	// updateStudyDate again from inside its own update.
	        	if (bDoNotUpdateStudyDate)
	        		return;
	        	if(newVal == cfg.getStudyDateComboString())
	        		return;	            		        	
	        	// Passing true marks the combo as the source, so Config derives the dates from the
	        	// preset; when it reports no change, the pickers are left as they are.
	        	if(!cfg.updateStudyDate(fxStudyDateDpk1.getValue(), fxStudyDateDpk2.getValue(), newVal, true))
	        		return;
	        	// Pushes the dates Config computed back into both pickers and the combo; this does
	        	// not start a search.
	        	applySearchStudyDate();
	        }    
	    });
    	fxSearchBtn.setOnAction(e -> {onSearch();});
    	fxOcrSearchBtn.setTooltip(new Tooltip("Scan Patient's ID with OCR"));
    	fxOcrSearchBtn.setTextAlignment(TextAlignment.CENTER);
    	// OCR is delegated to the owning screen controller, which is expected to return here
    	// through onSearch2 with bUseOcr set.
    	fxOcrSearchBtn.setOnAction(e -> {
			ScnWorklistController wkCtr =
				GlobalVariables.getInstance().getMainStgInst(getStage()).getScnWorklistController();
			wkCtr.firePidOcrBtn();
		});
    	// Clear resets every filter and Config key, then searches at once, so the table shows the
    	// unfiltered list.
    	fxClearBtn.setOnAction(e -> {onClear(); onSearch();});
		fxPidTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) {
					onSearch();
				}
			}
        });
		// Saved on every key release, not just on Enter, so the stored ID matches the field after
		// each keystroke.
		fxPidTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				cfg.setString("mView/search/patientid", fxPidTxf.getText());
				cfg.Save(null);
			}
        });
		fxPnmTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) {
					onSearch();
				}
			}
        });
		fxPnmTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				cfg.setString("mView/search/patientname", fxPnmTxf.getText());
				cfg.Save(null);
			}
        });
		// Enter saves the physician name before searching; onSearch2 saves it again, so both
		// orders leave Config consistent.
		fxPhysicianNameTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				if (ke.getCode().equals(KeyCode.ENTER)) {
					cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText());
					cfg.Save(null);
					onSearch();
				}
			}
        });
		fxPhysicianNameTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
			@Override public void handle(KeyEvent ke) {
				cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText());
				cfg.Save(null);
			}
        });
		fxStudyDateDpk1.valueProperty().addListener((ov, oldVal, newVal) -> {
			log.trace("iView StudyDate from : {} -> {}", oldVal, newVal);
			if (bDoNotUpdateStudyDate)
        		return;
        	// A null-to-null notification carries nothing new and is dropped before Config is
        	// touched.
        	if (oldVal == null && oldVal == newVal)
        	    return;
        	// Equal dates compare as 0, so reassigning the same day causes no update.
        	if (oldVal != null && newVal != null && oldVal.compareTo(newVal) == 0)
				return;
			// false marks the picker as the source: Config keeps the explicit from date and takes
			// the combo value only as context.
			if(!cfg.updateStudyDate(newVal, fxStudyDateDpk2.getValue(), fxStudyDateCmb.getValue(),false))
				return;			
			applySearchStudyDate();
		});
		fxStudyDateDpk2.valueProperty().addListener((ov, oldVal, newVal) -> {
			log.trace("iView StudyDate to : {} -> {}", oldVal, newVal);
			if (bDoNotUpdateStudyDate)
        		return;
        	if (oldVal == null && oldVal == newVal)
        	    return;
        	if (oldVal != null && newVal != null && oldVal.compareTo(newVal) == 0)
				return;
			if(!cfg.updateStudyDate(fxStudyDateDpk1.getValue(), newVal, fxStudyDateCmb.getValue(),false))
				return;			
			applySearchStudyDate();
		});
        /* 작업리스트 뷰 */
        fxWorklistTbv.setPlaceholder(new Label(""));
        fxHistoryTbv.setPlaceholder(new Label(""));
        createTableColumn(fxWorklistTbv);
        createTableColumn(fxHistoryTbv);
        // Each new selection starts a history query for that patient, so quick arrow-key moves can
        // start several overlapping history threads.
        fxWorklistTbv.getSelectionModel().selectedItemProperty().addListener((obs, oldSel, newSel) -> {
        	if (newSel != null) {
        		StudyModel m = fxWorklistTbv.getSelectionModel().getSelectedItem();
        		String pName = m.getPnm();
        		String pid = m.getPid();
        		onSearchHistory(pName, pid, m.getStdinstuid());
        	}
        });
        // Ctrl+C on either table copies the selected rows through MyFxGui.
        KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        fxWorklistTbv.setOnKeyPressed(event -> {
			if (keyCodeCopy.match(event)) {
				MyFxGui.copySelectionToClipboard(fxWorklistTbv);
			}
		});
        fxHistoryTbv.setOnKeyPressed(event -> {
			if (keyCodeCopy.match(event)) {
				MyFxGui.copySelectionToClipboard(fxHistoryTbv);
			}
		});
        // Each row gets its own click handler; a primary double-click on a non-empty row selects
        // it if needed and opens its images with a screen change.
        fxWorklistTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
            @Override
            public TableRow<StudyModel> call(TableView<StudyModel> param) {
                final TableRow<StudyModel> row = new TableRow<>();
                row.setOnMouseClicked( e -> {
                	StudyModel smo = row.getItem();
                	if (e.getButton().equals(MouseButton.PRIMARY)) {
                		if (e.getClickCount() == 2 && (!row.isEmpty())) {
                			if (! row.isSelected())
                				fxWorklistTbv.getSelectionModel().select(row.getIndex());
            				if (smo != null) 
            					onGetSeriesImages(smo, true);
                		}
                	}
                });
                return row;
            }
        });
        fxHistoryTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
            @Override
            public TableRow<StudyModel> call(TableView<StudyModel> param) {
                final TableRow<StudyModel> row = new TableRow<>();
                row.setOnMouseClicked( e -> {
                	if (e.getButton().equals(MouseButton.PRIMARY)) {
                		StudyModel smo = row.getItem();
                		if (e.getClickCount() == 2 && (!row.isEmpty())) {
                			if (! row.isSelected())
                				fxHistoryTbv.getSelectionModel().select(row.getIndex());
            				if (smo != null) 
            					onGetSeriesImages(smo, true);
                		}
                	}
                });
                return row;
            }
        });
		// The event filter sees the press before the scrollbar consumes it, so a drag start on the
		// worklist's vertical bar is recorded in bTbv1Scroll.
		fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
			bTbv1Scroll = isClickOnTbv1VSbarThumb(e.getX(), e.getY());
			if (bTbv1Scroll)
				log.trace("VwWorklistIViewController.initialize() : fxWorklistTbv scrollbar dragging beg ...");
		});
		// Paging is checked only when a press that began on the bar is released, so wheel
		// scrolling and clicks on rows never load a further page.
		fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
			if (bTbv1Scroll) {
				log.trace("VwWorklistIViewController.initialize() : fxWorklistTbv scrollbar dragging end !!!");
				isTbv1VSbarThumbMovingEnd();
			}
			bTbv1Scroll = false;
		});
    }
    /**
     * Makes both filter combos show grouped "label=keywords" items by label alone, tagged with a
     * zero-width space that the search threads later use to find the full item again.
     */
    private void initialize_multisearch_combobox()
	{
    	fxModalityCmb.setCellFactory(listView -> {
    		ListCell<String> cell = new ListCell<String>() {
    			@Override
    	        public void updateItem(String name, boolean empty) {
    	            super.updateItem(name, empty);    	            
    	            if (!empty) {    	            	
    	            	// Needs exactly one "=": for "CT/MR=CT|MR" the cell shows "CT/MR" plus the
    	            	// marker, with tooltip "CT/MR - CT,MR"; "A=B=C" splits into three parts
    	            	// and is shown unchanged.
    	            	if(name.contains("=") && name.split("=").length == 2) {
    	            		String[] substrs = name.split("=");
    	            		// a trailing zero-width space marks a grouped "label=keywords" entry
    	            		setText(substrs[0]+"\u200B");
	            			String keywords = (substrs[1]).replace("|", ",");
	            			this.setTooltip(new Tooltip(substrs[0]  + " - " + keywords));	    	            		
    	            	}
    	            	else{
    	            		setText(name);
	            			this.setTooltip(new Tooltip(name));
    	            	}
    	            }
    	            else{
    	            	// Cells are reused, so an empty cell must drop both text and tooltip left
    	            	// over from an earlier item.
    	            	setText(null);
    	            	this.setTooltip(null);
    	            }
    	        }
    		};
    		return cell;
    	});
    	// The editor shows the same tagged label as the list cells; fromString returns the text
    	// unchanged, so a committed value keeps the trailing marker.
    	fxModalityCmb.getEditor().setTextFormatter(new TextFormatter<>
								(new StringConverter<String>() {
							        @Override
							        public String fromString(String text) {
							        	return text;
							        }
							
							        @Override
							        public String toString(String value) {
							            if( value == null ) {
							            	return "";
							            }
							            
							            // Unlike the cell factory this keeps only the part before
							            // the first "=", whatever the number of parts.
							            if (value.contains("=")) {
							            	String[] substrs = value.split("=");
							            	return substrs[0]+"\u200B";
							            }
							            else {
							            	return value;
							            }
							        }
							    }
							)
						);
    	
    	// Same grouped-item display as the modality combo, applied to body parts.
    	fxBodyPartCmb.setCellFactory(listView -> {
    		ListCell<String> cell = new ListCell<String>() {
    			@Override
    	        public void updateItem(String name, boolean empty) {
    	            super.updateItem(name, empty);    	            
    	            if (!empty) {    	            	
    	            	if(name.contains("=") && name.split("=").length == 2) {
    	            		String[] substrs = name.split("=");
    	            		setText(substrs[0]+"\u200B");
	            			String keywords = (substrs[1]).replace("|", ",");
	            			this.setTooltip(new Tooltip(substrs[0]  + " - " + keywords));	    	            		
    	            	}
    	            	else{
    	            		setText(name);
	            			this.setTooltip(new Tooltip(name));
    	            	}
    	            }
    	            else{
    	            	setText(null);
    	            	this.setTooltip(null);
    	            }
    	        }
    		};
    		return cell;
    	});
    	fxBodyPartCmb.getEditor().setTextFormatter(new TextFormatter<>
		(new StringConverter<String>() {
	        @Override
	        public String fromString(String text) {
	        	return text;
	        }
	
	        @Override
	        public String toString(String value) {
	            if( value == null ) {
	            	return "";
	            }
	            if(value.contains("=")) {
	            	String[] substrs = value.split("=");
	            	return substrs[0]+"\u200B";
	            }
	            else
	            	return value;
	        }
	    }
		)
	);
	}
    /**
     * True from a mouse press that landed on the worklist's vertical scrollbar until the matching
     * release.
     */
    private boolean bTbv1Scroll = false;
    /**
     * Finds the first vertical ScrollBar inside the table and checks whether the press point falls
     * in a rectangle built from the bar's scene origin and its on-screen width and height.
     */
    private boolean isClickOnTbv1VSbarThumb(double x, double y) {
		boolean b = false;
		ScrollBar vsb = null;
		Set<Node> nodes = fxWorklistTbv.lookupAll(".scroll-bar");
		for( Node node : nodes ) {
			ScrollBar sb = (ScrollBar) node;
			if ( sb.getOrientation().equals(Orientation.VERTICAL) ) {
				vsb = sb;
				break;
			}
		}
		if ( vsb != null ) {
			// The event's x and y are local to the table, so they are turned into scene
			// coordinates to compare with the bar's scene origin.
			Point2D pt = fxWorklistTbv.localToScene(x, y);
			double vx = vsb.getLayoutX();
			double vy = vsb.getLayoutY();
			Point2D ptv = vsb.localToScene(0, 0);
			
			Bounds prc = vsb.getBoundsInLocal();
			Bounds rc = vsb.localToScreen(prc);
			log.trace(String.format("VwWorklistIViewController.isClickOnTbv1VSbarThumb(%.1f,%.1f) "
					+ "[%.1f,%.1f,%.1f,%.1f]\n", pt.getX(), pt.getY(), ptv.getX(), ptv.getY(), ptv.getX()+rc.getWidth(), ptv.getY()+rc.getHeight()));
			// Because the rectangle is the whole bar, a press anywhere on the track counts, not
			// only on the thumb.
			Rc vsrc = new Rc(ptv.getX(), ptv.getY(), rc.getWidth(), rc.getHeight());
			if ( vsrc.ptInRc(pt.getX(), pt.getY()) )
				b = true;
		}		
		return b;
	}
    /**
     * Called on release after a drag on the bar; when the bar's value has reached 1.0 it asks for
     * the next page.
     */
    private boolean isTbv1VSbarThumbMovingEnd() {
    	boolean b = false;
    	ScrollBar vsb = null;
		Set<Node> nodes = fxWorklistTbv.lookupAll(".scroll-bar");
		for (Node node : nodes) {
			ScrollBar sb = (ScrollBar) node;
			if ( sb.getOrientation().equals(Orientation.VERTICAL) ) {
				vsb = sb;
				break;
			}
		}
		if ( vsb != null ) {
			double v = vsb.getValue();
			log.trace(String.format("VwWorklistIViewController.isTbv1VSbarThumbMovingEnd() : %.02f", v));
			if ( v >= 1.0 ) {
				onSearchPageIncreament();
			}
		}
		return b;
	}
    /**
     * Adds the next page to the worklist. The thread repeats onSearch2's filter rules but always
     * keeps modality, body part and date, so paging after an OCR search queries with the form's
     * full filters.
     */
    private void onSearchPageIncreament() {
		// Incremented on the FX thread before the worker starts, so page 2 follows the page-1
		// query that onSearch2 issued.
		pageCur++;
		// Captures the current search generation; if a new search starts before this page returns,
		// its rows are discarded instead of being appended to the newer results.
		final int gen = searchGen;
		MyFxController myfxctr = this;
        	Thread tr= new Thread(new Runnable() {
				@Override public void run() {
					String pid = fxPidTxf.getText();
					String pnm = fxPnmTxf.getText();
					String sex = null;
					String mod = fxModalityCmb.getSelectionModel().getSelectedItem();
					String bod = fxBodyPartCmb.getSelectionModel().getSelectedItem();
					String report = "";
					String physicianName = fxPhysicianNameTxf.getText();
					String dt1 = "";
					String dt2 = "";
					// Empty text and the listed literal values both mean no patient ID filter, so
					// null is passed.
					pid = (pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID")) ? null : pid;
					pnm = (pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name")) ? null : pnm;
					physicianName = (physicianName.isEmpty()) ? null : physicianName;
					// A tagged label such as "CT/MR" plus the marker is stripped, matched to the
					// item starting with "CT/MR=", and replaced by its keywords "CT|MR"; with no
					// match the bare label is used.
					if(mod != null && mod.endsWith("\u200B")) {
						mod = mod.substring(0, mod.length() - 1);
						String multi_mod = mod + "=";
						mod = fxModalityCmb.getItems().stream().filter(d -> d.startsWith(multi_mod)).findAny().orElse(mod);
						if(mod.contains("=") && mod.split("=").length == 2) {
							String[] substrs = mod.split("=");
							mod = substrs[1];
						}
					}
					if(bod != null && bod.endsWith("\u200B")) {
						bod = bod.substring(0, bod.length() - 1);
						String multi_bod = bod + "=";
						bod = fxBodyPartCmb.getItems().stream().filter(d -> d.startsWith(multi_bod)).findAny().orElse(bod);
						if(bod.contains("=") && bod.split("=").length == 2) {
							String[] substrs = bod.split("=");
							bod = substrs[1];
						}
					}
					// "All" and no selection both mean no filter.
					mod = (mod == null || mod.equals("All")) ? null : mod;
					bod = (bod == null || bod.equals("All")) ? null : bod;
					// Dates are sent as yyyyMMdd, so 2024-03-05 becomes "20240305"; an empty
					// picker leaves its bound as "".
					if (fxStudyDateDpk1.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt = fxStudyDateDpk1.getValue();
						dt1 = ldt.format(sdf);
					}
					if (fxStudyDateDpk2.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt = fxStudyDateDpk2.getValue();
						dt2 = ldt.format(sdf);
					}					
					DatabaseModel dbmo = GlobalVariables.getInstance().getDbIView();
					if(dbmo != null) {
						IntegerProperty pgcntOut= new SimpleIntegerProperty(0);
						IntegerProperty rscntOut= new SimpleIntegerProperty(0);
						// A progress value of -1.0 shows an indeterminate bar while the query
						// runs.
						Platform.runLater(() -> {
							GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(-1.0);                		
			            });
						IArchiveBase arcv = new ArchiveIViewSmb(dbmo, null);
						List<StudyModel> smos = arcv.getStudyWorklist(pid, pnm, sex, mod, bod, report, physicianName, "", dt1, dt2,
								DEFAULT_TBV_ROW_CNT, pageCur, pgcntOut, rscntOut);
						// The new page is added to the shared Worklist cache before the UI is
						// updated, and this happens even when the generation check below then
						// drops the rows.
						Worklist.getInstance().addStudies(wklnm, smos);
						Platform.runLater(() -> {
							if (gen != searchGen) return;
							// Appends rather than replaces, so the count label shows the total
							// loaded so far, such as 2000 after two full pages.
							fxWorklistTbv.getItems().addAll(smos);
							int tot = fxWorklistTbv.getItems().size();
							fxResCntLbl.setText(String.format("Result : %d", tot));
							GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(1.0);
				        });
					}
					
				}
        	});
            tr.setDaemon(true);
            tr.start();
	}
	/**
	 * Copies the dates and preset held in Config into the pickers and combo with the listeners
	 * muted, so Config stays the single source of the date range.
	 */
	public void applySearchStudyDate() {
		bDoNotUpdateStudyDate = true;
		Pair<LocalDate,LocalDate> date = Config.getInstance().getStudyDate();
		fxStudyDateDpk1.setValue(date.getK());
		fxStudyDateDpk2.setValue(date.getV());
		fxStudyDateCmb.setValue(Config.getInstance().getStudyDateComboString());
		bDoNotUpdateStudyDate = false;
	}    
    
    /* 
    *======================================
    * Worklist View
    *======================================
    */
    private void createTableColumn(TableView<StudyModel> tbv) {
    	tbv.getColumns().clear();
    	List<worklistColumnProperty> listColProperty = new ArrayList<worklistColumnProperty>();
    	// The two identifier columns get a preferred width of 0, so they start at their minimum
    	// width while staying available for sorting and copying.
    	listColProperty.add(new worklistColumnProperty("acsno", "Accession No.", 0, "-fx-alignment: CENTER;") );
    	listColProperty.add(new worklistColumnProperty("stdinstuid", "Study Instance UID", 0, "-fx-alignment: CENTER-LEFT;") );
    	listColProperty.add(new worklistColumnProperty("contentTypes", "Content", 60, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("reportTypes", "Report", 60, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("refPhysicianName", "Physician", 140, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("pid", "Patient ID", 140, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("pnm", "Patient Name", 140, "-fx-alignment: CENTER;"));         
    	listColProperty.add(new worklistColumnProperty("age", "Age", 70, "-fx-alignment: CENTER;"));         
    	listColProperty.add(new worklistColumnProperty("sex", "Sex", 60, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("bodypart", "Body Part", 140, "-fx-alignment: CENTER-LEFT;"));
    	listColProperty.add(new worklistColumnProperty("modality", "Modality", 80, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("stddt", "Date/Time", 140, "-fx-alignment: CENTER;"));
    	listColProperty.add(new worklistColumnProperty("imgcnt", "Image\nCount", 70, "-fx-alignment: CENTER;"));
    	for (worklistColumnProperty colProp : listColProperty) {
    		TableColumn<StudyModel, String> tc = new TableColumn<StudyModel, String>();
    		tc.setCellValueFactory(new PropertyValueFactory<StudyModel, String>(colProp.getPropertyName()));
    		tc.setText(colProp.getColumnTitle());
    		tc.setPrefWidth(colProp.getColumnWidth());
    		tc.setStyle(colProp.getColumnStyle());
    		tbv.getColumns().add(tc);
    	}
    	// Columns are fetched by position, so Content must stay third and Report fourth in the
    	// list above or these casts pick the wrong column.
    	@SuppressWarnings("unchecked")
		TableColumn<StudyModel, EnumSet<Enums.ContentType>> tcContent = 
				(TableColumn<StudyModel, EnumSet<Enums.ContentType>>)tbv.getColumns().get(2);
    	if (StudyModel.setupContentTypeIcon(tcContent) == false) {
    		log.warn("content column setupContentTypeIcon failed.");
    	}
    	// Sorts icon sets by their string form, ignoring case, because EnumSet has no ordering of
    	// its own.
    	tcContent.setComparator(new Comparator<EnumSet<Enums.ContentType>>() {
			@Override
			public int compare(EnumSet<Enums.ContentType> first, EnumSet<Enums.ContentType> second) {
				String str0 = Enums.ContentType.EnumSet2String(first); 
				String str1 = Enums.ContentType.EnumSet2String(second); 
				return str0.compareToIgnoreCase(str1);
			}
		});
    	@SuppressWarnings("unchecked")
		TableColumn<StudyModel, EnumSet<Enums.ReportType>> tcReport = 
				(TableColumn<StudyModel, EnumSet<Enums.ReportType>>)tbv.getColumns().get(3);
    	if (StudyModel.setupReportTypeIcon(tcReport) == false) {
    		log.warn("report column setupContentTypeIcon failed.");
    	}
    	tcReport.setComparator(new Comparator<EnumSet<Enums.ReportType>>() {
			@Override
			public int compare(EnumSet<Enums.ReportType> first, EnumSet<Enums.ReportType> second) {
				String str0 = Enums.ReportType.EnumSet2String(first); 
				String str1 = Enums.ReportType.EnumSet2String(second); 
				return str0.compareToIgnoreCase(str1);
			}
		});
    }    
    
    /**
     * The first search runs after initialization, when the owner controller used by onSearch2 is
     * available.
     */
    @Override
    public void afterInit()
    {
    	onSearch();
    }

/**
 * Empties both tables, resets every filter to its default and runs an unfiltered search.
 */
public void clearsearch() {
	fxWorklistTbv.getItems().clear();
	fxHistoryTbv.getItems().clear();
	onClear();
	onSearch();
}
    /**
     * Blocks until dismissed; the dialog is owned by the window EtcUtil reports, when there is
     * one.
     */
    public void alertBox(String message) {
    	Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.setResizable(true);
		if(EtcUtil.getOwner() != null) {
			alert.initOwner(EtcUtil.getOwner());
		}
		alert.setContentText(message);
		alert.showAndWait();
    }
	//=======================================================================================================
	// Event Handler 
	//=======================================================================================================
	private int pageCur = 0;
	/**
	 * Incremented by every new search so that pages still loading from an older search can tell
	 * they are stale.
	 */
	private int searchGen = 0;
	public void onSearch() {
		onSearch2(false, "");
	}
	/**
	 * Starts a new search from page 1. With bUseOcr the given ID replaces the form's ID, the name
	 * is cleared and modality, body part and date filters are skipped, so every study of that
	 * patient is found.
	 */
	public void onSearch2(boolean bUseOcr, String pid) {
		Config cfg = Config.getInstance();
		cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText());
		cfg.Save(null);
		lbWorklistNoData.setVisible(false);
		pageCur = 1;
		searchGen++;
		// The sort order is saved and cleared before the items are replaced and restored by the
		// last runLater in the thread, so the new rows are sorted the same way once they arrive.
		List<TableColumn<StudyModel,?>> sortOrder = new ArrayList<>(fxWorklistTbv.getSortOrder());
		fxWorklistTbv.getSortOrder().clear();
		// The owning screen is assumed to be a ScnWorklistController; its status bar shows search
		// progress.
		ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
		fxWorklistTbv.getItems().clear();
		fxHistoryTbv.getItems().clear();
		fxHisCntLbl.setText("History : 0");
    	scnWkCtr.startSttbarPrgs();
		if(bUseOcr) {
			// Set before the worker starts so the thread's read of fxPidTxf sees the OCR result.
			fxPidTxf.setText(pid);
			fxPnmTxf.setText("");
			cfg.setString("mView/search/patientname", "");
			cfg.Save(null);
		}
		MyFxController myfxctr = this;
    	Thread tr= new Thread(new Runnable() {
			@Override public void run() {
					// This local shadows the method's pid parameter. That is legal only because
					// this is an anonymous class; a lambda here would not compile without renaming.
					String pid = fxPidTxf.getText();
					String pnm = fxPnmTxf.getText();
					String sex = null;
					String mod = fxModalityCmb.getSelectionModel().getSelectedItem();
					String bod = fxBodyPartCmb.getSelectionModel().getSelectedItem();
					String report = "";
					String physicianName = fxPhysicianNameTxf.getText();
					String dt1 = "";
					String dt2 = "";
					pid = (pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID")) ? null : pid;
					pnm = (pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name")) ? null : pnm;
					physicianName = (physicianName.isEmpty()) ? null : physicianName;
					if(mod != null && mod.endsWith("\u200B")) {
						mod = mod.substring(0, mod.length() - 1);
						String multi_mod = mod + "=";
						mod = fxModalityCmb.getItems().stream().filter(d -> d.startsWith(multi_mod)).findAny().orElse(mod);
						if(mod.contains("=") && mod.split("=").length == 2) {
							String[] substrs = mod.split("=");
							mod = substrs[1];
						}
					}
					if(bod != null && bod.endsWith("\u200B")) {
						bod = bod.substring(0, bod.length() - 1);
						String multi_bod = bod + "=";
						bod = fxBodyPartCmb.getItems().stream().filter(d -> d.startsWith(multi_bod)).findAny().orElse(bod);
						if(bod.contains("=") && bod.split("=").length == 2) {
							String[] substrs = bod.split("=");
							bod = substrs[1];
						}
					}
					mod = (mod == null || mod.equals("All")) ? null : mod;
					bod = (bod == null || bod.equals("All")) ? null : bod;
					if (fxStudyDateDpk1.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt = fxStudyDateDpk1.getValue();
						dt1 = ldt.format(sdf);
					}
					if (fxStudyDateDpk2.getValue() != null) {
						DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
						LocalDate ldt = fxStudyDateDpk2.getValue();
						dt2 = ldt.format(sdf);
					}					
					DatabaseModel dbmo = GlobalVariables.getInstance().getDbIView();
					if(dbmo != null) {
						IntegerProperty pgcntOut= new SimpleIntegerProperty(0);
						IntegerProperty rscntOut= new SimpleIntegerProperty(0);
						IArchiveBase arcv = new ArchiveIViewSmb(dbmo, null); 
						// The OCR flag overrides modality, body part and both dates with empty
						// filters, while the patient ID, name and physician still apply.
						List<StudyModel> smos = 
								arcv.getStudyWorklist(pid, pnm, sex, bUseOcr ? null : mod, bUseOcr ? null : bod, report, physicianName, "", bUseOcr ? "" : dt1, bUseOcr ? "" : dt2,
										DEFAULT_TBV_ROW_CNT, pageCur, pgcntOut, rscntOut);
						Platform.runLater(() -> {
							GlobalVariables.getInstance().getMainStgInst(myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(-1.0);                		
			            });						
						Worklist.getInstance().addStudies(wklnm, smos);
						Platform.runLater(() -> {			        
							// After an OCR search the first study with fewer than 50 images opens,
							// checking only the first two: counts 120 and 30 open the second, 120
							// and 80 open neither.
							if(smos.size() > 0 && bUseOcr) {
								StudyModel smo1 = smos.get(0);
								StudyModel smo2 = smos.size() > 1 ? smos.get(1) : null;
								if(smo1.getImgcnt() < 50)
									onGetSeriesImages(smo1, false);
								else if(smo2 != null && smo2.getImgcnt() < 50)
									onGetSeriesImages(smo2, false);
							}
							// Replaces the list outright, unlike paging, which appends to it.
							fxWorklistTbv.setItems(FXCollections.observableArrayList(smos));
				            fxResCntLbl.setText(String.format("Result : %d", smos.size()));
				            scnWkCtr.setSttbarPrgs(1.0);
				            lbWorklistNoData.setVisible(smos.size() == 0);
				        });				
				}
                else {
                	// Without an IVIEW database connection the progress bar is finished and a
                	// warning box is shown; the tables stay empty.
                	Platform.runLater(new Runnable() {
                		@Override
                		public void run() {
                			scnWkCtr.setSttbarPrgs(1.0);
                			alertBox("IView DB can't access");
                		}
                	});
                }
				// Queued after the result update, so runLater's order guarantees the restored sort
				// sees the new list.
				Platform.runLater(() -> {
					fxWorklistTbv.getSortOrder().addAll(sortOrder);
				});
			}
        	});
            tr.setDaemon(true);
            tr.start();
	}
	
	/**
	 * Same history query without selecting a study or warning when the patient has no studies.
	 */
	public Thread onSearchHistory(String pName, String pid, String selStdinstuid) {
		return onSearchHistoryThread(pName, pid, selStdinstuid, false);
	}
	
	/**
	 * Clears the history table on the FX thread and fills it from a daemon thread. The returned
	 * thread lets a caller wait for the query, but the table itself is filled later on the FX thread.
	 */
	public Thread onSearchHistoryThread(String pName, String pid, String selStdinstuid, boolean bSelect) {
		// The history lock is taken on the calling thread and released in the worker's finally
		// block, so it is freed even when the query fails or no database is configured.
		GlobalVariables gv = GlobalVariables.getInstance();
		ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
		scnWkCtr.lockSearchingHistory();
		MyFxController myfxctr = this;
		// Both the clear and the later fill go through runLater, whose queue order makes the clear
		// always land first.
		Platform.runLater(() -> fxHistoryTbv.getItems().clear());
    	Thread tr= new Thread(new Runnable() {
			@Override public void run() {
				try {
				DatabaseModel dbmo = gv.getDbIView();
				if(dbmo != null) {
					IArchiveBase arcv = new ArchiveIViewSmb(dbmo, null);
					List<StudyModel> ms = arcv.getStudyHistory(pid);
					// Caches the history under this worklist's name and the patient ID before the
					// side panel is refreshed.
					PatientHistory.getInstance().set(wklnm, pid, ms);
					HistoryViewModel hv = gv
							.getMainStgInst(myfxctr.getStage())
							.getScnLayoutController()
							.getLySideCtr()
							.getHistoryViewModel();
			        
			        Platform.runLater(new Runnable() {
		        		@Override
		        		public void run() {
		        			String pnm = pName;
		        			// A "UNKNOWN" name is replaced by the name on the first history record
		        			// when any exists.
		        			if(pName.equals("UNKNOWN") && ms.size() > 0) {
		        				pnm = ms.get(0).getPnm();
		        			}
		        			fxHistoryTbv.setItems(FXCollections.observableArrayList(ms));
		        			fxHisCntLbl.setText( String.format("History : %d", ms.size()) );
		        			hv.resetPatientHistoryView("IVIEW", pnm, pid, selStdinstuid);
		        			// With bSelect the side panel opens the first study, or a warning
		        			// names the patient ID when nothing was found.
		        			if (bSelect) {
		        				if ( ms.size() > 0 )
		        					hv.onSelectFirst();
		        				else
			        				MyFxAlert.showWarningBox(String.format("PID : %s >> NO DATA !!! (IVIEW)", pid), 
			        						MyFxAlert.NORMAL_WAIT);
		        			}
		        		}
			        });
			    }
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
	 * Resets every filter control and its Config key to the default: empty text, "All" for the
	 * combos and no study dates.
	 */
	public void onClear() {
		fxPnmTxf.setText("");
		fxPidTxf.setText("");
		fxPhysicianNameTxf.setText("");
		// These programmatic changes fire the same listeners as user edits; the modality and body
		// part listeners save "All" themselves.
		fxModalityCmb.setValue("All");
		fxBodyPartCmb.setValue("All");
		fxStudyDateCmb.setValue("All");
		fxHisCntLbl.setText("History : 0");
		fxStudyDateDpk1.setValue(null);
		fxStudyDateDpk2.setValue(null);
		Config.getInstance().setString("mView/search/patientname", "");
		Config.getInstance().setString("mView/search/patientid", "");
		Config.getInstance().setString("mView/search/physicianname", "");
		Config.getInstance().setString("mView/search/operatorname", "");
		Config.getInstance().setString("mView/search/modality", "All");
		Config.getInstance().setString("mView/search/bodypart", "All");
		Config.getInstance().setString("mView/search/studydate", "");
		Config.getInstance().Save(null);
	}

	@Override
	public void onGetSeriesImages(StudyModel smo, boolean bChangeScn) {
		DatabaseModel dbmo = GlobalVariables.getInstance().getDbIView();
		if (dbmo == null)
			return;
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst  mainStg = gv.getActiveMainStgInst();
		if (mainStg != null) {
			ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
			VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
			lyContControl.pullDcmSmb_new(smo, wklnm,dbmo);
		}
	}

}
