/*
 * Options dialog for the fragmenter node, laid out on one Options tab. It holds a text field for
 * the maximal bond count, three check boxes (cleave aromatic bonds, cleave aliphatic ring bonds,
 * explicit-hydrogen output) and a structure column selector. loadSettingsFrom fills these widgets
 * from stored settings, and saveSettingsTo writes them back under the same keys the node model
 * reads. An empty bond-count field stands for the stored value -1, which means no limit.
 */
package jp.co.selnevio.cheminfo.jchem.molfragmenter;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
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
 * JChem node dialog for JChem Fragmenter node.
 */
final class MolFragmenterNodeDialog extends MarvinNodeDialogPane {
    /**
     * Holds the maximal bond count as free text; empty text maps to the stored value -1.
     */
    private final JTextField m_maxbondcount;
    private final JCheckBox m_cleaveAromaticBonds;
    private final JCheckBox m_cleaveAliphaticRingBonds;
    private final JCheckBox m_explicitizedOutput;
    /**
     * Built from the model's own settings model, so it reads and writes the same structure_column
     * key the model uses.
     */
    private final DialogComponentColumnNameSelection m_column;
    
//	Construct dialogue pane with default options.
    MolFragmenterNodeDialog() {
        
        m_maxbondcount = new JTextField("");
        m_cleaveAromaticBonds = new JCheckBox("Set fragment cut aromatic CCQ bonds too");
        m_cleaveAliphaticRingBonds = new JCheckBox("Set fragment cut CCQ bonds in aliphatic rings");
        m_explicitizedOutput = new JCheckBox("Set output molecules have all explicit hydrogens");
        m_column = StructureColumnUtil.createStructureColumnNameSelection(
                MolFragmenterNodeModel.createStructureColumnModel(), MolFragmenterNodeModel.IN_PORT);

//		Create Tabbed pane
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

//		MolFragmenterOptionsPanel
        JPanel optionsPanel = SwingUtil.createSubPanel("MolFragmenter Options");
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0.0;
        c.weighty = 0.0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        // Row 0 pairs a label in column 0 with the bond-count field in column 1; only the field
        // gets horizontal fill and weight.
        addLabel(optionsPanel, "The maximal count of CCQ bonds in fragments ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.WEST;
        // A fixed preferred and minimum size keeps the field at a usable width when the panel is
        // narrow.
        m_maxbondcount.setPreferredSize(new Dimension(100, 20));
        m_maxbondcount.setMinimumSize(new Dimension(100, 20));
        addComponent(optionsPanel, m_maxbondcount, gridbag, c);

		// Each check box gets its own row below, starting at column 0 and spanning to the end of
		// the row, so its long label is not squeezed into column 0's width.
		c.gridx = 0;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_cleaveAromaticBonds, gridbag, c);
        
		c.gridx = 0;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_cleaveAliphaticRingBonds, gridbag, c);

		c.gridx = 0;
		c.gridy++;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER;
		addComponent(optionsPanel, m_explicitizedOutput, gridbag, c);
        
        panel.add(optionsPanel);

		// column selection panel
		JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
		// A fresh layout and constraints object keeps the REMAINDER width and grid positions set
		// above from carrying over into the column panel.
		gridbag = new GridBagLayout();
		c = new GridBagConstraints();
		columnPanel.setLayout(gridbag);
		c.insets = new Insets(1, 1, 1, 1);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
		panel.add(columnPanel);

		addTab("Options", panel);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO input, final DataTableSpec[] ins)
            throws NotConfigurableException {
    	// A missing or negative stored count is shown as an empty field: the default -1 gives ""
    	// and 5 gives "5".
    	int maxbondcount = input.getInt("maxbondcount",-1);
    	m_maxbondcount.setText(maxbondcount < 0 ? "" : Integer.toString(maxbondcount));
        boolean cleaveAromaticBonds = input.getBoolean("cleaveAromaticBonds",false);
        m_cleaveAromaticBonds.setSelected(cleaveAromaticBonds);
        boolean cleaveAliphaticRingBonds = input.getBoolean("cleaveAliphaticRingBonds", false);
        m_cleaveAliphaticRingBonds.setSelected(cleaveAliphaticRingBonds);
        boolean explicitizedOutput = input.getBoolean("explicitizedOutput", false);
        m_explicitizedOutput.setSelected(explicitizedOutput);

		m_column.loadSettingsFrom(input, ins);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO output) throws InvalidSettingsException {
    	try {
    		// Trimmed text is parsed: "" or blanks store -1, and " 12 " stores 12. Text such as
    		// "abc" raises NumberFormatException, which is rethrown as InvalidSettingsException. A
    		// value of 0 is stored here but rejected by the model's validateSettings.
    		String maxbondcount = m_maxbondcount.getText().trim();
    		if (maxbondcount.length() == 0) output.addInt("maxbondcount", -1); else output.addInt("maxbondcount", Integer.parseInt(maxbondcount));
    	} catch (NumberFormatException e) {
    		throw new InvalidSettingsException(e.getMessage()); 
    	}
    	// These keys must stay identical to the ones read in the model's validateSettings and
    	// loadValidatedSettingsFrom.
    	output.addBoolean("cleaveAromaticBonds", m_cleaveAromaticBonds.isSelected());
    	output.addBoolean("cleaveAliphaticRingBonds", m_cleaveAliphaticRingBonds.isSelected());
    	output.addBoolean("explicitizedOutput", m_explicitizedOutput.isSelected());
		m_column.saveSettingsTo(output);
    }
}
