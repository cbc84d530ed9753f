/*
 * Wires the external-tool node together: one model, the settings dialog, and two views over the
 * same model instance. View 0 shows the tool's standard output and view 1 its standard error.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool02;

import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStderrNodeView;
import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolStdoutNodeView;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "JChemExternalTool02" Node.
 */
public final class JChemExternalTool02NodeFactory extends NodeFactory<JChemExternalTool02NodeModel> {
	@Override
	public JChemExternalTool02NodeModel createNodeModel() {
		return new JChemExternalTool02NodeModel();
	}

	public int getNrNodeViews() {
		// This count must match the indices that createNodeView handles.
		return 2;
	}

	@Override
	public NodeView<JChemExternalTool02NodeModel> createNodeView(int viewIndex, JChemExternalTool02NodeModel nodeModel) {
		if (viewIndex == 0) {
			return new JChemExternalToolStdoutNodeView<>(nodeModel);
		}
		if (viewIndex == 1) {
			return new JChemExternalToolStderrNodeView<>(nodeModel);
		}
		// Any index other than 0 or 1 gets no view.
		return null;
	}

	public boolean hasDialog() {
		return true;
	}

	public NodeDialogPane createNodeDialogPane() {
		return new JChemExternalTool02NodeDialog();
	}
}
