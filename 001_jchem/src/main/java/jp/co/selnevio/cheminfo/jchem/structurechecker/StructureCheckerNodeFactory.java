/*
 * Registers the structure checker node with KNIME. It creates the node model and the settings
 * dialog, and declares that the node has no views.
 */
package jp.co.selnevio.cheminfo.jchem.structurechecker;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "StructureChecker" Node. Apply the structure checking
 * to a marvin structure type column.
 * 
 */
public final class StructureCheckerNodeFactory
        extends NodeFactory<StructureCheckerNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public StructureCheckerNodeModel createNodeModel() {
        return new StructureCheckerNodeModel();
    }

    /** {@inheritDoc} */
    @Override
    public int getNrNodeViews() {
        // Zero views, so createNodeView is never expected to return one; it returns null.
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public NodeView<StructureCheckerNodeModel> createNodeView(final int viewIndex,
            final StructureCheckerNodeModel nodeModel) {
        return null;
    }

    /** {@inheritDoc} */
    @Override
    public boolean hasDialog() {
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        // Each call builds a new dialog, which in turn builds its own StructureCheckerEditor.
        return new StructureCheckerNodeDialog();
    }

}
