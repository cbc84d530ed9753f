/*
 * Registers the table recalculation node with KNIME by creating its model and its settings dialog.
 * The node declares zero views and has a dialog.
 */
package jp.co.selnevio.cheminfo.jchem.recalculatetable;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "RecalculateTable" Node.
 */
public final class RecalculateTableNodeFactory extends NodeFactory<RecalculateTableNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public RecalculateTableNodeModel createNodeModel() {
        return new RecalculateTableNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, the null returned by createNodeView below is never asked for.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<RecalculateTableNodeModel> createNodeView(final int viewIndex, final RecalculateTableNodeModel nodeModel) {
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
        return new RecalculateTableNodeDialog();
    }

}
