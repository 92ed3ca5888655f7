package elbelor.mview.ctr;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.media.DicomDirReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A DICOMDIR made by Util.makeDcmDir lists patient, study, series and instance records. */
class UtilDicomDirTest {

	@TempDir
	Path tmp;

	@Test
	void makeDcmDirIsReadBackRecordByRecord() throws Exception {
		File dir = tmp.resolve("DICOM").toFile();
		dir.mkdirs();
		for (int i = 0; i < 3; i++) {
			Attributes a = new Attributes();
			a.setString(Tag.SOPClassUID, VR.UI, UID.CTImageStorage);
			a.setString(Tag.SOPInstanceUID, VR.UI, "1.2.3.9." + i);
			a.setString(Tag.PatientID, VR.LO, "P1");
			a.setString(Tag.PatientName, VR.PN, "DOE^JOHN");
			a.setString(Tag.StudyInstanceUID, VR.UI, "1.2.3");
			a.setString(Tag.StudyDate, VR.DA, "20240131");
			a.setString(Tag.StudyTime, VR.TM, "101500");
			a.setString(Tag.SeriesInstanceUID, VR.UI, i < 2 ? "1.2.3.1" : "1.2.3.2");
			a.setString(Tag.Modality, VR.CS, "CT");
			try (DicomOutputStream out = new DicomOutputStream(new File(dir, "IM" + i))) {
				out.writeDataset(null, a);
			}
		}
		File dicomdir = tmp.resolve("DICOMDIR").toFile();
		Util.makeDcmDir(List.of(dir.getPath()), dicomdir.getPath());

		DicomDirReader r = new DicomDirReader(dicomdir);
		Attributes pat = r.findPatientRecord();
		assertEquals("DOE^JOHN", pat.getString(Tag.PatientName));
		assertNull(r.findNextPatientRecord(pat));
		Attributes study = r.findStudyRecord(pat);
		assertEquals("1.2.3", study.getString(Tag.StudyInstanceUID));
		assertNotNull(study.getDate(Tag.StudyDate));
		List<String> found = new ArrayList<>();
		for (Attributes se = r.findSeriesRecord(study); se != null; se = r.findNextSeriesRecord(se))
			for (Attributes in = r.findLowerInstanceRecord(se, true); in != null; in = r.findNextInstanceRecord(in, true))
				found.add(se.getString(Tag.SeriesInstanceUID) + " " + String.join("/", in.getStrings(Tag.ReferencedFileID)));
		r.close();
		found.sort(null);
		assertEquals(List.of("1.2.3.1 DICOM/IM0", "1.2.3.1 DICOM/IM1", "1.2.3.2 DICOM/IM2"), found);
	}
}
