/*
 * Runs a configured external program and turns the two structure files it writes into the node's
 * two output tables; the node has no input ports. The command, working directory, argument string,
 * the two file formats and the structure column options are node settings. validateSettings,
 * configure and execute each check that the argument string contains both output placeholders.
 * execute swaps each placeholder for a path in a fresh temp directory, runs the command, and reads
 * each file with readOutputFile. readOutputFile calls createOutSpec, which scans the whole file to
 * infer column types, and then reads the file again to fill the rows. update forwards progress
 * notices from the running command to the node views.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool02;

import chemaxon.formats.MFileFormat;
import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.marvin.io.MPropHandler;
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
import org.knime.core.node.port.PortType;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * External tool node model. It runs an external program and reads the two
 * structure files it writes into two output data tables.
 */
final class JChemExternalTool02NodeModel extends JChemExternalToolNodeModel
	implements Observer {

	private static final NodeLogger LOGGER = NodeLogger
			.getLogger(JChemExternalTool02NodeModel.class);

	private static final String HISTORY_ID = "JChemExternalToolHistory";

	/**
	 * Shared by every instance of this node; loadValidatedSettingsFrom adds each loaded command
	 * name to it.
	 */
	static final StringHistory CMD_HISTORY = StringHistory
			.getInstance(HISTORY_ID);

	/** Map contain supported import formats. */
	static final Map<String, MFileFormat> IMP_FORMATS = new LinkedHashMap<>();

	/** Keyword for the first (left) output file. */
	static final String OUTPUT1_FILE_VARIABLE = "%output_1%";
	/** Keyword for the second (right) output file. */
	static final String OUTPUT2_FILE_VARIABLE = "%output_2%";

	static {
		// Format descriptions become the map keys. The settings m_outFormat1 and m_outFormat2
		// store a description, and execute looks it up here. A later format with the same
		// description replaces an earlier one.
		MFileFormat[] formats = MFileFormatUtil.findFormats(null, 2L, 386L);
		for (int i = 0; i < formats.length; i++) {
			// The LinkedHashMap keeps the order that findFormats returned.
			IMP_FORMATS.put(formats[i].getDescription(), formats[i]);
		}
	}

	/** Executable file including full path. */
	private String m_cmdName = "";
	/** Working directory is used when executing command */
	private String m_workDirName = "";
	/**
	 * Command arguments for the external application. Space separated list of
	 * commands.
	 */
	private String m_arguments = "";
	
	/**
	 * Holds a format description, not an extension, because execute uses it as a key into
	 * IMP_FORMATS.
	 */
	private String m_outFormat1 = MFileFormatUtil.getFormat("mrv")
			.getDescription();
	private String m_outFormat2 = MFileFormatUtil.getFormat("mrv")
			.getDescription();

	/**
	 * While false, the structure column is named "Molecule" and uses
	 * OutputOptionsPanel.DEFAULT_TYPE, whatever m_structureName and m_structureType hold.
	 */
	private boolean m_changeStructureOutput = false;
	private String m_structureName = "Molecule";
	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;


	/**
	 * Constructor of the NodeModel.
	 */
	JChemExternalTool02NodeModel() {
		// No input ports and two table output ports, one for each file the tool writes.
		super(new PortType[] {},
				new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE });
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {

		// Each output file is read under its own sub-context worth half of the progress. The
		// command itself runs on the parent exec.
		ExecutionContext exec1 = exec.createSubExecutionContext(0.5);
		ExecutionContext exec2 = exec.createSubExecutionContext(0.5);

		// check tool source file
		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		// check arguments
		if (m_arguments != null && m_arguments.length() == 0) {
			// An empty argument string is rejected because it could not hold the two placeholders.
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		// Splitting on single whitespace characters means a placeholder is found only as a whole
		// token. For example, "-o %output_1%" matches, but "-o=%output_1%" does not.
		List<String> args = Arrays.asList(m_arguments.split("\\s"));
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 2 file variable specified.");
		}

		// create temp directory
		final File tempDir = FileUtil.createTempDir("JC_EXT");

		// The temp file takes the first extension of the chosen format, so a format whose first
		// extension is "mrv" gives output_1.mrv inside tempDir.
		final File outFile1 = new File(tempDir, "output_1."
				+ IMP_FORMATS.get(m_outFormat1).getExtensions()[0]);
		final File outFile2 = new File(tempDir, "output_2."
				+ IMP_FORMATS.get(m_outFormat2).getExtensions()[0]);

		try {

			// initialize everything which is necessary for reading and writing
			// files to the
			// external tool
			setFailedExternalOutput(new LinkedList<String>());
			// Both failure buffers are reset, and the views are then notified, before the command
			// starts.
			setFailedExternalError(new LinkedList<String>());
			notifyViews(null);

			// get argument string array
			String[] args1 = m_arguments.split("\\s");

			// set command arguments
			String[] cmds = new String[args1.length + 1];
			// set command name
			cmds[0] = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName))
					.getAbsolutePath();
			// set others
			for (int i = 0; i < args1.length; i++) {
				// Token i goes to cmds[i + 1] because cmds[0] holds the tool path. For example,
				// the arguments "-a %output_1% -b %output_2%" become [tool, -a,
				// <tempDir>/output_1.ext, -b, <tempDir>/output_2.ext].
				if (args1[i].equals(OUTPUT1_FILE_VARIABLE)) {
					cmds[i + 1] = outFile1.getAbsolutePath();
				} else if (args1[i].equals(OUTPUT2_FILE_VARIABLE)) {
					cmds[i + 1] = outFile2.getAbsolutePath();
				} else {
					cmds[i + 1] = args1[i];
				}
			}

			// execute command
			CommandExecution cmdExec = new CommandExecution(cmds);
			// The working directory passes through the same URL-to-file conversion as the command
			// path.
			cmdExec.setExecutionDir(FileUtil.getFileFromURL(FileUtil
					.toURL(m_workDirName)));

			// directly notify views on messages (needs to be registered before
			// start!)
			cmdExec.addObserver(this);

			try {
				// A non-zero exit code is turned into an exception, so it takes the same catch
				// path as a cancellation or a launch error.
				int exitVal = cmdExec.execute(exec);

				if (exitVal != 0) {
					throw new IllegalStateException("Execution failed"
							+ " (exit code " + exitVal + ")");
				}
			} catch (Exception e) {

				// The tool's stdout and stderr are kept as the failed-run output so they stay
				// visible after the error.
				setFailedExternalOutput(new LinkedList<String>(cmdExec
						.getStdOutput()));
				setFailedExternalError(new LinkedList<String>(cmdExec
						.getStdError()));

				// re-throw and finish this function
				LOGGER.error(e.getMessage());

				// Partial output files are removed before the exception goes up. A delete that
				// fails is only logged.
				if (outFile1.delete()) {
					LOGGER.debug("File " + outFile1.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + outFile1.getName()
							+ "' after cancellation.");
				}

				if (outFile2.delete()) {
					LOGGER.debug("File " + outFile2.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + outFile2.getName()
							+ "' after cancellation.");
				}

				// The original exception is rethrown, so the finally block below still runs.
				throw e;
			}

			// Only a successful run stores its streams as the regular external output.
			setExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
			setExternalError(new LinkedList<String>(cmdExec.getStdError()));

			// read output file
			exec.setProgress("Reading data from output file");
			// The files are read one after the other, each reporting progress through its own half
			// of the context.
			BufferedDataTable outTable1 = readOutputFile(exec1, outFile1.getAbsolutePath());
			BufferedDataTable outTable2 = readOutputFile(exec2, outFile2.getAbsolutePath());

			// stop views from being notified on new updates from the external
			// tool
			cmdExec.deleteObserver(this);

			return new BufferedDataTable[] { outTable1, outTable2 };

		} finally {

			// delete the output file
			if (outFile1.exists()) {
				// Runs on success and on failure, so output files do not stay in the temp
				// directory.
				outFile1.delete();
			}
			if (outFile2.exists()) {
				outFile2.delete();
			}

			// delete temp directory in the background
			KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
				@Override
				public void run() {
					// The temp directory is deleted on the global thread pool, so execute returns
					// without waiting for the deletion.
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
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {

		// check license
		LicenseManager license = LicenseManager.getInstance();
		// The license is validated before any setting is checked, so an unlicensed node fails
		// configure at once.
		license.validate("Marvin Category");

		// check tool source file
		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		// check arguments
		if (m_arguments != null && m_arguments.length() == 0) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		List<String> args = Arrays.asList(m_arguments.split("\\s"));
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 2 file variable specified.");
		}

		// Two null specs are returned because the columns depend on the properties found in files
		// that exist only after execution.
		return new DataTableSpec[2];
	}

	/**
	 * Reads an output file containing structures with data fields.
	 * 
	 * @param exec
	 *            Execution context used for progress monitoring.
	 * @param outFile
	 *            Filename of the output file.
	 * @return Reference to a buffered data table containing the records of the
	 *         input file.
	 * @throws Exception
	 *             Execution was canceled or a problem occurred during reading.
	 */
	private BufferedDataTable readOutputFile(ExecutionContext exec,
			String outFile) throws Exception {

		// The file is scanned three times: createOutSpec scans it to infer types, the first loop
		// below counts records for the progress bar, and the second loop builds the rows.
		MolImporter importer = null;
		try {

			DataTableSpec outSpec = createOutSpec(outFile);

			BufferedDataContainer container = exec.createDataContainer(outSpec);
			importer = new MolImporter(outFile);
			Molecule mol;

			// Determine # of records to be able to give a progressbar
			int recordCount = 0;
			while (true) {
				try {
					if (importer.skipRecord()) {
						recordCount++;
						exec.setProgress("Reading structures...");
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (MolFormatException e) {
					// A record that cannot be parsed is logged, and the counting loop goes on to
					// the next attempt.
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ e.getMessage(), e);
				}
			}

			// The second pass must start at record zero. A source that cannot seek is closed and
			// opened again.
			if (importer.isRewindable()) {
				importer.seekRecord(0, null);
			} else {
				// input not rewindable, reopen it
				importer.close();
				importer = new MolImporter(outFile);
			}

			int counter = 0;
			while (true) {
				try {
					if ((mol = importer.read()) != null) {

						// Fill up the table
						// First the data cells
						List<DataCell> cells = new ArrayList<DataCell>();

						// Property cells are built in the order of outSpec. The structure column
						// is skipped here, so the cells line up with the property part of the
						// spec.
						for (DataColumnSpec cspec : outSpec) {

							if (StructureColumnUtil.isStructureType(cspec.getType())) {
								// Don't write the structure at this point.
								continue;
							}

							String propertyKey = cspec.getName();
							String property = MPropHandler.convertToString(
									mol.properties(),
									propertyKey);

							// write property value into the data cell
							if (property == null) {
								// A property missing from this record becomes a missing cell
								// rather than an empty string.
								cells.add(DataType.getMissingCell());
							} else {

								try {
									DataType type = cspec.getType();
									// The cell class follows the column type that createOutSpec
									// inferred. A value that fails to parse as that type is logged
									// and stored as a missing cell.
									if (type.isCompatible(IntValue.class)) {
										cells.add(new IntCell(Integer
												.parseInt(property)));
									} else if (type
											.isCompatible(DoubleValue.class)) {
										cells.add(new DoubleCell(Double
												.parseDouble(property)));
									} else {
										cells.add(new StringCell(property));
									}
								} catch (NumberFormatException e) {
									LOGGER.warn("Record "
											+ importer.getRecordCount() + " : "
											+ e.getMessage(), e);
									cells.add(DataType.getMissingCell());
								}
							}
						}

						// structure data cell
						RowKey rowId = RowKey.createRowKey(counter);
						// Row keys come from counter, which counts only the molecules read
						// successfully, so skipped malformed records leave no gaps in the keys.
						DataRow molRow = null;
						try {
							// Same choice of structure type as in createOutSpec. If the structure
							// cell cannot be created, the row keeps a missing cell instead of
							// failing the run.
							if (m_changeStructureOutput)
								molRow = new DefaultRow(rowId,
										new DataCell[] { StructureCellFactory.create(
												mol,
												StructureDataType.getType(m_structureType)) });
							else
								molRow = new DefaultRow(rowId,
										new DataCell[] { StructureCellFactory.create(
												mol,
												StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)) });
						} catch (IOException e) {
							LOGGER.warn("Record " + importer.getRecordCount()
									+ " : " + e.getMessage(), e);
							molRow = new DefaultRow(rowId, new DataCell[] { DataType
									.getMissingCell() });
						}

						DataRow fldRow = new DefaultRow(rowId, cells);
						// Joining puts the structure column first and the properties after it,
						// matching the column order from createOutSpec.
						DataRow allRow = new JoinedRow(molRow, fldRow);

						container.addRowToTable(allRow);
						// Progress uses counter before it is incremented, while the message uses
						// the value after. With recordCount 4, the fractions are 0, 0.25, 0.5 and
						// 0.75 and the messages read rows 1 to 4. An empty file adds no rows, so
						// the division is never reached.
						exec.setProgress((double) counter / (double) recordCount,
								"Processing row nr. " + ++counter);
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ e.getMessage(), e);
				}
			}

			container.close();
			return container.getTable();
		} catch (MolFormatException e) {
			// Format and I/O errors reach the caller as InvalidSettingsException.
			throw new InvalidSettingsException(e.getMessage());
		} catch (IOException e) {
			throw new InvalidSettingsException(e.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}

	/**
	 * Creates the output specification. It also reveals the data type for the
	 * fields. It uses string fields as default and tries to determine integer
	 * or double format. Once an integer or double field is found to be a string
	 * field it stays a string field (no falling back from string field to
	 * integer or double field).
	 * 
	 * @param outFile
	 *            Filename of the output file.
	 * @return The result table specs.
	 * @throws InvalidSettingsException
	 *             An error occurred during reading.
	 */
	private DataTableSpec createOutSpec(String outFile)
			throws InvalidSettingsException {

		// Each property key's type moves only toward the less specific type, from Int to Double to
		// String, as each record is seen. For example, the values "12", then "12.5", then "abc"
		// for one key give Int, then Double, then String.
		MolImporter importer = null;
		try {
			Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
			importer = new MolImporter(outFile);
			Molecule mol;

			while (true) {
				try {
					if ((mol = importer.read()) != null) {
						for (int i = 0; i < mol.getPropertyCount(); i++) {
							String propertyKey = mol.getPropertyKey(i);

							String property = MPropHandler.convertToString(
									mol.properties(),
									propertyKey);
							// update propertyMap
							DataType type = propertyMap.get(propertyKey);
							if (type == null) {
								// new entry
								try {
									// A new key starts with the most specific type its first value
									// parses as.
									Integer.parseInt(property);
									propertyMap.put(propertyKey, IntCell.TYPE);
								} catch (NumberFormatException e1) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey,
												DoubleCell.TYPE);
									} catch (NumberFormatException e2) {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									}
								}
							} else {
								// existing entry
								if (type.isCompatible(IntValue.class)) {
									// try integer
									try {
										Integer.parseInt(property);
										propertyMap.put(propertyKey,
												IntCell.TYPE);
									} catch (NumberFormatException e1) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey,
													DoubleCell.TYPE);
										} catch (NumberFormatException e2) {
											propertyMap.put(propertyKey,
													StringCell.TYPE);
										}
									}
								} else if (type.isCompatible(DoubleValue.class)) {
									// try double
									try {
										// A Double column stays Double only while every later
										// value also parses as a double; integers such as "7" do.
										Double.parseDouble(property);
										propertyMap.put(propertyKey,
												DoubleCell.TYPE);
									} catch (NumberFormatException e1) {
										propertyMap.put(propertyKey,
												StringCell.TYPE);
									}
								} else if (type.isCompatible(StringValue.class)) {
									// must be a string
									propertyMap.put(propertyKey,
											StringCell.TYPE);
								} else {
									// all other, like a collection
									propertyMap.put(propertyKey,
											StringCell.TYPE);
								}
							}
						}
					} else {
						break;
					}
				} catch (MolFormatException e) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ e.getMessage(), e);
				}
			}
			// The importer is closed here and again in the finally block below.
			importer.close();

			// Spec for structure field
			DataColumnSpec molColSpec = null;
			// This must match the structure cell type that readOutputFile chooses, or the cells
			// would not fit their column.
			if (m_changeStructureOutput)
				molColSpec = new DataColumnSpecCreator(m_structureName,
						StructureDataType.getType(m_structureType)).createSpec();
			else
				molColSpec = new DataColumnSpecCreator("Molecule",
						StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
			// Property columns follow the order in which their keys were first seen, which the
			// LinkedHashMap keeps.
			DataTableSpec molTableSpec = new DataTableSpec(
					new DataColumnSpec[] { molColSpec });

			// Spec for all the property columns
			List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
			for (Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
				String propertyKey = pair.getKey();
				DataType propertyType = pair.getValue();
				fieldColSpecs.add(new DataColumnSpecCreator(propertyKey,
						propertyType).createSpec());
			}

			// Table spec for all the property columns
			DataTableSpec fieldTableSpec = new DataTableSpec(
					fieldColSpecs
							.toArray(new DataColumnSpec[fieldColSpecs.size()]));

			// Table spec for structure column + all other columns
			DataTableSpec outSpec = new DataTableSpec(molTableSpec,
					fieldTableSpec);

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
		settings.addString("cmd_name", m_cmdName);
		settings.addString("workDirName", m_workDirName);
		settings.addString("arguments", m_arguments);
		settings.addString("output1_format", m_outFormat1);
		settings.addString("output2_format", m_outFormat2);
		settings.addBoolean("changeStructureOutput", m_changeStructureOutput);
		settings.addString("structureName", m_structureName);
		settings.addString("structureType", m_structureType);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_cmdName = settings.getString("cmd_name");
		m_workDirName = settings.getString("workDirName");
		// When no working directory is set, it defaults to the tool file's parent directory. If
		// the path or URL is invalid, it stays empty.
		if (m_workDirName == null || m_workDirName.length() == 0) {
			try {
				File toolFile = FileUtil
						.getFileFromURL(FileUtil.toURL(m_cmdName));
				File workDir = (toolFile == null) ? null : toolFile.getParentFile();
				if (workDir != null) {
					assert workDir.isDirectory();
					m_workDirName = workDir.getAbsolutePath();
				}
			} catch (InvalidPathException | MalformedURLException e) {
				// ignore
			}
		}
		m_arguments = settings.getString("arguments");
		m_outFormat1 = settings.getString("output1_format");
		m_outFormat2 = settings.getString("output2_format");
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");

		// Adds the command name to the shared history.
		CMD_HISTORY.add(m_cmdName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {

		// Each key is read even when its value is not used, so settings missing any key fail
		// validation here rather than when they are loaded.
		String cmdName = settings.getString("cmd_name");
		// don't check if command exists
		if (cmdName != null && cmdName.length() == 0) {
			throw new InvalidSettingsException("No external tool specified.");
		}
		// Nothing beyond the key's presence is checked for the working directory, since
		// loadValidatedSettingsFrom fills in a default when it is empty.
		settings.getString("workDirName");
		String arguments = settings.getString("arguments");
		if (arguments != null && arguments.length() == 0) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}
		// Same placeholder rule as in configure and execute: each placeholder must be a whole
		// whitespace-separated token.
		List<String> args = Arrays.asList(arguments.split("\\s"));
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException(
					"No output 2 file variable specified.");
		}
		settings.getString("output1_format");
		settings.getString("output2_format");

		boolean changeStructureOutput = settings
				.getBoolean("changeStructureOutput");
		String structureName = settings.getString("structureName");
		// An empty column name is rejected only while the structure output change is enabled,
		// because otherwise the fixed name "Molecule" is used.
		if (changeStructureOutput && structureName != null && structureName.length() == 0)
			throw new InvalidSettingsException("Structure column name is invalid.");
		
		settings.getString("structureType");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		super.loadInternals(internDir, exec);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		super.saveInternals(internDir, exec);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(Observable o, Object arg) {

		// Only ViewUpdateNotice objects from the running command reach the views; any other
		// notification argument is ignored.
		if (arg instanceof ViewUpdateNotice) {
			notifyViews(arg);
		}
	}
}
