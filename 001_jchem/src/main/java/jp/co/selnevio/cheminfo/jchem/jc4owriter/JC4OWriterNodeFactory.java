/*
 * Registers the node with its model and settings dialog. It provides no views, so createNodeView
 * returns null, and hasDialog reports that the dialog exists.
 */
package jp.co.selnevio.cheminfo.jchem.jc4owriter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public class JC4OWriterNodeFactory extends NodeFactory<JC4OWriterNodeModel>
{
    @Override
    public JC4OWriterNodeModel createNodeModel() {
        return new JC4OWriterNodeModel();
    }
    
    public int getNrNodeViews() {
        return 0;
    }
    
    @Override
    public NodeView<JC4OWriterNodeModel> createNodeView(final int viewIndex, final JC4OWriterNodeModel nodeModel) {
        return null;
    }
    
    public boolean hasDialog() {
        return true;
    }
    
    public NodeDialogPane createNodeDialogPane() {
        return new JC4OWriterNodeDialog();
    }
}
