/*
 * Groups the molecules of one input structure column into batches and fuses each batch into a
 * single molecule, one output row per batch. The batch size is either taken directly from the
 * settings or derived from the input row count and a requested number of outputs, and a partly
 * filled batch is flushed on the last input row. The table-based execute also records which input
 * row keys went into each output row and gives that map to a hilite translator, which is saved
 * with the node internals and cleared on reset. A streaming operator runs the same grouping over
 * the whole input table but builds no hilite map.
 */
package jp.co.selnevio.cheminfo.jchem.fusefragments;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.util.CleanUtil;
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

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.streamable.PortObjectInput;
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;

/**
 * This is the model implementation of FuseFragments.
 */
final class FuseFragmentsNodeModel extends NodeModel {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(FuseFragmentsNodeModel.class);

	/**
	 * Index of the single input port; the dialog's column selector reads its spec from the same
	 * index.
	 */
	static final int IN_PORT = 0;

	static final SettingsModelString createStructureColumnModel() {
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * Only the exact value "fragsPerMol" selects fixed-size groups; any other value selects count
	 * mode.
	 */
	private String m_outputType = "fragsPerMol";

	private int m_fragsPerMol = 10;

	private int m_numOfFuseMols = 10;

	private boolean m_arrange = true;

	/**
	 * Column count for lattice arrangement; -1 means the dialog field was blank and is passed on
	 * unchanged to the arrangement call.
	 */
	private int m_columsNumber = -1;

	private final SettingsModelString m_column =
			createStructureColumnModel();

	/**
	 * Handler given to downstream nodes for the single output port.
	 */
	private final HiLiteHandler m_outHiLiteHdl;

	/**
	 * Links the output handler to the input handlers through a mapper from each output row key to
	 * its input row keys; it has no mapper until execute or loadInternals sets one.
	 */
	private final HiLiteTranslator m_hiLiteTrans;

	/**
	 * Constructor for the node model.
	 */
	FuseFragmentsNodeModel() {
		// One input table and one output table.
		super(1, 1);
		m_outHiLiteHdl = new DefaultHiLiteHandler();
		m_hiLiteTrans = new HiLiteTranslator(m_outHiLiteHdl);
	}

	/**
	 * Streaming counterpart of the table-based execute: same grouping, same row keys, but rows are
	 * pushed directly and no hilite map or progress is kept.
	 */
	private void execute(PortObjectInput inData, RowOutput outData, ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = (BufferedDataTable) inData.getPortObject();
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());
		int nrRowsPerMol;
		// In count mode the size is derived, for example 23 rows with 5 requested outputs gives
		// ceil(23/5) = 5 per group, so outputs hold 5, 5, 5, 5 and 3 molecules; requesting 50 is
		// capped to 23, giving groups of 1.
		if (m_outputType.equals("fragsPerMol")) {
			nrRowsPerMol = m_fragsPerMol;
		} else {
			// On an empty table the quotient below is 0/0, but the loop never runs, so that size
			// is never used.
			int rowCount = dataTable.getRowCount();
			int totalMolCount = Math.min(m_numOfFuseMols, rowCount);
			nrRowsPerMol = (int) Math.ceil((double) rowCount / totalMolCount);
		}
		int counter = 0;
		int recordCount = 0;
		List<Molecule> molList = new ArrayList<Molecule>();

		for (DataRow row : dataTable) {
			DataCell cell = row.getCell(index);
			// A missing cell becomes an empty molecule so it still takes a slot in its group; a
			// cell that fails to convert takes none and is only logged.
			if (!cell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(cell, 2);
					molList.add(mol);
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				} catch (LicenseException e) {
					// License failures are rethrown so they stop the run instead of being logged
					// like other per-row errors.
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				}
			} else {
				molList.add(new Molecule());
			}

			// Groups are counted in molecules, not rows: the group flushes when the list reaches a
			// multiple of the group size, or on the last input row so the remainder is not lost;
			// the empty check skips a flush when the last row failed to convert and nothing is
			// pending.
			if (!molList.isEmpty() && (molList.size() % nrRowsPerMol == 0
					|| recordCount == dataTable.getRowCount() - 1)) {
				Molecule mol = createFuseMolecule(molList, m_arrange,
						m_columsNumber);
				// Keys come from a counter starting at 0, the same sequence as in the table-based
				// execute.
				RowKey rowId = RowKey.createRowKey(counter);
				DataRow allRow = new DefaultRow(rowId,
						MrvCellFactory.createAdapterCell(mol));
				outData.push(allRow);

				molList.clear();
				counter++;

				// Cancellation is checked only after each output row.
				exec.checkCanceled();
			}
			recordCount++;
		}
		// Closing signals the end of the output stream.
		outData.close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		BufferedDataTable dataTable = inData[0];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

		DataTableSpec outSpec = createOutSpec();
		BufferedDataContainer container = exec.createDataContainer(outSpec);
		int nrRowsPerMol;
		if (m_outputType.equals("fragsPerMol")) {
			nrRowsPerMol = m_fragsPerMol;
		} else {
			int rowCount = dataTable.getRowCount();
			int totalMolCount = Math.min(m_numOfFuseMols, rowCount);
			nrRowsPerMol = (int) Math.ceil((double) rowCount / totalMolCount);
		}

		// Insertion-ordered so the hilite mapping follows output row order.
		Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
		int counter = 0;
		int recordCount = 0;
		List<Molecule> molList = new ArrayList<Molecule>();
		// Collects the keys of the input rows that contributed a molecule, including empty ones
		// for missing cells, to the current group.
		Set<RowKey> set = new LinkedHashSet<RowKey>();

		for (DataRow row : dataTable) {
			DataCell cell = row.getCell(index);
			if (!cell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(cell, 2);
					molList.add(mol);
					set.add(row.getKey());
				} catch (MolFormatException e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				} catch (LicenseException e) {
					throw e;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : "
							+ e.getMessage(), e);
				}
			} else {
				molList.add(new Molecule());
				set.add(row.getKey());
			}

			if (!molList.isEmpty() && (molList.size() % nrRowsPerMol == 0
					|| recordCount == dataTable.getRowCount() - 1)) {
				Molecule mol = createFuseMolecule(molList, m_arrange,
						m_columsNumber);
				RowKey rowId = RowKey.createRowKey(counter);
				DataRow allRow = new DefaultRow(rowId,
						MrvCellFactory.createAdapterCell(mol));
				container.addRowToTable(allRow);

				molList.clear();
				// The set is handed to the map and a new one is started, so no later group can add
				// keys to it.
				transMap.put(allRow.getKey(), set);
				set = new LinkedHashSet<RowKey>();
				
				// Progress is the share of input rows read so far; the pre-increment also advances
				// the key counter for the next output row.
				exec.setProgress((double) recordCount
						/ dataTable.getRowCount(), "Processing row nr. "
						+ ++counter);
				exec.checkCanceled();
			}
			recordCount++;
		}
		container.close();
		// Replaces any earlier mapper so hiliting an output row reaches exactly the input rows
		// fused into it.
		m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
		return new BufferedDataTable[] { container.getTable() };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// only the mapper must be removed / reset here
		if (m_hiLiteTrans != null) {
			// Drops the mapping because the output it describes no longer exists.
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec inSpecs[])
			throws InvalidSettingsException {
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Marvin Category");

		// guess structure column name if not set
		if (m_column.getStringValue().length() == 0) {
			// Becomes true once a first structure column is seen; each further match sets a
			// warning.
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					// Each matching column overwrites the previous guess, so with several
					// structure columns the last one is used and the warning names it.
					m_column.setStringValue(columnSpec.getName());
					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}
					isAmbiguous = true;
				}
			}
		}
		StructureColumnUtil.findStructureColumnIndex(inSpecs[0],
				m_column.getStringValue());
		// Output spec is built from constants alone, so configure and execute always report the
		// same single column.
		DataTableSpec outSpec = createOutSpec();
		return new DataTableSpec[] { outSpec };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// The whole input table is needed at once because count mode and last-row detection both
		// read the total row count before rows are processed.
		InputPortRole in = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		return new InputPortRole[] { in };
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Single output column "Molecule (Fuse)" holding Marvin adapter cells; input columns are not
	 * carried over.
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
		String columnName = "Molecule (Fuse)";
		outColSpecs.add(new DataColumnSpecCreator(columnName,
				MrvAdapterCell.RAW_TYPE).createSpec());
		DataTableSpec outSpec = new DataTableSpec(
				outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
		return outSpec;
	}

	private Molecule createFuseMolecule(List<Molecule> molList, boolean arrange,
			int columsNumber) {
		Molecule[] mols = molList.toArray(new Molecule[molList.size()]);
		if (arrange) {
			// The rounded literal passes 2 to the arrangement call; the column count is the
			// configured value, -1 when left blank.
			CleanUtil.arrangeMolecules(mols, (int) Math.round(1.54),
					columsNumber);
		}

		// Each group molecule is fused into a fresh empty molecule, so the result holds all of
		// them as one structure.
		Molecule bufMol = new Molecule();
		for (int i = 0; i < mols.length; i++) {
			bufMol.fuse(mols[i], false);
		}
		return bufMol;
	}

	@Override
	protected void setInHiLiteHandler(final int inIndex,
			final HiLiteHandler hiLiteHdl) {
		// Handlers from an earlier connection are dropped before the new one is attached, so the
		// translator links to at most the latest input handler.
		if (m_hiLiteTrans != null) {
			// Handlers from an earlier connection are dropped before the new
			// handler is attached.
			m_hiLiteTrans.removeAllToHiliteHandlers();
		}
		if (hiLiteHdl != null) {
			m_hiLiteTrans.addToHiLiteHandler(hiLiteHdl);
		}
	}

	@Override
	protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
		return m_outHiLiteHdl;
	}

	@Override
	public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}
			
			@Override
			public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec) throws Exception {
				PortObjectInput in = (PortObjectInput) inputs[0];
				RowOutput out = (RowOutput) outputs[0];
				// Delegates to the streaming execute with the casted port input and row output.
				FuseFragmentsNodeModel.this.execute(in, out, exec);
			}
		};
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Writes the same keys the dialog and validateSettings use.
		settings.addString("outputType", m_outputType);
		settings.addInt("fragsPerMol", m_fragsPerMol);
		settings.addInt("numOfFuseMols", m_numOfFuseMols);
		settings.addBoolean("arrange", m_arrange);
		settings.addInt("columsNumber", m_columsNumber);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Reads without defaults, so every key must already have passed validateSettings.
		m_outputType = settings.getString("outputType");
		m_fragsPerMol = settings.getInt("fragsPerMol");
		m_numOfFuseMols = settings.getInt("numOfFuseMols");
		m_arrange = settings.getBoolean("arrange");
		m_columsNumber = settings.getInt("columsNumber");
		m_column.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Each read without default throws if its key is absent, which rejects incomplete
		// settings.
		settings.getString("outputType");
		settings.getInt("fragsPerMol");
		settings.getInt("numOfFuseMols");
		boolean arrange = settings.getBoolean("arrange");
		int columsNumber = settings.getInt("columsNumber");
		// Zero columns is refused only when arrangement is on; -1 and other values pass.
		if (arrange && columsNumber == 0) {
			throw new InvalidSettingsException(
					"Number of colums must be 1 or greater.");
		}
		m_column.validateSettings(settings);
	}

	private static final String FILE_NAME = "fuseFragmentsHiLiteInternals.xml";

	private static final String CFGKEY_HILITE = "fuseFragmentsHiLite";

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		// Reads back the hilite map written by saveInternals from the same file name.
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);
		try {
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
		Config config = new NodeSettings(CFGKEY_HILITE);
		DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans
				.getMapper();
		// With no mapper, as when the node was never executed, an empty config is still written so
		// the file exists.
		if (mapper != null) {
			mapper.save(config);
		}
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

}
