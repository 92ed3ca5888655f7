/*
 * Publishes two cached studies of one patient through the publish dialog, once to a folder from
 * the USB tab and once to a disc from the CD tab using the burner program copied from
 * stubs/cdburner. Helpers write one small CT file per series under <cache>/dump, open the dialog
 * with the worklist name and studies, poll its status label until it shows "Completed!" or an
 * error, and read the resulting DICOMDIR back. Private controls are reached by reflection because
 * the controller does not expose them.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.media.DicomDirReader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;
import elbelor.vm.StudyModel;

/**
 * Publishing a patient's two cached studies through the publish dialog: to a folder (USB tab)
 * and to a disc through the burner stand-in (CD tab).
 */
class PopUsbPublishControllerTest {

	/**
	 * An instance field, so each test gets its own fresh directory and the cache and output of one
	 * test never meet another's.
	 */
	@TempDir
	Path tmp;

	@BeforeAll
	static void fx() {
		startFx();
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		// Reads a field declared on the object's own class only, not on its parents.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** A study of the given series (one image each), cached as <cache>/dump/<study>/<series>/<sop>.dcm. */
	static StudyModel study(Path cache, String stdUid, String... srsUids) throws Exception {
		StudyModel smo = new StudyModel();
		smo.setPid("P1");
		smo.setPnm("DOE^JANE");
		smo.setStdinstuid(stdUid);
		smo.setModality("CT");
		// The image count equals the number of series, as each series gets one image.
		smo.setImgcnt(srsUids.length);
		for (String srs : srsUids) {
			Attributes ds = new Attributes();
			ds.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
			// The SOP UID is the series UID plus ".1", which also names the file.
			ds.setString(Tag.SOPInstanceUID, VR.UI, srs + ".1");
			ds.setString(Tag.PatientID, VR.LO, "P1");
			ds.setString(Tag.PatientName, VR.PN, "DOE^JANE");
			ds.setString(Tag.StudyInstanceUID, VR.UI, stdUid);
			ds.setString(Tag.StudyDate, VR.DA, "20240301");
			ds.setString(Tag.SeriesInstanceUID, VR.UI, srs);
			ds.setString(Tag.Modality, VR.CS, "CT");
			Path f = cache.resolve("dump").resolve(stdUid).resolve(srs).resolve(srs + ".1.dcm");
			Files.createDirectories(f.getParent());
			try (DicomOutputStream out = new DicomOutputStream(f.toFile())) {
				out.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
			}
			// The studies carry their own file paths; deleting one of them is how the error test
			// breaks a publish.
			smo.getLocalPaths().add(f.toString());
		}
		return smo;
	}

	/** where the cached files land: the path after "dump" under DICOM */
	static final List<String> DICOM_FILES = Stream.of("1.2.826.0.1.7.1/1.2.826.0.1.7.1.1/1.2.826.0.1.7.1.1.1.dcm",
			"1.2.826.0.1.7.1/1.2.826.0.1.7.1.2/1.2.826.0.1.7.1.2.1.dcm", "1.2.826.0.1.7.2/1.2.826.0.1.7.2.1/1.2.826.0.1.7.2.1.1.dcm")
			.map(f -> Paths.get("DICOM", f.split("/")).toString()).collect(Collectors.toList());

	static List<StudyModel> patient(Path cache) throws Exception {
		// Two studies with two and one series: three files in all.
		return List.of(study(cache, "1.2.826.0.1.7.1", "1.2.826.0.1.7.1.1", "1.2.826.0.1.7.1.2"),
				study(cache, "1.2.826.0.1.7.2", "1.2.826.0.1.7.2.1"));
	}

	static PopUsbPublishController open(String wkl, List<StudyModel> smos) throws Exception {
		return onFx(() -> {
			Stage stg = new Stage();
			URL fxml = PopUsbPublishController.class.getResource("/elbelor/mview/vw/PopUsbPublish.fxml");
			PopUsbPublishController c = (PopUsbPublishController) MyFxSceneController.create(fxml, stg, 600, 500, null, false);
			c.setSmos(wkl, smos);
			stg.show();
			return c;
		});
	}

	static String waitDone(PopUsbPublishController c) throws Exception {
		Label lbl = field(c, "fxStatusLbl");
		// Up to 600 polls of 100 ms, about a minute; on timeout the last text is returned so the
		// assertion shows it.
		for (int i = 0; i < 600; i++) {
			String s = onFx(lbl::getText);
			if ("Completed!".equals(s) || s.startsWith("Error"))
				return s;
			Thread.sleep(100);
		}
		return onFx(lbl::getText);
	}

	/** The published tree holds the files under DICOM and a DICOMDIR listing both studies once. */
	static void assertPublished(Path root) throws Exception {
		for (String f : DICOM_FILES)
			assertTrue(Files.isRegularFile(root.resolve(f)), f);
		DicomDirReader r = new DicomDirReader(root.resolve("DICOMDIR").toFile());
		Attributes pat = r.findPatientRecord();
		assertEquals("P1", pat.getString(Tag.PatientID));
		Set<String> studies = new HashSet<>();
		int instances = 0;
		// Walks the DICOMDIR records patient, study, series, instance; each instance's
		// ReferencedFileID parts, joined with the platform separator, must name a file in the
		// tree.
		for (Attributes st = r.findStudyRecord(pat); st != null; st = r.findNextStudyRecord(st)) {
			studies.add(st.getString(Tag.StudyInstanceUID));
			for (Attributes se = r.findSeriesRecord(st); se != null; se = r.findNextSeriesRecord(se))
				for (Attributes in = r.findLowerInstanceRecord(se, true); in != null; in = r.findNextInstanceRecord(in, true)) {
					instances++;
					assertTrue(Files.isRegularFile(root.resolve(String.join(File.separator, in.getStrings(Tag.ReferencedFileID)))));
				}
		}
		r.close();
		assertEquals(Set.of("1.2.826.0.1.7.1", "1.2.826.0.1.7.2"), studies);
		// Three instances, one for each cached file.
		assertEquals(3, instances);
	}

	static Set<String> tree(Path root) throws Exception {
		try (Stream<Path> s = Files.walk(root)) {
			// Relative paths in a sorted set, so the whole tree is compared with one assertion
			// regardless of walk order.
			return s.filter(Files::isRegularFile).map(p -> root.relativize(p).toString()).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void usbExportWritesTheStudiesAndTheirDicomdir() throws Exception {
		Path cache = tmp.resolve("cache"), usb = Files.createDirectories(tmp.resolve("usb"));
		// "DIR;" followed by the cache path is the worklist name given with a folder cache.
		PopUsbPublishController c = open("DIR;" + cache, patient(cache));
		onFx(() -> {
			((TextField) field(c, "fxDestPath")).setText(usb.toString());
			((CheckBox) field(c, "fxIncludeViewer")).setSelected(false);
			c.onExport();
			return null;
		});
		assertEquals("Completed!", waitDone(c));
		assertPublished(usb);
	}

	@Test
	void usbExportOfADeletedCachedFileEndsInAnError() throws Exception {
		Path cache = tmp.resolve("cache"), usb = Files.createDirectories(tmp.resolve("usb"));
		List<StudyModel> smos = patient(cache);
		// The second study's only file is removed after its model is built, so the publish meets a
		// listed file that is not there.
		Files.delete(Paths.get(smos.get(1).getLocalPaths().get(0)));
		PopUsbPublishController c = open("DIR;" + cache, smos);
		onFx(() -> {
			((TextField) field(c, "fxDestPath")).setText(usb.toString());
			((CheckBox) field(c, "fxIncludeViewer")).setSelected(false);
			c.onExport();
			return null;
		});
		assertTrue(waitDone(c).startsWith("Error"));
	}

	@Test
	void cdExportBurnsTheSameTreeOntoTheDisc() throws Exception {
		// the program folder: launcher files and the burner stand-in where the code looks
		Path repo = Paths.get(System.getProperty("basedir")), prog = tmp.resolve("prog"), cache = tmp.resolve("cache");
		Path burner = prog.resolve("cdburn/CDBurnerXP-x64-4.5.8.7128/cdbxpcmd.exe");
		Files.createDirectories(burner.getParent());
		for (String f : List.of("autorun.inf", "mView.ico", "run.cmd", "copy_n_run.cmd"))
			Files.copy(repo.resolve("cdburn").resolve(f), prog.resolve("cdburn").resolve(f));
		Files.copy(repo.resolve("stubs/cdburner/cdbxpcmd.exe"), burner);
		burner.toFile().setExecutable(true);
		Files.writeString(prog.resolve("viewer.txt"), "program");
		// The disc tree is read from the disc folder beside the burner program after the burn.
		Path disc = burner.resolveSibling("disc");

		Config cfg = Config.getInstance();
		String oldCache = cfg.getString("mView/file/cache/dir"), oldDir = System.getProperty("user.dir");
		try {
			cfg.setString("mView/file/cache/dir", cache.toString());
			// user.dir is set to the program folder so the dialog looks there for the burner and
			// for the files it copies; both settings are put back in finally.
			System.setProperty("user.dir", prog.toString());
			// With a non-folder worklist name, the studies are read from the cache directory set
			// in Config.
			PopUsbPublishController c = open("IVIEW", patient(cache));
			onFx(() -> {
				Tab cd = field(c, "fxTabCD");
				cd.getTabPane().getSelectionModel().select(cd);
				c.onExport();
				return null;
			});
			assertEquals("Completed!", waitDone(c));
		} finally {
			System.setProperty("user.dir", oldDir);
			cfg.setString("mView/file/cache/dir", oldCache);
		}
		assertPublished(disc);
		Set<String> want = new TreeSet<>(DICOM_FILES);
		// Besides the DICOM tree, the disc holds the launcher files at its root and the program
		// folder's viewer.txt under mView.
		want.addAll(List.of("DICOMDIR", "autorun.inf", "mView.ico", "run.cmd", "copy_n_run.cmd", "mView" + File.separator + "viewer.txt"));
		assertEquals(want, tree(disc));
		// The cdburn folder in the cache must exist, since Files.walk fails on a missing path, and
		// must hold no files after the burn.
		assertEquals(Set.of(), tree(cache.resolve("cdburn")));
	}
}
