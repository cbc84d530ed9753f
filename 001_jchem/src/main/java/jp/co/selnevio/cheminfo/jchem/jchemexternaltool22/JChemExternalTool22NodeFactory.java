/*
 * Registers the node with KNIME by creating its model, its settings dialog and two views over the
 * same model. View 0 shows the tool's standard output and view 1 its standard error.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool22;

import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStderrNodeView;
import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStdoutNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class JChemExternalTool22NodeFactory extends NodeFactory<JChemExternalTool22NodeModel>
{
	public JChemExternalTool22NodeModel createNodeModel()
	{
		return new JChemExternalTool22NodeModel();
	}

	public int getNrNodeViews()
	{
		return 2;
	}

	public NodeView<JChemExternalTool22NodeModel> createNodeView(int viewIndex,
			JChemExternalTool22NodeModel nodeModel)
	{
		if (viewIndex == 0)
		{
			return new JChemExternalToolStdoutNodeView(nodeModel);
		}
		if (viewIndex == 1)
		{
			return new JChemExternalToolStderrNodeView(nodeModel);
		}
		// Any index other than 0 or 1 gets no view.
		return null;
	}

	public boolean hasDialog()
	{
		return true;
	}

	public NodeDialogPane createNodeDialogPane()
	{
		return new JChemExternalTool22NodeDialog();
	}
}
