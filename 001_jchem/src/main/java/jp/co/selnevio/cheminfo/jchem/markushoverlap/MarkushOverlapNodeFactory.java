package jp.co.selnevio.cheminfo.jchem.markushoverlap;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * {@link NodeFactory} for the "MarkushOverlap" node.<p>
 * 
 * Calculates numerical information about the ratio of the overlap space between two Markush structures.<br>
 * 
 */
public final class MarkushOverlapNodeFactory
        extends NodeFactory<MarkushOverlapNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
	public MarkushOverlapNodeModel createNodeModel() {
        // Each call returns a new model, so no state is shared between node instances.
        return new MarkushOverlapNodeModel();
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public int getNrNodeViews() {
        // The node offers no views, so createNodeView below is not expected to return a real view.
        return 0;
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public NodeView<MarkushOverlapNodeModel> createNodeView(final int viewIndex,
            final MarkushOverlapNodeModel nodeModel) {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public boolean hasDialog() {
        // Must stay true as long as createNodeDialogPane returns a dialog.
        return true;
    }


    /**
     * {@inheritDoc}
     */
    @Override
	public NodeDialogPane createNodeDialogPane() {
        return new MarkushOverlapNodeDialog();
    }

}
