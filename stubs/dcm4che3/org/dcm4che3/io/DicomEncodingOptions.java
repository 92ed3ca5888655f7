// Stand-in for the dcm4che3 class org.dcm4che3.io.DicomEncodingOptions (length encoding of sequences and items).
package org.dcm4che3.io;

/** Whether sequences and items are written with undefined length (delimited) or their byte length. */
public class DicomEncodingOptions {

	/** sequences and items delimited, no group lengths */
	public static final DicomEncodingOptions DEFAULT = new DicomEncodingOptions(true, true);

	public final boolean undefSequenceLength;
	public final boolean undefItemLength;

	public DicomEncodingOptions(boolean undefSequenceLength, boolean undefItemLength) {
		this.undefSequenceLength = undefSequenceLength;
		this.undefItemLength = undefItemLength;
	}
}
