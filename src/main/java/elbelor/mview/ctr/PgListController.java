/*
 * Drives a dialog that lists program windows. setProcessList fills the ListView with index strings
 * and creates one Select button per entry, and the cell factory maps each index back to
 * processList to show a number, the entry text and that button. Pressing a button captures the
 * chosen window image and hands it to a new single-line OCRBot together with the active main
 * stage, or shows an error alert when the capture fails, and then closes the dialog.
 */
package elbelor.mview.ctr;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringJoiner;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;

import elbelor.jna.WindowTools;
import elbelor.mod.OCRBot;
import elbelor.mview.GlobalVariables;
import elbelor.util.EtcUtil;

public class PgListController implements Initializable{

    @FXML
    private ListView<String> processListView;

    @FXML
    private AnchorPane pgListWindow;

    /**
     * Entries are expected to read "program/Medical/window title"; buttonEvent reads the part
     * after the separator, so an entry without it throws there.
     */
    private List<String> processList = new ArrayList<>();
    /**
     * Buttons are kept at the same indexes as processList, and each button's id is its index as a
     * string.
     */
    private List<Button> check = new ArrayList<>();

    private OCRBot ocrBot = null;

    /**
     * Only stored and returned here.
     */
    private int areaNum = 0;

    public void setAreaNum(int n) {
        areaNum = n;
    }

    public int getAreaNum() {
        return areaNum;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources){
        processListView.setCellFactory(param -> {

            ListCell<String> cell = new ListCell<String>() {
                @Override
                public void updateItem(String name, boolean empty) {
                    super.updateItem(name, empty);
                    if(!empty){
                        // The item is an index string, not a name; item "0" gets the label "1. "
                        // and shows processList.get(0).
                        int index = Integer.parseInt(name);

                        Label listNum = new Label(Integer.toString(index+1) + ". " );

                        // For example, "Viewer/Medical/Study A" is shown as "Viewer ~ Study A".
                        String[] programName = processList.get(index).split("/Medical/");
                        // ラベルの表示をProgramName ~ window title にする
                        StringJoiner sj = new StringJoiner(" ~ ");
                        for(int n=0;n<programName.length;n++){
                            sj.add(programName[n]);
                        }
                        Label processName = new Label(sj.toString());;

                        listNum.setPrefWidth(40);
                        processName.setPrefWidth(170);
                        processName.setMaxWidth(Double.MAX_VALUE);
                        processName.setWrapText(true);

                        // The same Button is reused on every update of the cell and its action is
                        // set again each time; putting it in a new HBox takes it out of any
                        // previous parent, because a JavaFX node has only one parent.
                        Button processOnBtn = check.get(index);
                        processOnBtn.setOnAction(event -> {
                            Button btn = (Button)event.getSource();
                            buttonEvent(btn);
                        });

                        HBox hbox = new HBox(listNum, processName, processOnBtn);
                        HBox.setHgrow(processName, Priority.ALWAYS);

                        setGraphic(hbox);
					}else{
                        // Empty cells get an empty HBox so that a recycled cell does not keep its
                        // old row.
                        HBox hbox = new HBox();
                        setGraphic(hbox);
                    }
				}
			};
			return cell;
		});
    }


    public void buttonEvent(Button btn){
        int btnId = Integer.parseInt(btn.getId());
        // Each press creates a new OCRBot, replacing any earlier one.
        ocrBot = new OCRBot(OCRBot.OCRTYPE.singleLine);

        String processStr = processList.get(btnId);
        String program    = processStr.split("/Medical/")[0];
        // Only the first two parts are used, so any text after a second separator is dropped.
        String process    = processStr.split("/Medical/")[1];

        BufferedImage winImg = WindowTools.capture(program, process);
        if(winImg != null) {
            Stage mainStage = null;
            if(GlobalVariables.getInstance().getActiveMainStgInst() != null)
                mainStage = GlobalVariables.getInstance().getActiveMainStgInst().getMainStage();
            ocrBot.setCaptureArea(null, winImg, false, program, process, mainStage);
        } else {
            final Alert captureError = new Alert(Alert.AlertType.ERROR);
            // The alert gets an owner only when one is available.
            if(EtcUtil.getOwner() != null) captureError.initOwner(EtcUtil.getOwner());
            captureError.setResizable(true);
            captureError.setTitle("OCR Patient's ID Error");
            captureError.setHeaderText("[PID OCR] Failed capture window");
            captureError.setContentText("Can't capture program: " + process);
            captureError.getButtonTypes().clear();
            captureError.getButtonTypes().add(ButtonType.OK);
            captureError.showAndWait();
        }
        // close dialog
        Stage stage = (Stage) btn.getScene().getWindow();
        stage.close();
    }

    public void setProcessList(List<String> list){
        List<String> listItems = processListView.getItems();
        // Items are the index strings 0 to size-1, and a button with the same index is added to
        // check for each one.
        for(int i=0;i<list.size();i++){
            String strKeyName = Integer.toString(i);
            listItems.add(strKeyName);

            Button btn = new Button();
            btn.setId(Integer.toString(i));
            btn.setText("Select");
            check.add(btn);
        }
        // The list is stored as given, and cells and buttonEvent read entries from it by index.
        processList = list;
    }
}
