/*
 * Builds a configuration dialog in which a tree and a tab pane list the same sections and follow
 * each other's selection by matching label text. FillConfigTabs runs from afterInit and does the
 * setup. It loads each section's FXML and controller, wraps each root in an anchored pane inside a
 * tab, and then calls every section's afterInit. The User section is removed unless the logged-in
 * user is an admin. Save All applies each section that reports changes and then saves the shared
 * Config once, while the bSelTree and bSelTab flags stop the two selection listeners from
 * triggering each other.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;

import elbelor.cmn.Config;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxGui;
import elbelor.fx.MyFxSceneController;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;

public class PopConfigController extends MyFxSceneController {
	//objects
	@FXML TabPane fxTabPn1;
	@FXML TreeView<String> fxTreeVw1;
	@FXML Button fxSaveAllBtn;
	@FXML Button fxCloseBtn;
	
	//etc
	TreeItem<String> tiRoot = new TreeItem<>("Configuration");
	/**
	 * These labels must equal the tab texts created in FillConfigTabs character for character,
	 * because the listeners pair a tree item with a tab only by string equality.
	 */
	TreeItem<String> tiGen = new TreeItem<>("General");
	TreeItem<String> tiSvr = new TreeItem<>("Server");
	TreeItem<String> tiQrs = new TreeItem<>("Q/R Server");
	TreeItem<String> tiDir = new TreeItem<>("File Cache");
	TreeItem<String> tiOl = new TreeItem<>("Overlay Text");
	TreeItem<String> tiPlug = new TreeItem<>("Plug-in");
	TreeItem<String> tiUser = new TreeItem<>("User");

	/**
	 * These stay null until FillConfigTabs runs; onSaveAll and onClose use them without a null
	 * check, so they rely on that call having happened.
	 */
	PnCfgGenController genCtr = null;
	PnCfgSvrController svrCtr = null;
	PnCfgQrsController qrsCtr = null;
	PnCfgDirController dirCtr = null;
	PnCfgOltController oltCtr = null;
	PnCfgPluginController plugCtr = null;
	PnCfgUserController userCtr = null;

	/**
	 * Set only while one listener is pushing its selection into the other control. For example,
	 * picking "Server" in the tree sets bSelTree and selects the Server tab; the tab listener then
	 * sees bSelTree and returns instead of reselecting the tree item.
	 */
	private boolean bSelTree = false;
	private boolean bSelTab = false;

	
	@Override
    public void initialize(URL location, ResourceBundle resources) {
		//objects
		//tree view
		fxTreeVw1.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        fxTreeVw1.getSelectionModel().selectedItemProperty().addListener(
        		(ov, oldVal, newVal)-> {
        			//이미 tab에서 처리중이면 treeview 처리는 불요
        			if(bSelTab) return;
        			TreeItem<String> ti = newVal;
        			// The selection becomes null when it is cleared, for example when the selected
        			// item is removed from the tree.
        			if(ti==null) return;
        			bSelTree = true; //current-control : tree view
        			String selTx = ti.getValue();
    
        			//tree-view에 대응하는 tab으로 화면을 교체한다.
        			ObservableList<Tab> tbs = fxTabPn1.getTabs();
        			for(Tab tab : tbs) {
        				// The root "Configuration" has no tab with that text, so selecting it
        				// leaves the current tab unchanged.
        				if(tab.getText().equals(selTx)) {
        					fxTabPn1.getSelectionModel().select(tab); break;
        				}
        			}

        			// Every tree selection that gets past the guards ends by calling
        			// makeInterruption on the General controller once it exists, even when no tab
        			// matched.
        			bSelTree = false; //current-control : released
        			
        			//tree-view 선택시 일률적으로 인터럽트를 발생시킨다
        			//인터럽트발생
        			if(genCtr!=null) genCtr.makeInterruption();  
        		}
        		);	

		//tab view
		fxTabPn1.getSelectionModel().selectedItemProperty().addListener(
        		new ChangeListener<Tab>() {
                    @Override
                    public void changed(ObservableValue<? extends Tab> ov, Tab oldtab, Tab newtab) {
            			//이미 tree view에서 처리중이면 tab view 처리는 불요
            			if(bSelTree || newtab==null) return;
            			bSelTab = true; //current-control : tab view
            			String selTx = newtab.getText();

            			//tab-view의 hdr에 해당하는 tree-item을 검색하여 선택한다.
            			ObservableList<TreeItem<String>> tis = tiRoot.getChildren();
            			// Only the direct children of tiRoot are searched, which covers every
            			// section because the tree is one level deep.
            			for(TreeItem<String> ti : tis) {
            				if(ti.getValue().equals(selTx)) {
            					fxTreeVw1.getSelectionModel().select(ti); break;
            				}
            			}
            			bSelTab = false; //current-control : released
                    }
                });
		
		//buttons
		fxSaveAllBtn.setOnAction((e)->onSaveAll());
		fxCloseBtn.setOnAction((e)->onClose());
	}

	@Override
	public void afterInit() { //afterInit for embedded controller 
		// FillConfigTabs passes getStage() to each child controller, so it runs here rather than
		// in initialize.
		FillConfigTabs();
	}
    
	/*
	 * Configure 정보로 tree view와 tab view를 구성한다.
	 */
	public void FillConfigTabs() {
		fxTreeVw1.setRoot(tiRoot); //일단 treeview 초기 구성(이때는 tree-view만 구성됨, tab-view는 구성되지 않음.)
		// Clearing first lets FillConfigTabs be called again without duplicate entries; each call
		// also creates new section controllers and tabs that replace the previous ones.
		tiRoot.getChildren().clear();
		tiRoot.getChildren().add(tiGen);
		tiRoot.getChildren().add(tiSvr);
		tiRoot.getChildren().add(tiQrs);
		tiRoot.getChildren().add(tiDir);
		tiRoot.getChildren().add(tiOl);
		tiRoot.getChildren().add(tiPlug);
		tiRoot.getChildren().add(tiUser);
		
	     //fxml 로딩 및 컨트롤러 생성
	     genCtr = (PnCfgGenController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgGen.fxml"), getStage(), this);
	     // Each create receives this controller as its parent and is cast to a concrete type, so
	     // the controller declared in each FXML must match its cast or a ClassCastException
	     // follows.
	     svrCtr = (PnCfgSvrController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgSvr.fxml"), getStage(), this);
	     qrsCtr = (PnCfgQrsController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgQrs.fxml"), getStage(), this);
	     dirCtr = (PnCfgDirController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgDir.fxml"), getStage(), this);
	     oltCtr = (PnCfgOltController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgOlt.fxml"), getStage(), this);
	     plugCtr = (PnCfgPluginController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgPlug.fxml"), getStage(), this);
	     userCtr = (PnCfgUserController) MyFxController.create(getClass().getResource("/elbelor/mview/vw/PnCfgUser.fxml"), getStage(), this);
		
	     //fxml root node
	     Parent genPrt = genCtr.getRoot();
	     Parent svrPrt = svrCtr.getRoot();
	     Parent qrsPrt = qrsCtr.getRoot();
	     Parent dirPrt = dirCtr.getRoot();
	     Parent oltPrt = oltCtr.getRoot();
	     Parent plugPrt = plugCtr.getRoot();
	     Parent userPrt = userCtr.getRoot();
	     
	     //tab 생성
	     Tab genTab = new Tab("General");
	     Tab svrTab = new Tab("Server");
	     Tab qrsTab = new Tab("Q/R Server");
	     Tab dirTab = new Tab("File Cache");
	     Tab oltTab = new Tab("Overlay Text");
	     Tab plugTab = new Tab("Plug-in");
	     Tab userTab = new Tab("User");
	     
	     //container anchorpane 생성 후 fxml root node 삽입 
	     AnchorPane genApn = new AnchorPane();
	     AnchorPane svrApn = new AnchorPane();
	     AnchorPane qrsApn = new AnchorPane();
	     AnchorPane dirApn = new AnchorPane();
	     AnchorPane oltApn = new AnchorPane();
	     AnchorPane plugApn = new AnchorPane();
	     AnchorPane userApn = new AnchorPane();

	     genApn.getChildren().add(genPrt);
	     svrApn.getChildren().add(svrPrt);
	     qrsApn.getChildren().add(qrsPrt);
	     dirApn.getChildren().add(dirPrt);
	     oltApn.getChildren().add(oltPrt);
	     plugApn.getChildren().add(plugPrt);
	     userApn.getChildren().add(userPrt);
	     
	     //anchorpane anchor 설정
	     MyFxGui.setAnchor(genApn, genPrt, 0.0);
	     // Every section root is anchored at 0.0 inside its own wrapper pane.
	     MyFxGui.setAnchor(svrApn, svrPrt, 0.0);
	     MyFxGui.setAnchor(qrsApn, qrsPrt, 0.0);
	     MyFxGui.setAnchor(dirApn, dirPrt, 0.0);
	     MyFxGui.setAnchor(oltApn, oltPrt, 0.0);
	     MyFxGui.setAnchor(plugApn, plugPrt, 0.0);
	     MyFxGui.setAnchor(userApn, userPrt, 0.0);
	     
	     //각 tab의 content로 anchorpane을 설정한다.
	     genTab.setContent(genApn);	     
	     svrTab.setContent(svrApn);
	     qrsTab.setContent(qrsApn);
	     dirTab.setContent(dirApn);
	     oltTab.setContent(oltApn);
	     plugTab.setContent(plugApn);
	     userTab.setContent(userApn);
	     
	     //fxTabPn1에 추가
	     fxTabPn1.getTabs().clear();
	     // The tabs are added in the same order as the tree items.
	     fxTabPn1.getTabs().add(genTab);	     
	     fxTabPn1.getTabs().add(svrTab);
	     fxTabPn1.getTabs().add(qrsTab);
	     fxTabPn1.getTabs().add(dirTab);
	     fxTabPn1.getTabs().add(oltTab);
	     fxTabPn1.getTabs().add(plugTab);
	     fxTabPn1.getTabs().add(userTab);
	     
	     //## afterInit 호출 ##
	     genCtr.afterInit();
	     // Section afterInit calls run only after every tab is attached to the pane.
	     svrCtr.afterInit();
	     qrsCtr.afterInit();
	     dirCtr.afterInit();
	     oltCtr.afterInit();
	     plugCtr.afterInit();
	     userCtr.afterInit();
	     
	     //admin이 아니면 User tab을 숨긴다.
	     UserModel user = GlobalVariables.getInstance().getLoginUsr();
	     // A missing login counts as non-admin, so the User tab and its tree item are removed;
	     // userCtr is still created and its afterInit has already run.
	     if(user==null || user.getRole()!=UserModel.Role.admin) {
	    	 fxTabPn1.getTabs().remove(userTab);
	    	 tiRoot.getChildren().remove(tiUser);	    	 
	     }
	}
	
	/*
	 * 변경된 tab만 적용한 후 Config를 저장한다.
	 */
	private void onSaveAll() {
		if(genCtr.hasChanged()) genCtr.onApply();
		// Only sections whose hasChanged is true are applied; userCtr is checked even when its tab
		// is hidden.
		if(svrCtr.hasChanged()) svrCtr.onApply();
		if(qrsCtr.hasChanged()) qrsCtr.onApply();
		if(dirCtr.hasChanged()) dirCtr.onApply();
		if(oltCtr.hasChanged()) oltCtr.onApply();
		if(plugCtr.hasChanged()) plugCtr.onApply();
		if(userCtr.hasChanged()) userCtr.onApply();
		// The save runs on every Save All, even when no section applied anything.
		Config.getInstance().Save(null);
	}

	private void onClose() {
		// This only hides the window; the section controllers and tabs are kept, and
		// makeInterruption follows the hide.
		super.getRoot().getScene().getWindow().hide();
		genCtr.makeInterruption();
	}
	/*
	 * dir-ctr을 다시 초기화한다.
	 */
	public void updateDirCtr() {
		// Only the File Cache section is refreshed, by re-running its afterInit; the tab and
		// controller objects stay the same.
		dirCtr.afterInit();
	}
}
