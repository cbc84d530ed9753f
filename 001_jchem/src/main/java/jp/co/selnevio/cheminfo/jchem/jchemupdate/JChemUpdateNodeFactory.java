/*
 * Supplies the JChem update node's model and dialog. It declares zero views, so createNodeView
 * just returns null, and hasDialog returns true so that createNodeDialogPane's
 * JChemUpdateNodeDialog is used.
 */
package jp.co.selnevio.cheminfo.jchem.jchemupdate;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>JChemUpdateNodeFactory</code> for the "JChemUpdate" Node.
 */
public final class JChemUpdateNodeFactory extends 
		NodeFactory<JChemUpdateNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public JChemUpdateNodeModel createNodeModel() {
        return new JChemUpdateNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Must agree with createNodeView, which has no view to return for any index.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<JChemUpdateNodeModel> createNodeView(final int viewIndex,
            final JChemUpdateNodeModel nodeModel) {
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
        return new JChemUpdateNodeDialog();
    }

}
