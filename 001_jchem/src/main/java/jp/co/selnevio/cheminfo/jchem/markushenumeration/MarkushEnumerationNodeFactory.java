/*
 * Registers the Markush enumeration node with KNIME. It builds a new MarkushEnumerationNodeModel
 * for each node instance and a MarkushEnumerationNodeDialog for its settings, and declares no
 * views.
 */
package jp.co.selnevio.cheminfo.jchem.markushenumeration;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * {@link NodeFactory} for the "MarkushEnumeration" node.
 */
public final class MarkushEnumerationNodeFactory
        extends NodeFactory<MarkushEnumerationNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
	public MarkushEnumerationNodeModel createNodeModel() {
        return new MarkushEnumerationNodeModel();
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public int getNrNodeViews() {
        // With zero views declared there is no view index to serve, which is why createNodeView
        // returns null.
        return 0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public NodeView<MarkushEnumerationNodeModel> createNodeView(final int viewIndex,
            final MarkushEnumerationNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean hasDialog() {
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public NodeDialogPane createNodeDialogPane() {
        return new MarkushEnumerationNodeDialog();
    }

}
