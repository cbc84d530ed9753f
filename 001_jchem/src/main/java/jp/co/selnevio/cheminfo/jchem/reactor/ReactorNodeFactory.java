/*
 * Registers the reaction node: each createNodeModel call returns a new ReactorNodeModel, no node
 * views are offered, and every createNodeDialogPane call builds a new ReactorNodeDialog as its
 * configuration dialog.
 */
package jp.co.selnevio.cheminfo.jchem.reactor;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Reactor" node.
 *
 */
public final class ReactorNodeFactory extends NodeFactory<ReactorNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public ReactorNodeModel createNodeModel() {
        return new ReactorNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // With zero views there is no valid view index, so createNodeView just returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<ReactorNodeModel> createNodeView(final int viewIndex,
            final ReactorNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasDialog() {
        // Paired with createNodeDialogPane below, which must return a dialog because this reports
        // true.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new ReactorNodeDialog();
    }

}
