package elbelor.ctr;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import elbelor.mod.UserModel;
import elbelor.vm.StudyModel;

/**
 * Upload of an imported (CD) study. The patient ID and name start as the study's own
 * (setOriginalValues); when the user changes them, copies of the files with the new values are
 * sent and the imported files stay as they are.
 */
public class PopDcmSendCdImportedController extends PopDcmSendController {

	@FXML private TextField fxPidTxf;
	@FXML private TextField fxPnmTxf;

	private UserModel user = null;
	private String origPid = "";
	private String origPnm = "";
	private String newPid = "";
	private String newPnm = "";

	public void setUser(UserModel user) {
		this.user = user;
	}

	public void setOriginalValues() {
		StudyModel smo = this.smo;
		origPid = smo == null || smo.getPid() == null ? "" : smo.getPid().trim();
		origPnm = smo == null || smo.getPnm() == null ? "" : smo.getPnm().trim();
		fxPidTxf.setText(origPid);
		fxPnmTxf.setText(origPnm);
	}

	/** Send is also wired at load; this sets the same action again. */
	public void setOnActionOnUploadBtn() {
		fxSendBtn.setOnAction(e -> onSend());
	}

	@Override
	protected boolean checkBeforeSend() {
		newPid = fxPidTxf.getText() == null ? "" : fxPidTxf.getText().trim();
		newPnm = fxPnmTxf.getText() == null ? "" : fxPnmTxf.getText().trim();
		if (newPid.isEmpty()) {
			fxStatusLbl.setText("Enter the patient ID.");
			return false;
		}
		log.info("upload of study {} by user {} : patient {} {} -> {} {}", stdUid, user != null ? user.getId() : "-",
				origPid, origPnm, newPid, newPnm);
		return true;
	}

	@Override
	protected List<String> prepareFiles(List<String> files, Path tmp) throws Exception {
		if (newPid.equals(origPid) && newPnm.equals(origPnm))
			return files;
		// Numbered copies, so files of the same name from different folders stay apart.
		List<String> copies = new ArrayList<String>();
		for (String f : files) {
			Path c = tmp.resolve(copies.size() + "_" + Paths.get(f).getFileName());
			Files.copy(Paths.get(f), c);
			copies.add(c.toString());
		}
		List<String> cmd = new ArrayList<String>(List.of("dcmodify", "-nb", "-i", "(0010,0020)=" + newPid,
				"-i", "(0010,0010)=" + newPnm));
		cmd.addAll(copies);
		runTool(cmd);
		return copies;
	}
}
