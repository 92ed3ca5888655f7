package elbelor.mview.ctr;

import static elbelor.FxTests.onFx;
import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.ToggleButton;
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

import elbelor.fx.MyFxDynamicToolBar;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.vm.LayoutCellMpr;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.vm.ViewportMpr;

/**
 * From the layout scene of a main window: open a folder, press MPR. A 10-slice series gets
 * an MPR tab with its three planes; a one-image series gets the warning and no MPR tab.
 */
class ScnLayoutMprTest {
	static final int W = 6, H = 4, N = 10;
	static Stage stg;
	static ScnLayoutController ly;

	@TempDir
	Path tmp;

	@BeforeAll
	static void fx() throws Exception {
		startFx();
		ly = onFx(() -> {
			stg = new Stage();
			stg.setWidth(1000);
			stg.setHeight(700);
			MainStgInst msi = new MainStgInst();
			msi.create(stg);
			msi.getMainStage().setScene(msi.getScnLayoutController().getScene());
			return msi.getScnLayoutController();
		});
	}

	@AfterAll
	static void close() throws Exception {
		onFx(() -> {
			GlobalVariables.getInstance().delMainStgInstMap(stg);
			stg.hide();
			return null;
		});
	}

	static <T> T until(Callable<T> c) throws Exception {
		for (int i = 0; i < 300; i++) {
			T v = onFx(c);
			if (v != null) return v;
			Thread.sleep(100);
		}
		return fail("timed out");
	}

	@SuppressWarnings("unchecked")
	static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	File series(String uid, int n) throws Exception {
		return series(uid, n, 0);
	}

	/**
	 * n 8-bit CT slices of study uid; pixel (x, y) of slice k is 20k + 3x + y; axial slice k at
	 * z = k * dz unless dz is 0.
	 */
	File series(String uid, int n, double dz) throws Exception {
		File dir = tmp.resolve(uid).toFile();
		dir.mkdirs();
		for (int k = 0; k < n; k++) {
			Attributes a = new Attributes();
			a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
			a.setString(Tag.SOPInstanceUID, VR.UI, uid + ".1." + (k + 1));
			a.setString(Tag.PatientID, VR.LO, "P" + n);
			a.setString(Tag.PatientName, VR.PN, "MPR^TEST");
			a.setString(Tag.StudyInstanceUID, VR.UI, uid);
			a.setString(Tag.StudyDate, VR.DA, "20240301");
			a.setString(Tag.SeriesInstanceUID, VR.UI, uid + ".1");
			a.setString(Tag.SeriesNumber, VR.IS, "3");
			a.setString(Tag.InstanceNumber, VR.IS, String.valueOf(k + 1));
			a.setString(Tag.Modality, VR.CS, "CT");
			a.setString(Tag.PixelSpacing, VR.DS, "1", "1");
			a.setString(Tag.SliceThickness, VR.DS, "1");
			if (dz != 0) {
				a.setString(Tag.ImagePositionPatient, VR.DS, "0", "0", String.valueOf(k * dz));
				a.setString(Tag.ImageOrientationPatient, VR.DS, "1", "0", "0", "0", "1", "0");
			}
			a.setInt(Tag.SamplesPerPixel, VR.US, 1);
			a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
			a.setInt(Tag.Rows, VR.US, H);
			a.setInt(Tag.Columns, VR.US, W);
			a.setInt(Tag.BitsAllocated, VR.US, 8);
			a.setInt(Tag.BitsStored, VR.US, 8);
			a.setInt(Tag.HighBit, VR.US, 7);
			a.setInt(Tag.PixelRepresentation, VR.US, 0);
			byte[] px = new byte[W * H];
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) px[y * W + x] = (byte) (20 * k + 3 * x + y);
			a.setBytes(Tag.PixelData, VR.OB, px);
			try (DicomOutputStream out = new DicomOutputStream(new File(dir, "IM" + k + ".dcm"))) {
				out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
			}
		}
		return dir;
	}

	/** Opens dir as the toolbar's Open Dir. does, waits for its n images, then presses MPR. */
	static void openAndPressMpr(File dir, int n) throws Exception {
		VwLayoutContController cont = ly.getLyContCtr();
		onFx(() -> {
			ly.onOpenDirectory(dir);
			return null;
		});
		// MPR pressed in the same step that sees the images shown and the MPR of an earlier study gone
		until(() -> {
			LayoutViewModel vm = cont.getCurViewModel();
			ToggleButton mpr = (ToggleButton) ((MyFxDynamicToolBar) field(ly, "tbar2")).getNode("MPR");
			if (vm == null || vm.getVpCur() == null || vm.getVpCur().getImgs().size() != n || vm.getVpCur().getImgFirst().getBi() == null
					|| mpr.isSelected() || mprTabs() > 0)
				return null;
			mpr.fire();
			return vm;
		});
	}

	/** on the FX thread */
	static long mprTabs() throws Exception {
		TabPane tabs = field(ly.getLyContCtr(), "fxTabPn");
		return tabs.getTabs().stream().filter(t -> t.getId().contains(":MPR")).count();
	}

	static int px(BufferedImage bi, int x, int y) {
		return bi.getRaster().getSample(x, y, 0);
	}

	@Test
	void mprOfTenSlicesShowsAxialCoronalAndSagittal() throws Exception {
		openAndPressMpr(series("1.2.826.0.1.27.10", N), N);
		ViewportMpr mvp = until(() -> {
			LayoutViewModel vm = ly.getLyContCtr().getCurViewModel();
			return vm.getLcCur() instanceof LayoutCellMpr lc && lc.getIvp() instanceof ViewportMpr v && v.getVolume() != null ? v : null;
		});
		TabPane tabs = field(ly.getLyContCtr(), "fxTabPn");
		Tab sel = onFx(() -> tabs.getSelectionModel().getSelectedItem());
		assertTrue(sel.getId().contains(":MPR_3_"), sel.getId());
		assertEquals(1, onFx(ScnLayoutMprTest::mprTabs));
		// the middle slice on the axial plane, the slices as rows of the coronal one, columns of the sagittal one
		BufferedImage ax = mvp.getVpXy().getImgCur().getBi(), cor = mvp.getVpZx().getImgCur().getBi();
		BufferedImage sag = mvp.getVpYz().getImgCur().getBi();
		assertEquals(N / 2, mvp.getZpos());
		assertEquals(20 * (N / 2) + 3 * 2 + 1, px(ax, 2, 1));
		assertEquals(N, cor.getHeight());
		assertEquals(20 * (N - 1) + 3 * 2 + mvp.getYpos(), px(cor, 2, N - 1));
		assertEquals(N, sag.getWidth());
		assertEquals(H, sag.getHeight());
		assertEquals(20 * 7 + 3 * mvp.getXpos() + (H - 1), px(sag, 7, 0));
	}

	@Test
	void seriesNumberedFeetToHeadShowsTheHeadOnTop() throws Exception {
		int n = 8;	// slice k at z = 2k mm: instance 1 at the feet, slices 2 mm apart
		openAndPressMpr(series("1.2.826.0.1.27.8", n, 2), n);
		ViewportMpr mvp = until(() -> {
			LayoutViewModel vm = ly.getLyContCtr().getCurViewModel();
			return vm.getLcCur() instanceof LayoutCellMpr lc && lc.getIvp() instanceof ViewportMpr v && v.getVolume() != null ? v : null;
		});
		// the coronal plane: the head slice on the top row, 2 mm (two rows) between slices
		BufferedImage cor = mvp.getVpZx().getImgCur().getBi();
		assertEquals(2 * (n - 1) + 1, cor.getHeight());
		assertEquals(20 * (n - 1) + 3 * 2 + mvp.getYpos(), px(cor, 2, 0));
	}

	@Test
	void oneImageSeriesWarnsAndRemovesTheMprTab() throws Exception {
		openAndPressMpr(series("1.2.826.0.1.27.1", 1), 1);
		String warning = until(() -> Window.getWindows().stream().filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
				.map(w -> ((DialogPane) w.getScene().getRoot()).getContentText()).filter(s -> s.contains("create mpr failed")).findFirst().orElse(null));
		assertTrue(warning.contains("at least two images"), warning);
		assertEquals(0, until(() -> mprTabs() == 0 ? 0L : null));
		MyFxDynamicToolBar tbar2 = field(ly, "tbar2");
		assertFalse(onFx(() -> ((ToggleButton) tbar2.getNode("MPR")).isSelected()));
	}
}
