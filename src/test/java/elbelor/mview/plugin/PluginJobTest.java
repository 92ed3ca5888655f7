/*
 * A JUnit test that runs a shell script to install a plug-in package into a temporary program
 * folder and points user.dir there. It then enables the plug-in in Config and follows the
 * application's start order: first Plugins.loadJson, then binding the RMI server on a free port.
 * The single test opens two generated DICOM images in a layout window and fires the plug-in's
 * toolbar button. It then reads the report file the plug-in writes, disables the plug-in through
 * the Plug-in configuration tab, and checks that a reloaded list gives a main window without the
 * button. Setup, the helpers and teardown share the static fields tmp, oldDir and stages.
 */
package elbelor.mview.plugin;

import static elbelor.FxTests.await;
import static elbelor.FxTests.freePort;
import static elbelor.FxTests.popup;
import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.ToolBar;
import javafx.stage.Stage;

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
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxSceneController;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.ctr.PnCfgPluginController;
import elbelor.mview.ctr.PopDcmAttrController;
import elbelor.mview.ctr.PopMemoController;
import elbelor.mview.ctr.ScnLayoutController;

/**
 * The plug-in list and RMI service as App starts them, the toolbar button that starts the
 * stand-in plug-in (stubs/plugin), which asks the viewer for the shown study, and the Plug-in tab
 * that disables it.
 */
class PluginJobTest {

	/**
	 * The Config key that the Plug-in tab's Apply writes; the last step expects loadJson to read
	 * it back as the model's enable flag.
	 */
	static final String KEY = "mView/plugins/stubplugin/enable";

	@TempDir
	static Path tmp;
	static String oldDir;
	/**
	 * Every window that mainWindow opens, so that end() can remove it from the global map and
	 * close it.
	 */
	static List<Stage> stages = new ArrayList<>();

	@BeforeAll
	static void start() throws Exception {
		startFx();
		// the program folder: plugin/<folder>/plugin.json as the run script installs it
		Process p = new ProcessBuilder("sh", System.getProperty("basedir") + "/stubs/plugin/install.sh",
				tmp.resolve("plugin").toString(), System.getProperty("java.class.path")).inheritIO().start();
		// A non-zero exit status from the install script fails the setup before user.dir or Config
		// is touched.
		assertEquals(0, p.waitFor());
		oldDir = System.getProperty("user.dir");
		// user.dir is changed after the install and before loadJson, which is expected to find the
		// package under tmp/plugin; end() restores it.
		System.setProperty("user.dir", tmp.toString());
		Config cfg = Config.getInstance();
		cfg.setBoolean(KEY, true, true, "plugin enabled : Stub Plug-in");
		int port = freePort();
		// App's start sequence
		Plugins.getInstance().loadJson();
		// bind returns true only when the server is registered under this name on the port picked
		// above; the button later relies on that server being up.
		assertTrue(PluginStubSvr.getInstance().bind("MVWPLUGIN1", port));
	}

	@AfterAll
	static void end() throws Exception {
		System.setProperty("user.dir", oldDir);
		// The key is set back to true before saving, so the disabling done in the test is not left
		// in the saved config.
		Config.getInstance().setBoolean(KEY, true, true, "plugin enabled : Stub Plug-in");
		Config.getInstance().Save(null);
		PluginStubSvr.getInstance().release();
		// Stages are closed inside onFx because JavaFX stage calls belong on the FX thread.
		onFx(() -> {
			for (Stage s : stages) {
				GlobalVariables.getInstance().delMainStgInstMap(s);
				s.close();
			}
			return null;
		});
	}

	/** the main window, as App makes it, on the layout scene */
	static ScnLayoutController mainWindow() throws Exception {
		// The stage is built inside onFx for the same FX-thread reason; the test calls mainWindow
		// twice.
		return onFx(() -> {
			// the pop-ups App registers that the layout uses
			GlobalVariables gv = GlobalVariables.getInstance();
			// The pop-ups are registered only while unset, so the second mainWindow call reuses
			// those from the first.
			if (gv.getPopMemoCtr() == null)
				gv.setPopMemoCtr((PopMemoController) popup("PopMemo"));
			if (gv.getPopDcmAttrCtr() == null)
				gv.setPopDcmAttrCtr((PopDcmAttrController) popup("PopDcmAttr"));
			Stage stg = new Stage();
			stg.setWidth(1280);
			stg.setHeight(800);
			stages.add(stg);
			MainStgInst m = new MainStgInst();
			m.create(stg);
			m.changeScn(MainStgInst.MVSCN.LY);
			return m.getScnLayoutController();
		});
	}

	/** the stand-in's button on the plug-in toolbar (tbar3) */
	static Button pluginButton(ScnLayoutController ly) throws Exception {
		// tbar3 is a private field read by reflection; if it is renamed, getDeclaredField throws
		// NoSuchFieldException and the test fails.
		Field f = ScnLayoutController.class.getDeclaredField("tbar3");
		f.setAccessible(true);
		ToolBar tbar3 = (ToolBar) f.get(ly);
		return onFx(() -> {
			// Null means no button carries that text; the last assertion of the test depends on
			// this.
			for (Node n : tbar3.getItems())
				if (n instanceof Button b && "Stub Plug-in".equals(b.getText()))
					return b;
			return null;
		});
	}

	/**
	 * Writes instance number iin of one fixed study and series as <iin>.dcm, so calls with 1 and 2
	 * give two images of the same study and patient.
	 */
	static File dcm(Path dir, int iin) throws Exception {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, "2.25.4242.1." + iin);
		a.setString(Tag.StudyInstanceUID, VR.UI, "2.25.4242");
		a.setString(Tag.SeriesInstanceUID, VR.UI, "2.25.4242.1");
		a.setString(Tag.PatientID, VR.LO, "P4242");
		a.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		a.setString(Tag.StudyDate, VR.DA, "20240105");
		a.setString(Tag.Modality, VR.CS, "CT");
		a.setString(Tag.SeriesNumber, VR.IS, "1");
		a.setString(Tag.InstanceNumber, VR.IS, "" + iin);
		// 24 rows by 32 columns, which the plug-in reports width first as "32x24".
		a.setInt(Tag.Rows, VR.US, 24);
		a.setInt(Tag.Columns, VR.US, 32);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		// 24 * 32 = 768 bytes, one zero byte per pixel, to match BitsAllocated 8 and one sample
		// per pixel.
		a.setBytes(Tag.PixelData, VR.OB, new byte[24 * 32]);
		Files.createDirectories(dir);
		File f = dir.resolve(iin + ".dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
		return f;
	}

	@Test
	void toolbarButtonStartsThePluginAndTheTabDisablesIt() throws Exception {
		assertNotNull(Plugins.getInstance().getPluginModel("Stub Plug-in"));
		assertNotNull(Plugins.getInstance().getPluginModel("Abus3D"));

		// the shown study
		ScnLayoutController ly = mainWindow();
		List<File> files = List.of(dcm(tmp.resolve("study"), 1), dcm(tmp.resolve("study"), 2));
		onFx(() -> {
			ly.onOpenFile(files);
			return null;
		});
		// Opening runs asynchronously, so await polls until the current viewport has an image.
		await(() -> ly.getCurViewModel() != null && ly.getCurViewModel().getVpCur() != null
				&& ly.getCurViewModel().getVpCur().getImgCur() != null);

		// the button starts the plug-in, which asks the viewer over RMI
		Path out = tmp.resolve("plugin/stand-in/last-run.txt");
		Button btn = pluginButton(ly);
		assertNotNull(btn);
		onFx(() -> {
			btn.fire();
			return null;
		});
		await(() -> Files.exists(out) && Files.isReadable(out));
		// The file may exist before the plug-in has finished writing it; the short pause lets the
		// write complete before it is read.
		Thread.sleep(200);
		String got = Files.readString(out);
		assertTrue(got.contains("patient id: P4242"), got);
		for (File f : files)
			assertTrue(got.contains("file: " + f.getAbsolutePath()), got);
		assertTrue(got.contains("image size: 32x24"), got);

		// Plug-in tab: disable and Apply
		Stage cfgStage = onFx(() -> new Stage());
		PnCfgPluginController tab = onFx(() -> {
			PnCfgPluginController c = (PnCfgPluginController) MyFxController.create(
					PnCfgPluginController.class.getResource("/elbelor/mview/vw/PnCfgPlug.fxml"), cfgStage, null);
			cfgStage.setScene(new Scene(c.getRoot()));
			cfgStage.show();
			c.afterInit();
			@SuppressWarnings("unchecked")
			TableView<PluginModel> tbv = (TableView<PluginModel>) c.getRoot().lookup("#fxPluginTbv");
			tbv.getSelectionModel().select(Plugins.getInstance().getPluginModel("Stub Plug-in"));
			@SuppressWarnings("unchecked")
			ComboBox<Boolean> cb = (ComboBox<Boolean>) c.getRoot().lookup("#cbEnable");
			// Selecting false in the enable box and firing Apply should write false under KEY.
			cb.getSelectionModel().select(false);
			((Button) c.getRoot().lookup("#fxApplyBtn")).fire();
			return c;
		});
		assertNotNull(tab);
		onFx(() -> {
			cfgStage.close();
			return null;
		});
		// The default true means this only passes if Apply actually stored false.
		assertFalse(Config.getInstance().getBoolean(KEY, true));

		// after the list is loaded again (a restart), the main window has no such button
		Plugins.getInstance().loadJson();
		assertFalse(Plugins.getInstance().getPluginModel("Stub Plug-in").isEnable());
		assertEquals(null, pluginButton(mainWindow()));
	}
}
