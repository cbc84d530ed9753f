package org.knime.core.node.workflow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for KNIME's CredentialsProvider: the workflow credentials a node and its dialog may read. The host
 * fills them from its command line ({@code cred:NAME=LOGIN:PASSWORD}).
 */
public final class CredentialsProvider {

	private final Map<String, ICredentials> m_credentials = new LinkedHashMap<>();

	/** Adds (or replaces) a workflow credential; the host's part. */
	public void add(final ICredentials credentials) {
		m_credentials.put(credentials.getName(), credentials);
	}

	/**
	 * @param name a credential name
	 * @return the credential of that name
	 * @throws IllegalArgumentException if the workflow has no credential of that name
	 */
	public ICredentials get(final String name) {
		ICredentials c = m_credentials.get(name);
		if (c == null) {
			throw new IllegalArgumentException("No credentials stored to name \"" + name + "\"");
		}
		return c;
	}

	public Collection<String> listNames() {
		return new ArrayList<>(m_credentials.keySet());
	}
}
