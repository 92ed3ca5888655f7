/*
 * Serves study and series queries from a DatabaseModel and copies a study's image files from a
 * remote host over SSH, using JSch and the scp source/sink protocol. The query methods delegate to
 * dbmo and return empty results when it is null. pullDcmFiles starts a daemon thread that runs
 * pullDcmFiles_imp. That method collects the expected file names from the series rows and asks the
 * database for the remote directory. It then connects with a password and a known_hosts check, and
 * writes each wanted file the remote scp sends into a local cache folder, reporting progress
 * through the listener.
 */
package elbelor.mview.mod;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import elbelor.cmn.Config;
import elbelor.util.EtcUtil;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveMViewSsh implements IArchiveBase {
	
	protected Logger log = LoggerFactory.getLogger(getClass());
	
	/**
	 * When null, every query returns an empty list or false, and a pull ends without transferring
	 * anything.
	 */
	private DatabaseModel dbmo = null;    
	
	private String ssh_usr;
	private String ssh_host;
	private String ssh_pwd;
	
	public ArchiveMViewSsh(DatabaseModel dbmo, String ssh_usr, String ssh_host, String ssh_pwd, String ssh_key) {
		// Drops a port suffix and slashes, e.g. "//host:22" becomes "//host" and then "host"; the
		// session then uses JSch's default port.
		String[] host = ssh_host.split(":");
		if (host.length > 1) {
			ssh_host = host[0];
		}
		
		this.dbmo = dbmo;
		this.ssh_usr = ssh_usr;
		this.ssh_host = ssh_host.replace("/", "");
		this.ssh_pwd = ssh_pwd;
		
		log.trace("MView ssh dbmo: "+dbmo+" / ssh_usr: "+ssh_usr+" / ssh_host: "+ssh_host+" / ssh_pwd: "+(ssh_pwd == null ? null : "****")+" / ssh_key: "+(ssh_key == null ? null : "****"));		
	}
	
	//** Worklist
	@Override
	public List<StudyModel> getStudyWorklist(String pid, String pnm, String sex, String mod, String bod, String report, String physicianName, String operatorName, String stddt1, String stddt2, int rowCnt, int pgNum, IntegerProperty pgCntOut, IntegerProperty rsCntOut) {
		if (dbmo != null) {	
			return dbmo.mv_getStudyWorklist(pid, pnm, sex, mod, bod, physicianName, operatorName, stddt1, stddt2, rowCnt, pgNum, pgCntOut, rsCntOut);
		}
		return new ArrayList<StudyModel>();
	}

	@Override
	public boolean getExistance(String stdinstuid) {		
		if (this.dbmo == null) {
			return false;
		}
		return dbmo.mv_getExistance(stdinstuid);
	}
	
	//** Study list & Series list
	@Override
	public List<StudyModel> getStudyHistory(String pid) {
		if (dbmo != null) {	
			return dbmo.mv_getStudyHistory(pid);
		}
		return new ArrayList<StudyModel>();
	}

	@Override
	public List<SeriesImageModel> getSeriesImages(String stdinstuid) {
		if (dbmo != null) {	
			return dbmo.mv_getSeriesImages(stdinstuid);
		}
		return new ArrayList<SeriesImageModel>();
	}

	@Override
	public int setStudy(String stdinstuid, String stddt, String stdtm, String acsno, String pid, String pnm, String sex, String pbd, String modality, String bodypart, int imgcnt, int stdkey) {
		return 0;
	}

	@Override
	public int setImage(String stdinstuid, String srsinstuid, String sopinstuid, int srn, int iin, String fpath) {
		return 0;
	}

	//** pull Dicom files

	@Override
	public Thread pullDcmFiles(StudyModel smo, String wkl, IArchiveBase.IPullDcmFilesListener lsner) {		
		// Interrupting the returned thread cancels the pull; the flag is polled here and at two
		// points before the transfer starts.
		Thread tr =  new Thread(new Runnable() {
			@Override
			public void run() {
				if (Thread.interrupted()) {
					if (lsner != null) lsner.cancelled(smo, wkl);
					return;
				}
				pullDcmFiles_imp(smo, wkl, lsner);
				
			}
		});		
		// A daemon thread does not keep the JVM alive if the application exits mid-transfer.
		tr.setDaemon(true);
        tr.start();	
		return tr;
	}	
	
	/**
	 * Returns false only when cancelled before the transfer; every other outcome, failures
	 * included, returns true, and the listener carries the real result.
	 */
	public boolean pullDcmFiles_imp(StudyModel smo, String wkl, IArchiveBase.IPullDcmFilesListener lsner) {
		JSch jsch = new JSch();
		Session ss = null;
		InputStream is = null;
		OutputStream os = null;
		FileOutputStream fos = null;
		boolean bFailed = false;
		
		int copiedFileCnt = 0;
		
		try { 
			ss = jsch.getSession(ssh_usr, ssh_host);
			log.trace("ArchiveMViewSsh.pullDcmFiles() : session...");
		} catch(JSchException e) {
			log.trace("ArchiveMViewSsh.pullDcmFiles() : not session... : "+e.getMessage());
			e.printStackTrace();
			if (lsner != null) {
				lsner.failed(smo, wkl, "ArchiveMViewSsh.pullDcmFiles() : not session...");
			}
			bFailed = true;
		}
		// With a null session, failed has already been reported; with a null dbmo, no listener
		// method is called at all.
		if (ss == null || dbmo == null) return true;
				
		
		//Read from properties
		Config cfg = Config.getInstance();
		String dstroot = cfg.getString("mView/file/cache/dir", "c:\\pacsdata") + "\\dump";
				
		String stdinstuid = smo.getStdinstuid();
		List<SeriesImageModel> sis = dbmo.mv_getSeriesImages(stdinstuid);
		// Holds bare file names, so duplicate rows collapse; its size is the expected total, and
		// it decides which received files get written.
		HashSet<String> fnmSet = new HashSet<String>();
		for (SeriesImageModel si : sis) {
			if (si.getFpath() == null || si.getFpath2() == null || si.getFpath().isEmpty() || si.getFpath2().isEmpty()) continue;
			String srcpath = si.getFpath2() + "\\" + si.getFpath();
			File srcf = new File(EtcUtil.safeWindowsPath(srcpath));
			fnmSet.add(srcf.getName());
		}
		
		log.trace("ArchiveMViewSsh.pullDcmFiles() : sis.size() = "+sis.size());
		
		if (lsner != null) {
			lsner.beg(smo, wkl);
		}
		// Thread.interrupted also clears the flag, so each check consumes one interrupt.
		if (Thread.interrupted()) {
			if (lsner != null) lsner.cancelled(smo, wkl);
			return false;
		}
		
		StringProperty fpath3Prop = new SimpleStringProperty();
		StringProperty fpath4Prop = new SimpleStringProperty();
		IntegerProperty totProp = new SimpleIntegerProperty(0);
		dbmo.mv_getSeriesImagesPath(stdinstuid, fpath3Prop, fpath4Prop, totProp);
		String srcdir = fpath3Prop.get() + "\\" + fpath4Prop.get();
		srcdir = srcdir.replace("\\", "/");
		log.trace("ArchiveMViewSsh.pullDcmFiles() : srcdir = "+srcdir);
		// Checks the properties themselves, because the concatenated srcdir would contain the text
		// "null" rather than be empty.
		if (fpath3Prop.get() == null || fpath4Prop.get() == null || srcdir.isEmpty()) {
			if (lsner != null) lsner.failed(smo, wkl, "ArchiveMViewSsh.pullDcmFiles() : no path for " + stdinstuid);
			return true;
		}
		boolean bAborted = false;
		if (Thread.interrupted()) {
			if (lsner != null) lsner.cancelled(smo, wkl);
			return false;
		}
		
		//Dest path
		String dstdir = dstroot + "\\" + fpath4Prop.get();
		// The local copy keeps only the fpath4 part under the cache root.
		dstdir = EtcUtil.safeWindowsPath(dstdir);		
		log.trace("ArchiveMViewSsh.pullDcmFiles() : dstdir = "+dstdir);
		File fdstdir = new File(dstdir);
		if (!fdstdir.exists()) {
			fdstdir.mkdirs();
		}
		
		// Password is the only authentication tried, and the host key must already be in
		// known_hosts, or connect throws JSchException and the pull is reported as failed.
		ss.setPassword(ssh_pwd);
		ss.setConfig("StrictHostKeyChecking", "yes");
		ss.setConfig("Compression", "yes");
		ss.setConfig("PreferredAuthentications", "password");
		
		try {
			//Connect to SSH; the host must be in known_hosts, as for copy_one_ssh of the layout
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			ss.connect();
			log.trace("ArchiveMViewSsh.pullDcmFiles() : ssh connect success...");
			//Run scp
			String cmd = "scp -f \"" + srcdir + "\\*\"";
			Channel ch = ss.openChannel("exec");
			((ChannelExec)ch).setCommand(cmd);
			log.trace("ArchiveMViewSsh.pullDcmFiles() : cmd = "+cmd);
			is = ch.getInputStream();
			os = ch.getOutputStream();
			ch.connect();
			log.trace("ArchiveMViewSsh.pullDcmFiles() : channel connect...");
			
			//scp sink protocol: a null byte acknowledges each step
			byte[] buf = new byte[1024];
			// The first zero byte tells the remote source to start sending.
			buf[0]=0; os.write(buf, 0, 1); os.flush();
			fileLoop:
			while(true) {
				// Each file starts with a header such as "C0644 1536 a.dcm\n"; any other leading
				// byte (end of stream, an error code, or a non-file record) ends the loop.
				int c = checkAck(is);
				if(c != 'C') break;				
				// Skips the mode and its trailing space, then parses decimal digits up to the next
				// space: "1536" gives 1536.
				is.read(buf, 0, 5);
				long flen = 0;
				while(is.read(buf, 0, 1) > -1) {
					if(buf[0] == ' ') break;
					flen = flen * 10 + (buf[0] - '0');
				}
				for(int i = 0; ; i++) {
					is.read(buf, i, 1); 
					if(buf[i] == (byte)0x0a) {
						String fnm = new String(buf, 0, i);
						File dstfp = null;		
						// Files not in the expected set are still read off the stream, but with
						// fos null nothing is written.
						if (fnmSet.contains(fnm)) {
							String strDestFilePath = dstdir + File.separator + fnm;
							// A name without a dcm extension gets one appended, e.g. "IMG001"
							// becomes "IMG001.dcm".
							if (!FilenameUtils.getExtension(fnm).equalsIgnoreCase("dcm")) {
								strDestFilePath += ".dcm";
							}

							dstfp = new File(strDestFilePath);
							if (dstfp.exists()){
								long fsize = dstfp.length();	
								// A local file of the same size counts as copied and is not
								// rewritten; a different size is overwritten.
								if (fsize == flen) {
									log.trace("ArchiveMViewSsh.pullDcmFiles() : file exists = "+dstfp.getAbsolutePath());
									copiedFileCnt++;
								} else {
									fos = new FileOutputStream(dstfp); // copy
									log.trace(String.format("ArchiveMViewSsh.pullDcmFiles() : recopy beg = %s ---> %s [0/%d]", srcdir+"\\"+fnm, dstfp.getAbsolutePath(), flen));
								}								
							} else {
								fos = new FileOutputStream(dstfp); // copy
								log.trace(String.format("ArchiveMViewSsh.pullDcmFiles() : copy beg = %s ---> %s [0/%d]", srcdir+"\\"+fnm, dstfp.getAbsolutePath(), flen));
							}
						}						

						// Acknowledging the header makes the source send exactly flen bytes of
						// data.
						buf[0]=0; os.write(buf, 0, 1); os.flush();
						int t = 0;
						// Reads in chunks of at most 1024 bytes and never past the file's end:
						// 2500 bytes arrive as 1024, 1024, then 452.
						while(true) {
							int n = 0;
							if(buf.length < flen) n = buf.length; 
							else n = (int)flen;
							int r = is.read(buf, 0, n);
							if(r < 0) break;
							t += r;
							if(fos != null) fos.write(buf, 0, r);
							flen -= r;
							if(flen ==  0) break;				
						}
						// A partial local file is deleted before the error is raised, so no
						// truncated copy is left behind.
						if(flen != 0) {
							if(fos != null) {
								fos.close();
								fos = null;
								dstfp.delete();
							}
							throw new IOException("scp short read: " + fnm);
						}
						if(fos != null) {
							log.trace(String.format("ArchiveMViewSsh.pullDcmFiles() : copy end = %s ---> %s [%d/%d]\n", srcdir+"\\"+fnm, dstfp.getAbsolutePath(), t, flen));					
							copiedFileCnt++;
							fos.close();
						}
						fos = null;						
						// Runs for every wanted file, whether copied or already present; a false
						// return from run clears the collected paths, and afterwards neither
						// succeeded nor failed is reported.
						if (dstfp != null) {
							smo.getLocalPaths().add(dstfp.getAbsolutePath());
							
							if (lsner != null && lsner.run(smo, wkl, copiedFileCnt, fnmSet.size()) == false) {	
								List<String> listFile = smo.getLocalPaths();
								listFile.clear();
								bAborted = true;
								log.trace("ArchiveMViewSsh.pullDcmFiles() : Abort [lsner.run() == false]");
								break fileLoop;
							}							
						}
						
						// After the data the source sends a status byte; the zero sent back
						// readies it for the next header.
						if(checkAck(is) != 0) throw new IOException("scp transfer error");
						buf[0]=0; os.write(buf, 0, 1); os.flush();
						break;
					}
				}
			}
		} catch(InterruptedIOException e){
			log.trace("pull Dicom files : "+e.getMessage()); e.printStackTrace();
			bFailed = true;
			if (lsner != null) lsner.cancelled(smo, wkl);					
		} catch(JSchException | IOException e){
			log.trace("pull Dicom files : "+e.getMessage()); e.printStackTrace();
			bFailed = true;
			if (lsner != null) lsner.failed(smo, wkl, "ArchiveMViewSsh.pullDcmFiles() : "+e.getLocalizedMessage());
		} finally {
			try{
				if (is!=null) is.close();
				if (os!=null) os.close();
				if (fos!=null) fos.close();
			} catch(IOException e){
				log.trace("pull Dicom files : "+e.getMessage()); e.printStackTrace();				
			}
			ss.disconnect();
			log.trace("ArchiveMViewSsh.pullDcmFiles() : disconnect...");
		}
		if (lsner != null && bAborted == false && bFailed == false) {
			// Success needs at least one file and a count covering the expected set;
			// already-present files count too.
			if (copiedFileCnt > 0 && copiedFileCnt >= fnmSet.size()) {
				lsner.succeeded(smo, wkl);
			} else {
				lsner.failed(smo, wkl, "copied files are mismatch : copied="+copiedFileCnt+", total="+fnmSet.size());
			}
		}
		return true;		
	}	
	
	/**
	 * Returns 0 for OK and -1 for end of stream; for 1 or 2 it first reads the message up to the
	 * newline so the stream is positioned after it; any other byte, such as 'C', is returned as
	 * read.
	 */
	private int checkAck(InputStream in) throws IOException {
		int b = in.read();
		if(b==0) return b;
		if(b==-1) return b;
		if(b==1 || b==2){
			StringBuffer sb = new StringBuffer();
			int c;
			do {
				c = in.read();
				sb.append((char)c);
			} while(c!='\n' && c!=-1);
		}
		return b;
	}

	
	
}
