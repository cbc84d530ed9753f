package org.knime.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** Stand-in for KNIME's ThreadPool: runs queued jobs on daemon threads. */
public final class ThreadPool {

	private final ExecutorService m_exec = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "KNIME-Worker");
		t.setDaemon(true);
		return t;
	});

	public Future<?> enqueue(final Runnable r) {
		return m_exec.submit(r);
	}

	/** Lets the queued jobs finish (the host calls it before exiting). */
	public void waitForTermination() throws InterruptedException {
		m_exec.shutdown();
		m_exec.awaitTermination(1, TimeUnit.MINUTES);
	}
}
