package elbelor.shortcut;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * The program's keyboard shortcuts by screen group and command name, for showing them on buttons.
 * The keys are the ones the screens' key filters handle.
 */
public class Shortcuts {
	public enum Group { MVIEW }

	private static final Shortcuts instance = new Shortcuts();
	public static Shortcuts getInstance() {
		return instance;
	}

	private final Map<Group, Map<String, ShortcutItem>> map = new EnumMap<>(Group.class);

	private Shortcuts() {
		// the worklist and layout scenes start the OCR search on F1
		add(Group.MVIEW, new ShortcutItem("OCR Search", "F1"));
	}

	private void add(Group g, ShortcutItem item) {
		map.computeIfAbsent(g, k -> new HashMap<>()).put(item.getName(), item);
	}

	/** null when the command has no shortcut. */
	public ShortcutItem getShortcut(Group g, String name) {
		Map<String, ShortcutItem> m = map.get(g);
		return m == null ? null : m.get(name);
	}
}
