package elbelor.mod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configured DICOM archives, keyed by name (qrn) in the order added. The list is kept in
 * qrservers.json in the working directory; it is read on first use and written by saveJson().
 */
public class QRServers extends MyModelMap<QRServerModel> {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	public static final String FILE_NAME = "qrservers.json";
	private static QRServers instance = null;

	public static synchronized QRServers getInstance() {
		if (instance == null) {
			instance = new QRServers();
			instance.loadJson();
		}
		return instance;
	}

	private QRServers() {}

	@Override
	public synchronized void setAll(List<QRServerModel> ms) {
		ts.clear();
		for (QRServerModel m : ms)
			add(m);
	}

	/** A server with the same name replaces the earlier one; one without a name is ignored. */
	@Override
	public synchronized void add(QRServerModel m) {
		if (m != null && m.getQrn() != null && !m.getQrn().isBlank())
			ts.put(m.getQrn(), m);
	}

	private static Path path() {
		return Paths.get(System.getProperty("user.dir"), FILE_NAME);
	}

	/** Replaces the list with the file's; a missing or unreadable file gives an empty list. */
	public synchronized void loadJson() {
		ts.clear();
		Path p = path();
		if (!Files.exists(p))
			return;
		try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
			List<QRServerModel> ms = new Gson().fromJson(r, new TypeToken<List<QRServerModel>>() {}.getType());
			if (ms != null)
				setAll(ms);
		} catch (Exception e) {
			log.error("QRServers.loadJson() : {}", p, e);
		}
		log.trace("QRServers.loadJson() : {} servers", ts.size());
	}

	public synchronized boolean saveJson() {
		Path p = path();
		try (Writer w = Files.newBufferedWriter(p, StandardCharsets.UTF_8)) {
			Gson gson = new GsonBuilder().setPrettyPrinting().create();
			gson.toJson(new ArrayList<QRServerModel>(ts.values()), w);
			return true;
		} catch (Exception e) {
			log.error("QRServers.saveJson() : {}", p, e);
			return false;
		}
	}
}
