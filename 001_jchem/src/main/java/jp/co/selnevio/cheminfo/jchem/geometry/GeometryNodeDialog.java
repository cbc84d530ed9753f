/*
 * Builds the settings dialog for the geometry node: a single Options tab holding a column of
 * descriptor check boxes, an energy-unit combo box, two optimization check boxes, a three-way
 * radio group for lowest-energy conformer calculation, an optimization-limit combo box and a
 * structure-column selector. Item listeners on the check boxes and radio buttons switch the
 * dependent controls on and off as selections change. loadSettingsFrom pushes stored values into
 * the widgets, which fires those listeners, and saveSettingsTo writes every widget back under the
 * same string keys.
 */
package jp.co.selnevio.cheminfo.jchem.geometry;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * This class implements the node dialog of the geometry node.
 */
final class GeometryNodeDialog extends MarvinNodeDialogPane
{
	/** Check boxes for the available descriptors */
	private final JCheckBox m_dreidingEnergy = new JCheckBox("Dreiding energy");
	/**
	 * Selecting this box enables m_energyUnit and m_MMFF94Projection; deselecting it always
	 * disables m_MMFF94Projection, and disables m_energyUnit only if m_dreidingEnergy is also off.
	 */
	private final JCheckBox m_MMFF94Energy = new JCheckBox("MMFF94 energy");
	private final JCheckBox m_stericHindrance = new JCheckBox("Steric hindrance (atomic)");
	private final JCheckBox m_minimalProjectionArea= new JCheckBox("Minimal projection area (A2)");
	private final JCheckBox m_maximalProjectionArea= new JCheckBox("Maximal projection area (A2)");
	private final JCheckBox m_minimalProjectionRadius= new JCheckBox("Minimal projection radius (A)");
	private final JCheckBox m_maximalProjectionRadius= new JCheckBox("Maximal projection radius (A)");
	/**
	 * The two perpendicular-distance boxes and m_vanDerWaalsVolume get no listeners, so toggling
	 * them changes no other control.
	 */
	private final JCheckBox m_distancePerpendicularMinArea= 
		new JCheckBox("Maximal distance perpendicular to the min projection (A)");
	private final JCheckBox m_distancePerpendicularMaxArea= 
		new JCheckBox("Maximal distance perpendicular to the max projection (A)");
	private final JCheckBox m_vanDerWaalsVolume= new JCheckBox("van der Waals volume (A3)");
	
	/** Combo box holding the possible energy units. */
	private final JComboBox m_energyUnit= new JComboBox(GeometryNodeModel.ENERGY_UNIT.keySet().toArray());
	
	/** The check box for MMFF94 conformer optimization */
	private final JCheckBox m_MMFF94Projection= new JCheckBox("Set MMFF94 optimization"); 
	/** The check box for conformer optimization */
	private final JCheckBox m_optimizeProjection= new JCheckBox("Set projection optimization");
	
	/** Radio buttons for defining calculation on the conformer with lowest energy. */
	private final ButtonGroup m_leConformer = new ButtonGroup();
	
	/** Combo box holding the possible optimization limit values. */
	private final JComboBox m_optimizationLimit= new JComboBox(GeometryNodeModel.OPTIMIZATION_LIMIT.keySet().toArray());		

	/** This component handles choosing the structure column. */
	private final DialogComponentColumnNameSelection m_column;
	
	/**
     * Creates the dialog of the {@link GeometryNodeModel}.
     */
    GeometryNodeDialog() {
    	// Stacks the descriptor options panel above the structure column panel, in the order they
    	// are added.
    	JPanel mainPanel = new JPanel();
    	mainPanel.setLayout( new BoxLayout( mainPanel, BoxLayout.Y_AXIS));
    		
    	// Creates structure column selector.
    	m_column = StructureColumnUtil.createStructureColumnNameSelection( 
				GeometryNodeModel.createStructureColumnModel(), 0);
		
    	// fileTypePanel holds every option except the structure column.
    	JPanel fileTypePanel = SwingUtil.createSubPanel("Geometrical Descriptors Options");

		GridBagLayout gridbag = new GridBagLayout();
    	// One constraints object is reused for every cell, so any field a row does not set carries
    	// over from the row before.
    	GridBagConstraints c = new GridBagConstraints();
    	
    	fileTypePanel.setLayout( gridbag);
    	
    	c.insets= new Insets( 1, 1, 1, 1);
    	// 1st row
    	// The descriptor type label
    	c.gridx= 0;
    	c.gridy= 0;
    	c.weightx= 0.0;
    	c.weighty= 0.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.NORTHWEST;
    	addLabel( fileTypePanel, "Type ", gridbag, c);
    	
    	// The descriptor check list
    	c.gridx= 1;
    	c.gridy= 0;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.NORTHWEST;
    	addComponent( fileTypePanel, createCheckList(), gridbag, c);
    	
    	// 2nd row
    	// The energy unit label
    	c.gridx= 0;
    	c.gridy= 1;
    	c.weightx= 0.0;
    	c.weighty= 0.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
    	addLabel( fileTypePanel, "Energy unit ", gridbag, c);
    	
    	// The energy unit combo box
    	c.gridx= 1;
    	c.gridy= 1;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
    	addComponent( fileTypePanel, m_energyUnit, gridbag, c);

		// 3rd row
		// separator
    	c.gridx= 0;
    	c.gridy= 2;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.HORIZONTAL;
    	c.anchor= GridBagConstraints.CENTER;
        // REMAINDER makes the separator span the whole grid; it stays in force for the next three
        // rows as well, so the two optimization check boxes and the conformer panel also span the
        // full width.
        c.gridwidth = GridBagConstraints.REMAINDER;
        JSeparator separator = new JSeparator();
        addComponent( fileTypePanel, separator, gridbag, c);
        
    	// 4th row
    	// The MMFF94 optimization
    	c.gridx= 0;
    	c.gridy= 3;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent( fileTypePanel, m_MMFF94Projection, gridbag, c);
        
    	// 5th row
    	// The optimization
    	c.gridx= 0;
    	c.gridy= 4;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent( fileTypePanel, m_optimizeProjection, gridbag, c);
        
    	// 6th row
    	// The panel for the lowest energy conformer settings
    	c.gridx= 0;
    	c.gridy= 5;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.HORIZONTAL;
    	c.anchor= GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        addComponent( fileTypePanel, createCalculatePanel(), gridbag, c);
        
	    // Restores single-cell width before the last row; left at REMAINDER, the label in column 0
	    // would extend to the end of the row instead of leaving column 1 to the combo box.
	    c.gridwidth = 1;
    	// 7th row
    	// The optimization limit
    	c.gridx= 0;
    	c.gridy= 6;
    	c.weightx= 0.0;
    	c.weighty= 0.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
        addLabel( fileTypePanel, "Optimization limit ", gridbag, c);
    	// The optimization limit combo box
    	c.gridx= 1;
    	c.gridy= 6;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
        addComponent( fileTypePanel, m_optimizationLimit, gridbag, c);

    	mainPanel.add( fileTypePanel);
    	
    	
        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
    	// The column panel gets its own layout and a fresh constraints object, so no setting from
    	// the options grid carries into it.
    	c = new GridBagConstraints();
    	columnPanel.setLayout( gridbag);
    	
    	c.insets= new Insets( 1, 1, 1, 1);
    	c.gridx= 0;
    	c.gridy= 0;
    	c.weightx= 1.0;
    	c.weighty= 1.0;
    	c.fill= GridBagConstraints.NONE;
    	c.anchor= GridBagConstraints.WEST;
    	addComponent( columnPanel, m_column.getComponentPanel(), gridbag, c);
    	
    	mainPanel.add( columnPanel);
    	
    	// Everything sits on one tab named Options.
    	addTab( "Options", mainPanel);
    }

    /**
     * Create the scroll pane with the check box list for selecting the descriptors to build.
     * @return the created scroll pane.
     */
    private JScrollPane createCheckList() {
    	// The check boxes sit on a white panel wrapped in a scroll pane, each in column 0 on its
    	// own row from top to bottom; the first seven get ItemListeners that keep m_energyUnit,
    	// m_MMFF94Projection, m_optimizeProjection and m_optimizationLimit enabled or disabled.
    	JPanel panel = new JPanel();
    	JScrollPane scrollPane = new JScrollPane(panel);
    	// The scroll pane components 
    	panel.setBackground( Color.white);
		GridBagLayout gridBagLayout= new GridBagLayout();
		panel.setLayout( gridBagLayout);
		GridBagConstraints gridBagConstraints= new GridBagConstraints();

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 0;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		// The box background is set to white as well, so each box matches the panel behind it.
		m_dreidingEnergy.setBackground( Color.white);
		panel.add( m_dreidingEnergy, gridBagConstraints);
		// Dreiding energy feeds both the energy unit and the optimization limit, so selecting it
		// enables both combo boxes.
		m_dreidingEnergy.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_energyUnit.setEnabled(true);
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							// The energy unit stays enabled while the other energy box, MMFF94, is
							// still selected.
							if( !m_MMFF94Energy.isSelected()) {
								m_energyUnit.setEnabled( false);
							}
							// The optimization limit is disabled only when none of the six boxes
							// that use it (Dreiding, steric hindrance and the four projection
							// boxes) remains selected; each of those six listeners repeats this
							// check with itself left out.
							if( !m_stericHindrance.isSelected() &&
								!m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 1;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_MMFF94Energy.setBackground( Color.white);
		panel.add( m_MMFF94Energy, gridBagConstraints);
		// MMFF94 energy is the only box that controls m_MMFF94Projection, so that check box
		// follows this one exactly, while the energy unit is shared with Dreiding.
		m_MMFF94Energy.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_energyUnit.setEnabled(true);
							m_MMFF94Projection.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							if( !m_dreidingEnergy.isSelected()) {
								m_energyUnit.setEnabled( false);
							}
							m_MMFF94Projection.setEnabled( false);
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 2;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_stericHindrance.setBackground( Color.white);
		panel.add( m_stericHindrance, gridBagConstraints);
		// Steric hindrance only affects the optimization limit.
		m_stericHindrance.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							if( !m_dreidingEnergy.isSelected() &&
								!m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 3;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_minimalProjectionArea.setBackground( Color.white);
		panel.add( m_minimalProjectionArea, gridBagConstraints);
		// The four projection area and radius boxes share m_optimizeProjection and
		// m_optimizationLimit; selecting any one of them enables both.
		m_minimalProjectionArea.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizeProjection.setEnabled( true);
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							// Example: with minimal area and maximal radius both ticked, unticking
							// minimal area leaves maximal radius selected, so m_optimizeProjection
							// stays enabled; it is disabled only after the last of the four
							// projection boxes is cleared.
							if( !m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizeProjection.setEnabled( false);
							}
							if( !m_dreidingEnergy.isSelected() &&
								!m_stericHindrance.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 4;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_maximalProjectionArea.setBackground( Color.white);
		panel.add( m_maximalProjectionArea, gridBagConstraints);
		m_maximalProjectionArea.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizeProjection.setEnabled( true);
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							if( !m_minimalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizeProjection.setEnabled( false);
							}
							if( !m_dreidingEnergy.isSelected() &&
								!m_stericHindrance.isSelected() &&
								!m_minimalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 5;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_minimalProjectionRadius.setBackground( Color.white);
		panel.add( m_minimalProjectionRadius, gridBagConstraints);
		m_minimalProjectionRadius.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizeProjection.setEnabled( true);
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							if( !m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizeProjection.setEnabled( false);
							}
							if( !m_dreidingEnergy.isSelected() &&
								!m_stericHindrance.isSelected() &&
								!m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_maximalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 6;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_maximalProjectionRadius.setBackground( Color.white);
		panel.add( m_maximalProjectionRadius, gridBagConstraints);
		m_maximalProjectionRadius.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizeProjection.setEnabled( true);
							m_optimizationLimit.setEnabled( true);
						} else if( e.getStateChange() == ItemEvent.DESELECTED) {
							if( !m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected()) {
								m_optimizeProjection.setEnabled( false);
							}
							if( !m_dreidingEnergy.isSelected() &&
								!m_stericHindrance.isSelected() &&
								!m_minimalProjectionArea.isSelected() &&
								!m_maximalProjectionArea.isSelected() &&
								!m_minimalProjectionRadius.isSelected()) {
								m_optimizationLimit.setEnabled( false);
							}
						}
					}
				});

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 7;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_distancePerpendicularMinArea.setBackground( Color.white);
		panel.add( m_distancePerpendicularMinArea, gridBagConstraints);

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 8;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_distancePerpendicularMaxArea.setBackground( Color.white);
		panel.add( m_distancePerpendicularMaxArea, gridBagConstraints);

		gridBagConstraints.gridx= 0;
		gridBagConstraints.gridy= 9;
		gridBagConstraints.anchor= GridBagConstraints.WEST;
		m_vanDerWaalsVolume.setBackground( Color.white);
		panel.add( m_vanDerWaalsVolume, gridBagConstraints);
		
		// The preferred size is read only after all ten boxes are on the panel, so it fits the
		// full list; 10 pixels are added in each direction, and using the same value as minimum
		// keeps the outer GridBagLayout from squeezing the list below it.
		Dimension d = scrollPane.getPreferredSize();
		scrollPane.setPreferredSize( new Dimension(d.width + 10, d.height + 10));
		scrollPane.setMinimumSize( new Dimension(d.width + 10, d.height + 10));
		return scrollPane;
    }

    /**
     * Create panel for calculating on conformer with the lowest energy.
     * @return the panel
     */
    private JPanel createCalculatePanel() {
    	JPanel calculatePanel= SwingUtil.createSubPanel("Calculate for lowest energy conformer");
    	// Zero rows with one column lets the grid grow to as many rows as buttons, one button per
    	// row.
    	calculatePanel.setLayout( new GridLayout( 0, 1));
    	
    	JRadioButton button= new JRadioButton("If molecule is in 2D");
    	// The action command, not the label, is the value stored under leConformer and matched
    	// again on load, so these strings must stay in step with stored settings.
    	button.setActionCommand("if2D");
    	// Adding to m_leConformer makes the three buttons mutually exclusive; none is selected
    	// until loadSettingsFrom picks one.
    	m_leConformer.add( button);
    	calculatePanel.add( button);
		button.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizationLimit.setEnabled( true);
						}
					}
				});
    	
    	// Never disables the optimization limit, while If 2D and Always enable it; these listeners
    	// and the descriptor listeners write the same combo box, so whichever event comes last
    	// decides its state, e.g. choosing Never and then ticking steric hindrance enables it
    	// again.
    	button= new JRadioButton("Never");
    	button.setActionCommand("never");
    	m_leConformer.add( button);
    	calculatePanel.add( button);
		button.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizationLimit.setEnabled( false);
						}
					}
				});
    	
    	button= new JRadioButton("Always");
    	button.setActionCommand("always");
    	m_leConformer.add( button);
    	calculatePanel.add( button);
		button.addItemListener( 
				new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if( e.getStateChange() == ItemEvent.SELECTED) {
							m_optimizationLimit.setEnabled( true);
						}
					}
				});
		
    	return calculatePanel;
    }

    /** {@inheritDoc} */
    @Override
	protected void loadSettingsFrom(final NodeSettingsRO settings,
			final DataTableSpec[] specs) throws NotConfigurableException {
    	
        // Every descriptor defaults to selected when its key is absent.
        boolean b1= settings.getBoolean("dreidingEnergy", true);
        // setSelected fires the item listeners only when the state actually changes, so dependent
        // controls are updated only for boxes whose value differs from what the dialog showed
        // before; the deselect checks read the other boxes as they stand at that moment, including
        // ones not yet loaded.
        m_dreidingEnergy.setSelected(b1);

        b1= settings.getBoolean("MMFF94Energy", true);
        m_MMFF94Energy.setSelected(b1);

        b1= settings.getBoolean("stericHindrance", true);
        m_stericHindrance.setSelected(b1);

        b1= settings.getBoolean("minimalProjectionArea", true);
        m_minimalProjectionArea.setSelected(b1);

        b1= settings.getBoolean("maximalProjectionArea", true);
        m_maximalProjectionArea.setSelected(b1);

        b1= settings.getBoolean("minimalProjectionRadius", true);
        m_minimalProjectionRadius.setSelected(b1);

        b1= settings.getBoolean("maximalProjectionRadius", true);
        m_maximalProjectionRadius.setSelected(b1);

        b1= settings.getBoolean("distancePerpendicularMinArea", true);
        m_distancePerpendicularMinArea.setSelected(b1);

        b1= settings.getBoolean("distancePerpendicularMaxArea", true);
        m_distancePerpendicularMaxArea.setSelected(b1);

        b1= settings.getBoolean("vanDerWaalsVolume", true);
        m_vanDerWaalsVolume.setSelected(b1);

        String s1= settings.getString("energyUnit", null);
        // A missing unit falls back to kcal/mol; since the combo box is not editable, a value not
        // among its items leaves the current selection unchanged.
        m_energyUnit.setSelectedItem(s1 == null ? "kcal/mol" : s1);

        // The two optimization check boxes default to unselected, unlike the descriptors.
        b1= settings.getBoolean("MMFF94Projection", false);
        m_MMFF94Projection.setSelected(b1);

        b1= settings.getBoolean("optimizeProjection", false);
        m_optimizeProjection.setSelected(b1);

        s1= settings.getString("leConformer", null);
        // A missing conformer choice falls back to the if2D command; the matching button's
        // listener fires if the selection changes.
        setSelectedCommand( m_leConformer, s1 == null ? "if2D" : s1);
    	
        s1= settings.getString("optimizationLimit", null);
        // A missing limit falls back to Normal, with the same no-change rule as the energy unit
        // for a value not among the items.
        m_optimizationLimit.setSelectedItem( s1 == null ? "Normal" : s1);
        
        // Column choice is delegated to m_column, which is given the same settings and table
        // specs.
        m_column.loadSettingsFrom(settings, specs);
    }

    /** {@inheritDoc} */
    @Override
	protected void saveSettingsTo(final NodeSettingsWO settings)
			throws InvalidSettingsException {

    	// Each key here is the exact string loadSettingsFrom reads, so renaming one requires
    	// renaming both.
    	settings.addBoolean( "dreidingEnergy", m_dreidingEnergy.isSelected());
    	settings.addBoolean( "MMFF94Energy", m_MMFF94Energy.isSelected());
    	settings.addBoolean( "stericHindrance", m_stericHindrance.isSelected());
    	settings.addBoolean( "minimalProjectionArea", m_minimalProjectionArea.isSelected());
    	settings.addBoolean( "maximalProjectionArea", m_maximalProjectionArea.isSelected());
    	settings.addBoolean( "minimalProjectionRadius", m_minimalProjectionRadius.isSelected());
    	settings.addBoolean( "maximalProjectionRadius", m_maximalProjectionRadius.isSelected());
    	settings.addBoolean( "distancePerpendicularMinArea", m_distancePerpendicularMinArea.isSelected());
    	settings.addBoolean( "distancePerpendicularMaxArea", m_distancePerpendicularMaxArea.isSelected());
    	settings.addBoolean( "vanDerWaalsVolume", m_vanDerWaalsVolume.isSelected());   	
    	// Stores the selected item's text, one of the ENERGY_UNIT keys the combo box was built
    	// from; this needs a selection, which a non-empty combo box has by default.
    	settings.addString( "energyUnit", m_energyUnit.getSelectedItem().toString());    	
    	settings.addBoolean( "MMFF94Projection", m_MMFF94Projection.isSelected());
    	settings.addBoolean( "optimizeProjection", m_optimizeProjection.isSelected());
    	// Stores the conformer choice as read from m_leConformer by getSelectionCommand, the
    	// counterpart of setSelectedCommand used on load.
    	settings.addString( "leConformer", getSelectionCommand( m_leConformer));
    	settings.addString( "optimizationLimit", m_optimizationLimit.getSelectedItem().toString());

    	m_column.saveSettingsTo(settings);
    }
}
