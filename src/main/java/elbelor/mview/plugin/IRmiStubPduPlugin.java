/*
 * Remote interface through which a plugin process queries the viewer over Java RMI. PluginStubSvr
 * exports a PluginStubPdu under this type in a registry bound to the loopback address, and
 * PluginStubClt obtains it by name lookup. Every method declares RemoteException because each call
 * crosses a process boundary, and arguments and return values must be serializable or remote to
 * travel. Most methods read details of the open study, its images and the user; a few pass results
 * or commands back to the viewer.
 */
package elbelor.mview.plugin;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import elbelor.cmn.SerializableDicomImage;
import elbelor.geom.Sz;

public interface IRmiStubPduPlugin extends Remote {
	public java.util.List<String> plugin_getOcrServerIpPort() throws RemoteException;
	public String plugin_getStdinstuid() throws RemoteException;
	public String plugin_getPatientSex() throws RemoteException;
	public String plugin_getPatientAge() throws RemoteException;
	public String plugin_getRefPhysicianName() throws RemoteException;
	public String plugin_getInstitutionName() throws RemoteException;
	public String plugin_getManufacturer() throws RemoteException;
	public String plugin_getManufacturerModelname() throws RemoteException;
	public String plugin_getPatientName() throws RemoteException;
	public String plugin_getPatientId() throws RemoteException;
	public String plugin_getModality() throws RemoteException;
	public String plugin_getBodyPart() throws RemoteException;
	public String plugin_getStudyDate() throws RemoteException;
	public String plugin_getStudyTime() throws RemoteException;
	public List<HashMap<String, String>> plugin_getUserReportToShow() throws RemoteException;
	public Map<String, String> plugin_getUserInfo() throws RemoteException;

	public Sz plugin_getPixelSpacing() throws RemoteException;
	public List<String> plugin_getListSrsinstuid() throws RemoteException;
	public SerializableDicomImage plugin_getDcmImg() throws RemoteException;
	public List<SerializableDicomImage> plugin_getDcmImgs(String srsuid) throws RemoteException;
	public List<String> plugin_getListFilePath() throws RemoteException;
	public List<Map<Object, Object>> plugin_getDicomPathList() throws RemoteException;
	public int plugin_isMammousN() throws RemoteException;
	/**
	 * Despite its is prefix, this call passes a success flag to the viewer and returns nothing.
	 */
	public void plugin_isABUSOpened(boolean bsuccess) throws RemoteException;
	public int plugin_getMaxSeriesNo() throws RemoteException;

	public void plugin_clearUserReportToShow() throws RemoteException;

	public Map<String, Object> plugin_getSelectedViewports2() throws RemoteException;

	public void plugin_refrehWorklist(String strWorklistTitle) throws RemoteException;
	
	/**
	 * The signature calls exchange data as base64 strings plus an algorithm name and return their
	 * results in a map, so binary data crosses RMI as text.
	 */
	public Map<String, Object> plugin_GenerateDigitalSignature(String AlgoName, String base64String) throws RemoteException;
	public Map<String, Object> plugin_VerifyDigitalSignature(String AlgoName, String base64Signature, String base64String) throws RemoteException;
}
