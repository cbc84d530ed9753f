/*
 * Registers the conformers node: it supplies a new ConformersNodeModel, declares zero views so
 * createNodeView has nothing to build and returns null, and reports a dialog, creating a fresh
 * ConformersNodeDialog on each request.
 */
package jp.co.selnevio.cheminfo.jchem.conformers;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Creates the conformers node.
 *
 */
public final class ConformersNodeFactory extends NodeFactory<ConformersNodeModel> {

	/** {@inheritDoc} */
	@Override
	public ConformersNodeModel createNodeModel() {
		return new ConformersNodeModel();
	}

	/** {@inheritDoc} */
	public int getNrNodeViews() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public NodeView<ConformersNodeModel> createNodeView( final int viewIndex,
			final ConformersNodeModel nodeModel) {
		return null;
	}

	/** {@inheritDoc} */
	public boolean hasDialog() {
		return true;
	}

	/** {@inheritDoc} */
	public NodeDialogPane createNodeDialogPane() {
		return new ConformersNodeDialog();
	}

}
