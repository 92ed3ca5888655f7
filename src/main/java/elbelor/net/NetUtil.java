package elbelor.net;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Address and MAC of this machine.
 */
public class NetUtil {
	protected static Logger log = LoggerFactory.getLogger(NetUtil.class);

	/** IP address of the local host, "" when unknown. */
	public static String getlocalHost() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (Exception e) {
			log.warn("getlocalHost failed", e);
			return "";
		}
	}

	/**
	 * MAC address ("AA-BB-CC-DD-EE-FF") of the interface of the local host address, else of the
	 * first interface that is up, not loopback and has one. "" when none.
	 */
	public static String getLocalMacAddress() {
		try {
			NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
			if (ni != null && ni.getHardwareAddress() != null)
				return format(ni.getHardwareAddress());
			for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (n.isUp() && !n.isLoopback() && n.getHardwareAddress() != null)
					return format(n.getHardwareAddress());
			}
		} catch (Exception e) {
			log.warn("getLocalMacAddress failed", e);
		}
		return "";
	}

	private static String format(byte[] mac) {
		StringBuilder sb = new StringBuilder();
		for (byte b : mac) {
			if (sb.length() > 0) sb.append('-');
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
