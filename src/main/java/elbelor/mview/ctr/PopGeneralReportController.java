/*
 * Drives a report dialog for one study: it fills the form from the study model and from a selected
 * stored report, lets the user edit reading and conclusion text with reusable presets, and
 * attaches annotated viewport captures. GeneralReportMaker reads the form back through the public
 * getters and publishes it to the clipboard, a PDF, a printer or a DICOM upload. Saving goes
 * through ReportArchiver and then re-signs the report with PluginStubPdu. The fields vm,
 * iviewReport, certification and the writer id in tfDoctor's userData are shared across handlers,
 * and most handlers return early until setInformation or convertIviewReport has bound vm.
 * fillUserinfo runs on a daemon thread and posts each field update through Platform.runLater.
 */
package elbelor.mview.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.print.PrinterJob;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.ctr.PopDcmSendController;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.ReportArchiver;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.plugin.PluginStubPdu;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.mview.vm.ViewportDcm;
import elbelor.net.NetUtil;
import elbelor.rpt.BaseReportData;
import elbelor.rpt.BaseReportMaker;
import elbelor.rpt.LoadedReport;
import elbelor.rpt.PreviewPDFModel;
import elbelor.rpt.RMItem;
import elbelor.rpt.ReportComboCell;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;
import elbelor.vm.IFinalViewport;
import elbelor.vm.StudyModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends MyFxSceneController, so the framework calls initialize after FXML injection and
 * afterInit and onShown around display. The inner GeneralReportMaker instance is the only path
 * from form fields to published output.
 */
public class PopGeneralReportController extends MyFxSceneController {
	/**
	 * Builds the report item tree from whatever the controller's fields hold at the moment
	 * makeReport runs, so unsaved edits are published too.
	 */
	public class GeneralReportMaker extends BaseReportMaker {
		/**
		 * Back reference used by every Make* method to pull field values through the controller's
		 * getters.
		 */
		PopGeneralReportController reportCtr = null;
		
		/**
		 * The outer controller creates its single instance as a field initializer, before FXML
		 * injection, so nothing here may touch the controller's controls.
		 */
		public GeneralReportMaker(PopGeneralReportController ctr) {
			reportCtr = ctr;
			this.showBound.set(true);
			this.showImage.set(true);
		}
		
		/**
		 * Both hooks contribute nothing: AnalyzeData does no work and MakeBreastImage adds no item
		 * to the tree.
		 */
		@Override protected void AnalyzeData() {}
		@Override protected RMItem MakeBreastImage() { return null; }
		
		/**
		 * Each caller in this class calls rmaker.Clear() immediately before makeReport, and every
		 * publish path rebuilds the tree from scratch.
		 */
		@Override
		protected void makeReport() {
			// Build order is header, then body, then tail. Each section goes through addValidChild
			// with showEmptystring, so that flag decides whether empty sections are kept.
			RMItem header = new RMItem(RMItem.Type.CONTAINER, "header");
			header.addValidChild(MakeHeader(), showEmptystring.get());
			report.addValidChild(header, showEmptystring.get());
			header.addChild(new RMItem(RMItem.Type.BLANK, ""));
			RMItem body = new RMItem(RMItem.Type.CONTAINER, "body");
			body.addValidChild(MakeBody(), showEmptystring.get());
			body.addChild(new RMItem(RMItem.Type.BLANK, ""));
			body.addValidChild(MakeTail(), showEmptystring.get());
			// After the body is attached, the following loop calls removeLastBlank on the whole
			// report until it returns false.
			report.addValidChild(body, showEmptystring.get());
			while (this.removeLastBlank(report)) {};
		}
		
		@Override
		protected RMItem MakeHeader() {
			// Produces a centred title, a blank line, a section label and a four-column table
			// holding six label/value pairs. The pairs are ID, name, gender, age, study date and
			// report date, all read from the form's text fields.
			RMItem header = new RMItem(RMItem.Type.CONTAINER, "headercontainer");
			
			RMItem title = new RMItem(RMItem.Type.LABEL, "title");
			title.text.set("Report");
			title.font.set(TitleFont);
			title.align.set(Pos.CENTER);
			header.addChild(title);
			
			header.addChild(new RMItem(RMItem.Type.BLANK, ""));
			
			RMItem userinfolabel = new RMItem(RMItem.Type.LABEL, "userinfolabel");
			userinfolabel.text.set("[User Information]");
			userinfolabel.font.set(MidFont);
			header.addChild(userinfolabel);
			
			// The table receives its children as alternating label and value items, 12 in all, so
			// each label sits next to its value across four columns.
			RMItem patientinfo = new RMItem(RMItem.Type.TABLE_COL4, "patientinfo");
			
			RMItem idlabel = new RMItem(RMItem.Type.LABEL, "idlabel");
			idlabel.text.set("Patient ID : ");
			idlabel.font.set(MidFont);
			patientinfo.addChild(idlabel);
			
			// The empty preset is overwritten on the next line; the value shown is tfId's current
			// text.
			RMItem patientid = new RMItem(RMItem.Type.CONTEXT, "patientid");
			patientid.text.set("");
			patientid.text.set(reportCtr.getPatientId());
			patientid.font.set(MidFont);
			patientinfo.addChild(patientid);

			RMItem namelabel = new RMItem(RMItem.Type.LABEL, "namelabel");
			namelabel.text.set("Patient Name : ");
			namelabel.font.set(MidFont);
			patientinfo.addChild(namelabel);

			RMItem patientname = new RMItem(RMItem.Type.CONTEXT, "patientname");
			patientname.text.set("");
			patientname.text.set(reportCtr.getPatientName());
			patientname.font.set(MidFont);
			patientinfo.addChild(patientname);
			
			RMItem genderlabel = new RMItem(RMItem.Type.LABEL, "genderlabel");
			genderlabel.text.set("Gender : ");
			genderlabel.font.set(MidFont);
			patientinfo.addChild(genderlabel);

			RMItem patientgender = new RMItem(RMItem.Type.CONTEXT, "patientgender");
			patientgender.text.set("");
			patientgender.text.set(reportCtr.getSex());
			patientgender.font.set(MidFont);
			patientinfo.addChild(patientgender);

			RMItem agelabel = new RMItem(RMItem.Type.LABEL, "agelabel");
			agelabel.text.set("Age : ");
			agelabel.font.set(MidFont);
			patientinfo.addChild(agelabel);

			RMItem patientage = new RMItem(RMItem.Type.CONTEXT, "patientage");
			patientage.text.set("");
			patientage.text.set(reportCtr.getAge());
			patientage.font.set(MidFont);
			patientinfo.addChild(patientage);
			
			RMItem studydatelabel = new RMItem(RMItem.Type.LABEL, "studydatelabel");
			studydatelabel.text.set("Study Date : ");
			studydatelabel.font.set(MidFont);
			patientinfo.addChild(studydatelabel);

			RMItem studydate = new RMItem(RMItem.Type.CONTEXT, "studydate");
			studydate.text.set(reportCtr.getStudyDate());
			studydate.font.set(MidFont);
			patientinfo.addChild(studydate);

			RMItem reportdatelabel = new RMItem(RMItem.Type.LABEL, "reportdatelabel");
			reportdatelabel.text.set("Report Date : ");
			reportdatelabel.font.set(MidFont);
			patientinfo.addChild(reportdatelabel);

			RMItem reportdate = new RMItem(RMItem.Type.CONTEXT, "reportdate");
			reportdate.text.set(reportCtr.getReportDate());
			reportdate.font.set(MidFont);
			patientinfo.addChild(reportdate);
			
			header.addChild(patientinfo);
			return header;
		}
		
		/**
		 * Body sections are the study name pair, reading, conclusion and the image list, in that
		 * order, each wrapped in its own container.
		 */
		protected RMItem MakeBody() {
			RMItem body = new RMItem(RMItem.Type.CONTAINER, "bodycontainer");
			
			RMItem studyinfolabel = new RMItem(RMItem.Type.LABEL, "studyinfolabel");
			studyinfolabel.text.set("[Study Information]");
			studyinfolabel.font.set(MidFont);
			body.addChild(studyinfolabel);

			// Two-column row: the label on the left, the study name on the right.
			RMItem studynameinfo = new RMItem(RMItem.Type.COLUMN_2, "studynameinfo");
			
			RMItem studynamelabel = new RMItem(RMItem.Type.LABEL, "studynamelabel");
			studynamelabel.text.set("Study Name : ");
			studynamelabel.font.set(MidFont);
			studynameinfo.addChild(studynamelabel);

			RMItem studyname = new RMItem(RMItem.Type.CONTEXT, "studyname");
			// Only the study name is trimmed; reading, conclusion and doctor text are published
			// exactly as typed.
			studyname.text.set(reportCtr.getStudyName().trim());
			studyname.font.set(MidFont);
			studynameinfo.addChild(studyname);

			body.addValidChild(studynameinfo, showEmptystring.get());
			
			RMItem readingcontainer = new RMItem(RMItem.Type.CONTAINER, "readingcontainer");
			
			RMItem readinglabel = new RMItem(RMItem.Type.LABEL, "readinglabel");
			readinglabel.text.set("Reading : ");
			readinglabel.font.set(MidFont);
			readingcontainer.addChild(readinglabel);

			RMItem reading = new RMItem(RMItem.Type.CONTEXT, "reading");
			// Reading and conclusion values are indented 2 under their labels, so multi-line text
			// stays visually grouped.
			reading.indent.set(2);
			reading.text.set("");
			if (reportCtr != null) {
				reading.text.set(reportCtr.getReading());
			}
			reading.font.set(MidFont);
			readingcontainer.addChild(reading);
			
			body.addValidChild(readingcontainer, showEmptystring.get());
			body.addChild(new RMItem(RMItem.Type.BLANK, ""));

			RMItem conclusioncontainer = new RMItem(RMItem.Type.CONTAINER, "conclusioncontainer");
			
			RMItem conclusionlabel = new RMItem(RMItem.Type.LABEL, "conclusionlabel");
			conclusionlabel.text.set("Conclusion : ");
			conclusionlabel.font.set(MidFont);
			conclusioncontainer.addChild(conclusionlabel);
			
			RMItem conclusion = new RMItem(RMItem.Type.CONTEXT, "conclusion");
			conclusion.indent.set(2);
			conclusion.text.set("");
			if (reportCtr != null) {
				conclusion.text.set(reportCtr.getConclusion());
			}
			conclusion.font.set(MidFont);
			conclusioncontainer.addChild(conclusion);

			body.addValidChild(conclusioncontainer, showEmptystring.get());
			
			// The image container opens with a BLANK, so the image section is set apart from the
			// conclusion above it.
			RMItem imagecontainer = new RMItem(RMItem.Type.CONTAINER, "imagecontainer");
			imagecontainer.addChild(new RMItem(RMItem.Type.BLANK, ""));
			RMItem imagelabel = new RMItem(RMItem.Type.LABEL, "imagelabel");
			imagelabel.text.set("Image : ");
			imagelabel.font.set(MidFont);
			imagecontainer.addChild(imagelabel);

			RMItem image = new RMItem(RMItem.Type.CONTEXT, "image");
			image.indent.set(2);;
			image.text.set("");
			// Receives the same list object that lvThumbnails displays, so the published images
			// are the thumbnails present at build time, in list order.
			image.setImages(reportCtr.getImageList());
			image.font.set(MidFont);
			imagecontainer.addChild(image);
			
			body.addValidChild(imagecontainer, showEmptystring.get());
			
			return body;
		}
		
		/**
		 * The tail is a four-column table holding only the doctor label and tfDoctor's text.
		 */
		protected RMItem MakeTail() {
			RMItem tail = new RMItem(RMItem.Type.CONTAINER, "tailcontainer");
			RMItem doctorinfo = new RMItem(RMItem.Type.TABLE_COL4, "doctorinfo");

			RMItem doctorlabel = new RMItem(RMItem.Type.LABEL, "doctorlabel");
			doctorlabel.text.set("Doctor : ");
			doctorlabel.font.set(MidFont);
			doctorinfo.addChild(doctorlabel);
			
			RMItem doctor = new RMItem(RMItem.Type.CONTEXT, "doctor");
			doctor.text.set("");
			if (reportCtr != null) {
				doctor.text.set(reportCtr.getDoctor());
			}
			doctor.font.set(MidFont);
			doctorinfo.addChild(doctor);

			tail.addChild(doctorinfo);
			return tail;
		}
	}
	
	protected enum PRESET_FROM {
		reading,
		concolusion
	}
	
	/**
	 * Passed to setInformation. New opens the dialog with no report selected and the fields
	 * refilled from the study. First selects a stored report: the one previously selected, or the
	 * first.
	 */
	public enum LAUNCH_TYPE {
		First,
		New
	}
	
	/**
	 * 이미지 콤보박스 셀팩토리 
	 */
	protected class DicomImageCell extends ListCell<DicomImage>{
		/**
		 * One ImageView per cell, reused across updateItem calls; only its image changes.
		 */
		ImageView iv = new ImageView();
		/**
		 * Thumbnails are drawn at CELL_HEIGHT - 5 = 55 pixels high with their aspect ratio kept.
		 */
		final int CELL_HEIGHT = 60;
		
		public DicomImageCell() {
			this.setAlignment(Pos.CENTER);
		}
		
		/**
		 * Used for the image choice dialog in onAddImage.
		 */
		@Override
		public void updateItem(final DicomImage dcmImg, boolean empty) {
			log.trace("DicomImageCell - updateItem {}, {}", dcmImg, empty);
			
			super.updateItem(dcmImg, empty);
			// super.updateItem has already received the original empty flag, so a null or invalid
			// image keeps its item in the cell but shows neither text nor graphic.
			if (dcmImg == null || !dcmImg.isValid() ) empty = true;
	 		if (empty) {
	 			setText(null);
	 			setGraphic(null);
	 		}
	 		else {
				this.iv.setFitHeight(CELL_HEIGHT - 5);
				this.iv.setPreserveRatio(true);
				// Converts the image's getBi() result to a JavaFX image on every update, with no
				// caching between calls.
				this.iv.setImage(SwingFXUtils.toFXImage(dcmImg.getBi(), null));
				setGraphic(this.iv);
				setText(null);
	 		}
		}
	};
	
	protected static Logger log = LoggerFactory.getLogger(PopGeneralReportController.class); 

	/**
	 * Expanded and collapsed side panel widths. onToggleCollapsed changes the stage width by their
	 * difference, 300 - 20 = 280 pixels.
	 */
	protected final int SIDEPANEL_WIDTH = 300;
	protected final int SIDEPANEL_COLLAPSED_WIDTH = 20;
	
	/**
	 * Holds one LoadedReport per stored report of the study. Its selection listener refills the
	 * form and checks the signature.
	 */
	@FXML
	private ComboBox<LoadedReport> cbReports;
	@FXML
	private Button btnClose;
	@FXML
	private Button btnClipboard;
	@FXML
	private Button btnPrint;
	@FXML
	private Button btnPDF;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnDelete;
	@FXML
	private Button btnDICOM;
	@FXML
	private Button btnSignature;
	@FXML
	private Button btnNew;
	@FXML
	private TextField tfName;
	/**
	 * Besides the doctor's display name, tfDoctor's userData carries the writer's user id, which
	 * setDisableNode compares with the logged-in user.
	 */
	@FXML
	private TextField tfDoctor;
	@FXML
	private TextField tfStudyName;
	@FXML
	private TextField tfId;
	@FXML
	private TextArea taConclusion;
	@FXML
	private TextField tfGender;
	@FXML
	private TextArea taReading;
	@FXML
	private TextField tfAge;
	@FXML
	private TextField tfStudyDate;
	@FXML
	private TextField tfReportDate;
	/**
	 * The attached captures; getImagesStr turns them into the saved UID string, and
	 * GeneralReportMaker publishes them.
	 */
	@FXML
	private ListView<DicomImage> lvThumbnails;
	@FXML
	private Button btnAddImage;
	@FXML
	private Button btnDeleteImage;
	/**
	 * An image is set here only for reports whose fromIView flag is true. setDisableNode and
	 * onSave use a non-null image as that flag.
	 */
	@FXML
	private ImageView ivFromIVIEW;
	/**
	 * Set by checkSignature: a valid icon, an invalid icon, or nothing. lbSignatureMsg carries the
	 * verifier's error text.
	 */
	@FXML
	private ImageView ivSignatureCheck;
	@FXML
	private Label lbSignatureMsg;
	/**
	 * Selected means the side panel is expanded; onToggleCollapsed resizes the stage to match.
	 */
	@FXML
	private ToggleButton tgCollapsed;
	@FXML
	private HBox hbSidePanel;
	/**
	 * Preset phrase lists, editable in place. savePreset stores each list in Config as one string
	 * joined with PRESET_SEPERATOR.
	 */
	@FXML
	private ListView<String> presetReading;
	@FXML
	private Button btnAddReadingPreset;
	@FXML
	private Button btnEditReadingPreset;
	@FXML
	private Button btnDeleteReadingPreset;
	@FXML
	private ListView<String> presetConclusion;
	@FXML
	private Button btnAddConclusionPreset;
	@FXML
	private Button btnEditConclusionPreset;
	@FXML
	private Button btnDeleteConclusionPreset;
	@FXML
	private Button btnInsertReadingPreset;
	@FXML
	private Button btnAppendReadingPreset;
	@FXML
	private Button btnInsertConclusionPreset;
	@FXML
	private Button btnAppendConclusionPreset;
	@FXML
	private Button btnLoadPreset;
	@FXML
	private Button btnSavePreset;
	
	/**
	 * A converted report map from convertIviewReport. loadReports appends it to the downloaded
	 * reports; setInformation drops it when the study's shown list no longer contains it; onSave
	 * clears it once the form built from it is saved.
	 */
	HashMap<String, String> iviewReport = null;
	/**
	 * Null until setInformation or convertIviewReport assigns it; most actions log and return
	 * while it is null.
	 */
	LayoutViewModel vm = null;
	/**
	 * Created during controller construction with this controller as its data source.
	 */
	GeneralReportMaker rmaker = new GeneralReportMaker(this); 
	/**
	 * Outcome of the last checkSignature call. It is passed to every PublishPDF call and read by
	 * onSignature to choose its message.
	 */
	Enums.DigitalCertification certification = Enums.DigitalCertification.uncertified;
	/**
	 * Last launch type handed to setInformation.
	 */
	LAUNCH_TYPE launchtype = LAUNCH_TYPE.First; 
	/**
	 * Delimiter between SOP instance UIDs in the saved image string. String.split treats it as a
	 * regular expression, which matches literally because it has no special characters; for
	 * example "uid1IMAGE_SEPuid2" splits into two UIDs.
	 */
	final String IMAGE_SEPERATOR = "IMAGE_SEP";
	/**
	 * Delimiter between preset items in the two Config strings, split the same way as the image
	 * string.
	 */
	final String PRESET_SEPERATOR = "PRESET_SEP";
	ListView<String> focusedPreset = null;
	
	/**
	 * Drops the writer id before hiding, so a stale id does not carry over to the next permission
	 * check.
	 */
	@FXML public void onActionClose(ActionEvent e) {
		
		this.tfDoctor.setUserData(null);
		
		GlobalVariables.getInstance().hidePopupGeneralReportDlg();

	}
	
	/**
	 * Returns with only a log entry when no layout view model is bound. The confirmation box
	 * appears only if PublishClipboard returns true.
	 */
	@FXML public void onActionClipboard(ActionEvent e) {
		if (this.vm == null) {
			log.warn("onDicom : layoutviewmodel is null");
			return;
		}

		this.rmaker.Clear();
		this.rmaker.makeReport();
		if (this.rmaker.PublishClipboard()) {
			MyFxAlert.showMsgBox("Report data has been copied to the clipboard.", MyFxAlert.NORMAL_WAIT);
		}
	}
	
	/**
	 * Runs once after FXML injection: it sets icons and tooltips, wires every button, installs
	 * cell factories and listeners, then loads presets from Config. Report actions still do
	 * nothing until setInformation binds a view model.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		MyFxGui.setButton(this.btnClipboard, getClass().getResource("/img/clipboard_icon.png"), "Clipboard", 80.0, 30.0, 20, 20);
		MyFxGui.setButton(this.btnPrint, getClass().getResource("/img/printer_icon.png"), "Print", 50.0, 30.0, 20, 20);
		MyFxGui.setButton(this.btnPDF, getClass().getResource("/img/pdf_icon.png"), "PDF", 50.0, 30.0, 20, 20);
		MyFxGui.setButton(this.btnDICOM, getClass().getResource("/img/dicom_icon.png"), "Dicom", 70.0, 30.0, 20, 20);
		
		this.btnClipboard.setTooltip(new Tooltip("Clipboard"));
		this.btnPrint.setTooltip(new Tooltip("Print"));
		this.btnPDF.setTooltip(new Tooltip("PDF"));
		this.btnDICOM.setTooltip(new Tooltip("Dicom"));
		
		// Clearing the selection makes the cbReports listener see no item and reset the signature
		// state; fillUserinfo(null) then refills the form from the study alone.
		this.btnNew.setOnAction(e -> {
			this.cbReports.getSelectionModel().select(-1);
			this.fillUserinfo(null);
		});
		this.btnPrint.setOnAction(e -> onPrint());
		this.btnPDF.setOnAction(e -> onPDF());
		this.btnDICOM.setOnAction(e -> onDicom());
		this.btnSave.setOnAction(e -> onSave());
		this.btnDelete.setOnAction(e -> onDelete());
		this.btnSignature.setOnAction(e -> onSignature());
		this.btnAddImage.setOnAction(e -> onAddImage());
		this.btnDeleteImage.setOnAction(e -> onDeleteImage());
		this.tgCollapsed.setOnAction(e -> onToggleCollapsed());
		
		// The same ReportComboCell type renders both the drop-down rows and the closed combo's
		// button area.
		this.cbReports.setCellFactory(c -> new ReportComboCell());
		this.cbReports.setButtonCell(new ReportComboCell());
		// A single-argument lambda, so this is an InvalidationListener. It reads the selected item
		// itself, which revalidates the property and lets it fire again on the next change.
		// Without a bound view model it only resets the signature state.
		this.cbReports.getSelectionModel().selectedItemProperty().addListener(cl -> {
			if (this.vm == null) {
				this.checkSignature(null, null, null);
				return;
			}
			
			LoadedReport loadedReport = this.cbReports.getSelectionModel().getSelectedItem();
			if (loadedReport != null) {
				String strJsonReport = loadedReport.getReport();
				// A report string that is not valid JSON makes parseString throw out of this
				// listener. Valid JSON that is not an object leaves strReportData empty, which
				// checkSignature treats as unsigned.
				JsonElement jseReport = JsonParser.parseString(strJsonReport);
				
				String strReportData = "";
				if (jseReport.isJsonObject()) {
					JsonObject jsoReport = jseReport.getAsJsonObject();
					
					// The verified text is report_data re-serialized with JsonUtil's Gson.
					// updateReportCertificate_signgate signs text produced the same way, so both
					// must keep using the same serializer settings for a signature to verify.
					if (jsoReport != null && jsoReport.has("report_data")) {
						Gson gson = JsonUtil.createGson();
						strReportData =	gson.toJson(jsoReport.get("report_data"));
					}
				}
				// Fields are refilled before verification. fillUserinfo itself finishes
				// asynchronously, while checkSignature runs on this thread.
				String strCertSignature = loadedReport.getSignature();
				String strCertPem = loadedReport.getPem();
								
				this.fillUserinfo(loadedReport);
				this.checkSignature(strReportData, strCertSignature, strCertPem);
			}
			else this.checkSignature(null, null, null);
		});
		
		// Thumbnail cell for the attached images. Unlike DicomImageCell, it marks null or invalid
		// images empty before calling super, and it defers setText/setGraphic through
		// Platform.runLater.
		this.lvThumbnails.setCellFactory(v -> new ListCell<DicomImage>() {
			ImageView iv = new ImageView();
			 
	        @Override public void updateItem(final DicomImage dcmImg, boolean empty) {
	        	if (dcmImg == null || !dcmImg.isValid() ) empty = true;
	        	super.updateItem(dcmImg, empty);
	        	if (empty) {
	        		Platform.runLater(()-> {
	        			setText(null);
	        			setGraphic(null);
	        		});
	        	}
	        	else {
	    			// The thumbnail height follows the list view's current height minus 5, so a
	    			// list 100 pixels high shows 95-pixel images.
	    			this.iv.setFitHeight(lvThumbnails.getHeight() - 5);
	    			this.iv.setPreserveRatio(true);
	    			this.iv.setImage(SwingFXUtils.toFXImage(dcmImg.getBi(), null));
	        		Platform.runLater(()-> {
        				setGraphic(this.iv);
	        			setText(null);
	        		});
	        	}
	        }
	    });
		
		// TextFieldListCell makes items editable in place; onAddPreset and onEditPreset start that
		// editing with edit(index).
		this.presetReading.setCellFactory(TextFieldListCell.forListView());
		this.presetConclusion.setCellFactory(TextFieldListCell.forListView());
		
		// A double click inserts the selected preset at the caret of the matching text area, the
		// same as the Insert button.
		this.presetReading.setOnMouseClicked(e -> {
			if (e.getClickCount() > 1) {
				this.onInsertPreset(this.presetReading, this.taReading, false);
				e.consume();
			}
		});
		this.presetConclusion.setOnMouseClicked(e -> {
			if (e.getClickCount() > 1) {
				this.onInsertPreset(this.presetConclusion, this.taConclusion, false);
				e.consume();
			}
		});

		// Each list has add, edit, delete, insert-at-caret and append-at-end actions. Only delete
		// and the save button write to Config.
		this.btnAddReadingPreset.setOnAction(e -> this.onAddPreset(this.presetReading));
		this.btnEditReadingPreset.setOnAction(e -> this.onEditPreset(this.presetReading));
		this.btnDeleteReadingPreset.setOnAction(e -> this.onDeletePreset(this.presetReading));
		this.btnInsertReadingPreset.setOnAction(e -> this.onInsertPreset(this.presetReading, this.taReading, false));
		this.btnAppendReadingPreset.setOnAction(e -> this.onInsertPreset(this.presetReading, this.taReading, true));
		this.btnAddConclusionPreset.setOnAction(e -> this.onAddPreset(this.presetConclusion));
		this.btnEditConclusionPreset.setOnAction(e -> this.onEditPreset(this.presetConclusion));
		this.btnDeleteConclusionPreset.setOnAction(e -> this.onDeletePreset(this.presetConclusion));
		this.btnInsertConclusionPreset.setOnAction(e -> this.onInsertPreset(this.presetConclusion, this.taConclusion, false));
		this.btnAppendConclusionPreset.setOnAction(e -> this.onInsertPreset(this.presetConclusion, this.taConclusion, true));
		// Reloading replaces both lists from Config after confirmation, which discards added or
		// edited items that have not been saved.
		this.btnLoadPreset.setOnAction(e -> {
			if (!MyFxAlert.showConfirmBox("Load preset", "Changes and unsaved presets can be erased and cannot be undone. Do you want to continue?")) return; 
			this.loadPreset();
		});
		this.btnSavePreset.setOnAction(e -> this.savePreset());
		
		// Presets are loaded once at start-up; later changes reach the lists only through the
		// buttons.
		this.loadPreset();
		return;
	}
	
	/**
	 * When the dialog is shown while the toggle is selected, it deselects it and collapses the
	 * panel, shrinking the stage by 280 pixels.
	 */
	@Override
	public void onShown(boolean bShow) {
		if (bShow) {
			if (this.tgCollapsed.isSelected()) {
				this.tgCollapsed.setSelected(false);
				this.onToggleCollapsed();
			}
		}
	}
	
	/**
	 * 권한별 disable, visible 설정 
	 */
	public void setDisableNode() {
		// First hides and disables Save, Signature and Delete. It shows them again for the sysuser
		// account when no writer id is set, for the report's writer, or for an admin. The two
		// later checks only disable: Signature when no certification type is configured, and
		// Delete and Signature for fromIView reports. Example: an admin opening another writer's
		// fromIView report sees all three buttons, but only Save is enabled.
		log.trace("setDisableNode start");
		Control[] btns = new Control[] {this.btnSave, this.btnSignature, this.btnDelete};

		for(Control btn: btns) {
			btn.setVisible(false);
			btn.setDisable(true);
		}

		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		// The writer id comes from tfDoctor's userData, set by clearReport or by fillUserinfo from
		// the stored report's writer field.
		String strWriter = (this.tfDoctor.getUserData() != null) ? (String)this.tfDoctor.getUserData() : "";
		// A missing or empty writer id means the form is not tied to a stored report's writer.
		if (strWriter.equals(""))  {
			if (user != null && user.getId().equals("sysuser")) {
				for(Control btn: btns) {
					btn.setVisible(true);
					btn.setDisable(false);
				}
			}
		}
		else if (user != null && user.getId().equals(strWriter)) {
			for(Control btn: btns) {
				btn.setVisible(true);
				btn.setDisable(false);
			}
		}
		else if (user != null && user.getRole() == UserModel.Role.admin) {
			for(Control btn: btns) {
				btn.setVisible(true);
				btn.setDisable(false);
			}
		}
		
		// 인증서 관련 환경설정이 없으면 btnSignature 비활성화
		String strCertificationType = Config.getInstance().getString("common/certification/type");
		if (strCertificationType.isBlank() || strCertificationType.equalsIgnoreCase("none")) {
			this.btnSignature.setDisable(true);
		}
		
		// reports from iView cannot be deleted or signed
		if (this.ivFromIVIEW.getImage() != null) {
			this.btnDelete.setDisable(true);
			this.btnSignature.setDisable(true);
		}

		log.trace("setDisableNode end");
	};
	
	/**
	 * Selects the toggle without resizing. The first onShown then deselects it and shrinks the
	 * stage by 280 pixels, so the dialog opens with the panel collapsed.
	 */
	@Override public void afterInit() {
		this.tgCollapsed.setSelected(true);
	}
	
	/**
	 * vm must be non-null, because its study model is read at once. The combo is rebuilt from the
	 * study's current shown-report list.
	 */
	public void setInformation(final LayoutViewModel vm, final LAUNCH_TYPE type) {
		this.vm = vm;
		this.launchtype = type;
		// List.contains compares maps by equals, so iviewReport survives only while an equal map
		// is still in the study's shown list, for example after loadReports appended it.
		if (vm.getSmo() == null || vm.getSmo().getUserReportShow() == null || !vm.getSmo().getUserReportShow().contains(this.iviewReport)) this.iviewReport = null;
		this.fillReportsCombobox((type != LAUNCH_TYPE.New));
	}
	
	/**
	 * These getters return raw field text. They are read by GeneralReportMaker, saveReport_request
	 * and onDelete's confirmation text.
	 */
	public String getPatientId() { return tfId.getText(); }
	public String getPatientName() { return tfName.getText(); }
	public String getAge() { return tfAge.getText(); }
	public String getSex() { return tfGender.getText(); }
	public String getStudyDate() { return tfStudyDate.getText(); }
	public String getReportDate() { return tfReportDate.getText(); }
	public String getStudyName() { return tfStudyName.getText(); }
	public String getDoctor() { return tfDoctor.getText(); }
	public String getReading() { return taReading.getText();}
	public String getConclusion() { return taConclusion.getText(); }
	
	/**
	 * Rebuilds the thumbnails from a saved UID string by finding each UID among the layout's
	 * viewports. A UID with no viewport or no current image is skipped.
	 */
	public void setImagesStr(String strSOPIDs) {
		this.lvThumbnails.getItems().clear();
		
		if (vm == null) {
			log.trace("setImages failed. studymodel is empty or has no series images");
			return;
		}
		
		// An input such as "A" + IMAGE_SEPERATOR + "B" yields the lookups A and B, in that order.
		String[] sopIDs = strSOPIDs.split(this.IMAGE_SEPERATOR);
		for(String sopID : sopIDs) {
			IFinalViewport ivp = vm.findIvpBySOPInstUid(sopID);
			if (ivp == null || ivp.getCurrentSi() == null) continue;			
			
			// A found viewport is cast to ViewportDcm, so any other IFinalViewport type would
			// throw ClassCastException here.
			ViewportDcm vpd = (ViewportDcm)ivp;
			if (vpd != null) {
				// Each capture is added later on the FX thread, so the list is still empty when
				// this method returns. It fills in UID order because runLater tasks run in the
				// order they are posted.
				Platform.runLater(()-> {
					DicomImage dcmImg = new DicomImage(vm.capture(EnumSet.of(Enums.CaptureType.annotation), vpd), vpd.getCurrentSi().getDs(), vpd.getCurrentSi().getFpath());
					this.lvThumbnails.getItems().add(dcmImg);
				});
			}
		}
	}
	
	/**
	 * Returns the ListView's own item list, so changes made through it show in the dialog at once.
	 */
	public List<DicomImage> getImageList(){ 
		return this.lvThumbnails.getItems();
	}
	
	/**
	 * Invalid images are left out. Three thumbnails with the middle one invalid give uid1 +
	 * IMAGE_SEPERATOR + uid3, and an empty list gives an empty string.
	 */
	public String getImagesStr() {
		StringJoiner sj = new StringJoiner(this.IMAGE_SEPERATOR);
		
		for(final DicomImage imgCaptured : lvThumbnails.getItems()) {
			if (!imgCaptured.isValid()) continue;
			sj.add(imgCaptured.getSopInstUid());
		}
		
		return sj.toString();
	}

	/**
	 * Resets every field on the calling thread. Clearing ivFromIVIEW means the form no longer
	 * counts as a fromIView report.
	 */
	private void clearReport() {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();

		this.tfName.setText("");
		this.tfDoctor.setText("");
		this.ivFromIVIEW.setImage(null);
		// The doctor name and writer id default to the logged-in user, so a new report is owned by
		// whoever creates it.
		if (user != null) {
			this.tfDoctor.setText(user.getName());
			this.tfDoctor.setUserData(user.getId());
		}
		else {
			this.tfDoctor.setText("");
			this.tfDoctor.setUserData(null);
		}
		this.tfStudyName.setText("");
		this.tfId.setText("");
		this.taConclusion.setText("");
		this.tfGender.setText("");
		this.taReading.setText("");
		this.tfAge.setText("");
		this.tfStudyDate.setText("");
		this.tfReportDate.setText("");
		this.taReading.requestFocus();
	}
	
	/**
	 * Attaches a synchronous capture, with annotations, of every layout viewport that has a
	 * current image. These are the default images for a new or freshly loaded form.
	 */
	private void fillCheckedImags() {
		this.lvThumbnails.getItems().clear();
		if (this.vm == null) return;
		
		//show evidence 이미지 
		for(Viewport vp: vm.getListVp()) {
			// Casts each Viewport to ViewportDcm; a null entry is skipped by the check below.
			ViewportDcm vpd = (ViewportDcm)vp;
			if (vpd == null || vpd.getCurrentSi() == null) continue;
			
			DicomImage dcmImg = new DicomImage(vm.capture(EnumSet.of(Enums.CaptureType.annotation), vpd), vpd.getCurrentSi().getDs(), vpd.getCurrentSi().getFpath());
			this.lvThumbnails.getItems().add(dcmImg);
		}
	}
	
	/**
	 * Works in two phases: a synchronous reset and default images on the caller's thread, then a
	 * daemon thread that posts field updates through Platform.runLater. Because posted tasks run
	 * in order, study values are written first, stored report values override them, and
	 * setDisableNode runs last, after the writer id has been posted.
	 */
	protected void fillUserinfo(final LoadedReport loadedReport) {
		this.clearReport();
		this.fillCheckedImags();
		
		
		Thread th = new Thread() { 
			@Override
			public void run() {
				// Returning here also skips the final setDisableNode, so the buttons keep their
				// previous state.
				if (vm == null || vm.getSmo() == null) { 
					return;
				}
				
				UserModel user = GlobalVariables.getInstance().getLoginUsr();
				StudyModel smo = vm.getSmo();
				
				// StudyDescription and StudyDate are read from the layout's dataset on this worker
				// thread, defaulting to empty strings.
				final String strStudyName = (vm.getDs() != null) ? vm.getDs().findValue("StudyDescription", "") : "";
				final String strStudyDate = (vm.getDs() != null) ? vm.getDs().findValue("StudyDate", "") : ""; 
				
				// The study values and the current time are applied together in one FX task,
				// before any stored-report override.
				Platform.runLater(()-> {
					tfName.setText(smo.getPnm().trim());
					tfDoctor.setText(smo.getRefPhysicianName().trim());
					// The study's referring physician fills the doctor field; when that is blank,
					// the logged-in user's name is used.
					if (tfDoctor.getText().isBlank() && user != null) tfDoctor.setText(user.getName());
					tfId.setText(smo.getPid().trim()); 
					tfGender.setText(smo.getSex().trim());
					tfAge.setText(smo.getAge().trim());
					tfStudyName.setText(strStudyName);
					tfStudyDate.setText(strStudyDate);
					// Uses the same yyyy-MM-dd HH:mm:ss pattern that saveReport parses for the
					// created value.
					tfReportDate.setText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
				});
				
				Platform.runLater(()-> {
					taReading.requestFocus();
				});
				
				// Stored values replace the defaults only for the keys present under
				// report_data.data.
				if (loadedReport != null) {
					String strReportData = loadedReport.getReport();
					
					try {
						JsonElement jseData = JsonParser.parseString(strReportData);
						if (jseData != null && jseData.isJsonObject()) {
							JsonObject jsoData = jseData.getAsJsonObject();
							
							if (jsoData.has("report_data")) {
								// If report_data or data is not a JSON object, getAsJsonObject
								// throws. The catch below only logs at trace, so the form keeps
								// the study values.
								JsonObject jsoReportData = jsoData.get("report_data").getAsJsonObject();
								if (jsoReportData != null && jsoReportData.has("reportDate")) {
									Platform.runLater(()-> tfReportDate.setText(jsoReportData.get("reportDate").getAsString()));
								}
								if (jsoReportData != null && jsoReportData.has("data")) {
									// Each present key is posted as a separate FX task that
									// overwrites the matching field.
									JsonObject jsoDatas = jsoReportData.get("data").getAsJsonObject();
									if (jsoDatas.has("studyname"))
										Platform.runLater(()-> tfStudyName.setText(jsoDatas.get("studyname").getAsString()));
									if(jsoDatas.has("reading"))
										Platform.runLater(()-> taReading.setText(jsoDatas.get("reading").getAsString()));
									if(jsoDatas.has("conclusion"))
										Platform.runLater(()-> taConclusion.setText(jsoDatas.get("conclusion").getAsString()));
									if(jsoDatas.has("doctor"))
										Platform.runLater(()-> tfDoctor.setText(jsoDatas.get("doctor").getAsString()));
									if(jsoDatas.has("image")) {
										// The stored image string replaces the default captures.
										// setImagesStr clears again and posts its own capture
										// tasks, so the stored images appear after this task runs.
										Platform.runLater(()-> {
											lvThumbnails.getItems().clear();
											setImagesStr(jsoDatas.get("image").getAsString());
										});
									}
								}
								
								// The writer id is posted before setDisableNode, so the permission
								// check sees the stored writer rather than the logged-in user set
								// by clearReport.
								if(jsoReportData.has("writer")) {
									Platform.runLater(()-> tfDoctor.setUserData(jsoReportData.get("writer").getAsString()));
								}
							}
						}
					}
					catch(Exception e) {
						log.trace("fillUserinfo read json failed", e);;
					}
					
					// Reports flagged fromIView get the marker image, which setDisableNode then
					// uses to disable Delete and Signature.
					if (loadedReport.find("fromIView").equalsIgnoreCase("true")) {
						Platform.runLater(()-> {
							ivFromIVIEW.setImage(new Image("/img/iview_h80_inv.png", 40.0, 16.0, false, false));
			    		});
					}
					Platform.runLater(()-> taReading.requestFocus());
				}
				
				// Always the last task this thread posts, so it runs after every field and
				// userData update above.
				Platform.runLater(()-> setDisableNode());
			}
		};
		
		// As a daemon thread it does not keep the JVM alive if the application exits while it is
		// still reading.
		th.setDaemon(true);
		th.start();
	}
	
	/**
	 * Asks for a target file, rebuilds the report and publishes it as PDF with the current
	 * certification state. Any exception becomes a warning box.
	 */
	protected void onPDF() {
		if (this.vm == null || this.vm.getSmo() == null) {
			log.warn("onPDF : layout view model or studymodel is null");
			return;
		}
		
		Config cfg = Config.getInstance();
		StudyModel smo = this.vm.getSmo();
		
		try {
			FileChooser fc = new FileChooser();
			FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("PDF files (*.pdf)", "*.pdf");
			fc.getExtensionFilters().add(filter);
			
			// The default file name is Report_<pid>_<name>_<yyMMdd_HHmm>.pdf, built from the
			// study's raw ID and name.
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat ("yyMMdd_HHmm", Locale.KOREA);
			Date currentTime = new Date();
			String s = mSimpleDateFormat.format(currentTime);
			fc.setInitialFileName("Report_" + smo.getPid() + "_" + smo.getPnm() + "_" + s + ".pdf");
			
			// The last export folder is reused only if it is set and still exists.
			if (cfg.getString("bus/lastpath/exportpdf", "").isBlank() == false ) {
				File f = new File(cfg.getString("bus/lastpath/exportpdf", ""));
				if (f.exists()) fc.setInitialDirectory(f);
			} 
			File f = null;
			// If the save dialog throws IllegalArgumentException, it is opened once more with no
			// initial directory.
			try {
				f = fc.showSaveDialog(null);
			}
			catch(IllegalArgumentException ex) { 
				log.trace("showSaveDialog error : " + ex.getMessage());
				ex.printStackTrace();
				fc.setInitialDirectory(null);
				f = fc.showSaveDialog(null);
			}
			
			if (f == null) return;
	
			// The chosen folder is written to Config and saved only when it differs from the
			// stored one.
			if (!cfg.getString("bus/lastpath/exportpdf", "").equals(f.getParentFile().getPath())) {
				cfg.setString("bus/lastpath/exportpdf", f.getParentFile().getPath(), "");
				cfg.Save(null);
			}
			String filePath = f.getPath();
			
			// The report is rebuilt only after a file has been chosen, so cancelling the dialog
			// costs nothing.
			this.rmaker.Clear();
			this.rmaker.makeReport();
			if (this.rmaker.PublishPDF(filePath, this.certification)) {
				MyFxAlert.showOpenBox("Your report has been saved successfully pdf file!", filePath, MyFxAlert.NORMAL_WAIT);
			}
		}
		catch (Exception ex) {
			log.trace("save report pdf error : ", ex);
			MyFxAlert.showWarningBox("Failed to save report pdf file! " + ex.getLocalizedMessage(), MyFxAlert.NORMAL_WAIT);	
		}
		
	}

	/**
	 * Publishes to a fixed preview.pdf under user.dir/data/temp and converts it to preview.dcm. It
	 * then opens a modal send dialog for that file and deletes both temporary files afterwards, or
	 * at once if conversion fails.
	 */
	protected void onDicom() {
		if (this.vm == null || this.vm.getSmo() == null) {
			log.warn("onDicom : layout view model or studymodel is null");
			return;
		}

		StudyModel smo = this.vm.getSmo();
		// The fixed names mean each run overwrites the previous preview files.
		String pathPDF = Paths.get(System.getProperty("user.dir"), "data", "temp", "preview.pdf").toString();
		String pathDCM = Paths.get(System.getProperty("user.dir"), "data", "temp", "preview.dcm").toString();
		
		try {
			this.rmaker.Clear();
			this.rmaker.makeReport();
			this.rmaker.PublishPDF(pathPDF, this.certification);
			
			//Pdf ==> Dcm
			PluginStubPdu plugin = new PluginStubPdu();
			// The DICOM object goes into the first series UID the plugin reports, or an empty UID
			// when there is none, together with the plugin's highest series number.
			List<String> seriesuids = plugin.plugin_getListSrsinstuid();
			String strSeriesUid = "";
			if (seriesuids != null && seriesuids.size() > 0) strSeriesUid = seriesuids.get(0);
			int nMaxSeriesNo = plugin.plugin_getMaxSeriesNo();
			
			// On conversion failure, whatever temporary files exist are deleted before the
			// warning.
			if (PreviewPDFModel.Pdf2dcm(smo, strSeriesUid, nMaxSeriesNo, pathPDF, pathDCM) == false) {
				File filetoDelete = new File(pathPDF);
				if (filetoDelete.exists()) filetoDelete.delete();
				
				filetoDelete = new File(pathDCM);
				if (filetoDelete.exists()) filetoDelete.delete();
				
				MyFxAlert.showWarningBox("Failed to convert report pdf DICOM!", MyFxAlert.NORMAL_WAIT);
				return;
			}
			
			// The send stage is owned by the active main stage, so it stays in front of that
			// window.
			Stage popDcmSendStg = new Stage();
			popDcmSendStg.initOwner(GlobalVariables.getInstance().getActiveMainStgInst().getMainStage());
			popDcmSendStg.setTitle("Report DICOM Upload");
			popDcmSendStg.setWidth(600);
			popDcmSendStg.setHeight(280);
			
			final URL css = getClass().getResource("/dialogbox.css");
			final URL fxml = getClass().getResource("/elbelor/vw/PopDcmSend.fxml");
			// The created controller is cast to PopDcmSendController, which the FXML is expected
			// to declare.
			MyFxSceneController ctr = MyFxSceneController.create(fxml, popDcmSendStg, 600, 280, css, false);
			PopDcmSendController popDcmSendCtr = (PopDcmSendController) ctr;
			popDcmSendStg.setOnHidden(e -> popDcmSendCtr.onHidded());
							
			popDcmSendCtr.setFilelist(smo.getStdinstuid(), List.of(pathDCM));
			// showAndWait blocks until the send dialog closes, so the files are deleted only after
			// the upload attempt.
			popDcmSendStg.showAndWait();
			
			File filetoDelete = new File(pathPDF);
			if (filetoDelete.exists()) filetoDelete.delete();
			
			filetoDelete = new File(pathDCM);
			if (filetoDelete.exists()) filetoDelete.delete();

		}
		catch (Exception ex) {
			log.trace("save report pdf to dicom error : ", ex);
			MyFxAlert.showWarningBox("Failed to upload report pdf DICOM! " + ex.getLocalizedMessage(), MyFxAlert.NORMAL_WAIT);
		}
	}
	
	/**
	 * Renders the report to a time-stamped temporary PDF, loads it with PDFBox and prints it
	 * through the AWT print dialog, preset to the default print service. Printing happens only if
	 * the user confirms that dialog.
	 */
	protected void onPrint() {
		if (this.vm == null || this.vm.getSmo() == null) {
			log.warn("onPrint : layout view model or studymodel is null");
			return;
		}
		
		StudyModel smo = this.vm.getSmo();

		SimpleDateFormat format1 = new SimpleDateFormat ("yyMMdd_HHmmss");
		Date time = new Date();
		String strTime = format1.format(time);	
		
		// The temp folder is created if it does not exist yet, before PublishPDF writes into it.
		File isExistedFolder = Paths.get(System.getProperty("user.dir"), "data", "temp").toFile();
		if(!isExistedFolder.exists()) isExistedFolder.mkdirs();
		
		// The name carries seconds, temp_yyMMdd_HHmmss.pdf, so two prints in different seconds use
		// different files.
		String tempPrint = Paths.get(System.getProperty("user.dir"), "data", "temp", "temp_" +  strTime + ".pdf").toString(); 
		
		this.rmaker.Clear();
		this.rmaker.makeReport();
		this.rmaker.PublishPDF(tempPrint, this.certification);
		
		PDDocument document = null;
		try {
			document = PDDocument.load(new File(tempPrint));
			PrintService printService = PrintServiceLookup.lookupDefaultPrintService();
			PrinterJob pjob = PrinterJob.getPrinterJob();
			
			SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat ("yyMMdd_HHmm", Locale.KOREA);
			Date currentTime = new Date();
			String s = mSimpleDateFormat.format(currentTime);
			String strJobname = "Report_" + smo.getPid() + "_" + smo.getPnm() + "_" + s;
			
			// Spaces are removed from the job name, so "Report_12_John Doe_…" becomes
			// "Report_12_JohnDoe_…".
			strJobname = strJobname.replace(" ", "");
			pjob.setJobName(strJobname);
			pjob.setPageable(new PDFPageable(document));
			pjob.setPrintService(printService);
			// Print failures after the dialog are only logged; the user gets no message.
			if(pjob.printDialog()) {
				try {
					pjob.print();
				}
				catch(Exception exc) {
					log.trace("print  : " + exc.getMessage());
					exc.printStackTrace();
				}
			}
			document.close();
		}
		catch(Exception ex) {
			log.trace("printStart erro  : " + ex.getMessage());
			ex.printStackTrace();
		}
		finally {
			// Runs on every exit path: the document is closed and the temporary PDF deleted.
			try {
				if(document != null) document.close();
			}
			catch(IOException e) {e.printStackTrace();}
			File filetoDelete = new File(tempPrint);
			if (filetoDelete.exists()) filetoDelete.delete();
		}
	}

	/**
	 * Deletes the selected stored report. It needs a logged-in user, a study and a selected
	 * report.
	 */
	protected void onDelete() {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		if (user == null) {
			log.trace("onDelete user is null. cannot load");
			return;
		}
		if (this.vm == null || this.vm.getSmo() == null) {
			log.warn("onDelete : layout view model or studymodel is null");
			return;
		}
		// A negative index means nothing is selected, for example right after btnNew.
		if (this.cbReports.getSelectionModel().getSelectedIndex() < 0 ) {
			log.trace("onDelete selected report is null. cannot load");
			return;
		}	
		
		StudyModel smo = vm.getSmo();
		
		// The input starts filled with a prompt sentence. The user must replace it with the
		// study's patient ID, and the match ignores case.
		TextInputDialog td = new TextInputDialog("enter patient id to confirm");
		String strQuestion = String.format("Patient Name : %s%s%s%s%s%s%s", this.getPatientName(), "\n", "Patient ID : ", this.getPatientId(),"\n","Created Date : ", this.getReportDate());
		strQuestion += "\n\nAre you sure you want to delete this patient's report?"; 
		td.setHeaderText(strQuestion);
		
		Optional<String> resultConfirm = td.showAndWait();
		if (resultConfirm.isEmpty()) {
			return;
		}
		// The ID is compared with the study model's value, not the possibly edited tfId text.
		if (resultConfirm.get().equalsIgnoreCase(smo.getPid()) == false) {
			MyFxAlert.showWarningBox("Patient id entered does not match", MyFxAlert.NORMAL_WAIT);
			return;
		}
		
		LoadedReport loadedreport = this.cbReports.getSelectionModel().getSelectedItem();
		ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());
		
		// The report is identified by study instance UID plus its created timestamp.
		Pair<Boolean, String> result = reportArchiver.deleteGeneralReports_v1(smo.getStdinstuid(), loadedreport.getCreated());
		if(result != null && result.getK()) {
			ScnWorklistController wkCtr = GlobalVariables.getInstance().getActiveMainStgInst().getScnWorklistController();
			if (wkCtr != null) wkCtr.refreshWorklistIcons(smo.getStdinstuid());
			this.loadReports();
			
			MyFxAlert.showMsgBoxUntilChecked("Delete report complete.");
			
			// When the last report is deleted, the dialog closes instead of showing an empty form.
			if (this.cbReports.getItems().isEmpty()) {
				GlobalVariables.getInstance().hidePopupGeneralReportDlg();
			}
		}
		else {
			String errMsg = "Delete report failed. (unknown reason)";
			if (result != null) errMsg = "Delete report failed. " + result.getV();
			MyFxAlert.showErrBox(errMsg);
		}
	}
	
	/**
	 * Offers only captures not already attached, and does nothing when none remain. Because every
	 * capture is a new object, duplicate detection depends on how DicomImage defines equals.
	 */
	protected void onAddImage() {
		if (this.vm == null || this.vm.getSmo() == null) {
			log.trace("onAddImage layout view model or StudyModel is null. cannot load");
			return;
		}

		// 썸네일 이미지를 드랍다운 리스트로 표시 
		ChoiceDialog<DicomImage> d = new ChoiceDialog<DicomImage>();
		for (Viewport vp : this.vm.getListVp()) {
			ViewportDcm vpd = (ViewportDcm)vp;
			if (vpd == null || vpd.getCurrentSi() == null) continue;
			
			DicomImage dcmImg = new DicomImage(vm.capture(EnumSet.of(Enums.CaptureType.annotation), vpd), vpd.getCurrentSi().getDs(), vpd.getCurrentSi().getFpath());
			if (this.lvThumbnails.getItems().indexOf(dcmImg) >= 0) continue;  // 이미 추가된 이미지이면 추가 하지 않는다. 
			
			d.getItems().add(dcmImg);
		}
		
		// No dialog is shown when every viewport is already attached or none has an image.
		if (d.getItems().isEmpty()) return;
		
		d.setTitle("Image select");
		d.setHeaderText("Please select the image to attach");
		d.setContentText("Choose image to attach");		
		
		// Finds the ChoiceDialog's internal combo box by its CSS style class, so its rows and
		// button can show thumbnails. The cast assumes that node exists.
		ComboBox<DicomImage> options = (ComboBox<DicomImage>) d.getDialogPane().lookup(".combo-box");
		options.setCellFactory(v -> new DicomImageCell());
		options.setButtonCell(new DicomImageCell());
		options.getSelectionModel().select(0);
		
		Optional<DicomImage> result = d.showAndWait();
		if (result.isPresent()){
			// 리스트에 추가한다
			this.lvThumbnails.getItems().add(result.get());
		}
	}
	
	/**
	 * Removes the selected thumbnail, or does nothing when none is selected.
	 */
	protected void onDeleteImage() {
		if (this.lvThumbnails.getSelectionModel() == null || this.lvThumbnails.getSelectionModel().getSelectedItem() == null) {
			return;
		}
		
		DicomImage dcmCaptured = this.lvThumbnails.getSelectionModel().getSelectedItem();
		// List.remove drops the first element equal to the selected one.
		this.lvThumbnails.getItems().remove(dcmCaptured);
	}
	
	/**
	 * On success it refreshes the worklist icons, reloads the reports and closes the dialog. On
	 * failure it shows the comma-joined messages from saveReport.
	 */
	protected boolean onSave() {
		Pair<Boolean, String> result = this.saveReport();
		
		if (result != null && result.getK()) {
			if (this.ivFromIVIEW.getImage() != null) this.iviewReport = null; // update하면 더이상 iview 이미지 아님		
			
			StudyModel smo = vm.getSmo();
			ScnWorklistController wkCtr = GlobalVariables.getInstance().getActiveMainStgInst().getScnWorklistController();
			if (wkCtr != null) wkCtr.refreshWorklistIcons(smo.getStdinstuid());
			
			// iviewReport is cleared above before this reload, so the converted report is not
			// appended to the fresh list again.
			this.loadReports();
			MyFxAlert.showMsgBoxUntilChecked("The report saved.");

			// The dialog closes after the acknowledged message, so the reloaded combo is not seen
			// until the dialog is opened again.
			GlobalVariables.getInstance().hidePopupGeneralReportDlg();
			return true;
		}
		
		String errMsg = "Save failed. (unknown reason)";
		if (result != null) errMsg = "Save failed. "+result.getV();
		MyFxAlert.showErrBox(errMsg);
		return false;
	}
	
	/**
	 * Re-signs the selected stored report: updateReportCertificate deletes it by its created time
	 * and uploads it again. The checkSignature call inside that method sets certification.
	 */
	protected void onSignature() {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		if (user == null) {
			log.trace("onSignature user is null. cannot load");
			return;
		}
		if (this.vm == null || this.vm.getSmo() == null) {
			log.trace("onSignature layout view model or StudyModel is null. cannot load");
			return;
		}
		if (this.cbReports.getSelectionModel().getSelectedIndex() < 0 ) {
			log.trace("onSignature selected report is null. cannot load");
			return;
		}	
	
		StudyModel smo = vm.getSmo();
		
		LoadedReport loadedreport = this.cbReports.getSelectionModel().getSelectedItem();
		// The writer, JSON and created values come from the selected LoadedReport, not from the
		// form, so unsaved edits are not signed.
		Pair<Boolean, String> result = this.updateReportCertificate(loadedreport.getReportWriter(), JsonUtil.str2jsonobject(loadedreport.getReport()), smo.getStdinstuid(), loadedreport.getCreated());
		boolean bSigned = this.certification == Enums.DigitalCertification.verified; // an unsigned re-upload is no signature
		if(result != null && result.getK()) {			
			ScnWorklistController wkCtr = GlobalVariables.getInstance().getActiveMainStgInst().getScnWorklistController();
			if (wkCtr != null) wkCtr.refreshWorklistIcons(smo.getStdinstuid());
			
			// bSigned was read before this reload, because the reload changes the combo and its
			// listener runs checkSignature again.
			this.loadReports();
			this.btnSignature.setDisable(true); // 한번 signature한 데이터는 signature 실행 못함 
			
			MyFxAlert.showMsgBox(bSigned ? "Signature complete." : "Signature failed. " + result.getV(), MyFxAlert.NORMAL_WAIT);
		}
		else {
			String errMsg = "Signature failed. (unknown reason)";
			if (result != null) errMsg = "Signature failed. "+result.getV();
			MyFxAlert.showErrBox(errMsg);
		}
	}
	
	/**
	 * Downloads the study's reports, appends iviewReport if set, stores the list on the study
	 * model and rebuilds the combo with selection enabled.
	 */
	protected void loadReports() {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		
		this.cbReports.getItems().clear();
		this.cbReports.setDisable((user == null));
		if (user == null) {
			log.trace("loadReports user is null. cannot load");
			return;
		}
		if (this.vm == null || this.vm.getSmo() == null) {
			log.trace("loadReports layout view model or StudyModel is null. cannot load");
			return;
		}
		
		StudyModel smo = vm.getSmo();
		ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());
		// The downloaded list is modified in place by the append below before it is stored on the
		// study.
		List<HashMap<String, String>> mapGeneralReport = reportArchiver.downloadGeneralReport(smo.getStdinstuid());
		
		// iview 보고서를 출력용에 추가 
		if (this.iviewReport != null) {
			mapGeneralReport.add(this.iviewReport);
		}
		// The study model keeps this list, so setInformation and fillReportsCombobox reuse it
		// without downloading again.
		smo.setUserReportShow(mapGeneralReport);
		this.fillReportsCombobox(true);
	}
	
	/**
	 * Sets certification and the signature panel. Any blank input means uncertified, with no icon,
	 * and Signature enabled unless no certification type is configured. A verifier result of false
	 * means doctored, with the invalid icon and error text. Otherwise the report counts as
	 * verified and Signature is disabled. An exception falls back to uncertified.
	 */
	public void checkSignature(String strReport, String strCertSignature, String strCertPem) {
		if (strReport == null  || strReport.isBlank() ||
			strCertSignature == null || strCertSignature.isBlank() || 
			strCertPem == null || strCertPem.isBlank() ) {
			
			this.certification = Enums.DigitalCertification.uncertified;
			this.ivSignatureCheck.setImage(null);
			this.lbSignatureMsg.setText("");
			//사인 버튼 활성화 
			this.btnSignature.setDisable(false);
			
			String strCertificationType = Config.getInstance().getString("common/certification/type");
			if (strCertificationType.isBlank() || strCertificationType.equalsIgnoreCase("none")) {
				this.btnSignature.setDisable(true);
			}
				
			return;
		}
		
		try {
			// Creates a new plugin stub for every verification.
			PluginStubPdu plugin = new PluginStubPdu();

			Map<String, Object> result;
			// A retry=true answer marks the report uncertified, shows the plugin's error and stops.
			// Selecting the report again checks it again.
			while (true) {
				result = plugin.plugin_VerifyDigitalSignature(strReport, strCertSignature, strCertPem);
				if (result.containsKey("retry") && (Boolean)result.get("retry") == true) {
					this.certification = Enums.DigitalCertification.uncertified;
					this.ivSignatureCheck.setImage(null);
					
					// The plugin's errorcode must be an Integer and errormsg a String, or these
					// casts throw and the catch below resets the state.
					int errorCode = (int)result.get("errorcode");
					String errorMsg = (String)result.get("errormsg");
					String strMsg = String.format("Verify digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode);
					this.lbSignatureMsg.setText(strMsg);
					this.btnSignature.setDisable(false);
					return;
				}
				break;
			}
			
			// A result map without a result key counts as verified.
			if (result.containsKey("result") && (Boolean)result.get("result") == false) {
				this.certification = Enums.DigitalCertification.doctored;
				this.ivSignatureCheck.setImage(new Image("/img/signature_invalid.png"));
				
				int errorCode = (int)result.get("errorcode");
				String errorMsg = (String)result.get("errormsg");
				String strMsg = String.format("Verify digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode);
				this.lbSignatureMsg.setText(strMsg);
				this.btnSignature.setDisable(false);
				return;
			}

			this.certification = Enums.DigitalCertification.verified;
			this.ivSignatureCheck.setImage(new Image("/img/signature.png"));
			this.lbSignatureMsg.setText("");
			
			this.btnSignature.setDisable(true); // 한번 signature한 데이터는 signature 실행 못함
		}
		catch (Exception e) {
			// Any verification error leaves the report uncertified with Signature enabled, and
			// logs only at trace.
			log.trace("checkSignature failed.", e);
			
			this.certification = Enums.DigitalCertification.uncertified;
			this.ivSignatureCheck.setImage(null);
			this.lbSignatureMsg.setText("");
			this.btnSignature.setDisable(false);
		}
	}
	
	
	/**
	 * Turns an external report map into the combo's map form. It fills the form, builds a request
	 * with fromIView true, adds a created timestamp and has ReportArchiver convert it. Returns
	 * null when the map is empty, when no study is bound, or when a shown report's ReportData
	 * already contains the same reportDate.
	 */
	public HashMap<String, String> convertIviewReport(LayoutViewModel vm, Map<String, String> reportdata){
		if (reportdata == null || reportdata.isEmpty()) return null;
		if (vm == null || vm.getSmo() == null) {
			log.trace("setIverReport layout view model or StudyModel is null. cannot load");
			return null;
		}
		
		// Binding vm here lets this run before setInformation; setInformation later keeps the
		// result only if the study's list contains it.
		this.vm = vm;
		
		StudyModel smo = vm.getSmo();
		this.setIverReport_fillIviewReport(reportdata);
		
		JsonObject report = new JsonObject();
		// Captures the form values just set from the map, with fromIView true in report_data.
		JsonObject object = saveReport_request(true);
		report.add("report", object);
		report.addProperty("created", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));

		String strReportDate = "";
		// reportDate is the duplicate key: it comes from Update_Dttm if present, otherwise from
		// the current time written by fillUserinfo.
		if (object.has("report_data") && object.get("report_data").getAsJsonObject() != null && object.get("report_data").getAsJsonObject().has("reportDate")) {
			strReportDate = object.get("report_data").getAsJsonObject().get("reportDate").getAsString();
		}
		
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());
		// The server converts the wrapper into the same map shape downloadGeneralReport returns,
		// with keys such as ReportData.
		HashMap<String, String> result = reportArchiver.convertReport(report);

		List<HashMap<String, String>> reports = smo.getUserReportShow();
		// A substring match: any shown report whose ReportData text contains the same reportDate
		// string counts as already present, and iviewReport is left unchanged.
		if (!strReportDate.isBlank() && reports != null) {
			for(HashMap<String, String> cur_report : reports ) {
				if (cur_report.containsKey("ReportData") &&
					cur_report.get("ReportData").contains(strReportDate)) {
					
					return null;
				}
				
			}
		}

		// Only a converted report not already present is kept, for loadReports to append.
		this.iviewReport = result;
		return result;
		
	}
	
	/**
	 * Copies known keys from the external map into the form fields. Returns false without a study
	 * or with an empty map.
	 */
	private boolean setIverReport_fillIviewReport(Map<String, String> result) {
		if (vm == null || vm.getSmo() == null) {
			log.trace("setIverReport_fillIviewReport layout view model or StudyModel is null. cannot load");
			return false;
		}		
		
		StudyModel smo = vm.getSmo();
		
		// fillUserinfo resets the fields synchronously and then posts study values from its
		// thread. When called on the FX thread, those posted values land only after the caller
		// returns, so the map values set below are what saveReport_request reads in
		// convertIviewReport.
		fillUserinfo(null);
		// An empty map still leaves the form reset with the default captures.
		if(result == null || result.size() == 0) return false;

		if(result.containsKey("Patient_Name")) {
			this.tfName.setText(result.get("Patient_Name"));
		}
		if(result.containsKey("Doctor")) {
			this.tfDoctor.setText(result.get("Doctor"));
		}
		if(result.containsKey("Study_Name")) {
			this.tfStudyName.setText(result.get("Study_Name"));
		}
		if(result.containsKey("Patient_Id")) {
			this.tfId.setText(result.get("Patient_Id"));
		}
		if(result.containsKey("Conclusion")) {
			this.taConclusion.setText(result.get("Conclusion"));
		}
		if(result.containsKey("Patient_Sex")) {
			this.tfGender.setText(result.get("Patient_Sex"));
		}
		if(result.containsKey("Reading")) {
			this.taReading.setText(result.get("Reading"));
		}
		if(result.containsKey("Patient_Age")) {
			this.tfAge.setText(result.get("Patient_Age"));
		}
		if(result.containsKey("Study_Date")) {
			this.tfStudyDate.setText(result.get("Study_Date"));
		}
		// Default captures from fillUserinfo are dropped; only images named in the map are
		// attached.
		this.lvThumbnails.getItems().clear();
		if(result.containsKey("Image") && smo != null && smo.getSis() != null) {
			String imageset = result.get("Image");
			// The format is a count followed by file paths, separated by ';'. "2;a/x.dcm;b/y.dcm"
			// gives three parts, and the assertion checks 3 == 2 + 1 only when assertions are
			// enabled. A lone count attaches nothing.
			String [] images = imageset.split(";");
			if (images.length > 1) {
				// 리스트의 맨 처음에는 이미지 개수가 있다. 
				assert (images.length == (EtcUtil.safeCastInt(images[0]) + 1)); 
				
				List<Viewport> vps = vm.getListVp();
				for (int n = 1; n < images.length; n++) {
					// Only the lower-cased file name of each path is matched, as a substring of
					// each viewport's lower-cased file path.
					Path pathImage = Paths.get(images[n]);
					String filename = pathImage.getFileName().toString().toLowerCase();
					
					for(Viewport vp: vps) {
						ViewportDcm vpd = (ViewportDcm)vp;
						if (vpd == null || vpd.getCurrentSi() == null) continue;					
						
						String strSIPath = vpd.getCurrentSi().getFpath().toLowerCase();
						// Every matching viewport is attached, so a name contained in several
						// viewport paths adds several captures, and one matching nothing adds
						// none.
						if (strSIPath.contains(filename)) {
							DicomImage dcmImg = new DicomImage(vm.capture(EnumSet.of(Enums.CaptureType.annotation), vpd), vpd.getCurrentSi().getDs(), vpd.getCurrentSi().getFpath());
							this.lvThumbnails.getItems().add(dcmImg);
						}
					}
				}
			}
		}
		// Update_Dttm becomes the report date, which convertIviewReport then uses as reportDate.
		if(result.containsKey("Update_Dttm")) {
			this.tfReportDate.setText(result.get("Update_Dttm"));
		}

		return true;
	}
	
	/**
	 * Rebuilds one LoadedReport per map in the study's shown list, in list order. Without a study
	 * or list, the combo is disabled and the form refilled from the study.
	 */
	public void fillReportsCombobox(boolean bSelect) {
		// The index is read before clearing and restored by position, not by report identity.
		int prev_select = this.cbReports.getSelectionModel().getSelectedIndex();
		this.cbReports.getItems().clear();
		
		StudyModel smo = (vm.getSmo() == null) ? null : vm.getSmo();
		this.cbReports.setDisable((smo == null || smo.getUserReportShow() == null));
		if (smo == null || smo.getUserReportShow() == null) {
			fillUserinfo(null);
			return;
		}
		
		// Items are inserted at index n, which is the list's end at every step, so order matches
		// the study list.
		for(int n = 0; n < smo.getUserReportShow().size(); n ++ ) {
			HashMap<String, String> mapReport = smo.getUserReportShow().get(n);
			LoadedReport loadedReport = new LoadedReport(mapReport);
			this.cbReports.getItems().add(n, loadedReport);
		}

		// Selecting an index fires the cbReports listener, which loads that report and verifies
		// its signature. Selecting -1 clears the selection, and fillUserinfo then resets the form.
		if (bSelect) {
			if (prev_select >= 0) this.cbReports.getSelectionModel().select(prev_select);
			else this.cbReports.getSelectionModel().select(0);
		}
		else {
			this.cbReports.getSelectionModel().select(-1);
			fillUserinfo(null);
		}
		
		return;
	}
	
	/**
	 * Builds the upload JSON: report_data with reportDate, writer, fromIView, patient and data;
	 * reference_information; and os. Returns null without a logged-in user or a study. Only
	 * report_data is signed and verified.
	 */
	protected JsonObject saveReport_request(final boolean bFromIView) {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		
		StudyModel smo = (vm.getSmo() == null) ? null : vm.getSmo();
		if (user == null || smo == null) {
			return null;
		}
		
		JsonObject object = new JsonObject();
		JsonObject jsaReport = new JsonObject();
		JsonObject jsaData = null;
		
		// reportDate is taken from the form field, while writer is always the logged-in user's id,
		// whoever wrote the loaded report.
		jsaReport.addProperty("reportDate", this.tfReportDate.getText());
		jsaReport.addProperty("writer", user.getId());
		jsaReport.addProperty("fromIView", bFromIView);

		JsonObject jsaPatient = new JsonObject();
		// smo is non-null past the early return, so patient values always come from the study
		// model rather than the editable fields.
		jsaPatient.addProperty("patientId", (smo != null) ? smo.getPid() : this.getPatientId());
		jsaPatient.addProperty("patientName", (smo != null) ? smo.getPnm() : this.getPatientName());
		jsaPatient.addProperty("gender", (smo != null) ? smo.getSex() : this.getSex());
		jsaPatient.addProperty("age", (smo != null) ? smo.getAge() : this.getAge());
		jsaPatient.addProperty("modality", (smo != null) ? smo.getModality() : "");
		jsaPatient.addProperty("bodyPart", (smo != null) ? smo.getBodypart() : "");
		// The study date goes through BaseReportData.studyDataFormat before storage.
		jsaPatient.addProperty("studyDate", (smo != null) ? BaseReportData.studyDataFormat(smo.getStddt()) : BaseReportData.studyDataFormat(this.getStudyDate()));
		jsaPatient.addProperty("physician", (smo != null) ? smo.getRefPhysicianName() : this.getDoctor());
		jsaReport.add("patient", jsaPatient);
		
		jsaData = new JsonObject();
		jsaData.addProperty("studyname", this.tfStudyName.getText());
		jsaData.addProperty("reading", this.getReading());
		jsaData.addProperty("conclusion", this.getConclusion());
		jsaData.addProperty("image", this.getImagesStr());
		jsaData.addProperty("doctor", this.getDoctor());
		jsaReport.add("data", jsaData);
		
		// The data block holds the user-editable content; fillUserinfo reads these same keys back.
		object.add("report_data", jsaReport);

		// Study-level metadata identifies the study and device. The study instance UID is also the
		// archive key.
		JsonObject jsaRefInfo = new JsonObject();
		jsaRefInfo.addProperty("studyInstanceUid", smo.getStdinstuid());
		jsaRefInfo.addProperty("operator", smo.getOperatorName());
		jsaRefInfo.addProperty("manufacturer",  smo.getManufacturer());
		jsaRefInfo.addProperty("manufacturerModelname",  smo.getManufacturerModelname());
		jsaRefInfo.addProperty("institutionName",  smo.getInstitutionName());
		object.add("reference_information", jsaRefInfo);

		// Records the client's IP, MAC address, OS, architecture, OS user, version and build date
		// with each report.
		JsonObject jsaOs = new JsonObject();
		jsaOs.addProperty("clientIP", NetUtil.getlocalHost());
		jsaOs.addProperty("clientMacAddress", NetUtil.getLocalMacAddress());
		jsaOs.addProperty("os", System.getProperty("os.name"));
		jsaOs.addProperty("osArchitecture", System.getProperty("os.arch"));
		jsaOs.addProperty("userName", System.getProperty("user.name"));
		String version = String.format("%s (%s)", Config.getInstance().getVersion(), Config.getInstance().getVersionPatch());
		jsaOs.addProperty("clientVersion", version);
		jsaOs.addProperty("clientBuildDate",Config.getInstance().getBuildDateString());
		object.add("os", jsaOs);
		
		return object;
	}
	
	/**
	 * Builds the request, optionally replaces a report created within the last hour, uploads
	 * unsigned, reads back the newest report, then re-signs it through updateReportCertificate.
	 * Success returns the report_data JSON; failure returns comma-joined messages.
	 */
	protected Pair<Boolean, String> saveReport() {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();

		if (user == null) {
			log.trace("saveReport user is null. cannot save");
			return new Pair<Boolean, String>(false, "save (general) Report user is null. cannot save");
		}
		
		final StudyModel smo = (vm.getSmo() == null) ? null : vm.getSmo();
		
		StringJoiner sj = new StringJoiner(", ");
		Gson gson = JsonUtil.createGson();
		// A null here also covers a missing study, since saveReport_request returns null for
		// either.
		JsonObject object = saveReport_request(false);
		if (object == null) {
			log.trace("saveReport user is null. cannot save");
			return new Pair<Boolean, String>(false, "save (general) Report request data is null. cannot save");
		}
		
		ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());
		final String strStudyInstUid = smo.getStdinstuid(); 
		log.trace("getStrStdInstUid(): " + strStudyInstUid);
	
		
		// 최근 1시간 이내 보고서가 있으면 확인 후 삭제 --> 저장
		Map<String, String> resultLast = reportArchiver.downloadLastGeneralReport_v1(strStudyInstUid);
		// Only the most recent stored report is checked against the one-hour window.
		if (resultLast != null && resultLast.containsKey("created")) {
			String strCreated = resultLast.get("created");
			
			// "created" must have the form yyyy-MM-dd HH:mm:ss; any other form throws
			// DateTimeParseException out of saveReport.
			LocalDateTime dateCreated =  LocalDateTime.parse(strCreated, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
			// A report created 40 minutes ago is after now minus one hour, so the overwrite prompt
			// appears. At 70 minutes no prompt appears and the new report is stored beside it.
			LocalDateTime dateHourAgo =  LocalDateTime.now().minusHours(1);
			
			if (dateCreated.isAfter(dateHourAgo)) {
				boolean isOverwrite = MyFxAlert.showConfirmBox("Overwrite Report", 
				"There are reports that have already been saved within the last hour.\r\nDo you want to delete existing reports and overwrite them with current report?");
				// If the delete fails, its messages are collected but the upload still goes ahead.
				if (isOverwrite) {
					Pair<Boolean, String> result = reportArchiver.deleteGeneralReports_v1(strStudyInstUid, strCreated);
					if (result == null || (result.getK() == false)) {
						sj.add("Failed to delete saved reports within the last hour");
						sj.add(reportArchiver.getLastError());
					}
				}
			}
		}
		
		// 서명 없이 보고서 업로드
		JsonObject result = reportArchiver.uploadGeneralReport(strStudyInstUid, object, "", "");
		// A null upload response resets the panel to uncertified and fails the save.
		if (result == null) {
			this.checkSignature(null, null, null);
			
			sj.add("Login server response null");
			sj.add(reportArchiver.getLastError());
			return new Pair<Boolean, String>(false, sj.toString());
		}
		
		// 보고서 다운로드 --> 서명
		Map<String, String> resultLast1 = reportArchiver.downloadLastGeneralReport_v1(strStudyInstUid);
		// The most recent report is read back, and its created value identifies it for the
		// delete-and-reupload that signing performs.
		if (resultLast1 == null) {
			this.checkSignature(null, null, null);
			
			sj.add("The report was uploaded, but reading it back for signing failed");
			sj.add(reportArchiver.getLastError());
			return new Pair<Boolean, String>(false, sj.toString());
		}
		// writer, ReportData and created are the map keys the archiver's download uses.
		String strReportWriter = resultLast1.get("writer");
		String strJsonReport = resultLast1.get("ReportData");
		String strCreated = resultLast1.get("created");

		// A signing failure still stores the report unsigned; only a failed re-upload under signgate
		// fails the save. Otherwise success depends on report_data being present in the downloaded copy.
		Pair<Boolean, String> resultCert = this.updateReportCertificate(strReportWriter, JsonUtil.str2jsonobject(strJsonReport), smo.getStdinstuid(), strCreated);
		if (resultCert.getK() == false && Config.getInstance().getString("common/certification/type").equalsIgnoreCase("signgate")) {
			sj.add(resultCert.getV());
			return new Pair<Boolean, String>(false, sj.toString());
		}
		
		// Success text is report_data re-serialized from the downloaded copy.
		JsonObject jsoReport = JsonUtil.str2jsonobject(strJsonReport);
		if (jsoReport != null && jsoReport.has("report_data")) {
			JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
			String jsonReport = gson.toJson(jsaReport);
			
			return new Pair<Boolean, String>(true, jsonReport); 
		}
		else {
			this.checkSignature(null, null, null);
			
			sj.add("No report_data exist.");
			sj.add(reportArchiver.getLastError());
			return new Pair<Boolean, String>(false, sj.toString());
		}
	}
	
	/**
	 * Only one configured certification type has a signer. Any other value, including none or
	 * blank, returns a failed pair without touching the stored report.
	 */
	protected Pair<Boolean, String> updateReportCertificate(final String strReportWriter, JsonObject jsoReport, final String _strStdInstUid, final String _strCreated) {
		String strCertificationType = Config.getInstance().getString("common/certification/type");
		if (strCertificationType.equalsIgnoreCase("signgate")) {
			return this.updateReportCertificate_signgate(strReportWriter, jsoReport, _strStdInstUid, _strCreated);
		}
		// saveReport treats this failure as non-fatal because the configured type differs from the
		// one handled above.
		return new Pair<Boolean, String>(false, "updateReportCertificate (general) report : certification type is undefined in config.json");
	}
	
	/**
	 * Deletes the stored report, signs the serialized report_data through the plugin and uploads
	 * the report again with the signature and certificate PEM. Both are empty strings when signing
	 * was skipped or failed. The returned flag reflects only the final upload.
	 */
	protected Pair<Boolean, String> updateReportCertificate_signgate(final String strReportWriter, JsonObject jsoReport, final String _strStdInstUid, final String _strCreated) {
		UserModel user = GlobalVariables.getInstance().getLoginUsr();
		if (user == null) {
			log.trace("saveReport user is null. cannot save");
			this.checkSignature(null, null, null);
			return new Pair<Boolean, String>(false, "updateReportCertificate (general) report : user is null. cannot save");
		}
		if (this.vm == null || this.vm.getSmo() == null) {
			log.warn("updateReportCertificate : layout view model or studymodel is null");
			return new Pair<Boolean, String>(false, "updateReportCertificate (general) report : layout view model or studymodel is null. cannot save");
		}
		
		final StudyModel smo = (vm.getSmo() == null) ? null : vm.getSmo();
		
		ReportArchiver reportArchiver = new ReportArchiver(user.getSessionId());
		final String strStudyInstUid = smo.getStdinstuid(); 
		log.trace("getStrStdInstUid(): " + strStudyInstUid);
		
		String strReportData = "";
		String certSignature = "";
		String certPem = ""; 
		
		StringJoiner sj = new StringJoiner(", ");

		// 기존 보고서 삭제 후 서명을 넣어 다시 올린다
		Pair<Boolean, String> resultDelete = reportArchiver.deleteGeneralReports_v1(strStudyInstUid, _strCreated);
		if (resultDelete == null || (resultDelete.getK() == false)) {
			sj.add("Failed to delete saved (general) reports within the last hour");
			sj.add(reportArchiver.getLastError());
		}
		
		// 서명할 데이터를 생성 
		if (jsoReport != null && jsoReport.has("report_data")) {
			JsonObject jsaReport = jsoReport.get("report_data").getAsJsonObject();
		
			// The same serializer produces the text that the cbReports listener later verifies.
			Gson gson = JsonUtil.createGson(); 
			strReportData =	gson.toJson(jsaReport);
			
			try {
				PluginStubPdu psp = new PluginStubPdu();
				Map<String, Object> result;
		
				// Loops only on a retry answer, after the user acknowledges the error box. An
				// empty map means nothing was signed; a result of false records the plugin's
				// error.
				while (true) {
					result = psp.plugin_GenerateDigitalSignature(_strStdInstUid, strReportData);
					if (result.isEmpty()) {
						// 암호화 되지 않은 경우 signature는 공백이 된다.
						certSignature = "";
						certPem = "";
						break;
					}
					
					// Each retry calls the plugin again with the same data; the loop ends only on
					// a non-retry answer or an exception.
					if (result.containsKey("retry") && (Boolean)result.get("retry") == true) {
						certSignature = "";
						certPem = "";
						
						int errorCode = (int)result.get("errorcode");
						String errorMsg = (String)result.get("errormsg"); 
						
						MyFxAlert.showMsgBoxUntilChecked(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
						continue;
					}
					
					if (result.containsKey("result") && (Boolean)result.get("result") == false) {
						int errorCode = (int)result.get("errorcode");
						String errorMsg = (String)result.get("errormsg");
						
						sj.add(String.format("Digital signature failed.\n %s ( error code : %d )", errorMsg, errorCode));
						// 암호화 실패한 경우 signature는 공백이 된다.
						certSignature = "";
						certPem = "";
						break;
					}
					
					// Missing signature or certPem keys yield empty strings, and the report is
					// then uploaded unsigned.
					certSignature = result.containsKey("signature") ? (String)result.get("signature") : "";
					certPem = result.containsKey("certPem") ? (String)result.get("certPem") : "";
					break;
				}
			}
			catch (Exception e) {
				log.trace("(general) saveReport certificate digital signature failed.", e);
				sj.add(String.format("Digital signature failed. %s", e.getMessage()));
				
				// 암호화 실패한 경우 signature는 공백이 된다.
				certSignature = "";
				certPem = "";
			}
		}
		
		if (certSignature.isBlank() || certPem.isBlank()) {
			// 전자서명이 없는 경우에도 업로드는 계속한다.  
		}
		
		// 전자서명을 포함하여 보고서를 업로드 한다.
		JsonObject result = reportArchiver.uploadGeneralReport(strStudyInstUid, jsoReport, certSignature, certPem);
		// On upload failure the signature is dropped, so the panel shows the report as
		// uncertified, and the report deleted above is stored again unsigned.
		if (result == null) {
			// Clearing both values makes the checkSignature call below report the panel as
			// uncertified.
			certSignature = "";
			certPem = "";
			sj.add("Login server response null");
			sj.add(reportArchiver.getLastError());
			// The unsigned fallback upload runs only if the earlier delete succeeded; if it also
			// fails, one more message is added.
			if (resultDelete != null && resultDelete.getK() && reportArchiver.uploadGeneralReport(strStudyInstUid, jsoReport, "", "") == null) {
				sj.add("The report could not be stored again");
			}
			this.checkSignature(strReportData, certSignature, certPem);
			return new Pair<Boolean, String>(false, sj.toString());
		}
		// Verifies the new signature at once, so certification is verified after a good signature
		// and uncertified when the signature is empty.
		this.checkSignature(strReportData, certSignature, certPem);
		return new Pair<Boolean, String>(true, sj.toString());
	}
	
	/**
	 * Does nothing until a stage exists. Otherwise the stage width changes by 280 pixels in step
	 * with the panel width.
	 */
	protected void onToggleCollapsed() {
		if (this.getStage() == null) return;
		
		// Selected expands the panel to 300 and widens the stage; deselected shrinks both again.
		if (this.tgCollapsed.isSelected()) {
			this.getStage().setWidth(this.getStage().getWidth() + this.SIDEPANEL_WIDTH - this.SIDEPANEL_COLLAPSED_WIDTH);
			this.hbSidePanel.setMaxWidth(this.SIDEPANEL_WIDTH);
			this.hbSidePanel.setPrefWidth(this.SIDEPANEL_WIDTH);
		}
		else {
			this.getStage().setWidth(this.getStage().getWidth() - this.SIDEPANEL_WIDTH + this.SIDEPANEL_COLLAPSED_WIDTH);
			this.hbSidePanel.setMaxWidth(this.SIDEPANEL_COLLAPSED_WIDTH);
			this.hbSidePanel.setPrefWidth(this.SIDEPANEL_COLLAPSED_WIDTH);
		}
	}

	/**
	 * Adds an item and opens it for editing. The new item is not saved to Config until a delete or
	 * the save button.
	 */
	protected void onAddPreset(final ListView<String> preset) {
		if (preset == null) {
			log.trace("onAddPreset : preset is null");
			return;
		}

		// With item 2 selected, the placeholder is inserted at index 3, directly after it.
		int index = preset.getSelectionModel().getSelectedIndex();  
		if (index < 0) {
			// 선택된 아이템이 없으면 맨 뒤에 추가한다. 
			preset.getItems().add("");
			
			// With no selection, an empty item is appended and its index is the last position.
			index = preset.getItems().size() - 1;
		}
		else {
			index++;
			preset.getItems().add(index, "input preset");
		}
		
		// scrollTo and layout run before edit(index), so the list has laid out the row that edit
		// targets.
		preset.scrollTo(index);
		preset.layout();
		preset.edit(index);
	}
	
	/**
	 * Starts in-place editing of the selected item. The edit stays in memory until savePreset
	 * runs.
	 */
	protected void onEditPreset(final ListView<String> preset) {
		if (preset == null) {
			log.trace("onEditPreset : preset is null");
			return;
		}

		int index = preset.getSelectionModel().getSelectedIndex();  
		if (index < 0) {
			MyFxAlert.showWarningBox("Please select an item to change.", MyFxAlert.NORMAL_WAIT);
			return;
		}
				
		preset.scrollTo(index);
		preset.layout();
		preset.edit(index);
	}
	
	/**
	 * Removes the selected item and saves both lists at once, which also stores any pending
	 * additions or edits in either list.
	 */
	protected void onDeletePreset(final ListView<String> preset) {
		if (preset == null) {
			log.trace("onDeletePreset : preset is null");
			return;
		}

		int index = preset.getSelectionModel().getSelectedIndex();  
		if (index < 0) {
			MyFxAlert.showWarningBox("Please select an item to delete.", MyFxAlert.NORMAL_WAIT);
			return;
		}
		
		preset.getItems().remove(index);
		this.savePreset();
	}
	
	/**
	 * Insert places the preset at the caret with no separator. Append writes CRLF and then the
	 * preset, so on an empty area the text begins with a line break.
	 */
	protected void onInsertPreset(final ListView<String> preset, final TextArea textArea, final boolean bAppendTail) {
		if (preset == null) {
			log.trace("onDeletePreset : preset is null");
			return;
		}

		int index = preset.getSelectionModel().getSelectedIndex();  
		if (index < 0) {
			MyFxAlert.showWarningBox("Please select an item to insert.", MyFxAlert.NORMAL_WAIT);
			return;
		}
		
		if (bAppendTail) {
			textArea.appendText("\r\n");
			textArea.appendText(preset.getItems().get(index));
		}
		else {
			// The caret position is read just before inserting, so the text goes where the cursor
			// last was.
			int caretpos = textArea.getCaretPosition();
			textArea.insertText(caretpos, preset.getItems().get(index));
		}
	}
	
	/**
	 * Each list is read from its own Config key, and a failure in one still lets the other load.
	 * An empty stored string splits into one empty item.
	 */
	protected void loadPreset() {
		Config cfg = Config.getInstance();
		
		this.presetReading.getItems().clear();
		this.presetConclusion.getItems().clear();
		
		try {
			String reading = cfg.getString("mView/generalreport/preset/reading");
			// Splitting "aPRESET_SEPb" gives the two items a and b.
			String [] readings = reading.split(this.PRESET_SEPERATOR);
			this.presetReading.getItems().addAll(readings);
		}
		catch(Exception e) {
			log.trace("loadPreset - read reading preset failed");;
		}
		
		try {
			String conclusion = cfg.getString("mView/generalreport/preset/conclusion");
			String [] conclusions = conclusion.split(this.PRESET_SEPERATOR);
			this.presetConclusion.getItems().addAll(conclusions);
		}
		catch(Exception e) {
			log.trace("loadPreset - read conclusion preset failed");;
		}
		
	}
	
	/**
	 * Joins each list with PRESET_SEPERATOR, so the items a and b become "aPRESET_SEPb", then
	 * saves Config once. An item that contains the separator comes back as two items on reload.
	 */
	protected void savePreset() {
		Config cfg = Config.getInstance();

		StringJoiner sjReading = new StringJoiner(this.PRESET_SEPERATOR);
		for(String item: this.presetReading.getItems()) {
			sjReading.add(item);
		}
		cfg.setString("mView/generalreport/preset/reading", sjReading.toString());
		
		StringJoiner sjConclusion = new StringJoiner(this.PRESET_SEPERATOR);
		for(String item: this.presetConclusion.getItems()) {
			sjConclusion.add(item);
		}
		cfg.setString("mView/generalreport/preset/conclusion", sjConclusion.toString());
		
		// A single Save writes both keys together.
		cfg.Save(null);
	}
}
