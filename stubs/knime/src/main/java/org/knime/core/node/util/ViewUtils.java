package org.knime.core.node.util;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/** Stand-in for KNIME's ViewUtils: runs code in the Swing event thread. */
public final class ViewUtils {

	private ViewUtils() {
	}

	/** Runs the code in the event thread and waits for it; its exceptions are rethrown unchecked. */
	public static void invokeAndWaitInEDT(final Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
					: new RuntimeException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void invokeLaterInEDT(final Runnable r) {
		SwingUtilities.invokeLater(r);
	}

	public static void runOrInvokeLaterInEDT(final Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
