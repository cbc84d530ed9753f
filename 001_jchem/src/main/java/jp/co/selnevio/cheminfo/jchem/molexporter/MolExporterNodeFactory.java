/*
 * Creates the node model and options dialog for the molecule exporter node. The node has no views,
 * so the view count is zero and createNodeView returns null for any index, while hasDialog reports
 * a dialog and createNodeDialogPane builds a new MolExporterNodeDialog on each call.
 */
package jp.co.selnevio.cheminfo.jchem.molexporter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class MolExporterNodeFactory extends NodeFactory<MolExporterNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
    public MolExporterNodeModel createNodeModel() {
        return new MolExporterNodeModel();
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
    public NodeView<MolExporterNodeModel> createNodeView(final int viewIndex,
            final MolExporterNodeModel nodeModel) {
        return null;
    }
    /**
     * @return True.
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
        return new MolExporterNodeDialog();
    }

}
