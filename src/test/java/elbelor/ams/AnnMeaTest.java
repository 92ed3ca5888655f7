package elbelor.ams;

import static elbelor.FxTests.startFx;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.geom.Pt;
import elbelor.vm.ViewportMpr;
import javafx.scene.layout.Pane;

/** A drawn line on a 100x100 image shown at zoom 2 is kept on its image points and its length when zoomed. */
class AnnMeaTest {
	Pane pn;
	Viewport vp;
	AnnMea am;

	@BeforeAll
	static void start() {
		startFx();
	}

	@BeforeEach
	void image() {
		pn = new Pane();
		vp = new Viewport(null, 200, 200);
		vp.addDcmImg(new DicomImage(new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_GRAY), null, "a.dcm"));
		vp.setPixelSpacingX(0.5);
		vp.setPixelSpacingY(0.5);
		am = new AnnMea("FILE;x", "1.2.3", 1, 1, ViewportMpr.MPRPLANE.Undefined);
		am.setViewport(vp);
		am.attach(pn, 0);
		AmGlobal amg = AmGlobal.getInstance();
		amg.preCreateObjClear();
		amg.setMeasuresVisible(true);
	}

	/** Drag-drawn line from image (10,10) to (40,50): 50 px x 0.5 mm. */
	IAmObj drawLine() {
		AmGlobal amg = AmGlobal.getInstance();
		amg.setDrawPolygonDrag(true);
		Pt a = vp.src2dst(10, 10, 0), b = vp.src2dst(40, 50, 0);
		amg.preCreateObjDrawBeg(AM_SHAPE.LINE, pn, a.x, a.y);
		amg.preCreateObjDrawing(b.x, b.y, vp.getZoomRate(), 0.5, 1);
		IAmObj amo = amg.preCreateObjDrawEnd(pn, vp.getZoomRate(), 0.5, 1, 0);
		am.addAmObj(amo);
		return amo;
	}

	/** the zoom that no job test of the annotations takes (AnnMeaLayoutTest measures at one zoom) */
	@Test
	void lineFollowsZoom() {
		IAmObj amo = drawLine();
		vp.setZoomRate(4, 0, 0);
		am.resetDestByZoomPan(0.5, 0.5);
		Pt d = ((AmObj) amo).getDestPoints().get(1), e = vp.src2dst(40, 50, 0);
		assertEquals(e.x, d.x, 1e-6);
		assertEquals(e.y, d.y, 1e-6);
		assertEquals("25.00 mm", amo.measure());
	}
}
