/*
 * A KNIME node model that runs a structure-checker configuration, held as XML text in the
 * settings, over one structure column. Each row's structure is replaced by the checked or fixed
 * molecule, and string columns with the checker results are appended. Batch execution and the
 * streaming operator share the same per-row steps, and configure builds the same output spec
 * through createOutSpec. In "single" output mode every row goes to the first port. Otherwise rows
 * with remaining problems go to the second port and the rest to the first. Settings are the
 * configuration text, the column name, the operation mode and the output type.
 */
package jp.co.selnevio.cheminfo.jchem.structurechecker;

import chemaxon.checkers.FixMode;
import chemaxon.checkers.StructureChecker;
import chemaxon.checkers.logger.PropertyCheckerLogger;
import chemaxon.checkers.runner.AdvancedCheckerRunner;
import chemaxon.checkers.runner.configuration.reader.ConfigurationReader;
import chemaxon.checkers.runner.configuration.reader.XMLBasedConfigurationReader;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.base.data.replace.ReplacedColumnsDataRow;
import org.knime.base.data.replace.ReplacedColumnsTable;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortObject;
import org.knime.core.node.port.PortObjectSpec;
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
 * This is the model implementation of StructureChecker.
 *
 */
final class StructureCheckerNodeModel extends NodeModel {

    // the logger instance
    private static final NodeLogger LOGGER = NodeLogger.getLogger(StructureCheckerNodeModel.class);

    /**
     * Index of the only input port, used by configure, execute and the streaming operator alike.
     */
    static final int IN_PORT = 0;



    /**
     * Property for any problems which are found during the checking but not necessary require a correction
     */
    private static final String DEFAULT_ORIGINAL_RESULT_LIST_PROPERTY = "Problems Found";

    /**
     * Property for the list of fixes applied.
     */
    private static final String DEFAULT_APPLIED_FIXES_LIST_PROPERTY = "Fixes Applied";

    /**
     * Property for the list of problems the checker is not able to correct.
     */
    private static final String DEFAULT_FINAL_RESULT_LIST_PROPERTY = "Problems Remaining";

    /**
     * @return Model for the column with chem structures.
     */
    static final SettingsModelString createStructureColumnModel() {
        // An empty name means no column is chosen yet; configure then picks one from the input
        // spec.
        return new SettingsModelString("structure_column", "");
    }

    /**
     * Checker configuration as XML text; execution turns it into bytes with the platform default
     * charset before the reader parses it.
     */
    private String m_structureCheckerConfig = "";

    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * Only the exact value "fix" runs the fixers and adds the "Fixes Applied" column; any other
     * value only checks.
     */
    private String m_operationMode = "check";

    /**
     * Only the exact value "single" sends all rows to the first output; any other value splits
     * rows by whether problems remain.
     */
    private String m_outputType = "single";

    /**
     * Constructor for the node model.
     */
    StructureCheckerNodeModel() {
        // One input table and two output tables; the second holds rows only when output is split.
        super(1, 2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObject[] execute(final PortObject[] inData, final ExecutionContext exec)
            throws Exception {

        BufferedDataTable dataTable = (BufferedDataTable) inData[IN_PORT];

        DataTableSpec inSpec = dataTable.getDataTableSpec();

        // Resolves the configured column to its position; the same index is used both to read and
        // to replace the structure cell.
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_column.getStringValue());

        // create all output tables
        DataTableSpec outSpec1 = createOutSpec(inSpec);
        // Both outputs share one spec, so a row can go to either container unchanged.
        BufferedDataContainer container1 = exec.createDataContainer(outSpec1);
        DataTableSpec outSpec2 = createOutSpec(inSpec);
        BufferedDataContainer container2 = exec.createDataContainer(outSpec2);

        // Load the configuration
        ByteArrayInputStream stream = new ByteArrayInputStream(m_structureCheckerConfig.getBytes());
        ConfigurationReader reader = new XMLBasedConfigurationReader(stream);
        // One runner serves every row: each row sets its molecule and then runs the checkers.
        AdvancedCheckerRunner runner = new AdvancedCheckerRunner(reader);

        // checkers set to ask before fixing are switched to fix automatically
        for (StructureChecker checker : runner.getCheckerConfiguration()) {
            // Checkers whose fix mode is ASK are switched to FIX, so fix mode applies their
            // corrections with the others.
            if (FixMode.ASK.equals(checker.getDescriptor().getFixMode())) {
                checker.getDescriptor().setFixMode(FixMode.FIX);
            }
        }

        // The last three names are the molecule properties the logger fills and that are read back
        // after each run; they must match the names read below and the column names in
        // createOutSpec.
        PropertyCheckerLogger logger = new PropertyCheckerLogger(
                ", ", 
                "[manual]",
                "Problems Found",
                "Fixes Applied",
                "Problems Remaining");
        runner.setLogger(logger);

        // counter feeds the progress text and starts at 1 through the pre-increment, while
        // recordCount feeds the progress fraction and starts at 0.
        int counter = 0;
        int recordCount = 0;
        for (final Iterator<DataRow> iter = dataTable.iterator(); iter.hasNext();) {
            DataRow curRow = iter.next();
            // Stays true unless the checker leaves problems remaining; it only matters when output
            // is split.
            boolean consistent = true;

            List<DataCell> cells = new ArrayList<DataCell>();
            DataCell cell = curRow.getCell(index);
            // A missing structure gets one missing result cell for each appended column; for
            // example, 4 input columns in fix mode give an output of 7, so the loop adds 3 cells.
            if (cell.isMissing()) {
                for (int i = inSpec.getNumColumns(); i < outSpec1.getNumColumns(); i++) {
                    cells.add(DataType.getMissingCell());
                }
            } else {
                try {
                    // Converts the cell into a molecule that the runner changes in place; the
                    // checker results come back as properties on this same object.
                    Molecule mol = MoleculeFactory.create(cell, 2);

                    runner.setMolecule(mol);

                    // Fix mode runs fix(); any other mode runs checkAndWait(), which only reports
                    // problems.
                    if (m_operationMode.equals("fix")) {
                        runner.fix();
                    } else {
                        runner.checkAndWait();
                    }

                    // A null from these reads means the property was not set, and it becomes a
                    // missing cell below.
                    String issues = MPropHandler.convertToString(mol.properties(), "Problems Found");
                    String fixes = MPropHandler.convertToString(mol.properties(), "Fixes Applied");
                    String remaining = MPropHandler.convertToString(mol.properties(), "Problems Remaining");

                    DataCell structureCell = null;
                    try {
                        // Builds a cell of the input cell's type from the possibly fixed molecule.
                        // If that fails, the row keeps going with a missing structure cell, except
                        // for a license error, which stops the node.
                        structureCell = StructureCellFactory.create(mol, cell.getType());
                    } catch (IOException e) {
                        LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                        structureCell = DataType.getMissingCell();
                    } catch (LicenseException e) {
                        throw e;
                    } catch (Exception e) {
                        LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                        structureCell = DataType.getMissingCell();
                    }
                    // Puts the checked molecule at the structure column's place, keeping every
                    // other input cell.
                    curRow = new ReplacedColumnsDataRow(curRow, structureCell, index);

                    // Cells are added in the order of the appended columns: found, fixes when in
                    // fix mode, then remaining. Changing this order shifts values into the wrong
                    // columns.
                    if (issues != null) {
                        cells.add(new StringCell(issues));
                    } else {
                        cells.add(DataType.getMissingCell());
                    }

                    if (m_operationMode.equals("fix")) {
                        if (fixes != null) {
                            cells.add(new StringCell(fixes));
                        } else {
                            cells.add(DataType.getMissingCell());
                        }
                    }

                    // Any remaining problem marks the row inconsistent, which sends it to the
                    // second output when output is split.
                    if (remaining != null) {
                        consistent = false;
                        cells.add(new StringCell(remaining));
                    } else {
                        cells.add(DataType.getMissingCell());
                    }
                } catch (MolFormatException e) {
                    // Unreadable structures are logged and get missing result cells; the structure
                    // column keeps its original cell, because curRow was not replaced.
                    LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                    for (int i = inSpec.getNumColumns(); i < outSpec1.getNumColumns(); i++) {
                        cells.add(DataType.getMissingCell());
                    }
                } catch (LicenseException e) {
                    // License errors are rethrown so the whole execution fails instead of yielding
                    // missing cells row by row.
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                    for (int i = inSpec.getNumColumns(); i < outSpec1.getNumColumns(); i++) {
                        cells.add(DataType.getMissingCell());
                    }
                }
            }

            // join the row with the result cells
            RowKey rowId = curRow.getKey();

            // The result row reuses the input row key, so the joined row keeps the input key.
            DataRow rstRow = new DefaultRow(rowId, cells);
            // Input cells, with the structure replaced when that succeeded, come first, then the
            // result cells, matching the column order of createOutSpec.
            DataRow allRow = new JoinedRow(curRow, rstRow);

            if (m_outputType.equals("single")) {
                container1.addRowToTable(allRow);
            } else {
                if (consistent) {
                    container1.addRowToTable(allRow);
                } else {
                    container2.addRowToTable(allRow);
                }
            }

            // report progress and check the cancel status
            exec.setProgress((double) recordCount / dataTable.getRowCount(),
                    "Processing row nr. " + (++counter));
            // Cancellation is checked after the row has been stored, so rows already added stay in
            // the container until the node fails.
            exec.checkCanceled();
            // Incremented after setProgress, so row n reports (n-1)/rowCount; for example, 4 rows
            // report 0, 0.25, 0.5 and 0.75.
            recordCount++;
        }

        // close the tables
        container1.close();
        // Both containers are closed even in "single" mode, where the second stays empty, because
        // both tables are returned.
        container2.close();

        return new PortObject[] { container1.getTable(), container2.getTable() };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PortObjectSpec[] configure(final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {
        // The license is validated for the checker category at configure time, before the specs
        // are built.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Structure Checker Category");

        DataTableSpec dataSpec = (DataTableSpec) inSpecs[IN_PORT];

        // Only a configuration that is null is rejected here; an empty string passes.
        if (m_structureCheckerConfig == null) {
            throw new InvalidSettingsException("Please set a configuration.");
        }

        // With no column configured, every structure-typed column is visited in turn and the last
        // one found is kept.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : dataSpec) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    // The warning fires from the second structure column on, naming the column
                    // chosen at that point, so a single candidate gives no warning.
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '"
                                + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // The return value is discarded; createOutSpec below looks the column up again.
        StructureColumnUtil.findStructureColumnIndex(dataSpec,
                m_column.getStringValue());

        // create all output table specs
        DataTableSpec outSpec1 = createOutSpec(dataSpec);
        DataTableSpec outSpec2 = createOutSpec(dataSpec);

        return new PortObjectSpec[] { outSpec1, outSpec2 };
    }

    @Override
    public InputPortRole[] getInputPortRoles() {
        // The single input can be streamed and split across partitions.
        InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;

        return new InputPortRole[] { in };
    }
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        // Both outputs are distributed, matching the two RowOutputs pushed in the streaming
        // execute.
        OutputPortRole out1 = OutputPortRole.DISTRIBUTED;
        OutputPortRole out2 = OutputPortRole.DISTRIBUTED;

        return new OutputPortRole[] { out1, out2 };
    }

    private DataTableSpec createOutSpec(final DataTableSpec spec)
            throws InvalidSettingsException {
        // Uses the configured name, so configure must have set or guessed it before this is
        // called.
        int index = StructureColumnUtil.findStructureColumnIndex(spec,
                m_column.getStringValue());

        // Keeps the structure column's name and position but gives it the type that
        // StructureColumnUtil derives from the input type.
        DataTableSpec newSpec = ReplacedColumnsTable.createTableSpec(spec,
                new DataColumnSpecCreator(m_column.getStringValue(),
                        StructureColumnUtil.getStructureType(spec.getColumnSpec(index).getType()))
                        .createSpec(), index);

        List<DataColumnSpec> appendSpecs = new ArrayList<>();
        // getUniqueColumnName checks names against the spec after replacement, so a clash with an
        // existing input column yields a changed name instead of a duplicate.
        appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(
                newSpec, "Problems Found"), StringCell.TYPE).createSpec());

        // Fix mode adds a third column between the other two; check mode appends only two.
        if (m_operationMode.equals("fix")) {
            appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(
                    newSpec, "Fixes Applied"), StringCell.TYPE).createSpec());
        }

        appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(
                newSpec, "Problems Remaining"), StringCell.TYPE).createSpec());

        DataColumnSpec[] newColSpecs = appendSpecs.toArray(
                new DataColumnSpec[appendSpecs.size()]);

        // The appended columns follow all input columns; execute relies on this when it pads
        // missing cells from inSpec's column count up to the output's count.
        DataTableSpec outSpec = AppendedColumnTable.getTableSpec(newSpec, newColSpecs);

        return outSpec;
    }

    @Override
    public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // The operator keeps no state of its own: it reads the node's settings and passes the
        // ports to the private execute.
        return new StreamableOperator() {

            @Override
            public StreamableOperatorInternals saveInternals() {
                // No internals are produced, so there is nothing to merge across partitions.
                return null;
            }

            @Override
            public void runFinal(
                    PortInput[] inputs,
                    PortOutput[] outputs,
                    ExecutionContext exec) throws Exception {

                // Ports are cast to row-wise input and outputs, as the streamable and distributed
                // roles above require.
                RowInput in = (RowInput) inputs[IN_PORT];

                RowOutput out1 = (RowOutput) outputs[0];
                RowOutput out2 = (RowOutput) outputs[1];

                execute(in, out1, out2, exec);
            }
        };
    }

    private void execute(
            final RowInput inData,
            final RowOutput outData1,
            final RowOutput outData2,
            final ExecutionContext exec) throws Exception {

        // The spec comes from the row input, so a partition works from the same spec as batch
        // execution.
        DataTableSpec inSpec = inData.getDataTableSpec();

        int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
                m_column.getStringValue());

        // create output tables
        DataTableSpec outSpec1 = createOutSpec(inSpec);
        DataTableSpec outSpec2 = createOutSpec(inSpec);

        // Load the configuration
        ByteArrayInputStream stream = new ByteArrayInputStream(m_structureCheckerConfig.getBytes());
        ConfigurationReader reader = new XMLBasedConfigurationReader(stream);
        AdvancedCheckerRunner runner = new AdvancedCheckerRunner(reader);

        // checkers set to ask before fixing are switched to fix automatically
        for (StructureChecker checker : runner.getCheckerConfiguration()) {
            if (FixMode.ASK.equals(checker.getDescriptor().getFixMode())) {
                checker.getDescriptor().setFixMode(FixMode.FIX);
            }
        }

        PropertyCheckerLogger logger = new PropertyCheckerLogger(
                ", ", 
                "[manual]",
                "Problems Found",
                "Fixes Applied",
                "Problems Remaining");
        runner.setLogger(logger);

        DataRow curRow;
        // poll() returns null once the partition's rows are used up, which ends the loop; no
        // progress fraction is reported, because the row count is not known in advance.
        while ((curRow = inData.poll()) != null) {

            boolean consistent = true;

            List<DataCell> cells = new ArrayList<DataCell>();
            DataCell cell = curRow.getCell(index);
            // Same per-row steps as batch execution; output goes through push() on row outputs
            // instead of data containers.
            if (cell.isMissing()) {
                for (int j = inSpec.getNumColumns(); j < outSpec1.getNumColumns(); j++) {
                    cells.add(DataType.getMissingCell());
                }
            } else {
                try {
                    Molecule mol = MoleculeFactory.create(cell, 2);

                    runner.setMolecule(mol);

                    if (m_operationMode.equals("fix")) {
                        runner.fix();
                    } else {
                        runner.checkAndWait();
                    }

                    String issues = MPropHandler.convertToString(mol.properties(), "Problems Found");
                    String fixes = MPropHandler.convertToString(mol.properties(), "Fixes Applied");
                    String remaining = MPropHandler.convertToString(mol.properties(), "Problems Remaining");
                    
                    DataCell structureCell = null;
                    try {
                        structureCell = StructureCellFactory.create(mol, cell.getType());
                    } catch (IOException e) {
                        LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                        structureCell = DataType.getMissingCell();
                    } catch (LicenseException e) {
                        throw e;
                    } catch (Exception e) {
                        LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                        structureCell = DataType.getMissingCell();
                    }
                    // As in batch execution, only a row whose molecule was processed gets its
                    // structure cell replaced.
                    curRow = new ReplacedColumnsDataRow(curRow, structureCell, index);

                    if (issues != null) {
                        cells.add(new StringCell(issues));
                    } else {
                        cells.add(DataType.getMissingCell());
                    }

                    if (m_operationMode.equals("fix")) {
                        if (fixes != null) {
                            cells.add(new StringCell(fixes));
                        } else {
                            cells.add(DataType.getMissingCell());
                        }
                    }

                    // A remaining-problems property routes the row to outData2 when output is
                    // split.
                    if (remaining != null) {
                        consistent = false;
                        cells.add(new StringCell(remaining));
                    } else {
                        cells.add(DataType.getMissingCell());
                    }
                } catch (MolFormatException e) {
                    LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                    for (int j = inSpec.getNumColumns(); j < outSpec1.getNumColumns(); j++) {
                        cells.add(DataType.getMissingCell());
                    }
                } catch (LicenseException e) {
                    // A license error stops the streaming run just as it stops batch execution.
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn("Row " + curRow.getKey().getString() + " : " + e.getMessage(), e);
                    for (int j = inSpec.getNumColumns(); j < outSpec1.getNumColumns(); j++) {
                        cells.add(DataType.getMissingCell());
                    }
                }
            }

            // join the row with the result cells
            RowKey rowId = curRow.getKey();

            DataRow rstRow = new DefaultRow(rowId, cells);
            DataRow allRow = new JoinedRow(curRow, rstRow);

            // In "single" mode outData2 receives no rows but is still closed below.
            if (m_outputType.equals("single")) {
                outData1.push(allRow);
            } else {
                if (consistent) {
                    outData1.push(allRow);
                } else {
                    outData2.push(allRow);
                }
            }

            // check the cancel status
            exec.checkCanceled();
        }

        // close the tables
        inData.close();
        // Both outputs and the input are closed after the loop, which signals the end of this
        // partition's data.
        outData1.close();
        outData2.close();
    }
            
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Each key written here is read back under the same name in validateSettings and
        // loadValidatedSettingsFrom.
        settings.addString("structureCheckerConfig", m_structureCheckerConfig);
        m_column.saveSettingsTo(settings);
        settings.addString("operationMode", m_operationMode);
        settings.addString("outputType", m_outputType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Values are taken as stored; an unknown mode or output type falls into the "check" or
        // split branches.
        m_structureCheckerConfig = settings.getString("structureCheckerConfig");
        m_column.loadSettingsFrom(settings);
        m_operationMode = settings.getString("operationMode");
        m_outputType = settings.getString("outputType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The values are read only to fail on a missing key; their contents are not checked.
        settings.getString("structureCheckerConfig");
        m_column.validateSettings(settings);
        settings.getString("operationMode");
        settings.getString("outputType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }

}
