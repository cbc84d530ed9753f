package org.knime.core.node;

import java.net.URL;

/** Stand-in for KNIME's NodeCreationContext: the file a node is created for (a file dropped on the workflow). */
public class NodeCreationContext {

	private final URL m_url;

	public NodeCreationContext(final URL url) {
		m_url = url;
	}

	public URL getUrl() {
		return m_url;
	}
}
