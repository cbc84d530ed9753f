/*
 * Clusters the molecules of one structure column by sphere exclusion and appends two integer
 * columns to the input table: a cluster index and a flag marking the cluster's representative.
 * execute parses each non-missing structure, keeps its largest fragment, fingerprints it with the
 * chosen descriptor and dissimilarity metric, runs adaptive or fixed-radius clustering, and stores
 * the results per row key in two maps. The column rearranger reads those maps for every input row;
 * configure builds the same rearranger only for its output spec. Settings live in plain fields
 * saved and loaded under fixed keys, after validateSettings has checked cluster counts, radius,
 * ECFP diameter and the pharmacophore file.
 */
package jp.co.selnevio.cheminfo.jchem.sphereexclusion;

import chemaxon.calculations.hydrogenize.Hydrogenize;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import com.chemaxon.calculations.common.ProgressObservers;
import com.chemaxon.clustering.common.Cluster;
import com.chemaxon.clustering.common.IDBasedSingleLevelClustering;
import com.chemaxon.clustering.common.MolInput;
import com.chemaxon.clustering.common.MolInputBuilder;
import com.chemaxon.clustering.sphex.SphereExclusion;
import com.chemaxon.descriptors.fingerprints.cfp.CfpComparator;
import com.chemaxon.descriptors.fingerprints.cfp.CfpGenerator;
import com.chemaxon.descriptors.fingerprints.cfp.CfpParameters;
import com.chemaxon.descriptors.fingerprints.ecfp.EcfpAtomTypizers;
import com.chemaxon.descriptors.fingerprints.ecfp.EcfpComparator;
import com.chemaxon.descriptors.fingerprints.ecfp.EcfpGenerator;
import com.chemaxon.descriptors.fingerprints.ecfp.EcfpParameters;
import com.chemaxon.descriptors.fingerprints.maccs.MaccsComparator;
import com.chemaxon.descriptors.fingerprints.maccs.MaccsGenerator;
import com.chemaxon.descriptors.fingerprints.maccs.MaccsParameters;
import com.chemaxon.descriptors.fingerprints.pf2d.PfComparator;
import com.chemaxon.descriptors.fingerprints.pf2d.PfGenerator;
import com.chemaxon.descriptors.fingerprints.pf2d.PfParameters;
import com.chemaxon.descriptors.metrics.BinaryMetrics;
import com.chemaxon.descriptors.metrics.FloatVectorMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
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
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * This is an implementation of the node model of the JKlustor Sphere Exclusion
 * clustering
 * 
 */
final class SphereExclusionNodeModel extends NodeModel {

	/**
	 * log4j logger.
	 **/
	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(SphereExclusionNodeModel.class);

	/**
	 * Key of the shared history of pharmacophore configuration file names.
	 */
	private static final String PF_HISTORY_ID = "PharmacophoreFingerprintHistory";

	/**
	 * One static history for all instances; loadValidatedSettingsFrom adds the file name to it
	 * whenever the pharmacophore descriptor is selected.
	 */
	static final StringHistory PF_FILE_HISTORY = StringHistory
			.getInstance(PF_HISTORY_ID);

	/**
	 * Port number of input data.
	 */
	static final int IN_PORT = 0;

	/**
	 * Source structure column.
	 * 
	 * @return the settings model
	 */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default means no column is chosen yet, which makes configure pick a structure
		// column by itself.
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * Maps the display name stored in m_descriptors to a short code; execute, configure and the
	 * validator branch on that code. The linked map keeps insertion order for listing.
	 */
	static final Map<String, String> DESCRIPTORS = new LinkedHashMap<String, String>();

	static {
		DESCRIPTORS.put("Chemical Fingerprints", "cf");
		DESCRIPTORS.put("ECFP", "ecfp");
		DESCRIPTORS.put("Pharmacophore Fingerprints", "pf");
		DESCRIPTORS.put("MACCS", "maccs");
	}

	/**
	 * Metric names for the three bit-based descriptor kinds. m_dissimilarityMetric must be a key
	 * here unless the pharmacophore descriptor is chosen.
	 */
	static final Map<String, BinaryMetrics> DISSIMILARITY_BINARY_METRIC = new LinkedHashMap<String, BinaryMetrics>();

	static {
		DISSIMILARITY_BINARY_METRIC.put("Tanimoto",
				BinaryMetrics.BINARY_TANIMOTO);
		DISSIMILARITY_BINARY_METRIC.put("Dice", BinaryMetrics.BINARY_DICE);
		DISSIMILARITY_BINARY_METRIC.put("Euclidean",
				BinaryMetrics.BINARY_EUCLIDEAN);
		DISSIMILARITY_BINARY_METRIC.put("Normalized Euclidean",
				BinaryMetrics.BINARY_EUCLIDEAN_NORMALIZED);
		DISSIMILARITY_BINARY_METRIC.put("Manhattan", BinaryMetrics.MANHATTAN);
		DISSIMILARITY_BINARY_METRIC.put("Normalized Manhattan",
				BinaryMetrics.MANHATTAN_NORMALIZED);
		DISSIMILARITY_BINARY_METRIC.put("Common",
				BinaryMetrics.BINARY_COMMONPART);
		DISSIMILARITY_BINARY_METRIC.put("Normalized Common",
				BinaryMetrics.BINARY_COMMONPART_NORMALIZED);
	}

	/**
	 * Metric names for the pharmacophore descriptor, whose comparator takes float-vector metrics;
	 * only "Tanimoto", "Euclidean" and "Manhattan" share their names with the binary map.
	 */
	static final Map<String, FloatVectorMetrics> DISSIMILARITY_FLOAT_METRIC = new LinkedHashMap<String, FloatVectorMetrics>();

	static {
		DISSIMILARITY_FLOAT_METRIC.put("Tanimoto",
				FloatVectorMetrics.TANIMOTO_HISTOGRAM);
		DISSIMILARITY_FLOAT_METRIC.put("Euclidean",
				FloatVectorMetrics.EUCLIDEAN);
		DISSIMILARITY_FLOAT_METRIC.put("Square of Euclidean",
				FloatVectorMetrics.EUCLIDEAN_SQR);
		DISSIMILARITY_FLOAT_METRIC.put("Manhattan", FloatVectorMetrics.MANHATTAN);
		DISSIMILARITY_FLOAT_METRIC.put("Uniform / maximum norm based",
				FloatVectorMetrics.MAXIMUM);
	}

	/**
	 * Sets of offered values, in ascending order.
	 */
	final static Set<Integer> FINGERPRINT_LENGTH = new LinkedHashSet<Integer>();
	final static Set<Integer> MAXIMUM_PATTERN_LENGTH = new LinkedHashSet<Integer>();
	final static Set<Integer> NUMBER_OF_BITS = new LinkedHashSet<Integer>();

	static {
		// From 256 to 2048 in steps of 32, giving 57 lengths.
		for (int i = 256; i <= 2048; i += 32)
			FINGERPRINT_LENGTH.add(i);
		// Pattern lengths and bits per pattern both range over 1 to 19.
		for (int i = 1; i <= 19; i++) {
			MAXIMUM_PATTERN_LENGTH.add(i);
			NUMBER_OF_BITS.add(i);
		}
	}

	/**
	 * "adaptive" selects adaptive clustering; any other value selects fixed-radius clustering.
	 */
	private String m_methodType = "adaptive";
	/**
	 * Used only in adaptive mode, as the first expected minimum cluster count.
	 */
	private int m_initialMinCC = 10;
	private int m_maxCC = 50;
	/**
	 * Used only in fixed-radius mode.
	 */
	private double m_radius = 0.5;

	/**
	 * Must be a key of DESCRIPTORS; the fields below apply only to their own descriptor kind.
	 */
	private String m_descriptors = "Chemical Fingerprints";
	private String m_dissimilarityMetric = "Tanimoto";
	private int m_cfFingerprintLength = 1024;
	private int m_maximumPatternLength = 7;
	private int m_numberOfBits = 3;
	private int m_ecfpFingerprintLength = 1024;
	private int m_diameter = 4;
	/**
	 * Pharmacophore configuration path, read as a URL in execute.
	 */
	private String m_fileName = "";

	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Results keyed by row key: filled in execute, read by the cell factory, emptied in reset.
	 * Rows absent from the maps get missing cells.
	 */
	private final Map<RowKey, Integer> m_clusterIds = new LinkedHashMap<RowKey, Integer>();
	private final Map<RowKey, Integer> m_clusterCentroids = new LinkedHashMap<RowKey, Integer>();

	/**
	 * Constructor for the node model.
	 */
	SphereExclusionNodeModel() {
		// One input table and one output table.
		super(1, 1);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @throws Exception
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[IN_PORT];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		// Checks the configuration file before any row is parsed, so a bad path stops the node
		// without parsing the rows.
		if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			// check pf configuration file path
			CheckUtils.checkConfigurationSourceFile(m_fileName);
		}
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		// Parallel to the molecules added to inputBuilder: keys.get(i) is the row of clustering
		// input i.
		List<RowKey> keys = new ArrayList<RowKey>();
		MolInputBuilder inputBuilder = new MolInputBuilder();
		for (DataRow row : dataTable) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(cell, 2);
					mol.aromatize(1);
					// Removes explicit hydrogen atoms, so atom counts in the fragment comparison
					// below do not include hydrogens drawn as atoms.
					Hydrogenize.convertExplicitHToImplicit(mol);
					// cluster on the largest fragment only
					Molecule[] frags = mol.convertToFrags();
					// Strict greater-than keeps the earliest of equal fragments: sizes 12, 3, 12
					// choose the first.
					Molecule largestFrag = frags[0];
					for (int i = 1; i < frags.length; i++) {
						if (frags[i].getAtomCount() > largestFrag
								.getAtomCount())
							largestFrag = frags[i];
					}
					inputBuilder.addMolecule(largestFrag);
					// The key is added only after addMolecule returns, so a failing molecule never
					// shifts the index alignment with keys.
					keys.add(row.getKey());
				} catch (final MolFormatException me) {
					// A row that cannot be parsed is logged and skipped; it gets no map entry and
					// so missing output cells.
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ me.getMessage(), me);
				} catch (final LicenseException le) {
					// Caught before the general Exception clause so a license failure stops
					// execution instead of being logged per row.
					throw le;
				} catch (final Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				}
			}
			// Checked for every row, missing structures included.
			exec.checkCanceled();
		}

		// Codes other than cf, ecfp and pf fall through to MACCS, whose generator takes no
		// parameters.
		MolInput input = null;
		if (DESCRIPTORS.get(m_descriptors).equals("cf")) {
			CfpGenerator gen = new CfpParameters.Builder()
					.length(m_cfFingerprintLength).bondCount(
							m_maximumPatternLength).bitsPerPattern(
							m_numberOfBits).build().getDescriptorGenerator();
			CfpComparator comp = gen
					.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC
							.get(m_dissimilarityMetric));
			input = inputBuilder.build(gen, comp);
		} else if (DESCRIPTORS.get(m_descriptors).equals("ecfp")) {
			EcfpGenerator gen = new EcfpParameters.Builder().atomTypizer(
					EcfpAtomTypizers.ECFP).length(m_ecfpFingerprintLength)
					.diameter(m_diameter).build().getDescriptorGenerator();
			EcfpComparator comp = gen
					.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC
							.get(m_dissimilarityMetric));
			input = inputBuilder.build(gen, comp);
		} else if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			// The path is turned into a URL, then a local file whose whole text is the XML
			// configuration; read errors arrive as InvalidSettingsException.
			PfGenerator gen = new PfParameters.Builder().xmlConfig(
					getXMLString(FileUtil.getFileFromURL(FileUtil
							.toURL(m_fileName)))).build()
					.getDescriptorGenerator();
			// Uses the float-vector metric map, unlike the other three branches.
			PfComparator comp = gen.forFloatMetrics(DISSIMILARITY_FLOAT_METRIC
					.get(m_dissimilarityMetric));
			input = inputBuilder.build(gen, comp);
		} else {
			MaccsGenerator gen = new MaccsParameters.Builder().build()
					.getDescriptorGenerator();
			MaccsComparator comp = gen
					.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC
							.get(m_dissimilarityMetric));
			input = inputBuilder.build(gen, comp);
		}
		IDBasedSingleLevelClustering clus = null;
		if (m_methodType.equals("adaptive"))
			clus = SphereExclusion.adaptiveSPHEX(m_initialMinCC, m_maxCC,
					input, ProgressObservers.nullProgressObserver());
		else
			clus = SphereExclusion.fixedSPHEX(m_radius, input,
					ProgressObservers.nullProgressObserver());
		// input.size() matches keys.size() because both grow only together.
		for (int i = 0; i < input.size(); i++) {
			// The cluster id is the 0-based position of the molecule's cluster in clus.clusters();
			// a molecule whose cluster is third in that list gets 2.
			m_clusterIds.put(keys.get(i), clus.clusters().indexOf(
					clus.clusterOf(i).get()));
			// Flag 1 when the cluster's representant, an input index, equals i; e.g. if molecule 7
			// represents its cluster, row 7 gets 1 and its members get 0.
			m_clusterCentroids
					.put(
							keys.get(i),
							((Integer) ((Cluster) clus.clusterOf(i).get())
									.representant()).intValue() == i ? 1 : 0);
			exec.checkCanceled();
		}
		// Rebuilt from the current spec; its cell factory reads the maps just filled.
		ColumnRearranger rearranger = createColumnRearranger(inSpec);
		BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable,
				rearranger, exec);
		return new BufferedDataTable[] { outTable };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Drops earlier results so stale ids are not shown for the next run.
		m_clusterIds.clear();
		m_clusterCentroids.clear();
	}

	/**
	 * {@inheritDoc}
	 */

	@Override
	protected DataTableSpec[] configure(DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// validate the JKlustor license
		LicenseManager license = LicenseManager.getInstance();
		// The license is checked before any setting or column is examined.
		license.validate("JKlustor Category");
		if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			// check pf configuration file path
			CheckUtils.checkConfigurationSourceFile(m_fileName);
		}
		// With no column set, the loop keeps overwriting the choice, so the last structure column
		// wins; the warning is set once a second one appears. Columns A and B give B, with a
		// warning naming B.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		// Only the spec is used here, so the result maps may still be empty.
		ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
		return new DataTableSpec[] { rearranger.createSpec() };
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

	/**
	 * Reads the whole file char by char with the platform default charset; missing-file and read
	 * errors become InvalidSettingsException with the original message, and close errors are
	 * ignored.
	 */
	private String getXMLString(File file) throws InvalidSettingsException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			int c;
			StringBuilder sb = new StringBuilder();
			while ((c = br.read()) != -1)
				sb.append((char) c);
			return sb.toString();
		} catch (FileNotFoundException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (final IOException ioe) {
			}
		}
	}

	/**
	 * Create the rearranger from the configured parameters.
	 * 
	 * @param spec
	 *            the original table specification
	 * @return the description of the new columns
	 * @throws InvalidSettingsException
	 *             if the settings are not valid
	 */
	private ColumnRearranger createColumnRearranger(final DataTableSpec spec)
			throws InvalidSettingsException {
		// Throws InvalidSettingsException when the configured column cannot be resolved, which
		// makes configure fail too.
		final int index = StructureColumnUtil.findStructureColumnIndex(spec,
				m_column.getStringValue());

		// create a column rearranger to append the two columns to the input
		// table
		ColumnRearranger result = new ColumnRearranger(spec);

		final List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
		// If the input already has a column of either name, getUniqueColumnName returns a
		// different, unused name.
		String columnName1 = "Cluster_ID";
		String columnName2 = "Cluster_Centroid";

		// create the new columns
		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec
				.getUniqueColumnName(spec, columnName1), IntCell.TYPE)
				.createSpec());
		appendSpecs.add(new DataColumnSpecCreator(DataTableSpec
				.getUniqueColumnName(spec, columnName2), IntCell.TYPE)
				.createSpec());
		// Order matters: getCells returns the id cell first and the centroid cell second.
		final DataColumnSpec[] newColSpecs = appendSpecs
				.toArray(new DataColumnSpec[appendSpecs.size()]);

		// the cell factory looks up the cluster results for each row
		AbstractCellFactory cellFactory = new AbstractCellFactory(newColSpecs) {

			@Override
			public DataCell[] getCells(final DataRow row) {

				List<DataCell> cells = new ArrayList<DataCell>();

				DataCell structureCell = row.getCell(index);

				// A missing structure never entered the clustering, so both appended cells are
				// missing without any map lookup.
				if (structureCell.isMissing()) {
					for (int i = 0; i < getColumnSpecs().length; i++)
						cells.add(DataType.getMissingCell());
					return cells.toArray(new DataCell[cells.size()]);
				}

				// No entry means the row failed to parse or no execute has filled the maps yet.
				Integer clusterId = m_clusterIds.get(row.getKey());
				if (clusterId == null)
					cells.add(DataType.getMissingCell());
				else
					cells.add(new IntCell(clusterId));

				Integer clusterCentroid = m_clusterCentroids.get(row.getKey());
				if (clusterCentroid == null)
					cells.add(DataType.getMissingCell());
				else
					cells.add(new IntCell(clusterCentroid));

				return cells.toArray(new DataCell[cells.size()]);
			}
		};

		// The new columns go after all input columns, which stay unchanged.
		result.append(cellFactory);
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {

		// These keys must match those read in loadValidatedSettingsFrom and validateSettings.
		settings.addString("methodType", m_methodType);
		settings.addInt("initialMinCC", m_initialMinCC);
		settings.addInt("maxCC", m_maxCC);
		settings.addDouble("radius", m_radius);
		settings.addString("descriptors", m_descriptors);
		settings.addString("dissimilarityMetric", m_dissimilarityMetric);
		settings.addInt("cfFingerprintLength", m_cfFingerprintLength);
		settings.addInt("maximumPatternLength", m_maximumPatternLength);
		settings.addInt("numberOfBits", m_numberOfBits);
		settings.addInt("ecfpFingerprintLength", m_ecfpFingerprintLength);
		settings.addInt("diameter", m_diameter);
		settings.addString("file_name", m_fileName);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Only methodType and radius fall back to defaults when absent; the other keys are read
		// without defaults, so a missing one throws.
		m_methodType = settings.getString("methodType", "adaptive");
		m_initialMinCC = settings.getInt("initialMinCC");
		m_maxCC = settings.getInt("maxCC");
		m_radius = settings.getDouble("radius", 0.5);
		m_descriptors = settings.getString("descriptors");
		m_dissimilarityMetric = settings.getString("dissimilarityMetric");
		m_cfFingerprintLength = settings.getInt("cfFingerprintLength");
		m_maximumPatternLength = settings.getInt("maximumPatternLength");
		m_numberOfBits = settings.getInt("numberOfBits");
		m_ecfpFingerprintLength = settings.getInt("ecfpFingerprintLength");
		m_diameter = settings.getInt("diameter");
		m_fileName = settings.getString("file_name");
		// The history records the file name only for the pharmacophore descriptor.
		if (DESCRIPTORS.get(m_descriptors).equals("pf"))
			PF_FILE_HISTORY.add(m_fileName);
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		String methodType = settings.getString("methodType", "adaptive");
		int initialMinCC = settings.getInt("initialMinCC");
		int maxCC = settings.getInt("maxCC");
		double radius = settings.getDouble("radius", 0.5);
		// Adaptive mode requires initialMinCC not above maxCC and maxCC not negative (min 10 with
		// max 5 is rejected); fixed mode requires a radius above zero.
		if (methodType.equals("adaptive")) {
			if (maxCC < initialMinCC)
				throw new InvalidSettingsException(
						"Minimum expected cluster count " + initialMinCC
								+ " must not be greater than expected maximum cluster count "
								+ maxCC);
			if (maxCC < 0)
				throw new InvalidSettingsException(
						"Maximum expected cluster count " + maxCC
								+ " must be a positive number.");
		} else if (radius <= 0d)
			throw new InvalidSettingsException("Sphere radius " + radius
					+ " must be a positive number.");
		String descriptors = settings.getString("descriptors");
		// Read and discarded so that settings lacking any of these keys fail validation.
		settings.getString("dissimilarityMetric");
		settings.getInt("cfFingerprintLength");
		settings.getInt("maximumPatternLength");
		settings.getInt("numberOfBits");
		settings.getInt("ecfpFingerprintLength");
		int diameter = settings.getInt("diameter");
		// For ECFP the diameter must be non-negative and even: 4 and 0 pass, 3 is rejected.
		if (DESCRIPTORS.get(descriptors).equals("ecfp")) {
			if (diameter < 0)
				throw new InvalidSettingsException(
						"Diameter must be a positive number: " + diameter);
			else if (diameter % 2 != 0)
				throw new InvalidSettingsException(
						"Diameter must be multiple of 2: " + diameter);
		}
		// Always required as a key; its format is checked only for the pharmacophore descriptor.
		String fileName = settings.getString("file_name");
		if (DESCRIPTORS.get(descriptors).equals("pf")) {
			CheckUtils.checkConfigurationFileFormat(fileName);
		}
		// Also checks the structure column setting through its settings model.
		m_column.validateSettings(settings);
	}

}
