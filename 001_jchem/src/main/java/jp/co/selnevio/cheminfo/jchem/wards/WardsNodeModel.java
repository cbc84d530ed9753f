/*
 * Groups input molecules by Ward's hierarchical clustering and appends one integer cluster id
 * column to the input table. execute reads structures from the chosen column and keeps each
 * molecule's largest fragment. It fingerprints them with the configured descriptor (chemical,
 * ECFP, pharmacophore from an XML file, or MACCS) and a matching dissimilarity metric, then runs
 * Lance-Williams clustering with Ward merges. It cuts the hierarchy at one level and stores each
 * row's cluster index in m_clusterIds, keyed by row key. The cell factory from
 * createColumnRearranger reads that map, so execute must fill it before the output table is built,
 * and reset empties it.
 */
package jp.co.selnevio.cheminfo.jchem.wards;

import chemaxon.calculations.hydrogenize.Hydrogenize;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import com.chemaxon.calculations.common.ProgressObservers;
import com.chemaxon.clustering.common.Cluster;
import com.chemaxon.clustering.common.IDBasedHierarchicClustering;
import com.chemaxon.clustering.common.MolInput;
import com.chemaxon.clustering.common.MolInputBuilder;
import com.chemaxon.clustering.common.SingleLevelClustering;
import com.chemaxon.clustering.wards.LanceWilliamsAlgorithm;
import com.chemaxon.clustering.wards.LanceWilliamsMerges;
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

final class WardsNodeModel extends NodeModel {
	
	private static final NodeLogger LOGGER = NodeLogger.getLogger(WardsNodeModel.class);
	
	private static final String PF_HISTORY_ID = "PharmacophoreFingerprintHistory";
	
	/**
	 * Shared by every instance; loadValidatedSettingsFrom adds the pharmacophore configuration
	 * file name here whenever that descriptor is selected.
	 */
	static final StringHistory PF_FILE_HISTORY = StringHistory.getInstance(PF_HISTORY_ID);

	static final int IN_PORT = 0;
	
    /**
     * Returns the settings model for the structure column
     * 
     * @return the settings model for the structure column
     */
    static final SettingsModelString createStructureColumnModel() {
        // The empty default makes configure pick a structure column on its own.
        return new SettingsModelString("structure_column", "");
    }
    
    /**
     * Maps display names to short codes ("cf", "ecfp", "pf", "maccs"); execute, configure and the
     * settings methods branch on the code, so m_descriptors must be one of these keys.
     */
    static final Map<String, String> DESCRIPTORS;
    
    /**
     * Metrics for the bit-string descriptors (chemical, ECFP, MACCS), looked up by
     * m_dissimilarityMetric in execute.
     */
    static final Map<String, BinaryMetrics> DISSIMILARITY_BINARY_METRIC;

    /**
     * Metrics used only for the pharmacophore descriptor, whose comparator works on float vectors.
     */
    static final Map<String, FloatVectorMetrics> DISSIMILARITY_FLOAT_METRIC;
    
    /**
     * Filled in the static block with 256, 288, ..., 2048, which is 57 values in steps of 32.
     */
    static final Set<Integer> FINGERPRINT_LENGTH;
    
    /**
     * Holds 1 through 19, like NUMBER_OF_BITS.
     */
    static final Set<Integer> MAXIMUM_PATTERN_LENGTH;
    
    static final Set<Integer> NUMBER_OF_BITS;
    
    /**
     * Target number of clusters; execute cuts the hierarchy at the level with the fewest clusters
     * that still has at least this many.
     */
    private int m_clusterCount = 3;
    
    private String m_descriptors = "Chemical Fingerprints";
    
    private String m_dissimilarityMetric = "Tanimoto";

    /**
     * Used only for chemical fingerprints; ECFP has its own length in m_ecfpFingerprintLength.
     */
    private int m_cfFingerprintLength = 1024;

    /**
     * Passed to the chemical fingerprint builder as its bond count.
     */
    private int m_maximumPatternLength = 7;

    /**
     * Passed to the chemical fingerprint builder as bits per pattern.
     */
    private int m_numberOfBits = 3;
    
    private int m_ecfpFingerprintLength = 1024;

    /**
     * For ECFP, validateSettings only accepts this value when it is non-negative and even.
     */
    private int m_diameter = 4;
    
    private String m_fileName = "";
    
    private final SettingsModelString m_column = createStructureColumnModel();
    
    /**
     * Row key to 0-based cluster index, filled in execute and read per row by the cell factory.
     * Rows without an entry get a missing cell.
     */
    private final Map<RowKey, Integer> m_clusterIds = new LinkedHashMap<RowKey, Integer>();
    
    WardsNodeModel() {
        // One input table and one output table.
        super(1, 1);
    }

    static {
    	DESCRIPTORS = new LinkedHashMap<String, String>();
    	DESCRIPTORS.put("Chemical Fingerprints", "cf");
    	DESCRIPTORS.put("ECFP", "ecfp");
    	DESCRIPTORS.put("Pharmacophore Fingerprints", "pf");
    	DESCRIPTORS.put("MACCS", "maccs");
    	
        DISSIMILARITY_BINARY_METRIC = new LinkedHashMap<String, BinaryMetrics>();
        DISSIMILARITY_BINARY_METRIC.put("Tanimoto", BinaryMetrics.BINARY_TANIMOTO);
        DISSIMILARITY_BINARY_METRIC.put("Dice", BinaryMetrics.BINARY_DICE);
        DISSIMILARITY_BINARY_METRIC.put("Euclidean", BinaryMetrics.BINARY_EUCLIDEAN);
        DISSIMILARITY_BINARY_METRIC.put("Normalized Euclidean", BinaryMetrics.BINARY_EUCLIDEAN_NORMALIZED);
        DISSIMILARITY_BINARY_METRIC.put("Manhattan", BinaryMetrics.MANHATTAN);
        DISSIMILARITY_BINARY_METRIC.put("Normalized Manhattan", BinaryMetrics.MANHATTAN_NORMALIZED);
        DISSIMILARITY_BINARY_METRIC.put("Common", BinaryMetrics.BINARY_COMMONPART);
        DISSIMILARITY_BINARY_METRIC.put("Normalized Common", BinaryMetrics.BINARY_COMMONPART_NORMALIZED);
        
        DISSIMILARITY_FLOAT_METRIC = new LinkedHashMap<String, FloatVectorMetrics>();
        DISSIMILARITY_FLOAT_METRIC.put("Tanimoto", FloatVectorMetrics.TANIMOTO_HISTOGRAM);
        DISSIMILARITY_FLOAT_METRIC.put("Euclidean", FloatVectorMetrics.EUCLIDEAN);
        DISSIMILARITY_FLOAT_METRIC.put("Square of Euclidean", FloatVectorMetrics.EUCLIDEAN_SQR);
        DISSIMILARITY_FLOAT_METRIC.put("Manhattan", FloatVectorMetrics.MANHATTAN);
        DISSIMILARITY_FLOAT_METRIC.put("Uniform / maximum norm based", FloatVectorMetrics.MAXIMUM);
        
        FINGERPRINT_LENGTH = new LinkedHashSet<Integer>();
        MAXIMUM_PATTERN_LENGTH = new LinkedHashSet<Integer>();
        NUMBER_OF_BITS = new LinkedHashSet<Integer>();
        for (int i = 256; i <= 2048; i +=32) {
        	FINGERPRINT_LENGTH.add(i);
        }
        for (int i = 1; i <= 19; i++) {
        	MAXIMUM_PATTERN_LENGTH.add(i);
        	NUMBER_OF_BITS.add(i);
        }
    }
    
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
		final BufferedDataTable dataTable = inData[IN_PORT];
		final DataTableSpec inSpec = dataTable.getDataTableSpec();
		
		// Checks the pharmacophore configuration file before any rows are read, so a bad file
		// fails early.
		if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			CheckUtils.checkConfigurationSourceFile(m_fileName);
		}

		final int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());

		// Parallel to the molecules added to inputBuilder: position i here is molecule i in the
		// built input. This alignment is needed when ids are assigned.
		List<RowKey> keys = new ArrayList<RowKey>();
		MolInputBuilder inputBuilder = new MolInputBuilder();
		for (final DataRow row : dataTable) {
			final DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(cell, 2);
					// Structures are aromatized and their explicit hydrogens made implicit before
					// fingerprinting, so molecules that differ only in these respects are treated
					// the same way.
					mol.aromatize(1);
					Hydrogenize.convertExplicitHToImplicit(mol);
					// only the largest fragment is clustered
					Molecule[] frags = mol.convertToFrags();
					Molecule largestFrag = frags[0];
					// Strict greater-than keeps the earliest of equally large fragments; with
					// fragments of 12, 3 and 12 atoms the first one is used.
					for (int i = 1; i < frags.length; i++) {
						if (frags[i].getAtomCount() > largestFrag.getAtomCount()) {
							largestFrag = frags[i];
						}
					}
					inputBuilder.addMolecule(largestFrag);
					
					// The key is added only after the molecule is added, so a failing row leaves
					// both lists unchanged and stays aligned.
					keys.add(row.getKey());
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
				}
			}
            
            // Cancellation is checked for every row, including rows with a missing structure cell.
            exec.checkCanceled();
		}
        
        MolInput input = null;
        
        // The final else covers "maccs" and any other code, so MACCS is the fallback descriptor.
        if (DESCRIPTORS.get(m_descriptors).equals("cf")) {
			CfpGenerator gen = new CfpParameters.Builder()
					.length(m_cfFingerprintLength)
					.bondCount(m_maximumPatternLength)
					.bitsPerPattern(m_numberOfBits)
					.build()
					.getDescriptorGenerator();
			// The comparator pairs the generator with the chosen metric; inputBuilder.build
			// fingerprints all collected molecules with it.
			CfpComparator comp = (CfpComparator) gen.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC.get(m_dissimilarityMetric));
			input = inputBuilder.build(gen, comp);
        } else if (DESCRIPTORS.get(m_descriptors).equals("ecfp")) {
			EcfpGenerator gen = new EcfpParameters.Builder()
					.atomTypizer(EcfpAtomTypizers.ECFP)
					.length(m_ecfpFingerprintLength)
					.diameter(m_diameter)
					.build()
					.getDescriptorGenerator();
			EcfpComparator comp = (EcfpComparator) gen.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC.get(m_dissimilarityMetric));
        	input = inputBuilder.build(gen, comp);
        } else if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
        	// The pharmacophore generator is configured from the full text of the XML file named
        	// by m_fileName, read through getXMLString.
        	PfGenerator gen = new PfParameters.Builder()
        			.xmlConfig(getXMLString(FileUtil.getFileFromURL(FileUtil.toURL(m_fileName))))
        			.build()
        			.getDescriptorGenerator();
        	PfComparator comp = (PfComparator) gen.forFloatMetrics(DISSIMILARITY_FLOAT_METRIC.get(m_dissimilarityMetric));
        	input = inputBuilder.build(gen, comp);
        } else {
        	MaccsGenerator gen = new MaccsParameters.Builder()
        			.build()
        			.getDescriptorGenerator();
        	MaccsComparator comp = (MaccsComparator) gen.forBinaryMetrics(DISSIMILARITY_BINARY_METRIC.get(m_dissimilarityMetric));
        	input = inputBuilder.build(gen, comp);
        }
        
        IDBasedHierarchicClustering clus = LanceWilliamsAlgorithm.cluster(input, new LanceWilliamsMerges.Wards(),
                ProgressObservers.nullProgressObserver());
        
        // Parallel arrays: counts[i] is the number of clusters when the hierarchy is cut at
        // levels[i].
        final double[] levels = clus.getPreferredAssigner().getDistinctClusterLevels();
        final int[] counts = clus.getPreferredAssigner().getClusterCountsForLevels();
        // No levels means there is no hierarchy to cut, for example when no row could be read.
        if (levels.length == 0) {
            // Nothing was clustered, so every row gets a missing cluster id.
            return new BufferedDataTable[] { exec.createColumnRearrangeTable(dataTable,
                    createColumnRearranger(inSpec), exec) };
        }
        
        // pick the level with the fewest clusters that still reaches the requested count
        double levelToPartition = levels[0];
        // Index 0 is the starting choice even if its count is below the target. Example: counts
        // 10, 6, 3, 1 with a target of 3 gives 6, then 3; 1 is skipped as too few, so the level
        // with 3 clusters is used.
        int partitionCount = counts[0];
        for (int i = 1; i < counts.length; i++) {
        	if (counts[i] >= m_clusterCount) {
        		if (counts[i] < partitionCount) {
        			levelToPartition = levels[i]; 
       				partitionCount = counts[i]; 
        		}
        	}
        }
        
    	SingleLevelClustering<Integer, ? extends Cluster<Integer>> partition =
    			clus.getPreferredAssigner().partition(levelToPartition);
		for (int i = 0; i < input.size(); i++) {
			// A row's id is the position of its cluster in partition.clusters(), so ids run from
			// 0. keys.get(i) maps molecule i back to its row.
			m_clusterIds.put(keys.get(i), partition.clusters().indexOf(partition.clusterOf(i).get()));
            exec.checkCanceled();
		}

		// Built only after m_clusterIds is filled, because its cell factory reads the map while
		// the output table is written.
		ColumnRearranger rearranger = createColumnRearranger(inSpec);
		final BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);
		
        return new BufferedDataTable[] { outTable};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// Clears the ids so a later configure or run never shows values from an earlier execution.
    	m_clusterIds.clear();
    }
    
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        LicenseManager license = LicenseManager.getInstance();

        // Configure fails unless this license category validates.
        license.validate("JKlustor Category");
        
		if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			CheckUtils.checkConfigurationSourceFile(m_fileName);
		}
		
		// With no column chosen, every structure-typed column overwrites the choice, so the last
		// one wins. A warning is set only from the second match on. Example: columns A
		// (structure), B (number), C (structure) select C and warn.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;

			for (final DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());

					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
					}

					isAmbiguous = true;
				}
			}
		}
		
		// The output spec comes from the same rearranger execute uses, so configure and execute
		// produce matching columns.
		ColumnRearranger rearranger = createColumnRearranger(inSpecs[IN_PORT]);
		return new DataTableSpec[] { rearranger.createSpec()};
	}	
	
	/**
	 * Reads the file one char at a time with the platform default charset. Open and read errors
	 * become InvalidSettingsException, and errors on close are ignored.
	 */
	private String getXMLString(File file) throws InvalidSettingsException {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			StringBuilder sb = new StringBuilder();
			int c;
			while ((c = br.read()) != -1) {
				sb.append((char) c);
			}
			return sb.toString();
		} catch (FileNotFoundException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
			}
		}
	}
    
    /**
     * Create the column rearranger.
     * 
     * @param spec
     *            the data table spec of the input table
     * @throws InvalidSettingsException
     */
    private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
        // The index is resolved once here and captured by the cell factory below; a structure
        // column that cannot be resolved makes this call fail.
        final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
        
        ColumnRearranger result = new ColumnRearranger(spec);

		List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();

        final String columnName = "Cluster_ID";
        // If "Cluster_ID" already exists, getUniqueColumnName gives a name that does not clash
        // with the input columns.
        appendSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(spec, columnName), IntCell.TYPE).createSpec());

        DataColumnSpec[] newColSpecs = appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
        
        result.append(new AbstractCellFactory(newColSpecs) {
            @Override
            public DataCell[] getCells(final DataRow row) {

            	List<DataCell> cells = new ArrayList<DataCell>();

            	final DataCell structureCell = row.getCell(index);
            	// A missing structure gives a missing cell for every appended column, currently
            	// one.
            	if (structureCell.isMissing()) {
                	for (int i = 0; i < getColumnSpecs().length; i++) {
                		cells.add(DataType.getMissingCell());
                	}
                	return cells.toArray(new DataCell[cells.size()]);
            	}

            	// Rows whose structure was present but skipped in execute, or that ran before
            	// execute filled the map, get a missing id.
            	final Integer clusterId = m_clusterIds.get(row.getKey());
            	if (clusterId == null) {
            		cells.add(DataType.getMissingCell());
            	} else {
            		cells.add(new IntCell(clusterId));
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
	protected void loadInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match the ones read in validateSettings and loadValidatedSettingsFrom.
		settings.addInt("clusterCount", m_clusterCount);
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
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_clusterCount = settings.getInt("clusterCount");
		m_descriptors = settings.getString("descriptors");
		m_dissimilarityMetric = settings.getString("dissimilarityMetric");
		m_cfFingerprintLength = settings.getInt("cfFingerprintLength");
		m_maximumPatternLength = settings.getInt("maximumPatternLength");
		m_numberOfBits = settings.getInt("numberOfBits");
		m_ecfpFingerprintLength = settings.getInt("ecfpFingerprintLength");
		m_diameter = settings.getInt("diameter");
		m_fileName = settings.getString("file_name");
		// Only pharmacophore settings record their file name in the shared history.
		if (DESCRIPTORS.get(m_descriptors).equals("pf")) {
			PF_FILE_HISTORY.add(m_fileName);
		}

		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		final int clusterCount = settings.getInt("clusterCount");
		// Zero passes this check; then every count meets the target, and execute picks the level
		// with the fewest clusters from index 1 on.
		if (clusterCount < 0) {
			throw new InvalidSettingsException("Number of clusters " + clusterCount + " must be a positive number.");
		}
		final String descriptors = settings.getString("descriptors");
		// These values are read only so that a missing key fails validation; they are not
		// range-checked.
		settings.getString("dissimilarityMetric");
		settings.getInt("cfFingerprintLength");
		settings.getInt("maximumPatternLength");
		settings.getInt("numberOfBits");
		settings.getInt("ecfpFingerprintLength");
		final int diameter = settings.getInt("diameter");
		// The diameter is checked only for ECFP. Example: 4 passes, 3 fails as odd, and -2 fails
		// as negative.
		if (DESCRIPTORS.get(descriptors).equals("ecfp")) {
			if (diameter < 0) {
				throw new InvalidSettingsException("Diameter must be a positive number: " + diameter);
			}
			if (diameter % 2 != 0) {
				throw new InvalidSettingsException("Diameter must be multiple of 2: " + diameter);
			}
		}
		final String fileName = settings.getString("file_name");
		if (DESCRIPTORS.get(descriptors).equals("pf")) {
			// The file format is checked only when the pharmacophore descriptor is chosen; other
			// descriptors ignore the file name.
			CheckUtils.checkConfigurationFileFormat(fileName);
		}

		m_column.validateSettings(settings);
	}
}
