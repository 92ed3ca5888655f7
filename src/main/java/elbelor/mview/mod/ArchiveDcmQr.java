/*
 * Queries a remote DICOM archive for studies and copies one study's instances into a local cache
 * folder. The two study queries build a study-root C-FIND key set, open a FindSCU association on
 * single-thread executors made for that call, turn each response dataset into a StudyModel, then
 * close the association and shut the executors down in finally. pullDcmFiles chooses C-GET or
 * C-MOVE from the protocol passed to the constructor. Both variants run on a new daemon thread:
 * they build a per-patient, per-study folder under the configured cache, check that it stays under
 * the dump base, retrieve, then list the folder and report progress, cancellation, success or
 * failure to the listener.
 */
package elbelor.mview.mod;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;

import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.dcm.CMoveSCU;
import elbelor.fx.MyFxAlert;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.net.Association;
import org.dcm4che3.net.Connection;
import org.dcm4che3.net.FutureDimseRSP;
import org.dcm4che3.net.QueryOption;
import org.dcm4che3.net.pdu.AAssociateRQ;
import org.dcm4che3.tool.findscu.FindSCU;
import org.dcm4che3.tool.getscu.GetSCU;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveDcmQr implements IArchiveBase {
	protected static Logger log = LoggerFactory.getLogger(ArchiveDcmQr.class);
	
	/**
	 * Called AE title, host and port of the remote archive; set only by the constructor and shared
	 * by every query and retrieval.
	 */
	private String aet = null;
	private String hostip = null;
	private int port = -1;
	/**
	 * Get selects C-GET in pullDcmFiles; every other value falls to the C-MOVE branch.
	 */
	private Enums.QRProtocol protocol = Enums.QRProtocol.Move;
	
	/**
	 * Storage SOP classes offered in C-GET, so the archive can send instances back over the same
	 * association with C-STORE; only these classes are offered.
	 */
	private static String[] ABSTRACT_SYNTAX = {
			UID.ComputedRadiographyImageStorage, UID.DigitalMammographyXRayImageStorageForPresentation,
			UID.CTImageStorage, UID.MRImageStorage,
			UID.UltrasoundImageStorage, UID.SecondaryCaptureImageStorage
	};
	/**
	 * Used both for the query/retrieve context and for each offered storage class.
	 */
	private static String[] TRANSFER_SYNTAX = { UID.ImplicitVRLittleEndian, UID.ExplicitVRLittleEndian };

	public ArchiveDcmQr(String aet, String hostip, int port, Enums.QRProtocol protocol) {
		this.aet = aet;
		this.hostip = hostip;
		this.port = port;
		this.protocol = protocol;
	}
	
	/**
	 * Decodes raw attribute bytes with strCodeFrom, then round-trips them through strCodeTo. Null
	 * bytes give "". If the first decode throws, the result stays ""; if only the second step
	 * throws, the text decoded with strCodeFrom is returned.
	 */
	private static String getStrFromBytes(byte[] bytesString, String strCodeFrom, String strCodeTo) {
		String strResult = "";
		if (bytesString==null) return strResult;
        try {
        	strResult = new String(bytesString,strCodeFrom);
        	byte[] bytesUtf8 = strResult.getBytes(strCodeTo);
            strResult = new String(bytesUtf8,strCodeTo);
        } catch (UnsupportedEncodingException e) {
			log.trace("getStrFromBytes :" + e.getMessage());
			e.printStackTrace();
        }
        return strResult;
    }

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, so a pid or UID such as
	 * "../x" that climbs out of the base gives false. The separator appended to the base stops
	 * "/data/dump" from matching "/data/dumpX". An IOException also gives false, so callers treat
	 * the target as outside.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) basePath += File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			log.trace("isInsideDir :" + e.getMessage());
			return false;
		}
	}

	@Override
	public List<StudyModel> getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String report,
			String physicianName, String operatorName, 
			String stddt1, String stddt2, int rowCnt, int pgNum,
			IntegerProperty pgCntOut, IntegerProperty rsCntOut) {
		// Returned on every path, including failure, so an empty list means either no match or an
		// error.
		List<StudyModel> smos = new ArrayList<>();
		
		log.trace("ArchiveDcmQr2.getStudyWorklist() " 
				+"aet="+aet
				+", hostip="+hostip
				+", port="+port);
		
		FindSCU main = null;
		ExecutorService executorService = null;
		ScheduledExecutorService scheduledExecutorService = null;
		
		try {
			// Tags set without a value ask the archive to return them; modality, patient name,
			// patient ID and body part carry the caller's values as matching keys.
			Attributes keys = new Attributes(1);
			keys.setString(Tag.StudyDate, VR.DA);
			keys.setString(Tag.StudyTime, VR.TM);
			keys.setString(Tag.AccessionNumber, VR.SH);
			keys.setString(Tag.Modality, VR.CS, mod);
			keys.setString(Tag.InstitutionName, VR.LO);
			keys.setString(Tag.ReferringPhysicianName, VR.PN);
			keys.setString(Tag.StudyDescription, VR.LO);
			keys.setString(Tag.PatientName, VR.PN, pnm);
			keys.setString(Tag.PatientID, VR.LO, pid);
			keys.setString(Tag.IssuerOfPatientID, VR.LO);
			keys.setString(Tag.PatientBirthDate, VR.DA);
			keys.setString(Tag.PatientAge, VR.AS);
			keys.setString(Tag.PatientSex, VR.CS);
			keys.setString(Tag.StudyInstanceUID, VR.UI);
			keys.setString(Tag.StudyID, VR.SH);
			keys.setString(Tag.NumberOfStudyRelatedSeries, VR.IS);
			keys.setString(Tag.NumberOfStudyRelatedInstances, VR.IS);
			keys.setString(Tag.OperatorsName, VR.PN);
			keys.setString(Tag.BodyPartExamined, VR.CS, bod);
			
			// The called AE title and remote address come from the fields; the calling side uses
			// FindSCU's own settings.
			main = new FindSCU();
			AAssociateRQ rq = main.getAAssociateRQ();
			Connection remote = main.getRemoteConnection();
			rq.setCalledAET(aet);
			remote.setHostname(hostip);
			remote.setPort(port);
			
			// Study Root model with no extended query options, and addLevel sets the query to
			// STUDY level.
			main.setInformationModel(FindSCU.InformationModel.StudyRoot, TRANSFER_SYNTAX, EnumSet.noneOf(QueryOption.class));
			main.addLevel("STUDY");
			
			// Fresh executors for each call; the device needs them before open(), and finally
			// shuts them down so their threads don't outlive the query.
			executorService = Executors.newSingleThreadExecutor();
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			main.getDevice().setExecutor(executorService);
			main.getDevice().setScheduledExecutor(scheduledExecutorService);
			
			// The association must be open before nextMessageID() can be read; keys are added
			// after open() but before query() sends them.
			main.open();
			main.getKeys().addAll(keys);
			
			// The FutureDimseRSP buffers the responses; waitForOutstandingRSP() blocks until the
			// final one arrives, so the loop below reads results already received.
			FutureDimseRSP rsp = new FutureDimseRSP(main.getAssociation().nextMessageID());
			main.query(rsp);
			Association association = main.getAssociation();
			association.waitForOutstandingRSP();
			log.trace("--------------------------------------");
			// Each step yields one pending match; the final status response has no dataset, so
			// null ends the loop.
			while(rsp.next()) {
				Attributes dco = rsp.getDataset();
				if(dco==null) break;
				
				// Every text value is decoded as EUC-KR. Absent tags, including Manufacturer and
				// ManufacturerModelName, which are not in the key set, give null bytes and
				// therefore "".
				String strCodeFrom = "euc-kr"; 
		        String strCodeTo = "utf-8";
				
				String qr_acsno = getStrFromBytes(dco.getBytes(Tag.AccessionNumber),strCodeFrom, strCodeTo);
				String qr_stdinstuid = getStrFromBytes(dco.getBytes(Tag.StudyInstanceUID),strCodeFrom, strCodeTo);
				String qr_pid = getStrFromBytes(dco.getBytes(Tag.PatientID),strCodeFrom, strCodeTo);
				String qr_pnm = getStrFromBytes(dco.getBytes(Tag.PatientName),strCodeFrom, strCodeTo);
				String qr_sex = getStrFromBytes(dco.getBytes(Tag.PatientSex),strCodeFrom, strCodeTo);
				String qr_birthdate = getStrFromBytes(dco.getBytes(Tag.PatientBirthDate),strCodeFrom, strCodeTo);
				String qr_age = getStrFromBytes(dco.getBytes(Tag.PatientAge),strCodeFrom, strCodeTo);

				String qr_dt = getStrFromBytes(dco.getBytes(Tag.StudyDate),strCodeFrom, strCodeTo);
				String qr_tm = getStrFromBytes(dco.getBytes(Tag.StudyTime),strCodeFrom, strCodeTo);
				String qr_modality = getStrFromBytes(dco.getBytes(Tag.Modality),strCodeFrom, strCodeTo);
				String qr_bodypart = getStrFromBytes(dco.getBytes(Tag.BodyPartExamined),strCodeFrom, strCodeTo);
				String qr_refPhysicianName = getStrFromBytes(dco.getBytes(Tag.ReferringPhysicianName),strCodeFrom, strCodeTo);
				String qr_operatorName = getStrFromBytes(dco.getBytes(Tag.OperatorsName),strCodeFrom, strCodeTo);
				String qr_institutionName = getStrFromBytes(dco.getBytes(Tag.InstitutionName),strCodeFrom, strCodeTo);
				String qr_manufacturer = getStrFromBytes(dco.getBytes(Tag.Manufacturer),strCodeFrom, strCodeTo);
				String qr_manufactureModel = getStrFromBytes(dco.getBytes(Tag.ManufacturerModelName),strCodeFrom, strCodeTo);
				
				// Defaults to 0 when the archive omits the instance count.
				int imgcnt = dco.getInt(Tag.NumberOfStudyRelatedInstances, 0);
				
				// Fields the query doesn't supply are filled with "" and an empty ContentType set.
				StudyModel smo = new StudyModel(
						qr_acsno, qr_stdinstuid, 
						qr_dt, qr_tm, 
						qr_pid, qr_pnm, qr_sex, qr_birthdate, qr_age, 
						qr_modality, qr_bodypart,  
						imgcnt, "", 
						qr_refPhysicianName, qr_operatorName, "", "", EnumSet.noneOf(Enums.ContentType.class), 
						qr_institutionName, qr_manufacturer, qr_manufactureModel
						);
				smos.add(smo);
			}
			// The dialog is queued with Platform.runLater so it is shown on the JavaFX thread; the
			// empty list is still returned.
			if (smos. size()==0){
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						MyFxAlert.showMsgBox("No result(QR)", MyFxAlert.NORMAL_WAIT);
					}
				});
			}
			
			return smos;
		} catch (Exception e) {
			log.trace("getStudyWorklist : "+e.getMessage());
			e.printStackTrace();
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					MyFxAlert.showWarningBox("PACS connect fail", MyFxAlert.NORMAL_WAIT);
				}
			});
			return smos;
		}finally {
			try {
				if(main!=null) main.close();
			} catch (IOException | InterruptedException e) {
				log.trace("getStudyWorklist close : "+e.getMessage());
				e.printStackTrace();
			}
			if(executorService != null) {
				executorService.shutdown();
			}
			if(scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
		}
	}

	/**
	 * Same C-FIND flow as getStudyWorklist, but it matches only on patient ID and shows no dialog
	 * for an empty result or a failure.
	 */
	@Override
	public List<StudyModel> getStudyHistory(String pid) {
		List<StudyModel> smos = new ArrayList<>();
		
		FindSCU main = null;
		ExecutorService executorService = null;
		ScheduledExecutorService scheduledExecutorService = null;
		
		try {
			Attributes keys = new Attributes(1);
			keys.setString(Tag.StudyDate, VR.DA);
			keys.setString(Tag.StudyTime, VR.TM);
			keys.setString(Tag.AccessionNumber, VR.SH);
			keys.setString(Tag.Modality, VR.CS);
			keys.setString(Tag.InstitutionName, VR.LO);
			keys.setString(Tag.ReferringPhysicianName, VR.PN);
			keys.setString(Tag.StudyDescription, VR.LO);
			keys.setString(Tag.PatientName, VR.PN);
			keys.setString(Tag.PatientID, VR.LO, pid);
			keys.setString(Tag.IssuerOfPatientID, VR.LO);
			keys.setString(Tag.PatientBirthDate, VR.DA);
			keys.setString(Tag.PatientAge, VR.AS);
			keys.setString(Tag.PatientSex, VR.CS);
			keys.setString(Tag.StudyInstanceUID, VR.UI);
			keys.setString(Tag.StudyID, VR.SH);
			keys.setString(Tag.NumberOfStudyRelatedSeries, VR.IS);
			keys.setString(Tag.NumberOfStudyRelatedInstances, VR.IS);
			keys.setString(Tag.OperatorsName, VR.PN);
			keys.setString(Tag.BodyPartExamined, VR.CS);
			
			main = new FindSCU();
			AAssociateRQ rq = main.getAAssociateRQ();
			Connection remote = main.getRemoteConnection();
			rq.setCalledAET(aet);
			remote.setHostname(hostip);
			remote.setPort(port);
			
			// Unlike the worklist query, no addLevel call is made here.
			main.setInformationModel(FindSCU.InformationModel.StudyRoot, TRANSFER_SYNTAX, EnumSet.noneOf(QueryOption.class));
			
			executorService = Executors.newSingleThreadExecutor();
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			main.getDevice().setExecutor(executorService);
			main.getDevice().setScheduledExecutor(scheduledExecutorService);
			
			main.open();
			main.getKeys().addAll(keys);
			
			FutureDimseRSP rsp = new FutureDimseRSP(main.getAssociation().nextMessageID());
			main.query(rsp);
			Association association = main.getAssociation();
			association.waitForOutstandingRSP();
			log.trace("--------------------------------------");
			while(rsp.next()) {
				Attributes dco = rsp.getDataset();
				if(dco==null) break;
				
				String strCodeFrom = "euc-kr"; 
		        String strCodeTo = "utf-8";
				
				String qr_acsno = getStrFromBytes(dco.getBytes(Tag.AccessionNumber),strCodeFrom, strCodeTo);
				String qr_stdinstuid = getStrFromBytes(dco.getBytes(Tag.StudyInstanceUID),strCodeFrom, strCodeTo);
				String qr_pid = getStrFromBytes(dco.getBytes(Tag.PatientID),strCodeFrom, strCodeTo);
				String qr_pnm = getStrFromBytes(dco.getBytes(Tag.PatientName),strCodeFrom, strCodeTo);
				String qr_sex = getStrFromBytes(dco.getBytes(Tag.PatientSex),strCodeFrom, strCodeTo);
				String qr_birthdate = getStrFromBytes(dco.getBytes(Tag.PatientBirthDate),strCodeFrom, strCodeTo);
				String qr_age = getStrFromBytes(dco.getBytes(Tag.PatientAge),strCodeFrom, strCodeTo);

				String qr_dt = getStrFromBytes(dco.getBytes(Tag.StudyDate),strCodeFrom, strCodeTo);
				String qr_tm = getStrFromBytes(dco.getBytes(Tag.StudyTime),strCodeFrom, strCodeTo);
				String qr_modality = getStrFromBytes(dco.getBytes(Tag.Modality),strCodeFrom, strCodeTo);
				String qr_bodypart = getStrFromBytes(dco.getBytes(Tag.BodyPartExamined),strCodeFrom, strCodeTo);
				String qr_refPhysicianName = getStrFromBytes(dco.getBytes(Tag.ReferringPhysicianName),strCodeFrom, strCodeTo);
				String qr_operatorName = getStrFromBytes(dco.getBytes(Tag.OperatorsName),strCodeFrom, strCodeTo);
				String qr_institutionName = getStrFromBytes(dco.getBytes(Tag.InstitutionName),strCodeFrom, strCodeTo);

				String qr_manufacturer = getStrFromBytes(dco.getBytes(Tag.Manufacturer),strCodeFrom, strCodeTo);
				String qr_manufactureModel = getStrFromBytes(dco.getBytes(Tag.ManufacturerModelName),strCodeFrom, strCodeTo);

				int imgcnt = dco.getInt(Tag.NumberOfStudyRelatedInstances, 0);
				
				StudyModel smo = new StudyModel(
						qr_acsno, qr_stdinstuid, 
						qr_dt, qr_tm, 
						qr_pid, qr_pnm, qr_sex, qr_birthdate, qr_age, 
						qr_modality, qr_bodypart,  
						imgcnt, "", 
						qr_refPhysicianName, qr_operatorName, "", "", EnumSet.noneOf(Enums.ContentType.class), 
						qr_institutionName,  
						qr_manufacturer, qr_manufactureModel
						);
				smos.add(smo);
			}
			return smos;
		} catch (Exception e) {
			log.trace("getStudyHistory : "+e.getMessage());
			e.printStackTrace();
			return smos;
		}finally {
			try {
				if(main!=null) main.close();
			} catch (IOException | InterruptedException e) {
				log.trace("getStudyHistory close : "+e.getMessage());
				e.printStackTrace();
			}
			if(executorService != null) {
				executorService.shutdown();
			}
			if(scheduledExecutorService != null) {
				scheduledExecutorService.shutdown();
			}
		}
	}

	@Override
	public List<SeriesImageModel> getSeriesImages(String stdinstuid) {
		return null;
	}
	
	@Override
	public int setStudy(String stdinstuid, String stddt, String stdtm, 
			String acsno, String pid, String pnm, String sex, String pbd,
			String modality, String bodypart, 
			int imgcnt, int stdkey) {
		return 0;
	}

	@Override
	public int setImage(String stdinstuid, String srsinstuid, String sopinstuid, int srn, int iin, String fpath) {
		return 0;
	}

	/**
	 * Returns the already-started worker thread; callers cancel by interrupting it, and the
	 * listener receives the outcome.
	 */
	@Override
	public Thread pullDcmFiles(final StudyModel smo, final String wkl, final IArchiveBase.IPullDcmFilesListener lsner) {
		switch(protocol) {
		case Get:
			return pullDcmFiles_get(smo, wkl, lsner);
		default:
			return pullDcmFiles_move(smo, wkl, lsner);
		}
	}

	/**
	 * Runs C-GET on a daemon thread; instances arrive over the same association and are written
	 * into the study folder.
	 */
	protected Thread pullDcmFiles_get(final StudyModel smo, final String wkl, final IArchiveBase.IPullDcmFilesListener lsner) {
		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				
				// The trimmed pid and UID become path segments, and the UID is also the retrieve
				// key.
				String pid = smo.getPid().trim();
				String stdinstuid = smo.getStdinstuid().trim();
				smo.getModality().trim();
				
				log.trace("ArchiveDcmQr2.pullDcmFiles_get() " 
						+"aet="+aet
						+", ip="+hostip
						+", port="+port
						);
				
				// The only key is the study UID, so the whole study is requested.
				Attributes keys = new Attributes(1);
				keys.setString(Tag.StudyInstanceUID, VR.UI, stdinstuid);
				
				String dpathStr = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata");
				// Adds a separator if missing, e.g. on Windows "c:\pacsdata" gives
				// "c:\pacsdata\dump\P1\1.2.3\" for pid "P1" and study UID "1.2.3".
				if (dpathStr.lastIndexOf(File.separatorChar)!=dpathStr.length()-1) dpathStr += File.separator;
				// The base is the cache dir plus "dump"; it is used only for the containment
				// check.
				String basedirStr = dpathStr + "dump" + File.separator;
				dpathStr += "dump"+File.separator+pid+File.separator+stdinstuid+File.separator;
				File downloaddir = new File(dpathStr);
				// Rejects a folder that escapes the dump base before anything is created and
				// reports "invalid path".
				if (!isInsideDir(new File(basedirStr), downloaddir)) {
					log.trace("pullDcmFiles_get invalid path : " + dpathStr);
					if(lsner!=null) lsner.failed(smo, wkl, "invalid path");
					return;
				}
				// Created before retrieval because the storage directory must exist when instances
				// are written.
				if(!downloaddir.exists()) downloaddir.mkdirs();
				
				log.trace("ArchiveDcmQr2.pullDcmFiles_get() downloaddir = " + downloaddir);
				
				// Thread.interrupted() clears the flag; an interrupt before network work reports
				// cancelled and returns.
				if (Thread.interrupted()) {
					if(lsner!=null) lsner.cancelled(smo, wkl);
					return;
				}
				
				ExecutorService executorService = null;
				ScheduledExecutorService scheduledExecutorService = null;
				GetSCU main = null;
				try{
					main = new GetSCU();
					
					AAssociateRQ rq = main.getAAssociateRQ();
					Connection remote = main.getRemoteConnection();
					rq.setCalledAET(aet);
					remote.setHostname(hostip);
					remote.setPort(port);
					
					main.setInformationModel(GetSCU.InformationModel.StudyRoot, TRANSFER_SYNTAX, false);
					
					// Each storage class is offered with both transfer syntaxes so the archive can
					// C-STORE the study back on this association.
					for (String sopClassID : ABSTRACT_SYNTAX) {
						main.addOfferedStorageSOPClass(sopClassID, TRANSFER_SYNTAX);
					}
					
					main.getKeys().addAll(keys);
					
					main.setStorageDirectory(downloaddir);
					
					executorService = Executors.newSingleThreadExecutor();
					scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
					main.getDevice().setExecutor(executorService);
					main.getDevice().setScheduledExecutor(scheduledExecutorService);
					main.open();
					// retrieve() sends the C-GET; waiting for outstanding responses makes sure the
					// stores are finished before the folder is listed.
					main.retrieve();
					
					Association assoc = main.getAssociation();
					if(assoc!=null) assoc.waitForOutstandingRSP();
					
					// Every file now in the folder is counted, including any left by an earlier
					// pull of the same study.
					File[] files = downloaddir.listFiles();
					
					// beg fires after retrieval, then run fires once per file with a 1-based index
					// and the total; three files give (1,3), (2,3), (3,3).
					if(lsner!=null) lsner.beg(smo, wkl);
					
					int cur=0;
					for(File f : files){
						log.trace("Download: "+f.getAbsolutePath());
						smo.getLocalPaths().add(f.getAbsolutePath());
						
						if(lsner!=null) lsner.run(smo, wkl, ++cur, files.length);
						
						// A mid-loop interrupt reports cancelled without succeeded or failed;
						// paths added so far stay on smo.
						if (Thread.interrupted()) {
							if(lsner!=null) lsner.cancelled(smo, wkl);
							return;
						}
					}
					// An empty folder after retrieval is reported as failure "no file".
					if(lsner!=null) {
						if(files.length>0) lsner.succeeded(smo, wkl);
						else lsner.failed(smo, wkl, "no file");
					}
				}catch (Exception e) {
					log.trace("pullDcmFiles_get failed : " + e.getMessage());
					e.printStackTrace();
					// Exceptions are reported through failed with their message; finally still
					// closes and shuts down.
					if(lsner!=null) lsner.failed(smo, wkl, "exception : "+e.getLocalizedMessage());
				}finally{
					try {
						if(main!=null) main.close();
					} catch (IOException | InterruptedException e) {
						log.trace("pullDcmFiles_get close failed : " + e.getMessage());
						e.printStackTrace();
					}
					if(executorService != null) {
						executorService.shutdown();
					}
					if(scheduledExecutorService != null) {
						scheduledExecutorService.shutdown();
					}
				}
			}
		});
		// Daemon, so a pending pull doesn't keep the JVM alive on exit.
		tr.setDaemon(true);
		tr.start();
		return tr;
	}

	/**
	 * Runs C-MOVE on a daemon thread: a local CMoveSCU receives the instances the archive sends to
	 * the local AE and writes them into the study folder; the folder handling and listener
	 * reporting match pullDcmFiles_get.
	 */
	protected Thread pullDcmFiles_move(final StudyModel smo, final String wkl, final IArchiveBase.IPullDcmFilesListener lsner) {
		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				
				String pid = smo.getPid().trim();
				String stdinstuid = smo.getStdinstuid().trim();
				smo.getModality().trim();
				
				log.trace("ArchiveDcmQr2.pullDcmFiles_move() " 
						+"aet="+aet
						+", ip="+hostip
						+", port="+port
						);
				
				Attributes keys = new Attributes(1);
				keys.setString(Tag.StudyInstanceUID, VR.UI, stdinstuid);
				
				String dpathStr = Config.getInstance().getString("mView/file/cache/dir", "c:\\pacsdata");
				if (dpathStr.lastIndexOf(File.separatorChar)!=dpathStr.length()-1) dpathStr += File.separator;
				String basedirStr = dpathStr + "dump" + File.separator;
				dpathStr += "dump"+File.separator+pid+File.separator+stdinstuid+File.separator;
				File downloaddir = new File(dpathStr);
				if (!isInsideDir(new File(basedirStr), downloaddir)) {
					log.trace("pullDcmFiles_move invalid path : " + dpathStr);
					if(lsner!=null) lsner.failed(smo, wkl, "invalid path");
					return;
				}
				if(!downloaddir.exists()) downloaddir.mkdirs();
				
				log.trace("ArchiveDcmQr2.pullDcmFiles_move() downloaddir = " + downloaddir);
				
				if (Thread.interrupted()) {
					if(lsner!=null) lsner.cancelled(smo, wkl);
					return;
				}
				
				// The archive sends to this AE title, so it must know it as a move destination;
				// the defaults are MVIEW and port 13485.
				String localAET = Config.getInstance().getString("mView/qrservice/localaet", "MVIEW");
				int localPort = Config.getInstance().getInt("mView/qrservice/localport", 13485);
				
				CMoveSCU moveSCU = null;
				try{
					Attributes request = new Attributes();
					// Move is issued at STUDY level with the study UID as key.
					request.setString(Tag.QueryRetrieveLevel, VR.CS, "STUDY");
					request.setString(Tag.StudyInstanceUID, VR.UI, stdinstuid);
					
					moveSCU = new CMoveSCU(localAET, localPort, dpathStr);
					moveSCU.move(aet, hostip, port, localAET, request);
					// The receiver is stopped after move() returns and before the folder is
					// listed.
					moveSCU.stop();
					
					// Lists the whole study folder, so files already there from an earlier pull
					// are counted too.
					File[] files = downloaddir.listFiles();
					
					if(lsner!=null) lsner.beg(smo, wkl);
					
					int cur=0;
					for(File f : files){
						log.trace("Download: "+f.getAbsolutePath());
						smo.getLocalPaths().add(f.getAbsolutePath());
						
						if(lsner!=null) lsner.run(smo, wkl, ++cur, files.length);
						
						if (Thread.interrupted()) {
							if(lsner!=null) lsner.cancelled(smo, wkl);
							return;
						}
					}
					if(lsner!=null) {
						if(files.length>0) lsner.succeeded(smo, wkl);
						else lsner.failed(smo, wkl, "no file");
					}
				}catch (Exception e) {
					log.trace("pullDcmFiles_move failed : " + e.getMessage());
					e.printStackTrace();
					if(lsner!=null) lsner.failed(smo, wkl, "exception : "+e.getLocalizedMessage());
				}finally{
					// Any exception from stopping is logged and swallowed, so it cannot replace
					// the result already reported.
					try {
						if(moveSCU!=null) moveSCU.stop();
					} catch (Exception e) {
						log.trace("pullDcmFiles_move close failed : " + e.getMessage());
						e.printStackTrace();
					}
				}
			}
		});
		tr.setDaemon(true);
		tr.start();
		return tr;
	}

	@Override
	public boolean getExistance(String stdinstuid) {
		return true;
	}
}
