/*
 * Singleton map of PluginModel entries keyed by pnm, filled from plugin.json files in the plugin
 * folder under the working directory, or through setAll and add. Every method that stores a model
 * sets its enable flag from the config key mView/plugins/<pnm>/enable, defaulting to true, so a
 * config entry can switch a plugin off without touching its files. Lookups by title go through
 * getPluginModel, which isEnableAbus3D uses to require both the valid and enable flags.
 */
package elbelor.mview.plugin;

import java.io.File;
import java.io.FileReader;
import java.util.List;

import elbelor.cmn.Config;
import elbelor.mod.MyModelMap;
import elbelor.util.EtcUtil;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Plugins  extends MyModelMap<PluginModel> {
	protected Logger log = LoggerFactory.getLogger(getClass());
	private static final Plugins instance = new Plugins();
	public static Plugins getInstance() {
		return instance;
	}

	private Plugins() {}

	@Override
	public void setAll(List<PluginModel> ms) { // 플러그인을 추가할 때 기 추가되어 있는 목록을 지운다.
		// Clearing first makes setAll a full replacement; a later model in ms with the same pnm
		// overwrites an earlier one.
		ts.clear();
		for (PluginModel m : ms) {
			m.setEnable(Config.getInstance().getBoolean("mView/plugins/" + m.getPnm() + "/enable", true));
			ts.put(m.getPnm(), m);
		}
	}
	@Override
	public void add(PluginModel m) {
		m.setEnable(Config.getInstance().getBoolean("mView/plugins/" + m.getPnm() + "/enable", true));
		ts.put(m.getPnm(), m);
	}
	
	public boolean isEnableAbus3D() {
		// Matched by title through getPluginModel. A missing model, valid false or enable false
		// each give false.
		PluginModel pmo = getInstance().getPluginModel("Abus3D");
		if (pmo != null && pmo.isValid() && pmo.isEnable()) {
			return true;
		}
		log.trace("Abus3d plugin is invalid or disabled");
		return false;
	}
	
	public PluginModel getPluginModel(String pmoName) {
		// Linear scan over getAll comparing titles. The loop does not stop at a match, so when
		// several models share a title the last one in getAll order is returned; it returns null
		// when nothing matches.
		List<PluginModel> pmos = getInstance().getAll();
		PluginModel returnPmo = null;
		boolean find = false;
		for (PluginModel pmo : pmos) {
			
			if (pmo.getTtl() != null && pmo.getTtl().equals(pmoName)) {
				returnPmo = pmo;
				find = true;
			}
		}
		

		if(find == false) {
			log.trace("ERROR !!! Did not Find " + pmoName);
			return null;
		}
		
		log.trace("plugin found : " + pmoName);
		return returnPmo;
		
		
	}

	/**
	 * Loads every user.dir/plugin subfolder that has a plugin.json. A
	 * missing folder is created and nothing is loaded. Existing entries are not cleared, and a
	 * repeated pnm replaces the old one.
	 */
	public void loadJson() {
		log.trace("Plugins.loadJson()");
		File plugindir = new File(new StringBuilder(System.getProperty("user.dir")).append(File.separator).append("plugin").toString());
		if (!plugindir.exists()) {
			plugindir.mkdir();
			return;
		}
		File[] files = plugindir.listFiles();
		for (File dir : files) {
			if (dir.isDirectory()) {
				String sdir = dir.getAbsolutePath();
				File infojson = new File(new StringBuilder(sdir).append(File.separator).append("plugin.json").toString());
				if (infojson.exists()) {
					try (FileReader reader = new FileReader(infojson.getAbsoluteFile())) {
						JSONParser pars = new JSONParser();
						// The root must be a JSON object, and each value is cast to String, so a
						// field of another JSON type throws ClassCastException. The catch below
						// prints it and skips only this folder's plugin.
						JSONObject doc = (JSONObject)pars.parse(reader);
						if (doc != null) {
							// plugin details
							String pnm = (String) doc.get("plugin name");
							String fnm = (String) doc.get("file name");
							String ttl = (String) doc.get("title");
							String modality = (String) doc.get("modality");
							String bodypart = (String) doc.get("bodypart");
							String icon1 = (String) doc.get("icon1");
							String icon2 = (String) doc.get("icon2");
							int grn = EtcUtil.safeCastInt((String) doc.get("group"));
							String uid = (String) doc.get("uid");
							String dsc = (String) doc.get("description");
							String ver = (String) doc.get("version");
							String date = (String) doc.get("date");
							String production = (String) doc.get("production");
							String publisher = (String) doc.get("publisher");
							String info_url = (String) doc.get("info_url");
							String run_url = (String) doc.get("run_url");
							{
								PluginModel plmo = new PluginModel();
								plmo.setPnm(pnm);
								plmo.setDir(sdir);
								plmo.setFnm(fnm);
								plmo.setTtl(ttl);
								plmo.setModality(modality);
								plmo.setBodyPart(bodypart);
								plmo.setIcon1(new StringBuilder(sdir).append(File.separator).append(icon1).toString());
								plmo.setIcon2(new StringBuilder(sdir).append(File.separator).append(icon2).toString());
								plmo.setGroup(grn);
								plmo.setUid(uid);
								plmo.setDsc(dsc);
								plmo.setVer(ver);
								plmo.setDate(date);
								plmo.setProduction(production);
								plmo.setPublisher(publisher);
								plmo.setInfoUrl(info_url);
								plmo.setRunUrl(run_url);
								plmo.setEnable(Config.getInstance().getBoolean("mView/plugins/" + plmo.getPnm() + "/enable", true));
								// The pnm read from the file is the map key, so when two folders
								// declare the same plugin name only the one that listFiles returns
								// later is kept.
								ts.put(pnm, plmo);
							}
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
}
