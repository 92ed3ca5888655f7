package elbelor.vm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import elbelor.cmn.DicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataSet;
import elbelor.etc.ProgressListener;
import elbelor.geom.Pt;
import elbelor.geom.Rc;
import elbelor.vtk.vtk3DUtil;

import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkUnsignedCharArray;

/**
 * <PRE>
 * Volume viewport of one stacked series: the slices as a vtkImageData (x columns, y rows, z slice
 * index; spacing from the data sets) and three plane viewports showing the slice at the current
 * position of each plane, resliced by VTK to square pixels of the finest spacing:
 *   XY (axial)    at zpos: u = x, v = y
 *   ZY (sagittal) at xpos: u = z, v = ylen-1-y (turned clockwise when shown: y left to right)
 *   XZ (coronal)  at ypos: u = x, v = z   (row k of the plane is slice k when spacings are equal)
 * Positions are voxel indices of the volume. As a Viewport it holds the slices (the current image
 * is the axial slice shown) and the spacing of the volume.
 * </PRE>
 */
public class ViewportMpr extends Viewport {
	public enum MPRPLANE { Undefined, XY, ZY, XZ }

	private vtkImageData volume = null;
	private vtkImageReslice rsXy, rsYz, rsZx;
	private int xlen = 0, ylen = 0, zlen = 0;
	private int xpos = 0, ypos = 0, zpos = 0;
	private double psx = 1, psy = 1, thk = 1;	// volume spacing
	private double sp = 1;						// plane pixel spacing
	private Viewport vpXy, vpYz, vpZx;

	public ViewportMpr(StudyModel smo, int vpn, int srn, Rc xy, Rc yz, Rc zx) {
		super(smo, 0, 0);
		this.vpn = vpn;
		this.srn = srn;
		vpXy = new Viewport(smo, 0, 0);
		vpYz = new Viewport(smo, 0, 0);
		vpZx = new Viewport(smo, 0, 0);
		for (Viewport vp : new Viewport[] { vpXy, vpYz, vpZx }) vp.setSrn(srn);
		resetVpsByRcs(xy, yz, zx);
	}

	/** The slices of the volume, first slice first. */
	public void setDcmImgs(List<DicomImage> dcmImgs) {
		imgs = dcmImgs == null ? new ArrayList<>() : new ArrayList<>(dcmImgs);
		imn = 0;
	}

	/**
	 * Builds the volume and the three planes (run it off the FX thread). The listener gets the
	 * progress, then succeeded(this), or failed(reason) when the images make no volume.
	 */
	public void createMpr(ProgressListener l) {
		if (l != null) l.beg();
		String err;
		try {
			err = build(l);
		} catch (Throwable e) {
			log.error("create mpr", e);
			err = e.toString();
		}
		if (l == null) return;
		if (err == null) l.succeeded(this);
		else if (err.isEmpty()) l.cancelled();
		else l.failed(err);
	}

	// null when done, "" when cancelled, else the reason
	private String build(ProgressListener l) {
		int n = imgs.size();
		if (n < 2) return "a volume needs at least two images";
		BufferedImage bi0 = imgs.get(0).getBi();
		if (bi0 == null) return "the first image has no pixels";
		int w = bi0.getWidth(), h = bi0.getHeight();
		for (DicomImage img : imgs) {
			if (img.getBi() == null || img.getBi().getWidth() != w || img.getBi().getHeight() != h)
				return "the images differ in size";
		}
		if (!vtk3DUtil.loadNatives()) return "VTK is not available";

		DcmDataSet ds = imgs.get(0).getDs();
		if (ds != null) {
			String[] v = ds.findValue("PixelSpacing", ds.findValue("ImagerPixelSpacing", "")).split("\\\\");
			if (v.length >= 2) {
				psy = num(v[0], 1);
				psx = num(v[1], 1);
			}
			thk = num(ds.findValue("SpacingBetweenSlices", ds.findValue("SliceThickness", "")), 1);
		}
		// where the slices have Image Position and Orientation: the furthest along the slice normal
		// (the head of an axial series) first, spacing from the positions
		double[] o = vec(ds == null ? null : ds.findValue("ImageOrientationPatient", null));
		if (o.length == 6 && imgs.stream().allMatch(i -> i.getDs() != null && vec(i.getDs().findValue("ImagePositionPatient", null)).length == 3)) {
			double[] nrm = { o[1] * o[5] - o[2] * o[4], o[2] * o[3] - o[0] * o[5], o[0] * o[4] - o[1] * o[3] };
			ToDoubleFunction<DicomImage> d = i -> {
				double[] p = vec(i.getDs().findValue("ImagePositionPatient", null));
				return p[0] * nrm[0] + p[1] * nrm[1] + p[2] * nrm[2];
			};
			imgs.sort(Comparator.comparingDouble(d).reversed());
			double dz = (d.applyAsDouble(imgs.get(0)) - d.applyAsDouble(imgs.get(n - 1))) / (n - 1);
			if (dz > 0) thk = dz;
		}
		setPixelSpacingX(psx);
		setPixelSpacingY(psy);
		setSliceThickness(thk);
		sp = Math.min(psx, psy) / vtk3DUtil.getResampleScale(psx, psy, thk);

		// grey levels, x fastest, then y, then slice
		byte[] vox = new byte[w * h * n];
		for (int k = 0; k < n; k++) {
			BufferedImage bi = imgs.get(k).getBi();
			if (bi.getType() == BufferedImage.TYPE_BYTE_GRAY) {
				System.arraycopy(((DataBufferByte) bi.getRaster().getDataBuffer()).getData(), 0, vox, k * w * h, w * h);
			} else {
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int c = bi.getRGB(x, y);
						vox[k * w * h + y * w + x] = (byte) ((((c >> 16) & 0xFF) * 299 + ((c >> 8) & 0xFF) * 587 + (c & 0xFF) * 114) / 1000);
					}
				}
			}
			if (l != null && !l.run((k + 1) / (double) n * 0.9)) return "";
		}
		vtkUnsignedCharArray arr = new vtkUnsignedCharArray();
		arr.SetNumberOfComponents(1);
		arr.SetJavaArray(vox);
		vtkImageData vol = new vtkImageData();
		vol.SetDimensions(w, h, n);
		vol.SetSpacing(psx, psy, thk);
		vol.GetPointData().SetScalars(arr);
		volume = vol;
		xlen = w;
		ylen = h;
		zlen = n;

		rsXy = reslice(1, 0, 0, 0, 1, 0, (xlen - 1) * psx, (ylen - 1) * psy);
		rsYz = reslice(0, 0, 1, 0, -1, 0, (zlen - 1) * thk, (ylen - 1) * psy);
		rsZx = reslice(1, 0, 0, 0, 0, 1, (xlen - 1) * psx, (zlen - 1) * thk);
		xpos = xlen / 2;
		ypos = ylen / 2;
		zpos = imn = zlen / 2;
		for (MPRPLANE p : new MPRPLANE[] { MPRPLANE.XY, MPRPLANE.ZY, MPRPLANE.XZ }) update(p);
		if (l != null) l.run(1);
		log.debug("volume {}x{}x{}, spacing {},{},{} -> planes {}", xlen, ylen, zlen, psx, psy, thk, sp);
		return null;
	}

	// a 2-D reslice along axes u, v (world lengths lu, lv) at the origin set by update()
	private vtkImageReslice reslice(double ux, double uy, double uz, double vx, double vy, double vz, double lu, double lv) {
		vtkImageReslice rs = new vtkImageReslice();
		rs.SetInputData(volume);
		rs.SetOutputDimensionality(2);
		rs.SetResliceAxesDirectionCosines(ux, uy, uz, vx, vy, vz, uy * vz - uz * vy, uz * vx - ux * vz, ux * vy - uy * vx);
		rs.SetOutputSpacing(sp, sp, sp);
		rs.SetOutputOrigin(0, 0, 0);
		rs.SetOutputExtent(0, (int) Math.floor(lu / sp + 1e-6), 0, (int) Math.floor(lv / sp + 1e-6), 0, 0);
		rs.SetInterpolationModeToLinear();
		return rs;
	}

	// reslices plane p at its position into its viewport
	private void update(MPRPLANE p) {
		vtkImageReslice rs = p == MPRPLANE.XY ? rsXy : p == MPRPLANE.ZY ? rsYz : p == MPRPLANE.XZ ? rsZx : null;
		if (rs == null) return;
		Viewport vp = getVp(p);
		DicomImage slice = p == MPRPLANE.XY ? imgs.get(zpos) : null;	// ZY, XZ planes have no data set
		if (p == MPRPLANE.XY) rs.SetResliceAxesOrigin(0, 0, zpos * thk);
		else if (p == MPRPLANE.ZY) rs.SetResliceAxesOrigin(xpos * psx, (ylen - 1) * psy, 0);
		else rs.SetResliceAxesOrigin(0, ypos * psy, 0);
		rs.Update();
		vtkImageData out = rs.GetOutput();
		int[] d = out.GetDimensions();
		byte[] px = ((vtkUnsignedCharArray) out.GetPointData().GetScalars()).GetJavaArray();
		BufferedImage bi = new BufferedImage(d[0], d[1], BufferedImage.TYPE_BYTE_GRAY);
		System.arraycopy(px, 0, ((DataBufferByte) bi.getRaster().getDataBuffer()).getData(), 0, d[0] * d[1]);
		vp.setDcmImg(new DicomImage(bi, slice == null ? null : slice.getDs(), slice == null ? null : slice.getFilePath()), false);
		vp.setPixelSpacingX(sp);
		vp.setPixelSpacingY(sp);
		vp.setSliceThickness(sp);
	}

	// the numbers of a multi-valued string; none when one is not a number
	private static double[] vec(String s) {
		try {
			return Arrays.stream(s.split("\\\\")).mapToDouble(Double::parseDouble).toArray();
		} catch (NumberFormatException | NullPointerException e) {
			return new double[0];
		}
	}

	private static double num(String s, double def) {
		try {
			double d = Double.parseDouble(s.trim());
			return d > 0 ? d : def;
		} catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	// ---------------------------------------------------------------- volume and positions
	public vtkImageData getVolume() { return volume; }
	public int getXlen() { return xlen; }
	public int getYlen() { return ylen; }
	public int getZlen() { return zlen; }
	public int getXpos() { return xpos; }
	public int getYpos() { return ypos; }
	public int getZpos() { return zpos; }

	/** Sagittal position (column); the ZY plane follows. */
	public void setXpos(int n) {
		xpos = clamp(n, xlen);
		update(MPRPLANE.ZY);
	}

	/** Coronal position (row); the XZ plane follows. */
	public void setYpos(int n) {
		ypos = clamp(n, ylen);
		update(MPRPLANE.XZ);
	}

	/** Axial position (slice); the XY plane follows. */
	public void setZpos(int n) {
		zpos = imn = clamp(n, zlen);
		update(MPRPLANE.XY);
	}

	private static int clamp(int n, int len) { return Math.max(0, Math.min(len - 1, n)); }

	/** Slice count of plane p (its positions along the axis it cuts). */
	public int getLen(MPRPLANE p) { return p == MPRPLANE.XY ? zlen : p == MPRPLANE.ZY ? xlen : p == MPRPLANE.XZ ? ylen : 0; }

	/** Slice position of plane p. */
	public int getPos(MPRPLANE p) { return p == MPRPLANE.XY ? zpos : p == MPRPLANE.ZY ? xpos : p == MPRPLANE.XZ ? ypos : 0; }

	public void setPos(MPRPLANE p, int n) {
		if (p == MPRPLANE.XY) setZpos(n);
		else if (p == MPRPLANE.ZY) setXpos(n);
		else if (p == MPRPLANE.XZ) setYpos(n);
	}

	public Viewport getVp(MPRPLANE p) { return p == MPRPLANE.XY ? vpXy : p == MPRPLANE.ZY ? vpYz : p == MPRPLANE.XZ ? vpZx : null; }
	public Viewport getVpXy() { return vpXy; }
	public Viewport getVpYz() { return vpYz; }
	public Viewport getVpZx() { return vpZx; }

	/** Plane pixels per voxel along the u (horizontal) and v axes of plane p's image. */
	public double[] getPlaneScale(MPRPLANE p) {
		double fx = psx / sp, fy = psy / sp, fz = thk / sp;
		return p == MPRPLANE.XY ? new double[] { fx, fy } : p == MPRPLANE.ZY ? new double[] { fz, fy } : new double[] { fx, fz };
	}

	/** Where the two other planes cut plane p, in p's image pixels (u, v). */
	public Pt getCrossSrc(MPRPLANE p) {
		double[] f = getPlaneScale(p);
		switch (p) {
		case XY: return new Pt(xpos * f[0], ypos * f[1]);
		case ZY: return new Pt(zpos * f[0], (ylen - 1 - ypos) * f[1]);
		case XZ: return new Pt(xpos * f[0], zpos * f[1]);
		default: return null;
		}
	}

	/**
	 * Moves the planes that cut plane p to its image pixel (u, v): bU the plane drawn as the line
	 * u = const, bV the one drawn as v = const.
	 */
	public void setCrossSrc(MPRPLANE p, double u, double v, boolean bU, boolean bV) {
		double[] f = getPlaneScale(p);
		int iu = (int) Math.round(u / f[0]), iv = (int) Math.round(v / f[1]);
		switch (p) {
		case XY:
			if (bU) setXpos(iu);
			if (bV) setYpos(iv);
			break;
		case ZY:
			if (bU) setZpos(iu);
			if (bV) setYpos(ylen - 1 - iv);
			break;
		case XZ:
			if (bU) setXpos(iu);
			if (bV) setZpos(iv);
			break;
		default:
			break;
		}
	}

	/** Plane viewports take the image area of their rectangles (below the caption); null: none. */
	public void resetVpsByRcs(Rc xy, Rc yz, Rc zx) {
		double ch = LayoutCellCaption.getCaptionHeight();
		Rc[] rcs = { xy, yz, zx };
		Viewport[] vps = { vpXy, vpYz, vpZx };
		for (int i = 0; i < 3; i++) {
			Rc rc = rcs[i];
			vps[i].finalImpl_resize(rc == null ? 0 : rc.w, rc == null ? 0 : Math.max(0, rc.h - ch), false);
		}
	}

	/** The data set of the axial slice shown. */
	public DcmDataSet getDs() {
		DicomImage img = getImgCur();
		return img == null ? null : img.getDs();
	}

	// ---------------------------------------------------------------- IFinalViewport (the rest is Viewport's)
	@Override
	public void finalImpl_fit() {
		for (Viewport vp : new Viewport[] { vpXy, vpYz, vpZx }) vp.fit(getFitVertOnly());
	}

	/** Plane sizes come from resetVpsByRcs; bFit fits the planes. */
	@Override
	public void finalImpl_resize(double w, double h, boolean bFit) {
		if (bFit) finalImpl_fit();
	}

	@Override
	public void finalImpl_release() {
		for (Viewport vp : new Viewport[] { vpXy, vpYz, vpZx }) vp.finalImpl_release();
		for (vtkImageReslice rs : new vtkImageReslice[] { rsXy, rsYz, rsZx }) {
			if (rs != null) rs.Delete();
		}
		if (volume != null) volume.Delete();
		rsXy = rsYz = rsZx = null;
		volume = null;
		super.finalImpl_release();
	}
}
