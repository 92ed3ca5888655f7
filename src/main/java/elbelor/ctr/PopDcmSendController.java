/*
 * Dialog controller that lists DICOM files, lets the user pick an archive from the Q/R server list
 * and sends the files with storescu in the background. onSend validates, calls the checkBeforeSend
 * hook and starts a SendTask on a daemon thread. The task gets the files from prepareFiles, given
 * a scratch folder. It runs storescu, turns its log lines into progress and a stored count, and
 * then deletes the folder. The progress bar and status label are bound to the task while it runs;
 * each end handler unbinds them and updates the Send button.
 */
package elbelor.ctr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.stage.Stage;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.vm.StudyModel;

/**
 * Sends DICOM files (a study's local files, or a given list) to an archive of the Q/R server list
 * by C-STORE. dcmtk storescu sends them in one association, calling with the local AE title;
 * its log lines give the progress.
 */
public class PopDcmSendController extends MyFxSceneController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML protected ComboBox<String>	fxArchiveCmb;
	@FXML protected ListView<String>	fxFileLsv;
	@FXML protected ProgressBar			fxPrgsBar;
	@FXML protected Label				fxStatusLbl;
	@FXML protected Button				fxSendBtn;
	@FXML protected Button				fxCloseBtn;

	protected StudyModel smo = null;
	protected String stdUid = "";
	private SendTask sendTask = null;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		QRServers qrs = QRServers.getInstance();
		for (QRServerModel m : qrs.getAll())
			fxArchiveCmb.getItems().add(m.getQrn());
		// The archive last used for Q/R is preselected, else the first one.
		String last = Config.getInstance().getString("mView/qrscp/lastqrn", "");
		// The saved name is used only while it still names a configured server. When no server is
		// configured the combo value stays null, so Send stays disabled.
		if (qrs.get(last) != null)
			fxArchiveCmb.setValue(last);
		else if (!fxArchiveCmb.getItems().isEmpty())
			fxArchiveCmb.getSelectionModel().select(0);
		else
			fxStatusLbl.setText("No archive is configured (Configuration, Q/R Server).");

		fxSendBtn.setOnAction(e -> onSend());
		fxCloseBtn.setOnAction(e -> close());
		fxArchiveCmb.valueProperty().addListener((o, a, b) -> updateSendBtn());
		// Together with the combo listener, this keeps Send enabled only when an archive is chosen
		// and there are files to send.
		fxFileLsv.getItems().addListener((ListChangeListener<String>) c -> updateSendBtn());
		fxPrgsBar.setProgress(0);
		updateSendBtn();
	}

	@Override
	public void afterInit() {
	}

	/** The study's local files are sent. */
	public void setSmo(StudyModel smo) {
		this.smo = smo;
		if (smo != null)
			setFilelist(smo.getStdinstuid(), smo.getLocalPaths());
	}

	/** The given files are sent; a path listed twice is sent once. */
	public void setFilelist(String stdUid, List<String> files) {
		this.stdUid = stdUid == null ? "" : stdUid;
		// LinkedHashSet drops repeated paths and keeps the first order.
		fxFileLsv.getItems().setAll(new LinkedHashSet<String>(files));
		// While a send runs, the label is bound to the task message and must not be set directly.
		if (!isRunning() && !fxArchiveCmb.getItems().isEmpty())
			fxStatusLbl.setText(String.format("Study %s : %d file(s)", this.stdUid, fxFileLsv.getItems().size()));
	}

	/** The window was closed: a send still running is stopped. */
	public void onHidded() {
		if (isRunning()) {
			log.trace("send cancelled on close : {}", stdUid);
			// cancel(true) interrupts the worker and triggers SendTask.cancelled, which kills
			// storescu.
			sendTask.cancel(true);
		}
	}

	public boolean isRunning() {
		// A task that has finished, failed or been cancelled counts as not running, so a new send
		// can start.
		return sendTask != null && !sendTask.isDone();
	}

	protected void close() {
		Stage stage = (Stage) fxSendBtn.getScene().getWindow();
		stage.close();
	}

	private void updateSendBtn() {
		fxSendBtn.setDisable(isRunning() || fxArchiveCmb.getValue() == null || fxFileLsv.getItems().isEmpty());
	}

	public void onSend() {
		if (isRunning())
			return;
		QRServerModel qr = QRServers.getInstance().get(fxArchiveCmb.getValue());
		// The list is copied so the task works on a snapshot that a later setFilelist cannot
		// change.
		List<String> files = new ArrayList<String>(fxFileLsv.getItems());
		if (qr == null || files.isEmpty() || !checkBeforeSend())
			return;
		String localAet = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
		log.info("C-STORE {} file(s) of study {} to {}", files.size(), stdUid, qr);

		sendTask = new SendTask(qr, localAet, files);
		// While bound, the label cannot be set directly, so each end handler calls unbind() before
		// it writes a status.
		fxPrgsBar.progressProperty().bind(sendTask.progressProperty());
		fxStatusLbl.textProperty().bind(sendTask.messageProperty());
		sendTask.setOnSucceeded(e -> {
			unbind();
			int n = sendTask.getValue();
			// For example, 10 files with 8 stored gives "8 of 10 file(s) sent" and a warning box.
			if (n == files.size()) {
				fxStatusLbl.setText(String.format("Completed! %d file(s) sent to %s", n, qr.getQrn()));
			} else {
				fxStatusLbl.setText(String.format("%d of %d file(s) sent to %s", n, files.size(), qr.getQrn()));
				MyFxAlert.showWarningBox(String.format("Only %d of %d file(s) were stored in %s.", n, files.size(), qr.getQrn()), MyFxAlert.NORMAL_WAIT);
			}
		});
		sendTask.setOnFailed(e -> {
			unbind();
			Throwable t = sendTask.getException();
			log.error("send failed : {}", stdUid, t);
			fxStatusLbl.setText("Error... " + (t != null ? t.getMessage() : ""));
			MyFxAlert.showErrBox("Upload to " + qr.getQrn() + " failed.\n" + (t != null ? t.getMessage() : ""));
		});
		sendTask.setOnCancelled(e -> {
			unbind();
			fxStatusLbl.setText("Cancelled");
		});
		// A daemon thread lets the application exit while a send is still running.
		Thread tr = new Thread(sendTask, "dcmsend");
		tr.setDaemon(true);
		tr.start();
		// The button is disabled here because updateSendBtn runs only on archive or file-list
		// changes and at the end.
		fxSendBtn.setDisable(true);
	}

	private void unbind() {
		fxPrgsBar.progressProperty().unbind();
		fxStatusLbl.textProperty().unbind();
		updateSendBtn();
	}

	/** Hook before a send, on the FX thread; false stops the send. */
	protected boolean checkBeforeSend() {
		return true;
	}

	/** Hook on the worker: the files to send, given a scratch folder removed afterwards. */
	protected List<String> prepareFiles(List<String> files, Path tmp) throws Exception {
		return files;
	}

	/** Runs a tool to its end and returns its output; an exit code other than 0 throws. */
	protected static String runTool(List<String> cmd) throws IOException, InterruptedException {
		// Output is merged and read to its end before waitFor, so a full pipe cannot block the
		// tool. The message of a failure carries both streams.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException(cmd.get(0) + " failed : " + out.trim());
		return out;
	}

	/** storescu in one association; the value is the number of files the archive stored. */
	private class SendTask extends Task<Integer> {
		private final QRServerModel qr;
		private final String localAet;
		private final List<String> files;
		/**
		 * volatile because the worker sets it and cancelled(), on the FX thread, reads it.
		 */
		private volatile Process p = null;

		SendTask(QRServerModel qr, String localAet, List<String> files) {
			this.qr = qr;
			this.localAet = localAet;
			this.files = files;
		}

		@Override
		protected Integer call() throws Exception {
			int total = files.size(), answered = 0, stored = 0;
			String lastErr = "";
			updateMessage("Preparing files...");
			updateProgress(0, total);
			Path tmp = Files.createTempDirectory("dcmsend");
			try {
				List<String> send = prepareFiles(files, tmp);
				List<String> cmd = new ArrayList<String>(List.of("storescu", "-v", "-nh", "-to", "15",
						"-aet", localAet, "-aec", qr.getAet(), qr.getIp(), String.valueOf(qr.getPort())));
				cmd.addAll(send);
				updateMessage("Connecting to " + qr.getQrn() + "...");
				p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
				// A cancel that came before p was set found null in cancelled(), so the process is
				// killed here instead.
				if (isCancelled())
					p.destroyForcibly();
				try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = r.readLine()) != null) {
						log.trace("storescu : {}", line);
						// Each store response counts as answered, and Success or Warning also
						// counts as stored. Any other response keeps its text, after the
						// 3-character prefix, as the last error. For example, 4 files with 2
						// responses gives progress 2/4 and "50% complete".
						if (line.startsWith("I: Received Store Response")) {
							answered++;
							if (line.contains("(Success") || line.contains("(Warning"))
								stored++;
							else
								lastErr = line.substring(3);
							updateProgress(answered, total);
							updateMessage(String.format("%d%% complete (%d / %d)", answered * 100 / total, stored, total));
						} else if (line.startsWith("E: ") || line.startsWith("F: ")) {
							lastErr = line.substring(3);
						}
					}
				}
				int rc = p.waitFor();
				// The task fails only when nothing was stored. A partial store returns its count
				// to the success handler, and a cancelled run returns without throwing.
				if (!isCancelled() && rc != 0 && stored == 0)
					throw new IOException(lastErr.isEmpty() ? "storescu exit " + rc : lastErr);
				log.info("C-STORE to {} : {} of {} stored {}", qr.getQrn(), stored, total, lastErr);
				return stored;
			} finally {
				// A storescu still alive after an exception is killed, and the scratch folder is
				// removed with any copies made in it.
				if (p != null && p.isAlive())
					p.destroyForcibly();
				FileUtils.deleteQuietly(tmp.toFile());
			}
		}

		/** On the FX thread once cancelled: ending storescu ends the read loop. */
		@Override
		protected void cancelled() {
			// The field is read once so the null check and the kill use the same process.
			Process q = p;
			if (q != null)
				q.destroyForcibly();
		}
	}
}
