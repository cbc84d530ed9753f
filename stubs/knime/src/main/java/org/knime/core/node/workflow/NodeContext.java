package org.knime.core.node.workflow;

/** Stand-in for KNIME's NodeContext: the host runs one node in a local workflow, always the current context. */
public final class NodeContext {

	private static final NodeContext CONTEXT = new NodeContext();

	private NodeContext() {
	}

	public static NodeContext getContext() {
		return CONTEXT;
	}

	/** Stands for the running node's container (the local workflow); never null in the host. */
	public Object getNodeContainer() {
		return this;
	}
}
