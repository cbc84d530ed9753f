/*
 * Computes, for each non-missing fingerprint in the first input table, one double column of
 * similarity or dissimilarity values and inserts these columns into the second input table right
 * after its target fingerprint column. configure runs the license check, guesses any unset
 * fingerprint column as the last bit-vector column of its table, and validates both columns.
 * execute then collects all query fingerprints into an ordered map and builds a ColumnRearranger
 * whose cell factory compares each target row against every stored query. Fingerprints are
 * converted to int arrays for a calculator that is created once per execution from the chosen
 * metric and options. Values that come back NaN, and rows whose calculation fails, become missing
 * cells.
 */
package jp.co.selnevio.cheminfo.jchem.similaritycalculator;

import chemaxon.descriptors.SimilarityCalculator;
import chemaxon.descriptors.SimilarityCalculatorFactory;
import chemaxon.descriptors.SimilarityException;
import chemaxon.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;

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
import org.knime.core.data.vector.bitvector.BitVectorValue;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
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
 * Node model of the "Similarity Calculator" node. For every query fingerprint of the first input table a
 * (dis)similarity column is added to the second input table, next to its target fingerprint column.
 */
final class SimilarityCalculatorNodeModel extends NodeModel {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(SimilarityCalculatorNodeModel.class);

    /**
     * Port of the query table; the dialog's query selector and configure both read columns from
     * it.
     */
    static final int IN_PORT_0 = 0;

    /**
     * Port of the target table, which is also the table the output is built from.
     */
    static final int IN_PORT_1 = 1;

    /**
     * Returns a new model on each call, so the dialog and this model each hold their own instance
     * bound to the same settings key.
     */
    static final SettingsModelString createQueryFingerprintColumnModel() {
        return new SettingsModelString("query_fingerprint_column", "");
    }

    static final SettingsModelString createTargetFingerprintColumnModel() {
        return new SettingsModelString("target_fingerprint_column", "");
    }

    /**
     * Maps the key shown and saved by the dialog to the metric name handed to the calculator
     * factory; LinkedHashMap keeps the order in which the combo box lists them.
     */
    static final Map<String, String> SIMILARITY_METRICS = new LinkedHashMap<String, String>();

    /**
     * Only ever used lower-cased, to match the output type value "dissimilarity" that the dialog
     * saves.
     */
    private static final String DISSIMILARITY = "Dissimilarity";

    private static final String SIMILARITY = "Similarity";

    static {
        SIMILARITY_METRICS.put("TANIMOTO", "tanimoto");
        SIMILARITY_METRICS.put("TVERSKY", "tversky");
        SIMILARITY_METRICS.put("DICE", "dice");
        SIMILARITY_METRICS.put("EUCLIDEAN", "euclidean");
        SIMILARITY_METRICS.put("NORMALIZED_EUCLIDEAN", "normalized_euclidean");
        SIMILARITY_METRICS.put("SUBSTRUCTURE", "substructure");
        SIMILARITY_METRICS.put("SUPERSTRUCTURE", "superstructure");
    }

    private final SettingsModelString m_queryColumn = createQueryFingerprintColumnModel();

    private final SettingsModelString m_targetColumn = createTargetFingerprintColumnModel();

    private String m_similarityMetric = "TANIMOTO";

    /**
     * Null until settings are loaded; createColumnRearranger appends options only when this is
     * non-null and non-empty.
     */
    private String m_similarityOptions = null;

    /**
     * Starts as "dissimilarity"; any other stored value makes the node output similarity.
     */
    private String m_outputType = SimilarityCalculatorNodeModel.DISSIMILARITY.toLowerCase();

    /**
     * Constructor for the node model.
     */
    SimilarityCalculatorNodeModel() {
        // Two input tables (query, then target) and one output table.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        // The output keeps every row of the target table; only columns are added.
        BufferedDataTable dataTable = inData[1];
        ColumnRearranger rearranger = createColumnRearranger(inData);
        BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);

        return new BufferedDataTable[] {outTable};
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

        // check we have a valid license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs before any column is inspected.
        license.validate("Screen Category");

        // An empty name means no column is chosen yet. Each bit-vector column is assigned in turn,
        // so the last one wins, and the warning is set from the second match on. Example: columns
        // FP1 (bit vector), Name, FP2 (bit vector) give FP2, with a warning.
        if(m_queryColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for(DataColumnSpec columnSpec : inSpecs[0]) {
                if(columnSpec.getType().isCompatible(BitVectorValue.class)) {
                    m_queryColumn.setStringValue(columnSpec.getName());
                    if(isAmbiguous) {
                        setWarningMessage(new StringBuilder("Guessed query fingerprint column name '")
                                .append(m_queryColumn.getStringValue()).append("'.").toString());
                    }
                    isAmbiguous = true;
                }
            }
        }

        // Same guess for the target table, using the second input spec.
        if(m_targetColumn.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for(DataColumnSpec columnSpec : inSpecs[1]) {
                if(columnSpec.getType().isCompatible(BitVectorValue.class)) {
                    m_targetColumn.setStringValue(columnSpec.getName());
                    if(isAmbiguous) {
                        setWarningMessage(new StringBuilder("Guessed target fingerprint column name '")
                                .append(m_targetColumn.getStringValue()).append("'.").toString());
                    }
                    isAmbiguous = true;
                }
            }
        }

        // Called only for their checks; each throws InvalidSettingsException if its column is
        // missing or not a bit vector.
        findFingerprintColumnIndex(inSpecs[0], m_queryColumn.getStringValue());
        findFingerprintColumnIndex(inSpecs[1], m_targetColumn.getStringValue());

        // A single null spec: the number of output columns depends on the rows of the query table,
        // which are not available at configure time.
        return new DataTableSpec[1];
    }

    /**
     * Resolves a column name to its index in spec, throwing InvalidSettingsException when the name
     * is null, has no matching column, or names a column that is not bit-vector compatible.
     */
    private int findFingerprintColumnIndex(final DataTableSpec spec, final String fingerprint)
            throws InvalidSettingsException {
        if(fingerprint == null) {
            throw new InvalidSettingsException("Not selected fingerprint column yet");
        }
        int fingerprintIndex = spec.findColumnIndex(fingerprint);
        if(fingerprintIndex < 0) {
            throw new InvalidSettingsException(new StringBuilder("No such column in input table: ")
                    .append(fingerprint).toString());
        }
        DataType fingerprintType = spec.getColumnSpec(fingerprintIndex).getType();
        if(!fingerprintType.isCompatible(BitVectorValue.class)) {
            throw new InvalidSettingsException(new StringBuilder("Column '").append(fingerprint)
                    .append("' does not contain fingerprints").toString());
        }
        return fingerprintIndex;
    }

    /**
     * Reads the whole query table up front; each non-missing query fingerprint is stored and gets
     * one output column, so the count of new columns equals the count of non-missing query cells.
     */
    private ColumnRearranger createColumnRearranger(final BufferedDataTable[] inData) throws InvalidSettingsException {
        try {
            BufferedDataTable dataTable1 = inData[0];
            DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
            BufferedDataTable dataTable2 = inData[1];
            DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
            final int queryIndex = findFingerprintColumnIndex(inSpec1, m_queryColumn.getStringValue());
            final int targetIndex = findFingerprintColumnIndex(inSpec2, m_targetColumn.getStringValue());
            // same table and column: only the pairs before the row itself are computed
            final boolean isHalf = dataTable1 == dataTable2 & queryIndex == targetIndex;
            final ColumnRearranger result = new ColumnRearranger(inSpec2);

            // Example: TVERSKY with options 0.5;0.5 becomes tversky, the factory's SEPARATOR, then
            // 0.5;0.5; with empty options only the metric name is passed.
            String params = SIMILARITY_METRICS.get(m_similarityMetric);
            if(m_similarityOptions != null && m_similarityOptions.length() > 0) {
                params = new StringBuilder(String.valueOf(params)).append(SimilarityCalculatorFactory.SEPARATOR)
                        .append(m_similarityOptions).toString();
            }
            // Insertion order follows the query table, which fixes both the order of the new
            // columns and the order in which getCells emits its values.
            final Map<RowKey, int[]> fps = new LinkedHashMap<RowKey, int[]>();
            // Created once and reused for every row; setQueryFingerprint is called before each
            // comparison because the query changes from column to column.
            final SimilarityCalculator sc = SimilarityCalculatorFactory.create(params);
            List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
            for(DataRow queryRow : dataTable1) {
                DataCell queryCell = queryRow.getCell(queryIndex);
                // A missing query cell produces no column and is not stored.
                if(!queryCell.isMissing()) {
                    DenseBitVector bitVector = toDenseBitVector((BitVectorValue) queryCell);
                    int[] query = toIntArray(bitVector.getAllBits(), bitVector.length());
                    fps.put(queryRow.getKey(), query);
                    String rowId = queryRow.getKey().getString();
                    if(m_outputType.equals(SimilarityCalculatorNodeModel.DISSIMILARITY.toLowerCase())) {
                        String columnName = new StringBuilder("Dissimilarity (query fingerprint ").append(rowId)
                                .append(")").toString();
                        // Names are made unique against the target table's existing columns, for
                        // example Similarity (query fingerprint Row0).
                        insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName),
                                DoubleCell.TYPE).createSpec());
                    } else {
                        String columnName = new StringBuilder("Similarity (query fingerprint ").append(rowId)
                                .append(")").toString();
                        insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName),
                                DoubleCell.TYPE).createSpec());
                    }
                }
            }
            final DataColumnSpec[] newColSpecs = insertSpecs.toArray(new DataColumnSpec[insertSpecs.size()]);
            // Inserted right after the target fingerprint column; getCells must return exactly
            // newColSpecs.length cells for every row.
            result.insertAt(targetIndex + 1, new AbstractCellFactory(newColSpecs) {
                @Override
                public DataCell[] getCells(final DataRow row) {
                    List<DataCell> cells = new ArrayList<DataCell>();
                    DataCell fingerprintCell = row.getCell(targetIndex);
                    // A missing target fingerprint gives a row of missing cells.
                    if(fingerprintCell.isMissing()) {
                        for(int i = 0; i < getColumnSpecs().length; i++) {
                            cells.add(DataType.getMissingCell());
                        }
                    } else {
                        try {
                            // Lower-triangle mode: the row's own fingerprint is taken from fps
                            // under its key and compared only with query rows that come earlier;
                            // the remaining columns, including its own, are missing. Example with
                            // rows A, B, C: A gets three missing cells, B gets value(A,B) then two
                            // missing, C gets value(A,C), value(B,C), then one missing.
                            if(isHalf) {
                                final int[] target = fps.get(row.getKey());
                                int halfIndex = 0;
                                for(Map.Entry<RowKey, int[]> fp : fps.entrySet()) {
                                    if(fp.getKey().equals(row.getKey())) {
                                        break;
                                    }
                                    sc.setQueryFingerprint(fp.getValue());
                                    if(m_outputType.equals(SimilarityCalculatorNodeModel.DISSIMILARITY.toLowerCase())) {
                                        float dissimilarity = sc.getDissimilarity(target);
                                        if(Float.isNaN(dissimilarity)) {
                                            cells.add(DataType.getMissingCell());
                                        } else {
                                            cells.add(new DoubleCell(dissimilarity));
                                        }
                                    } else {
                                        float similarity = sc.getSimilarity(target);
                                        if(Float.isNaN(similarity)) {
                                            cells.add(DataType.getMissingCell());
                                        } else {
                                            cells.add(new DoubleCell(similarity));
                                        }
                                    }
                                    halfIndex++;
                                }
                                // halfIndex counts the cells computed so far, so this padding
                                // brings the row up to the full column count.
                                for(int i = halfIndex; i < getColumnSpecs().length; i++) {
                                    cells.add(DataType.getMissingCell());
                                }
                            } else {
                                // The target is converted the same way as the queries, so both
                                // sides reach the calculator in the same int-array layout.
                                DenseBitVector bitVector = toDenseBitVector((BitVectorValue) fingerprintCell);
                                final int[] target = toIntArray(bitVector.getAllBits(), bitVector.length());
                                for(Map.Entry<RowKey, int[]> fp : fps.entrySet()) {
                                    sc.setQueryFingerprint(fp.getValue());
                                    if(m_outputType.equals(SimilarityCalculatorNodeModel.DISSIMILARITY.toLowerCase())) {
                                        float dissimilarity = sc.getDissimilarity(target);
                                        // A NaN from the calculator becomes a missing cell rather
                                        // than a NaN double.
                                        if(Float.isNaN(dissimilarity)) {
                                            cells.add(DataType.getMissingCell());
                                        } else {
                                            cells.add(new DoubleCell(dissimilarity));
                                        }
                                    } else {
                                        float similarity = sc.getSimilarity(target);
                                        if(Float.isNaN(similarity)) {
                                            cells.add(DataType.getMissingCell());
                                        } else {
                                            cells.add(new DoubleCell(similarity));
                                        }
                                    }
                                }
                            }
                        } catch(SimilarityException e) {
                            // Partial results are discarded so the row still has exactly one cell
                            // per column, all missing; the error is logged and execution continues
                            // with the next row.
                            cells.clear();
                            LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ")
                                    .append(e.getMessage()).toString(), e);
                            for(int i = 0; i < getColumnSpecs().length; i++) {
                                cells.add(DataType.getMissingCell());
                            }
                        } catch(LicenseException e) {
                            // License failures are rethrown, stopping the whole execution instead
                            // of producing missing cells.
                            throw e;
                        } catch(Exception e) {
                            cells.clear();
                            LOGGER.warn(new StringBuilder("Row ").append(row.getKey().getString()).append(" : ")
                                    .append(e.getMessage()).toString(), e);
                            for(int i = 0; i < getColumnSpecs().length; i++) {
                                cells.add(DataType.getMissingCell());
                            }
                        }
                    }
                    return cells.toArray(new DataCell[cells.size()]);
                }
            });
            return result;
        } catch(ParseException e) {
            // A checked ParseException raised while building the rearranger is reported as
            // InvalidSettingsException with the same message.
            throw new InvalidSettingsException(e.getMessage());
        }
    }

    /**
     * Copies only the set bits found through nextSetBit, so any BitVectorValue implementation ends
     * up as a DenseBitVector of the same length; the loop ends when nextSetBit returns -1.
     */
    private DenseBitVector toDenseBitVector(final BitVectorValue value) {
        DenseBitVector result = new DenseBitVector(value.length());
        for(long i = value.nextSetBit(0); i >= 0; i = value.nextSetBit(i + 1)) {
            result.set(i);
        }
        return result;
    }

    // Converts the long words of a bit vector into int words, most significant word first
    private int[] toIntArray(final long[] storage, final long length) {
        if(length == 0) {
            return new int[0];
        } else {
            // Caps the length so the int count ((max - 1) >> 5) + 1 stays below Integer.MAX_VALUE,
            // as the assert states.
            long max = Math.min(length, 68719476672L);
            assert ((max - 1) >> 5) + 1 < Integer.MAX_VALUE;
            // One int per 32 bits, rounded up: 100 bits give 4 ints, 40 bits give 2, 30 bits give
            // 1.
            int[] result = new int[(int) (((max - 1) >> 5) + 1)];
            // leftOver is the number of bits used in the last long (0 means it is full),
            // storageAddr is that long's index, and wordIdx is 1 when its high half holds bits
            // (full, or 33 to 63 bits used) and 0 for 1 to 32. Example: 100 bits give leftOver 36,
            // storageAddr 1, wordIdx 1.
            int leftOver = (int) (max % Long.SIZE), storageAddr = (int) ((max - 1) >> 6), wordIdx = leftOver == 0 ? 1
                    : (leftOver - 1) >> 5, resultIdx = 0;
            assert storageAddr <= storage.length;
            // Walks the longs from last to first, emitting the high half (shift 32) before the low
            // half; the int cast keeps the low 32 bits of the shifted value. For 100 bits the
            // output is storage[1] high, storage[1] low, storage[0] high, storage[0] low.
            for(; storageAddr >= 0; --storageAddr) {
                for(; wordIdx >= 0; --wordIdx) {
                    result[resultIdx++] = (int) (storage[storageAddr] >>> ((long) wordIdx << 5));
                }
                // Every long before the last is full, so both of its halves are emitted.
                wordIdx = 1;
            }
            return result;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        settings.addString("similarityMetric", m_similarityMetric);
        // m_similarityOptions is null until settings are loaded, and is stored as such.
        settings.addString("similarityOptions", m_similarityOptions);
        settings.addString("outputType", m_outputType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Reads without defaults; validateSettings has already confirmed that every key is
        // present.
        m_queryColumn.loadSettingsFrom(settings);
        m_targetColumn.loadSettingsFrom(settings);
        m_similarityMetric = settings.getString("similarityMetric");
        m_similarityOptions = settings.getString("similarityOptions");
        m_outputType = settings.getString("outputType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_queryColumn.validateSettings(settings);
        m_targetColumn.validateSettings(settings);
        // getString without a default throws InvalidSettingsException when the key is absent;
        // presence is the only check made on these three values.
        settings.getString("similarityMetric");
        settings.getString("similarityOptions");
        settings.getString("outputType");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

    }
}
