package elbelor.img;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image operations on BufferedImages. Every operation returns a new image and works on each colour
 * band on its own (grey images stay grey, alpha is kept); sample values run from 0 to the band's
 * maximum. Neighbourhood filters repeat the edge pixels outside the image.
 */
public class ImgProc {
	protected static Logger log = LoggerFactory.getLogger(ImgProc.class);

	private ImgProc() {
	}

	/** one band: src samples in, dst samples out, max the largest sample value */
	private interface BandOp {
		void apply(int[] src, int[] dst, int w, int h, int max);
	}

	// ---- type handling

	/** bi when its type is one the band operations handle, else a copy as (A)RGB */
	private static BufferedImage standard(BufferedImage bi) {
		switch (bi.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY:
		case BufferedImage.TYPE_USHORT_GRAY:
		case BufferedImage.TYPE_INT_RGB:
		case BufferedImage.TYPE_INT_BGR:
		case BufferedImage.TYPE_INT_ARGB:
		case BufferedImage.TYPE_3BYTE_BGR:
		case BufferedImage.TYPE_4BYTE_ABGR:
			return bi;
		default:
			return convert(bi, bi.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		}
	}

	/** a copy of bi drawn into an image of the given BufferedImage type */
	public static BufferedImage convert(BufferedImage bi, int type) {
		BufferedImage out = new BufferedImage(bi.getWidth(), bi.getHeight(), type);
		Graphics2D g = out.createGraphics();
		g.drawImage(bi, 0, 0, null);
		g.dispose();
		return out;
	}

	private static BufferedImage perBand(BufferedImage bi, BandOp op) {
		bi = standard(bi);
		int w = bi.getWidth(), h = bi.getHeight();
		Raster r = bi.getRaster();
		WritableRaster wr = r.createCompatibleWritableRaster();
		BufferedImage out = new BufferedImage(bi.getColorModel(), wr, bi.isAlphaPremultiplied(), null);
		int bands = r.getNumBands();
		int colour = bi.getColorModel().hasAlpha() ? bands - 1 : bands;
		int[] src = new int[w * h], dst = new int[w * h];
		for (int b = 0; b < bands; b++) {
			r.getSamples(0, 0, w, h, b, src);
			if (b < colour) {
				op.apply(src, dst, w, h, (1 << r.getSampleModel().getSampleSize(b)) - 1);
				wr.setSamples(0, 0, w, h, b, dst);
			} else {
				wr.setSamples(0, 0, w, h, b, src);
			}
		}
		return out;
	}

	private static int clamp(double v, int max) {
		return v <= 0 ? 0 : v >= max ? max : (int) Math.round(v);
	}

	// ---- point operations

	public static BufferedImage invert(BufferedImage bi) {
		return perBand(bi, (s, d, w, h, max) -> {
			for (int i = 0; i < s.length; i++)
				d[i] = max - s[i];
		});
	}

	/** out = max * (in / max) ^ gamma; gamma below 1 brightens */
	public static BufferedImage gammaCorrection(BufferedImage bi, double gamma) {
		return perBand(bi, (s, d, w, h, max) -> {
			int[] lut = new int[max + 1];
			for (int v = 0; v <= max; v++)
				lut[v] = clamp(max * Math.pow(v / (double) max, gamma), max);
			for (int i = 0; i < s.length; i++)
				d[i] = lut[s[i]];
		});
	}

	/** spreads each band's values so that their cumulative histogram becomes linear */
	public static BufferedImage histogramEqualization(BufferedImage bi) {
		return perBand(bi, (s, d, w, h, max) -> {
			long[] cdf = new long[max + 1];
			for (int v : s)
				cdf[v]++;
			for (int v = 1; v <= max; v++)
				cdf[v] += cdf[v - 1];
			long min = 0;
			for (long c : cdf)
				if (c > 0) {
					min = c;
					break;
				}
			double span = Math.max(1, s.length - min);
			for (int i = 0; i < s.length; i++)
				d[i] = clamp((cdf[s[i]] - min) / span * max, max);
		});
	}

	/** replaces each sample v by map[v] (values past the end of the map take its last entry) */
	public static BufferedImage applyGrayMapColor(BufferedImage bi, int[] map) {
		return perBand(bi, (s, d, w, h, max) -> {
			for (int i = 0; i < s.length; i++)
				d[i] = clamp(map[Math.min(s[i], map.length - 1)], max);
		});
	}

	/** adds Gaussian noise of 4% of the sample range */
	public static BufferedImage noise(BufferedImage bi) {
		Random rnd = new Random();
		return perBand(bi, (s, d, w, h, max) -> {
			double sigma = max * 0.04;
			for (int i = 0; i < s.length; i++)
				d[i] = clamp(s[i] + rnd.nextGaussian() * sigma, max);
		});
	}

	// ---- filters

	/** 3x3 mean */
	public static BufferedImage mean(BufferedImage bi) {
		float third = 1f / 3;
		return separable(bi, new float[] { third, third, third });
	}

	/** Gaussian blur of standard deviation sigma pixels */
	public static BufferedImage gaussianblur(BufferedImage bi, double sigma) {
		int rad = Math.max(1, (int) Math.ceil(3 * sigma));
		float[] k = new float[2 * rad + 1];
		float sum = 0;
		for (int i = -rad; i <= rad; i++)
			sum += k[i + rad] = (float) Math.exp(-i * i / (2 * sigma * sigma));
		for (int i = 0; i < k.length; i++)
			k[i] /= sum;
		return separable(bi, k);
	}

	/** 3x3 Laplacian sharpening (centre 5, the four neighbours -1) */
	public static BufferedImage sharpen(BufferedImage bi) {
		return perBand(bi, (s, d, w, h, max) -> {
			for (int y = 0; y < h; y++) {
				int up = Math.max(y - 1, 0) * w, dn = Math.min(y + 1, h - 1) * w, row = y * w;
				for (int x = 0; x < w; x++) {
					int l = Math.max(x - 1, 0), r = Math.min(x + 1, w - 1);
					d[row + x] = clamp(5 * s[row + x] - s[row + l] - s[row + r] - s[up + x] - s[dn + x], max);
				}
			}
		});
	}

	/** the same odd-length kernel k along rows, then along columns */
	private static BufferedImage separable(BufferedImage bi, float[] k) {
		int rad = k.length / 2;
		return perBand(bi, (s, d, w, h, max) -> {
			float[] t = new float[s.length];
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					float acc = 0;
					for (int i = -rad; i <= rad; i++)
						acc += k[i + rad] * s[y * w + Math.min(Math.max(x + i, 0), w - 1)];
					t[y * w + x] = acc;
				}
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					float acc = 0;
					for (int i = -rad; i <= rad; i++)
						acc += k[i + rad] * t[Math.min(Math.max(y + i, 0), h - 1) * w + x];
					d[y * w + x] = clamp(acc, max);
				}
		});
	}

	// ---- size

	/** bilinear resize */
	public static BufferedImage resize(BufferedImage bi, int w, int h) {
		return scale(bi, w, h, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
	}

	public static BufferedImage resize_Bicubic(BufferedImage bi, int w, int h) {
		return scale(bi, w, h, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	}

	private static BufferedImage scale(BufferedImage bi, int w, int h, Object interpolation) {
		BufferedImage src = standard(bi);
		BufferedImage out = new BufferedImage(Math.max(w, 1), Math.max(h, 1), src.getType());
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolation);
		g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g.drawImage(src, 0, 0, out.getWidth(), out.getHeight(), null);
		g.dispose();
		return out;
	}

	// ---- files

	/** writes bi in an ImageIO format ("png", "jpg", ...); formats without alpha get an RGB copy */
	public static boolean saveImgFile(BufferedImage bi, String fmt, String path) {
		try {
			BufferedImage img = bi;
			if (bi.getColorModel().hasAlpha() && !fmt.equalsIgnoreCase("png"))
				img = convert(bi, BufferedImage.TYPE_INT_RGB);
			boolean ok = ImageIO.write(img, fmt, new File(path));
			if (!ok)
				log.warn("saveImgFile : no writer for " + fmt);
			return ok;
		} catch (IOException e) {
			log.warn("saveImgFile : " + path, e);
			return false;
		}
	}
}
