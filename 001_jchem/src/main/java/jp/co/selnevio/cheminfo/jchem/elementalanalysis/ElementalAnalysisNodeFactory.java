/*
 * Registers the elemental analysis node: each call builds a new ElementalAnalysisNodeModel, no
 * views are declared, and ElementalAnalysisNodeDialog is supplied as its settings dialog.
 */
package jp.co.selnevio.cheminfo.jchem.elementalanalysis;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class ElementalAnalysisNodeFactory extends NodeFactory<ElementalAnalysisNodeModel> {


	@Override
	public ElementalAnalysisNodeModel createNodeModel() {
		return new ElementalAnalysisNodeModel();
	}

	@Override
	public int getNrNodeViews() {
		return 0;
	}

	/**
	 * Returns null for any index; with zero views declared there is nothing to build.
	 */
	@Override
	public NodeView<ElementalAnalysisNodeModel> createNodeView(final int i, final ElementalAnalysisNodeModel model) {
		return null;
	}

	@Override
	public boolean hasDialog() {
		return true;
	}

	@Override
	public NodeDialogPane createNodeDialogPane() {
		return new ElementalAnalysisNodeDialog();
	}

}
