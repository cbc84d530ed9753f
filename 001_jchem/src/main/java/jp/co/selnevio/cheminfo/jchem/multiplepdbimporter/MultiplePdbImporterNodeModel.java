/*
 * Reads every record from a list of PDB files and outputs one row per record, each holding the raw
 * record text in a PdbCell column named "MacroMolecule". The file list comes from the "file_names"
 * setting written by the dialog. validateSettings checks it before loadValidatedSettingsFrom
 * replaces the field. configure checks the license and the files, and builds the output spec,
 * which also confirms that every file is detected as PDB. Two ways of producing rows exist: the
 * batch execute reads the files twice to report progress, and the streaming operator pushes rows
 * in a single pass.
 */
package jp.co.selnevio.cheminfo.jchem.multiplepdbimporter;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MRecordParseException;
import chemaxon.marvin.io.MolExportException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;

import org.knime.bio.types.PdbCell;
import org.knime.bio.types.PdbCellFactory;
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
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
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
import org.knime.core.util.FileUtil;

/**
 * This class is the model for the MultiplePdbImporter node. Node reads multiple files from the given locations and makes
 * every protein to be loaded as new rows with PDB file format for proteins.
 */
final class MultiplePdbImporterNodeModel extends NodeModel {

	/**
	 * Starts empty. loadValidatedSettingsFrom replaces it with the fixed-size list returned by
	 * Arrays.asList.
	 */
	private List<String> m_fileNames = new ArrayList<>();

	/**
	 * Constructor for the node model.
	 */
	MultiplePdbImporterNodeModel() {
		// Zero input ports and one output port.
		super(0, 1);
	}

	/**
	 * Streaming version of execute, which the operator's runFinal calls. The input argument is not
	 * used, because rows come only from the configured files. Row keys come from a single counter
	 * that runs across all files. For example, files with 2 and 3 records give keys numbered 0
	 * through 4.
	 */
	private void execute(final RowInput inData, final RowOutput outData, final ExecutionContext exec) throws Exception {

		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException("No structure file location provided! Please enter a valid location.");
		}

		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}

		MolImporter importer = null;
		try {

			int counter = 0;

			for (String fileName : m_fileNames) {

				importer = new MolImporter(FileUtil.openInputStream(fileName));
				String pdb = null;
				// readRecordAsText returns one record unparsed, or null at the end of the file.
				// The text is stored as-is in a PdbCell.
				while ((pdb = importer.readRecordAsText()) != null) {
					RowKey rowId = RowKey.createRowKey(counter);
					DataRow row = new DefaultRow(rowId, new DataCell[] { PdbCellFactory.create(pdb) });
					outData.push(row);
					counter++;
					exec.checkCanceled();
				}
				importer.close();
			}
			outData.close();
		} catch (MolFormatException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (MRecordParseException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (MolExportException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (IOException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} finally {
			// Closes whichever importer was opened last, including one left open when an exception
			// escapes the loop.
			if (importer != null) {
				importer.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
			throws Exception {

		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException("No structure file location provided! Please enter a valid location.");
		}

		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}

		MolImporter importer = null;
		try {

			// Building the spec first opens each file and rejects any that is not detected as PDB,
			// before any rows are written.
			final DataTableSpec outSpec = createOutSpec();
			final BufferedDataContainer container = exec.createDataContainer(outSpec);
			int recordCount = 0;

			// First pass: counts the records in every file with skipRecord, so that the second
			// pass can report progress as a fraction. Each file is therefore opened and read
			// twice.
			for (String fileName : m_fileNames) {
				importer = new MolImporter(FileUtil.openInputStream(fileName));
				while (importer.skipRecord()) {
					recordCount++;
					exec.setProgress("Reading structures...");
					exec.checkCanceled();
				}
				importer.close();
			}

			int counter = 0;

			for (String fileName : m_fileNames) {

				importer = new MolImporter(FileUtil.openInputStream(fileName));
				String pdb = null;
				while ((pdb = importer.readRecordAsText()) != null) {
					RowKey rowId = RowKey.createRowKey(counter);
					DataRow row = new DefaultRow(rowId, new DataCell[] { PdbCellFactory.create(pdb) });
					container.addRowToTable(row);
					// The fraction uses counter before the pre-increment, while the message uses
					// it after. With 4 records, the first row reports 0/4 as "Processing row nr.
					// 1", and the last row reports 3/4 as "Processing row nr. 4".
					exec.setProgress(counter / (double) recordCount, "Processing row nr. " + ++counter);
					exec.checkCanceled();
				}
				importer.close();
			}

			container.close();

			return new BufferedDataTable[] { container.getTable() };
		} catch (MolFormatException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (MRecordParseException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (MolExportException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (IOException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
	}

	/**
	 * Checks if settings are correct.
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// The license check for "IO Category" comes first, so it runs before any file is examined.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("IO Category");

		if (m_fileNames != null && m_fileNames.size() == 0) {
			throw new InvalidSettingsException("No structure file location provided! Please enter a valid location.");
		}

		for (String fileName : m_fileNames) {
			CheckUtils.checkStructureSourceFile(fileName);
		}

		DataTableSpec outSpec = createOutSpec();

		return new DataTableSpec[] { outSpec };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {

		// Matches the zero input ports declared in the constructor.
		return new InputPortRole[0];
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {

		// The single output is not distributed, so the whole table comes from one operator rather
		// than from split partitions.
		OutputPortRole out = OutputPortRole.NONDISTRIBUTED;

		return new OutputPortRole[] { out };
	}

	/**
	 * Creates out spec.
	 * 
	 * @return DataTableSpec.
	 * @throws InvalidSettingsException when invalid settings are set.
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		// Opening a MolImporter on a stream detects the format, and any file not reported as "pdb"
		// rejects the whole configuration. If the constructor throws, the stream is closed here
		// because no importer owns it yet.
		MolImporter importer = null;
		try {

			for (String fileName : m_fileNames) {
				InputStream in = FileUtil.openInputStream(fileName);
				try {
					importer = new MolImporter(in);
				} catch (IOException | RuntimeException exc) {
					in.close();
					throw exc;
				}
				if (!importer.getFormat().equals("pdb")) {
					throw new InvalidSettingsException("Input file must be pdb file.");
				}
				importer.close();
			}

			// The output always has exactly one column, "MacroMolecule", of type PdbCell.
			final DataColumnSpec molColSpec = new DataColumnSpecCreator("MacroMolecule", PdbCell.TYPE).createSpec();

			final DataTableSpec outSpec = new DataTableSpec(new DataColumnSpec[] { molColSpec });

			return outSpec;
		} catch (MolFormatException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} catch (IOException exc) {
			throw new InvalidSettingsException(exc.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException exc) {
				throw new InvalidSettingsException(exc.getMessage());
			}
		}
	}

	@Override
	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo,
			final PortObjectSpec[] inSpecs) throws InvalidSettingsException {

		// The operator keeps no internals. runFinal casts the first output to a RowOutput and
		// passes a null input, since the node has no input port.
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}

			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)
					throws Exception {
				RowInput in = null;
				RowOutput out = (RowOutput) outputs[0];
				execute(in, out, exec);
			}
		};
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Stores the list under "file_names", the same key the dialog writes.
		settings.addStringArray("file_names", m_fileNames.toArray(new String[m_fileNames.size()]));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Called only after validateSettings succeeds. getStringArray without a default throws if
		// the key is absent.
		this.m_fileNames = Arrays.asList(settings.getStringArray("file_names"));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {

		// Rejects an empty list, then checks each path with checkStructureFileFormat. The
		// source-file check used in configure and execute is not applied at this stage.
		List<String> fileNames = Arrays.asList(settings.getStringArray("file_names"));

		if (fileNames != null && fileNames.size() == 0) {
			throw new InvalidSettingsException("No structure file location provided! Please enter a valid location.");
		}

		for (String fileName : fileNames) {
			CheckUtils.checkStructureFileFormat(fileName);
		}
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
	protected void saveInternals(final File internDir, final ExecutionMonitor exec)
			throws IOException, CanceledExecutionException {
	}
}
