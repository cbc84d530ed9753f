package org.knime.core.node;

/** Stand-in for KNIME's InvalidSettingsException: settings or input specs a node can not work with. */
public class InvalidSettingsException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidSettingsException(final String message) {
		super(message);
	}

	public InvalidSettingsException(final Throwable cause) {
		super(cause);
	}

	public InvalidSettingsException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
