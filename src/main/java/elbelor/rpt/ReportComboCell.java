package elbelor.rpt;

import java.net.URL;

import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * A stored report in the report combo box: "created / writer", with the IVIEW mark for reports
 * from IVIEW and the signature mark for signed ones.
 */
public class ReportComboCell extends ListCell<LoadedReport> {
	static final Image IVIEW = icon("/img/iview_h80_inv.png", 40, 16);
	static final Image SIGNED = icon("/img/signature.png", 16, 16);

	static Image icon(String path, double w, double h) {
		URL u = ReportComboCell.class.getResource(path);
		return u == null ? null : new Image(u.toExternalForm(), w, h, false, true);
	}

	@Override
	protected void updateItem(LoadedReport item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
			setGraphic(null);
			return;
		}
		setText(item.toString());
		HBox marks = new HBox(4);
		if (IVIEW != null && item.find("fromIView").equalsIgnoreCase("true")) marks.getChildren().add(new ImageView(IVIEW));
		if (SIGNED != null && !item.getSignature().isBlank()) marks.getChildren().add(new ImageView(SIGNED));
		setGraphic(marks.getChildren().isEmpty() ? null : marks);
	}
}
