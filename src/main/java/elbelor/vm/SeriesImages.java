package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * The loaded images of a study, in load order.
 */
public class SeriesImages {
	private List<SeriesImageModel> sims = new ArrayList<SeriesImageModel>();

	public synchronized void add(SeriesImageModel sim) { sims.add(sim); }
	public List<SeriesImageModel> getSims() { return sims; }
	public int cnt() { return sims.size(); }

	public synchronized BufferedImage getBi(int idx) {
		if (idx < 0 || idx >= sims.size()) return null;
		return sims.get(idx).getBi();
	}

	/** Drops the decoded images so their memory can be freed. */
	public synchronized void clearImages() {
		for (SeriesImageModel sim : sims) {
			sim.setDcmImg(null);
		}
		sims.clear();
	}
}
