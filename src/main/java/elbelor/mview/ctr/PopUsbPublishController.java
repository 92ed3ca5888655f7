/*
 * Exports a patient's selected studies either to a USB folder or to a CD. setSmos and appendSmos
 * build two trees of the studies: a plain one, and a checkbox one whose items map to their
 * StudyModel. onExport checks the target and starts export_usb or export_cd. Each of those runs a
 * background Task with the same stages: pull the files (over SSH or SMB by worklist, or from local
 * paths), copy them into a DICOM folder, and optionally write a DICOMDIR and the viewer files. The
 * CD Task then burns a staging folder with a command-line burner and tracks its console output.
 * The shared state is the worklist name wkl, the item-to-study map and copyTask, whose progress
 * and message are bound to the bar and label while it runs.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.ArchiveIViewSmb;
import elbelor.mview.mod.ArchiveMViewSsh;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.IArchiveBase;
import elbelor.util.EtcUtil;
import elbelor.vm.StudyModel;

import org.apache.commons.io.FileUtils;
import org.controlsfx.control.CheckTreeView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PopUsbPublishController extends MyFxSceneController {

	protected Logger log = LoggerFactory.getLogger(this.getClass());
	
	/**
	 * These three names fix the layout under the export root, which is the USB path or the CD
	 * staging folder: a DICOM folder of images, a DICOMDIR file and a viewer folder, all side by
	 * side.
	 */
	private final String DICOM_FOLDER = "DICOM";
	private final String DICOM_DIR = "DICOMDIR";
	private final String DICOM_VIEWER = "mView";

	/**
	 * Holds the running export so the listener callbacks can cancel it and check isCancelled. Each
	 * export replaces it, so only the latest task is reachable here.
	 */
	private Task<Void> copyTask;

	@FXML private TreeView<String> 		fxTreeView;
	@FXML private CheckTreeView<String> fxCheckTreeView;
	@FXML private AnchorPane 			fxParent;
	@FXML private Tab 					fxTabUSB;
	@FXML private Tab 					fxTabCD;
	@FXML private TextField 			fxDestPath;
	@FXML private ComboBox<String> 		fxComboCDList;
	@FXML private Button 				fxAppendBtn;
	@FXML private Button 				fxExportBtn;
	@FXML private Button 				fxCloseBtn;
	@FXML private ProgressBar 			fxProgressBar;
	@FXML private Label 				fxStatusLbl;
	@FXML private CheckBox 				fxIncludeDirCbx;
	@FXML private CheckBox 				fxIncludeViewer;
	
	/**
	 * Keys are the per-study checkbox items of fxCheckTreeView. An export collects the values
	 * whose key is selected. Patient and root nodes are not keys, so their check state matters
	 * only through cascading to the study items below them.
	 */
	private HashMap<CheckBoxTreeItem<String>, StudyModel> map = new HashMap<>();

	/**
	 * Worklist name, empty until setSmos or appendSmos sets it. Matched against "MVIEW" and
	 * "IVIEW" to choose the SSH archive, the SMB archive or local-only files.
	 */
	private String 						wkl = "";
	/**
	 * Singleton that supplies the database models and SSH credentials used by appending and by
	 * server pulls.
	 */
	GlobalVariables gv = GlobalVariables.getInstance();
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		// 초기값 설정
		fxIncludeDirCbx.setSelected(true);
		fxIncludeViewer.setSelected(true);
		// The progress bar and status label stay hidden until a task's call() makes them visible.
		visibleProgUIs(false);

		// 각 그룹에 따라서 Export 버튼 활성화 / 비활성화
		fxDestPath.textProperty().addListener((obs, oldText, newText) -> {
			// Recomputed on every text change, so clearing the path disables Export at once on the
			// USB tab.
			fxExportBtn.setDisable(!exportable());
		});
		// Switching tabs changes which rule exportable applies, so the button state is recomputed.
		fxTabUSB.setOnSelectionChanged(e -> {
			fxExportBtn.setDisable(!exportable());
		});
		fxTabCD.setOnSelectionChanged(e -> {
			// The drive list is refreshed on every selection change of this tab, which fires both
			// when it is selected and when it is left.
			updateCDList();
			fxExportBtn.setDisable(!exportable());
		});

		// Set after the listeners are installed, so if the detected path differs from the current
		// text the listener sets the Export button state.
		fxDestPath.setText(Util.getUsbPath());
	}
	
	@FXML
	public void close() {
		Stage stage = (Stage) fxParent.getScene().getWindow();
		stage.close();
	}

	@FXML
	public void onOpenPath() {
		// 옵션을 설정할 디렉토리 열기 창 생성
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// Show dialog and get selected directory
		File selectedDirectory = directoryChooser.showDialog(fxParent.getScene().getWindow());
		// Confirm if a directory is selected
		if (selectedDirectory == null)
			return;
	}

	/**
	 * Cancelling the chooser leaves the field as it is. Choosing a folder writes its absolute
	 * path, and the text listener then re-evaluates Export.
	 */
	@FXML
	public void onOpenUsbPath() {
		// 옵션을 설정할 디렉토리 열기 창 생성
		DirectoryChooser directoryChooser = new DirectoryChooser();
		// Show dialog and get selected directory
		File selectedDirectory = directoryChooser.showDialog(fxParent.getScene().getWindow());
		// Confirm if a directory is selected
		if (selectedDirectory == null)
			return;
		fxDestPath.setText(selectedDirectory.getAbsolutePath());
	}

	/**
	 * Adds another patient's studies to the trees. Only the MVIEW and IVIEW worklists are
	 * accepted, compared without case. The entered ID is looked up with getStudyHistory and the
	 * result goes to appendSmos. An empty or null result shows a warning. A null database model
	 * makes the call end without any message.
	 */
	@FXML
	public void onAppendPatient() {
		if( wkl.compareToIgnoreCase("MVIEW") != 0 && wkl.compareToIgnoreCase("IVIEW") != 0) {
			Alert alert = new Alert(Alert.AlertType.WARNING);
			if (EtcUtil.getOwner() != null) {
				alert.initOwner(EtcUtil.getOwner());
			}
			alert.setResizable(true);
			alert.setContentText("Append Patient is only available on the mView or iView worklist.");
			alert.showAndWait();
			return;
		}

		TextInputDialog td = new TextInputDialog("Append patient");
		td.setHeaderText("Please enter the ID of the patient you want to append.");
		td.setContentText("Enter patient ID");
		td.getEditor().setPromptText("Enter patient ID");
		td.getEditor().setText("");
		Optional<String> rs = td.showAndWait();
		if (rs.isPresent()) {
			// rs is present only when the dialog is confirmed. The ID is then read from the
			// editor, which holds the same text.
			String pid = td.getEditor().getText();
			GlobalVariables gv = GlobalVariables.getInstance();
			if( wkl.compareToIgnoreCase("MVIEW") == 0) {
				DatabaseModel dbmo = gv.getDb();
				if(dbmo != null) {
					String host = gv.getSshHost();
					String usr  = gv.getSshUsr();
					String pwd  = gv.getSshPwd();
					// SSH credentials come from the global settings, the same source the export
					// pull uses.
					IArchiveBase arcv = new ArchiveMViewSsh(dbmo, usr, host, pwd, null);
					List<StudyModel> smos = arcv.getStudyHistory(pid);
					if( smos != null && smos.size() > 0) { 
						appendSmos(wkl,smos);
					}else {
						Alert alert = new Alert(Alert.AlertType.WARNING);
						if (EtcUtil.getOwner() != null) {
							alert.initOwner(EtcUtil.getOwner());
						}
						alert.setResizable(true);
						alert.setContentText("The patient of ID ( "+pid+" ) is not on the worklist( " + wkl + " )");
						alert.showAndWait();
					}
				}
			}else if( wkl.compareToIgnoreCase("IVIEW") == 0) {
				DatabaseModel dbmo = gv.getDbIView();
				if(dbmo != null) {
					// Built with a null path here, whereas the export pull passes the SMB path
					// read from configuration.
					IArchiveBase arcv = new ArchiveIViewSmb(dbmo, null);
					List<StudyModel> smos = arcv.getStudyHistory(pid);
					if( smos != null && smos.size() > 0) {
						appendSmos(wkl,smos);
					}else {
						Alert alert = new Alert(Alert.AlertType.WARNING);
						if (EtcUtil.getOwner() != null) {
							alert.initOwner(EtcUtil.getOwner());
						}
						alert.setResizable(true);
						alert.setContentText("The patient of ID ( "+pid+" ) is not on the worklist( " + wkl + " )");
						alert.showAndWait();
					}
				}
			}
		}
	}

	/**
	 * Validates the target for the selected tab before starting the export. When neither tab is
	 * selected, nothing happens.
	 */
	@FXML
	public void onExport() {//Export 버튼을 눌렀을 때 실행 되는 함수
		// USB 내보내기
		if (fxTabUSB.isSelected()) {

			File dicomFolder = new File(fxDestPath.getText() + File.separator + this.DICOM_FOLDER);// destpath 아래 \DICOM 폴더
			File destFolder = new File(fxDestPath.getText());// 윗단 폴더

			// 1. Destination path가 사용이 불가능한 경우 (예. 사용자가 textfield에 텍스트로 직접 입력하였을 경우 등)
			if (!destFolder.exists()) {
				// A path typed by hand may not exist. Buttons are re-enabled before the alert so
				// the user can correct it.
				disableButtonUIs(false);
				Alerts.show(Alerts.Type.INVAILD_DEST_PATH);
				return;
			}
			// 2. Destination path 하위 폴더가 empty가 아닌 경우
			if (!isEmpty(dicomFolder)) {//isEmpty 지정한 폴더가 빈 폴더인가?
				// isEmpty also returns true when the DICOM subfolder does not exist, so a fresh
				// drive passes. Any existing content blocks the export, so files are never written
				// into a DICOM folder that already holds something.
				disableButtonUIs(false);
				Alerts.show(Alerts.Type.DEST_NOT_EMPTY_Folder, dicomFolder.getAbsolutePath());
				return;
			}
			export_usb();
			return;
		}

		// CD 내보내기
		if (fxTabCD.isSelected()) {

			// 1.CD-ROM 장치가 없는 경우
			if (fxComboCDList.getValue() == null) {
				// getValue is null when no drive was detected or none is selected.
				disableButtonUIs(false);
				Alerts.show(Alerts.Type.NO_CDROM_FOUND);
				return;
			}
			export_cd();
			return;
		}
	}
	
	@FXML
	public void onCheckUsbDectect(ActionEvent actionEvent) {
		// The field is overwritten even when detection finds nothing. This clears a stale path,
		// and the listener then disables Export before the alert shows.
		String usbPath = Util.getUsbPath();
		fxDestPath.setText(usbPath);
		if(Util.isNullOrEmpty(usbPath)) {
			Alerts.show(Alerts.Type.NO_USB_FOUND);
			return;
		}
	}

	// ---------------------------------------------------------------
	// private functions
	// ---------------------------------------------------------------
	private void updateMessage(String message) {
		// Writes the label directly, so it may only run while the label is not bound. The handlers
		// call unbindProgUIs first for that reason. Inside the Task bodies, updateMessage resolves
		// to Task.updateMessage, which feeds the bound property instead.
		fxStatusLbl.setText(message);
	}
	
	/**
	 * The bar and label follow the task's progress and message properties, which Task updates on
	 * the FX thread.
	 */
	private void bindProgUIs(Task<Void> task) {
		unbindProgUIs();
		fxProgressBar.progressProperty().bind(task.progressProperty());
		fxStatusLbl.textProperty().bind(task.messageProperty());
	}
	
	private void unbindProgUIs() {
		// Must run before any direct setProgress or setText, because JavaFX refuses to set a bound
		// property.
		fxProgressBar.progressProperty().unbind();
		fxStatusLbl.textProperty().unbind();
	}
	
	private void visibleProgUIs(boolean visible) {
		// Wrapped in runLater because call() invokes it from the worker thread, while initialize
		// invokes it on the FX thread.
		Platform.runLater(() -> {
			fxStatusLbl.setVisible(visible);
			fxProgressBar.setVisible(visible);
		});
	}
	
	private void disableButtonUIs(boolean bool) {
		// Passing true locks Close and Export for the whole export. The task handlers and the
		// validation failures pass false to unlock them.
		Platform.runLater(() -> {
			fxCloseBtn.setDisable(bool);
			fxExportBtn.setDisable(bool);
		});
	}

	/**
	 * USB tab: exportable when the path text is non-empty. CD tab: exportable when a drive is
	 * chosen. Any other state: not exportable.
	 */
	private boolean exportable() {
		if (fxTabUSB.isSelected()) {
			return !Util.isNullOrEmpty(fxDestPath.getText());
		}
		if (fxTabCD.isSelected()) {
			if (fxComboCDList.getValue() == null)
				return false;

			return true;
		}
		return false;
	}

	private boolean isEmpty(File file) {
		// A missing or null folder counts as empty. listFiles returns null for a non-directory or
		// on an I/O error, which also counts as empty.
		if(file==null || !file.exists()) return true;
			   return file.listFiles() == null || file.listFiles().length == 0;
		   }
	
	/**
	 * Stages of an export, each turned into status text by toMessage.
	 */
	private enum MESSAGE_TYPE {
		PULLING, COPY, COMPLETED, DIR, VIEWER, ERROR ,PERCENT, BURN
	};

	/**
	 * Builds the status text for a stage. For PERCENT with exactly one argument, the argument is
	 * put in front, so "45% " gives "45% complete". For every other case, all arguments are
	 * appended, so ERROR with a burner line gives "Error..." followed by that line.
	 */
	private String toMessage(MESSAGE_TYPE type, String... strs) { //  cd / Usb 
		String message = "";
		switch (type) {
			case PULLING:
				message = "Pulling files from server...";
				break;
			case COPY:
				message = "Copy files...";
				break;
			case COMPLETED:
				message = "Completed!";
				break;
			case DIR:
				message = "Create DICOMDIR";
				break;
			case VIEWER:
				message = "Copying Viewer...";
				break;
			case ERROR:
				message = "Error...";
				break;
			case PERCENT:
				message="complete";		
				break;
			case BURN:
				message="CD burning";
				break;
			default:
				break;
		}
		
		//PERCENT type은 전달 받은 문자열을 Message 앞에 붙인다
		if(type==MESSAGE_TYPE.PERCENT && strs.length==1) { 
			message=strs[0]+message;  
			return message;
		}

		// 전달받은 모든 문자열을 붙여 Message 생성
		for (String str : strs)
			message += str;

		return message;
	}
	
	private void updateCDList( ) {
		// A null result clears the list, which leaves the CD tab not exportable.
		String[] cdlist = CDBurnerXPWrapper.cmdDrives();
		if(cdlist==null) {
			fxComboCDList.getItems().clear(); //combo box 내에 텍스트를 전부 없앰.
			return;
		}
           
		// CD 수가 변동이 있는 경우에만 업데이트함
		if(cdlist.length != fxComboCDList.getItems().size()) {
			// Holds the previous position, which is reapplied to the rebuilt list by index, not by
			// drive name.
			int selected = -1;
			
			// 현재 선택된 장치가 있으면 선택된 장치를 기억하고 업데이트
			if(fxComboCDList.getSelectionModel()!=null)
				selected = fxComboCDList.getSelectionModel().getSelectedIndex();
			
			fxComboCDList.getItems().clear(); 
			for(String cditem : cdlist) {
				int idx1 = cditem.indexOf(":");
				int idx2 = cditem.lastIndexOf("(");
				int idx3 = cditem.lastIndexOf(")");
				// Each entry is read as the number before the first colon, the description up to
				// the last "(", and the drive inside the last parentheses. For example "0: DVD-RW
				// (E:)" gives index 0, description "DVD-RW" and drive "E:", shown as "1. [ E: ]
				// DVD-RW". An entry without these marks throws here.
				int cdindex = Integer.parseInt(cditem.substring(0, idx1));
				String cddescription = cditem.substring(idx1+1, idx2).trim();
				String cddrive = cditem.substring(idx2+1, idx3).trim();
				fxComboCDList.getItems().add(String.format("%d. [ %s ] %s", cdindex + 1 , cddrive, cddescription));
			}
			
			// 이전에 선택되어 있던 장치로 선택. 없는 경우 처음 장치를 선택하도록 함
			if(selected >= 0)
				fxComboCDList.getSelectionModel().select(selected);
			else
				fxComboCDList.getSelectionModel().select(0);
		}
	}
	
	/**
	 * Validates the selection, sizes the progress budget, and starts a daemon Task that pulls,
	 * copies into the USB folder and adds the extras. The budget is 1 for DICOMDIR, 10 for the
	 * viewer and twice each selected study's image count. For example, two studies of 50 and 30
	 * images with both boxes checked give 1 + 10 + 160 = 171.
	 */
	private void export_usb() {
		int numOfDir = fxIncludeDirCbx.isSelected() ? 1 : 0;
		boolean includeViewer = fxIncludeViewer.isSelected();
		final int PROGRESS_INCLUDE_VIEW = 10;
		int progressmax = 0;

		if (numOfDir > 0)
			progressmax++;
		if (includeViewer)
			progressmax += PROGRESS_INCLUDE_VIEW;

		// Export study models
		List<StudyModel> exportsmo = new ArrayList<StudyModel>();
		for (Map.Entry<CheckBoxTreeItem<String>, StudyModel> entry : this.map.entrySet()) {
			CheckBoxTreeItem<String> item = entry.getKey();
			if (item.isSelected()) {
				exportsmo.add(entry.getValue());
				progressmax += entry.getValue().getImgcnt() * 2;
			}
		}	
		// Nothing is selected, so no task starts. The buttons were never disabled and need no
		// reset.
		if (exportsmo.isEmpty()) {
			Alerts.show(Alerts.Type.EXPORT_FAILED, "The data to export is empty.");
			log.trace("export 할 data가 선택되지 않고 비어 있음");
			return;
		}
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		// An MVIEW export needs the database model for the SSH archive. Without it the method
		// returns with no message.
		if (dbmo == null && wkl.equals("MVIEW"))
			return;

		// Copied into a final local so the anonymous Task can read it.
		final int max = progressmax;
		copyTask = new Task<Void>() {
			// Per-task pull progress counter and the list of files to copy. Both are filled during
			// pull and read by process_Export.
			int currentCounter = 0;
			List<File> files = new ArrayList<File>();

			@Override
			protected Void call() throws Exception {
				visibleProgUIs(true);
				disableButtonUIs(true);

				// 검색 및 중복 문제 해소를 위하여 초기화
				files.clear();

				// false means the user cancelled on a failed pull. call then returns normally, and
				// the task, already in the cancelled state, runs the onCancelled handler.
				if (!process_Pull())
					return null;

				process_Export();

				return null;
			}

			// Gathers the files to copy. Worklist names are compared with equals here, so only the
			// exact upper-case names select a server pull. For the two server worklists, every
			// study is also handed to the pull, whether or not it had local paths.
			protected boolean process_Pull() {
				String message = toMessage(MESSAGE_TYPE.PULLING);
				updateMessage(message);

				// 1. Pull DICOM files from server
				if(wkl.equals("MVIEW")) {
					for(StudyModel smo : exportsmo) {
						if(!smo.getLocalPaths().isEmpty()) {
							for(String filepath : smo.getLocalPaths()) 
								files.add(new File(filepath));

							currentCounter += smo.getImgcnt();
							updateProgress(currentCounter, max);
						}

						// A false result stops at the first cancelled study. Studies after it are
						// not pulled.
						if(!process_PullSSH(smo))
							return false;
					}

				}else if(wkl.equals("IVIEW")) {
					for(StudyModel smo : exportsmo) {
						if(!smo.getLocalPaths().isEmpty()) {
							for(String filepath : smo.getLocalPaths()) 
								files.add(new File(filepath));
							
							currentCounter += smo.getImgcnt();
							updateProgress(currentCounter, max);
						}

						if(!process_PullSMB(smo))
							return false;
					}

				}else {
					// Other worklists export only files already on disk. Studies without local
					// paths are skipped and add no progress.
					for(StudyModel smo : exportsmo) {
						if(smo.getLocalPaths().isEmpty()) continue;
						
						for(String filepath : smo.getLocalPaths()) 
							files.add(new File(filepath));
	
						currentCounter += smo.getImgcnt();
						updateProgress(currentCounter, max);
					}
				}
				
				return true;
			}

			protected boolean process_PullSSH(StudyModel smo) {
				String host = gv.getSshHost();
				String usr  = gv.getSshUsr();
				String pwd  = gv.getSshPwd();
				
				/* host 값에서 "/"를 모두 제거한다. */
				host = host.replace("/", ""); 

				// 1. Pull dcm files
				ArchiveMViewSsh arcv = new ArchiveMViewSsh(dbmo, usr, host, pwd, null);
				arcv.pullDcmFiles_imp(smo, wkl, new IArchiveBase.IPullDcmFilesListener() {
					@Override
					public void beg(StudyModel smo, String wkl) {
					}

					@Override
					public boolean run(StudyModel smo, String wkl, int cur, int tot) {
						// Advances the shared counter by one per callback, on the same budget as
						// the local paths.
						updateProgress(++currentCounter, max);
						return true;
					}

					@Override
					public void succeeded(StudyModel smo, String wkl) {
						// The study's local paths are read after the pull, so they reflect where
						// the pulled files were stored.
						for(String filepath : smo.getLocalPaths()) 
							files.add(new File(filepath));
					}

					@Override
					public void failed(StudyModel smo, String wkl, String reason) {
						final CountDownLatch answered = new CountDownLatch(1); // the pull waits for the answer
						Platform.runLater(() -> {
							ButtonType btnContinue = new ButtonType("Ignore and continue", ButtonBar.ButtonData.OK_DONE);
							ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
							Alert alert = new Alert(Alert.AlertType.ERROR, "", btnContinue, btnCancel);
							alert.setHeaderText(String.format("Error on pulling files from server\n" + "  %s - %s, %s (%d)", smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
							alert.setContentText("Reason : " + reason);
							Optional<ButtonType> result = alert.showAndWait();
							if(result.orElse(btnCancel) != btnContinue) {
								copyTask.cancel();
							}
							answered.countDown();
						});
						try {
							answered.await();
						} catch (InterruptedException ie) {
							log.trace("pull failed : cancelled");
						}
					}

					@Override
					public void cancelled(StudyModel smo, String wkl) {
					}

					@Override
					public void get(File f) {
					}
				});

				// Checked right after pullDcmFiles_imp returns; the failure dialog has been answered
				// by then, as failed() waits for it.
				if(copyTask.isCancelled())
					return false;

				return true;
			}

			// Pulls one study over SMB from the configured share path. The worker blocks on the
			// latch until succeeded, cancelled or the answer to the failure dialog releases it.
			// The cancel check afterwards then sees the user's choice.
			protected boolean process_PullSMB(StudyModel smo) {
				Config cfg = Config.getInstance();
				String smb = cfg.getString("mView/iviewserver/smb/path", "\\\\192.168.0.222");				
	
				final CountDownLatch latch = new CountDownLatch(1);
				
				// 1. Pull dcm files
				ArchiveIViewSmb arcv = new ArchiveIViewSmb(gv.getDbIView(), smb);
				arcv.pullDcmFiles(smo, wkl, new IArchiveBase.IPullDcmFilesListener() {
					@Override
					public void beg(StudyModel smo, String wkl) {
					}

					@Override
					public boolean run(StudyModel smo, String wkl, int cur, int tot) {
						// Returns true without updating progress, so SMB pulls do not move the bar
						// during the pull.
						return true;
					}

					@Override
					public void succeeded(StudyModel smo, String wkl) {
						for(String filepath : smo.getLocalPaths()) 
							files.add(new File(filepath));
						latch.countDown();
					}

					@Override
					public void failed(StudyModel smo, String wkl, String reason) {
						// The dialog must be shown on the FX thread. The latch is counted down
						// only after the answer, and the worker is still waiting in latch.await at
						// that point.
						Platform.runLater(() -> {
							ButtonType btnContinue = new ButtonType("Ignore and continue", ButtonBar.ButtonData.OK_DONE);
							ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
							Alert alert = new Alert(Alert.AlertType.ERROR, "", btnContinue, btnCancel);
							alert.setHeaderText(String.format("Error on pulling files from server\n" + "  %s - %s, %s (%d)", smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
							alert.setContentText("Reason : " + reason);
							Optional<ButtonType> result = alert.showAndWait();
							if(result.orElse(btnCancel) != btnContinue)
								copyTask.cancel();
							latch.countDown();
						});
					}

					@Override
					public void cancelled(StudyModel smo, String wkl) {
						latch.countDown();
					}

					@Override
					public void get(File f) {
					}
				});

				try {
					latch.await();
				} catch (Exception ex) {
					log.trace("pull image : " + ex.getMessage());
					ex.printStackTrace();
				}
				
				if(copyTask.isCancelled())
					return false;
				
				return true;
			}

			// Copies every gathered file under the DICOM folder of the USB path, then writes
			// DICOMDIR and the viewer as chosen. The DICOM folder, DICOMDIR and viewer folder sit
			// side by side under destRoot.
			protected boolean process_Export() {
				
				//복사를 받을 Folder 지정
				String destDicomFolder = fxDestPath.getText() + File.separator + DICOM_FOLDER; //USB (filepath)path만들기
				String destDicomDir = fxDestPath.getText() + File.separator + DICOM_DIR;       //DICOMDIR만들기
				String destViewerFolder = fxDestPath.getText() + File.separator + DICOM_VIEWER;//MViewer만들기
				String destRoot = fxDestPath.getText();								 //root폴더에 복사를 받을 파일 MViewer 파일들 
				List<String> destDicomFolders = new ArrayList<String>();

				// 2. Copy files to destination folder  
				// 2-1. Create destination folder ("DICOM")
				Path destPath = Paths.get(destDicomFolder);
				// A failure to create the folder is only logged, and the copy loop still runs.
				if (!Files.exists(destPath)) {
					try {
						Files.createDirectories(destPath);
					} catch (IOException ioe) {
						log.trace("createDirectories : " + ioe.getMessage());
						ioe.printStackTrace();
					}
				}

				// 2-2. Copy DICOM files to desination folder
				int currentCountForUsbExport = 0;
				
				for(File file : files) {
					            //file 명
					Path originPath = Paths.get(file.getPath());
	
					// 경로 중 "dump" 폴더를 기준으로 복사할 하위 경로를 찾는다.
					String originFullPath = originPath.toAbsolutePath().toString();
					String[] pathitems = originFullPath
							.split(Pattern.quote(System.getProperty("file.separator")));
					
					//경로를 파일 구분자로 split 한 결과
					int sublevel = 1;
					// Worked example: "C:\data\dump\A\B\f.dcm" splits into six items. The loop
					// stops at "dump" with sublevel 3, so the items after it, "A\B\f.dcm", are
					// kept under the DICOM folder.
					for(String pathitem : pathitems) {												
						if(pathitem.toLowerCase().equals("dump"))//경로 중 dump가 포함되어 있으면 break
							break;
						sublevel++;//dump가 포함 안되어 있으면 sub level++ 시작
					}
					
					// sublevel passes the last item when no item is "dump", and equals
					// pathitems.length when "dump" is the last item. Both fall back to the bare file name.
					if(sublevel < 0 || sublevel >= pathitems.length)
						sublevel = 0;
					
					if(sublevel > 0) {
						originFullPath = String.join(System.getProperty("file.separator"),Arrays.copyOfRange(pathitems, sublevel, pathitems.length));
					}
					else {
						originFullPath = originPath.getFileName().toString();
					}
					
					// The kept subpath or bare file name is placed under the DICOM folder, so the
					// folder tree below "dump" is preserved.
					Path dest = destPath.resolve(originFullPath);

					dest.toAbsolutePath().toFile().mkdirs();//->dest
					if(!destDicomFolders.contains(dest.getParent().toAbsolutePath().toString())) 
						destDicomFolders.add(dest.getParent().toAbsolutePath().toString());

					// A failed copy is logged and ends the export with an error.
					try {
						// REPLACE_EXISTING overwrites a file already at the destination, so a path
						// listed twice is copied twice to one place.
						Files.copy(Paths.get(file.getPath()), dest, StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception ex) {
						log.trace("Files.copy : " + ex.getMessage());
						ex.printStackTrace();
						throw new RuntimeException("Files.copy : " + ex.getMessage(), ex);
					}

					currentCountForUsbExport++;
					// During the copy loop the bar is measured against the file count, not max.
					// For example, 45 of 200 files gives a progress of 45/200 and the message "22%
					// complete".
					updateProgress(currentCountForUsbExport, files.size());
					// [ "progress percentage %"+ "messageType " ]
					String percent = (int) (currentCountForUsbExport * 100f / files.size()) + "% ";
					String message= toMessage(MESSAGE_TYPE.PERCENT,percent);
					updateMessage(message);

				}

				// 3. Export DICOMDIR file
				if (numOfDir == 1) {
					log.trace("DIR 생성");
					String message= toMessage(MESSAGE_TYPE.DIR);
					updateMessage(message);
					
					// DICOMDIR is built over the whole DICOM folder and written at the root next
					// to it.
					Util.makeDcmDir(List.of(destDicomFolder), destDicomDir);
					updateProgress(++currentCounter, max);
				}

				// 4. Copy MView files
				if (includeViewer) {
					log.trace("Viewer 포함");
					log.trace("destDicomFolder : " + destDicomFolder);
					log.trace("destDicomDir : " + destDicomDir);
					String message= toMessage(MESSAGE_TYPE.VIEWER);
					updateMessage(message);
					
					// The root files are copied only if the viewer folder copy succeeded. Either
					// failure throws, which fails the task and triggers onFailed.
					if (!Util.copyMViewer(destViewerFolder) || !Util.copyRootfiles(destRoot))
						throw new RuntimeException("Util.copyMViewer/copyRootfiles : failed to copy the viewer files");
					currentCounter += PROGRESS_INCLUDE_VIEW;
					updateProgress(currentCounter, max);
				}
				
				// Forces a full bar whatever the counter reached, since the copy loop used a
				// different scale.
				updateProgress(max, max);
				// usb progress를 100%로 통일 
				String percent = "100% ";
				String message= toMessage(MESSAGE_TYPE.PERCENT,percent);
				updateMessage(message); 

				return true;
			}
		};

		// Bound before the thread starts so that the first progress updates are shown.
		bindProgUIs(copyTask);

		Thread thread = new Thread(copyTask);
		// A daemon thread does not keep the JVM alive if the window closes during an export.
		thread.setDaemon(true);
		thread.start();

		// Shows the exception's toString, so the alert holds the exception class name and its
		// message.
		copyTask.setOnFailed(e -> {
			unbindProgUIs();
			Throwable t = copyTask.getException();
			log.trace(copyTask.getException().toString());
			String faild = (t != null) ? t.toString() : "Unknown Exception!";
			updateMessage(toMessage(MESSAGE_TYPE.ERROR));
			Alerts.show(Alerts.Type.EXPORT_FAILED, faild); 
			disableButtonUIs(false);
		});


		// A cancelled export clears the bar and label and unlocks the buttons. Files already
		// copied are left in place.
		copyTask.setOnCancelled(e -> {
			unbindProgUIs();
			fxProgressBar.setProgress(0.0);
			updateMessage("");
			disableButtonUIs(false);
		});

		copyTask.setOnSucceeded(e -> {
			unbindProgUIs();
			updateMessage(toMessage(MESSAGE_TYPE.COMPLETED));
			disableButtonUIs(false);
		});
	}

	/**
	 * Checks the drive, sizes the budget and starts a Task that pulls, stages the files in a cache
	 * folder and burns them. Only MVIEW and IVIEW are accepted.
	 */
	private void export_cd() { //CD_rom -> CD-Burner
		// 장치 탐색에 성공하였지만 사용자가 선택한 장치가 없는 경우에 해당(NULL pointer exception)
		if(fxComboCDList.getSelectionModel()==null) {
			Alerts.show(Alerts.Type.NO_CDROM_FOUND);
			disableButtonUIs(false);
			return;
		}
		
		// The combo's position is used as the burner device ID. The list follows the order
		// returned by cmdDrives, and the index is -1 if nothing is selected.
		int deviceID = fxComboCDList.getSelectionModel().getSelectedIndex();
		
		// The drive must report ready before anything is pulled or staged.
		if(false == CDBurnerXPWrapper.cmdReady(deviceID)) {
			Alerts.show(Alerts.Type.NO_CDROM_READY); 
			disableButtonUIs(false);
			return;
		}
		
		int numOfDir = fxIncludeDirCbx.isSelected()?1:0;
		boolean includeViewer =  fxIncludeViewer.isSelected();
		final int PROGRESS_INCLUDE_VIEW = 10;
		int progressmax = 0; 

		if(numOfDir > 0) progressmax++;
		if(includeViewer) progressmax += PROGRESS_INCLUDE_VIEW;
		
		// Export study models
		List<StudyModel> exportsmo = new ArrayList<StudyModel>();
		for(Map.Entry<CheckBoxTreeItem<String>, StudyModel> entry : map.entrySet()) {
			CheckBoxTreeItem<String> item = entry.getKey();
			if(item.isSelected()) {
				exportsmo.add(entry.getValue());
				progressmax += entry.getValue().getImgcnt() * 2; 
			}
		}
		if(exportsmo.isEmpty()) {
			Alerts.show(Alerts.Type.EXPORT_FAILED, "The data to export is empty.");
			log.trace("export 할 data가 선택되지 않고 비어 있음");
			return;
		}

		// 굽기 단계의 진행량은 복사 단계와 동일하게 잡는다
		int progresscd = progressmax;

		// Unlike USB, other worklists are rejected here, after the empty-selection check.
		if(wkl.compareToIgnoreCase("MVIEW") != 0 && wkl.compareToIgnoreCase("IVIEW") != 0) {
			Alerts.show(Alerts.Type.NOT_SUPPORT,  "Worklist type : " + wkl + " is not yet supported." );
			return;
		}
		DatabaseModel dbmo = GlobalVariables.getInstance().getDb();
		if(dbmo == null && wkl.equals("MVIEW")) 
			return;
		
		final int max = progressmax + progresscd;
		copyTask = new Task<Void>() {
			int currentCounter = 0;
			List<File> files = new ArrayList<File>();
			// Set by process_CD before it returns false. It becomes the message of the exception
			// that fails the task.
			String errorMsg;
			
			@Override
			protected Void call() throws Exception {
				visibleProgUIs(true);
				disableButtonUIs(true);
				
				// 검색 및 중복 문제 해소를 위하여 초기화
				files.clear();
				
				// A false result means the user cancelled on a failed pull, so no staging or burn
				// follows.
				if(!process_Pull()) {
					failed();
					return null;
				}

				process_Export();
				
				// A failed burn is thrown so the task fails and onFailed shows errorMsg.
				if(!process_CD())
					throw new Exception(errorMsg);
				
				return null;
			}
			
			// Same pull as the USB task but with no local-only branch, because export_cd has
			// already rejected the other worklists.
			protected boolean process_Pull() {//pull : 서버로 부터 imageDATA를 가져옴
				String message = toMessage(MESSAGE_TYPE.PULLING);
				updateMessage(message);
				
				// 1. Pull DICOM files from server
				if(wkl.equals("MVIEW")) {
					for(StudyModel smo : exportsmo) {
						if(!smo.getLocalPaths().isEmpty()) {
							/* Local Path를 File 객체로 만들어 list(files)에 넣는다. */
							for(String filepath : smo.getLocalPaths()) 
								files.add(new File(filepath));

							currentCounter += smo.getImgcnt();
							updateProgress(currentCounter, max);
						}

						if(!process_PullSSH(smo))
							return false;
					}

				}else if(wkl.equals("IVIEW")) {
					for(StudyModel smo : exportsmo) {
						if(!smo.getLocalPaths().isEmpty()) {
							for(String filepath : smo.getLocalPaths()) 
								files.add(new File(filepath));
							
							currentCounter += smo.getImgcnt();
							updateProgress(currentCounter, max);
						}

						if(!process_PullSMB(smo))
							return false;
					}
				}
				
				return true;
			}
			
			// 서버에서 직접 Pull하는 부분
			protected boolean process_PullSSH(StudyModel smo) {
				String host = gv.getSshHost();
				String usr  = gv.getSshUsr();
				String pwd  = gv.getSshPwd();
				
				/* host 값에서 "/"를 모두 제거한다. */
				host = host.replace("/", ""); 

				// 1. Pull dcm files
				ArchiveMViewSsh arcv = new ArchiveMViewSsh(dbmo, usr, host, pwd, null);
				// pullDcmFiles_imp returns only after the failure dialog is answered, because
				// failed() blocks on its latch. That makes the cancel check after it meaningful.
				arcv.pullDcmFiles_imp(smo, wkl, new IArchiveBase.IPullDcmFilesListener() {
					
					@Override
					public void beg(StudyModel smo, String wkl) {
					}

					@Override
					public boolean run(StudyModel smo, String wkl, int cur, int tot) {
						updateProgress(++currentCounter, max);
						return true;
					}

					@Override
					public void succeeded(StudyModel smo, String wkl) {
						for(String filepath : smo.getLocalPaths()) 
							files.add(new File(filepath));
					}

					@Override
					public void failed(StudyModel smo, String wkl, String reason) {
						final CountDownLatch answered = new CountDownLatch(1); // the pull waits for the answer
						Platform.runLater(() -> {
							ButtonType btnContinue = new ButtonType("Ignore and continue", ButtonBar.ButtonData.OK_DONE);
							ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
							Alert alert = new Alert(Alert.AlertType.ERROR, "", btnContinue, btnCancel);
							alert.setHeaderText(String.format("Error on pulling files from server\n" + "  %s - %s, %s (%d)", smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
							alert.setContentText("Reason : " + reason);
							Optional<ButtonType> result = alert.showAndWait();
							if(result.orElse(btnCancel) != btnContinue)
								copyTask.cancel();
							answered.countDown();
						});
						try {
							answered.await();
						} catch (InterruptedException ie) {
							log.trace("pull failed : cancelled");
						}
					}

					@Override
					public void cancelled(StudyModel smo, String wkl) {
					}

					@Override
					public void get(File f) {
					}
				});
				
				if(copyTask.isCancelled())
					return false;

				return true;
			}		
			
			protected boolean process_PullSMB(StudyModel smo) {
				Config cfg = Config.getInstance();
				String smb = cfg.getString("mView/iviewserver/smb/path", "\\\\192.168.0.222");				
	
				final CountDownLatch latch = new CountDownLatch(1);
				// 1. Pull dcm files
				ArchiveIViewSmb arcv = new ArchiveIViewSmb(gv.getDbIView(), smb);
				// Same latch protocol as the USB SMB pull. The worker waits until succeeded,
				// cancelled or the failure dialog's answer releases it.
				arcv.pullDcmFiles(smo, wkl, new IArchiveBase.IPullDcmFilesListener() {
					
					@Override
					public void beg(StudyModel smo, String wkl) {
					}

					@Override
					public boolean run(StudyModel smo, String wkl, int cur, int tot) {
						return true;
					}

					@Override
					public void succeeded(StudyModel smo, String wkl) {
						for(String filepath : smo.getLocalPaths()) 
							files.add(new File(filepath));
						latch.countDown();
					}

					@Override
					public void failed(StudyModel smo, String wkl, String reason) {
						Platform.runLater(() -> {
							ButtonType btnContinue = new ButtonType("Ignore and continue", ButtonBar.ButtonData.OK_DONE);
							ButtonType btnCancel = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
							Alert alert = new Alert(Alert.AlertType.ERROR, "", btnContinue, btnCancel);
							alert.setHeaderText(String.format("Error on pulling files from server\n" + "  %s - %s, %s (%d)", smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
							alert.setContentText("Reason : " + reason);
							Optional<ButtonType> result = alert.showAndWait();
							if(result.orElse(btnCancel) != btnContinue)
								copyTask.cancel();
							latch.countDown();
						});
					}

					@Override
					public void cancelled(StudyModel smo, String wkl) {
						latch.countDown();
					}

					@Override
					public void get(File f) {
					}
				});

				try {
					latch.await();
				} catch (Exception ex) {
					log.trace("copyTask wait : " + ex.getMessage());
					ex.printStackTrace();
				}
				
				if(copyTask.isCancelled())
					return false;
				
				return true;
			}
			
			protected boolean process_Export() {

				// Staging folder under the configured cache directory. It is emptied before each
				// export so leftovers from an earlier burn are not written to the disc. A failed
				// cleanup is only logged.
				String cdtempdir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "cdburn";
				File cdtemp = new File(cdtempdir);
				if(!cdtemp.exists())
					cdtemp.mkdirs();
				
				try{
					FileUtils.cleanDirectory(cdtemp); 
				} catch (Exception ioe) {
					log.trace("cleanDirectory : " + ioe.getMessage());
					ioe.printStackTrace();
				}

				 
				String destDicomFolder = cdtempdir + File.separator + DICOM_FOLDER; // (filepath)폴더만들기
				String destDicomDir = cdtempdir + File.separator + DICOM_DIR;       // DICOMDIR만들기
				String destViewerFolder = cdtempdir + File.separator + DICOM_VIEWER;// MViewer만들기
				String destRoot = cdtempdir;									  // MViewer 들어가있는 폴더
				List<String> destDicomFolders = new ArrayList<String>();
				
				// 2. Copy files to destination folder  
				// 2-1. Create destination folder ("DICOM")
				Path destPath = Paths.get(destDicomFolder);
				if (!Files.exists(destPath)) {
					try {
						Files.createDirectories(destPath);
					} catch (IOException ioe) {
						log.trace("createDirectories : " + ioe.getMessage());
						ioe.printStackTrace();
					}
				}

				// 2-2. Copy DICOM files to desination folder
				int currentCountForCdExport = 0;
				
				for(File file : files) {
					
					Path originPath = Paths.get(file.getPath()); //file 명
	
					// 경로 중 "dump" 폴더를 기준으로 복사할 하위 경로를 찾는다.
					String originFullPath = originPath.toAbsolutePath().toString();
					String[] pathitems = originFullPath
							.split(Pattern.quote(System.getProperty("file.separator")));
					
					//경로를 파일 구분자로 split 한 결과
					int sublevel = 1;
					// Same subpath rule as the USB copy. For a path with no "dump" item, such as
					// "C:\cache\x.dcm", sublevel reaches 4, which is past the last index 2, so it
					// resets to 0 and only "x.dcm" is kept.
					for(String pathitem : pathitems) {												
						if(pathitem.toLowerCase().equals("dump"))//경로 중 dump가 포함되어 있으면 break
							break;
						sublevel++;//dump가 포함 안되어 있으면 sub level++ 시작
					}
					
					if(sublevel < 0 || sublevel >= pathitems.length)
						sublevel = 0;
					
					if(sublevel > 0) {
						originFullPath = String.join(System.getProperty("file.separator"),Arrays.copyOfRange(pathitems, sublevel, pathitems.length));
					}
					else {
						originFullPath = originPath.getFileName().toString();
					}
					
					Path dest = destPath.resolve(originFullPath);

					dest.toAbsolutePath().toFile().mkdirs();//->dest
					if(!destDicomFolders.contains(dest.getParent().toAbsolutePath().toString())) 
						destDicomFolders.add(dest.getParent().toAbsolutePath().toString());

					try {
						Files.copy(Paths.get(file.getPath()), dest, StandardCopyOption.REPLACE_EXISTING);
					} catch (Exception ex) {
						log.trace("Files.copy : " + ex.getMessage());
						ex.printStackTrace();
						throw new RuntimeException("Files.copy : " + ex.getMessage(), ex);
					}

					currentCountForCdExport++;
					// As in the USB loop, progress here is measured against the file count, until
					// the halfway mark below resets it.
					updateProgress(currentCountForCdExport, files.size());
					
					String percent = (int) (currentCountForCdExport * 100f / files.size()) + "% ";
					String message= toMessage(MESSAGE_TYPE.PERCENT,percent);
					updateMessage(message);
				}

				// 3. Export DICOMDIR file
				if (numOfDir == 1) {
					log.trace("DIR 생성");
					String message= toMessage(MESSAGE_TYPE.DIR);
					updateMessage(message);
					
					Util.makeDcmDir(List.of(destDicomFolder), destDicomDir);
					updateProgress(++currentCounter, max);
				}

				// 4. Copy MView files
				if (includeViewer) {
					log.trace("Viewer 포함");
					log.trace("destDicomFolder : " + destDicomFolder);
					log.trace("destDicomDir : " + destDicomDir);
					String message= toMessage(MESSAGE_TYPE.VIEWER);
					updateMessage(message);
					
					if (!Util.copyMViewer(destViewerFolder) || !Util.copyRootfiles(destRoot))
						throw new RuntimeException("Util.copyMViewer/copyRootfiles : failed to copy the viewer files");
					currentCounter += PROGRESS_INCLUDE_VIEW;
					updateProgress(currentCounter, max);
				}
				
				// Marks the copy half as done, so the burn percentages continue from 0.5.
				updateProgress(max/2, max); // 복사 단계 완료 (50%)
				String message= toMessage(MESSAGE_TYPE.BURN);
				updateMessage(message);
				
				return true;
			}
			
			// Starts the burner on the staging folder and reads its console output to the end. A
			// completion line cleans the staging folder, ejects the disc and returns true. An
			// error line does the same cleanup but returns false with errorMsg set. A stream that
			// ends without either line also returns false.
			protected boolean process_CD() {
				int deviceID = fxComboCDList.getSelectionModel().getSelectedIndex();
				String cdtempdir = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata") + File.separator + "cdburn";
				Process p = CDBurnerXPWrapper.cmdBurn(deviceID, cdtempdir);
				if(p==null) {
					log.trace("CDBurnerXPWrapper process is null" );
					errorMsg = "CDBurnerXPWrapper process is null";
					return false;
				}
				
				String returnData = "";
				boolean eof = false; // read to the end of the output, also after the burner has exited
				while (!eof) {
					// 콘솔 출력을 한 줄 단위로 읽는다
					try {
						// Reads byte by byte until the text ends with CRLF or the stream ends.
						// returnData is never cleared, so each pass splits and rescans every line
						// read so far, and the newest line is handled last.
						InputStream in = p.getInputStream();
						int i = 0;
						do {
							if((i = in.read()) == -1) {
								eof = true;
								break;
							}
							returnData += (char) i;
						} while(!returnData.endsWith("\r\n"));
						
					} catch (IOException e) {
						eof = true;
						log.trace("get stream from console : " + e.getMessage());
						e.printStackTrace();
					}
					String outputs[] = returnData.split("\r\n"); //Check current status
					for(String output : outputs) {
						output = output.trim();
						log.trace("cdbxpcmd.exe output : " + output);
						// On the completion line the bar is set to full and the process is
						// stopped. The staging folder is then emptied and the disc ejected before
						// returning.
						if(output.startsWith("Burning data disc completed.")) {
							updateProgress(max, max);
							String message= toMessage(MESSAGE_TYPE.PERCENT,"100% ");
							updateMessage(message);
							p.destroy();
							
					    	File cdtemp = new File(cdtempdir);
					    	try{
					    		FileUtils.cleanDirectory(cdtemp); 
					    	} catch (Exception ioe) {
					    		log.trace("cleanDirectory : " + ioe.getMessage());
					    		ioe.printStackTrace();
					    	}
							
							CDBurnerXPWrapper.cmdEject(deviceID);//Eject device
							return true;
						}
						
						if(output.endsWith("%")) {//Burning the disc
							// Parsing an progress numbers from a text meaning percentage
							int percent = Integer.parseInt(output.substring(0, output.length()-1));
							// Maps the burner's percentage onto the second half of the bar. For
							// example, "40%" gives 0.5 + 40/200 = 0.7, which is 239.4 of 342 and
							// the message "70% complete".
							double progPercent = 0.5 + percent/200.; // 0.0~0.5 for copying, 0.5~1.0 for burnning
							updateProgress(max * progPercent, max);
							String message= toMessage(MESSAGE_TYPE.PERCENT, String.format("%d%% ", (int)(progPercent*100)));
							log.trace(String.format("CD Burning : %.1f / %d, %s", max * progPercent, max, message) );
							updateMessage(message);
						} 
		
						
						// The error line becomes the status text and errorMsg. The process is
						// stopped, the staging folder emptied and the disc ejected.
						if(output.startsWith("An error (")) {//Handling exceptions
							String message= toMessage(MESSAGE_TYPE.ERROR, output);
							updateMessage(message);

							errorMsg = message;
							p.destroy();
							
					    	File cdtemp = new File(cdtempdir);
					    	try{
					    		FileUtils.cleanDirectory(cdtemp); 
					    	} catch (Exception ioe) {
					    		log.trace("cleanDirectory : " + ioe.getMessage());
					    		ioe.printStackTrace();
					    	}

					    	CDBurnerXPWrapper.cmdEject(deviceID);//Eject device
							return false;
						}
					}
				}
				// Reached when the process exits without printing either the completion or the
				// error marker. This counts as failure, and the staging folder is left as is.
				errorMsg = "CD burning did not complete.";
				log.trace(errorMsg);
				return false;
			}
		};

		bindProgUIs(copyTask);

		Thread thread = new Thread(copyTask);
		thread.setDaemon(true);
		thread.start();

		copyTask.setOnFailed(e -> {
			unbindProgUIs();
			Throwable t = copyTask.getException();
			log.trace(copyTask.getException().toString());
			// Uses getMessage, so a burn failure shows only the errorMsg text, whereas the USB
			// handler shows toString.
			String faild = (t != null) ? t.getMessage() : "Unknown Exception!";
			updateMessage(toMessage(MESSAGE_TYPE.ERROR));
			Alerts.show(Alerts.Type.EXPORT_FAILED, faild);
			disableButtonUIs(false);
		});
	
		copyTask.setOnCancelled(e -> {
			unbindProgUIs();
			fxProgressBar.setProgress(0.0);
			updateMessage("");
			disableButtonUIs(false);
		});

		copyTask.setOnSucceeded(e -> {
			unbindProgUIs();
			updateMessage(toMessage(MESSAGE_TYPE.COMPLETED));
			disableButtonUIs(false);
		});
	}

	/**
	 * Replaces the trees with one patient built from smos and sets the worklist. smos must be
	 * non-empty, since the first study supplies the patient's ID and name. All studies go under
	 * that patient whatever their own IDs.
	 */
	public void setSmos(String wkl, List<StudyModel> smos) {
		//일단 map clear
		this.map.clear();
		this.wkl = "";   //wkl에 빈 문자열 입력
		this.wkl = wkl;  //wkl에 입력

		fxAppendBtn.setDisable(false);//Append 버튼 활성화
		StudyModel firstsmo = smos.get(0);//첫번째 모델 가져와서 treeview구성
		
// 1. fxTreeView 구성
		// pure
		fxTreeView.setEditable(false);
		TreeItem<String> root = new TreeItem<>("Patients");//루트 Patients
		TreeItem<String> rootPatient = new TreeItem<>(String.format("%s %s", firstsmo.getPid(), firstsmo.getPnm()));
		root.getChildren().add(rootPatient);
		root.setExpanded(true);
		fxTreeView.setRoot(root);//트리뷰의 기준을 root로 잡는다.
		// Clearing the text for empty cells stops recycled cells from showing the labels of items
		// they held before.
		fxTreeView.setCellFactory((e) -> {
			TreeCell<String> cell = new TreeCell<String>() {
				@Override
				protected void updateItem(String item, boolean empty) {
					super.updateItem(item, empty);
					if (item != null)
						this.setText(item);
					else
						this.setText("");
				}
			};
			return cell;
		});
		
// 2. fxCheckTreeView 구성
		// checkbox
		CheckBoxTreeItem<String> root2 = new CheckBoxTreeItem<>("Patients");
		CheckBoxTreeItem<String> rootPatient2 = new CheckBoxTreeItem<>(String.format("%s %s", firstsmo.getPid(), firstsmo.getPnm()));
		root2.getChildren().add(rootPatient2);
		root2.setExpanded(true);
		fxCheckTreeView.setEditable(false);
		fxCheckTreeView.setRoot(root2);

// 3. ItemSmo 구성
		for(StudyModel smo : smos) {
			// pure
			TreeItem<String> itemSmo = new TreeItem<>(String.format("%s - %s, %s (%d)", 
					smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));//smo에 모든 정보가 담겨있는데 그 중 tree에 표시할 부분들만 선택해서 treeview에 출력한다.
			// checkboked
			CheckBoxTreeItem<String> itemSmo2 = new CheckBoxTreeItem<>(String.format("%s - %s, %s (%d)", 
					smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
			// Only the checkbox item is keyed. The plain tree item is for display and plays no
			// part in export.
			map.put(itemSmo2, smo);
			/* getChildren을 통해 원소를 추가한다. */
			rootPatient.getChildren().add(itemSmo);
			rootPatient2.getChildren().add(itemSmo2);
			// Studies whose files are already on disk start checked. Others must be checked by
			// hand.
			if(!smo.getLocalPaths().isEmpty()) // 로컬 경로가 있는 항목은 선택한 상태로 둔다.
				itemSmo2.setSelected(true);
		}
	}

	/**
	 * Adds one more patient node with its studies to both existing trees. The roots must have been
	 * set by setSmos. An empty list is ignored. A blank worklist adopts the given name. A worklist
	 * differing other than in case rejects the append without any message.
	 */
	public void appendSmos(String wkl, List<StudyModel> smos) {
		if(smos.isEmpty()) return;
		if(this.wkl.isBlank())
			this.wkl = wkl;
		else if(this.wkl.compareToIgnoreCase(wkl) != 0)
			return;
		
		StudyModel firstsmo = smos.get(0);
		
		// 1. fxTreeView 구성 - pure
		fxTreeView.setEditable(false);
		TreeItem<String> rootPatient = new TreeItem<>(String.format("%s %s", 
				firstsmo.getPid(), firstsmo.getPnm()));
		// Assumes setSmos has already installed a root, because getRoot is used without a null
		// check.
		fxTreeView.getRoot().getChildren().add(rootPatient);
		
		// 2. fxCheckTreeView 구성 - checkbox
		CheckBoxTreeItem<String> rootPatient2 = new CheckBoxTreeItem<>(String.format("%s %s", 
				firstsmo.getPid(), firstsmo.getPnm()));
		fxCheckTreeView.getRoot().getChildren().add(rootPatient2);

		// 3. ItemSmo 구성
		for(StudyModel smo : smos) {
			// pure
			TreeItem<String> itemSmo = new TreeItem<>(String.format("%s - %s, %s (%d)", 
					smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));//smo에 모든 정보가 담겨있는데 그 중 tree에 표시할 부분들만 선택해서 treeview에 출력한다.
			// checkboked
			CheckBoxTreeItem<String> itemSmo2 = new CheckBoxTreeItem<>(String.format("%s - %s, %s (%d)", 
					smo.getStddt(), smo.getModality(), smo.getBodypart(), smo.getImgcnt()));
			map.put(itemSmo2, smo);
			
			/* getChildren을 통해 원소를 추가한다. */
			rootPatient.getChildren().add(itemSmo);
			rootPatient2.getChildren().add(itemSmo2);
			if(!smo.getLocalPaths().isEmpty()) // 로컬 경로가 있는 항목은 선택한 상태로 둔다.
				itemSmo2.setSelected(true);
		}
	}


}
