/*
 * Creates the fragmenter node's model and its options dialog. There are no node views, so the view
 * count is zero and createNodeView returns null for any index, while hasDialog returns true and
 * createNodeDialogPane builds a new MolFragmenterNodeDialog on each call.
 */
package jp.co.selnevio.cheminfo.jchem.molfragmenter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Factory for Molecule Fragmenter.
 */
public final class MolFragmenterNodeFactory extends NodeFactory<MolFragmenterNodeModel> {
    /**
     * {@inheritDoc}
     */
    @Override
    public MolFragmenterNodeModel createNodeModel() {
        return new MolFragmenterNodeModel();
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
    public NodeView<MolFragmenterNodeModel> createNodeView(final int viewIndex,
            final MolFragmenterNodeModel nodeModel) {
        return null;
    }
    /**
     * @return True.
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
        return new MolFragmenterNodeDialog();
    }

}
