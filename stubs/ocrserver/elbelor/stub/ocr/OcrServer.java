package elbelor.stub.ocr;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.System.Logger;
import java.lang.System.Logger.Level;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the OCR server that the viewer's OCRBot reaches at GlobalVariables' OCR ip and
 * port (settings common/server/OCR/ip and common/server/OCR/port). It hands each image to
 * Debian's tesseract: POST /ocr?psm=N with a PNG body answers the recognised text as plain UTF-8
 * (psm is tesseract's page segmentation mode, 7 = one line, the default). Bound to 127.0.0.1.
 * Needs only the JDK, so it also runs as a single source file.
 *
 * Start: OcrServer [--port 7395] [--tesseract tesseract]
 */
public class OcrServer {
	protected Logger log = System.getLogger(OcrServer.class.getName());

	public static final int DEFAULT_PORT = 7395;
	private static final Pattern PSM = Pattern.compile("(?:^|&)psm=(\\d{1,2})(?:&|$)");

	private final HttpServer server;
	private final String tesseract;

	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		String tess = "tesseract";
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port"))
				port = Integer.parseInt(args[i + 1]);
			else if (args[i].equals("--tesseract"))
				tess = args[i + 1];
		}
		OcrServer s = new OcrServer(port, tess);
		System.out.println("OCR stand-in on 127.0.0.1:" + s.getPort());
	}

	/** Starts serving at once; port 0 takes a free one. */
	public OcrServer(int port, String tesseract) throws IOException {
		this.tesseract = tesseract;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocr", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if (!"POST".equals(ex.getRequestMethod())) {
				reply(ex, 405, "POST a PNG image");
				return;
			}
			String q = ex.getRequestURI().getQuery();
			Matcher m = PSM.matcher(q == null ? "" : q);
			int psm = m.find() ? Integer.parseInt(m.group(1)) : 7;
			Path in = Files.createTempFile("ocr", ".png");
			try {
				Files.write(in, ex.getRequestBody().readAllBytes());
				String text = recognise(in, psm);
				log.log(Level.INFO, "psm {0}: {1}", psm, text);
				reply(ex, 200, text);
			} catch (Exception e) {
				log.log(Level.WARNING, "OCR failed", e);
				reply(ex, 500, String.valueOf(e.getMessage()));
			} finally {
				Files.deleteIfExists(in);
			}
		} finally {
			ex.close();
		}
	}

	/** tesseract's text of the image, trimmed. */
	private String recognise(Path png, int psm) throws IOException, InterruptedException {
		Process p = new ProcessBuilder(tesseract, png.toString(), "stdout", "--psm", String.valueOf(psm)).start();
		byte[] out = p.getInputStream().readAllBytes();
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new IOException("tesseract timed out");
		}
		if (p.exitValue() != 0)
			throw new IOException("tesseract exit " + p.exitValue() + ": " + err.trim());
		return new String(out, StandardCharsets.UTF_8).trim();
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
		if (b.length > 0)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(b);
			}
	}
}
