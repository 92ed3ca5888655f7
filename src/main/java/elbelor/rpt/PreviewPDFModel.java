/*
 * Reads a PDF file, checks its header, and wraps its bytes in a DICOM data set that takes the
 * patient and study fields from a StudyModel and gets newly generated SOP instance and series
 * UIDs. The data set is written with file meta information to the target path, creating its
 * folder. Every failure, from reading the PDF to writing the file, ends in a logged warning and
 * false.
 */
package elbelor.rpt;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import elbelor.vm.StudyModel;

/**
 * Turns a report PDF into an Encapsulated PDF DICOM object of the study.
 */
public class PreviewPDFModel {
	protected static Logger log = LoggerFactory.getLogger(PreviewPDFModel.class);

	/**
	 * Writes pdfPath as an Encapsulated PDF in a new series (number maxSeriesNo + 1) of the study
	 * smo, with the patient and study of smo; seriesUid, the series the report was read from, is
	 * referenced. false when the PDF cannot be read or the file not written.
	 */
	public static boolean Pdf2dcm(StudyModel smo, String seriesUid, int maxSeriesNo, String pdfPath, String dcmPath) {
		try {
			byte[] pdf = Files.readAllBytes(new File(pdfPath).toPath());
			// The file is read before the study is checked, so a missing file fails in the catch
			// below.
			if (smo == null || pdf.length < 5 || !new String(pdf, 0, 5).equals("%PDF-")) {
				log.warn("Pdf2dcm : no study or {} is not a PDF", pdfPath);
				return false;
			}
			LocalDateTime now = LocalDateTime.now();
			// One timestamp serves both the content and the instance creation date and time.
			String da = now.format(DateTimeFormatter.ofPattern("yyyyMMdd"));
			String tm = now.format(DateTimeFormatter.ofPattern("HHmmss"));

			Attributes ds = new Attributes();
			// ISO_IR 192 declares the text values as UTF-8, so names in any script are stored as
			// given.
			ds.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
			ds.setString(Tag.SOPClassUID, VR.UI, UID.EncapsulatedPDFStorage);
			// New SOP and series UIDs on every call put each report in a series of its own within
			// the study of smo.
			ds.setString(Tag.SOPInstanceUID, VR.UI, UIDUtils.createUID());
			ds.setString(Tag.StudyInstanceUID, VR.UI, smo.getStdinstuid());
			ds.setString(Tag.SeriesInstanceUID, VR.UI, UIDUtils.createUID());
			ds.setString(Tag.PatientName, VR.PN, smo.getPnm());
			ds.setString(Tag.PatientID, VR.LO, smo.getPid());
			// Non-digits are stripped to fit the DA and TM forms: yyyy-MM-dd becomes yyyyMMdd and
			// HH:mm:ss becomes HHmmss.
			ds.setString(Tag.PatientBirthDate, VR.DA, smo.getBirthdate().replaceAll("[^0-9]", ""));
			ds.setString(Tag.PatientSex, VR.CS, smo.getSex());
			ds.setString(Tag.StudyDate, VR.DA, smo.getStddt().replaceAll("[^0-9]", ""));
			ds.setString(Tag.StudyTime, VR.TM, smo.getStdtm().replaceAll("[^0-9]", ""));
			ds.setString(Tag.AccessionNumber, VR.SH, smo.getAcsno());
			ds.setString(Tag.ReferringPhysicianName, VR.PN, smo.getRefPhysicianName());
			ds.setString(Tag.StudyID, VR.SH, "");
			ds.setString(Tag.Modality, VR.CS, "DOC");
			ds.setString(Tag.ConversionType, VR.CS, "WSD");
			// With a highest existing series number of 4, the report becomes series 5.
			ds.setString(Tag.SeriesNumber, VR.IS, Integer.toString(maxSeriesNo + 1));
			ds.setString(Tag.SeriesDescription, VR.LO, "Report");
			ds.setString(Tag.InstanceNumber, VR.IS, "1");
			ds.setString(Tag.ContentDate, VR.DA, da);
			ds.setString(Tag.ContentTime, VR.TM, tm);
			ds.setString(Tag.InstanceCreationDate, VR.DA, da);
			ds.setString(Tag.InstanceCreationTime, VR.TM, tm);
			ds.setString(Tag.BurnedInAnnotation, VR.CS, "YES");
			ds.setString(Tag.DocumentTitle, VR.ST, "Report");
			ds.setString(Tag.MIMETypeOfEncapsulatedDocument, VR.LO, "application/pdf");
			ds.setBytes(Tag.EncapsulatedDocument, VR.OB, pdf);
			if (seriesUid != null && !seriesUid.isBlank()) {
				Attributes ref = new Attributes();
				ref.setString(Tag.SeriesInstanceUID, VR.UI, seriesUid);
				// A sequence with one item naming the series the report was read from.
				ds.newSequence(Tag.ReferencedSeriesSequence, 1).add(ref);
			}

			File f = new File(dcmPath);
			if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
			try (DicomOutputStream out = new DicomOutputStream(f)) {
				// The file meta information declares Explicit VR Little Endian and is written
				// ahead of the data set.
				out.writeDataset(ds.createFileMetaInformation(UID.ExplicitVRLittleEndian), ds);
			}
			return true;
		}
		catch (Exception e) {
			log.warn("Pdf2dcm {} -> {} failed", pdfPath, dcmPath, e);
			return false;
		}
	}
}
