/*
 * For each target row of the second table, computes its dissimilarity to every usable query
 * molecule of the first table. One double column per query is inserted right after the target
 * structure column. Settings choose one of five descriptor kinds, with their parameters and a
 * metric. validateSettings checks the metric against sets read from each descriptor class, and
 * createDescriptor builds a prototype that is cloned for every query and target. Because the
 * columns depend on the query rows, configure only resolves columns and returns no spec, and
 * createColumnRearranger reads the whole first table before any target row is processed. When both
 * ports carry the same table and column, each row is compared only with earlier rows.
 */
package jp.co.selnevio.cheminfo.jchem.molsimilarity;

import chemaxon.descriptors.BCUT;
import chemaxon.descriptors.CFParameters;
import chemaxon.descriptors.ChemicalFingerprint;
import chemaxon.descriptors.ECFP;
import chemaxon.descriptors.ECFPParameters;
import chemaxon.descriptors.MolecularDescriptor;
import chemaxon.descriptors.PFParameters;
import chemaxon.descriptors.PharmacophoreFingerprint;
import chemaxon.descriptors.ShapeDescriptor;
import chemaxon.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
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
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * Node model of the "MolSimilarity" node. For every query molecule of the first input table a dissimilarity
 * column is added to the second input table, next to its target structure column, computed with the chosen
 * descriptor and metric.
 */
final class MolSimilarityNodeModel extends NodeModel {
    private static final NodeLogger LOGGER = NodeLogger.getLogger(MolSimilarityNodeModel.class);

    /**
     * Port 0 holds the query molecules, and each one becomes an output column. Port 1 holds the
     * targets and is the table the output is built on.
     */
    static final int IN_PORT_0 = 0;

    static final int IN_PORT_1 = 1;

    /**
     * The settings models are built through these factories so that the dialog and the model share
     * the keys "query_structure_column" and "target_structure_column".
     */
    static final SettingsModelString createQueryStructureColumnModel() {
        return new SettingsModelString("query_structure_column", "");
    }

    static final SettingsModelString createTargetStructureColumnModel() {
        return new SettingsModelString("target_structure_column", "");
    }

    /**
     * Maps the label shown to the user to the descriptor's short name; insertion order is kept.
     */
    static final Map<String, String> DESCRIPTORS = new LinkedHashMap<String, String>();

    /**
     * The metrics of each descriptor, in the order of the descriptor's own metric list.
     */
    static final Set<String> CF_DISSIMILARITY_METRICS = metrics(new ChemicalFingerprint(new CFParameters()));

    static final Set<String> ECFP_DISSIMILARITY_METRICS = metrics(new ECFP(new ECFPParameters()));

    static final Set<String> PF_DISSIMILARITY_METRICS = metrics(new PharmacophoreFingerprint(new PFParameters()));

    static final Set<String> BCUT_DISSIMILARITY_METRICS = metrics(new BCUT());

    static final Set<String> SHAPE_DISSIMILARITY_METRICS = metrics(new ShapeDescriptor());

    /**
     * The history of pharmacophore configuration files, shared with the clustering nodes.
     */
    private static final StringHistory PF_FILE_HISTORY = StringHistory.getInstance("PharmacophoreFingerprintHistory");

    static {
        // The keys are the values saved under "descriptors"; the short names pick the branches in
        // createDescriptor and validateSettings.
        DESCRIPTORS.put("Chemical Fingerprints", "cf");
        DESCRIPTORS.put("ECFP", "ecfp");
        DESCRIPTORS.put("Pharmacophore Fingerprints", "pf");
        DESCRIPTORS.put("BCUT", "bcut");
        DESCRIPTORS.put("Shape", "shape");
    }

    /**
     * Copies the descriptor's metric names into an insertion-ordered set for the membership test
     * in validateSettings; the static sets above call it at class load with default instances.
     */
    private static Set<String> metrics(final MolecularDescriptor descriptor) {
        return new LinkedHashSet<String>(Arrays.asList(descriptor.getDissimilarityMetrics()));
    }

    private final SettingsModelString m_queryColumn = createQueryStructureColumnModel();

    private final SettingsModelString m_targetColumn = createTargetStructureColumnModel();

    /**
     * validateSettings rejects any value that is not a key of DESCRIPTORS, so loaded settings
     * always resolve to a short name.
     */
    private String m_descriptors = "Chemical Fingerprints";

    /**
     * Matched by name against the descriptor's metric list; its position there is what
     * getDissimilarity receives.
     */
    private String m_dissimilarityMetric = "Tanimoto";

    /**
     * This length and the two fields after it are used only for the "cf" descriptor.
     */
    private int m_cfFingerprintLength = 1024;

    private int m_maximumPatternLength = 7;

    private int m_numberOfBits = 3;

    /**
     * Used only for "ecfp", together with m_diameter, which validateSettings requires to be even
     * and non-negative.
     */
    private int m_ecfpFingerprintLength = 1024;

    private int m_diameter = 4;

    /**
     * Pharmacophore configuration file, given as a path or URL and read only for the "pf"
     * descriptor.
     */
    private String m_fileName = "";

    /**
     * Constructor for the node model.
     */
    MolSimilarityNodeModel() {
        // Two inputs, for queries and targets, and one output.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        ColumnRearranger rearranger = createColumnRearranger(inData);
        // The output is built on the target table; the query table is read only while the
        // rearranger is created.
        return new BufferedDataTable[] {exec.createColumnRearrangeTable(inData[IN_PORT_1], rearranger, exec)};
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
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Screen Category");

        // For pharmacophore fingerprints the configuration file is checked at configure time as
        // well.
        if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
            CheckUtils.checkConfigurationSourceFile(m_fileName);
        }

        // When unset, the last structure column of each spec is taken; a warning tells of a guess
        // among several.
        SettingsModelString[] columns = {m_queryColumn, m_targetColumn};
        for (int port = 0; port < columns.length; port++) {
            if (columns[port].getStringValue().length() == 0) {
                boolean isAmbiguous = false;
                for (DataColumnSpec columnSpec : inSpecs[port]) {
                    if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                        columns[port].setStringValue(columnSpec.getName());
                        if (isAmbiguous) {
                            setWarningMessage("Guessed structure column name '" + columns[port].getStringValue()
                                    + "'.");
                        }
                        isAmbiguous = true;
                    }
                }
            }
            StructureColumnUtil.findStructureColumnIndex(inSpecs[port], columns[port].getStringValue());
        }

        // The number of added columns equals the number of query molecules, known only in execute.
        return new DataTableSpec[1];
    }

    /**
     * A new descriptor of the chosen kind and options.
     */
    private MolecularDescriptor createDescriptor() throws InvalidSettingsException {
        // Dispatches on the short name; any name other than the four tested falls through to
        // ShapeDescriptor.
        String name = DESCRIPTORS.get(m_descriptors);
        if (name.equals("cf")) {
            CFParameters parameters = new CFParameters();
            parameters.setLength(m_cfFingerprintLength);
            parameters.setBondCount(m_maximumPatternLength);
            parameters.setBitCount(m_numberOfBits);
            return new ChemicalFingerprint(parameters);
        } else if (name.equals("ecfp")) {
            return new ECFP(new ECFPParameters(m_ecfpFingerprintLength, m_diameter, false));
        } else if (name.equals("pf")) {
            CheckUtils.checkConfigurationSourceFile(m_fileName);
            try {
                // FileUtil resolves the setting as a URL or local path, and the whole file is read
                // into one string; IO errors and IllegalArgumentException become
                // InvalidSettingsException.
                return new PharmacophoreFingerprint(new PFParameters(Files.readString(FileUtil.getFileFromURL(
                        FileUtil.toURL(m_fileName)).toPath())));
            } catch (IOException | IllegalArgumentException e) {
                throw new InvalidSettingsException(e.getMessage());
            }
        } else if (name.equals("bcut")) {
            return new BCUT();
        }
        return new ShapeDescriptor();
    }

    private ColumnRearranger createColumnRearranger(final BufferedDataTable[] inData) throws InvalidSettingsException {
        BufferedDataTable dataTable1 = inData[IN_PORT_0];
        BufferedDataTable dataTable2 = inData[IN_PORT_1];
        DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
        final int queryIndex = StructureColumnUtil.findStructureColumnIndex(dataTable1.getDataTableSpec(),
                m_queryColumn.getStringValue());
        final int targetIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2, m_targetColumn.getStringValue());
        // same table and column: only the pairs before the row itself are computed
        final boolean isHalf = dataTable1 == dataTable2 && queryIndex == targetIndex;
        final MolecularDescriptor descriptor = createDescriptor();
        // Position of the metric name in the descriptor's own list; getDissimilarity takes this
        // index, not the name.
        final int metric = Arrays.asList(descriptor.getDissimilarityMetrics()).indexOf(m_dissimilarityMetric);

        // Ordered by query row, so the n-th entry matches the n-th added column. A query that is
        // missing or fails gets neither.
        final Map<RowKey, MolecularDescriptor> queries = new LinkedHashMap<RowKey, MolecularDescriptor>();
        List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
        for (DataRow queryRow : dataTable1) {
            DataCell queryCell = queryRow.getCell(queryIndex);
            if (!queryCell.isMissing()) {
                try {
                    // Each query gets its own clone of the prototype, generated from its
                    // structure.
                    MolecularDescriptor query = descriptor.clone();
                    query.generate(MoleculeFactory.create(queryCell, 2));
                    // The map entry and the column spec are added one after the other, so queries
                    // and insertSpecs stay the same size and order.
                    queries.put(queryRow.getKey(), query);
                    String columnName = "Dissimilarity (query molecule " + queryRow.getKey().getString() + ")";
                    insertSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(inSpec2, columnName),
                            DoubleCell.TYPE).createSpec());
                } catch (LicenseException e) {
                    throw e;
                } catch (Exception e) {
                    // Any other failure drops the query, so it gets neither a map entry nor a
                    // column.
                    LOGGER.warn("Row " + queryRow.getKey().getString() + " : " + e.getMessage(), e);
                }
            }
        }

        final ColumnRearranger result = new ColumnRearranger(inSpec2);
        // New columns go directly after the target column.
        result.insertAt(targetIndex + 1, new AbstractCellFactory(insertSpecs.toArray(
                new DataColumnSpec[insertSpecs.size()])) {
            @Override
            public DataCell[] getCells(final DataRow row) {
                List<DataCell> cells = new ArrayList<DataCell>();
                DataCell structureCell = row.getCell(targetIndex);
                try {
                    if (!structureCell.isMissing()) {
                        // In the half case, the descriptor of the query with the same row key is
                        // reused instead of generating it again.
                        MolecularDescriptor target = isHalf ? queries.get(row.getKey()) : descriptor.clone();
                        if (!isHalf) {
                            target.generate(MoleculeFactory.create(structureCell, 2));
                        }
                        // In the half case a row whose query failed has no descriptor and stays missing.
                        for (Map.Entry<RowKey, MolecularDescriptor> query : queries.entrySet()) {
                            // Example with queries A, B and C from the same column: row B is
                            // compared with A, stops at its own key and is padded to [d(B,A),
                            // missing, missing]. Row A gets all missing cells, and row C gets
                            // [d(C,A), d(C,B), missing].
                            if (target == null || isHalf && query.getKey().equals(row.getKey())) {
                                break;
                            }
                            float dissimilarity = target.getDissimilarity(query.getValue(), metric);
                            // NaN results become missing cells rather than NaN doubles.
                            cells.add(Float.isNaN(dissimilarity) ? DataType.getMissingCell()
                                    : new DoubleCell(dissimilarity));
                        }
                    }
                } catch (LicenseException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                    // Values computed before the error are discarded, so the padding below makes
                    // the whole row missing.
                    cells.clear();
                }
                // Missing cells for a missing or failing target, and from its own column on in the
                // half case.
                while (cells.size() < getColumnSpecs().length) {
                    cells.add(DataType.getMissingCell());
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
        // These keys must match the ones read in loadValidatedSettingsFrom and validateSettings.
        m_queryColumn.saveSettingsTo(settings);
        m_targetColumn.saveSettingsTo(settings);
        settings.addString("descriptors", m_descriptors);
        settings.addString("dissimilarityMetric", m_dissimilarityMetric);
        settings.addInt("cfFingerprintLength", m_cfFingerprintLength);
        settings.addInt("maximumPatternLength", m_maximumPatternLength);
        settings.addInt("numberOfBits", m_numberOfBits);
        settings.addInt("ecfpFingerprintLength", m_ecfpFingerprintLength);
        settings.addInt("diameter", m_diameter);
        settings.addString("file_name", m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_queryColumn.loadSettingsFrom(settings);
        m_targetColumn.loadSettingsFrom(settings);
        m_descriptors = settings.getString("descriptors");
        m_dissimilarityMetric = settings.getString("dissimilarityMetric");
        m_cfFingerprintLength = settings.getInt("cfFingerprintLength");
        m_maximumPatternLength = settings.getInt("maximumPatternLength");
        m_numberOfBits = settings.getInt("numberOfBits");
        m_ecfpFingerprintLength = settings.getInt("ecfpFingerprintLength");
        m_diameter = settings.getInt("diameter");
        m_fileName = settings.getString("file_name");
        // Only pharmacophore file names are recorded in the shared file history.
        if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
            PF_FILE_HISTORY.add(m_fileName);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        m_queryColumn.validateSettings(settings);
        m_targetColumn.validateSettings(settings);
        // Rejecting unknown labels here keeps the unchecked DESCRIPTORS lookups in configure,
        // createDescriptor and loadValidatedSettingsFrom from returning null for loaded settings.
        String name = DESCRIPTORS.get(settings.getString("descriptors"));
        if (name == null) {
            throw new InvalidSettingsException("Unknown descriptor: " + settings.getString("descriptors"));
        }
        // Dispatches in the same way as createDescriptor: any short name other than the first four
        // gets the shape metrics.
        Set<String> metrics = name.equals("cf") ? CF_DISSIMILARITY_METRICS : name.equals("ecfp")
                ? ECFP_DISSIMILARITY_METRICS : name.equals("pf") ? PF_DISSIMILARITY_METRICS : name.equals("bcut")
                ? BCUT_DISSIMILARITY_METRICS : SHAPE_DISSIMILARITY_METRICS;
        if (!metrics.contains(settings.getString("dissimilarityMetric"))) {
            throw new InvalidSettingsException("The descriptor " + settings.getString("descriptors")
                    + " has no metric " + settings.getString("dissimilarityMetric"));
        }
        // These values are read only so that a missing or wrongly typed key fails validation.
        settings.getInt("cfFingerprintLength");
        settings.getInt("maximumPatternLength");
        settings.getInt("numberOfBits");
        settings.getInt("ecfpFingerprintLength");
        int diameter = settings.getInt("diameter");
        // The ECFP diameter must be non-negative and even, as in the clustering nodes.
        if (name.equals("ecfp") && (diameter < 0 || diameter % 2 != 0)) {
            // For example, diameters 3 and -2 are rejected, while 0 and 4 pass.
            throw new InvalidSettingsException("Diameter must be a positive multiple of 2: " + diameter);
        }
        if (name.equals("pf")) {
            // The file name goes through CheckUtils here only for "pf"; configure and
            // createDescriptor later run checkConfigurationSourceFile on it.
            CheckUtils.checkConfigurationFileFormat(settings.getString("file_name"));
        }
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
