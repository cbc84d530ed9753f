/*
 * Registers the Bemis-Murcko clustering node by creating a new model for each node instance,
 * declaring zero views, and supplying the settings dialog.
 */
package jp.co.selnevio.cheminfo.jchem.bemismurckoclustering;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class BemisMurckoClusteringNodeFactory
    extends NodeFactory<BemisMurckoClusteringNodeModel> {
    @Override
    public BemisMurckoClusteringNodeModel createNodeModel() {
        return new BemisMurckoClusteringNodeModel();
    }

    @Override
    public int getNrNodeViews() {
        return 0;
    }

    @Override
    public NodeView<BemisMurckoClusteringNodeModel> createNodeView(
            final int viewIndex,
            final BemisMurckoClusteringNodeModel nodeModel) {
        // getNrNodeViews reports zero views, so no view index is valid and null is returned.
        return null;
    }

    @Override
    public boolean hasDialog() {
        return true;
    }

    @Override
    public NodeDialogPane createNodeDialogPane() {
        return new BemisMurckoClusteringNodeDialog();
    }
}
