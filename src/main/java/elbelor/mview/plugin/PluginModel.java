/*
 * Mutable descriptor for one installed plugin, filled by Plugins.loadJson from a plugin folder's
 * plugin.json and stored in Plugins keyed by pnm. Each field is a plain getter and setter pair
 * with no validation. valid and enable start true, and enable is overwritten from the
 * mView/plugins/<pnm>/enable config key whenever Plugins stores the model.
 */
package elbelor.mview.plugin;

public class PluginModel {
	private String pnm; // plugin name : 폴더명
	public String getPnm() { return pnm; }
	/**
	 * loadJson stores the folder's absolute path here and also uses it as the prefix for both icon
	 * paths.
	 */
	private String dir; // 폴더 full path
	public String getDir() { return dir; }
	private String fnm; // file name : abus_2d_full.jar or cadstar_abus3d.py
	public String getFnm() { return fnm; }
	/**
	 * Plugins.getPluginModel matches on this title, not on pnm.
	 */
	private String ttl; // plugin 이름
	public String getTtl() { return ttl; }
	private String modality; // abus, mmg, etc...
	public String getModality() { return modality; }
	private String bodypart; // breast, thyroid, etc...
	public String getBodyPart() { return bodypart; }
	/**
	 * Holds a full path, because loadJson prefixes the plugin folder and a separator.
	 */
	private String icon1;
	public String getIcon1() { return icon1; }
	/**
	 * Prefixed with the folder path in the same way as icon1.
	 */
	private String icon2;
	public String getIcon2() { return icon2; }
	/**
	 * loadJson reads this from the JSON value "group" as a string and converts it with
	 * EtcUtil.safeCastInt.
	 */
	private int grp; // group
	public int getGroup() { return grp; }
	private String uid;
	public String getUid() { return uid; }
	private String dsc;
	public String getDsc() { return dsc; }
	private String ver;
	public String getVer() { return ver; }
	private String date;
	public String getDate() { return date; }
	private String production;
	public String getProduction() { return production; }
	private String publisher;
	public String getPublisher() { return publisher; }
	private String info_url;
	public String getInfoUrl() { return info_url; }
	private String run_url;
	public String getRunUrl() { return run_url; }
	private boolean valid = true;
	public boolean isValid() { return valid; }
	private boolean enable = true;
	public boolean isEnable() { return enable; }
	
	public void setPnm(String s) { this.pnm = s; }
	public void setDir(String s) { this.dir = s; }
	public void setFnm(String s) { this.fnm = s; }
	public void setTtl(String s) { this.ttl = s; }
	public void setModality(String s) { this.modality = s; }
	public void setBodyPart(String s) { this.bodypart = s; }
	public void setIcon1(String s) { this.icon1 = s; }
	public void setIcon2(String s) { this.icon2 = s; }
	public void setGroup(int n) { this.grp = n; }
	public void setUid(String s) { this.uid = s; }
	public void setDsc(String s) { this.dsc = s; }
	public void setVer(String s) { this.ver = s; }
	public void setDate(String s) { this.date = s; }
	public void setProduction(String s) { this.production = s; }
	public void setPublisher(String s) { this.publisher = s; }
	public void setInfoUrl(String s) { this.info_url = s; }
	public void setRunUrl(String s) { this.run_url = s; }
	public void setValid(boolean b) { this.valid = b; }
	public void setEnable(boolean enable) { this.enable = enable; }
	
	public PluginModel() {
	}
	/**
	 * Sets only pnm and fnm. The other strings stay null, grp stays 0 and both flags stay true.
	 */
	public PluginModel(String pnm, String fnm) {
		this.pnm = pnm;
		this.fnm = fnm;
	}
}
