package jp.co.selnevio.cheminfo.jchem.jchemmanager;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JChem Manager" Node. Manages the
 * connection to a JChem database. Outputs this connection information as a
 * {@link JChemDatabasePortObject}.
 */
public final class JChemManagerNodeFactory extends
		NodeFactory<JChemManagerNodeModel> {

	/** {@inheritDoc} */
	@Override
	public JChemManagerNodeModel createNodeModel() {
		return new JChemManagerNodeModel();
	}

	/** {@inheritDoc} */
	@Override
	public int getNrNodeViews() {
		// No views, so the framework has no valid index for createNodeView.
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public NodeView<JChemManagerNodeModel> createNodeView(
			final int viewIndex, final JChemManagerNodeModel nodeModel) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasDialog() {
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public NodeDialogPane createNodeDialogPane() {
		// Returns a new dialog on each call; no instance is shared between nodes.
		return new JChemManagerNodeDialog();
	}

}
