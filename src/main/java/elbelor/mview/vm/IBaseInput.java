/*
 * Declares input callbacks for arrow and paging keys, mouse buttons, movement, double click, wheel
 * and hotkeys. Every callback is an empty default, so implementers override only the events they
 * handle. onMouseWheel returns false unless overridden. _MSEVT names the mouse event kinds.
 */
package elbelor.mview.vm;

import elbelor.cmn.Hotkey;

public interface IBaseInput {
	public enum _MSEVT {
		LBDN,
		LBUP,
		MBDN,
		MBUP,
		RBDN,
		RBUP,
		DBLCLK,
		WHEEL, ;
	};

	interface IInputFeedbackListener {
		void feedback();
	}


	default void up() {}
	default void dn() {}
	default void lf() {}
	default void rt() {}
	default void pgDn() {}
	default void pgUp() {}
	default void end() {}
	default void home() {}


	default void onMouseLbDn(double x, double y) {}
	default void onMouseLbUp(double x, double y) {}
	default void onMouseMbDn(double x, double y) {}
	default void onMouseMbUp(double x, double y) {}
	default void onMouseRbDn(double x, double y) {}
	default void onMouseRbUp(double x, double y) {}
	default void onMouseDragged(double x, double y) {}
	default void onMouseMove(double x, double y) {}
	default void onMouseDblClick(double x, double y) {}
	default Boolean onMouseWheel(double delta, double x, double y) {return false;}

	default void onKeyDn(Hotkey hotkey) {}
	default void onKeyUp(Hotkey hotkey) {}

}
