// Stand-in for the dcm4che3 class org.dcm4che3.net.pdu.AAssociateRQ (calling and called AE titles).
package org.dcm4che3.net.pdu;

public class AAssociateRQ {

	private String callingAET;
	private String calledAET = "ANY-SCP";

	public AAssociateRQ(String callingAET) {
		this.callingAET = callingAET;
	}

	public String getCallingAET() {
		return callingAET;
	}

	public String getCalledAET() {
		return calledAET;
	}

	public void setCalledAET(String calledAET) {
		this.calledAET = calledAET;
	}
}
