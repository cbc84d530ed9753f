/*
 * Registers the geometry node: each createNodeModel call builds a new GeometryNodeModel, no views
 * are offered, and the settings dialog is a GeometryNodeDialog.
 */
package jp.co.selnevio.cheminfo.jchem.geometry;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * This {@link NodeFactory} creates the geometry node.
 */
public final class GeometryNodeFactory extends NodeFactory<GeometryNodeModel> {

    /**
     * {@inheritDoc}
     */
    @Override
	public GeometryNodeModel createNodeModel() {
    	return new GeometryNodeModel();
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
	public NodeView<GeometryNodeModel> createNodeView(final int viewIndex,
			final GeometryNodeModel nodeModel) {
    	// Null is returned for any index, in line with the zero view count declared above.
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
    	// A new dialog is built on each call.
    	NodeDialogPane dialogPane = new GeometryNodeDialog();
    	return dialogPane;
    }

}
