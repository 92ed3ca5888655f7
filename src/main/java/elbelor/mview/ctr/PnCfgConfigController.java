/*
 * Shows the shared configuration tree in an editable tree table with key, value, type, default and
 * description columns for each config item. Columns are built once in initialize. The root is then
 * taken from the Config singleton at start and again each time the pane is shown. Edits in the
 * value, default and description columns write straight into the item and raise the changed flag,
 * and that flag is what enables the apply button. The auto-fit button resizes every column from an
 * estimated text width.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.TextFieldTreeTableCell;
import javafx.scene.control.cell.TreeItemPropertyValueFactory;

import elbelor.cmn.Config;
import elbelor.fx.MyFxSceneController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnCfgConfigController extends MyFxSceneController {
	protected static Logger log = LoggerFactory.getLogger(PnCfgConfigController.class);
	
	@FXML private Button fxApplyBtn;
	@FXML private Button btnAutoFit;
	@FXML private TreeTableView<Config.ConfigItem> treeCfg;

	/**
	 * Set to true by any committed edit whose text differs from the old text; its listener keeps
	 * the apply button disabled while it is false.
	 */
	protected BooleanProperty changed =  new SimpleBooleanProperty(false);
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		initCfgTable();
		refreshCfgTable();

		fxApplyBtn.setOnAction( e-> {onApply();});
		btnAutoFit.setOnAction( e-> {autoFitColumns(treeCfg);});
		
		changed.addListener(b ->fxApplyBtn.setDisable(!changed.get()));
		// The listener fires only on a change, so the button's starting state has to be set here
		// by hand.
		fxApplyBtn.setDisable(true);
	}

	@Override
	public void afterInit() {
	}
	
	@Override
	public void onShown(boolean bShow) {
		// Re-reading the root each time the pane is shown picks up a different root if Config now
		// returns one.
		if (bShow) refreshCfgTable();
	}
	
	public boolean hasChanged() {
		return changed.get();
	}

	public void onApply() {
		if (!hasChanged()) return;

	}
	
	
	protected void initCfgTable() {
		TreeTableColumn<Config.ConfigItem,String> ttcKey = new TreeTableColumn<>("Key");
		ttcKey.setCellValueFactory(new TreeItemPropertyValueFactory<>("key"));
		ttcKey.setEditable(false);
		ttcKey.setPrefWidth(120f);

		// create value column
		TreeTableColumn<Config.ConfigItem,String> ttcValue = new TreeTableColumn<>("Value");
		ttcValue.setCellValueFactory(new TreeItemPropertyValueFactory<>("value"));
		ttcValue.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		ttcValue.setPrefWidth(205f);
		ttcValue.setOnEditCommit(t -> {
			// The comparison ignores case, so changing only letter case (e.g. "true" to "TRUE") is
			// not stored and does not mark the table changed.
			if (!t.getOldValue().equalsIgnoreCase(t.getNewValue())) {
				String newValue = t.getNewValue();
				Config.ConfigItem curItem = t.getTreeTablePosition().getTreeItem().getValue();
				curItem.setValue(newValue);
                // Only value edits stamp the item's update time; default and description edits
                // below do not.
                curItem.lastUpdated = LocalDateTime.now();
				changed.set(true);
			}
		});

		TreeTableColumn<Config.ConfigItem,String> ttcType = new TreeTableColumn<>("Type");
		ttcType.setEditable(false);
		ttcType.setCellValueFactory(new TreeItemPropertyValueFactory<>("type"));

		TreeTableColumn<Config.ConfigItem,String> ttcDefault = new TreeTableColumn<>("Default");
		ttcDefault.setCellValueFactory(new TreeItemPropertyValueFactory<>("defvalue"));
		ttcDefault.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		ttcDefault.setPrefWidth(205f);
		ttcDefault.setOnEditCommit(t -> {
			if (!t.getOldValue().equalsIgnoreCase(t.getNewValue())) {
				String newValue = t.getNewValue();
				Config.ConfigItem curItem = t.getTreeTablePosition().getTreeItem().getValue();
				curItem.setDefvalue(newValue);
				changed.set(true);
			}
		});

		TreeTableColumn<Config.ConfigItem,String> ttcDesc = new TreeTableColumn<>("Description");
		ttcDesc.setCellValueFactory(new TreeItemPropertyValueFactory<>("description"));
		ttcDesc.setCellFactory(TextFieldTreeTableCell.forTreeTableColumn());
		ttcDesc.setPrefWidth(400f);
		ttcDesc.setOnEditCommit(t -> {
			if (!t.getOldValue().equalsIgnoreCase(t.getNewValue())) {
				String newValue = t.getNewValue();
				Config.ConfigItem curItem = t.getTreeTablePosition().getTreeItem().getValue();
				curItem.setDescription(newValue);
				changed.set(true);
			}
		});


		treeCfg.setEditable(true);
		treeCfg.getColumns().addAll(ttcKey,ttcValue,ttcType,ttcDefault,ttcDesc);
		
		
		
	}
	
	protected void refreshCfgTable() {
		treeCfg.setRoot(Config.getInstance().getRoot());
	}
	
    private void autoFitColumns(TreeTableView<?> treeTableView) {
        for (TreeTableColumn<?, ?> column : treeTableView.getColumns()) {
            // Width is the widest of header and cell text at 8px per character plus 20px: the
            // header "Description" gives 88, a 30-character cell gives 240, so the column becomes
            // 260.
            column.setPrefWidth(getMaxColumnWidth(treeTableView, column) + 20); // 여유를 위해 20px 태그
            // Pinning min and max to the new width and then releasing them to 0 and
            // Double.MAX_VALUE applies the width but leaves the column resizable by the user.
            column.setMinWidth(column.getPrefWidth());
            column.setMaxWidth(column.getPrefWidth());
            column.setMinWidth(0);
            column.setMaxWidth(Double.MAX_VALUE);
        }
    }

    private double getMaxColumnWidth(TreeTableView<?> treeTableView, TreeTableColumn<?, ?> column) {
        double maxWidth = 0;

        // 컬럼의 헤더 텍스트 너비 고려
        maxWidth = Math.max(maxWidth, computeTextWidth(column.getText()));

        // 실제 데이터의 너비 확인
        int nCount = getTotalSize(treeTableView.getRoot());
		// The count covers the root and every descendant, expanded or not; rows whose cell data
		// comes back null are skipped.
		for(int n = 0; n < nCount; n++) {
            Object cellData = column.getCellData(n);
            if (cellData != null) {
                double cellWidth = computeTextWidth(cellData.toString());
                maxWidth = Math.max(maxWidth, cellWidth);
            }
        }

        return maxWidth;
    }
	
    private int getTotalSize(TreeItem<?> item) {
        // Counts this item plus all descendants recursively, so a root with two leaf children
        // gives 3.
        int size = 1; // 현재 아이템 포함
        for (TreeItem<?> child : item.getChildren()) {
            size += getTotalSize(child); // 자식 아이템 재귀적으로 계산
        }
        return size;
    }
	
    private double computeTextWidth(String text) {
        // 글자당 8px로 대략 계산
    	return text.length() * 8;
    }
	
    
    
}
