/*
 * Supplies the MolSimilarity node to KNIME. createNodeModel returns a new MolSimilarityNodeModel
 * on every call, and createNodeDialogPane returns a new MolSimilarityNodeDialog, which edits that
 * model's settings. The node declares zero views, so createNodeView returns null, and hasDialog
 * reports true so the framework requests the dialog.
 */
package jp.co.selnevio.cheminfo.jchem.molsimilarity;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MolSimilarity" node.
 * 
 */
public final class MolSimilarityNodeFactory 
        extends NodeFactory<MolSimilarityNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MolSimilarityNodeModel createNodeModel() {
        return new MolSimilarityNodeModel();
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
    public NodeView<MolSimilarityNodeModel> createNodeView(
        final int viewIndex,
            final MolSimilarityNodeModel nodeModel) {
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
        return new MolSimilarityNodeDialog();
    }

}
