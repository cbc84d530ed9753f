/*
 * Supplies the KNIME node for the maximum common substructure search: it builds an MCSNodeModel
 * and an MCSNodeDialog, and declares no views. The model and dialog meet only through the settings
 * keys they share.
 */
package jp.co.selnevio.cheminfo.jchem.mcs;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

public final class MCSNodeFactory extends NodeFactory<MCSNodeModel> {

  /**
   * {@inheritDoc}
   */
  @Override
  public MCSNodeModel createNodeModel() {
    return new MCSNodeModel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNrNodeViews() { return 0; }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeView<MCSNodeModel> createNodeView(int viewIndex, MCSNodeModel nodeModel) {
    // No views are declared by getNrNodeViews, so there is never a view to build here.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasDialog() { return true; }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeDialogPane createNodeDialogPane() { return new MCSNodeDialog(); }

}
