/*
 * Runs a dialog for changing an expired password and reports the outcome through getResult and
 * getErrorReason. afterInit reads the logged-in user from GlobalVariables. If checkValid fails, it
 * disables the inputs and the OK button. onOK encodes the three entered passwords and checks them
 * against each other and against the stored password. It then posts the updated user record to the
 * configured server, and on success clears the user's expiry flag and closes the stage. onCancel
 * records a cancel reason and closes the stage without contacting the server.
 */
package elbelor.mview.ctr;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;

import elbelor.cmn.Config;
import elbelor.etc.AES256Util;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.HttpsPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.util.JsonUtil;

public class PopChangePassword extends MyFxSceneController {

	@FXML private Label lbDescription;
	@FXML private Button btnCancel;
	@FXML private Button btnOK;

	@FXML private PasswordField repeatPw;
	@FXML private PasswordField newPw;
	@FXML private PasswordField curPw;

	/**
	 * Set in afterInit. The caller reads strErrorReason and bSuccess after the dialog closes, and
	 * each exit path of onOK or onCancel overwrites them.
	 */
	UserModel user = null;
	String strErrorReason = "";
	boolean bSuccess = false;

	//[[[ IMPLEMENT fxmlLoader --------------------------------------------------------------- START {
    @Override public void initialize(URL location, ResourceBundle resources) {

    	// The handlers are wired here, but they are enabled or disabled only in afterInit, once
    	// the user is known.
    	btnOK.setOnAction((e)-> onOK());
    	btnCancel.setOnAction((e)-> onCancel());
    }

	/**
	 * When checkValid fails, it has already shown its warning, so the dialog just stays read-only
	 * until closed.
	 */
	@Override public void afterInit() {
		GlobalVariables gv = GlobalVariables.getInstance();
		user = gv.getLoginUsr();

		boolean valid = checkValid();
		btnOK.setDisable(!valid);
    	curPw.setDisable(!valid);
    	newPw.setDisable(!valid);
		repeatPw.setDisable(!valid);
	}
	//}]]] ------------------------------------------------------------------------------------------ END
	public String getErrorReason () {
		return strErrorReason;
	}
	public boolean getResult () {
		return this.bSuccess;
	}

	/**
	 * Passes only for a non-null user whose password is flagged as expired. Each failure sets the
	 * reason and shows a warning box before returning false.
	 */
	protected boolean checkValid() {
		if(user==null) {
			strErrorReason = "Password expiration : current user is empty ";
			MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return false;
		}
		if(!user.is_pw_expired()) {
			strErrorReason = "Password expiration : no need to change your password";
			MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return false;
		}
		return true;
	}
	protected void onOK() {
		this.bSuccess = false;
		// Repeats the afterInit check so that an OK press never proceeds without a valid, expired
		// user.
		if(!checkValid())
			return;	// strErrorReason is set by checkValid() call

		GlobalVariables gv = GlobalVariables.getInstance();
		// The same instance is reused later for the certificate passwords.
		AES256Util cryptUtil = new AES256Util(gv.getAesIvKey());
		String cur_pw = "", new_pw = "", repeat_pw = "";
		// All three inputs are encoded before any comparison, so the checks below compare encoded
		// strings. user.getPw() is compared in that encoded form.
		try {
			cur_pw = cryptUtil.aesEncode(curPw.getText());
			new_pw = cryptUtil.aesEncode(newPw.getText());
			repeat_pw = cryptUtil.aesEncode(repeatPw.getText() );
		} catch (Exception e) {
			strErrorReason = "Password expiration : password encryption failed. "+e.getMessage();
			MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return;
		}

		// The three checks run in order, and the first one that fails sets the reason and returns
		// with bSuccess still false.
		if(!user.getPw().equals(cur_pw)) {
			strErrorReason = "Password expiration : current password is incorrect.";
			MyFxAlert.showWarningBox( strErrorReason,  MyFxAlert.NORMAL_WAIT);
			return;
		}
		if(!new_pw.equals( repeat_pw )) {
			strErrorReason = "Password expiration : new password and report password do not match.";
			MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return;
		}
		if(new_pw.equals(cur_pw)) {
			strErrorReason = "Password expiration : new password is same to current password";
			MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return;
		}

		try {
			JsonObject jsonReq = new JsonObject();
			jsonReq.addProperty("session", GlobalVariables.getInstance().getLoginUsr().getSessionId());
			// The flag is false, so the request updates an existing user and does not create one.
			jsonReq.addProperty("create_if_not_exist", false);
	    	jsonReq.addProperty("id", user.getId());
	    	jsonReq.addProperty("name", user.getName());
	    	jsonReq.addProperty("group", user.getGroup());
	    	jsonReq.addProperty("password", new_pw );
	    	// The expiration value is sent unchanged, and only the password field carries new
	    	// data.
	    	jsonReq.addProperty("expiration", user.get_pw_expiration());
	    	jsonReq.addProperty("role", user.getRole().toString());

	   		// Each certificate DN's password is encoded with cryptUtil before being sent. The
	   		// "certificate" object is omitted when the map is empty.
	   		Map<String,String> dns = user.getCertDNs();
	    	if (!dns.isEmpty()) {
				JsonObject jsoDNs = new JsonObject();
				for(String dn : dns.keySet()) {
					String dnspw = dns.get(dn);
					dnspw = cryptUtil.aesEncode(dnspw);
					jsoDNs.addProperty(dn, dnspw);
				}
				jsonReq.add("certificate", jsoDNs);
	    	}

	    	// The configured URL's scheme chooses the messenger, and both messengers post to the
	    	// same path.
	    	String strUrl = Config.getInstance().convertUrl(Config.getInstance().getString("common/server/Login_Report/connect"));
	    	IPostMessenger updateUserCon = null;
			if ( strUrl.toLowerCase().startsWith("http:")) {// http ------------------
				updateUserCon = new HttpPostMessenger (strUrl, "/v1/oauth/update-user");
			} else if (strUrl.toLowerCase().startsWith("https:")) {// https ------------------
				updateUserCon = new HttpsPostMessenger (strUrl, "/v1/oauth/update-user");
			}
			// Sets both timeout values to 3000.
			updateUserCon.setTimeout(3000, 3000);

			// call Login Report update-user
			JsonObject jsonResp = JsonUtil.jse2json_array_or_object( updateUserCon.requestPost(jsonReq));
			// Three failure cases are told apart: a null response, a missing "result" field, and a
			// false "result". Each gets its own reason and trace log.
			if (jsonResp == null ) {
				strErrorReason = "Password expiration : update user failed. response is empty";
				MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
				log.trace("modify user({}) failed : response is empty", user.getId() );
				return;
			} else {
				if ( !jsonResp.has("result")) {
					strErrorReason = "Password expiration : update user failed. Retrieve failure. (no result)";
					MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
					log.trace("modify user({}) failed : Retrieve failure. (no result)", user.getId() );
					return;
				} else if (!jsonResp.get("result").getAsBoolean()) {
					strErrorReason = "Password expiration : update user failed. Retrieve failure. (result false)";
					MyFxAlert.showWarningBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
					log.trace("onApply modify user({}) failed : Retrieve failure. (result false)", user.getId() );
					return;
				} else {
					log.trace("onApply modify user {} ok.", user.getId() );
				}
			}
			// The local expiry flag is cleared only after the server reports true. The stage
			// closes before the success box appears.
			gv.getLoginUsr().set_pw_expired(false) ;
			strErrorReason = "Password change completed";
			bSuccess = true;
			if(getStage()!=null)
				getStage().close();
			MyFxAlert.showMsgBox(strErrorReason, MyFxAlert.NORMAL_WAIT);
			return;
		} catch (Exception e) {
			// Any exception thrown while building the request, posting it or reading the response
			// ends here with a generic reason.
			log.trace("onApply modify user({}) failed", user.getId(), e );
			strErrorReason = "Password expiration : update user failed.";
			MyFxAlert.showWarningBox( strErrorReason, MyFxAlert.NORMAL_WAIT);
			return;
		}
	}

	/**
	 * Sets a cancel reason with bSuccess false, so a caller checking getResult sees the same
	 * failure outcome as a rejected change.
	 */
	protected void onCancel() {
		strErrorReason = "Password expiration : cancels the password change.";
		bSuccess = false;
		if(getStage()!=null)
			getStage().close();
		return;
	}
}
