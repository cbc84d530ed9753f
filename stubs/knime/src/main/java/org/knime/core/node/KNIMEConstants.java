package org.knime.core.node;

import javax.swing.ImageIcon;

import org.knime.core.util.ThreadPool;

/** Stand-in for KNIME's KNIMEConstants: the global thread pool, the version; the stand-in has no KNIME icon (null). */
public final class KNIMEConstants {

	public static final ThreadPool GLOBAL_THREAD_POOL = new ThreadPool();

	public static final ImageIcon KNIME16X16 = null;

	/** The version the stand-in stands for. */
	public static final String VERSION = "4.0.0";

	private KNIMEConstants() {
	}
}
