/*
 * Singleton RMI client that looks up the viewer's IRmiStubPduPlugin by name in a registry on
 * localhost and keeps the stub for later calls. Callers run lookup first, then check isConnected
 * before using getPduObj.
 */
package elbelor.mview.plugin;

import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubClt {
	protected Logger log = LoggerFactory.getLogger(getClass());
	private static final PluginStubClt instance = new PluginStubClt();

	public static PluginStubClt getInstance() {
		return instance;
	}

	private IRmiStubPduPlugin pduObj = null;

	public IRmiStubPduPlugin getPduObj() {
		return pduObj;
	}

	/**
	 * These defaults are the same as PluginStubSvr's defaults.
	 */
	private String stubnm = "MVWPLUGIN1";
	private int rmiport = 32311;
	
	public String getStubName() {
		return stubnm;
	}
	public int getRmiPort() {
		return rmiport;
	}
	
	private boolean bCon = false; 
	public void setBConFalse() {
		log.trace("setBCon : false...");
		bCon = false;
	}
	public boolean isConnected() {
		log.trace("checking isConnected : {}", bCon);
		return bCon;
	}

	public boolean lookup(String stubnm, int rmiport) {
		// bCon is reset first and set true only after the lookup and cast succeed. On any
		// exception it stays false, and pduObj keeps whatever value it held before.
		bCon = false;
		this.stubnm = stubnm;
		this.rmiport = rmiport;
		try {
			String lookupstr = new StringBuilder("rmi://localhost:").append(Integer.toString(rmiport)).append("/").append(stubnm).toString();
			pduObj = (IRmiStubPduPlugin) Naming.lookup(lookupstr);
			log.trace("PluginStubClt.lookup() lookupstr = {}", lookupstr);
			bCon = true;
		} catch (MalformedURLException | NotBoundException e) {
			log.error("lookup : ", e);
		}
		catch(Exception e2) {
			log.error("PluginStubClt Connect Error :", e2);
		}
		
		return bCon;
	}

	public void release() {
	}
}
