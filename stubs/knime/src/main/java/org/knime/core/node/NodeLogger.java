package org.knime.core.node;

import java.util.Locale;

/**
 * Stand-in for KNIME's NodeLogger: writes "LEVEL Name message" lines to stderr for the levels at or above the
 * one in the system property {@code knime.loglevel} (DEBUG, INFO, WARN (default), ERROR, FATAL, OFF).
 */
public final class NodeLogger {

	private static final String[] LEVELS = {"DEBUG", "INFO", "WARN", "ERROR", "FATAL", "OFF"};

	private static final int THRESHOLD = java.util.Arrays.asList(LEVELS)
			.indexOf(System.getProperty("knime.loglevel", "WARN").toUpperCase(Locale.ROOT));

	private final String m_name;

	private NodeLogger(final String name) {
		m_name = name;
	}

	public static NodeLogger getLogger(final Class<?> cl) {
		return new NodeLogger(cl.getSimpleName());
	}

	public static NodeLogger getLogger(final String name) {
		return new NodeLogger(name.substring(name.lastIndexOf('.') + 1));
	}

	private void log(final int level, final Object msg, final Throwable t) {
		if (level >= (THRESHOLD < 0 ? 2 : THRESHOLD)) {
			// Messages go straight to stderr here, while KNIME's NodeLogger passes them to its
			// log4j-based logging, which also writes a log file.
			System.err.println(String.format("%-5s %s %s", LEVELS[level], m_name, msg));
			if (t != null && THRESHOLD == 0) {
				t.printStackTrace();
			}
		}
	}

	public boolean isDebugEnabled() {
		return THRESHOLD == 0;
	}

	public void debug(final Object msg) {
		log(0, msg, null);
	}

	public void debug(final Object msg, final Throwable t) {
		log(0, msg, t);
	}

	public void info(final Object msg) {
		log(1, msg, null);
	}

	public void info(final Object msg, final Throwable t) {
		log(1, msg, t);
	}

	public void warn(final Object msg) {
		log(2, msg, null);
	}

	public void warn(final Object msg, final Throwable t) {
		log(2, msg, t);
	}

	public void error(final Object msg) {
		log(3, msg, null);
	}

	public void error(final Object msg, final Throwable t) {
		log(3, msg, t);
	}

	public void fatal(final Object msg) {
		log(4, msg, null);
	}

	public void fatal(final Object msg, final Throwable t) {
		log(4, msg, t);
	}

	public void coding(final Object msg) {
		log(3, "CODING PROBLEM " + msg, null);
	}
}
