package elbelor.mview.egg.yolks;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;

/**
 * Collision pre-check: objects are kept in the quarter of the area that holds their bounds whole,
 * so retrieve() hands back only the objects that can touch the one asked about. A node splits into
 * four once it holds more than MAX_OBJECTS, down to MAX_LEVELS.
 */
public class Quadtree {
	private static final int MAX_OBJECTS = 10;
	private static final int MAX_LEVELS = 5;

	private final int level;
	private final BoundingBox area;
	private final List<GameObject> objects = new ArrayList<>();
	private Quadtree[] nodes = null;

	public Quadtree(int level, BoundingBox area) {
		this.level = level;
		this.area = area;
	}

	public void clear() {
		objects.clear();
		nodes = null;
	}

	private void split() {
		double w = area.getWidth() / 2, h = area.getHeight() / 2;
		double x = area.getMinX(), y = area.getMinY();
		nodes = new Quadtree[] {
			new Quadtree(level + 1, new BoundingBox(x + w, y, w, h)),
			new Quadtree(level + 1, new BoundingBox(x, y, w, h)),
			new Quadtree(level + 1, new BoundingBox(x, y + h, w, h)),
			new Quadtree(level + 1, new BoundingBox(x + w, y + h, w, h)) };
	}

	/** the quarter that holds b whole, -1 when b lies across a middle line (or has no bounds) */
	private int indexOf(Bounds b) {
		if (b == null) return -1;
		double midX = area.getMinX() + area.getWidth() / 2;
		double midY = area.getMinY() + area.getHeight() / 2;
		boolean top = b.getMaxY() < midY;
		boolean bottom = b.getMinY() > midY;
		if (b.getMaxX() < midX) return top ? 1 : bottom ? 2 : -1;
		if (b.getMinX() > midX) return top ? 0 : bottom ? 3 : -1;
		return -1;
	}

	public void insert(GameObject o) {
		if (nodes != null) {
			int i = indexOf(o.getBounds());
			if (i != -1) {
				nodes[i].insert(o);
				return;
			}
		}
		objects.add(o);
		if (objects.size() > MAX_OBJECTS && level < MAX_LEVELS) {
			if (nodes == null) split();
			// hand down what fits in a quarter, keep what lies across
			List<GameObject> keep = new ArrayList<>();
			for (GameObject k : objects) {
				int i = indexOf(k.getBounds());
				if (i != -1) nodes[i].insert(k);
				else keep.add(k);
			}
			objects.clear();
			objects.addAll(keep);
		}
	}

	public void insertAll(List<? extends GameObject> os) {
		for (GameObject o : os)
			insert(o);
	}

	/** adds to out every object that may collide with near, returns out */
	public List<GameObject> retrieve(List<GameObject> out, GameObject near) {
		if (nodes != null) {
			int i = indexOf(near.getBounds());
			if (i != -1) nodes[i].retrieve(out, near);
			else for (Quadtree n : nodes) n.retrieve(out, near);
		}
		out.addAll(objects);
		return out;
	}
}
