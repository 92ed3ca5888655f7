/*
 * Static helpers for exporting studies to removable media: locating USB drives through Swing's
 * FileSystemView, building a DICOMDIR index over DICOM files with dcm4che, and copying the
 * application folder and the cdburn launch files to a destination. The DICOMDIR steps share static
 * fields, so makeDcmDir runs them in a fixed order: create opens the DICOMDIR, addReferenceTo
 * walks each source and adds records through addRecords, and closeDir releases the shared
 * reader/writer. Because that state is static, two builds must not run at the same time.
 */
package elbelor.mview.ctr;

import java.io.File;
import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomEncodingOptions;
import org.dcm4che3.io.DicomInputStream;
import org.dcm4che3.media.DicomDirReader;
import org.dcm4che3.media.DicomDirWriter;
import org.dcm4che3.media.RecordFactory;
import org.dcm4che3.media.RecordType;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class Util {
	protected static Logger log = LoggerFactory.getLogger(Alerts.class);
	
	
	// USB PATH
	public static String getUsbPath() {
		// Returns the first USB drive's path, or null when none is found or the lookup returns
		// null.
		String usbPath = null;
		ArrayList<File> usbList = findUsbBOnWindow();
		if (usbList != null && usbList.size() > 0) {
			usbPath = usbList.get(0).toString();
		}
		return usbPath;
	}
	
	public static ArrayList<File> findUsbBOnWindow() {
		 FileSystemView fsv = FileSystemView.getFileSystemView();
		 File roots[] = fsv.getRoots();
		 
		 // The search runs only when exactly one root is reported; it then lists the first child
		 // of that root and keeps drives whose system type description contains "USB". Any other
		 // root count returns null.
		 if(roots.length == 1) {
			 roots = roots[0].listFiles()[0].listFiles(); // 내 PC 의 드라이브 정보, 파일시스템 정보 등을 알 수 있는 메소드
			 if (roots == null) return null; // the first entry is no folder (not Windows' "This PC")
			 ArrayList<File> foundDrives = new ArrayList<File>();
			 for (int i = 0; i < roots.length; i++) {
				 // fsv.isDrive(roots[i]) - 해당 경로의 파일 또는 디렉터리가 드라이브 형식이면 true를 반환
				 // fsv.getSystemTypeDescription(roots[i] - 해당 경로의 파일 또는 디렉터리에 대한 OS 레벨 타입 설명을 반환
				 if (fsv.isDrive(roots[i]) && (fsv.getSystemTypeDescription(roots[i])).indexOf("USB") != -1) {
					 foundDrives.add(roots[i]);
				 }
			 }
			 return foundDrives;
		 }
		 
		 return null;
	}
	
	// MAKE
	// **********************************************************************
	private static DicomEncodingOptions encOpts = DicomEncodingOptions.DEFAULT;
    private static RecordFactory recFact = new RecordFactory();
    /**
     * Nothing here sets this true, so the duplicate-instance lookups in addRecords are skipped and
     * every parsed file gets an instance record.
     */
    private static boolean checkDuplicate = false;
    /**
     * The DICOMDIR being written; addReferenceTo skips it so the index never references itself.
     */
    private static File dicomDirFile;
    private static File dicomDirDir;
    /**
     * After create, in and out point to the same DicomDirWriter, which both finds existing records
     * and adds new ones.
     */
    private static DicomDirReader in;
    private static DicomDirWriter out;

	
	
	/**
	 * Returns without work when destination is null or blank or source is null. Each non-blank
	 * source path is trimmed and walked recursively; an exception in one source stops the
	 * remaining ones, and closeDir always runs in finally.
	 */
	public static void makeDcmDir(List<String> source, String destination) {
		
		// exceptional condition
		if(destination == null || "".equals(destination.trim()) || source == null)
			return;
	
		try {
			// Writer
			dicomDirFile = new File(destination); // dicomDir file path
			create(dicomDirFile);
			
			for(String fullpath : source) {
			
				 if(!fullpath.trim().isBlank()) {
					 // Reader
					 dicomDirDir = new File(fullpath.trim()); // study or root path
					 addReferenceTo(dicomDirDir); 
				 }
				
			}
		}
		catch (Exception e) {
			log.trace("makeDir : " + e.getMessage());
			e.printStackTrace();
		}
		finally {
			closeDir();
		}
	}
	
	/*
	 * Create an empty DICOMDIR and open it for reading and writing
	 */
	protected static void create(File file) throws IOException {
        // The empty DICOMDIR gets a newly generated UID from UIDUtils.
        DicomDirWriter.createEmptyDirectory(file, UIDUtils.createUID(),
                null, null, null);
        in = out = DicomDirWriter.open(file);
        out.setEncodingOptions(encOpts);
    }
	
	/*
	 *  Input DICOM file
	 */
	protected static int addReferenceTo(File f) throws IOException {
		int n = 0;
		if(f.isDirectory()) {
			for(String s : f.list()) {
                n += addReferenceTo(new File(f,s));
            }
            return n;
		}
		if (f.equals(dicomDirFile)) 
            return 0;
		
		 DicomInputStream din = null;
         Attributes fmi;
         Attributes dataset;
        try {
            din = new DicomInputStream(f);
            // Bulk data is excluded and the dataset is read only up to PixelData, so pixel data is
            // never loaded while indexing.
            din.setIncludeBulkData(DicomInputStream.IncludeBulkData.NO);
            fmi = din.readFileMetaInformation();
            dataset = din.readDataset(-1, Tag.PixelData);
        }
        catch (IOException e) {
        	log.trace("failed to parse image" + f + " : " + e.getMessage());
			e.printStackTrace();
            // An unreadable or non-DICOM file counts as 0 and the walk goes on with the next file.
            return 0;
        }
        finally {
            if (din != null) {
                try {
                	din.close();
                }
                catch (Exception ignore) {
                	log.trace("DicomInputStream close : " + ignore.getMessage());
        			ignore.printStackTrace();
                }
            }
        }
        // Progress character: '.' normally, or 'F' when file meta information was missing and had
        // to be built from the dataset with Implicit VR Little Endian.
        char prompt = '.';
        if (fmi == null) {
        	fmi = dataset.createFileMetaInformation(
                    UID.ImplicitVRLittleEndian);
            prompt = 'F';
        }
        String iuid = fmi.getString(Tag.MediaStorageSOPInstanceUID, null);
        if (iuid == null) {
            log.trace("DICOM file '" + f + "' don't have Media Storage SOP Instance UID (0002, 0003)");
        }
        // toFileIDs turns f into the path components stored in the record, relative to the
        // DICOMDIR's directory.
        return addRecords(dataset, n, out.toFileIDs(f), prompt, iuid, fmi);
	}
	
	/**
	 * Builds the patient, study, series and instance hierarchy, reusing records already in the
	 * DICOMDIR. num starts at 0 for a file: the first image of a new patient adds four records and
	 * returns 4, while a second image in the same series adds only the instance and returns 1.
	 */
	private static int addRecords(Attributes dataset, int num, String[] fileIDs,
            char prompt, String iuid, Attributes fmi) throws IOException {
        String pid = dataset.getString(Tag.PatientID, null);
        String styuid = dataset.getString(Tag.StudyInstanceUID, null);
        String seruid = dataset.getString(Tag.SeriesInstanceUID, null);
        if (styuid != null) { // meta info.s, patient&study&series uid
            if (pid == null) { 
            	// A missing PatientID is filled with the study UID so the file can still be
            	// grouped; the prompt becomes 'P' if meta information was built, otherwise 'p'.
            	dataset.setString(Tag.PatientID, VR.LO, pid = styuid); //default patient id
            	prompt = (prompt == 'F') ? 'P' : 'p';
            }
            Attributes patRec = in.findPatientRecord(pid);
            if (patRec == null) {//if there's no same patid record, create new one.
                patRec = recFact.createRecord(RecordType.PATIENT, null,
                        dataset, null, null);
                out.addRootDirectoryRecord(patRec);
                num++;
            }
            Attributes studyRec = in.findStudyRecord(patRec, styuid);
            if (studyRec == null) {//if there's no same study uid record, create new one.
            	studyRec = recFact.createRecord(RecordType.STUDY, null,
                        dataset, null, null);
                out.addLowerDirectoryRecord(patRec, studyRec);
                num++;
            }
            // With a study UID but no series UID, only patient and study records can be added and
            // no instance record is written.
            if (seruid != null) {//series uid 
                Attributes seriesRec = in.findSeriesRecord(studyRec, seruid);
                if (seriesRec == null) {//if there's no same series uid record, create new one.
                	seriesRec = recFact.createRecord(RecordType.SERIES, null,
                            dataset, null, null);
                    out.addLowerDirectoryRecord(studyRec, seriesRec);
                    num++;
                }
                if ( iuid != null && checkDuplicate ) {//check duplication.
                    Attributes instRec = in.findLowerInstanceRecord(seriesRec,
                            false, iuid);
                    if (instRec != null) {
                        System.out.print('-');
                        return 0;
                    }
                }
                Attributes instRec = recFact.createRecord(dataset, fmi,
                        fileIDs);
                out.addLowerDirectoryRecord(seriesRec, instRec);
                num++;
            }
        } else {
	        if (iuid != null && checkDuplicate) {
	            if (in.findRootInstanceRecord(false, iuid) != null) {
	                System.out.print('-');
	                return 0;
	            }
	        }
            Attributes instRec = recFact.createRecord(dataset, fmi, fileIDs);
            out.addRootDirectoryRecord(instRec);
            prompt = (prompt == 'F') ? 'R' : 'r';
            num++;
        }
        // One character per indexed file is printed to standard output as progress.
        System.out.print(prompt);
        return num;
    }

	 /**
	  * Since in and out are the same object, closing in also closes the writer; both are nulled so
	  * the next create starts fresh.
	  */
	 protected static void closeDir() {
	        if (in != null) {
	            try {
	                in.close();
	            } catch (IOException ignore) {
	            	log.trace("closeDir : " + ignore.getMessage());
        			ignore.printStackTrace();
	            }
	        }
	        in = out = null;
	    }
	// 	**********************************************************************
	public static boolean isNullOrEmpty(String... strs) {
		for(String str : strs) {
			if(str == null || "".equals(str.trim())) 
				return true; 
		}
		return false;
	}
	
	
	
	/**
	 * Recreates the tree under target using paths relative to source, e.g. <source>/lib/x.jar goes
	 * to <target>/lib/x.jar, skipping cdburn directories and the listed log and lock files.
	 */
	public static void copyFolder(Path source, Path target, CopyOption... options) throws IOException {
		
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			
			
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException{
				// Path.endsWith compares whole name elements, so this matches a directory named
				// exactly cdburn and skips everything inside it.
				if(dir.endsWith("cdburn"))
					return FileVisitResult.SKIP_SUBTREE;
				
				Files.createDirectories(target.resolve(source.relativize(dir)));
				return FileVisitResult.CONTINUE;
			}
			
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				
				// not copy current file, warning file, log file
				if(file.endsWith("fine.txt")		|| 
				   file.endsWith("fine.txt.lck")	||
				   file.endsWith("log.txt")			||
				   file.endsWith("log.txt.lck")		||
				   file.endsWith("warning.txt")		||
				   file.endsWith("warning.txt.lck")	
						) 
				{
					return FileVisitResult.CONTINUE;	
				}
				
				// The options come from the caller; copyMViewer passes REPLACE_EXISTING so
				// existing files are overwritten.
				Files.copy(file, target.resolve(source.relativize(file)), options);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	/**
	 * Copies the working directory into destination; returns false after logging any failure, and
	 * files already copied by then stay in place.
	 */
	public static boolean copyMViewer(String destination) {
		
		String sdir = System.getProperty("user.dir").replace("\\", "/"); 
		log.trace("Source Dir : " + sdir);

		Path pathSource = Paths.get(sdir);
		Path pathDestination = Paths.get(destination);
		
		try {
			copyFolder(pathSource, pathDestination, StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Exception ex) {
			log.trace("copy mView : " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Copies four launch files from the cdburn folder under the working directory to the
	 * destination root; the first failed copy stops the rest and the method returns false.
	 */
	public static boolean copyRootfiles(String destination) {
		
		String sdir = System.getProperty("user.dir").replace("\\", "/"); 
		log.trace("Source Dir : " + sdir);

		try {
			Path file = Paths.get(sdir, "cdburn", "autorun.inf");
			Path target = Paths.get(destination, "autorun.inf");
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			
			file = Paths.get(sdir, "cdburn", "mView.ico");
			target = Paths.get(destination, "mView.ico");
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			
			file = Paths.get(sdir, "cdburn", "run.cmd");
			target = Paths.get(destination, "run.cmd");
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			
			file = Paths.get(sdir, "cdburn", "copy_n_run.cmd");
			target = Paths.get(destination, "copy_n_run.cmd");
			Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
			
			return true;
			
		} catch (Exception ex) {
			log.trace("copy root : " + ex.getMessage());
			ex.printStackTrace();
			return false;
		}
		
	}
}
