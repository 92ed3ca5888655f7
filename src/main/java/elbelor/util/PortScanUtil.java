package elbelor.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds ports a local service can listen on.
 */
public class PortScanUtil {
	private static final int PORT_BEG = 10000;
	private static final int PORT_END = 19999;

	/**
	 * The ports of PORT_BEG..PORT_END free on host (a bind test on each). Throws when host is
	 * unknown.
	 */
	public static List<Integer> runPortScanAndReturn(String host) throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		List<Integer> free = new ArrayList<>();
		for (int port = PORT_BEG; port <= PORT_END; port++) {
			try (ServerSocket ss = new ServerSocket()) {
				ss.setReuseAddress(false);
				ss.bind(new InetSocketAddress(addr, port));
				free.add(port);
			} catch (IOException e) {
				// in use
			}
		}
		return free;
	}
}
