package elbelor.mview.mod;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.etc.Pair;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Studies of a patient (the history shown in the side panel), kept per worklist and patient ID
 * by whoever searched them (worklists, DICOMDIR import).
 */
public class PatientHistory {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private static PatientHistory instance = null;
	public static synchronized PatientHistory getInstance() {
		if (instance == null) instance = new PatientHistory();
		return instance;
	}

	private Map<Pair<String, String>, List<StudyModel>> histories = new HashMap<>();

	private PatientHistory() {}

	public synchronized void set(String wkl, String pid, List<StudyModel> smos) {
		Pair<String, String> key = new Pair<>(wkl == null ? "" : wkl, pid == null ? "" : pid);
		if (smos == null) histories.remove(key);
		else histories.put(key, new ArrayList<>(smos));
		log.trace("history {} : {}", key, smos == null ? 0 : smos.size());
	}

	/** A copy of the stored studies, or null when none are stored. */
	public synchronized List<StudyModel> get(String wkl, String pid) {
		List<StudyModel> smos = histories.get(new Pair<>(wkl == null ? "" : wkl, pid == null ? "" : pid));
		return smos == null ? null : new ArrayList<>(smos);
	}
}
