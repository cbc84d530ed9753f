package jp.co.selnevio.cheminfo.jchem.fusefragments;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "FuseFragments" Node.
 *
 *
 * This node fuses molecules from an input structure column into
 * molecules as specified in the dialog.
 *
 * @see jp.co.selnevio.cheminfo.jchem.fusefragments.FuseFragmentsNodeModel
 */
public final class FuseFragmentsNodeFactory 
        extends NodeFactory<FuseFragmentsNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public FuseFragmentsNodeModel createNodeModel() {
        // A new model is returned on each call.
        return new FuseFragmentsNodeModel();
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
    public NodeView<FuseFragmentsNodeModel> createNodeView(final int viewIndex,
            final FuseFragmentsNodeModel nodeModel) {
        // Zero views are declared, so there is no view to create.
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
        // Each call builds a new dialog.
        return new FuseFragmentsNodeDialog();
    }

}
