/*
 * Serves the viewer's active session to remote callers over Java RMI. It exposes study and patient
 * fields, DICOM images from the viewports, login-user and OCR-server settings, a worklist refresh,
 * and certificate-based signing and verification. Most read methods resolve the active
 * LayoutViewModel through getVM() and return an empty, default or null value when no main stage or
 * layout controller is active. The signature methods choose a backend from config key
 * common/certification/type, and only "signgate" is handled. They share the
 * bInitalizedCertificateSigngate flag, so signgate.INSTANCE.Initialize() succeeds at most once per
 * stub, and any certificate loaded into signgate.INSTANCE stays loaded between calls.
 */
package elbelor.mview.plugin;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.stage.Stage;

import elbelor.certificate.signgate;
import elbelor.cmn.Config;
import elbelor.cmn.DicomImage;
import elbelor.cmn.SerializableDicomImage;
import elbelor.cmn.Viewport;
import elbelor.dcm.DcmDataElement;
import elbelor.etc.AES256Util;
import elbelor.geom.Sz;
import elbelor.mod.OCRBot;
import elbelor.mod.UserModel;
import elbelor.mview.GlobalVariables;
import elbelor.mview.MainStgInst;
import elbelor.mview.ctr.ScnWorklistController;
import elbelor.mview.ctr.VwLayoutContController;
import elbelor.mview.mod.DatabaseModel;
import elbelor.mview.mod.checkSessionTask;
import elbelor.mview.vm.LayoutViewModel;
import elbelor.util.ScreenPositionUtil;
import elbelor.vm.IFinalViewport;
import elbelor.vm.SeriesImageModel;
import elbelor.vm.SeriesImages;
import elbelor.vm.StudyModel;
import elbelor.vm.ViewportMpr;

import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RMI Stub Class
 * 
 * 
 */
public class PluginStubPdu extends UnicastRemoteObject implements IRmiStubPduPlugin {
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * Set to true only after a successful signgate Initialize(), and never reset. It is shared by
	 * the generate, verify and DN/password paths. A failed Initialize() leaves it false, so the
	 * next call tries again.
	 */
	protected boolean bInitalizedCertificateSigngate = false;
	private static final long serialVersionUID = 1L;
	OCRBot _ocrBot = new OCRBot(OCRBot.OCRTYPE.singleLine);
	
	/**
	 * The no-argument UnicastRemoteObject constructor exports this object on an anonymous port, so
	 * it can take remote calls as soon as it is built.
	 */
	public PluginStubPdu () throws RemoteException {
		super();
	}
	
	/**
	 * Returns null when there is no active main stage or it has no layout controller. In MPR mode
	 * the current view model is replaced by the one getViewModel returns for the current study's
	 * instance UID. Every plugin getter that reads layout state goes through here.
	 */
	private LayoutViewModel getVM() {
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst msi = gv.getActiveMainStgInst();
		if (msi == null || msi.getScnLayoutController() == null)
			return null;
		LayoutViewModel vm = msi.getScnLayoutController().getCurViewModel();
		if (msi.getScnLayoutController().getIsMprMode() && vm.getSmo()!=null) {
			vm = msi.getScnLayoutController().getViewModel(vm.getSmo().getStdinstuid());
		}
		return vm;
	}
	
	/**
	 * Returns null under the same stage and layout-controller checks as getVM(). Otherwise it
	 * hands back the stage's worklist controller as is.
	 */
	private ScnWorklistController getWorklistCtr() {
		GlobalVariables gv = GlobalVariables.getInstance();
		MainStgInst msi = gv.getActiveMainStgInst();
		if (msi == null || msi.getScnLayoutController() == null)
			return null;
		return msi.getScnWorklistController();
	}
	
	/**
	 * DICOM tags of the selected viewports, keyed by 1-based viewport index
	 * @return Map of viewport index to tag JSON
	 * @throws RemoteException 
	 */
	@Override
	public Map<String, Object> plugin_getSelectedViewports2 () throws RemoteException {
		// Result keys are 1-based positions of each selected viewport in getListIvp(). Values are
		// JSONObjects built from the image dataset. An empty map means there is no view model or
		// no selection.
		Map<String, Object> listViewport = new HashMap<String, Object>();
		LayoutViewModel vm = getVM();
		if (vm == null)
			return listViewport;

		List<IFinalViewport> selvps = vm.getSelectedViewports();
		List<IFinalViewport> allvps = vm.getListIvp();
		
		
		for (IFinalViewport vp : selvps) {
			HashMap<String, String> tagList = new HashMap<String, String>();
			// Every data element of the selected viewport's current image is copied. If two
			// elements share a getTg() value, the later one wins in tagList.
			List<DcmDataElement> desAll = vp.getCurrentSi().getDcmImg().getDs().getDataElements();

			for ( DcmDataElement de : desAll ) {
				tagList.put(de.getTg(), de.getVa());
			}
			
			JSONObject json = new JSONObject(tagList);
			
			// The key is found by matching getIin() against the full viewport list. For example, a
			// selected viewport that sits third in the list is stored under "3". A selected
			// viewport with no match in the list is left out of the result.
			for (int i=0; i<allvps.size(); i++) {
				if (allvps.get(i).getIin() == vp.getIin()) {
					listViewport.put(Integer.toString(i+1), json);
					break;
				}
			}
		}
		return listViewport;
	}
	
	/** 
	 * 로그인 한 유저 정보를 HashMap으로 반환 한다
	 * @return 성공시 유저 정보 Map / 실패시 null
	 */
	@Override
	public Map<String, String> plugin_getUserInfo() throws RemoteException {
		checkSessionTask checkSession = new checkSessionTask();
		checkSession.setShowAlert(false);
		// The session check runs synchronously on the calling thread, with alerts turned off,
		// before the login user is read.
		checkSession.run();
		
		Map<String, String> mapUserInfo = new HashMap<String, String>();
		GlobalVariables gv = GlobalVariables.getInstance();
		UserModel userModel = gv.getLoginUsr();
		if( null == userModel )
		{
			// A null return tells the caller no user is logged in.
			return null;
		}
		// If any getter throws, for example because getRole() returns null, the exception is
		// logged and the method returns null instead of a partial map.
		try
		{				
			mapUserInfo.put("sessionId", userModel.getSessionId());
			
			mapUserInfo.put("id", userModel.getId());
			mapUserInfo.put("pw", userModel.getPw());
			mapUserInfo.put("role", userModel.getRole().toString());
			mapUserInfo.put("name", userModel.getName());
			mapUserInfo.put("group", userModel.getGroup());
			mapUserInfo.put("dns", UserModel.dns2str(userModel));
			// The password expiration value is formatted with %d as a plain decimal string.
			mapUserInfo.put("expiration", String.format("%d", userModel.get_pw_expiration()));
			
			return mapUserInfo;
		}
		catch (Exception e)
		{
			log.trace("get user info : " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/** 
	 * Return List by using OCR IP and Port
	 * 
	 * @return List Object
	 */
	@Override
	public List<String> plugin_getOcrServerIpPort() throws RemoteException {
		// Returns a two-element list of IP then port as strings, or null when the IP is empty or
		// the port is negative. A port of 0 is accepted. For example, port 104 becomes the second
		// element "104".
		List<String> listStrIpPort = new ArrayList<String>();
		GlobalVariables gv = GlobalVariables.getInstance();
		String strIp = gv.getOcrIp();
		if (strIp.isEmpty()) {
			return null;
		}
		listStrIpPort.add(strIp);
		
		int iPort = gv.getOcrPort();
		if (iPort<0) {
			return null;
		}
		String strPort = String.valueOf(iPort);
		listStrIpPort.add(strPort);
		return listStrIpPort;
	}
	
	/**
	 * 현재 study의 series SrsInstUID 목록을 중복 없이 가져온다.
	 * @return List of String
	 */
	@Override
	public List<String> plugin_getListSrsinstuid() throws RemoteException {
		// Collects the series instance UIDs of the view model's study in the order they first
		// appear. If there is no view model, the list is empty.
		List<String> listSrsinstuid = new ArrayList<String>();
		
		LayoutViewModel vm = getVM();
		if (vm != null) {
			StudyModel smo = vm.getSmo();
			SeriesImages sis = smo.getSis();
			List<SeriesImageModel> sims = sis.getSims();
			
			for (SeriesImageModel sim : sims) {
				// The contains() check skips repeat UIDs, so a series that appears several times
				// is listed once.
				if (!listSrsinstuid.contains(sim.getSrsinstuid())) {
					listSrsinstuid.add(sim.getSrsinstuid());
				}
			}
		}
		return listSrsinstuid.stream().distinct().collect(Collectors.toList());
	}
	
	/**
	 * Return the current image of the current viewport
	 * 
	 * @return Object
	 */
	@Override
	public SerializableDicomImage plugin_getDcmImg() throws  RemoteException {
		// Returns null when there is no view model, no current viewport, no current image, or an
		// invalid image. RMI return values must be serializable, so the image is wrapped in
		// SerializableDicomImage.
		SerializableDicomImage sDcmImg = null;
		LayoutViewModel vm = getVM();
		
		if (vm != null) {
			Viewport vp = vm.getVpCur();
			if (vp != null) {
				DicomImage dcmImg = vp.getImgCur();
				if (dcmImg != null && dcmImg.isValid()) {
					sDcmImg = new SerializableDicomImage(dcmImg);
				}
			}
			
		}
		return sDcmImg;
	}

	/**
	 * Return the current images of all viewports, filtered by modality
	 * 
	 * @return List of DicomImages
	 */
	@Override
	public List<SerializableDicomImage> plugin_getDcmImgs(String modality) throws RemoteException {
		// An empty set means no modality filter: every non-MPR viewport with a valid image is
		// returned.
		Set<String> modalities = new HashSet<String>();
		
		if(modality != null && !modality.isBlank()) {
			Config cfg = Config.getInstance();
			// The config value is a comma-separated list. Each entry is either a plain modality or
			// NAME=A|B|..., naming a group and its members.
			String[] modalityTypes =  cfg.getString("common/dicom/type/modality").split(",");
			// The requested modality itself, lower-cased and trimmed, is always part of the filter
			// set.
			modalities = new HashSet<String>(Set.of(modality.toLowerCase().trim()));
			for(String type : modalityTypes) {
				// Any entry whose lower-cased text begins with the requested modality expands the
				// set. For example, request "mg" with config "MG=MG|DBT,CT" gives {"mg","dbt"},
				// and "CT" is ignored.
				if(type.toLowerCase().startsWith(modality.toLowerCase())) {
					// The entry is split on "=" only when it yields exactly two parts. Otherwise
					// the whole entry is added as one modality.
					if(type.contains("=") && type.split("=").length==2) {
						if (!modalities.contains(type.split("=")[0].toLowerCase().trim())) {
							modalities.add(type.split("=")[0].toLowerCase().trim());
						}
						String modalityset = type.split("=")[1];
						// The member list is split on a literal pipe. The backslashes are needed
						// because split() takes a regular expression.
						String[] substrs = modalityset.split("\\|");
						for(String sub : substrs) {
							if(!modalities.contains(sub.toLowerCase().trim())) {
								modalities.add(sub.toLowerCase().trim());
							}
						}
					}
					else {
						if(!modalities.contains(type.toLowerCase().trim())) {
							modalities.add(type.toLowerCase().trim());
						}
					}
				}
			}
		}
		
		List<SerializableDicomImage> dcmImgs = new ArrayList<SerializableDicomImage>();

		LayoutViewModel vm = getVM();
		
		if (vm != null) {
			// MPR viewports and null slots are skipped before any filtering.
			for (Viewport vp : vm.getListVp()) {
				// skip mpr viewports
				if( null == vp || vp instanceof ViewportMpr )
					continue;
				
				// The filter runs only when the viewport has a current series image with a
				// dataset. A viewport lacking either passes unfiltered.
				if(!modalities.isEmpty() && vp.getCurrentSi() != null && vp.getCurrentSi().getDcmImg().getDs()!=null) {
					String curModality = vp.getCurrentSi().getDcmImg().getDs().findValue("Modality", "").toLowerCase();
					boolean bfoundModality = false;
					for (String onemodality : modalities) {
						// Matching is by substring in either direction, so set entry "dbt" matches
						// Modality "DBT". A missing or empty Modality never matches, so that
						// viewport is skipped.
						if (!curModality.isEmpty() && (onemodality.contains(curModality) || curModality.contains(onemodality))) {
							bfoundModality = true;
							break;
						}
					}
					// skip unmatched modalities and images loaded from an external path
					if (!bfoundModality || (vp.getSmo() != null && vp.getCurrentSi() != null
							&& vp.getCurrentSi().getExternalPath() != null
							&& !vp.getCurrentSi().getExternalPath().isBlank()))
						continue;
				}
				// An image is added only when the viewport has a valid current image.
				DicomImage dcmImg = vp.getImgCur();
				if (dcmImg != null && dcmImg.isValid())
					dcmImgs.add(new SerializableDicomImage(dcmImg));
			}
		}
		return dcmImgs;
	}
	
	/**
	 * Return File Path of seriesImages of all views
	 * 
	 */
	@Override
	public List<String> plugin_getListFilePath() throws RemoteException {
		// Lists getFpath() of every series image in the study.
		List<String> listFileName = new ArrayList<String>();
		LayoutViewModel vm = getVM();
		
		if (vm != null) {
			StudyModel smo = vm.getSmo();
			SeriesImages sis = smo.getSis();
			List<SeriesImageModel> sims = sis.getSims();
			for (SeriesImageModel sim : sims) {
				listFileName.add(sim.getFpath());
			}
		}
		
		// distinct() drops repeated paths and keeps the first-seen order.
		return listFileName.stream().distinct().collect(Collectors.toList());
	}
	
	/**
	 * Return List of HashMap Object
	 */
	@Override
	public List<Map<Object, Object>> plugin_getDicomPathList() throws RemoteException {
		// Returns null when no database model is set.
		GlobalVariables gv = GlobalVariables.getInstance();
		DatabaseModel dbmo = gv.getDb();
		if (dbmo==null) {
			return null;
		}
		
		// A new VwLayoutContController is created on each call just to run the path lookups.
		VwLayoutContController lyContControl = new VwLayoutContController();
		// Uses the global study model from GlobalVariables, not the one from getVM(). The result
		// can therefore refer to a different study than the layout getters in this class.
		Map<String, Object> map = lyContControl.getDicomPathSshMView(GlobalVariables.getInstance().getSmo(),"MVIEW",dbmo);
		List<Map<Object, Object>> dicomLocalPaths_forPlug = lyContControl.getDicomFilePaths(map);
		
		return dicomLocalPaths_forPlug;
	}
	
	/**
	 * Check Mamousn
	 *  -1: not loaded / 0: false / 1: true
	 * @return isMamousn val
	 */
	@Override
	public int plugin_isMammousN() throws RemoteException {
		// Three-state result: -1 when no global study model is loaded, otherwise 1 or 0 from
		// isMammousN().
		GlobalVariables gv = GlobalVariables.getInstance();
		StudyModel smo = gv.getSmo();
		if (null != smo)
		{
			if (smo.isMammousN()) {
				return 1;
			}
			return 0;
		}
		return -1;
	}
	
	/**
	 * ABUS 프로그램 Open/Close 여부
	 * 
	 * @return void
	 */
	@Override
	public void plugin_isABUSOpened(boolean value) throws RemoteException {
		// Despite the "is" prefix, this only stores the flag passed in. It returns nothing.
		log.trace("set globalvariables.setIsAbusOpened : {}", value);
		GlobalVariables.getInstance().setIsAbusOpened(value);
	}

	/**
	 * MAX SERIES NO BY 현재 layout
	 * @return series no
	 */
	@Override
	public int plugin_getMaxSeriesNo() throws RemoteException {
		// Starts at 1, so the result is never below 1. For example, series numbers 3 and 7 give 7,
		// and all zeros or no view model give 1.
		int nMaxSeriesNo = 1;
		LayoutViewModel vm = getVM();
		
		if (vm != null) {
			for (Viewport vp : vm.getListVp()) {
				if (null == vp)
					continue;
				// Null viewport slots are skipped; every other viewport's getSrn() is compared.
				nMaxSeriesNo = Math.max(nMaxSeriesNo, vp.getSrn());
			}
		} else {
			return nMaxSeriesNo;
		}
		return nMaxSeriesNo;
	}
	
	/**
	 * STUDY 의 STDINSTUID
	 * 
	 * @return String
	 */
	@Override
	public String plugin_getStdinstuid() throws RemoteException {
		// This and the study-field getters below return "" when there is no view model. Otherwise
		// they return the StudyModel field as is, and they expect getSmo() to be non-null once a
		// view model exists.
		String strUid = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strUid = vm.getSmo().getStdinstuid();
		}
		return strUid;
	}
	
	/**
	 * Return List Object - User Report viewport Type
	 * 
	 */
	@Override
	public List<HashMap<String, String>> plugin_getUserReportToShow() throws RemoteException {
		// Returns the study model's user-report list directly, without copying. It returns null
		// when there is no view model or study model.
		LayoutViewModel vm = getVM();
		if (vm != null) {
			StudyModel smo = vm.getSmo();
			if (smo != null) {
				return smo.getUserReportShow();
			}
		}
		
		return null;
	}

	/**
	 * Return Referring Physician Name
	 * 
	 */
	@Override
	public String plugin_getRefPhysicianName() throws RemoteException {
		String strRefPhysicianName = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strRefPhysicianName = vm.getSmo().getRefPhysicianName();
		}
		return strRefPhysicianName;
	}

	/**
	 * Return Institution Name
	 * 
	 */
	@Override
	public String plugin_getInstitutionName() throws RemoteException {
		String strInstitutionName = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strInstitutionName = vm.getSmo().getInstitutionName();
		}
		return strInstitutionName;
	}
	
	/**
	 * Return Manufacturer
	 * 
	 */
	@Override
	public String plugin_getManufacturer() throws RemoteException {
		String strManufacturer = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strManufacturer = vm.getSmo().getManufacturer();
		}
		return strManufacturer;
	}
	
	/**
	 * Return ManufacturerModelname
	 * 
	 */
	@Override
	public String plugin_getManufacturerModelname() throws RemoteException {
		String strManufacturerModelname = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strManufacturerModelname = vm.getSmo().getManufacturerModelname();
		}
		return strManufacturerModelname;
	}
	
	/**
	 * Return Patient Name
	 * 
	 */
	@Override
	public String plugin_getPatientName() throws RemoteException {
		String strPatientName = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strPatientName = vm.getSmo().getPnm();
		}
		return strPatientName;
	}
	
	/**
	 * Return Patient ID
	 * 
	 */
	@Override
	public String plugin_getPatientId() throws RemoteException {
		String strPatientId= "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strPatientId = vm.getSmo().getPid();
		}
		return strPatientId;
	}
	
	/**
	 * Return Patient Sex
	 * 
	 */
	@Override
	public String plugin_getPatientSex() throws RemoteException {
		String strPatientSex = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strPatientSex = vm.getSmo().getSex();
		}
		return strPatientSex;
	}
	
	/**
	 * Return Patient Age
	 * 
	 */
	@Override
	public String plugin_getPatientAge() throws RemoteException {
		String strAge = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strAge = vm.getSmo().getAge();
		}
		return strAge;
	}
	
	/**
	 * Return Modality
	 * 
	 */
	@Override
	public String plugin_getModality() throws RemoteException {
		String strModality = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strModality = vm.getSmo().getModality();
		}
		return strModality;
	}
	
	/**
	 * Return Body part
	 * 
	 */
	@Override
	public String plugin_getBodyPart() throws RemoteException {
		String strBodyPart = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strBodyPart = vm.getSmo().getBodypart();
		}
		return strBodyPart;
	}
	
	/**
	 * Return Study Date
	 * 
	 */
	@Override
	public String plugin_getStudyDate() throws RemoteException {
		String strStudyDate = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strStudyDate = vm.getSmo().getStddt();
		}
		return strStudyDate;
	}
	
	/**
	 * Return Study Time
	 * 
	 */
	@Override
	public String plugin_getStudyTime() throws RemoteException {
		String strStudyTime = "";
		LayoutViewModel vm = getVM();
		if (vm != null) {
			strStudyTime = vm.getSmo().getStdtm();
		}
		return strStudyTime;
	}
	
	/**
	 * Return Pixel spacing
	 * 
	 */
	@Override
	public Sz plugin_getPixelSpacing() throws RemoteException {
		// Defaults to 1 by 1 when there is no view model or current viewport, so callers always
		// get a value.
		double w=1,h=1;
		LayoutViewModel vm = getVM();
		if (vm != null) {
			IFinalViewport ivp = vm.getIvpCur();
			if (ivp!=null) {
				w = ivp.getPixelSpacingX();
				h = ivp.getPixelSpacingY();
			}
		}
		return new Sz(w,h);
	}
	
	/**
	 * User Report Show viewport clear
	 * 
	 */
	@Override
	public void plugin_clearUserReportToShow() throws RemoteException {
		LayoutViewModel vm = getVM();
		if (vm != null) {
			StudyModel stdModel = vm.getSmo();
			if (stdModel != null) {
				// Setting the list to null is what plugin_getUserReportToShow later returns.
				// Afterwards it returns null even while a study is open.
				stdModel.setUserReportShow(null);
			}
		}
	}
	
	/**
	 * Refresh Worklist by using StudyInstanceUID 
	 * 
	 */
	@Override
	public void plugin_refrehWorklist(String stdInstUID) throws RemoteException {
		log.trace("plugin_refrehWorklist - {}", stdInstUID);
		ScnWorklistController worklstCtr = getWorklistCtr();
		// Quietly does nothing when no worklist controller can be resolved.
		if (worklstCtr == null)
			return;
		worklstCtr.refreshWorklistIcons(stdInstUID);

	}
	
	/**
	 * Generate Digital Signature (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */
	@Override
	public Map<String, Object> plugin_GenerateDigitalSignature(String stdInstUID, String data) {
		
		String strCertificationType = Config.getInstance().getString("common/certification/type");
		// The backend name is compared case-insensitively, so "SignGate" also selects the signgate
		// path.
		if(strCertificationType.equalsIgnoreCase("signgate"))
		{
			return plugin_GenerateDigitalSignature_signgate(stdInstUID, data);
		}
		
		// Any other certification type gets this error map. The anonymous HashMap subclass
		// declares its own serialVersionUID because it is returned over RMI and so is serialized.
		return  new HashMap<String, Object>() {
			private static final long serialVersionUID = -5197546359333790890L;
		{
			put("result", false);
			put("errorcode", 9000);
			put("errormsg", "Certification Type is undefined. Check config 'common/certification/type'");
        }};
	}
	
	/**
	 * Generate Digital Signature (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */
	private Map<String, Object> plugin_GenerateDigitalSignature_signgate(String sopInstUID, String data) {

		// Every exit fills "result". Failures add "errorcode" and "errormsg", and success adds
		// "signature" and "certPem". The sopInstUID argument is not read here.
		Map<String, Object> result = new HashMap<String, Object>();

		// check user infomation
		GlobalVariables gv = GlobalVariables.getInstance();
		UserModel user = gv.getLoginUsr();
		if (user == null)
		{
			log.warn("GenerateDigitalSignature - Login user is empty");
			result.put("result", false);
			result.put("errorcode", 9000);
			result.put("errormsg", "Login user is empty");
			return result;
		}

		// Without data to sign, the call fails with code 1051 before the library is touched.
		if(data == null || data.isEmpty())
		{
			log.warn("GenerateDigitalSignature - Initialize failed. : 1051, Invalid input data");
			result.put("result", false);
			result.put("errorcode", 1051);
			result.put("errormsg", "Invalid input data");
			return result;
		}

		// Initialize signgate
		String errorMsg = "";
		int errorCode = 0;
		// Initialize() runs only until it succeeds once for this stub. A non-zero return aborts
		// with the library's last error code and message.
		if(bInitalizedCertificateSigngate == false)
		{
			if(signgate.INSTANCE.Initialize() != 0)
			{
				errorCode = signgate.INSTANCE.GetLastErrorCode();
				errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

				log.warn("GenerateDigitalSignature - Initialize failed. : {} {}", errorCode, errorMsg);
				result.put("result", false);
				result.put("errorcode", errorCode);
				result.put("errormsg", errorMsg);
				return result;
			}

			bInitalizedCertificateSigngate = true;
		}

		// Check if a certificate is loaded.
		String strCertID = signgate.pointer2String(signgate.INSTANCE.GetLoadedCertID());
		// Step 1 reuses a certificate that is already loaded, which is usually the one kept from
		// an earlier successful call.
		if(strCertID.isBlank())
		{
			errorCode = signgate.INSTANCE.GetLastErrorCode();
			errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());
			log.warn("GenerateDigitalSignature - GetLoadedCertID failed. : {} {}", errorCode, errorMsg);
		} 
		else 
		{
			// check DN
			String cur_dn = signgate.pointer2String(signgate.INSTANCE.GetCertSubjectDN());
			// A loaded certificate is kept only when the user has no registered DNs or when its
			// subject DN is one of them. Otherwise it is unloaded so that the steps below pick
			// another one.
			if (!user.getCertDNs().isEmpty() && user.containsDN(cur_dn) == false) {
				signgate.INSTANCE.UnloadUserKeyCert();
				strCertID = "";
			}
		}

		// Step 2 tries, without any dialog, each DN registered for the user until one loads.
		if(strCertID.isBlank())
		{
			// try the certificates registered for the user
			try {
				// The stored certificate passwords are decrypted with an AES256Util keyed by
				// gv.getAesIvKey(). Any exception in this step resets the certificate ID so that
				// the dialog step runs.
				AES256Util cryptUtil = new AES256Util(gv.getAesIvKey());

				if (user != null)
				{
					Map<String,String> dns = user.getCertDNs();
					for (String dn : dns.keySet()) {
						
						// Blank DN keys are skipped.
						if (dn.isBlank())
							continue;

						String cert_pw = cryptUtil.aesDecode(dns.get(dn));
						strCertID = signgate.LoadUserKeyCert(dn, cert_pw);

						// Stops at the first DN whose certificate loads with a non-blank ID. Later
						// DNs are not tried.
						if (strCertID!=null && !strCertID.isBlank() )
							break;
					}
				}

			} catch (Exception e) {
				log.trace("GenerateDigitalSignature - LoadUserKeyCert failed. : AES256Util exception", e);
				strCertID = "";
			}
		}

		// Step 3 falls back to the library's certificate selection dialog.
		if(strCertID.isBlank())
		{
			// Execution of dialog to load user key certificate
			strCertID = signgate.pointer2String(signgate.INSTANCE.LoadUserKeyCertDlg());
			
			if(!strCertID.isBlank())
			{
				String cur_dn = signgate.pointer2String(signgate.INSTANCE.GetCertSubjectDN());
				// A certificate picked in the dialog must pass the same DN ownership rule as in
				// step 1. If it does not, it is unloaded at once.
				if (!user.getCertDNs().isEmpty() && user.containsDN(cur_dn) == false) {
					
					signgate.INSTANCE.UnloadUserKeyCert();
					strCertID = "";
					
					errorMsg = "This certificate is not owned for the currently logged-in user.\r\n" + "Please select the correct certificate again.";
					result.put("result", false);
					// "retry" tells the caller that choosing another certificate may succeed. Only
					// this error path sets it.
					result.put("retry", true);
					result.put("errorcode", 9000);
					result.put("errormsg", errorMsg);
					return result;
				}
			}
		}
		
		if(strCertID.isBlank())
		{
			// No certificate could be loaded by any of the three steps, so the library's last
			// error is returned.
			errorCode = signgate.INSTANCE.GetLastErrorCode();
			errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

			log.warn("GenerateDigitalSignature - LoadUserKeyCertDlg failed. : {} {}", errorCode, errorMsg);
			result.put("result", false);
			result.put("errorcode", errorCode);
			result.put("errormsg", errorMsg);
			return result;
		}

		// check user certification
		if(signgate.INSTANCE.ValidateCertificate() != 0)
		{
			// ValidateCertificate() must return 0 before any signing. Otherwise the library's
			// error is passed back and nothing is signed.
			errorCode = signgate.INSTANCE.GetLastErrorCode();
			errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

			log.warn("GenerateDigitalSignature - ValidateCertificate failed. : {} {}", errorCode, errorMsg);
			result.put("result", false);
			result.put("errorcode", errorCode);
			result.put("errormsg", errorMsg);
			return result;
		}
		else {

			// Log certificate information
			String strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("signatureAlgorithmID")));
			// The certificate's attributes are logged at trace level only. They do not affect the
			// result.
			log.trace("Certificate Information : signatureAlgorithm\n{}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("policy")));
			log.trace("Certificate Information : policy\n{}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("issuer")));
			log.trace("Certificate Information : issuer\n{}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("issueDN")));
			log.trace("Certificate Information : issueDN\n{}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("userpublickeyalgorithmid")));
			log.trace("Certificate Information : userpublickeyalgorithmid\n{}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("detailvalidateto")));
			log.trace("Certificate Information : detailvalidateto = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("signature")));
			log.trace("Certificate Information : signature = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("username")));
			log.trace("Certificate Information : username = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("policytoname")));
			log.trace("Certificate Information : policytoname = {}", strCertinfo);
			
			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("usage")));
			log.trace("Certificate Information : usage = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("authorityKeyID")));
			log.trace("Certificate Information : authorityKeyID = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("distributionPoints")));
			log.trace("Certificate Information : distributionPoints = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertInfomation(signgate.string2Pointer("userKeyID")));
			log.trace("Certificate Information : userKeyID = {}", strCertinfo);

			strCertinfo = signgate.pointer2String(signgate.INSTANCE.GetCertSubjectDN());
			log.trace("Certificate Information : CertSubjectDN = {}", strCertinfo);

			String certPem = signgate.pointer2String(signgate.INSTANCE.GetCertUserSign());
			// The user certificate text is fetched before signing. If it is blank the call fails,
			// and no signature is created.
			if(certPem.isBlank())
			{
				errorCode = signgate.INSTANCE.GetLastErrorCode();
				errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

				log.warn("GenerateDigitalSignature - GetCertUserSign failed. : {} {}", errorCode, errorMsg);
				result.put("result", false);
				result.put("errorcode", errorCode);
				result.put("errormsg", errorMsg);
				return result;
			}

			// create signature
			String hashAlgorithm = "SHA256";
			// Signs data with SHA256. Verification passes the same algorithm name, so changing one
			// requires changing the other.
			String signature = signgate.pointer2String(
					signgate.INSTANCE.GenerateDigitalSignature(
					signgate.string2Pointer(hashAlgorithm),
					signgate.string2Pointer(data)));
			if (signature.isBlank()) 
			{
				errorCode = signgate.INSTANCE.GetLastErrorCode();
				errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

				log.warn("GenerateDigitalSignature - IsAllowedCert failed. : {} {}", errorCode, errorMsg);
				result.put("result", false);
				result.put("errorcode", errorCode);
				result.put("errormsg", errorMsg);
				return result;
			}

			// On success the certificate stays loaded in signgate.INSTANCE, so the next call can
			// reuse it in step 1 without prompting.
			result.put("result", true);
			result.put("signature", signature);
			result.put("certPem", certPem);
		}

		return result;
	}

	/**
	 * Verify Digital Signature (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */
	@Override
	public Map<String, Object> plugin_VerifyDigitalSignature(String data, String signature, String certPem) {
		String strCertificationType = Config.getInstance().getString("common/certification/type");
		if(strCertificationType.equalsIgnoreCase("signgate"))
		{
			return plugin_VerifyDigitalSignature_signgate(data, signature, certPem);
		}
		
		return  new HashMap<String, Object>() {
			private static final long serialVersionUID = -3967612987713007290L;
		{
			put("result", false);
			put("errorcode", 9000);
			put("errormsg", "Certification Type is undefined. Check config 'common/certification/type'");
        }};
	}
	
	/**
	 * Verify Digital Signature (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */	
	private Map<String, Object> plugin_VerifyDigitalSignature_signgate(String data, String signature, String certPem) {

		// Same result-map convention as signing. Success carries only "result" set to true.
		Map<String, Object> result = new HashMap<String, Object>();

		// check user infomation
		GlobalVariables gv = GlobalVariables.getInstance();
		// A logged-in user is required even though no user data is used when verifying.
		UserModel user = gv.getLoginUsr();
		if (user == null)
		{
			log.warn("VerifyDigitalSignature - Login user is empty");
			result.put("result", false);
			result.put("errorcode", 9000);
			result.put("errormsg", "Login user is empty");
			return result;
		}

		// Both data and signature must be non-empty, or the call fails with code 1051. certPem is
		// passed on unchecked.
		if(data == null || data.isEmpty() || signature == null || signature.isEmpty())
		{
			log.warn("VerifyDigitalSignature - Initialize failed. : 1051, Invalid input data");
			result.put("result", false);
			result.put("errorcode", 1051);
			result.put("errormsg", "Invalid input data");
			return result;
		}

		// Initialize signgate
		String errorMsg = "";
		int errorCode = 0;
		// Uses the same one-time Initialize() guard as signing. Either path may be the one that
		// sets the flag.
		if(bInitalizedCertificateSigngate == false)
		{
			if(signgate.INSTANCE.Initialize() != 0)
			{
				errorCode = signgate.INSTANCE.GetLastErrorCode();
				errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

				log.warn("VerifyDigitalSignature - Initialize failed. : {} {}", errorCode, errorMsg);
				result.put("result", false);
				result.put("errorcode", errorCode);
				result.put("errormsg", errorMsg);
				return result;
			}

			bInitalizedCertificateSigngate = true;
		}

		// verify signature
		int nResult = -1;
		String hashAlgorithm = "SHA256";
		// Checks the signature over data against the given certificate text using SHA256. Any
		// non-zero return is reported as a failure with the library's last error.
		nResult = signgate.INSTANCE.VerifyDigitalSignatureEx(
				signgate.string2Pointer(hashAlgorithm),
				signgate.string2Pointer(data),
				signgate.string2Pointer(signature),
				signgate.string2Pointer(certPem));

		if (nResult != 0) 
		{
			errorCode = signgate.INSTANCE.GetLastErrorCode();
			errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

			log.warn("VerifyDigitalSignature - VerifyDigitalSignatureEx failed. : {} {}", errorCode, errorMsg);
			result.put("result", false);
			result.put("errorcode", errorCode);
			result.put("errormsg", errorMsg);
			return result;
		}

		result.put("result", true);
		return result;
	}
	
	/**
	 * Get DN, Password (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */	
	public Map<String, Object> plugin_GetDNandPW() {
		// Same config dispatch as the signing entry points, with the same 9000 error for an
		// unknown type.
		String strCertificationType = Config.getInstance().getString("common/certification/type");
		if(strCertificationType.equalsIgnoreCase("signgate"))
		{
			return plugin_GetDNandPW_signgate();
		}
		
		return  new HashMap<String, Object>() {
			private static final long serialVersionUID = 415291411425970448L;
		{
			put("result", false);
			put("errorcode", 9000);
			put("errormsg", "Certification Type is undefined. Check config 'common/certification/type'");
        }};
	}
	
	/**
	 * Get DN, Password (mview) / call signgate (internal)
	 * 
	 * @return hashMap.
	 */
	private Map<String, Object> plugin_GetDNandPW_signgate() {

		// Has the user pick a certificate and type its password, and returns both without loading
		// the certificate for later use.
		Map<String, Object> result = new HashMap<String, Object>();

		// Initialize signgate
		String errorMsg = "";
		int errorCode = 0;
		if (bInitalizedCertificateSigngate == false) {
			if (signgate.INSTANCE.Initialize() != 0) {
				errorCode = signgate.INSTANCE.GetLastErrorCode();
				errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

				log.warn("GetDNandPW_signgate - Initialize failed. : {} {}", errorCode, errorMsg);
				result.put("result", false);
				result.put("errorcode", errorCode);
				result.put("errormsg", errorMsg);
				return result;
			}

			bInitalizedCertificateSigngate = true;
		}
		
		// Execution of dialog to load user key certificate
		String strCertID = signgate.pointer2String(signgate.INSTANCE.LoadUserKeyCertDlg());
		// A blank ID means the selection dialog was cancelled or failed. The library's last error
		// is returned.
		if (strCertID.isBlank()) {
			errorCode = signgate.INSTANCE.GetLastErrorCode();
			errorMsg = signgate.pointer2String(signgate.INSTANCE.GetLastErrorMsg());

			log.warn("GetDNandPW_signgate - LoadUserKeyCertDlg failed. : {} {}", errorCode, errorMsg);
			result.put("result", false);
			result.put("errorcode", errorCode);
			result.put("errormsg", errorMsg);
			return result;
		}
			
		String cur_dn = signgate.pointer2String(signgate.INSTANCE.GetCertSubjectDN());
		// The subject DN is read before the certificate is unloaded. Nothing stays loaded in
		// signgate.INSTANCE from this call.
		signgate.INSTANCE.UnloadUserKeyCert();
				
		// call password dialog
		Dialog<String> dialog = new Dialog<String>();
		// Dialog.showAndWait() below blocks, and JavaFX requires it to be called on the JavaFX
		// application thread.
		dialog.setTitle("Input certificate password");
		dialog.setHeaderText("Please input the password for the selected certificate.");
		dialog.setGraphic(new Circle(15, Color.RED));
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK,ButtonType.CANCEL);
		PasswordField pwd = new PasswordField();
		HBox content = new HBox();
		content.setAlignment(Pos.CENTER_LEFT);
		content.setSpacing(10);
		content.getChildren().addAll(new Label("Please input your password : "), pwd);
		dialog.getDialogPane().setContent(content);
		// Only OK with a non-blank password yields a value. Cancel, closing the window, or OK on a
		// blank field all yield null, which the caller receives as an empty Optional.
		dialog.setResultConverter(dialogButton -> {
							    if(dialogButton==ButtonType.OK) {
							        if( pwd.getText().isBlank() )
							        	return null;
							        return pwd.getText();
							    }
							    return null;
							});			
		pwd.requestFocus();
		// Input popup position
		try {
     	   // Applies the saved login-popup position. If the window is not a Stage or positioning
     	   // throws, the failure is logged and the dialog opens at its default position.
     	   Stage stage = (Stage) dialog.getDialogPane().getScene().getWindow();
     	   ScreenPositionUtil.loadLoginPopUpPosition(stage);
        } catch (Exception e) {
     	   log.trace("set PopUpPosition failed", e);
        }		
		Optional<String> dlgResult = dialog.showAndWait();
		// An empty result covers every case in which no password was entered, and it is reported
		// as code 9000.
		if (dlgResult.isEmpty()) {
			log.warn("GetDNandPW_signgate - input password failed.");
			result.put("result", false);
			result.put("errorcode", 9000);
			result.put("errormsg", "Password not entered.");
						
			return result;
		}
		
		// The password is returned as typed. It is not checked against the certificate here.
		String pw = dlgResult.get();
		result.put("result", true);
		result.put("dn", cur_dn);		// DN returned
		result.put("password", pw);
		
		return result;
	}
}
