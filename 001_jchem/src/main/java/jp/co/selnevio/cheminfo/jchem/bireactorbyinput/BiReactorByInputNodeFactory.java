/*
 * Registers the BiReactorByInput node with KNIME: it creates a new model for each node, supplies a
 * settings dialog, and declares no views.
 */
package jp.co.selnevio.cheminfo.jchem.bireactorbyinput;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "BiReactorByInput" Node.
 */
public final class BiReactorByInputNodeFactory extends NodeFactory<BiReactorByInputNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public BiReactorByInputNodeModel createNodeModel() {
        return new BiReactorByInputNodeModel();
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
    public NodeView<BiReactorByInputNodeModel> createNodeView(final int viewIndex, final BiReactorByInputNodeModel nodeModel) {
        // No view index is valid when zero views are reported, so null is returned instead of a
        // view.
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
        // The dialog builds its Options, Reactor Options, Advanced and Synthesis code tabs in its
        // constructor.
        return new BiReactorByInputNodeDialog();
    }

}
