package elbelor.mod;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.mview.GlobalVariables;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Reads text out of window captures with the OCR server whose address GlobalVariables keeps
 * (getOcrIp/getOcrPort, set by App from common/server/OCR/ip and port). The server takes a PNG by
 * POST to /ocr?psm=N and answers the text as plain UTF-8. setCaptureArea lets the user mark the
 * area of the target window that holds the patient ID.
 */
public class OCRBot {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static final String KEY_OCR_IP = "common/server/OCR/ip";
	public static final String KEY_OCR_PORT = "common/server/OCR/port";
	public static final int DEFAULT_OCR_PORT = 7395;
	static final String KEY_CAPTURE_PID = "mView/ocr/capture/pid/";

	/** The layout of the text read; each is a page segmentation mode of the engine. */
	public enum OCRTYPE {
		singleLine(7);

		final int psm;

		OCRTYPE(int psm) {
			this.psm = psm;
		}
	}

	private final OCRTYPE type;

	public OCRBot(OCRTYPE type) {
		this.type = type;
	}

	/**
	 * Shows img in a modal window where the user drags the area to read, and stores it with the
	 * target program and process (window title) in the settings. rcInit is the area shown at first
	 * (null: none); with bTryRead the marked area is read at once and the text shown. Returns the
	 * stored area, null when cancelled.
	 */
	public Rectangle setCaptureArea(Rectangle rcInit, BufferedImage img, boolean bTryRead, String program,
			String process, Stage owner) {
		if (img == null)
			return null;
		final Rectangle[] rc = { rcInit == null ? null : new Rectangle(rcInit) };
		final Rectangle[] stored = { null };

		javafx.scene.shape.Rectangle mark = new javafx.scene.shape.Rectangle();
		mark.setFill(Color.rgb(255, 0, 0, 0.15));
		mark.setStroke(Color.RED);
		mark.setManaged(false);
		mark.setMouseTransparent(true);
		Pane pane = new Pane(new ImageView(SwingFXUtils.toFXImage(img, null)), mark);
		pane.setId("ocrAreaPane");
		Label lbl = new Label("Drag over the patient's ID");
		Button ok = new Button("OK");
		ok.setId("ocrAreaOk");
		ok.setDefaultButton(true);
		Button cancel = new Button("Cancel");
		cancel.setCancelButton(true);

		Runnable show = () -> {
			boolean has = rc[0] != null && !rc[0].isEmpty();
			mark.setVisible(has);
			ok.setDisable(!has);
			if (has) {
				mark.setX(rc[0].x);
				mark.setY(rc[0].y);
				mark.setWidth(rc[0].width);
				mark.setHeight(rc[0].height);
			}
		};
		final double[] start = new double[2];
		pane.addEventHandler(MouseEvent.MOUSE_PRESSED, e -> {
			start[0] = Math.max(0, Math.min(img.getWidth(), e.getX()));
			start[1] = Math.max(0, Math.min(img.getHeight(), e.getY()));
			rc[0] = null;
			show.run();
		});
		pane.addEventHandler(MouseEvent.MOUSE_DRAGGED, e -> {
			int x = (int) Math.round(Math.max(0, Math.min(img.getWidth(), e.getX())));
			int y = (int) Math.round(Math.max(0, Math.min(img.getHeight(), e.getY())));
			int x0 = (int) Math.round(start[0]), y0 = (int) Math.round(start[1]);
			rc[0] = new Rectangle(Math.min(x, x0), Math.min(y, y0), Math.abs(x - x0), Math.abs(y - y0));
			show.run();
		});
		pane.addEventHandler(MouseEvent.MOUSE_RELEASED, e -> {
			if (bTryRead && rc[0] != null && !rc[0].isEmpty())
				lbl.setText("Read: " + getStrFromTextLabelOverDirt(img.getSubimage(rc[0].x, rc[0].y, rc[0].width, rc[0].height)));
		});
		show.run();

		Stage stage = new Stage();
		ok.setOnAction(e -> {
			Config cfg = Config.getInstance();
			cfg.setString(KEY_CAPTURE_PID + "targetprogram", program);
			cfg.setString(KEY_CAPTURE_PID + "targetprocess", process);
			cfg.setInt(KEY_CAPTURE_PID + "x", rc[0].x);
			cfg.setInt(KEY_CAPTURE_PID + "y", rc[0].y);
			cfg.setInt(KEY_CAPTURE_PID + "width", rc[0].width);
			cfg.setInt(KEY_CAPTURE_PID + "height", rc[0].height);
			cfg.Save(null);
			stored[0] = rc[0];
			log.info("OCR area of {} / {} : {}", program, process, rc[0]);
			stage.close();
		});
		cancel.setOnAction(e -> stage.close());

		HBox bar = new HBox(8, lbl, ok, cancel);
		bar.setPadding(new Insets(6));
		HBox.setHgrow(lbl, Priority.ALWAYS);
		lbl.setMaxWidth(Double.MAX_VALUE);
		BorderPane root = new BorderPane(new ScrollPane(pane), null, null, bar, null);
		if (owner != null) {
			stage.initOwner(owner);
			stage.initModality(Modality.WINDOW_MODAL);
		} else {
			stage.initModality(Modality.APPLICATION_MODAL);
		}
		stage.setTitle("Set OCR area : " + process);
		stage.setScene(new Scene(root, Math.min(img.getWidth() + 20, 1200), Math.min(img.getHeight() + 60, 900)));
		stage.showAndWait();
		return stored[0];
	}

	/**
	 * The text of a label over a noisy background, on one line; "" when nothing was read, null
	 * when there is no image or the server failed.
	 */
	public String getStrFromTextLabelOverDirt(BufferedImage bi) {
		if (bi == null || bi.getWidth() < 1 || bi.getHeight() < 1) {
			log.warn("no image for OCR");
			return null;
		}
		try {
			String s = request(clean(bi));
			return s == null ? null : zeros(s.replaceAll("\\s+", " ").trim());
		} catch (Exception e) {
			log.warn("OCR failed", e);
			return null;
		}
	}

	/** An O run next to a digit is zeros: IDs mix letters and digits, and P0001 reads as POOO1. */
	static String zeros(String s) {
		for (String t = null; !s.equals(t);)
			s = (t = s).replaceAll("(?<=\\d)[Oo]|[Oo](?=\\d)", "0");
		return s;
	}

	/**
	 * Greyscale, scaled up to about 64 px high, 3x3 median against specks, Otsu threshold, dark
	 * text on white with a white margin.
	 */
	BufferedImage clean(BufferedImage bi) {
		int s = Math.max(1, Math.min(8, (int) Math.ceil(64.0 / bi.getHeight())));
		BufferedImage g = ImgProc.convert(ImgProc.resize_Bicubic(bi, bi.getWidth() * s, bi.getHeight() * s),
				BufferedImage.TYPE_BYTE_GRAY);
		int w = g.getWidth(), h = g.getHeight();
		int[] px = median3(g.getRaster().getSamples(0, 0, w, h, 0, (int[]) null), w, h);
		int t = otsu(px);
		// the border is mostly background: a dark border means light text, so invert
		int dark = 0, n = 0;
		for (int x = 0; x < w; x++, n += 2)
			dark += (px[x] <= t ? 1 : 0) + (px[(h - 1) * w + x] <= t ? 1 : 0);
		for (int y = 0; y < h; y++, n += 2)
			dark += (px[y * w] <= t ? 1 : 0) + (px[y * w + w - 1] <= t ? 1 : 0);
		boolean inv = dark * 2 > n;
		int m = 16;
		BufferedImage out = new BufferedImage(w + 2 * m, h + 2 * m, BufferedImage.TYPE_BYTE_GRAY);
		WritableRaster r = out.getRaster();
		int[] white = new int[out.getWidth() * out.getHeight()];
		Arrays.fill(white, 255);
		r.setSamples(0, 0, out.getWidth(), out.getHeight(), 0, white);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				r.setSample(x + m, y + m, 0, (px[y * w + x] <= t) != inv ? 0 : 255);
		return out;
	}

	private static int[] median3(int[] p, int w, int h) {
		int[] out = p.clone(), k = new int[9];
		for (int y = 1; y < h - 1; y++)
			for (int x = 1; x < w - 1; x++) {
				int i = 0;
				for (int dy = -1; dy <= 1; dy++)
					for (int dx = -1; dx <= 1; dx++)
						k[i++] = p[(y + dy) * w + x + dx];
				Arrays.sort(k);
				out[y * w + x] = k[4];
			}
		return out;
	}

	/** The grey level that best splits the histogram in two (Otsu); values up to it are dark. */
	private static int otsu(int[] p) {
		long[] hist = new long[256];
		long sum = 0;
		for (int v : p) {
			hist[v]++;
			sum += v;
		}
		long wB = 0, sumB = 0;
		double best = -1;
		int t = 127;
		for (int i = 0; i < 256; i++) {
			wB += hist[i];
			long wF = p.length - wB;
			if (wB == 0)
				continue;
			if (wF == 0)
				break;
			sumB += (long) i * hist[i];
			double d = (double) sumB / wB - (double) (sum - sumB) / wF;
			double between = (double) wB * wF * d * d;
			if (between > best) {
				best = between;
				t = i;
			}
		}
		return t;
	}

	/** POSTs the image as PNG to the OCR server; its text, or null when it fails. */
	private String request(BufferedImage img) throws Exception {
		GlobalVariables gv = GlobalVariables.getInstance();
		Config cfg = Config.getInstance();
		String ip = gv.getOcrIp();
		int port = gv.getOcrPort();
		if (ip == null || ip.isBlank())
			ip = cfg.getString(KEY_OCR_IP, "127.0.0.1");
		if (port <= 0)
			port = cfg.getInt(KEY_OCR_PORT, DEFAULT_OCR_PORT);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);

		URL url = new URL("http://" + ip + ":" + port + "/ocr?psm=" + type.psm);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try {
			con.setConnectTimeout(3000);
			con.setReadTimeout(30000);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "image/png");
			try (OutputStream os = con.getOutputStream()) {
				png.writeTo(os);
			}
			int code = con.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				log.warn("OCR server {} answered {}", url, code);
				return null;
			}
			return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			con.disconnect();
		}
	}
}
