/*
 * Wires the Office reader's model and dialog into the node framework. getNrNodeViews reports zero
 * views, matching createNodeView returning null. hasDialog returns true, and createNodeDialogPane
 * builds a fresh dialog on each call.
 */
package jp.co.selnevio.cheminfo.jchem.jc4oreader;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JC4OReader" Node.
 * Office Reader
 */
public class JC4OReaderNodeFactory 
        extends NodeFactory<JC4OReaderNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public JC4OReaderNodeModel createNodeModel() {
        return new JC4OReaderNodeModel();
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
    public NodeView<JC4OReaderNodeModel> createNodeView(final int viewIndex,
            final JC4OReaderNodeModel nodeModel) {
        // No views exist, so there is never a view to build for any index.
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
        return new JC4OReaderNodeDialog();
    }
}
