/*
 * Builds the settings dialog for the Markush overlap node: one Options tab that stacks a query
 * column picker, a target column picker and a block of five output check boxes. loadSettingsFrom
 * copies stored settings into these widgets, and saveSettingsTo writes them back under the same
 * keys that MarkushOverlapNodeModel reads, so the two classes must agree on every key string. The
 * column pickers wrap the model's own SettingsModelString factories, which keeps their keys in
 * step without repeating them here.
 */
package jp.co.selnevio.cheminfo.jchem.markushoverlap;

import chemaxon.marvin.util.SwingUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * {@link NodeDialogPane} for the "MarkushOverlap" node.<p>
 * 
 * Calculates numerical information about the ratio of the overlapping space between two Markush structures.<br>
 * 
 */
final class MarkushOverlapNodeDialog extends MarvinNodeDialogPane {

    /**
     * Creates a new dialog.
     */
    MarkushOverlapNodeDialog() {
    	// Instance fields declared at the bottom of the class are initialised before this body
    	// runs, so m_queryColumn, m_targetColumn and the check boxes already exist here.
    	super();
    	final JPanel panel = new JPanel();
    	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        // Panel for query structure column
    	final JPanel m_queryColumnPanel = SwingUtil.createSubPanel("Query structure column");
    	final GridBagLayout layoutS = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        m_queryColumnPanel.setLayout(layoutS);
        // Each sub-panel gets its own GridBagLayout and constraints object. Weight 1 with fill
        // NONE and anchor WEST keeps the picker at its preferred size, pinned to the left edge.
        c.insets = new Insets(1,1,1,1); 
	      
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
	      addComponent(m_queryColumnPanel, m_queryColumn.getComponentPanel(), layoutS, c);

	      panel.add(m_queryColumnPanel);

	      // Panel for target structure column
	      final JPanel m_targetColumnPanel = SwingUtil.createSubPanel("Target structure column");
	      final GridBagLayout layoutD = new GridBagLayout();
        final GridBagConstraints cd = new GridBagConstraints();
        m_targetColumnPanel.setLayout(layoutD);
        cd.insets = new Insets(1,1,1,1); 
	      
        cd.gridx = 0;
        cd.gridy = 0;
        cd.weightx = 1;
        cd.weighty = 1;
        cd.fill    = GridBagConstraints.NONE;
        cd.anchor  = GridBagConstraints.WEST;
	      addComponent(m_targetColumnPanel, m_targetColumn.getComponentPanel(), layoutD, cd);

	      panel.add(m_targetColumnPanel);

	      // Panel with options
	      final JPanel m_targetOptionPanel = SwingUtil.createSubPanel("Markush Overlap Options");
	      final GridBagLayout layoutPc = new GridBagLayout();
        final GridBagConstraints cpc = new GridBagConstraints();
        m_targetOptionPanel.setLayout(layoutPc);
        cpc.insets = new Insets(1,1,1,1); 
	      
        cpc.gridx = 0;
        cpc.gridy = 0;
        cpc.weightx = 1;
        cpc.weighty = 1;
        // Unlike the column panels, HORIZONTAL fill lets the nested output options panel stretch
        // to the full width of its border.
        cpc.fill    = GridBagConstraints.HORIZONTAL;
        cpc.anchor  = GridBagConstraints.WEST;
        addComponent(m_targetOptionPanel, createOutputOptionsPanel(), layoutPc, cpc);
	      panel.add(m_targetOptionPanel);
    	
    	// Everything lands on a single tab. The outer Y_AXIS BoxLayout stacks the three sub-panels
    	// top to bottom in the order they were added.
    	addTab("Options", panel);
    }

    /**
	 * Creates a panel to configure the output options.
	 * @return the output options panel
	 */
	private JPanel createOutputOptionsPanel() {
	      // The five check boxes sit in one column at gridy 0 to 4, in the same order in which the
	      // model emits the per-query output columns.
	      final JPanel panel = SwingUtil.createSubPanel("Output options");
	      final GridBagLayout layout = new GridBagLayout();
        final GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(layout);
        c.insets = new Insets(1,1,1,1); 
	      
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
	      addComponent(panel, m_query, layout, c);
	      
	      c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
        addComponent(panel, m_enumCountRatio, layout, c);
        
        c.gridx = 0;
        c.gridy = 2;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
        addComponent(panel, m_fragmentCountRatio, layout, c);
	      
        c.gridx = 0;
        c.gridy = 3;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
        addComponent(panel, m_markushResult, layout, c);
        
        c.gridx = 0;
        c.gridy = 4;
        c.weightx = 1;
        c.weighty = 1;
        c.fill    = GridBagConstraints.NONE;
        c.anchor  = GridBagConstraints.WEST;
        addComponent(panel, m_fusedMarkushResult, layout, c);
	      
        return panel;
	}

	/**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings,
            final DataTableSpec[] specs) throws NotConfigurableException {

    		// Load settings from settings object
        m_queryColumn.loadSettingsFrom(settings, specs);
        // The specs give each picker the columns of its input table to choose from.
        m_targetColumn.loadSettingsFrom(settings, specs);

	      // The default true applies when a key is absent from the stored settings. It matches the
	      // model's field defaults, so an unconfigured node shows every output selected.
	      boolean v = settings.getBoolean("query", true);
        m_query.setSelected(v);

        v = settings.getBoolean("enumCountRatio", true);
        m_enumCountRatio.setSelected(v);

        v = settings.getBoolean("fragmentCountRatio", true);
        m_fragmentCountRatio.setSelected(v);
        
        v = settings.getBoolean("markushResult", true);
        m_markushResult.setSelected(v);

        v = settings.getBoolean("fusedMarkushResult", true);
        m_fusedMarkushResult.setSelected(v);
        
        return;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings)
            throws InvalidSettingsException {

        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        
        // These key strings must match those that
        // MarkushOverlapNodeModel.loadValidatedSettingsFrom reads without defaults, so settings
        // that lack any of them are rejected there.
        settings.addBoolean("query", m_query.isSelected());
        settings.addBoolean("enumCountRatio", m_enumCountRatio.isSelected());
        settings.addBoolean("fragmentCountRatio", m_fragmentCountRatio.isSelected());
        settings.addBoolean("markushResult", m_markushResult.isSelected());
        settings.addBoolean("fusedMarkushResult", m_fusedMarkushResult.isSelected());

        return;
    }


    /** Dialog component to select a query structure column. */
    private final DialogComponentColumnNameSelection m_queryColumn =
    	StructureColumnUtil.createStructureColumnNameSelection(MarkushOverlapNodeModel.createQueryStructureColumnModel(),
    	    "The query structure column", 0);

    /** Dialog component to select a target structure column. */
    private final DialogComponentColumnNameSelection m_targetColumn =
    	StructureColumnUtil.createStructureColumnNameSelection(MarkushOverlapNodeModel.createTargetStructureColumnModel(),
    	    "The target structure column", 1);

    /**
     * Each check box switches one per-query output column in the model: the query itself, the two
     * ratio columns, and the exact and fused Markush results.
     */
    private final JCheckBox m_query = new JCheckBox("Query structure");
    /**
     * The labels are only display text. What links each box to the model is its settings key in
     * loadSettingsFrom and saveSettingsTo.
     */
    private final JCheckBox m_enumCountRatio = new JCheckBox("The approximate library size ratio of the overlapping space"
      	    + " with respect to the query structure");
    private final JCheckBox m_fragmentCountRatio = new JCheckBox("The approximate fragment count ratio of the overlapping space"
      	    + " with respect to the query structure");
    private final JCheckBox
	m_markushResult = new JCheckBox(
		"The exact Markush representation of the overlapping space");
    private final JCheckBox
	m_fusedMarkushResult = new JCheckBox(
		"A fused, approximate Markush representation of the overlapping space");

}
