package elbelor.etc;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;

/** Filters named after their OpenCV counterparts, written in plain Java. */
public class OpencvFuncs {

	private OpencvFuncs() {
	}

	/**
	 * Median of the ksize x ksize neighbourhood (ksize odd, edges repeated) for each colour band;
	 * alpha is kept. Images of other types than grey or (A)RGB are handled as RGB.
	 */
	public static BufferedImage applyMedianBlur(BufferedImage bi, int ksize) {
		int t = bi.getType();
		if (t != BufferedImage.TYPE_BYTE_GRAY && t != BufferedImage.TYPE_USHORT_GRAY && t != BufferedImage.TYPE_INT_RGB
				&& t != BufferedImage.TYPE_INT_ARGB && t != BufferedImage.TYPE_3BYTE_BGR && t != BufferedImage.TYPE_4BYTE_ABGR) {
			BufferedImage c = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
			c.getGraphics().drawImage(bi, 0, 0, null);
			bi = c;
		}
		int rad = Math.max(ksize, 1) / 2;
		int w = bi.getWidth(), h = bi.getHeight();
		Raster r = bi.getRaster();
		WritableRaster wr = r.createCompatibleWritableRaster();
		int bands = r.getNumBands();
		int colour = bi.getColorModel().hasAlpha() ? bands - 1 : bands;
		int[] s = new int[w * h], d = new int[w * h], win = new int[(2 * rad + 1) * (2 * rad + 1)];
		for (int b = 0; b < bands; b++) {
			r.getSamples(0, 0, w, h, b, s);
			if (b >= colour) {
				wr.setSamples(0, 0, w, h, b, s);
				continue;
			}
			for (int y = 0; y < h; y++)
				for (int x = 0; x < w; x++) {
					int n = 0;
					for (int dy = -rad; dy <= rad; dy++)
						for (int dx = -rad; dx <= rad; dx++)
							win[n++] = s[Math.min(Math.max(y + dy, 0), h - 1) * w + Math.min(Math.max(x + dx, 0), w - 1)];
					Arrays.sort(win, 0, n);
					d[y * w + x] = win[n / 2];
				}
			wr.setSamples(0, 0, w, h, b, d);
		}
		return new BufferedImage(bi.getColorModel(), wr, bi.isAlphaPremultiplied(), null);
	}
}
