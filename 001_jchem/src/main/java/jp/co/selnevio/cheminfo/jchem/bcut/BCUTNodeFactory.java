/*
 * Registers the BCUT node with KNIME. It creates a BCUTNodeModel and a BCUTNodeDialog, and it
 * reports no views.
 */
package jp.co.selnevio.cheminfo.jchem.bcut;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * {@link NodeFactory} implementation for BCUT.
 *
 */
public final class BCUTNodeFactory extends NodeFactory<BCUTNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public BCUTNodeModel createNodeModel() {
        return new BCUTNodeModel();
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
    public NodeView<BCUTNodeModel> createNodeView(final int viewIndex,
            final BCUTNodeModel nodeModel) {
        // There are no views because getNrNodeViews returns 0, so no viewIndex is valid and null
        // is returned for any call.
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
        return new BCUTNodeDialog();
    }

}
