/*
 * Shows a modal error alert whose header and content text depend on the chosen Type; the title is
 * always "error". show blocks in showAndWait until the user closes the alert, so it has to be
 * called on the JavaFX application thread.
 */
package elbelor.mview.ctr;

import javafx.scene.control.Alert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Error dialogs
 */
final class Alerts {
	protected static Logger log = LoggerFactory.getLogger(Alerts.class);

	/** Dialog type */
	public enum Type {
		INVAILD_SOURCE_PATH,
		INVAILD_DEST_PATH,
		DEST_NOT_EMPTY_Folder,
		NO_USB_FOUND,
		NO_CDROM_FOUND,
		NOT_SUPPORT,
		EXPORT_FAILED,
		NO_CDROM_READY
	}

	/**
	 * Show dialog
	 * @param type Dialog type
	 */
	public static void show(Type type, String... details) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle("error");
		switch (type) {
		case INVAILD_SOURCE_PATH:
			alert.setHeaderText("Invaild path.");
			alert.setContentText("Please enter a valid source path.");
			break;
		case INVAILD_DEST_PATH:
			alert.setHeaderText("Invaild path.");
			alert.setContentText("Please enter a valid destination path.");
			break;
		case DEST_NOT_EMPTY_Folder:
			alert.setHeaderText("This is not an empty folder.");
			alert.setContentText(details[0] + "\n" + "Please empty the folder and try again.");
			break;
		case NO_USB_FOUND:
			alert.setHeaderText("No USB drive found.");
			alert.setContentText("Please check the USB device.");
			break;
		case NO_CDROM_FOUND:
			alert.setHeaderText("No CD drive found.");
			alert.setContentText("Please check the CD-ROM device.");
			break;
		case NOT_SUPPORT:
			alert.setHeaderText("Not supported.");
			alert.setContentText(details[0]);
			// NOT_SUPPORT and EXPORT_FAILED also write their detail text to the trace log.
			log.trace(details[0]);
			break;
		case EXPORT_FAILED:
			alert.setHeaderText("Export failed");
			alert.setContentText("Export failed.\n:" + details[0]);
			log.trace(details[0]);
			break;
		case NO_CDROM_READY:
			alert.setHeaderText("CD-ROM drive is not ready to write.");
			alert.setContentText("Please insert blank CD to the CD-ROM device.");
			break;
		}
		alert.showAndWait();
	}
}
