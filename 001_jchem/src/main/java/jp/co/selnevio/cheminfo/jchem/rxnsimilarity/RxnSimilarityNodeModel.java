/*
 * Compares reaction fingerprints from a query table with those from a target table and appends one
 * dissimilarity column per query reaction to the target table. configure checks the license and
 * fills empty column settings with a guessed structure column. execute builds a ColumnRearranger:
 * the query fingerprints are computed up front, and its cell factory then computes each target
 * row's values as the output table is written. The metric name, fingerprint length, pattern length
 * and bit count are plain fields loaded from and saved to the node settings under fixed keys, and
 * they feed RFParameters when the rearranger is built. The static collections expose predefined
 * option values.
 */
package jp.co.selnevio.cheminfo.jchem.rxnsimilarity;

import chemaxon.descriptors.MDGeneratorException;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.descriptors.RFParameters;
import chemaxon.descriptors.ReactionFingerprint;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.DoubleCell;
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

/**
 * This is the model implementation of RxnSimilarity.
 * This node similarity calculator for reaction.
 * 
 *
 */
final class RxnSimilarityNodeModel extends NodeModel {

    /**
     * The logger instance.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(RxnSimilarityNodeModel.class);

    /**
     * Index of the query input port.
     */
    static final int IN_PORT_0 = 0;

    /**
     * Index of the target input port.
     */
    static final int IN_PORT_1 = 1;

    /**
     * Create the model for the query structure column.
     * 
     * @return The model.
     */
    static final SettingsModelString createQueryStructureColumnModel() {
        // An empty default means no column has been chosen yet, which is what makes configure
        // guess one; the dialog and the model each create their own instance with this same key.
        return new SettingsModelString("query_structure_column", "");
    }
    
    static final SettingsModelString createTargetStructureColumnModel() {
        return new SettingsModelString("target_structure_column", "");
    }

    /**
     * Pre-defined metrics.
     */
    static final Map<String, Integer> DISSIMILARITY_METRICS = new LinkedHashMap<String, Integer>();
    static {
        // Metric names come from a temporary ReactionFingerprint, and each name maps to its
        // position in that array, which is the int later passed to getDissimilarity. LinkedHashMap
        // keeps library order, so the dialog's combo box lists the names in that order. If
        // anything throws, the error is only logged and the map keeps whatever was added so far,
        // possibly nothing.
        try {
            ReactionFingerprint rf = new ReactionFingerprint();
            String[] metrics = rf.getDissimilarityMetrics();
            for (int i = 0; i < metrics.length; i++) {
                DISSIMILARITY_METRICS.put(metrics[i], (Integer) i);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }

    }

    /**
     * Pre-defined fingerprint length.
     */
    static final Set<Integer> FINGERPRINT_LENGTH = new LinkedHashSet<Integer>();
    static {
        // 57 lengths from 256 to 2048 in steps of 32 (256, 288, ..., 2048); the default length of
        // 2048 is the last one.
        for (int i = 256; i <= 2048; i += 32) {
            FINGERPRINT_LENGTH.add(i);
        }
    }

    /**
     * Pre-defined number of maximum pattern length.
     */
    static final Set<Integer> MAXIMUM_PATTERN_LENGTH = new LinkedHashSet<Integer>();
    static {
        // Values 1 to 19; the default maximum pattern length of 6 lies in this range.
        for (int i = 1; i <= 19; i++) {
            MAXIMUM_PATTERN_LENGTH.add(i);
        }
    }

    /**
     * Pre-defined number of bits.
     */
    static final Set<Integer> NUMBER_OF_BITS = new LinkedHashSet<Integer>();
    static {
        // Values 1 to 19; the default bit count of 2 lies in this range.
        for (int i = 1; i <= 19; i++) {
            NUMBER_OF_BITS.add(i);
        }
    }

    /**
     * Prefix of the dissimilarity column names.
     */
    private static final String DISSIMILARITY = "Dissimilarity";

    /**
     * The query structure column identifier.
     */
    private final SettingsModelString m_queryColumn = createQueryStructureColumnModel();
    /**
     * The target structure column identifier.
     */
    private final SettingsModelString m_targetColumn = createTargetStructureColumnModel();

    /**
     * The dissimilarity metric name.
     */
    private String m_dissimilarityMetric = "ReactantTanimoto";
    /**
     * Fingerprint length.
     */
    private int m_fingerprintLength = 2048;

    /**
     * Maximum pattern length.
     */
    private int m_maximumPatternLength = 6;

    /**
     * Number of bits.
     */
    private int m_numberOfBits = 2;

    /**
     * Constructor for the node model.
     */
    RxnSimilarityNodeModel() {
        // Two input ports (query at IN_PORT_0, target at IN_PORT_1) and one output port.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {

        // The output is the target table with columns added, so its rows, keys and order are those
        // of port 1; the query table only contributes columns.
        BufferedDataTable dataTable = inData[IN_PORT_1];

        ColumnRearranger rearranger = createColumnRearranger(inData);
        BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);

        return new BufferedDataTable[] {outTable};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Nothing to reset.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

        // The license is checked on every configure, before any column setting is touched.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Screen Category");

        // An empty setting means no column is chosen: every structure-typed column is visited, and
        // the last one found is kept. isAmbiguous becomes true after the first match, so the
        // warning is set only from the second match on. For example, columns A (structure), B
        // (string), C (structure) give 'C' with a warning, while a single structure column is
        // taken silently.
        if (m_queryColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_queryColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage(new StringBuilder("Guessed query structure column name '")
                                .append(m_queryColumn.getStringValue()).append("'.").toString());
                    }
                    isAmbiguous = true;
                }
            }
        }

        // The same guessing is applied to the target table on port 1.
        if (m_targetColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_targetColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage(new StringBuilder("Guessed target structure column name '")
                                .append(m_targetColumn.getStringValue()).append("'.").toString());
                    }
                    isAmbiguous = true;
                }
            }
        }

        // The returned indices are discarded, so these calls matter only for any
        // InvalidSettingsException they raise.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_queryColumn.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_targetColumn.getStringValue());

        // The single output spec stays null because the added column names depend on the query
        // rows' keys and contents, which are only read in execute.
        return new DataTableSpec[1];
    }

    /**
     * 
     * @param inData The input data table.
     * 
     * @return the column rearranger.
     * @throws InvalidSettingsException
     */
    private ColumnRearranger createColumnRearranger(final BufferedDataTable[] inData) throws InvalidSettingsException {

        BufferedDataTable dataTable1 = inData[IN_PORT_0];
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        BufferedDataTable dataTable2 = inData[IN_PORT_1];
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        // Both indices are fixed for the whole run and are captured by the cell factory below.
        final int queryIndex = StructureColumnUtil.findStructureColumnIndex(inSpec1, m_queryColumn.getStringValue());
        final int targetIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2, m_targetColumn.getStringValue());
        // Query and target are the same column of the same table.
        final boolean ambiguousInput = (dataTable1 == dataTable2) & (queryIndex == targetIndex);

        // The rearranger starts from the target spec; the new columns are placed by insertAt
        // further down.
        final ColumnRearranger result = new ColumnRearranger(inSpec2);

        // generate query fingerprint
        final RFParameters parameters = new RFParameters();
        // Query and target generators are built from these same parameters, so both sides'
        // fingerprints are made alike.
        parameters.setLength(m_fingerprintLength);
        parameters.setBondCount(m_maximumPatternLength);
        parameters.setBitCount(m_numberOfBits);

        // A map containing query reaction fingerprints.
        final Map<RowKey, ReactionFingerprint> queryRfs = new LinkedHashMap<RowKey, ReactionFingerprint>();
        // queryRf is reused for every query row and cloned into the map after generate, so each
        // map entry keeps its own fingerprint rather than the last row's.
        ReactionFingerprint queryRf = new ReactionFingerprint(parameters);
        final ReactionFingerprint targetRf = new ReactionFingerprint(parameters);

        final List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
        // Each query row that is a reaction adds exactly one map entry and one column spec, in the
        // same order, and getCells relies on this when it emits one cell per entry. Missing cells,
        // non-reactions and rows that fail add neither.
        for (DataRow queryRow : dataTable1) {
            DataCell queryCell = queryRow.getCell(queryIndex);
            if (!queryCell.isMissing()) {
                try {
                    Molecule query = MoleculeFactory.create(queryCell, 2);
                    if (query.isReaction()) {
                        queryRf.generate(query);
                        queryRfs.put(queryRow.getKey(), queryRf.clone());

                        String rowId = queryRow.getKey().getString();
                        // For example, query row key Row3 gives 'Dissimilarity (query reaction
                        // Row3)'; getUniqueColumnName changes it only if the target spec already
                        // has that name.
                        String columnName = new StringBuilder(RxnSimilarityNodeModel.DISSIMILARITY).append(" (query reaction ").append(rowId).append(")").toString();
                        insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2,
                                columnName), DoubleCell.TYPE).createSpec());
                    }
                } catch (MolFormatException e) {
                    LOGGER.warn(new StringBuilder("Row ").append(queryRow.getKey().getString()).append(" : ")
                            .append(e.getMessage()).toString(), e);
                } catch (MDGeneratorException e) {
                    LOGGER.warn(new StringBuilder("Row ").append(queryRow.getKey().getString()).append(" : ")
                            .append(e.getMessage()).toString(), e);
                } catch (LicenseException e) {
                    // A license failure aborts the whole build, while every other failure only
                    // logs a warning and leaves that query row without a column.
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn(new StringBuilder("Row ").append(queryRow.getKey().getString()).append(" : ")
                            .append(e.getMessage()).toString(), e);
                }
            }
        }

        final DataColumnSpec[] newColSpecs = insertSpecs.toArray(new DataColumnSpec[insertSpecs.size()]);
        // New columns start right after the target structure column; for example, target index 2
        // puts them from index 3 on.
        result.insertAt(targetIndex + 1, new AbstractCellFactory(newColSpecs) {
            @SuppressWarnings({"synthetic-access"})
            @Override
            public DataCell[] getCells(final DataRow row) {

                // Every branch must add getColumnSpecs().length cells, one per query fingerprint
                // in map order, so the row matches the inserted specs.
                final List<DataCell> cells = new ArrayList<DataCell>();
                DataCell structureCell = row.getCell(targetIndex);
                // A missing target structure gives missing values in every new column.
                if (structureCell.isMissing()) {
                    for (int i = 0; i < getColumnSpecs().length; i++) {
                        cells.add(DataType.getMissingCell());
                    }
                } else {
                    try {
                        Molecule target = MoleculeFactory.create(structureCell, 2);
                        if (target.isReaction()) {
                            if (ambiguousInput) {
                                // Only the query rows before this row are compared; the rest stay missing.
                                int halfIndex = 0;

                                // The row's fingerprint is taken from the query map instead of
                                // being regenerated. With reactions in rows A, B and C, row A gets
                                // [missing, missing, missing], B gets [d(B,A), missing, missing]
                                // and C gets [d(C,A), d(C,B), missing], so each pair is computed
                                // once.
                                MolecularDescriptor tmpRf = queryRfs.get(row.getKey());
                                Set<Map.Entry<RowKey, ReactionFingerprint>> entrySet = queryRfs.entrySet();
                                for (Iterator<Map.Entry<RowKey, ReactionFingerprint>> iter = entrySet.iterator(); iter.hasNext();) {
                                    Map.Entry<RowKey, ReactionFingerprint> queryRf = iter.next();
                                    if (queryRf.getKey().equals(row.getKey())) {

                                        break;
                                    }

                                    float dissimilarity = tmpRf.getDissimilarity(
                                            queryRf.getValue(),
                                            RxnSimilarityNodeModel.DISSIMILARITY_METRICS
                                                    .get(m_dissimilarityMetric));
                                    // A NaN from the metric becomes a missing cell instead of a
                                    // NaN double.
                                    if (Float.isNaN(dissimilarity)) {
                                        cells.add(DataType.getMissingCell());
                                    } else {
                                        cells.add(new DoubleCell(dissimilarity));
                                    }
                                    halfIndex++;
                                }
                                // Padding starts at the row's own column and covers every later
                                // query column.
                                for (int i = halfIndex; i < getColumnSpecs().length; i++) {
                                    cells.add(DataType.getMissingCell());
                                }

                            }else{
                                // targetRf is shared by all target rows; generate overwrites it
                                // with this row's fingerprint before the comparisons below.
                                targetRf.generate(target);

                                // Iteration follows the same insertion order as the column specs,
                                // so column k holds the dissimilarity to the k-th query reaction.
                                for (Map.Entry<RowKey, ReactionFingerprint> queryRf : queryRfs.entrySet()) {
                                    float dissimilarity = targetRf.getDissimilarity(
                                            queryRf.getValue(),
                                            RxnSimilarityNodeModel.DISSIMILARITY_METRICS
                                                    .get(m_dissimilarityMetric));
                                    if (Float.isNaN(dissimilarity)) {
                                        cells.add(DataType.getMissingCell());
                                    } else {
                                        cells.add(new DoubleCell(dissimilarity));
                                    }
                                }
                            }
                        } else {
                            // A target that parses but is not a reaction gets missing values in
                            // all columns.
                            for (int i = 0; i < getColumnSpecs().length; i++) {
                                cells.add(DataType.getMissingCell());
                            }
                        }
                    } catch (MolFormatException e) {
                        // Parse and fingerprint failures on a target row are logged and turned
                        // into missing cells, so one bad row does not stop execution.
                        LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ")
                                .append(e.getMessage()).toString(), e);
                        for (int i = 0; i < getColumnSpecs().length; i++) {
                            cells.add(DataType.getMissingCell());
                        }
                    } catch (MDGeneratorException e) {
                        LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ")
                                .append(e.getMessage()).toString(), e);
                        for (int i = 0; i < getColumnSpecs().length; i++) {
                            cells.add(DataType.getMissingCell());
                        }
                    } catch (LicenseException e) {
                        // Unlike the other errors, a license failure propagates out of getCells.
                        throw e;
                    } catch (Exception e) {
                        LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ")
                                .append(e.getMessage()).toString(), e);
                        for (int i = 0; i < getColumnSpecs().length; i++) {
                            cells.add(DataType.getMissingCell());
                        }
                    }
                }

                return cells.toArray(new DataCell[cells.size()]);
            }
        });

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {

        // These keys must match those read in loadValidatedSettingsFrom and checked in
        // validateSettings; the dialog writes dissimilarityMetric under the same key.
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        settings.addString("dissimilarityMetric", m_dissimilarityMetric);
        settings.addInt("fingerprintLength", m_fingerprintLength);
        settings.addInt("maximumPatternLength", m_maximumPatternLength);
        settings.addInt("numberOfBits", m_numberOfBits);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {

        m_queryColumn.loadSettingsFrom(settings);
        m_targetColumn.loadSettingsFrom(settings);
        // Each getString or getInt call without a default throws InvalidSettingsException when its
        // key is absent.
        m_dissimilarityMetric = settings.getString("dissimilarityMetric");
        m_fingerprintLength = settings.getInt("fingerprintLength");
        m_maximumPatternLength = settings.getInt("maximumPatternLength");
        m_numberOfBits = settings.getInt("numberOfBits");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

        // check if the settings could be applied to our model
        // e.g. if the count is in a certain range (which is ensured by the
        // SettingsModel).
        // Do not actually set any values of any member variables.
        m_queryColumn.validateSettings(settings);
        m_targetColumn.validateSettings(settings);
        // The values are read and discarded: reading only checks that the keys exist with the
        // right types and leaves the fields unchanged.
        settings.getString("dissimilarityMetric");
        settings.getInt("fingerprintLength");
        settings.getInt("maximumPatternLength");
        settings.getInt("numberOfBits");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // No internal data to load.

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // No internal data to save.

    }

}
