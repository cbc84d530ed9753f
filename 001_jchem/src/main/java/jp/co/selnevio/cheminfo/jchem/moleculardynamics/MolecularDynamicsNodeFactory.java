/*
 * Registers the molecular dynamics node with KNIME. It creates a new model for each node instance
 * and a new settings dialog on request. The node has no views: the view count is 0, and
 * createNodeView returns null for any index.
 */
package jp.co.selnevio.cheminfo.jchem.moleculardynamics;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MolecularDynamics" Node.
 *
 */
public final class MolecularDynamicsNodeFactory 
        extends NodeFactory<MolecularDynamicsNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MolecularDynamicsNodeModel createNodeModel() {
        return new MolecularDynamicsNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<MolecularDynamicsNodeModel> createNodeView(final int viewIndex,
            final MolecularDynamicsNodeModel nodeModel) {
        // Never reached while getNrNodeViews returns 0, since no valid view index exists.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Must stay true for the framework to ask createNodeDialogPane for a dialog.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new MolecularDynamicsNodeDialog();
    }

}
