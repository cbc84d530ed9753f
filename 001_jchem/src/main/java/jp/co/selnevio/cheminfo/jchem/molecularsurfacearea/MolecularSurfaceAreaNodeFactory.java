package jp.co.selnevio.cheminfo.jchem.molecularsurfacearea;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**	<p>
 * 	Node Factory for a node which calculates molecular surface area.
 *	</p>
 * @see NodeFactory
 */
public final class MolecularSurfaceAreaNodeFactory extends
      NodeFactory<MolecularSurfaceAreaNodeModel>
{
	/**
	*	Creates the node model.
	*	@return	a new node model
	*/
	@Override
	public MolecularSurfaceAreaNodeModel createNodeModel()
	{
		return new MolecularSurfaceAreaNodeModel();
	}

	/**
	*	Returns always 0, since node is not interactive.
	*	@return	0
	*/
	@Override
	public int getNrNodeViews()
	{
		// This node has no views.
		return 0;
	}

	/**
	*	Since there is no view in this node, <code>null</code> will be returned.
	*	@return	<code>null</code>
	*/ 
	@Override
	public NodeView<MolecularSurfaceAreaNodeModel> createNodeView(final int viewIndex,
			final MolecularSurfaceAreaNodeModel nodeModel)
	{
		// Never asked for a view, since getNrNodeViews returns 0.
		return null;
	}

	/**
	*	Returns always true, since node is using a dialog.
	*	@return true
	*/
	@Override
	public boolean hasDialog()
	{
		return true;
	}

	/**
	*	Creates and returns a dialog pane.
	*	@return	a new dialog pane
	*/
	@Override
	public NodeDialogPane createNodeDialogPane()
	{
		// A new pane is returned on every call.
		return new MolecularSurfaceAreaNodeDialog();
	}

}
