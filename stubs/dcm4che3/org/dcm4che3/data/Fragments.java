// Stand-in for the dcm4che3 class org.dcm4che3.data.Fragments (encapsulated pixel data items).
package org.dcm4che3.data;

import java.util.ArrayList;

/** Items of encapsulated pixel data: the offset table first, then the compressed fragments. */
public class Fragments extends ArrayList<byte[]> {
	private static final long serialVersionUID = 1L;

	private final VR vr;

	public Fragments(VR vr, int initialCapacity) {
		super(Math.max(initialCapacity, 1));
		this.vr = vr;
	}

	public VR vr() {
		return vr;
	}
}
