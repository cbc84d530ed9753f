package org.knime.core.node;

/** Stand-in for KNIME's ContextAwareNodeFactory: a factory that can also make a model for a dropped file. */
public abstract class ContextAwareNodeFactory<T extends NodeModel> extends NodeFactory<T> {

	public abstract T createNodeModel(NodeCreationContext context);
}
