/*
 * Identifies one stacked-series volume by study UID, series UID and series number. Null UIDs
 * become empty strings, so equals and hashCode, which use all three values, never meet null and
 * the key works in hash maps.
 */
package elbelor.cmn;

import java.util.Objects;

/** Names the volume of one stacked series (study, series, series number) for MPR and segmentation. */
public class SegKey {
	private final String stdinstuid;
	private final String srsinstuid;
	private final int srn;

	public SegKey(String stdinstuid, String srsinstuid, int srn) {
		this.stdinstuid = stdinstuid == null ? "" : stdinstuid;
		this.srsinstuid = srsinstuid == null ? "" : srsinstuid;
		this.srn = srn;
	}

	public String getStdinstuid() { return stdinstuid; }
	public String getSrsinstuid() { return srsinstuid; }
	public int getSrn() { return srn; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof SegKey)) return false;
		SegKey k = (SegKey) o;
		return srn == k.srn && stdinstuid.equals(k.stdinstuid) && srsinstuid.equals(k.srsinstuid);
	}

	@Override
	public int hashCode() {
		return Objects.hash(stdinstuid, srsinstuid, srn);
	}

	@Override
	public String toString() {
		// Only the series UID is printed, so keys that differ just in study or series number print
		// alike.
		return srsinstuid;
	}
}
