/*
 * Holds one imaging study as a set of JavaFX properties, so table columns and bindings can read
 * and observe each value. Setters normalize input as it arrives: most trim and turn null into an
 * empty string, date and time go through translateDateFormat and translateTimeFormat, and each of
 * those two setters rebuilds the combined date-time text. The birthday setter also derives the
 * age, and the displayed patient name is a binding over the stored name and an optional modified
 * name. Equality and hashing use only modality, body part, instance UID, date and time, ignoring
 * case, and static helpers install icon cells for content-type and report-type columns.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.StringJoiner;

import javafx.beans.binding.Bindings;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import elbelor.cmn.Enums.ContentType;
import elbelor.cmn.Enums.ReportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StudyModel {

	/**
	 * Static and shared by all instances and by the anonymous table cells below, which log icon
	 * failures through it.
	 */
	protected static Logger log = LoggerFactory.getLogger(StudyModel.class);

	private StringProperty acsno       = new SimpleStringProperty("");
	private StringProperty stdinstuid  = new SimpleStringProperty("");
	private StringProperty stddt       = new SimpleStringProperty(""); // yyyy-mm-dd
    private StringProperty stdtm       = new SimpleStringProperty(""); // hh:mm
    private StringProperty stddttm     = new SimpleStringProperty(""); // yyyy-mm-dd hh:mm
	private StringProperty pid         = new SimpleStringProperty("");
	private StringProperty pnm         = new SimpleStringProperty("");
	private StringProperty sex         = new SimpleStringProperty("");
	private StringProperty age         = new SimpleStringProperty("");
	private StringProperty birthdate   = new SimpleStringProperty("");
    private StringProperty modality    = new SimpleStringProperty("");
    private StringProperty bodypart    = new SimpleStringProperty("");
    private IntegerProperty imgcnt     = new SimpleIntegerProperty(0);
    private StringProperty stdkey      = new SimpleStringProperty("");
    private StringProperty refPhysicianName  = new SimpleStringProperty("");
    private StringProperty operatorName = new SimpleStringProperty("");
    private StringProperty studyDescription = new SimpleStringProperty("");
    private StringProperty seriesDescription = new SimpleStringProperty("");
    /**
     * Starts as an empty EnumSet rather than null, so hasContentType and the add, remove and clear
     * methods can use it at once; setContentTypes stores the caller's set itself, so later
     * in-place changes are seen on both sides.
     */
    private ObjectProperty<EnumSet<ContentType>> contentTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ContentType.class));
    private ObjectProperty<EnumSet<ReportType>> reportTypes = new SimpleObjectProperty<>(EnumSet.noneOf(ReportType.class));
    private StringProperty institutionName = new SimpleStringProperty("");
    private StringProperty manufacturer = new SimpleStringProperty("");
    private StringProperty manufacturerModelName = new SimpleStringProperty("");
    /**
     * Stays null until setUserReportShow is called, and the getter hands back that same list
     * reference.
     */
    private List<HashMap<String,String>> _mapUserReportShow = null;

	public String getAcsno()       { return acsno.get() ; }				//String acsno      
	public String getStdinstuid()  { return stdinstuid.get(); } 		//String stdinstuid
	public String getStddt()       { return stddt.get(); } 				//String stddate    
	public String getStdtm()       { return stdtm.get(); } 				//String stdtime    
	public String getStddttm()     { return stddttm.get(); }
	public String getPid()         { return pid.get(); } 				//String pid        
	public String getPnm()         { return pnm.get(); } 				//String pnm        
	/**
	 * Reads the value bound in bindFullName, which follows pnm and modifiedName automatically.
	 */
	public String getFullPatientName() { return fullPatientName.get(); }
	public String getSex()         { return sex.get(); } 				//String gender     
	public String getBirthdate()   { return birthdate.get(); } 			//String birthday   
	public String getAge()         { return age.get(); } 				//String age        
	public String getModality()    { return modality.get(); } 			//String modality   
	public String getBodypart()    { return bodypart.get(); } 			//String bodypart   
	public int    getImgcnt()      { return imgcnt.get(); } 				//int    imgcount   
	public String getStdkey()      { return stdkey.get(); }
	public String getRefPhysicianName() { return refPhysicianName.get(); }
	public String getOperatorName()     { return operatorName.get(); }
	public String getStudyDescription()     { return studyDescription.get(); }
	public String getSeriesDescription()     { return seriesDescription.get(); }

    public EnumSet<ContentType> getContentTypes() {
    	return contentTypes.get();
    }

    public boolean hasContentType(ContentType contentType) {
    	return contentTypes.get().contains(contentType);
    }

    /**
     * Any-of test that returns true at the first element of the argument found in the study's set,
     * so an empty argument yields false.
     */
    public boolean hasContentType(EnumSet<ContentType> contentType) {
    	for(ContentType content : contentType) {
    		if(contentTypes.get().contains(content)) {
    			return true;
    		}
    	}
    	return false;
    }

	public EnumSet<ReportType> getReportTypes() {
		return reportTypes.get();
	}

	public boolean hasReportType(ReportType reportType) {
		return reportTypes.get().contains(reportType);
	}

	/**
	 * Same any-of rule as the content-type overload: true on the first shared element, false for
	 * an empty argument.
	 */
	public boolean hasReportType(EnumSet<ReportType> reportType) {
		for(ReportType rt : reportType) {
			if(reportTypes.get().contains(rt)) {
				return true;
			}
		}
		return false;
	}

	public String getInstitutionName() { return institutionName.get(); }
	public String getManufacturer() { return manufacturer.get(); }
	public String getManufacturerModelname() { return manufacturerModelName.get(); }
	public List<HashMap<String,String>> getUserReportShow() { return _mapUserReportShow; }
	public String getModifiedName() { return modifiedName.get(); }

	/**
	 * True only when the body part equals BREAST-MAMMOUS ignoring case; a null or blank body part
	 * returns false before any comparison.
	 */
	public Boolean isMammousN() {
		if( bodypart.get()==null || bodypart.get().isBlank()) {
			return false;
		}
		if( bodypart.get().compareToIgnoreCase("BREAST-MAMMOUS")==0) {
			return true;
		}
		return false;
	}

	/**
	 * Walks the series image models held by sis and returns true at the first one with a non-null,
	 * non-blank external path; no series, or only blank paths, gives false.
	 */
	public boolean hasExternalPath() {
		if(sis==null) return false;

		for(SeriesImageModel si:sis.getSims()) {
			if(si.getExternalPath()==null || si.getExternalPath().isBlank()) {
				continue;
			}
			return true;
		}
		return false;
	}

	public void setAcsno     (String acsno     )  { this.acsno.set(acsno != null ? acsno.trim() : "") ; }
	public void setStdinstuid(String stdinstuid)  { this.stdinstuid.set(stdinstuid != null ? stdinstuid.trim() : ""); }
	/**
	 * Normalizes the date, then rebuilds the combined value from whatever time is stored now. With
	 * only a date set the text is "yyyy-mm-dd " and setStddttm trims it to the date alone; the
	 * full "yyyy-mm-dd hh:mm" appears once both setters have run, in either order.
	 */
	public void setStddt  (String stddt  )  { stddt = stddt!= null ? stddt.trim() : ""; this.stddt.set ( translateDateFormat(stddt)); setStddttm(getStddt()+" "+getStdtm()); }
	/**
	 * Mirror of setStddt: stores the time as hh:mm and recomputes the combined text, so with no
	 * date yet the leading space is trimmed and the combined value is just the time.
	 */
	public void setStdtm  (String stdtm  )  { stdtm = stdtm!= null ? stdtm.trim() : ""; this.stdtm.set ( translateTimeFormat(stdtm ) ); setStddttm(getStddt()+" "+getStdtm()); }
	public void setStddttm  (String stddttm  )  { this.stddttm.set ( stddttm!= null ? stddttm.trim() : "" ); }
	public void setPid  (String pid  )  { this.pid.set  ( pid!= null ? pid.trim() : "" ); }
	public void setPnm  (String pnm  )  { this.pnm.set  ( pnm!= null ? pnm.trim() : "" ); }
	public void setSex  (String sex  )  { this.sex.set  ( sex!= null ? sex.trim() : "" ); }
	public void setAge    ( String rstAge    )  { this.age.set    ( rstAge != null ? rstAge.trim() : "" ); }
	/**
	 * Accepts either a birth date or a short age string and always leaves age set. Null clears
	 * both. Eight or more characters are read as YYYYMMDD and the age is the whole years from that
	 * date to today. Fewer than six characters are an age: "45Y" lowercases, loses the y and
	 * parses to 45, and "045" becomes "45". Six or seven characters give an empty age.
	 */
	public void setBirthday( String rstBirthday)  {
		if( rstBirthday==null) {
			birthdate.set("");
			setAge((String) null);
			return;
		}
		// The raw text is kept even when parsing below fails, so birthdate can hold an unparsable
		// value while age is empty.
		birthdate.set(rstBirthday); // input of Birthday should be YYYYMMDD

		if( rstBirthday.length()>=8) {
			try {
				int day = Integer.parseInt( rstBirthday.substring(6, 8));
				int month = Integer.parseInt( rstBirthday.substring(4, 6));
				int year = Integer.parseInt( rstBirthday.substring(0, 4));
				// A year field below 1000, such as one written with leading zeros, is shifted up
				// by 2000 before building the date.
				if( year<1000 ) {
					year+=2000;
				}
				// LocalDate.of throws for an impossible month or day, and parseInt throws for
				// non-digits; the catch below turns any of these into an empty age.
				LocalDate birthDate = LocalDate.of(year, month, day);
		        LocalDate curDate = LocalDate.now();
		        // Period.between counts only completed years, so a birthday still ahead in the
		        // current year gives one less than the plain difference of years.
		        setAge(String.format("%d", Period.between(birthDate, curDate).getYears()));
			}catch(Exception e) {
				log.trace("rstAge is not number : ", e);
				setAge("");
			};
			// Ends here so the date branch does not fall into the age-string branches.
			return;
		} else if( rstBirthday.length()<6) {
			// shorter input is taken as an age value such as "45Y"
			rstBirthday = rstBirthday.toLowerCase().replace("y", "");
			try {
				int changeAge = Integer.parseInt(rstBirthday);
				rstBirthday = Integer.toString( changeAge);
				setAge(rstBirthday);
			} catch( Exception e) {
				log.trace("rstAge is not number : ", e);
				setAge("");
			}
		} else {
			setAge("");
		}
	}

	public void setModality ( String modality )  { this.modality.set(modality != null ? modality.trim() : "") ; }
	public void setBodypart ( String bodypart )  { this.bodypart.set(bodypart!=null ? bodypart.trim() : "" ); }
	public void setImgcnt   ( int    imgcount )  { this.imgcnt.set  (imgcount) ; }
	public void setStdkey(String stdkey)        { this.stdkey.set(stdkey!=null ? stdkey.trim() : "" ); }
	/**
	 * These four replace null with an empty string but keep surrounding whitespace, unlike the
	 * trimming setters above.
	 */
	public void setRefPhysicianName(String refPhysicianName) { this.refPhysicianName.set(refPhysicianName!=null ?  refPhysicianName : "");}
	public void setOperatorName(String operatorName){  this.operatorName.set(operatorName != null ? operatorName : ""); }
	public void setStudyDescription(String studyDescription) {  this.studyDescription.set(studyDescription != null ? studyDescription : "");}
	public void setSeriesDescription(String seriesDescription) { this.seriesDescription.set(seriesDescription != null ? seriesDescription : "");}
    public void setContentTypes(EnumSet<ContentType> contentTypes) {
        this.contentTypes.set(contentTypes);
    }

    /**
     * Changes the held set in place; the property's reference stays the same, so listeners on
     * contentTypes get no notification, whereas setContentTypes with a new set does notify.
     */
    public void addContentType(ContentType CONTENT_TYPE) {
        contentTypes.get().add(CONTENT_TYPE);
    }

    public void removeContentType(ContentType CONTENT_TYPE) {
        contentTypes.get().remove(CONTENT_TYPE);
    }

    public void clearContentType() {
        contentTypes.get().clear();
    }

	public void setReportTypes(EnumSet<ReportType> reportType) {
		this.reportTypes.set(reportType);
	}

	/**
	 * Same in-place change as addContentType, with the same lack of property notification.
	 */
	public void addReportType(ReportType reportType) {
		reportTypes.get().add(reportType);
	}

	public void removeReportType(ReportType reportType) {
		reportTypes.get().remove(reportType);
	}

	public void clearReportType() { reportTypes.get().clear(); }

    public void setInstitutionName(String s) { this.institutionName.set(s!=null ? s : "");}
	/**
	 * Unlike the other string setters, these two store the value as given, null included.
	 */
	public void setManufacturer   ( String manufacturer)  { this.manufacturer.set(manufacturer);}
	public void setManufacturerModelName( String modelName) { this.manufacturerModelName.set(modelName); }
	public void setUserReportShow(List<HashMap<String,String>> mapUserReportShow) { _mapUserReportShow = mapUserReportShow; }
	public void setModifiedName(String s) { this.modifiedName.set(s!=null ?  s.trim() : "" ); }

	/**
	 * Plain field rather than a property, so nothing can observe changes to it.
	 */
	private String iViewReportKey = "";

	public String getiViewReportKey() { return iViewReportKey; }
	public void setiViewReportKey(String iViewReportKey) { this.iViewReportKey = iViewReportKey; }

	/**
	 * Series and image data for this study; replaced by a fresh instance in clearImages.
	 */
	private SeriesImages sis = new SeriesImages();
	private List<String> remotePaths = new ArrayList<String>();
	private List<String> localPaths  = new ArrayList<String>();
	public SeriesImages getSis() { return sis; };
	public List<String> getRemotePaths() { return remotePaths; }
	public List<String> getLocalPaths() { return localPaths; }
	/**
	 * Optional thumbnail, null until setThumb is called.
	 */
	private BufferedImage thumb = null;
	public void setThumb( BufferedImage bi) { thumb = bi;}
	public BufferedImage getThumb() { return thumb; }
	/**
	 * Clears the current SeriesImages and then swaps in a new one, so a reference taken earlier
	 * from getSis no longer belongs to this model.
	 */
	public void clearImages() {
		sis.clearImages();
		sis = new SeriesImages();
	}
	public void clearLocalPaths() { localPaths.clear(); }
	private List<SeriesImageModel> seriesImageModels = new ArrayList<SeriesImageModel>();
    /**
     * Though declared here, these initializers run with the other field initializers before any
     * constructor body, so bindFullName can use them from either constructor.
     */
    private StringProperty modifiedName = new SimpleStringProperty("");
    private StringProperty fullPatientName = new SimpleStringProperty("");
	public List<SeriesImageModel> getSeriesImageModels() { return seriesImageModels; }
	public void setSeriesImageModels(List<SeriesImageModel> sims) { seriesImageModels = sims; }

	/**
	 * Each constructor ends by calling bindFullName; without it getFullPatientName would stay at
	 * its initial empty string.
	 */
	public StudyModel() { super(); bindFullName();}
	/**
	 * Writes most arguments straight into the properties, so they are kept as given without
	 * trimming or null replacement; only date and time go through their setters, which normalizes
	 * them and builds the combined date-time. Age is taken as passed, not derived from birthdate.
	 */
	public StudyModel( String acsno, String stdinstuid, String stddate, String stdtime
			         , String pid, String pnm, String gender, String birthdate, String age
			         , String modality, String bodypart, int imgcount, String stdkey, String refPhysicianName
			         , String operatorName, String studyDescription, String seriesDescription, EnumSet<ContentType> contentTypes
					 , String institutionName, String manufacturer, String manufacturerModelname) {
		this.acsno       .set(acsno        );
		this.stdinstuid  .set(stdinstuid   );
		setStddt(stddate);
		setStdtm(stdtime);
		this.pid         .set(pid          );
		this.pnm         .set(pnm          );
		this.sex         .set(gender       );
		this.birthdate   .set(birthdate    );
		this.age         .set(age          );
		this.modality    .set(modality     );
		this.bodypart    .set(bodypart     );
		this.imgcnt      .set(imgcount     );
		this.stdkey      .set(stdkey       );
		this.refPhysicianName.set(refPhysicianName);
		this.operatorName.set(operatorName);
		this.studyDescription.set(studyDescription);
		this.seriesDescription.set(seriesDescription);
		this.contentTypes.set(contentTypes);
		this.institutionName.set(institutionName);
		this.manufacturer.set(manufacturer);
		this.manufacturerModelName.set(manufacturerModelname);
		bindFullName();
	}

	/**
	 * With modifiedName "Alias" and pnm "RAW" the result is "Alias (RAW)"; if modifiedName is
	 * blank or equals pnm ignoring case, only pnm shows. A bound JavaFX property rejects direct
	 * set calls, so the name changes only through these two inputs.
	 */
	private void bindFullName() {
		fullPatientName.bind(Bindings.createStringBinding(
			    () -> (!modifiedName.get().isBlank() && !pnm.get().equalsIgnoreCase(modifiedName.get()))
			           ? modifiedName.get() + " (" + pnm.get() + ")" : pnm.get(),
			    pnm, modifiedName
			));
	}

	/**
	 * Two studies match when modality, body part and instance UID agree ignoring case, with null
	 * matching only null, and date and time agree ignoring case; patient fields, counts and images
	 * are not compared. Date and time are compared directly because their setters never store
	 * null.
	 */
	public boolean equals(Object o) {
		if( !( o instanceof StudyModel smo)) return false;
		if( sameIgnoreCase(this.getModality(), smo.getModality())) {
			// OK
		} else { 
			return false;
		}
		if( sameIgnoreCase(this.getBodypart(), smo.getBodypart())) {
			// OK
		} else { 
			return false;
		}
		if( sameIgnoreCase(this.getStdinstuid(), smo.getStdinstuid())) {
			// OK
		} else { 
			return false;
		}
		if( this.getStddt().compareToIgnoreCase(smo.getStddt()) ==0) {
			// OK
		} else { 
			return false;
		}
		if( this.getStdtm().compareToIgnoreCase(smo.getStdtm()) ==0) {
			// OK
		} else { 
			return false;
		}
		return true;
	}

	/**
	 * Combines the same five fields as equals, in the same order, with the usual multiply-by-31
	 * step, so studies equal under equals get the same hash.
	 */
	public int hashCode() {
		int h = ignoreCaseHash(getModality());
		h = 31 * h + ignoreCaseHash(getBodypart());
		h = 31 * h + ignoreCaseHash(getStdinstuid());
		h = 31 * h + ignoreCaseHash(getStddt());
		h = 31 * h + ignoreCaseHash(getStdtm());
		return h;
	}

	private static boolean sameIgnoreCase(String a, String b) {
		return a == null ? b == null : b != null && a.compareToIgnoreCase(b) == 0;
	}

	/**
	 * Folds each code point through upper then lower case, the folding used for case-insensitive
	 * comparison, so "ct" and "CT" hash alike; null hashes to 0, in line with sameIgnoreCase
	 * treating nulls as equal.
	 */
	private static int ignoreCaseHash(String s) {
		if (s == null) return 0;
		int h = 0;
		for (int cp : s.codePoints().toArray()) {
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
		}
		return h;
	}

	/**
	 * The date-time part puts its own ", " between date and time, so not every comma in the output
	 * separates fields.
	 */
	public String toString() {
		StringJoiner sj = new StringJoiner(",");
		sj.add("Name:"+getFullPatientName());
		sj.add("Patient ID:"+getPid());
		sj.add("Modality:"+getModality());
		sj.add("BodyParts:"+getBodypart());
		sj.add("Study Date Time:"+getStddt()+", "+getStdtm());
		sj.add("Study Instance UID:"+getStdinstuid());
		return sj.toString();

	}
	
	/**
	 * Installs a cell factory that draws one 16-pixel-wide icon per content type in the cell's
	 * set, in the EnumSet's declaration order, centred with 5 pixels between icons; returns false
	 * only for a null column.
	 */
	public static boolean setupContentTypeIcon(TableColumn<StudyModel, EnumSet<ContentType>> tc) {
		if(tc==null) return false;
		tc.setCellFactory(tableCell -> {
            TableCell<StudyModel, EnumSet<ContentType>> cell = new TableCell<StudyModel, EnumSet<ContentType>>() {
                @Override
                protected void updateItem(EnumSet<ContentType> item, boolean empty) {
                    super.updateItem(item, empty);

                    // Cells are reused as the table scrolls, so an empty or null row must clear
                    // both text and graphic, or it would keep icons from an earlier row.
                    if (item != null && !empty) {
                        HBox iconContainer = new HBox();
                        iconContainer.setSpacing(5);  // 아이콘 간 간격 조절
                        iconContainer.setAlignment(Pos.CENTER); // 중앙 정렬

                        item.forEach(contentType -> {
                        	try {
                        		// getClass() here is the anonymous cell class, so a relative
                        		// resource path resolves against its package; a failure for one
                        		// type is caught below and only that icon is left out.
                        		ImageView imageView = new ImageView(new Image(getClass().getResource(contentType.getIconResource()).toString()));
                        		imageView.setPreserveRatio(true);
                        		imageView.setFitWidth(16);

                        		// Types flagged for inversion get a ColorAdjust with brightness
                        		// raised to 0.9 and the other adjustments at zero, which lightens
                        		// the icon.
                        		if( contentType.isIconInverse()) {
                        			ColorAdjust ca = new ColorAdjust();
                        			ca.setBrightness(0.9);  // 밝기 증가
                        			ca.setContrast(0.0);    // 대비 유지
                        			ca.setHue(0.0);         // 색상 유지
                        			ca.setSaturation(0.0);  // 채도 유지
                        			imageView.setEffect(ca);
                        		}

                        		Tooltip.install(imageView, new Tooltip(contentType.toString()));  // 툴팁 추가
                        		iconContainer.getChildren().add(imageView);
                        	}catch(Exception e) {
                        		log.trace("setupContentTypeIcon {} icon failed.", contentType, e);
                        	}
                        });

                        setAlignment(Pos.CENTER); // 셀 중앙 정렬
                        setGraphic(iconContainer);
                    } else {
                        setText(null);
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
		return true;
	}

	/**
	 * Same layout and cell-reuse handling as setupContentTypeIcon, without the brightness effect.
	 */
	public static boolean setupReportTypeIcon(TableColumn<StudyModel, EnumSet<ReportType>> tc) {
		if(tc==null) return false;
		tc.setCellFactory(tableCell -> {
			TableCell<StudyModel, EnumSet<ReportType>> cell = new TableCell<StudyModel, EnumSet<ReportType>>() {
				@Override
				protected void updateItem(EnumSet<ReportType> item, boolean empty) {
					super.updateItem(item, empty);

					if (item != null && !empty) {
						HBox iconContainer = new HBox();
							iconContainer.setSpacing(5);  // 아이템 간 간격 조절
						iconContainer.setAlignment(Pos.CENTER); // 중앙 정렬

						item.forEach(reportType -> {
							ImageView imageView = new ImageView(new Image(getClass().getResource(reportType.getIconResource()).toString()));
							imageView.setPreserveRatio(true);
							imageView.setFitWidth(16);

							Tooltip.install(imageView, new Tooltip(reportType.toString()));  // 툴팁 추가
							iconContainer.getChildren().add(imageView);
						});

						setAlignment(Pos.CENTER); // 셀 중앙 정렬
						setGraphic(iconContainer);
					} else {
						setText(null);
						setGraphic(null);
					}
				}
			};
			return cell;
		});
		return true;
	}

	/**
	 * Keeps at most the first ten characters, then inserts dashes when the fifth character is not
	 * already one, so a YYYYMMDD value, even with a time appended, becomes YYYY-MM-DD, while an
	 * already dashed value passes through; anything shorter than eight characters is returned
	 * unchanged.
	 */
	public static String translateDateFormat(String strDate) {
		if( strDate == null) return "";
		strDate = (strDate!=null && strDate.length()>10) ?  strDate.substring(0,10) : strDate;
		if( strDate.length()>=8 && strDate.charAt(4)!= '-') {
			strDate = strDate.substring(0,4)+"-"+strDate.substring(4,6)+"-"+strDate.substring(6,8);
		}
		return strDate;
	}

	/**
	 * Drops any fraction after the first dot, then tries three patterns in turn and formats the
	 * match as HH:mm. "14:05:09.123" matches the first; "14:05" fails it for the missing seconds
	 * and matches the second; "140509" fails both and matches HHmmss, giving "14:05".
	 * SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of failing.
	 */
	public static String  translateTimeFormat(String strSecond) {

		if( strSecond == null ) return "";
	    int dot_index = strSecond.indexOf(".");
	    String strSecond2 = (dot_index >= 0) ? strSecond.substring(0, dot_index) : strSecond;
	    try {
	        // 1. HH:mm:ss 형식
	        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	        Date date = sdf.parse(strSecond2);
	        return new SimpleDateFormat("HH:mm").format(date);
	    } catch (ParseException e) {
	        try {
	            // 2. HH:mm 형식
	            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
	            Date date = sdf.parse(strSecond2);
	            return new SimpleDateFormat("HH:mm").format(date);
	        } catch (ParseException e2) {
	            try {
	                // 3. HHmmss 형식
	                SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
	                Date date = sdf.parse(strSecond2);
	                return new SimpleDateFormat("HH:mm").format(date);
	            } catch (ParseException e3) {
	                log.trace("time format translate : "+e3.getMessage());
	                e3.printStackTrace();

	                // When no pattern parses, the text is cut to at most five characters, so
	                // "abcdefg" comes back as "abcde" and shorter input is unchanged.
	                return strSecond2.length() > 4 ? strSecond2.substring(0, 5) : strSecond2;
	            }
	        }
	    }
	 }
}
