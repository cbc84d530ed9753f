package org.knime.core.node.workflow;

/** Stand-in for KNIME's ICredentials: a named login and password of the workflow. */
public interface ICredentials {

	String getName();

	String getLogin();

	String getPassword();
}
