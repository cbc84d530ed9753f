/*
 * Shows the Markush viewer node model's molecules in a compact Markush viewer. On each model
 * change, the model's molecule list is passed to the viewer, and opening the view asks for an 800
 * by 600 size.
 */
package jp.co.selnevio.cheminfo.jchem.markushviewer;

import chemaxon.struc.Molecule;

import com.chemaxon.markush.components.CompactMarkushViewer;

import java.awt.Dimension;
import java.util.List;

import org.knime.core.node.NodeView;

/**
 * <code>NodeView</code> for the "MarkushViewer" Node.
 * 
 * 
 */
final class MarkushViewerNodeView extends NodeView<MarkushViewerNodeModel> {

	/** Markush pane. */
	private final CompactMarkushViewer viewerPane = new CompactMarkushViewer();

	/**
	 * Creates a new view.
	 * 
	 * @param nodeModel
	 *            The model (class: <code>NodeModel</code>)
	 */
	MarkushViewerNodeView(final MarkushViewerNodeModel nodeModel) {
		super(nodeModel);
		setComponent(viewerPane);
	}

	/**
	 * @see org.knime.core.node.NodeView#modelChanged()
	 */
	@Override
	protected void modelChanged() {
		final MarkushViewerNodeModel nodeModel = getNodeModel();
		assert nodeModel != null;
		final List<Molecule> mols = nodeModel.getMolecules();
		assert mols != null;
		// The list is handed over as it is, so an empty list after reset also reaches the viewer.
		viewerPane.setMolecule(mols);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onClose() {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onOpen() {
		viewerPane.setPreferredSize(new Dimension(800, 600));
	}
}
