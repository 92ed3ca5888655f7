package elbelor.mod;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Models kept by a string key in insertion order. Each subclass decides the key of a model in
 * add/setAll (e.g. study instance UID, plugin name).
 */
public abstract class MyModelMap<T> {
	protected Map<String, T> ts = Collections.synchronizedMap(new LinkedHashMap<String, T>());

	public abstract void setAll(List<T> ms);

	public abstract void add(T m);

	public synchronized T get(String key) {
		return key == null ? null : ts.get(key);
	}

	public synchronized void del(String key) {
		if (key != null)
			ts.remove(key);
	}

	public synchronized void delAll() {
		ts.clear();
	}

	public synchronized List<T> getAll() {
		return new ArrayList<T>(ts.values());
	}
}
