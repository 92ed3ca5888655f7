package elbelor.shortcut;

/**
 * One command name and the key text that starts it.
 */
public class ShortcutItem {
	private final String name;
	private final String key;

	public ShortcutItem(String name, String key) {
		this.name = name;
		this.key = key;
	}

	public String getName() { return name; }

	/** The text with the key appended in brackets: "OCR Search\n" gives "OCR Search\n(F1)". */
	public String addShortcut(String text) {
		return (text == null ? "" : text) + "(" + key + ")";
	}
}
