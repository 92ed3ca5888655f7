// Stand-in for the dcm4che3 class org.dcm4che3.net.Connection (host and port of the remote archive).
package org.dcm4che3.net;

public class Connection {

	private String hostname = "127.0.0.1";
	private int port = 104;

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
