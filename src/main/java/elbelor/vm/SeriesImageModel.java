/*
 * Holds one image of a series: its study, series and instance UIDs, series and image numbers, view
 * position, file paths, a blank flag and, once loaded, the decoded DicomImage. getDs and getBi
 * read through that DicomImage, so they return null until setDcmImg supplies one and again after
 * SeriesImages.clearImages resets it to null.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;

/**
 * One image of a series: its UIDs and numbers, where its file lies (local fpath, remote fpath2,
 * external media path) and, once loaded, the decoded DicomImage.
 */
public class SeriesImageModel {
	/**
	 * The UID and path fields start as empty strings, so the no-argument constructor yields ""
	 * rather than null until a setter runs.
	 */
	private String stdinstuid = "";
	private String srsinstuid = "";
	private String sopinstuid = "";
	private int srsno = 0;
	private int imgno = 0;
	/**
	 * Only the full constructor sets this; it has no setter and stays null otherwise.
	 */
	private Enums.MGViewPosition mgViewPosition = null;
	private String fpath = "";
	/**
	 * Neither constructor fills fpath2 or externalPath; only their setters do.
	 */
	private String fpath2 = "";
	private String externalPath = "";
	private boolean isBlank = false;
	private DicomImage dcmImg = null;

	public SeriesImageModel() {}

	public SeriesImageModel(String stdinstuid, String srsinstuid, String sopinstuid, int srsno, int imgno, Enums.MGViewPosition mgViewPosition, String fpath) {
		this.stdinstuid = stdinstuid;
		this.srsinstuid = srsinstuid;
		this.sopinstuid = sopinstuid;
		this.srsno = srsno;
		this.imgno = imgno;
		this.mgViewPosition = mgViewPosition;
		this.fpath = fpath;
	}

	public String getStdinstuid() { return stdinstuid; }
	public void setStdinstuid(String stdinstuid) { this.stdinstuid = stdinstuid; }
	public String getSrsinstuid() { return srsinstuid; }
	public void setSrsinstuid(String srsinstuid) { this.srsinstuid = srsinstuid; }
	public String getSopinstuid() { return sopinstuid; }
	public void setSopinstuid(String sopinstuid) { this.sopinstuid = sopinstuid; }
	public int getSrsno() { return srsno; }
	public void setSrsno(int srsno) { this.srsno = srsno; }
	public int getImgno() { return imgno; }
	public void setImgno(int imgno) { this.imgno = imgno; }
	public Enums.MGViewPosition getmgViewPosition() { return mgViewPosition; }
	public String getFpath() { return fpath; }
	public void setFpath(String fpath) { this.fpath = fpath; }
	public String getFpath2() { return fpath2; }
	public void setFpath2(String fpath2) { this.fpath2 = fpath2; }
	public String getExternalPath() { return externalPath; }
	public void setExternalPath(String externalPath) { this.externalPath = externalPath; }
	public boolean getIsBlank() { return isBlank; }
	public void setIsBlank(boolean isBlank) { this.isBlank = isBlank; }
	public DicomImage getDcmImg() { return dcmImg; }
	public void setDcmImg(DicomImage dcmImg) { this.dcmImg = dcmImg; }

	/**
	 * Callers can use these without first checking getDcmImg for null.
	 */
	public DcmDataSet getDs() { return dcmImg == null ? null : dcmImg.getDs(); }
	public BufferedImage getBi() { return dcmImg == null ? null : dcmImg.getBi(); }
}
