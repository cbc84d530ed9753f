/*
 * Supplies the MolSearch node to KNIME. Each call of createNodeModel builds a fresh
 * MolSearchNodeModel, and each call of createNodeDialogPane builds a fresh MolSearchNodeDialog for
 * editing its settings. The node declares zero views, so createNodeView returns null, while
 * hasDialog reports true so the framework asks for the dialog.
 */
package jp.co.selnevio.cheminfo.jchem.molsearch;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MolSearch" node.
 * 
 */
public final class MolSearchNodeFactory extends
        NodeFactory<MolSearchNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MolSearchNodeModel createNodeModel() {
        return new MolSearchNodeModel();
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
    public NodeView<MolSearchNodeModel> createNodeView(final int viewIndex,
            final MolSearchNodeModel nodeModel) {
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
        return new MolSearchNodeDialog();
    }

}
