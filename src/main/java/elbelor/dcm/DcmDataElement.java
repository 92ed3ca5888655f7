package elbelor.dcm;

/**
 * One element of a data set as shown in the attribute dialog: tag name (keyword, or "(gggg,eeee)"
 * when unknown; "&gt;" per nesting level inside sequence items), group and element in hex, VR, value
 * length and value text. va_ellipsis is the value cut short for the table.
 */
public class DcmDataElement {
	private static final int ELLIPSIS_LEN = 64;

	private final int tag;
	private final String tg;
	private final String vr;
	private final int vl;
	private final String va;

	public DcmDataElement(int tag, String tg, String vr, int vl, String va) {
		this.tag = tag;
		this.tg = tg;
		this.vr = vr;
		this.vl = vl;
		this.va = va == null ? "" : va;
	}

	public int getTag() { return tag; }
	public String getTg() { return tg; }
	public String getGr() { return String.format("%04X", tag >>> 16); }
	public String getEl() { return String.format("%04X", tag & 0xFFFF); }
	public String getVr() { return vr; }
	public int getVl() { return vl; }
	public String getVa() { return va; }

	public String getVa_ellipsis() {
		return va.length() <= ELLIPSIS_LEN ? va : va.substring(0, ELLIPSIS_LEN) + "...";
	}

	@Override
	public String toString() {
		return getGr() + " " + getEl() + " " + vr + "(" + vl + ") " + tg + " : " + va;
	}
}
