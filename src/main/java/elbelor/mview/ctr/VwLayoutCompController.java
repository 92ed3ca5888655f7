/*
 * Overrides tab-change handling so that a change made while a tab is being created runs
 * onTabCreated, while any other change updates the layout splitter and applies the selected tab's
 * layout type.
 */
package elbelor.mview.ctr;

import javafx.scene.control.Tab;

public class VwLayoutCompController extends VwLayoutContController {

    /**
     * Nothing shown sets this true; onTabChanged clears it after each change, so it applies to one
     * change only.
     */
    private boolean bTabChangedByCreating = false;

    //***********************************************************************************************************
    @Override
    protected void onTabChanged(Tab oldtab, Tab newtab) {

        if ( this.bTabChangedByCreating ) {
            onTabCreated(newtab);
        } else {
            // Update the layout splitter
            this.onLyApnResized();

            // change layout-type for the selected tab.
            changeLyType(newtab);
        }

        this.bTabChangedByCreating = false;
    }
    //***********************************************************************************************************
}
