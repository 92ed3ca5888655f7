/*
 * Writes a small CT image with dcm4che, shows its attributes in the attribute dialog, checks the
 * full and summary lists and the search, and exports the one row left after the search to a text
 * file. The export opens a native save dialog that blocks the FX thread, so the test thread uses
 * Xlib through JNA to find that window by title, give it the keyboard focus and send Enter until
 * the file appears.
 */
package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.platform.unix.X11;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import elbelor.cmn.Config;
import elbelor.dcm.DcmDataElement;
import elbelor.dcm.DcmVtkLib;
import elbelor.fx.MyFxSceneController;

/** The attributes of an image written here, listed, searched and exported to a text file. */
class PopDcmAttrControllerTest {

	@TempDir
	static Path tmp;

	/** Xlib's XSetInputFocus, which jna-platform's binding lacks */
	interface Xlib extends Library {
		/**
		 * Loads the system X11 library once, when the interface is first used.
		 */
		Xlib X = Native.load("X11", Xlib.class);

		int XSetInputFocus(X11.Display d, X11.Window w, int revertTo, NativeLong time);
	}

	@BeforeAll
	static void fx() {
		startFx();
	}

	/**
	 * The save dialog is a native window that no window manager hands the keyboard to here: give
	 * it the focus, then press Enter as a user would (the FX thread waits in the dialog meanwhile).
	 */
	static boolean pressEnterIn(String title) {
		X11 x = X11.INSTANCE;
		// A null name opens the display given by the DISPLAY environment variable.
		X11.Display d = x.XOpenDisplay(null);
		try {
			PointerByReference kids = new PointerByReference(), name = new PointerByReference();
			IntByReference n = new IntByReference();
			// Lists the root window's direct children; n holds their count, which is 0 when none
			// are found, so no native array is read then.
			x.XQueryTree(d, x.XDefaultRootWindow(d), new X11.WindowByReference(), new X11.WindowByReference(), kids, n);
			for (long w : n.getValue() == 0 ? new long[0] : kids.getValue().getLongArray(0, n.getValue())) {
				// Windows without a name, or with another title, are skipped.
				if (x.XFetchName(d, new X11.Window(w), name) == 0 || !title.equals(name.getValue().getString(0)))
					continue;
				Xlib.X.XSetInputFocus(d, new X11.Window(w), 2, new NativeLong(0));
				// The keysym is mapped to the display's keycode; the mask keeps a keycode above
				// 127 from going negative when the byte is widened to int.
				int key = x.XKeysymToKeycode(d, x.XStringToKeysym("Return")) & 0xff;
				// A press followed by a release, as a real key stroke; XFlush sends both to the
				// server before the display is closed.
				X11.XTest.INSTANCE.XTestFakeKeyEvent(d, key, true, new NativeLong(0));
				X11.XTest.INSTANCE.XTestFakeKeyEvent(d, key, false, new NativeLong(0));
				x.XFlush(d);
				return true;
			}
			// false means no window had the title yet; the caller just tries again.
			return false;
		} finally {
			x.XCloseDisplay(d);
		}
	}

	@Test
	void attributesListPatientIdAndExportToAFile() throws Exception {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, "2.25.77.1.1");
		a.setString(Tag.StudyInstanceUID, VR.UI, "2.25.77");
		a.setString(Tag.PatientID, VR.LO, "P7788");
		a.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
		a.setString(Tag.BodyPartExamined, VR.CS, "CHEST");
		File f = tmp.resolve("ct.dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
		Path dir = Files.createDirectories(tmp.resolve("export"));
		// The save dialog starts in this folder, so accepting it with Enter writes the export
		// there.
		Config.getInstance().setString("mView/lastpath/dicomattribute", dir.toString());

		PopDcmAttrController c = onFx(() -> {
			URL fxml = PopDcmAttrControllerTest.class.getResource("/elbelor/mview/vw/PopDcmAttr.fxml");
			PopDcmAttrController p = (PopDcmAttrController) MyFxSceneController.create(fxml, new Stage(), 0, 0, null, false);
			p.afterInit();
			// The attribute set comes from reading the written file back through DcmVtkLib, as an
			// opened image would supply it.
			p.setDcmDataSet(new DcmVtkLib().loadDataSet(f));
			p.getStage().show();
			return p;
		});
		onFx(() -> {
			assertTrue(c.fxTbvAll.getItems().stream().anyMatch(e -> e.getTg().equals("PatientID") && e.getVa().equals("P7788")));
			assertTrue(c.fxTbvSummary.getItems().stream().anyMatch(e -> e.getTg().equals("BodyPartExamined")));
			// Lowercase text still finds the ID P7788, and the list is cut to that one row.
			c.fxTfSearch.setText("p7788");
			c.onSearch();
			assertEquals(1, c.fxTbvAll.getItems().size());
			return null;
		});

		// The remaining row is taken before export, so its group and element numbers can build the
		// expected text.
		DcmDataElement pid = onFx(() -> c.fxTbvAll.getItems().get(0));
		// runLater instead of onFx: the save dialog does not return until answered, so waiting for
		// the call here would never end.
		Platform.runLater(() -> c.onExport(null));
		// the native save dialog holds the FX thread: Enter is sent until the file is written
		Path out = dir.resolve("P7788 DOE^JOHN");
		// Up to 300 tries 100 ms apart, about 30 seconds, sending Enter each time until the file
		// exists; the file name joins the patient ID and name with a space.
		for (int i = 0; i < 300 && !Files.exists(out); i++) {
			Thread.sleep(100);
			pressEnterIn("Save file");
		}
		assertTrue(Files.exists(out), "nothing exported");
		// The file existing only means it was created, so the pause lets its writing finish before
		// the text is compared.
		Thread.sleep(300);
		// Only the filtered row is written; LO(6) gives the stored length, the 5-character ID
		// padded to DICOM's even length of 6, and lines end with CR LF.
		assertEquals(pid.getGr() + " " + pid.getEl() + " LO(6) PatientID : P7788\r\n", Files.readString(out));
	}
}
