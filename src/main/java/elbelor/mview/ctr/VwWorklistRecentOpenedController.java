/*
 * Drives the recent-opened worklist screen. It fills the filter combos from Config and builds the
 * columns of both tables. It reruns the search when the clear button is pressed, when Enter is
 * pressed in the name or ID field, or when the shared recent-opened list changes. onSearch reads
 * the filters on a daemon thread, asks the global recent-opened model for matching studies and
 * posts the rows back with Platform.runLater. Selecting a worklist row loads that patient's
 * history from the IVIEW or MVIEW archive into the second table, and double-clicking a row in
 * either table opens its images.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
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
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxOCRController;
import elbelor.geom.Rc;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.mod.ArchiveIViewSmb;
import elbelor.mview.mod.ArchiveMViewSsh;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.PatientHistory;
import elbelor.mview.mod.RecentOpenedModel;
import elbelor.mview.mod.RecentOpenedModel.ReviewItem;
import elbelor.mview.mod.worklistColumnProperty;
import elbelor.mview.vm.HistoryViewModel;
import elbelor.vm.StudyModel;

/*
    * Worklist(Recent Opened) view controller
*/

public class VwWorklistRecentOpenedController extends MyFxOCRController {

  @FXML
  AnchorPane mainPane;
  /*
   * for definition
   * fxWorklistTbv : worklist table view
   * fxHistoryTbv : history table view
   * fxResCntLbl : worklist count label
   * fxHisCntLbl : history count label
   */
  @FXML
  TableView<StudyModel> fxWorklistTbv, fxHistoryTbv;
  @FXML
  Label lbWorklistNoData, fxResCntLbl, fxHisCntLbl;

  @FXML
  Button fxSearchBtn, fxOcrSearchBtn, fxClearBtn;
  @FXML
  TextField fxPnmTxf, fxPidTxf, fxPhysicianTxf, fxOperatorTxf;
  @FXML
  ComboBox<String> fxModalityCmb, fxBodyPartCmb;
  @FXML
  DatePicker fxStudyDateDpk1, fxStudyDateDpk2;
  @FXML
  ComboBox<String> fxStudyDateCmb;

  /**
   * Set only while applySearchStudyDate writes the two date pickers and the date combo, so that
   * their listeners return at once instead of calling applySearchStudyDate again from inside
   * itself.
   */
  private boolean bDoNotUpdateStudyDate = false; 
  /**
   * True from a mouse press on the worklist's vertical scroll bar until the next release; the
   * release filter reads it so the thumb position is checked only after a scroll-bar drag.
   */
  private boolean bTbv1Scroll           = false;

  // check mouse down is on fxWorklistTbv vsbar thumb
  private boolean isClickOnTbv1VSbarThumb(double x, double y) {
    boolean b = false;
    ScrollBar vsb = null;

    // Takes the first vertical ScrollBar found in the table's skin by CSS lookup; if none is
    // found, the result stays false.
    for (Node node : fxWorklistTbv.lookupAll(".scroll-bar")) {
      ScrollBar sb = (ScrollBar)node;
      if (sb.getOrientation().equals(Orientation.VERTICAL)) {
        vsb = sb;
        break;
      }
    }
    if (vsb != null) {
      // The press point is in table-local coordinates, so it and the bar's origin are both turned
      // into scene coordinates before the hit test; the width and height come from the bar's
      // screen bounds, and the test covers the whole bar's rectangle.
      Point2D pt = fxWorklistTbv.localToScene(x, y);
      double vx = vsb.getLayoutX(), vy = vsb.getLayoutY();
      Point2D ptv = vsb.localToScene(0, 0);
      Bounds prc = vsb.getBoundsInLocal();
      Bounds rc = vsb.localToScreen(prc);
      log.trace("VwWorklistRecentOpenedController.isClickOnTbv1VSbarThumb({},{}) [{},{},{},{}]", pt.getX(), pt.getY(),
          ptv.getX(), ptv.getY(), ptv.getX() + rc.getWidth(), ptv.getY() + rc.getHeight());
      Rc vsrc = new Rc(ptv.getX(), ptv.getY(), rc.getWidth(), rc.getHeight());
      if (vsrc.ptInRc(pt.getX(), pt.getY())) b = true;
    }

    return b;
  }

  // call search page increament when moving vsbar thumb to end position
  private boolean isTbv1VSbarThumbMovingEnd() {
    boolean b = false;
    ScrollBar vsb = null;
    // Same lookup as above; a bar value of 1.0 or more is taken as the thumb having reached the
    // end, and onSearchPageIncreament is then called.
    for (Node node : fxWorklistTbv.lookupAll(".scroll-bar")) {
      ScrollBar sb = (ScrollBar)node;
      if (sb.getOrientation().equals(Orientation.VERTICAL)) {
        vsb = sb;
        break;
      }
    }
    if (vsb != null) {
      double v = vsb.getValue();
      log.trace(String.format("VwWorklistRecentOpenedController.isTbv1VSbarThumbMovingEnd() : %.02f\n", v));
      if (v >= 1.0) {
        onSearchPageIncreament();
      }
    }
    return b;
  }

  private void onSearchPageIncreament() {
  }


  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Cell factories and editor formatters are installed first, so the items added from Config
    // below are already shown in their short form.
    initialize_multisearch_combobox();
    lbWorklistNoData.setVisible(true);
    Config cfg = Config.getInstance();

    // -------------------------------------------

    {// modality combo items from config
      // Each comma-separated entry is either a plain name or name=keywords with the keywords split
      // by '|'; the cell factory shows only the name. The "All" value is the choice that onSearch
      // turns into no filter.
      String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
      fxModalityCmb.getItems().addAll(modalityTypes);
      fxModalityCmb.setValue("All");
    }
    {// body part combo items from config
      String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
      fxBodyPartCmb.getItems().addAll(bodypartTypes);
      fxBodyPartCmb.setValue("All");
    }
    {
      // Preset ranges for the study date. onSearch never reads this combo; changing it calls
      // applySearchStudyDate, which fills both pickers from Config.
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
      fxStudyDateCmb.setValue("All");
      fxStudyDateCmb.setPromptText("yyyy/MM/dd");
    }

    // -------------------------------------------
    MyFxGui.setupDatePicker(fxStudyDateDpk1);
    MyFxGui.setupDatePicker(fxStudyDateDpk2);
    // -------------------------------------------

    fxModalityCmb.valueProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
      }
    });
    fxBodyPartCmb.valueProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
      }
    });
    fxStudyDateCmb.valueProperty().addListener(new ChangeListener<String>() {
      @Override
      public void changed(ObservableValue<? extends String> ov, String oldVal, String newVal) {
        // The guard skips changes made by applySearchStudyDate itself; any other change lets
        // Config refill the pickers and the combo.
        if (bDoNotUpdateStudyDate) return;
        if( newVal != cfg.getStudyDateComboString() ){ // changed to input - dates
          applySearchStudyDate();
        }
      }
    });

    // Only the button and Enter in the ID or name field start a search; changing the other filters
    // takes effect on the next search.
    fxSearchBtn.setOnAction((e) -> onSearch());
    fxOcrSearchBtn.setTooltip(new Tooltip("Scan Patient's ID with OCR"));
    fxOcrSearchBtn.setTextAlignment(TextAlignment.CENTER);
    // OCR scanning is handed to the screen's worklist controller, found through the MainStgInst of
    // this controller's stage.
    fxOcrSearchBtn.setOnAction((e) -> {
      ScnWorklistController wkCtr = GlobalVariables.getInstance()
          .getMainStgInst( getStage() ).getScnWorklistController();
      wkCtr.firePidOcrBtn();
    });
    // Clearing resets every filter to its default and then searches, so the table lists all
    // recent-opened studies that match empty filters.
    fxClearBtn.setOnAction((e) -> {
      onClear();
      onSearch();
    });
    fxPidTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent ke) {
        if (ke.getCode().equals(KeyCode.ENTER)) {
          onSearch();
        }
      }
    });
    fxPnmTxf.setOnKeyPressed(new EventHandler<KeyEvent>() {
      @Override
      public void handle(KeyEvent ke) {
        if (ke.getCode().equals(KeyCode.ENTER)) {
          onSearch();
        }
      }
    });

    fxStudyDateDpk1.valueProperty().addListener(((ov, oldVal, newVal) -> {
      if (bDoNotUpdateStudyDate) return;
      // Ignores a change from null to null. A change to or from null, or between two dates that
      // compareTo finds different, calls applySearchStudyDate; setting the same date again does
      // nothing.
      if (oldVal == null && oldVal == newVal) return;
      if (oldVal == null || newVal == null || oldVal.compareTo(newVal)!=0){
        applySearchStudyDate();
      }
    }));
    fxStudyDateDpk2.valueProperty().addListener(((ov, oldVal, newVal) -> {
      if (bDoNotUpdateStudyDate) return;
      if (oldVal == null && oldVal == newVal) return;
      if (oldVal == null || newVal == null || oldVal.compareTo(newVal)!=0)
        applySearchStudyDate();
    }));

    // Empty placeholders hide the table's default empty-content text; lbWorklistNoData reports an
    // empty result instead.
    fxWorklistTbv.setPlaceholder(new Label(""));
    fxHistoryTbv.setPlaceholder(new Label(""));

    createTableColumn(fxWorklistTbv);
    createTableColumn(fxHistoryTbv);

    // A null selection, as after onSearch clears the items, loads nothing. Otherwise the study's
    // review item is found and history loading runs off the FX thread. onSearchHistory returns at
    // once for a null item or an item without a study, and its own worker thread is not waited on
    // here.
    fxWorklistTbv.getSelectionModel().selectedItemProperty().addListener(
        (obs, oldSel, newSel) -> {
          if (newSel != null) {

            StudyModel m = fxWorklistTbv.getSelectionModel().getSelectedItem();
            ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened(m);  

            new Thread(new Runnable() {
              @Override
              public void run() {
                onSearchHistory(item);
              }
            }).start();

          }
        });

    // A primary-button double click on a non-empty row selects the row if needed, which also
    // starts the history load through the selection listener, and then opens the study's images.
    fxWorklistTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
      @Override
      public TableRow<StudyModel> call(TableView<StudyModel> param) {
        final TableRow<StudyModel> row = new TableRow<>();
        row.setOnMouseClicked((e) -> {
          final StudyModel smo = row.getItem();
          if (e.getButton().equals(MouseButton.PRIMARY) && e.getClickCount() == 2 && !(row.isEmpty())) {
            if (!row.isSelected())
              fxWorklistTbv.getSelectionModel().select(row.getIndex());
            if(smo != null) onGetSeriesImages(smo, true);
          }
        });
        return row;
      }
    });
    // Same double-click rule as the worklist, but selecting a history row starts no further
    // loading.
    fxHistoryTbv.setRowFactory(new Callback<TableView<StudyModel>, TableRow<StudyModel>>() {
      @Override
      public TableRow<StudyModel> call(TableView<StudyModel> param) {
        final TableRow<StudyModel> row = new TableRow<>();
        row.setOnMouseClicked((e) -> {
          if (e.getButton().equals(MouseButton.PRIMARY)) {
            final StudyModel smo = row.getItem();
            if( e.getClickCount() == 2 && !(row.isEmpty()) ) {
              if (!row.isSelected())
                fxHistoryTbv.getSelectionModel().select(row.getIndex());
              if(smo != null) onGetSeriesImages(smo, true);
            }
          }
        });
        return row;
      }
    });

    // Event filters run before the table's own handlers, so a press is classified before the
    // scroll bar handles it, and the release is still seen when the drag ends over the bar.
    fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
      bTbv1Scroll = isClickOnTbv1VSbarThumb(e.getX(), e.getY());
      if (bTbv1Scroll)
        log.trace("VwWorklistRecentOpenedController.initialize() : fxWorklistTbv scrollbar dragging beg ...");
    });
    fxWorklistTbv.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> {
      if (bTbv1Scroll) {
        log.trace("VwWorklistRecentOpenedController.initialize() : fxWorklistTbv scrollbar dragging end !!!");
        isTbv1VSbarThumbMovingEnd();
      }
      // Cleared after every release, so one drag triggers at most one end check.
      bTbv1Scroll = false;
    });

    // CONTROL_DOWN lets C match only while Ctrl is held.
    KeyCodeCombination keyCodeCopy =
        new KeyCodeCombination( KeyCode.C, KeyCombination.CONTROL_DOWN );
    fxWorklistTbv.setOnKeyPressed( event -> {
      if ( keyCodeCopy.match( event ) ) {
        MyFxGui.copySelectionToClipboard( fxWorklistTbv );
      }
    });
    fxHistoryTbv.setOnKeyPressed( event -> {
      if ( keyCodeCopy.match( event ) ) {
        MyFxGui.copySelectionToClipboard( fxHistoryTbv );
      }
    });
    
    // Every change to the shared recent-opened list reruns the search, so the table follows the
    // list; each run also empties the history table.
    GlobalVariables.getInstance().getRecentOpened().getRecentOpenedList().addListener(
      new ListChangeListener<ReviewItem>() {

        @Override
        public void onChanged(Change<? extends ReviewItem> arg0) {
          onSearch();   
        }
      
    });
  }

  /**
   * Both combos use one display rule: an item "name=a|b" shows as the name followed by a
   * zero-width space, with the tooltip "name - a,b". For example "CT=CT|CTA" shows "CT" with the
   * tooltip "CT - CT,CTA". The combo's value keeps the full string, and onSearch passes that
   * string on.
   */
  private void initialize_multisearch_combobox() {
    fxModalityCmb.setCellFactory( p -> {
      ListCell<String> cell = new ListCell<String>() {
        @Override
        public void updateItem(String name, boolean empty) {
          super.updateItem(name, empty);
          if (empty == false) {
            // The length check sends entries with more than one '=' or an empty keyword part, such
            // as "a=b=c" or "a=", to the plain branch, which shows the whole string.
            if(name.contains("=") && name.split("=").length==2){
              String[] substrs = name.split("=");
              setText(substrs[0]+"\u200B");
              String keywords = substrs[1].replace("|", ",");
              setTooltip(new Tooltip(substrs[0]+" - "+keywords));
            } else {
              setText(name);
              setTooltip(new Tooltip(name));
            }
          } else {
            // Cells are reused for other items, so an empty cell must clear both its text and its
            // tooltip.
            setText(null);
            setTooltip(null);
          }
        }
      };
      return cell;
    });
    // toString only checks for '=', so "a=b=c" shows as "a" in the editor although the list cell
    // shows it whole; fromString returns typed text unchanged, so typed values are stored as they
    // are.
    fxModalityCmb.getEditor().setTextFormatter(new TextFormatter<>( new StringConverter<String>(){
        @Override
        public String fromString( String arg0 ) {
          return arg0;
        }
        @Override
        public String toString( String arg0 ) {
          if ( arg0 == null ) return "";
          if ( arg0.contains("=") ) {
            String[] substrs = arg0.split("=");
            return substrs[0]+"\u200B";
          } else {
            return arg0;
          }
        }
      })
    );
    // Same display rules as the modality combo above.
    fxBodyPartCmb.setCellFactory( p -> {
      ListCell<String> cell = new ListCell<String>() {
        @Override
        public void updateItem(String name, boolean empty) {
          super.updateItem(name, empty);
          if (empty == false) {
            if(name.contains("=") && name.split("=").length==2){
              String[] substrs = name.split("=");
              setText(substrs[0]+"\u200B");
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
    fxBodyPartCmb.getEditor().setTextFormatter(new TextFormatter<>( new StringConverter<String>(){
        @Override
        public String fromString( String arg0 ) {
          return arg0;
        }
        @Override
        public String toString( String arg0 ) {
          if ( arg0 == null ) return "";
          if ( arg0.contains("=") ) {
            String[] substrs = arg0.split("=");
            return substrs[0]+"\u200B";
          } else {
            return arg0;
          }
        }
      })
    );
  }

  @Override
  public void afterInit() {
  }


  /**
   * Empties both tables, resets every filter to its default and runs a fresh search.
   */
  public void clearsearch() {
    fxWorklistTbv.getItems().clear();
    fxHistoryTbv.getItems().clear();
    onClear();
    onSearch();
  }


  public void applySearchStudyDate() {
    // The flag is held for all three setValue calls, so the listeners on the pickers and the combo
    // return at once instead of calling back in; getK fills the first picker and getV the second.
    bDoNotUpdateStudyDate = true;
    Pair<LocalDate,LocalDate> date =  Config.getInstance().getStudyDate();

    fxStudyDateDpk1.setValue( date.getK() );
    fxStudyDateDpk2.setValue( date.getV() );
    fxStudyDateCmb.setValue( Config.getInstance().getStudyDateComboString() );
    bDoNotUpdateStudyDate = false;
  }



  private void createTableColumn(TableView<StudyModel> tbv) {
    // Clearing first lets this be called again without adding the columns twice. Each column reads
    // a StudyModel property by name through PropertyValueFactory, and the two entries with width 0
    // request a preferred width of 0.
    tbv.getColumns().clear();

    List<worklistColumnProperty> listColProperty = new ArrayList<>();
    listColProperty.add( new worklistColumnProperty( "acsno", "Accession No.", 0,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "stdinstuid", "Study Instance UID", 0,   "-fx-alignment: CENTER-LEFT;" ));
    listColProperty.add( new worklistColumnProperty( "wkl", "Worklist", 100,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "openedtime", "Recent Opened Time", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "refPhysicianName", "Physician", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "operatorName", "Operator", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "pid", "Patient ID", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "pnm", "Patient Name", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "age", "Age", 70,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "sex", "Sex", 60,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "bodypart", "Body Part", 140,   "-fx-alignment: CENTER-LEFT;" ));
    listColProperty.add( new worklistColumnProperty( "modality", "Modality", 80,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "stddt", "Date/Time", 140,   "-fx-alignment: CENTER;" ));
    listColProperty.add( new worklistColumnProperty( "imgcnt", "Image\nCount", 70,   "-fx-alignment: CENTER;" ));

    for(worklistColumnProperty colProp : listColProperty) {
      TableColumn<StudyModel, String> tc = new TableColumn<>();

      tc.setCellValueFactory(new PropertyValueFactory<>( colProp.getPropertyName() ));
      tc.setText(colProp.getColumnTitle());
      tc.setPrefWidth( colProp.getColumnWidth() );
      tc.setStyle( colProp.getColumnStyle() );

      tbv.getColumns().add( tc );
    }
    // Indexes 2 and 3 depend on the order of the list above. The 'wkl' and 'openedtime' columns
    // are re-pointed to lookups in the recent-opened model, so any reordering of the list must
    // keep these indexes in step.
    TableColumn<StudyModel, String> tcWkl = (TableColumn<StudyModel, String>) tbv.getColumns().get(2);
    tcWkl.setCellValueFactory(  cellData -> {
      StudyModel smo = cellData.getValue();
      ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened(smo);        
      // A study with no review item shows an empty cell.
      if (item == null) return new SimpleStringProperty("");
      return new SimpleStringProperty(item.getWkl());
    });
    TableColumn<StudyModel, String> tcLastOpened = (TableColumn<StudyModel, String>) tbv.getColumns().get(3);
    tcLastOpened.setCellValueFactory( 
      cellData -> {
        StudyModel smo = cellData.getValue();
        ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened(smo);        
        if (item == null) return new SimpleStringProperty("");
        // Only the time of day of the last access is shown, as hours, minutes and seconds such as
        // 14:05:09; the date part is dropped.
        return new SimpleStringProperty(item.getLastAccessed().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
      }
    );
  }

  public void onSearch() {
    // The owner controller must be a ScnWorklistController, or this cast throws. The steps before
    // the thread starts run on the caller's thread and empty both tables at once.
    ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
    fxWorklistTbv.getItems().clear();
    fxHistoryTbv.getItems().clear();
    scnWkCtr.startSttbarPrgs();
    lbWorklistNoData.setVisible(false);
    
    Thread tr = new Thread( new Runnable() {
      @Override
      public void run() {
            final List<StudyModel> smos = new ArrayList<StudyModel>();
            try {
              String pid = fxPidTxf.getText();
              String pnm = fxPnmTxf.getText();
              String sex  = null;
              String mod  = fxModalityCmb.getSelectionModel().getSelectedItem();
              String bod  = fxBodyPartCmb.getSelectionModel().getSelectedItem();
              String physicianName  = fxPhysicianTxf.getText();
              String operatorTxf  = fxOperatorTxf.getText();
              String dt1 = ""; 
              String dt2 = "";

              // Empty text or one of the field's placeholder labels counts as no filter.
              pid = ( ((pid.isEmpty()) || pid.equals("차트번호") || pid.equals("Patient ID") ) ?null:pid);
              pnm = ( ((pnm.isEmpty()) || pnm.equals("이름") || pnm.equals("Patient Name") ) ?null:pnm);
              physicianName = ((physicianName.isEmpty()) ? null : physicianName);
              operatorTxf = ((operatorTxf.isEmpty()) ? null : operatorTxf);
              // No selection or "All" in a combo means no filter.
              mod = ( (mod == null || mod.equals("All"))) ? null:mod;
              bod = ( (bod == null || bod.equals("All"))) ? null:bod;

              // Each date is sent as eight digits of year, month and day with no separators; a
              // picker without a value leaves an empty string.
              if ( fxStudyDateDpk1.getValue() != null ) {
                DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
                LocalDate ldt = fxStudyDateDpk1.getValue();
                dt1 = ldt.format( sdf );
              }
              if ( fxStudyDateDpk2.getValue() != null ) {
                DateTimeFormatter sdf = DateTimeFormatter.ofPattern("yyyyMMdd");
                LocalDate ldt = fxStudyDateDpk2.getValue();
                dt2 = ldt.format( sdf );
              }
              // The model gets empty strings for the unused filters, except physicianName and
              // operatorTxf, which stay null when empty; sex is always an empty string here.
              pid =  (pid == null)?"":pid;
              pnm =  (pnm == null)?"":pnm;
              sex =  (sex == null)?"":sex;
              mod =  (mod == null)?"":mod;
              bod =  (bod == null)?"":bod;
              dt1 =  (dt1 == null)?"":dt1;
              dt2 =  (dt2 == null)?"":dt2;
              smos.addAll( GlobalVariables.getInstance().getRecentOpened().getRecentOpenedlist(pid, pnm, sex, mod, bod, physicianName, operatorTxf, dt1, dt2) );
              Platform.runLater( new Runnable() {
                @Override
                public void run() {
                  // setItems replaces the whole list. The no-data label shows only for zero
                  // results, and setSttbarPrgs(1) is called on both outcomes, matching the
                  // startSttbarPrgs call made before the thread.
                  fxWorklistTbv.setItems( FXCollections.observableArrayList( smos ) );
                  fxResCntLbl.setText( String.format( "Result : %d", smos.size() ) );
                  scnWkCtr.setSttbarPrgs(1);
                  lbWorklistNoData.setVisible(smos.size()==0);
                }
              });
            } catch (Exception ex) {
              // On failure the table stays empty, the no-data label stays hidden, and the
              // exception message is shown in a warning box.
              log.trace( "worklist search : {}", ex);
              ex.printStackTrace();
              Platform.runLater( new Runnable() {
                @Override
                public void run() {
                  lbWorklistNoData.setVisible( false );
                  scnWkCtr.setSttbarPrgs(1);
                  MyFxAlert.showWarningBox( "Search failed. "+ex.getMessage(), MyFxAlert.NORMAL_WAIT );
                }
              });
            }
      }
    });
    // A daemon thread does not keep the JVM alive when the application exits.
    tr.setDaemon(true);
    tr.start();
  }

  public Thread onSearchHistory(ReviewItem item) {
  // Returns null when there is nothing to look up, and otherwise returns the started thread so a
  // caller can join it. Nothing is locked on this early return.
  if(item == null || item.getSmo() == null) return null; 

    GlobalVariables gv = GlobalVariables.getInstance();
    ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
    final String pid = item.getSmo().getPid();
    final String pnm = item.getSmo().getPnm();
    final String stdinstuid = item.getSmo().getStdinstuid();
    final MyFxController myfxctr = this;

    // The history lock is taken before the thread starts and released in the thread's finally
    // block, so an archive call that throws still releases it.
    scnWkCtr.lockSearchingHistory();
    // Clearing is posted to the FX thread because this method runs on the selection listener's
    // worker thread.
    Platform.runLater( () -> fxHistoryTbv.getItems().clear() );
    Thread tr = new Thread( new Runnable() {
      @Override
      public void run() {
        try {
        // The item's worklist name, compared without regard to case, picks the archive: IVIEW uses
        // ArchiveIViewSmb on the IView database, and MVIEW uses ArchiveMViewSsh with the global
        // SSH host, user and password. Any other name, or a missing database, loads nothing and
        // leaves the history table empty.
        if( item.getWkl().compareToIgnoreCase("IVIEW") == 0) {
          DatabaseModel dbmo = gv.getDbIView();
          if( dbmo != null ) {
            IntegerProperty total = new SimpleIntegerProperty( 0 ), current = new SimpleIntegerProperty( 0 );
            IArchiveBase arcv = new ArchiveIViewSmb( dbmo, null );
            List<StudyModel> ms = arcv.getStudyHistory( pid );
            // The history is stored in PatientHistory under the worklist name and patient ID. The
            // side panel's history view for this controller's stage is then reset for the same
            // patient on the FX thread, together with the table.
            PatientHistory.getInstance().set( item.getWkl(), pid, ms );
            final HistoryViewModel hv = gv.getMainStgInst( myfxctr.getStage() ).getScnLayoutController().getLySideCtr().getHistoryViewModel();
            Platform.runLater( new Runnable() {
              @Override
              public void run() {    
                fxHistoryTbv.setItems( FXCollections.observableArrayList( ms ) );
                fxHisCntLbl.setText( String.format( "History : %d", ms.size() ) );
                hv.resetPatientHistoryView( item.getWkl(), pnm, pid, stdinstuid );
              }
            });
          } 
        } else if ( item.getWkl().compareToIgnoreCase("MVIEW") == 0) {
          DatabaseModel dbmo = gv.getDb();
          if( dbmo != null ) {
            final String host = gv.getSshHost();
            final String usr = gv.getSshUsr();
            final String pwd = gv.getSshPwd();
            IArchiveBase arcv = new ArchiveMViewSsh( dbmo, usr, host, pwd, null );
            List<StudyModel> ms = arcv.getStudyHistory( pid );
            // Same storage and view update as the IVIEW branch.
            PatientHistory.getInstance().set( item.getWkl(), pid, ms );
            final HistoryViewModel hv = gv.getMainStgInst( myfxctr.getStage() ).getScnLayoutController().getLySideCtr().getHistoryViewModel();
            Platform.runLater( new Runnable() {
              @Override
              public void run() {    
                fxHistoryTbv.setItems( FXCollections.observableArrayList( ms ) );
                fxHisCntLbl.setText( String.format( "History : %d", ms.size() ) );
                hv.resetPatientHistoryView( item.getWkl(), pnm, pid, stdinstuid );
              }
            });
          }
        }
        } finally {
          scnWkCtr.unlockSearchingHistory(); 
        }
      }
    } );
    tr.setDaemon( true );
    tr.start();
    return tr; // return thread to wait
  }

  private void onClear() {
    // The text fields fire no listeners here. Setting the date combo and pickers goes through the
    // listeners registered in initialize, so these calls can run applySearchStudyDate.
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

  
  @Override
  public void onGetSeriesImages(StudyModel smo, boolean bChangeScn) {
    // Uses the active main stage, which need not be this controller's own stage.
    GlobalVariables gv = GlobalVariables.getInstance();
    MainStgInst mainStg = gv.getActiveMainStgInst();
    ScnLayoutController scnLyCnt = mainStg.getScnLayoutController();
    VwLayoutContController lyContControl = scnLyCnt.getLayoutController();

    // The review item is looked up by patient ID alone, so the worklist type comes from the item
    // found for that patient.
    ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened( smo.getPid() );        
    
    if (item == null) return;

    if( item.getWkl().compareToIgnoreCase("IVIEW") == 0) {
      DatabaseModel dbmo = GlobalVariables.getInstance().getDbIView();
      if( dbmo == null ) return; // no database connection
      // IVIEW studies are pulled through the layout controller's SMB path with the IView database.
      lyContControl.pullDcmSmb_new(smo, item.getWkl(), dbmo );
    }
    else if( item.getWkl().compareToIgnoreCase("MVIEW") == 0) { 
      DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
      if( dbmo == null ) return; // no database connection
      // MVIEW first switches the scene, then resolves the DICOM paths over SSH on the calling
      // thread, and then fetches and displays them on a new thread.
      lyContControl.changeScene( smo, item.getWkl() );
      Map<String, Object> map = lyContControl.getDicomPathSshMView( smo, item.getWkl(), dbmo );
      new Thread( () -> lyContControl.getDicomAndDisplayMView( map ) ).start();
    }
  }
}
