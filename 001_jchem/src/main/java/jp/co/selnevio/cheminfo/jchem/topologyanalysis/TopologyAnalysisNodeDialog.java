/*
 * Builds the settings dialog for a topology descriptor node and keeps it in step with the node
 * settings. One "Options" tab stacks two boxes: a tabbed set of white check-box lists, one tab per
 * descriptor family, with an aromatization method drop-down below it, and then a structure column
 * selector. The constructor assembles the nested Box and GridBag layouts once. After that,
 * loadSettingsFrom copies stored values into the widgets and saveSettingsTo writes the widget
 * state back under the same string keys. The widgets themselves are the only state the two paths
 * share, so every key written on save must be spelled exactly as it is read on load.
 */
package jp.co.selnevio.cheminfo.jchem.topologyanalysis;

import chemaxon.marvin.util.SwingUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import jp.co.selnevio.cheminfo.marvin.gui.MarvinNodeDialogPane;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataTableSpec;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.NotConfigurableException;
import org.knime.core.node.defaultnodesettings.DialogComponentColumnNameSelection;

/**
 * <code>NodeDialog</code> for the "Topology Analysis" Node. Lets the user
 * choose the topology descriptors to calculate, the aromatization method and
 * the structure column.
 * 
 */
final class TopologyAnalysisNodeDialog extends MarvinNodeDialogPane {

    // Atom/Bond related
    private final JCheckBox m_aliphaticAtomCount = new JCheckBox("Aliphatic atom count");
    /**
     * Each check box has no model binding. Its selection is set only in loadSettingsFrom and read
     * only in saveSettingsTo, under a key spelled like the field name without the m_ prefix.
     * Adding a descriptor therefore takes four matching edits: the field, a row in the right
     * create...CheckList method, a getBoolean on load and an addBoolean on save.
     */
    private final JCheckBox m_aliphaticBondCount = new JCheckBox("Aliphatic bond count");
    private final JCheckBox m_aromaticAtomCount = new JCheckBox("Aromatic atom count");
    private final JCheckBox m_aromaticBondCount = new JCheckBox("Aromatic bond count");
    private final JCheckBox m_asymmetricAtomCount = new JCheckBox("Asymmetric atom count");
    private final JCheckBox m_atomCount = new JCheckBox("Atom count");
    private final JCheckBox m_bondCount = new JCheckBox("Bond count");
    private final JCheckBox m_chainAtomCount = new JCheckBox("Chain atom count");
    private final JCheckBox m_chainBondCount = new JCheckBox("Chain bond count");
    private final JCheckBox m_chiralCenterCount = new JCheckBox("Chiral center count");
    private final JCheckBox m_ringAtomCount = new JCheckBox("Ring atom count");
    private final JCheckBox m_ringBondCount = new JCheckBox("Ring bond count");
    private final JCheckBox m_rotatableBondCount = new JCheckBox("Rotatable bond count");
    private final JCheckBox m_stereoDoubleBondCount = new JCheckBox("Stereo double bond count");
    // Ring related
    private final JCheckBox m_aliphaticRingCount = new JCheckBox("Aliphatic ring count");
    /**
     * These ring boxes appear in the "Ring" tab in declaration order, at rows 0 to 16 of
     * createRingCheckList.
     */
    private final JCheckBox m_aromaticRingCount = new JCheckBox("Aromatic ring count");
    private final JCheckBox m_carboRingCount = new JCheckBox("Carbo ring count");
    private final JCheckBox m_carboaliphaticRingCount = new JCheckBox("Carboaliphatic ring count");
    private final JCheckBox m_carboaromaticRingCount = new JCheckBox("Carboaromatic ring count");
    private final JCheckBox m_fusedAliphaticRingCount = new JCheckBox("Fused aliphatic ring count");
    private final JCheckBox m_fusedAromaticRingCount = new JCheckBox("Fused aromatic ring count");
    private final JCheckBox m_fusedRingCount = new JCheckBox("Fused ring count");
    private final JCheckBox m_heteroRingCount = new JCheckBox("Hetero ring count");
    private final JCheckBox m_heteroaliphaticRingCount = new JCheckBox("Heteroaliphatic ring count");
    private final JCheckBox m_heteroaromaticRingCount = new JCheckBox("Heteroaromatic ring count");
    private final JCheckBox m_largestRingSize = new JCheckBox("Largest ring size");
    private final JCheckBox m_largestRingSystemSize = new JCheckBox("Largest ring system size");
    private final JCheckBox m_ringCount = new JCheckBox("Ring count");
    private final JCheckBox m_ringSystemCount = new JCheckBox("Ring system count");
    private final JCheckBox m_smallestRingSize = new JCheckBox("Smallest ring size");
    private final JCheckBox m_smallestRingSystemSize = new JCheckBox("Smallest ring system size");
    // Path based related
    private final JCheckBox m_plattIndex = new JCheckBox("Platt index");
    /**
     * The "Path Based" tab holds only the Platt box above and this Randic box, in rows 0 and 1.
     */
    private final JCheckBox m_randicIndex = new JCheckBox("Randic index");
    // Distance based related
    private final JCheckBox m_balabanIndex = new JCheckBox("Balaban index");
    /**
     * The distance based boxes fill rows 0 to 7 of createDistanceBasedCheckList in the order
     * declared here, starting with the Balaban box above.
     */
    private final JCheckBox m_distanceDegree = new JCheckBox("Distance degree");
    private final JCheckBox m_eccentricity = new JCheckBox("Eccentricity");
    private final JCheckBox m_hararyIndex = new JCheckBox("Harary index");
    private final JCheckBox m_hyperWienerIndex = new JCheckBox("Hyper Wiener index");
    private final JCheckBox m_szegedIndex = new JCheckBox("Szeged index");
    private final JCheckBox m_wienerIndex = new JCheckBox("Wiener index");
    private final JCheckBox m_wienerPolarity = new JCheckBox("Wiener polarity");
    // Other
    private final JCheckBox m_cyclomaticNumber = new JCheckBox("Cyclomatic number");
    /**
     * The "Other" tab holds the cyclomatic number box plus these three, in rows 0 to 3.
     */
    private final JCheckBox m_fragmentCount = new JCheckBox("Fragment count");
    private final JCheckBox m_stericEffectIndex = new JCheckBox("Steric effect index");
    private final JCheckBox m_fsp3 = new JCheckBox("Fsp3");

    /**
     * The items are the keys of the model's AROMATIZATION_METHOD map, taken once through toArray
     * when the dialog is built, in the map's key-set iteration order. The box is not made
     * editable, so the user can only pick one of these keys, and that key's text is what
     * saveSettingsTo stores.
     */
    private final JComboBox m_aromatizationMethod =
    		new JComboBox(TopologyAnalysisNodeModel.AROMATIZATION_METHOD.keySet().toArray());

    /**
     * Selector for the structure column, built by the shared structure-column helper around the
     * model's settings model. It has no Swing wiring of its own here: the constructor only places
     * its component panel, and its value is loaded and saved by delegating from this dialog's load
     * and save methods.
     */
    private final DialogComponentColumnNameSelection m_column =
    		StructureColumnUtil.createStructureColumnNameSelection(TopologyAnalysisNodeModel.createStructureColumnModel(),
    				0);

    /**
     * Runs once per dialog instance and only lays out components; no setting is read here, so
     * until loadSettingsFrom runs every box shows its JCheckBox default of unchecked.
     */
    TopologyAnalysisNodeDialog() {
        // Add tabs

        JPanel panel = new JPanel();
        // A vertical BoxLayout puts the options box on top and the structure column box below it,
        // each at its own preferred height.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        JPanel optionsPanel =
                SwingUtil.createSubPanel("Topology Analysis Options");
        GridBagLayout gridbag = new GridBagLayout();
        // The single constraints object c is reused for both rows of the options box. Each field
        // that matters for the next component is assigned again before every addComponent call,
        // while fields that are not reset, such as the 1 pixel insets, carry over.
        GridBagConstraints c = new GridBagConstraints();
        optionsPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        // Row 0 uses fill BOTH with full weights, so the tabbed pane is stretched to take any
        // extra space given to its cell.
        c.fill = GridBagConstraints.BOTH;
        c.anchor = GridBagConstraints.NORTHWEST;

        JTabbedPane tabbedPane = new JTabbedPane();

        // Each tab's content is wrapped in a 1x1 GridLayout panel, which stretches its single
        // child to the full area of the tab.
        JPanel atomBondPanel = new JPanel(new GridLayout(1, 1));
        atomBondPanel.add(createAtomBondPanel());

        JPanel ringPanel = new JPanel(new GridLayout(1, 1));
        ringPanel.add(createRingPanel());

        JPanel pathBasedPanel = new JPanel(new GridLayout(1, 1));
        pathBasedPanel.add(createPathBasedPanel());

        JPanel distanceBasedPanel = new JPanel(new GridLayout(1, 1));
        distanceBasedPanel.add(createDistanceBasedPanel());

        JPanel otherPanel = new JPanel(new GridLayout(1, 1));
        otherPanel.add(createOtherPanel());

        tabbedPane.addTab("Atom/Bond", atomBondPanel);
        tabbedPane.addTab("Ring", ringPanel);
        tabbedPane.addTab("Path Based", pathBasedPanel);
        tabbedPane.addTab("Distance Based", distanceBasedPanel);
        tabbedPane.addTab("Other", otherPanel);
        // The size is measured only after all five tabs are added, so it reflects their content.
        // Width and height are both set to the natural preferred height, which gives a square: a
        // natural preferred size of 420x350 becomes 350x350. Because the preferred size has just
        // been replaced, the next line reads back that square, so the minimum size equals it.
        tabbedPane.setPreferredSize(new Dimension(tabbedPane.getPreferredSize().height, tabbedPane.getPreferredSize().height));
        tabbedPane.setMinimumSize(new Dimension(tabbedPane.getPreferredSize().height, tabbedPane.getPreferredSize().height));

        // The tabbed pane takes cell (0,0) of the options box with the constraints prepared above.
        addComponent(optionsPanel, tabbedPane, gridbag, c);

        // Row 1 holds the aromatization row. Fill NONE with a WEST anchor keeps it at its natural
        // size against the left edge, and gridwidth REMAINDER makes it the last cell of its row.
        // Both rows carry weighty 1, so GridBagLayout splits extra height between them equally,
        // and the unfilled half shows as blank space around this row.
        c.gridx = 0;
        c.gridy = 1;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;
        c.gridwidth = GridBagConstraints.REMAINDER;
        // The aromatization label and drop-down arrive as one subpanel, so they move together
        // inside this single cell.
        addComponent(optionsPanel, createAromatizationMethodPanel(), gridbag, c);

        panel.add(optionsPanel);

        // The column box gets a fresh layout and fresh constraints, so nothing from the options
        // box carries over, including the REMAINDER gridwidth set for row 1.
        JPanel columnPanel = SwingUtil.createSubPanel("Structure column");
        gridbag = new GridBagLayout();
        c = new GridBagConstraints();
        columnPanel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;

        // The KNIME dialog component supplies its own panel for the column choice, and only that
        // panel is placed here, left-aligned at its natural size.
        addComponent(columnPanel, m_column.getComponentPanel(), gridbag, c);
        panel.add(columnPanel);

        // The whole stacked panel becomes one dialog tab named "Options"; the descriptor tabs are
        // nested inside it rather than being dialog tabs of their own.
        addTab("Options", panel);
    }

    /**
     * Builds a two-cell row. The "Type " label sits in column 0 with zero weights, so it keeps its
     * own width. The check list sits in column 1 with weight 1 on both axes, so that cell takes
     * all extra space. Fill NONE with a NORTHWEST anchor keeps the list at its set size in the
     * top-left corner of that cell instead of stretching it.
     */
    private JPanel createAtomBondPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        // The NORTHWEST anchor lines the label up with the top of the list beside it rather than
        // with its vertical middle.
        addLabel(panel, "Type ", gridbag, c);
        // Only position, weights, fill and anchor are reassigned for the list cell; the 1 pixel
        // insets stay as set above.
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addComponent(panel, createAtomBondCheckList(), gridbag, c);
        return panel;
    }

    /**
     * Same two-cell layout as createAtomBondPanel, with the ring check list in column 1.
     */
    private JPanel createRingPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addLabel(panel, "Type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addComponent(panel, createRingCheckList(), gridbag, c);
        return panel;
    }

    /**
     * Same two-cell layout as createAtomBondPanel, with the path based check list in column 1.
     */
    private JPanel createPathBasedPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addLabel(panel, "Type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addComponent(panel, createPathBasedCheckList(), gridbag, c);
        return panel;
    }

    /**
     * Same two-cell layout as createAtomBondPanel, with the distance based check list in column 1.
     */
    private JPanel createDistanceBasedPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addLabel(panel, "Type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addComponent(panel, createDistanceBasedCheckList(), gridbag, c);
        return panel;
    }

    /**
     * Same two-cell layout as createAtomBondPanel, with the remaining descriptor check list in
     * column 1.
     */
    private JPanel createOtherPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addLabel(panel, "Type ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.NORTHWEST;

        addComponent(panel, createOtherCheckList(), gridbag, c);
        return panel;
    }

    /**
     * Makes a single-column list of boxes inside a scroll pane. The panel is given to the scroll
     * pane as its viewport view before any box is added, and the boxes added afterwards still show
     * in it.
     */
    private JScrollPane createAtomBondCheckList() {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        // The panel and every box are painted white so the list reads as one white field; a box
        // left at its default background would show as a differently coloured strip.
        panel.setBackground(Color.white);

        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // GridBagLayout copies the constraints when a component is added, so reusing one
        // constraints object is fine. Each box must get its own gridy, because two boxes with the
        // same gridx and gridy would be placed in the same cell on top of each other.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aliphaticAtomCount.setBackground(Color.white);
        panel.add(m_aliphaticAtomCount, gridBagConstraints);

        // gridx and anchor are set again to the same values each time; only gridy advances, one
        // row per box, which is what orders the list.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aliphaticBondCount.setBackground(Color.white);
        panel.add(m_aliphaticBondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aromaticAtomCount.setBackground(Color.white);
        panel.add(m_aromaticAtomCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aromaticBondCount.setBackground(Color.white);
        panel.add(m_aromaticBondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_asymmetricAtomCount.setBackground(Color.white);
        panel.add(m_asymmetricAtomCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_atomCount.setBackground(Color.white);
        panel.add(m_atomCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_bondCount.setBackground(Color.white);
        panel.add(m_bondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_chainAtomCount.setBackground(Color.white);
        panel.add(m_chainAtomCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_chainBondCount.setBackground(Color.white);
        panel.add(m_chainBondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_chiralCenterCount.setBackground(Color.white);
        panel.add(m_chiralCenterCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_ringAtomCount.setBackground(Color.white);
        panel.add(m_ringAtomCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_ringBondCount.setBackground(Color.white);
        panel.add(m_ringBondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_rotatableBondCount.setBackground(Color.white);
        panel.add(m_rotatableBondCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_stereoDoubleBondCount.setBackground(Color.white);
        panel.add(m_stereoDoubleBondCount, gridBagConstraints);

        // The size is measured only after the last box is added, so it covers the whole list, and
        // 10 pixels are added on each axis: a natural 180x300 becomes 190x310. Setting the same
        // value as the minimum matters because the enclosing GridBagLayout falls back to minimum
        // sizes when space is short, and this keeps it from shrinking the list below that size.
        Dimension dimension = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(dimension.width + 10, dimension.height + 10));
        scrollPane.setMinimumSize(new Dimension(dimension.width + 10, dimension.height + 10));
        return scrollPane;
    }

    /**
     * Built the same way as createAtomBondCheckList, for the ring boxes in rows 0 to 16.
     */
    private JScrollPane createRingCheckList() {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        panel.setBackground(Color.white);

        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        // As in the atom/bond list, gridy is the only value that changes from box to box; rows 0
        // to 3 are written without blank lines between them, but they follow the same pattern.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aliphaticRingCount.setBackground(Color.white);
        panel.add(m_aliphaticRingCount, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_aromaticRingCount.setBackground(Color.white);
        panel.add(m_aromaticRingCount, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_carboRingCount.setBackground(Color.white);
        panel.add(m_carboRingCount, gridBagConstraints);
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_carboaliphaticRingCount.setBackground(Color.white);
        panel.add(m_carboaliphaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_carboaromaticRingCount.setBackground(Color.white);
        panel.add(m_carboaromaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_fusedAliphaticRingCount.setBackground(Color.white);
        panel.add(m_fusedAliphaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_fusedAromaticRingCount.setBackground(Color.white);
        panel.add(m_fusedAromaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_fusedRingCount.setBackground(Color.white);
        panel.add(m_fusedRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_heteroRingCount.setBackground(Color.white);
        panel.add(m_heteroRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_heteroaliphaticRingCount.setBackground(Color.white);
        panel.add(m_heteroaliphaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_heteroaromaticRingCount.setBackground(Color.white);
        panel.add(m_heteroaromaticRingCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_largestRingSize.setBackground(Color.white);
        panel.add(m_largestRingSize, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_largestRingSystemSize.setBackground(Color.white);
        panel.add(m_largestRingSystemSize, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_ringCount.setBackground(Color.white);
        panel.add(m_ringCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 14;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_ringSystemCount.setBackground(Color.white);
        panel.add(m_ringSystemCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 15;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_smallestRingSize.setBackground(Color.white);
        panel.add(m_smallestRingSize, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 16;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_smallestRingSystemSize.setBackground(Color.white);
        panel.add(m_smallestRingSystemSize, gridBagConstraints);

        // Measured after row 16 is filled, so this is usually the tallest of the five lists and
        // the one that most affects the square tabbed pane size in the constructor.
        Dimension dimension = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(dimension.width + 10, dimension.height + 10));
        scrollPane.setMinimumSize(new Dimension(dimension.width + 10, dimension.height + 10));
        return scrollPane;
    }

    /**
     * Built the same way as createAtomBondCheckList, for the two path based boxes in rows 0 and 1.
     */
    private JScrollPane createPathBasedCheckList() {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        panel.setBackground(Color.white);

        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_plattIndex.setBackground(Color.white);
        panel.add(m_plattIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_randicIndex.setBackground(Color.white);
        panel.add(m_randicIndex, gridBagConstraints);

        // With only two rows, the measured height here is small; the 10 pixel padding is added
        // just as in the longer lists.
        Dimension dimension = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(dimension.width + 10, dimension.height + 10));
        scrollPane.setMinimumSize(new Dimension(dimension.width + 10, dimension.height + 10));
        return scrollPane;
    }

    /**
     * Built the same way as createAtomBondCheckList, for the distance based boxes in rows 0 to 7.
     */
    private JScrollPane createDistanceBasedCheckList() {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        panel.setBackground(Color.white);

        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_balabanIndex.setBackground(Color.white);
        panel.add(m_balabanIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_distanceDegree.setBackground(Color.white);
        panel.add(m_distanceDegree, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_eccentricity.setBackground(Color.white);
        panel.add(m_eccentricity, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_hararyIndex.setBackground(Color.white);
        panel.add(m_hararyIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_hyperWienerIndex.setBackground(Color.white);
        panel.add(m_hyperWienerIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_szegedIndex.setBackground(Color.white);
        panel.add(m_szegedIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_wienerIndex.setBackground(Color.white);
        panel.add(m_wienerIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_wienerPolarity.setBackground(Color.white);
        panel.add(m_wienerPolarity, gridBagConstraints);

        // The same padding and minimum size rule as the other lists, applied after row 7 is
        // filled.
        Dimension dimension = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(dimension.width + 10, dimension.height + 10));
        scrollPane.setMinimumSize(new Dimension(dimension.width + 10, dimension.height + 10));
        return scrollPane;
    }

    /**
     * Built the same way as createAtomBondCheckList, for the last four boxes in rows 0 to 3.
     */
    private JScrollPane createOtherCheckList() {
        JPanel panel = new JPanel();
        JScrollPane scrollPane = new JScrollPane(panel);
        panel.setBackground(Color.white);

        GridBagLayout gridBagLayout = new GridBagLayout();
        panel.setLayout(gridBagLayout);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_cyclomaticNumber.setBackground(Color.white);
        panel.add(m_cyclomaticNumber, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_fragmentCount.setBackground(Color.white);
        panel.add(m_fragmentCount, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_stericEffectIndex.setBackground(Color.white);
        panel.add(m_stericEffectIndex, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        m_fsp3.setBackground(Color.white);
        panel.add(m_fsp3, gridBagConstraints);

        // The same padding and minimum size rule as the other lists, applied after row 3 is
        // filled.
        Dimension dimension = scrollPane.getPreferredSize();
        scrollPane.setPreferredSize(new Dimension(dimension.width + 10, dimension.height + 10));
        scrollPane.setMinimumSize(new Dimension(dimension.width + 10, dimension.height + 10));
        return scrollPane;
    }

    /**
     * Puts the "Aromatization method " label in column 0 and the drop-down in column 1 with weight
     * 1. Both use a WEST anchor and fill NONE, so they stay at their natural size, left-aligned
     * and vertically centred in the row, and any extra width gathers to the right of the
     * drop-down.
     */
    private JPanel createAromatizationMethodPanel() {
        JPanel panel = new JPanel();
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        panel.setLayout(gridbag);
        c.insets = new Insets(1, 1, 1, 1);
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;

        addLabel(panel, "Aromatization method ", gridbag, c);
        c.gridx = 1;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.WEST;

        addComponent(panel, m_aromatizationMethod, gridbag, c);
        return panel;
    }

    /**
     * Called when opening a dialog.
     * 
     * @param settings The settings from the NodeModel
     * @throws NotConfigurableException if some other error occurred
     */
    @Override
    protected void loadSettingsFrom(final NodeSettingsRO settings, final DataTableSpec[] specs)
            throws NotConfigurableException {
        // Atom/Bond related
        boolean aliphaticAtomCount =
                settings.getBoolean("aliphaticAtomCount", true);
        // The default of true in getBoolean means a key that is absent from the settings, as on a
        // node that has never been configured, leaves its box checked. Every descriptor below uses
        // the same default, so a fresh dialog opens with all boxes selected.
        m_aliphaticAtomCount.setSelected(aliphaticAtomCount);
        boolean aliphaticBondCount =
                settings.getBoolean("aliphaticBondCount", true);
        // Each pair of lines reads one key and applies it straight away, so the order of keys in
        // the settings does not matter.
        m_aliphaticBondCount.setSelected(aliphaticBondCount);
        boolean aromaticAtomCount =
                settings.getBoolean("aromaticAtomCount", true);
        m_aromaticAtomCount.setSelected(aromaticAtomCount);
        boolean aromaticBondCount =
                settings.getBoolean("aromaticBondCount", true);
        m_aromaticBondCount.setSelected(aromaticBondCount);
        boolean asymmetricAtomCount =
                settings.getBoolean("asymmetricAtomCount", true);
        m_asymmetricAtomCount.setSelected(asymmetricAtomCount);
        boolean atomCount =
                settings.getBoolean("atomCount", true);
        m_atomCount.setSelected(atomCount);
        boolean bondCount =
        		settings.getBoolean("bondCount", true);
        m_bondCount.setSelected(bondCount);
        boolean chainAtomCount =
                settings.getBoolean("chainAtomCount",
                        true);
        m_chainAtomCount.setSelected(chainAtomCount);
        boolean chainBondCount =
                settings.getBoolean("chainBondCount",
                        true);
        m_chainBondCount.setSelected(chainBondCount);
        boolean chiralCenterCount =
                settings.getBoolean("chiralCenterCount", true);
        m_chiralCenterCount.setSelected(chiralCenterCount);
        boolean ringAtomCount =
                settings.getBoolean("ringAtomCount", true);
        m_ringAtomCount.setSelected(ringAtomCount);
        boolean ringBondCount =
                settings.getBoolean("ringBondCount", true);
        m_ringBondCount.setSelected(ringBondCount);
        boolean rotatableBondCount =
                settings.getBoolean("rotatableBondCount",
                        true);
        m_rotatableBondCount.setSelected(rotatableBondCount);
        boolean stereoDoubleBondCount =
                settings.getBoolean("stereoDoubleBondCount", true);
        m_stereoDoubleBondCount.setSelected(stereoDoubleBondCount);

        // Ring related
        boolean aliphaticRingCount =
                settings.getBoolean("aliphaticRingCount", true);
        // Ring keys follow the same read-and-apply pattern, each defaulting to checked.
        m_aliphaticRingCount.setSelected(aliphaticRingCount);
        boolean aromaticRingCount =
                settings.getBoolean("aromaticRingCount", true);
        m_aromaticRingCount.setSelected(aromaticRingCount);
        boolean carboRingCount =
                settings.getBoolean("carboRingCount",
                        true);
        m_carboRingCount.setSelected(carboRingCount);
        boolean carboaliphaticRingCount =
                settings.getBoolean("carboaliphaticRingCount",
                        true);
        m_carboaliphaticRingCount.setSelected(carboaliphaticRingCount);
        boolean carboaromaticRingCount =
                settings.getBoolean("carboaromaticRingCount",
                        true);
        m_carboaromaticRingCount.setSelected(carboaromaticRingCount);
        boolean fusedAliphaticRingCount =
                settings.getBoolean("fusedAliphaticRingCount", true);
        m_fusedAliphaticRingCount.setSelected(fusedAliphaticRingCount);
        boolean fusedAromaticRingCount =
                settings.getBoolean("fusedAromaticRingCount", true);
        m_fusedAromaticRingCount.setSelected(fusedAromaticRingCount);
        boolean fusedRingCount =
                settings.getBoolean("fusedRingCount", true);
        m_fusedRingCount.setSelected(fusedRingCount);
        boolean heteroRingCount =
                settings.getBoolean("heteroRingCount", true);
        m_heteroRingCount.setSelected(heteroRingCount);
        boolean heteroaliphaticRingCount =
                settings.getBoolean("heteroaliphaticRingCount", true);
        m_heteroaliphaticRingCount.setSelected(heteroaliphaticRingCount);
        boolean heteroaromaticRingCount =
                settings.getBoolean("heteroaromaticRingCount", true);
        m_heteroaromaticRingCount.setSelected(heteroaromaticRingCount);
        boolean largestRingSize =
                settings.getBoolean("largestRingSize", true);
        m_largestRingSize.setSelected(largestRingSize);
        boolean largestRingSystemSize =
                settings.getBoolean("largestRingSystemSize", true);
        m_largestRingSystemSize.setSelected(largestRingSystemSize);
        boolean ringCount =
                settings.getBoolean("ringCount", true);
        m_ringCount.setSelected(ringCount);
        boolean ringSystemCount =
        		settings.getBoolean("ringSystemCount", true);
        m_ringSystemCount.setSelected(ringSystemCount);
        boolean smallestRingSize =
        		settings.getBoolean("smallestRingSize", true);
        m_smallestRingSize.setSelected(smallestRingSize);
        boolean smallestRingSystemSize =
        		settings.getBoolean("smallestRingSystemSize", true);
        m_smallestRingSystemSize.setSelected(smallestRingSystemSize);

        // Path based related
        boolean plattIndex =
        		settings.getBoolean("plattIndex", true);
        // Path based keys, also defaulting to checked.
        m_plattIndex.setSelected(plattIndex);
        boolean randicIndex =
        		settings.getBoolean("randicIndex", true);
        m_randicIndex.setSelected(randicIndex);

        // Distance based related
        boolean balabanIndex =
        		settings.getBoolean("balabanIndex", true);
        // Distance based keys; as above, a missing key selects the box.
        m_balabanIndex.setSelected(balabanIndex);
        boolean distanceDegree =
        		settings.getBoolean("distanceDegree", true);
        m_distanceDegree.setSelected(distanceDegree);
        boolean eccentricity =
        		settings.getBoolean("eccentricity", true);
        m_eccentricity.setSelected(eccentricity);
        boolean hararyIndex =
        		settings.getBoolean("hararyIndex", true);
        m_hararyIndex.setSelected(hararyIndex);
        boolean hyperWienerIndex =
        		settings.getBoolean("hyperWienerIndex", true);
        m_hyperWienerIndex.setSelected(hyperWienerIndex);
        boolean szegedIndex =
        		settings.getBoolean("szegedIndex", true);
        m_szegedIndex.setSelected(szegedIndex);
        boolean wienerIndex =
        		settings.getBoolean("wienerIndex", true);
        m_wienerIndex.setSelected(wienerIndex);
        boolean wienerPolarity =
        		settings.getBoolean("wienerPolarity", true);
        m_wienerPolarity.setSelected(wienerPolarity);

        // Other
        boolean cyclomaticNumber =
        		settings.getBoolean("cyclomaticNumber", true);
        // Keys for the Other tab, last of the boolean group, all defaulting to checked.
        m_cyclomaticNumber.setSelected(cyclomaticNumber);
        boolean fragmentCount =
        		settings.getBoolean("fragmentCount", true);
        m_fragmentCount.setSelected(fragmentCount);
        boolean stericEffectIndex =
        		settings.getBoolean("stericEffectIndex", true);
        m_stericEffectIndex.setSelected(stericEffectIndex);
        boolean fsp3 =
        		settings.getBoolean("fsp3", true);
        m_fsp3.setSelected(fsp3);

        // The default is null, which means a missing key; this case is mapped to the text
        // "general" on the next line.
        String aromatizationMethod =
                settings.getString("aromatizationMethod", null);
        // JComboBox.setSelectedItem matches items by equals and, on a box that is not editable,
        // ignores a value that is not in its list. A stored or fallback string that matches no key
        // therefore leaves the current selection in place; on first opening that is the first item
        // of the list.
        m_aromatizationMethod.setSelectedItem(aromatizationMethod == null ? "general" : aromatizationMethod);
        // The column selector loads last, from the same settings and input specs. It can throw
        // NotConfigurableException, which passes out of this method after all boxes and the
        // drop-down have already been set.
        m_column.loadSettingsFrom(settings, specs);
    }

    /**
     * Called when closing a dialog.
     * 
     * @param settings the settings to save to.
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) throws InvalidSettingsException {
        // Atom/Bond related
        settings.addBoolean("aliphaticAtomCount",
                m_aliphaticAtomCount.isSelected());
        // The keys here mirror loadSettingsFrom exactly. A key misspelled on either side would
        // make that descriptor reload as checked every time, because the load would not find it
        // and would fall back to its default of true.
        settings.addBoolean("aliphaticBondCount",
                m_aliphaticBondCount.isSelected());
        settings.addBoolean("aromaticAtomCount",
                m_aromaticAtomCount.isSelected());
        settings.addBoolean("aromaticBondCount",
                m_aromaticBondCount.isSelected());
        settings.addBoolean("asymmetricAtomCount",
                m_asymmetricAtomCount.isSelected());
        settings.addBoolean("atomCount",
                m_atomCount.isSelected());
        settings.addBoolean("bondCount",
        		m_bondCount.isSelected());
        settings.addBoolean("chainAtomCount",
                m_chainAtomCount.isSelected());
        settings.addBoolean("chainBondCount",
                m_chainBondCount.isSelected());
        settings.addBoolean("chiralCenterCount",
                m_chiralCenterCount.isSelected());
        settings.addBoolean("ringAtomCount",
                m_ringAtomCount.isSelected());
        settings.addBoolean("ringBondCount",
                m_ringBondCount.isSelected());
        settings.addBoolean("rotatableBondCount",
                m_rotatableBondCount.isSelected());
        settings.addBoolean("stereoDoubleBondCount",
                m_stereoDoubleBondCount.isSelected());

        // Ring related
        settings.addBoolean("aliphaticRingCount",
                m_aliphaticRingCount.isSelected());
        // Ring keys, written in the same order they are read on load; the order itself does not
        // matter for the settings.
        settings.addBoolean("aromaticRingCount",
                m_aromaticRingCount.isSelected());
        settings.addBoolean("carboRingCount",
                m_carboRingCount.isSelected());
        settings.addBoolean("carboaliphaticRingCount",
                m_carboaliphaticRingCount.isSelected());
        settings.addBoolean("carboaromaticRingCount",
                m_carboaromaticRingCount.isSelected());
        settings.addBoolean("fusedAliphaticRingCount",
                m_fusedAliphaticRingCount.isSelected());
        settings.addBoolean("fusedAromaticRingCount",
                m_fusedAromaticRingCount.isSelected());
        settings.addBoolean("fusedRingCount",
                m_fusedRingCount.isSelected());
        settings.addBoolean("heteroRingCount",
                m_heteroRingCount.isSelected());
        settings.addBoolean("heteroaliphaticRingCount",
                m_heteroaliphaticRingCount.isSelected());
        settings.addBoolean("heteroaromaticRingCount",
                m_heteroaromaticRingCount.isSelected());
        settings.addBoolean("largestRingSize",
                m_largestRingSize.isSelected());
        settings.addBoolean("largestRingSystemSize",
                m_largestRingSystemSize.isSelected());
        settings.addBoolean("ringCount",
                m_ringCount.isSelected());
        settings.addBoolean("ringSystemCount",
        		m_ringSystemCount.isSelected());
        settings.addBoolean("smallestRingSize",
        		m_smallestRingSize.isSelected());
        settings.addBoolean("smallestRingSystemSize",
        		m_smallestRingSystemSize.isSelected());

        // Path based related
        settings.addBoolean("plattIndex",
        		m_plattIndex.isSelected());
        // Path based keys, saved exactly as the boxes currently show them.
        settings.addBoolean("randicIndex",
        		m_randicIndex.isSelected());

        // Distance based related
        settings.addBoolean("balabanIndex",
        		m_balabanIndex.isSelected());
        // Distance based keys, saved exactly as the boxes currently show them.
        settings.addBoolean("distanceDegree",
        		m_distanceDegree.isSelected());
        settings.addBoolean("eccentricity",
        		m_eccentricity.isSelected());
        settings.addBoolean("hararyIndex",
        		m_hararyIndex.isSelected());
        settings.addBoolean("hyperWienerIndex",
        		m_hyperWienerIndex.isSelected());
        settings.addBoolean("szegedIndex",
        		m_szegedIndex.isSelected());
        settings.addBoolean("wienerIndex",
        		m_wienerIndex.isSelected());
        settings.addBoolean("wienerPolarity",
        		m_wienerPolarity.isSelected());

        // Other
        settings.addBoolean("cyclomaticNumber",
        		m_cyclomaticNumber.isSelected());
        // Keys for the Other tab, the last of the boolean settings.
        settings.addBoolean("fragmentCount",
        		m_fragmentCount.isSelected());
        settings.addBoolean("stericEffectIndex",
        		m_stericEffectIndex.isSelected());
        settings.addBoolean("fsp3",
        		m_fsp3.isSelected());

        // The selected item's text is saved. On load, setSelectedItem compares by equals, so the
        // choice comes back when this text equals one of the drop-down items.
        settings.addString("aromatizationMethod",
                m_aromatizationMethod.getSelectedItem().toString());

        // The column choice is written last by its own dialog component. Its saveSettingsTo can
        // throw InvalidSettingsException, which passes out through this method's throws clause.
        m_column.saveSettingsTo(settings);
    }
}
