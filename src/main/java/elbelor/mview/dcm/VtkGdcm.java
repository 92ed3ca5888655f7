/*
 * Reads every regular file directly inside one folder as a single series through the VTK GDCM
 * reader and returns the image data it produces.
 */
package elbelor.mview.dcm;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkGDCMImageReader;
import vtk.vtkImageData;
import vtk.vtkStringArray;

/**
 * 用VTK读取DICOM文件
 */
public class VtkGdcm {
	protected static Logger log = LoggerFactory.getLogger(VtkGdcm.class);
	
    public static vtkImageData Read(String pathToLoad){  
        File dir = new File(pathToLoad);
        String filePath;
        vtkStringArray files = new vtkStringArray();
     
        // Files are fed to the reader in listFiles order without sorting, and subfolders are
        // ignored.
        for (File file : dir.listFiles()){
            if (file.isFile()){
                // No separator is inserted, so pathToLoad must end with one, e.g. "/data/ct/" +
                // "a.dcm".
                filePath = pathToLoad + file.getName();
    			log.trace("File: " + filePath);
                files.InsertNextValue(filePath);
            }
        }
     
        vtkGDCMImageReader reader = new vtkGDCMImageReader();
        reader.SetFileNames(files);
        reader.Update();   
        // The output is taken before the reader is deleted; only files and reader are deleted
        // here, not the returned image.
        vtkImageData img = reader.GetOutput();
     
        //memory cleaning
        files.Delete();
        reader.Delete();
     
        return img;
    }
}
