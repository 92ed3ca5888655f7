/*
 * Holds one toolbar group: an optional label, a toggle group that DynamicToolBar assigns to every
 * toggle button added to the group, an ordered item list and a visibility flag. Line-break and
 * spacer groups are recognised only by their ID prefix. The two width estimates feed the toolbar's
 * shrink loop, which compares them with the toolbar width.
 */
package elbelor.fx.toolbar;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.ToggleGroup;

/**
 * ToolBarGroup is a class to maintain a group with a label and many childrens of ToolBarItem
 *
 */
class ToolBarGroup {
    /**
     * DynamicToolBar builds these IDs as prefix plus the current group count, e.g. "LineBreak_3"
     * when three groups exist; any ID starting with a prefix is treated the same way.
     */
    public static final String LINE_BREAK = "LineBreak_";
    public static final String SPACER = "SPACER_";

    private String groupID;
    private boolean bVisible = true;
    private Label groupLabel = null;   // group label shown in UI
    private ToggleGroup togglegroup = new ToggleGroup(); // toogle group
    private List<ToolBarItem> children = new ArrayList<>();

    boolean isVisible() {
        return bVisible;
    }

    void setVisible(boolean bShow) {
        bVisible = bShow;
    }

    /**
     * Spacers and line breaks report visible content so the layout loops do not skip them; other
     * groups need a visible item or a visible label.
     */
    boolean hasVisibleChildren() {
        if (isSpacer()) return true;
        if (isLineBreak()) return true;

        // has visible iteam ?
        for (ToolBarItem child : children) {
            if (child.isVisible()) return true;
        }

        // has visible groupLabel ?
        if (groupLabel != null && groupLabel.isVisible()) return true;

        return false;
    }

    void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    String getGroupID() {
        return groupID;
    }

    /**
     * groupID must be set first, because startsWith on a null ID throws NullPointerException.
     */
    boolean isLineBreak() {
        return groupID.startsWith(LINE_BREAK);
    }

    boolean isSpacer() {
        return groupID.startsWith(SPACER);
    }

    void setGroupLabel(Label label) {
        this.groupLabel = label;
    }

    Label getGroupLabel() {
        return this.groupLabel;
    }

    void setGroupToggle(ToggleGroup togglegroup) {
        this.togglegroup = togglegroup;
    }

    ToggleGroup getGroupToggle() {
        return this.togglegroup;
    }

    final List<ToolBarItem> getChildren() { return children; }

    void addChild(ToolBarItem item) {
        children.add(item);
    }

    boolean hasChildren() {
        return !children.isEmpty();
    }

    /**
     * Example: label width 40 and two visible items of 30 give 40 + 30 + 30 + GROUP_GAP 7 = 107.
     */
    double calcWidth_group() {
        if (!isVisible() || !hasVisibleChildren()) return 0;
        if (isLineBreak() || isSpacer()) return 0;

        double width = 0;
        if (getGroupLabel() != null && getGroupLabel().isVisible())
            width += getGroupLabel().getWidth();

        for (ToolBarItem child : children) {
            if (child.isVisible())
                width += child.calcWidth();
        }

        width += DynamicToolBar.GROUP_GAP;
        return width;
    }

    /**
     * Each label and item adds ITEM_GAP, as updateLayout_individual does; the same group gives 42
     * + 32 + 32 = 106.
     */
    double calcWidth_individual() {
        if (!isVisible() || !hasVisibleChildren()) return 0;
        if (isLineBreak() || isSpacer()) return 0;

        double width = 0;
        if (getGroupLabel() != null && getGroupLabel().isVisible())
            width += getGroupLabel().getWidth() + DynamicToolBar.ITEM_GAP;

        for (ToolBarItem child : children) {
            if (child.isVisible())
                width += child.calcWidth() + DynamicToolBar.ITEM_GAP;
        }

        return width;
    }
}
