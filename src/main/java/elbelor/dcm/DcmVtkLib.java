/*
 * Turns one DICOM file at a time into what the viewer shows. setFile clears all per-file state,
 * and header() reads the file up to its pixel data once and caches a DcmDataSet that isDcmFile,
 * isValid and loadDataSet share. The image, video and PDF loaders then read the whole data set
 * again through readFull, decode frames or write the content out through externalFile, and record
 * failures in lastErrMsg instead of throwing. The static saveDcmWithBi and modifyStudy rewrite
 * files on disk and do not use that per-file state.
 */
package elbelor.dcm;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.io.DicomOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.etc.Pair;
import elbelor.etc.ProgressListener;
import elbelor.img.ImgProc;
import elbelor.mod.UserModel;

/**
 * Loads DICOM files: the header as a DcmDataSet, the frames as DicomImages (8/16-bit grey with
 * rescale, window and MONOCHROME1 inversion, 8-bit RGB and YBR_FULL, JPEG through ImageIO), an
 * encapsulated PDF rendered page by page, and the stream of a video DICOM saved to a file for a
 * player, its frames decoded by ffmpeg. Set the file first; a failure leaves its reason in
 * getLastErrMsg().
 */
public class DcmVtkLib {
	protected static Logger log = LoggerFactory.getLogger(DcmVtkLib.class);

	/**
	 * Every instance method reads this file; it is replaced only through setFile, which also
	 * clears the fields below.
	 */
	private File file;
	/**
	 * Cached by header(); it stays null after a failed read, so the file is checked again on the
	 * next call.
	 */
	private DcmDataSet ds;
	/**
	 * True when the header read stopped at a Pixel Data element; meaningful only after header()
	 * has succeeded.
	 */
	private boolean hasPixels;
	private String lastErrMsg = "";
	private String externalPath = "";

	public void setFile(File f) {
		file = f;
		// Each cached value belongs to the previous file, so all are cleared and the next header()
		// call reads the new one.
		ds = null;
		hasPixels = false;
		lastErrMsg = "";
		externalPath = "";
	}

	public File getFile() { return file; }
	public String getLastErrMsg() { return lastErrMsg; }

	/** file written for the player (video, PDF) by the last load, "" when none */
	public String getExternalPath() { return externalPath; }

	/** a DICOM file with a SOP instance or study (a DICOMDIR is not) */
	public boolean isDcmFile() {
		return header() != null;
	}

	public boolean isDcmFile(File f) {
		setFile(f);
		return isDcmFile();
	}

	/** a DICOM file this class can show: decodable pixel data, a PDF or a video */
	public boolean isValid() {
		DcmDataSet d = header();
		if (d == null)
			return false;
		// PDF and video need no decodable pixel data here; their content is extracted later by
		// loadPdf and loadVideo.
		if (d.isPDFDicom() || d.IsVideoDicom())
			return true;
		if (!hasPixels) {
			lastErrMsg = "no pixel data";
			return false;
		}
		String ts = d.getTransferSyntax();
		Attributes a = d.getAttributes();
		String pi = a.getString(Tag.PhotometricInterpretation, "MONOCHROME2").toUpperCase();
		// JPEG Baseline is always accepted, and JPEG Extended only with 8 bits allocated; both are
		// decoded through ImageIO in decode.
		boolean jpeg = ts.equals(UID.JPEGBaseline8Bit) || ts.equals(UID.JPEGExtended12Bit) && a.getInt(Tag.BitsAllocated, 8) == 8;
		boolean nativeTs = ts.equals(UID.ImplicitVRLittleEndian) || ts.equals(UID.ExplicitVRLittleEndian)
				|| ts.equals(UID.DeflatedExplicitVRLittleEndian);
		int ba = a.getInt(Tag.BitsAllocated, 8), spp = a.getInt(Tag.SamplesPerPixel, 1);
		// Native syntaxes accept 1 sample of 8 or 16 bits with a MONOCHROME interpretation, or 3
		// samples of 8 bits as RGB or YBR_FULL. For example, 16-bit MONOCHROME2 in explicit VR
		// little endian passes, while 3 samples of 16 bits, or any other compressed syntax, is
		// refused.
		boolean ok = jpeg || nativeTs && (spp == 1 && (ba == 8 || ba == 16) && pi.startsWith("MONOCHROME")
				|| spp == 3 && ba == 8 && (pi.equals("RGB") || pi.equals("YBR_FULL")));
		if (!ok)
			lastErrMsg = "unsupported pixel data: " + ts + " " + pi + " " + spp + "x" + ba + " bits";
		return ok;
	}

	/** header of the file (no pixel data), null when it is not DICOM */
	public DcmDataSet loadDataSet() {
		return header();
	}

	public DcmDataSet loadDataSet(File f) {
		setFile(f);
		return header();
	}

	private DcmDataSet header() {
		if (ds != null)
			return ds;
		if (file == null || !file.isFile()) {
			lastErrMsg = "no such file: " + file;
			return null;
		}
		try {
			byte[] head;
			try (InputStream in = new FileInputStream(file)) {
				// Reads the 128-byte preamble plus the 4-byte magic; a shorter file gives fewer
				// bytes, which the length checks below handle.
				head = in.readNBytes(132);
			}
			// Part 10 files carry "DICM" right after the preamble.
			boolean dicm = head.length == 132 && new String(head, 128, 4, "US-ASCII").equals("DICM");
			// a file without preamble must start with group 0002 or 0008
			if (!dicm && (head.length < 8 || (head[0] != 2 && head[0] != 8) || head[1] != 0)) {
				lastErrMsg = "not a DICOM file: " + file;
				return null;
			}
			Attributes fmi, attrs;
			try (DicomInputStream din = new DicomInputStream(file)) {
				din.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
				fmi = din.readFileMetaInformation();
				// Reading stops before Pixel Data, and din.tag() then holds the tag where it
				// stopped, which tells whether the file has pixel data.
				attrs = din.readDataset(-1, Tag.PixelData);
				hasPixels = din.tag() == Tag.PixelData;
			}
			// A file with neither UID is refused, so only instance- or study-level objects load.
			if (!attrs.containsValue(Tag.SOPInstanceUID) && !attrs.containsValue(Tag.StudyInstanceUID)) {
				lastErrMsg = "no SOP instance in " + file;
				return null;
			}
			ds = new DcmDataSet(fmi, attrs, file.getPath());
			return ds;
		} catch (IOException | RuntimeException e) {
			lastErrMsg = "failed to read " + file + " : " + e.getMessage();
			log.trace(lastErrMsg);
			return null;
		}
	}

	/** the whole data set, pixel data included */
	private Attributes readFull() throws IOException {
		// Reads the file set by setFile, not the one named by a DcmDataSet given to the loaders,
		// so both must describe the same file.
		try (DicomInputStream din = new DicomInputStream(file)) {
			din.readFileMetaInformation();
			return din.readDataset();
		}
	}

	// ---- images

	/** every frame of the file; d null reads the header of the file set */
	public List<DicomImage> loadImgs(DcmDataSet d) {
		return loadMultiFrame(d, null, null);
	}

	/** the frames listed (null: all) as images; progress is not reported, frames decode quickly */
	public List<DicomImage> loadMultiFrame(DcmDataSet d, int[] frames, ProgressListener listener) {
		List<DicomImage> imgs = new ArrayList<>();
		// With d null the cached header is used; a given d supplies only the transfer syntax and
		// the file path stored in each image.
		if (d == null && (d = header()) == null)
			return imgs;
		try {
			Attributes a = readFull();
			// A missing Number of Frames, or a value below 1, counts as one frame.
			int n = Math.max(a.getInt(Tag.NumberOfFrames, 1), 1);
			if (frames == null) {
				frames = new int[n];
				for (int i = 0; i < n; i++)
					frames[i] = i;
			}
			// Frame indexes are zero-based and not checked here; an index past the data makes
			// decode throw, which empties the whole list.
			for (int i : frames)
				imgs.add(new DicomImage(decode(a, d.getTransferSyntax(), i, n), d, d.getFilePath(), i));
		} catch (IOException | RuntimeException e) {
			lastErrMsg = "failed to decode " + file + " : " + e.getMessage();
			log.warn(lastErrMsg);
			// All or nothing: frames already decoded are dropped when any frame fails.
			imgs.clear();
		}
		return imgs;
	}

	private static BufferedImage decode(Attributes a, String ts, int frame, int frames) throws IOException {
		int rows = a.getInt(Tag.Rows, 0), cols = a.getInt(Tag.Columns, 0);
		String pi = a.getString(Tag.PhotometricInterpretation, "MONOCHROME2").toUpperCase();
		// Encapsulated pixel data comes back as Fragments, native pixel data as a byte array.
		Object px = a.getValue(Tag.PixelData);
		if (px instanceof Fragments) {
			// ImageIO.read returns null rather than throwing when no installed reader recognises
			// the bytes.
			BufferedImage bi = ImageIO.read(new ByteArrayInputStream(frameBytes((Fragments) px, frame, frames)));
			if (bi == null)
				throw new IOException("no image reader for transfer syntax " + ts);
			// MONOCHROME1 stores dark as high values, so the decoded image is inverted to look
			// like MONOCHROME2.
			return pi.equals("MONOCHROME1") ? ImgProc.invert(bi) : bi;
		}
		byte[] b = (byte[]) px;
		int spp = a.getInt(Tag.SamplesPerPixel, 1), ba = a.getInt(Tag.BitsAllocated, 8);
		// Native frames lie back to back: 512x512 grey with 16 bits allocated gives frameLen
		// 512*512*1*2 = 524288 bytes, so frame 2 starts at offset 1048576.
		int n = rows * cols, frameLen = n * spp * (ba / 8), off = frame * frameLen;
		if (n == 0 || b == null || b.length < off + frameLen)
			throw new IOException("pixel data shorter than " + frames + " frame(s) of " + cols + "x" + rows);
		if (spp == 3)
			return colour(b, off, cols, rows, a.getInt(Tag.PlanarConfiguration, 0), pi.startsWith("YBR_FULL"));
		return grey(a, b, off, cols, rows, ba, pi.equals("MONOCHROME1"));
	}

	/** modality values (rescaled) through the VOI window to 8 bits */
	private static BufferedImage grey(Attributes a, byte[] b, int off, int w, int h, int ba, boolean mono1) {
		// Bits Stored is capped at Bits Allocated so the mask never keeps bits outside the sample.
		int bs = Math.min(a.getInt(Tag.BitsStored, ba), ba);
		boolean signed = a.getInt(Tag.PixelRepresentation, 0) == 1;
		double slope = a.getDouble(Tag.RescaleSlope, 1), icpt = a.getDouble(Tag.RescaleIntercept, 0);
		int n = w * h, mask = (1 << bs) - 1;
		double[] m = new double[n];
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (int p = 0; p < n; p++) {
			// 16-bit samples are read low byte first, matching the little-endian native syntaxes
			// isValid accepts.
			int v = ba == 8 ? b[off + p] & 0xFF : (b[off + 2 * p] & 0xFF) | ((b[off + 2 * p + 1] & 0xFF) << 8);
			v &= mask;
			// Two's complement on bs bits: with bs = 12, a stored 0xFFF (4095) has bit 11 set and
			// becomes 4095 - 4096 = -1.
			if (signed && (v & (1 << (bs - 1))) != 0)
				v -= 1 << bs;
			m[p] = v * slope + icpt;
			min = Math.min(min, m[p]);
			max = Math.max(max, m[p]);
		}
		// Only the first value of a multi-valued window is used; a missing value or a width below
		// 1 falls back to the full range of the frame.
		double c = a.getDouble(Tag.WindowCenter, Double.NaN), ww = a.getDouble(Tag.WindowWidth, Double.NaN);
		if (Double.isNaN(c) || Double.isNaN(ww) || ww < 1) {
			if (ba == 8 && slope == 1 && icpt == 0) { // 8-bit as stored
				min = 0;
				max = 255;
			}
			// Full-range window: 8-bit data without rescale maps 0..255 as stored (c = 128, ww =
			// 256), while a frame from -1000 to 3000 gives c = 1000.5 and ww = 4001.
			c = (min + max + 1) / 2;
			ww = max - min + 1;
		}
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		byte[] out = ((DataBufferByte) bi.getRaster().getDataBuffer()).getData();
		// Linear VOI function: values at or below lo go black, values above hi white. With c = 40
		// and ww = 400, lo = -160 and hi = 239, and a value of 40 maps to (0.5 / 399 + 0.5) * 255
		// + 0.5, truncated to 128.
		double lo = c - 0.5 - (ww - 1) / 2, hi = c - 0.5 + (ww - 1) / 2;
		for (int p = 0; p < n; p++) {
			// Math.max keeps the divisor at least 1 when ww is 1.
			int y = m[p] <= lo ? 0 : m[p] > hi ? 255 : (int) (((m[p] - (c - 0.5)) / Math.max(ww - 1, 1) + 0.5) * 255 + 0.5);
			y = Math.min(Math.max(y, 0), 255);
			// Inversion comes after windowing, so MONOCHROME1 shows high values dark.
			out[p] = (byte) (mono1 ? 255 - y : y);
		}
		return bi;
	}

	private static BufferedImage colour(byte[] b, int off, int w, int h, int planar, boolean ybr) {
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// TYPE_INT_RGB holds each pixel as 0xRRGGBB in one int, written straight into the raster.
		int[] out = ((DataBufferInt) bi.getRaster().getDataBuffer()).getData();
		int n = w * h;
		for (int p = 0; p < n; p++) {
			int r, g, bl;
			// Planar Configuration 0 interleaves R, G, B per pixel; 1 stores the whole R plane,
			// then G, then B, each n bytes long.
			if (planar == 0) {
				r = b[off + 3 * p] & 0xFF;
				g = b[off + 3 * p + 1] & 0xFF;
				bl = b[off + 3 * p + 2] & 0xFF;
			} else {
				r = b[off + p] & 0xFF;
				g = b[off + n + p] & 0xFF;
				bl = b[off + 2 * n + p] & 0xFF;
			}
			if (ybr) { // r, g, bl hold Y, Cb, Cr
				// Full-range YCbCr to RGB with chroma centred on 128: Y = 128, Cb = 128, Cr = 128
				// gives the grey 128, 128, 128.
				double y = r, cb = g - 128, cr = bl - 128;
				r = clamp(y + 1.402 * cr);
				g = clamp(y - 0.344136 * cb - 0.714136 * cr);
				bl = clamp(y + 1.772 * cb);
			}
			out[p] = (r << 16) | (g << 8) | bl;
		}
		return bi;
	}

	private static int clamp(double v) {
		// Rounds to the nearest integer and keeps the result in 0..255.
		return v <= 0 ? 0 : v >= 255 ? 255 : (int) Math.round(v);
	}

	/** compressed bytes of one frame: one fragment per frame, all fragments, or grouped by the offset table */
	private static byte[] frameBytes(Fragments f, int frame, int frames) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Fragment 0 is the Basic Offset Table; a single frame may span several fragments, so all
		// the rest are joined.
		if (frames == 1) {
			for (int i = 1; i < f.size(); i++)
				out.write(f.get(i));
			return out.toByteArray();
		}
		// With one fragment per frame, no offset table is needed.
		if (f.size() - 1 == frames)
			return f.get(frame + 1);
		// Offsets are 32-bit little-endian values counted from the first fragment after the table;
		// a table without one entry per frame leaves the frames indistinguishable.
		ByteBuffer bot = ByteBuffer.wrap(f.get(0)).order(ByteOrder.LITTLE_ENDIAN);
		if (bot.remaining() < 4 * frames)
			throw new IOException("cannot tell the frames of the encapsulated pixel data apart");
		// Masked to read the offsets as unsigned; the last frame runs to the end of the data.
		long beg = bot.getInt(4 * frame) & 0xFFFFFFFFL;
		long end = frame + 1 < frames ? bot.getInt(4 * (frame + 1)) & 0xFFFFFFFFL : Long.MAX_VALUE;
		long pos = 0;
		// pos is each fragment's offset, advanced by its 8-byte item header and length. With
		// fragments of 100, 50 and 200 bytes and offsets 0 and 166, frame 0 gets the fragments at
		// 0 and 108, and frame 1 the one at 166.
		for (int i = 1; i < f.size(); pos += 8 + f.get(i).length, i++)
			if (pos >= beg && pos < end)
				out.write(f.get(i));
		return out.toByteArray();
	}

	// ---- video and PDF

	/** saves the video stream for a player (getExternalPath) and gives its frames as images */
	public List<DicomImage> loadVideo(DcmDataSet d, String outDir, ProgressListener listener) {
		List<DicomImage> imgs = new ArrayList<>();
		if (d == null && (d = header()) == null)
			return imgs;
		try {
			Object px = readFull().getValue(Tag.PixelData);
			if (!(px instanceof Fragments))
				throw new IOException("no encapsulated video stream");
			String ts = d.getTransferSyntax();
			// Transfer syntaxes ending in .100 and .101 get the .mpg extension; the other video
			// syntaxes get .mp4.
			Path out = externalFile(d, outDir, ts.endsWith(".100") || ts.endsWith(".101") ? ".mpg" : ".mp4");
			ByteArrayOutputStream video = new ByteArrayOutputStream();
			for (int i = 1; i < ((Fragments) px).size(); i++)
				video.write(((Fragments) px).get(i));
			// The stream is saved and externalPath set before ffmpeg runs, so the saved file is
			// still offered when decoding fails.
			Files.write(out, video.toByteArray());
			externalPath = out.toString();
			// its frames, decoded by ffmpeg into PNG files of a temporary folder
			Path tmp = Files.createTempDirectory("mview_video");
			try {
				File logFile = tmp.resolve("ffmpeg.log").toFile();
				// ffmpeg writes one PNG per frame, numbered 00001.png onwards; its output goes to
				// a log whose text becomes the error message on a non-zero exit.
				Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", out.toString(), tmp.resolve("%05d.png").toString())
						.redirectErrorStream(true).redirectOutput(logFile).start();
				// Waits without a time limit; an interrupt while waiting ends in the catch below.
				if (p.waitFor() != 0)
					throw new IOException("ffmpeg failed: " + Files.readString(logFile.toPath()).trim());
				List<Path> pngs;
				try (Stream<Path> s = Files.list(tmp)) {
					// Zero-padded names make the lexical sort the frame order, and the filter
					// leaves the log file out.
					pngs = s.filter(f -> f.toString().endsWith(".png")).sorted().collect(Collectors.toList());
				}
				for (Path f : pngs) {
					// Frames added before a failure stay in the returned list; each frame index is
					// its position in that list.
					imgs.add(new DicomImage(ImageIO.read(f.toFile()), d, d.getFilePath(), imgs.size()));
					if (listener != null)
						listener.run(imgs.size() / (double) pngs.size());
				}
			} finally {
				// The temporary folder and its files are removed whether or not decoding
				// succeeded.
				try (Stream<Path> s = Files.list(tmp)) {
					s.forEach(f -> f.toFile().delete());
				}
				Files.delete(tmp);
			}
		} catch (IOException | InterruptedException | RuntimeException e) {
			lastErrMsg = "failed to extract video of " + file + " : " + e.getMessage();
			log.warn(lastErrMsg);
		}
		return imgs;
	}

	/** saves the encapsulated PDF (getExternalPath) and renders each page as an image */
	public List<DicomImage> loadPdf(DcmDataSet d, String outDir, ProgressListener listener) {
		List<DicomImage> imgs = new ArrayList<>();
		if (d == null && (d = header()) == null)
			return imgs;
		try {
			byte[] pdf = readFull().getBytes(Tag.EncapsulatedDocument);
			if (pdf == null)
				throw new IOException("no encapsulated document");
			Path out = externalFile(d, outDir, ".pdf");
			Files.write(out, pdf);
			externalPath = out.toString();
			// The saved PDF is read back with PDFBox, and each page is rendered at 96 DPI with the
			// page index as the frame index; pages rendered before a failure stay in the list.
			try (PDDocument doc = PDDocument.load(out.toFile())) {
				PDFRenderer r = new PDFRenderer(doc);
				for (int i = 0; i < doc.getNumberOfPages(); i++)
					imgs.add(new DicomImage(r.renderImageWithDPI(i, 96, ImageType.RGB), d, d.getFilePath(), i));
			}
		} catch (IOException | RuntimeException e) {
			lastErrMsg = "failed to load PDF of " + file + " : " + e.getMessage();
			log.warn(lastErrMsg);
		}
		return imgs;
	}

	/** outDir (or the temporary folder)/mview_external/SOP instance UID + ext */
	private static Path externalFile(DcmDataSet d, String outDir, String ext) throws IOException {
		// A given outDir is used as it stands; only the fallback adds the mview_external subfolder
		// under java.io.tmpdir.
		Path dir = outDir != null ? Paths.get(outDir) : Paths.get(System.getProperty("java.io.tmpdir"), "mview_external");
		Files.createDirectories(dir);
		// Characters other than letters, digits and dots become '_'; instances without SOP
		// Instance UID are all named unknown and share one file per extension.
		String name = d.findValue("SOPInstanceUID", "unknown").replaceAll("[^0-9A-Za-z.]", "_");
		return dir.resolve(name + ext);
	}

	// ---- writing

	/**
	 * Writes outDcm with the header of srcDcm and bi as its only frame: 8-bit MONOCHROME2 for a
	 * grey image, else 8-bit RGB, explicit VR little endian. Rescale, window and frame count of
	 * the source are dropped since they no longer apply.
	 */
	public static void saveDcmWithBi(BufferedImage bi, File srcDcm, File outDcm) throws Exception {
		Attributes a;
		try (DicomInputStream din = new DicomInputStream(srcDcm)) {
			din.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
			din.readFileMetaInformation();
			a = din.readDataset(-1, Tag.PixelData);
		}
		// The new pixels are stored as plain 8-bit values, so the rescale, window and frame count
		// of the source would misdescribe them; Planar Configuration is set again only for colour.
		for (int t : new int[] { Tag.RescaleSlope, Tag.RescaleIntercept, Tag.WindowCenter, Tag.WindowWidth, Tag.NumberOfFrames,
				Tag.PlanarConfiguration })
			a.remove(t);
		int w = bi.getWidth(), h = bi.getHeight();
		// Grey is chosen when the colour model has one colour component; alpha does not count as a
		// colour component.
		boolean grey = bi.getColorModel().getNumColorComponents() == 1;
		byte[] px;
		if (grey) {
			// Other grey types are converted to TYPE_BYTE_GRAY so the raster holds one byte per
			// pixel; the clone keeps the written data apart from the image buffer.
			BufferedImage g = bi.getType() == BufferedImage.TYPE_BYTE_GRAY ? bi : ImgProc.convert(bi, BufferedImage.TYPE_BYTE_GRAY);
			px = ((DataBufferByte) g.getRaster().getDataBuffer()).getData().clone();
		} else {
			px = new byte[w * h * 3];
			// getRGB gives 0xAARRGGBB ints; the bytes are stored interleaved R, G, B, matching
			// Planar Configuration 0, and alpha is dropped.
			int[] rgb = bi.getRGB(0, 0, w, h, null, 0, w);
			for (int p = 0; p < rgb.length; p++) {
				px[3 * p] = (byte) (rgb[p] >> 16);
				px[3 * p + 1] = (byte) (rgb[p] >> 8);
				px[3 * p + 2] = (byte) rgb[p];
			}
			a.setInt(Tag.PlanarConfiguration, VR.US, 0);
		}
		a.setString(Tag.PhotometricInterpretation, VR.CS, grey ? "MONOCHROME2" : "RGB");
		a.setInt(Tag.SamplesPerPixel, VR.US, grey ? 1 : 3);
		a.setInt(Tag.Rows, VR.US, h);
		a.setInt(Tag.Columns, VR.US, w);
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		a.setInt(Tag.HighBit, VR.US, 7);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		a.setBytes(Tag.PixelData, VR.OB, px);
		try (DicomOutputStream out = new DicomOutputStream(outDcm)) {
			out.writeDataset(a.createFileMetaInformation(UID.ExplicitVRLittleEndian), a);
		}
	}

	/**
	 * Applies attrs to every file of the study in the local cache (cache dir/dump/PID/study UID),
	 * keeping their pixel data. Answers false with the reason when no file was changed.
	 */
	public static Pair<Boolean, String> modifyStudy(UserModel user, String stdUid, Attributes attrs) {
		if (stdUid == null || stdUid.isBlank() || attrs == null || attrs.isEmpty())
			return new Pair<>(false, "nothing to modify");
		Path dump = Paths.get(Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata"), "dump");
		List<Path> files;
		// Depth 2 reaches dump/PID/study UID, and every folder at that depth named after the study
		// is searched.
		try (Stream<Path> dirs = Files.isDirectory(dump) ? Files.walk(dump, 2) : Stream.empty()) {
			List<Path> studyDirs = dirs.filter(p -> Files.isDirectory(p) && p.getFileName().toString().equals(stdUid))
					.collect(Collectors.toList());
			files = new ArrayList<>();
			for (Path dir : studyDirs)
				try (Stream<Path> s = Files.walk(dir)) {
					s.filter(Files::isRegularFile).forEach(files::add);
				}
		} catch (IOException e) {
			return new Pair<>(false, e.getMessage());
		}
		int n = 0;
		DcmVtkLib lib = new DcmVtkLib();
		for (Path f : files) {
			// The header is checked first, so non-DICOM files and files of another study are
			// skipped without reading their pixel data.
			DcmDataSet d = lib.loadDataSet(f.toFile());
			if (d == null || !stdUid.equals(d.findValue("StudyInstanceUID", "")))
				continue;
			try {
				Attributes fmi, a;
				String ts;
				try (DicomInputStream din = new DicomInputStream(f.toFile())) {
					fmi = din.readFileMetaInformation();
					// The full data set, pixel data included, is read this time so it can be
					// written back unchanged.
					a = din.readDataset();
					ts = din.getTransferSyntax();
				}
				// Values in attrs replace those of the file, and elements missing from the file
				// are added.
				a.addAll(attrs);
				// Deflated files are written back as explicit VR little endian; every other syntax
				// is kept as read.
				if (ts.equals(UID.DeflatedExplicitVRLittleEndian))
					ts = UID.ExplicitVRLittleEndian;
				if (fmi == null)
					fmi = a.createFileMetaInformation(ts);
				fmi.setString(Tag.TransferSyntaxUID, VR.UI, ts);
				// Writing to a sibling .tmp file and then moving it over the original leaves the
				// original untouched when writing fails.
				Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
				try (DicomOutputStream out = new DicomOutputStream(tmp.toFile())) {
					out.writeDataset(fmi, a);
				}
				Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING);
				n++;
			} catch (IOException | RuntimeException e) {
				log.warn("modifyStudy : " + f, e);
				// Stops at the first failing file; files changed before it stay changed, and their
				// count is reported.
				return new Pair<>(false, (n > 0 ? n + " file(s) modified, stopped at " : "") + f + " : " + e.getMessage());
			}
		}
		log.info("modifyStudy : {} file(s) of {} changed by {}", n, stdUid, user == null ? "" : user.getId());
		return n > 0 ? new Pair<>(true, n + " file(s) modified") : new Pair<>(false, "no cached files of study " + stdUid);
	}
}
