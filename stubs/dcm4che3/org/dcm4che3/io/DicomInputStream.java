// Stand-in for the dcm4che3 class org.dcm4che3.io.DicomInputStream (reads DICOM Part 10 files and raw data sets).
package org.dcm4che3.io;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.ElementDictionary;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Reads little endian DICOM: the 128-byte preamble and "DICM" (optional), the File Meta group in
 * explicit VR, then the data set in the transfer syntax the meta group names (implicit or explicit
 * VR little endian, deflated, or an encapsulated syntax whose pixel data come as Fragments).
 * Without a meta group the VR encoding is guessed from the first element. Positions count bytes
 * from the start of the stream; each item read records its own (Attributes.getItemPosition).
 */
public class DicomInputStream implements Closeable {

	public enum IncludeBulkData {
		NO, YES, URI
	}

	private static final int UNDEFINED = -1;

	private InputStream in;
	private long pos;
	private boolean explicitVR = true;
	private String tsuid;
	private Attributes fmi;
	private boolean fmiDone;
	private IncludeBulkData includeBulkData = IncludeBulkData.YES;
	// header of the element read last
	private int tag;
	private VR vr;
	private int len;

	public DicomInputStream(File file) throws IOException {
		this(new FileInputStream(file));
	}

	public DicomInputStream(InputStream in) throws IOException {
		this.in = new BufferedInputStream(in, 65536);
	}

	/** a data set without meta group in the given transfer syntax */
	public DicomInputStream(InputStream in, String tsuid) throws IOException {
		this(in);
		fmiDone = true;
		setTransferSyntax(tsuid);
	}

	public void setIncludeBulkData(IncludeBulkData include) {
		this.includeBulkData = include;
	}

	public String getTransferSyntax() {
		return tsuid;
	}

	public Attributes getFileMetaInformation() {
		return fmi;
	}

	/** tag of the element read last, or of the element a read stopped before */
	public int tag() {
		return tag;
	}

	public long getPosition() {
		return pos;
	}

	/** File Meta group, or null when the stream has none */
	public Attributes readFileMetaInformation() throws IOException {
		if (fmiDone)
			return fmi;
		fmiDone = true;
		in.mark(140);
		byte[] pre = new byte[132];
		int n = in.readNBytes(pre, 0, 132);
		boolean dicm = n == 132 && pre[128] == 'D' && pre[129] == 'I' && pre[130] == 'C' && pre[131] == 'M';
		if (dicm)
			pos = 132;
		else
			in.reset();
		in.mark(8);
		byte[] first = in.readNBytes(6);
		in.reset();
		if (first.length < 6) {
			if (dicm || first.length > 0)
				throw new EOFException("not a DICOM stream");
			throw new EOFException();
		}
		if ((first[0] & 0xFF) == 2 && first[1] == 0) {
			fmi = new Attributes();
			explicitVR = true;
			readElements(fmi, UNDEFINED, Tag.FileMetaInformationGroupLength, 0x00030000);
			setTransferSyntax(fmi.getString(Tag.TransferSyntaxUID, UID.ImplicitVRLittleEndian));
		} else if (dicm) {
			throw new IOException("no File Meta Information after DICM");
		} else {
			// no meta group: explicit VR when two capital letters follow the first tag
			boolean ex = Character.isUpperCase(first[4]) && Character.isUpperCase(first[5])
					&& VR.valueOf(((first[4] & 0xFF) << 8) | (first[5] & 0xFF)) != null;
			setTransferSyntax(ex ? UID.ExplicitVRLittleEndian : UID.ImplicitVRLittleEndian);
		}
		return fmi;
	}

	private void setTransferSyntax(String ts) throws IOException {
		tsuid = ts;
		explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
		if (UID.ExplicitVRBigEndian.equals(ts))
			throw new IOException("unsupported transfer syntax (big endian): " + ts);
		if (UID.DeflatedExplicitVRLittleEndian.equals(ts))
			in = new BufferedInputStream(new InflaterInputStream(in, new Inflater(true)), 65536);
	}

	public Attributes readDataset() throws IOException {
		return readDataset(-1, -1);
	}

	/**
	 * Reads len bytes of data set (-1: up to the end of the stream), stopping before the value of
	 * the first top-level element whose tag is stopTag or higher (-1: no stop).
	 */
	public Attributes readDataset(int len, int stopTag) throws IOException {
		readFileMetaInformation();
		Attributes ds = new Attributes();
		readElements(ds, len < 0 ? UNDEFINED : pos + len, -1, stopTag);
		return ds;
	}

	/** elements of tags in [from, stopTag) until end (UNDEFINED: item delimiter or end of stream) */
	private void readElements(Attributes a, long end, int from, int stopTag) throws IOException {
		while (end == UNDEFINED || pos < end) {
			if (end == UNDEFINED) {
				in.mark(4);
				int b = in.read();
				if (b < 0)
					return;
				in.reset();
			}
			if (from != -1 || stopTag != -1) {
				// look at the next tag without consuming it
				in.mark(4);
				byte[] t = in.readNBytes(4);
				in.reset();
				if (t.length < 4)
					return;
				int next = ((t[1] & 0xFF) << 24) | ((t[0] & 0xFF) << 16) | ((t[3] & 0xFF) << 8) | (t[2] & 0xFF);
				if (from != -1 && next >>> 16 != from >>> 16)
					return;
				if (stopTag != -1 && Integer.compareUnsigned(next, stopTag) >= 0) {
					tag = next;
					return;
				}
			}
			readHeader();
			if (tag == Tag.ItemDelimitationItem)
				return;
			readValue(a);
		}
	}

	private void readHeader() throws IOException {
		tag = (readUShort() << 16) | readUShort();
		if (tag >>> 16 == 0xFFFE) {
			vr = null;
			len = readInt();
			return;
		}
		if (explicitVR || tag >>> 16 == 2) {
			int code = readUShort();
			vr = VR.valueOf(((code & 0xFF) << 8) | (code >>> 8));
			if (vr == null)
				throw new IOException(String.format("bad VR at (%04X,%04X), position %d", tag >>> 16, tag & 0xFFFF, pos));
			len = vr.headerLength12() ? skipAndReadInt() : readUShort();
		} else {
			vr = ElementDictionary.vrOf(tag);
			len = readInt();
		}
	}

	private int skipAndReadInt() throws IOException {
		readUShort();
		return readInt();
	}

	private void readValue(Attributes a) throws IOException {
		if (vr == null) // stray item tag
			return;
		int t = tag;
		if (t == Tag.PixelData && len == UNDEFINED) {
			readFragments(a, t, vr);
			return;
		}
		if (vr == VR.SQ || len == UNDEFINED || (vr == VR.UN && !explicitVR && startsWithItem())) {
			readSequence(a, t, len);
			return;
		}
		if (t == Tag.PixelData && includeBulkData == IncludeBulkData.NO) {
			skip(len & 0xFFFFFFFFL);
			return;
		}
		a.setBytes(t, vr, readBytes(len));
	}

	private boolean startsWithItem() throws IOException {
		if (len < 8)
			return false;
		in.mark(4);
		byte[] b = in.readNBytes(4);
		in.reset();
		return b.length == 4 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF && b[2] == 0 && (b[3] & 0xFF) == 0xE0;
	}

	private void readSequence(Attributes a, int sqTag, int sqLen) throws IOException {
		Sequence sq = a.newSequence(sqTag, 0);
		// the items of an implicit VR UN sequence are implicit VR little endian
		boolean saved = explicitVR;
		if (vr == VR.UN)
			explicitVR = false;
		long end = sqLen == UNDEFINED ? UNDEFINED : pos + (sqLen & 0xFFFFFFFFL);
		while (end == UNDEFINED || pos < end) {
			long itemPos = pos;
			readHeader();
			if (tag == Tag.SequenceDelimitationItem)
				break;
			if (tag != Tag.Item)
				throw new IOException(String.format("item expected at position %d, found (%04X,%04X)", itemPos, tag >>> 16,
						tag & 0xFFFF));
			Attributes item = new Attributes();
			item.setItemPosition(itemPos);
			sq.add(item);
			readElements(item, len == UNDEFINED ? UNDEFINED : pos + (len & 0xFFFFFFFFL), -1, -1);
		}
		explicitVR = saved;
	}

	private void readFragments(Attributes a, int fTag, VR fVr) throws IOException {
		Fragments frags = new Fragments(fVr, 2);
		while (true) {
			readHeader();
			if (tag == Tag.SequenceDelimitationItem)
				break;
			byte[] b = readBytes(len);
			if (includeBulkData != IncludeBulkData.NO)
				frags.add(b);
		}
		if (includeBulkData != IncludeBulkData.NO)
			a.setValue(fTag, fVr, frags);
	}

	private byte[] readBytes(int n) throws IOException {
		if (n < 0)
			throw new IOException("value too long at position " + pos);
		byte[] b = in.readNBytes(n);
		pos += b.length;
		if (b.length < n)
			throw new EOFException("end of stream inside a value at position " + pos);
		return b;
	}

	private void skip(long n) throws IOException {
		long left = n;
		while (left > 0) {
			long s = in.skip(left);
			if (s <= 0) {
				if (in.read() < 0)
					throw new EOFException();
				s = 1;
			}
			left -= s;
		}
		pos += n;
	}

	private int readUShort() throws IOException {
		int b0 = in.read(), b1 = in.read();
		if ((b0 | b1) < 0)
			throw new EOFException();
		pos += 2;
		return (b1 << 8) | b0;
	}

	private int readInt() throws IOException {
		return readUShort() | (readUShort() << 16);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
