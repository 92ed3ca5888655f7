/*
 * Copies what a plug-in needs from a DicomImage into a serializable form. The pixels are wrapped
 * in SerializableBi, the file path and SOP instance UID are kept, and each data element's value is
 * stored under its tag in data-set order.
 */
package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import elbelor.dcm.DcmDataElement;
import elbelor.img.SerializableBi;

/** A DicomImage for a plug-in over RMI: the image, file path, SOP instance UID and tag values by name. */
public class SerializableDicomImage implements Serializable {
	private static final long serialVersionUID = 1L;

	private final SerializableBi sbi;
	private final String filePath;
	private final String sopInstUid;
	private final LinkedHashMap<String, String> tags = new LinkedHashMap<>();

	public SerializableDicomImage(DicomImage dcmImg) {
		this.sbi = new SerializableBi(dcmImg.getBi());
		this.filePath = dcmImg.getFilePath();
		this.sopInstUid = dcmImg.getSopInstUid();
		// With no data set the tag map stays empty. A repeated tag keeps its last value but its
		// first position.
		if (dcmImg.getDs() != null)
			for (DcmDataElement de : dcmImg.getDs().getDataElements())
				tags.put(de.getTg(), de.getVa());
	}

	public BufferedImage getBi() { return sbi.getBi(); }
	public String getFilePath() { return filePath; }
	public String getSopInstUid() { return sopInstUid; }
	public Map<String, String> getTags() { return tags; }
}
