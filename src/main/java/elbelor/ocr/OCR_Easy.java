/*
 * Runs OCR by posting images to an EasyOCR HTTP service and reading its JSON "Text" array.
 * doOCR4Search checks that a target process is configured, then captures the screen via
 * OCREngine.capture. It sends the captured region through process, saves the text as the patient
 * id search setting, and optionally stores snapshots. Its failures become JavaFX alerts queued
 * with Platform.runLater plus an empty return. doOCRBatched sends a whole list of images in one
 * request and builds one string per response entry.
 */
package elbelor.ocr;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javafx.application.Platform;

import elbelor.cmn.Config;
import elbelor.etc.Triple;
import elbelor.fx.MyFxAlert;
import elbelor.net.HttpPostMessenger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OCR_Easy implements OCR_Base
{
	protected static Logger log = LoggerFactory.getLogger(OCR_Easy.class);
	
	/**
	 * Read when the instance is created; checkConnection, doOCRBatched and geturl use this value,
	 * while process reads the same key again on every call.
	 */
	String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect" );
	String apiOcr = "/ocr/common/batched-easyocr-en";

	@Override
	public String doOCR4Search( String user_id ) {
		Config cfg = Config.getInstance();

		String process = cfg.getString( "mView/ocr/capture/pid/targetprocess" );

		// Without a configured target process there is nothing to capture, so the method returns
		// "" before touching the screen.
		if( process == null || process.equals("") ) {
			Platform.runLater( () -> MyFxAlert.showErrBox( "OCR Search failed.\nOCR process and area are not set.\nClick the OCR Patient ID button to set." ) );
			return "";
		}

		try 
		{
			Triple<BufferedImage, String, BufferedImage> bis = OCREngine.capture();
			// The first element is saved as the full source image, the second is placed inside the
			// snapshot prefix, and the third is the region actually sent for recognition; the
			// first and third must both be present.
			if( bis == null || bis.getFirst() == null || bis.getThird() == null ) {
				log.warn( "Failed to capture screen for OCR." );
				Platform.runLater( () -> MyFxAlert.showErrBox( "OCR Search failed.\nFailed to capture screen for OCR." ) );
				return "";
			}

			BufferedImage captured = bis.getThird(); 

			// do OCR

			final String retString = process(  captured );
			// A blank result counts as a failure just like null, so whitespace-only OCR output
			// never overwrites the saved patient id.
			if( retString == null || retString.isBlank() ) { 
				if( cfg.getBoolean( "mView/ocr/storecapture", false ) ) {
					OCR_Base.storeCaptured( "easyOCR(" + bis.getSecond() + ")_doOCR4Search_OCRfailed", retString, bis.getFirst(), captured, null, null );
				}
					
				log.warn( "Failed to OCR." );
				Platform.runLater( () -> MyFxAlert.showErrBox( "OCR Search failed.\nFailed to OCR." ) );
				return "";
			}

			log.trace( "easyocr read text - {}", retString );
			// The recognized text is written to mView/search/patientid and the configuration is
			// saved before returning, so the value persists beyond this call.
			cfg.setString( "mView/search/patientid", retString );
			cfg.Save( null );
			
			if( cfg.getBoolean( "mView/ocr/storecapture", false ) ) {
				OCR_Base.storeCaptured( "easyOCR(" + bis.getSecond() + ")_doOCR4Search_OCRsucceeded", retString, bis.getFirst(), captured, null, null );
			}

			return retString;
		} 
		catch( Exception e ) 
		{
			log.trace( "doOCR4Search failed", e );
			Platform.runLater( () -> MyFxAlert.showErrBox( "OCR Search failed.\n" + e.getLocalizedMessage() ) );
			return "";
		}
	}

	/**
	 * Sends a single image, so only element 0 of "Text" is read. If that element is an array, each
	 * entry is trimmed and concatenated with no separator, e.g. ["AB", "12"] gives AB12. An object
	 * or primitive is used as its JSON text, so "AB12" with quotes loses them through trimString.
	 * A JsonNull element matches no branch and yields "".
	 */
	protected String process(BufferedImage img ) throws Exception 
	{
		String addressOCR = Config.getInstance().getString("common/server/OCR/easy/connect" );
		String apiOcr = "/ocr/common/batched-easyocr-en";
		
		HttpPostMessenger _iPostOcr = new HttpPostMessenger( addressOCR, apiOcr );
		JsonObject response = _iPostOcr.requestPostFiless( Arrays.asList( img ) ).getResultAsJsonObject();
		
		log.trace( "easy ocr response : {}", response );
		if( response != null && response.has( "Text" ) ) {
			JsonArray strings = response.get( "Text" ).getAsJsonArray();
			
			if( strings != null && !strings.isEmpty() ) {
				StringJoiner sj = new StringJoiner( "" );
				if( strings.isJsonArray() ) {
					JsonElement elmStrings = strings.get( 0 );
					if( elmStrings.isJsonArray() ) {
						JsonArray jsaString = elmStrings.getAsJsonArray();
						for( int n=0; n<jsaString.size(); n++ )
							sj.add( OCR_Base.trimString( jsaString.get(n).getAsString().trim() ) );
					}
					else if( elmStrings.isJsonObject() )  {
						JsonObject jsoString = elmStrings.getAsJsonObject();
						sj.add( OCR_Base.trimString( jsoString.toString() ) );
					}
					else if( elmStrings.isJsonPrimitive() ) {
						sj.add( OCR_Base.trimString( elmStrings.toString() ) );
					}
				}
				return sj.toString();
			}
		}
		log.warn( "easy ocr failed. response is empty" );
		return "";
	} 

	@Override
	public List<String> doOCRBatched( String user_id, List<BufferedImage> list ) {
		List<String> result = new ArrayList<>();
		
		HttpPostMessenger _iPostOcr = new HttpPostMessenger( addressOCR, apiOcr );
		JsonObject response = _iPostOcr.requestPostFiless( list ).getResultAsJsonObject();

		log.trace( "easy ocr doOCRBatched response : {}", response );
		if( response != null && response.has( "Text" ) ) {
			JsonArray strings = response.get( "Text" ).getAsJsonArray();

			if( strings != null && !strings.isEmpty() ) {
				if( strings.isJsonArray() ) {
					for( int m=0; m<strings.size(); m++ ) 
					{
						JsonElement elmStrings = strings.get( m );
						if( elmStrings.isJsonArray() ) {
							StringJoiner sj = new StringJoiner( "" );
							JsonArray jsaString = elmStrings.getAsJsonArray();
							for( int n=0; n<jsaString.size(); n++ )
								sj.add( OCR_Base.trimString( jsaString.get(n).getAsString().trim() ) );
							result.add( sj.toString() );
						}
						else if( elmStrings.isJsonObject() )  {
							JsonObject jsoString = elmStrings.getAsJsonObject();
							result.add( OCR_Base.trimString( jsoString.toString() ) );
						}
						else if( elmStrings.isJsonPrimitive() ) {
							result.add( OCR_Base.trimString( elmStrings.toString() ) );
						}
					}
				}
				return result;
			}
		}
		log.warn( "easy ocr doOCRBatched failed. response is empty" );
		return result;
	}

	@Override
	public boolean checkConnection() {
		// A new messenger is built for every check, using the address read at construction.
		HttpPostMessenger _iPostOcr = new HttpPostMessenger( addressOCR, apiOcr );
		return _iPostOcr.checkConnection();
	}

	@Override
	public String geturl() {
		// Plain concatenation, so the configured address must not end with a slash or the path
		// will contain two.
		return addressOCR + apiOcr;
	}
}
