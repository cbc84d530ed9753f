/*
 * Supplies the JChem delete node's model and its options dialog to the workflow framework. The
 * node declares zero views, and createNodeView returns null to match.
 */
package jp.co.selnevio.cheminfo.jchem.jchemdelete;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * Factory to create the JChem deleting node.
 */
public final class JChemDeleteNodeFactory extends NodeFactory<JChemDeleteNodeModel> {

	@Override
	public JChemDeleteNodeModel createNodeModel() {
		return new JChemDeleteNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	@Override
	public NodeView<JChemDeleteNodeModel> createNodeView(final int viewIndex, final JChemDeleteNodeModel nodeModel) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new JChemDeleteNodeDialog();
	}
}
