package elbelor.mod;

import elbelor.cmn.Enums;

/**
 * One DICOM archive (Q/R server): a name unique in QRServers, its AE title, host and port, and
 * whether files are pulled by C-GET or C-MOVE.
 */
public class QRServerModel {
	private String qrn = "";
	private String aet = "";
	private String ip = "";
	private int port = 104;
	private Enums.QRProtocol protocol = Enums.QRProtocol.Get;

	public String getQrn() { return qrn; }
	public String getAet() { return aet; }
	public String getIp() { return ip; }
	public int getPort() { return port; }
	public Enums.QRProtocol getProtocol() { return protocol; }

	public void setQrn(String qrn) { this.qrn = qrn; }
	public void setAet(String aet) { this.aet = aet; }
	public void setIp(String ip) { this.ip = ip; }
	public void setPort(int port) { this.port = port; }
	public void setProtocol(Enums.QRProtocol protocol) { this.protocol = protocol; }

	@Override
	public String toString() {
		return String.format("%s (%s@%s:%d, %s)", qrn, aet, ip, port, protocol);
	}
}
