/*
 * Appends topology descriptor columns to a table of chemical structures, computing each output row
 * from its own input row. configure guesses the structure column when none is set and builds the
 * output spec through createColumnRearranger, which execute and createStreamableOperator also
 * call, so batch and streamed runs yield the same columns. The rearranger's cell factory reads one
 * structure cell, runs a per-thread TopologyAnalyserPlugin on it and emits one cell per enabled
 * descriptor flag in a fixed order. The boolean flags, the aromatization method name and the
 * structure column are the shared state: loadValidatedSettingsFrom writes them, and both spec
 * building and row computation read them.
 */
package jp.co.selnevio.cheminfo.jchem.topologyanalysis;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.TopologyAnalyserPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.StreamableFunction;
import org.knime.core.node.streamable.StreamableFunctionProducer;

/**
 * Node model of the "TopologyAnalysis" node.
 */
final class TopologyAnalysisNodeModel extends NodeModel implements
		StreamableFunctionProducer {

	/** The logger instance. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(TopologyAnalysisNodeModel.class);

    /** input port index. */
    static final int IN_PORT = 0;

    /**
     * Builds a fresh settings model stored under the "structure_column" key. An empty string means
     * no column is chosen yet, and configure then guesses one.
     */
    static final SettingsModelString createStructureColumnModel() {
    	return new SettingsModelString("structure_column", "");
    }

    /**
     * Maps each accepted aromatization method name to the integer code passed to
     * setAromatizationMethod. validateSettings rejects any name that is not a key here, so the
     * lookup in the plugin factory finds a value for any name that passed validation. The
     * LinkedHashMap keeps the insertion order general, basic, loose whenever the keys are
     * iterated.
     */
    static final Map<String, Integer> AROMATIZATION_METHOD = new LinkedHashMap<String, Integer>();
    static {
    	// The codes are used only as the plugin's arguments; this class never computes with them.
    	AROMATIZATION_METHOD.put("general", 2);
    	AROMATIZATION_METHOD.put("basic", 1);
    	AROMATIZATION_METHOD.put("loose", 3);
    }

    /** The node settings. */
    private boolean m_aliphaticAtomCount = true;
    /**
     * Each flag switches one output column on or off. Every flag starts true, so a newly created
     * node emits all 45 descriptors until settings are loaded. The spec builder and getCells read
     * the flags in the same sequence, and that shared order is what keeps each value under its own
     * column.
     */
    private boolean m_aliphaticBondCount = true;
    private boolean m_aromaticAtomCount = true;
    private boolean m_aromaticBondCount = true;
    private boolean m_asymmetricAtomCount = true;
    private boolean m_atomCount = true;
    private boolean m_bondCount = true;
    private boolean m_chainAtomCount = true;
    private boolean m_chainBondCount = true;
    private boolean m_chiralCenterCount = true;
    private boolean m_ringAtomCount = true;
    private boolean m_ringBondCount = true;
    private boolean m_rotatableBondCount = true;
    private boolean m_stereoDoubleBondCount = true;

    /**
     * Ring classification flags; each adds one integer column when set.
     */
    private boolean m_aliphaticRingCount = true;
    private boolean m_aromaticRingCount = true;
    private boolean m_carboRingCount = true;
    private boolean m_carboaliphaticRingCount = true;
    private boolean m_carboaromaticRingCount = true;
    private boolean m_fusedAliphaticRingCount = true;
    private boolean m_fusedAromaticRingCount = true;
    private boolean m_fusedRingCount = true;
    private boolean m_heteroRingCount = true;
    private boolean m_heteroaliphaticRingCount = true;
    private boolean m_heteroaromaticRingCount = true;

    /**
     * Ring size and ring system flags, each backed by an integer column.
     */
    private boolean m_largestRingSize = true;
    private boolean m_largestRingSystemSize = true;
    private boolean m_ringCount = true;
    private boolean m_ringSystemCount = true;
    private boolean m_smallestRingSize = true;
    private boolean m_smallestRingSystemSize = true;

    /**
     * Platt gives an integer column; Randic and Balaban give double columns, where a NaN result
     * becomes a missing cell.
     */
    private boolean m_plattIndex = true;
    private boolean m_randicIndex = true;
    private boolean m_balabanIndex = true;

    /**
     * Distance degree and eccentricity produce a molecule cell carrying per-atom labels instead of
     * a single number. Among the other five, Harary is a double column and the rest are integer
     * columns.
     */
    private boolean m_distanceDegree = true;
    private boolean m_eccentricity = true;
    private boolean m_hararyIndex = true;
    private boolean m_hyperWienerIndex = true;
    private boolean m_szegedIndex = true;
    private boolean m_wienerIndex = true;
    private boolean m_wienerPolarity = true;

    private boolean m_cyclomaticNumber = true;
    private boolean m_fragmentCount = true;

    /**
     * Steric effect index is the third per-atom labelled molecule column.
     */
    private boolean m_stericEffectIndex = true;

    /**
     * fsp3 is loaded with a default of true, so settings saved without this key still load.
     */
    private boolean m_fsp3 = true;

    /**
     * Name of the aromatization method, which must be a key of AROMATIZATION_METHOD. Each thread's
     * plugin factory reads it when it first creates that thread's plugin.
     */
    private String m_aromatizationMethod = "general";

    /**
     * Holds the chosen structure column name; configure may fill it in with a guessed name.
     */
    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * Constructor for the node model.
     */
    TopologyAnalysisNodeModel() {
        // One input port carrying the structures and one output port carrying the input columns
        // plus the enabled descriptor columns.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        	// Port 0 is the only input, the same index that IN_PORT names.
        	BufferedDataTable dataTable = inData[0];
        	DataTableSpec inSpec = dataTable.getDataTableSpec();
            // The rearranger is rebuilt from the current settings rather than reused from
            // configure, so column layout and per-row values come from the same flag values at
            // execution time.
            ColumnRearranger rearranger = createColumnRearranger(inSpec);
            // createColumnRearrangeTable keeps every input column and appends the factory's cells
            // to each row, reporting progress and checking cancellation through exec.
            BufferedDataTable outTable = exec.createColumnRearrangeTable(
                    dataTable, rearranger, exec);
            return new BufferedDataTable[]{outTable};
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void reset() {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        	// The license check runs before the column guess and before any spec is built.
        	LicenseManager license = LicenseManager.getInstance();
        	license.validate("Calculator Plugins Category");

        	// An empty column setting triggers a guess over the input columns that have a
        	// structure type.
        	if (m_column.getStringValue().length() == 0) {
        		boolean isAmbiguous = false;
        		// Every structure-typed column overwrites the setting, so the last one in spec
        		// order wins. Example: with structure columns A then B, A is set with no warning
        		// and isAmbiguous becomes true; B then replaces it, and the warning names B. A
        		// single structure column is taken silently.
        		for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
        			if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
    					m_column.setStringValue(columnSpec.getName());
        				if(isAmbiguous) {
            				setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
            			}
        				isAmbiguous = true;
        			}
        		}
        	}

        	// Building the rearranger here yields the output spec and also resolves the structure
        	// column index from the possibly guessed name.
        	ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
        	return new DataTableSpec[]{rearranger.createSpec()};
    }

    @Override
    public InputPortRole[] getInputPortRoles() {
    	// Each output row depends only on its own input row, so rows can be streamed and split
    	// across distributed partitions.
    	InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
        return new InputPortRole[] { in };
    }

    @Override
    public OutputPortRole[] getOutputPortRoles() {
    	// Output partitions follow the distributed input, matching the row-by-row function.
    	OutputPortRole out = OutputPortRole.DISTRIBUTED;
    	return new OutputPortRole[] { out };
    }

    /**
     * Create ColumnRearranger for the topology analysis
     * @param spec DataTableSpec of the input DataTable
     * @return ColumnRearranger for the topology analysis
     */
    private ColumnRearranger createColumnRearranger(DataTableSpec spec) throws InvalidSettingsException {
		// The structure column index is resolved once here and captured by the cell factory, so
		// every row reads the same position.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
		ColumnRearranger result = new ColumnRearranger(spec);
    	// Each thread gets its own plugin because the factory below processes rows concurrently,
    	// and a plugin holds the molecule and results of its latest run.
    	ThreadLocal<TopologyAnalyserPlugin> pluginLocal = new ThreadLocal<TopologyAnalyserPlugin>() {
			// Runs on a thread's first get, so the aromatization method is read at that moment,
			// not when the rearranger is built. Example: "general" maps to 2, and that code is set
			// on the new plugin.
			protected TopologyAnalyserPlugin initialValue() {
				TopologyAnalyserPlugin plugin = new TopologyAnalyserPlugin();
				plugin.setAromatizationMethod(AROMATIZATION_METHOD.get(m_aromatizationMethod));
				return plugin;
			}
    	};

    	// Collects the appended column specs in flag order. The names are defined once here, and
    	// getCells must add values in the same order.
    	List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
    	final String columnName1 = "Aliphatic atom count";
    	final String columnName2 = "Aliphatic bond count";
    	final String columnName3 = "Aromatic atom count";
    	final String columnName4 = "Aromatic bond count";
    	final String columnName5 = "Asymmetric atom count";
    	final String columnName6 = "Atom count";
    	final String columnName7 = "Bond count";
    	final String columnName8 = "Chain atom count";
    	final String columnName9 = "Chain bond count";
    	final String columnName10 = "Chiral center count";
    	final String columnName11 = "Ring atom count";
    	final String columnName12 = "Ring bond count";
    	final String columnName13 = "Rotatable bond count";
    	final String columnName14 = "Stereo double bond count";
    	final String columnName15 = "Aliphatic ring count";
    	final String columnName16 = "Aromatic ring count";
    	final String columnName17 = "Carbo ring count";
    	final String columnName18 = "Carboaliphatic ring count";
    	final String columnName19 = "Carboaromatic ring count";
    	final String columnName20 = "Fused aliphatic ring count";
    	final String columnName21 = "Fused aromatic ring count";
    	final String columnName22 = "Fused ring count";
    	final String columnName23 = "Hetero ring count";
    	final String columnName24 = "Heteroaliphatic ring count";
    	final String columnName25 = "Heteroaromatic ring count";
    	final String columnName26 = "Largest ring size";
    	final String columnName27 = "Largest ring system size";
    	final String columnName28 = "Ring count";
    	final String columnName29 = "Ring system count";
    	final String columnName30 = "Smallest ring size";
    	final String columnName31 = "Smallest ring system size";
    	final String columnName32 = "Platt index";
    	final String columnName33 = "Randic index";
    	final String columnName34 = "Balaban index";
    	final String columnName35 = "Distance degree";
    	final String columnName36 = "Eccentricity";
    	final String columnName37 = "Harary index";
    	final String columnName38 = "Hyper Wiener index";
    	final String columnName39 = "Szeged index";
    	final String columnName40 = "Wiener index";
    	final String columnName41 = "Wiener polarity";
    	final String columnName42 = "Cyclomatic number";
    	final String columnName43 = "Fragment count";
    	final String columnName44 = "Steric effect index";
    	final String columnName45 = "fsp3";

    	// Each enabled flag appends one column. getUniqueColumnName checks a name only against the
    	// input spec, so an input column already called Atom count leads to a different name for
    	// the new column. The 45 names here all differ, so they never clash among themselves.
    	if(m_aliphaticAtomCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName1), IntCell.TYPE).createSpec());}
    	if(m_aliphaticBondCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName2), IntCell.TYPE).createSpec());}
    	if(m_aromaticAtomCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName3), IntCell.TYPE).createSpec());}
    	if(m_aromaticBondCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName4), IntCell.TYPE).createSpec());}
    	if(m_asymmetricAtomCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName5), IntCell.TYPE).createSpec());}
    	if(m_atomCount) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName6), IntCell.TYPE).createSpec());}
    	if(m_bondCount) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName7), IntCell.TYPE).createSpec());}
    	if(m_chainAtomCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName8), IntCell.TYPE).createSpec());}
    	if(m_chainBondCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName9), IntCell.TYPE).createSpec());}
    	if(m_chiralCenterCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName10), IntCell.TYPE).createSpec());}
    	if(m_ringAtomCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName11), IntCell.TYPE).createSpec());}
    	if(m_ringBondCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName12), IntCell.TYPE).createSpec());}
    	if(m_rotatableBondCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName13), IntCell.TYPE).createSpec());}
    	if(m_stereoDoubleBondCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName14), IntCell.TYPE).createSpec());}
    	if(m_aliphaticRingCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName15), IntCell.TYPE).createSpec());}
    	if(m_aromaticRingCount) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName16), IntCell.TYPE).createSpec());}
    	if(m_carboRingCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName17), IntCell.TYPE).createSpec());}
    	if(m_carboaliphaticRingCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName18), IntCell.TYPE).createSpec());}
    	if(m_carboaromaticRingCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName19), IntCell.TYPE).createSpec());}
    	if(m_fusedAliphaticRingCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName20), IntCell.TYPE).createSpec());}
    	if(m_fusedAromaticRingCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName21), IntCell.TYPE).createSpec());}
    	if(m_fusedRingCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName22), IntCell.TYPE).createSpec());}
    	if(m_heteroRingCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName23), IntCell.TYPE).createSpec());}
    	if(m_heteroaliphaticRingCount) {	appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName24), IntCell.TYPE).createSpec());}
    	if(m_heteroaromaticRingCount) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName25), IntCell.TYPE).createSpec());}
    	if(m_largestRingSize) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName26), IntCell.TYPE).createSpec());}
    	if(m_largestRingSystemSize) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName27), IntCell.TYPE).createSpec());}
    	if(m_ringCount) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName28), IntCell.TYPE).createSpec());}
    	if(m_ringSystemCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName29), IntCell.TYPE).createSpec());}
    	if(m_smallestRingSize) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName30), IntCell.TYPE).createSpec());}
    	if(m_smallestRingSystemSize) {		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName31), IntCell.TYPE).createSpec());}
    	if(m_plattIndex) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName32), IntCell.TYPE).createSpec());}
    	// Randic, Balaban, Harary and fsp3 are the double-typed columns; a NaN result for any of
    	// them becomes a missing cell in getCells.
    	if(m_randicIndex) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName33), DoubleCell.TYPE).createSpec());}
    	if(m_balabanIndex) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName34), DoubleCell.TYPE).createSpec());}

    	// Distance degree, eccentricity and steric effect index are stored as molecule adapter
    	// cells whose atoms carry the per-atom value as a label.
    	if(m_distanceDegree) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName35), MrvAdapterCell.RAW_TYPE).createSpec());}
    	if(m_eccentricity) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName36), MrvAdapterCell.RAW_TYPE).createSpec());}
    	if(m_hararyIndex) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName37), DoubleCell.TYPE).createSpec());}
    	if(m_hyperWienerIndex) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName38), IntCell.TYPE).createSpec());}
    	if(m_szegedIndex) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName39), IntCell.TYPE).createSpec());}
    	if(m_wienerIndex) {					appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName40), IntCell.TYPE).createSpec());}
    	if(m_wienerPolarity) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName41), IntCell.TYPE).createSpec());}

    	if(m_cyclomaticNumber) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName42), IntCell.TYPE).createSpec());}
    	if(m_fragmentCount) {				appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName43), IntCell.TYPE).createSpec());}

    	if(m_stericEffectIndex) {			appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName44), MrvAdapterCell.RAW_TYPE).createSpec());}
    	if(m_fsp3) {						appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName45), DoubleCell.TYPE).createSpec());}


    	// The array length equals the number of enabled flags. With every flag off it is empty,
    	// and the factory still runs but appends no columns.
    	final DataColumnSpec[] newColSpecs = appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
        // The true argument lets KNIME call getCells from several threads at once, which is why
        // the plugin comes from pluginLocal.
        result.append(new AbstractCellFactory(true, newColSpecs) {
			// Each return path is meant to yield one cell per appended column: either the full
			// value list, or missing cells when the structure is missing or fails to compute.
			public DataCell[] getCells(DataRow row) {
				List<DataCell> cells = new ArrayList<DataCell>();
				DataCell structureCell = row.getCell(index);
				// A missing structure gives a missing cell in every new column without touching
				// the plugin.
				if(structureCell.isMissing()) {
	 		    	// getColumnSpecs returns the newColSpecs passed to the constructor, so the
	 		    	// loop matches the appended column count.
	 		    	for(int i = 0; i < getColumnSpecs().length; i++) {
						cells.add(DataType.getMissingCell());
	 		    	}
				} else {
			    	// Any exception other than LicenseException thrown in this block is logged
			    	// with the row key, and the row receives missing cells.
			    	try {
			    		// Fetches this thread's plugin, creating and configuring it on first use.
			    		TopologyAnalyserPlugin plugin = pluginLocal.get();
			     		Molecule mol = MoleculeFactory.create(structureCell, 0);
			     		// The molecule is checked and set before run. Every getter below reads the
			     		// results of that run, so the getters must follow it.
			     		plugin.checkMolecule(mol);
			     		plugin.setMolecule(mol, true, false);
			     		// A false return from run logs the plugin's error message and fills the
			     		// whole row with missing cells. No partial values exist yet in this
			     		// branch.
			     		if(!plugin.run()) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
			     	    	for(int i = 0; i < getColumnSpecs().length; i++) {
			     				cells.add(DataType.getMissingCell());
			     	    	}
			     		} else {
			     			// From here one cell is added per enabled flag, in exactly the spec
			     			// order above. Adding or reordering a block here without the same
			     			// change in the spec list puts values under the wrong columns.
			     			if(m_aliphaticAtomCount) {//aliphatic atom count
				     			cells.add(new IntCell(plugin.getAliphaticAtomCount()));
			     			}
			     			if(m_aliphaticBondCount) {//aliphatic bond count
				     			cells.add(new IntCell(plugin.getAliphaticBondCount()));
			     			}
			     			if(m_aromaticAtomCount) {//aromatic atom count
				     			cells.add(new IntCell(plugin.getAromaticAtomCount()));
			     			}
			     			if(m_aromaticBondCount) {//aromatic bond count
				     			cells.add(new IntCell(plugin.getAromaticBondCount()));
			     			}
			     			if(m_asymmetricAtomCount) {//asymmetric atom count
				     			cells.add(new IntCell(plugin.getAsymmetricAtomCount()));
			     			}
			     			// The Atom count column takes the plugin's all-atom count.
			     			if(m_atomCount) {//atom count(all)
				     			cells.add(new IntCell(plugin.getAllAtomCount()));
			     			}
			     			if(m_bondCount) {//bond count
				     			cells.add(new IntCell(plugin.getBondCount()));
			     			}
			     			if(m_chainAtomCount) {//chain atom count
				     			cells.add(new IntCell(plugin.getChainAtomCount()));
			     			}
			     			if(m_chainBondCount) {//chain bond count
				     			cells.add(new IntCell(plugin.getChainBondCount()));
			     			}
			     			if(m_chiralCenterCount) {//chiral center count
				     			cells.add(new IntCell(plugin.getChiralCenterCount()));
			     			}
			     			if(m_ringAtomCount) {//ring atom count
				     			cells.add(new IntCell(plugin.getRingAtomCount()));
			     			}
			     			if(m_ringBondCount) {//ring bond count
				     			cells.add(new IntCell(plugin.getRingBondCount()));
			     			}
			     			if(m_rotatableBondCount) {//rotatable bond count
				     			cells.add(new IntCell(plugin.getRotatableBondCount()));
			     			}
			     			if(m_stereoDoubleBondCount) {//stereo double bond count
				     			cells.add(new IntCell(plugin.getStereoDoubleBondCount()));
			     			}
			     			if(m_aliphaticRingCount) {//aliphatic ring count
				     			cells.add(new IntCell(plugin.getAliphaticRingCount()));
			     			}
			     			if(m_aromaticRingCount) {//aromatic ring count
				     			cells.add(new IntCell(plugin.getAromaticRingCount()));
			     			}
			     			if(m_carboRingCount) {//carbo ring count
				     			cells.add(new IntCell(plugin.getCarboRingCount()));
			     			}
			     			if(m_carboaliphaticRingCount) {//carboaliphatic ring count
				     			cells.add(new IntCell(plugin.getCarboaliphaticRingCount()));
			     			}
			     			if(m_carboaromaticRingCount) {//carboaromatic ring count
				     			cells.add(new IntCell(plugin.getCarboaromaticRingCount()));
			     			}
			     			if(m_fusedAliphaticRingCount) {//fused aliphatic ring count
				     			cells.add(new IntCell(plugin.getFusedAliphaticRingCount()));
			     			}
			     			if(m_fusedAromaticRingCount) {//fused aromatic ring count
				     			cells.add(new IntCell(plugin.getFusedAromaticRingCount()));
			     			}
			     			if(m_fusedRingCount) {//fused ring count
				     			cells.add(new IntCell(plugin.getFusedRingCount()));
			     			}
			     			if(m_heteroRingCount) {//hetero ring count
				     			cells.add(new IntCell(plugin.getHeteroRingCount()));
			     			}
			     			if(m_heteroaliphaticRingCount) {//heteroaliphatic ring count
				     			cells.add(new IntCell(plugin.getHeteroaliphaticRingCount()));
			     			}
			     			if(m_heteroaromaticRingCount) {//heteroaromatic ring count
				     			cells.add(new IntCell(plugin.getHeteroaromaticRingCount()));
			     			}
			     			if(m_largestRingSize) {//largest ring size
				     			cells.add(new IntCell(plugin.getLargestRingSize()));
			     			}
			     			if(m_largestRingSystemSize) {//largest ring system size
				     			cells.add(new IntCell(plugin.getLargestRingSystemSize()));
			     			}
			     			if(m_ringCount) {//ring count
				     			cells.add(new IntCell(plugin.getRingCount()));
			     			}
			     			if(m_ringSystemCount) {//ring system count
				     			cells.add(new IntCell(plugin.getRingSystemCount()));
			     			}
			     			if(m_smallestRingSize) {//smallest ring size
				     			cells.add(new IntCell(plugin.getSmallestRingSize()));
			     			}
			     			if(m_smallestRingSystemSize) {//smallest ring system size
				     			cells.add(new IntCell(plugin.getSmallestRingSystemSize()));
			     			}
			     			if(m_plattIndex) {//platt index
				     			cells.add(new IntCell(plugin.getPlattIndex()));
			     			}
			     			if(m_randicIndex) {//randic index
				     			// A NaN index becomes a missing cell, not a DoubleCell holding
				     			// NaN.
				     			double randicIndex = plugin.getRandicIndex();
				     			if(Double.isNaN(randicIndex)) {
					     			cells.add(DataType.getMissingCell());
				     			} else {
					     			cells.add(new DoubleCell(randicIndex));
				     			}
			     			}
			     			if(m_balabanIndex) {//balaban index
				     			double balabanIndex = plugin.getBalabanIndex();
				     			if(Double.isNaN(balabanIndex)) {
					     			cells.add(DataType.getMissingCell());
				     			} else {
					     			cells.add(new DoubleCell(balabanIndex));
				     			}
			     			}

			     			if(m_distanceDegree) {//distance degree
			     				// Works on a clone of the plugin's calculation molecule, so the
			     				// labels go onto the copy stored in the cell.
			     				Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
			    				// When the input was not aromatized, the clone is dearomatized so
			    				// the stored structure keeps the input's bond form.
			    				if(!plugin.isInputMoleculeAromatized()) {
			    					calcMol.dearomatize();
			    				}
			    	 			// Labels every atom, one result per atom index, with the plugin's
			    	 			// string form of that atom's distance degree.
			    	 			for(int i = 0; i < calcMol.getAtomCount(); i++) {
			    	 				// The raw result object is fetched first because
			    	 				// getResultAsString formats that object for the same key and
			    	 				// atom index.
			    	 				Object result = plugin.getResult("distancedegree", i);
			    	 				String label = plugin.getResultAsString("distancedegree", i, result);
			    	 				calcMol.getAtom(i).setExtraLabel(label);
			    	 			}
				     			// Wraps the labelled clone as a molecule cell for the RAW_TYPE
				     			// column.
				     			cells.add(MrvCellFactory.createAdapterCell(calcMol));
			     			}

			     			if(m_eccentricity) {//eccentricity
			     				// Same clone, dearomatize and label steps as distance degree,
			     				// using the eccentricity results.
			     				Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
			    				if(!plugin.isInputMoleculeAromatized()) {
			    					calcMol.dearomatize();
			    				}
			    	 			for(int i = 0; i < calcMol.getAtomCount(); i++) {
			    	 				Object result = plugin.getResult("eccentricity", i);
			    	 				String label = plugin.getResultAsString("eccentricity", i, result);
			    	 				calcMol.getAtom(i).setExtraLabel(label);
			    	 			}
				     			cells.add(MrvCellFactory.createAdapterCell(calcMol));
			     			}


			     			if(m_hararyIndex) {//harary index
				     			// Harary is the one double-typed distance index; NaN again becomes
				     			// missing.
				     			double hararyIndex = plugin.getHararyIndex();
				     			if(Double.isNaN(hararyIndex)) {
					     			cells.add(DataType.getMissingCell());
				     			} else {
					     			cells.add(new DoubleCell(hararyIndex));
				     			}
			     			}
			     			// Hyper Wiener, Szeged, Wiener and Wiener polarity are stored as
			     			// integers, matching their IntCell specs.
			     			if(m_hyperWienerIndex) {//hyper wiener index
				     			cells.add(new IntCell(plugin.getHyperWienerIndex()));
			     			}
			     			if(m_szegedIndex) {//szeged index
				     			cells.add(new IntCell(plugin.getSzegedIndex()));
			     			}
			     			if(m_wienerIndex) {//wiener index
				     			cells.add(new IntCell(plugin.getWienerIndex()));
			     			}
			     			if(m_wienerPolarity) {//wiener polarity
				     			cells.add(new IntCell(plugin.getWienerPolarity()));
			     			}
			     			// Cyclomatic number and fragment count are integer columns, in the
			     			// same order as their specs.
			     			if(m_cyclomaticNumber) {//cyclomatic number
				     			cells.add(new IntCell(plugin.getCyclomaticNumber()));
			     			}
			     			if(m_fragmentCount) {//fragment count
				     			cells.add(new IntCell(plugin.getFragmentCount()));
			     			}

			     			if(m_stericEffectIndex) {//steric effect index
			     				// Same clone and label pattern, with the steric effect index per
			     				// atom.
			     				Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();
			    				if(!plugin.isInputMoleculeAromatized()) {
			    					calcMol.dearomatize();
			    				}
			    	 			for(int i = 0; i < calcMol.getAtomCount(); i++) {
			    	 				Object result = plugin.getResult("stericeffectindex", i);
			    	 				String label = plugin.getResultAsString("stericeffectindex", i, result);
			    	 				calcMol.getAtom(i).setExtraLabel(label);
			    	 			}
				     			cells.add(MrvCellFactory.createAdapterCell(calcMol));
			     			}

			     			if(m_fsp3) {//fsp3
				     			// fsp3 is the last column in both lists; NaN becomes missing.
				     			double fsp3 = plugin.getFsp3();
				     			if(Double.isNaN(fsp3)) {
					     			cells.add(DataType.getMissingCell());
				     			} else {
					     			cells.add(new DoubleCell(fsp3));
				     			}
			     			}

			     		}
			    	} catch (MolFormatException e) {
						// Logs the structure conversion failure with its stack trace and fills the
						// row with missing cells.
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
		     	    	for(int i = 0; i < getColumnSpecs().length; i++) {
		     				cells.add(DataType.getMissingCell());
		     	    	}
			    	} catch (PluginException e) {
						// Drops values added before the failure, so the row holds one missing cell
						// per column rather than a mix of values and missing cells.
						cells.clear();
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
		     	    	for(int i = 0; i < getColumnSpecs().length; i++) {
		     				cells.add(DataType.getMissingCell());
		     	    	}
			    	} catch (LicenseException e) {
			    		// License failures are rethrown, so they stop the node instead of becoming
			    		// missing cells.
			    		throw e;
			     	} catch (Exception e) {
						// Any other failure is handled like a plugin failure: partial values
						// dropped, a warning logged with the stack trace, missing cells added.
						cells.clear();
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
		     	    	for(int i = 0; i < getColumnSpecs().length; i++) {
		     				cells.add(DataType.getMissingCell());
		     	    	}
			    	}
				}
 		    	// The array length must equal the number of appended columns, or the rearranged
 		    	// table would not match its spec.
 		    	return cells.toArray(new DataCell[cells.size()]);
			}
   	 	});
       	return result;
    }

    /**
     * Streaming reuses the same rearranger logic, so streamed output matches what execute
     * produces.
     */
    @Override
	public StreamableFunction createStreamableOperator(
			PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
    	// The input spec arrives as a generic PortObjectSpec and is cast to the table spec that
    	// createColumnRearranger needs.
    	DataTableSpec in = (DataTableSpec)inSpecs[IN_PORT];
		return createColumnRearranger(in).createStreamableFunction();

	}

    /**
     * {@inheritDoc}
     */
	@Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Each flag is stored under its field name without the m_ prefix.
    	// loadValidatedSettingsFrom and validateSettings read the same keys, so renaming one key
    	// means renaming it in all three methods.
    	settings.addBoolean("aliphaticAtomCount", m_aliphaticAtomCount);
    	settings.addBoolean("aliphaticBondCount", m_aliphaticBondCount);
    	settings.addBoolean("aromaticAtomCount", m_aromaticAtomCount);
    	settings.addBoolean("aromaticBondCount", m_aromaticBondCount);
    	settings.addBoolean("asymmetricAtomCount", m_asymmetricAtomCount);
    	settings.addBoolean("atomCount", m_atomCount);
    	settings.addBoolean("bondCount", m_bondCount);
    	settings.addBoolean("chainAtomCount", m_chainAtomCount);
    	settings.addBoolean("chainBondCount", m_chainBondCount);
    	settings.addBoolean("chiralCenterCount", m_chiralCenterCount);
    	settings.addBoolean("ringAtomCount", m_ringAtomCount);
    	settings.addBoolean("ringBondCount", m_ringBondCount);
    	settings.addBoolean("rotatableBondCount", m_rotatableBondCount);
    	settings.addBoolean("stereoDoubleBondCount", m_stereoDoubleBondCount);

    	settings.addBoolean("aliphaticRingCount", m_aliphaticRingCount);
    	settings.addBoolean("aromaticRingCount", m_aromaticRingCount);
    	settings.addBoolean("carboRingCount", m_carboRingCount);
    	settings.addBoolean("carboaliphaticRingCount", m_carboaliphaticRingCount);
    	settings.addBoolean("carboaromaticRingCount", m_carboaromaticRingCount);
    	settings.addBoolean("fusedAliphaticRingCount", m_fusedAliphaticRingCount);
    	settings.addBoolean("fusedAromaticRingCount", m_fusedAromaticRingCount);
    	settings.addBoolean("fusedRingCount", m_fusedRingCount);
    	settings.addBoolean("heteroRingCount", m_heteroRingCount);
    	settings.addBoolean("heteroaliphaticRingCount", m_heteroaliphaticRingCount);
    	settings.addBoolean("heteroaromaticRingCount", m_heteroaromaticRingCount);

    	settings.addBoolean("largestRingSize", m_largestRingSize);
    	settings.addBoolean("largestRingSystemSize", m_largestRingSystemSize);
    	settings.addBoolean("ringCount", m_ringCount);
    	settings.addBoolean("ringSystemCount", m_ringSystemCount);
    	settings.addBoolean("smallestRingSize", m_smallestRingSize);
    	settings.addBoolean("smallestRingSystemSize", m_smallestRingSystemSize);

    	settings.addBoolean("plattIndex", m_plattIndex);
    	settings.addBoolean("randicIndex", m_randicIndex);
    	settings.addBoolean("balabanIndex", m_balabanIndex);

    	settings.addBoolean("distanceDegree", m_distanceDegree);
    	settings.addBoolean("eccentricity", m_eccentricity);
    	settings.addBoolean("hararyIndex", m_hararyIndex);
    	settings.addBoolean("hyperWienerIndex", m_hyperWienerIndex);
    	settings.addBoolean("szegedIndex", m_szegedIndex);
    	settings.addBoolean("wienerIndex", m_wienerIndex);
    	settings.addBoolean("wienerPolarity", m_wienerPolarity);

    	settings.addBoolean("cyclomaticNumber", m_cyclomaticNumber);
    	settings.addBoolean("fragmentCount", m_fragmentCount);

    	settings.addBoolean("stericEffectIndex", m_stericEffectIndex);

    	settings.addBoolean("fsp3", m_fsp3);


    	// The method is stored by name, not by its integer code.
    	settings.addString("aromatizationMethod", m_aromatizationMethod);
    	// The settings model writes its own structure_column entry.
    	m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// getBoolean without a default throws InvalidSettingsException when the key is absent, so
    	// each of these flags must be present in the settings.
    	m_aliphaticAtomCount = settings.getBoolean("aliphaticAtomCount");
    	m_aliphaticBondCount = settings.getBoolean("aliphaticBondCount");
    	m_aromaticAtomCount = settings.getBoolean("aromaticAtomCount");
    	m_aromaticBondCount = settings.getBoolean("aromaticBondCount");
    	m_asymmetricAtomCount = settings.getBoolean("asymmetricAtomCount");
    	m_atomCount = settings.getBoolean("atomCount");
    	m_bondCount = settings.getBoolean("bondCount");
    	m_chainAtomCount = settings.getBoolean("chainAtomCount");
    	m_chainBondCount = settings.getBoolean("chainBondCount");
    	m_chiralCenterCount = settings.getBoolean("chiralCenterCount");
    	m_ringAtomCount = settings.getBoolean("ringAtomCount");
    	m_ringBondCount = settings.getBoolean("ringBondCount");
    	m_rotatableBondCount = settings.getBoolean("rotatableBondCount");
    	m_stereoDoubleBondCount = settings.getBoolean("stereoDoubleBondCount");

    	m_aliphaticRingCount = settings.getBoolean("aliphaticRingCount");
    	m_aromaticRingCount = settings.getBoolean("aromaticRingCount");
    	m_carboRingCount = settings.getBoolean("carboRingCount");
    	m_carboaliphaticRingCount = settings.getBoolean("carboaliphaticRingCount");
    	m_carboaromaticRingCount = settings.getBoolean("carboaromaticRingCount");
    	m_fusedAliphaticRingCount = settings.getBoolean("fusedAliphaticRingCount");
    	m_fusedAromaticRingCount = settings.getBoolean("fusedAromaticRingCount");
    	m_fusedRingCount = settings.getBoolean("fusedRingCount");
    	m_heteroRingCount = settings.getBoolean("heteroRingCount");
    	m_heteroaliphaticRingCount = settings.getBoolean("heteroaliphaticRingCount");
    	m_heteroaromaticRingCount = settings.getBoolean("heteroaromaticRingCount");

    	m_largestRingSize = settings.getBoolean("largestRingSize");
    	m_largestRingSystemSize = settings.getBoolean("largestRingSystemSize");
    	m_ringCount = settings.getBoolean("ringCount");
    	m_ringSystemCount = settings.getBoolean("ringSystemCount");
    	m_smallestRingSize = settings.getBoolean("smallestRingSize");
    	m_smallestRingSystemSize = settings.getBoolean("smallestRingSystemSize");

    	m_plattIndex = settings.getBoolean("plattIndex");
    	m_randicIndex = settings.getBoolean("randicIndex");
    	m_balabanIndex = settings.getBoolean("balabanIndex");

    	m_distanceDegree = settings.getBoolean("distanceDegree");
    	m_eccentricity = settings.getBoolean("eccentricity");
    	m_hararyIndex = settings.getBoolean("hararyIndex");
    	m_hyperWienerIndex = settings.getBoolean("hyperWienerIndex");
    	m_szegedIndex = settings.getBoolean("szegedIndex");
    	m_wienerIndex = settings.getBoolean("wienerIndex");
    	m_wienerPolarity = settings.getBoolean("wienerPolarity");

    	m_cyclomaticNumber = settings.getBoolean("cyclomaticNumber");
    	m_fragmentCount = settings.getBoolean("fragmentCount");

    	m_stericEffectIndex = settings.getBoolean("stericEffectIndex");

    	// fsp3 and the aromatization method fall back to true and general when absent, so settings
    	// saved without those keys still load.
    	m_fsp3 = settings.getBoolean("fsp3", true);

    	m_aromatizationMethod = settings.getString("aromatizationMethod", "general");

        // Loads the structure column name; an empty value makes configure guess again.
        m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Reads each key only so that a missing one raises InvalidSettingsException. The values
    	// are discarded, and the fields stay unchanged until loadValidatedSettingsFrom runs.
    	settings.getBoolean("aliphaticAtomCount");
    	settings.getBoolean("aliphaticBondCount");
    	settings.getBoolean("aromaticAtomCount");
    	settings.getBoolean("aromaticBondCount");
    	settings.getBoolean("asymmetricAtomCount");
    	settings.getBoolean("atomCount");
    	settings.getBoolean("bondCount");
    	settings.getBoolean("chainAtomCount");
    	settings.getBoolean("chainBondCount");
    	settings.getBoolean("chiralCenterCount");
    	settings.getBoolean("ringAtomCount");
    	settings.getBoolean("ringBondCount");
    	settings.getBoolean("rotatableBondCount");
    	settings.getBoolean("stereoDoubleBondCount");

    	settings.getBoolean("aliphaticRingCount");
    	settings.getBoolean("aromaticRingCount");
    	settings.getBoolean("carboRingCount");
    	settings.getBoolean("carboaliphaticRingCount");
    	settings.getBoolean("carboaromaticRingCount");
    	settings.getBoolean("fusedAliphaticRingCount");
    	settings.getBoolean("fusedAromaticRingCount");
    	settings.getBoolean("fusedRingCount");
    	settings.getBoolean("heteroRingCount");
    	settings.getBoolean("heteroaliphaticRingCount");
    	settings.getBoolean("heteroaromaticRingCount");

    	settings.getBoolean("largestRingSize");
    	settings.getBoolean("largestRingSystemSize");
    	settings.getBoolean("ringCount");
    	settings.getBoolean("ringSystemCount");
    	settings.getBoolean("smallestRingSize");
    	settings.getBoolean("smallestRingSystemSize");

    	settings.getBoolean("plattIndex");
    	settings.getBoolean("randicIndex");
    	settings.getBoolean("balabanIndex");

    	settings.getBoolean("distanceDegree");
    	settings.getBoolean("eccentricity");
    	settings.getBoolean("hararyIndex");
    	settings.getBoolean("hyperWienerIndex");
    	settings.getBoolean("szegedIndex");
    	settings.getBoolean("wienerIndex");
    	settings.getBoolean("wienerPolarity");

    	settings.getBoolean("cyclomaticNumber");
    	settings.getBoolean("fragmentCount");

    	settings.getBoolean("stericEffectIndex");

    	settings.getBoolean("fsp3", true);

    	// Rejects an unknown method name, which keeps the map lookup in the plugin factory from
    	// returning null. Example: "strict" is not a key, so validation fails; an absent key
    	// counts as general and passes.
    	String aromatizationMethod = settings.getString("aromatizationMethod", "general");
    	if(AROMATIZATION_METHOD.get(aromatizationMethod) == null) {
    		throw new InvalidSettingsException("Aromatization method is invalid");
    	}

    	// Delegates the check of the structure column entry to its settings model.
    	m_column.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
	@Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
	@Override
	protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // nothing to do
    }

}
