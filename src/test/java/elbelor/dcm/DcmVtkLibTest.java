/*
 * Writes small DICOM files with dcm4che and reads them back through DcmVtkLib: a 2x2 16-bit
 * MONOCHROME1 image in implicit VR with no meta group, a planar RGB image, and a JPEG baseline
 * image in encapsulated fragments. The checks cover tag lookups through DcmDataSet, the
 * single-frame flag and the 8-bit pixels that result after rescale, windowing and inversion.
 */
package elbelor.dcm;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.cmn.DicomImage;

/** DICOM files written here are read back through DcmVtkLib with their tags and pixels. */
class DcmVtkLibTest {

	@TempDir
	Path tmp;

	/**
	 * Attributes every test image shares: SOP class and UIDs, patient name, series number and
	 * image size; each test adds the pixel attributes its encoding needs.
	 */
	static Attributes header(String iuid, int rows, int cols) {
		Attributes a = new Attributes();
		a.setString(Tag.SOPClassUID, VR.UI, UID.SecondaryCaptureImageStorage);
		a.setString(Tag.SOPInstanceUID, VR.UI, iuid);
		a.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
		a.setString(Tag.SeriesInstanceUID, VR.UI, "1.2.3.4");
		a.setString(Tag.PatientName, VR.PN, "DOE^JANE");
		a.setString(Tag.SeriesNumber, VR.IS, "7");
		a.setInt(Tag.Rows, VR.US, rows);
		a.setInt(Tag.Columns, VR.US, cols);
		return a;
	}

	@Test
	void readsGrey16WithRescaleWindowAndMonochrome1() throws Exception {
		// implicit VR, no meta group: values 0..300 step 100, rescaled by 2 - 100, window 200/400
		Attributes a = header("1.2.3.4.1", 2, 2);
		a.setInt(Tag.SamplesPerPixel, VR.US, 1);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME1");
		a.setInt(Tag.BitsAllocated, VR.US, 16);
		a.setInt(Tag.BitsStored, VR.US, 12);
		a.setInt(Tag.PixelRepresentation, VR.US, 0);
		a.setString(Tag.RescaleSlope, VR.DS, "2");
		a.setString(Tag.RescaleIntercept, VR.DS, "-100");
		a.setString(Tag.WindowCenter, VR.DS, "200");
		a.setString(Tag.WindowWidth, VR.DS, "400");
		a.setBytes(Tag.PixelData, VR.OW, new byte[] { 0, 0, 100, 0, (byte) 200, 0, 44, 1 });
		File f = tmp.resolve("grey.dcm").toFile();
		// The dataset is written with no meta group, so the reader has to take the encoding from
		// the data itself.
		try (DicomOutputStream out = new DicomOutputStream(new FileOutputStream(f), UID.ImplicitVRLittleEndian)) {
			out.writeDataset(null, a);
		}

		DcmVtkLib lib = new DcmVtkLib();
		lib.setFile(f);
		// The last error message is the failure text, so a rejected file shows why.
		assertTrue(lib.isValid(), lib.getLastErrMsg());
		DcmDataSet ds = lib.loadDataSet();
		assertEquals("DOE^JANE", ds.findValue("PatientName", ""));
		assertEquals("7", ds.findValue("SeriesNumber", ""));
		// An absent tag yields the given default.
		assertEquals("-", ds.findValue("AccessionNumber", "-"));
		assertFalse(ds.isMultiframeDicom());
		List<DicomImage> imgs = lib.loadImgs(ds);
		assertEquals(1, imgs.size());
		BufferedImage bi = imgs.get(0).getBi();
		assertEquals(BufferedImage.TYPE_BYTE_GRAY, bi.getType());
		// modality -100, 100, 300, 500 in window [0, 400] -> 0, 64, 192, 255 (PS3.3 C.11.2.1.2), then inverted
		int[] px = bi.getRaster().getPixels(0, 0, 2, 2, (int[]) null);
		// Inversion is 255 minus the windowed value, so 64 becomes 191 and 192 becomes 63; the
		// pixels run row by row.
		assertArrayEquals(new int[] { 255, 191, 63, 0 }, px);
		assertEquals("1.2.3.4.1", imgs.get(0).getSopInstUid());
	}

	@Test
	void readsRgbAndJpeg() throws Exception {
		// explicit VR Part 10, planar RGB
		Attributes a = header("1.2.3.4.2", 1, 2);
		a.setInt(Tag.SamplesPerPixel, VR.US, 3);
		a.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
		// PlanarConfiguration 1 stores all red samples first, then all green, then all blue: for
		// two pixels the bytes are R1 R2 G1 G2 B1 B2.
		a.setInt(Tag.PlanarConfiguration, VR.US, 1);
		a.setInt(Tag.BitsAllocated, VR.US, 8);
		a.setInt(Tag.BitsStored, VR.US, 8);
		a.setBytes(Tag.PixelData, VR.OB, new byte[] { (byte) 255, 10, 0, 20, 0, 30 });
		File f = tmp.resolve("rgb.dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(f)) {
			out.writeDataset(null, a);
		}
		DcmVtkLib lib = new DcmVtkLib();
		assertTrue(lib.isDcmFile(f));
		// No setFile call here: the image is read from the file just given to isDcmFile.
		BufferedImage bi = lib.loadImgs(null).get(0).getBi();
		// The first pixel is red 255, green 0, blue 0; the second is 10, 20, 30, which is
		// 0x0A141E.
		assertEquals(0xFF0000, bi.getRGB(0, 0) & 0xFFFFFF);
		assertEquals(0x0A141E, bi.getRGB(1, 0) & 0xFFFFFF);

		// baseline JPEG of a flat grey image in one fragment
		BufferedImage g = new BufferedImage(16, 16, BufferedImage.TYPE_BYTE_GRAY);
		int[] flat = new int[256];
		java.util.Arrays.fill(flat, 120);
		g.getRaster().setSamples(0, 0, 16, 16, 0, flat);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(g, "jpg", jpg);
		Attributes j = header("1.2.3.4.3", 16, 16);
		j.setInt(Tag.SamplesPerPixel, VR.US, 1);
		j.setString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		j.setInt(Tag.BitsAllocated, VR.US, 8);
		// The first item is the empty basic offset table; the second holds the whole JPEG stream.
		Fragments frags = new Fragments(VR.OB, 2);
		frags.add(new byte[0]);
		frags.add(jpg.toByteArray());
		j.setValue(Tag.PixelData, VR.OB, frags);
		File fj = tmp.resolve("jpeg.dcm").toFile();
		try (DicomOutputStream out = new DicomOutputStream(fj)) {
			// The meta group names JPEG baseline as the transfer syntax, so the reader has to
			// decode the encapsulated data.
			out.writeDataset(j.createFileMetaInformation(UID.JPEGBaseline8Bit), j);
		}
		lib.setFile(fj);
		assertTrue(lib.isValid(), lib.getLastErrMsg());
		BufferedImage bj = lib.loadImgs(null).get(0).getBi();
		assertEquals(16, bj.getWidth());
		// JPEG is lossy, so the centre sample may differ from 120 by up to 2.
		assertEquals(120, bj.getRaster().getSample(8, 8, 0), 2);
	}
}
