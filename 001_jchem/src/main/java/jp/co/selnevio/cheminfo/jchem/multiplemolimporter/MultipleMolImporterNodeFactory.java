/*
 * Registers the multiple molecule importer with KNIME's node framework. Each call creates a new
 * MultipleMolImporterNodeModel or MultipleMolImporterNodeDialog. The node declares a configuration
 * dialog but no views.
 */
package jp.co.selnevio.cheminfo.jchem.multiplemolimporter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class MultipleMolImporterNodeFactory
        extends NodeFactory<MultipleMolImporterNodeModel> {
	
    /**
     * {@inheritDoc}
     */
    @Override
    public MultipleMolImporterNodeModel createNodeModel() {
        return new MultipleMolImporterNodeModel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNrNodeViews() {
        // Because no views are declared, createNodeView returns null for any index.
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public NodeView<MultipleMolImporterNodeModel> createNodeView(final int viewIndex,
            final MultipleMolImporterNodeModel nodeModel) {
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
        // Each call builds a new dialog with empty controls; they are filled in by its
        // loadSettingsFrom.
        return new MultipleMolImporterNodeDialog();
    }
}
