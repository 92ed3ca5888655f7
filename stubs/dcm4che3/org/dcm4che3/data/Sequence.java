// Stand-in for the dcm4che3 class org.dcm4che3.data.Sequence (the items of an SQ element).
package org.dcm4che3.data;

import java.util.ArrayList;

/** Items of a sequence; an added item takes the owning data set as its parent. */
public class Sequence extends ArrayList<Attributes> {
	private static final long serialVersionUID = 1L;

	private final Attributes parent;

	Sequence(Attributes parent, int initialCapacity) {
		super(Math.max(initialCapacity, 1));
		this.parent = parent;
	}

	public Attributes getParent() {
		return parent;
	}

	@Override
	public boolean add(Attributes item) {
		item.setParent(parent);
		return super.add(item);
	}
}
