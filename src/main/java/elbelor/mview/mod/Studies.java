/*
 * Keeps one StudyModel per getStdinstuid() key in the inherited ts map, and every public method
 * here is synchronized on the instance. add and setAll never replace a key that is already stored,
 * so the first model wins; update is the only method that overwrites an entry.
 */
package elbelor.mview.mod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import elbelor.mod.MyModelMap;
import elbelor.vm.StudyModel;

public class Studies extends MyModelMap<StudyModel> {
	@Override
	public synchronized void setAll(List<StudyModel> smos) {
		// Duplicates inside smos are dropped as well: of two models with the same key, only the
		// first one in the list is stored.
		for (StudyModel smo : smos) {
			if (ts.get(smo.getStdinstuid()) == null) {
				ts.put(smo.getStdinstuid(), smo);
			}
		}
	}

	@Override
	public synchronized void add(StudyModel smo) {
		if (ts.get(smo.getStdinstuid()) == null) {
			ts.put(smo.getStdinstuid(), smo);
		}
	}
	
	/**
	 * Returns every study of the patient. Returns an empty list when nothing matches.
	 */
	public synchronized List<StudyModel> findByPid(String pid) {
		List<StudyModel> lst = new ArrayList<StudyModel>();
		Iterator<Map.Entry<String, StudyModel>> itr = ts.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry<String, StudyModel> et = itr.next();
			StudyModel smo = et.getValue();
			if (smo.getPid().equals(pid)) {
				lst.add(smo);
			}
		}
		return lst;
	}
	
	public synchronized void update(StudyModel smo) {
		// A null model is ignored; otherwise any stored model with the same key is removed through
		// del before the new one is put, so the entry is replaced rather than kept.
		if (smo == null) return;
		if (get(smo.getStdinstuid()) != null) {
			del(smo.getStdinstuid());
		}
		ts.put(smo.getStdinstuid(), smo);
	}
}
