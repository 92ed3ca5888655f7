// Stand-in for the dcm4che3 class org.dcm4che3.net.FutureDimseRSP: the responses of one request,
// read in order with next(); the last one (the final status) carries no dataset.
package org.dcm4che3.net;

import java.util.ArrayList;
import java.util.List;

import org.dcm4che3.data.Attributes;

public class FutureDimseRSP {

	private final int msgId;
	private final List<Attributes> datasets = new ArrayList<>();
	private boolean done = false;
	private int pos = -1;

	public FutureDimseRSP(int msgId) {
		this.msgId = msgId;
	}

	public int getMessageID() {
		return msgId;
	}

	/** Adds a pending response with its dataset. */
	public synchronized void onDimseRSP(Attributes data) {
		datasets.add(data);
		notifyAll();
	}

	/** Adds the final response, which has no dataset. */
	public synchronized void onClose() {
		if (!done) datasets.add(null);
		done = true;
		notifyAll();
	}

	/** Moves to the next response, waiting for it; false after the final one. */
	public synchronized boolean next() throws InterruptedException {
		while (pos + 1 >= datasets.size()) {
			if (done) return false;
			wait();
		}
		pos++;
		return true;
	}

	public synchronized Attributes getDataset() {
		return pos >= 0 && pos < datasets.size() ? datasets.get(pos) : null;
	}
}
