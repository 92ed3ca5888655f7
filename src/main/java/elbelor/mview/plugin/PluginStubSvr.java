/*
 * Singleton that exports a PluginStubPdu as the viewer's IRmiStubPduPlugin and binds it by name in
 * an RMI registry it creates on a chosen port, then tears both down on release. bind replaces any
 * stub left from an earlier bind, and release unbinds and unexports the stub and the registry.
 */
package elbelor.mview.plugin;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import elbelor.net.PortOccupancy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginStubSvr {
	protected Logger log = LoggerFactory.getLogger(getClass());
	private static final PluginStubSvr instance = new PluginStubSvr();

	public static PluginStubSvr getInstance() {
		return instance;
	}

	private IRmiStubPduPlugin istub = null;
	private Registry registry = null;

	private String stubnm = "MVWPLUGIN1";
	private int rmiport = 32311;

	public String getStubName() {
		return stubnm;
	}

	public int getRmiPort() {
		return rmiport;
	}

	private PluginStubSvr() {
	}

	public boolean bind(String stubnm, int rmiport) {
		boolean bSuccess = false;
		this.stubnm = stubnm;
		this.rmiport = rmiport;
		
		try {
			IRmiStubPduPlugin old = istub; istub = null;
			// The previous stub is unexported with force set to true, which ends its export even
			// while calls are in progress.
			if (old != null) UnicastRemoteObject.unexportObject(old, true);
			istub = new PluginStubPdu();
			// The registry is created only when PortOccupancy.isPortOpen reports false for the
			// port. Otherwise bind returns false and no name is bound.
			if (!PortOccupancy.isPortOpen(rmiport)) {
		        // The server socket factory binds to the loopback address, so the registry accepts
		        // connections only from the same machine; a backlog of 0 lets the platform choose
		        // its default.
		        registry = LocateRegistry.createRegistry(rmiport, null, port -> new ServerSocket(port, 0, InetAddress.getLoopbackAddress())); 
				String bindstr = new StringBuilder("rmi://localhost:").append(Integer.toString(rmiport)).append("/").append(stubnm).toString();
				log.trace("PluginStubSvr.bind() bindstr = {}", bindstr);
				Naming.rebind(bindstr, istub);
				bSuccess = true;
			}
		} catch (RemoteException | MalformedURLException e) {
			e.printStackTrace();
		}
		return bSuccess;
	}

	public void release() {
		// Setting rmiport to -1 after unexporting makes a second release do nothing. An unbind
		// failure is printed, and unexporting still proceeds.
		if (istub != null && rmiport > -1) {
			try {
				log.trace("MVIEW : PluginStubSvr.release()...[{}]{} end", rmiport, stubnm);
				Registry reg = LocateRegistry.getRegistry(InetAddress.getLoopbackAddress().getHostAddress(), rmiport);
				if (reg != null) reg.unbind(stubnm);
			} catch (RemoteException | NotBoundException e1) {
				e1.printStackTrace();
			}
			try {
				UnicastRemoteObject.unexportObject(istub, true);
				istub = null; rmiport = -1;
				if (registry != null) UnicastRemoteObject.unexportObject(registry, true);
				registry = null;
			} catch (NoSuchObjectException e) {
				e.printStackTrace();
			}
		}
	}
}
