/*
 * Handles the viewer's top-menu actions: closing, user info, login, about and open-source notice.
 * The methods are called with the owning Stage rather than being wired through FXML. Closing main
 * stage instance 1 saves the geometry of every main stage and then shuts down the application. The
 * login popup is modal, undecorated and draggable, and its close button exits the application
 * unless a session check reports the login still alive.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.input.MouseEvent;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.App;
import elbelor.mview.GlobalVariables;
import elbelor.util.EtcUtil;
import elbelor.util.ScreenPositionUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopMenuController {
    protected Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Any instance number other than 1 does nothing here.
     */
    public void onClose(int instaceNo) {
        if ( instaceNo == 1 ) { // main stage instance 1 is being closed.
            log.trace("TopMenuController.onClose() : main stage instance is being destroyed...");

            GlobalVariables gv               = GlobalVariables.getInstance();

            // save the positions of all main stages.
            for ( int n=0; n<gv.getMainStgInstCnt(); n++ ) {
                // Geometry is saved before shutdown so stage positions persist to the next start.
                gv.getMainStgs(n).saveGeometryPosition();
            }

            // App.end runs application cleanup, Platform.exit stops the FX toolkit, and
            // System.exit(0) ends the JVM even if non-daemon threads remain.
            App.end();
            Platform.exit();
            System.exit(0);
        }
    }

    public void onUserInfo(Stage stg) {
        log.trace("TopMenuController - onUserInfo");
        GlobalVariables gv = GlobalVariables.getInstance();

        UserModel user = gv.getLoginUsr();
        // No logged-in user means offline; a warning is shown instead of the info box.
        if ( user == null ) { // offline
            MyFxAlert.showWarningBox("No user is logged-in", MyFxAlert.NORMAL_WAIT);
            return;
        }
        String userId = user.getId();
        LocalDateTime expirationDate = user.getExpirationDate();
        // A null expiration date shows a fixed message instead of a timestamp.
        String expDateString = (expirationDate == null) ? "There is no expiration data in this ID" : expirationDate.toString();

        log.trace("user name : " + userId);
        log.trace("expiration date : " + expirationDate);

        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if ( EtcUtil.getOwner() != null )
            alert.initOwner(EtcUtil.getOwner());
        alert.setTitle("User Information");
        alert.setHeaderText("User Information");
        alert.setContentText("Log-In ID : " + userId + "\nExpiration Date : " + expDateString);
        alert.setResizable(true);
        // This later initOwner call sets stg as the owner, replacing the one set from
        // EtcUtil.getOwner() above.
        alert.initOwner(stg);
        alert.getDialogPane().setMinHeight(250d);
        // show() does not block, unlike the login popup's showAndWait.
        alert.show();
    }

    public void onLogin(Stage stg) {
        log.trace("TopMenuController - onLogin");

        Stage popLoginStg = new Stage(StageStyle.UNDECORATED);
        popLoginStg.initOwner(stg);
        popLoginStg.initModality(Modality.APPLICATION_MODAL);
        popLoginStg.setResizable(false);
        popLoginStg.getIcons().add(new Image("/ico/main/Pregnant_Icon_256.png"));

        String title = "m V i e w";
        popLoginStg.setTitle(title);

		URL dlgCssUrl         = this.getClass().getResource("/dialogbox.css");
		URL   popLoginFxml     = this.getClass().getResource("/elbelor/mview/vw/PopLogin.fxml");
		// create loads the FXML into popLoginStg with the dialog stylesheet; the cast holds only
		// if that FXML's controller is a PopLoginController.
		PopLoginController popLoginCtr = (PopLoginController) MyFxSceneController.create( popLoginFxml, popLoginStg, 0.0, 0.0, dlgCssUrl, false );
		

        Parent popLoginPrt = popLoginCtr.getRoot();
        // A new drag handler is installed on each press, capturing that press's scene offset: a
        // press at scene (20,10) then a drag to screen (500,300) moves the stage to (480,290),
        // keeping the grab point under the cursor. The position is saved on every drag step.
        popLoginPrt.setOnMousePressed((MouseEvent pressEvent) -> {
            popLoginPrt.setOnMouseDragged((MouseEvent dragEvent) -> {
                popLoginStg.setX(dragEvent.getScreenX() - pressEvent.getSceneX());
                popLoginStg.setY(dragEvent.getScreenY() - pressEvent.getSceneY());
                /* Save Allocated Location */
                ScreenPositionUtil.saveLoginPopUpPosition(popLoginStg);
            });
        });

        popLoginCtr.setUseResizeTracker(false);

        /* Closing the popup exits the application unless the session is alive */
        Button btnClose = (Button) popLoginPrt.lookup("#closeBtn");
        btnClose.setOnAction(e -> {
            popLoginStg.close();

            GlobalVariables gv        = GlobalVariables.getInstance();
            // If the check reports the session alive, only the popup closes and the application
            // continues.
            Pair<Boolean,String> checkAlive = ServerChecker.checSession(gv.getLoginUsr());
            if ( !checkAlive.getK().booleanValue() ) {
                log.trace("login cancelled. close.......................");
                stg.close();
                Platform.exit();
                System.exit(0);
                return;
            }
        });

        // The saved popup position is restored before showing; showAndWait then blocks the caller
        // until the popup closes.
        ScreenPositionUtil.loadLoginPopUpPosition(popLoginStg);
        popLoginStg.showAndWait();
    }

    public void onAbout(Stage stg) {

    	Config cfg = Config.getInstance();
    	// The version and its patch value are shown together as "version (patch)".
    	String version = String.format("%s (%s)", cfg.getVersion(), cfg.getVersionPatch());
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        if ( EtcUtil.getOwner() != null )
            alert.initOwner(EtcUtil.getOwner());
        alert.setTitle("mView info.");
        alert.setHeaderText("MEDICALPARK DICOM Viewer (ver." + version + ")");

        // Joined with newlines; the empty entries produce blank lines between groups.
        StringJoiner sj = new StringJoiner("\n");
        sj.add("This is a DICOM viewer for MEDICALPARK MammouS Acquisition System.");
        sj.add("");
        sj.add(String.format("Build date : %s", cfg.getBuildDateString()));
        sj.add("");
        sj.add(String.format("Install date : %s", cfg.getInstallDateString()));
        sj.add(String.format("S/W valid date : %s", cfg.getInstallValidDateString()));
        sj.add("");
        alert.setContentText(sj.toString());
        alert.setResizable(true);
        alert.initOwner(stg);
        alert.getDialogPane().setMinHeight(300d);
        alert.show();
    }

    /**
     * Opens the notice in its own new stage without a stylesheet and blocks until it is closed.
     */
    public void onOpenSourceLicense() {
		Stage stage = new Stage();
		stage.setTitle("Open Source License");

		URL fxmlUrl = this.getClass().getResource("/elbelor/mview/vw/PopOpenSourceNotice.fxml");
		MyFxSceneController.create( fxmlUrl, stage, 0.0, 0.0, null, false );

		stage.setResizable( false );
		stage.showAndWait();
    }
}
