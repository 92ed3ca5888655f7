/*
 * Base JavaFX controller for worklist screens: it fills the search fields from Config keys, writes
 * each edit back at once, and leaves the actual query, table columns and image retrieval to
 * subclass methods. Clicking a worklist row loads that patient's history into the second table.
 * Double-clicking a row opens its images through the ABUS plugin, a local DICOM load or the
 * subclass fetch. The study-date combo and its two pickers are kept in step through Config, and
 * bDoNotUpdateStudyDate stops them from re-triggering each other. Releasing a drag on the
 * worklist's vertical scrollbar at its end asks the subclass for the next page. initialize wires
 * all of this, and afterInit runs the first search.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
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
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.geom.Rc;
import elbelor.jna.WindowTools;
import elbelor.mod.ReportArchiver;
import elbelor.vm.StudyModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.plugin.PluginModel;
import elbelor.mview.plugin.PluginStubSvr;
import elbelor.mview.plugin.Plugins;
import elbelor.shortcut.ShortcutItem;
import elbelor.shortcut.Shortcuts;
import elbelor.util.EtcUtil;

public abstract class VwWorklistBaseController extends MyFxSceneController 
{
	@FXML protected AnchorPane mainPane;
	@FXML protected TableView<StudyModel> fxWorklistTbv;
	@FXML protected TableView<StudyModel> fxHistoryTbv;

	@FXML protected Label lbWorklistNoData;
	
	@FXML protected Label fxResCntLbl;
	@FXML protected Label fxHisCntLbl;
	@FXML protected Button fxSearchBtn;
	@FXML protected Button fxOcrSearchBtn;
	@FXML protected Button fxClearBtn;

	@FXML protected Button fxSurgicalConsentBtn;
	
	@FXML protected TextField fxPnmTxf;
	@FXML protected TextField fxPidTxf;
	@FXML protected TextField fxPhysicianNameTxf;	
	@FXML protected TextField fxOperatorTxf;
	
	@FXML protected ComboBox<String> fxModalityCmb;
	@FXML protected ComboBox<String> fxBodyPartCmb;
	
	@FXML protected DatePicker fxStudyDateDpk1;
	@FXML protected DatePicker fxStudyDateDpk2;
	@FXML protected ComboBox<String> fxStudyDateCmb;
	/**
	 * True only while applySearchStudyDate is running, so the three study-date listeners ignore
	 * the setValue calls it makes instead of writing them back to Config and calling it again.
	 */
	protected boolean bDoNotUpdateStudyDate = false;
	/**
	 * Set on a mouse press that lands on the worklist's vertical scrollbar and cleared on release;
	 * the release handler checks it to decide whether to test for the end of the list.
	 */
	protected boolean bTbv1Scroll = false;
	protected int DEFAULT_TBV_ROW_CNT = 1000;
	protected Config cfg = Config.getInstance();
	/**
	 * One menu instance is shared by every worklist row and shown at the screen position of the
	 * right-click.
	 */
	protected ContextMenu worklistCtxMenu = new ContextMenu();
	/**
	 * Last worklist row clicked with any mouse button; it becomes null when an empty row is
	 * clicked, and the surgical consent button reads it.
	 */
	protected StudyModel currentRowSmo = new StudyModel();
	protected int pageCur = 0;
	abstract public String getWorklistName();
	/**
	 * The flag is passed through from callers; every call in this class passes false.
	 */
	abstract public void onSearch(boolean bReScrollAfterChangeScreen);
	/**
	 * Called when a scrollbar drag on the worklist ends with the bar at its end.
	 */
	abstract public void onSearchPageIncreament();
	abstract protected void createTableColumn(final TableView<StudyModel> tbv);
	abstract protected void onGetSeriesImages(StudyModel smo, boolean isDirect);
	abstract public Thread onSearchHistoryThread(String pName, String pid, String selStdinstuid, boolean isSeries);
	
	/**
	 * Rebuilds the modality list from the configured comma-separated types, then appends each
	 * distinct non-blank modality from the results in order of first appearance. Example: config
	 * "All,CT,MR" and results CT, US, US give All, CT, MR, US. It does nothing when "fill
	 * modality" is false (default true), then re-selects the saved value.
	 */
	protected void updateModalityCombo(List<StudyModel> smos) {
		if(!cfg.getBoolean("mView/search/fill modality",true)) return;

		List<String> modalityTypes = new ArrayList<>(Arrays.asList(cfg.getString("common/dicom/type/modality").split(",")));
		for(StudyModel smo : smos) {
			// getModality must not return null here, since isBlank is called on it directly.
			if(smo.getModality().isBlank()) continue;
			if(modalityTypes.contains(smo.getModality())) continue;
			modalityTypes.add(smo.getModality());
		}

		fxModalityCmb.getItems().clear();
		fxModalityCmb.getItems().addAll(modalityTypes);
		String fxModality = cfg.getString("mView/search/modality");
		fxModalityCmb.setValue(fxModality);
		
		
	}
	
	/**
	 * Same rebuild as updateModalityCombo, for body parts; the saved selection falls back to
	 * "All".
	 */
	protected void updateBodypartCombo(List<StudyModel> smos) {
		if(!cfg.getBoolean("mView/search/fill bodypart",true)) return;
		List<String> bodypartTypes = new ArrayList<>(Arrays.asList(cfg.getString("common/dicom/type/bodypart").split(",")));
		for(StudyModel smo : smos) {
			if(smo.getBodypart().isBlank()) continue;
			if(bodypartTypes.contains(smo.getBodypart())) continue;
			bodypartTypes.add(smo.getBodypart());
		}
		
		fxBodyPartCmb.getItems().clear();
		fxBodyPartCmb.getItems().addAll(bodypartTypes);
		String fxBodyPart = cfg.getString("mView/search/bodypart","All");
		fxBodyPartCmb.setValue(fxBodyPart);
	}

	/**
	 * The combo setters fire the value listeners set up in initialize, so modality and body part
	 * are saved to Config. The text-field setters below fire no key events, so their values are
	 * not saved.
	 */
	public void setFxModality(String value) {
		fxModalityCmb.setValue(value);
	}	

	public void setFxBodyPart(String value) {
		fxBodyPartCmb.setValue(value);
	}
	
	/**
	 * Goes through the study-date combo listener, which can rewrite both pickers unless
	 * bDoNotUpdateStudyDate is set.
	 */
	public void setStudyDate(String value) {
		fxStudyDateCmb.setValue(value);
	}	

	public void setStudyDateDpk1(LocalDate value) {
		fxStudyDateDpk1.setValue(value);
	}

	public void setStudyDateDpk2(LocalDate value) {
		fxStudyDateDpk2.setValue(value);
	}
	
	public void setFxPnmTxf(String value) {
		fxPnmTxf.setText(value);
	}

	public void setFxPidTxf(String value) {
		fxPidTxf.setText(value);
	}

	public void setFxPhysicianTxf(String value) {
		fxPhysicianNameTxf.setText(value);
	}	
	
	public void setFxOperatorTxf(String value) {
		fxOperatorTxf.setText(value);
	}	
	
	@Override
	public void initialize(URL location, ResourceBundle resources) 
	{		
    	// Installs the "name=keywords" display formatting on both combos before any items are
    	// added.
    	initialize_multisearch_combobox();
    	
		lbWorklistNoData.setVisible(false);
		// Restores the last search texts; a missing key yields an empty field.
		fxPhysicianNameTxf.setText(cfg.getString("mView/search/physicianname",""));
		fxPnmTxf.setText(cfg.getString("mView/search/patientname",""));
		fxPidTxf.setText(cfg.getString("mView/search/patientid",""));
		
		fxOperatorTxf.setText(cfg.getString("mView/search/operatorname",""));
		
		// The saved modality is set even if it is not among the split items; no default is given
		// here, unlike body part.
		String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
		fxModalityCmb.getItems().addAll(modalityTypes);
		String fxModality = cfg.getString("mView/search/modality");
		fxModalityCmb.setValue(fxModality);
		
		String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
		fxBodyPartCmb.getItems().addAll(bodypartTypes);
		String fxBodyPart = cfg.getString("mView/search/bodypart","All");
		fxBodyPartCmb.setValue(fxBodyPart);		
		
		// These labels are passed as-is to cfg.updateStudyDate as the chosen range.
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
		
		// The first value (getK) fills the "from" picker and the second (getV) the "to" picker; a
		// null side leaves that picker empty.
		Pair<LocalDate,LocalDate> studydates = cfg.getStudyDate();
		
		if(studydates.getK() != null) {
			fxStudyDateDpk1.setValue(studydates.getK());			
		}

		if(studydates.getV() != null) {
			fxStudyDateDpk2.setValue(studydates.getV());			
		}

		// Runs after the initial values are set, so listeners added below do not see the restore.
		MyFxGui.setupDatePicker(fxStudyDateDpk1);
		MyFxGui.setupDatePicker(fxStudyDateDpk2);

		// Saves on every non-null change, including programmatic ones from updateModalityCombo and
		// onClear.
		fxModalityCmb.valueProperty().addListener(new ChangeListener<String>()
		{
             @Override public void changed(ObservableValue ov, String oldVal, String newVal) 
             {
            	 if(newVal != null) {
            		 cfg.setString("mView/search/modality", newVal);
            		 cfg.Save(null);
            	 }
             }
        });
		fxBodyPartCmb.valueProperty().addListener(new ChangeListener<String>()
		{
             @Override public void changed(ObservableValue ov, String oldVal, String newVal) 
             {
            	 if(newVal != null) {
            		 cfg.setString("mView/search/bodypart", newVal);
            		 cfg.Save(null);
            	 }
             }
        });
		// The trailing flag passed to updateStudyDate is true here and false in the two picker
		// listeners. When updateStudyDate returns true, applySearchStudyDate copies the resulting
		// range back into all three controls.
		fxStudyDateCmb.valueProperty().addListener(new ChangeListener<String>()
		{
             @Override public void changed(ObservableValue ov, String oldVal, String newVal) 
             {
           	     if(bDoNotUpdateStudyDate) return;
             
            	 if(newVal != cfg.getStudyDateComboString()) {
            		 if(cfg.updateStudyDate(fxStudyDateDpk1.getValue(), fxStudyDateDpk2.getValue(), newVal,true)) {
            			 applySearchStudyDate();
            		 }
            	 }
             }
        });		

		fxSearchBtn.setOnAction(e -> {onSearch(false);});

		// OCR search button
		Shortcuts SC = Shortcuts.getInstance(); 
		// If a shortcut named "OCR Search" exists, the ShortcutItem decorates the label after a
		// newline, giving a centered two-line button.
		ShortcutItem shortcut = SC.getShortcut(Shortcuts.Group.MVIEW, "OCR Search");
		String btnText = "OCR Search";
		if(shortcut != null) btnText = shortcut.addShortcut(btnText+"\n") ;

		fxOcrSearchBtn.setText(btnText);		
		fxOcrSearchBtn.setTooltip(new Tooltip("Scan Patient's ID with OCR"));
		fxOcrSearchBtn.setTextAlignment(TextAlignment.CENTER);
		// Delegates to the worklist controller of the MainStgInst that owns this stage, so the OCR
		// scan runs there rather than in this controller.
		fxOcrSearchBtn.setOnAction(e->{
			// ID search button in the main screen
			ScnWorklistController wkCtr = GlobalVariables.getInstance().getMainStgInst(getStage()).getScnWorklistController(); 
			wkCtr.firePidOcrBtn();
		});
		
		// Resets fields and saved criteria, then searches with the now empty criteria.
		fxClearBtn.setOnAction(e -> {
			onClear();
			onSearch(false);
		});
       // Retrieve the current user
        elbelor.mod.UserModel user = elbelor.mview.GlobalVariables.getInstance().getLoginUsr();
        
        ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());

	        // DateTimeFormatter for parsing input and formatting output
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSS");
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	        
        fxSurgicalConsentBtn.setOnAction(e->{ 
            // Needs a clicked worklist row with a non-blank study instance UID.
            if (currentRowSmo == null || currentRowSmo.getStdinstuid() == null || currentRowSmo.getStdinstuid().isBlank()) 
            {
                MyFxAlert.showWarningBox("Please select a patient first", MyFxAlert.NORMAL_WAIT);
                return;
            }

            String strStdInstUid = currentRowSmo.getStdinstuid();
            // 해당 환자의 리포트 ID 리스트 조회
            List<Map<String, Object>> reports = reportArchiver.getReportIdsByStdInstUid(strStdInstUid);
            if (reports == null || reports.isEmpty()) 
            {
                MyFxAlert.showWarningBox("There is no report", MyFxAlert.NORMAL_WAIT);
                return;
            }


            // 날짜/시간과 작성자 정보를 선택 항목으로 표시하기 위해 처리
            Map<String, String> displayToIdMap = new HashMap<>();
            List<String> displayList = new ArrayList<>();
            for (Map<String, Object> report : reports) 
            {
                // "created" 필드의 문자열을 LocalDateTime으로 파싱
                String rawCreated = (String) report.get("created");
                java.time.LocalDateTime createdDateTime = java.time.LocalDateTime.parse(rawCreated, inputFormatter);
                String formattedCreated = createdDateTime.format(outputFormatter);

                String displayText = formattedCreated + " / " + report.get("writer");
                if (displayToIdMap.containsKey(displayText)) displayText += " (" + (displayList.size() + 1) + ")";
                displayToIdMap.put(displayText, (String) report.get("_id"));
                displayList.add(displayText);
            }

            // ChoiceDialog로 사용자에게 선택 요청
            ChoiceDialog<String> dialog = new ChoiceDialog<>(displayList.get(0), displayList);
            dialog.setTitle("choose report");
            dialog.setHeaderText("please choose report");
            dialog.setContentText("time / writer :");

            // Blocks until the dialog closes; Cancel yields an empty Optional, so nothing opens.
            Optional<String> result = dialog.showAndWait();
            result.ifPresent(selected -> 
            {
                // 선택한 항목에 해당하는 리포트 ID
                String reportId = displayToIdMap.get(selected);
                // Config에서 WEB 설정 가져오기
                String ip = elbelor.cmn.Config.getInstance().getString("common/server/WEB/connect", "http://192.168.10.227:5173");
                // URL에 사용자 ID와 선택한 리포트 ID 쿼리 파라미터 추가
                String url = ip + "/report?id=" + user.getId() + "&reportId=" + reportId;
                try 
                {
                    // Opens the system browser. Any failure is printed and a warning is shown
                    // to the user.
                    java.awt.Desktop.getDesktop().browse(new java.net.URI(url));
                } 
                catch (Exception ex) 
                {
                    ex.printStackTrace();
                    MyFxAlert.showWarningBox("Could not open the report.", MyFxAlert.NORMAL_WAIT);
                }
            });
        });        
        
        // Enter starts a search; the key-released handler below saves the text, so every keystroke
        // is persisted.
        fxPidTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
                        @Override
                        public void handle(KeyEvent ke) {
                            if (ke.getCode().equals(KeyCode.ENTER)) {
                                onSearch(false);

                            }
                        }
                    });  
        
        fxPidTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent ke) {
                    cfg.setString("mView/search/patientid", fxPidTxf.getText());
                    cfg.Save(null);
                }
            });  
                    
        fxPnmTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {

                            @Override
                            public void handle(KeyEvent ke) {

                                if (ke.getCode().equals(KeyCode.ENTER)) {
                                    onSearch(false);
                                }

                            }

                        });
        fxPnmTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent ke) {
                    cfg.setString("mView/search/patientname",fxPnmTxf.getText());
                    cfg.Save(null);				}
            });  
                
        // On key press the field still holds the text from before this key, so the save here
        // stores the old value; the released handler then stores the updated text.
        fxPhysicianNameTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {

                            @Override
                            public void handle(KeyEvent ke) {

                                if (ke.getCode().equals(KeyCode.ENTER)) {
                                    onSearch(false);
                                } else {
                                    cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText());			
                                    cfg.Save(null);
                                }
                            }
            });  
                    
        fxPhysicianNameTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent ke) {
                    cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText());
                    cfg.Save(null);
                }
            });   
		

		fxOperatorTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {

	                @Override
	                public void handle(KeyEvent ke) {

	                    if (ke.getCode().equals(KeyCode.ENTER)) {

	                        onSearch(false);
	                    }
	                }
        });  
		
		fxOperatorTxf.setOnKeyReleased(new EventHandler<KeyEvent>() {
	        @Override
	        public void handle(KeyEvent ke) {
	            cfg.setString("mView/search/operatorname", fxOperatorTxf.getText());			
	            cfg.Save(null);
	        }
        });  
		
        // On gaining focus the current text is put into Config later on the FX thread, without a
        // Save call.
        fxPhysicianNameTxf.focusedProperty().addListener((ov, oldVal, newVal) -> 
        {
            if (newVal)
                Platform.runLater(()->	cfg.setString("mView/search/physicianname", fxPhysicianNameTxf.getText()));		
        });	
        
		// Logs each change and then skips it while the guard is set. If both values are null
		// nothing happens, and equal dates are also skipped. A change from null to a date, from a
		// date to null, or between two different dates updates Config with the new start, the
		// current end and the current combo text.
		fxStudyDateDpk1.valueProperty().addListener((ov, oldVal, newVal) -> {
			log.trace("mView StudyDate from : {} -> {}",oldVal,newVal);
		    if(bDoNotUpdateStudyDate) return;
			if((oldVal == null) && (oldVal == newVal)) return;
			if((oldVal == null) || (newVal == null) || (oldVal.compareTo(newVal) != 0)) {
				if(cfg.updateStudyDate(newVal, fxStudyDateDpk2.getValue(), fxStudyDateCmb.getValue(),false)) {
					applySearchStudyDate();
				}
			}			           
		});		

		// Mirror of the start-picker listener; it sends the current start, the new end and the
		// combo text.
		fxStudyDateDpk2.valueProperty().addListener((ov, oldVal, newVal) -> {
			log.trace("mView StudyDate to : {} -> {}",oldVal,newVal);
		    if(bDoNotUpdateStudyDate) return;
			if((oldVal == null) && (oldVal == newVal)) return;
			if((oldVal == null) || (newVal == null) || (oldVal.compareTo(newVal) != 0)) {
				if(cfg.updateStudyDate(fxStudyDateDpk1.getValue(), newVal,fxStudyDateCmb.getValue(),false)) {
					applySearchStudyDate();
				}
			}			           
		});		

		// Empty placeholders; a no-data state is shown through lbWorklistNoData instead.
		fxWorklistTbv.setPlaceholder(new Label(""));
		fxHistoryTbv.setPlaceholder(new Label(""));

        // Both tables get their columns from the same subclass method.
        createTableColumn(fxWorklistTbv);
        createTableColumn(fxHistoryTbv);
        // Any click that leaves a selected row, including a right-click, starts a history search
        // for that patient; the returned Thread is not used.
        fxWorklistTbv.setOnMouseClicked((MouseEvent event) -> {
        	StudyModel selected = fxWorklistTbv.getSelectionModel().getSelectedItem();
        	if (selected != null) {
        		onSearchHistory(selected.getFullPatientName(), selected.getPid(), selected.getStdinstuid());
        	}
        });
        
		// CONTROL_DOWN requires Ctrl, so this matches the C key only with Ctrl held.
		KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
		// Ctrl+C copies the table's selected rows through MyFxGui.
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

        // Each worklist row gets its own context-menu and click handlers; row.getItem() is read at
        // click time, so recycled rows act on their current item.
        fxWorklistTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() 
        {
            @Override
            public TableRow<StudyModel> call(TableView<StudyModel> param) 
            {
                final TableRow<StudyModel> row = new TableRow<>();
                // the context menu shows only while the row holds an item
                row.setOnContextMenuRequested(e2 -> { if(!row.isEmpty()) worklistCtxMenu.show(stg.getScene().getWindow(), e2.getScreenX(), e2.getScreenY()); });

                row.setOnMouseClicked(e -> 
                {
                	// smo is null for an empty row; it is still stored globally and in
                	// currentRowSmo before the button is checked.
                	StudyModel smo = row.getItem();
                	GlobalVariables.getInstance().setSmo(smo);
                	currentRowSmo = smo;
                	
                	if(e.getButton().equals(MouseButton.PRIMARY))
                	{
                		// A primary double-click on a filled row selects it if needed and then
                		// routes it. A mammography study with ABUS 3D enabled launches the plugin;
                		// a study with local paths loads from disk; any other study is fetched
                		// through onGetSeriesImages.
                		if(e.getClickCount() == 2 && !row.isEmpty()) 
                		{
                			if(!row.isSelected()) fxWorklistTbv.getSelectionModel().select(row.getIndex());    
                            
                			if(smo != null) 
                			{
                            	if(smo.isMammousN() && Plugins.getInstance().isEnableAbus3D()) 
                            	{
                            		launchABus();                            	
                            	}
                            	else
                            	{
                            		if(smo.getLocalPaths().size()>0) 
                            		{
                            			loadDicomFromLocal(smo);
                            		}
                            		else 
                            		{
                            			onGetSeriesImages(smo, true);
                            		}
                            	}
                			}
                		}
                	}
                });
                return row;
            }
        });      

        // Routes history rows like worklist rows but without the local-path branch; history clicks
        // do not change currentRowSmo or the global study model.
        fxHistoryTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() 
        {
            @Override
            public TableRow<StudyModel> call(TableView<StudyModel> param) 
            {
                final TableRow<StudyModel> row = new TableRow<>();

                row.setOnMouseClicked(e -> 
                {
                	if(e.getButton().equals(MouseButton.PRIMARY)) 
                	{
	                	StudyModel smo = row.getItem();
	                	
	                    if (e.getClickCount() == 2 && (!row.isEmpty())) 
	                    {
	                    	if(!row.isSelected()) fxHistoryTbv.getSelectionModel().select(row.getIndex());
	                    	
	                		if(smo != null) 
	                		{
	                        	if(smo.isMammousN() && Plugins.getInstance().isEnableAbus3D()) 
	                        	{
	                        		launchABus();                            	
	                        	}
	                        	else
	                        	{
	                        		onGetSeriesImages(smo, true);	
	                        	}
	                				                        		
	                		}
	                    }  
                	}
                });
                return row;
            }
        });
        
        
        // An event filter runs before the table's own handlers, so the press is recorded even when
        // the scrollbar consumes it for a drag.
        fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_PRESSED, e->{
        	bTbv1Scroll = isClickOnTbv1VSbarThumb(e.getX(),e.getY());
        	if(bTbv1Scroll) log.trace("VwWorklistBaseController.initialize() : fxWorklistTbv scrollbar dragging beg ...");
        });
        fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_RELEASED, e->{
        	if(bTbv1Scroll) log.trace("VwWorklistBaseController.initialize() : fxWorklistTbv scrollbar dragging end !!!");
        	// Only a press that began on the scrollbar leads to the end-of-list check.
        	if(bTbv1Scroll) isTbv1VSbarThumbMovingEnd();
        	bTbv1Scroll = false;
        });
	}

	@Override
	public void afterInit() 
	{
		// The first search runs after initialization, using the restored criteria.
		onSearch(false);		
	}

	private void initialize_multisearch_combobox()
	{
	    // ListCell 사용
	    fxModalityCmb.setCellFactory((ListView<String> listView) -> {
	        ListCell<String> cell = new ListCell<String>() {
	            @Override
	            public void updateItem(String name, boolean empty) {
	                super.updateItem(name, empty);
	                if (!empty) {
	            	    // Splitting "a=b=c" gives three parts, so such items take the plain
	            	    // branch.
	            	    if (name.contains("=") && name.split("=").length == 2) 
	            	    {
	            	         String[] substrs = name.split("=");
	            	         this.setText(substrs[0] + '\u200B');
	            	         String keywords = substrs[1].replace("|", ",");
	            	         this.setTooltip(new Tooltip(substrs[0] + " - " + keywords));
	            	    } 
	            	    else {
	            	         this.setText(name);
	            	         this.setTooltip(new Tooltip(name));
	            	    }
	                } else {
	                    this.setText(null);
	                    this.setTooltip(null);
	                }
	            }
	        };
	        return cell;
	    });
	    
		// 에디터의 텍스트 형식도 컴보박스 리스트와 유사하게 변경
		// Editable 상태일 때 에디터에 표시되는 텍스트를 변환하기 위해 TextFormatter 설정
		fxModalityCmb.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
		      @Override
		      public String fromString(String text) {
		          return text;
		      }
	
		      @Override
		      public String toString(String text) {
		          // The editor shows only the part before the first '='; fromString returns the
		          // text unchanged.
		          if (text == null) {
		              return "";
		          }
		          if (text.contains("=")) {
		              String[] substrs = text.split("="); //value=value1|value2|value3 ==> value
		              return substrs[0] + '\u200B';
		          } else {
		              return text;
		          }
		      }
		}));        
	
	    // ListCell 사용
	    fxBodyPartCmb.setCellFactory((ListView<String> listView) -> {
	        ListCell<String> cell = new ListCell<String>() {
	            @Override
	            public void updateItem(String name, boolean empty) {
	                super.updateItem(name, empty);
	                if (!empty) {
	            	    if (name.contains("=") && name.split("=").length == 2) 
	            	    {
	            	         String[] substrs = name.split("=");
	            	         this.setText(substrs[0] + '\u200B');
	            	         String keywords = substrs[1].replace("|", ",");
	            	         this.setTooltip(new Tooltip(substrs[0] + " - " + keywords));
	            	    } 
	            	    else {
	            	         this.setText(name);
	            	         this.setTooltip(new Tooltip(name));
	            	    }
	                } else {
	                    this.setText(null);
	                    this.setTooltip(null);
	                }
	            }
	        };
	        return cell;
	    });
		// 에디터의 텍스트 형식도 컴보박스 리스트와 유사하게 변경
		// Editable 상태일 때 에디터에 표시되는 텍스트를 변환하기 위해 TextFormatter 설정
		fxBodyPartCmb.getEditor().setTextFormatter(new TextFormatter<>(new StringConverter<String>() {
		      @Override
		      public String fromString(String text) {
		          return text;
		      }
	
		      @Override
		      public String toString(String text) {
		          if (text == null) {
		              return "";
		          }
		          if (text.contains("=")) {
		              String[] substrs = text.split("="); //value=value1|value2|value3 ==> value
		              return substrs[0] + '\u200B';
		          } else {
		              return text;
		          }
		      }
		}));        		
	}	
	
	/**
	 * Finds the first vertical scroll bar under the worklist through a CSS lookup and tests
	 * whether the press point falls inside it. The test covers the bar's whole area, not just its
	 * thumb. It returns false when no vertical bar is found.
	 */
	private boolean isClickOnTbv1VSbarThumb(double x,double y) {
		boolean b = false;
		
		ScrollBar vsb = null;
        for (final Node node : fxWorklistTbv.lookupAll(".scroll-bar")) 
        {
            final ScrollBar sb = (ScrollBar) node;
            if (sb.getOrientation().equals(Orientation.VERTICAL)) {
            	vsb = sb;
                break;
            }
        }
        if(vsb != null) {
			// The click point arrives in table-local coordinates and is converted to scene
			// coordinates for the test.
			Point2D pt = fxWorklistTbv.localToScene(x, y);
			double vx = vsb.getLayoutX();
			double vy = vsb.getLayoutY();
			Point2D ptv = vsb.localToScene(0, 0);
			Bounds prc = vsb.getBoundsInLocal();
			
			// The test area takes its origin from the bar's scene position and its width and
			// height from its bounds mapped to the screen.
			Bounds rc = vsb.localToScreen(prc);
			log.trace(String.format("VwWorklistBaseController.isClickOnTbv1VSbarThumb(%.1f,%.1f) [%.1f,%.1f,%.1f,%.1f]",pt.getX(),pt.getY(),ptv.getX(),ptv.getY(),ptv.getX()+rc.getWidth(),ptv.getY()+rc.getHeight()));

			Rc vsrc = new Rc(ptv.getX(),ptv.getY(),rc.getWidth(),rc.getHeight());
			if(vsrc.ptInRc(pt.getX(),pt.getY())) b = true;
        }
        
		return b;
	}
	
	/**
	 * Reads the vertical scroll bar's value after a drag; a value of 1.0 or more counts as
	 * reaching the end and requests the next page.
	 */
	private boolean isTbv1VSbarThumbMovingEnd() {
		boolean b = false;
		ScrollBar vsb = null;
        for (final Node node : fxWorklistTbv.lookupAll(".scroll-bar")) 
        {
            final ScrollBar sb = (ScrollBar) node;
            if (sb.getOrientation().equals(Orientation.VERTICAL)) 
            {
            	vsb = sb;
                break;
            }
        }
        if(vsb != null) 
        {
			double v = vsb.getValue();
			log.trace("VwWorklistBaseController.isTbv1VSbarThumbMovingEnd() : "+v);
			if(v >= 1.0) {
				onSearchPageIncreament();
			}
        }
		return b;
	}
	
	/**
	 * The guard stays raised across all three setValue calls, so their listeners return at once
	 * instead of updating Config again.
	 */
	public void applySearchStudyDate() {
		bDoNotUpdateStudyDate = true;
		
		Pair<LocalDate,LocalDate> date = cfg.getStudyDate();
		fxStudyDateDpk1.setValue(date.getK());
		fxStudyDateDpk2.setValue(date.getV());
		fxStudyDateCmb.setValue(cfg.getStudyDateComboString());
		
		bDoNotUpdateStudyDate = false;
	}
	
	/**
	 * Empties both tables before resetting, so old rows do not stay visible while the new search
	 * runs.
	 */
	public void clearsearch()
	{
	    fxWorklistTbv.getItems().clear();
	    fxHistoryTbv.getItems().clear();		
	    onClear();
	    onSearch(false);
	}

	/**
	 * Config is updated and saved once first. The setValue calls below then fire the combo
	 * listeners, which save modality and body part again. The study-date combo listener also runs
	 * and may call applySearchStudyDate before the pickers are nulled.
	 */
	public void onClear()
	{
		cfg.setString("mView/search/patientname", "");
		cfg.setString("mView/search/patientid", "");	
		cfg.setString("mView/search/physicianname", "");	
		cfg.setString("mView/search/operatorname", "");	
		cfg.setString("mView/search/modality","All");
		cfg.setString("mView/search/bodypart","All");
		cfg.setString("mView/search/studydate", "");	
		cfg.Save(null);

		fxPnmTxf.setText("");
		fxPidTxf.setText("");
		fxPhysicianNameTxf.setText("");
		fxOperatorTxf.setText("");
		fxHisCntLbl.setText("History : 0");
		
		fxModalityCmb.setValue("All");
		fxBodyPartCmb.setValue("All");
		
		fxStudyDateCmb.setValue("All");
		fxStudyDateDpk1.setValue(null);
		fxStudyDateDpk2.setValue(null);
	}
	
	protected void loadDicomFromLocal(StudyModel smo)
	{
		// Uses the active main stage rather than this controller's stage.
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst mainStg = gv.getActiveMainStgInst();
		ScnLayoutController scnLyCnt =  mainStg.getScnLayoutController();
		VwLayoutContController lyContControl = scnLyCnt.getLayoutController();
		String wk = getWorklistName();
		// Switches the layout scene on the calling FX thread, then loads the files on a new thread
		// so the UI stays responsive.
		lyContControl.changeScene(smo,wk);
		
		new Thread( ()->{ 
			lyContControl.loadLocalDicoms(smo, wk);
		}).start();
	}
	
	
	//ABUS와 연동한 런치
	public void launchABus()
	{
		// Closes the window titled "ABUS 3D" when the global flag says it is open, before checking
		// the plugin.
		if(GlobalVariables.getInstance().getIsAbusOpened()) WindowTools.closeWindow("ABUS 3D");
		
		PluginModel pmo = Plugins.getInstance().getPluginModel("Abus3D");
	    // An invalid or disabled plugin is only logged; the user sees no message.
	    if(pmo==null || !pmo.isValid() || !pmo.isEnable()) {
	    	log.trace("Abus3d plugin is invalid or disabled");
	    }
	    else
	    {
			// The path is joined with this platform's separator.
			String fpath = pmo.getDir() + File.separator + pmo.getFnm();
			if(!EtcUtil.isFileExist(fpath)) 
			{
				MyFxAlert.showWarningBox("The ABUS-3D plugin file does not exist.", MyFxAlert.NORMAL_WAIT);
				return;
			}
			
			// The plugin receives the stub name and RMI port from PluginStubSvr.
			PluginStubSvr psvr = PluginStubSvr.getInstance();
			String stubnm = psvr.getStubName();
			int rmiport = psvr.getRmiPort();
			
			try {
				// The plugin receives the stub name and RMI port as arguments and shares this
				// process's console. Start failures are printed and shown as a warning.
				ProcessBuilder pb = new ProcessBuilder(fpath,stubnm,String.valueOf(rmiport));
				pb= pb.inheritIO();                 
				pb.start();
			} catch (IOException e2) {
				e2.printStackTrace();
				MyFxAlert.showWarningBox("The ABUS-3D plugin could not be started.", MyFxAlert.NORMAL_WAIT);
			}
	    }		
	}	

	public Thread onSearchHistory(String pName, String pid, String selStdinstuid) {
		// Passes false for isSeries.
		return onSearchHistoryThread(pName, pid, selStdinstuid, false/*isGetSeries*/);
	}	
}
