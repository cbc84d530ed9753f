/*
 * Tells the node framework how to build the Wards node: a new WardsNodeModel on each call, no
 * views, and a WardsNodeDialog as its settings pane.
 */
package jp.co.selnevio.cheminfo.jchem.wards;

import org.knime.core.node.NodeDialogPane;
import org.knime.core.node.NodeFactory;
import org.knime.core.node.NodeView;

/**
 * <code>NodeFactory</code> for the "Wards" node.
 * 
 */
public final class WardsNodeFactory extends NodeFactory<WardsNodeModel> {

  /**
   * {@inheritDoc}
   */
  @Override
  public WardsNodeModel createNodeModel() {
    return new WardsNodeModel();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNrNodeViews() {
    // No views are declared, so createNodeView has nothing to build and returns null.
    return 0;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public NodeView<WardsNodeModel> createNodeView(final int viewIndex, final WardsNodeModel nodeModel) {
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
    return new WardsNodeDialog();
  }

}
