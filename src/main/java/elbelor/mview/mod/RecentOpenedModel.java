package elbelor.mview.mod;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Studies opened in the layout in this session, latest first, with the worklist each came
 * from (decides how it is opened again) and when it was opened.
 */
public class RecentOpenedModel {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public static final int MAX_ITEMS = 200;

	public static class ReviewItem {
		private final String wkl;
		private final StudyModel smo;
		private final LocalDateTime lastAccessed;

		public ReviewItem(String wkl, StudyModel smo, LocalDateTime lastAccessed) {
			this.wkl = wkl;
			this.smo = smo;
			this.lastAccessed = lastAccessed;
		}

		public String getWkl() { return wkl; }
		public StudyModel getSmo() { return smo; }
		public LocalDateTime getLastAccessed() { return lastAccessed; }
	}

	private ObservableList<ReviewItem> items = FXCollections.observableArrayList();

	public ObservableList<ReviewItem> getRecentOpenedList() { return items; }

	/** Puts the study first (again) with the time now. */
	public synchronized void addRecentOpened(String wkl, StudyModel smo) {
		if (smo == null) return;
		ReviewItem old = findRecentOpened(smo);
		if (old != null) items.remove(old);
		items.add(0, new ReviewItem(wkl, smo, LocalDateTime.now()));
		if (items.size() > MAX_ITEMS) items.remove(MAX_ITEMS, items.size());
	}

	/** The entry of the same study (study instance UID). */
	public synchronized ReviewItem findRecentOpened(StudyModel smo) {
		if (smo == null) return null;
		for (ReviewItem item : items) {
			if (item.getSmo().getStdinstuid().equals(smo.getStdinstuid())) return item;
		}
		return null;
	}

	/** The latest entry of the patient. */
	public synchronized ReviewItem findRecentOpened(String pid) {
		for (ReviewItem item : items) {
			if (item.getSmo().getPid().equals(pid)) return item;
		}
		return null;
	}

	/**
	 * Studies matching the filters: texts contained (case ignored), sex equal, modality one of
	 * "mod" or of the list after '=' in "label=MOD1|MOD2", study date within dt1..dt2
	 * (yyyyMMdd). Empty or null filters match all.
	 */
	public synchronized List<StudyModel> getRecentOpenedlist(String pid, String pnm, String sex, String mod, String bod,
			String physician, String operator, String dt1, String dt2) {
		List<String> mods = blank(mod) ? List.of() : Arrays.asList((mod.contains("=") ? mod.substring(mod.indexOf('=') + 1) : mod).split("\\|"));
		List<StudyModel> smos = new ArrayList<>();
		for (ReviewItem item : items) {
			StudyModel m = item.getSmo();
			String dt = m.getStddt() == null ? "" : m.getStddt().replaceAll("\\D", "");
			if (has(m.getPid(), pid) && has(m.getPnm(), pnm) && has(m.getBodypart(), bod)
					&& has(m.getRefPhysicianName(), physician) && has(m.getOperatorName(), operator)
					&& (blank(sex) || sex.equalsIgnoreCase(m.getSex()))
					&& (mods.isEmpty() || mods.stream().anyMatch(s -> s.trim().equalsIgnoreCase(m.getModality())))
					&& (blank(dt1) || dt.compareTo(dt1) >= 0) && (blank(dt2) || dt.compareTo(dt2) <= 0))
				smos.add(m);
		}
		return smos;
	}

	private static boolean blank(String s) { return s == null || s.isBlank(); }

	private static boolean has(String value, String filter) {
		return blank(filter) || (value != null && value.toLowerCase().contains(filter.trim().toLowerCase()));
	}
}
