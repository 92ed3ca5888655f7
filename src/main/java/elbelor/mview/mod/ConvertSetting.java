/*
 * Holds how a displayed image should be exported (capture type, size, included parts and output
 * format), stores that choice as a small JSON string, builds a timestamped target path from it,
 * and writes an RGB image out as a DICOM file. Settings come in through loadFromConfig, which
 * resets to defaults and then applies whatever keys the JSON holds. They go out through
 * saveToConfig. getTargetPath reads captureType and captureOutput to pick the filename suffix and
 * extension. BufferedImage2dcm ignores these settings: it copies patient and study fields from the
 * study model, lists the study's images as references, and appends the pixel bytes.
 */
package elbelor.mview.mod;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EnumSet;

import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.Enums;
import elbelor.dcm.DcmDataSet;
import elbelor.img.ImgProc;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.StudyModel;
import elbelor.util.JsonUtil;
import elbelor.util.SysUtil;

import org.dcm4che3.data.Attributes;
import org.dcm4che3.data.Sequence;
import org.dcm4che3.data.Tag;
import org.dcm4che3.data.UID;
import org.dcm4che3.data.VR;
import org.dcm4che3.io.DicomOutputStream;
import org.dcm4che3.util.UIDUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertSetting {
	
	protected static Logger log = LoggerFactory.getLogger(ConvertSetting.class);
	
	//
	// property
	//
	protected Enums.CaptureType captureType = Enums.CaptureType.currentRaw;
	protected Enums.CaptureSize captureSize = Enums.CaptureSize.image;
	/**
	 * Defaults to every CaptureInclude value; fromJson replaces the whole set rather than merging
	 * into it.
	 */
	protected EnumSet<Enums.CaptureInclude> captureIncludes = EnumSet.allOf(Enums.CaptureInclude.class);
	protected Enums.CaptureOutput captureOutput = Enums.CaptureOutput.png;
	
	
	//
	// methods
	//
	private void initalize() {
		// Same values as the field initializers; fromJson calls this first so keys missing from
		// the JSON fall back to these defaults instead of keeping earlier values.
		captureType = Enums.CaptureType.currentRaw;
		captureSize = Enums.CaptureSize.image;
		captureIncludes = EnumSet.allOf(Enums.CaptureInclude.class);
		captureOutput = Enums.CaptureOutput.png;
	}
	
	
	public Enums.CaptureType getCaptureType() {
		return captureType;
	}
	public void setCaptureType(Enums.CaptureType captureType) {
		this.captureType = captureType;
	}
	
	/**
	 * True only for the two raw types, while isCapture covers the two cell types; a type outside
	 * these four makes both false, and getTargetPath then adds no suffix.
	 */
	public boolean isConvert() {
		if(this.captureType==Enums.CaptureType.currentRaw  || this.captureType==Enums.CaptureType.allRaw) {
			return true;
		}
		return false;
	}
	
	public boolean isCapture() {
		if(this.captureType==Enums.CaptureType.currentCell || this.captureType==Enums.CaptureType.allCell) {
			return true;
		}
		return false;
	}
	
	public Enums.CaptureSize getCaptureSize() {
		return captureSize;
	}
	public void setCaptureSize(Enums.CaptureSize captureSize) {
		this.captureSize = captureSize;
	}
	public EnumSet<Enums.CaptureInclude> getCaptureIncludes() {
		return captureIncludes;
	}
	public void setCaptureIncludes(EnumSet<Enums.CaptureInclude> captureIncludes) {
		this.captureIncludes = captureIncludes;
	}
	public Enums.CaptureOutput getCaptureOutput() {
		return captureOutput;
	}
	public void setCaptureOutput(Enums.CaptureOutput captureOutput) {
		this.captureOutput = captureOutput;
	}
	
	public String getTargetPath(DicomImage dcmImg) {
		
		// A null image yields an empty string rather than a path, so callers must check for it
		// before writing.
		if (dcmImg==null) return "";
		
		// Uses the last configured convert directory, or else a Convert folder under the working
		// directory, with backslashes turned into forward slashes.
		String path = Config.getInstance().getString("mView/lastpath/convert");
		if (path.isBlank()) {
			path = System.getProperty("user.dir").replace("\\","/")+"/Convert/";
		}
		path=SysUtil.validPathname(path);
		
		File fdir = new File(path);
		// Creates the directory chain up front; the result of mkdirs is ignored, so a directory
		// that already exists causes no error.
		fdir.mkdirs();
		
		String strDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
		
		// The name takes the form
		// <yyyyMMddHHmmss>_converted_<PatientID>_<PatientName>_<SOPInstanceUID>.png for a raw type
		// with PNG output.
		if (isConvert()) strDate = strDate + "_converted";
		if (isCapture()) strDate = strDate + "_captured";
		
		String strInfo = "";
		
		DcmDataSet ds=dcmImg.getDs();
		if (ds!=null) {
			// Missing tags become empty strings; with no dataset at all the info part is empty,
			// giving a name like <stamp>_converted_.png.
			strInfo = ds.findValue("PatientID", "") + "_" + ds.findValue("PatientName", "") + "_" + ds.findValue("SOPInstanceUID", "");
		}
		
		// get extenstion by capture output
		String strExt="dat";
		
		// DICOM and upload outputs are both written as DICOM and so share the dcm extension; any
		// output not named here keeps dat.
		if (getCaptureOutput()==Enums.CaptureOutput.dicom || getCaptureOutput()==Enums.CaptureOutput.upload) {
			strExt = "dcm";
		}else if(getCaptureOutput()==Enums.CaptureOutput.png) {
			strExt = "png";
		}else if(getCaptureOutput()==Enums.CaptureOutput.jpeg) {
			strExt = "jpg";
		}
		
		// The base path may use forward slashes while the pieces are joined with a backslash;
		// validPathname is applied to the combined string.
		return SysUtil.validPathname(String.format("%s\\%s_%s.%s", path, strDate, strInfo, strExt));
	}
	
	public boolean loadFromConfig(String data) {
		// Null or blank input resets to defaults and returns false; a parse failure is only traced
		// and returns false, leaving fields unchanged if it happens before fromJson runs.
		if((data==null) || data.isBlank()) {
			log.trace("Convert Setting load failed. string data is empty");
			this.initalize();
			return false;
		}
		try {
			// The cast throws if the text parses to something other than an object, such as an
			// array; the catch turns that into false.
			JsonObject jsonobject = (JsonObject)JsonParser.parseString(data);
			return this.fromJson(jsonobject);
		}catch(Exception e) {
			log.trace("Convert Setting load failed.", e);
		}
		return false;
	}
	
	public String saveToConfig() {
		Gson gson = JsonUtil.createGson();
		return gson.toJson(this.toJson());
	}
	
	/**
	 * Writes each enum through toString, which fromJson reads back through getType and
	 * fromEnumSetString; the Version key is written but fromJson never reads it. Synchronized with
	 * fromJson so a save and a load on one instance do not interleave.
	 */
	private synchronized JsonObject toJson() {
		JsonObject object = new JsonObject();
		object.addProperty("Version", "1");
		object.addProperty("Type", this.captureType.toString());
		object.addProperty("Size", this.captureSize.toString());
		object.addProperty("Includes", Enums.CaptureInclude.toEnumSetString(this.captureIncludes));
		object.addProperty("Output", this.captureOutput.toString());
		
		return object;
	}
	
	private synchronized boolean fromJson(JsonObject data) {
        boolean bUpdate = false;
        if(data==null) {
        	log.trace("GlobalSet fromJson : JsonObject is null");
        	return false;
        }
        initalize();
        
        if(data.has("Type")) {
        	this.captureType=Enums.CaptureType.getType(data.get("Type").getAsString());
        	bUpdate=true;
        }
        
        if(data.has("Size")) {
        	this.captureSize=Enums.CaptureSize.getType(data.get("Size").getAsString());
        	bUpdate=true;
        }
        
        if(data.has("Includes")) {
        	this.captureIncludes=Enums.CaptureInclude.fromEnumSetString(data.get("Includes").getAsString());
        	bUpdate=true;
        }
        
        if(data.has("Output")) {
        	this.captureOutput=Enums.CaptureOutput.getType(data.get("Output").getAsString());
        	bUpdate=true;
        }
        // True if at least one known key was present; an object with none of them leaves the
        // defaults in place and returns false.
        return bUpdate;
    }
	
	
	/**
	 * Returns false without writing when the model, series UID or image is missing, or when the
	 * file write fails; unparseable study date or time only falls back to the raw strings.
	 */
	public boolean BufferedImage2dcm(StudyModel smo, String strSeriesUid, int maxSeriesNo, BufferedImage bi, String strDCMpath){
		
		if(smo==null) {
			log.trace("BufferedImage2dcm : smo is null");
			return false;
		}
		
		if(strSeriesUid==null || strSeriesUid.isBlank()) {
			log.trace("BufferedImage2dcm : series uid is empty");
			return false;
		}
		
		if(bi==null) {
			log.trace("BufferedImage2dcm : bufferedimage is empty");
			return false;
		}
		
		// Create a new DICOM dataset-> byte[] data
		Attributes dcm = new Attributes();
		
		// set tag 
        dcm.setString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 192");
        dcm.setString(Tag.PatientID, VR.LO, smo.getPid());
        dcm.setString(Tag.PatientName, VR.PN, smo.getPnm());
        dcm.setString(Tag.PatientBirthDate, VR.DA, smo.getBirthdate());
        dcm.setString(Tag.PatientSex, VR.CS, smo.getSex());
        // StudyDate 작업. 바뀌어 것 보정
        String sdate=smo.getStddt();
        String stime=smo.getStdtm();
        // The model date is expected as yyyy-MM-dd and stored without dashes as yyyyMMdd; text
        // that does not parse is stored unchanged.
        SimpleDateFormat format =  new SimpleDateFormat ("yyyy-MM-dd");
        SimpleDateFormat format2 =  new SimpleDateFormat ("yyyyMMdd");
        try{
        	Date date=format.parse(sdate);
        	dcm.setString(Tag.StudyDate, VR.DA, format2.format(date));
      	}catch(Exception e) {
      		e.printStackTrace();
      		dcm.setString(Tag.StudyDate, VR.DA, sdate);
      	}
        // Time is expected as HH:mm and written with zero seconds and fraction, e.g. 09:30 becomes
        // 093000.000000.
        format =  new SimpleDateFormat ("HH:mm");
        format2 =  new SimpleDateFormat ("HHmmss.000000");
        try{
        	Date time=format.parse(stime);
        	dcm.setString(Tag.StudyTime, VR.TM, format2.format(time));
      	}catch(Exception e) {
      		e.printStackTrace();
      		dcm.setString(Tag.StudyTime, VR.TM, stime);
      	}
        dcm.setString(Tag.ReferringPhysicianName, VR.PN, smo.getRefPhysicianName());
        dcm.setString(Tag.AccessionNumber, VR.SH, smo.getAcsno());
        dcm.setString(Tag.StudyInstanceUID, VR.UI, smo.getStdinstuid());
        dcm.setString(Tag.SeriesInstanceUID, VR.UI, strSeriesUid);
        
        // A new SOP instance UID is generated on every call, so each exported file gets its own
        // instance identity within the given series.
        String strSopIUid = UIDUtils.createUID();
        dcm.setString(Tag.SOPInstanceUID, VR.UI, strSopIUid);
        // One above the highest existing series number, but at least 1: maxSeriesNo 4 gives 5,
        // while 0 or -1 give 1, as does Integer.MAX_VALUE, whose +1 wraps negative.
        dcm.setString(Tag.SeriesNumber, VR.IS, Integer.toString(Math.max(maxSeriesNo+1,1)));
        
        dcm.setString(Tag.Modality, VR.CS, "OT");
        dcm.setString(Tag.OperatorsName, VR.PN, smo.getOperatorName());
        dcm.setString(Tag.Manufacturer, VR.LO, smo.getManufacturer());
        dcm.setString(Tag.ConversionType, VR.CS, "SYN");
        dcm.setString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.7");
        dcm.setString(Tag.InstanceNumber, VR.IS, "1");
        
        // set secondary header and title
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String strTitle = "Image " + smo.getPid() + " " + smo.getPnm() + " " + timeStamp;
        
        dcm.setString(Tag.DocumentTitle, VR.ST, strTitle);
        dcm.setString(Tag.BurnedInAnnotation, VR.CS, "YES");
        
        // Reference sequences are built only when the study model has an image list.
        if(smo.getSis()!=null && smo.getSis().getSims()!=null) {
            String prevSrsUID="Undefined";
            
            Sequence seqRefSrs = dcm.newSequence(Tag.ReferencedSeriesSequence, 0);
            Sequence seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
            
            Attributes attRefSrsItem = new Attributes();
            for(SeriesImageModel sim:smo.getSis().getSims()) {
            	DcmDataSet ds=sim.getDs();
            	
            	// Each image's dataset is dereferenced directly, so every SeriesImageModel in the
            	// list needs one.
            	String srsUID=ds.findValue("SeriesInstanceUID", "");
            	// A new series item starts whenever the series UID differs from the previous
            	// image's, grouping consecutive runs; interleaved series in the list produce
            	// repeated series items.
            	if(!srsUID.equals(prevSrsUID)) {
            		prevSrsUID=srsUID;
            		attRefSrsItem = new Attributes();
            		attRefSrsItem.setString(Tag.SeriesInstanceUID, VR.UI, srsUID);

            		seqRefImg = attRefSrsItem.newSequence(Tag.ReferencedImageSequence, 0);
            		seqRefSrs.add(attRefSrsItem);
            	}
            	
            	Attributes attRefImgItem = new Attributes();
            	
            	attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
            	attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
            	
            	seqRefImg.add(attRefImgItem);
            }
            
            // Also lists every image in one flat top-level sequence, reusing the variable now that
            // the per-series loop is done.
            seqRefImg = dcm.newSequence(Tag.ReferencedImageSequence, 0);
            for(SeriesImageModel sim:smo.getSis().getSims()) {
            	DcmDataSet ds=sim.getDs();
	        	
	        	Attributes attRefImgItem = new Attributes();
	        	
	        	attRefImgItem.setString(Tag.SOPClassUID, VR.UI, ds.findValue("SOPClassUID", ""));
	        	attRefImgItem.setString(Tag.SOPInstanceUID, VR.UI, ds.findValue("SOPInstanceUID", ""));
	        	
	        	seqRefImg.add(attRefImgItem);
	        }
        }
        
        // image processing
        BufferedImage bi_conv = ImgProc.convert(bi, BufferedImage.TYPE_3BYTE_BGR);
        
        dcm.setString(Tag.PhotometricInterpretation, VR.CS, "RGB");
        dcm.setInt(Tag.SamplesPerPixel, VR.US, new int[] { 3 });	        
        dcm.setInt(Tag.Rows, VR.US, new int[] { bi_conv.getHeight() });
        dcm.setInt(Tag.Columns, VR.US, new int[] { bi_conv.getWidth() });
        dcm.setInt(Tag.BitsAllocated, VR.US, new int[] { 8 });
        dcm.setInt(Tag.BitsStored, VR.US, new int[] { 8 });
        dcm.setInt(Tag.HighBit, VR.US, new int[] { 7 });
        dcm.setInt(Tag.PixelRepresentation, VR.US, new int[] { 0 });
        // cf. BufferedImage -> R, G, B 순
        
        dcm.setDate(Tag.InstanceCreationDate, VR.DA, new Date());
        dcm.setDate(Tag.InstanceCreationTime, VR.TM, new Date());
        
        // Fill a byte array with the RGB pixel data
        byte[] pixelData = new byte[bi_conv.getHeight() * bi_conv.getWidth() * 3]; 
        
        int index = 0;
        for (int y = 0; y < bi_conv.getHeight(); y++) {
        	for (int x = 0; x < bi_conv.getWidth(); x++) {
        		// getRGB returns packed ARGB, so shifts of 16 and 8 give red and green and the low
        		// byte is blue; alpha is dropped. Samples interleave row by row, so a 2x1 image
        		// gives R0 G0 B0 R1 G1 B1.
        		int rgb = bi_conv.getRGB(x, y);
	    		pixelData[index++] = (byte) ((rgb >> 16) & 0xFF); // Red
	    		pixelData[index++] = (byte) ((rgb >> 8) & 0xFF); // Green
	    		pixelData[index++] = (byte) (rgb & 0xFF); // Blue
        	}
        }

        // Set the pixel data in the DICOM dataset
        dcm.setBytes(Tag.PixelData, VR.OB, pixelData);
        
        // Write the DICOM dataset to a file using DicomOutputStream
        try(DicomOutputStream dos = new DicomOutputStream(new File(strDCMpath))){
	        // File meta information declares the explicit VR little endian transfer syntax for the
	        // uncompressed pixel bytes set above.
	        dos.writeDataset(dcm.createFileMetaInformation(UID.ExplicitVRLittleEndian), dcm);
	    } catch (Exception e) {
	    	// Write failures are logged at warn level and reported to the caller as false.
	    	log.warn("BufferedImage2dcm : DicomOutputStream failed", e);
	    	return false;
	    }
        return true;
	}
}
