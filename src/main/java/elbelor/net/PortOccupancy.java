package elbelor.net;

import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Tells whether a local TCP port is taken.
 */
public class PortOccupancy {
	/** True when the port is already in use (it cannot be bound on the loopback address). */
	public static boolean isPortOpen(int port) {
		try (ServerSocket ss = new ServerSocket(port, 0, InetAddress.getLoopbackAddress())) {
			return false;
		} catch (Exception e) {
			return true;
		}
	}
}
