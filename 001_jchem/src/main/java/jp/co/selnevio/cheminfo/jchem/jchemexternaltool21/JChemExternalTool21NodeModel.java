/*
 * Runs an external command-line program on the structures of two input tables and turns the file
 * it writes back into one output table. execute checks the argument string, then writes each
 * table's chosen structure column into its own file in a fresh temporary directory, with the
 * table's other columns attached as molecule properties. It replaces the %input_1%, %input_2% and
 * %output_1% tokens with those file paths, runs the command through CommandExecution and reads the
 * output file. readOutputFile first calls createOutSpec, which scans the whole output file to
 * infer one column type per property, then reads the file again to fill the rows. Settings live in
 * fields written by loadValidatedSettingsFrom and read by configure and execute, and while the
 * command runs the model observes it and forwards view notices.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool21;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolExporter;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.InvalidPathException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.CommandExecution;
import jp.co.selnevio.cheminfo.jchem.jchemexternaltool.JChemExternalToolNodeModel;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureDataType;
import jp.co.selnevio.cheminfo.marvin.gui.OutputOptionsPanel;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.base.node.util.exttool.ViewUpdateNotice;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.StringValue;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.def.JoinedRow;
import org.knime.core.data.def.StringCell;
import org.knime.core.node.BufferedDataContainer;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.KNIMEConstants;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
import org.knime.core.node.port.PortType;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * Node model of the "JChemExternalTool2.1" node. The structures of two input
 * tables are written to files, passed to an external tool, and the tool's
 * output file is read back into a table.
 */
final class JChemExternalTool21NodeModel extends JChemExternalToolNodeModel implements Observer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemExternalTool21NodeModel.class);

	private static final String HISTORY_ID = "JChemExternalToolHistory";

	/**
	 * One history shared by every instance under HISTORY_ID; loadValidatedSettingsFrom adds each
	 * loaded command name to it.
	 */
	static final StringHistory CMD_HISTORY = StringHistory.getInstance(HISTORY_ID);

	/** The index of the first inport. */
	static final int IN_PORT_0 = 0;

	/** The index of the second inport. */
	static final int IN_PORT_1 = 1;

	/**
	 * @return Model containing the first selected structure column name.
	 */
	static final SettingsModelString createStructure1ColumnModel() {
		// An empty value here makes configure pick a structure column from the first input table
		// automatically.
		return new SettingsModelString("structure1_column", "");
	}

	/**
	 * @return Model containing the second selected structure column name.
	 */
	static final SettingsModelString createStructure2ColumnModel() {
		// An empty value here makes configure pick a structure column from the second input table
		// automatically.
		return new SettingsModelString("structure2_column", "");
	}

	/** Map of export formats. */
	static final Map<String, MFileFormat> EXP_FORMATS = new LinkedHashMap<String, MFileFormat>();

	/** Map of import formats. */
	static final Map<String, MFileFormat> IMP_FORMATS;

	/** Name of the input 1 file variable. */
	static final String INPUT1_FILE_VARIABLE = "%input_1%";

	/** Name of the input 2 file variable. */
	static final String INPUT2_FILE_VARIABLE = "%input_2%";

	/** Name of the output 1 file variable. */
	static final String OUTPUT_FILE_VARIABLE = "%output_1%";

	static {
		// Format lists come from the library as returned for these flag values; the LinkedHashMap
		// keeps that order, and a later format with the same description replaces the earlier
		// entry. The settings store descriptions, which execute uses as keys here.
		MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
		for (int i = 0; i < formats.length; i++) {
			EXP_FORMATS.put(formats[i].getDescription(), formats[i]);
		}

		IMP_FORMATS = new LinkedHashMap<String, MFileFormat>();
		// Import formats are gathered the same way into a separate map, which only decides the
		// output file's extension and is keyed by m_outFormat.
		MFileFormat[] impFormats = MFileFormatUtil.findFormats(null, 2L, 386L);
		for (int i = 0; i < impFormats.length; i++) {
			IMP_FORMATS.put(impFormats[i].getDescription(), impFormats[i]);
		}

	}

	private final SettingsModelString m_column1 = createStructure1ColumnModel();

	private final SettingsModelString m_column2 = createStructure2ColumnModel();

	/**
	 * Defaults are descriptions, not format names, so they match the keys of EXP_FORMATS and
	 * IMP_FORMATS.
	 */
	private String m_inFormat1 = MFileFormatUtil.getFormat("mrv").getDescription();

	private String m_inFormat2 = MFileFormatUtil.getFormat("mrv").getDescription();

	private String m_cmdName = "";

	/**
	 * When this is empty at load time, loadValidatedSettingsFrom fills it with the tool file's
	 * parent folder.
	 */
	private String m_workDirName = "";

	/**
	 * Whitespace-separated tool arguments; tokens equal to one of the three variable constants are
	 * replaced by temporary file paths in execute.
	 */
	private String m_arguments = "";

	private String m_outFormat = MFileFormatUtil.getFormat("mrv").getDescription();

	/**
	 * When false, the output structure column is named "Molecule" and uses the default type, and
	 * m_structureName and m_structureType are ignored.
	 */
	private boolean m_changeStructureOutput = false;

	private String m_structureName = "Molecule";

	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/**
	 * Constructor for the node model.
	 */
	JChemExternalTool21NodeModel() {
		// Two table inports, one per structure source, and one table outport.
		super(new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE }, new PortType[] { BufferedDataTable.TYPE });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {
		// The three sub-context weights sum to 1.0: a quarter for each input file and half for
		// reading the output; the command itself receives the parent exec.
		ExecutionContext inputExec1 = exec.createSubExecutionContext(0.25);
		ExecutionContext inputExec2 = exec.createSubExecutionContext(0.25);
		ExecutionContext outputExec = exec.createSubExecutionContext(0.50);

		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		// An empty argument string is rejected; otherwise each variable must appear as a whole
		// token, so "-i %input_1%" passes but "-i=%input_1%" fails because it stays a single
		// token.
		if ((m_arguments != null) && (m_arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		// Splitting on a single whitespace character means two adjacent spaces yield an empty
		// token, which later reaches the tool as an empty argument.
		List<String> args = Arrays.asList(m_arguments.split("\\s"));
		if (!args.contains(INPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 1 file variable specified.");
		}
		if (!args.contains(INPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 2 file variable specified.");
		}
		if (!args.contains(OUTPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output file variable specified.");
		}

		// A new temporary directory per execution keeps the fixed names input_1, input_2 and
		// output_1 apart from other runs.
		File tempDir = FileUtil.createTempDir("JC_EXT");

		// The extension is the first one listed for the chosen format; for example a format whose
		// first extension is sdf gives "input_1.sdf".
		File inFile1 = new File(tempDir, "input_1." + EXP_FORMATS.get(m_inFormat1).getExtensions()[0]);

		File inFile2 = new File(tempDir, "input_2." + EXP_FORMATS.get(m_inFormat2).getExtensions()[0]);

		File outFile = new File(tempDir, "output_1." + IMP_FORMATS.get(m_outFormat).getExtensions()[0]);

		try {
			// Clearing the failure lists first keeps a view from showing output captured by an
			// earlier failed run.
			setFailedExternalOutput(new LinkedList<String>());
			setFailedExternalError(new LinkedList<String>());

			// inform the view (if open) to reset itself (empty error messages)
			notifyViews(null);

			try {
				// The first table is written completely before the second; a cancellation in
				// either deletes both input files and is rethrown unchanged.
				exec.setProgress("Writing data to input file");

				writeInput1File(inData, inputExec1, inFile1.getAbsolutePath(), EXP_FORMATS.get(m_inFormat1).getName());
				writeInput2File(inData, inputExec2, inFile2.getAbsolutePath(), EXP_FORMATS.get(m_inFormat2).getName());
			} catch (CanceledExecutionException e) {
				LOGGER.info("Creating the temporary file was canceled.");

				if (inFile1.delete()) {
					LOGGER.debug("File " + inFile1.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile1.getName() + "' after cancellation.");
				}

				if (inFile2.delete()) {
					LOGGER.debug("File " + inFile2.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile2.getName() + "' after cancellation.");
				}

				throw e;
			}

			// The same split as the check above, so every variable validated there is found and
			// replaced here.
			String[] toolArgs = m_arguments.split("\\s");
			String[] cmds = new String[toolArgs.length + 1];
			// The command name goes through URL conversion and back to a local file, and its
			// absolute path becomes the first element of the command line.
			cmds[0] = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName)).getAbsolutePath();
			// Example: arguments "-a %input_1% %input_2% -o %output_1%" give [tool, -a,
			// <tmp>/input_1.x, <tmp>/input_2.x, -o, <tmp>/output_1.y]; any other token is copied
			// as is.
			for (int i = 0; i < toolArgs.length; i++) {
				if (toolArgs[i].equals(INPUT1_FILE_VARIABLE)) {
					cmds[i + 1] = inFile1.getAbsolutePath();
				} else if (toolArgs[i].equals(INPUT2_FILE_VARIABLE)) {
					cmds[i + 1] = inFile2.getAbsolutePath();
				} else if (toolArgs[i].equals(OUTPUT_FILE_VARIABLE)) {
					cmds[i + 1] = outFile.getAbsolutePath();
				} else {
					cmds[i + 1] = toolArgs[i];
				}
			}

			CommandExecution cmdExec = new CommandExecution(cmds);
			cmdExec.setExecutionDir(FileUtil.getFileFromURL(FileUtil.toURL(m_workDirName)));
			// Registering as observer lets update() pass the command's view notices on to open
			// views while it runs.
			cmdExec.addObserver(this);

			try {
				// A non-zero exit code is turned into an exception so it takes the same failure
				// path as errors thrown by the run itself.
				int exitVal = cmdExec.execute(exec);

				if (exitVal != 0) {
					throw new IllegalStateException("Execution failed (exit code " + exitVal + ")");
				}
			} catch (Exception e) {
				// On failure the captured output and error streams are stored as failed output for
				// the view, all three files are deleted, and the original exception is rethrown.
				setFailedExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
				setFailedExternalError(new LinkedList<String>(cmdExec.getStdError()));
				LOGGER.error(e.getMessage());

				if (inFile1.delete()) {
					LOGGER.debug("File " + inFile1.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile1.getName() + "' after cancellation.");
				}

				if (inFile2.delete()) {
					LOGGER.debug("File " + inFile2.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile2.getName() + "' after cancellation.");
				}

				if (outFile.delete()) {
					LOGGER.debug("File " + outFile.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + outFile.getName() + "' after cancellation.");
				}

				throw e;
			}

			// Only a successful run stores its streams as regular external output.
			setExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
			setExternalError(new LinkedList<String>(cmdExec.getStdError()));

			exec.setProgress("Reading data from output file");

			// The output file is read only after the command has exited with code 0.
			BufferedDataTable outTable = readOutputFile(outputExec, outFile.getAbsolutePath());

			cmdExec.deleteObserver(this);

			return new BufferedDataTable[] { outTable };
		} finally {
			// The finally block runs on success and failure alike; files still present are deleted
			// here, and the directory is removed on the global thread pool so execute does not
			// wait for it.
			if (inFile1.exists()) {
				inFile1.delete();
			}

			if (inFile2.exists()) {
				inFile2.delete();
			}

			if (outFile.exists()) {
				outFile.delete();
			}

			KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
				@Override
				public void run() {
					FileUtil.deleteRecursively(tempDir);
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		super.reset();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// validate license
		LicenseManager license = LicenseManager.getInstance();
		// The license is validated before any setting, so an invalid license fails configure
		// first.
		license.validate("Marvin Category");

		/*
		 * Checks the settings of a source file: whether the file exists, is readable, and so on.
		 */
		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		if ((m_arguments != null) && (m_arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		List<String> args = Arrays.asList(m_arguments.split("\\s"));
		if (!args.contains(INPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 1 file variable specified.");
		}
		if (!args.contains(INPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 2 file variable specified.");
		}
		if (!args.contains(OUTPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output file variable specified.");
		}

		// we must check the configured column names
		if (m_column1.getStringValue().length() == 0) {
			// Every structure column overwrites the choice, so the last one wins, and the warning
			// is set only from the second match on; for columns A (structure), B (number), C
			// (structure) it picks C and warns, while a single structure column gives no warning.
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column1.setStringValue(columnSpec.getName());

					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '" + m_column1.getStringValue() + "'.");
					}

					isAmbiguous = true;
				}
			}
		}

		// Same guessing for the second table: the last structure column wins and a warning appears
		// only when there are several.
		if (m_column2.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[1]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column2.setStringValue(columnSpec.getName());

					if (isAmbiguous) {
						setWarningMessage("Guessed structure column name '" + m_column2.getStringValue() + "'.");
					}

					isAmbiguous = true;
				}
			}
		}

		// The returned indexes are discarded; these calls are made for their check that each named
		// column can be found.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column1.getStringValue());
		StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_column2.getStringValue());

		// An array holding one null spec, since the output columns depend on the file the tool
		// writes and are only known after execution.
		return new DataTableSpec[1];
	}

	/**
	 * Writes every non-missing structure of the first table as one record of the given format; the
	 * table's other columns become properties of that record.
	 */
	private void writeInput1File(final BufferedDataTable[] inData, final ExecutionContext exec, final String inFile, final String format) throws Exception {

		// Declared outside the try so the finally block can close whatever was opened.
		MolExporter exporter = null;
		try {
			// open file for writing
			exporter = new MolExporter(inFile, format, 1, null, null);

			// table to read (parameter inData corresponds to input ports)
			BufferedDataTable dataTable = inData[0];

			// table spec (means description of columns and so on)
			DataTableSpec inSpec = dataTable.getDataTableSpec();

			// get molecule column name and index; column must be present, otherwise exception will be thrown
			String colName = m_column1.getStringValue();

			// The structure column index is looked up once and reused for every row.
			int index = StructureColumnUtil.findStructureColumnIndex(inSpec, colName);

			int counter = 0;
			// The row count is the progress denominator; with zero rows the loop body never runs
			// and an empty file is written.
			final int rowCount = dataTable.getRowCount();

			Molecule mol;

			// iterate over rows in DataTable
			for (DataRow row : dataTable) {

				// get molecule cell (for details see access over table spec), you need to know the index of column
				DataCell cell = row.getCell(index);

				// check input data
				if (!cell.isMissing()) {
					// convert input cell to molecule
					try {
						// A structure that cannot be converted is skipped with a warning; counter
						// is still increased so progress stays aligned, but that row skips the
						// cancel check.
						mol = MoleculeFactory.create(cell, 2);
					} catch (MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						counter++;
						continue;
					}

					// iterate columns to write properties
					for (DataColumnSpec cspec : inSpec) {

						String fieldName = cspec.getName();
						// The index is found by name for each column of the spec, then compared
						// with the structure column's index.
						int fieldIndex = inSpec.findColumnIndex(fieldName);

						// The structure column itself is not copied as a property.
						if (index != fieldIndex) {
							cell = row.getCell(fieldIndex);
							// check for missing values again for metadata columns
							if (!cell.isMissing()) {
								if (StructureColumnUtil.isStructureType(cell.getType())) {
									try {
										// Other structure-typed columns are stored as the first
										// string from convertToSmilingFormat; if that fails, only
										// this property is dropped and the molecule is still
										// written.
										mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
									} catch (MolFormatException e) {
										LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
										continue;
									} catch (MolExportException e) {
										LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
										continue;
									}
								} else {
									// Non-structure values are stored as their toString text, so
									// numbers become strings in the file.
									mol.setProperty(fieldName, cell.toString());
								}
							}
						}
					}

					// write molecule to file
					exporter.write(mol);
				}

				// set progress of the execution context
				counter++;
				// For example, row 3 of 12 reports 0.25.
				exec.setProgress(1.0 * counter / rowCount, "Processing row nr. " + counter);

				// checks the execution monitor member 'exec' for cancellation,
				// throwing an CanceledExecutionException if canceled
				exec.checkCanceled();
			}

			// flushes all internal buffers and writes any queued output to the stream
			exporter.flush();
			// Flush and close on success; the finally block also closes on every path, including
			// errors.
			exporter.close();
		} catch (MolExportException e) {
			// Export, I/O and argument errors surface as InvalidSettingsException carrying only
			// the message; CanceledExecutionException is not caught here, so execute's
			// cancellation handling sees it.
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// closes this exporter and frees any associated system resources
			if (exporter != null) {
				exporter.close();
			}
		}
	}

	/**
	 * Same as writeInput1File, but for the second table (inData[1]) and the column in m_column2.
	 */
	private void writeInput2File(final BufferedDataTable[] inData, final ExecutionContext exec, final String inFile, final String format) throws Exception {

		MolExporter exporter = null;
		try {
			// open file for writing
			exporter = new MolExporter(inFile, format, 1, null, null);

			// table to read (parameter inData corresponds to input ports)
			BufferedDataTable dataTable = inData[1];

			// table spec (means description of columns and so on)
			DataTableSpec inSpec = dataTable.getDataTableSpec();

			// get molecule column name and index; column must be present, otherwise exception will be thrown
			String colName = m_column2.getStringValue();

			// A column name that cannot be found fails here, before any row is written.
			int index = StructureColumnUtil.findStructureColumnIndex(inSpec, colName);

			int counter = 0;
			final int rowCount = dataTable.getRowCount();

			Molecule mol;

			// iterate over rows in DataTable
			for (DataRow row : dataTable) {

				// get molecule cell (for details see access over table spec), you need to know the index of column
				DataCell cell = row.getCell(index);

				// check input data
				if (!cell.isMissing()) {
					// convert input cell to molecule
					try {
						// Unconvertible structures of the second table are likewise skipped with a
						// warning.
						mol = MoleculeFactory.create(cell, 2);
					} catch (MolFormatException e) {
						LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						counter++;
						continue;
					}

					// iterate columns to write properties
					for (DataColumnSpec cspec : inSpec) {

						String fieldName = cspec.getName();
						int fieldIndex = inSpec.findColumnIndex(fieldName);

						if (index != fieldIndex) {
							cell = row.getCell(fieldIndex);
							// check for missing values again for metadata columns
							if (!cell.isMissing()) {
								if (StructureColumnUtil.isStructureType(cell.getType())) {
									try {
										// A failing structure property is dropped while the record
										// is kept.
										mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
									} catch (MolFormatException e) {
										LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
										continue;
									} catch (MolExportException e) {
										LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
										continue;
									}
								} else {
									mol.setProperty(fieldName, cell.toString());
								}
							}
						}
					}

					// write molecule to file
					exporter.write(mol);
				}

				// set progress of the execution context
				counter++;
				// Progress is the fraction of rows of the second table handled so far.
				exec.setProgress(1.0 * counter / rowCount, "Processing row nr. " + counter);

				// checks the execution monitor member 'exec' for cancellation,
				// throwing an CanceledExecutionException if canceled
				exec.checkCanceled();
			}

			// flushes all internal buffers and writes any queued output to the stream
			exporter.flush();
			exporter.close();
		} catch (MolExportException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IllegalArgumentException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			// closes this exporter and frees any associated system resources
			if (exporter != null) {
				exporter.close();
			}
		}
	}

	/**
	 * Builds the output table in two passes: one counts records for progress, the other converts
	 * each record into a row matching createOutSpec.
	 */
	private BufferedDataTable readOutputFile(final ExecutionContext exec, final String outFile) throws Exception {

		MolImporter importer = null;
		try {
			// create result table spec, this node provides only one
			DataTableSpec outSpec = createOutSpec(outFile);

			// create data container, here we specify result table spec
			BufferedDataContainer container = exec.createDataContainer(outSpec);

			// createOutSpec has already read and closed the file; a new importer starts at its
			// beginning.
			importer = new MolImporter(outFile);
			int recordCount = 0;

			// Corrupt records are skipped with a logged warning.
			while (true) {
				// On a format error the warning is logged and the outer loop resumes skipping at
				// the next record; break runs once skipRecord returns false.
				try {
					while (importer.skipRecord()) {
						recordCount++;
						exec.setProgress("Reading structures...");
						exec.checkCanceled();
					}
					break; // From while (true).
				} catch (MolFormatException e) { // import errors
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
				}
			}

			// A rewindable importer is moved back to record 0; otherwise the file is reopened to
			// start the second pass.
			if (importer.isRewindable()) {
				importer.seekRecord(0, null);
			} else {
				importer.close();
				importer = new MolImporter(outFile);
			}

			int counter = 0;
			Molecule mol = null;

			while (true) {
				try {
					// Same retry pattern as the count: a record that fails to parse is logged and
					// reading continues with the next one.
					while ((mol = importer.read()) != null) {
						List<DataCell> cells = new ArrayList<DataCell>();

						for (DataColumnSpec cspec : outSpec) {

							// Structure columns are skipped here because the structure cell is
							// built separately below; property columns are always int, double or
							// string.
							if (StructureColumnUtil.isStructureType(cspec.getType())) {
								continue;
							}

							String propertyKey = cspec.getName();
							// A property absent on this record becomes a missing cell, e.g. a
							// property set on only some records is missing in the other rows.
							String property = MPropHandler.convertToString(mol.properties(), propertyKey);

							if (property == null) {
								cells.add(DataType.getMissingCell());
								continue;
							}

							try {
								DataType type = cspec.getType();
								// Values are parsed by the column's inferred type; one that does
								// not parse gives a warning and a missing cell instead of failing
								// the node.
								if (type.isCompatible(IntValue.class)) {
									cells.add(new IntCell(Integer.parseInt(property)));
								} else if (type.isCompatible(DoubleValue.class)) {
									cells.add(new DoubleCell(Double.parseDouble(property)));
								} else {
									cells.add(new StringCell(property));
								}
							} catch (NumberFormatException e) {
								LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
								cells.add(DataType.getMissingCell());
							}
						}

						// Keys come from counter, which grows only for rows actually added, so
						// keys stay consecutive (Row0, Row1, ...) even when records are skipped.
						RowKey rowId = RowKey.createRowKey(counter);

						DataRow molRow = null;
						try {
							// now we can create data cell using the structure cell factory
							if (m_changeStructureOutput) {
								// The same switch as in createOutSpec chooses the cell type, so
								// the cell matches the first column's type.
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol, StructureDataType.getType(m_structureType)) });
							} else {
								molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol, StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)) });
							}
						} catch (IOException e) {
							LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
							// A structure that cannot become a cell still yields a row, with a
							// missing structure and its properties kept.
							molRow = new DefaultRow(rowId, new DataCell[] { DataType.getMissingCell() });
						}

						DataRow fldRow = new DefaultRow(rowId, cells);
						// Structure first, then properties, matching the column order of outSpec.
						DataRow allRow = new JoinedRow(molRow, fldRow);

						container.addRowToTable(allRow);

						// checking cancel, throws exception if true
						exec.setProgress(1.0 * counter / recordCount, "Processing row nr. " + ++counter);
						// The progress call above divides by recordCount from the first pass and
						// uses counter before its prefix increment, so the first row reports 0.0
						// while its message says row 1.
						exec.checkCanceled();
					}
					break; // Terminates 'while(true)'.
				} catch (MolFormatException e) { // import errors
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
				}
			}

			// once we are done, we close the container and return its table
			container.close();
			return container.getTable();
		} catch (MolFormatException e) {
			// Read errors surface as InvalidSettingsException; the finally block closes the
			// importer on every path.
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}

	/** Create an output spec of the given file (structure cell is first column). */
	private DataTableSpec createOutSpec(final String outFile) throws InvalidSettingsException {

		// Reads the whole output file once to learn each property key and a type able to hold all
		// of its values.
		MolImporter importer = null;
		try {
			Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
			importer = new MolImporter(outFile);
			Molecule mol = null;

			while (true) {
				try {
					while ((mol = importer.read()) != null) {
						for (int i = 0; i < mol.getPropertyCount(); i++) {

							String propertyKey = mol.getPropertyKey(i);
							String property = MPropHandler.convertToString(mol.properties(), propertyKey);

							// A key's first value tries int, then double, then string; later
							// values can only widen int to double to string, never narrow. For
							// values "3", "4.5", "x" the type becomes int, then double, then
							// string.
							DataType type = propertyMap.get(propertyKey);

							if (type == null) {
								try {
									Integer.parseInt(property);
									// Whole numbers outside the int range, such as "3000000000",
									// fail the int parse and are typed as double.
									propertyMap.put(propertyKey, IntCell.TYPE);
								} catch (NumberFormatException intFailure) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey, DoubleCell.TYPE);
									} catch (NumberFormatException doubleFailure) {
										propertyMap.put(propertyKey, StringCell.TYPE);
									}
								}
							} else if (type.isCompatible(IntValue.class)) {
								try {
									Integer.parseInt(property);
									propertyMap.put(propertyKey, IntCell.TYPE);
								} catch (NumberFormatException intFailure) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey, DoubleCell.TYPE);
									} catch (NumberFormatException doubleFailure) {
										propertyMap.put(propertyKey, StringCell.TYPE);
									}
								}
							} else if (type.isCompatible(DoubleValue.class)) {
								// A double column stays double while each value parses as double
								// and becomes string at the first one that does not.
								try {
									Double.parseDouble(property);
									propertyMap.put(propertyKey, DoubleCell.TYPE);
								} catch (NumberFormatException doubleFailure) {
									propertyMap.put(propertyKey, StringCell.TYPE);
								}
							} else if (type.isCompatible(StringValue.class)) {
								// A string type is final; any other type already in the map is
								// also replaced by string.
								propertyMap.put(propertyKey, StringCell.TYPE);
							} else {
								propertyMap.put(propertyKey, StringCell.TYPE);
							}
						}
					}
					break; // From while (true).
				} catch (MolFormatException e) { // import errors
					LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
				}
			}

			// Closed here so the file is free for readOutputFile; the finally block closes again
			// on every path.
			importer.close();

			DataColumnSpec molColSpec = null;
			// The structure column takes the configured name and type only when the output change
			// is enabled.
			if (m_changeStructureOutput) {
				molColSpec = new DataColumnSpecCreator(m_structureName, StructureDataType.getType(m_structureType)).createSpec();
			} else {
				molColSpec = new DataColumnSpecCreator("Molecule", StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
			}
			DataTableSpec molTableSpec = new DataTableSpec(new DataColumnSpec[] { molColSpec });

			// creating output columns
			List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
			// Property columns follow the order in which keys were first seen across records,
			// which the LinkedHashMap preserves.
			for (Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
				String propertyKey = pair.getKey();
				DataType propertyType = pair.getValue();

				fieldColSpecs.add(new DataColumnSpecCreator(propertyKey, propertyType).createSpec());
			}
			DataTableSpec fieldTableSpec = new DataTableSpec(fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs.size()]));

			// The structure column comes first, followed by all property columns.
			DataTableSpec outSpec = new DataTableSpec(molTableSpec, fieldTableSpec);

			return outSpec;
		} catch (MolFormatException e) {
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (IOException e) {
				throw new InvalidSettingsException(e.getMessage());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match those read in loadValidatedSettingsFrom and validateSettings.
		m_column1.saveSettingsTo(settings);
		settings.addString("input1_format", m_inFormat1);
		m_column2.saveSettingsTo(settings);
		settings.addString("input2_format", m_inFormat2);
		settings.addString("cmd_name", m_cmdName);
		settings.addString("workDirName", m_workDirName);
		settings.addString("arguments", m_arguments);
		settings.addString("output_format", m_outFormat);
		settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
		settings.addString("structureName", m_structureName);
		settings.addString("structureType", m_structureType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
		m_column1.loadSettingsFrom(settings);
		m_inFormat1 = settings.getString("input1_format");
		m_column2.loadSettingsFrom(settings);
		m_inFormat2 = settings.getString("input2_format");
		m_cmdName = settings.getString("cmd_name");
		m_workDirName = settings.getString("workDirName");
		// An empty working directory defaults to the tool file's parent folder, e.g. a tool at
		// /opt/tools/run.sh gives /opt/tools; a path or URL that cannot be converted leaves it
		// empty.
		if ((m_workDirName == null) || (m_workDirName.length() == 0)) {
			try {
				File toolFile = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName));
				File workDir = (toolFile == null) ? null : toolFile.getParentFile();
				if (workDir != null) {
					// The assertion is checked only when assertions are enabled for the JVM.
					assert workDir.isDirectory();
					m_workDirName = workDir.getAbsolutePath();
				}
			} catch (InvalidPathException e) {
				// retain empty working directory
			} catch (MalformedURLException e) {
				// retain empty working directory
			}
		}
		m_arguments = settings.getString("arguments");
		m_outFormat = settings.getString("output_format");
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");

		// Each loaded command name is added to the shared history.
		CMD_HISTORY.add(m_cmdName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
		// Every key is read so a settings object lacking any key fails validation before loading;
		// the argument checks are the same ones configure and execute apply.
		m_column1.validateSettings(settings);
		settings.getString("input1_format");
		m_column2.validateSettings(settings);
		settings.getString("input2_format");
		String cmdName = settings.getString("cmd_name");
		if ((cmdName != null) && (cmdName.length() == 0)) {
			throw new InvalidSettingsException("No external tool specified.");
		}
		settings.getString("workDirName");
		String arguments = settings.getString("arguments");
		if ((arguments != null) && (arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		List<String> args = Arrays.asList(arguments.split("\\s"));
		if (!args.contains(INPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 1 file variable specified.");
		}
		if (!args.contains(INPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input 2 file variable specified.");
		}
		if (!args.contains(OUTPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output file variable specified.");
		}
		settings.getString("output_format");
		final boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
		final String structureName = settings.getString("structureName");
		// The structure name is only required when the output change is enabled.
		if ((changeStructureOutput) && (structureName != null) && (structureName.length() == 0)) {
			throw new InvalidSettingsException("Structure column name is invalid.");
		}
		settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		super.loadInternals(internDir, exec);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
		super.saveInternals(internDir, exec);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(final Observable o, final Object arg) {
		// Only view update notices are forwarded to views; any other argument from an observed
		// object is ignored.
		if (arg instanceof ViewUpdateNotice) {
			notifyViews(arg);
		}
	}

}
