/*
 * Registers the ECFP fingerprint node with KNIME. It builds a new ECFPNodeModel for each node and
 * an ECFPNodeDialog for its settings. Views are set to zero, so the node has settings only and no
 * result views.
 */
package jp.co.selnevio.cheminfo.jchem.ecfp;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "ECFP" Node.
 * Generates ECFP fingerprints.
 *
 */
public final class ECFPNodeFactory extends NodeFactory<ECFPNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ECFPNodeModel createNodeModel() {
        return new ECFPNodeModel();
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
    public NodeView<ECFPNodeModel> createNodeView(final int viewIndex, final ECFPNodeModel nodeModel) {
        // Null for any index, since getNrNodeViews declares no views.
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
        return new ECFPNodeDialog();
    }

}
