/*
 * Defines what every OCR back end provides: recognizing a screen capture for patient search,
 * recognizing a batch of images, checking that its server is reachable, and reporting its
 * endpoint. Two static helpers are shared by the implementations. storeCaptured writes debug
 * snapshots of OCR input images into a cache subfolder and prunes old files there. trimString
 * cleans up each recognized fragment.
 */
package elbelor.ocr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.img.ImgProc;
import elbelor.util.EtcUtil;
import elbelor.util.SysUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface OCR_Base
{
	static Logger log = LoggerFactory.getLogger(OCR_Base.class);
	
	String doOCR4Search( String user_id );

	List<String> doOCRBatched( String user_id, List<BufferedImage> list );
	
	boolean checkConnection();
	
	String geturl();
	
	/**
	 * Each file name is a timestamp, then the sanitized prefix and recognized text, then a suffix
	 * naming the image stage. Null images are skipped, and the preprocessed image is written only
	 * when mView/ocr/preprocess is enabled. Any exception is logged at trace level and not
	 * rethrown, so a failed snapshot never reaches the caller.
	 */
	public static void storeCaptured( String prefix, String strRecogText, BufferedImage source, BufferedImage captured, BufferedImage preProcessed, BufferedImage binarized ) {	
	    try 
		{
			String storedir = Config.getInstance().getString( "mView/file/cache/dir", "c:\\pacsdata" ) + "\\OcrCapture";
			String curdate = LocalDateTime.now().format( DateTimeFormatter.ofPattern( "yyyyMMdd_HHmmss" ) );

			prefix = SysUtil.validFilename( prefix );
			strRecogText = SysUtil.validFilename( strRecogText );
			
			File theDir = new File( storedir );
			// The result of mkdirs is ignored, so an existing folder is fine; a real creation
			// failure shows up later when a save throws.
			theDir.mkdirs();
			
			if( source != null ) {
				String storeFile = storedir + "\\" + curdate + "_" + prefix + "_" + strRecogText + "_source.jpg";			
				ImgProc.saveImgFile( source, "jpg", storeFile  );
			}
			
			if( captured != null ) {
				String storeFile = storedir + "\\" + curdate + "_" + prefix + "_" + strRecogText + "_captured.png";			
				ImgProc.saveImgFile( captured, "png", storeFile  );
			}
			
			if( binarized != null ) {
				String storeFile = storedir + "\\" + curdate + "_" + prefix + "_" + strRecogText + "_binarized.png";			
				ImgProc.saveImgFile( binarized, "png", storeFile  );
			}
			
			if( Config.getInstance().getBoolean( "mView/ocr/preprocess", false ) && preProcessed != null ) {
				String storeFile = storedir + "\\" + curdate + "_" + prefix + "_" + strRecogText + "_preprocessed.png";			
				ImgProc.saveImgFile( preProcessed, "png", storeFile  );
			}
				
			// Pruning runs after every store, so the folder is trimmed each time snapshots are
			// taken.
			EtcUtil.removeOldDateFiles( storedir + "\\", 30 );	
		}
		catch( Exception e )
		{
			log.trace( "doOCR - store capture failed.", e );
		}
	}

	/**
	 * Strips surrounding whitespace, then at most one leading "[" and one trailing "]", then at
	 * most one leading and one trailing quote, in that order. For example, ["AB12"] with spaces
	 * around it becomes AB12, while "[AB]" becomes [AB] because the bracket checks run before the
	 * quotes are removed. A null argument throws NullPointerException at strip.
	 */
	public static String trimString( String org ) {
		String result;
		result = org.strip();
		if( result.startsWith( "[" ) )
			result = result.substring( 1 );
		if( result.endsWith( "]" ) )
			result = result.substring( 0, result.length()-1 );
		if( result.startsWith( "\"" ) )
			result = result.substring( 1 );
		if( result.endsWith( "\"" ) )
			result = result.substring( 0, result.length()-1 );
		return result;
	}
}
