// Stand-in for the dcm4che3 class org.dcm4che3.media.DicomDirReader (reads a DICOMDIR and walks its records).
package org.dcm4che3.media;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.io.DicomInputStream;

/**
 * The whole DICOMDIR is read into memory. Records are linked by their file offsets (next record,
 * first lower-level record); the links are kept as maps so that records added by the writer are
 * found the same way. Finders skip records not in use and, given ids, records whose key differs.
 */
public class DicomDirReader implements Closeable {

	protected final File file;
	protected final Attributes fmi;
	protected final Attributes fsInfo;
	/** records in file order */
	protected final List<Attributes> records = new ArrayList<>();
	protected final Map<Attributes, Attributes> next = new IdentityHashMap<>();
	protected final Map<Attributes, Attributes> firstLower = new IdentityHashMap<>();
	protected Attributes firstRoot;

	public DicomDirReader(File file) throws IOException {
		this.file = file;
		// Unlike dcm4che3, whose reader keeps the file open and reads each record on demand from
		// its offset, this stub reads the whole record sequence here and closes the file before
		// the constructor returns.
		try (DicomInputStream in = new DicomInputStream(file)) {
			fmi = in.readFileMetaInformation();
			fsInfo = in.readDataset(-1, -1);
		}
		Sequence seq = fsInfo.getSequence(Tag.DirectoryRecordSequence);
		fsInfo.remove(Tag.DirectoryRecordSequence);
		Map<Long, Attributes> byPos = new HashMap<>();
		if (seq != null) {
			for (Attributes rec : seq) {
				records.add(rec);
				byPos.put(rec.getItemPosition(), rec);
			}
		}
		firstRoot = link(byPos, fsInfo.getInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, 0));
	}

	/** links the chain of records starting at offset and, below each, its lower level */
	private Attributes link(Map<Long, Attributes> byPos, long offset) {
		Attributes first = byPos.remove(offset), prev = null;
		for (Attributes rec = first; rec != null; rec = byPos.remove(offsetOf(rec, Tag.OffsetOfTheNextDirectoryRecord))) {
			if (prev != null)
				next.put(prev, rec);
			Attributes lower = link(byPos, offsetOf(rec, Tag.OffsetOfReferencedLowerLevelDirectoryEntity));
			if (lower != null)
				firstLower.put(rec, lower);
			prev = rec;
		}
		return first;
	}

	private static long offsetOf(Attributes rec, int tag) {
		return rec.getInt(tag, 0) & 0xFFFFFFFFL;
	}

	public File getFile() {
		return file;
	}

	public Attributes getFileMetaInformation() {
		return fmi;
	}

	public Attributes getFileSetInformation() {
		return fsInfo;
	}

	// ---- finders

	public Attributes findPatientRecord(String... ids) {
		return find(firstRoot, "PATIENT", Tag.PatientID, ids);
	}

	public Attributes findNextPatientRecord(Attributes prev, String... ids) {
		return find(next.get(prev), "PATIENT", Tag.PatientID, ids);
	}

	public Attributes findStudyRecord(Attributes patRec, String... iuids) {
		return find(firstLower.get(patRec), "STUDY", Tag.StudyInstanceUID, iuids);
	}

	public Attributes findNextStudyRecord(Attributes prev, String... iuids) {
		return find(next.get(prev), "STUDY", Tag.StudyInstanceUID, iuids);
	}

	public Attributes findSeriesRecord(Attributes studyRec, String... iuids) {
		return find(firstLower.get(studyRec), "SERIES", Tag.SeriesInstanceUID, iuids);
	}

	public Attributes findNextSeriesRecord(Attributes prev, String... iuids) {
		return find(next.get(prev), "SERIES", Tag.SeriesInstanceUID, iuids);
	}

	public Attributes findLowerInstanceRecord(Attributes seriesRec, boolean ignorePrivate, String... iuids) {
		return findInstance(firstLower.get(seriesRec), ignorePrivate, iuids);
	}

	public Attributes findNextInstanceRecord(Attributes prev, boolean ignorePrivate, String... iuids) {
		return findInstance(next.get(prev), ignorePrivate, iuids);
	}

	public Attributes findRootInstanceRecord(boolean ignorePrivate, String... iuids) {
		return findInstance(firstRoot, ignorePrivate, iuids);
	}

	private Attributes find(Attributes rec, String type, int keyTag, String[] ids) {
		for (; rec != null; rec = next.get(rec))
			if (inUse(rec) && type.equals(rec.getString(Tag.DirectoryRecordType, null)) && matches(rec, keyTag, ids))
				return rec;
		return null;
	}

	private Attributes findInstance(Attributes rec, boolean ignorePrivate, String[] iuids) {
		for (; rec != null; rec = next.get(rec)) {
			String type = rec.getString(Tag.DirectoryRecordType, "");
			if (inUse(rec) && !type.equals("PATIENT") && !type.equals("STUDY") && !type.equals("SERIES")
					&& !(ignorePrivate && type.equals("PRIVATE")) && matches(rec, Tag.ReferencedSOPInstanceUIDInFile, iuids))
				return rec;
		}
		return null;
	}

	private static boolean inUse(Attributes rec) {
		return rec.getInt(Tag.RecordInUseFlag, 0xFFFF) != 0;
	}

	private static boolean matches(Attributes rec, int keyTag, String[] ids) {
		if (ids == null || ids.length == 0)
			return true;
		String v = rec.getString(keyTag, null);
		for (String id : ids)
			if (id != null && id.equals(v))
				return true;
		return false;
	}

	/**
	 * close() does nothing in this stub, because the file is already closed; in dcm4che3 it closes
	 * the file the reader holds open.
	 */
	@Override
	public void close() throws IOException {
	}
}
