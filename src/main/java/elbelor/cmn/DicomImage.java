package elbelor.cmn;

import java.awt.image.BufferedImage;
import java.util.Objects;

import elbelor.dcm.DcmDataSet;

/**
 * One decoded frame: the image shown, the data set and file it came from. Effects replace the
 * image; backup() keeps the current one and restore() goes back to it (or to the image first
 * given when there is no backup). Two DicomImages are equal when they show the same frame of
 * the same file.
 */
public class DicomImage {
	private BufferedImage bi;
	private final BufferedImage biOrg;
	private BufferedImage biBackup;
	private final DcmDataSet ds;
	private final String fpath;
	private final int frame;

	public DicomImage(BufferedImage bi, DcmDataSet ds, String fpath) {
		this(bi, ds, fpath, 0);
	}

	public DicomImage(BufferedImage bi, DcmDataSet ds, String fpath, int frame) {
		this.bi = bi;
		this.biOrg = bi;
		this.ds = ds;
		this.fpath = fpath;
		this.frame = frame;
	}

	public BufferedImage getBi() { return bi; }
	public void setBi(BufferedImage bi) { this.bi = bi; }
	public DcmDataSet getDs() { return ds; }
	public String getFilePath() { return fpath; }
	public int getFrame() { return frame; }

	public String getSopInstUid() {
		return ds == null ? "" : ds.findValue("SOPInstanceUID", "");
	}

	public boolean isValid() {
		return bi != null && bi.getWidth() > 0 && bi.getHeight() > 0;
	}

	public void backup() {
		biBackup = bi;
	}

	public void restore() {
		bi = biBackup != null ? biBackup : biOrg;
		biBackup = null;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof DicomImage)) return false;
		DicomImage d = (DicomImage) o;
		return frame == d.frame && Objects.equals(fpath, d.fpath) && getSopInstUid().equals(d.getSopInstUid());
	}

	@Override
	public int hashCode() {
		return Objects.hash(fpath, getSopInstUid(), frame);
	}
}
