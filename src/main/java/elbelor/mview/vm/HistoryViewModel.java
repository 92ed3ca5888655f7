/*
 * Keeps the side-panel list of a patient's earlier studies as HistoryCell thumbnails inside an
 * owner pane, and links cell clicks to opening studies in the main layout. attach must run first,
 * because clear, addPatientHistoryCell and the selection methods use its pane and stage.
 * resetPatientHistoryView rebuilds the cells when the worklist/patient pair changes.
 * updateSelection marks the cells whose study instance UID matches the main and compare viewers,
 * then refills the pane. The list shown is filtered against the current cell by the active Filter,
 * which setType switches between All and SameType.
 */
package elbelor.mview.vm;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import elbelor.cmn.Config;
import elbelor.etc.Pair;
import elbelor.mview.GlobalVariables;
import elbelor.mview.ctr.ScnLayoutController;
import elbelor.mview.ctr.VwLayoutSideController;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.PatientHistory;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HistoryViewModel {
	public enum Type {
		History, Compare, Split
	};
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	public enum Filter {
		All(0, "All"),
		SameType(1, "Same type"),
		;
		private final int    _value;
		private final String _strValue;

		/**
		 * Keyed by display text ("All", "Same type") and not by constant name, so getType(String)
		 * expects the display text. An unknown text or value throws a RuntimeException.
		 */
		public static LinkedHashMap<String, Filter> typeMapping;
		static {
			typeMapping = new LinkedHashMap<>();
			typeMapping.put(All.toString(), All);
			typeMapping.put(SameType.toString(), SameType);
		}

		Filter(int i, String s) {
			_value    = i;
			_strValue = s;
		}
		@Override
		public String toString() {
			return _strValue;
		}
		public int getValue() {
			return _value;
		}

		/**
		 * 이름으로 필터 종류를 반환
		 *
		 * @param typeName 필터 종류 이름
		 * @return 필터 종류
		 */
		public static Filter getType(String typeName) {
		    if(typeMapping.get(typeName) == null)
		        throw new RuntimeException(String.format("There is no Type mapping with name (%s)", typeName));
		    else
		        return typeMapping.get(typeName);
		}

		/**
		 * 값으로 필터 종류를 반환
		 *
		 * @param value 필터 종류 값
		 * @return 필터 종류
		 */
		public static Filter getType(int value) {
		    for(Filter enumvalue : typeMapping.values()) {
		        if(enumvalue.getValue() == value)
		            return enumvalue;
		    }

		    throw new RuntimeException(String.format("There is no Type mapping with value (%d)", value));
		}

		/**
		 * Two nulls match and one null does not. A null filter is treated as All, which only needs
		 * the patient IDs to be equal, ignoring case.
		 */
		public static boolean IsSameStudyModel(Filter filter, StudyModel smo1, StudyModel smo2) {

			if (smo1 == null && smo2 == null) return true;

			if (smo1 != null && smo2 == null) return false;
			if (smo1 == null && smo2 != null) return false;

			if (filter == null) {
				filter = All;
			}

			switch (filter) {
			// SameType also needs the same modality, ignoring case, and at least one body-part
			// group that both studies share.
			case SameType:
				if (smo1.getPid().compareToIgnoreCase(smo2.getPid()) != 0 ) {
					return false;
				}
				if (smo1.getModality().compareToIgnoreCase(smo2.getModality()) != 0) {
					return false;
				}

				// 쉼표로 구분된 항목: "이름=키워드1|키워드2" 또는 단일 키워드
				String[] bodypartTypes = Config.getInstance().getString("common/dicom/type/bodypart").split(",");


				List<String> bodyparts1 = new ArrayList<>();
				List<String> bodyparts2 = new ArrayList<>();
				// Each study's body part is tested by case-insensitive substring. For example,
				// with "chest=thorax|lung,knee", the body part "LUNG CT" gives [chest] and
				// "Thorax" gives [chest], so the two match. An entry such as "a=b=c" splits into
				// three parts and is treated as one plain keyword.
				for (String bptype : bodypartTypes) {
					if (bptype.contains("=") && bptype.split("=").length == 2) {
						String[] substrs = bptype.split("=");
						String[] keywords = substrs[1].split("\\|");
						for (String keyword : keywords) {
							if (smo1.getBodypart().toLowerCase().contains(keyword.toLowerCase())) {
								bodyparts1.add(substrs[0]);
							}
							if (smo2.getBodypart().toLowerCase().contains(keyword.toLowerCase())) {
								bodyparts2.add(substrs[0]);
							}
						}
					}
					else {
						if (smo1.getBodypart().toLowerCase().contains(bptype.toLowerCase())) {
							bodyparts1.add(bptype);
						}
						if (smo2.getBodypart().toLowerCase().contains(bptype.toLowerCase())) {
							bodyparts2.add(bptype);
						}
					}

				}

				smo1.getBodypart().equalsIgnoreCase("mammography");
				// Only groups found for both studies are left. A name can appear twice when
				// several of its keywords match, which does not change the emptiness test.
				bodyparts1.retainAll(bodyparts2); // 교집합
				if (bodyparts1.size() == 0) {
					return false;
				}
				else {
					return true;
				}

			default:
				if (smo1.getPid().compareToIgnoreCase(smo2.getPid()) != 0 ) {
					return false;
				}
				return true;
			}
		}
	}

	/**
	 * Pixel size passed to each new HistoryCell for its pane and canvas.
	 */
	public static final double	THUMBNAIL_W = 120;
	public static final double	THUMBNAIL_H = 37;

	private Pane opn = null;

	private Filter filter = Filter.All;
	protected Filter getFilter() {
		return filter;
	}
	protected void setFilter(Filter filter) {
		this.filter = filter;
	}

	private Type type = Type.History;
	public Type getType() {
		return type;
	}
	/**
	 * Compare forces SameType and every other type forces All, so a filter set earlier is
	 * replaced.
	 */
	public void setType(Type t) {
		type = t;
		if (type == Type.Compare) {
			setFilter(Filter.SameType);
		}
		else {
			setFilter(Filter.All);
		}
	}

	public Pane getOwnerPane() {
		return opn;
	}

	Pair<String, String>	curWklPid = null;
	public Pair<String, String> getCurWklPid() {
		return curWklPid;
	}
	private HistoryCell						curHistCell = null;
	/**
	 * Cells for the current worklist/patient pair, in insertion order. getStudyHistory copies it
	 * before filtering, so callers get their own list.
	 */
	private List<HistoryCell>				patientHistoryset	= Collections.synchronizedList(new ArrayList<>());
	private Stage							ownerstg = null;

	/**
	 * Empties the previous pane, if any, before switching to the new one.
	 */
	public void attach(Pane opn, Stage stg) {
		if (this.opn != null) {
			this.opn.getChildren().clear();
		}
		this.opn = opn;
		this.ownerstg = stg;
	}

	public List<HistoryCell> getCurHcs() {
		return this.getStudyHistory();
	}

	/**
	 * With no current cell, all cells are returned unfiltered; otherwise each cell's study is
	 * compared with the current cell's study under the active filter.
	 */
	public List<HistoryCell> getStudyHistory() {
		List<HistoryCell> result = new ArrayList<>(patientHistoryset);
		if (curHistCell == null) return result;

		List<HistoryCell> resultfilter = new ArrayList<>();
		for (HistoryCell hc : result) {
			if (Filter.IsSameStudyModel(this.filter, hc.getSmo(), curHistCell.getSmo())) {
				resultfilter.add(hc);
			}
		}


	    return resultfilter;
	}

	public void resetPatientHistoryView(String wkl, String pName, String pid, String selStdinstuid) {
		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController scnLyCtr = gv.getMainStgInst(this.ownerstg).getScnLayoutController();

		//for MPR
		if (wkl.toLowerCase().contains("mpr")) {
			if(scnLyCtr.getLySideCtr() != null) scnLyCtr.getLySideCtr().updateSelection();
			return;
		}

		Pair<String, String>	key = new Pair<>(wkl, pid);
		// Cells are rebuilt only when the pair changes; the same pair keeps its cells and only
		// refreshes the selection.
		if (curWklPid == null || key.equals(curWklPid) == false) {
			clear();


			VwLayoutSideController lySideCtr = GlobalVariables.getInstance().getMainStgInst(this.ownerstg).getScnLayoutController().getLySideCtr();
			lySideCtr.setTopLbl(pName + " (" + pid + ")");

			curWklPid = key;

			List<StudyModel>	smos = PatientHistory.getInstance().get(wkl, pid);
			if (smos != null) {
				for (StudyModel smo : smos) {
					this.addPatientHistoryCell(wkl, smo);
				}
			}
			if(scnLyCtr.getLySideCtr() != null) scnLyCtr.getLySideCtr().updateSelection();
		}
		else {
			if(scnLyCtr.getLySideCtr() != null) scnLyCtr.getLySideCtr().updateSelection();

		}

	}


	/**
	 * Refills the pane from the filtered list, so filtered-out cells leave the view but stay in
	 * patientHistoryset.
	 */
	protected void upadteList() {
		this.opn.getChildren().clear();
		for (HistoryCell hc : getCurHcs()) {
			this.opn.getChildren().add(hc.getApn());
		}
	}

	public void deselect() {
		curHistCell = null;
	}
	/**
	 * Resets the pair and the current cell, so the next resetPatientHistoryView call always
	 * rebuilds; the owner pane must already be attached.
	 */
	public void clear() {
		this.opn.getChildren().clear();
		for (Iterator<HistoryCell> itr = patientHistoryset.iterator(); itr.hasNext();) {
			HistoryCell	hc = itr.next();
			if (hc != null) {
				hc.release();
			}
		}
		patientHistoryset.clear();
		patientHistoryset = null;
		patientHistoryset = new ArrayList<>();
		curWklPid = null;
		curHistCell = null;

		VwLayoutSideController lySideCtr = GlobalVariables.getInstance().getMainStgInst(this.ownerstg).getScnLayoutController().getLySideCtr();
		lySideCtr.setTopLbl("NO DATA");

	}
	public void addPatientHistoryCell(String wkl, StudyModel smo) {
		// A blank worklist or a null study only logs a warning and adds nothing.
		if (wkl.isBlank() || smo == null) {
			log.warn("addPatientHistoryCell failed. worklist ={}, smo = {}", wkl, smo);
			return;
		}

		log.trace("HistoryViewModel.addPatientHistoryCell() = {} : {}", wkl, smo.getPid());
		Pair<String, String>	key = new Pair<>(wkl, smo.getPid());
		HistoryCell hc = new HistoryCell(this, key, smo, THUMBNAIL_W, THUMBNAIL_H);
		opn.getChildren().add(hc.getApn());
		patientHistoryset.add(hc);
	}

	public void updateSelection() {
		// Does nothing before attach has set the stage.
		if (this.ownerstg == null) {
			return;
		}

		GlobalVariables gv = GlobalVariables.getInstance();
		ScnLayoutController lv = gv.getMainStgInst(this.ownerstg).getScnLayoutController();
		if (lv == null) return;

		boolean bIsCompareView = lv.isSelectedLyCompareView();

		String selStdinstuid = "";
		String selCompareStdinstuid = "";
		// A missing viewer or study throws inside the try and is ignored, leaving that ID at its
		// default.
		try {selStdinstuid = lv.getLyContCtr().getCurViewModel().getSmo().getStdinstuid(); } catch (Exception e) {}
		try {
			if (lv.isCompareOrSplitMode()) {
				selCompareStdinstuid = lv.getLyCompCtr().getCurViewModel().getSmo().getStdinstuid();
			}
		} catch (Exception e) {}



		// Each shown cell loses its marks and then gets select or selectCompare by UID. In compare
		// view the compare match sets the current cell and the main match only fills an empty
		// slot; otherwise the reverse holds. For example, in compare view with main A, compare B
		// and no current cell, the current cell ends as B whichever cell comes first.
		for (HistoryCell hc : getCurHcs()) {
			hc.cleanselect();
			StudyModel	smo = hc.getSmo();
			if (smo != null) {

				if (smo.getStdinstuid().equals(selStdinstuid)) {
					if (bIsCompareView) {
						if (curHistCell == null) curHistCell = hc;
					}
					else {
						curHistCell = hc;
					}
					hc.select(HistoryCell.HC_SELECT.select);
				}
				if (smo.getStdinstuid().equals(selCompareStdinstuid)) {
					if (bIsCompareView) {
						curHistCell = hc;
					}
					else {
						if (curHistCell == null) curHistCell = hc;
					}

					hc.select(HistoryCell.HC_SELECT.selectCompare);
				}
			}
		}
		// The list is filtered again with the new current cell, so the cells shown can differ from
		// the ones just marked.
		upadteList();
	}

	/**
	 * Only moves the click highlight to hc and makes it current; nothing is opened.
	 */
	public void onClick(HistoryCell hc) {
		GlobalVariables gv = GlobalVariables.getInstance();

		ScnLayoutController lv = gv.getMainStgInst(this.ownerstg).getScnLayoutController();

		boolean bIsCompareLayout = lv.isSelectedLyCompareView();

		//Deselect cell
		//Select
		for (HistoryCell m : getCurHcs()) {
			m.click(false);
			if (m == hc) {
				curHistCell = hc;
				curHistCell.click(true);
			}
		}

	}

	/**
	 * If a tab for the study is already open, it switches there and returns without
	 * updateSelection. Otherwise DICOMDIR loads local files; any other worklist needs the database
	 * and returns silently without it. MVIEW and IVIEW fetch the study and record it as recently
	 * opened, and other names only refresh the selection. curWklPid must be set by
	 * resetPatientHistoryView.
	 */
	public void onSelect(HistoryCell hc) {
		GlobalVariables gv = GlobalVariables.getInstance();

		ScnLayoutController lv = gv.getMainStgInst(this.ownerstg).getScnLayoutController();

		log.trace("onSelect - historyCell");
		for (HistoryCell m : getCurHcs()) {
			if (m == hc) {
				curHistCell	= hc;
				StudyModel	smo = m.getSmo();
				String		wkl = curWklPid.getK();
				try {
					//이미 열린 탭이 있으면 그 탭으로 전환하고 다시 부르지 않는다.
					boolean bTabChangeSuccess = lv.getLayoutController().selectTabByStdInstUid(smo.getStdinstuid());
					if (bTabChangeSuccess) return;
				} catch (Exception e1) {
					log.trace("HistoryViewModel.onSelect(): Getting LayoutViewModel failed. : " + e1.getMessage());
					e1.printStackTrace();
				}
				if(wkl.equals("DICOMDIR")){
					List<File> files = new ArrayList<>();

					// Only paths whose file exists are passed on; missing files are skipped
					// without notice.
					for (String filepath: smo.getLocalPaths()) {

						File file = new File(filepath);
						if (file.exists()) {
							files.add(file);
						}
					}

					lv.getLayoutController().setLocalFiles(files, "DICOMDIR");


					updateSelection();
					return;
				}

				DatabaseModel dbmo = gv.getDb();
				if (dbmo == null) {
					return;
				}

				if(wkl.equals("MVIEW")) {
					lv.getLayoutController().getDicomAndDisplayMView(lv.getLayoutController().getDicomPathSshMView(smo, wkl ,dbmo));
					// 판독 최신목록 추가
					gv.getRecentOpened().addRecentOpened(wkl, smo);

					// No other cell is the same object as hc, so the loop ends and control reaches
					// updateSelection, as in the IVIEW branch.
					continue;
				}
				else if(wkl.equals("IVIEW")) {
					lv.getLayoutController().pullDcmSmb_new(smo, wkl ,dbmo);

					// 판독 최신목록 추가
					gv.getRecentOpened().addRecentOpened(wkl, smo);
				}

			}
		}
		updateSelection();
	}

	/**
	 * Opens the first cell of the filtered list; does nothing when the list is empty.
	 */
	public void onSelectFirst() {
		if (getCurHcs().size() > 0) {
			onSelect(getCurHcs().get(0));
		}
	}

	/**
	 * Opens the first filtered cell whose study UID differs from the given one and returns true.
	 * Returns false when the list is empty or every cell has that UID.
	 */
	public boolean onSelectFirst(String stdinstuid) {
		if (getCurHcs().size() > 0) {
			for (HistoryCell hc : getCurHcs()) {
				if (!hc.getStdinstuid().equals(stdinstuid)) {
					onSelect(hc);
					return true;
				}
			}
		}
		return false;
	}
}
