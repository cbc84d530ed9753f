/*
 * Registers the node's parts with KNIME: a new UniReactorByInputNodeModel per call, the dialog
 * defined alongside it, and no views.
 */
package jp.co.selnevio.cheminfo.jchem.unireactorbyinput;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "UniReactorByInput" Node.
 */
public final class UniReactorByInputNodeFactory 
        extends NodeFactory<UniReactorByInputNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public UniReactorByInputNodeModel createNodeModel() {
        return new UniReactorByInputNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views, and createNodeView below returns null to match.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<UniReactorByInputNodeModel> createNodeView(final int viewIndex,
            final UniReactorByInputNodeModel nodeModel) {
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
        // Each call creates a fresh dialog with its own reaction list and rule editors.
        return new UniReactorByInputNodeDialog();
    }

}
