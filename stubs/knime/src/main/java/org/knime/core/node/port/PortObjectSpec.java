package org.knime.core.node.port;

import java.io.IOException;

import javax.swing.JComponent;

/** Stand-in for KNIME's PortObjectSpec: what a port carries at configure time. */
public interface PortObjectSpec {

	JComponent[] getViews();

	/** Saves and loads specs of one class (registered in plugin.xml {@code org.knime.core.PortType}). */
	abstract class PortObjectSpecSerializer<T extends PortObjectSpec> {

		public abstract void savePortObjectSpec(T spec, PortObjectSpecZipOutputStream out) throws IOException;

		public abstract T loadPortObjectSpec(PortObjectSpecZipInputStream in) throws IOException;
	}
}
