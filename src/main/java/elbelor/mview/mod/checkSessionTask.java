/*
 * Timer task that ends a logged-in user's session, either after inactivity or when the server no
 * longer accepts the session. Each run does nothing in viewer mode or when no user is logged in.
 * Otherwise it compares idle time with a configured timeout and, only if that did not log the user
 * out, asks ServerChecker whether the session is still valid. Either path clears the login user in
 * GlobalVariables and shows a warning on the JavaFX thread unless showAlert is false.
 */
package elbelor.mview.mod;

import java.util.TimerTask;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.mod.ServerChecker;
import elbelor.mview.GlobalVariables;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class checkSessionTask extends TimerTask {
	protected static Logger log = LoggerFactory.getLogger(checkSessionTask.class);
	GlobalVariables gv = GlobalVariables.getInstance();
	DatabaseModel dbmo = null;
	BooleanProperty showAlert = new SimpleBooleanProperty(true);
	public boolean getShowAlert() {
		return showAlert.get();
	}
	public void setShowAlert(boolean showAlert) {
		this.showAlert.set(showAlert);
	}

	/**
	 * Stays zero until updateLastAliveAction is called. Until then, elapsed time counts from the
	 * epoch, so any nonzero timeout is exceeded on the first run.
	 */
	private long lastAlive = 0;
	
	public void updateLastAliveAction() {
		this.lastAlive = System.currentTimeMillis();
	}
	
	@Override
	public void run() {
		log.trace("checkSessionTask start");
		if (gv.isViewer() || gv.getLoginUsr() == null) return;
		
		initalize();
		
		// When checkAlive has logged the user out, the login user is now null, so the server
		// session check is skipped.
		if (checkAlive()) return;
		
		checkSession();
	}
	
	protected boolean checkAlive() {
		// minutes since the last user action
		int elapsed = (int)( (System.currentTimeMillis() - lastAlive ) / 1000.0 / 60.0 );
		int timeout = Config.getInstance().getInt("mView/login/usertimeout", 0);
		if (timeout == 0) return false;
		if (elapsed > timeout) {
			// logout must run before the login user is cleared, because it returns early when
			// there is no login user.
			logout();
			gv.setLoginUsr(null);
			Platform.runLater(() -> {
				if (showAlert.get()) {
					// runLater moves the alert onto the FX thread because TimerTask.run executes
					// on the timer's thread. With a 30-minute timeout the second argument is 1799.
					MyFxAlert.showWarningBox("Logged out due to inactivity for a long time. Please log in again.", (timeout * 60) - 1);
				}
			});
			return true;
		}
		else {
			return false;
		}
	}
	
	protected boolean checkSession() {
		Pair<Boolean, String> checkSession = ServerChecker.checSession(gv.getLoginUsr());
		if (checkSession.getK()) {
			return false;
		}
		else {
			// A rejected session clears the user without calling logout. The alert's second
			// argument comes from checksessiontime: 5 gives 299, and the default 0 gives -1.
			int timeout = Config.getInstance().getInt("mView/login/checksessiontime", 0);
			gv.setLoginUsr(null);
			Platform.runLater(() -> {
				if (showAlert.get()) {
					MyFxAlert.showWarningBox("You have been logged out. Please log in again.", (timeout * 60) - 1);
				}
			});
			return true;
		}
	}

	protected void initalize() {
		String dbcon = Config.getInstance().getString("mView/mviewserver/db/connect", "jdbc:sqlserver://192.168.0.202:1433;DatabaseName=mView_mPacs");
		String dbusr = Config.getInstance().getString("mView/mviewserver/db/user", "sa");
		String dbpwd = Config.getInstance().getString("mView/mviewserver/db/password", "CHANGE_ME");
		dbmo = new DatabaseModel("MVIEW", dbcon, dbusr, dbpwd);
	}
	
	public void logout() {
		log.trace("checkSessionTask logout");
		if (gv.isViewer()) return;
		
		initalize();
		
		if (gv.getLoginUsr() == null) {
			log.trace("logout failed : no login user");
			return;
		}
		String id = gv.getLoginUsr().getId();
		if (id == null || id.isBlank()) {
			log.trace("logout failed : id is null or blank");
			return;
		}
		
		String strCurSessionID = gv.getLoginUsr().getSessionId();
		if (!ServerChecker.deleteSession(strCurSessionID)) {
			log.trace("logout failed : mv_delete_session failed");
		}
		log.trace("checkSessionTask logout success");
		return;
	}
}
