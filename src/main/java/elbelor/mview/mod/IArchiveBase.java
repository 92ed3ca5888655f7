/*
 * Defines the contract for an image archive: worklist and history queries, series lookup, an
 * existence check, a threaded pull with a progress listener, and study and image registration. The
 * listener receives the pull's start, progress, final outcome and any cancellation.
 */
package elbelor.mview.mod;

import java.io.File;
import java.util.List;

import javafx.beans.property.IntegerProperty;

import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

public interface IArchiveBase {
	
	//** Worklist 
	List<StudyModel> getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String report, String physicianName, String operatorName, String stddt1, String stddt2, int rowCnt, int pgNum, IntegerProperty pgCntOut, IntegerProperty rsCntOut);

	//** Study list & Series list
	List<StudyModel> getStudyHistory(String pid);
	List<SeriesImageModel> getSeriesImages(String stdinstuid);
	
	boolean getExistance(String stdinstuid); //If there are same dcm files.
	
	//** pull Dicom files	
	interface IPullDcmFilesListener {
		void beg(StudyModel smo, String wkl);
		/**
		 * Receives the count of files done so far and the expected total; returning false aborts
		 * the pull.
		 */
		boolean run(StudyModel smo, String wkl, int copyFileCnt, int totFileCnt);
		void succeeded(StudyModel smo, String wkl);
		void failed(StudyModel smo, String wkl, String msg);
		void cancelled(StudyModel smo, String wkl);
		
		void get(File file);
	}
	/**
	 * Returns the thread already started, so the caller can interrupt it to cancel.
	 */
	Thread pullDcmFiles(StudyModel smo, String wkl, IPullDcmFilesListener lsner);

	//** push Dicom files
	int setStudy(String stdinstuid, String stddt, String stdtm, String acsno, String pid, String pnm, String sex, String pbd, String modality, String bodypart, int imgcnt, int stdkey);
	int setImage(String stdinstuid, String srsinstuid, String sopinstuid, int srn, int iin, String fpath);
	
}
