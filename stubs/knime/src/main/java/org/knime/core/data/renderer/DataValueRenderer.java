package org.knime.core.data.renderer;

import java.awt.Component;
import java.awt.Dimension;

/** Stand-in for KNIME's DataValueRenderer: a component that draws one value. */
public interface DataValueRenderer {

	String getDescription();

	Component getRendererComponent(Object value);

	Dimension getPreferredSize();
}
