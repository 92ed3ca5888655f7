/*
 * Builds a series of ten 6 by 4 gray slices and runs ViewportMpr.createMpr on it. Each slice is
 * wrapped as a DicomImage whose data set carries one series UID, an instance number, and a 0.5 mm
 * pixel spacing and slice thickness. The tests then read raster samples from the axial, coronal
 * and sagittal viewports. They compare each sample with 20k + 3x + y, so every sample shows which
 * slice, column and row it came from.
 */
package elbelor.vm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;
import org.junit.jupiter.api.Test;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.ProgressListener;
import elbelor.geom.Rc;

/** MPR of a 10-slice series made here; pixel (x, y) of slice k is 20k + 3x + y. */
class ViewportMprTest {
	static final int W = 6, H = 4, N = 10;

	/**
	 * createMpr reports through the listener, and the one-element array keeps whatever the
	 * callback delivered. Success means the viewport itself was delivered; a failure reason or
	 * "cancelled" shows up in the assertion message.
	 */
	static ViewportMpr mpr() {
		List<DicomImage> imgs = new ArrayList<>();
		for (int k = 0; k < N; k++) {
			Attributes a = new Attributes();
			a.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4");
			a.setString(Tag.InstanceNumber, VR.IS, String.valueOf(k + 1));
			a.setString(Tag.PixelSpacing, VR.DS, "0.5", "0.5");
			a.setString(Tag.SliceThickness, VR.DS, "0.5");
			BufferedImage bi = new BufferedImage(W, H, BufferedImage.TYPE_BYTE_GRAY);
			for (int y = 0; y < H; y++)
				for (int x = 0; x < W; x++) bi.getRaster().setSample(x, y, 0, 20 * k + 3 * x + y);
			imgs.add(new DicomImage(bi, new DcmDataSet(null, a, "s" + k + ".dcm"), "s" + k + ".dcm"));
		}
		ViewportMpr vp = new ViewportMpr(null, 0, 5, new Rc(0, 0, 200, 200), new Rc(200, 0, 200, 200), new Rc(0, 200, 200, 200));
		vp.setDcmImgs(imgs);
		Object[] result = { null };
		vp.createMpr(new ProgressListener() {
			public void beg() {}
			public boolean run(double cur) { return true; }
			public void cancelled() { result[0] = "cancelled"; }
			public void succeeded(Object r) { result[0] = r; }
			public void failed(String reason) { result[0] = reason; }
			public void information(String message) {}
		});
		assertSame(vp, result[0], "createMpr: " + result[0]);
		return vp;
	}

	static int px(Viewport vp, int x, int y) {
		return vp.getImgCur().getBi().getRaster().getSample(x, y, 0);
	}

	@Test
	void volumeHasSeriesSizeAndCoronalRowKIsSliceK() {
		ViewportMpr vp = mpr();
		// Dimensions come in column, row, slice order: 6, 4, 10.
		assertArrayEquals(new int[] { W, H, N }, vp.getVolume().GetDimensions());
		assertEquals(N, vp.getZlen());
		BufferedImage cor = vp.getVpZx().getImgCur().getBi();
		assertEquals(W, cor.getWidth());
		assertEquals(N, cor.getHeight());
		int y = vp.getYpos();
		// The coronal image has one row per slice, all taken at the current y position.
		for (int k = 0; k < N; k++)
			for (int x = 0; x < W; x++) assertEquals(20 * k + 3 * x + y, px(vp.getVpZx(), x, k), "row " + k);
	}

	@Test
	void slicePositionClickedOnAxialMovesTheOtherPlanes() {
		ViewportMpr vp = mpr();
		// The axial value is read before the click, so the check below can show that the axial
		// slice is unchanged.
		int axial = px(vp.getVpXy(), 2, 1);
		// click on axial pixel (1, 3): sagittal to column 1, coronal to row 3
		vp.setCrossSrc(ViewportMpr.MPRPLANE.XY, 1, 3, true, true);
		assertEquals(1, vp.getXpos());
		assertEquals(3, vp.getYpos());
		assertEquals(axial, px(vp.getVpXy(), 2, 1));
		for (int k = 0; k < N; k++) {
			// At x = 2 and the new row 3, slice k gives 20k + 9, for example 9 for k = 0 and 189
			// for k = 9.
			assertEquals(20 * k + 3 * 2 + 3, px(vp.getVpZx(), 2, k));
			assertEquals(20 * k + 3 * 1 + 0, px(vp.getVpYz(), k, H - 1));	// sagittal: u slice, v = H-1-y
		}
	}
}
