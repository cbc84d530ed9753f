/*
 * Builds the settings dialog of the similarity node: an Options tab with query and target
 * structure column pickers, a descriptor combo and a metric combo, and a second tab holding a
 * DescriptorsPanel. Picking a descriptor type shows that type in the panel and refills the metric
 * combo with the metrics listed for it, keeping the previous metric if the new list still offers
 * it. loadSettingsFrom and saveSettingsTo move the two column choices, the descriptor display
 * name, the metric name and the panel's own settings between the dialog and the node settings
 * under fixed keys.
 */
package jp.co.selnevio.cheminfo.jchem.molsimilarity;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.jchem.wards.DescriptorsPanel;
import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "MolSimilarity" node.
 * 
 */
final class MolSimilarityNodeDialog extends MarvinNodeDialogPane {
    private final DialogComponentColumnNameSelection m_queryColumn = 
        StructureColumnUtil.createStructureColumnNameSelection(MolSimilarityNodeModel.createQueryStructureColumnModel(), 
            "The query structure column", 0);
    private final DialogComponentColumnNameSelection m_targetColumn = 
        StructureColumnUtil.createStructureColumnNameSelection(MolSimilarityNodeModel.createTargetStructureColumnModel(), 
            "The target structure column", 1);
    
    /**
     * Offers the keys of DESCRIPTORS as display names; the listener maps the chosen name through
     * that map to a short type name such as "cf" or "ecfp", which selects the metric set.
     */
    private final JComboBox m_descriptors = new JComboBox(
    		MolSimilarityNodeModel.DESCRIPTORS.keySet().toArray());
    
	/**
	 * Starts filled from the CF metric set and is refilled by the descriptor listener whenever
	 * another descriptor type is selected.
	 */
	private final JComboBox m_dissimilarityMetric = new JComboBox(
		MolSimilarityNodeModel.CF_DISSIMILARITY_METRICS.toArray());
			
	/**
	 * Assigned only at the end of the constructor, after the listener that uses it is registered,
	 * so no descriptor selection may be fired before that point.
	 */
	private final DescriptorsPanel m_descriptorsPanel;
    
    MolSimilarityNodeDialog() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        
        m_descriptors.addItemListener(new ItemListener() {
        	@Override
        	public void itemStateChanged(ItemEvent e) {
        		// A selection change also delivers a DESELECTED event for the old item; handling
        		// only SELECTED makes the refill run once per change.
        		if (e.getStateChange() == ItemEvent.SELECTED) {
        			String name = MolSimilarityNodeModel.DESCRIPTORS.get(e.getItem().toString());
        			m_descriptorsPanel.show(name);
        			
        			// Read before removeAllItems clears the list, so the user's metric can be put
        			// back afterwards.
        			String currentMetric = m_dissimilarityMetric.getSelectedItem().toString();
        			Set<String> dissimilarityMetrics = null;
					if (name.equals("bcut")) {
						dissimilarityMetrics = MolSimilarityNodeModel.BCUT_DISSIMILARITY_METRICS;
					} else if (name.equals("cf")) {
						dissimilarityMetrics = MolSimilarityNodeModel.CF_DISSIMILARITY_METRICS;
					} else if (name.equals("pf")) {
						dissimilarityMetrics = MolSimilarityNodeModel.PF_DISSIMILARITY_METRICS;
					} else if (name.equals("ecfp")) {
						dissimilarityMetrics = MolSimilarityNodeModel.ECFP_DISSIMILARITY_METRICS;
					} else if (name.equals("shape")) {
						dissimilarityMetrics = MolSimilarityNodeModel.SHAPE_DISSIMILARITY_METRICS;
					}
					
					// Adding to the emptied combo makes the first added metric the selection;
					// setSelectedItem below switches back only if the old metric is in the new
					// list. For example, with Tanimoto chosen and a new type whose set lacks
					// Tanimoto, the first metric added from that set stays selected.
					m_dissimilarityMetric.removeAllItems();
					for (String metric : dissimilarityMetrics) {
						m_dissimilarityMetric.addItem(metric);
					}
					m_dissimilarityMetric.setSelectedItem(currentMetric);
        		}
        	}
        });
        
		JPanel queryColumnPanel = SwingUtil.createSubPanel(
            "Query structure column");
		GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        queryColumnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(queryColumnPanel, m_queryColumn.getComponentPanel(), gridbag, c);
        
        panel.add(queryColumnPanel);
        
        JPanel targetColumnPanel = SwingUtil.createSubPanel(
            "Target structure column");
		gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        targetColumnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(targetColumnPanel, m_targetColumn.getComponentPanel(), gridbag, c);
        
        panel.add(targetColumnPanel);
        
        JPanel optionsPanel = SwingUtil.createSubPanel(
        		"Similarity Options");
		
		gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        
        optionsPanel.setLayout(gridbag);
        
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        // Label cells get weight 0 and the control cells in column 1 get weight 1, so spare space
        // goes to the controls while labels keep their natural size.
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(optionsPanel, "Descriptors ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, m_descriptors, gridbag, c);
        
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addLabel(optionsPanel, "Dissimilarity metric ", gridbag, c);
        
        c.gridx = 1;
        c.gridy = 1;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        addComponent(optionsPanel, m_dissimilarityMetric, gridbag, c);
        
        panel.add(optionsPanel);
        
        // The options tab is added before the descriptors tab, so it is shown first.
        addTab("Options", panel);
        
        m_descriptorsPanel = new DescriptorsPanel();
        addTab("Descriptors", m_descriptorsPanel);
    }
    
	/**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(NodeSettingsRO settings,
            DataTableSpec[] specs) throws NotConfigurableException {
        // The column pickers are restored first; the specs give them the input tables to choose
        // columns from.
        m_queryColumn.loadSettingsFrom(settings, specs);
        m_targetColumn.loadSettingsFrom(settings, specs);
		
		String descriptors = settings.getString(
				"descriptors", null);
		// Setting the descriptor fires the listener, which refills the metric list for that type.
		// The metric is restored only afterwards so it is matched against the refilled list. With
		// no saved values the defaults are "Chemical Fingerprints" and "Tanimoto".
		m_descriptors.setSelectedItem(descriptors == null 
			? "Chemical Fingerprints" : descriptors);
			
		String dissimilarityMetric = settings.getString(
			"dissimilarityMetric", null);
		// If the saved metric is not in the refilled list, this call leaves the current selection
		// unchanged.
		m_dissimilarityMetric.setSelectedItem(dissimilarityMetric == null 
			? "Tanimoto" 
			: dissimilarityMetric);
			
		// The panel reads its own keys from the same settings object.
		m_descriptorsPanel.loadSettingsFrom(settings, specs);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(NodeSettingsWO settings)
        throws InvalidSettingsException {
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
		
		// Stores the display name shown in the combo, not the short type name it maps to in
		// DESCRIPTORS. loadSettingsFrom reads the same form back under the same key.
		settings.addString("descriptors", 
			m_descriptors.getSelectedItem().toString());
		settings.addString("dissimilarityMetric", 
			m_dissimilarityMetric.getSelectedItem().toString());
			
		// The panel writes its own keys into the same settings object after the dialog's keys.
		m_descriptorsPanel.saveSettingsTo(settings);
    }
}
