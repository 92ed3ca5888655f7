// Stand-in for the dcm4che3 class org.dcm4che3.data.ElementDictionary (keyword and VR of the tags in Tag).
package org.dcm4che3.data;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Keywords come from the field names of Tag; the VRs needed to read implicit VR data are listed
 * below by keyword. Tags not listed read as UN.
 */
public final class ElementDictionary {

	private static final String[][] VRS = {
		{ "AE", "SourceApplicationEntityTitle RetrieveAETitle" },
		{ "AS", "PatientAge" },
		{ "CS", "FileSetID DirectoryRecordType ReferencedFileID SpecificCharacterSet ImageType QueryRetrieveLevel"
				+ " Modality ConversionType PatientSex BodyPartExamined ViewPosition Laterality ImageLaterality"
				+ " PhotometricInterpretation BurnedInAnnotation" },
		{ "DA", "InstanceCreationDate StudyDate SeriesDate ContentDate PatientBirthDate" },
		{ "DS", "SliceThickness SpacingBetweenSlices FrameTime ImagePositionPatient ImageOrientationPatient"
				+ " PixelSpacing WindowCenter WindowWidth RescaleIntercept RescaleSlope" },
		{ "IS", "SeriesNumber InstanceNumber NumberOfStudyRelatedSeries NumberOfStudyRelatedInstances"
				+ " NumberOfSeriesRelatedInstances NumberOfFrames" },
		{ "LO", "IssuerOfPatientID PatientID Manufacturer InstitutionName StudyDescription SeriesDescription"
				+ " ManufacturerModelName MIMETypeOfEncapsulatedDocument" },
		{ "OB", "FileMetaInformationVersion EncapsulatedDocument" },
		{ "OW", "PixelData" },
		{ "PN", "PatientName OtherPatientNames ReferringPhysicianName OperatorsName" },
		{ "SH", "ImplementationVersionName AccessionNumber StudyID" },
		{ "SQ", "DirectoryRecordSequence ReferencedSeriesSequence ReferencedImageSequence" },
		{ "ST", "DocumentTitle" },
		{ "TM", "InstanceCreationTime StudyTime SeriesTime ContentTime" },
		{ "UI", "MediaStorageSOPClassUID MediaStorageSOPInstanceUID TransferSyntaxUID ImplementationClassUID"
				+ " ReferencedSOPClassUIDInFile ReferencedSOPInstanceUIDInFile ReferencedTransferSyntaxUIDInFile"
				+ " SOPClassUID SOPInstanceUID ReferencedSOPClassUID ReferencedSOPInstanceUID StudyInstanceUID"
				+ " SeriesInstanceUID" },
		{ "UL", "FileMetaInformationGroupLength OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity"
				+ " OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity OffsetOfTheNextDirectoryRecord"
				+ " OffsetOfReferencedLowerLevelDirectoryEntity" },
		{ "US", "FileSetConsistencyFlag RecordInUseFlag SamplesPerPixel PlanarConfiguration Rows Columns"
				+ " BitsAllocated BitsStored HighBit PixelRepresentation" },
	};

	private static final Map<String, Integer> byKeyword = new HashMap<>();
	private static final Map<Integer, String> byTag = new HashMap<>();
	private static final Map<Integer, VR> vrs = new HashMap<>();

	static {
		for (Field f : Tag.class.getFields()) {
			if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class) {
				try {
					byKeyword.put(f.getName(), f.getInt(null));
					byTag.put(f.getInt(null), f.getName());
				} catch (IllegalAccessException e) {
					// public constants only
				}
			}
		}
		for (String[] row : VRS)
			for (String kw : row[1].split(" "))
				vrs.put(byKeyword.get(kw), VR.valueOf(row[0]));
	}

	private ElementDictionary() {
	}

	/** VR of a tag for implicit VR data: group lengths are UL, unknown tags UN */
	public static VR vrOf(int tag) {
		if ((tag & 0xFFFF) == 0)
			return VR.UL;
		VR vr = vrs.get(tag);
		return vr != null ? vr : VR.UN;
	}

	/** tag of a DICOM keyword, -1 when unknown */
	public static int tagForKeyword(String keyword) {
		Integer t = byKeyword.get(keyword);
		return t != null ? t : -1;
	}

	/** keyword of a tag, "" when unknown */
	public static String keywordOf(int tag) {
		String k = byTag.get(tag);
		return k != null ? k : "";
	}
}
