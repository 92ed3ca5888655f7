package elbelor.util;

import javafx.stage.Screen;
import javafx.stage.Stage;

import elbelor.cmn.Config;

/**
 * Window positions kept in the settings.
 */
public class ScreenPositionUtil {
	private static final String KEY_LOGIN_POPUP = "mView/geometry/loginpopup/position";

	/**
	 * "x,y,w,h" of the stage in whole pixels, e.g. "100,50,1280,1024".
	 */
	public static String getStagePosition(Stage stg) {
		return String.format("%d,%d,%d,%d", Math.round(stg.getX()), Math.round(stg.getY()), Math.round(stg.getWidth()),
				Math.round(stg.getHeight()));
	}

	/**
	 * Remembers "x,y" of the login pop-up (saved with the next Config.Save).
	 */
	public static void saveLoginPopUpPosition(Stage stg) {
		Config.getInstance().setString(KEY_LOGIN_POPUP, String.format("%d,%d", Math.round(stg.getX()), Math.round(stg.getY())));
	}

	/**
	 * Puts the stage at the remembered place when that point is on a screen, else centres it.
	 */
	public static void loadLoginPopUpPosition(Stage stg) {
		String s = Config.getInstance().getString(KEY_LOGIN_POPUP, "");
		String[] p = s == null ? new String[0] : s.split(",");
		if (p.length >= 2) {
			double x = EtcUtil.safeCastDbl(p[0]);
			double y = EtcUtil.safeCastDbl(p[1]);
			if (!Screen.getScreensForRectangle(x, y, 1, 1).isEmpty()) {
				stg.setX(x);
				stg.setY(y);
				return;
			}
		}
		stg.centerOnScreen();
	}
}
