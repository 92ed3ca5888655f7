// Stand-in for the dcm4che3 class org.dcm4che3.media.RecordType (DICOMDIR directory record types).
package org.dcm4che3.media;

public enum RecordType {
	PATIENT, STUDY, SERIES, IMAGE, ENCAP_DOC, SR_DOCUMENT, PRESENTATION, WAVEFORM, PRIVATE;

	/** the Directory Record Type value, e.g. "ENCAP DOC" */
	public String code() {
		return name().replace('_', ' ');
	}

	/** record type of an instance of a SOP class */
	public static RecordType forSOPClass(String cuid) {
		if (cuid == null)
			return PRIVATE;
		if (cuid.startsWith("1.2.840.10008.5.1.4.1.1.104."))
			return ENCAP_DOC;
		if (cuid.startsWith("1.2.840.10008.5.1.4.1.1.88."))
			return SR_DOCUMENT;
		if (cuid.startsWith("1.2.840.10008.5.1.4.1.1.11."))
			return PRESENTATION;
		if (cuid.startsWith("1.2.840.10008.5.1.4.1.1.9."))
			return WAVEFORM;
		return cuid.startsWith("1.2.840.10008.5.1.4.1.1.") ? IMAGE : PRIVATE;
	}
}
