/*
 * Drives the login dialog. The dialog restores the last user and decrypted password, starts a
 * background check for updates, and on Login or Offline runs PrecheckTask on a daemon thread.
 * PrecheckTask calls ten numbered steps in order, stops at the first one that returns false, and
 * shows that step's strErrorReason. Worker threads touch UI controls only through
 * Platform.runLater, and they wait for user answers by running a FutureTask on the FX thread. Only
 * the final step closes the login stage, so any failure leaves the dialog open with Login
 * re-enabled.
 */
package elbelor.mview.ctr;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.etc.AES256Util;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mod.ServerChecker;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.checkSessionTask;
import elbelor.util.JsonUtil;

public class PopLoginController extends MyFxSceneController {
	@FXML
	AnchorPane fxMainPane;
	@FXML
	TextField fxIdTf;
	@FXML
	PasswordField fxPwPwf;
	@FXML
	Button fxLoginBtn, fxOfflineBtn;
	@FXML
	ProgressBar fxPrgs1;
	@FXML
	Button fxCfgBtn;
	@FXML
	Button fxUpdateBtn;
	@FXML
	Label fxlbVersion;
	@FXML
	Label fxlbMsg;
	
	/**
	 * Timer thread that clears fxlbMsg; showMessage replaces it and interrupts the running one.
	 */
	Thread clearMsgThread = null;
	
	/**
	 * Built in afterInit and used only by precheck_6_pw_expiration, so afterInit must run before
	 * that step is called.
	 */
	PopChangePassword popChangePwCtr = null;
	Stage popChangePwStg = new Stage();

	/**
	 * Sets up the window and the icon buttons, then pre-fills the id and password fields from
	 * Config. The password is stored AES-encoded under the key from GlobalVariables. If decoding
	 * throws, the error is logged and the password field gets "".
	 */
	@Override
	public void initialize(java.net.URL location, java.util.ResourceBundle resources) {
		fxMainPane.setPrefSize(600, 468);
		fxMainPane.setStyle("-fx-background-image: url(/img/mview_logon600.png)");
		
		Font fontVersion = new Font("Arial",10);
		fxlbVersion.setFont(fontVersion);

		Font fontMessage = new Font("Arial",12);
		fxlbMsg.setFont(fontMessage);

		//Config button
		ImageView iv = new ImageView(getClass().getResource("/ico/config_16.png").toString());
		iv.setPreserveRatio(false);
		iv.setPickOnBounds(true);
		ColorAdjust ca = new ColorAdjust();
		ca.setBrightness(.5);
		iv.setEffect(ca);
		fxCfgBtn.setText("");
		fxCfgBtn.setTooltip(new Tooltip("Config server setting"));
		fxCfgBtn.setGraphic(iv);
		fxCfgBtn.setMnemonicParsing(false);		
		
		//Update button
		ImageView ivUpdate = new ImageView(getClass().getResource("/ico/new_update_20.png").toString());
		ivUpdate.setPreserveRatio(true);
		ivUpdate.setPickOnBounds(true);
		ColorAdjust caUpdate = new ColorAdjust();
		caUpdate.setBrightness(0.3);
		ivUpdate.setEffect(caUpdate);
		fxUpdateBtn.setText("");
		fxUpdateBtn.setTooltip(new Tooltip("Config server setting"));
		fxUpdateBtn.setGraphic(ivUpdate);
		fxUpdateBtn.setMnemonicParsing(false);
		
		fxCfgBtn.setVisible(false);
		fxCfgBtn.setOnAction(e->onConfigServer());
		
		fxUpdateBtn.setVisible(false);
		fxUpdateBtn.setOnAction(e->onLaunchModernizer());

		fxLoginBtn.setOnAction(e->onLogin());
		
		fxOfflineBtn.setOnAction(e->{
			Thread tr = new Thread(new PrecheckTask(getStage(), true));
			tr.setDaemon(true);
			tr.start();
		});
		
		// checkNewUpdateAvailable returns at once, and its thread shows fxUpdateBtn later if the
		// flag file exists.
		Config cfg = Config.getInstance();
		checkNewUpdateAvailable();
		fxlbVersion.setText(cfg.getVersion());
		String versioninfo = String.format("%s (%s) / %s", cfg.getVersion(), cfg.getVersionPatch(), cfg.getBuildDate());
		fxlbVersion.setTooltip(new Tooltip(versioninfo));
		
		String lastLoginUsr = cfg.getString("mView/login/lastuser", "");
		String lastLoginPwd = "";
		// lastLoginPwd stays "" if decryption fails, so the field is cleared rather than left
		// unset.
		try {
			GlobalVariables gv = GlobalVariables.getInstance();
			AES256Util cryptUtil = new AES256Util(gv.getAesIvKey());
			lastLoginPwd = cryptUtil.aesDecode(cfg.getString("mView/login/lastpassword", ""));
		} catch (Exception e) {
			log.trace("Login init : " + e.getMessage());
			e.printStackTrace();
		}
		if (lastLoginUsr != null) {
			fxIdTf.setText(lastLoginUsr);
		}
		if (lastLoginPwd != null) {
			fxPwPwf.setText(lastLoginPwd);
		}
	}

    /**
     * Replaces the Stage made by the field initializer with one owned by the login stage (stg), so
     * the change-password dialog opens over it.
     */
    @Override
    public void afterInit() {
		//change password popup
		URL dlgCssUrl = getClass().getResource("/dialogbox.css");
	    popChangePwStg = new Stage();
	    popChangePwStg.setTitle("Change Password");
	    popChangePwStg.initOwner(stg);
	    URL popChangePwFxml = getClass().getResource("/elbelor/mview/vw/PopChangePassword.fxml");
	    popChangePwCtr = (PopChangePassword)create(popChangePwFxml, popChangePwStg, 0, 0, dlgCssUrl, false);
    }
    
    @Override
    public void onShown(boolean bShow) {
    	if(bShow)  {
    		log.trace("Login dialog show");
    	}
    }
    
	/**
	 * Validates the inputs on the FX thread, then starts the online precheck. A blank id is
	 * rejected by isBlank, while the password is only checked for emptiness, so an all-space
	 * password is sent on.
	 */
	private void onLogin() {
		if (fxIdTf.getText() == null || fxIdTf.getText().isBlank()) {
			showMessage("Enter your id !!!");
			MyFxAlert.showErrBox("Enter your id !!!");
			fxIdTf.requestFocus();
			return;
		}
		if (fxPwPwf.getText() == null || fxPwPwf.getText().isEmpty()) {
			showMessage("Enter your password !!!");
			MyFxAlert.showErrBox("Enter your password !!!");
			fxPwPwf.requestFocus();
			return;
		}
		// Disabled here so a second click cannot start a parallel PrecheckTask. PrecheckTask.run
		// re-enables it on both the failure and completion paths.
		fxLoginBtn.setDisable(true);
		
		Thread tr = new Thread(new PrecheckTask(getStage(), false));
		tr.setDaemon(true);
		tr.start();
	}

	/**
	 * Opens the server settings dialog modally. The button stays disabled while showAndWait
	 * blocks, then is re-enabled once the stage has closed.
	 */
	private void onConfigServer() {
		Stage popConfigServerStg = new Stage();
		popConfigServerStg.setTitle("Config Server");
		URL popConfigServerFxml = getClass().getResource("/elbelor/mview/vw/PopConfigServer.fxml");
		MyFxSceneController.create(popConfigServerFxml, popConfigServerStg, 0, 0, null, false);
		popConfigServerStg.setResizable(false);
		fxCfgBtn.setDisable(true);
		popConfigServerStg.showAndWait();
		if (!popConfigServerStg.isShowing()) {
			fxCfgBtn.setDisable(false);
		}
	}

	/**
	 * Runs the external updater with the Check_Update argument on a daemon thread and waits up to
	 * 20 seconds. It then looks for needupdate.flag in the same directory and shows or hides
	 * fxUpdateBtn to match.
	 */
	private void checkNewUpdateAvailable() {
		fxUpdateBtn.setVisible(false);
//----------------------------------------------------------------------------------------------
		// launch modernizer to check update
//----------------------------------------------------------------------------------------------
	    Path currentPath = Paths.get(System.getProperty("user.dir"));
	    Path parentPath = currentPath.getParent();
	    // When run from a development tree (the parent directory has that name), the updater and
	    // flag file are looked up in the release subfolder instead of the working directory.
	    if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17") ) {
		    currentPath = Paths.get( parentPath.toString(), "mview_build\\\\Release");
		}

	    String modernizer_path = currentPath.toAbsolutePath().toString() + File.separator + "mview_modernizer.exe";
	    final Path flagPath = currentPath;
		Thread checkThread = new Thread(() -> {
			try {
				ProcessBuilder pb = new ProcessBuilder(modernizer_path, "Check_Update");
				Process process = pb.start();
				// The flag is read even if starting the process threw or the 20-second wait timed
				// out, so a flag left from an earlier check still shows the button.
				process.waitFor(20, TimeUnit.SECONDS);
			} catch (Exception e) {
				log.trace("checkNewUpdateAvailable failed", e);
			}
//----------------------------------------------------------------------------------------------
			// Check flag
//----------------------------------------------------------------------------------------------
		    File fileNeedUpdateFlag = new File( flagPath + File.separator + "needupdate.flag");
		    // The result is captured in a final local so the runLater lambda can use it on the FX
		    // thread.
		    boolean bNeedUpdateFlag = fileNeedUpdateFlag.exists();
		    Platform.runLater(() -> fxUpdateBtn.setVisible(bNeedUpdateFlag));
		});
		checkThread.setDaemon(true);
		checkThread.start();
	}

	/**
	 * Starts the updater with no arguments, using the same directory rule as
	 * checkNewUpdateAvailable. It does not wait for the process to finish, and a launch error is
	 * only logged.
	 */
	private void onLaunchModernizer() {
		log.trace("onLaunchModernizer");
	    Path currentPath = Paths.get(System.getProperty("user.dir"));
	    Path parentPath = currentPath.getParent();
	    if( parentPath != null && parentPath.endsWith("mview_with_plugins_jdk17") ) {
		    currentPath = Paths.get( parentPath.toString(), "mview_build\\\\Release");
		}

	    String modernizer_path = currentPath.toAbsolutePath().toString() + File.separator + "mview_modernizer.exe";
		try {
			ProcessBuilder pb = new ProcessBuilder(modernizer_path);
			pb.start();
			log.trace("onLaunchModernizer - {}", modernizer_path);
		} catch (Exception e) {
			log.trace("onLaunchModernizer failed", e);
		}
	}

	/**
	 * One login attempt. With bOfflineMode true, steps 4, 5, 7 and the server info request in step
	 * 99 are skipped. Steps 1, 2, 3, 6, 8 and 9 still run, so the servers must still answer.
	 */
	class PrecheckTask implements Runnable {
		private Stage popstg = null;
		private boolean _bOfflineMode = false;
		/**
		 * Shared by all steps. A step that returns false sets it first, and run shows it. Passing
		 * steps may also overwrite it, but that text is never shown.
		 */
		private String strErrorReason = "";
		/**
		 * Both models are created in step 2. dbmo is then used by steps 3, 4 and 8, and dbmoIv by
		 * step 9.
		 */
		DatabaseModel dbmo = null;
		DatabaseModel dbmoIv = null;
		
		public PrecheckTask(Stage stg, boolean bOfflineMode) {
			this.popstg = stg;
			_bOfflineMode = bOfflineMode;
		}
		
		/**
		 * The list order is the execution order. Step 2 must come before 3, 4, 8 and 9 because it
		 * creates dbmo and dbmoIv, and step 4 must come before 5 and 6 because it sets the login
		 * user they read.
		 */
		@Override
		public void run() {
			List<Function<Void,Boolean>> tasks = new ArrayList<Function<Void,Boolean>>();
			tasks.add((Void v) -> { return precheck_1_checkServerAlive(); });
			tasks.add((Void v) -> { return precheck_2_databaseModel(); });
			tasks.add((Void v) -> { return precheck_3_getssh(); });
			tasks.add((Void v) -> { return precheck_4_login(); });
			tasks.add((Void v) -> { return precheck_5_alreadylogin(); });
			tasks.add((Void v) -> { return precheck_6_id_expiration(); });
			tasks.add((Void v) -> { return precheck_7_application_expiration(); });
			tasks.add((Void v) -> { return precheck_8_dbconnection(); });
			tasks.add((Void v) -> { return precheck_9_ivdbconnection(); });
			tasks.add((Void v) -> { return precheck_99_done(); });

			
			Platform.runLater(
					() -> {
						fxPrgs1.setProgress(0.0);
						fxLoginBtn.setDisable(true);
					});
			
			// Progress is set to index divided by the step count before each step runs. With ten
			// steps, the fifth step (index 4) shows 0.4, and step 99 sets 1.0 itself.
			for (int n=0;n<tasks.size();n++) {
				final int nOrder = n;
				// update current progress
				Platform.runLater(
						() -> { fxPrgs1.setProgress(1.0/tasks.size()*nOrder); });
	
				// do task
				Function<Void,Boolean> task = tasks.get(n);
				// Steps run on this worker thread, so those that ask the user block on
				// FutureTask.get while the FX thread shows the dialog.
				boolean rslt = task.apply(null);
				if (!rslt) {
					// a step after the login refused: end the session it made and leave no login user
					UserModel usr = GlobalVariables.getInstance().getLoginUsr();
					// Index 4 onward covers precheck_5_alreadylogin and every later step. A
					// failure at index 3 or earlier does not delete the session of the current
					// login user.
					if (nOrder > 3 && usr != null) {
						ServerChecker.deleteSession(usr.getSessionId());
						GlobalVariables.getInstance().setLoginUsr(null);
					}
					// if error, stop and show error message box
					Platform.runLater(
							() -> {
								fxCfgBtn.setVisible(true);
								MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
								fxLoginBtn.setDisable(false);
								fxPrgs1.setProgress(0);
							});
					return;
				}
			}

			//------------------------------------- clear progress -------------------------------------
			Platform.runLater(
					() -> { fxLoginBtn.setDisable(false); });
		}
		
		/**
		 * Checks two servers in order and copies the failing check's message into strErrorReason.
		 * The second server is queried only if the first reports alive.
		 */
		protected boolean precheck_1_checkServerAlive()
		{
			showMessage("check that the server is working properly.");
			Pair<Boolean, String> checkAlive = ServerChecker.checkMPACSServerAlive();
			if(!checkAlive.getK().booleanValue())
			{
				strErrorReason = checkAlive.getV();
				return false;
			}
			else
			{
				checkAlive = ServerChecker.checkLoginServerAlive();
				if(!checkAlive.getK().booleanValue())
				{
					strErrorReason = checkAlive.getV();
					return false;					
				}
			}
			return true;
		}

		/**
		 * Reads the connection settings for both databases from Config, falling back to built-in
		 * defaults. It only constructs the models and does not connect, so it always returns true.
		 */
		protected boolean precheck_2_databaseModel()
		{
			// database 접속을 위한 정보 설정 
			String dbcon = Config.getInstance().getString("mView/mviewserver/db/connect", "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
		    String dbusr = Config.getInstance().getString("mView/mviewserver/db/user", "sa");
		    String dbpwd = Config.getInstance().getString("mView/mviewserver/db/password", "<DB_PASSWORD>");
		    
		    dbmo = new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
		    
			String dbconIv = Config.getInstance().getString("mView/iviewserver/db/connect", "jdbc:sqlserver://192.168.0.222:1433;DatabaseName=mView");
		    String dbusrIv = Config.getInstance().getString("mView/iviewserver/db/user", "sa");
		    String dbpwdIv = Config.getInstance().getString("mView/iviewserver/db/password", "<IVIEW_DB_PASSWORD>");
			dbmoIv = new DatabaseModel("iVIEW", dbconIv, dbusrIv, dbpwdIv);

	        return true;
		}

		/**
		 * Asks dbmo for server information. Any exception stops the login, and its message is
		 * appended to the error reason.
		 */
		protected boolean precheck_3_getssh()
		{
			try
			{
				showMessage("Receive server information from the server.");
				
				dbmo.login_ssh();
			}
			catch(Exception ex)
			{
				// 오류
				log.trace("Login error : ", ex);
				strErrorReason = "Receive server information failed. " + ex.getMessage();
				return false;
			}
			
			return true;
		
		}

		/**
		 * Sends the id and AES-encoded password to the server through dbmo. On success it queues
		 * saving the id and encoded password to Config as the last login.
		 */
		protected boolean precheck_4_login()
		{
			Config cfg = Config.getInstance();
			GlobalVariables gv = GlobalVariables.getInstance();
			
			if (_bOfflineMode) { 
				return true;
			}
			
			String id = fxIdTf.getText();
			// This id is refused case-insensitively, before the password is encoded or any request
			// is sent.
			if(id.equalsIgnoreCase("administrator"))
			{
				strErrorReason = "You are using an unacceptable ID. Login failed!";
				return false;
			}
			String pw = fxPwPwf.getText();
			log.trace("Id: " + id);
			try {
				AES256Util cryptUtil = new AES256Util(gv.getAesIvKey());
		        pw = cryptUtil.aesEncode(pw);
			} catch (Exception e) {
				strErrorReason = "Password encryption failed. " + e.getMessage();
				return false;
			}
			
			// If GlobalVariables still holds a user with a non-blank session id from an earlier
			// attempt, that session is logged out before logging in again.
			if(gv.getLoginUsr() != null)
			{
				String lastSessionID = gv.getLoginUsr().getSessionId();
				if(lastSessionID != null && !lastSessionID.isBlank())
				{
					//해당 id로 아직 세션이 남아있다고 한다면 해당 세션정보를 제거하고 재 로그인 진행한다.
					checkSessionTask logout = new checkSessionTask();
					logout.logout();
				}
			}
			
			// Default result used if the call returns without assigning; a thrown exception
			// returns false before this is read.
			Pair<Boolean, String> result = new Pair<>(false, "Failed for unknown reasons.");
			try
			{
				//로그인정보 체크 요청
				showMessage("Checking login information on the server");
				result = dbmo.mv_login_mongoDb(id, pw);
			}
			catch(Exception ex)
			{
				// 오류
				strErrorReason = "Login failed! " + ex.getMessage();
				return false;
			}
			
			// K is the success flag and V the server's reason text, which becomes the shown error.
			if(!result.getK().booleanValue()) {
				// 로그인 실패
				strErrorReason = result.getV();
				return false;
			}
			
			
			// 최종 로그인한 사용자 id/pw저장
			String strPw = pw; //람다표현식에서 동일이름의 지역변수를 사용불가. 이를 위해 새로 얻은 pw를 변수에 대입.
			Platform.runLater(() -> {
				cfg.setString("mView/login/lastuser", id);
				cfg.setString("mView/login/lastpassword", strPw);
				cfg.Save(null);
			});

			return true;
		}		
		
		/**
		 * Counts the server sessions for this id. Zero fails, and one passes. More than one asks
		 * the user whether to force the others out. Yes deletes every session except the current
		 * one and passes. No deletes the current session and fails.
		 */
		protected boolean precheck_5_alreadylogin() {
			GlobalVariables gv = GlobalVariables.getInstance();

			if (_bOfflineMode) { 
				return true;
			}
			
			//동일 id로  세션을 가진자가 이번 유저 말고 다른 유저가 있다면 해당 유저를 강제로 로그아웃 시켜야 함.
			String id = fxIdTf.getText();
			List<Map<String, String>> sessions = ServerChecker.searchSession(id);
			
			log.trace("Current logged user({}) count : {}", id, sessions.size());
			
			if( sessions.size() == 0)
			{
				strErrorReason = "Login failed!\r\nServer has no user session.";
				return false;
			}
			else if( sessions.size() > 1 )
			{
				// 이미 해당ID로 로그인중인 사용자 존재함.
				FutureTask<Boolean> query = new FutureTask<>(new Callable<Boolean>() {
				    public Boolean call() throws Exception {
						return MyFxAlert.showConfirmBox("Confirm", "There is already one user logging in with the same ID.\r\n" +
							"Will you force an existing user to log out, and log in here?");
				    }
				});
				// The confirm box must run on the FX thread. query.get then blocks this worker
				// until the user answers.
				Platform.runLater(query);
				
				try
				{
					if(query.get().booleanValue())
					{
						if(gv.getLoginUsr() == null)
						{
							strErrorReason = "No user is logged-in";
							return false;
						}
						// Deletion failures are only logged, so the step still returns true even
						// if another session survives.
						String strCurSessionID = gv.getLoginUsr().getSessionId();
						for(Map<String, String> session : sessions)
						{
							if(session.get("sessionId").equals(strCurSessionID))
								continue;
							
							if(ServerChecker.deleteSession(session.get("sessionId")) == false)
								log.warn("delete_session failed. id = {}, sessionID = {}", id, session.get("sessionId"));
						}
						return true;
					}
					else
					{
						// 사용자가 직접 포기한경우 - 이미 로그인한 상태이므로 현재 sessionId로 삭제처리를 요청
						String strCurSessionID = gv.getLoginUsr().getSessionId();
						// On this branch an exception from get is only printed, and control falls
						// through to the failure message below.
						if(ServerChecker.deleteSession(strCurSessionID) == false)
							log.warn("delete_session (current) failed. id = {}, sessionID = {}", id, strCurSessionID);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				strErrorReason = "There is already one user logging in with the same ID.";
				return false;
			}
			else
			{
				// 현재 session 상태 양호
				strErrorReason = "Checking login information on the server done";
				return true;
			}
		}
		
		/**
		 * Not in the task list built by run. When the login user's password has expired, it shows
		 * the change-password dialog on the FX thread. It passes whatever the dialog returns, and
		 * on exceptions.
		 */
		protected boolean precheck_6_pw_expiration()
		{
			if (_bOfflineMode) { 
				return true;
			}			

			//password expiration 여부 확인하여 만료됬다면  change password 를 띄워 새로 변경을 유도한다.
			showMessage("Checking password expiration");

			GlobalVariables gv = GlobalVariables.getInstance();
			UserModel user = gv.getLoginUsr();
			if(user != null)
			{
				if(user.is_pw_expired())
				{
					// 비번이 유효기간이 만료되었음.
					FutureTask<Boolean> query = new FutureTask<>(new Callable<Boolean>() {
					    public Boolean call() throws Exception {
							popChangePwCtr.afterInit();
							popChangePwStg.showAndWait();

							strErrorReason = popChangePwCtr.getErrorReason();
							return popChangePwCtr.getResult();
					    }
					});
					Platform.runLater(query);
					try
					{
						// Unboxing a null result from the controller would throw here, which the
						// empty catch swallows, and the step still returns true.
						if(query.get())
						{
							return true;
						}
					}
					catch (Exception e)
					{
					}
				}
			}
			strErrorReason = "No need to change password.";
			return true;
		}		
		
		/**
		 * Fails when the login user's password has expired, and passes when it has not or when no
		 * user is set. It runs in offline mode too. The error text is set before the check, so it
		 * is already in place when the step returns false.
		 */
		protected boolean precheck_6_id_expiration()
		{
			boolean idExpiration = true;
			
			strErrorReason = "ID has expired.\nPlease contact application administrator.";
			//비번 유효기간이 만료되어 계정이 lock 되었음을 알린다.
			GlobalVariables gv = GlobalVariables.getInstance();
			UserModel user = gv.getLoginUsr();
			if(user != null)
			{
				if( user.is_pw_expired())
				{
					idExpiration = false;
				}
			}
			return idExpiration;
		}		
	
		/**
		 * Compares the current local time with the install validity date from Config. Once past
		 * it, the step fails with both the install date and the valid date in the message.
		 */
		protected boolean precheck_7_application_expiration()
		{
			if (_bOfflineMode) { 
				return true;
			}

			showMessage("Checking application expiration");
			Config cfg = Config.getInstance();
			LocalDateTime now = LocalDateTime.now();
			if( now.isAfter(cfg.getInstallValidDate()))
			{
				StringJoiner sj = new StringJoiner("\n");
				sj.add("The application has expired.");
				sj.add("Please install a new version of the program.");
				sj.add("");
				sj.add("S/W install date : " + cfg.getInstallDateString());
				sj.add("S/W valid date : " + cfg.getInstallValidDateString());
				strErrorReason = sj.toString();
				return false;
			}
			
			strErrorReason = "No need to change new application.";
			return true;
		}		
		
		/**
		 * Connects dbmo and publishes it in GlobalVariables only if connected, or null otherwise.
		 * It always returns true, so a failed connection does not block login.
		 */
		protected boolean precheck_8_dbconnection()
		{
			GlobalVariables gv = GlobalVariables.getInstance();
			
			showMessage("Checking DB connection");

			// database connect; 실패하더라도 에러처리하지 않음. 기능만 사용하지 못할뿐...
			dbmo.connect();
			if(dbmo.isConnected()) {
				gv.setDb(dbmo);
			} else {
				gv.setDb(null);
				strErrorReason = "DB connection failed";
			}
	        return true;
		}
		

		/**
		 * Same as step 8 for the second database, stored with setDbIView.
		 */
		protected boolean precheck_9_ivdbconnection()
		{
			GlobalVariables gv = GlobalVariables.getInstance();
			
			showMessage("Checking IView DB connection");

			// database connect; 실패하더라도 에러처리하지 않음. 기능만 사용하지 못할뿐...
			dbmoIv.connect();
			if(dbmoIv.isConnected()) {
				gv.setDbIView(dbmoIv);
			} else {
				gv.setDbIView(null);
				strErrorReason = "IView DB connection failed";
			}
			return true;
		}
		
		/**
		 * Online only, it posts an info request to the login report server and logs the response
		 * as JSON with braces stripped. It then sets progress to 1.0, refreshes the config
		 * dialog's tabs if one is registered, and closes the login stage.
		 */
		protected boolean precheck_99_done() {
			
			if (!_bOfflineMode) {
				//통신테스트, 서버정보 확인용
				IPostMessenger iInfo = new HttpPostMessenger(
						Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect", "http://192.168.0.202:7393"))
						, "/info");

				JsonObject reqInfo = new JsonObject();
				reqInfo.addProperty("info", "");
				
				// The request and response parsing are not wrapped in a try block, so an exception
				// here ends the worker thread with the dialog still open.
				JsonObject jsonResp = JsonUtil.jse2json_array_or_object(iInfo.requestPost(reqInfo));
				Gson gson = JsonUtil.createGson();
				String prettyJsonString = gson.toJson(jsonResp);
				
				log.trace("------------ server 정보 확인 ------------{}------------------------------------------",
						prettyJsonString.replace("{", "").replace("}", "")
						);
			}
			
			//------------------------------------- complete precheck -------------------------------------
			Platform.runLater(
					() -> { fxPrgs1.setProgress(1.0); });
			
			if(GlobalVariables.getInstance().getPopCfgCtr() != null)
			{
				Platform.runLater(() -> GlobalVariables.getInstance().getPopCfgCtr().FillConfigTabs());
			}
			
			try
			{
				// Pauses 100 ms before queuing the close of the login stage.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				log.trace("progress : ", e);
			}
			Platform.runLater(
					() -> {
						popstg.close();
					});
	        return true;
		}
	}	
	
	/**
	 * Can be called from any thread: the label is set through runLater. The text is cleared 5
	 * seconds after the latest call.
	 */
	protected void showMessage(String strMsg)
	{
		// Interrupting the previous timer stops an older message's timer from clearing this newer
		// one early.
		if(clearMsgThread != null && clearMsgThread.isAlive())
		{
			clearMsgThread.interrupt();
		}

		Platform.runLater(
				() -> {
					log.trace("set message : {}", strMsg);
					fxlbMsg.setText(strMsg);
				});
		
    	clearMsgThread = new Thread(new Runnable()
 		{
     		@Override
			public void run()
     		{
     			try
				{
					Thread.sleep(5 * 1000);
					Platform.runLater(
							() -> {
								log.trace("clear message : {}", fxlbMsg.getText());
								fxlbMsg.setText("");
							});
				}
				catch (InterruptedException e)
				{
				}

     		}
 		});
    	// A non-daemon thread keeps the JVM alive for up to 5 seconds after the last message,
    	// until the clear runs.
    	clearMsgThread.setDaemon(false);
    	clearMsgThread.start();
	}
}
