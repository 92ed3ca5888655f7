/*
 * Sends a JSON object by HTTP POST to one URL fixed at construction and returns the parsed JSON
 * reply. requestPost opens a new connection per call with the configured timeouts, writes the
 * UTF-8 body and reads the response or error body. It returns null on an empty body or any
 * exception, logging only at trace level.
 */
package elbelor.mod;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON POST over http. The URL is baseUrl and path joined by exactly one '/'.
 */
public class HttpPostMessenger implements IPostMessenger {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private final String url;
	private int connectTimeout = 3000;
	private int readTimeout = 3000;

	public HttpPostMessenger(String baseUrl, String path) {
		String b = baseUrl == null ? "" : baseUrl.trim();
		String p = path == null ? "" : path.trim();
		while (b.endsWith("/"))
			b = b.substring(0, b.length() - 1);
		if (!p.isEmpty() && !p.startsWith("/"))
			p = "/" + p;
		this.url = b + p;
	}

	@Override
	public String getUrl() { return url; }

	@Override
	public void setTimeout(int connectMs, int readMs) {
		this.connectTimeout = connectMs;
		this.readTimeout = readMs;
	}

	@Override
	public JsonElement requestPost(JsonObject req) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url).openConnection();
			con.setConnectTimeout(connectTimeout);
			con.setReadTimeout(readTimeout);
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			con.setRequestProperty("Accept", "application/json");
			// A null request still sends an empty JSON object.
			byte[] body = (req == null ? "{}" : req.toString()).getBytes(StandardCharsets.UTF_8);
			try (OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
			int code = con.getResponseCode();
			// Statuses of 400 and up are read from the error stream, so a JSON error body is still
			// returned; a null error stream leaves text empty.
			InputStream is = code < 400 ? con.getInputStream() : con.getErrorStream();
			String text = "";
			if (is != null) {
				try (InputStream in = is) {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					in.transferTo(bos);
					text = bos.toString(StandardCharsets.UTF_8);
				}
			}
			if (code >= 300)
				log.trace("POST {} : HTTP {} {}", url, code, text);
			if (text.isBlank())
				return null;
			// Text that is not JSON throws here and ends in the catch, giving null.
			return JsonParser.parseString(text);
		}
		catch (Exception e) {
			log.trace("POST {} failed : {}", url, e.toString());
			return null;
		}
		finally {
			if (con != null)
				con.disconnect();
		}
	}
}
