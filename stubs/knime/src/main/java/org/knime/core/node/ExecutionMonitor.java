package org.knime.core.node;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for KNIME's ExecutionMonitor: keeps the progress and message of a running node (the host shows
 * none) and throws on {@link #checkCanceled()} once the run was canceled.
 */
public class ExecutionMonitor {

	final AtomicBoolean m_canceled;

	private double m_progress;

	private String m_message;

	public ExecutionMonitor() {
		this(new AtomicBoolean());
	}

	ExecutionMonitor(final AtomicBoolean canceled) {
		m_canceled = canceled;
	}

	public void checkCanceled() throws CanceledExecutionException {
		if (m_canceled.get()) {
			throw new CanceledExecutionException();
		}
	}

	public void setProgress(final double progress) {
		m_progress = progress;
	}

	public void setProgress(final double progress, final String message) {
		m_progress = progress;
		m_message = message;
	}

	public void setProgress(final String message) {
		m_message = message;
	}

	public void setMessage(final String message) {
		m_message = message;
	}

	public double getProgress() {
		return m_progress;
	}

	public String getMessage() {
		return m_message;
	}

	public ExecutionMonitor createSubProgress(final double fraction) {
		return new ExecutionMonitor(m_canceled);
	}

	public ExecutionMonitor createSilentSubProgress(final double fraction) {
		return createSubProgress(fraction);
	}
}
