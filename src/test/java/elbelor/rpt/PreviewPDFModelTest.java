/*
 * Writes a one-page PDF with PDFBox into a JUnit temporary folder and fills a StudyModel with a
 * study UID, patient ID and name. It then calls PreviewPDFModel.Pdf2dcm to turn the PDF into a
 * DICOM file and reads that file back with dcm4che3. The checks cover the Encapsulated PDF SOP
 * class, the study UID, the patient ID, a new series UID, the series number and the stored PDF
 * bytes.
 */
package elbelor.rpt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.io.DicomInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import elbelor.vm.StudyModel;

/** Pdf2dcm makes an Encapsulated PDF of the study holding the PDF. */
class PreviewPDFModelTest {
	@TempDir Path dir;

	@Test
	void dicomHoldsThePdfInTheStudy() throws Exception {
		File pdf = dir.resolve("r.pdf").toFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}
		StudyModel smo = new StudyModel();
		smo.setStdinstuid("1.2.826.0.1.3680043.2.1125.77.2");
		smo.setPid("P0001");
		smo.setPnm("HONG^GILDONG");
		File dcm = dir.resolve("r.dcm").toFile();

		assertTrue(PreviewPDFModel.Pdf2dcm(smo, "1.2.826.0.1.3680043.2.1125.77.2.1", 3, pdf.getPath(), dcm.getPath()));

		Attributes ds;
		try (DicomInputStream in = new DicomInputStream(dcm)) {
			ds = in.readDataset();
		}
		assertEquals(UID.EncapsulatedPDFStorage, ds.getString(Tag.SOPClassUID));
		assertEquals(smo.getStdinstuid(), ds.getString(Tag.StudyInstanceUID));
		// The series UID passed to Pdf2dcm must not be reused as the new instance's series UID.
		assertNotEquals("1.2.826.0.1.3680043.2.1125.77.2.1", ds.getString(Tag.SeriesInstanceUID));
		assertEquals("P0001", ds.getString(Tag.PatientID));
		// With 3 passed in, the test expects series number 4.
		assertEquals(4, ds.getInt(Tag.SeriesNumber, 0));
		assertEquals("application/pdf", ds.getString(Tag.MIMETypeOfEncapsulatedDocument));
		byte[] bytes = Files.readAllBytes(pdf.toPath());
		// Arrays.copyOf cuts the stored value to the PDF's length, so any bytes past it are
		// ignored.
		assertArrayEquals(bytes, Arrays.copyOf(ds.getBytes(Tag.EncapsulatedDocument), bytes.length));
	}
}
