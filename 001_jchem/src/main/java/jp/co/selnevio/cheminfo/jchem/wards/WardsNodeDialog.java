/*
 * Builds the two-tab settings pane for the Wards node: an Options tab with cluster count,
 * descriptor type, dissimilarity metric and structure column, and a Descriptors tab holding a
 * DescriptorsPanel. Picking a descriptor type decides both which view the Descriptors tab shows
 * and which metrics are offered. Values go in and out under the keys clusterCount, descriptors and
 * dissimilarityMetric. The column selector and the descriptors panel then read and write their own
 * entries in the same settings object.
 */
package jp.co.selnevio.cheminfo.jchem.wards;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "Wards" node.
 * 
 */
final class WardsNodeDialog extends MarvinNodeDialogPane {

  /**
   * Holds free text; it is parsed as an int only in saveSettingsTo.
   */
  private final JTextField m_clusterCount = new JTextField("");

  /**
   * Items are the keys of WardsNodeModel.DESCRIPTORS, which are display names; the listener maps
   * each one to the short code stored as its value.
   */
  private final JComboBox m_descriptors = new JComboBox( WardsNodeModel.DESCRIPTORS.keySet().toArray() );

  /**
   * Starts out with the binary metric names; the descriptor listener replaces this list whenever a
   * descriptor is selected.
   */
  private final JComboBox m_dissimilarityMetric =
      new JComboBox( WardsNodeModel.DISSIMILARITY_BINARY_METRIC.keySet().toArray() );

  /**
   * Assigned near the end of the constructor, after the Options tab is built.
   */
  private final DescriptorsPanel m_descriptorsPanel;

  /**
   * Its settings are loaded and saved together with the rest in loadSettingsFrom and
   * saveSettingsTo.
   */
  private final DialogComponentColumnNameSelection m_column =
      StructureColumnUtil.createStructureColumnNameSelection( WardsNodeModel.createStructureColumnModel(), 0 );

  /**
   * New pane for configuring the Wards node.
   */
  WardsNodeDialog() {
    final JPanel panel = new JPanel();
    panel.setLayout( new BoxLayout( panel, BoxLayout.Y_AXIS ) );

    m_descriptors.addItemListener( new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        if( e.getStateChange() == ItemEvent.SELECTED ) {
          // Maps the selected display name to its short code; for example, a name whose value is
          // "pf" shows the "pf" view and switches the metric list to the float set.
          final String name = WardsNodeModel.DESCRIPTORS.get( e.getItem().toString() );
          m_descriptorsPanel.show( name );

          // Captured before the list is cleared, so it can be selected again if the new set also
          // contains it.
          final String currentMetric = m_dissimilarityMetric.getSelectedItem().toString();
          Set<String> dissimilarityMetrics = null;

          // cf, ecfp and maccs use the binary metric names, while pf uses the float metric names.
          if( name.equals( "cf" ) ) {
            dissimilarityMetrics = WardsNodeModel.DISSIMILARITY_BINARY_METRIC.keySet();
          } else if( name.equals( "ecfp" ) ) {
            dissimilarityMetrics = WardsNodeModel.DISSIMILARITY_BINARY_METRIC.keySet();
          } else if( name.equals( "pf" ) ) {
            dissimilarityMetrics = WardsNodeModel.DISSIMILARITY_FLOAT_METRIC.keySet();
          } else if( name.equals( "maccs" ) ) {
            dissimilarityMetrics = WardsNodeModel.DISSIMILARITY_BINARY_METRIC.keySet();
          }

          m_dissimilarityMetric.removeAllItems();
          for( final String metric : dissimilarityMetrics ) {
            m_dissimilarityMetric.addItem( metric );
          }
          // After removeAllItems, the first metric added becomes selected in this non-editable
          // combo, so if currentMetric is absent from the new set, that first item stays selected.
          m_dissimilarityMetric.setSelectedItem( currentMetric );
        }
      }
    } );

    JPanel optionsPanel;
    // components container panel
    optionsPanel = SwingUtil.createSubPanel( "Ward Options" );
    GridBagLayout gridbag = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    optionsPanel.setLayout( gridbag );

    // Leaves a one-pixel gap around every cell.
    c.insets = new Insets( 1, 1, 1, 1 );

    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    // Rows 0 to 2 each pair a label in column 0, with no weight, with a control in column 1 that
    // takes the spare width and ends the row.
    addLabel( optionsPanel, "Number of clusters ", gridbag, c );

    c.gridx = 1;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    // With fill NONE the field is drawn at its preferred size, so this fixes it at 100 by 20
    // pixels instead of the width of its empty text.
    m_clusterCount.setPreferredSize( new Dimension( 100, 20 ) );
    m_clusterCount.setMinimumSize( new Dimension( 100, 20 ) );
    addComponent( optionsPanel, m_clusterCount, gridbag, c );

    c.gridx = 0;
    c.gridy = 1;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    addLabel( optionsPanel, "Descriptors ", gridbag, c );

    c.gridx = 1;
    c.gridy = 1;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    addComponent( optionsPanel, m_descriptors, gridbag, c );

    c.gridx = 0;
    c.gridy = 2;
    c.weightx = 0;
    c.weighty = 0;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = 1;
    addLabel( optionsPanel, "Dissimilarity metric ", gridbag, c );

    c.gridx = 1;
    c.gridy = 2;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    c.gridwidth = GridBagConstraints.REMAINDER;
    addComponent( optionsPanel, m_dissimilarityMetric, gridbag, c );

    panel.add( optionsPanel );

    // components container panel
    optionsPanel = SwingUtil.createSubPanel( "Structure column" );
    gridbag = new GridBagLayout();
    c = new GridBagConstraints();
    optionsPanel.setLayout( gridbag );

    c.insets = new Insets( 1, 1, 1, 1 );

    c.weightx = 1;
    c.weighty = 1;
    c.gridx = 0;
    c.gridy = 0;
    c.weightx = 1;
    c.weighty = 1;
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.WEST;
    // The column selector's own panel sits alone in a single cell of the second sub-panel.
    addComponent( optionsPanel, m_column.getComponentPanel(), gridbag, c );

    panel.add( optionsPanel );

    // Options is added first, so it appears before the Descriptors tab.
    addTab( "Options", panel );

    m_descriptorsPanel = new DescriptorsPanel();
    addTab( "Descriptors", m_descriptorsPanel );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {
    // Defaults used when a key is absent: 3 clusters, "Chemical Fingerprints" and "Tanimoto".
    int clusterCount = settings.getInt( "clusterCount", 3 );
    m_clusterCount.setText( Integer.toString( clusterCount ) );
    String descriptors = settings.getString( "descriptors", null );
    // Setting the descriptor first fires the listener when the selection changes, so the metric
    // list is refilled for that descriptor before the saved metric is selected next.
    m_descriptors.setSelectedItem( descriptors == null ? "Chemical Fingerprints" : descriptors );
    String dissimilarityMetric = settings.getString( "dissimilarityMetric", null );
    m_dissimilarityMetric.setSelectedItem( dissimilarityMetric == null ? "Tanimoto" : dissimilarityMetric );

    m_column.loadSettingsFrom( settings, specs );
    m_descriptorsPanel.loadSettingsFrom( settings, specs );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {
    try {
      // Surrounding whitespace is trimmed, so " 5 " stores 5; empty or non-numeric text such as
      // "abc" becomes an InvalidSettingsException carrying the parse message.
      settings.addInt( "clusterCount", Integer.parseInt( m_clusterCount.getText().trim() ) );
    } catch( NumberFormatException e ) {
      throw new InvalidSettingsException( e.getMessage() );
    }
    // Stores the display name, not the short code, which matches what loadSettingsFrom selects
    // back.
    settings.addString( "descriptors", m_descriptors.getSelectedItem().toString() );
    settings.addString( "dissimilarityMetric", m_dissimilarityMetric.getSelectedItem().toString() );

    m_column.saveSettingsTo( settings );
    m_descriptorsPanel.saveSettingsTo( settings );
  }
}
