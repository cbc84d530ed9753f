/*
 * A KNIME node model that expands each input row's structure cell into one output row per tautomer
 * produced by a TautomerizationPlugin. Each output row holds the tautomer, a distribution value in
 * "dominant" mode, and optionally one column carried over from the input row or its key. configure
 * checks the license, guesses the structure column when none is set and builds the output spec
 * with createOutSpec, whose column order both execute paths must reproduce. The batch execute also
 * records which output keys came from each input key, feeds that map to the hilite translator and
 * persists it through saveInternals and loadInternals. The streaming path runs the private execute
 * on row streams and records no such map.
 */
package jp.co.selnevio.cheminfo.jchem.tautomers;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.TautomerizationPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettings;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.config.Config;
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObjectSpec;
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;
import org.knime.core.node.streamable.InputPortRole;
import org.knime.core.node.streamable.OutputPortRole;
import org.knime.core.node.streamable.PartitionInfo;
import org.knime.core.node.streamable.PortInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * This is the model implementation of Tautomers.<br>
 * Returns all tautomeric structures of the given molecule.
 * 
 * @see org.knime.core.node.NodeModel
 */
final class TautomersNodeModel extends NodeModel {

    /**
     * Per-row failures are logged through this logger as warnings, and the row is dropped instead
     * of failing the node.
     */
    private static final NodeLogger LOGGER 
            = NodeLogger.getLogger(TautomersNodeModel.class);

    static final int IN_PORT = 0;

    /**
     * Static factory so every user of the "structure_column" key builds an identical model; the
     * empty default makes configure guess a structure column.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("structure_column", "");
    }

    /**
     * When this model reports useRowID, findAddColumnIndex returns -1 and the input row key is
     * appended as a string instead of a column value.
     */
    static final SettingsModelColumnName createAddColumnModel() {
        return new SettingsModelColumnName("add_column", "");
    }

    /**
     * Any value other than the three listed sets no take mode on the plugin, and only "dominant"
     * adds the Distribution column in createOutSpec and in both execute paths.
     */
    private String m_calculationType = "dominant"; // "dominant", "canonical" or "major"
    /**
     * Passed to setMaxStructureCount; validateSettings rejects values below 1.
     */
    private int m_maxTautomers = 1000;
    /**
     * The pH value below reaches the plugin only when this flag is true, and validateSettings
     * checks its 0 to 14 range only in that case.
     */
    private boolean m_consideredPH = false;
    private double m_pH = 7.4;
    private boolean m_normal = false;
    /**
     * When false, the plugin receives a path length of 0 and m_pathLength is ignored; m_pathLength
     * itself must lie in 1 to 1000.
     */
    private boolean m_maxPathLength = true;
    private int m_pathLength = 4;
    private boolean m_protectAromaticity = true;
    private boolean m_protectCharge = true;
    private boolean m_excludeAntiAromaticCompounds = true;
    private boolean m_protectDoubleBondStereo = false;
    private boolean m_protectAllTetrahedralStereoCenters = false;
    private boolean m_protectLabeledTetrahedralStereoCenters = false;
    private boolean m_protectEsterGroups = true;
    private boolean m_ringChainTautomerizationAllowed = false;
        
    private final SettingsModelString m_column = createStructureColumnModel();
    
    /**
     * When true, exactly one extra column is appended after the tautomer columns, taken from
     * m_addColumn or the row key.
     */
    private boolean m_addInput = false;
    
    private final SettingsModelColumnName m_addColumn = createAddColumnModel();

    /**
     * A single output handler for the node's whole lifetime; translators created in
     * setInHiLiteHandler forward to it.
     */
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
    /**
     * Maps input row keys to the output keys made from them; the mapper is set by the batch
     * execute and by loadInternals and cleared by reset.
     */
    private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();
    
    /**
     * File name and config key under which saveInternals writes the hilite mapping and
     * loadInternals reads it back.
     */
    private static final String FILE_NAME = "tautomersHiLiteInternals.xml";
    private static final String CFGKEY_HILITE = "tautomersHiLite";

    /**
     * Constructor for the node model.
     */
    TautomersNodeModel() {
        // One input table and one output table.
        super(1, 1);
    }

    /**
     * Streaming variant of the batch execute: it configures the plugin the same way and builds the
     * same rows, but pushes them to the RowOutput without progress reporting or a hilite map, so
     * the two methods must be changed together.
     */
    private void execute(final RowInput inData, final RowOutput outData,
            final ExecutionContext exec) throws Exception {
        
        DataTableSpec inSpec = inData.getDataTableSpec();

        final int index = StructureColumnUtil
                    .findStructureColumnIndex(inSpec, m_column.getStringValue());

        // Stays -1 either when the row key is to be appended or when nothing is appended; the
        // m_addInput check below tells these apart.
        int addColumnIndex = -1;
        if(m_addInput) {
            addColumnIndex = findAddColumnIndex(inSpec);
        }

        // One plugin is configured once here and reused for every row of the stream.
        TautomerizationPlugin plugin = new TautomerizationPlugin();
        // Exactly one take mode is set at most; "dominant" also switches on the distribution
        // calculation that getDominantTautomerDistribution reads later.
        if(m_calculationType.equals("dominant")) {
            plugin.setTakeDominantTautomers(true);
            plugin.setDominantTautomerDistributionCalculation(true);
        } else if(m_calculationType.equals("canonical")) {
            plugin.setTakeCanonicalForm(true);
        } else if(m_calculationType.equals("major")) {
            plugin.setTakeMajorTautomer(true);
        }
        plugin.setMaxStructureCount(m_maxTautomers);
        if(m_consideredPH) {
            plugin.setpH(m_pH);
        }
        plugin.setNormalTautomerGenerationMode(m_normal);
        if(m_maxPathLength) {
            plugin.setMaximumTautomerizationPathLength(m_pathLength);
        } else {
            plugin.setMaximumTautomerizationPathLength(0);
        }
        plugin.setProtectAromaticity(m_protectAromaticity);
        plugin.setProtectCharge(m_protectCharge);
        plugin.setExcludeAntiAromaticCompounds(m_excludeAntiAromaticCompounds);
        plugin.setProtectDoubleBondStereo(m_protectDoubleBondStereo);
        plugin.setProtectAllTetrahedralStereoCenters(m_protectAllTetrahedralStereoCenters);
        plugin.setProtectLabeledTetrahedralStereoCenters(m_protectLabeledTetrahedralStereoCenters);
        plugin.setProtectEsterGroups(m_protectEsterGroups);
        plugin.setRingChainTautomerizationAllowed(m_ringChainTautomerizationAllowed);

        DataRow row;
        // poll returns null once the input is exhausted.
        while((row = inData.poll()) != null) {
            DataCell cell = row.getCell(index);

            // Rows with a missing structure cell produce no output rows and no warning.
            if (!cell.isMissing()) {
                try {
                    // Prepare molecule input
                    Molecule mol = MoleculeFactory.create(cell, 0);

                    // output
                    plugin.checkMolecule(mol);
                    plugin.setMolecule(mol, true, false);
                    // A false result drops the row after logging the plugin's own error message.
                    if(plugin.run()) {
                        int tautomersCount = plugin.getStructureCount();
                        for(int i=0; i<tautomersCount; i++) {
                            List<DataCell> cells = new ArrayList<DataCell>();
                            Molecule tautomer = plugin.getStructure(i);
                            
                            // The distribution cell is added only in "dominant" mode so the row
                            // width matches the spec from createOutSpec.
                            if(m_calculationType.equals("dominant")) {
                                double distribution = plugin.getDominantTautomerDistribution(i);
                                // A NaN distribution becomes a missing cell rather than a NaN
                                // double.
                                if(Double.isNaN(distribution)) {
                                    cells.add(DataType.getMissingCell());
                                } else {
                                    cells.add(new DoubleCell(distribution));
                                }
                            }
                            
                            // The first tautomer keeps the input key and later ones get a suffix,
                            // e.g. key "Row3" with three tautomers yields "Row3", "Row3_1" and
                            // "Row3_2".
                            RowKey rowId = (i > 0) ? new RowKey(row.getKey().getString() + "_" + i) : row.getKey();

                            // Column order is tautomer, then distribution if present, then the
                            // added column, matching createOutSpec.
                            DataRow molRow = new DefaultRow(rowId, new DataCell[]{MrvCellFactory.createAdapterCell(tautomer)});
                            DataRow fldRow = new DefaultRow(rowId, cells);
                            DataRow allRow = new JoinedRow(molRow, fldRow);

                            if(m_addInput) {
                                // A negative index means the row key string is appended, matching
                                // the "RowID" string column built by createOutSpec.
                                if(addColumnIndex < 0) {
                                    DataRow addRow = new DefaultRow(rowId, new DataCell[]{
                                        new StringCell(row.getKey().getString())});
                                    allRow = new JoinedRow(allRow, addRow);
                                } else {
                                    DataRow addRow = new DefaultRow(rowId, new DataCell[]{
                                        row.getCell(addColumnIndex)});
                                    allRow = new JoinedRow(allRow, addRow);
                                }
                            }
                            
                            outData.push(allRow);

                            // check execution context
                            exec.checkCanceled();
                        }
                    } else {
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
                    }
                } catch(MolFormatException ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                } catch(PluginException ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                } catch(CanceledExecutionException ex) {
                    throw ex;
                } catch(LicenseException ex) {
                    throw ex;
                } catch(Exception ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                }
            }
        }
        // Both ports are closed once all input rows have been consumed.
        inData.close();
        outData.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(
            final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {

        // Batch path: reads only the first input table and builds both the output table and the
        // hilite map in one pass.
        BufferedDataTable dataTable = inData[0];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        
        final int index = StructureColumnUtil
                    .findStructureColumnIndex(inSpec, m_column.getStringValue());

        int addColumnIndex = -1;
        if(m_addInput) {
            addColumnIndex = findAddColumnIndex(inSpec);
        }

        // create output data table spec
        DataTableSpec outSpec = createOutSpec(inSpec);
        
        // create storage for this data
        BufferedDataContainer container = exec.createDataContainer(outSpec);

        // Same plugin configuration as the streaming execute; a change here must be mirrored
        // there.
        TautomerizationPlugin plugin = new TautomerizationPlugin();
        if(m_calculationType.equals("dominant")) {
            plugin.setTakeDominantTautomers(true);
            plugin.setDominantTautomerDistributionCalculation(true);
        } else if(m_calculationType.equals("canonical")) {
            plugin.setTakeCanonicalForm(true);
        } else if(m_calculationType.equals("major")) {
            plugin.setTakeMajorTautomer(true);
        }
        plugin.setMaxStructureCount(m_maxTautomers);
        if(m_consideredPH) {
            plugin.setpH(m_pH);
        }
        plugin.setNormalTautomerGenerationMode(m_normal);
        if(m_maxPathLength) {
            plugin.setMaximumTautomerizationPathLength(m_pathLength);
        } else {
            plugin.setMaximumTautomerizationPathLength(0);
        }
        plugin.setProtectAromaticity(m_protectAromaticity);
        plugin.setProtectCharge(m_protectCharge);
        plugin.setExcludeAntiAromaticCompounds(m_excludeAntiAromaticCompounds);
        plugin.setProtectDoubleBondStereo(m_protectDoubleBondStereo);
        plugin.setProtectAllTetrahedralStereoCenters(m_protectAllTetrahedralStereoCenters);
        plugin.setProtectLabeledTetrahedralStereoCenters(m_protectLabeledTetrahedralStereoCenters);
        plugin.setProtectEsterGroups(m_protectEsterGroups);
        plugin.setRingChainTautomerizationAllowed(m_ringChainTautomerizationAllowed);

        // Input key to output keys, in insertion order; input rows that yield no tautomers get no
        // entry.
        Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();

        // counter counts emitted output rows for the progress message, while recordCount counts
        // every input row, skipped ones included.
        int counter = 0;
        int recordCount = 0;
        for(DataRow row : dataTable) {
            DataCell cell = row.getCell(index);

            if (!cell.isMissing()) {
                try {
                    // Prepare molecule input
                    Molecule mol = MoleculeFactory.create(cell, 0);

                    // output
                    plugin.checkMolecule(mol);
                    plugin.setMolecule(mol, true, false);
                    if(plugin.run()) {
                        int tautomersCount = plugin.getStructureCount();
                        for(int i=0; i<tautomersCount; i++) {
                            List<DataCell> cells = new ArrayList<DataCell>();
                            Molecule tautomer = plugin.getStructure(i);
                            
                            if(m_calculationType.equals("dominant")) {
                                double distribution = plugin.getDominantTautomerDistribution(i);
                                if(Double.isNaN(distribution)) {
                                    cells.add(DataType.getMissingCell());
                                } else {
                                    cells.add(new DoubleCell(distribution));
                                }
                            }
                            
                            RowKey rowId = (i > 0) ? new RowKey(row.getKey().getString() + "_" + i) : row.getKey();

                            DataRow molRow = new DefaultRow(rowId, new DataCell[]{MrvCellFactory.createAdapterCell(tautomer)});
                            DataRow fldRow = new DefaultRow(rowId, cells);
                            DataRow allRow = new JoinedRow(molRow, fldRow);

                            if(m_addInput) {
                                if(addColumnIndex < 0) {
                                    DataRow addRow = new DefaultRow(rowId, new DataCell[]{new StringCell(row.getKey().getString())});
                                    allRow = new JoinedRow(allRow, addRow);
                                } else {
                                    DataRow addRow = new DefaultRow(rowId, new DataCell[]{row.getCell(addColumnIndex)});
                                    allRow = new JoinedRow(allRow, addRow);
                                }
                            }
                            container.addRowToTable(allRow);

                            // Groups all tautomer keys of one input row under that row's key, e.g.
                            // "Row3" maps to {"Row3", "Row3_1", "Row3_2"}.
                            if(transMap.containsKey(row.getKey())) {
                                transMap.get(row.getKey()).add(allRow.getKey());
                            } else {
                                Set<RowKey> set = new LinkedHashSet<RowKey>();
                                set.add(allRow.getKey());
                                transMap.put(row.getKey(), set);
                            }
                            
                            // Progress is the fraction of input rows done plus the share of the
                            // current row's tautomers, e.g. 10 rows, recordCount 2 and tautomer 1
                            // of 4 give (2 + 0.25) / 10 = 0.225; the message shows the output row
                            // number.
                            exec.setProgress((recordCount+(double)i/tautomersCount) / dataTable.getRowCount(),
                                    "Processing row nr. " + (++counter));

                            // check execution context
                            exec.checkCanceled();
                        }
                    } else {
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
                    }
                } catch(MolFormatException ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                } catch(PluginException ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                } catch(CanceledExecutionException ex) {
                    throw ex;
                } catch(LicenseException ex) {
                    throw ex;
                } catch(Exception ex) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + ex.getMessage(), ex);
                }
            }
            // Incremented for every input row, including missing or failed ones, so progress keeps
            // pace with the input table.
            recordCount++;
        }
        container.close();

        // The mapper is replaced only after the table is complete, so a cancelled or failed run
        // leaves the previous mapping in place.
        m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));

        return new BufferedDataTable[] { container.getTable() };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {

        // Clearing the mapper stops highlights from being translated until the next batch run or
        // loadInternals.
        if(m_hiLiteTrans != null) {
            m_hiLiteTrans.setMapper(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {

        // The license is validated on each configure, before any column handling.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Calculator Plugins Category");

        // With no column chosen, the loop picks the last structure-typed column; the warning is
        // set only when a second structure column is found, e.g. columns A and B both structures
        // select B and warn with B's name.
        if(m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for(DataColumnSpec columnSpec : inSpecs[0]) {
                if(StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if(isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" 
                                + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // validates the selected columns
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());

        // Called here only for validation, so an unknown added-column name fails at configure time
        // with InvalidSettingsException.
        if(m_addInput) {
            findAddColumnIndex(inSpecs[0]);
        }

        // The returned spec must match the rows later built by execute.
        DataTableSpec outSpec = createOutSpec(inSpecs[0]);

        return new DataTableSpec[] { outSpec };
    }

    /**
     * Input is distributed-streamable: each row's output depends only on that row and the plugin
     * settings, so partitions can be processed independently.
     */
    public InputPortRole[] getInputPortRoles() {

        InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;

        return new InputPortRole[] { in };
    }

    /**
     * Output is distributed to match the distributed input role.
     */
    public OutputPortRole[] getOutputPortRoles() {

        OutputPortRole out = OutputPortRole.DISTRIBUTED;

        return new OutputPortRole[]{out};
    }

    /**
     * Returns -1 when the row key is to be used, otherwise the index of the named column; a null
     * name or a name absent from the spec throws InvalidSettingsException.
     */
    private int findAddColumnIndex(final DataTableSpec spec) throws InvalidSettingsException {

        int addColumnIndex = -1;
        if(m_addColumn.useRowID()) {
            return addColumnIndex;
        }
        String addColumn = m_addColumn.getStringValue();
        if(addColumn == null) {
            throw new InvalidSettingsException("Not configured yet");
        }
        
        addColumnIndex = spec.findColumnIndex(addColumn);
        
        if(addColumnIndex < 0) {
            throw new InvalidSettingsException("No such column in input table: " + addColumn);
        }
        
        return addColumnIndex;
    }

    /**
     * Builds the tautomer column, the Distribution column in "dominant" mode, and the optional
     * added column, in the order execute fills them.
     */
    private DataTableSpec createOutSpec(final DataTableSpec spec) throws InvalidSettingsException {

        List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
        
        String columnName1 = "Molecule (Tautomers)";
        String columnName2 = "Distribution";
        outColSpecs.add(new DataColumnSpecCreator(columnName1, MrvAdapterCell.RAW_TYPE).createSpec());
        if(m_calculationType.equals("dominant")) {
            outColSpecs.add(new DataColumnSpecCreator(columnName2, DoubleCell.TYPE).createSpec());
        }
        DataTableSpec outSpec = new DataTableSpec(
                        outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));

        if(m_addInput) {
            List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();

            String columnName = null;
            DataType columnType = null;

            // Add input columns
            int addColumnIndex = findAddColumnIndex(spec);
            // A negative index means the row key is appended, so the column is a string column
            // named "RowID".
            if(addColumnIndex < 0) {
                columnName = "RowID";
                columnType = StringCell.TYPE;
            } else {
                DataColumnSpec cspec = spec.getColumnSpec(addColumnIndex);
                columnName = cspec.getName();
                columnType = cspec.getType();
            }

            // The name is made unique against the columns already present, so an input column
            // named e.g. "Distribution" cannot clash with the generated one.
            appendSpecs.add(new DataColumnSpecCreator(
                            DataTableSpec.getUniqueColumnName(outSpec, columnName),
                            columnType).createSpec());

            DataColumnSpec[] newColSpecs =
                        appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
            outSpec = AppendedColumnTable.getTableSpec(outSpec, newColSpecs);
        }

        return outSpec;
    }

    /**
     * The old translator loses its targets and mapping; with a null input handler it is kept and
     * simply forwards to the output handler, otherwise a new translator bound to the input handler
     * replaces it and has no mapping until the next batch run or loadInternals.
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {

        if (m_hiLiteTrans != null) {
            m_hiLiteTrans.removeAllToHiliteHandlers();
            m_hiLiteTrans.setMapper(null);
            if (hiLiteHdl == null) {
                m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
        if (hiLiteHdl != null) {
            m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
        }
    }

    /**
     * Every output index gets the same handler, since the node has only one output port.
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {

        return m_outHiLiteHdl;
    }

    @Override
    public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs) 
            throws InvalidSettingsException {
        
        // The operator holds no state of its own, so saveInternals returns null.
        return new StreamableOperator() {

            @Override
            public StreamableOperatorInternals saveInternals() {
                return null;
            }

            @Override
            public void runFinal(PortInput[] inputs, PortOutput[] outputs,
                    ExecutionContext exec) throws Exception {
                
                // Port 0 is cast to row streams, matching the streamable roles declared above.
                RowInput in = (RowInput) inputs[0];
                RowOutput out = (RowOutput) outputs[0];
                
                // Runs the streaming execute, which leaves the hilite mapper as it was.
                execute(in, out, exec);
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // Each key written here must match the keys read in loadValidatedSettingsFrom and checked
        // in validateSettings.
        settings.addString("calculationType", m_calculationType);
        settings.addInt("maxTautomers", m_maxTautomers);
        settings.addBoolean("consideredPH", m_consideredPH);
        settings.addDouble("pH", m_pH);
        settings.addBoolean("normal", m_normal);
        settings.addBoolean("maxPathLength", m_maxPathLength);
        settings.addInt("pathLength", m_pathLength);
        settings.addBoolean("protectAromaticity", m_protectAromaticity);
        settings.addBoolean("protectCharge", m_protectCharge);
        settings.addBoolean("excludeAntiAromaticCompounds", m_excludeAntiAromaticCompounds);
        settings.addBoolean("protectDoubleBondStereo", m_protectDoubleBondStereo);
        settings.addBoolean("protectAllTetrahedralStereoCenters", m_protectAllTetrahedralStereoCenters);
        settings.addBoolean("protectLabeledTetrahedralStereoCenters", m_protectLabeledTetrahedralStereoCenters);
        settings.addBoolean("protectEsterGroups", m_protectEsterGroups);
        settings.addBoolean("ringChainTautomerizationAllowed", m_ringChainTautomerizationAllowed);
        
        m_column.saveSettingsTo(settings);
        settings.addBoolean("addInput", m_addInput);
        m_addColumn.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        m_calculationType = settings.getString("calculationType");
        m_maxTautomers = settings.getInt("maxTautomers");
        m_consideredPH = settings.getBoolean("consideredPH");
        m_pH = settings.getDouble("pH");
        // "normal", "ringChainTautomerizationAllowed" and "addInput" are read with a default of
        // false, so settings lacking those keys still load while the other keys must be present.
        m_normal = settings.getBoolean("normal", false);
        m_maxPathLength = settings.getBoolean("maxPathLength");
        m_pathLength = settings.getInt("pathLength");
        m_protectAromaticity = settings.getBoolean("protectAromaticity");
        m_protectCharge = settings.getBoolean("protectCharge");
        m_excludeAntiAromaticCompounds = settings.getBoolean("excludeAntiAromaticCompounds");
        m_protectDoubleBondStereo = settings.getBoolean("protectDoubleBondStereo");
        m_protectAllTetrahedralStereoCenters = settings.getBoolean("protectAllTetrahedralStereoCenters");
        m_protectLabeledTetrahedralStereoCenters = settings.getBoolean("protectLabeledTetrahedralStereoCenters");
        m_protectEsterGroups = settings.getBoolean("protectEsterGroups");
        m_ringChainTautomerizationAllowed = settings.getBoolean("ringChainTautomerizationAllowed", false);
        
        m_column.loadSettingsFrom(settings);
        m_addInput = settings.getBoolean("addInput", false);
        m_addColumn.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {

        // Each key is read to confirm it is present and of the right type; only maxTautomers, pH
        // and pathLength are range-checked, and pH only when consideredPH is true, e.g.
        // consideredPH false with pH 20 passes.
        settings.getString("calculationType");
        int maxTautomers = settings.getInt("maxTautomers");
        if(maxTautomers < 1) {
            throw new InvalidSettingsException("Max. number of structures:"
                + "value out of range[1,]:" + maxTautomers);
        }
        boolean consideredPH = settings.getBoolean("consideredPH");
        double pH = settings.getDouble("pH");
        if(consideredPH && (pH < 0.0 || pH > 14.0)) {
            throw new InvalidSettingsException("at pH:"
                + "value out of range[0.0,14.0]:" + pH);
        }
        settings.getBoolean("normal", false);
        settings.getBoolean("maxPathLength");
        int pathLength = settings.getInt("pathLength");
        if(pathLength < 1 || pathLength > 1000) {
            throw new InvalidSettingsException("Path length:"
                + "value out of range[1,1000]:" + pathLength);
        }
        settings.getBoolean("protectAromaticity");
        settings.getBoolean("protectCharge");
        settings.getBoolean("excludeAntiAromaticCompounds");
        settings.getBoolean("protectDoubleBondStereo");
        settings.getBoolean("protectAllTetrahedralStereoCenters");
        settings.getBoolean("protectLabeledTetrahedralStereoCenters");
        settings.getBoolean("protectEsterGroups");
        settings.getBoolean("ringChainTautomerizationAllowed", false);
        
        m_column.validateSettings(settings);
        
        settings.getBoolean("addInput", false);
        m_addColumn.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Reads the mapping that saveInternals wrote under the same file name in the internals
        // directory.
        final File file = new File(internDir, FILE_NAME);
        final FileInputStream fis = new FileInputStream(file);
        final Config config = (Config) NodeSettings.loadFromXML(fis);

        try {
            // A malformed mapping is reported as an IOException, the only checked failure this
            // method may throw besides cancellation.
            m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
        } catch (InvalidSettingsException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // The mapper is null before any batch run or after reset, in which case an empty config is
        // written; the cast holds because only DefaultHiLiteMapper instances or null are ever set
        // on the translator here.
        final Config config = new NodeSettings(CFGKEY_HILITE);
        final DefaultHiLiteMapper mapper = 
                                (DefaultHiLiteMapper)m_hiLiteTrans.getMapper();
        if (mapper != null) {
            mapper.save(config);
        }

        final File file = new File(internDir, FILE_NAME);
        final FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }
}
