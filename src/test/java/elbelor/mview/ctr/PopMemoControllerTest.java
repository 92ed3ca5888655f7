/*
 * Opens an 8x8 image in the layout scene, saves a memo for its study, checks that the memo file
 * and the lit marker on the tab appear and that checkHasMemo reloads the text, then deletes it
 * through the confirmation box. start() points the file cache at the temp directory and builds the
 * memo and attribute pop-ups and a main window switched to the layout scene. The memo controller
 * is found by the layout through GlobalVariables, so it is registered there before the window is
 * made.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.popup;
import static elbelor.FxTests.await;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ToolBar;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.util.SysUtil;

/** A memo of a study opened in the layout scene, saved, found by checkHasMemo and deleted. */
class PopMemoControllerTest {

	@TempDir
	static Path tmp;
	static Stage stg;
	static ScnLayoutController ly;
	static PopMemoController memo;

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// Set before anything is opened, so the memo file is written under the temp directory
		// rather than the usual cache.
		Config.getInstance().setString("mView/file/cache/dir", tmp.resolve("cache").toString());
		ly = onFx(() -> {
			GlobalVariables gv = GlobalVariables.getInstance();
			memo = (PopMemoController) popup("PopMemo");
			gv.setPopMemoCtr(memo);
			gv.setPopDcmAttrCtr((PopDcmAttrController) popup("PopDcmAttr"));
			stg = new Stage();
			stg.setWidth(1024);
			stg.setHeight(700);
			MainStgInst m = new MainStgInst();
			m.create(stg);
			m.changeScn(MainStgInst.MVSCN.LY);
			return m.getScnLayoutController();
		});
	}

	@AfterAll
	static void end() throws Exception {
		onFx(() -> {
			// Removes the window from GlobalVariables' map before closing it, so later classes
			// don't find this layout as a main window.
			GlobalVariables.getInstance().delMainStgInstMap(stg);
			stg.close();
			return null;
		});
	}

	/** the memo marker of the shown tab is lit */
	static boolean marker() {
		// The marker is the memo button inside the second toolbar of the selected tab; a graphic
		// with an effect set counts as lit.
		AnchorPane apn = (AnchorPane) ly.getLyContCtr().fxTabPn.getSelectionModel().getSelectedItem().getContent();
		for (Node n : apn.getChildren())
			if ("cont_tab_tbar2".equals(n.getId()))
				for (Node b : ((ToolBar) n).getItems())
					if ("cont_tab_mem_btn".equals(b.getId())) return ((Button) b).getGraphic().getEffect() != null;
		// Reached when the layout holds no such button, which fails the test instead of quietly
		// answering false.
		throw new IllegalStateException("no memo button");
	}

	@Test
	void memoSavedFoundAndDeleted() throws Exception {
		Path dir = Files.createDirectories(tmp.resolve("study"));
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, "2.25.88.1.1");
		a.setString(Tag.StudyInstanceUID, VR.UI, "2.25.88");
		a.setString(Tag.SeriesInstanceUID, VR.UI, "2.25.88.1");
		a.setString(Tag.PatientID, VR.LO, "P88");
		a.setString(Tag.Modality, VR.CS, "OT");
		a.setInt(Tag.Rows, VR.US, 8);
		a.setInt(Tag.Columns, VR.US, 8);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		a.setBytes(Tag.PixelData, VR.OB, new byte[64]);
		try (DicomOutputStream out = new DicomOutputStream(dir.resolve("1.dcm").toFile())) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
		onFx(() -> {
			ly.onOpenDirectory(dir.toFile());
			return null;
		});
		// The directory opens in the background, so the test waits until the current view holds
		// this study.
		await(() -> ly.getCurViewModel() != null && ly.getCurViewModel().getSmo() != null
				&& "2.25.88".equals(ly.getCurViewModel().getSmo().getStdinstuid()));
		LayoutViewModel vm = onFx(() -> ly.getCurViewModel());
		// Memo files are named from the study UID and the worklist name, passed through
		// validFilename, under the memo folder of the cache.
		File f = tmp.resolve("cache").resolve("memo").resolve("MEMO_2.25.88_" + SysUtil.validFilename(vm.getWkl()) + ".txt").toFile();

		// a Korean memo, where the default charset holds it
		String text = Charset.defaultCharset().newEncoder().canEncode('기') ? "기록 follow-up" : "follow-up";
		onFx(() -> {
			memo.fxTxa.setText(text);
			memo.onActionSave(null);
			return null;
		});
		await(() -> f.isFile() && marker());
		assertTrue(onFx(() -> {
			memo.fxTxa.setText("");
			// The text box is emptied first, so the text only returns if checkHasMemo reads it
			// again from the file.
			vm.checkHasMemo();
			return memo.hasMemo();
		}));
		await(() -> text.equals(memo.fxTxa.getText()));

		// Fired with runLater since the delete waits on its confirmation box.
		Platform.runLater(() -> memo.onActionDelete(null));
		await(() -> Window.getWindows().stream().anyMatch(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane
				&& ((DialogPane) w.getScene().getRoot()).getContentText().contains("delete this memo")));
		onFx(() -> {
			DialogPane confirm = Window.getWindows().stream().filter(w -> w.getScene() != null).map(w -> w.getScene().getRoot()).filter(r -> r instanceof DialogPane)
					.map(r -> (DialogPane) r).filter(p -> p.getContentText().contains("delete this memo")).findFirst().orElseThrow();
			((Button) confirm.lookupButton(ButtonType.OK)).fire();
			return null;
		});
		// The file and the lit marker must both go, and checkHasMemo must then report no memo.
		await(() -> !f.exists() && !marker());
		assertFalse(onFx(() -> {
			vm.checkHasMemo();
			return memo.hasMemo();
		}));
	}
}
