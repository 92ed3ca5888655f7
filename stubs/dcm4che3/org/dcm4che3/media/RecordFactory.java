// Stand-in for the dcm4che3 class org.dcm4che3.media.RecordFactory (builds DICOMDIR directory records).
package org.dcm4che3.media;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.VR;

/** A record holds the link fields, its type and the keys of its level copied from a data set. */
public class RecordFactory {

	private static final int[] PATIENT_KEYS = { Tag.SpecificCharacterSet, Tag.PatientName, Tag.PatientID,
			Tag.PatientBirthDate, Tag.PatientSex };
	private static final int[] STUDY_KEYS = { Tag.SpecificCharacterSet, Tag.StudyDate, Tag.StudyTime,
			Tag.AccessionNumber, Tag.ReferringPhysicianName, Tag.StudyDescription, Tag.StudyInstanceUID, Tag.StudyID };
	private static final int[] SERIES_KEYS = { Tag.SpecificCharacterSet, Tag.Modality, Tag.SeriesDescription,
			Tag.BodyPartExamined, Tag.SeriesInstanceUID, Tag.SeriesNumber };
	private static final int[] INSTANCE_KEYS = { Tag.SpecificCharacterSet, Tag.ImageType, Tag.ContentDate,
			Tag.ContentTime, Tag.InstanceNumber, Tag.NumberOfFrames, Tag.Rows, Tag.Columns, Tag.DocumentTitle };

	/** an instance record; its type follows the SOP class */
	public Attributes createRecord(Attributes dataset, Attributes fmi, String[] fileIDs) {
		String cuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID, null) : null;
		if (cuid == null)
			cuid = dataset.getString(Tag.SOPClassUID, null);
		return createRecord(RecordType.forSOPClass(cuid), null, dataset, fmi, fileIDs);
	}

	/**
	 * privateRecordUID is not used (no private records are made). An instance record gets the
	 * referenced file, SOP class, instance and transfer syntax.
	 */
	public Attributes createRecord(RecordType type, String privateRecordUID, Attributes dataset, Attributes fmi,
			String[] fileIDs) {
		Attributes rec = new Attributes();
		rec.setInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, 0);
		rec.setInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
		rec.setInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, 0);
		rec.setString(Tag.DirectoryRecordType, VR.CS, type.code());
		int[] keys = type == RecordType.PATIENT ? PATIENT_KEYS
				: type == RecordType.STUDY ? STUDY_KEYS : type == RecordType.SERIES ? SERIES_KEYS : INSTANCE_KEYS;
		for (int tag : keys) {
			if (dataset.contains(tag))
				rec.setValue(tag, dataset.getVR(tag), dataset.getValue(tag));
			else if (tag != Tag.SpecificCharacterSet && (keys != INSTANCE_KEYS || tag == Tag.InstanceNumber))
				rec.setString(tag, ElementDictionary.vrOf(tag));
		}
		if (fileIDs != null) {
			rec.setString(Tag.ReferencedFileID, VR.CS, fileIDs);
			String cuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPClassUID, null) : null;
			String iuid = fmi != null ? fmi.getString(Tag.MediaStorageSOPInstanceUID, null) : null;
			rec.setString(Tag.ReferencedSOPClassUIDInFile, VR.UI, cuid != null ? cuid : dataset.getString(Tag.SOPClassUID, null));
			rec.setString(Tag.ReferencedSOPInstanceUIDInFile, VR.UI,
					iuid != null ? iuid : dataset.getString(Tag.SOPInstanceUID, null));
			if (fmi != null)
				rec.setString(Tag.ReferencedTransferSyntaxUIDInFile, VR.UI, fmi.getString(Tag.TransferSyntaxUID, null));
		}
		return rec;
	}
}
