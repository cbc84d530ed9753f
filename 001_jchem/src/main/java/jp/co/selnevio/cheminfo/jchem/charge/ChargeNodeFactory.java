/*
 * Registers the charge node with KNIME: it creates ChargeNodeModel and ChargeNodeDialog and offers
 * no views.
 */
package jp.co.selnevio.cheminfo.jchem.charge;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class ChargeNodeFactory extends NodeFactory<ChargeNodeModel> {
	public ChargeNodeModel createNodeModel() {
		return new ChargeNodeModel();
	}
	
	public int getNrNodeViews() {
		return 0;
	}
	
	/**
	 * Returns null for every index, which fits the view count of zero above.
	 */
	public NodeView<ChargeNodeModel> createNodeView(final int viewIndex, final ChargeNodeModel nodeModel) {
		return null;
	}
	
	public boolean hasDialog() {
		return true;
	}
	
	public NodeDialogPane createNodeDialogPane() {
		return new ChargeNodeDialog();
	}
}
