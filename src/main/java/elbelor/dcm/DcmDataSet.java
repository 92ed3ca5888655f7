package elbelor.dcm;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * The header of one DICOM file (File Meta group and data set without pixel data) and the file it
 * came from. Values are looked up by DICOM keyword.
 */
public class DcmDataSet {
	private static final int HEX_SHOWN = 32;

	private final Attributes fmi;
	private final Attributes attrs;
	private final String fpath;

	public DcmDataSet(Attributes fmi, Attributes attrs, String fpath) {
		this.fmi = fmi;
		this.attrs = attrs;
		this.fpath = fpath;
	}

	public Attributes getAttributes() { return attrs; }
	public Attributes getFileMetaInformation() { return fmi; }
	public String getFilePath() { return fpath; }

	/** transfer syntax of the file; implicit VR little endian when it has no meta group */
	public String getTransferSyntax() {
		return fmi == null ? UID.ImplicitVRLittleEndian : fmi.getString(Tag.TransferSyntaxUID, UID.ImplicitVRLittleEndian);
	}

	/**
	 * All values of the element named by keyword (or "ggggeeee" in hex), joined with '\', or def
	 * when it is missing or empty.
	 */
	public String findValue(String keyword, String def) {
		int tag = ElementDictionary.tagForKeyword(keyword);
		if (tag == -1) {
			try {
				tag = Integer.parseUnsignedInt(keyword.replaceAll("[(),]", ""), 16);
			} catch (NumberFormatException | NullPointerException e) {
				return def;
			}
		}
		Attributes a = (tag >>> 16 == 2 && fmi != null) ? fmi : attrs;
		String[] v = a.getStrings(tag);
		if (v == null || v.length == 0)
			return def;
		String s = String.join("\\", v);
		return s.isEmpty() ? def : s;
	}

	/** images that stack in one viewport share series and image size */
	public String getBindKey() {
		return findValue("SeriesInstanceUID", "") + "_" + findValue("Rows", "0") + "x" + findValue("Columns", "0");
	}

	public boolean IsVideoDicom() {
		// MPEG-2, MPEG-4 and HEVC transfer syntaxes 1.2.840.10008.1.2.4.100 - .108
		return getTransferSyntax().matches("1\\.2\\.840\\.10008\\.1\\.2\\.4\\.10[0-8]");
	}

	public boolean isPDFDicom() {
		return UID.EncapsulatedPDFStorage.equals(findValue("SOPClassUID", ""))
				|| "application/pdf".equalsIgnoreCase(findValue("MIMETypeOfEncapsulatedDocument", ""));
	}

	public boolean isMultiframeDicom() {
		return attrs.getInt(Tag.NumberOfFrames, 1) > 1;
	}

	/** every element of the meta group and data set, items of sequences following their sequence */
	public List<DcmDataElement> getDataElements() {
		List<DcmDataElement> des = new ArrayList<>();
		if (fmi != null)
			addElements(des, fmi, "");
		addElements(des, attrs, "");
		return des;
	}

	private static void addElements(List<DcmDataElement> des, Attributes a, String prefix) {
		for (int tag : a.tags()) {
			String kw = ElementDictionary.keywordOf(tag);
			String tg = prefix + (kw.isEmpty() ? String.format("(%04X,%04X)", tag >>> 16, tag & 0xFFFF) : kw);
			VR vr = a.getVR(tag);
			Object v = a.getValue(tag);
			if (v instanceof Sequence) {
				Sequence sq = (Sequence) v;
				des.add(new DcmDataElement(tag, tg, vr.name(), -1, sq.size() + " item(s)"));
				for (Attributes item : sq)
					addElements(des, item, prefix + ">");
			} else if (v instanceof Fragments) {
				des.add(new DcmDataElement(tag, tg, vr.name(), -1, ((Fragments) v).size() + " fragment(s)"));
			} else {
				byte[] b = a.getBytes(tag);
				String[] s = vr.isStringType() || vr.isIntType() || vr == VR.FL || vr == VR.FD ? a.getStrings(tag) : null;
				des.add(new DcmDataElement(tag, tg, vr.name(), b == null ? 0 : b.length, s != null ? String.join("\\", s) : hex(b)));
			}
		}
	}

	private static String hex(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length && i < HEX_SHOWN; i++)
			sb.append(i > 0 ? "\\" : "").append(String.format("%02X", b[i]));
		return b.length > HEX_SHOWN ? sb + "..." : sb.toString();
	}
}
