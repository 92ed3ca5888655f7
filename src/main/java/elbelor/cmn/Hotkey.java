/*
 * Holds one key code with its Ctrl, Alt and Shift flags, built directly or from a JavaFX KeyEvent,
 * and writes them as text joined by "+" in the fixed order Ctrl, Alt, Shift, then the key name.
 */
package elbelor.cmn;

import java.util.StringJoiner;

import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

/**
 * A key with its modifiers. toString() gives the text kept in the settings, e.g. "Shift+F3".
 */
public class Hotkey {
	private final KeyCode code;
	private final boolean ctrl;
	private final boolean alt;
	private final boolean shift;

	public Hotkey(KeyCode code) {
		this(code, false, false, false);
	}

	public Hotkey(KeyCode code, boolean ctrl, boolean alt, boolean shift) {
		this.code = code;
		this.ctrl = ctrl;
		this.alt = alt;
		this.shift = shift;
	}

	public static Hotkey fromKeyEvent(KeyEvent e) {
		return new Hotkey(e.getCode(), e.isControlDown(), e.isAltDown(), e.isShiftDown());
	}

	@Override
	public String toString() {
		StringJoiner sj = new StringJoiner("+");
		if (ctrl) sj.add("Ctrl");
		if (alt) sj.add("Alt");
		if (shift) sj.add("Shift");
		// A null code still adds an empty last part, so Ctrl alone with no code gives "Ctrl+".
		sj.add(code == null ? "" : code.getName());
		return sj.toString();
	}
}
