/*
 * Backs the JavaFX plugin settings panel: a table lists every plugin from the Plugins registry,
 * and selecting a row shows its icon, title, name and description along with an enable selector.
 * Changing the selector only updates the in-memory plugin model, marks the panel as changed and
 * reloads the table. Apply writes every plugin's enable flag to Config under
 * "mView/plugins/<name>/enable" and saves the config. initialize wires the listeners and columns,
 * and afterInit must follow it to fill the table and blank the detail panel.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.nio.file.Paths;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.util.Callback;

import elbelor.cmn.Config;
import elbelor.fx.MyFxController;
import elbelor.mview.plugin.PluginModel;
import elbelor.mview.plugin.Plugins;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Панель настройки плагинов
 */
public class PnCfgPluginController extends MyFxController {
    protected Logger	log = LoggerFactory.getLogger(getClass());

    @FXML TableView<PluginModel> fxPluginTbv;

    @FXML private ImageView	ivIcon;
    @FXML private Label			lbTitle, lbName, lbDescription;
    @FXML private ComboBox<Boolean> cbEnable;
    /**
     * Reentrancy guard: fillPlugins re-selects the row, which through the selection listener runs
     * onSelectItem and resets cbEnable, and that can fire onChangeEnable again; the flag makes
     * such a nested call return at once.
     */
    boolean bEnableChanging = false;

    @FXML void onChangeEnable() {
        if(bEnableChanging) return;
        bEnableChanging = true;
        PluginModel pmo = fxPluginTbv.getSelectionModel().getSelectedItem();

        if( (pmo != null) && pmo.isValid()) {
            Boolean bEnable = cbEnable.getSelectionModel().getSelectedItem();
            // A null value, as left by select(-1) in onSelectItem, is ignored, and only a value
            // that differs from the plugin's current flag counts as a change.
            if(bEnable != null)	if(pmo.isEnable() != bEnable) {
                pmo.setEnable(bEnable);
                changed.set(true);
                fillPlugins();
            }
        }
        bEnableChanging = false;
    }

    /**
     * Drives the Apply button's disabled state through the listener in initialize; it is set by an
     * edit and cleared after a save.
     */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);

    /**
     * Compares each plugin's in-memory flag with the stored one, a missing key counting as
     * enabled: a plugin with no stored key that was switched to false makes this return true.
     */
    public boolean hasChanged() {
        Config cfg = Config.getInstance();
        List<PluginModel> pmos = Plugins.getInstance().getAll();
        for(PluginModel pmo : pmos) {
            if(cfg.getBoolean("mView/plugins/"+pmo.getPnm()+"/enable", true) != pmo.isEnable()) {
                return true;
            }
        }
        return false;
    }

    @FXML Button	fxApplyBtn;
    @Override public void initialize(URL location, ResourceBundle resources) {
        cbEnable.getItems().addAll(new Boolean[]{true, false});
        fxPluginTbv.getSelectionModel().selectedItemProperty().addListener(observable -> {
            onSelectItem(fxPluginTbv.getSelectionModel().getSelectedItem());
        });
        fxApplyBtn.setOnAction(event -> {
            onApply();
        });
        changed.addListener(observable -> {
            fxApplyBtn.setDisable(!changed.get());
        });
        // The listener reacts only to changes, so the initial false state must be applied here by
        // hand.
        fxApplyBtn.setDisable(true);

        createPluginsColumns();
    }
    @Override public void afterInit() {
        fillPlugins();
        onSelectItem(null);
    }
    public void onApply() {
        // Nothing is written while every flag still matches the stored config.
        if(!hasChanged()) {
            log.trace("!hasChanged");
            return;
        }
        Config cfg = Config.getInstance();
        List<PluginModel> pmos = Plugins.getInstance().getAll();
        for(PluginModel pmo : pmos) {
            // Every plugin is written, not only the edited ones, with its title in the descriptive
            // text.
            cfg.setBoolean("mView/plugins/"+pmo.getPnm()+"/enable",
                pmo.isEnable(), true, "plugin enabled : " + pmo.getTtl());
        }
        cfg.Save(null);
        changed.set(false);
    }

    /**
     * создание таблицы с плагинами
     */
    protected void createPluginsColumns(){
        ObservableList<TableColumn<PluginModel, ?>> columns = fxPluginTbv.getColumns();
        // Relies on the FXML defining the name column first and the enable column second; the
        // casts are unchecked.
        TableColumn<PluginModel, String> colPluginName = (TableColumn<PluginModel, String>)columns.get(0);
        TableColumn<PluginModel, Boolean> colPluginEnable = (TableColumn<PluginModel, Boolean>)columns.get(1);

        // connection between table and data(plugins)
        colPluginName.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getTtl()));
        // Each cell gets a one-off property, so a later setEnable is not tracked; fillPlugins
        // reloads the items to show it.
        colPluginEnable.setCellValueFactory(cellData -> new SimpleBooleanProperty(cellData.getValue().isEnable()));

        // design of boolean cells
        colPluginEnable.setCellFactory(new Callback<TableColumn<PluginModel, Boolean>, TableCell<PluginModel, Boolean>>() {
            @Override
            public TableCell call(TableColumn<PluginModel, Boolean> plugin) {
                return new TableCell<PluginModel, Boolean>() {
                    @Override
                    public void updateItem(Boolean item, boolean empty) {
                        super.updateItem(item, empty);

                        // Filled cells show green text when enabled and dark gray when disabled;
                        // empty rows show no text.
                        if(!isEmpty()){
                            if(item){
                                setTextFill(Color.GREEN);
                            }
                            else{
                                setTextFill(Color.DARKGRAY);
                            }

                            setText(item ?  "true" : "false");
                        }
                        else{
                            setText("");
                        }
                    }
                };
            }
        });
    }
    /**
     * добавление плагинов в таблицу
     */
    protected void fillPlugins(){
        // The selection is saved before clear() drops it, so the same plugin object can be
        // re-selected after the reload.
        PluginModel pmo = fxPluginTbv.getSelectionModel().getSelectedItem();
        fxPluginTbv.getItems().clear();
        List<PluginModel> pmos = Plugins.getInstance().getAll();
        fxPluginTbv.getItems().addAll(pmos);
        // восстановление выбранного плагина
        fxPluginTbv.getSelectionModel().select(pmo);
    }

    /**
     * обработка выбора плагина из списка (показ информации о плагине)
     */
    protected void onSelectItem(PluginModel pmo){
        // Everything is reset first, so a null or invalid plugin leaves the panel blank and
        // disabled.
        ivIcon.setImage(null);
        lbTitle.setText("");
        lbName.setText("");
        lbDescription.setText("");
        cbEnable.getSelectionModel().select(-1);

        ivIcon.setDisable(pmo == null  ||  !pmo.isValid());
        lbTitle.setDisable(pmo == null  ||  !pmo.isValid());
        lbName.setDisable(pmo == null  ||  !pmo.isValid());
        lbDescription.setDisable(pmo == null  ||  !pmo.isValid());
        cbEnable.setDisable(pmo == null  ||  !pmo.isValid());

        if( (pmo != null) && pmo.isValid()) {
            // The icon value is treated as a file system path and turned into a file URI for
            // Image.
            ivIcon.setImage(new Image(Paths.get(pmo.getIcon2()).toUri().toString()));
            lbTitle.setText(pmo.getTtl());
            lbName.setText(pmo.getPnm());
            lbDescription.setText(pmo.getDsc());
            cbEnable.getSelectionModel().select(pmo.isEnable());
        }
    }
}
