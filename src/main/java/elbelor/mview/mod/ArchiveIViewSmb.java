/*
 * Serves an archive interface by passing study, history, series and existence queries to a
 * DatabaseModel, returning empty lists or false when none was given, while setStudy and setImage
 * store nothing and return 0. pullDcmFiles starts a daemon thread that builds SMB paths for each
 * image and its ANN annotation file, finds the shared source root by the configured cache folder
 * names, and copies the files into a local dump folder. Copy progress fills the study's local path
 * list and reaches the listener, mostly through Platform.runLater.
 */
package elbelor.mview.mod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;

import elbelor.cmn.Config;
import elbelor.etc.NioFileChannelsCopy;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveIViewSmb implements IArchiveBase {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private DatabaseModel dbmo = null;
	private String smbPath;
	
	
	public ArchiveIViewSmb (DatabaseModel dbmo, String smbPath)	{
		this.dbmo = dbmo;
		this.smbPath = smbPath;
	}

	
	@Override
	public List<StudyModel> getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String report,
			String physicianName, String operatorName, String stddt1, String stddt2, int rowCnt, int pgNum,
			IntegerProperty pgCntOut, IntegerProperty rsCntOut) {
		if (this.dbmo != null) {
			return this.dbmo.iv_getStudyWorklist(pid, pnm, sex, mod, bod, physicianName, operatorName, stddt1, stddt2, rowCnt, pgNum, pgCntOut, rsCntOut);
		}
		return new ArrayList<>();
	}
	
	@Override
	public List<StudyModel> getStudyHistory(String pid) {
		if (this.dbmo != null) {
			return this.dbmo.iv_getStudyHistory (pid);
		} 
		return new ArrayList<>();
	}

	@Override
	public List<SeriesImageModel> getSeriesImages(String stdinstuid) {
		if (this.dbmo != null) {
			return this.dbmo.iv_getSeriesImages (stdinstuid);
		} 
		return new ArrayList<>();
	}
	
	@Override
	public int setStudy(String stdinstuid, String stddt, String stdtm, String acsno,
			String pid, String pnm, String sex, String pbd,
			String modality, String bodypart, int imgcnt, int stdkey) {
		return 0;
	}

	@Override
	public int setImage(String stdinstuid, String srsinstuid, String sopinstuid, int srn, int iin,
			String fpath) {
		return 0;
	}

	@Override
	public Thread pullDcmFiles(StudyModel smo, final String wkl, final IPullDcmFilesListener lsner) {
		// When the study already has local paths, only annotation files are queued and the
		// existing image paths are kept.
		final boolean bReadAnnOnly;
		boolean bCheckReadAnnOnly = false;
		if (smo.getLocalPaths().isEmpty() == false) {
			bCheckReadAnnOnly = true;
		}
		bReadAnnOnly = bCheckReadAnnOnly;

		Thread tr = new Thread(new Runnable() {
			@Override
			public void run() {
				Config cfg = Config.getInstance();
				String short_sav = cfg.getString("mView/file/cache/shortsave","Short_Sav").toLowerCase();
				String long_sav = cfg.getString("mView/file/cache/longsave","Long_Sav").toLowerCase();
				String middle_sav = cfg.getString("mView/file/cache/middlesave","").toLowerCase();
				log.trace ("short_sav: " + short_sav + " / long_sav: " + long_sav);
				
				String hiddenFolder = "";
				// Only when both short and long cache names end in "$" is a "$" added after each
				// path's second component, marking a hidden share folder.
				if (short_sav.length() > 0 && long_sav.length() > 0) {
					if (short_sav.substring(short_sav.length()-1, short_sav.length()).equals("$") && long_sav.substring(long_sav.length()-1, long_sav.length()).equals("$")) {
						hiddenFolder = "$";
					}
				}
		
				// Remote paths are built only when the study has none yet; a later call reuses the
				// stored list.
				if (smo.getRemotePaths ().isEmpty()) {
					List <String> remotePaths = new ArrayList<>();
					List <SeriesImageModel> simos = getSeriesImages(smo.getStdinstuid());
					// Thread.interrupted also clears the interrupt flag; a cancelled pull reports
					// to the listener and returns without building paths.
					if (Thread.interrupted() || simos == null) {
						if (lsner != null) {
							lsner.cancelled(smo, wkl);
						}
						return;
					}
					
					for (SeriesImageModel si : simos) {
						// For example, smbPath \\srv\share, fpath2 short_sav and fpath a\b.dcm
						// give \\srv\share\short_sav$\a\b.dcm with the hidden marker; the replace
						// collapses a doubled "$" when fpath2 already ends in one.
						String path = smbPath + "\\" + si.getFpath2() + hiddenFolder  +  "\\" + si.getFpath();
						path = path.replace("$$", "$");
						if (bReadAnnOnly == false) {
							remotePaths.add(path);
						}
						
						// Only the last dot-separated part is changed, so x.dcm or x.DCM becomes
						// x.ANN, while a path without a dcm extension gets .ANN appended.
						final String [] dummy1		= path.split ("\\.");
						if (dummy1.length > 0) {
							if (dummy1[dummy1.length - 1].toLowerCase ().equals("dcm") ) {
								dummy1[dummy1.length - 1] = "ANN";
		
								final StringJoiner	sj		= new StringJoiner(".");
								for (final String dummy2 : dummy1) {
									sj.add (dummy2);
								}
								remotePaths.add(sj.toString());
								continue;
							}
						}
						
						remotePaths.add(path + ".ANN");
					}
					
					smo.getRemotePaths ().addAll(remotePaths);
				}


				String	srsdir		= "";
				final String	dstdir		= cfg.getString ("mView/file/cache/dir", "c:\\pacsdata")+ "\\dump";

				// Empty cache names are replaced by defaults and written back to the config, so
				// the prefix search below never looks for an empty string.
				if (short_sav.equals("")) {
					cfg.setString("mView/file/cache/shortsave", "short_sav");
					short_sav = "short_sav";
				}
				if (long_sav.equals("")) {
					cfg.setString("mView/file/cache/longsave", "long_sav");
					long_sav = "long_sav";
				}
				if (middle_sav.equals("")) {
					cfg.setString("mView/file/cache/middlesave", "middle_sav");
					middle_sav = "middle_sav";
				}
				
				// srsdir is the lowercase prefix of the first remote path up to and including a
				// cache name found after position 0; \\srv\share\short_sav\a\b.dcm gives
				// \\srv\share\short_sav. With no match it stays empty.
				for (String s : smo.getRemotePaths()) {
					s = s.toLowerCase();
					int n = 0;
					if ((n = s.indexOf(short_sav)) > 0) {
						srsdir = s.substring(0, n + short_sav.length());
						break;
					} else if ((n = s.indexOf(long_sav)) > 0) {
						srsdir = s.substring(0, n + long_sav.length());
						break;
					} else if ((n = s.indexOf(middle_sav)) > 0) {
						srsdir = s.substring(0, n + middle_sav.length());
						break;
					}
				}
				
				log.trace("ArchiveIView.pullDcmFiles() srsdir = " + srsdir);
				log.trace("ArchiveIView.pullDcmFiles() dstdir = " + dstdir);
				
				if (Thread.interrupted()) {
					if (lsner != null) {
						lsner.cancelled(smo, wkl);
					}
					return;
				}
				
				NioFileChannelsCopy	nfccp	= new NioFileChannelsCopy();
				// Cleared before the copy and again in beg(), then refilled with each copied
				// file's absolute path. When only annotations are fetched the image paths stay.
				if (!bReadAnnOnly) smo.getLocalPaths().clear();
				// beg, run and end hand listener calls to the FX thread, while err and cancel call
				// the listener on the copying thread.
				nfccp.copy (smo.getRemotePaths(), srsdir, dstdir, false, new NioFileChannelsCopy.INioFChsCopyListener() {
					@Override public void beg() {
						if (!bReadAnnOnly) smo.getLocalPaths().clear();
						Platform.runLater(() -> {
							if (lsner != null) {
								lsner.beg(smo, wkl);
							}
						});
					}
					@Override public void run(int cur, int tot, Path path) {
						String	spath	= path.toAbsolutePath().toString();
						// Each copied file is recorded once by absolute path, so repeated progress
						// for one file adds no duplicate.
						if (!smo.getLocalPaths().contains(spath)) smo.getLocalPaths().add(spath);
						Platform.runLater(() -> {
							if (lsner != null) {
								lsner.run(smo, wkl, cur, tot);
							}
						});
					}
					@Override public void end(List<Path> paths) {
						Platform.runLater(() -> {
							if (lsner != null) {
								lsner.succeeded (smo, wkl);
							}
						});
					}
					@Override public void err(String errtype, Path fpath, Throwable e) {
						if (lsner != null) {
							lsner.failed (smo, wkl, e.getLocalizedMessage());
						}
					}
					@Override public void cancel() {
						if (lsner != null) {
							lsner.cancelled (smo, wkl);
						}
					}
				});
			}
		});
		tr.setDaemon (true);
		tr.start();
		return tr;
	}


	@Override
	public boolean getExistance(String stdinstuid) {
		if (this.dbmo == null) {
			return false;
		}
		boolean dicomExistanceInDb = this.dbmo.mv_getExistance(stdinstuid);
		
	    return dicomExistanceInDb;
	}
}
