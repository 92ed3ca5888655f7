/*
 * Drives a popup that edits the patient and study attributes of one study model. initialize fills
 * the sex, modality and body-part choices; setStudyModel or afterInit then copies the model into
 * paired read-only "cur" fields and editable "new" fields. onOK compares each pair, puts only the
 * differing values into a DICOM Attributes set and sends it with DcmVtkLib.modifyStudy. Only when
 * the server reports success are the queued model setters run, ok set to true and the stage
 * closed. The smo field is the shared state, and onOK does nothing until it is set.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;

import elbelor.cmn.Config;
import elbelor.dcm.DcmVtkLib;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.vm.StudyModel;
import elbelor.mview.GlobalVariables;
import elbelor.util.EtcUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/**
 * 파일명 : PopModifyStudyController.java
 * 
 */
public class PopModifyStudyController extends MyFxSceneController {

	@FXML
	private TextField newAge;

	@FXML
	private ComboBox<String> newBodypart;

	@FXML
	private DatePicker newBirth;

	@FXML
	private DatePicker newStudyDate;

	@FXML
	private TextField newID;

	@FXML
	private Button btnCalcAge;
	
	@FXML
	private TextField curAge;

	@FXML
	private TextField curBodypart;

	@FXML
	private TextField curPhysician;

	@FXML
	private TextField newPhysician;

	@FXML
	private TextField curOperator;

	@FXML
	private TextField newOperator;

	@FXML
	private ComboBox<String> newModality;
	
	@FXML
	private TextField curName;

	@FXML
	private TextField curModifiedName;

	@FXML
	private TextField curID;

	@FXML
	private TextField curSex;

	@FXML
	private TextField newName;

	@FXML
	private TextField newModifiedName;
	
	@FXML
	private TextField curBirth;

	@FXML
	private TextField curModality;

	@FXML
	private TextField curStudyDate;

	@FXML
	private TextField curStudyDescription;

	@FXML
	private TextField newStudyDescription;

	@FXML
	private TextField curSeriesDescription;

	@FXML
	private TextField newSeriesDescription;

	@FXML
	private ComboBox<String> newSex;

	/**
	 * Study being edited; while null, fillData clears every field and onOK returns at once.
	 */
	private StudyModel smo = null;

	/**
	 * Stays false unless the server accepted a change, so a caller can watch it to tell OK from
	 * Cancel.
	 */
	public BooleanProperty ok = new SimpleBooleanProperty(false);

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		Config cfg = Config.getInstance();

		// Fixed sex choices; fillData appends any other value the model holds.
		newSex.getItems().addAll("M", "F", "O");
		
		// config entries may be "CODE=label"; keep only the code part
		String[] modalityTypes = cfg.getString("common/dicom/type/modality").split(",");
		// "CT=label" becomes "CT"; entries without "=" stay whole, and so do "A=B=C" (three parts)
		// and "CT=" (split drops the trailing empty part, leaving one).
		for(int n=0;n<modalityTypes.length;n++) {
			String modality = modalityTypes[n];
			if(modality.contains("=") && modality.split("=").length == 2) {
				modalityTypes[n] = modality.split("=")[0];
			}
		}
		newModality.getItems().addAll(modalityTypes);
		
		// Same code-only rule as for modalities.
		String[] bodypartTypes = cfg.getString("common/dicom/type/bodypart").split(",");
		for(int n=0;n<bodypartTypes.length;n++) {
			String bodypart = bodypartTypes[n];
			if(bodypart.contains("=") && bodypart.split("=").length == 2) {
				bodypartTypes[n] = bodypart.split("=")[0];
			}
		}
		newBodypart.getItems().addAll(bodypartTypes);
		
		MyFxGui.setupDatePicker(newBirth);
		MyFxGui.setupDatePicker(newStudyDate);

		btnCalcAge.setOnAction(e -> onCalcAge());
	}

	@Override
	public void afterInit() {
		// Reloads from smo, so a model given before the scene finished loading is shown once the
		// controls exist.
		fillData(smo);
	}

	/**
	 * OK button
	 */
	@FXML
	protected void onOK() {
		if (smo == null) return;
		
		Attributes attr = new Attributes();
		// model updates are applied only after the server accepts the change
		List<Runnable> updates = new ArrayList<>();
		// checking changes

		if(!curID.getText().equals(newID.getText())) {
			// Text fields are compared as plain strings, so any edit, including added spaces,
			// counts as a change.
			attr.setValue(Tag.PatientID, VR.LO, newID.getText());
			updates.add(() -> smo.setPid(newID.getText()));
		}
		if(!curName.getText().equals(newName.getText())) {
			attr.setValue(Tag.PatientName, VR.PN, newName.getText());
			updates.add(() -> smo.setPnm(newName.getText()));
		}
		if(!curModifiedName.getText().equals(newModifiedName.getText())) {
			attr.setValue(Tag.OtherPatientNames, VR.PN, newModifiedName.getText());
			updates.add(() -> smo.setModifiedName(newModifiedName.getText()));
		}
		
		// DICOM DA form, e.g. a birth date of 7 March 1980 is sent as "19800307".
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMdd");

		LocalDate curBirthDate = EtcUtil.str2localdate(curBirth.getText());
		LocalDate newBirthDate = newBirth.getValue();
		// A null picker value counts as no change, so clearing the date sends nothing.
		if(newBirthDate != null && !newBirthDate.equals(curBirthDate)) {
			attr.setString(Tag.PatientBirthDate, VR.DA, newBirthDate.format(formatter));
			updates.add(() -> smo.setBirthday(newBirthDate.format(formatter)));
		}
		
		if(!curAge.getText().equals(newAge.getText())) {
			// PatientAge is sent as a three-digit AS value with a unit (e.g. "45" becomes "045Y"),
			// while the model keeps the plain number shown in the field.
			attr.setString(Tag.PatientAge, VR.AS, toAgeString(newAge.getText()));
			updates.add(() -> smo.setAge(newAge.getText()));
		}
		// equals(null) is false, so an empty sex selection counts as a change and null is written.
		if(!curSex.getText().equals(newSex.getValue())) {
			attr.setString(Tag.PatientSex, VR.CS, newSex.getValue());
			updates.add(() -> smo.setSex(newSex.getValue()));
		}
		
		if(!curBodypart.getText().equals(newBodypart.getValue())) {
			attr.setString(Tag.BodyPartExamined, VR.CS, newBodypart.getValue());
			updates.add(() -> smo.setBodypart(newBodypart.getValue()));
		}
		if(!curModality.getText().equals(newModality.getValue())) {
			attr.setString(Tag.Modality, VR.CS, newModality.getValue());
			updates.add(() -> smo.setModality(newModality.getValue()));
		}
		
		if(!curPhysician.getText().equals(newPhysician.getText())) {
			attr.setValue(Tag.ReferringPhysicianName, VR.PN, newPhysician.getText());
			updates.add(() -> smo.setRefPhysicianName(newPhysician.getText()));
		}
		if(!curOperator.getText().equals(newOperator.getText())) {
			attr.setValue(Tag.OperatorsName, VR.PN, newOperator.getText());
			updates.add(() -> smo.setOperatorName(newOperator.getText()));
		}

		LocalDate curStudy = EtcUtil.str2localdate(curStudyDate.getText());
		LocalDate newStudy = newStudyDate.getValue();
		if(newStudy != null && !newStudy.equals(curStudy)) {
			attr.setString(Tag.StudyDate, VR.DA, newStudy.format(formatter));
			updates.add(() -> smo.setStddt(newStudy.format(formatter)));
		}
		
		if(!curStudyDescription.getText().equals(newStudyDescription.getText())) {
			attr.setString(Tag.StudyDescription, VR.LO, newStudyDescription.getText());
			updates.add(() -> smo.setStudyDescription(newStudyDescription.getText()));
		}
		
		if(!curSeriesDescription.getText().equals(newSeriesDescription.getText())) {
			attr.setString(Tag.SeriesDescription, VR.LO, newSeriesDescription.getText());
			updates.add(() -> smo.setSeriesDescription(newSeriesDescription.getText()));
		}
		
		// check for checking all fields are not changed
		if(attr.size() == 0) {
			// An empty Attributes set means no pair differed, so nothing is sent to the server.
			MyFxAlert.showWarningBox("No changes have been made. (All are the same as before)", MyFxAlert.NORMAL_WAIT);
			return;
		}

		// send attr to dcm server
		
		Pair<Boolean, String> result = DcmVtkLib.modifyStudy(
				GlobalVariables.getInstance().getLoginUsr(), 
				smo.getStdinstuid(), 
				attr
				);

		// getK holds the success flag and getV the server's message shown on failure.
		if(result.getK()) {
			// Setters run in the order the fields were checked, and only now, so a failed request
			// leaves the model as it was.
			for(Runnable update : updates) {
				update.run();
			}
			// PatientID is written to the model again even when unchanged, which then stores the
			// same value.
			smo.setPid(newID.getText());
			// The flag is set before the stage closes, so listeners on ok run while the popup is
			// still open.
			ok.set(true);
			if (this.getStage() != null)
				this.getStage().close();
		}
		else {
			MyFxAlert.showErrBox("Modify study failed. " + result.getV());
		}
	}

	/**
	 * build a DICOM AS value (nnnD/W/M/Y) from the age field
	 */
	private static String toAgeString(String text) {
		// A null input becomes "". Worked cases: "45" gives "045Y", "6m" gives "006M", while
		// "1234" or "45 years" fail both patterns and are returned trimmed but unchanged.
		String age = text == null ? "" : text.trim();
		if(age.matches("\\d{1,3}")) {
			return String.format("%03dY", Integer.parseInt(age));
		}
		if(age.matches("\\d{1,3}[DWMYdwmy]")) {
			int last = age.length() - 1;
			return String.format("%03d", Integer.parseInt(age.substring(0, last))) + age.substring(last).toUpperCase();
		}
		return age;
	}

	/**
	 * Cancel Button
	 */
	@FXML
	protected void onCancel() {
		// Closing here leaves ok false and the model untouched.
		if (this.getStage() != null)
			this.getStage().close();
	}

	/**
	 * Reset button
	 */
	@FXML
	protected void onReset() {
		// Edits live only in the controls until OK succeeds, so reloading from smo discards them.
		fillData(smo);
	}

	/**
	 * Calculate age from birth date, or birth date from age if no birth date is set
	 */
	protected void onCalcAge() {
		// Period.between counts whole years only, so a birthday still one day ahead today yields
		// one year less.
		LocalDate birth = newBirth.getValue();
		if(birth != null) {
			Period period = Period.between(birth, LocalDate.now());
			newAge.setText(String.format("%d", period.getYears()));
		} else if(!newAge.getText().isBlank()) {
			// The derived birth date is today minus the age in years, so its day and month are
			// today's, not the real ones.
			int age = EtcUtil.safeCastInt(newAge.getText());
			LocalDate calcbirth = LocalDate.now().minusYears(age);
			newBirth.setValue(calcbirth);
		}
	}
	
	/**
	 * set study model
	 * 
	 * @param smo
	 */
	public void setStudyModel(final StudyModel smo) {
		// Fields are filled at once; with null this clears them.
		this.smo = smo;
		fillData(smo);
	}

	/**
	 * return study model
	 * 
	 * @return
	 */
	public StudyModel getStudyModel() {
		return smo;
	}

	/**
	 * init text data
	 */
	private void initData() {
		// Current-value fields are emptied alongside the editable ones so onOK's comparisons start
		// from matching blanks.
		curID.setText("");
		curName.setText("");
		curModifiedName.setText("");
		curBirth.setText("");
		curAge.setText("");
		curSex.setText("");
		curBodypart.setText("");
		curStudyDate.setText("");
		curModality.setText("");
		curPhysician.setText("");
		curOperator.setText("");
		curStudyDescription.setText("");
		curSeriesDescription.setText("");

		newID.setText("");
		newName.setText("");
		newModifiedName.setText("");
		newBirth.setValue(null);
		newAge.setText("");
		// Index -1 clears the combo selection, leaving its value null.
		newSex.getSelectionModel().select(-1);
		newBodypart.getSelectionModel().select(-1);
		newStudyDate.setValue(null);
		newModality.getSelectionModel().select(-1);
		newPhysician.setText("");
		newOperator.setText("");
		newStudyDescription.setText("");
		newSeriesDescription.setText("");
	}

	/**
	 * fill text data
	 */
	private void fillData(final StudyModel smo) {
		// Without a model every control is blanked instead of read from smo.
		if (smo == null) {
			initData();
			return;
		}

		curID.setText(smo.getPid());
		newID.setText(smo.getPid());
		curName.setText(smo.getPnm());
		newName.setText(smo.getPnm());
		curModifiedName.setText(smo.getModifiedName());
		newModifiedName.setText(smo.getModifiedName());
		curBirth.setText(smo.getBirthdate());
		// The picker gets a LocalDate parsed from the stored string by EtcUtil.str2localdate.
		newBirth.setValue(EtcUtil.str2localdate(smo.getBirthdate()));
		curAge.setText(smo.getAge());
		newAge.setText(smo.getAge());
		curSex.setText(smo.getSex());

		// add the current value to the list if it is not one of the choices
		newSex.getSelectionModel().select(smo.getSex());
		// Index -1 means the model's value is not in the list, e.g. a sex of "X" is appended once
		// and then selected, so the combo starts equal to curSex and shows no change.
		if(newSex.getSelectionModel().getSelectedIndex() == -1) {
			newSex.getItems().add(smo.getSex());
			newSex.getSelectionModel().select(smo.getSex());
		}

		curBodypart.setText(smo.getBodypart());
		newBodypart.getSelectionModel().select(smo.getBodypart());
		// Same append-then-select rule for a body part missing from the configured list.
		if(newBodypart.getSelectionModel().getSelectedIndex() == -1) {
			newBodypart.getItems().add(smo.getBodypart());
			newBodypart.getSelectionModel().select(smo.getBodypart());
		}

		curStudyDate.setText(smo.getStddt());
		// Study date is parsed like the birth date, so onOK compares LocalDate values rather than
		// the raw text.
		newStudyDate.setValue(EtcUtil.str2localdate(smo.getStddt()));
		curModality.setText(smo.getModality());

		newModality.getSelectionModel().select(smo.getModality());
		// Same append-then-select rule for a modality missing from the configured list.
		if(newModality.getSelectionModel().getSelectedIndex() == -1) {
			newModality.getItems().add(smo.getModality());
			newModality.getSelectionModel().select(smo.getModality());
		}
		curPhysician.setText(smo.getRefPhysicianName());
		newPhysician.setText(smo.getRefPhysicianName());
		curOperator.setText(smo.getOperatorName());
		newOperator.setText(smo.getOperatorName());
		curStudyDescription.setText(smo.getStudyDescription());
		newStudyDescription.setText(smo.getStudyDescription());

		// Series description is edited here alongside the study-level fields and sent with them in
		// one request.
		curSeriesDescription.setText(smo.getSeriesDescription());
		newSeriesDescription.setText(smo.getSeriesDescription());
	}
}
