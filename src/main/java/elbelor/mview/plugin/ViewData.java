/*
 * Immutable holder of three values, stdinstuid, wkl and ubn, set once in the constructor and
 * afterwards only read through getters.
 */
package elbelor.mview.plugin;

public class ViewData {
	private String stdinstuid;
	private String wkl;
	private int ubn = 0;
	public String getStdinstuid() { return stdinstuid; }
	public String getWkl() { return wkl; }
	public int getUbn() { return ubn; }
	
	public ViewData(String stdinstuid, String wkl, int ubn) {
		this.stdinstuid = stdinstuid;
		this.wkl = wkl;
		this.ubn = ubn;
	}
}
