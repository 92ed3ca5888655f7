package elbelor.cmn;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import elbelor.dcm.DcmDataSet;
import elbelor.geom.Pt;
import elbelor.vm.IFinalViewport;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 2-D viewport: the images of one cell (one, or a stack) with the current index, and how the
 * current image is shown in a w x h destination (the cell's image area).
 * <PRE>
 * source (image pixels, unrotated) -> rotate by rot90 quarter turns -> scale by zoomRate
 *   -> place (centred, or right/left aligned by the coordinate anchor) -> shift by -pan
 * </PRE>
 * src2dst() and dst2src() use the same transform, so points kept in image space re-project
 * exactly after zoom, pan, rotation or resize. Brightness and contrast (-1..1, 0 neutral) map
 * the displayed grey levels.
 */
public class Viewport implements IFinalViewport {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static final double ZOOM_MIN = 0.02, ZOOM_MAX = 50;

	protected StudyModel smo = null;
	protected int vpn = 0;					// viewport number (order in the layout)
	protected int srn = 0;					// series number
	protected int imn = 0;					// index of the current image
	protected boolean bIsMammous2Data = false;
	protected List<DicomImage> imgs = new ArrayList<>();

	private double w = 0, h = 0;			// destination size
	private double zoomRate = 1.0;			// destination pixels per image pixel
	private double panX = 0, panY = 0;		// destination pixels the image is moved left/up
	private int rot90 = 0;					// clockwise quarter turns 0..3
	private boolean bFitVertOnly = false;
	private boolean bFitted = true;			// shown as fitted: a resize fits again
	private int anchor = 0;					// 0 centre, 1 right aligned, 2 left aligned
	private double brightness = 0, contrast = 0;
	private double bakBrightness = 0, bakContrast = 0;
	private Enums.MgLaterality mgLaterality = Enums.MgLaterality.DEFAULT;
	private double psx = 1.0, psy = 1.0, thickness = 1.0;
	protected Pt clickSrc = null;			// last clicked image point

	// last rendering, to skip unchanged redraws
	private WritableImage lastImage = null;
	private String lastKey = null;
	private int modCount = 0;

	public Viewport(StudyModel smo, double w, double h) {
		this.smo = smo;
		this.w = w;
		this.h = h;
		this.bIsMammous2Data = smo != null && smo.isMammousN();
	}

	// ---------------------------------------------------------------- IFinalViewport
	@Override public int getSrn() { return srn; }
	public void setSrn(int srn) { this.srn = srn; }
	@Override public int getVpn() { return vpn; }
	@Override public void setVpn(int vpn) { this.vpn = vpn; }
	@Override public StudyModel getSmo() { return smo; }

	/** Instance number of the current image. */
	@Override public int getIin() { return getIin(imn); }

	/** Instance number of the i-th image, from its data set; -1 when out of range. */
	@Override
	public int getIin(int i) {
		if (i < 0 || i >= imgs.size() || imgs.get(i).getDs() == null) return -1;
		try {
			return Integer.parseInt(imgs.get(i).getDs().findValue("InstanceNumber", "-1").trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Instance numbers come from the data sets here; subclasses may keep their own. */
	public void addIin(int n) {}

	@Override public double getPixelSpacingX() { return psx; }
	@Override public double getPixelSpacingY() { return psy; }
	@Override public double getSliceThickness() { return thickness; }
	public void setPixelSpacingX(double d) { psx = d > 0 ? d : 1.0; }
	public void setPixelSpacingY(double d) { psy = d > 0 ? d : 1.0; }
	public void setSliceThickness(double d) { thickness = d > 0 ? d : 1.0; }

	@Override
	public SegKey getSegKey() {
		DicomImage img = getImgFirst();
		DcmDataSet ds = img == null ? null : img.getDs();
		String std = ds != null ? ds.findValue("StudyInstanceUID", "") : (smo != null ? smo.getStdinstuid() : "");
		return new SegKey(std, ds != null ? ds.findValue("SeriesInstanceUID", "") : "", srn);
	}

	/**
	 * The series image of the current image: found in the study by series and instance number
	 * (SOP instance UID deciding between frames of one number), else by UID; else a model made
	 * from the image itself.
	 */
	@Override
	public SeriesImageModel getCurrentSi() {
		DicomImage img = getImgCur();
		if (img == null) return null;
		String uid = img.getSopInstUid();
		int iin = getIin();
		SeriesImageModel byNo = null, byUid = null;
		if (smo != null && smo.getSis() != null) {
			for (SeriesImageModel si : new ArrayList<>(smo.getSis().getSims())) {
				boolean sameUid = uid.equals(si.getSopinstuid());
				if (si.getSrsno() == srn && si.getImgno() == iin) {
					if (sameUid) return si;
					if (byNo == null) byNo = si;
				}
				if (sameUid && byUid == null) byUid = si;
			}
		}
		if (byNo != null) return byNo;
		if (byUid != null) return byUid;
		DcmDataSet ds = img.getDs();
		SeriesImageModel si = new SeriesImageModel(smo != null ? smo.getStdinstuid() : "",
				ds != null ? ds.findValue("SeriesInstanceUID", "") : "", uid, srn, iin, null, img.getFilePath());
		si.setDcmImg(img);
		return si;
	}

	@Override public void finalImpl_fit() { fit(bFitVertOnly); }

	@Override
	public void finalImpl_resize(double w, double h, boolean bFit) {
		this.w = w;
		this.h = h;
		if (bFit || bFitted) fit(bFitVertOnly);
	}

	@Override
	public void finalImpl_release() {
		imgs.clear();
		lastImage = null;
		lastKey = null;
	}

	// ---------------------------------------------------------------- images
	public List<DicomImage> getImgs() { return imgs; }
	public DicomImage getImgFirst() { return imgs.isEmpty() ? null : imgs.get(0); }
	public DicomImage getImgCur() { return (imn >= 0 && imn < imgs.size()) ? imgs.get(imn) : null; }
	public int getImn() { return imn; }
	public int getImgCnt() { return imgs.size(); }
	public boolean isStack() { return imgs.size() > 1; }
	public boolean hasImg() { return !imgs.isEmpty(); }

	/** Adds an image; the first one gives spacing and thickness and is fitted. */
	public void addDcmImg(DicomImage img) {
		if (img == null) return;
		imgs.add(img);
		if (imgs.size() == 1) {
			imn = 0;
			readSpacing(img.getDs());
			fit(bFitVertOnly);
		}
	}

	/** Makes img the only image; bReset also resets the view and reads spacing from its data. */
	public void setDcmImg(DicomImage img, boolean bReset) {
		imgs.clear();
		imn = 0;
		if (img != null) imgs.add(img);
		if (bReset) {
			rot90 = 0;
			brightness = contrast = 0;
			if (img != null) readSpacing(img.getDs());
			fit(bFitVertOnly);
		}
	}

	private void readSpacing(DcmDataSet ds) {
		if (ds == null) return;
		String s = ds.findValue("PixelSpacing", ds.findValue("ImagerPixelSpacing", ""));
		String[] v = s.split("\\\\");
		if (v.length >= 2) {
			setPixelSpacingY(parse(v[0], 1.0));	// row spacing
			setPixelSpacingX(parse(v[1], 1.0));	// column spacing
		}
		setSliceThickness(parse(ds.findValue("SliceThickness", ds.findValue("SpacingBetweenSlices", "")), 1.0));
	}

	private static double parse(String s, double def) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException | NullPointerException e) {
			return def;
		}
	}

	/** Shows the image at index n when it exists; true when the index changed. */
	private boolean go(ImageView iv, int n) {
		if (n < 0 || n >= imgs.size() || n == imn) return false;
		imn = n;
		if (iv != null) setImg(iv);
		return true;
	}

	public void firstImg(ImageView iv) { go(iv, 0); }
	public void lastImg(ImageView iv) { go(iv, imgs.size() - 1); }
	public Boolean prevImg(ImageView iv) { return go(iv, imn - 1); }
	public Boolean nextImg(ImageView iv) { return go(iv, imn + 1); }

	/** Goes to the image at percent (0..1) of the stack. */
	public Boolean posImg(ImageView iv, double percent) {
		if (imgs.isEmpty()) return false;
		double p = Math.max(0, Math.min(1, percent));
		return go(iv, (int) Math.round(p * (imgs.size() - 1)));
	}

	/** Keeps the current pixels of every image, for restore(). */
	public void backup() {
		for (DicomImage img : imgs) img.backup();
		modCount++;
	}

	/** Puts back the pixels kept by backup() (or the pixels first loaded). */
	public void restore() {
		for (DicomImage img : imgs) img.restore();
		modCount++;
	}

	// ---------------------------------------------------------------- geometry
	/** Source width of the current image (unrotated). */
	public int getOrgW() {
		DicomImage img = getImgCur();
		return (img == null || img.getBi() == null) ? 0 : img.getBi().getWidth();
	}

	public int getOrgH() {
		DicomImage img = getImgCur();
		return (img == null || img.getBi() == null) ? 0 : img.getBi().getHeight();
	}

	private double rotW() { return (rot90 % 2 == 0) ? getOrgW() : getOrgH(); }
	private double rotH() { return (rot90 % 2 == 0) ? getOrgH() : getOrgW(); }

	// left-top of the rotated, scaled image before panning
	private double baseX(double z) {
		double iw = rotW() * z;
		return anchor == 1 ? w - iw : anchor == 2 ? 0 : (w - iw) / 2;
	}

	private double baseY(double z) { return (h - rotH() * z) / 2; }

	/** Source to destination transform. */
	public AffineTransform getTransform() {
		double sw = getOrgW(), sh = getOrgH();
		AffineTransform at = new AffineTransform();
		at.translate(baseX(zoomRate) - panX, baseY(zoomRate) - panY);
		at.scale(zoomRate, zoomRate);
		switch (rot90) {
		case 1: at.concatenate(new AffineTransform(0, 1, -1, 0, sh, 0)); break;	// (x,y) -> (sh-y, x)
		case 2: at.concatenate(new AffineTransform(-1, 0, 0, -1, sw, sh)); break;
		case 3: at.concatenate(new AffineTransform(0, -1, 1, 0, 0, sw)); break;	// (x,y) -> (y, sw-x)
		default: break;
		}
		return at;
	}

	/** Image point (sz: slice, unused in 2-D) to destination point. */
	public Pt src2dst(double sx, double sy, double sz) {
		Point2D p = getTransform().transform(new Point2D.Double(sx, sy), null);
		return new Pt(p.getX(), p.getY());
	}

	/** Destination point to image point. */
	public Pt dst2src(double dx, double dy) {
		try {
			Point2D p = getTransform().inverseTransform(new Point2D.Double(dx, dy), null);
			return new Pt(p.getX(), p.getY());
		} catch (NoninvertibleTransformException e) {
			return new Pt(0, 0);
		}
	}

	public double getWidth() { return w; }
	public double getHeight() { return h; }

	public double getZoomRate() { return zoomRate; }

	/** Zoom about the destination centre. */
	public void setZoomRate(double z) { setZoomRate(z, w / 2, h / 2); }

	/** Zoom to z keeping the image point under destination (dx, dy) in place. */
	public void setZoomRate(double z, double dx, double dy) {
		z = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, z));
		double rx = (dx + panX - baseX(zoomRate)) / zoomRate;
		double ry = (dy + panY - baseY(zoomRate)) / zoomRate;
		zoomRate = z;
		panX = baseX(z) + rx * z - dx;
		panY = baseY(z) + ry * z - dy;
		bFitted = false;
	}

	/** Zoom by a step dz about the destination centre. */
	public void zoom(double dz) { setZoomRate(zoomRate + dz); }

	public double getPanX() { return panX; }
	public double getPanY() { return panY; }

	public void setPan(double x, double y) {
		panX = x;
		panY = y;
		bFitted = false;
	}

	public void pan(double dx, double dy) { setPan(panX + dx, panY + dy); }

	/** Destination click; kept as image point. */
	public void click(double x, double y) { clickSrc = dst2src(x, y); }

	public void rotateCW() { rotate(1); }
	public void rotateCCW() { rotate(3); }

	private void rotate(int q) {
		rot90 = (rot90 + q) % 4;
		if (bFitted) fit(bFitVertOnly);
	}

	public int getRotate90Count() { return rot90; }

	/** Fits the (rotated) image into the destination, or its height only. */
	public void fit(boolean vertOnly) {
		double rw = rotW(), rh = rotH();
		if (rw > 0 && rh > 0 && w > 0 && h > 0)
			zoomRate = vertOnly ? h / rh : Math.min(w / rw, h / rh);
		panX = panY = 0;
		bFitted = true;
	}

	public boolean getFitVertOnly() { return bFitVertOnly; }
	public void setFitVertOnly(boolean b) { bFitVertOnly = b; }

	/** 0 centre, 1 image at the right edge, 2 at the left edge (mammography chest wall). */
	public void setCoordinateAnchor(int n) { anchor = n; }
	public int getCoordinateAnchor() { return anchor; }

	public Enums.MgLaterality getMgLaterality() { return mgLaterality; }
	public void setMgLaterality(Enums.MgLaterality l) { mgLaterality = l; }

	// ---------------------------------------------------------------- grey levels
	public double getBrightness() { return brightness; }
	public double getContrast() { return contrast; }
	public void setBrightness(double d) { brightness = Math.max(-1, Math.min(1, d)); }
	public void setContrast(double d) { contrast = Math.max(-1, Math.min(1, d)); }

	public void backupBrightnessContrast() {
		bakBrightness = brightness;
		bakContrast = contrast;
	}

	public void restoreBrightnessContrast() {
		brightness = bakBrightness;
		contrast = bakContrast;
	}

	/**
	 * Grey-level map: contrast c scales about mid grey by 4^c (x0.25 .. x4), brightness b shifts
	 * by b x 255. For example b=0, c=0 leaves 100 at 100; b=0.5 turns 100 into 228.
	 */
	public static int[] lut(double brightness, double contrast) {
		int[] t = new int[256];
		double f = Math.pow(4, contrast);
		for (int i = 0; i < 256; i++) {
			long v = Math.round((i - 127.5) * f + 127.5 + brightness * 255);
			t[i] = (int) Math.max(0, Math.min(255, v));
		}
		return t;
	}

	// ---------------------------------------------------------------- rendering
	/** Draws the current image (when changed) into iv. */
	public void setImg(ImageView iv) { render(iv); }

	/** Draws the current view geometry (when changed) into iv. */
	public void setVp(ImageView iv) { render(iv); }

	private void render(ImageView iv) {
		DicomImage img = getImgCur();
		int dw = (int) Math.round(w), dh = (int) Math.round(h);
		if (iv == null) return;
		if (img == null || img.getBi() == null || dw <= 0 || dh <= 0) {
			iv.setImage(null);
			lastImage = null;
			return;
		}
		String key = System.identityHashCode(img.getBi()) + "," + dw + "," + dh + "," + zoomRate + "," + panX + "," + panY
				+ "," + rot90 + "," + anchor + "," + brightness + "," + contrast + "," + modCount;
		if (lastImage != null && iv.getImage() == lastImage && key.equals(lastKey)) return;

		BufferedImage bi = renderBi(dw, dh, getTransform());
		WritableImage wi = new WritableImage(dw, dh);
		int[] px = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		wi.getPixelWriter().setPixels(0, 0, dw, dh, PixelFormat.getIntArgbInstance(), px, 0, dw);
		iv.setImage(wi);
		lastImage = wi;
		lastKey = key;
	}

	/**
	 * The current image drawn through transform at into a dw x dh ARGB image, grey levels
	 * mapped, black where there is no image.
	 */
	public BufferedImage renderBi(int dw, int dh, AffineTransform at) {
		BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_ARGB);
		DicomImage img = getImgCur();
		if (img == null || img.getBi() == null) return out;
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				zoomRate < 1 ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(img.getBi(), at, null);
		g.dispose();

		int[] t = lut(brightness, contrast);
		int[] px = ((DataBufferInt) out.getRaster().getDataBuffer()).getData();
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int a = p >>> 24;
			if (a == 0) {
				px[i] = 0xFF000000;
				continue;
			}
			int r = t[(p >> 16) & 0xFF] * a / 255, gr = t[(p >> 8) & 0xFF] * a / 255, b = t[p & 0xFF] * a / 255;
			px[i] = 0xFF000000 | (r << 16) | (gr << 8) | b;
		}
		return out;
	}

	/** The current image at image resolution, rotated as shown, grey levels mapped. */
	public BufferedImage renderSrc() {
		int rw = (int) rotW(), rh = (int) rotH();
		if (rw <= 0 || rh <= 0) return null;
		double z = zoomRate, x = panX, y = panY, sw = w, sh = h;
		int a = anchor;
		// the transform at zoom 1, no pan, image filling the destination
		zoomRate = 1; panX = panY = 0; w = rw; h = rh; anchor = 0;
		AffineTransform at = getTransform();
		zoomRate = z; panX = x; panY = y; w = sw; h = sh; anchor = a;
		return renderBi(rw, rh, at);
	}
}
