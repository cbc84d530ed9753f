/*
 * Registers the fragmenter node: it creates a FragmenterNodeModel, offers no views (the count is 0
 * and createNodeView returns null), and provides a new FragmenterNodeDialog as the settings
 * dialog.
 */
package jp.co.selnevio.cheminfo.jchem.fragmenter;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class FragmenterNodeFactory
extends NodeFactory<FragmenterNodeModel> {
	public FragmenterNodeModel createNodeModel() {
		return new FragmenterNodeModel();
	}
	
	public int getNrNodeViews() {
		return 0;
	}
	
	public NodeView<FragmenterNodeModel> createNodeView(final int viewIndex, final FragmenterNodeModel nodeModel) {
		return null;
	}
	
	public boolean hasDialog() {
		return true;
	}
	
	@Override
    public NodeDialogPane createNodeDialogPane() {
        return new FragmenterNodeDialog();
    }
}
