/*
 * Manages a table of user accounts in a JavaFX form, edits them locally and sends the changes to a
 * server through HTTP or HTTPS POST endpoints. Users are fetched from the get-user endpoint, and
 * their passwords and certificate-DN passwords are AES-decoded into UserModel rows; selecting a
 * row copies it into the form fields. Adds, modifications and deletions change only the table and
 * the remove_users list, and they set the changed flag. onApply then sends a removal for each
 * queued user and an update with create_if_not_exist for each row, re-encoding the passwords, and
 * reloads the list when every row succeeds. An integer mode property controls which fields and
 * buttons are enabled, and field listeners move it from new to add, or from modify to edit, once
 * the ID field has text.
 */
package elbelor.mview.ctr;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumn.CellDataFeatures;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.util.Callback;

import elbelor.cmn.Config;
import elbelor.etc.AES256Util;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.fx.MyFxVisiblePasswordFieldSkin;
import elbelor.mod.HttpPostMessenger;
import elbelor.mod.HttpsPostMessenger;
import elbelor.mod.IPostMessenger;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.plugin.PluginStubPdu;
import elbelor.util.EtcUtil;
import elbelor.util.JsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnCfgUserController extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	@FXML private Button fxRefreshBtn;
	@FXML private Button fxAddBtn;
	@FXML private Button fxDeleteBtn;
	@FXML private Button fxModifyBtn;
	@FXML private Button fxApplyBtn;
	@FXML private PasswordField tfPassword;
	@FXML private Button fxNewBtn;
	@FXML private TextField tfID;
	@FXML private TextField tfIName;
	@FXML private TextField tfIGroup;
	@FXML private TextField tfIExpiration;
	@FXML private TableView<UserModel> fxUserTv;
	@FXML private ComboBox<UserModel.Role> cbRole;
	@FXML private TableView<String> tvDNs;
	@FXML private Button btnAddDN;
	@FXML private Button btnRemoveDN;

	
	/**
	 * Built in initialize from one configured base URL plus an endpoint path. Each stays null when
	 * the URL is blank or its scheme is neither http nor https, and fillUsers_retrive returns
	 * early when getUserCon is null.
	 */
	private IPostMessenger getUserCon = null;
	private IPostMessenger updateUserCon = null;
	private IPostMessenger removeUserCon = null;
	/**
	 * Users to remove on the server at the next apply: rows deleted from the table, plus copies of
	 * rows whose ID was changed so that the old ID is removed. It is cleared on every reload, so a
	 * refresh drops pending removals.
	 */
	private List<UserModel> remove_users = new ArrayList<>();
	/**
	 * True once the local table differs from what was last loaded. Its listener enables the Apply
	 * button, and onApply resets it only when every row was sent successfully.
	 */
	protected BooleanProperty changed = new SimpleBooleanProperty(false);
	
	/**
	 * Marker that joins a DN and its password into one string per tvDNs row, for example "CN=a" +
	 * "_DNSEP_" + "pw". The string is split back in getDNsFromTableView and in the DN cell value
	 * factories.
	 */
	private final String _DN_SEPERATOR_ = "_DNSEP_";
	/**
	 * Form modes: _NEW is an empty form and _ADD is a new form with data. _SEL is a selected row
	 * shown read-only, _MOD is an editable selected row and _EDT is an edited selected row. _DEL
	 * is a brief step after a delete that the listener turns into _SEL, and _NON is the initial or
	 * refresh mode that the listener ignores.
	 */
	private final int _NEW = 0;
	private final int _ADD = 1;
	private final int _SEL = 2;
	private final int _MOD = 3;
	private final int _EDT = 4;
	private final int _DEL = 5;
	private final int _NON = 9999;
	/**
	 * Starts at _NON so the first move into any mode fires the listener. A property listener fires
	 * only on a real change, so setting the same mode twice does not reapply the UI state.
	 */
	private IntegerProperty formModeProp = new SimpleIntegerProperty(_NON);
	
	/**
	 * Lets a caller see whether local changes remain that have not been applied.
	 */
	public boolean hasChanged() {
		return changed.get();
	}


	/**
	 * Runs when FXML loads: it wires the handlers, builds both tables and creates the three
	 * endpoint messengers. No user data is loaded here; that happens in afterInit.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Role choices come from the enum, so the index 0 selected in new mode is the first
		// declared role.
		cbRole.getItems().setAll(UserModel.Role.values());
		tfPassword.setSkin(new MyFxVisiblePasswordFieldSkin(tfPassword));
		fxRefreshBtn.setOnAction(e-> onRefresh());
		fxNewBtn.setOnAction(e-> onNew());
		fxAddBtn.setOnAction(e-> onAdd());
		fxModifyBtn.setOnAction(e-> onModify());
		fxDeleteBtn.setOnAction(e-> onDelete());
		fxApplyBtn.setOnAction(e-> onApply());
		btnAddDN.setOnAction(e-> onAddDN());
		btnRemoveDN.setOnAction(e-> onRemoveDN());
		createTableViewColumns();
		// Each field listener turns a blank new form into an addable one (_NEW to _ADD) and an
		// opened modify form into an edited one (_MOD to _EDT), but only while the ID field has
		// text. Typing a password before an ID leaves the mode unchanged until an ID is entered,
		// and code-driven setText calls fire these listeners too.
		tfID.textProperty().addListener( (ov, o, n)->{
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		tfPassword.textProperty().addListener( (ov, o, n)->{
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		tfIGroup.textProperty().addListener( (ov, o, n)->{
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		tfIName.textProperty().addListener( (ov, o, n)->{
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		tfIExpiration.textProperty().addListener( (ov, o, n)-> {
			// Strips non-digit characters, so "12a3" becomes "123". The setText call re-enters
			// this listener with the cleaned value, which then passes the check. An empty string
			// matches \d*, so the field may be left blank.
			if( !n.matches("\\d*")) {
				tfIExpiration.setText(n.replaceAll("[^\\d]", ""));
			} 
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		cbRole.getSelectionModel().selectedIndexProperty().addListener( (ov, o, n)->{
			if( !tfID.getText().isEmpty() ) {
				if( formModeProp.get() == _NEW ) {
					formModeProp.set(_ADD);
				} else if( formModeProp.get() == _MOD ) {
					formModeProp.set(_EDT);
				}
			}
		});
		formModeProp.addListener( (ov, oldval, newval) -> {
			int v = (int)newval;
			// New mode enables and clears every input, resets expiration to "0" and the role to
			// the first entry, and clears the table selection. tfID is cleared first, so the later
			// setText calls see an empty ID and do not move the mode to _ADD.
			if( v == _NEW ) {
				tfID.setDisable(false);
				tfPassword.setDisable(false);
				tfIName.setDisable(false);
				tfIGroup.setDisable(false);
				tfIExpiration.setDisable(false);
				cbRole.setDisable(false);
				tfID.setText("");
				tfPassword.setText("");
				tfIName.setText("");
				tfIGroup.setText("");
				tfIExpiration.setText("0");
				cbRole.getSelectionModel().select(0);
				tvDNs.setDisable(false);
				btnAddDN.setDisable(false);
				btnRemoveDN.setDisable(false);
				fxNewBtn.setDisable(false); 
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(true);
				fxDeleteBtn.setDisable(true);
				fxNewBtn.setText("NEW"); 
				fxUserTv.getSelectionModel().clearSelection();
				tvDNs.getItems().clear();
			} else if( v == _ADD ) {
				fxAddBtn.setDisable(false); 
			} else if( v == _SEL ) {
				tfID.setDisable(true);
				tfPassword.setDisable(true);
				tfIName.setDisable(true);  
				tfIGroup.setDisable(true); 
				tfIExpiration.setDisable(true);
				cbRole.setDisable(true);
				tvDNs.setDisable(true);
				btnAddDN.setDisable(true);
				btnRemoveDN.setDisable(true);
				fxNewBtn.setDisable(false); 
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);
			} else if( v == _MOD ) {
				tfID.setDisable(false);
				tfPassword.setDisable(false);
				tfIName.setDisable(false);  
				tfIGroup.setDisable(false); 
				tfIExpiration.setDisable(false); 
				cbRole.setDisable(false);
				tvDNs.setDisable(false);
				btnAddDN.setDisable(false);
				btnRemoveDN.setDisable(false);
				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true); 
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);
				fxNewBtn.setText("NEW");
			}  else if( v == _DEL ) {
				formModeProp.set(_SEL);
			}
		});
		fxApplyBtn.setOnAction(e-> onApply());
		// Apply is enabled exactly while changed is true.
		changed.addListener( b -> {
			fxApplyBtn.setDisable(!changed.get());
		});
		fxApplyBtn.setDisable(true);
		// The messengers are created after the UI is wired, and afterInit then loads users through
		// getUserCon.
		getUserCon = initConnection("v1/oauth/get-user");
		updateUserCon = initConnection("v1/oauth/update-user");
		removeUserCon = initConnection("v1/oauth/remove-user");
	}

	@Override
	public void afterInit() {
		// Loads the users, then shows the first row in the form if there is one.
		fillUsers_retrive();
		onSelectItem( fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().get(0));
	}
	
	public void onRefresh() {
		// Setting _NON first means the later switch to _SEL in onSelectItem fires the mode
		// listener and locks the fields, even if the mode was already _SEL.
		formModeProp.set(_NON);
		// The reload clears remove_users, so deletions that were never applied are discarded.
		fillUsers_retrive();
		onSelectItem( fxUserTv.getItems().isEmpty() ? null : fxUserTv.getItems().get(0));
		fxUserTv.requestFocus();
	}

	public void onNew() {
		// Setting _NEW while already in _NEW fires nothing. For example, a password typed with an
		// empty ID keeps the mode at _NEW, and pressing New again does not clear that password.
		formModeProp.set(_NEW);
	}

	/**
	 * Returns (false, reason) at the first failing check, in this order: blank ID, blank password,
	 * password rules, then a case-insensitive ID clash with any row when checkDuplication is set.
	 * Otherwise it returns (true, "OK"); for example, ID "Admin" fails as a duplicate when a row
	 * "admin" exists.
	 */
	protected Pair<Boolean,String> checkValid(String id, String pw, boolean checkDuplication) {
		if( id.isBlank() ) {
			return new Pair<>(false, "ID is empty");
		}
		if( pw.isBlank() ) {
			return new Pair<>(false, "Password is empty");
		}

		//패스워드 형식 검사
		SimpleEntry<Boolean,String> passwordValidationResult = checkPasswordRegex(pw);
		if (!passwordValidationResult.getKey()) {
			return new Pair<>(false,"Password validation failed.\n" + passwordValidationResult.getValue());
		}

		//ID 중복검사
		if( checkDuplication ) {
			for( UserModel user : fxUserTv.getItems() ) {
				if( user.getId().equalsIgnoreCase(id) ) {
					return new Pair<>(false, "ID is already exist");
				}
			}
		}
		return new Pair<>(true, "OK");
	}

	//패스워드 형식 검사
	private SimpleEntry<Boolean,String> checkPasswordRegex(String pw) {
		// Reads a comma-separated rule list from config. Each entry builds one pattern starting
		// with "^" from the rule names it contains, always in the order upperAndLower, number,
		// specialSymbol, lengthOver8, and the password must match every entry. For example,
		// "upperAndLower,number" gives "^(?=.*[a-z])(?=.*[A-Z])" and "^(?=.*\d)"; "Passw0rd"
		// passes both, while "password" fails both and gets both messages.
		Config cfg = Config.getInstance();
		String regexPattern = cfg.getString("common/passwordRegex");
		String[] regexPatternList = regexPattern.split(",");

		log.trace("regexPattern : " + regexPattern);

		// 어느 규칙에 어긋나는지 저장한다.
		String returnMessage = "";
		// Only false values are ever added, one per failing entry, so the result is false exactly
		// when some entry failed. An entry that names no known rule builds just "^", which any
		// password matches.
		List<Boolean> lb = new ArrayList<>();

		for (String r : regexPatternList) {
			String regex = "^";
			String message = "";
			if(r.contains(PASSWORD_REGULATION.upperAndLower.name)) {
				regex += PASSWORD_REGULATION.upperAndLower.regulation;
				message += PASSWORD_REGULATION.upperAndLower.explanation;
			}
			if(r.contains(PASSWORD_REGULATION.number.name)) {
				regex += PASSWORD_REGULATION.number.regulation;
				message += PASSWORD_REGULATION.number.explanation;
			}
			if(r.contains(PASSWORD_REGULATION.specialSymbol.name)) {
				regex += PASSWORD_REGULATION.specialSymbol.regulation;
				message += PASSWORD_REGULATION.specialSymbol.explanation;
			}
			if(r.contains(PASSWORD_REGULATION.lengthOver8.name)) {
				regex += PASSWORD_REGULATION.lengthOver8.regulation;
				message += PASSWORD_REGULATION.lengthOver8.explanation;
			}

			// The lookahead parts scan the whole password. The lengthOver8 part ends in $, so the
			// entire password must be 8 or more characters from the listed set; for example,
			// "Abcdefg1#" fails because # is not in that set.
			Pattern passwordPattern = Pattern.compile(regex);
			Matcher matcher = passwordPattern.matcher(pw);
			if (!matcher.find()) {
				returnMessage+=message;
				lb.add(false);
			}
		}
		Boolean returnBoolean = true;
		for(Boolean b : lb){
			if(!b) {
				returnBoolean = false;
				break;
			}
		}

		return new SimpleEntry<>(returnBoolean,returnMessage);
	}

	/**
	 * Each constant holds the name that checkPasswordRegex looks for in a config entry, a regex
	 * fragment appended after "^", and the message added when that pattern fails.
	 */
	public enum PASSWORD_REGULATION{
		lengthOver8("lengthOver8","[A-Za-z\\d@$!%*?&]{8,}$","Password's length must be over 8.\n"),
		upperAndLower("upperAndLower","(?=.*[a-z])(?=.*[A-Z])","At least 1 upper and lower case letter must be contained.\n"),
		number("number","(?=.*\\d)","Number must be contained.\n"),
		specialSymbol("specialSymbol","(?=.*[@$!%*?&])","Special symbol must be contained.\n");

		private final String name;
		private final String regulation;
		private final String explanation;

		PASSWORD_REGULATION(String name, String regulation, String explanation) {
			this.name = name;
			this.regulation = regulation;
			this.explanation = explanation;
		}
	}

	/**
	 * Rebuilds the DN-to-password map from the DN table strings, and a repeated DN keeps the last
	 * row's password. A row with an empty password, such as "CN=a_DNSEP_", splits into one part
	 * because split drops trailing empty strings, so the length check skips it.
	 */
	protected Map<String,String> getDNsFromTableView() {
		Map<String,String> dns = new HashMap<>();
		for( String onedn : tvDNs.getItems() ) {
			String[] onedn_split = onedn.split(_DN_SEPERATOR_);
			if( onedn_split.length != 2 ) {
				continue;
			}
			dns.put(onedn_split[0], onedn_split[1]);
		}
		return dns;
	}

	/**
	 * Only in _ADD mode does it validate and append a new row, parsing expiration with
	 * EtcUtil.safeCastInt. In any other mode, and after a successful add, it resets the form to
	 * _NEW. A failed check shows the reason and keeps the form as typed.
	 */
	public void onAdd() {
		log.trace("onAdd. current Mode = {}",Integer.toString(formModeProp.get()));
		if( formModeProp.get() == _ADD ) {
			Pair<Boolean,String> checkResult = checkValid(tfID.getText(), tfPassword.getText(), true);
			if( !checkResult.getK() ) {
				String strReason = checkResult.getV();
				MyFxAlert.showErrBox(strReason);
				return;
			}
			UserModel user = new UserModel(
					"", 
					tfID.getText(), 
					tfPassword.getText(), 
					cbRole.getSelectionModel().getSelectedItem(), 
					tfIName.getText(), 
					tfIGroup.getText(), 
					getDNsFromTableView(),
					EtcUtil.safeCastInt(tfIExpiration.getText())
					);
			// The row exists only locally until onApply sends it.
			fxUserTv.getItems().add(user);
			changed.set(true);
			log.trace("onAdd - {} ", user.toString());
		}
		formModeProp.set(_NEW);
	}
	
	/**
	 * In any mode except _EDT, the first press opens the selected row for editing by switching to
	 * _MOD. After a field change moves the mode to _EDT, the next press validates the form and
	 * writes it back into the selected UserModel in place. The duplicate check runs only when the
	 * ID changed, ignoring case, so a row never clashes with its own ID.
	 */
	public void onModify() {
		if( formModeProp.get() == _EDT ) {
			Pair<Boolean,String> checkResult = checkValid(tfID.getText(), tfPassword.getText(), !tfID.getText().equalsIgnoreCase(fxUserTv.getSelectionModel().getSelectedItem().getId()));
			if( !checkResult.getK() ) {
				String strReason = checkResult.getV();
				MyFxAlert.showErrBox(strReason);
				return;
			}
			
			UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
			// 기존 ID와 수정된 ID가 다르면 기존ID를 삭제하기 위해 임시로 기억한다.
			if( !user.getId().equals(tfID.getText()) ) {
				remove_users.add(new UserModel(user));
			}
			user.setId(tfID.getText());
			user.setPw(tfPassword.getText());
			user.setRole(cbRole.getSelectionModel().getSelectedItem());
			user.setName(tfIName.getText());
			user.setGroup(tfIGroup.getText());
			user.setCertDNs(getDNsFromTableView());
			user.set_pw_expiration(EtcUtil.safeCastInt(tfIExpiration.getText()));
			
			// Makes the table redraw its rows from the changed object.
			fxUserTv.refresh();
			changed.set(true);
			formModeProp.set(_SEL);
		} else {
			formModeProp.set(_MOD);
		}
	}
	
	/**
	 * Removal is local: the row is queued in remove_users and leaves the table, and the server
	 * call happens in onApply. The mode passes through _DEL so that the listener locks the form.
	 */
	public void onDelete() {
		UserModel user = fxUserTv.getSelectionModel().getSelectedItem();
		if( user == null ) {
			return;
		}
		remove_users.add(user);
		fxUserTv.getItems().remove(user);
		changed.set(true);
		formModeProp.set(_DEL);
	}
	
	/**
	 * With nothing changed but an edit in progress, it first commits the edit through onModify and
	 * continues only if that set changed. Without an edit in progress, it shows a message and
	 * returns.
	 */
	public void onApply() {
		if( !changed.get() ) {
			if( formModeProp.get() == _EDT ) {
				onModify();
				if( !changed.get() ) {
					return;
				}
			} else {
				MyFxAlert.showMsgBox("No update data...", MyFxAlert.NORMAL_WAIT);
				return;
			}
		}
		
		// 삭제된 Item은 서버에서도 삭제한다.
		for( UserModel user : remove_users ) {
			// Each removal is sent on its own, and a bad response or an exception is only logged.
			// Removals are not tracked in notApplied, so they do not affect the final success
			// check.
			try {
				JsonObject jsonReq = new JsonObject();
		        // Every request carries the logged-in user's session ID.
		        jsonReq.addProperty("session", GlobalVariables.getInstance().getLoginUsr().getSessionId());
		        jsonReq.addProperty("id", user.getId());
		        JsonObject jsonResp = JsonUtil.jse2json_array_or_object( removeUserCon.requestPost(jsonReq) );
		        if( jsonResp == null ) {
		        	log.trace("onApply delete user({}) failed : response is empty", user.getId());
		        	continue; 
		        }
				if( !jsonResp.has("result") ) {
					log.trace("onApply delete user({}) failed : Retrieve failure. (no result)", user.getId());
					continue; 
				}
				if( !jsonResp.get("result").getAsBoolean() ) {
					log.trace("onApply delete user({}) failed : Retrieve failure. (result false)", user.getId());
					continue; 
				}
				log.trace("remove user {} ok.", user.getId());
			} catch (Exception e) {
				log.trace("onApply delete user(" + user.getId() + ") failed", e);  
			}
		}
		
		// 새로 갱신한 유저 정보를 서버로 송신한다.
		AES256Util cryptUtil = null;
		// The cipher is built from the global IV/key before any update is sent. If that fails,
		// nothing is sent and changed stays true, so Apply can be pressed again.
		try { 
			cryptUtil = new AES256Util(GlobalVariables.getInstance().getAesIvKey());
		} catch (Exception e) {  
			log.trace("onApply password encoding failed.", e);
			MyFxAlert.showMsgBox("update failed. password encoding failed.", MyFxAlert.NORMAL_WAIT);
			return;
		}
		// Starts with every row and loses each row that is sent successfully or skipped. Any row
		// left over has failed and blocks the reset below.
		List<UserModel> notApplied = new ArrayList<>(fxUserTv.getItems());
		for( UserModel user : fxUserTv.getItems() ) { 
			try {
		        // Skips rows with an empty password or a DN whose password is empty (for example,
		        // after a failed decode on load). These are not sent and are removed from
		        // notApplied.
		        if( user.getPw().isEmpty() || user.getCertDNs().containsValue("") ) {
		        	notApplied.remove(user);
		        	continue;
		        }
				JsonObject jsonReq = new JsonObject();
		        jsonReq.addProperty("session", GlobalVariables.getInstance().getLoginUsr().getSessionId());
		        // With create_if_not_exist, the same endpoint handles both new and changed users,
		        // so every remaining row is sent on each apply, not only the edited ones.
		        jsonReq.addProperty("create_if_not_exist", true);
		        jsonReq.addProperty("id", user.getId());
		        jsonReq.addProperty("name", user.getName());
		        jsonReq.addProperty("group", user.getGroup());
		        String pw = user.getPw(); 
		        // Passwords are AES-encoded before sending, the reverse of the aesDecode in
		        // fillUsers_retrive.
		        pw = cryptUtil.aesEncode(pw);
		        jsonReq.addProperty("password", pw);
		        jsonReq.addProperty("expiration", user.get_pw_expiration());
		        jsonReq.addProperty("role", user.getRole().toString());
		        Map<String,String> dns = user.getCertDNs();
		        // The "certificate" object maps each DN to its encoded password and is left out
		        // when the user has no DNs.
		        if( !dns.isEmpty() ) {
		        	JsonObject jsoDNs = new JsonObject();
			        for( String dn : dns.keySet() ) {
			        	String dnspw = dns.get(dn);
			        	dnspw = cryptUtil.aesEncode(dnspw);
			        	jsoDNs.addProperty(dn, dnspw);
			        }
			        jsonReq.add("certificate", jsoDNs);
		        }
		        JsonObject jsonResp = JsonUtil.jse2json_array_or_object( updateUserCon.requestPost(jsonReq) );
		        if( jsonResp == null ) {
		        	log.trace("onApply modify user({}) failed : response is empty", user.getId());
		        	continue; 
		        }
				if( !jsonResp.has("result") ) {
					log.trace("onApply modify user({}) failed : Retrieve failure. (no result)", user.getId());
					continue; 
				}
				if( !jsonResp.get("result").getAsBoolean() ) {
					log.trace("onApply modify user({}) failed : Retrieve failure. (result false)", user.getId());
					continue; 
				}
				log.trace("onApply modify user {} ok.", user.getId());
				notApplied.remove(user);
			} catch (Exception e) {
				log.trace("onApply modify user(" + user.getId() + ") failed", e);  
			}
		}
		
		// On any failure, changed stays true and the table is not reloaded, so local edits remain
		// for another apply. On success, the flag is cleared and the list is reloaded from the
		// server, which also empties remove_users.
		if( !notApplied.isEmpty() ) {
			MyFxAlert.showErrBox("Some user updates failed. Please check and apply again.");
			return;
		}
		changed.set(false);
		fillUsers_retrive();
	}
	
	
	/**
	 * Builds a messenger for one endpoint path from the configured base URL, choosing the class by
	 * scheme prefix regardless of case. It returns null for a blank URL or any other scheme, and
	 * passes 3000 for both timeout arguments.
	 */
	private IPostMessenger initConnection(String strUrlSub) {
		Config cfg = Config.getInstance();
		String strUrl = cfg.convertUrl(cfg.getString("common/server/Login_Report/connect"));
		log.trace("strUrl" + ": " + strUrl);
		
		IPostMessenger con = null;
		if( strUrl == null || strUrl.isBlank() ) {
			return con;
		}
		if( strUrl.toLowerCase().startsWith("http:") ) {
			con = new HttpPostMessenger(strUrl, strUrlSub);
		} else if( strUrl.toLowerCase().startsWith("https:") ) {
			con = new HttpsPostMessenger(strUrl, strUrlSub);
		}
		if( con != null ) {
			con.setTimeout(3000, 3000);
		}
		return con;
	}
	
	/**
	 * Clears the table and pending removals before any check, so a missing connection, a missing
	 * login or a failed request leaves an empty list. The earlier selection index is applied again
	 * after loading, which picks whichever row is now at that position.
	 */
	protected void fillUsers_retrive() {
		int nSelected = fxUserTv.getSelectionModel().getSelectedIndex();
		
		fxUserTv.getItems().clear();
		remove_users.clear();
		if( getUserCon == null ) {
			log.trace("fillUsers_retrive failed : connection is null");
			return;
		}
		
		GlobalVariables gv = GlobalVariables.getInstance();
		if( gv.getLoginUsr() == null ) {
			log.trace("fillUsers_retrive failed : no login user exist");
			return;
		}
		 
		try {
			JsonObject jsonReq = new JsonObject();
	        jsonReq.addProperty("session", gv.getLoginUsr().getSessionId());
			JsonObject jsonResp = JsonUtil.jse2json_array_or_object( getUserCon.requestPost(jsonReq) );
			if( jsonResp == null ) {
				log.trace("fillUsers_retrive failed : response is empty");
				return; 
			}
			// Only the presence of "result" is checked here, not its value, and users are read
			// from "user" when that key is present.
			if( !jsonResp.has("result") ) {
				log.trace("fillUsers_retrive failed : Retrieve failure. (no result)");
				return; 
			}
			
			if( jsonResp.has("user") ) {
				JsonArray jsonUserArray = jsonResp.get("user").getAsJsonArray();
				if( jsonUserArray == null ) {
					log.trace("fillUsers_retrive failed : Retrieve failure. (retrive user failed)");
					return; 
				}
				 
				
				AES256Util cryptUtil = new AES256Util(GlobalVariables.getInstance().getAesIvKey());
				// Each array entry becomes one row, and entries without a non-blank "id" are
				// skipped. Missing fields default to "" or 0, and a password that fails to decode
				// becomes "", which later makes onApply skip that user.
				for( int n=0; n< jsonUserArray.size(); n++ ) {
					JsonObject jsonUserItem = jsonUserArray.get(n).getAsJsonObject();
					String id = jsonUserItem.has("id") ? jsonUserItem.get("id").getAsString() : "";
					if( id.isBlank() ) {
						continue;
					}
					String name = jsonUserItem.has("name") ? jsonUserItem.get("name").getAsString() : "";
					String pw = jsonUserItem.has("password") ? jsonUserItem.get("password").getAsString() : "";
					try {
						pw = cryptUtil.aesDecode(pw);
					} catch (Exception e2) {
						log.trace("fillUsers_retrive password decoding failed.", e2);
						pw = "";
					}
					String role = jsonUserItem.has("role") ? jsonUserItem.get("role").getAsString() : "";
					String group = jsonUserItem.has("group") ? jsonUserItem.get("group").getAsString() : "";
					Map<String,String> dns = new HashMap<>();
					// Only an object-valued "certificate" is read: each key is a DN and each value
					// an encoded password, decoded in the same way.
					if( jsonUserItem.has("certificate") && jsonUserItem.get("certificate").isJsonObject() ) {
						JsonObject jsonDns = jsonUserItem.get("certificate").getAsJsonObject();
						for( String key : jsonDns.keySet() ) {
							String dnpw = jsonDns.get(key).getAsString();
							try {
								dnpw = cryptUtil.aesDecode(dnpw);
							} catch (Exception e) {
								log.trace("fillUsers_retrive password decoding failed.", e);
								dnpw = "";
							}
							dns.put(key, dnpw);
						}
					}
					int pw_expiration = jsonUserItem.has("expiration") ? jsonUserItem.get("expiration").getAsInt() : 0;
					// The role is passed here as the server's string, whereas onAdd passes the
					// enum value.
					UserModel usr = new UserModel("", id, pw, role, name, group, dns, pw_expiration);
					
					fxUserTv.getItems().add(usr);
				}
			}
			fxUserTv.getSelectionModel().select(nSelected);
		} catch (Exception e) {
			log.trace("connect_retriveUsers failed : ", e);
		} 
	}
	
	/**
	 * Builds six user columns and two DN columns in code, replacing any existing columns. Each
	 * cell value factory creates a new string property from the UserModel on every call, so cells
	 * show a snapshot and in-place edits need refresh().
	 */
	protected void createTableViewColumns() {
		fxUserTv.getItems().clear();
		fxUserTv.getColumns().clear();
		
		List<TableColumn<UserModel, String>> tcs = new ArrayList<>();
		for( int i=0; i<6; i++ ) {
			TableColumn<UserModel, String> tc = new TableColumn<>();
			fxUserTv.getColumns().add(tc);
			tcs.add(tc);
		}
		
		Callback<TableColumn<UserModel, String>, TableCell<UserModel, String>> passwordCellFactory = 
				(TableColumn<UserModel, String> param) -> new PasswordCell();
		// Only the password column uses a custom cell, which shows the value in a non-editable
		// PasswordField.
		tcs.get(1).setCellFactory(passwordCellFactory);
		
		tcs.get(0).setCellValueFactory(c->{
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			return new SimpleStringProperty(user.getId());
		});
		tcs.get(1).setCellValueFactory(c->{
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			return new SimpleStringProperty(user.getPw());
		});
		tcs.get(2).setCellValueFactory(c->{
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			return new SimpleStringProperty(user.getName());
		});
		tcs.get(3).setCellValueFactory(c->{
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			return new SimpleStringProperty(user.getGroup());
		});
		tcs.get(4).setCellValueFactory(c->{
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			return new SimpleStringProperty(user.getRole().toString());
		});
		tcs.get(5).setCellValueFactory(c->{ 
			UserModel user = c.getValue();
			if( user == null ) {
				return new SimpleStringProperty("");
			} 
			Map<String,String> dns = user.getCertDNs();
			StringJoiner sj = new StringJoiner(",");
			for( String dn : dns.keySet() ) {
				// Produces text such as "[CN=a]=[pw1],[CN=b]=[pw2]", in HashMap order, which is
				// not fixed.
				sj.add(String.format("[%s]=[%s]", dn, dns.get(dn)));
			}
			return new SimpleStringProperty(sj.toString());
		});
		tcs.get(0).setText("ID");
		tcs.get(1).setText("Password");
		tcs.get(2).setText("Name");
		tcs.get(3).setText("Group");
		tcs.get(4).setText("Role");
		tcs.get(5).setText("DNs");
		tcs.get(0).setPrefWidth(120);
		tcs.get(1).setPrefWidth(180);
		tcs.get(2).setPrefWidth(150);
		tcs.get(3).setPrefWidth(150);
		tcs.get(4).setPrefWidth(120);
		tcs.get(5).setPrefWidth(500);
		// Any selection change, from the user or from code, copies the row into the form. A null
		// selection, such as when the items are cleared, is ignored by onSelectItem.
		fxUserTv.getSelectionModel().selectedItemProperty().addListener(m-> {
			onSelectItem(fxUserTv.getSelectionModel().getSelectedItem());
		});
		
		
		tvDNs.getItems().clear();
		tvDNs.getColumns().clear();
		List<TableColumn<String, String>> tcsDN = new ArrayList<>();
		for( int i=0; i<2; i++ ) {
			TableColumn<String, String> tc = new TableColumn<>();
			tvDNs.getColumns().add(tc);
			tcsDN.add(tc);
		}
		

		Callback<TableColumn<String, String>, TableCell<String, String>> dnPwCellFactory = 
				(TableColumn<String, String> param) -> new DNPasswordCell();
		// In the DN table, the password column uses DNPasswordCell, whose PasswordField gets the
		// visible-password skin.
		tcsDN.get(1).setCellFactory(dnPwCellFactory);
		tcsDN.get(0).setCellValueFactory(this::getDnPart);
		tcsDN.get(1).setCellValueFactory(this::getDnPasswordPart);
		tcsDN.get(0).setText("Certificate DN");
		tcsDN.get(1).setText("Password");
		tcsDN.get(0).setPrefWidth(450);
		tcsDN.get(1).setPrefWidth(150);
	}
	
	/**
	 * Linear search by exact, case-sensitive ID; returns null when no row matches.
	 */
	protected UserModel findUser(String userID) {
		for( UserModel user : fxUserTv.getItems() ) {
			if( user.getId().equals(userID) ) {
				return user;
			}
		}
		return null;
	}
	
	protected void onSelectItem(UserModel user) {
		if( user == null ) {
			return;
		}
		// Switching to _SEL before filling the fields matters: the field listeners only change
		// _NEW or _MOD, so the setText calls below do not mark the form as edited.
		formModeProp.set(_SEL);
		tfID.setText(user.getId());
		tfPassword.setText(user.getPw());
		tfIName.setText(user.getName());
		tfIGroup.setText(user.getGroup());
		cbRole.getSelectionModel().select(user.getRole());
		// Written as a decimal integer, which passes the digit filter on tfIExpiration.
		tfIExpiration.setText(String.format("%d", user.get_pw_expiration()));
		Map<String,String> dns = user.getCertDNs();
		tvDNs.getItems().clear();
		for( String dn : dns.keySet() ) {
			// Each DN becomes one row string of the form dn + marker + password.
			tvDNs.getItems().add(dn + _DN_SEPERATOR_ + dns.get(dn));
		}
	}

	/**
	 * Asks the plugin stub for a DN and password. An empty map, or a result that is missing or
	 * false, ends the call; an error box with errormsg and errorcode appears only when result is
	 * present and false. A DN already in the table is rejected with a warning; otherwise it is
	 * added and the mode moves to _ADD or _EDT, even while the ID field is empty.
	 */
	protected void onAddDN() {
		log.trace("onAddDN");
		try {
			PluginStubPdu psp = new PluginStubPdu();
			Map<String,Object> result = psp.plugin_GetDNandPW();
			if( result.isEmpty() ) {
				return;
			}
			if( result.containsKey("result") && !((boolean)result.get("result")) ) {
				int errorCode = (int)result.get("errorcode");
				String errorMsg = (String)result.get("errormsg");
				MyFxAlert.showErrBox(String.format("Get certificate dn and password failed.\n %s ( error code : %d )", errorMsg, errorCode));  
				return;
			} 
			if( !result.containsKey("result") || !((boolean)result.get("result")) ) {
				return;
			}
			String dn = (String)result.get("dn");
			String password = (String)result.get("password");
			// Compares exact DN strings from the current table rows, so rows skipped by
			// getDNsFromTableView do not count.
			if( getDNsFromTableView().containsKey(dn) ) {
				MyFxAlert.showWarningBox("The same certificate-DN already exists.", MyFxAlert.NORMAL_WAIT);  
				return;
			}
			tvDNs.getItems().add(dn + _DN_SEPERATOR_ + password);
			if( formModeProp.get() == _NEW ) {
				formModeProp.set(_ADD);
			} else if( formModeProp.get() == _MOD ) {
				formModeProp.set(_EDT);
			}
		} catch (RemoteException e) {
			log.trace("onAddDN failed", e);
		}
	}
	
	/**
	 * Removes the selected DN row and does nothing when there is no selection (index -1). Like
	 * onAddDN, it moves _NEW to _ADD or _MOD to _EDT whether or not an ID is present.
	 */
	protected void onRemoveDN() {
		int nselected = tvDNs.getSelectionModel().getSelectedIndex();
		if( nselected < 0 ) {
			return;
		}
		tvDNs.getItems().remove(nselected);
		if( formModeProp.get() == _NEW ) {
			formModeProp.set(_ADD);
		} else if( formModeProp.get() == _MOD ) {
			formModeProp.set(_EDT);
		}
	}
	
	/**
	 * Shows the text before the marker; a row without a marker shows the whole string.
	 */
	private ObservableValue getDnPart(CellDataFeatures c) {
		String dn = (String)c.getValue();
		if( dn.isBlank() ) {
			return new SimpleStringProperty("");
		}
		String[] dns = dn.split(_DN_SEPERATOR_);
		if( dns.length < 1 ) {
			return new SimpleStringProperty("");
		}
		return new SimpleStringProperty(dns[0]);
	}
	/**
	 * Shows the text after the marker only when the row splits into exactly two parts, so
	 * "CN=a_DNSEP_" shows blank.
	 */
	private ObservableValue getDnPasswordPart(CellDataFeatures c) {
		String dn = (String)c.getValue();
		if( dn.isBlank() ) {
			return new SimpleStringProperty("");
		}
		String[] dns = dn.split(_DN_SEPERATOR_);
		if( dns.length != 2 ) {
			return new SimpleStringProperty("");
		}
		return new SimpleStringProperty(dns[1]);
	}
	
    // Password Field가 들어간 셀이다.
    class PasswordCell extends TableCell<UserModel, String> {
    	/**
    	 * Created once in the constructor and reused in every updateItem call as the cell is
    	 * recycled for other rows.
    	 */
    	private PasswordField passwordField;
    	
    	private PasswordCell() {
    		createTextField();
    	}
    	
        @Override
        public void updateItem(String item, boolean empty) {
        	// Empty cells drop the graphic. Filled cells show the item through the PasswordField
        	// instead of as plain text, with null shown as "".
        	super.updateItem(item, empty);
            if (empty) {
                setText(item);
                setGraphic(null);
            } else {
            	if( passwordField != null ) {
            		passwordField.setText(getString());
            	}
                setText(null);
                setGraphic(passwordField);
            }
        }  
        
        private void createTextField() {
            passwordField = new PasswordField();
            passwordField.setText(getString());
            passwordField.setEditable(false);
            // The minimum width is computed once, from the cell's width at construction time.
            passwordField.setMinWidth(getWidth() - this.getGraphicTextGap() * 2);
            passwordField.setOnAction((e) -> {
                commitEdit(passwordField.getText());
            });
            passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    System.out.println("Commiting");
                    commitEdit(passwordField.getText());
                }
            });
        }

        /**
         * Maps a null item to "" so the field text is never null.
         */
        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }
    

    // Password Field가 들어간 셀이다.
    class DNPasswordCell extends TableCell<String, String> {
    	/**
    	 * Same as PasswordCell but for DN table rows: the field gets the visible-password skin and
    	 * each text update is logged.
    	 */
    	private PasswordField passwordField;
    	
    	private DNPasswordCell() {
    		createTextField();
    	}
    	
        @Override
        public void updateItem(String item, boolean empty) {
        	// Empty cells drop the graphic; filled cells put the password part into the shared
        	// field.
        	super.updateItem(item, empty);
            if (empty) {
                setText(item);
                setGraphic(null);
            } else {
            	if( passwordField != null ) {
                	log.trace("DNPasswordCell text updated");
            		passwordField.setText(getString());
            	}
                setText(null);
                setGraphic(passwordField);
            }
        }  
        
        private void createTextField() {
        	passwordField = new PasswordField();
        	passwordField.setSkin(new MyFxVisiblePasswordFieldSkin(passwordField));
            passwordField.setText(getString());
            passwordField.setEditable(false);
            passwordField.setMinWidth(getWidth() - this.getGraphicTextGap() * 2);
            passwordField.setOnAction((e) -> {
                commitEdit(passwordField.getText());
            });
            passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
                if (!newValue) {
                    System.out.println("Commiting");
                    commitEdit(passwordField.getText());
                }
            });
        }

        /**
         * Maps a null item to "" so the field text is never null.
         */
        private String getString() {
            return getItem() == null ? "" : getItem();
        }
    }
}
