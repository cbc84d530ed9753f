package org.knime.core.data.renderer;

/** Stand-in for KNIME's AbstractDataValueRendererFactory: the ID is the class name. */
public abstract class AbstractDataValueRendererFactory implements DataValueRendererFactory {

	@Override
	public String getId() {
		return getClass().getName();
	}
}
