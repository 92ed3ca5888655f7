// Stand-in for the dcm4che3 class org.dcm4che3.data.Attributes (a DICOM data set: elements kept in tag order).
package org.dcm4che3.data;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.dcm4che3.util.UIDUtils;

/**
 * Elements are kept as raw little endian bytes (as read from a file), as String[] (as set by
 * setString) or as a Sequence / Fragments. Strings are decoded with the Specific Character Set
 * of this data set or the nearest parent that has one, UTF-8 by default.
 */
public class Attributes {

	private static final class El {
		final VR vr;
		final Object val;

		El(VR vr, Object val) {
			this.vr = vr;
			this.val = val;
		}
	}

	private final TreeMap<Integer, El> els = new TreeMap<>(Integer::compareUnsigned);
	private Attributes parent;
	private long itemPosition = -1;

	public Attributes() {
	}

	public Attributes(int initialCapacity) {
	}

	public Attributes getParent() {
		return parent;
	}

	void setParent(Attributes parent) {
		this.parent = parent;
	}

	/** file position of the item that held this data set, -1 when not read from a file */
	public long getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(long pos) {
		this.itemPosition = pos;
	}

	public int size() {
		return els.size();
	}

	public boolean isEmpty() {
		return els.isEmpty();
	}

	public boolean contains(int tag) {
		return els.containsKey(tag);
	}

	public boolean containsValue(int tag) {
		El e = els.get(tag);
		if (e == null || e.val == null)
			return false;
		if (e.val instanceof byte[])
			return ((byte[]) e.val).length > 0;
		if (e.val instanceof String[])
			return ((String[]) e.val).length > 0;
		return !((java.util.List<?>) e.val).isEmpty();
	}

	/** tags of all elements, ascending */
	public int[] tags() {
		return els.keySet().stream().mapToInt(Integer::intValue).toArray();
	}

	public VR getVR(int tag) {
		El e = els.get(tag);
		return e != null ? e.vr : null;
	}

	/** raw value: byte[], String[], Sequence, Fragments or null */
	public Object getValue(int tag) {
		El e = els.get(tag);
		return e != null ? e.val : null;
	}

	public Object remove(int tag) {
		El e = els.remove(tag);
		return e != null ? e.val : null;
	}

	// ---- strings

	/** charset named by the Specific Character Set here or in a parent */
	public Charset getCharset() {
		for (Attributes a = this; a != null; a = a.parent) {
			El e = a.els.get(Tag.SpecificCharacterSet);
			if (e != null && e.val != null)
				return charsetOf(a.decode(e, StandardCharsets.US_ASCII));
		}
		return StandardCharsets.UTF_8;
	}

	private static Charset charsetOf(String[] terms) {
		String term = "";
		for (String t : terms)
			if (!t.isEmpty())
				term = t.toUpperCase();
		try {
			if (term.contains("IR 149"))
				return Charset.forName("EUC-KR");
			if (term.contains("IR 100"))
				return StandardCharsets.ISO_8859_1;
			if (term.equals("GB18030") || term.equals("GBK"))
				return Charset.forName(term);
		} catch (RuntimeException e) {
			// charset not in this JDK
		}
		return StandardCharsets.UTF_8;
	}

	private String[] decode(El e, Charset cs) {
		if (e.val == null)
			return new String[0];
		if (e.val instanceof String[])
			return (String[]) e.val;
		if (!(e.val instanceof byte[]))
			return null;
		byte[] b = (byte[]) e.val;
		if (e.vr.isStringType()) {
			String s = new String(stripEscapes(b), cs);
			if (e.vr.isTextType())
				return new String[] { trimEnd(s) };
			String[] v = s.split("\\\\", -1);
			for (int i = 0; i < v.length; i++)
				v[i] = trimEnd(v[i]).stripLeading();
			return v.length == 1 && v[0].isEmpty() ? new String[0] : v;
		}
		int n = e.vr.numBytes();
		if (n == 0 || e.vr == VR.OB || e.vr == VR.UN || e.vr.headerLength12())
			return null;
		ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		String[] v = new String[b.length / n];
		for (int i = 0; i < v.length; i++) {
			switch (e.vr) {
			case US: v[i] = Integer.toString(bb.getShort() & 0xFFFF); break;
			case SS: v[i] = Integer.toString(bb.getShort()); break;
			case UL: v[i] = Long.toString(bb.getInt() & 0xFFFFFFFFL); break;
			case AT: v[i] = String.format("%04X%04X", bb.getShort() & 0xFFFF, bb.getShort() & 0xFFFF); break;
			case FL: v[i] = Float.toString(bb.getFloat()); break;
			case FD: v[i] = Double.toString(bb.getDouble()); break;
			default: v[i] = Integer.toString(bb.getInt());
			}
		}
		return v;
	}

	/** drops ISO 2022 escape sequences (ESC and the 2-3 bytes after it) */
	private static byte[] stripEscapes(byte[] b) {
		int esc = 0;
		for (byte x : b)
			if (x == 0x1B)
				esc++;
		if (esc == 0)
			return b;
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(b.length);
		for (int i = 0; i < b.length; i++) {
			if (b[i] == 0x1B) {
				i += (i + 1 < b.length && b[i + 1] == '$' && i + 2 < b.length && (b[i + 2] == ')' || b[i + 2] == '(')) ? 3 : 2;
				continue;
			}
			out.write(b[i]);
		}
		return out.toByteArray();
	}

	private static String trimEnd(String s) {
		int n = s.length();
		while (n > 0 && (s.charAt(n - 1) == ' ' || s.charAt(n - 1) == 0))
			n--;
		return s.substring(0, n);
	}

	/** all values of an element, null when the element is missing or has no string form */
	public String[] getStrings(int tag) {
		El e = els.get(tag);
		return e == null ? null : decode(e, getCharset());
	}

	public String getString(int tag) {
		return getString(tag, null);
	}

	/** first value, def when missing or empty */
	public String getString(int tag, String def) {
		String[] v = getStrings(tag);
		return v == null || v.length == 0 ? def : v[0];
	}

	/** value bytes as stored (strings encoded with the data set's charset), null when missing */
	public byte[] getBytes(int tag) {
		El e = els.get(tag);
		if (e == null)
			return null;
		if (e.val == null)
			return new byte[0];
		if (e.val instanceof byte[])
			return (byte[]) e.val;
		if (e.val instanceof String[])
			return String.join("\\", (String[]) e.val).getBytes(getCharset());
		return null;
	}

	// ---- numbers

	public int getInt(int tag, int def) {
		int[] v = getInts(tag);
		return v == null || v.length == 0 ? def : v[0];
	}

	public int[] getInts(int tag) {
		El e = els.get(tag);
		if (e == null)
			return null;
		if (e.val instanceof byte[] && e.vr.isIntType()) {
			ByteBuffer bb = ByteBuffer.wrap((byte[]) e.val).order(ByteOrder.LITTLE_ENDIAN);
			int n = e.vr.numBytes();
			int[] v = new int[bb.remaining() / n];
			for (int i = 0; i < v.length; i++)
				v[i] = e.vr == VR.US ? bb.getShort() & 0xFFFF : e.vr == VR.SS ? bb.getShort() : bb.getInt();
			return v;
		}
		double[] d = getDoubles(tag);
		if (d == null)
			return null;
		int[] v = new int[d.length];
		for (int i = 0; i < d.length; i++)
			v[i] = (int) Math.round(d[i]);
		return v;
	}

	public double getDouble(int tag, double def) {
		double[] v = getDoubles(tag);
		return v == null || v.length == 0 ? def : v[0];
	}

	/** numbers of an element; unparsable values make the whole answer null */
	public double[] getDoubles(int tag) {
		String[] s = getStrings(tag);
		if (s == null)
			return null;
		try {
			double[] v = new double[s.length];
			for (int i = 0; i < s.length; i++)
				v[i] = Double.parseDouble(s[i].trim());
			return v;
		} catch (NumberFormatException ex) {
			return null;
		}
	}

	// ---- dates

	/** DA, TM or DT value as a Date in the local time zone (a TM on 1 January 1970) */
	public Date getDate(int tag) {
		String s = getString(tag, null);
		if (s == null)
			return null;
		VR vr = getVR(tag);
		if (vr == VR.UN || vr == null)
			vr = ElementDictionary.vrOf(tag);
		s = s.replace(".", vr == VR.DA ? "" : ".").replace("-", "").replace(":", "");
		try {
			if (vr == VR.DA)
				return new SimpleDateFormat("yyyyMMdd").parse(s);
			if (vr == VR.TM)
				return parseTime(s);
			if (s.length() <= 8)
				return new SimpleDateFormat("yyyyMMdd").parse(s);
			Date d = new SimpleDateFormat("yyyyMMdd").parse(s.substring(0, 8));
			return new Date(d.getTime() + parseTime(s.substring(8)).getTime() - parseTime("").getTime());
		} catch (ParseException | RuntimeException ex) {
			return null;
		}
	}

	private static Date parseTime(String s) throws ParseException {
		int dot = s.indexOf('.');
		String hms = (dot < 0 ? s : s.substring(0, dot));
		hms = (hms + "000000").substring(0, 6);
		int ms = 0;
		if (dot >= 0) {
			String f = (s.substring(dot + 1) + "000").substring(0, 3);
			ms = Integer.parseInt(f);
		}
		Date d = new SimpleDateFormat("HHmmss").parse(hms);
		return new Date(d.getTime() + ms);
	}

	public void setDate(int tag, VR vr, Date... dates) {
		String fmt = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
		String[] v = new String[dates.length];
		for (int i = 0; i < dates.length; i++)
			v[i] = new SimpleDateFormat(fmt).format(dates[i]);
		setString(tag, vr, v);
	}

	// ---- setters

	/** no values gives an empty element (a return key in a query) */
	public void setString(int tag, VR vr, String... values) {
		if (values != null && values.length == 1 && values[0] == null)
			values = new String[0];
		els.put(tag, new El(vr, values == null ? new String[0] : values.clone()));
	}

	public void setBytes(int tag, VR vr, byte[] value) {
		els.put(tag, new El(vr, value));
	}

	/** binary integer VRs are stored little endian, other VRs as decimal strings */
	public void setInt(int tag, VR vr, int... values) {
		if (!vr.isIntType()) {
			String[] s = new String[values.length];
			for (int i = 0; i < values.length; i++)
				s[i] = Integer.toString(values[i]);
			setString(tag, vr, s);
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(values.length * vr.numBytes()).order(ByteOrder.LITTLE_ENDIAN);
		for (int v : values) {
			if (vr.numBytes() == 2)
				bb.putShort((short) v);
			else
				bb.putInt(v);
		}
		setBytes(tag, vr, bb.array());
	}

	/** String, String[], byte[], int[], Date, Fragments or null */
	public void setValue(int tag, VR vr, Object value) {
		if (value == null)
			setString(tag, vr);
		else if (value instanceof String)
			setString(tag, vr, (String) value);
		else if (value instanceof String[])
			setString(tag, vr, (String[]) value);
		else if (value instanceof byte[])
			setBytes(tag, vr, (byte[]) value);
		else if (value instanceof int[])
			setInt(tag, vr, (int[]) value);
		else if (value instanceof Date)
			setDate(tag, vr, (Date) value);
		else if (value instanceof Fragments)
			els.put(tag, new El(vr, value));
		else
			throw new IllegalArgumentException("value type " + value.getClass());
	}

	public Sequence newSequence(int tag, int initialCapacity) {
		Sequence sq = new Sequence(this, initialCapacity);
		els.put(tag, new El(VR.SQ, sq));
		return sq;
	}

	public Sequence getSequence(int tag) {
		El e = els.get(tag);
		return e != null && e.val instanceof Sequence ? (Sequence) e.val : null;
	}

	/** copies every element of other into this one, replacing equal tags; items are copied too */
	public void addAll(Attributes other) {
		for (Map.Entry<Integer, El> me : other.els.entrySet()) {
			El e = me.getValue();
			if (e.val instanceof Sequence) {
				Sequence sq = newSequence(me.getKey(), ((Sequence) e.val).size());
				for (Attributes item : (Sequence) e.val) {
					Attributes copy = new Attributes();
					copy.addAll(item);
					sq.add(copy);
				}
			} else
				els.put(me.getKey(), e);
		}
	}

	/** File Meta Information for this data set (SOP class and instance UIDs) in transfer syntax tsuid */
	public Attributes createFileMetaInformation(String tsuid) {
		Attributes fmi = new Attributes();
		fmi.setBytes(Tag.FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		fmi.setString(Tag.MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID, null));
		fmi.setString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID, null));
		fmi.setString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		fmi.setString(Tag.ImplementationClassUID, VR.UI, UIDUtils.IMPLEMENTATION_CLASS_UID);
		fmi.setString(Tag.ImplementationVersionName, VR.SH, UIDUtils.IMPLEMENTATION_VERSION_NAME);
		return fmi;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Integer, El> me : els.entrySet()) {
			String[] v = getStrings(me.getKey());
			sb.append(String.format("(%04X,%04X) %s %s%n", me.getKey() >>> 16, me.getKey() & 0xFFFF, me.getValue().vr,
					me.getValue().val instanceof Sequence ? "[" + ((Sequence) me.getValue().val).size() + " items]"
							: v != null ? String.join("\\", v) : "<binary>"));
		}
		return sb.toString();
	}
}
