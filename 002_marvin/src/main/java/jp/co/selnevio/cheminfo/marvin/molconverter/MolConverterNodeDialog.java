/*
 * Builds the single "Options" tab of the MolConverter node dialog and moves its values to and from
 * node settings. The constructor creates every control, wires item listeners that enable the
 * dependent fields, and lays the controls out on one grid of eight rows. loadSettingsFrom fills
 * the controls from stored settings, with a default for each missing key, and saveSettingsTo
 * writes them back under the same keys. The fields are shared between construction, the listeners
 * and the two settings methods, so each control must exist before any listener or settings call
 * touches it.
 */
package jp.co.selnevio.cheminfo.marvin.molconverter;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;
import jp.co.selnevio.cheminfo.marvin.util.StructureFormatListCellRenderer;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "MolConverter" node.
 * 
 */
final class MolConverterNodeDialog extends MarvinNodeDialogPane {

	/**
	 * Column picker for the input structure column; its current selection also seeds the default
	 * name of the appended column.
	 */
	private final DialogComponentColumnNameSelection m_column;
	private final JComboBox m_outformat;
	private final JCheckBox m_fragments;
	private final JCheckBox m_cleaning;
	/**
	 * Groups dim2 and dim3 so at most one of them is selected; the chosen button's action command
	 * ("dim2" or "dim3") is the stored "dimensions" value.
	 */
	private final ButtonGroup m_dimensions;
	private final JRadioButton dim2;
	private final JRadioButton dim3;
	private final JTextField m_cleanOpts;
	/**
	 * Fixed atom indexes field, editable only while cleaning is ticked and 3D is not the selected
	 * dimension.
	 */
	private final JTextField m_atomMap;
	private final JTextField m_outoption;
	private final JCheckBox m_append;
	private final JTextField m_appendColumnName;

	/**
	 * New pane for configuring the node dialog.
	 */
	MolConverterNodeDialog() {

		// The 0 is passed through to the shared helper along with the model's column settings
		// model.
		m_column = StructureColumnUtil.createStructureColumnNameSelection(MolConverterNodeModel.createStructureColumnModel(),
				0);
		// The format choices come from the model's filtered list, so loadSettingsFrom can only
		// select one of these entries.
		m_outformat = new JComboBox(MolConverterNodeModel.FILTERED_FORMATS.toArray());
		m_fragments = new JCheckBox("Remove small fragments, keep the largest");
		m_cleaning = new JCheckBox("Cleaning");
		m_dimensions = new ButtonGroup();
		dim2 = new JRadioButton("2D");
		dim3 = new JRadioButton("3D");
		m_cleanOpts = new JTextField("");
		m_atomMap = new JTextField("");
		m_outoption = new JTextField("");
		m_append = new JCheckBox("Append column");
		m_appendColumnName = new JTextField("");

		//////////////////////////////
		// preference panel
		//////////////////////////////
		JPanel preferencePanel = new JPanel();
		preferencePanel.setLayout(new BoxLayout(preferencePanel, BoxLayout.Y_AXIS));

		// enable and disable options for cleaning
		m_cleaning.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {

				// With cleaning ticked, the two checks on the atom map field run in turn and the
				// second one decides. With 3D selected the field ends disabled. With 2D selected,
				// or with neither button selected, it ends enabled.
				if (e.getStateChange() == ItemEvent.SELECTED) {
					dim2.setEnabled(true);
					dim3.setEnabled(true);
					m_cleanOpts.setEnabled(true);
					if (dim2.isSelected()) {
						m_atomMap.setEnabled(true);
					} else {
						m_atomMap.setEnabled(false);
					}
					dim3.setEnabled(true);
					if (dim3.isSelected()) {
						m_atomMap.setEnabled(false);
					} else {
						m_atomMap.setEnabled(true);
					}
				} else if( e.getStateChange() == ItemEvent.DESELECTED ){
					dim2.setEnabled(false);
					dim3.setEnabled(false);
					m_cleanOpts.setEnabled(false);
					m_atomMap.setEnabled(false);
				}
			}
		});
		// enable and disable options for append column
		m_append.addItemListener(new ItemListener() {
			
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_appendColumnName.setEnabled(true);
					// A blank name is filled from the selected column: column "Molecule" gives
					// "Molecule (converted)". A name the user already typed is kept.
					if( m_appendColumnName.getText().trim().length() == 0 ){
						m_appendColumnName.setText(m_column.getSelected() + " (converted)");
					}
					
				} else if( e.getStateChange() == ItemEvent.DESELECTED ){
					m_appendColumnName.setEnabled(false);
				}
			}
		});

		/**
		 * the structure column configuration panel
		 */
		JPanel mainPanel = SwingUtil.createSubPanel("Structure column");
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints c = new GridBagConstraints();
		mainPanel.setLayout(gridbag);

		// The constraints object is reused for every cell, so each block below resets every
		// property it relies on.
		c.insets = new Insets(1, 1, 1, 1);


		///////////////////////
		// combo box to select the structure column
		///////////////////////
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0;
		c.weighty = 1.0;
		// Rows with a weight of 1.0 take the spare space, while label cells keep 0.0 so they stay
		// at their natural width.
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		addComponent(mainPanel, m_column.getComponentPanel(), gridbag, c);

		///////////////////////
		// output format
		///////////////////////
		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(mainPanel, "The output format ", gridbag, c);

		c.gridx = 1;
		c.gridy = 1;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		// The custom renderer controls how each format entry is shown in the list.
		m_outformat.setRenderer(new StructureFormatListCellRenderer());
		addComponent(mainPanel, m_outformat, gridbag, c);

		///////////////////////
		// remove fragment option
		///////////////////////
		c.gridx = 0;
		c.gridy = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		addComponent(mainPanel, m_fragments, gridbag, c);

		///////////////////////
		// cleaning option
		///////////////////////
		c.gridx = 0;
		c.gridy = 3;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		// The cleaning checkbox sits in column 0, and its sub-options fill columns 1 and 2 of rows
		// 3 to 5 so they line up beneath and to the right of it.
		addComponent(mainPanel, m_cleaning, gridbag, c);

		//////////////////////
		// Dimensions options
		//////////////////////

		c.gridx = 1;
		c.gridy = 3;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		addComponent(mainPanel, createmDimensionsOptionsPanel(), gridbag, c);

		//////////////////////
		// Cleaning options
		//////////////////////
		c.gridx = 1;
		c.gridy = 4;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(mainPanel,"The cleaning option ",gridbag, c);

		c.gridx = 2;
		c.gridy = 4;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		// Starts disabled because cleaning starts unticked; the cleaning listener turns it on.
		m_cleanOpts.setEnabled(false);
		// Preferred and minimum sizes of 100 by 20 stop the layout from shrinking the field to
		// nothing when the dialog is narrow.
		m_cleanOpts.setPreferredSize(new Dimension(100, 20));
		m_cleanOpts.setMinimumSize(new Dimension(100, 20));
		addComponent(mainPanel, m_cleanOpts, gridbag, c);
		
		//////////////////////
		// Atom map
		//////////////////////
		c.gridx = 1;
		c.gridy = 5;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(mainPanel,"The fixed atom indexes ",gridbag, c);

		c.gridx = 2;
		c.gridy = 5;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		m_atomMap.setEnabled(false);
		m_atomMap.setPreferredSize(new Dimension(100, 20));
		m_atomMap.setMinimumSize(new Dimension(100, 20));
		addComponent(mainPanel, m_atomMap, gridbag, c);
		
		//////////////////////
		// Output option
		//////////////////////
		c.gridx = 0;
		c.gridy = 6;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addLabel(mainPanel,"The output option ",gridbag, c);

		c.gridx = 1;
		c.gridy = 6;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		m_outoption.setPreferredSize(new Dimension(100, 20));
		m_outoption.setMinimumSize(new Dimension(100, 20));
		addComponent(mainPanel, m_outoption, gridbag, c);
		
		///////////////////////
		// Append column
		///////////////////////
		c.gridx = 0;
		c.gridy = 7;
		c.weightx = 0.0;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = 1;
		addComponent(mainPanel, m_append, gridbag, c);

		c.gridx = 1;
		c.gridy = 7;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.gridwidth = GridBagConstraints.REMAINDER; // end row
		// Starts disabled to match the unticked append checkbox; the append listener turns it on.
		m_appendColumnName.setEnabled(false);
		m_appendColumnName.setPreferredSize(new Dimension(100, 20));
		m_appendColumnName.setMinimumSize(new Dimension(100, 20));
		addComponent(mainPanel, m_appendColumnName, gridbag, c);
		
		// The grid panel is wrapped in a vertical box panel before it becomes the tab.
		preferencePanel.add(mainPanel);
		addTab("Options", preferencePanel);
	}

	
	/**
	 * Creates the radio buttons for the cleaning dimension (2D or 3D).
	 * Both buttons start disabled; selecting 2D enables the fixed atom
	 * indexes field when cleaning is ticked, selecting 3D disables it.
	 */
	private JPanel createmDimensionsOptionsPanel() {
		// The radio buttons get their own small grid so that both fit in the single cell beside
		// the cleaning checkbox.
		JPanel mDimensionsOptionsPanel = new JPanel();
		GridBagLayout m_layout = new GridBagLayout();
		GridBagConstraints m_constraints = new GridBagConstraints();
		mDimensionsOptionsPanel.setLayout(m_layout);

		m_constraints.insets = new Insets(1, 1, 1, 1);

		///////////////////////
		// radio buttons for 2D
		///////////////////////
		m_constraints.gridx = 0;
		m_constraints.gridy = 0;
		m_constraints.weightx = 1.0;
		m_constraints.weighty = 1.0;
		m_constraints.fill = GridBagConstraints.NONE;
		m_constraints.anchor = GridBagConstraints.WEST;
		// The action commands are the values stored under "dimensions" and matched again on load.
		dim2.setActionCommand("dim2");
		dim2.setEnabled(false);
		m_dimensions.add(dim2);
		addComponent(mDimensionsOptionsPanel, dim2, m_layout, m_constraints);
		
		dim2.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Choosing 2D enables the atom map field only while cleaning is ticked, so the
					// field stays disabled when cleaning is off.
					m_atomMap.setEnabled(m_cleaning.isSelected());
				}
			}
		});

		///////////////////////
		// radio buttons for 3D
		///////////////////////
		m_constraints.gridx = 1;
		m_constraints.gridy = 0;
		m_constraints.weightx = 1.0;
		m_constraints.weighty = 1.0;
		m_constraints.fill = GridBagConstraints.NONE;
		m_constraints.anchor = GridBagConstraints.WEST;
		dim3.setActionCommand("dim3");
		dim3.setEnabled(false);
		m_dimensions.add(dim3);
		addComponent(mDimensionsOptionsPanel, dim3, m_layout, m_constraints);

		dim3.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					m_atomMap.setEnabled(false);
				}
			}
		});
		return mDimensionsOptionsPanel;
	}

	/**
	 * Each missing key falls back to a default: the model's default format, "dim2", empty text, or
	 * false. Swing fires an item event only when a checkbox really changes state, so the enabling
	 * listeners run only for values that differ from the current ones.
	 */
	@Override
	protected void loadSettingsFrom(NodeSettingsRO settings, DataTableSpec[] specs) throws NotConfigurableException {

		// The column component reads its own key from the settings and uses the input specs to
		// list the columns.
		m_column.loadSettingsFrom(settings, specs);
		String outformat = settings.getString("outformat", null);
		m_outformat.setSelectedItem(outformat == null ? MolConverterNodeModel.DEFAULT_FORMAT : outformat);
		
		boolean fragments = settings.getBoolean("fragments", false);
		m_fragments.setSelected(fragments);
		
		boolean cleaning = settings.getBoolean("cleaning", false);
		// Cleaning is applied before the dimension, so its listener reads whatever radio button is
		// selected at that moment.
		m_cleaning.setSelected(cleaning);
		
		String dimensions = settings.getString("dimensions", null);
		setSelectedCommand(m_dimensions,dimensions == null ? "dim2" : dimensions);
		
		String cleanOpts = settings.getString("cleanOpts", null);
		m_cleanOpts.setText(cleanOpts == null ? "" : cleanOpts );
		
		String atomMap = settings.getString("atomMap", null);
		m_atomMap.setText(atomMap == null ? "" : atomMap );
		
		String outoption = settings.getString("outoption", null);
		m_outoption.setText(outoption == null ? "" : outoption );
		
		boolean append = settings.getBoolean("append", false);
		// The append checkbox is set before the stored name, so the stored name replaces any
		// default the append listener filled in, even when the stored name is empty.
		m_append.setSelected(append);
		
		String appendColumnName = settings.getString("appendColumnName", null);
		m_appendColumnName.setText(appendColumnName == null ? "" : appendColumnName );
	}
	
	@Override
	protected void saveSettingsTo(NodeSettingsWO settings) throws InvalidSettingsException {

		// The keys written here mirror those read in loadSettingsFrom; renaming one on only one
		// side would bring back the default on the next load.
		m_column.saveSettingsTo(settings);
		// The combo box is built from a list with no empty entry, and its selected format is
		// stored by its string form.
		settings.addString("outformat", m_outformat.getSelectedItem().toString());
		settings.addBoolean("fragments", m_fragments.isSelected());
		settings.addBoolean("cleaning", m_cleaning.isSelected());
		settings.addString("dimensions", getSelectionCommand(m_dimensions));
		// Text values are trimmed before saving, so values made only of spaces are stored as empty
		// strings.
		settings.addString("cleanOpts", m_cleanOpts.getText().trim());
		settings.addString("atomMap", m_atomMap.getText().trim());
		settings.addString("outoption", m_outoption.getText().trim());
		settings.addBoolean("append", m_append.isSelected());
		settings.addString("appendColumnName", m_appendColumnName.getText().trim());
	}

};
