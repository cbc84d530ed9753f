/*
 * Connects the similarity node to the framework: it creates the node model and its settings
 * dialog, and declares that the node has a dialog but no views.
 */
package jp.co.selnevio.cheminfo.jchem.similaritycalculator;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Node factory of the "Similarity Calculator" node.
 */
public final class SimilarityCalculatorNodeFactory extends NodeFactory<SimilarityCalculatorNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public SimilarityCalculatorNodeModel createNodeModel() {
        return new SimilarityCalculatorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With a view count of zero there is nothing for createNodeView to build, so it returns
        // null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<SimilarityCalculatorNodeModel> createNodeView(final int viewIndex,
            final SimilarityCalculatorNodeModel nodeModel) {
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
        // A new dialog instance on each call, reading and writing the same setting keys as the
        // model.
        return new SimilarityCalculatorNodeDialog();
    }
}
