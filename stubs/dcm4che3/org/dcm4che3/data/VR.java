// Stand-in for the dcm4che3 class org.dcm4che3.data.VR (value representations, DICOM PS3.5 6.2).
package org.dcm4che3.data;

/**
 * Value representations. longHeader: explicit VR header with 2 reserved bytes and a 4-byte length.
 * size: bytes per binary value (0 for string and sequence VRs).
 */
public enum VR {
	AE(false, 0), AS(false, 0), AT(false, 4), CS(false, 0), DA(false, 0), DS(false, 0), DT(false, 0),
	FD(false, 8), FL(false, 4), IS(false, 0), LO(false, 0), LT(false, 0), OB(true, 1), OD(true, 8),
	OF(true, 4), OL(true, 4), OV(true, 8), OW(true, 2), PN(false, 0), SH(false, 0), SL(false, 4),
	SQ(true, 0), SS(false, 2), ST(false, 0), SV(true, 8), TM(false, 0), UC(true, 0), UI(false, 0),
	UL(false, 4), UN(true, 1), UR(true, 0), US(false, 2), UT(true, 0), UV(true, 8);

	private final boolean longHeader;
	private final int size;

	VR(boolean longHeader, int size) {
		this.longHeader = longHeader;
		this.size = size;
	}

	/** the two ASCII letters as one int, first letter in the high byte */
	public int code() {
		return (name().charAt(0) << 8) | name().charAt(1);
	}

	public boolean headerLength12() {
		return longHeader;
	}

	/** bytes per binary value; 0 for strings and sequences */
	public int numBytes() {
		return size;
	}

	public boolean isStringType() {
		return size == 0 && this != SQ;
	}

	/** text VRs hold one value, backslash included */
	public boolean isTextType() {
		return this == LT || this == ST || this == UT || this == UR;
	}

	/** integer binary VRs, read as numbers rather than raw bytes */
	public boolean isIntType() {
		return this == US || this == SS || this == UL || this == SL || this == AT;
	}

	public int paddingByte() {
		return (this == UI || size > 0) ? 0 : ' ';
	}

	/** VR of a two-letter code, null when the letters name no VR */
	public static VR valueOf(int code) {
		for (VR vr : values())
			if (vr.code() == code)
				return vr;
		return null;
	}
}
