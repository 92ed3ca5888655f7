/*
 * Backs a settings panel for editing the list of query/retrieve servers. bind copies each
 * QRServerModel from the QRServers singleton into a QrsRow shown in the table, and the form fields
 * and buttons add, modify and delete rows. onApply replaces the stored servers with the table rows
 * and saves them as JSON. An integer form mode, moved by button handlers, row selection and field
 * edits, decides which fields and buttons are enabled, while the changed flag tracks unsaved table
 * edits and enables Apply. onEcho checks each row's endpoint with a DICOM C-ECHO on a background
 * thread and shows the result as an icon in each row.
 */
package elbelor.mview.ctr;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;

import elbelor.cmn.Config;
import elbelor.cmn.Enums.QRProtocol;
import elbelor.dcm.CEchoSCU;
import elbelor.etc.Pair;
import elbelor.etc.TimeSpan;
import elbelor.fx.MyFxAlert;
import elbelor.fx.MyFxController;
import elbelor.mod.QRServerModel;
import elbelor.mod.QRServers;
import elbelor.util.EtcUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PnCfgQrsController extends MyFxController {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

    @FXML Button                        fxNewBtn;
    @FXML Button                        fxAddBtn;
    @FXML Button                        fxModifyBtn;
    @FXML Button                        fxDeleteBtn;
    @FXML Button                        fxApplyBtn;
    @FXML Button                        fxEchoBtn;
    @FXML ChoiceBox<QRProtocol>         fxProtocolCB;
    @FXML TableView<QrsRow>   			fxQrsTbv;
    @FXML TextField                     fxQrnTxf;
    @FXML TextField                     fxAetTxf;
    @FXML TextField                     fxIpTxf;
    @FXML TextField                     fxPortTxf;
    
    /**
     * Table row model. PropertyValueFactory reads the columns through the getters matching the
     * names qrn, aet, ip, port and protocol. echo holds the last echo result: 0 untested, 1
     * answered, -1 failed.
     */
    public class QrsRow {
    	private StringProperty		    qrn			= new SimpleStringProperty("");
    	private StringProperty			aet			= new SimpleStringProperty("");
    	private StringProperty			ip			= new SimpleStringProperty("");
    	private IntegerProperty		    port		= new SimpleIntegerProperty(0);
    	/**
    	 * New rows start with the Get protocol until another value is set.
    	 */
    	private ObjectProperty<QRProtocol>	protocol	= new SimpleObjectProperty<QRProtocol>(elbelor.cmn.Enums.QRProtocol.Get);
    	private IntegerProperty			echo		= new SimpleIntegerProperty(0);
    	
    	public String   getQrn()		{return qrn.get();}
    	public String   getAet()		{return aet.get();}
    	public String   getIp()			{return ip.get();}
    	public int	  	getPort()		{return port.get();}
    	public QRProtocol getProtocol()	{return protocol.get();}
    	public int		getEcho()		{return echo.get();}
    	
    	public void setQrn(String s)	{qrn.set(s);}
        public void setAet(String s)	{aet.set(s);}
        public void setIp(String s)		{ip.set(s);}
        public void setPort(int n)		{port.set(n);}
        public void setProtocol(QRProtocol s)	{this.protocol.set(s);}
        public void setEcho(int n)		{echo.set(n);}
        
        @Override
        public boolean equals(Object o) {
            if(!(o instanceof QrsRow)) return false;
            
            final QrsRow svr = (QrsRow)o;
            
            // Two rows count as the same server when their names match ignoring case, or when AE
            // title and IP match ignoring case and the ports are equal. For example, names PACS
            // and pacs clash, and so do two differently named rows that share AE title, IP and
            // port 104.
            if(			svr.getQrn().equalsIgnoreCase(this.getQrn())
            		||	(	svr.getIp().equalsIgnoreCase(this.getIp()) 
            			&&	svr.getPort() == this.getPort() 
            			&&	svr.getAet().equalsIgnoreCase(this.getAet())))
            {
            	return true;
            }else {
            	return false;
            }
        }
     }
    
    /**
     * Set by add, modify and delete, and cleared by onApply after saving; its listener enables
     * Apply only while there are unsaved table edits.
     */
    protected BooleanProperty changed = new SimpleBooleanProperty(false);
    public boolean hasChanged() {return changed.get();}
        
    /**
     * Form modes: NEW is an empty form, ADD a complete new entry, SEL a selected and locked row,
     * MOD a row unlocked for editing, EDT an edited and complete row, and DEL a row just removed.
     */
    private final int _NEW = 0;
    private final int _ADD = 1;
    private final int _SEL = 2;
    private final int _MOD = 3;
    private final int _EDT = 4;
    private final int _DEL = 5;
    /**
     * Starts at a value outside every mode, so the first set to any mode is a real change and
     * fires the mode listener; JavaFX notifies listeners only when the value differs.
     */
    private IntegerProperty			formModeProp	= new SimpleIntegerProperty(9999);
		
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		fxProtocolCB.getItems().setAll(QRProtocol.values());
		
		fxNewBtn.setOnAction    (e->onNew());
		fxAddBtn.setOnAction    (e->onAdd());
		fxModifyBtn.setOnAction (e->onModify());
		fxDeleteBtn.setOnAction (e->onDelete());
		fxApplyBtn.setOnAction  (e->onApply());
		// Echo is disabled while a run is in progress, and the background thread in onEcho
		// re-enables it in its finally block.
		fxEchoBtn.setOnAction	(e->{fxEchoBtn.setDisable(true);onEcho();});

		fxQrsTbv.getItems().clear();
		fxQrsTbv.getColumns().clear();

		List<TableColumn> tc = new ArrayList<TableColumn>();
		// Six untyped columns, filled below by index in this order: name, AET, IP, port, protocol
		// and the echo icon.
		for(int i = 0; i < 6; i++) {tc.add(new TableColumn());fxQrsTbv.getColumns().add(tc.get(i));}

		tc.get(0).setCellValueFactory(new PropertyValueFactory<QrsRow,String>	("qrn"));
		tc.get(1).setCellValueFactory(new PropertyValueFactory<QrsRow,String> 	("aet"));
		tc.get(2).setCellValueFactory(new PropertyValueFactory<QrsRow,String> 	("ip"));
		tc.get(3).setCellValueFactory(new PropertyValueFactory<QrsRow,Integer> ("port"));
		tc.get(4).setCellValueFactory(new PropertyValueFactory<QrsRow,QRProtocol> ("protocol"));

		tc.get(0).setText("Q/R Server Name");
		tc.get(1).setText("AET");
		tc.get(2).setText("IP");
		tc.get(3).setText("PORT");
		tc.get(4).setText("PROTOCOL");
		tc.get(5).setText("ECHO");

		tc.get(0).setPrefWidth(180);
		tc.get(1).setPrefWidth(150);
		tc.get(2).setPrefWidth(150);
		tc.get(3).setPrefWidth(80);
		tc.get(4).setPrefWidth(100);
		tc.get(5).setPrefWidth(60);

		tc.get(5).setStyle("-fx-alignment: CENTER;");
		// The echo column shows no value for 0, a green icon for a positive result and a red one
		// for a negative result, so rows stay blank until an echo run reports.
		tc.get(5).setCellValueFactory((c)->{
			TableColumn.CellDataFeatures<QrsRow, SimpleIntegerProperty> cdf = (TableColumn.CellDataFeatures<QrsRow, SimpleIntegerProperty>)c;
			if(cdf==null) return null;
			QrsRow row = cdf.getValue();
			if(row==null) return null;
			int nEchoCheck = row.echo.getValue();
			if(nEchoCheck != 0) {
				ImageView iv = new ImageView(this.getClass().getResource(nEchoCheck>0?"/ico/green.png":"/ico/red.png").toString());
				return new SimpleObjectProperty<ImageView>(iv);
			}else {
				return null;
			}
		});

		// Rows are loaded only after the columns exist, and they replace the item list cleared
		// above.
		bind();
		
		// Each of these five listeners makes the same check: once all four text fields are
		// non-empty, a NEW form becomes ADD (enabling Add) and a MOD form becomes EDT. They never
		// move a mode back, so clearing a field later leaves ADD or EDT set, and checkValid must
		// catch the blank.
		fxQrnTxf.textProperty().addListener((ov,oldval,newval)->{
			if(fxQrnTxf.getText().isEmpty()==false) {
				if(fxAetTxf.getText().isEmpty()==false) {
					if(fxIpTxf.getText().isEmpty()==false) {
						if(fxPortTxf.getText().isEmpty()==false) {
							if(formModeProp.get()==_NEW) {
								formModeProp.set(_ADD);
							}else if(formModeProp.get()==_MOD){
								formModeProp.set(_EDT);
							}
						}
					}
				}
			}
		});
		
		fxAetTxf.textProperty().addListener((ov,oldval,newval)->{
			if(fxQrnTxf.getText().isEmpty()==false) {
				if(fxAetTxf.getText().isEmpty()==false) {
					if(fxIpTxf.getText().isEmpty()==false) {
						if(fxPortTxf.getText().isEmpty()==false) {
							if(formModeProp.get()==_NEW) {
								formModeProp.set(_ADD);
							}else if(formModeProp.get()==_MOD){
								formModeProp.set(_EDT);
							}
						}
					}
				}
			}
		});
		
		fxIpTxf.textProperty().addListener((ov,oldval,newval)->{
			if(fxQrnTxf.getText().isEmpty()==false) {
				if(fxAetTxf.getText().isEmpty()==false) {
					if(fxIpTxf.getText().isEmpty()==false) {
						if(fxPortTxf.getText().isEmpty()==false) {
							if(formModeProp.get()==_NEW) {
								formModeProp.set(_ADD);
							}else if(formModeProp.get()==_MOD){
								formModeProp.set(_EDT);
							}
						}
					}
				}
			}
		});
		
		fxPortTxf.textProperty().addListener((ov,oldval,newval)->{
			if(fxQrnTxf.getText().isEmpty()==false) {
				if(fxAetTxf.getText().isEmpty()==false) {
					if(fxIpTxf.getText().isEmpty()==false) {
						if(fxPortTxf.getText().isEmpty()==false) {
							if(formModeProp.get()==_NEW) {
								formModeProp.set(_ADD);
							}else if(formModeProp.get()==_MOD){
								formModeProp.set(_EDT);
							}
						}
					}
				}
			}
		});
		
		// A protocol change counts as an edit too, so changing only the protocol can move MOD to
		// EDT.
		fxProtocolCB.getSelectionModel().selectedIndexProperty().addListener((ov,o,n)->{
			if(fxQrnTxf.getText().isEmpty()==false) {
				if(fxAetTxf.getText().isEmpty()==false) {
					if(fxIpTxf.getText().isEmpty()==false) {
						if(fxPortTxf.getText().isEmpty()==false) {
							if(formModeProp.get()==_NEW) {
								formModeProp.set(_ADD);
							}else if(formModeProp.get()==_MOD){
								formModeProp.set(_EDT);
							}
						}
					}
				}
			}
		});
		
		// Every selection change goes through onSelectRow, including the clear done in NEW mode,
		// and onSelectRow ignores a null selection.
		fxQrsTbv.getSelectionModel().selectedItemProperty().addListener((ov,oldSel,newSel)->{
			onSelectRow();
		});

		// Applies the mode to the controls. ADD only enables Add on top of NEW's state, and EDT
		// has no branch, so it keeps MOD's layout.
		formModeProp.addListener((ov,oldval,newval)->{
			int v = (int)newval;

			if(v==_NEW) {
				fxQrnTxf.setDisable(false);
				fxAetTxf.setDisable(false);
				fxIpTxf.setDisable(false);
				fxPortTxf.setDisable(false);
				fxProtocolCB.setDisable(false);

				// Clearing the texts fires the text listeners, but with empty fields they leave
				// the mode at NEW.
				fxQrnTxf.setText("");
				fxAetTxf.setText("");
				fxIpTxf.setText("");
				fxPortTxf.setText("");
				fxProtocolCB.getSelectionModel().select(0);

				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(true);
				fxDeleteBtn.setDisable(true);

				fxNewBtn.setText("NEW");

				fxQrsTbv.getSelectionModel().clearSelection();
				
			}else if(v==_ADD) {
				fxAddBtn.setDisable(false);

			}else if(v==_SEL) {
				fxQrnTxf.setDisable(true);
				fxAetTxf.setDisable(true);
				fxIpTxf.setDisable(true);
				fxPortTxf.setDisable(true);
				fxProtocolCB.setDisable(true);

				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);

			}else if(v==_MOD) {
				fxQrnTxf.setDisable(false);
				fxAetTxf.setDisable(false);
				fxIpTxf.setDisable(false);
				fxPortTxf.setDisable(false);
				fxProtocolCB.setDisable(false);

				fxNewBtn.setDisable(false);
				fxAddBtn.setDisable(true);
				fxModifyBtn.setDisable(false);
				fxDeleteBtn.setDisable(false);

				fxNewBtn.setText("NEW");
			}else if(v==_DEL) {
				// DEL is passed straight through to NEW, which clears the form and the selection
				// after onDelete.
				formModeProp.set(_NEW);
			}

		});

		// Selecting the first row puts the form into SEL with that row shown; with an empty table,
		// no mode is set here.
		if(fxQrsTbv.getItems().size() > 0) fxQrsTbv.getSelectionModel().select(0);
		
		changed.addListener(b->fxApplyBtn.setDisable(!changed.get()));
		
		// Nothing is unsaved right after loading, so Apply starts disabled.
		fxApplyBtn.setDisable(true);
	}
	
	@Override
	public void afterInit() {
	}
	
	/**
	 * The mode is set to SEL before the fields are filled. The text listeners then see SEL and do
	 * not treat the loaded values as an edit, which they would otherwise do by turning MOD into
	 * EDT.
	 */
	public void onSelectRow() {
		QrsRow row = fxQrsTbv.getSelectionModel().getSelectedItem();
		if(row != null) {
			formModeProp.set(_SEL);
			fxQrnTxf.setText(row.getQrn());
			fxAetTxf.setText(row.getAet());
			fxIpTxf.setText(row.getIp());
			fxPortTxf.setText(Integer.toString(row.getPort()));
			fxProtocolCB.getSelectionModel().select(row.getProtocol());
		}
	}

	public void onNew() {
		formModeProp.set(_NEW);
	}
	
	/**
	 * Returns (false, message) for the first failed check, in the order name, AE title, IP, port
	 * and duplicate, or (true, "OK") when every check passes.
	 */
	protected Pair<Boolean,String> checkValid(String qrn, String aet, String ip, String port, boolean checkDuplication) {
    	//region *** valid check ***
        {
        	if(qrn.isBlank()) {
            	return new Pair<Boolean, String>(false, "Q/R Server Name field is empty");
            }
        	
            if(aet.isBlank()) {
            	return new Pair<Boolean, String>(false, "AE-Title field is empty");
            }
            
            if(ip.isBlank()) {
            	return new Pair<Boolean, String>(false, "IP field is empty");
            }
            
            if(port.isBlank()) {
            	return new Pair<Boolean, String>(false, "Port is empty");
            }
            
            // A port whose text EtcUtil.safeCastInt turns into zero or less is rejected, so a port
            // of 0 fails here.
            int nPort = EtcUtil.safeCastInt(port);
           	if(nPort <= 0) {
           		return new Pair<Boolean, String>(false, "Port is invalid");
           	}
        	
            // The duplicate test builds a row from the form fields and compares it with every row
            // in the table, other than the row being modified, using QrsRow.equals.
            if(checkDuplication) {
	           	QrsRow rowcur = new QrsRow();
	           	rowcur.setQrn(fxQrnTxf.getText());
	           	rowcur.setAet(fxAetTxf.getText());
	           	rowcur.setIp(fxIpTxf.getText());
	           	rowcur.setPort(EtcUtil.safeCastInt(fxPortTxf.getText()));
	
	           	for(QrsRow row:fxQrsTbv.getItems()) {
	           		// Skipping the selected row only in EDT lets a modified entry keep its own
	           		// name or endpoint; in ADD mode no row is exempt.
	           		if(formModeProp.get() == _EDT && row == fxQrsTbv.getSelectionModel().getSelectedItem()) continue;
	           		if(row.equals(rowcur)) {
	           			return new Pair<Boolean, String>(false, "Same item is already exist");
	           		}
	           	}
            }
        }
    	//endregion

        return new Pair<Boolean, String>(true, "OK");
	}
	
	public void onAdd() {
		QRServers.getInstance();
		log.trace(Integer.toString(formModeProp.get()));
		// Only an ADD form is committed; from any other mode, Add just resets the form to NEW. A
		// failed check returns before that reset, so the form stays filled for correction.
		if(formModeProp.get() == _ADD){
       		Pair<Boolean,String> checkResult = checkValid(fxQrnTxf.getText(), fxAetTxf.getText(), fxIpTxf.getText(), fxPortTxf.getText(), true);
        	if(checkResult.getK()==false) {
        		String strReason = checkResult.getV();
                MyFxAlert.showErrBox(strReason);
                return;
        	}

			QrsRow row = new QrsRow();
			row.setQrn(fxQrnTxf.getText());
			row.setAet(fxAetTxf.getText());
			row.setIp(fxIpTxf.getText());
			row.setPort(EtcUtil.safeCastInt(fxPortTxf.getText()));
			row.setProtocol(fxProtocolCB.getSelectionModel().getSelectedItem());
			// Echo restarts at 0, so the new row shows no icon until the next echo run.
			row.setEcho(0);

			fxQrsTbv.getItems().add(row);

			changed.set(true);

			log.trace(row.toString());
		}
		// Resets the form for the next entry, which also clears the inputs.
		formModeProp.set(_NEW);
	}
	
	public void onModify() {
		// Works in two presses. The first press, from SEL, unlocks the form as MOD; once the text
		// listeners raise it to EDT, the next press validates and writes the fields back into the
		// selected row.
		if(formModeProp.get() == _EDT) {
			//region *** valid check ***
       		Pair<Boolean,String> checkResult = checkValid(fxQrnTxf.getText(), fxAetTxf.getText(), fxIpTxf.getText(), fxPortTxf.getText(), true);
        	if(checkResult.getK()==false) {
        		String strReason = checkResult.getV();
                MyFxAlert.showErrBox(strReason);
                return;
        	}
        	//endregion 
			QRServers svrs = QRServers.getInstance();
			svrs.get(fxQrnTxf.getText());
		
			QrsRow row = fxQrsTbv.getSelectionModel().getSelectedItem();
			row.setQrn(fxQrnTxf.getText());
			row.setAet(fxAetTxf.getText());
			row.setIp(fxIpTxf.getText());
			row.setPort(EtcUtil.safeCastInt(fxPortTxf.getText()));
			row.setProtocol(fxProtocolCB.getSelectionModel().getSelectedItem());
			// The echo result is reset because the endpoint may now differ from the one that was
			// tested.
			row.setEcho(0);

			// refresh is needed because the row's properties changed in place, with no change to
			// the item list itself.
			fxQrsTbv.refresh();

			changed.set(true);
			// Returning to SEL locks the form again with the updated values shown.
			formModeProp.set(_SEL);
		}else {
		    formModeProp.set(_MOD);
		}
	}
    
	public void onDelete() {
		QrsRow row = fxQrsTbv.getSelectionModel().getSelectedItem();
		// Removes by identity rather than equals, so only the selected row goes; equals would also
		// match other rows sharing its name or endpoint.
		fxQrsTbv.getItems().removeIf(r -> r == row);

		changed.set(true);

		formModeProp.set(_DEL);
	}
	
	public void onApply() {
		// With no table changes, a pending EDT form is committed first. If its validation fails,
		// changed stays false and nothing is saved.
		if(changed.get()==false) {
			if(formModeProp.get() == _EDT) {
				onModify();
				if(changed.get()==false) {
					return;
				}
			}else {
        		MyFxAlert.showMsgBox("No update data...", MyFxAlert.NORMAL_WAIT);
				return;
			}
		}
		
		QRServers svrs = QRServers.getInstance();
		// The store is rebuilt from scratch: all servers are removed and each table row is added
		// back in table order before a single saveJson. Echo results are not stored.
		svrs.delAll();
		for(QrsRow row:fxQrsTbv.getItems()) {
			QRServerModel m = new QRServerModel();
			m.setQrn(row.getQrn());
			m.setAet(row.getAet());
			m.setIp(row.getIp());
			m.setPort(row.getPort());
			m.setProtocol(row.getProtocol());

			svrs.add(m);
		}
		svrs.saveJson();
		
		changed.set(false);
	}
	
	public void onEcho() {
		for(QrsRow row:fxQrsTbv.getItems()) {
			row.setEcho(0);
		}
		fxQrsTbv.refresh();
		
		// The rows are copied into a separate list, so the background loop does not iterate the
		// table's live item list while the UI thread may add or remove rows.
		final List<QrsRow> echoRows = new ArrayList<QrsRow>(fxQrsTbv.getItems());
		final Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				TimeSpan sp = new TimeSpan();sp.beg("Echo");
				// Both pools get twice the processor count, for example 8 threads each on 4
				// processors. They are handed to the CEchoSCU and shut down in finally.
				int cpuCnt = Runtime.getRuntime().availableProcessors();
				ExecutorService executor = Executors.newFixedThreadPool(cpuCnt * 2);
			    ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(cpuCnt * 2);
				try {
					// The calling AE title comes from config and falls back to MVIEW.
					String callingAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
					CEchoSCU scu = new CEchoSCU(callingAET);
					scu.setExecutor(executor);
					scu.setScheduledExecutor(scheduledExecutor);
					// Rows are echoed one after another; a normal return marks the row 1, and any
					// exception marks it -1.
					for(QrsRow row:echoRows) 
					{
						int res;
						try {
							scu.echo(row.aet.get(), row.ip.get(), row.port.get());
							res = 1;
						}catch(Exception e) {
							log.trace("echo error from {} ",row,e);
							res = -1;
						}
						final int nRes = res;
						// Results go back to the FX thread through Platform.runLater, because row
						// properties bound to the table and the table refresh must change on that
						// thread.
						Platform.runLater(()->{row.setEcho(nRes);fxQrsTbv.refresh();});
					}
				}finally {
					executor.shutdown();
					scheduledExecutor.shutdown();
					Platform.runLater(()->fxEchoBtn.setDisable(false));
				}
				
				sp.end();
			}
		});
		// As a daemon thread, the echo run does not keep the JVM alive if the application exits
		// mid-run.
		tr.setDaemon(true);
		tr.start();
	}
	
	/**
	 * Copies each stored server into a new row with echo 0 and replaces the table's item list; the
	 * changed flag is left untouched.
	 */
	public void bind() {
		List<QrsRow> rows = new ArrayList<QrsRow>();
		
		QRServers svrs = QRServers.getInstance();
		for(QRServerModel svr:svrs.getAll()) {
			QrsRow row = new QrsRow();
			row.qrn.set(svr.getQrn());
			row.aet.set(svr.getAet());
			row.ip.set(svr.getIp());
			row.port.set(svr.getPort());
			row.protocol.set(svr.getProtocol());
			rows.add(row);
		}

		fxQrsTbv.setItems(FXCollections.observableArrayList(rows));
	}

	
}
