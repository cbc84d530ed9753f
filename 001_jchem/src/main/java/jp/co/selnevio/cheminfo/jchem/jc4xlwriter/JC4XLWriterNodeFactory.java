/*
 * Supplies the writer node's parts to KNIME: a new JC4XLWriterNodeModel, no views, and a
 * JC4XLWriterNodeDialog as its settings pane.
 */
package jp.co.selnevio.cheminfo.jchem.jc4xlwriter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JC4XLWriter" Node.
 *
 */
public class JC4XLWriterNodeFactory
        extends NodeFactory<JC4XLWriterNodeModel> {

    @Override
    public JC4XLWriterNodeModel createNodeModel() {
        return new JC4XLWriterNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<JC4XLWriterNodeModel> createNodeView(final int viewIndex,
            final JC4XLWriterNodeModel nodeModel) {
        // getNrNodeViews returns 0, so no view is ever built and null is returned.
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new JC4XLWriterNodeDialog();
    }

}
