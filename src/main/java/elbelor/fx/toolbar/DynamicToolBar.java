package elbelor.fx.toolbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.ToggleButton;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamicToolBar is a customized ToolBar in JavaFX
 * <p>
 * The layout of toolbar items are organized in terms of groups.
 * Each group can be addGroup(...)|addItem(...)|addLineBreak(...)|addSpacer(...)
 * into the use of the DynamicToolBar object.
 * <p>
 * The following function call will do a automatic layout to fit the size of this DynamicToolBar
 * <ul>
 *     <li>setItemSize</li>
 *     <li>setShowText</li>
 *     <li>updateLayout</li>
 * </ul>
 */
public class DynamicToolBar extends javafx.scene.layout.Pane {
    public enum APPLY_LINE_BREAK { noUse, Smart, Always }

    protected static Logger log = LoggerFactory.getLogger(DynamicToolBar.class);
    // layout parameters
    static final int LABEL_HGAP = 10;
    static final int GROUP_GAP = 7;
    static final int ITEM_GAP = 2;
    static final int SPLIT_BUTTON_WIDTH = 30;
    static final int MINIMUM_ITEM_SIZE = 20;

    // toolbar items
    LinkedHashMap<String, ToolBarGroup> groups = new LinkedHashMap<>();
    /**
     * Synchronized, unlike groups.
     */
    Map<String, MenuItem> mapMenu = Collections.synchronizedMap(new HashMap<>());

    // layout
    APPLY_LINE_BREAK USE_LINE_BREAK = APPLY_LINE_BREAK.Always;
    boolean bUSE_LAYOUT_GROUP = true;
    boolean bSHOW_TEXT = true;
    boolean bAUTO_SHRINK = true;

    javafx.beans.property.BooleanProperty showText = new javafx.beans.property.SimpleBooleanProperty(true);
    javafx.beans.property.DoubleProperty itemHeight = new javafx.beans.property.SimpleDoubleProperty(1);
    /**
     * -1 means each item keeps its own widest size, see updateItemSize.
     */
    javafx.beans.property.DoubleProperty itemWidth = new javafx.beans.property.SimpleDoubleProperty(-1);
    /**
     * Working height; auto-shrink may lower it below itemHeight, and it sets the toolbar min
     * height.
     */
    double calcItemHeight = 1;

    public DynamicToolBar() {
        setPadding(new Insets(2, GROUP_GAP, 2, GROUP_GAP));
    }

    /**
     * Add a group to the toolbar.
     * @param groupID    The ID of the group to be added.
     * @param groupLabel The 'Label' of the group to be added
     */
    public void addGroup(String groupID, Label groupLabel) {
        // add it if group does not exists
        if (!groups.containsKey(groupID)) {
            ToolBarGroup group = new ToolBarGroup();
            group.setGroupID(groupID);
            group.setGroupLabel(groupLabel);

            // If label exists, give it a padding space
            if (group.getGroupLabel() != null) {
                group.getGroupLabel().setPadding(new Insets(0, LABEL_HGAP, 0, LABEL_HGAP));
                // A label graphic must be an ImageView or null; any other node type throws
                // ClassCastException.
                ImageView iv = (ImageView) group.getGroupLabel().getGraphic();
                if (iv != null) {
                    ColorAdjust ca = new ColorAdjust();
                    ca.setBrightness(0.9);
                    iv.setEffect(ca);
                }
            }

            // add to the list
            groups.put(groupID, group);
        }
    }

    /**
     * Add an item to the group
     * @param groupID    The ID of the group to be added.
     * @param controlID  The ID of the control to be added.
     * @param control    The control to be added.
     */
    public void addItem(String groupID, String controlID, Region control) {
        addItem_imp(groupID, controlID, control, false);
    }

    /**
     * Add an inverse effected item to the group
     * @param groupID
     * @param controlID
     * @param control
     */
    public void addInverseItem(String groupID, String controlID, Region control) {
        addItem_imp(groupID, controlID, control, true);
    }

    /**
     * A common implementation of addItem and addInverseItem
     * @param groupID
     * @param controlID
     * @param control
     * @param bInverse
     */
    private void addItem_imp(String groupID, String controlID, Region control, boolean bInverse) {
        // Create group if it does not exists
        if (!groups.containsKey(groupID)) {
            addGroup(groupID, null);
        }

        // This overwrites any ID the control already had, and find() and getItem() look items up
        // by this ID.
        control.setId(controlID);   // translate the controlID to control's ID

        ImageView iv = null;
        if (control instanceof ButtonBase) {
            // Same rule for button graphics: ImageView or null only.
            iv = (ImageView)((ButtonBase) control).getGraphic();
        }

        if (bInverse && iv != null) {
            ColorAdjust ca = new ColorAdjust();
            ca.setBrightness(0.9);
            iv.setEffect(ca);
        }

        String text = "";
        // add listener to button width change
        if (control instanceof ButtonBase) {
            ButtonBase btn = (ButtonBase)control;
            // The text is captured once at add time; later changes to the button text are not
            // recorded in the ToolBarItem.
            text = btn.getText();
            // The icon follows the button size, capped at 24 with a 2 px margin. For example, a 30
            // x 22 button gets a 20 x 20 icon. The height is read at the moment the width changes.
            btn.widthProperty().addListener((obs, oldWidth, newWidth) -> {
                double buttonWidth = newWidth.doubleValue();
                double buttonHeight = btn.getHeight();
                // assume button has icon
                ImageView icon = (ImageView)btn.getGraphic();
                if (icon != null) {
                    icon.setPreserveRatio(true);
                    icon.setFitWidth(Math.min(24, Math.min(buttonWidth - 2, buttonHeight - 2)));
                    icon.setFitHeight(Math.min(24, Math.min(buttonWidth - 2, buttonHeight - 2)));
                }
            } );
        }

        // add to toggle group if the control is of a toggle button
        if (control instanceof ToggleButton) {
            ToggleButton toggle = (ToggleButton)control;
            // Toggle buttons in the same group share one ToggleGroup, so at most one of them is
            // selected.
            toggle.setToggleGroup(groups.get(groupID).getGroupToggle());
        }

        groups.get(groupID).addChild(new ToolBarItem(control, text));
    }

    /**
     * Add a line break, will create a pho group 'LineBreak_#' without any children
     */
    public void addLineBreak() {
        // The suffix is the current group count. With 3 groups this gives "LineBreak_3". The count
        // rises after each new group, so the suffixes do not repeat.
        addGroup(String.format("%s%d", ToolBarGroup.LINE_BREAK, groups.size()), null);
    }

    /**
     * add a spacer
     */
    public void addSpacer() {
        addGroup(String.format("%s%d", ToolBarGroup.SPACER, groups.size()), null);
    }

    /**
     * Get the current line break method.
     * @return APPLY_LINE_BREAK
     */
    public APPLY_LINE_BREAK getLineBreak() {
        return USE_LINE_BREAK;
    }

    /**
     * Set the method of using line break
     * @param useLineBreak
     */
    public void setLineBreak(APPLY_LINE_BREAK useLineBreak) {
        // No relayout happens here; the new mode applies on the next updateLayout.
        USE_LINE_BREAK = useLineBreak;
    }

    /**
     * Set layout by Group
     */
    public void setLayoutGroup() {
        bUSE_LAYOUT_GROUP = true;
        updateLayout();
    }

    /**
     * Set layout by Individual toolbar item
     */
    public void setLayoutIndividual() {
        bUSE_LAYOUT_GROUP = false;
        updateLayout();
    }

    /**
     * Use text mode on toolbar
     * @param bShowText
     */
    public void setShowText(Boolean bShowText) {
        showText.set(bShowText);
        // bSHOW_TEXT may have been forced off by auto-shrink, so the comparison is against the
        // working value, not the last request. A null argument fails when it is unboxed.
        if (bSHOW_TEXT == bShowText) return;

        bSHOW_TEXT = bShowText;
        updateLayout();
    }

    /**
     * getItem(String id) is to return the Region 'node' if exists in this toolbar.
     * @param id
     * @return Region
     */
    public Region getItem(String id) {
        // Groups are searched in insertion order; if an ID is repeated across groups, the first
        // match wins.
        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarItem item = find(entry.getKey(), id);
            if (item != null) return item.getRegion();
        }
        log.trace("MyFxDynamicToolBar getItem failed. item '{}' not found", id);
        return null;
    }

    /**
     * getGroupItems(String groupID) is to return ToolBarItem list of a specific group id.
     * @param groupID
     * @return List<ToolBarItem>
     */
    public List<ToolBarItem> getGroupItems(String groupID) {
        if (!groups.containsKey(groupID)) {
            log.trace("MyFxDynamicToolBar getGroupItems failed. group not found");
            return null;
        }

        ToolBarGroup group = groups.get(groupID);
        // This returns the group's live list, so changes to it alter the toolbar contents.
        return group.getChildren();
    }

    /**
     * getAllItem() is to retrun all Region ToolBarItems
     * @return List<Region>
     */
    public List<Region> getAllItems() {
        List<Region> items = new ArrayList<>();

        // go through all groups
        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup curGroup = entry.getValue();

            // add group label to the list
            if (curGroup.getGroupLabel() != null)
                items.add(curGroup.getGroupLabel());

            if (curGroup.hasChildren()) {
                // add all children to the list
                for (ToolBarItem curItem : curGroup.getChildren())
                    items.add(curItem.getRegion());
            }
        }
        return items;
    }

    /**
     * To add a MenuItem which is not for toolbar layout,
     * it can be used to PopupMenu of a specific Button,
     * a customized Dialog, or even menubar of the application.
     *
     * @param sid
     * @param menu
     */
    public void addMenuItem(String sid, MenuItem menu) {
        menu.setId(sid);
        // An existing entry with the same sid is replaced.
        mapMenu.put(sid, menu);
    }

    /**
     * To get the MenuItem with it ID as 'sid'
     * @param sid
     * @return MenuItem of this id
     */
    public MenuItem getMenu(String sid) {
        return mapMenu.get(sid);
    }

    /**
     * Hide or show a whole 'Group'
     * @param groupID
     * @param bVisible
     */
    public void setGroupVisible(String groupID, boolean bVisible) {
        if (!groups.containsKey(groupID)) {
            log.trace("MyFxDynamicToolBar setVisible failed. group not found");
            return;
        }
        ToolBarGroup group = groups.get(groupID);
        group.setVisible(bVisible);
        // Every call relayouts, so switching several groups runs one layout per call.
        updateLayout();
    }

    /**
     * Set normal group
     */
    public void setNormalGroups() {
        // Group IDs that were never added are only logged and skipped.
        setGroupVisible("Report", true);
        setGroupVisible("Compare", true);
        setGroupVisible("Split", true);
        setGroupVisible("Layout", true);

        setGroupVisible("MPRTool", false);
        setGroupVisible("MPRLayout", false);
    }

    /**
     * Set MPR toolbar
     */
    public void setMPRGroups() {
        setGroupVisible("MPRTool", true);
        setGroupVisible("MPRLayout", true);

        setGroupVisible("Report", false);
        setGroupVisible("Compare", false);
        setGroupVisible("Split", false);
        setGroupVisible("Layout", false);
    }

    /**
     * To set the width and height to be the maximum size of each toolbar item
     * @param width
     * @param height
     */
    public void setItemSize(double width, double height) {
        itemWidth.setValue(width);
        itemHeight.setValue( Math.max(1, height) );

        // Resets the working height to the requested one so shrinking restarts from the full size.
        // Height is clamped to at least 1, but width is not: a negative width keeps each item's
        // own widest size.
        calcItemHeight = itemHeight.get();
        updateItemSize(itemWidth.get(), itemHeight.get());
        updateLayout();
    }

    /**
     * update all group items with the width and height
     * if either meets negtive value, then the maximum values of width and height are reserved
     * @param width
     * @param height
     */
    protected void updateItemSize(double width, double height) {
        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup curGroup = entry.getValue();

            // if group has a label, then check if it should be 'text mode' and use it
            if (curGroup.getGroupLabel() != null && curGroup.getGroupLabel().getGraphic() != null) {
                // In non-text mode the graphic is also unmanaged, so it takes no space, and the
                // label text is centered.
                curGroup.getGroupLabel().getGraphic().setVisible(bSHOW_TEXT);
                curGroup.getGroupLabel().getGraphic().setManaged(bSHOW_TEXT);
                curGroup.getGroupLabel().setContentDisplay(bSHOW_TEXT ? ContentDisplay.TOP : ContentDisplay.CENTER);
            }

            // Width and height are applied to every item; a split button gets 30 extra for its
            // arrow, so width 40 becomes 70.
            if (!(width < 0 || height < 0)) {
                // set all children same size
                for (ToolBarItem child : curGroup.getChildren()) {
                    // A 1x1 minimum lets items shrink below their content size.
                    child.getRegion().setMinSize(1, 1);
                    if (child.getRegion() instanceof SplitMenuButton) {
                        child.getRegion().setPrefSize(width + SPLIT_BUTTON_WIDTH, height);
                        child.getRegion().setMaxSize(width + SPLIT_BUTTON_WIDTH, height);
                    } else {
                        child.getRegion().setPrefSize(width, height);
                        child.getRegion().setMaxSize(width, height);
                    }
                }
            } else {
                for (ToolBarItem child : curGroup.getChildren()) {
                    child.getRegion().setMinSize(1, 1);
                    if (child.getRegion() instanceof SplitMenuButton) {
                        child.getRegion().setPrefSize(child.getMaxWidth(), height);
                        child.getRegion().setMaxSize(child.getMaxWidth(), height);
                    } else {
                        child.getRegion().setPrefSize(child.getMaxWidth(), height);
                        child.getRegion().setMaxSize(child.getMaxWidth(), height);
                    }

                    // apply the most reserved width
                    child.getRegion().setPrefWidth(child.getMaxWidth());
                }
            }
        }
    }

    public void updateLayout() {
        // Sizes are settled first, then rows are built from them.
        if (bAUTO_SHRINK) {
            if (bUSE_LAYOUT_GROUP)
                autoResize_group();
            else
                autoResize_individual();
        }

        updateLayout_imp();
    }

    // add items to UI
    protected void updateLayout_imp() {
        // initialize the height of the toolbar to fix the parent
        setMinHeight(1);
        Parent parent = this.getParent();
        if (parent != null && parent instanceof Region) {
            Region parentRgn = (Region) parent;
            parentRgn.setMinHeight(1);
        }

        // update to the scene's root to make these sizes take effect
        if (getScene() != null && getScene().getRoot() != null) {
            getScene().getRoot().layout();
        }

        //
        // start doing layout
        //
        getChildren().clear();
        int layout_line = 1;
        if (bUSE_LAYOUT_GROUP)
            layout_line = updateLayout_group();
        else
            layout_line = updateLayout_individual();

        // update to the scene's root to make these sizes take effect
        if (getScene() != null && getScene().getRoot() != null) {
            getScene().getRoot().layout();
        }

        // update the minimum height of the toolbar
        double min_height = getHeight();

        // Height comes from the row count and the working item height, not from measured content.
        // For example, 2 rows of 32 give 2 * (32 + 2) = 68. Toolbar padding is not added.
        min_height = Math.max(1, layout_line * (calcItemHeight + ITEM_GAP));
        // for button of height == widget, then it needs exact size
        setMinHeight(min_height);
        setPrefHeight(min_height);

        // update the minimum height of the toolbar's parent
        if (parent != null && parent instanceof Region) {
            Region parentRgn = (Region) parent;
            parentRgn.setMinHeight(min_height);
        }
    }

    //
    // return the minimum width of the toolbar if use updateLayout_group()
    //
    private double calcWidth_group() {
        double maxWidth = 0.0;
        double cur_width = 0;
        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup group = entry.getValue();

            // Spacers add no width.
            if (group.isSpacer()) continue;

            // Each break starts a new estimated row even in Smart mode, and the widest row is
            // used.
            if (USE_LINE_BREAK != APPLY_LINE_BREAK.noUse && group.isLineBreak()) {
                maxWidth = Math.max(maxWidth, cur_width);
                cur_width = 0;
                continue;
            }

            cur_width += group.calcWidth_group();
        }
        maxWidth = Math.max(maxWidth, cur_width);
        return maxWidth;
    }

    //
    // check and update group width
    // make sure most groups can be included in one row
    //
    private boolean autoResize_group() {
        if (!bAUTO_SHRINK) return false;

        calcItemHeight = itemHeight.get();
        bSHOW_TEXT = showText.get();

        // Below MINIMUM_ITEM_SIZE nothing is resized at all, so items keep whatever size they had
        // before.
        if (calcItemHeight < MINIMUM_ITEM_SIZE) return false;

        updateItemSize(itemWidth.get(), calcItemHeight);
        // calcWidth_group reads widths from the last layout pass, so a layout is needed after
        // every size change before measuring.
        layout();

        final int MOE = 5;
        final int STEP = 5;
        double toolbar_width = getWidth();
        double calc_total_width = calcWidth_group();

        // detect if current 'layout' is fit
        while (toolbar_width - MOE < calc_total_width) {
            if (calcItemHeight - STEP < MINIMUM_ITEM_SIZE) return true;

            calcItemHeight = calcItemHeight - STEP;
            // Text mode turned off here lasts only until the next resize pass, which reloads it
            // from showText.
            bSHOW_TEXT = false;
            updateItemSize(calcItemHeight, calcItemHeight);
            layout();
            calc_total_width = calcWidth_group();
        }

        return true;
    }

    //
    // return the minimum width of the toolbar if use updateLayout_individual()
    //
    private double calcWidth_individual() {
        double maxWidth = 0.0;
        double cur_width = 0;
        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup group = entry.getValue();

            if (group.isSpacer()) continue;

            if (USE_LINE_BREAK != APPLY_LINE_BREAK.noUse && group.isLineBreak()) {
                maxWidth = Math.max(maxWidth, cur_width);
                cur_width = 0;
                continue;
            }

            cur_width += group.calcWidth_individual();
        }
        maxWidth = Math.max(maxWidth, cur_width);
        return maxWidth;
    }

    //
    // check and update group width
    // make sure most groups can be included in one row
    //
    private boolean autoResize_individual() {
        if (!bAUTO_SHRINK) return false;

        calcItemHeight = itemHeight.get();
        bSHOW_TEXT = showText.get();

        if (calcItemHeight < MINIMUM_ITEM_SIZE) return false;

        updateItemSize(itemWidth.get(), calcItemHeight);
        layout();

        final int MOE = 5;
        final int STEP = 5;
        double toolbar_width = getWidth();
        double calcwidth = calcWidth_individual();

        // detect if current 'layout' is fit
        while (toolbar_width - MOE < calcwidth) {
            if (calcItemHeight - STEP < MINIMUM_ITEM_SIZE) return true;

            calcItemHeight = calcItemHeight - STEP;
            bSHOW_TEXT = false;
            updateItemSize(calcItemHeight, calcItemHeight);
            layout();
            calcwidth = calcWidth_individual();
        }

        return true;
    }

    /**
     * update toolbar layout mode: use group
     * @return
     */
    private int updateLayout_group() {
        double toolbar_width = getWidth();

        VBox vbox = new VBox();
        getChildren().add(vbox);

        double cur_width = 0;
        HBox hline = new HBox();
        // Only the first row gets a preferred width, which lets a spacer in that row grow and push
        // later groups to the right end.
        hline.setPrefWidth(toolbar_width - 2 * 2);
        hline.setSpacing(GROUP_GAP);
        vbox.getChildren().add(hline);

        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup curGroup = entry.getValue();

            if ( !curGroup.isVisible() || !curGroup.hasVisibleChildren() ) continue;

            if (curGroup.isSpacer()) {
                // A zero-size region with Hgrow ALWAYS takes up all leftover row width.
                Region space = new Region();
                space.setMinSize(0, 0);
                space.setPrefSize(0, 0);
                HBox.setHgrow(space, Priority.ALWAYS);

                // add to the row
                hline.getChildren().add(space);
                continue;
            }

            // Smart breaks only once the row is at least half full; with width 800 and 400 already
            // used it breaks. noUse ignores break groups entirely.
            if ( USE_LINE_BREAK != APPLY_LINE_BREAK.noUse && curGroup.isLineBreak()
                    && (USE_LINE_BREAK == APPLY_LINE_BREAK.Always
                        || (USE_LINE_BREAK == APPLY_LINE_BREAK.Smart
                            && toolbar_width / 2 <= cur_width) ) ) {
                // go to next row if meets line-break and smart + overhalf or always
                cur_width = 0;
                hline = new HBox();
                hline.setSpacing(GROUP_GAP);
                vbox.getChildren().add(hline);
                continue;
            }

            HBox hgroup = new HBox();
            hline.getChildren().add(hgroup);

            // add group label
            if (curGroup.getGroupLabel() != null && curGroup.getGroupLabel().isVisible()) {
                hgroup.getChildren().add(curGroup.getGroupLabel());
            }

            // go through every item inside a group, add it to the 'hgroup'
            for (ToolBarItem child : curGroup.getChildren()) {
                if (child.isVisible()) {
                    child.setShowText(bSHOW_TEXT);  // update current text mode
                    hgroup.getChildren().add(child.getRegion());
                }
            }

            // update layout
            layout();

            double group_width = hgroup.getWidth();
            if (cur_width + (group_width + GROUP_GAP) >= toolbar_width) {
                hline.getChildren().remove(hgroup); // remove this group
                // reset the accumulated width for the new line
                cur_width = 0;

                // add a new line
                hline = new HBox();
                hline.setSpacing(GROUP_GAP);
                vbox.getChildren().add(hline);

                // add the group to the current line
                hline.getChildren().add(hgroup);
            }
            cur_width += group_width + GROUP_GAP;
        }

        // remove the empty row
        if (hline.getChildren().isEmpty()) {
            vbox.getChildren().remove(hline);
        }

        // The row count decides the toolbar's min height.
        return vbox.getChildren().size();
    }

    /**
     * updateLayout of each individual toolbar item.
     * This function will consume more run time if there are many toolbar items exist.
     *
     * @return {int} number of lines.
     */
    private int updateLayout_individual() {
        double toolbarWidth = getWidth();

        // a VBox to hold multiple HBoxes, each representing a line in the toolbar
        VBox vbox = new VBox();
        getChildren().add(vbox);

        // Create first line HBox (subtract padding) and add it to the vbox
        HBox currentLine = new HBox();
        currentLine.setPrefWidth(toolbarWidth - 2 * 2);
        currentLine.setSpacing(ITEM_GAP);
        vbox.getChildren().add(currentLine);

        double currentWidth = 0;

        for (Map.Entry<String, ToolBarGroup> entry : groups.entrySet()) {
            ToolBarGroup group = entry.getValue();

            if (!group.isVisible() || !group.hasVisibleChildren()) {
                continue;
            }

            if (group.isSpacer()) {
                Region space = new Region();
                space.setMinSize(0, 0);
                space.setPrefSize(0, 0);
                HBox.setHgrow(space, Priority.ALWAYS);
                currentLine.getChildren().add(space);
                continue;
            }

            // Check for line break
            if (USE_LINE_BREAK != APPLY_LINE_BREAK.noUse && group.isLineBreak() &&
                    (USE_LINE_BREAK == APPLY_LINE_BREAK.Always ||
                            (USE_LINE_BREAK == APPLY_LINE_BREAK.Smart && toolbarWidth / 2 <= currentWidth))) {
                currentLine = new HBox();
                currentLine.setSpacing(ITEM_GAP);
                vbox.getChildren().add(currentLine);
                currentWidth = 0;
                continue;
            }

            // Add group label to the currentLine if visible
            if (group.getGroupLabel() != null && group.getGroupLabel().isVisible()) {
                Region rgn = group.getGroupLabel();
                // CSS and layout are applied first so the measured bounds match the region's
                // current content and styling.
                rgn.applyCss();
                rgn.layout();
                double itemWidth = rgn.getBoundsInParent().getWidth();
                if (currentWidth + itemWidth > toolbarWidth) {
                    currentLine = new HBox();
                    currentLine.setSpacing(ITEM_GAP);
                    vbox.getChildren().add(currentLine);
                    currentWidth = 0;
                }
                currentLine.getChildren().add(rgn);
                currentWidth += itemWidth + ITEM_GAP;
            }

            // Add items to the current line
            for (ToolBarItem item : group.getChildren()) {
                if (!item.isVisible()) continue;

                item.setShowText(bSHOW_TEXT);
                Region rgn = item.getRegion();
                rgn.applyCss();
                rgn.layout();
                double itemWidth = rgn.getBoundsInParent().getWidth();
                // Wraps when the item would pass the toolbar width. The gap is only added after
                // placing, so an item may end exactly at the edge.
                if (currentWidth + itemWidth > toolbarWidth) {
                    currentLine = new HBox();
                    currentLine.setSpacing(ITEM_GAP);
                    vbox.getChildren().add(currentLine);
                    currentWidth = 0;
                }
                currentLine.getChildren().add(rgn);
                currentWidth += itemWidth + ITEM_GAP;
            }
        }

        // Remove any empty lines that may have been added
        if (currentLine.getChildren().isEmpty()) {
            vbox.getChildren().remove(currentLine);
        }

        // Update the layout
        layout();

        // Return the number of lines (HBoxes) that were added
        return vbox.getChildren().size();
    }

    private ToolBarItem find(String groupID, String controlID) {
        if (!groups.containsKey(groupID)) {
            log.trace("MyFxDynamicToolBar find failed. group not found");
            return null;
        }

        ToolBarGroup group = groups.get(groupID);
        for (ToolBarItem child : group.getChildren()) {
            // Objects.equals allows controls without an ID.
            if (Objects.equals(child.getRegion().getId(), controlID)) {
                return child;
            }
        }

        return null;
    }


}
