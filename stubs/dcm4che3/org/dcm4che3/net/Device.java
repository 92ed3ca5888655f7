// Stand-in for the dcm4che3 class org.dcm4che3.net.Device (holds the executors the exchanges run on).
package org.dcm4che3.net;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class Device {

	private Executor executor;
	private ScheduledExecutorService scheduledExecutor;

	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	public ScheduledExecutorService getScheduledExecutor() {
		return scheduledExecutor;
	}

	public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
	}
}
