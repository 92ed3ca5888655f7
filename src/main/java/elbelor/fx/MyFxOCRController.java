/*
 * Reads a patient id by OCR from another application's window. Config supplies the target program
 * and process names and the crop rectangle. WindowTools captures the window, cropForPidOcr cuts
 * out the id area, and the OCRBot passed to setOcrBot reads the text, which is then saved back to
 * Config. setOCRContextMenu previews the same crop on a button, and callDialogProcessSelect opens
 * the dialog for choosing the target window.
 */
package elbelor.fx;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import elbelor.cmn.Config;
import elbelor.jna.WindowTools;
import elbelor.mod.OCRBot;
import elbelor.mview.GlobalVariables;
import elbelor.mview.ctr.PgListController;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class MyFxOCRController extends MyFxSceneController {
	protected Logger log = LoggerFactory.getLogger(getClass());
	protected OCRBot ocrBot = null;

	GlobalVariables global = GlobalVariables.getInstance();

	public void setOcrBot(OCRBot bot) {
		ocrBot = bot;
	}

	/**
	 * The menu is rebuilt on each request, so the preview shows the window as it looks at that
	 * moment. When no usable crop exists, a text item takes its place.
	 */
	protected void setOCRContextMenu(final Button btn) {
		if (btn == null)
			return;
		final ContextMenu contextMenu = new ContextMenu();
		btn.setContextMenu(contextMenu);
		btn.setOnContextMenuRequested(e -> {
			contextMenu.getItems().clear();
			final BufferedImage bi = getBiPatientId();
			if (bi != null && bi.getWidth() > 0 && bi.getHeight() > 0) {
				final ImageView iv = new ImageView();
				iv.setImage(SwingFXUtils.toFXImage(bi, null));
				iv.setFitWidth(bi.getWidth());
				iv.setFitHeight(bi.getHeight());
				MenuItem itemPreview = new MenuItem("", iv);
				contextMenu.getItems().add(itemPreview);
			} else {
				MenuItem itemPreview = new MenuItem("No preview enabled");
				contextMenu.getItems().add(itemPreview);
			}
			contextMenu.show(btn, e.getScreenX(), e.getScreenY());
			e.consume();
		});
	}

	/**
	 * Returns null when either configured name is blank or when the capture or crop throws; such
	 * exceptions are logged rather than propagated.
	 */
	protected BufferedImage getBiPatientId() {
		Config cfg = Config.getInstance();
		String process = "";
		String program = "";

		process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		program = cfg.getString("mView/ocr/capture/pid/targetprogram");
		log.trace("process_vm: " + process + " / Program_vm: " + program);
		try {
			if (process.isBlank() || program.isBlank())
				return null;
			BufferedImage winImg = WindowTools.capture(program, process);
			return cropForPidOcr(winImg);
		} catch (Exception e) {
			log.warn("biPatientId exception ", e);
		}
		return null;
	}

	/**
	 * Returns the recognized text, "" when OCR returned null, or null when the capture or OCR call
	 * threw, which includes the case where no OCRBot was set. Only a successful read is stored
	 * under mView/search/patientid and saved.
	 */
	protected String readPatientIDfromOCR() {
		String strRecogText = null;
		Config cfg = Config.getInstance();
		String process = cfg.getString("mView/ocr/capture/pid/targetprocess");
		String program = cfg.getString("mView/ocr/capture/pid/targetprogram");
		log.trace("process_vm: " + process + " / Program_vm: " + program);
		
		try {
			BufferedImage winImg = WindowTools.capture(program, process);
			strRecogText = ocrBot.getStrFromTextLabelOverDirt(cropForPidOcr(winImg));
			if (strRecogText == null) {
				strRecogText = "";
				// Throwing here sends an empty OCR result into the same catch block as a capture
				// failure, so both cases show the error alert.
				throw new Exception();
			}
			cfg.setString("mView/search/patientid", strRecogText);
			cfg.Save(null);
		} catch (Exception ex) {
			log.trace("ocrPatientId : " + ex.getMessage());
			ex.printStackTrace();
			// The alert is posted to the JavaFX application thread, and the method returns without
			// waiting for it. The header text depends on whether a target process is configured at
			// all.
			Platform.runLater(() -> {
				Alert programOpenError = new Alert(Alert.AlertType.ERROR);
				if (EtcUtil.getOwner() != null) {
					programOpenError.initOwner(EtcUtil.getOwner());
				}
				programOpenError.setResizable(true);
				if(GlobalVariables.getInstance().getActiveMainStgInst() != null)
					programOpenError.initOwner(GlobalVariables.getInstance().getActiveMainStgInst().getMainStage());
				programOpenError.setTitle("Program open error");
				if (process == null || process.equals("")) {
					programOpenError.setHeaderText("[PID OCR] Not setting");
					programOpenError.setContentText("Please click OCR Patient's ID button");
				} else {
					programOpenError.setHeaderText("[PID OCR] Failed open process");
					programOpenError.setContentText("Can't open your program: " + process);
				}
				programOpenError.showAndWait();
			});
		}
		return strRecogText;
	}

	
	/**
	 * getSubimage throws when the configured rectangle does not fit inside the capture. For
	 * example, x 700 with width 200 on an 800-pixel-wide image fails, and that case returns null.
	 */
	public BufferedImage cropForPidOcr(BufferedImage bi) {
		if(bi == null) {
			log.warn("cropForPidOcr source image is null");
			return null;
		}
		Rectangle rcCapture = null;
		Config cfg = Config.getInstance();
		rcCapture = cfg.getCapturePidRc();
		log.trace("crop for PID OCR Image : rect {},{}~{},{}", rcCapture.x,rcCapture.y, rcCapture.width,rcCapture.height);
		try {
			return bi.getSubimage(rcCapture.x,rcCapture.y, rcCapture.width,rcCapture.height);
		} catch (Exception e) {
			e.printStackTrace();
			log.warn("cropForPidOcr image is null");
			return null;
		}
	}

	/**
	 * Both files are written to the working directory, named with the current time in
	 * milliseconds. If the first write fails, the second is skipped.
	 */
	public void saveImages(BufferedImage image1, BufferedImage image2) {
		String fileName1 = "image1-" + new Date().getTime() + ".png";
		String fileName2 = "image2-" + new Date().getTime() + ".png";

		try {
			// 이미지를 파일로 저장
			ImageIO.write(image1, "png", new File(fileName1));
			ImageIO.write(image2, "png", new File(fileName2));

			log.trace("Images saved successfully!");
		} catch (IOException e) {
			log.trace("Error saving images: " + e.getMessage());
		}
	}
	
	/**
	 * The dialog is window-modal but shown without waiting, so this method returns while it is
	 * still open. The choice for areaNum is handled by PgListController, and load failures are
	 * only logged.
	 */
	protected void callDialogProcessSelect(int areaNum) {
		try {
			List<String> initProcess = WindowTools.getListWindowName();
			FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/elbelor/mview/vw/PgList.fxml"));
			Parent root = (Parent) fxmlLoader.load();
			PgListController pgList = (PgListController) fxmlLoader.getController();
			pgList.setAreaNum(areaNum);
			pgList.setProcessList(initProcess);
			Scene sc = new Scene(root);

			Stage stage = new Stage();
			stage.initModality(Modality.WINDOW_MODAL);
			if (EtcUtil.getOwner() != null) {
				stage.initOwner(EtcUtil.getOwner());
			}
			stage.setTitle("Select open your application");
			stage.setScene(sc);
			stage.show();
		} catch (Exception ex) {
			log.trace("create : " + ex.getMessage());
			ex.printStackTrace();
		}
	}
}
