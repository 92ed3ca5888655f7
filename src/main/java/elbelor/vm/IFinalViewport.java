package elbelor.vm;

import elbelor.cmn.SegKey;

/**
 * What the layout keeps of any viewport it shows in a cell: the 2-D image viewport
 * (ViewportDcm) or the 3-plane volume viewport (ViewportMpr).
 */
public interface IFinalViewport {
	int getSrn();
	int getIin();
	/** Instance number of the i-th image of the viewport, -1 when out of range. */
	int getIin(int i);
	int getVpn();
	void setVpn(int vpn);
	StudyModel getSmo();
	double getPixelSpacingX();
	double getPixelSpacingY();
	double getSliceThickness();
	SegKey getSegKey();
	/** The series image shown now. */
	SeriesImageModel getCurrentSi();

	/** Fits the image into the viewport size. */
	void finalImpl_fit();
	/** New viewport size; bFit also fits the image to it. */
	void finalImpl_resize(double w, double h, boolean bFit);
	/** Frees what the viewport holds. */
	void finalImpl_release();
}
