// Stand-in for the dcm4che3 class org.dcm4che3.media.DicomDirWriter (adds records to a DICOMDIR and writes it).
package org.dcm4che3.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.IdentityHashMap;
import java.util.Map;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.io.DicomOutputStream;

/**
 * Records are added in memory and appended to the record sequence; close() writes the file,
 * setting every record's next and lower-level offsets and the root offsets in the header.
 */
public class DicomDirWriter extends DicomDirReader {

	private final Map<Attributes, Attributes> lastLower = new IdentityHashMap<>();
	private Attributes lastRoot;
	private DicomEncodingOptions encOpts = DicomEncodingOptions.DEFAULT;
	private boolean dirty;

	private DicomDirWriter(File file) throws IOException {
		super(file);
		for (Attributes rec = firstRoot; rec != null; rec = next.get(rec))
			lastRoot = rec;
		for (Map.Entry<Attributes, Attributes> e : firstLower.entrySet()) {
			Attributes last = e.getValue();
			while (next.get(last) != null)
				last = next.get(last);
			lastLower.put(e.getKey(), last);
		}
	}

	/**
	 * Writes a DICOMDIR without records. fileSetID may be null; a file-set descriptor file and its
	 * character set are not supported and must be null.
	 */
	public static void createEmptyDirectory(File file, String iuid, String fileSetID, File descFile, String charset)
			throws IOException {
		if (descFile != null)
			throw new IOException("file-set descriptor files are not supported");
		Attributes fmi = new Attributes();
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, UID.MediaStorageDirectoryStorage);
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, iuid);
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, UID.ExplicitVRLittleEndian);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, org.dcm4che3.util.UIDUtils.IMPLEMENTATION_CLASS_UID);
		Attributes ds = new Attributes();
		ds.setString(Tag.FileSetID, VR.CS, fileSetID);
		ds.setInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
		ds.setInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL, 0);
		ds.setInt(Tag.FileSetConsistencyFlag, VR.US, 0);
		ds.newSequence(Tag.DirectoryRecordSequence, 0);
		try (DicomOutputStream out = new DicomOutputStream(file)) {
			out.writeDataset(fmi, ds);
		}
	}

	/** opens a DICOMDIR for reading and adding records */
	public static DicomDirWriter open(File file) throws IOException {
		return new DicomDirWriter(file);
	}

	public void setEncodingOptions(DicomEncodingOptions encOpts) {
		this.encOpts = encOpts;
	}

	/** path components of f relative to the DICOMDIR's folder */
	public String[] toFileIDs(File f) {
		Path dir = file.getAbsoluteFile().getParentFile().toPath();
		Path rel = dir.relativize(f.getAbsoluteFile().toPath());
		String[] ids = new String[rel.getNameCount()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = rel.getName(i).toString();
		return ids;
	}

	public Attributes addRootDirectoryRecord(Attributes rec) {
		if (lastRoot == null)
			firstRoot = rec;
		else
			next.put(lastRoot, rec);
		lastRoot = rec;
		records.add(rec);
		dirty = true;
		return rec;
	}

	public Attributes addLowerDirectoryRecord(Attributes parent, Attributes rec) {
		Attributes last = lastLower.get(parent);
		if (last == null)
			firstLower.put(parent, rec);
		else
			next.put(last, rec);
		lastLower.put(parent, rec);
		records.add(rec);
		dirty = true;
		return rec;
	}

	/** writes the DICOMDIR when records were added */
	@Override
	public void close() throws IOException {
		if (!dirty)
			return;
		Attributes ds = new Attributes();
		ds.addAll(fsInfo);
		Sequence seq = ds.newSequence(Tag.DirectoryRecordSequence, records.size());
		for (Attributes rec : records)
			seq.add(rec);
		// first pass with zero offsets fixes every item position, the second writes the offsets
		setOffsets(ds, false);
		try (DicomOutputStream probe = new DicomOutputStream(new ByteArrayOutputStream(), UID.ExplicitVRLittleEndian)) {
			probe.setEncodingOptions(encOpts);
			probe.writeDataset(fmi, ds);
		}
		setOffsets(ds, true);
		try (DicomOutputStream out = new DicomOutputStream(file)) {
			out.setEncodingOptions(encOpts);
			out.writeDataset(fmi, ds);
		}
		dirty = false;
	}

	private void setOffsets(Attributes ds, boolean known) {
		for (Attributes rec : records) {
			rec.setInt(Tag.OffsetOfTheNextDirectoryRecord, VR.UL, known ? pos(next.get(rec)) : 0);
			rec.setInt(Tag.OffsetOfReferencedLowerLevelDirectoryEntity, VR.UL, known ? pos(firstLower.get(rec)) : 0);
			if (!rec.contains(Tag.RecordInUseFlag))
				rec.setInt(Tag.RecordInUseFlag, VR.US, 0xFFFF);
		}
		ds.setInt(Tag.OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity, VR.UL, known ? pos(firstRoot) : 0);
		ds.setInt(Tag.OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity, VR.UL, known ? pos(lastRoot) : 0);
	}

	private static int pos(Attributes rec) {
		return rec == null ? 0 : (int) rec.getItemPosition();
	}
}
