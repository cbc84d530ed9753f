/*
 * Factory that gives the framework a fresh MolConverterNodeModel and a new MolConverterNodeDialog.
 * It declares that the node has a dialog and no views.
 */
package jp.co.selnevio.cheminfo.marvin.molconverter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "MolConverter" node.
 * Converts the structural format.
 *
 */
public final class MolConverterNodeFactory extends NodeFactory<MolConverterNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MolConverterNodeModel createNodeModel() {
        return new MolConverterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Zero views matches createNodeView, which returns null.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<MolConverterNodeModel> createNodeView(final int viewIndex,
            final MolConverterNodeModel nodeModel) {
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
        // A new dialog pane is built on each call, and every control is created inside its
        // constructor.
        return new MolConverterNodeDialog();
    }

}
