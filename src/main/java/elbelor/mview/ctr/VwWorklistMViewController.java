/*
 * Runs the JavaFX search pane for the MVIEW worklist: it reads filter values from text fields,
 * combo boxes and date pickers, queries the archive on a daemon thread, and posts the rows back to
 * the worklist table with Platform.runLater. Each filter is written to the shared Config as soon
 * as it changes, so the same criteria come back on the next start. Selecting a worklist row loads
 * that patient's history into the second table, and a double click opens the study through the
 * layout controller, from local files or through an external plugin process. Dragging the scroll
 * bar to the bottom appends the next page, and searchGen stops pages from an older search from
 * landing in a newer one. bDoNotUpdateStudyDate keeps the three study date controls from feeding
 * changes back into each other.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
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
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.ctr.PopDcmSendCdImportedController;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.fx.MyFxSceneController;
import elbelor.geom.Rc;
import elbelor.jna.WindowTools;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.ArchiveMViewSsh;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.PatientHistory;
import elbelor.mview.mod.Worklist;
import elbelor.mview.mod.worklistColumnProperty;
import elbelor.mview.plugin.PluginModel;
import elbelor.mview.plugin.PluginStubSvr;
import elbelor.mview.plugin.Plugins;
import elbelor.mview.vm.HistoryViewModel;
import elbelor.util.EtcUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

/**
 * The injected controls and the fields below are the whole state; pageCur and searchGen tie
 * background page loads to the search that started them.
 */
public class VwWorklistMViewController extends MyFxOCRController {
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
	TextField fxPhysicianTxf;
	@FXML
	TextField fxOperatorTxf;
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
	 * One shared Config instance; every filter listener writes a key into it and most of them call
	 * Save right after.
	 */
	Config cfg = Config.getInstance();
	/**
	 * A single menu shared by all worklist rows. It stays empty until createContextMenu adds its
	 * item, and initialize does not call that method.
	 */
	private ContextMenu worklistCtxMenu = new ContextMenu();
	/**
	 * The row the context menu's upload item works on; the right-click handler in the worklist row
	 * factory replaces it.
	 */
	private StudyModel currentRowSmo = new StudyModel();
	
	/**
	 * Passed as the row count for each getStudyWorklist request, together with pageCur.
	 */
	private int DEFAULT_TBV_ROW_CNT = 1000;
	/**
	 * Key under which results are stored in Worklist and PatientHistory, and the name handed to
	 * the layout controller when a study opens.
	 */
	private final String wklnm = "MVIEW";
	/**
	 * Raised by applySearchStudyDate while it writes the combo and both pickers. Without it, each
	 * write would fire a listener, call updateStudyDate again and re-enter applySearchStudyDate.
	 */
	private boolean bDoNotUpdateStudyDate = false;

	GlobalVariables global = GlobalVariables.getInstance();

	public String getWorklistName() {
		return this.wklnm;
	}

	/**
	 * These setters let other controllers fill in the filters. Because they set control values,
	 * the listeners from initialize fire: modality and body part get saved, and a study date
	 * change may recompute the stored range.
	 */
	public void setFxModality( String s) { log.trace("MVIEW setFxModality: " + s); this.fxModalityCmb.setValue(s); }
	public void setFxBodyPart( String s) { this.fxBodyPartCmb.setValue(s); }
	public void setStudyDate( String s) {this.fxStudyDateCmb.setValue(s); }
	public void setStudyDateDpk1( LocalDate s) { this.fxStudyDateDpk1.setValue(s); }
	public void setStudyDateDpk2( LocalDate s) { this.fxStudyDateDpk2.setValue(s); }
	public void setFxPnmTxf( String s) { this.fxPnmTxf.setText(s); }
	public void setFxPidTxf( String s) { this.fxPidTxf.setText(s); }
	public void setFxPhysicianTxf( String s) { this.fxPhysicianTxf.setText(s); }
	public void setFxOperatorTxf( String s) { this.fxOperatorTxf.setText(s); }

	// Event Handling
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The cell factories and text converters are installed before any items are added, so the
		// first rendering already shows the short names.
		initialize_multisearch_combobox();

		this.lbWorklistNoData.setVisible(false);
		// The text fields are restored from the saved search keys; a missing key gives an empty
		// field, which the search treats as no filter.
		this.fxPhysicianTxf.setText(cfg.getString("mView/search/physicianname", ""));
		this.fxPnmTxf.setText(cfg.getString("mView/search/patientname", ""));
		this.fxPidTxf.setText(cfg.getString("mView/search/patientid", ""));
		this.fxOperatorTxf.setText(cfg.getString("mView/search/operatorname",""));

		// The choices come from a comma-separated config value; for example "All,CT,MR" gives
		// three items. Entries written as name=keywords are shortened for display by the cell
		// factory.
		String [] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
		fxModalityCmb.getItems().addAll(modalityTypes);
		String fxModality = cfg.getString("mView/search/modality");
		fxModalityCmb.setValue(fxModality);
		
		String [] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
		fxBodyPartCmb.getItems().addAll(bodypartTypes);
		// Body part falls back to "All" when nothing is saved; "All" is turned into a null filter
		// at search time.
		String fxBodyPart = cfg.getString("mView/search/bodypart", "All");
		fxBodyPartCmb.setValue(fxBodyPart);
		
		// Ten fixed relative ranges. The chosen text is handed to cfg.updateStudyDate together
		// with the picker dates, which decides the stored range.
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
		fxStudyDateCmb.setValue(cfg.getStudyDateComboString());
		fxStudyDateCmb.setPromptText("yyyy/MM/dd");
		// Each saved bound is restored only when present, so a missing bound leaves its picker
		// empty, meaning no limit on that side.
		Pair<LocalDate, LocalDate> studydates = cfg.getStudyDate();
		if (studydates.getK() != null)
			this.fxStudyDateDpk1.setValue(studydates.getK());
		if (studydates.getV() != null)
			this.fxStudyDateDpk2.setValue(studydates.getV());
		MyFxGui.setupDatePicker(this.fxStudyDateDpk1);
		MyFxGui.setupDatePicker(this.fxStudyDateDpk2);
		
		// Each new selection is saved at once, so the last choice survives a restart.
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

		// Returns early while applySearchStudyDate is writing, or when the new value is the same
		// string object Config already returns. Otherwise Config recomputes the range from the
		// choice; if it reports a change, the stored range is pushed back into the pickers and the
		// combo.
		fxStudyDateCmb.valueProperty().addListener( new ChangeListener<String>() {
			@Override
		    public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
				if ( bDoNotUpdateStudyDate ) return;
				if ( newVal == cfg.getStudyDateComboString() ) return;

				if (cfg.updateStudyDate(fxStudyDateDpk1.getValue(), fxStudyDateDpk2.getValue(), newVal, true)) {
					applySearchStudyDate();
				}
			}
		});

     	fxSearchBtn.setOnAction(e -> onSearch());
     	this.fxOcrSearchBtn.setTooltip(new Tooltip("Scan Patient's ID with OCR"));
    	this.fxOcrSearchBtn.setTextAlignment(TextAlignment.CENTER);
    	// The OCR button only forwards to the worklist scene controller of this stage, which
    	// performs the patient ID scan.
    	this.fxOcrSearchBtn.setOnAction(e-> {
    		ScnWorklistController wkCtr = GlobalVariables.getInstance().getMainStgInst( getStage()).getScnWorklistController();
    		wkCtr.firePidOcrBtn();
    	});


    	// Clear resets every filter and its saved key, then searches with the empty criteria, so
    	// the table refills without filters.
    	fxClearBtn.setOnAction(e-> {
    		onClear();
    		onSearch();
    	});
    	
        // Enter starts a search. The matching key-released handler saves the text, so the saved
        // patient ID follows each typed character.
        fxPidTxf.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	            	
                if (ke.getCode().equals(KeyCode.ENTER))
                {
                	onSearch();
                }
            }
        });

        fxPidTxf.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	        
                // Saving on release means the text field already holds the new character when it
                // is stored.
                cfg.setString("mView/search/patientid", fxPidTxf.getText());
                cfg.Save(null);
            }
        });
        
        // Same pairing for the patient name: Enter searches, and every key release saves the
        // current text.
        fxPnmTxf.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	            	
                if (ke.getCode().equals(KeyCode.ENTER))
                {
                	onSearch();
                }
            }
        });

        fxPnmTxf.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	           
                cfg.setString("mView/search/patientname", fxPnmTxf.getText());
                cfg.Save(null);
            }
        });

        // Unlike the other fields, the physician field also saves on press for any key other than
        // Enter, and then saves again on release.
        fxPhysicianTxf.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	            	
                if (ke.getCode().equals(KeyCode.ENTER))
                {
                	onSearch();
                } else {
	                cfg.setString("mView/search/physicianname", fxPhysicianTxf.getText());
	                cfg.Save(null);
                }
            }
        });

        fxPhysicianTxf.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	           
                cfg.setString("mView/search/physicianname", fxPhysicianTxf.getText());
                cfg.Save(null);
            }
        });

        // Same Enter-to-search and save-on-release pairing as the patient ID field, here for the
        // operator name.
        fxOperatorTxf.setOnKeyPressed(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	            	
                if (ke.getCode().equals(KeyCode.ENTER))
                {
                	onSearch();
                }
            }
        });

        fxOperatorTxf.setOnKeyReleased(new EventHandler<KeyEvent>()
        {
            @Override
            public void handle(KeyEvent ke)
            {	           
                cfg.setString("mView/search/operatorname", fxOperatorTxf.getText());
                cfg.Save(null);
            }
        });

        // When the field gains focus, its text is stored later on the FX thread with no Save call,
        // so it reaches disk with the next Save from any listener.
        fxPhysicianTxf.focusedProperty().addListener((ov, oldVal, newVal) -> {
		    if (newVal) {
		        Platform.runLater(() -> {
		            cfg.setString("mView/search/physicianname", fxPhysicianTxf.getText());
		        });
		    }
		});

        // The from-date listener skips writes made by applySearchStudyDate and skips a
        // null-to-null change. Any other difference, including a change to or from empty, asks
        // Config to recompute the range using the current to-date and combo choice. The last
        // argument is false here, unlike the combo listener.
        fxStudyDateDpk1.valueProperty().addListener((ov, oldVal, newVal) ->  {
        	log.trace("mView StudyDate from : {} -> {}", oldVal, newVal);
			if ( bDoNotUpdateStudyDate ) return;
        	
			if ( oldVal == null && oldVal == newVal) return;
        	if ( oldVal == null || newVal == null ||
        	     oldVal.compareTo(newVal) != 0) {
        		
        		if (cfg.updateStudyDate(newVal, fxStudyDateDpk2.getValue(), fxStudyDateCmb.getValue(), false)) {
        			applySearchStudyDate();
        		}
        	 }
	    });

        // Mirror of the from-date listener: the new to-date is combined with the current from-date
        // and combo choice.
        fxStudyDateDpk2.valueProperty().addListener((ov, oldVal, newVal) ->  {
        	log.trace("mView StudyDate to : {} -> {}", oldVal, newVal);

    		if ( bDoNotUpdateStudyDate ) return;
        	
    		if ( oldVal == null && oldVal == newVal) return;
    		
        	if ( oldVal == null || newVal == null ||
          	     oldVal.compareTo(newVal) != 0) {
          		
   
        		if (cfg.updateStudyDate(fxStudyDateDpk1.getValue(), newVal, fxStudyDateCmb.getValue(), false)) {
        			applySearchStudyDate();
        		}
      	 	}
	    });

        // Blank placeholders replace the table's default empty-table text; lbWorklistNoData is
        // shown instead when a search returns no rows.
        fxWorklistTbv.setPlaceholder(new Label(""));
        fxHistoryTbv.setPlaceholder(new Label(""));

        // Table view column generation
        createTableColumn( this.fxWorklistTbv );
        createTableColumn( this.fxHistoryTbv );

        // A new selection loads that patient's history by patient ID. Clearing the selection
        // (newSel null) does nothing, so the previous history stays on screen.
        fxWorklistTbv.getSelectionModel().selectedItemProperty().addListener( (obs, oldSel, newSel) -> {
            if ( null != newSel) {
              	StudyModel m = fxWorklistTbv.getSelectionModel().getSelectedItem();

                String pName = m.getPnm();
            	String pid = m.getPid();
            	onSearchHistory( pName, pid, m.getStdinstuid() );
            }
      	});

        // Ctrl+C in either table copies its selected rows through MyFxGui.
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

        // handle mouse event
        fxWorklistTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
        	  @Override
        	  public TableRow<StudyModel> call(TableView<StudyModel> param) {
        		  	TableRow<StudyModel> row = new TableRow<>();
                    row.setOnMouseClicked(e-> {
                    StudyModel smo = row.getItem();
	            	global.setSmo(smo);
	            	if ( e.getButton().equals( MouseButton.PRIMARY ) ) {
		            	if (e.getClickCount() == 2 && (!row.isEmpty()) ) {
			            	if ( !row.isSelected() ) {
		                		fxWorklistTbv.getSelectionModel().select( row.getIndex() );
		                	}
			            	// open a series using the selected row
							if ( smo != null ) {
								if(smo.isMammousN() && Plugins.getInstance().isEnableAbus3D())
									launchABus();
								else {
									if(smo.getLocalPaths().size()>0) {
										loadDicomFromLocal(smo);
									} else {
										onGetSeriesImages(smo, true);
									}
								}
							}
		            	}
	            	} else if ( e.getButton().equals( MouseButton.SECONDARY ) ) {
	    	             // The context menu is shown on a right click on a non-empty row.
	    	             // currentRowSmo is set when the menu is shown, so "Upload
	    	             // to server" acts on that row.
	    	             if ( !row.isEmpty() ) {
	    	                  worklistCtxMenu.show(stg.getScene().getWindow(), e.getScreenX(), e.getScreenY());
	    	                  currentRowSmo = smo;
	    	             }
	            	}
                  });
                  return row ;
        	  }
        });

        // The history rows behave like worklist rows with two differences: they do not update
        // GlobalVariables, and they always open studies from the server, never from local paths.
        fxHistoryTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
        	  @Override
        	  public TableRow<StudyModel> call(TableView<StudyModel> param) {
        		  	TableRow<StudyModel> row = new TableRow<>();
                    row.setOnMouseClicked(e-> {
	            	if ( e.getButton().equals( MouseButton.PRIMARY ) ) {
	                    StudyModel smo = row.getItem();

	                    if (e.getClickCount() == 2 && (!row.isEmpty()) ) {
	                    	if ( !row.isSelected() ) {
	                    		fxHistoryTbv.getSelectionModel().select( row.getIndex() );
	                    	}

                		// open a series using the selected row
						if ( smo != null ) {
	        				if(smo.isMammousN() && Plugins.getInstance().isEnableAbus3D())
	        					launchABus();
	        				else {	        				
	        					onGetSeriesImages(smo, true);
	        				}
						}
	                	}
                	}
            	});
                return row ;
        	  }
        });
        	             
        // Search on scroll
        this.fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_PRESSED, (e)-> {
        	bTbv1Scroll = isClickOnTbv1VSbarThumb( e.getX(), e.getY() );
        	if ( bTbv1Scroll) {
        		log.trace("VwWorklistMViewController.initialize() : fxWorklistTbv scrollbar dragging beg ...");
        	}
    	});

        // Move search result pages with worklist tableview scroll bar dragging.
        this.fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_RELEASED, (e)-> {
           	if ( bTbv1Scroll) {
        		log.trace("VwWorklistMViewController.initialize() : fxWorklistTbv scrollbar dragging end !!!");
        		this.isTbv1VSbarThumbMovingEnd();
        	}
        	// The flag is cleared on every release, so a later release that did not start on the
        	// bar never triggers paging.
        	bTbv1Scroll = false;
    	});
	}
	
	/**
	 * Scans each series data set for SOPClassUID and returns true on the first one equal to the
	 * given UID. A missing tag yields an empty string that never matches, and a study with no
	 * series returns false.
	 */
	private boolean isTomoDicom (StudyModel smo) {		
		List<SeriesImageModel> lsim = smo.getSeriesImageModels();
		for (SeriesImageModel sim : lsim) {
			DcmDataSet dds = sim.getDs();
			String sopClassUid = dds.findValue("SOPClassUID", "");
			
			if (sopClassUid.compareTo("1.2.840.10008.5.1.4.1.1.2") == 0) {
				return true;
			}
		}
		
		return false;		
	}
	
	/**
	 * Each call adds one more "Upload to server" item, so calling it twice would show the item
	 * twice. The item first asks the archive whether the row's Study Instance UID already exists.
	 * When it does not, a non-resizable upload dialog owned by this stage opens, prefilled with
	 * that row. When it does, a message box is shown.
	 */
	public void createContextMenu() {		
		MenuItem mi = new MenuItem("Upload to server");
		mi.setOnAction(e -> {
			if ( !checkDicomExistanceInDb(currentRowSmo) ) {
				Stage popDcmSendStg = new Stage();
				popDcmSendStg.initOwner(this.getStage());
				popDcmSendStg.setTitle("DICOM Upload");
				popDcmSendStg.setWidth(630.0);
				popDcmSendStg.setHeight(420.0);
				URL css_url = this.getClass().getResource("/dialogbox.css");
				URL resource_url = this.getClass().getResource("/elbelor/vw/PopDcmSendCdImported.fxml");
				PopDcmSendCdImportedController popDcmSendCtr =
					(PopDcmSendCdImportedController) MyFxSceneController.create(resource_url, popDcmSendStg, 600.0, 280.0, css_url, false);
				// The dialog controller gets its study and original values before the upload
				// button is wired, and it is told when the window is hidden.
				popDcmSendStg.setOnHidden(ev -> popDcmSendCtr.onHidded());
				popDcmSendCtr.setSmo(currentRowSmo);
				popDcmSendCtr.setOriginalValues();
				popDcmSendCtr.setOnActionOnUploadBtn();

				popDcmSendStg.setResizable(false);
				popDcmSendStg.show();
			} else {
				MyFxAlert.showMsgBox("Duplicated study already exists in target server.\n" +
				                     "Search for duplicated study, using Patient's name\n\n" +
					                 "Or error might occured while checking duplication", 
					                 30);
			}
		});
		worklistCtxMenu.getItems().add(mi);
	}
	
	/**
	 * Builds a fresh SSH-backed archive from the global credentials and asks it whether the UID is
	 * present. It runs on the caller's thread; from the context menu that is the FX thread, so the
	 * window waits for the answer.
	 */
	public boolean checkDicomExistanceInDb(StudyModel smo) {
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
        GlobalVariables gv = GlobalVariables.getInstance();		
		String host = gv.getSshHost();
		String usr = gv.getSshUsr();
		String pwd = gv.getSshPwd();
		
		IArchiveBase arcv = new ArchiveMViewSsh(dbmo,usr,host,pwd,null);
		String stdinstuid = smo.getStdinstuid();		
		boolean existance = arcv.getExistance(stdinstuid);
		
		return existance;
	}
	
    // SEARCH : Multi Modality | BodyPart Search
	private void initialize_multisearch_combobox () {
	    // An item such as "Chest=CHEST|THORAX" is shown as "Chest" followed by a zero-width space,
	    // with the tooltip "Chest - CHEST,THORAX". The invisible mark lets the search recognise a
	    // shortened name and look up its keywords. Items without exactly one split part on each
	    // side of "=" (for example "A=B=C", which splits into three) are shown unchanged.
	    fxModalityCmb.setCellFactory(p -> {
	        final ListCell<String> cell = new ListCell<String>() {
	            @Override
	            public void updateItem(String name, boolean empty) {
	                super.updateItem(name, empty);
	                if (!empty) {
	                	if (name.contains("=") && name.split("=").length == 2) {
	                		String[] substrs = name.split("=");
	                		setText(substrs[0] + "\u200b");

		                	String keywords = substrs[1];
		                	keywords = keywords.replace('|',',');
		                	setTooltip(new Tooltip(substrs[0] + " - " + keywords));
	                	} else {
	                		setText(name);
	                		setTooltip(new Tooltip(name));
	                	}
	                } else {
	                	// Empty cells must clear both text and tooltip, because cells are reused
	                	// for other items as the list scrolls.
	                	setText(null);
	                	setTooltip(null);
	                }
	            }
	        };
	        return cell;
	    });
	
	    // The editor converter shows the same short form with the zero-width mark. fromString
	    // returns the typed text unchanged, so anything typed is kept as typed.
	    fxModalityCmb.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
	        @Override
	        public String fromString(String value) {
	            return value;
	        }
	
	        @Override
	        public String toString(String value) {
	        	if(value == null) return "";
	        	if(value.contains("=")) {
	        		String[] substrs = value.split("=");
	        		return substrs[0] + "\u200b";
	        	} else return value;            
	        }
        }));
        
        // Same display rules as the modality list, applied to body part items.
        fxBodyPartCmb.setCellFactory(p -> {
	        final ListCell<String> cell = new ListCell<String>() {
	            @Override
	            public void updateItem(String name, boolean empty) {
	                super.updateItem(name, empty);
	                if (!empty) {
	                	if (name.contains("=") && name.split("=").length == 2) {
	                		String[] substrs = name.split("=");
	                		setText(substrs[0] + "\u200b");

		                	String keywords = substrs[1];
		                	keywords = keywords.replace('|',',');
		                	setTooltip(new Tooltip(substrs[0] + " - " + keywords));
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
	
	    fxBodyPartCmb.getEditor().setTextFormatter(new TextFormatter<String>(new StringConverter<String>() {
	        @Override
	        public String fromString(String value) {
	            return value;
	        }
	
	        @Override
	        public String toString(String value) {
	        	if (value == null) return "";
	        	if (value.contains("=")) {
	        		String[] substrs = value.split("=");
	        		return substrs[0] + "\u200b";
	        	} else return value;            
	        }
        }));
	}
	
	/**
	 * True only between a mouse press on the worklist's vertical scroll bar and the next release.
	 */
	private boolean bTbv1Scroll = false;

	// Find the table's vertical scroll bar from the table's lookup
	private boolean isClickOnTbv1VSbarThumb( final double x, final double y) {
		boolean b = false;

		ScrollBar vsb = null;
		for (Node node: this.fxWorklistTbv.lookupAll(".scroll-bar")) {
		    ScrollBar sb = (ScrollBar) node;
		    if ( sb.getOrientation().equals( Orientation.VERTICAL ) ) {
		    	vsb = sb;
		        break;
		    }
		}

		if ( vsb != null ) {
			Point2D pt = fxWorklistTbv.localToScene( x, y );
			double vx = vsb.getLayoutX();
			double vy = vsb.getLayoutY();
			Point2D ptv = vsb.localToScene( 0, 0);
			Bounds prc = vsb.getBoundsInLocal();
			Bounds rc = vsb.localToScreen(prc);
			log.trace( String.format("VwWorklistMViewController.isClickOnTbv1VSbarThumb(%.1f,%.1f) [%.1f,%.1f,%.1f,%.1f]", pt.getX(),pt.getY(),ptv.getX(),ptv.getY(),ptv.getX()+rc.getWidth(),ptv.getY()+rc.getHeight() ));

			Rc vsrc = new Rc(ptv.getX(),ptv.getY(),rc.getWidth(),rc.getHeight());
			if ( vsrc.ptInRc( pt.getX(),pt.getY() ) ) b = true;
		}

		return b;
	}

	/**
	 * Looks up the vertical bar the same way and requests the next page only when the bar's value
	 * has reached 1.
	 */
	private boolean isTbv1VSbarThumbMovingEnd() {
		boolean b = false;

		ScrollBar vsb = null;
		for (Node node: this.fxWorklistTbv.lookupAll(".scroll-bar")) {
		    ScrollBar sb = (ScrollBar) node;
		    if ( sb.getOrientation().equals( Orientation.VERTICAL ) ) {
		    	vsb = sb;
		        break;
		    }
		}

		if ( vsb != null ) {
			double v = vsb.getValue();
			log.trace("VwWorklistMViewController.isTbv1VSbarThumbMovingEnd() : " + v);
			if (v >= 1) 
				onSearchPageIncreament();
		}

		return b;
	}
	/**
	 * Page number sent with each worklist request; onSearch2 sets it to 1 and each
	 * bottom-of-scroll load adds 1 before querying.
	 */
	private int pageCur = 0;
	/**
	 * Incremented by every new search. A page load keeps the number it started with and drops its
	 * rows if a newer search has begun in the meantime.
	 */
	private int searchGen = 0;
	
	/**
	 * Builds the same criteria as onSearch2 and requests page pageCur, then appends the rows
	 * instead of replacing them. For example, after a search shows page 1, the first drag to the
	 * bottom asks for page 2, and the label then shows the table's total row count rather than a
	 * server total. Unlike onSearch2, it makes no connection attempt and skips the OCR overrides.
	 */
	private void onSearchPageIncreament() {
		pageCur += 1;
		final int gen = searchGen;

		MyFxController myfxctr = this;

		Thread tr = new Thread( new Runnable() {
			public void run() {
				String pid = fxPidTxf.getText();
				String pnm = fxPnmTxf.getText();
				String sex = null;
				String mod = fxModalityCmb.getSelectionModel().getSelectedItem();
				String bod = fxBodyPartCmb.getSelectionModel().getSelectedItem();
				String report = "";
				String physicianName = fxPhysicianTxf.getText();
				String operatorTxf = fxOperatorTxf.getText();
				String dt1 = "";
				String dt2 = "";

				// An empty field, or one holding one of the listed fixed label texts, means no
				// patient ID or name filter.
				pid = (pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID")) ? null : pid;
				pnm = (pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name")) ? null : pnm;
				physicianName = (physicianName.isEmpty()) ? null : physicianName;
				operatorTxf = (operatorTxf.isEmpty()) ? null : operatorTxf;

				// A value ending in the zero-width mark is a shortened group name. The mark is
				// stripped, the item starting with "name=" is found, and its keyword part becomes
				// the filter. For example, "Chest" plus the mark becomes "CHEST|THORAX". If no
				// item matches, the stripped name itself is used.
				if ( mod != null && mod.endsWith("\u200b") ) {
					mod = mod.substring(0, mod.length()-1);
					final String multi_mod = mod + "=";

					mod = fxModalityCmb.getItems().stream()
								  .filter(d -> d.startsWith(multi_mod))
								  .findAny()
								  .orElse(mod);

					if (mod.contains("=") && mod.split("=").length == 2) {
						String[] substrs = mod.split("=");
						mod = substrs[1];
					}
				}

				if ( bod != null && bod.endsWith("\u200b") ) {
					bod = bod.substring(0, bod.length()-1);
					final String multi_bod = bod + "=";

					bod = fxBodyPartCmb.getItems().stream()
								  .filter(d -> d.startsWith(multi_bod))
								  .findAny()
								  .orElse(bod);

					if (bod.contains("=") && bod.split("=").length == 2) {
						String[] substrs = bod.split("=");
						bod = substrs[1];
					}
				}

				// "All" or no selection becomes null, which sends no modality or body part filter.
				mod = (mod == null || mod.equals("All")) ? null : mod;
				bod = (bod == null || bod.equals("All")) ? null : bod;
					
				// Each date is formatted as eight digits, year then month then day; an empty
				// picker leaves an empty string for that bound.
				if (fxStudyDateDpk1.getValue() != null){
					DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
					LocalDate ldt = fxStudyDateDpk1.getValue();
					dt1 = ldt.format(sdf);
				}

				if (fxStudyDateDpk2.getValue() != null) {
					DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
					LocalDate ldt = fxStudyDateDpk2.getValue();
					dt2 = ldt.format(sdf);
				}

				DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
				// Without a database model nothing is queried and the status bar progress is left
				// unchanged.
				if ( dbmo != null ) {
					IntegerProperty pgcntOut = new SimpleIntegerProperty(0);
					IntegerProperty rscntOut = new SimpleIntegerProperty(0);

					// Progress goes to -1 while the page request runs and back to 1.0 when the
					// rows are added.
					Platform.runLater(() -> GlobalVariables.getInstance().getMainStgInst( myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(-1) );

					GlobalVariables gv = GlobalVariables.getInstance();		
					String host = gv.getSshHost();
					String usr = gv.getSshUsr();
					String pwd = gv.getSshPwd();
					
					IArchiveBase arcv = new ArchiveMViewSsh(dbmo,usr,host,pwd,null);
					
					List<StudyModel> smos = arcv.getStudyWorklist(pid, pnm, sex, mod, bod, report, physicianName, operatorTxf, dt1, dt2, DEFAULT_TBV_ROW_CNT, pageCur, pgcntOut, rscntOut);

					// The page is also added to the shared Worklist store under this worklist's
					// name, before the table sees it.
					Worklist.getInstance().addStudies(wklnm, smos);
					
					Platform.runLater(() -> {
						// Rows from a search that has since been replaced are discarded, and in
						// that case the progress is not reset here.
						if (gen != searchGen) return;
						List<StudyModel> items = fxWorklistTbv.getItems();
						items.addAll(smos);
						int tot = items.size();
						fxResCntLbl.setText( String.format("Result : %d",tot) );

						GlobalVariables.getInstance().getMainStgInst( myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(1.0 );
					});
				}
			}
		});

		// Daemon threads do not keep the JVM alive if the application exits while a query is still
		// running.
		tr.setDaemon(true);
		tr.start();
	}

	/**
	 * The guard must stay raised across all three writes; each write fires a listener that would
	 * otherwise call updateStudyDate with partly updated values.
	 */
	public void applySearchStudyDate() {
		bDoNotUpdateStudyDate = true;
		
		Pair<LocalDate,LocalDate> date = cfg.getStudyDate();		
		fxStudyDateDpk1.setValue(date.getK());
		fxStudyDateDpk2.setValue(date.getV());
		fxStudyDateCmb.setValue( cfg.getStudyDateComboString());
		
		bDoNotUpdateStudyDate = false;
	}
	
	/**
	 * Rebuilds the columns from the list below. Each property name is resolved by
	 * PropertyValueFactory against StudyModel, for example "pnm" through getPnm or a pnm property.
	 * The list order matters, because the casts further down take the content column at index 2
	 * and the report column at index 3. The first two columns get a preferred width of 0.
	 */
	private void createTableColumn( TableView<StudyModel> tbv ) {
		tbv.getColumns().clear();

		List<worklistColumnProperty> listColProperty = new ArrayList<worklistColumnProperty>();
		listColProperty.add ( new worklistColumnProperty("acsno", 				"Accession No.",    			 0,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("stdinstuid", 			"Study Instance UID",    		 0,  "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add ( new worklistColumnProperty("contentTypes", 		"Content",	                    60,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("reportTypes", 		"Report",	                    60,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("refPhysicianName", 	"Physician",			  	   140,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("operatorName",  	 	"Operator",					   140,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("pid", 				"Patient ID",					   140,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("pnm", 				"Patient Name",					   200,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("age",				 	"Age",						    70,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("sex",			 	 	"Sex"	,						60,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("bodypart",			"Body Part",					   140,  "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add ( new worklistColumnProperty("modality",		 	"Modality",					   	   80,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("stddt",			 	"Date/Time",					  140,  "-fx-alignment: CENTER;"));
		listColProperty.add ( new worklistColumnProperty("imgcnt",		   	 	"Image\nCount",					   70,  "-fx-alignment: CENTER;"));


		for ( worklistColumnProperty colProp : listColProperty) {
			TableColumn tc = new TableColumn<>();
			tc.setCellValueFactory( new PropertyValueFactory<>(colProp.getPropertyName()));
			tc.setText( colProp.getColumnTitle());
			tc.setPrefWidth( colProp.getColumnWidth());
			tc.setStyle( colProp.getColumnStyle());
			tbv.getColumns().add(tc);
		}

		// The Patient Name column is found by its header text, and its cells then show nothing for
		// null, blank or "-1" values.
		TableColumn tcName = null;
		for (Object item : tbv.getColumns()) {
			if ( ((TableColumn) item).getText() == "Patient Name") {
				tcName = (TableColumn) item;
				break;
			}
		}
		
		if (tcName != null) {
			final TableColumn<String,String> finalColumn = (TableColumn<String,String>) tcName;
		    finalColumn.setCellFactory(tableCell -> {
		        TableCell<String, String> cell = new TableCell<>() {
		            @Override
		            protected void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);
		                if (empty || item == null || item.isBlank() || item.equals("-1")) {
		                    setText(null);
		                } else {
		                    setText(item);
		                }
		            }
		        };
		        return cell;
		    });
		}
		
		// Icons for the content column come from StudyModel. Sorting compares the set's string
		// form, ignoring case, so studies with the same content types end up next to each other.
		TableColumn<StudyModel, EnumSet<Enums.ContentType>> tcContent = (TableColumn<StudyModel, EnumSet<Enums.ContentType>>) tbv.getColumns().get(2);
		if (!StudyModel.setupContentTypeIcon(tcContent))
			log.warn("setupContentTypeIcon failed.");

		// Comparator 추가
		tcContent.setComparator(new Comparator<EnumSet<Enums.ContentType>>() {
		    @Override
		    public int compare(EnumSet<Enums.ContentType> e0, EnumSet<Enums.ContentType> e1) {
		    	String str0 = Enums.ContentType.EnumSet2String(e0);
		    	String str1 = Enums.ContentType.EnumSet2String(e1);
		    	
		        return str0.compareToIgnoreCase(str1); // 알파벳 순서로 정렬
		    }
		});
		
		// Same treatment for the report column at index 3: icons from StudyModel and sorting by
		// the set's string form.
		TableColumn<StudyModel, EnumSet<Enums.ReportType>> tcReport = (TableColumn<StudyModel, EnumSet<Enums.ReportType>>) tbv.getColumns().get(3);
		if (!StudyModel.setupReportTypeIcon(tcReport))
			log.warn("report column setupContentTypeIcon failed.");

		tcReport.setComparator(new Comparator<EnumSet<Enums.ReportType>>() {
			 @Override
			 public int compare(EnumSet<Enums.ReportType> e0, EnumSet<Enums.ReportType> e1) {
			     String str0 = Enums.ReportType.EnumSet2String(e0);
			     String str1 = Enums.ReportType.EnumSet2String(e1);
			     return str0.compareToIgnoreCase(str1); // 알파벳 순서로 정렬
			 }
		});
	}
	
	@Override
	public void afterInit() {
  		// Fills the table once with the criteria restored in initialize.
  		this.onSearch();
   }
	
	/**
	 * Shows a modal warning and waits for it to close, using the EtcUtil owner window when one is
	 * set.
	 */
	public void alertBox(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setResizable(true);
        if ( EtcUtil.getOwner() != null) alert.initOwner(EtcUtil.getOwner());
        alert.setContentText(message);
        alert.showAndWait();
    }
	
	/**
	 * Empties both tables, then resets every filter and searches, which clears the tables again
	 * before the new rows arrive.
	 */
	public void clearsearch() {

		this.fxWorklistTbv.getItems().clear();
		this.fxHistoryTbv.getItems().clear();
		this.onClear();
		this.onSearch();
		return;
	
	}

	/**
	 * A normal search: the OCR overrides are off and the ID argument is unused.
	 */
	public void onSearch() { 
		this.onSearch2(false, "");
	}
	
	/**
	 * On the FX thread, this resets paging, bumps searchGen so pending page loads are dropped, and
	 * empties both tables before the query thread starts. In OCR mode the given ID replaces the
	 * patient ID field and the saved name is cleared. The query then ignores modality, body part
	 * and dates, but still uses physician and operator.
	 */
	public void onSearch2(boolean bUseOcr, String pid) {
		Config cfg = Config.getInstance();

		this.pageCur = 1;
		this.searchGen++;

		// The sort order is removed while the table is emptied and refilled, and added back after
		// the results are posted.
		List<TableColumn<StudyModel, ?>> sortOrder = new ArrayList<>(this.fxWorklistTbv.getSortOrder());
		this.fxWorklistTbv.getSortOrder().clear();

		// The owning controller is expected to be a ScnWorklistController; the cast fails
		// otherwise.
		ScnWorklistController scnWkCtr = (ScnWorklistController) this.getOwnerController();
		this.lbWorklistNoData.setVisible(false);
		this.fxWorklistTbv.getItems().clear();
		this.fxHistoryTbv.getItems().clear();
		this.fxHisCntLbl.setText("History : 0");
		scnWkCtr.startSttbarPrgs();

		if(bUseOcr) {
			fxPidTxf.setText(pid);
			fxPnmTxf.setText("");
			cfg.setString("mView/search/patientname", "");
			cfg.Save(null);
		}

		MyFxController myfxctr = this;

		try{
			Thread tr = new Thread( new Runnable() {
				public void run() {
					String pid = fxPidTxf.getText();
					String pnm = fxPnmTxf.getText();
					String sex = null;
					String mod = fxModalityCmb.getSelectionModel().getSelectedItem();
					String bod = fxBodyPartCmb.getSelectionModel().getSelectedItem();
					String report = "";
					String physicianName = fxPhysicianTxf.getText();
					String operatorTxf = fxOperatorTxf.getText();
					String dt1 = "";
					String dt2 = "";

					pid = (pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID")) ? null : pid;
					pnm = (pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name")) ? null : pnm;
					physicianName = (physicianName.isEmpty()) ? null : physicianName;
					operatorTxf = (operatorTxf.isEmpty()) ? null : operatorTxf;

					if ( mod != null && mod.endsWith("\u200b") ) {
						mod = mod.substring(0, mod.length() - 1);
						final String multi_mod = mod + "=";

						mod = fxModalityCmb.getItems().stream()
									  .filter(d -> d.startsWith(multi_mod))
									  .findAny()
									  .orElse(mod);
						if (mod.contains("=") && mod.split("=").length == 2) {
							String[] substrs = mod.split("=");
							mod = substrs[1];
						}
					}

					if ( bod != null && bod.endsWith("\u200b") ) {
						bod = bod.substring(0, bod.length() - 1);
						final String multi_bod = bod + "=";

						bod = fxBodyPartCmb.getItems().stream()
									  .filter(d -> d.startsWith(multi_bod))
									  .findAny()
									  .orElse(bod);

						if (bod.contains("=") && bod.split("=").length == 2) {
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

					DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
					
					// One connection attempt is made when the model exists but is not connected;
					// if it fails, the else branch below reports it.
					if ( dbmo!= null && !dbmo.isConnected() )
						dbmo.connect();

					if ( dbmo != null && dbmo.isConnected()) {
						IntegerProperty pgcntOut = new SimpleIntegerProperty(0);
						IntegerProperty rscntOut = new SimpleIntegerProperty(0);

						GlobalVariables gv = GlobalVariables.getInstance();		
						String host = gv.getSshHost();
						String usr = gv.getSshUsr();
						String pwd = gv.getSshPwd();
						
						log.trace("onSearch2 host: " + host + " / usr: " + usr);
						
						IArchiveBase arcv = new ArchiveMViewSsh(dbmo,usr,host,pwd,null);
						
						List<StudyModel> smos = arcv.getStudyWorklist(pid, pnm, sex, (bUseOcr ? null : mod), (bUseOcr ? null : bod), report, physicianName, operatorTxf, (bUseOcr ? "" : dt1), (bUseOcr ? "" : dt2), DEFAULT_TBV_ROW_CNT, pageCur, pgcntOut, rscntOut);

						// Posted before the result runnable, so the progress shows -1 briefly and
						// is then set to 1.0 when the rows are placed.
						Platform.runLater(() -> GlobalVariables.getInstance().getMainStgInst( myfxctr.getStage()).getScnWorklistController().setSttbarPrgs(-1) );
					
						Worklist.getInstance().addStudies(wklnm, smos);

						Platform.runLater(() -> {
							// The table gets a new list here, and later page loads append to this
							// same list.
							fxWorklistTbv.setItems(FXCollections.observableArrayList(smos));
							fxResCntLbl.setText(String.format("Result : %d",smos.size()));

							scnWkCtr.setSttbarPrgs(1.0);

							// OCR search: open the first small study right away
							if ( smos.size() > 0 && bUseOcr) {
								StudyModel smo1 = smos.get(0);
								StudyModel smo2 = (smos.size() > 1 ? smos.get(1) : null);
								if ( smo1.getImgcnt() < 50 ) 
									onGetSeriesImages( smo1, false );
								else {
									if ( smo2 != null && smo2.getImgcnt() < 50 ) onGetSeriesImages( smo2,false );
								}
							}

							lbWorklistNoData.setVisible((smos.size() == 0));
						});
					} else {
						// Reached when there is no database model or the connection failed. The
						// progress is finished, and the alert is skipped in viewer mode.
						Platform.runLater(new Runnable() {
							public void run() {
								scnWkCtr.setSttbarPrgs(1.0);
								if ( !GlobalVariables.getInstance().isViewer() )
									alertBox( "Inability to access MView DB" );
							}
						});
					}

					// Runnables posted with runLater run in order, so the saved sort order is
					// restored after the results and applies to the new rows.
					Platform.runLater(() -> {
						fxWorklistTbv.getSortOrder().addAll( sortOrder );
					});
				}
			});

			tr.setDaemon(true);
			tr.start();
		}
		catch ( Exception ex ) {
			log.trace("worklist search : " + ex.getMessage() );
			ex.printStackTrace();
		}
	}
	
	/**
	 * Prepares the pane for rows supplied from outside: both tables are emptied and progress is
	 * started, and setStudyModelsToWorklist later fills the table and finishes the progress.
	 */
	void addNewTab() {
		ScnWorklistController scnWkCtr = (ScnWorklistController) this.getOwnerController();
		this.fxWorklistTbv.getItems().clear();
		this.fxHistoryTbv.getItems().clear();
		
		scnWkCtr.startSttbarPrgs();
		this.lbWorklistNoData.setVisible(false);
	}
	
	/**
	 * Posts onto the FX thread, so it may be called from any thread. It replaces the table rows,
	 * updates the count and shows the no-data label for an empty list.
	 */
	void setStudyModelsToWorklist(List<StudyModel> smos) {
		ScnWorklistController scnWkCtr = (ScnWorklistController) this.getOwnerController();
		Platform.runLater(new Runnable() {
			public void run() {
				fxWorklistTbv.setItems(FXCollections.observableArrayList(smos));
				fxResCntLbl.setText(String.format("Result : %d",smos.size()));
				scnWkCtr.setSttbarPrgs(1.0);
				lbWorklistNoData.setVisible((smos.size() == 0));
			}
		});
	}

    /**
     * Loads history without selecting anything afterwards.
     */
    public Thread onSearchHistory( String pName, String pid, String selStdinstuid )
    {
        return this.onSearchHistoryThread(pName, pid, selStdinstuid, false );
    }

    /**
     * Locks history searching on the scene controller before starting, and the worker's finally
     * block unlocks it even when the query throws or there is no database. The table clear is
     * posted before the thread starts, so it runs ahead of the result runnable. The returned
     * thread can be joined by callers that need the history loaded. With bSelect, the first
     * history study is selected, or a warning appears when there is none.
     */
    public Thread onSearchHistoryThread( String pName, String pid ,String selStdinstuid, boolean bSelect)
    {
    	GlobalVariables gv = GlobalVariables.getInstance();
    	ScnWorklistController scnWkCtr = (ScnWorklistController) this.getOwnerController();

    	scnWkCtr.lockSearchingHistory();

    	MyFxController myfxctr = this;

    	Platform.runLater(() -> fxHistoryTbv.getItems().clear());

    	Thread tr = new Thread( new Runnable() {
    		public void run() {
    			try {
    			DatabaseModel dbmo = gv.getDb();
    			if ( dbmo != null ) {
    				GlobalVariables gv = GlobalVariables.getInstance();		
    				String host = gv.getSshHost();
    				String usr = gv.getSshUsr();
    				String pwd = gv.getSshPwd();
    				
    				IArchiveBase arcv = new ArchiveMViewSsh(dbmo,usr,host,pwd,null);
    				// History is looked up by patient ID only; the name is used just for display.
    				List<StudyModel> ms = arcv.getStudyHistory(pid);
    				// The shared history cache is keyed by worklist name and patient ID.
    				PatientHistory.getInstance().set(wklnm, pid, ms);
    				// The history view model is fetched on the worker thread, before the UI update
    				// is posted.
    				HistoryViewModel hv = gv.getMainStgInst(myfxctr.getStage()).getScnLayoutController().getLySideCtr().getHistoryViewModel();

    				Platform.runLater(new Runnable() {
    					public void run() {
    						String pnm = pName;

    						// patient's name is UNKNOWN : take it from the first history study
    						if ( pName.equals("UNKNOWN") && ms.size() > 0 ) {
    							StudyModel smo = ms.get(0);
    							pnm = smo.getPnm();
    						}
    						fxHistoryTbv.setItems(FXCollections.observableArrayList( ms ));

    						fxHisCntLbl.setText( String.format("History : %d", ms.size()) );
    						hv.resetPatientHistoryView(wklnm, pnm, pid, selStdinstuid);
    						if ( bSelect) {
    							if ( ms.size() > 0 ) {
    								hv.onSelectFirst();
    							}
    							else
    								MyFxAlert.showWarningBox(String.format("PID : %s >> NO DATA !!! (MVIEW)",pid),MyFxAlert.NORMAL_WAIT);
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
     * The saved keys are reset and written once, then the controls are reset. Setting the combos
     * and pickers fires their listeners, so modality and body part are saved again and the study
     * date listeners may call updateStudyDate. The history count is reset, but the table rows are
     * left as they are.
     */
    public void onClear() {
    	cfg.setString("mView/search/patientname", "");
        cfg.setString("mView/search/patientid", "");
        cfg.setString("mView/search/physicianname", "");
        cfg.setString("mView/search/operatorname", "");
        cfg.setString("mView/search/modality", "All");
      	cfg.setString("mView/search/bodypart", "All");
      	cfg.setString("mView/search/studydate", "");
      	cfg.Save(null);
		this.fxPnmTxf.setText("");
		this.fxPidTxf.setText("");
		this.fxPhysicianTxf.setText("");
		this.fxOperatorTxf.setText("");
		this.fxHisCntLbl.setText("History : 0");
		this.fxModalityCmb.setValue("All");
		this.fxBodyPartCmb.setValue("All");
		this.fxStudyDateCmb.setValue("All");
		this.fxStudyDateDpk1.setValue(null);
		this.fxStudyDateDpk2.setValue(null);
    }
	
    /**
     * Uses the active main stage, not necessarily this controller's stage. The scene change runs
     * on the caller's thread, and the file loading runs on a new non-daemon thread.
     */
    private void loadDicomFromLocal(StudyModel smo) {
    	GlobalVariables gv = GlobalVariables.getInstance();
		// modify scene
		MainStgInst mainStg = gv.getActiveMainStgInst();
        ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
        // modify scene's layout according to modality
        VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
        lyContControl.changeScene(smo, wklnm);
		// load local dicom files and display them.
		new Thread(()->{
			lyContControl.loadLocalDicoms(smo, wklnm);
		}).start();
    }
    
	/**
	 * Does nothing without a database model. The scene switch and the lookup of the study's file
	 * paths over SSH run on the calling thread, and only the download and display run on a new
	 * thread.
	 */
	@Override
	public void onGetSeriesImages( StudyModel smo, boolean bChangeScn ) {
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		if ( dbmo == null ) return;
				
		GlobalVariables gv = GlobalVariables.getInstance();
		// modify scene
		MainStgInst mainStg = gv.getActiveMainStgInst();
        ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
      		
        // modify scene's layout according to modality
        VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
        lyContControl.changeScene(smo, wklnm);
  		Map<String, Object> map = lyContControl.getDicomPathSshMView( smo, wklnm, dbmo);
        new Thread( () -> lyContControl.getDicomAndDisplayMView(map)).start();
    }
	
	/**
	 * Closes any window titled "ABUS 3D" while GlobalVariables reports it open, then starts the
	 * plugin only if its model is valid and enabled and its file exists. Each failed check ends
	 * the method with a log entry or a warning.
	 */
	public void launchABus() {
		if(GlobalVariables.getInstance().getIsAbusOpened()) {
			WindowTools.closeWindow("ABUS 3D");
		}
		
		PluginModel pmo = Plugins.getInstance().getPluginModel("Abus3D");
		if(pmo == null || !pmo.isValid() || !pmo.isEnable()) {
			log.trace("Abus3d plugin is invalid or disabled");
			return;
		}
		
		// The path is joined with this platform's separator.
		String fpath = pmo.getDir() + File.separator + pmo.getFnm();
		if(!EtcUtil.isFileExist(fpath)) {
			MyFxAlert.showWarningBox("The ABUS-3D plugin file does not exist.",MyFxAlert.NORMAL_WAIT);
			return;
		}
		
		// The stub name and RMI port come from the plugin stub server singleton, so the started
		// process can reach back to this one.
		PluginStubSvr psvr = PluginStubSvr.getInstance();
		String stubnm = psvr.getStubName();
		int rmiport = psvr.getRmiPort();
			
		try {			
			// The plugin gets the stub name and RMI port as arguments and shares this process's
			// console through inheritIO. A start failure is printed and shown as a warning.
			ProcessBuilder pb = new ProcessBuilder(fpath, stubnm, String.valueOf(rmiport));
			pb = pb.inheritIO(); 
			pb.start();
		} catch (IOException e2) {			
			e2.printStackTrace();
			MyFxAlert.showWarningBox("The ABUS-3D plugin could not be started.", MyFxAlert.NORMAL_WAIT);
		}
	}
}
