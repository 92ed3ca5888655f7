/*
 * Shows the DICOM data elements of one data set in two tables: one with every element and one with
 * a fixed subset of commonly used tag names. setDcmDataSet fills the two backing lists, resets the
 * search and works out a default export file name. onSearch filters both lists by a
 * case-insensitive substring of tag name or value. The clipboard and export actions format the
 * visible rows of the selected tab on a background thread, then hand the result back to the FX
 * thread through Platform.runLater.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.FileChooser;

import elbelor.cmn.Config;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmDataSet;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.GlobalVariables;

public class PopDcmAttrController extends MyFxSceneController{
    @FXML
    TabPane fxTabPn;
    @FXML
    TableView<DcmDataElement> fxTbvAll;
    @FXML
    TableView<DcmDataElement> fxTbvSummary;

    @FXML
    TextField fxTfSearch;    

	/**
	 * Unfiltered source lists that onSearch filters; the table items are always fresh copies, so
	 * filtering never shrinks these lists.
	 */
	private List<DcmDataElement> desAll=new ArrayList<DcmDataElement>();
	private List<DcmDataElement> desSummary=new ArrayList<DcmDataElement>();
	
	/**
	 * Stays empty until setDcmDataSet runs; it then holds "PatientID PatientName" trimmed, which
	 * the save dialog proposes as the file name.
	 */
	protected String defaultExportfilename="";
    
    public PopDcmAttrController(){
    	super();
   }
		
	@Override
	public void initialize(URL location, ResourceBundle resources) {	
		// Both tables get the same column layout and must be set up before any items are assigned,
		// because the setup clears items and columns.
		setFxColPropertyFactory(fxTbvAll);
		setFxColPropertyFactory(fxTbvSummary);

    	// Ctrl+C in either table copies that table's own selection, independent of the Clipboard
    	// button, which copies every visible row.
    	KeyCodeCombination keyCodeCopy = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
    	fxTbvSummary.setOnKeyPressed(event -> {
            if (keyCodeCopy.match(event)) {
            	MyFxGui.copySelectionToClipboard(fxTbvSummary);
            }
        });
    	fxTbvAll.setOnKeyPressed(event -> {
            if (keyCodeCopy.match(event)) {
            	MyFxGui.copySelectionToClipboard(fxTbvAll);
            }
        });
    	
       	
       	// Fills the tables from the backing lists, which are still empty at this point unless data
       	// was set earlier.
       	onSearch();
	}

	@Override
	public void afterInit() {
		
	}
		
	@FXML
	public void onClearSearch() {
		fxTfSearch.setText("");
		onSearch();
	}
	
	@FXML	
	void onSearch() {
		// The search text is trimmed and lowercased, and each tag name and value is lowercased
		// too. So " UID " becomes "uid" and matches the tag "StudyInstanceUID" through
		// "studyinstanceuid".
		String strSearch=fxTfSearch.getText().trim().toLowerCase();
		if(strSearch.isEmpty()) {
			fxTbvAll.setItems(FXCollections.observableArrayList(desAll));
			fxTbvSummary.setItems(FXCollections.observableArrayList(desSummary));
			return;
		}		
		// The full value va is searched, not the shortened va_ellipsis shown in the Value column,
		// so a row can match on text that the cell does not display.
		List<DcmDataElement> searchAll=desAll.stream().filter(de->{
			return (de.getTg().toLowerCase().contains(strSearch) || de.getVa().toLowerCase().contains(strSearch));
		}).collect(Collectors.toList());

		List<DcmDataElement> searchSummary=desSummary.stream().filter(de->{
			return (de.getTg().toLowerCase().contains(strSearch) || de.getVa().toLowerCase().contains(strSearch));
		}).collect(Collectors.toList());

		fxTbvAll.setItems(FXCollections.observableArrayList(searchAll));
		fxTbvSummary.setItems(FXCollections.observableArrayList(searchSummary));
	}
	
	/**
	 * Builds six columns and nests Group and Element under a "Hexadecimal" header, giving the
	 * order Tag Name, Hexadecimal(Group, Element), VR, VL, Value. Each column reads its cell
	 * through PropertyValueFactory by the property name given.
	 */
	public void setFxColPropertyFactory(TableView<DcmDataElement> tbv) { 	
		// Clearing first means a repeated call rebuilds the columns instead of appending a second
		// set.
		tbv.getItems().clear();
		tbv.getColumns().clear();	
		TableColumn[] tc=new TableColumn[6];

		TableColumn<DcmDataElement, String> tHex=new TableColumn<DcmDataElement, String>();
		tHex.setText("Hexadecimal");
		
		for(int i=0;i<6;i++) {
			tc[i]=new TableColumn<DcmDataElement, String>();
		}		

		tbv.getColumns().add(tc[0]);	
		tHex.getColumns().addAll(tc[1],tc[2]);
		tbv.getColumns().add(tHex);
		for(int i=3;i<6;i++) {
			tbv.getColumns().add(tc[i]);
		}
		
		tc[0].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("tg"));
		tc[1].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("gr"));
		tc[2].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("el"));
		tc[3].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("vr"));
		tc[4].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("vl"));
		tc[5].setCellValueFactory(new PropertyValueFactory<DcmDataElement, String>("va_ellipsis"));

		tc[0].setText("Tag Name");
		tc[1].setText("Group");
		tc[2].setText("Element");
		tc[3].setText("VR");
		tc[4].setText("VL");
		tc[5].setText("Value");

		tc[0].setPrefWidth(150);
		tc[1].setPrefWidth(60);
		tc[2].setPrefWidth(60);
		tc[3].setPrefWidth(40);
		tc[4].setPrefWidth(40);
		tc[5].setPrefWidth(400);
		
		tc[1].setStyle( "-fx-alignment: CENTER;");
		tc[2].setStyle( "-fx-alignment: CENTER;");
		tc[3].setStyle( "-fx-alignment: CENTER;");
		tc[4].setStyle( "-fx-alignment: CENTER-RIGHT;");
	}	

	
	/**
	 * A null data set is ignored, and the tables keep whatever they showed before.
	 */
	public void setDcmDataSet(DcmDataSet ds) {
		if(ds==null) {
			return;
		}
		desAll=ds.getDataElements();
		// The summary is rebuilt in the data set's own order, and an element is added once for
		// each occurrence of a listed tag name.
		desSummary.clear();
		// the summary tab only shows a fixed set of commonly used attributes
		for(DcmDataElement de:desAll) {
			if( de.getTg().equals("StudyInstanceUID") || de.getTg().equals("SeriesInstanceUID") || de.getTg().equals("SOPInstanceUID") || 
				de.getTg().equals("SeriesNumber") || de.getTg().equals("PatientID") || de.getTg().equals("PatientName") ||
				de.getTg().equals("PatientBirthDate") || de.getTg().equals("PatientSex") || de.getTg().equals("StudyDate") ||
				de.getTg().equals("StudyTime") || de.getTg().equals("Modality") || de.getTg().equals("BodyPartExamined") || 
				de.getTg().equals("Manufacturer") || de.getTg().equals("StationName") || de.getTg().equals("TransducerType") || 
				de.getTg().equals("InstitutionName") || de.getTg().equals("PhotometricInterpretation") || de.getTg().equals("NumberOfFrames") || 
				de.getTg().equals("SamplesPerPixel") || de.getTg().equals("BitsAllocated") || de.getTg().equals("BitsStored") ||
				de.getTg().equals("PixelSpacing") || de.getTg().equals("PhysicalDeltaX") || de.getTg().equals("PhysicalDeltaY") ||
				de.getTg().equals("PhysicalUnitsXDirection") || de.getTg().equals("PhysicalUnitsYDirection") || de.getTg().equals("PixelAspectRatio") || 
				de.getTg().equals("SliceThickness") || de.getTg().equals("ViewPosition") || de.getTg().equals("ImageLaterality") || 
				de.getTg().equals("ProtocolName") || de.getTg().equals("SeriesDescription")			
			) {
				desSummary.add(de);
			}
		}
		// Clearing the search box and assigning the full lists directly makes any filter from a
		// previous data set disappear.
		fxTfSearch.setText("");
		fxTbvAll.setItems(FXCollections.observableArrayList(desAll));
		fxTbvSummary.setItems(FXCollections.observableArrayList(desSummary));
		
		// With PatientID "123" and a missing PatientName (default ""), the name is "123 " and
		// trimming leaves "123"; if both are missing it is "".
		defaultExportfilename=ds.findValue("PatientID", "")+" "+ds.findValue("PatientName", "");
		defaultExportfilename=defaultExportfilename.trim();
	}



	@FXML
	public void onActionClose(ActionEvent e) {
		GlobalVariables.getInstance().hidePopupDcmAttrDlg();
	}
	
	@FXML
	public void onClipboard(ActionEvent e) {
		Thread tr=new Thread(new Runnable() {	  
	    	@Override
	    	public void run(){
			try {
				ObservableList<DcmDataElement> des=null;
	    			// Tab index 0, or -1 when nothing is selected, takes the all-elements table;
	    			// any greater index takes the summary. Only the rows currently shown, meaning
	    			// those left after filtering, are copied.
	    			int n=fxTabPn.getSelectionModel().getSelectedIndex();
	    			if(n>0) {
	    				des=fxTbvSummary.getItems();
	    			}else {
	    				des=fxTbvAll.getItems();
	    			}				
				String ss="";
				for(DcmDataElement de:des) {
					String tg=de.getTg(); 
					String gr=de.getGr();
					String el=de.getEl();
					String vr=de.getVr();
					int vl=de.getVl();
					String va=de.getVa();
					// One line per element, for example gr "0010", el "0020", vr "LO", vl 8, tg
					// "PatientID" and va "ABC" give "0010 0020 LO(8) PatientID : ABC".
					String s=gr+" "+el+" "+vr+"("+Integer.toString(vl)+") "+tg+" : "+va;
					// Each line ends with CRLF, including the last one.
					ss=ss+s+"\r\n";
				}
				final String strResult=ss;
				// The clipboard and the alert are touched only inside runLater because they have
				// to be used on the FX application thread.
				Platform.runLater(()->{
			        final ClipboardContent clipboardContent = new ClipboardContent();
					clipboardContent.putString(strResult);
					Clipboard.getSystemClipboard().setContent(clipboardContent);
					MyFxAlert.showMsgBox("Export to clipboard done", MyFxAlert.NORMAL_WAIT);
				});
			}catch(Exception e) {
				// Failures are only logged; the user sees no message in this case.
				log.trace("Export Dicom Attribute to clipboard  : "+e.getMessage());
				e.printStackTrace();
			} 
	    	}});
		tr.start();		
	}
	
	@FXML
	public void onExport(ActionEvent e) {
		Config cfg=Config.getInstance();
			FileChooser fileChooser=new FileChooser();
			fileChooser.setTitle("Save file");			
			FileChooser.ExtensionFilter textFileFilter=new FileChooser.ExtensionFilter("Text File", "*.txt");	
			fileChooser.getExtensionFilters().add(textFileFilter);
			fileChooser.setSelectedExtensionFilter(textFileFilter);
			fileChooser.setInitialFileName(defaultExportfilename);
			// The last-used directory comes from the config and is applied only if it is non-blank
			// and still exists.
			if(!cfg.getString("mView/lastpath/dicomattribute").isBlank()) {
				File f=new File(cfg.getString("mView/lastpath/dicomattribute"));
				if(f.exists()) {
					fileChooser.setInitialDirectory(f);
				}
			} 		
			File selectedFile=null;
			try{
				selectedFile=fileChooser.showSaveDialog(getScene().getWindow());
			}catch(IllegalArgumentException ex) {
				log.trace("Dicom Attribute fileChooser : "+ex.getMessage());
				ex.printStackTrace();
				fileChooser.setInitialDirectory(null);
				selectedFile=fileChooser.showSaveDialog(getScene().getWindow());
			}
			// A cancelled dialog returns null and ends the export with nothing written.
			if(selectedFile==null) {
				return;
			}		
			
			// The config is saved only when the chosen directory differs from the stored one, so
			// saving repeatedly to the same folder does not rewrite the config.
			if(!selectedFile.getParentFile().getPath().equals(cfg.getString("mView/lastpath/dicomattribute"))) {
				cfg.setString("mView/lastpath/dicomattribute", selectedFile.getParentFile().getPath());
				cfg.Save(null);
			}
			
			// The path is copied into a final local so the background thread can capture it.
			final String filename=selectedFile.getPath(); 
			Thread tr=new Thread(new Runnable() {
	    	@Override
	    	public void run(){
			try {
				ObservableList<DcmDataElement> des=null;
	    			int n=fxTabPn.getSelectionModel().getSelectedIndex();
	    			if(n>0) {
	    				des=fxTbvSummary.getItems();
	    			}else {
	    				des=fxTbvAll.getItems();
	    			}
				String ss="";
				for(DcmDataElement de:des) {
					String tg=de.getTg(); 
					String gr=de.getGr();
					String el=de.getEl();
					String vr=de.getVr();
					int vl=de.getVl();
					String va=de.getVa();
					String s=gr+" "+el+" "+vr+"("+Integer.toString(vl)+") "+tg+" : "+va;
					ss=ss+s+"\r\n";
				}
				// Try-with-resources closes the writer even when writing fails. FileWriter encodes
				// with the JVM's default charset.
				try(Writer wtr=new FileWriter(filename)) {
					char[] swbuf=ss.toCharArray();
					wtr.write(swbuf);
					wtr.flush();
					wtr.close();
				}
				// The success box receives the file path so it can be shown or opened.
				Platform.runLater(()->MyFxAlert.showOpenBox("Export done",filename,MyFxAlert.NORMAL_WAIT));
			}catch(IOException e) {
				log.trace("Dicom Attribute save : "+e.getMessage());
				e.printStackTrace();
				// Write errors go to the log and are also shown to the user on the FX thread with
				// the exception message.
				Platform.runLater(()->MyFxAlert.showMsgBox("Export failed : "+e.getMessage(), MyFxAlert.NORMAL_WAIT));
			} 
	    	}});
		tr.start();		

	}

}
