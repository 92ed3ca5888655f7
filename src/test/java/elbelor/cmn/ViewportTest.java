package elbelor.cmn;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

import elbelor.geom.Pt;

/** The viewport rules the layout jobs rest on: window/level mapping, zoom about a point, rotation with fit. */
class ViewportTest {

	@Test
	void windowLevelMapsGreyLevels() {
		// brightness shifts by b x 255, contrast scales about mid grey by 4^c, clipped to 0..255
		assertEquals(100, Viewport.lut(0, 0)[100]);
		assertEquals(228, Viewport.lut(0.5, 0)[100]);
		assertEquals(18, Viewport.lut(0, 1)[100]);
		assertEquals(121, Viewport.lut(0, -1)[100]);
		assertEquals(255, Viewport.lut(1, 0)[10]);
		assertEquals(0, Viewport.lut(-1, 0)[250]);

		// the drawn image goes through the map
		BufferedImage bi = new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_GRAY);
		bi.getRaster().setSample(0, 0, 0, 100);
		Viewport vp = new Viewport(null, 1, 1);
		vp.addDcmImg(new DicomImage(bi, null, ""));
		vp.setBrightness(0.5);
		assertEquals(228, vp.renderSrc().getRGB(0, 0) & 0xFF);
	}

	@Test
	void zoomKeepsThePointAndRotationRefits() {
		Viewport vp = new Viewport(null, 200, 100);
		vp.addDcmImg(new DicomImage(new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_GRAY), null, ""));
		assertEquals(5, vp.getZoomRate(), 1e-9);	// fitted
		Pt before = vp.dst2src(150, 30);
		vp.setZoomRate(7.5, 150, 30);
		Pt after = vp.dst2src(150, 30);
		assertEquals(before.x, after.x, 1e-9);
		assertEquals(before.y, after.y, 1e-9);

		// a fitted image turned 90 degrees is fitted again: 20 x 40 in 200 x 100
		vp.fit(false);
		vp.rotateCW();
		assertEquals(2.5, vp.getZoomRate(), 1e-9);
		Pt corner = vp.src2dst(0, 0, 0);	// the image's top-left goes to the top-right
		assertEquals(125, corner.x, 1e-9);
		assertEquals(0, corner.y, 1e-9);
	}
}
