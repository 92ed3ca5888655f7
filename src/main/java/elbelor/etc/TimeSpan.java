package elbelor.etc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Measures the time between beg() and end(); end() logs and returns it as text.
 */
public class TimeSpan {
	protected Logger log = LoggerFactory.getLogger(this.getClass());

	private String name = "";
	private long nsBeg = System.nanoTime();

	public void beg(String name) {
		this.name = name == null ? "" : name;
		this.nsBeg = System.nanoTime();
	}

	public String end() {
		double sec = (System.nanoTime() - nsBeg) / 1.0e9;
		String s = String.format("%s : %.3f sec", name, sec);
		log.trace(s);
		return s;
	}
}
