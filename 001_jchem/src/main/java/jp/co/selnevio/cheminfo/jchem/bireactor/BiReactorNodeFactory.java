/*
 * Registers the two-reactant reactor node: it creates BiReactorNodeModel, declares no views, and
 * supplies BiReactorNodeDialog as its settings dialog.
 */
package jp.co.selnevio.cheminfo.jchem.bireactor;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the BiReactor node.
 */
public final class BiReactorNodeFactory 
        extends NodeFactory<BiReactorNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public BiReactorNodeModel createNodeModel() {
        return new BiReactorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views declared, there is no view index for createNodeView to serve, and it
        // returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<BiReactorNodeModel> createNodeView(final int viewIndex,
            final BiReactorNodeModel nodeModel) {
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
        // Each call builds a fresh dialog with its own widgets and listeners.
        return new BiReactorNodeDialog();
    }

}
