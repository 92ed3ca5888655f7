package elbelor.etc;

import java.util.TimerTask;

/**
 * Timer task that reports the heap limit, the used and the still free heap bytes.
 */
public class HeapSizeTmChk extends TimerTask {

	public interface IHeapSizeTmChkListener {
		void onCheck(long heap, long usage, long free);
	}

	private IHeapSizeTmChkListener listener = null;

	public void setListener(IHeapSizeTmChkListener listener) { this.listener = listener; }

	@Override
	public void run() {
		Runtime rt = Runtime.getRuntime();
		long heap = rt.maxMemory();
		long usage = rt.totalMemory() - rt.freeMemory();
		if (listener != null)
			listener.onCheck(heap, usage, heap - usage);
	}
}
