package org.knime.core.data.renderer;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JTextArea;

/** Stand-in for KNIME's MultiLineStringValueRenderer: shows the value's text in a text area. */
public class MultiLineStringValueRenderer extends JTextArea implements DataValueRenderer {

	private static final long serialVersionUID = 1L;

	private final String m_description;

	public MultiLineStringValueRenderer(final String description) {
		m_description = description;
		setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
		setEditable(false);
	}

	protected void setValue(final Object value) {
		setText(value == null ? "?" : value.toString());
	}

	@Override
	public String getDescription() {
		return m_description;
	}

	@Override
	public Component getRendererComponent(final Object value) {
		setValue(value);
		return this;
	}
}
