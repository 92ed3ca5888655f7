/*
 * Runs a popup that edits how images are converted or captured and where the result goes. On
 * initialize it parses the stored setting string from Config into a ConvertSetting and selects the
 * matching radio buttons and check boxes. It then fills the save path field and binds each option
 * pane's visibility to its mode button. OK reads the controls back into the same ConvertSetting,
 * writes its serialized form to Config, saves and closes. Cancel closes without touching the
 * convert setting, but a folder picked with the browse button is already stored in Config.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.net.URL;
import java.util.EnumSet;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.CaptureInclude;
import elbelor.cmn.Enums.CaptureOutput;
import elbelor.cmn.Enums.CaptureSize;
import elbelor.cmn.Enums.CaptureType;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.mod.ConvertSetting;

public class PopConvertSettingController extends MyFxSceneController {


	@FXML private ToggleGroup convertarea;
	@FXML private ToggleGroup capturearea;

	@FXML private ToggleGroup image;
	@FXML private ToggleGroup size;

	@FXML private ToggleGroup save;
	
	@FXML private RadioButton rbConvert;
	@FXML private RadioButton rbCapture;

	@FXML private RadioButton rbCurrentImage;
	@FXML private RadioButton rbAllImage;

	@FXML private RadioButton rbCurrentCell;
	@FXML private RadioButton rbAllCell;

	@FXML private RadioButton rbImageSize;
	@FXML private RadioButton rbCellSize;

	@FXML private CheckBox cbOverlay;
	@FXML private CheckBox cbAnnotation;
	@FXML private CheckBox cbRuler;

	@FXML private RadioButton rbPng;
	@FXML private RadioButton rbJpg;
	@FXML private RadioButton rbDcm;
	@FXML private RadioButton rbUpload;
	@FXML private RadioButton rbClipboard;

	@FXML private VBox stackOptionConvert;
	@FXML private VBox stackOptionCaption;
	
	@FXML private TextField tfSavePath;
	@FXML private Button btnSavePath;
	@FXML private Button btnOK;
	@FXML private Button btnCancel;
	
	/**
	 * Holds the loaded setting between initialize and OK, so any value the controls do not
	 * override is written back as it was loaded.
	 */
	ConvertSetting convertSetting = new ConvertSetting();
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		convertSetting.loadFromConfig(Config.getInstance().getString("mView/convert"));

		// ToggleGroup image : select mode
		image.selectToggle(convertSetting.isConvert() ? rbConvert : rbCapture);

		// ToggleGroup target : current or all
		switch(convertSetting.getCaptureType()) {
		// Raw types select in the convert-area group and cell types in the capture-area group, so
		// the group for the other mode is not set here.
		case currentRaw : convertarea.selectToggle(rbCurrentImage) ; break;
		case allRaw : convertarea.selectToggle(rbAllImage); break;
		case currentCell: capturearea.selectToggle(rbCurrentCell); break;
		case allCell: capturearea.selectToggle(rbAllCell); break;
		// Any other type leaves both area groups as they were.
		default: 
		}

		// ToggleGroup size 
		switch(convertSetting.getCaptureSize()) {
		case image: size.selectToggle(rbImageSize); break;
		case cell: size.selectToggle(rbCellSize); break;
		default:
		}
		
		cbOverlay.setSelected(convertSetting.getCaptureIncludes().contains(CaptureInclude.overlay));
		cbAnnotation.setSelected(convertSetting.getCaptureIncludes().contains(CaptureInclude.annotation));
		cbRuler.setSelected(convertSetting.getCaptureIncludes().contains(CaptureInclude.ruler));
		
		// ToggleGroup save
		switch(convertSetting.getCaptureOutput()) {
		case png: save.selectToggle(rbPng); break;
		case jpeg: save.selectToggle(rbJpg); break;
		case dicom: save.selectToggle(rbDcm); break;
		case upload: save.selectToggle(rbUpload); break;
		case clipboard: save.selectToggle(rbClipboard) ; break;
		// Unlike the other groups, an unmatched output falls back to PNG, so the save group gets a
		// selection.
		default : save.selectToggle(rbPng);
		}
		// save path
		String path = Config.getInstance().getString("mView/lastpath/convert");
		if (path.isBlank()) {
			// A blank stored path falls back to a Convert folder under the working directory with
			// forward slashes, e.g. user.dir C:\app gives /C:/app/Convert/.
			path = "/" + System.getProperty("user.dir").replace("\\", "/") + "/Convert/";
		}
		tfSavePath.setText(path);
		tfSavePath.selectEnd();
		
		// Because of the binding, only the option pane for the selected mode shows, and it follows
		// later radio changes without extra handlers.
		stackOptionConvert.visibleProperty().bind(rbConvert.selectedProperty());
		stackOptionCaption.visibleProperty().bind(rbCapture.selectedProperty());
		
		btnSavePath.setOnAction(e -> onChangeSavePath());
		btnOK.setOnAction(e -> onApplyChanges());
		btnCancel.setOnAction(e -> closePopConfig());
	}

	@Override
	public void afterInit() {
		super.afterInit();
	}
	
	private void onChangeSavePath() {
		DirectoryChooser dirChooser = new DirectoryChooser();
		dirChooser.setTitle("Select Storage Directory...");
		
        // set default location information 
		String sdir = Config.getInstance().getString("mView/lastpath/convert");
        File fdir = new File(sdir);
		// A stored folder that does not exist is replaced by the default Convert folder, which is
		// created on disk so the chooser can open in it.
		if (!fdir.exists()) {
			// make default path
			sdir = "/" + System.getProperty("user.dir").replace("\\", "/") + "/Convert/";
			fdir = new File(sdir);
			fdir.mkdirs();
		}
        dirChooser.setInitialDirectory(fdir);
        File fdirsel = dirChooser.showDialog(getScene().getWindow());
		// A cancelled dialog returns null and leaves both the field and the config untouched.
		if (fdirsel != null) {
			tfSavePath.setText(fdirsel.getAbsolutePath());
			tfSavePath.selectEnd();
			// The chosen folder is persisted at once, whether or not OK is pressed later.
			Config.getInstance().setString("mView/lastpath/convert", fdirsel.getAbsolutePath());
			Config.getInstance().Save(null);
		}
		
	}
	
	private void onApplyChanges() {
		// ToggleGroup image : select mode	
		if (image.getSelectedToggle() == rbConvert) {
			// Only the area group of the chosen mode is read; if it has no selection, the loaded
			// capture type stays.
			Toggle currentArea = convertarea.getSelectedToggle();
			if(currentArea == rbCurrentImage ) convertSetting.setCaptureType(CaptureType.currentRaw);
			else if (currentArea == rbAllImage ) convertSetting.setCaptureType(CaptureType.allRaw);
		}
		else {
			Toggle currentArea = capturearea.getSelectedToggle();
			if(currentArea  == rbCurrentCell ) convertSetting.setCaptureType(CaptureType.currentCell);
			else if (currentArea == rbAllCell ) convertSetting.setCaptureType(CaptureType.allCell);
		}
		
		// ToggleGroup size 
		Toggle currentSize = size.getSelectedToggle();
		if(currentSize == rbImageSize ) convertSetting.setCaptureSize(CaptureSize.image);
		else if (currentSize == rbCellSize ) convertSetting.setCaptureSize(CaptureSize.cell);

		// Includes are rebuilt from scratch, so an unchecked box removes that item from the stored
		// set.
		EnumSet<CaptureInclude> includes = EnumSet.noneOf(CaptureInclude.class);
		if (cbAnnotation.isSelected()) includes.add(CaptureInclude.annotation);
		if (cbOverlay.isSelected()) includes.add(CaptureInclude.overlay);
		if (cbRuler.isSelected()) includes.add(CaptureInclude.ruler);
		convertSetting.setCaptureIncludes(includes);

		
		// ToggleGroup save
		Toggle currentSave = save.getSelectedToggle();
		// If no output is selected, the previously loaded output is kept.
		if (currentSave == rbPng) convertSetting.setCaptureOutput(CaptureOutput.png);
		else if (currentSave == rbJpg) convertSetting.setCaptureOutput(CaptureOutput.jpeg);
		else if (currentSave == rbDcm) convertSetting.setCaptureOutput(CaptureOutput.dicom);
		else if (currentSave == rbUpload) convertSetting.setCaptureOutput((CaptureOutput.upload));
		else if (currentSave == rbClipboard) convertSetting.setCaptureOutput((CaptureOutput.clipboard));

		// save to config
		Config.getInstance().setString("mView/convert", convertSetting.saveToConfig());
		Config.getInstance().Save(null);
		this.closePopConfig(); 
	}
	
	/**
	 * Closes the popup's own window through the OK button's scene, so both OK and Cancel end here.
	 */
	private void closePopConfig() {
		Stage stg = (Stage)btnOK.getScene().getWindow();
		stg.close();
	}
	
}
