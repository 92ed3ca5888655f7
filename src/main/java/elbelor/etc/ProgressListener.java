package elbelor.etc;

/**
 * Progress of a long task. run() gets the done part (0..1) and returns false to ask for a stop.
 */
public interface ProgressListener {
	void beg();
	boolean run(double cur);
	void cancelled();
	void succeeded(Object result);
	void failed(String reason);
	void information(String message);
}
