/*
 * Registers the resonance node with KNIME. Each call creates a fresh ResonanceNodeModel or
 * ResonanceNodeDialog, and the node declares a dialog but no views.
 */
package jp.co.selnevio.cheminfo.jchem.resonance;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Resonance" Node.
 *
 */
public final class ResonanceNodeFactory
        extends NodeFactory<ResonanceNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ResonanceNodeModel createNodeModel() {
        return new ResonanceNodeModel();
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
    public NodeView<ResonanceNodeModel> createNodeView(final int viewIndex,
            final ResonanceNodeModel nodeModel) {
        // Returns null for every index, since getNrNodeViews declares zero views.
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
        return new ResonanceNodeDialog();
    }
}
