package elbelor.ams;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.ams.AmGlobal.AM_SHAPE;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.etc.AES256Util;
import elbelor.geom.Pt;
import elbelor.mod.HttpPostMessenger;
import elbelor.stub.login.LoginServer;
import elbelor.vm.ViewportMpr;
import javafx.application.Platform;
import javafx.scene.layout.Pane;

/** Drawing, measuring, picking and saving annotations on a 100x100 image shown at zoom 2. */
class AnnMeaTest {
	static LoginServer srv;
	@TempDir static Path dir;

	Pane pn;
	Viewport vp;
	AnnMea am;

	@BeforeAll
	static void start() throws Exception {
		try {
			Platform.startup(() -> {});
		} catch (IllegalStateException e) {
			// toolkit already running
		}
		srv = new LoginServer(0, dir, LoginServer.DEFAULT_AES_KEY, "mview", "mview", "D:\\", "mPACS\\");
		Config.getInstance().setString("common/server/Login_Report/connect", "http://127.0.0.1:" + srv.getPort());
	}

	@AfterAll
	static void stop() { srv.stop(); }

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

	@Test
	void lineIsMeasuredInMmAndFollowsZoom() {
		IAmObj amo = drawLine();
		assertEquals(AM_SHAPE.LINE, amo.getShapeType());
		assertEquals("25.00 mm", amo.measure());

		vp.setZoomRate(4, 0, 0);
		am.resetDestByZoomPan(0.5, 0.5);
		Pt d = ((AmObj) amo).getDestPoints().get(1), e = vp.src2dst(40, 50, 0);
		assertEquals(e.x, d.x, 1e-6);
		assertEquals(e.y, d.y, 1e-6);
		assertEquals("25.00 mm", amo.measure());
	}

	@Test
	void selectByPointThenDelete() {
		IAmObj amo = drawLine();
		Pt mid = vp.src2dst(25, 30, 0), off = vp.src2dst(80, 10, 0);
		assertNull(am.select(off.x, off.y));
		assertSame(amo, am.select(mid.x, mid.y));
		am.delAmObj(am.getSelectedAmObj());
		assertTrue(am.getAmObjs().isEmpty());
		assertTrue(pn.getChildren().isEmpty());
		assertNull(am.select(mid.x, mid.y));
	}

	@Test
	void angleOfClickedPointsInDegrees() {
		AmGlobal amg = AmGlobal.getInstance();
		amg.setDrawPolygonDrag(false);
		Pt a = vp.src2dst(30, 10, 0), b = vp.src2dst(10, 10, 0), c = vp.src2dst(30, 30, 0);
		amg.preCreateObjDrawBeg(AM_SHAPE.ANG, pn, a.x, a.y);
		amg.preCreateObjDrawing(b.x, b.y, 2, 0.5, 1);
		amg.preCreateObjDrawing(c.x, c.y, 2, 0.5, 1);
		amg.preCreateObjDrawing(c.x, c.y, 2, 0.5, 1);	// second press of the double click
		IAmObj amo = amg.preCreateObjDrawEnd(pn, 2, 0.5, 1, 0);
		am.addAmObj(amo);
		assertEquals("45.0\u00B0", amo.measure());
	}

	@Test
	void savedAnnotationsLoadAgain() throws Exception {
		IAmObj amo = drawLine();
		JsonObject req = new JsonObject();
		req.addProperty("id", "doctor");
		req.addProperty("password", new AES256Util(LoginServer.DEFAULT_AES_KEY).aesEncode("doctor"));
		String sid = new HttpPostMessenger("http://127.0.0.1:" + srv.getPort(), "/v1/oauth/login").requestPost(req)
				.getAsJsonObject().get("sessionId").getAsString();

		assertFalse(AmGlobal.saveAms("no-session", List.of(am)));
		assertTrue(AmGlobal.saveAms(sid, List.of(am)));

		List<AnnMea> loads = AmGlobal.loadAms(sid, "FILE;x", "1.2.3");
		assertEquals(1, loads.size());
		AnnMea back = loads.get(0);
		assertEquals(1, back.getSrn());
		assertEquals(1, back.getIin());
		IAmObj o = back.getAmObjs().get(0);
		back.setViewport(vp);
		back.attach(new Pane(), 0);
		assertEquals(AM_SHAPE.LINE, o.getShapeType());
		assertEquals(amo.measure(), o.measure());
		assertTrue(AmGlobal.loadAms(sid, "FILE;x", "9.9").isEmpty());
	}
}
