/*
 * Supplies the reaction-similarity node's parts to KNIME: a fresh RxnSimilarityNodeModel for each
 * node, the RxnSimilarityNodeDialog as its settings dialog, and no result views.
 */
package jp.co.selnevio.cheminfo.jchem.rxnsimilarity;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "RxnSimilarity" Node.
 * This node similarity calculator for reaction.
 * 
 *
 */
public final class RxnSimilarityNodeFactory extends NodeFactory<RxnSimilarityNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public RxnSimilarityNodeModel createNodeModel() {
        return new RxnSimilarityNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, no view index is valid, so createNodeView below simply returns
        // null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<RxnSimilarityNodeModel> createNodeView(final int viewIndex, final RxnSimilarityNodeModel nodeModel) {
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
        return new RxnSimilarityNodeDialog();
    }

}
