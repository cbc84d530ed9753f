package org.knime.core.data.renderer;

import org.knime.core.data.DataColumnSpec;

/** Stand-in for KNIME's DataValueRendererFactory. */
public interface DataValueRendererFactory {

	String getDescription();

	String getId();

	DataValueRenderer createRenderer(DataColumnSpec colSpec);
}
