package org.knime.core.data.renderer;

import java.awt.Component;

import javax.swing.JComponent;

/** Stand-in for KNIME's AbstractPainterDataValueRenderer: a component that paints the value last set. */
public abstract class AbstractPainterDataValueRenderer extends JComponent implements DataValueRenderer {

	private static final long serialVersionUID = 1L;

	protected abstract void setValue(Object value);

	@Override
	public Component getRendererComponent(final Object value) {
		setValue(value);
		return this;
	}
}
