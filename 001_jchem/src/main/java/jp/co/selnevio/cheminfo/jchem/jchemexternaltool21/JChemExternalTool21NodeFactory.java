/*
 * Tells the node framework how to build the external-tool node: it makes the model and the dialog,
 * reports that a dialog exists, and offers two views of the model, standard output and standard
 * error.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool21;

import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStderrNodeView;
import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStdoutNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JChemExternalTool21" Node.
 *
 * @category JChem External 
 */
public final class JChemExternalTool21NodeFactory extends NodeFactory<JChemExternalTool21NodeModel> {
	/**
	 * {@inheritDoc}
	 */
	@Override
	public JChemExternalTool21NodeModel createNodeModel() {
		return new JChemExternalTool21NodeModel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getNrNodeViews() {
		// Must match the indexes handled in createNodeView: 0 and 1.
		return 2;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public NodeView<JChemExternalTool21NodeModel> createNodeView(final int viewIndex, final JChemExternalTool21NodeModel nodeModel) {
		if (viewIndex == 0) {
			return new JChemExternalToolStdoutNodeView<JChemExternalTool21NodeModel>(nodeModel);
		} else if (viewIndex == 1) {
			return new JChemExternalToolStderrNodeView<JChemExternalTool21NodeModel>(nodeModel);
		}
		// Any index other than 0 or 1 yields null.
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
		return new JChemExternalTool21NodeDialog();
	}
}
