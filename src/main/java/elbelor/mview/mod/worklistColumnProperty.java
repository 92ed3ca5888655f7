/*
 * Immutable description of one worklist table column: its property name, header title, width and
 * style string, all set once by the constructor and read only through getters.
 */
package elbelor.mview.mod;

public class worklistColumnProperty {
	private String _strPropertyName = null;
	public String getPropertyName() {
		return _strPropertyName;
	}
	private String _strColumnTitle = null;
	public String getColumnTitle() {
		return _strColumnTitle;
	}
	private int _iColumnWidth = 0;
	public int getColumnWidth() {
		return _iColumnWidth;
	}
	private String _strColumnStyle = null;
	public String getColumnStyle() {
		return _strColumnStyle;
	}
	
	public worklistColumnProperty(String strPropertyName, String strColumnTitle, int iColumnWidth, String strColumnStyle) {
		_strPropertyName = strPropertyName;
		_strColumnTitle = strColumnTitle;
		_iColumnWidth = iColumnWidth;
		_strColumnStyle = strColumnStyle;
	}
}
