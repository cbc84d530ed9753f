package org.knime.base.node.util.exttool;

/** Stand-in for KNIME's ViewUpdateNotice: one new output line of an external tool, for stdout or stderr views. */
public class ViewUpdateNotice {

	/** Which stream the line came from. */
	public enum ViewType {
		stdout, stderr
	}

	public final ViewType TYPE;

	private String m_line;

	public ViewUpdateNotice(final ViewType type) {
		TYPE = type;
	}

	public void setNewLine(final String line) {
		m_line = line;
	}

	public String getNewLine() {
		return m_line;
	}
}
