package elbelor.fx;

import javafx.scene.control.PasswordField;
import javafx.scene.control.skin.TextFieldSkin;

/**
 * A PasswordField skin that shows the text instead of bullets (settings screens for admins).
 */
public class MyFxVisiblePasswordFieldSkin extends TextFieldSkin {
	public MyFxVisiblePasswordFieldSkin(PasswordField pf) {
		super(pf);
	}

	@Override
	protected String maskText(String txt) {
		return txt;
	}
}
