/*
 * Batch tools that walk a source folder tree and write results into a mirrored target tree. DICOM
 * files are either rendered to JPEG, or passed through a fixed gray map, rescaled and saved back
 * as DICOM; in both cases each file goes through DcmVtkLib, and only the first image from loadImgs
 * is used. autoCropUSArea sends each readable image through autoCrop, which finds content borders,
 * decides between one and two panels, and pads the rectangle via _getRcWOAnnote; cropImage then
 * cuts each rectangle out. cutWidth and cutHeight are shared by autoCrop and autoCropUSArea to
 * decide which crops count as successful. divideFiles copies files round-robin into numbered
 * sibling folders.
 */
package elbelor.mview.dcm;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;

import elbelor.cmn.DicomImage;
import elbelor.dcm.DcmVtkLib;
import elbelor.geom.Rc;
import elbelor.img.ImgProc;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each batch method walks dirFrom recursively and mirrors subfolder names under dirTo, joining
 * paths with this platform's separator. dirFrom must be an existing directory.
 */
public class DcmFileConverter {
	protected static Logger log = LoggerFactory.getLogger(DcmFileConverter.class);
	/**
	 * Expected crop size; autoCropUSArea treats any rectangle not exactly cutWidth by cutHeight as
	 * failed and saves the whole image under Error instead.
	 */
	private static int cutWidth = 300;
	private static int cutHeight = 300;

	/**
	 * 批量将DCM文件转换为JPG格式
	 * 保持目录结构，目标文件已存在时跳过
	 * @param dirFrom
	 * @param dirTo
	 */
	public static void convertDcm2JpgRecursive(File dirFrom, File dirTo) {
		// get the JPEG writer
	    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();

	    // Explicit mode with quality 1 asks the JPEG writer for its highest quality; each
	    // recursive call builds and disposes its own writer.
	    ImageWriteParam params = writer.getDefaultWriteParam();
	    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    params.setCompressionQuality(1f);
	    
	    for(File f : dirFrom.listFiles()) {
	    	if(f.isDirectory())
	    		convertDcm2JpgRecursive(f, new File(dirTo.getAbsolutePath()+File.separator+f.getName()));
	    	else {
	    		// Extension is stripped and ".jpg" appended, e.g. "scan.dcm" becomes
	    		// dirTo/scan.jpg; an existing output is skipped, so a rerun only processes files
	    		// that are still missing.
	    		File outFile = new File(dirTo.getAbsolutePath()+File.separator+FilenameUtils.removeExtension(f.getName())+".jpg");
	    		if(outFile.exists())
	    			log.trace(outFile+" already exists.");
	    		else {
	    	    	DcmVtkLib dcmVtk = new DcmVtkLib();
	    	    	
	    	    	dcmVtk.setFile(f);

	    	    	// Files DcmVtkLib rejects are skipped before any folder is made, so a subtree
	    	    	// with no valid files gets no output folder.
	    	    	if(!dcmVtk.isValid())
	    	    		continue;
	    	    	
	    	    	if(!dirTo.exists()) {
		        	    try {
		        	    	//创建目标路径
		        	    	dirTo.mkdirs();
		    		    	log.trace("Folder created.");
		        	    }
		        	    catch(Exception se) {
		    		    	log.trace("Folder created : " + se.getMessage());
		        	    	se.printStackTrace();
		        	    }
	    	    	}
	    	    	
	    	    	// Only the first image returned by loadImgs is written out.
	    	    	DicomImage dcmImg = dcmVtk.loadImgs(null).get(0);
	    	    	
	    		    // writes the file with given compression level
	    		    // from your JPEGImageWriteParam instance
	    	    	try (FileImageOutputStream ios = new FileImageOutputStream(outFile)) {
	    				// The one writer is rebound to each new stream; try-with-resources closes
	    				// the stream after every write, and an IOException only skips this file.
	    				writer.setOutput(ios);
	    	    		writer.write(null, new IIOImage(dcmImg.getBi(), null, null), params);
	    	    		
	    		    	log.trace(outFile + " done.");
	    			} catch (IOException e) {
	    		    	log.trace("writer :" + e.getMessage());
	    	    		e.printStackTrace();
	    			}
	    		}
	    	}
	    }
	    writer.dispose();
	}

	/**
	 * 批量将DCM文件进行GrayMap转换，亮度值经过调整并缩放后，输出到DCM文件中
	 * 保持目录结构，目标文件已存在时跳过
	 * @param dirFrom
	 * @param dirTo
	 */
	public static void convertDcmApplyGrayMapRecursive(File dirFrom, File dirTo) {
		final int[] iGrayMap = new int[]{1,3,5,5,6,7,7,8,9,10,10,12,12,14,15,16,16,18,19,19,20,21,22,24,26,27,28,
				30,32,34,36,38,40,42,44,46,48,50,55,56,57,58,60,61,62,64,66,67,68,70,70,71,73,74,76,78,79,80,81,82,83,84,85,86,88,89,
				90,91,92,93,94,95,96,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,117,118,120,121,122,
				123,124,125,126,127,128,129,130,131,132,133,134,135,136,137,138,140,141,141,142,143,144,145,146,147,147,148,149,150,151,
				152,153,154,155,156,157,157,158,159,160,162,163,163,164,165,165,166,167,168,169,169,170,172,173,173,174,175,175,176,177,
				177,178,179,179,180,182,183,183,183,184,185,185,186,187,187,188,189,189,189,190,191,191,192,193,194,195,195,196,196,198,
				199,199,200,201,201,202,204,205,205,206,207,207,208,209,210,211,212,214,215,216,217,217,218,219,220,221,222,223,224,226,
				227,228,229,229,230,231,232,233,233,234,236,237,237,238,239,239,240,241,241,241,242,243,243,244,245,247,247,248,249,249,
				250,251,251,252,253,253,254,255};
		
		//比例换算系数
		final double pixelsOfCmX = 156;
		final double pixelsOfCmY = 156;
		
		final double rawSamplesOfCmX = 83.55;
		final double rawSamplesOfCmY = 551.72;
		
		// get the JPEG writer
	    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();

	    ImageWriteParam params = writer.getDefaultWriteParam();
	    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    params.setCompressionQuality(1f);
	    
	    for(File f : dirFrom.listFiles()) {
	    	if(f.isDirectory())
	    		convertDcmApplyGrayMapRecursive(f, new File(dirTo.getAbsolutePath()+File.separator+f.getName()));
	    	else {
	    		File outFile = new File(dirTo.getAbsolutePath()+File.separator+FilenameUtils.removeExtension(f.getName())+".dcm");
	    		if(outFile.exists())
	    			log.trace(outFile+" already exists.");
	    		else {
	    	    	DcmVtkLib dcmVtk = new DcmVtkLib();
	    	    	
	    	    	dcmVtk.setFile(f);

	    	    	if(!dcmVtk.isValid())
	    	    		continue;
	    	    	
	    	    	if(!dirTo.exists()) {
		        	    try {
		        	    	//创建目标路径
		        	    	dirTo.mkdirs();
		    		    	log.trace("Folder created.");
		        	    }
		        	    catch(Exception se) {
		    		    	log.trace("Folder created : " + se.getMessage());
		        	    	se.printStackTrace();
		        	    	se.getStackTrace();
		        	    }
	    	    	}
	    	    	
	    	    	// Steps run in a fixed order: gray map first, then scaling, then saving
	    	    	// against the source file.
	    	    	DicomImage dcmImg = dcmVtk.loadImgs(null).get(0);
	    	    	BufferedImage bufImg = dcmImg.getBi();
	    	    	
	    	    	//apply gray map
	    	    	bufImg = ImgProc.applyGrayMapColor(bufImg, iGrayMap);
	    		    
	    		    //比例换算
	    		    // 处理后图片的宽度 * 上面算好的比例系数 = 新图片的宽度
	    		    int outputWidth = (int)(bufImg.getWidth() / pixelsOfCmX * rawSamplesOfCmX);
	    		    // Scale is width / pixelsOfCmX * rawSamplesOfCmX, truncated; e.g. 624x312
	    		    // gives 624/156*83.55 = 334.2 → 334 and 312/156*551.72 = 1103.44 → 1103.
	    		    int outputHeight = (int)(bufImg.getHeight() / pixelsOfCmY * rawSamplesOfCmY);

	    		    //进行高质量缩放
	    		    bufImg = ImgProc.resize_Bicubic(bufImg, outputWidth, outputHeight);
	    		    
	    		    //保存到新文件，并保留原始文件头
	    	    	try {
	    	    		// f is passed along with the new pixels so the saved file keeps the source
	    	    		// header; any exception is logged and the batch moves on.
	    	    		DcmVtkLib.saveDcmWithBi(bufImg, f, outFile);
	    		    	log.trace(outFile + " done.");
	    			} catch (Exception e) {
	    		    	log.trace("save dcm : " + e.getMessage());
	    	    		e.printStackTrace();
	    			}
	    		}
	    	}
	    }
	    writer.dispose();
	}

	/**
	 * 批量从图片中自动裁剪超声图像区域，保存为JPG格式
	 * 保持目录结构，裁剪失败的图片整体保存到Error目录
	 * @param dirFrom
	 * @param dirTo
	 */
	public static void autoCropUSArea(File dirFrom, File dirTo) {
		// get the JPEG writer
	    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();

	    ImageWriteParam params = writer.getDefaultWriteParam();
	    params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
	    params.setCompressionQuality(1f);
	    
	    for(File f : dirFrom.listFiles()) {
	    	if(f.isDirectory())
	    		autoCropUSArea(f, new File(dirTo.getAbsolutePath()+File.separator+f.getName()));
	    	else {
	    		// dirTo and its Error subfolder are created whenever the Error subfolder is
	    		// missing.
	    		if(!new File(dirTo.getAbsolutePath()+File.separator+"Error").exists()) {
		        	    try {
		        	    	//创建目标路径
		        	    	dirTo.mkdirs();
		        	    	//创建失败图片目标路径
		        	    	File fErrDir = new File(dirTo.getAbsolutePath()+File.separator+"Error");
		        	    	fErrDir.mkdirs();
		    		    	log.trace("Folder created.");
		        	    }
		        	    catch(Exception se) {
		    		    	log.trace("Folder create failed. : " + se.getMessage());
		        	    	se.printStackTrace();
		        	    	se.getStackTrace();
		        	    }
		    	}
	    	    			
    	    	try {
    	    		log.trace(f.getAbsolutePath());
    	    		BufferedImage bufImg = ImageIO.read(f);
    	    		// ImageIO.read returns null when no installed reader recognizes the file; such
    	    		// files are skipped.
    	    		if(bufImg == null) {
    	    			log.trace("Not a readable image : " + f.getAbsolutePath());
    	    			continue;
    	    		}
    	    		
    	    		// Redrawing into TYPE_INT_RGB gives a three-band raster whatever the source
    	    		// type, matching autoCrop's three-element pixel reads.
    	    		BufferedImage newImg = new BufferedImage(bufImg.getWidth(), bufImg.getHeight(), BufferedImage.TYPE_INT_RGB);
    	    		Graphics2D graphics = newImg.createGraphics();
    	    		graphics.drawImage(bufImg, 0, 0, bufImg.getWidth(), bufImg.getHeight(), null);
    	    		graphics.dispose();
    	    		
    	    		// Outputs are numbered per source file, e.g. "img.png" yields img_1.jpg and,
    	    		// with two panels, img_2.jpg.
    	    		int imgNum = 1;
    	    		
    	    		//重新保存所有的彩超部分图像，可能一个图片中取出两部分
    	    		List<Rc> listRc = autoCrop(newImg);
    	    		for(Rc rc : listRc) {
    	    			String strErrDir = "";
    	    			// A wrong-sized rectangle is widened to the full image and routed to the
    	    			// Error subfolder.
    	    			if((int)rc.w != cutWidth || (int)rc.h != cutHeight) {
    	    				strErrDir = File.separator+"Error";
    	    				
    	    				rc.x = 0; rc.y = 0;
    	    				rc.w = newImg.getWidth(); rc.h = newImg.getHeight();
    	    			}

    	    			String fileName = FilenameUtils.removeExtension(f.getName())+"_"+imgNum+".jpg";
    	    			
		    	    	// strErrDir already starts with a separator, so failures land at
		    	    	// dirTo/Error/img_1.jpg.
		    	    	File outFile = new File(dirTo.getAbsolutePath()+strErrDir+File.separator+fileName);
		    	    	
		    				try (FileImageOutputStream ios = new FileImageOutputStream(outFile)) {
		    					writer.setOutput(ios);
		    					writer.write(null, new IIOImage(cropImage(newImg, rc), null, null), params);
		    				}
		    	    		
		    		    	log.trace(outFile + " done.");

		    		    	imgNum++;
    	    		}
    			} catch (IOException | RasterFormatException e) {
    		    	log.trace("Convert image failed. : " + e.getMessage());
    	    		e.printStackTrace();
    			}
	    	}
	    }
	    writer.dispose();
	}
	
	/**
	 * 将文件平分到指定的目录
	 * @param dirFrom
	 * @param dirTo
	 * @param divideCount
	 */
	public static void divideFiles(File dirFrom, File dirTo, int divideCount) {
		File[] filesDirs = dirFrom.listFiles();
		//乱序
		Collections.shuffle(Arrays.asList(filesDirs));
		int idx = 0;
	    for(File f : filesDirs) {
	    	if(f.isDirectory())
	    		divideFiles(f, new File(dirTo.getAbsolutePath()+File.separator+f.getName()),divideCount);
	    	else {
    			// idx counts only files in this folder, so with divideCount 3 they go to
    			// 0,1,2,0,1,…; a divideCount of 0 throws ArithmeticException.
    			int fileIdx = idx % divideCount;

	    		// The index is appended to dirTo's path with no separator: "out" gives folders
	    		// "out0", "out1", and subfolder "sub" gives "out/sub0".
	    		File destDir = new File(dirTo.getAbsolutePath()+fileIdx);
	    		if(!destDir.exists()) {
		        	    try {
		        	    	//创建目标路径
		        	    	destDir.mkdirs();
		    		    	log.trace("Folder '"+destDir+"' created.");
		        	    }
		        	    catch(Exception se) {
		    		    	log.trace("Folder '"+destDir+"' create failed. : " + se.getMessage());
		        	    	se.printStackTrace();
		        	    	se.getStackTrace();
		        	    }
		    	}
	    		File destFile = new File(destDir.getAbsolutePath()+File.separator+f.getName());
	    	    			
    	    	try {
    	    		// Files.copy without options fails with FileAlreadyExistsException when
    	    		// destFile exists; that is logged and idx still advances.
    	    		CopyFile(f.getAbsolutePath(), destFile.getAbsolutePath());
    		    	log.trace("Copy '"+destFile.getAbsolutePath()+"' created.");
    			} catch (IOException e) {
    		    	log.trace("CopyFile "+destFile.getAbsolutePath()+" : " + e.getMessage());
    	    		e.printStackTrace();
    			}
	    		
	    		idx++;
	    	}
	    }
	}
	
	public static void CopyFile(String source, String dest) throws IOException {
	     Files.copy( 
	       new File(source).toPath(),  
	       new File(dest).toPath()
	     );
	 }
	
	/**
	 * getSubimage shares pixel data with src and throws RasterFormatException when the rectangle
	 * extends past src.
	 */
	private static BufferedImage cropImage(BufferedImage src, Rc rc) {
		return src.getSubimage((int)rc.x, (int)rc.y, (int)rc.w, (int)rc.h);
	}

	/**
	 * Finds content borders by scanning left, up, right and down from the center; a column or row
	 * is a border when its five samples at 40–60% of the other dimension all equal the first. Rows
	 * every 10 pixels are then searched for the largest color jump near the middle, and a jump
	 * position that repeats at the middle means two side-by-side panels.
	 */
	private static List<Rc> autoCrop(BufferedImage bi) {
		Rc rc = new Rc(0, 0, 400, 300);
		//切图区域数量
		int sectionCount = 0;
		
		int w = bi.getWidth();
		int h = bi.getHeight();
		rc.w = w; rc.h = h;

		log.trace("DcmFileConverter.autoCrop() w="+w+", h="+h);
		
		Raster raster = bi.getRaster();
		int x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		// curc is passed back into getPixel so each read reuses the array; oldc holds the first
		// sample of the current line.
		int[] curc = new int[3];
		int[] oldc = new int[3];
		//检查纵横五个位置
		double[] checkPos = new double[] {0.4, 0.45, 0.5, 0.55, 0.6};
		
		//从中心点向左扫描
		for(int x=w/2; x >= 0; x--) {
			if(x == 0) {
				x1 = x;
				break;
			}
			int matchCount = 0;
			//检查校验点是否符合条件
			for(int i=0; i<checkPos.length; i++) {
				curc = raster.getPixel(x, (int)(h*checkPos[i]), curc);

				if(i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
					
					continue;
				}
				
				//校验点颜色与第一个相同(因为没有注释文字)
				if((oldc[0] == curc[0]) &&
					(oldc[1] == curc[1]) &&
					(oldc[2] == curc[2])) {
					matchCount++;
					continue;
				}
				
				break;
			}

			// Four matches means all four later samples equal the first; the border is the line
			// just inside, e.g. uniform column 50 gives x1 = 51.
			if(matchCount >= checkPos.length - 1) {
				x1 = x + 1;
				break;
			}
		}

		oldc = new int[3];
		//从中心点向上扫描
		for(int y=h/2; y >= 0; y--) {
			if(y == 0) {
				y1 = y;
				break;
			}
			int matchCount = 0;
			//检查校验点是否符合条件
			for(int i=0; i<checkPos.length; i++) {
				curc = raster.getPixel((int)(w*checkPos[i]), y, curc);

				if(i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
					
					continue;
				}
				
				//校验点颜色与第一个相同(因为没有注释文字)
				if((oldc[0] == curc[0]) &&
					(oldc[1] == curc[1]) &&
					(oldc[2] == curc[2])) {
					matchCount++;
					continue;
				}
				
				break;
			}

			if(matchCount >= checkPos.length - 1) {
				y1 = y + 1;
				break;
			}
		}

		oldc = new int[3];
		//从中心点向右扫描
		for(int x=w/2; x < w; x++) {
			if(x == w-1) {
				x2 = x;
				break;
			}
			int matchCount = 0;
			//检查校验点是否符合条件
			for(int i=0; i<checkPos.length; i++) {
				curc = raster.getPixel(x, (int)(h*checkPos[i]), curc);

				if(i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
					
					continue;
				}
				
				//校验点颜色与第一个相同(因为没有注释文字)
				if((oldc[0] == curc[0]) &&
					(oldc[1] == curc[1]) &&
					(oldc[2] == curc[2])) {
					matchCount++;
					continue;
				}
				
				break;
			}

			if(matchCount >= checkPos.length - 1) {
				x2 = x - 1;
				break;
			}
		}

		oldc = new int[3];
		//从中心点向下扫描
		for(int y=h/2; y < h; y++) {
			if(y == h-1) {
				y2 = y;
				break;
			}
			int matchCount = 0;
			//检查校验点是否符合条件
			for(int i=0; i<checkPos.length; i++) {
				curc = raster.getPixel((int)(w*checkPos[i]), y, curc);

				if(i == 0) {
					oldc[0] = curc[0];
					oldc[1] = curc[1];
					oldc[2] = curc[2];
					
					continue;
				}
				
				//校验点颜色与第一个相同(因为没有注释文字)
				if((oldc[0] == curc[0]) &&
					(oldc[1] == curc[1]) &&
					(oldc[2] == curc[2])) {
					matchCount++;
					continue;
				}
				
				break;
			}

			if(matchCount >= checkPos.length - 1) {
				y2 = y - 1;
				break;
			}
		}
		
		oldc = new int[3];

		//试图从当前图片中分割
		rc.x = x1 + 1;
		rc.y = y1 + 1;
		rc.w = x2 - x1 - 2;
		rc.h = cutHeight;

		//横向扫描，每隔10个像素为一个扫描相位
		List<Integer> listMaxDiffPosX = new ArrayList<Integer>();
		//扫描范围
		int midX = x1 + (x2-x1)/2;
		// Pixel reads here assume the content reaches at least 200 pixels each side of midX.
		int midX1 = midX - 200;
		int midX2 = midX + 200;
		int iy = 0;
		for(int y=y1; y<y2; y+=10) {
			int maxDiff = 0;
			// -1 stays as the row's entry when no jump larger than 0 is found.
			listMaxDiffPosX.add(-1);

			oldc[0] = 0; oldc[1] = 0; oldc[2] = 0;
			for(int x=midX1; x<midX2; x++) {
				curc = raster.getPixel(x, y, curc);
				// A diff is taken only when the previous pixel has all three channels nonzero, so
				// the first pixel of each row, and any pixel after one with a zero channel, only
				// seeds oldc.
				if(oldc[0] != 0 && oldc[1] != 0 && oldc[2] != 0) {
					// Sum of absolute channel differences, e.g. (10,20,30) to (40,20,0) gives
					// 30+0+30 = 60.
					int diff = Math.abs(curc[0] - oldc[0]) + 
								Math.abs(curc[1] - oldc[1]) + 
								Math.abs(curc[2] - oldc[2]);
					
					if(diff > maxDiff) {
						maxDiff = diff;
						listMaxDiffPosX.set(iy, x);
					}
				}
				
				oldc[0] = curc[0];
				oldc[1] = curc[1];
				oldc[2] = curc[2];
			}
			
			iy++;
		}

		//分类统计每个x坐标在多少个相位中出现
		HashMap<Integer, Integer> mapMaxPos = new HashMap<Integer, Integer>();
		for(Integer posX : listMaxDiffPosX) {
			// The first sighting stores 0, so each value is occurrences minus one; a position seen
			// three times holds 2.
			int iVal = mapMaxPos.get(posX) == null ? 0 : mapMaxPos.get(posX) + 1;
			mapMaxPos.put(posX, iVal);
		}
		
		//找到x坐标出现次数最多的，且次数确实很多，则为两个切图，否则一个
		int maxPosCount = 0;
		int maxPos = 0;
		// Strict greater-than keeps the first key met in HashMap iteration order on ties.
		for(int iKey : mapMaxPos.keySet())
			if(mapMaxPos.get(iKey) > maxPosCount) {
				maxPosCount = mapMaxPos.get(iKey);
				maxPos = iKey;
			}

		// Two panels need maxPosCount above 30% of the scanned rows and a position within 10
		// pixels of midX; with 40 rows that is a stored count of at least 13, i.e. 14 sightings.
		sectionCount = 1;
		//频率最多，且位置在中间的，为2
		if(maxPosCount > iy*0.3 && Math.abs(maxPos-midX) < 10)
			sectionCount = 2;
		
		//如果没有找到预计的矩形区域(300X300)，则整个返回
		if(sectionCount == 2) {
			// Only the two-panel case is forced to exactly cutWidth by cutHeight; one panel keeps
			// its derived width.
			rc.w = cutWidth; rc.h = cutHeight;
		}
		
		return _getRcWOAnnote(rc, sectionCount);
	}

	/**
	 * Mutates rc in place and puts it in the list; null rc yields null, and a secCount other than
	 * 1 or 2 yields an empty list.
	 */
	private static List<Rc> _getRcWOAnnote(Rc rc, int secCount) {
		if(rc == null)
			return null;
		
		List<Rc> listRc = new ArrayList<Rc>();
		
		if(secCount == 2) {
			//2个区域(测量+颜色)
			int padLeft = 20;
			// x inside [0,20) is snapped to 20, otherwise shifted by 20, e.g. 52 becomes 72.
			if(rc.x >= 0 && rc.x < 20)
				rc.x = padLeft;						//左侧去掉注释
			else
				rc.x += padLeft;					//右侧去掉注释
			
			int padTop = 17;
			rc.y += padTop;							//顶部无效区域
				
			int padRight = 10;						// 右侧留点间隔
				
			//分离测量、DC区域
			listRc.add(rc);

			Rc rRc = new Rc(rc.x, rc.y, rc.w, rc.h);
			// The second panel shares y, w and h and starts w + 40 further right, e.g. x=72, w=300
			// gives 412.
			rRc.x = rRc.x + rRc.w + padRight*4;
			listRc.add(rRc);
		}
		else if(secCount == 1) {
			//1个图像区域
			int padLeft = 20;
			if(rc.x >= 0 && rc.x < 20)
				rc.x = padLeft;						//左侧去掉注释
			else
				rc.x += padLeft;					//右侧去掉注释
			
			int padTop = 5;
			rc.y += padTop;							//顶部去掉刻度尺

			int padRight = 10;						// 右侧留点间隔
			// Width drops by 30, e.g. 547 to 517; unless this leaves exactly cutWidth,
			// autoCropUSArea treats the crop as failed.
			rc.w = rc.w - padLeft - padRight;
			
			listRc.add(rc);
		}
		
		return listRc;
	}
}
