// Stand-in for the dcm4che3 class org.dcm4che3.io.DicomOutputStream (writes DICOM Part 10 files and data sets).
package org.dcm4che3.io;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Fragments;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;

/**
 * Writes little endian DICOM in implicit or explicit VR. A stream opened on a File writes a Part 10
 * file: preamble, "DICM" and the File Meta group (derived from the data set when none is given),
 * then the data set in the meta group's transfer syntax. Group lengths are not written; items
 * written get their file position (Attributes.setItemPosition).
 */
public class DicomOutputStream implements Closeable {

	private static final int UNDEFINED = -1;

	private final OutputStream out;
	private final boolean part10;
	private String tsuid;
	private boolean explicitVR;
	private long pos;
	private DicomEncodingOptions opts = DicomEncodingOptions.DEFAULT;

	public DicomOutputStream(File file) throws IOException {
		this(new BufferedOutputStream(new FileOutputStream(file), 65536), UID.ExplicitVRLittleEndian, true);
	}

	/** a data set without preamble in the given transfer syntax, unless a meta group is written */
	public DicomOutputStream(OutputStream out, String tsuid) throws IOException {
		this(out, tsuid, false);
	}

	private DicomOutputStream(OutputStream out, String tsuid, boolean part10) {
		this.out = out;
		this.part10 = part10;
		setTransferSyntax(tsuid);
	}

	private void setTransferSyntax(String ts) {
		tsuid = ts;
		explicitVR = !UID.ImplicitVRLittleEndian.equals(ts);
	}

	public void setEncodingOptions(DicomEncodingOptions opts) {
		this.opts = opts;
	}

	public long getPosition() {
		return pos;
	}

	/** preamble, "DICM" and the meta group; the data set then follows in its transfer syntax */
	public void writeFileMetaInformation(Attributes fmi) throws IOException {
		String ts = fmi.getString(Tag.TransferSyntaxUID, null);
		if (ts == null)
			throw new IOException("File Meta Information without Transfer Syntax UID");
		if (UID.ExplicitVRBigEndian.equals(ts) || UID.DeflatedExplicitVRLittleEndian.equals(ts))
			throw new IOException("unsupported transfer syntax for writing: " + ts);
		write(new byte[128], 0, 128);
		write(new byte[] { 'D', 'I', 'C', 'M' }, 0, 4);
		explicitVR = true;
		ByteArrayOutputStream group = new ByteArrayOutputStream();
		DicomOutputStream g = new DicomOutputStream(group, UID.ExplicitVRLittleEndian);
		for (int t : fmi.tags())
			if (t >>> 16 == 2 && t != Tag.FileMetaInformationGroupLength)
				g.writeElement(fmi, t);
		writeHeader(Tag.FileMetaInformationGroupLength, VR.UL, 4);
		writeInt(group.size());
		write(group.toByteArray(), 0, group.size());
		setTransferSyntax(ts);
	}

	/** fmi null: a Part 10 file gets one made from the data set, a plain stream none */
	public void writeDataset(Attributes fmi, Attributes ds) throws IOException {
		if (fmi == null && part10)
			fmi = ds.createFileMetaInformation(tsuid);
		if (fmi != null)
			writeFileMetaInformation(fmi);
		writeElements(ds);
	}

	private void writeElements(Attributes ds) throws IOException {
		for (int t : ds.tags())
			if (t >>> 16 != 2 && (t & 0xFFFF) != 0)
				writeElement(ds, t);
	}

	private void writeElement(Attributes ds, int t) throws IOException {
		VR vr = ds.getVR(t);
		Object v = ds.getValue(t);
		if (v instanceof Sequence) {
			writeSequence(t, (Sequence) v);
		} else if (v instanceof Fragments) {
			writeHeader(t, vr, UNDEFINED);
			for (byte[] f : (Fragments) v) {
				byte[] b = padded(f, 0);
				writeHeader(Tag.Item, null, b.length);
				write(b, 0, b.length);
			}
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
		} else {
			byte[] b = padded(ds.getBytes(t), vr.paddingByte());
			writeHeader(t, vr, b.length);
			write(b, 0, b.length);
		}
	}

	private static byte[] padded(byte[] b, int pad) {
		if ((b.length & 1) == 0)
			return b;
		byte[] p = java.util.Arrays.copyOf(b, b.length + 1);
		p[b.length] = (byte) pad;
		return p;
	}

	private void writeSequence(int t, Sequence sq) throws IOException {
		if (opts.undefSequenceLength) {
			writeHeader(t, VR.SQ, UNDEFINED);
			writeItems(sq);
			writeHeader(Tag.SequenceDelimitationItem, null, 0);
			return;
		}
		DicomOutputStream sub = sub(pos + (explicitVR ? 12 : 8));
		sub.writeItems(sq);
		writeHeader(t, VR.SQ, (int) (sub.pos - pos - (explicitVR ? 12 : 8)));
		write(((ByteArrayOutputStream) sub.out).toByteArray(), 0, ((ByteArrayOutputStream) sub.out).size());
	}

	private void writeItems(Sequence sq) throws IOException {
		for (Attributes item : sq) {
			item.setItemPosition(pos);
			if (opts.undefItemLength) {
				writeHeader(Tag.Item, null, UNDEFINED);
				writeElements(item);
				writeHeader(Tag.ItemDelimitationItem, null, 0);
			} else {
				DicomOutputStream sub = sub(pos + 8);
				sub.writeElements(item);
				ByteArrayOutputStream b = (ByteArrayOutputStream) sub.out;
				writeHeader(Tag.Item, null, b.size());
				write(b.toByteArray(), 0, b.size());
			}
		}
	}

	/** writes into memory, counting positions from base, for defined lengths */
	private DicomOutputStream sub(long base) {
		DicomOutputStream s = new DicomOutputStream(new ByteArrayOutputStream(), tsuid, false);
		s.explicitVR = explicitVR;
		s.opts = opts;
		s.pos = base;
		return s;
	}

	private void writeHeader(int t, VR vr, int len) throws IOException {
		writeShort(t >>> 16);
		writeShort(t & 0xFFFF);
		if (vr == null || !(explicitVR || t >>> 16 == 2)) {
			writeInt(len);
		} else if (vr.headerLength12()) {
			writeShort((vr.code() >>> 8) | ((vr.code() & 0xFF) << 8));
			writeShort(0);
			writeInt(len);
		} else {
			if (len > 0xFFFF)
				throw new IOException(String.format("value of (%04X,%04X) too long for VR %s", t >>> 16, t & 0xFFFF, vr));
			writeShort((vr.code() >>> 8) | ((vr.code() & 0xFF) << 8));
			writeShort(len);
		}
	}

	private void writeShort(int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >>> 8) & 0xFF);
		pos += 2;
	}

	private void writeInt(int v) throws IOException {
		writeShort(v & 0xFFFF);
		writeShort(v >>> 16);
	}

	private void write(byte[] b, int off, int n) throws IOException {
		out.write(b, off, n);
		pos += n;
	}

	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}
}
