package elbelor.vm;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interaction modes of the layout screens: the stage mode (select, annotation, segmentation),
 * what each mouse button and the wheel do, optionally per modifier-key combination.
 * A button in mode DFT does what the stage mode says.
 */
public class StageModeMgr {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	/** SEL select/view, AMS annotation and measurement, SGA/SGE segmentation add/edit */
	public enum StageMode { SEL, AMS, SGA, SGE }
	/** DFT stage default, SRL scroll, ZOOM, PAN, BRT brightness/contrast, MAG magnifier, SLP slice position */
	public enum MouseMode { DFT, SRL, ZOOM, PAN, BRT, MAG, SLP }
	public enum WheelMode { SCROLL, ZOOM }
	public enum Modifier { SHIFT, CTRL, ALT }

	public interface IModeChangeListener {
		void onStageModeChanged(StageMode mode);
		void onLeftMouseModeChanged(MouseMode mode);
		void onMiddleMouseModeChanged(MouseMode mode);
		void onRightMouseModeChanged(MouseMode mode);
		void onMouseWheelModeChanged(WheelMode mode);
	}

	private static StageModeMgr instance = null;
	public static synchronized StageModeMgr getInstance() {
		if (instance == null) instance = new StageModeMgr();
		return instance;
	}

	private static final EnumSet<Modifier> NONE = EnumSet.noneOf(Modifier.class);

	private StageMode stageMode = StageMode.SEL;
	private Map<EnumSet<Modifier>, MouseMode> lbModes = new HashMap<>();
	private Map<EnumSet<Modifier>, MouseMode> mbModes = new HashMap<>();
	private Map<EnumSet<Modifier>, MouseMode> rbModes = new HashMap<>();
	private Map<EnumSet<Modifier>, WheelMode> whModes = new HashMap<>();
	private IModeChangeListener listener = null;

	private StageModeMgr() {
		lbModes.put(NONE, MouseMode.DFT);
		mbModes.put(NONE, MouseMode.PAN);
		rbModes.put(NONE, MouseMode.BRT);
		whModes.put(NONE, WheelMode.SCROLL);
		whModes.put(EnumSet.of(Modifier.CTRL), WheelMode.ZOOM);
	}

	public static EnumSet<Modifier> Modifier(MouseEvent e) {
		return modifier(e.isShiftDown(), e.isControlDown(), e.isAltDown());
	}

	public static EnumSet<Modifier> Modifier(ScrollEvent e) {
		return modifier(e.isShiftDown(), e.isControlDown(), e.isAltDown());
	}

	private static EnumSet<Modifier> modifier(boolean shift, boolean ctrl, boolean alt) {
		EnumSet<Modifier> set = EnumSet.noneOf(Modifier.class);
		if (shift) set.add(Modifier.SHIFT);
		if (ctrl) set.add(Modifier.CTRL);
		if (alt) set.add(Modifier.ALT);
		return set;
	}

	public void setListener(IModeChangeListener l) { listener = l; }

	public StageMode getStageMode() { return stageMode; }

	/** A new stage mode puts the left button back to the stage default. */
	public void setStageMode(StageMode mode) {
		stageMode = mode;
		lbModes.put(NONE, MouseMode.DFT);
		if (listener != null) {
			listener.onStageModeChanged(mode);
			listener.onLeftMouseModeChanged(MouseMode.DFT);
		}
	}

	/** True when the stage is in mode and the left button (no modifier) does the stage default. */
	public boolean IsLeftMouseDefault(StageMode mode) {
		return stageMode == mode && lbModes.get(NONE) == MouseMode.DFT;
	}

	// a mode set for the exact modifier set, else the one for no modifier
	private static <T> T get(Map<EnumSet<Modifier>, T> modes, EnumSet<Modifier> modifier) {
		T t = (modifier == null) ? null : modes.get(modifier);
		return t != null ? t : modes.get(NONE);
	}

	public MouseMode getLeftMouseMode(EnumSet<Modifier> modifier) { return get(lbModes, modifier); }
	public MouseMode getMiddleMouseMode(EnumSet<Modifier> modifier) { return get(mbModes, modifier); }
	public MouseMode getRightMouseMode(EnumSet<Modifier> modifier) { return get(rbModes, modifier); }
	public WheelMode getWheelMode(EnumSet<Modifier> modifier) { return get(whModes, modifier); }

	public void setLeftMouseMode(MouseMode mode) {
		lbModes.put(NONE, mode);
		if (listener != null) listener.onLeftMouseModeChanged(mode);
	}

	public void setMiddleMouseMode(MouseMode mode) {
		mbModes.put(NONE, mode);
		if (listener != null) listener.onMiddleMouseModeChanged(mode);
	}

	public void setRightMouseMode(MouseMode mode) {
		rbModes.put(NONE, mode);
		if (listener != null) listener.onRightMouseModeChanged(mode);
	}

	/** Wheel modes per modifier set; the entries given replace the ones held. */
	public void setWheelMode(Map<EnumSet<Modifier>, WheelMode> modes) {
		whModes.putAll(modes);
		if (listener != null) listener.onMouseWheelModeChanged(get(whModes, NONE));
	}
}
