/*
 * Lists the studies found in a chosen directory of DICOM files as a worklist and filters them by
 * the search fields. setDir must be called first, because a search with no directory returns at
 * once. Each search rescans the directory: onSearch2 walks it, groups the DICOM files into one
 * StudyModel per StudyInstanceUID, filters the groups and hands the result to the table on the FX
 * thread. Opening a study loads its files from disk. The context menu offers an upload dialog once
 * an SSH-backed archive reports the study is not already stored.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import elbelor.ctr.PopDcmSendCdImportedController;
import elbelor.dcm.DcmDataSet;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.vm.StudyModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.ArchiveMViewSsh;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.mview.mod.RecentOpenedModel;
import elbelor.mview.mod.worklistColumnProperty;
import elbelor.mview.vm.HistoryViewModel;

public class VwWorklistCdImportedController extends VwWorklistBaseController {

	@FXML SplitPane fxMainSplitPane;
	
	/**
	 * Worklist name returned by getWorklistName and passed to the history view, so both see the
	 * same identifier.
	 */
	private final String wklnm = "CDIMPORTED";
	/**
	 * Root of the scanned tree; while null, onSearch2 leaves the table untouched.
	 */
	File dir = null;
	
	public File getDir() {
		return dir;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	@Override
	public String getWorklistName() {
		return wklnm;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		super.initialize(location, resources);
		clearsearch();
		// Drops the second pane of the split view, leaving only the worklist table visible in this
		// screen.
		fxMainSplitPane.getItems().remove(1);
	}

	@Override
	public void onSearch(boolean bMaintainSelect) {
		// The selection is captured before the rescan because onSearch2 replaces the table items.
		StudyModel selected = null;
		if (bMaintainSelect)
			selected = fxWorklistTbv.getSelectionModel().getSelectedItem();

		onSearch2();

		if (bMaintainSelect && selected != null) {
			final StudyModel toSelect = selected;
			// Queued after the runLater that setStudyModelsToWorklist posts, so the FX thread
			// applies the new items before this selection.
			Platform.runLater(() -> fxWorklistTbv.getSelectionModel().select(toSelect));
		}
	}
	
	/**
	 * Rescans the whole directory on every call rather than filtering a cached list, so files
	 * added or removed since the last search show up.
	 */
	public void onSearch2() {
		if (dir == null) return;
		List<File> everyDcmsInCd = getEveryDcmsInDir(dir);
		List<StudyModel> smos = dcmsToStudyModels(everyDcmsInCd);

		// 검색 조건 ------------------------------------------------------
		String pid = fxPidTxf.getText();
		String pnm = fxPnmTxf.getText();
		String mod = fxModalityCmb.getSelectionModel().getSelectedItem();
		String bod = fxBodyPartCmb.getSelectionModel().getSelectedItem();
		String physicianName = fxPhysicianNameTxf.getText();
		String operatorName = fxOperatorTxf.getText();
		String dt1 = "";
		String dt2 = "";
		// An empty field, or one equal to one of the listed literal texts, means no patient ID or
		// name filter.
		pid = pid.isEmpty() || pid.equals("차트번호") || pid.equals("Patient ID") ? null : pid;
		pnm = pnm.isEmpty() || pnm.equals("이름") || pnm.equals("Patient Name") ? null : pnm;
		physicianName = physicianName.isEmpty() ? null : physicianName;
		operatorName = operatorName.isEmpty() ? null : operatorName;

		// 멀티 모달리티 (리뷰, 스캔 등) 인 경우
		if (mod != null && mod.endsWith("\u200b")) {
			mod = mod.substring(0, mod.length() - 1);
			String multi_mod = mod + "=";
			mod = fxModalityCmb.getItems().stream().filter(d -> d.startsWith(multi_mod)).findAny().orElse(mod);
			if (mod.contains("=") && mod.split("=").length == 2) {
				String[] substrs = mod.split("=");
				mod = substrs[1];
			}
		}
		
		// Same grouped-entry handling as the modality combo, applied to body part.
		if (bod != null && bod.endsWith("\u200b")) {
			bod = bod.substring(0, bod.length() - 1);
			String multi_bod = bod + "=";
			bod = fxBodyPartCmb.getItems().stream().filter(d -> d.startsWith(multi_bod)).findAny().orElse(bod);
			if (bod.contains("=") && bod.split("=").length == 2) {
				String[] substrs = bod.split("=");
				bod = substrs[1];
			}
		}
		
		// "All" in either combo means no filter on that field.
		mod = mod.equals("All") ? null : mod;
		bod = bod.equals("All") ? null : bod;
		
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
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date dateFrom = null, dateTo = null;
		// The date range only applies when both pickers are set. With one picker empty, no date
		// filtering happens at all.
		if (dt1 != null && dt2 != null && !dt1.isBlank() && !dt2.isBlank()) {
			try {
				dateFrom = sdf.parse(dt1);
				dateTo = sdf.parse(dt2);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 검색 조건 ------------------------------------------------------
		
		List<StudyModel> searchResult = new ArrayList<>();

		// Patient ID must match exactly, ignoring case. The other text filters are
		// case-insensitive substring matches, so "ct" matches modality "CT".
		for (StudyModel smo : smos) {
			if (smo == null) continue;
			if (pid != null && !pid.isBlank() && smo.getPid().compareToIgnoreCase(pid) != 0)
				continue;
			if (pnm != null && !pnm.isBlank() && !smo.getFullPatientName().toLowerCase().contains(pnm.toLowerCase()))
				continue;
			if (mod != null && !mod.isBlank() && !smo.getModality().toLowerCase().contains(mod.toLowerCase())) 
				continue;
			if (bod != null && !bod.isBlank() && !smo.getBodypart().toLowerCase().contains(bod.toLowerCase()))
				continue;
			if (physicianName != null && !physicianName.isBlank() && !smo.getRefPhysicianName().toLowerCase().contains(physicianName.toLowerCase()))
				continue;
			if (operatorName != null && !operatorName.isBlank() && !smo.getOperatorName().toLowerCase().contains(operatorName.toLowerCase()))
				continue;
			// A study date that cannot be parsed leaves date null, and such a study passes the
			// date filter.
			Date date = null;
			try {
				date = sdf.parse(smo.getStddt());
			} catch (Exception e) {
				date = null;
			}
			// Both bounds are inclusive: a study dated exactly on dateFrom or dateTo is neither
			// before nor after it and is kept.
			if (date != null && dateFrom != null && date.before(dateFrom)) {
				continue;
			}
			if (date != null && dateTo != null && date.after(dateTo)) {
				continue;
			}
			searchResult.add(smo);
		}

		// Combo choices are rebuilt from all scanned studies, not the filtered ones, and only
		// while "all" is selected, so a narrowed choice is not wiped by its own result.
		if (fxModalityCmb.getSelectionModel().getSelectedItem().equalsIgnoreCase("all"))
			updateModalityCombo(smos);
		if (fxBodyPartCmb.getSelectionModel().getSelectedItem().equalsIgnoreCase("all"))
			updateBodypartCombo(smos);
		fxWorklistTbv.getItems().clear();
		setStudyModelsToWorklist(searchResult);
	}
	
	@Override
	public void onSearchPageIncreament() {
		log.warn("onSearchPageIncreament- do nothing");
	}

	@Override
	protected void createTableColumn(TableView<StudyModel> tbv) {
		tbv.getColumns().clear();

		List<worklistColumnProperty> listColProperty = new ArrayList<worklistColumnProperty>();

		// Width 0 hides the accession number and study UID columns while keeping them in the
		// column list.
		listColProperty.add(new worklistColumnProperty("acsno"			, "Accession No."	, 0, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("stdinstuid"		, "Study Instance UID"	, 0, "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add(new worklistColumnProperty("refPhysicianName", "Physician"	, 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("operatorName"	, "Operator"		, 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("pid"			, "Patient ID"		, 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("fullPatientName", "Patient Name"	, 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("age"			, "Age"				, 70, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("sex"			, "Sex"				, 60, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("bodypart"		, "Body Part"		, 140, "-fx-alignment: CENTER-LEFT;"));
		listColProperty.add(new worklistColumnProperty("modality"		, "Modality"		, 80, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("stddttm"		, "Date/Time"		, 140, "-fx-alignment: CENTER;"));
		listColProperty.add(new worklistColumnProperty("imgcnt"			, "Image\nCount"	, 70, "-fx-alignment: CENTER;"));
		

		for (worklistColumnProperty colProp : listColProperty) {

			TableColumn<StudyModel, String> tc = new TableColumn<>();
			tc.setCellValueFactory(new PropertyValueFactory<StudyModel, String>(colProp.getPropertyName()));
			tc.setText(colProp.getColumnTitle());
			tc.setPrefWidth(colProp.getColumnWidth());
			tc.setStyle(colProp.getColumnStyle());
			tbv.getColumns().add(tc);
		}
		
		// Index 2 is the "Physician" column from the list above. Its values are replaced with the
		// worklist under which the study was last opened, or an empty string if it is not among
		// the recent items.
		TableColumn<StudyModel, String> tcWkl = (TableColumn<StudyModel, String>) tbv.getColumns().get(2);
		tcWkl.setCellValueFactory(cellData -> {
			StudyModel smo = cellData.getValue();
			RecentOpenedModel.ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened(smo);
			if (item == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(item.getWkl());
		});
		
		// Index 3 is the "Operator" column. It shows the study's last access time as HH:mm:ss from
		// the recent-opened list instead of the operator name.
		TableColumn<StudyModel, String> tcLastOpened = (TableColumn<StudyModel, String>) tbv.getColumns().get(3);
		tcLastOpened.setCellValueFactory(cellData -> {
			StudyModel smo = cellData.getValue();
			RecentOpenedModel.ReviewItem item = GlobalVariables.getInstance().getRecentOpened().findRecentOpened(smo);
			if (item == null) return new SimpleStringProperty("");
			return new SimpleStringProperty(item.getLastAccessed().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		});
		
	}
	
	@Override
	protected void onGetSeriesImages(StudyModel smo, boolean bChangeScn) {
		loadDicomFromLocal(smo);
	}
	
	/**
	 * Clears both tables and starts the status bar progress. setStudyModelsToWorklist later sets
	 * that progress to 1.0.
	 */
	void addNewTab() {
		ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
		fxWorklistTbv.getItems().clear();
		fxHistoryTbv.getItems().clear();
		scnWkCtr.startSttbarPrgs();
		lbWorklistNoData.setVisible(false);
	}
	
	void setStudyModelsToWorklist(List<StudyModel> smos) {
		ScnWorklistController scnWkCtr = (ScnWorklistController) getOwnerController();
		
		// Table and label updates go through Platform.runLater because they must happen on the FX
		// application thread.
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				fxWorklistTbv.setItems(FXCollections.observableArrayList(smos));
				fxResCntLbl.setText(String.format("Result : %d", smos.size()));
				scnWkCtr.setSttbarPrgs(1.0);
				// The no-data label is shown only when the filtered list is empty.
				lbWorklistNoData.setVisible(smos.size() == 0);
			}
		});
		
	}
	
	/**
	 * Returns every file under dir, at any depth, that DcmVtkLib.isDcmFile accepts. If the walk
	 * itself fails, the files collected so far are still returned.
	 */
	public List<File> getEveryDcmsInDir(File dir) {
		
		Path rootPath = Paths.get(dir.toString());
		DcmVtkLib dvl = new DcmVtkLib();
		List<File> returnFileList = new ArrayList<File>();

		try {

			// Walks all subdirectories. Entries that cannot be read are skipped and the walk goes on.
			Files.walkFileTree(rootPath, new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
					File dcmCandidateFile = new File(file.toString());
					if (dvl.isDcmFile(dcmCandidateFile)) {
						returnFileList.add(dcmCandidateFile);
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// A file that cannot be visited is logged and skipped so that one bad entry
					// does not end the scan.
					exc.printStackTrace();
					return FileVisitResult.CONTINUE;
				}
			});

		} catch (IOException e) {
			e.printStackTrace();
		}
		return returnFileList;
	}
	
	/**
	 * Groups files into studies by StudyInstanceUID with a linear search of the studies built so
	 * far. The first file of each study supplies all its metadata, and every file adds its path
	 * and one to the image count. For example, files a and b with UID X and c with UID Y give two
	 * models: X with two paths and Y with one. Files lacking StudyInstanceUID are dropped.
	 */
	public List<StudyModel> dcmsToStudyModels(List<File> dcmFiles) {

		List<StudyModel> lsmo = new ArrayList<StudyModel>();

		for (File dcm : dcmFiles) {
			
			DcmVtkLib dvl = new DcmVtkLib();
			DcmDataSet dds = dvl.loadDataSet(dcm);

			String studyInstanceUid = dds.findValue("StudyInstanceUID", null);
			if (studyInstanceUid == null) continue;

			boolean isNew = true;

			for (StudyModel s : lsmo) {
				if (s.getStdinstuid().equals(studyInstanceUid)) {
					isNew = false;
					s.getLocalPaths().add(dcm.toString());
					s.setImgcnt(s.getImgcnt() + 1);
					break;
				}
			}

			if (isNew) {
				StudyModel smo = new StudyModel();
				smo.setStdinstuid(studyInstanceUid);
				// Missing tags fall back to defaults: "0" for accession number and age, an empty
				// string elsewhere. The string filters in onSearch2 can then call toLowerCase on
				// these values without null checks.
				smo.setAcsno(dds.findValue("AccessionNumber", "0"));

				smo.setPid(dds.findValue("PatientID", ""));
				smo.setPnm(dds.findValue("PatientName", ""));
				smo.setSex(dds.findValue("PatientSex", ""));
				smo.setAge(dds.findValue("PatientAge", "0"));

				String stddt = dds.findValue("StudyDate", "");
				smo.setStddt(stddt);

				String strStdTime = dds.findValue("StudyTime", "");
				smo.setStdtm(strStdTime);

				smo.setModality(dds.findValue("Modality", ""));
				smo.setBodypart(dds.findValue("BodyPartExamined", ""));
				
				smo.setRefPhysicianName(dds.findValue("ReferringPhysicianName", ""));
				smo.setOperatorName(dds.findValue("OperatorsName", ""));

				smo.setStudyDescription(dds.findValue("StudyDescription", ""));
				smo.setSeriesDescription(dds.findValue("SeriesDescription", ""));
				smo.setInstitutionName(dds.findValue("InstitutionName", ""));
				smo.setManufacturer(dds.findValue("Manufacturer", ""));
				smo.setManufacturerModelName(dds.findValue("ManufacturerModelName", ""));
				
				smo.getLocalPaths().add(dcm.toString());
				smo.setImgcnt(smo.getImgcnt() + 1);
				lsmo.add(smo);
				
			}
		}

		return lsmo;
	}


	public void createContextMenu() {
		MenuItem mi = new MenuItem("Upload to server");
		mi.setOnAction((e) -> {

			// The dialog opens only when the archive reports the study absent. Otherwise a message
			// tells the user that a duplicate exists or that the check may have failed.
			if (!checkDicomExistanceInDb(currentRowSmo)) {
				Stage popDcmSendStg = new Stage();
				popDcmSendStg.initOwner(getStage());
				popDcmSendStg.setTitle("DICOM Upload");
				popDcmSendStg.setWidth(630);
				popDcmSendStg.setHeight(560);
				URL css = getClass().getResource("/dialogbox.css");
				URL fxml = getClass().getResource("/elbelor/vw/PopDcmSendCdImported.fxml");
				// The stage is sized 630x560 while the scene is created at 600x280.
				PopDcmSendCdImportedController popDcmSendCtr = (PopDcmSendCdImportedController) MyFxSceneController
						.create(fxml, popDcmSendStg, 600, 280, css, false);
				// onHidded runs when the dialog closes by any route, whether a button or the
				// window close.
				popDcmSendStg.setOnHidden((ev) -> { popDcmSendCtr.onHidded(); } );
				popDcmSendCtr.setSmo(currentRowSmo);
				popDcmSendCtr.setUser(GlobalVariables.getInstance().getLoginUsr());
				// Called after setSmo and setUser, so the dialog's starting values come from this
				// study and the logged-in user.
				popDcmSendCtr.setOriginalValues();
				popDcmSendStg.setResizable(false);
				popDcmSendStg.show();
			} else {
				MyFxAlert.showMsgBox("Duplicated study already exists in target server.\nSearch for duplicated study, using Patient's name\n\n"
						+ "Or error might occured while checking duplication", 30);
			}
		});
		worklistCtxMenu.getItems().add(mi);

	};
	
	/**
	 * Builds a new ArchiveMViewSsh on each call from the global database model and SSH host, user
	 * and password, then asks it whether the study UID exists.
	 */
	public boolean checkDicomExistanceInDb(StudyModel smo) {
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		GlobalVariables gv = GlobalVariables.getInstance();
        String host = gv.getSshHost();
        String usr = gv.getSshUsr();
        String pwd = gv.getSshPwd();
		IArchiveBase arcv = new ArchiveMViewSsh(dbmo, usr, host, pwd, null);
		String stdinstuid = smo.getStdinstuid();
		return arcv.getExistance(stdinstuid);
	}

	@Override
	public Thread onSearchHistoryThread(String pName, String pid, String selStdinstuid, boolean bSelect) {
		GlobalVariables gv = GlobalVariables.getInstance();
		MyFxController myfxctr = this;
		HistoryViewModel hv = gv.getMainStgInst(myfxctr.getStage()).getScnLayoutController().getLySideCtr().getHistoryViewModel();
		hv.resetPatientHistoryView(wklnm, pName, pid, selStdinstuid);
		return null;
	}
	
}
