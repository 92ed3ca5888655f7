/*
 * Makes a split menu button act as a toggle. The selected property drives the "selected" CSS
 * pseudo-class and keeps the toggle group's choice in step. The group property moves the button
 * between groups' toggle lists. fire() flips the selection before running the action.
 */
package elbelor.fx;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;

/**
 * A SplitMenuButton that is also a Toggle: a click on the main part flips the selected state (as
 * a ToggleButton does) and fires the action; the arrow opens the menu.
 */
public class MyFxToggleSplitMenuButton extends SplitMenuButton implements Toggle {
	private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

	/**
	 * Runs on each change. Selecting makes the group pick this button, which deselects the
	 * previous one. Deselecting clears the group only when this button was its pick.
	 */
	private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected", false) {
		@Override
		protected void invalidated() {
			boolean b = get();
			pseudoClassStateChanged(SELECTED, b);
			ToggleGroup tg = getToggleGroup();
			if (tg != null) {
				if (b)
					tg.selectToggle(MyFxToggleSplitMenuButton.this);
				else if (tg.getSelectedToggle() == MyFxToggleSplitMenuButton.this)
					tg.selectToggle(null);
			}
		}
	};

	private final ObjectProperty<ToggleGroup> toggleGroup = new SimpleObjectProperty<>(this, "toggleGroup") {
		private ToggleGroup old = null;

		@Override
		protected void invalidated() {
			// Leaving the old group first keeps the button in at most one group's list, and the
			// contains check avoids adding it twice.
			if (old != null)
				old.getToggles().remove(MyFxToggleSplitMenuButton.this);
			old = get();
			if (old != null && !old.getToggles().contains(MyFxToggleSplitMenuButton.this))
				old.getToggles().add(MyFxToggleSplitMenuButton.this);
		}
	};

	@Override
	public void fire() {
		if (!isDisabled()) {
			// The flip comes before super.fire(), so action handlers already see the new state.
			setSelected(!isSelected());
			super.fire();
		}
	}

	@Override
	public ToggleGroup getToggleGroup() {
		return toggleGroup.get();
	}

	@Override
	public void setToggleGroup(ToggleGroup tg) {
		toggleGroup.set(tg);
	}

	@Override
	public ObjectProperty<ToggleGroup> toggleGroupProperty() {
		return toggleGroup;
	}

	@Override
	public boolean isSelected() {
		return selected.get();
	}

	@Override
	public void setSelected(boolean b) {
		selected.set(b);
	}

	@Override
	public BooleanProperty selectedProperty() {
		return selected;
	}
}
