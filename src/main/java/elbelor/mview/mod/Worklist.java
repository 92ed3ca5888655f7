/*
 * Process-wide singleton that maps worklist names to Studies collections and remembers the name of
 * the current worklist. Study operations first look up the worklist by name: addStudy and
 * addStudies create it when it is missing, while the update, delete and lookup calls do nothing or
 * return null when it is absent. The map is a synchronized HashMap, so single calls are atomic but
 * iteration must hold its lock.
 */
package elbelor.mview.mod;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import elbelor.vm.StudyModel;

public class Worklist {
	private static final Worklist instance = new Worklist();

	public static Worklist getInstance() {
		return instance;
	}

	private Worklist() {}

	protected Map<String, Studies> wkss = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Starts as an empty string, not null, until setCurrentWorklist is called.
	 */
	protected String cur_wk = "";
	
	public void setCurrentWorklist(String wk) {
		this.cur_wk = wk;
	}

	public String GetCurrentWorklist() {
		return cur_wk;
	}

	/**
	 * An existing worklist with the same name is replaced by the new empty Studies, and delAll is
	 * not called on the old one.
	 */
	public Studies addWorklist(String wk) {
		Studies ss = new Studies();
		wkss.put(wk, ss);
		return ss;
	}
	
	public void delWorklist(String wk) {
		Studies ss = wkss.get(wk);
		if (ss != null) {
			ss.delAll();
		}
		wkss.remove(wk);
	}
	
	public boolean containsWorklist(String wk) {
		return wkss.containsKey(wk);
	}
	
	public void addStudy(String wk, StudyModel smo) {
		// On the synchronized map, computeIfAbsent creates and inserts the Studies under the map's
		// lock, so two callers adding to a new worklist share one instance.
		Studies ss = wkss.computeIfAbsent(wk, k -> new Studies());
		if (ss != null) {
			ss.add(smo);
		}
		else {
			ss = new Studies();
			wkss.put(wk, ss);
			ss.add(smo);
		}
	}
	
	public void addStudies(String wk, List<StudyModel> smos) {
		Studies ss = wkss.computeIfAbsent(wk, k -> new Studies());
		if (ss != null) {
			ss.setAll(smos);
		}
		else {
			ss = new Studies();
			wkss.put(wk, ss);
			ss.setAll(smos);
		}
	}
	
	public void updateStudy(String wk, StudyModel smo) {
		Studies ss = wkss.get(wk);
		if (ss != null) {
			ss.update(smo);
		}
	}
	
	public void delStudy(String wk, String stdinstuid) {
		Studies ss = wkss.get(wk);
		if (ss != null) {
			ss.del(stdinstuid);
		}
	}
	
	public String findWorklistWithStudy(String stdinstuid) {
		String wkl = null;
		// Iterating a Collections.synchronizedMap requires holding its lock. The first worklist in
		// HashMap order that contains the UID is returned, or null if none does.
		synchronized (wkss) {
		Iterator<Map.Entry<String, Studies>> itr = wkss.entrySet().iterator();
		while(itr.hasNext()) {
			Map.Entry<String, Studies> et = itr.next();
			String wk = et.getKey();
			Studies ss = et.getValue();
			List<StudyModel> smos = ss.getAll();
			boolean b = false;
			for (StudyModel smo : smos) {
				if (smo.getStdinstuid().equals(stdinstuid)) {
					wkl = wk;
					b = true;
					break;
				}
			}
			if (b) break;
		}
		}
		return wkl;
	}
	
	public StudyModel getStudy(String wk, String stdinstuid) {
		StudyModel smo = null;
		Studies ss = wkss.get(wk);
		if (ss != null) {
			smo = ss.get(stdinstuid);
		}
		return smo;
	}
	
	public Studies getStudies(String wk) {
		return wkss.get(wk);
	}
	
	/**
	 * Returns null when the worklist is missing, otherwise the patient's studies from findByPid.
	 */
	public List<StudyModel> getPaientHistory(String wk, String pid) {
		List<StudyModel> smos = null;
		Studies ss = wkss.get(wk);
		if (ss != null) {
			smos = ss.findByPid(pid);
		}
		return smos;
	}
}
