// Stand-in for the dcm4che3 class org.dcm4che3.data.Tag (tag numbers of DICOM PS3.6, the ones this program uses).
package org.dcm4che3.data;

/** Tags as (group << 16 | element); the field name is the DICOM keyword. */
public final class Tag {

	private Tag() {
	}

	/**
	 * Only the tags listed here exist in this stub, whereas the dcm4che3 Tag class has a constant
	 * for every keyword of the standard data dictionary. ElementDictionary reads its keywords from
	 * these fields, so a tag left out here gets no keyword there either.
	 */
	public static final int FileMetaInformationGroupLength = 0x00020000;
	public static final int FileMetaInformationVersion = 0x00020001;
	public static final int MediaStorageSOPClassUID = 0x00020002;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int ImplementationClassUID = 0x00020012;
	public static final int ImplementationVersionName = 0x00020013;
	public static final int SourceApplicationEntityTitle = 0x00020016;
	public static final int FileSetID = 0x00041130;
	public static final int OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity = 0x00041200;
	public static final int OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity = 0x00041202;
	public static final int FileSetConsistencyFlag = 0x00041212;
	public static final int DirectoryRecordSequence = 0x00041220;
	public static final int OffsetOfTheNextDirectoryRecord = 0x00041400;
	public static final int RecordInUseFlag = 0x00041410;
	public static final int OffsetOfReferencedLowerLevelDirectoryEntity = 0x00041420;
	public static final int DirectoryRecordType = 0x00041430;
	public static final int ReferencedFileID = 0x00041500;
	public static final int ReferencedSOPClassUIDInFile = 0x00041510;
	public static final int ReferencedSOPInstanceUIDInFile = 0x00041511;
	public static final int ReferencedTransferSyntaxUIDInFile = 0x00041512;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int ImageType = 0x00080008;
	public static final int InstanceCreationDate = 0x00080012;
	public static final int InstanceCreationTime = 0x00080013;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int StudyDate = 0x00080020;
	public static final int SeriesDate = 0x00080021;
	public static final int ContentDate = 0x00080023;
	public static final int StudyTime = 0x00080030;
	public static final int SeriesTime = 0x00080031;
	public static final int ContentTime = 0x00080033;
	public static final int AccessionNumber = 0x00080050;
	public static final int QueryRetrieveLevel = 0x00080052;
	public static final int RetrieveAETitle = 0x00080054;
	public static final int Modality = 0x00080060;
	public static final int ConversionType = 0x00080064;
	public static final int Manufacturer = 0x00080070;
	public static final int InstitutionName = 0x00080080;
	public static final int ReferringPhysicianName = 0x00080090;
	public static final int StudyDescription = 0x00081030;
	public static final int SeriesDescription = 0x0008103E;
	public static final int OperatorsName = 0x00081070;
	public static final int ManufacturerModelName = 0x00081090;
	public static final int ReferencedSeriesSequence = 0x00081115;
	public static final int ReferencedImageSequence = 0x00081140;
	public static final int ReferencedSOPClassUID = 0x00081150;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int PatientName = 0x00100010;
	public static final int PatientID = 0x00100020;
	public static final int IssuerOfPatientID = 0x00100021;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientSex = 0x00100040;
	public static final int OtherPatientNames = 0x00101001;
	public static final int PatientAge = 0x00101010;
	public static final int BodyPartExamined = 0x00180015;
	public static final int SliceThickness = 0x00180050;
	public static final int SpacingBetweenSlices = 0x00180088;
	public static final int FrameTime = 0x00181063;
	public static final int ViewPosition = 0x00185101;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int StudyID = 0x00200010;
	public static final int SeriesNumber = 0x00200011;
	public static final int InstanceNumber = 0x00200013;
	public static final int ImagePositionPatient = 0x00200032;
	public static final int ImageOrientationPatient = 0x00200037;
	public static final int Laterality = 0x00200060;
	public static final int ImageLaterality = 0x00200062;
	public static final int NumberOfStudyRelatedSeries = 0x00201206;
	public static final int NumberOfStudyRelatedInstances = 0x00201208;
	public static final int NumberOfSeriesRelatedInstances = 0x00201209;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PlanarConfiguration = 0x00280006;
	public static final int NumberOfFrames = 0x00280008;
	public static final int Rows = 0x00280010;
	public static final int Columns = 0x00280011;
	public static final int PixelSpacing = 0x00280030;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int HighBit = 0x00280102;
	public static final int PixelRepresentation = 0x00280103;
	public static final int BurnedInAnnotation = 0x00280301;
	public static final int WindowCenter = 0x00281050;
	public static final int WindowWidth = 0x00281051;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int DocumentTitle = 0x00420010;
	public static final int EncapsulatedDocument = 0x00420011;
	public static final int MIMETypeOfEncapsulatedDocument = 0x00420012;
	public static final int PixelData = 0x7FE00010;
	public static final int Item = 0xFFFEE000;
	public static final int ItemDelimitationItem = 0xFFFEE00D;
	public static final int SequenceDelimitationItem = 0xFFFEE0DD;

	/** group of a tag */
	public static int groupNumber(int tag) {
		return tag >>> 16;
	}

	/** element of a tag */
	public static int elementNumber(int tag) {
		return tag & 0xFFFF;
	}
}
