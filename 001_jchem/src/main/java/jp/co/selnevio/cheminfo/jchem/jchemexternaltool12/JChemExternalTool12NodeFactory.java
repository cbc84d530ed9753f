/*
 * Registers the node by creating its model, its settings dialog and two views. View 0 shows the
 * tool's standard output and view 1 its standard error.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool12;

import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStderrNodeView;
import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStdoutNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the JChem External Tool node.
 */
public final class JChemExternalTool12NodeFactory extends NodeFactory<JChemExternalTool12NodeModel> {

	/** {@inheritDoc} */
	@Override
	public JChemExternalTool12NodeModel createNodeModel() {
		return new JChemExternalTool12NodeModel();
	}

	/** {@inheritDoc} */
	@Override
	public int getNrNodeViews() {
		// Must match the indexes handled in createNodeView: 2 views means indexes 0 and 1.
		return 2;
	}

	/** {@inheritDoc} */
	@Override
	public NodeView<JChemExternalTool12NodeModel> createNodeView(final int viewIndex,
			final JChemExternalTool12NodeModel nodeModel) {
		if (viewIndex == 0) {
			return new JChemExternalToolStdoutNodeView<JChemExternalTool12NodeModel>(nodeModel);
		} else if (viewIndex == 1) {
			return new JChemExternalToolStderrNodeView<JChemExternalTool12NodeModel>(nodeModel);
		}
		// Any index other than 0 or 1 yields null.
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
		return new JChemExternalTool12NodeDialog();
	}

}
