package elbelor.etc;

import java.util.Objects;

/**
 * Two values kept together. Equal when both values are equal, so it can be a map key.
 */
public class Pair<K, V> {
	private final K k;
	private final V v;

	public Pair(K k, V v) {
		this.k = k;
		this.v = v;
	}

	public K getK() { return k; }
	public V getV() { return v; }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Pair)) return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(k, p.k) && Objects.equals(v, p.v);
	}

	@Override
	public int hashCode() { return Objects.hash(k, v); }

	@Override
	public String toString() { return "(" + k + ", " + v + ")"; }
}
