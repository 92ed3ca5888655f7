/*
 * Popup for three server settings: the login/report connection, the PACS AE title and the PACS
 * connection. At initialize, each current Config value is copied into a greyed "default" field and
 * into an editable "new" field. The FXML-bound default buttons reset only the new field to
 * Config's default value. Confirming checks the three new fields in order, stops at the first
 * empty one, and otherwise writes all three to Config, saves, shows a message and closes the
 * stage.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;

public class PopConfigServerController extends MyFxSceneController {
    /**
     * Created eagerly with the constructor, so the object getInstance returns is separate from any
     * controller an FXML loader creates for this view.
     */
    private static final PopConfigServerController instance = new PopConfigServerController();

    //IP정보 담을 textField
    @FXML
    public TextField fxDefaultIpTextField, fxNewIpTextField;
    @FXML
    private TextField fxDefaultAETitle, fxNewAETitle, fxDefaultPACSIP, fxNewPACSIP;
    //기능 button
    @FXML
    public Button fxNewIpInputBtn, fxCancelBtn;
    @FXML
    private Button btnDefaultIP, btnDefaultAETitle, btnDefaultPACSIP;

    public static PopConfigServerController getInstance(){
        return instance;
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        //DefaultFx 설정
        fxDefaultIpTextField.setStyle("-fx-control-inner-background:#D3D3D3");
        fxDefaultIpTextField.setFocusTraversable(false);

        fxDefaultAETitle.setStyle("-fx-control-inner-background:#D3D3D3");
        fxDefaultAETitle.setFocusTraversable(false);
        fxDefaultPACSIP.setStyle("-fx-control-inner-background:#D3D3D3");
        fxDefaultPACSIP.setFocusTraversable(false);

        //NewFx 설정
        fxNewIpTextField.setFocusTraversable(false);
        fxNewAETitle.setFocusTraversable(false);
        fxNewPACSIP.setFocusTraversable(false);

        //config에 저장된 값으로 초기화
        String strIP = Config.getInstance().getString("common/server/Login_Report/connect");
        fxDefaultIpTextField.setText(strIP);
        fxNewIpTextField.setText(strIP);

        String strAETitle = Config.getInstance().getString("common/server/PACS/aetitle");
        fxDefaultAETitle.setText(strAETitle);
        fxNewAETitle.setText(strAETitle);

        String strPACSIP = Config.getInstance().getString("common/server/PACS/connect");
        fxDefaultPACSIP.setText(strPACSIP);
        fxNewPACSIP.setText(strPACSIP);

        //버튼 동작
        {
            fxNewIpInputBtn.setOnAction(e->onNewIpInput());
            fxCancelBtn.setOnAction(e->closePopConfig());
        }

    }
    @Override
    public void afterInit() {

    }

    @FXML
    void onSetDefaultIP(){
        // This changes only the new field; nothing is written to Config until the confirm button
        // is pressed.
        fxNewIpTextField.setText(Config.getInstance().getStringDefault("common/server/Login_Report/connect"));
    }
    @FXML
    void onSetDefaultAETitle(){
        fxNewAETitle.setText(Config.getInstance().getStringDefault("common/server/PACS/aetitle"));
    }
    @FXML
    void onSetDefaultPACSIP(){
        fxNewPACSIP.setText(Config.getInstance().getStringDefault("common/server/PACS/connect"));
    }

    private void onNewIpInput(){
        // Checks run in the order IP, AE title, PACS IP. Only null or empty text fails, so a
        // whitespace-only value passes; a failure shows an error, focuses that field and saves
        // nothing.
        if(fxNewIpTextField.getText()==null || fxNewIpTextField.getText().isEmpty()){
            MyFxAlert.showErrBox("Enter new IP");
            fxNewIpTextField.requestFocus();
        }else{
            if(fxNewAETitle.getText()==null || fxNewAETitle.getText().isEmpty()){
                MyFxAlert.showErrBox("Enter new AE-Title");
                fxNewAETitle.requestFocus();
            }else{
                if(fxNewPACSIP.getText()==null || fxNewPACSIP.getText().isEmpty()){
                    MyFxAlert.showErrBox("Enter new PACS IP");
                    fxNewPACSIP.requestFocus();
                }else{
                    // The three values are written together, only after all three checks pass.
                    Config.getInstance().setString("common/server/Login_Report/connect",fxNewIpTextField.getText());
                    Config.getInstance().setString("common/server/PACS/aetitle",fxNewAETitle.getText());
                    Config.getInstance().setString("common/server/PACS/connect",fxNewPACSIP.getText());
                    Config.getInstance().Save(null);
                    // The stage closes only after this message box has been dismissed.
                    MyFxAlert.showMsgBoxUntilChecked("IP info change complete");
                    closePopConfig();
                }
            }
        }
    }


    private void closePopConfig(){
        // The window is reached through the confirm button's scene and cast to Stage, so the same
        // method also serves the cancel button.
        Stage stg = (Stage)fxNewIpInputBtn.getScene().getWindow();
        stg.close();
    }

}
