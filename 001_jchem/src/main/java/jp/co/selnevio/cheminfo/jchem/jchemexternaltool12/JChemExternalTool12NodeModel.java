/*
 * Runs a configured external command-line program on the molecules of one input table and reads
 * two result files back as two output tables. configure and validateSettings check that the
 * argument string contains all three placeholders, and configure picks a structure column. execute
 * writes the structures to a temporary input file through writeInputFile, with the other columns
 * attached as molecule properties. It then puts the temporary file paths in place of the
 * placeholders, runs the command through CommandExecution and calls readOutputFile once per output
 * file. readOutputFile depends on createOutSpec, which scans the whole file to infer column types
 * before any row is built, and update forwards the running command's view notices.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool12;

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
 * Node model with one table input and two table outputs that implements Observer, so the
 * CommandExecution it starts can push view update notices back through update while the tool runs.
 */
@SuppressWarnings("deprecation")
final class JChemExternalTool12NodeModel extends JChemExternalToolNodeModel
	implements Observer {

	private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemExternalTool12NodeModel.class);

	/**
	 * Key of the shared command history instance; loadValidatedSettingsFrom adds every loaded
	 * command name to it.
	 */
	private static final String HISTORY_ID = "JChemExternalToolHistory";

	/**
	 * The command history.
	 */
	static final StringHistory CMD_HISTORY = StringHistory.getInstance(
		HISTORY_ID);

	/**
	 * Input port.
	 */
	static final int IN_PORT = 0;

	/**
	 * createStructureColumnModel.
	 * @return
	 * 	SettingsModelString.
	 */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default means no column has been chosen yet, and configure then guesses one
		// from the input spec.
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * export formats.
	 */
	static final Map<String, MFileFormat> EXP_FORMATS;

	/**
	 * import formats.
	 */
	static final Map<String, MFileFormat> IMP_FORMATS;

	static {
		// Both maps are keyed by a format's description, which is the same string kept in
		// m_inFormat, m_outFormat1 and m_outFormat2, so execute can turn a saved setting back into
		// a format object. LinkedHashMap keeps the order findFormats returns; a later format with
		// the same description replaces the earlier value but keeps its position.
		EXP_FORMATS = new LinkedHashMap<String, MFileFormat>();
		
		MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
		for (int i = 0; i < formats.length; i++) {
			EXP_FORMATS.put(formats[i].getDescription(), formats[i]);
		}

		IMP_FORMATS = new LinkedHashMap<String, MFileFormat>();
		
		// Formats offered for reading the two result files, selected with a different pair of
		// arguments than the export list above.
		formats = MFileFormatUtil.findFormats(null, 2L, 386L);
		for (int i = 0; i < formats.length; i++) {
			IMP_FORMATS.put(formats[i].getDescription(), formats[i]);
		}
	}

	/**
	 * INPUT_FILE_VARIABLE.
	 */
	static final String INPUT_FILE_VARIABLE = "%input_1%";

	/**
	 * OUTPUT1_FILE_VARIABLE.
	 */
	static final String OUTPUT1_FILE_VARIABLE = "%output_1%";

	/**
	 * OUTPUT2_FILE_VARIABLE.
	 */
	static final String OUTPUT2_FILE_VARIABLE = "%output_2%";

	/**
	 * Name of the input column whose structures are exported to the tool's input file.
	 */
	private final SettingsModelString m_column = createStructureColumnModel();

	/**
	 * Format descriptions used as keys into EXP_FORMATS for the input and IMP_FORMATS for the two
	 * outputs; all three default to the description of the mrv format.
	 */
	private String m_inFormat = MFileFormatUtil.getFormat("mrv").getDescription();

	/**
	 * Command and working directory are passed through FileUtil.toURL and getFileFromURL before
	 * use, both in execute and when the working directory falls back to the command's folder.
	 */
	private String m_cmdName = "";

	private String m_workDirName = "";

	/**
	 * Whitespace-separated argument template that must contain the three placeholder tokens, which
	 * execute replaces with temporary file paths.
	 */
	private String m_arguments = "";

	private String m_outFormat1 = MFileFormatUtil.getFormat("mrv").getDescription();
	private String m_outFormat2 = MFileFormatUtil.getFormat("mrv").getDescription();

	/** change structure output. */
	private boolean m_changeStructureOutput = false;
	/**
	 * Used only when m_changeStructureOutput is true, as name and cell type of the structure
	 * column in both outputs; otherwise the column is named Molecule and uses the default type.
	 */
	private String m_structureName = "Molecule";
	private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

	/**
	 * Constructor.
	 */
	JChemExternalTool12NodeModel() {
		// Port layout: one table input, two table outputs.
		super(
			new PortType[] {BufferedDataTable.TYPE},
			new PortType[] {BufferedDataTable.TYPE, BufferedDataTable.TYPE});
	}

	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec)
			throws Exception {
		// Progress weights are half for writing the input file and a quarter for reading each
		// output file; the command's own run reports on the parent context.
		final ExecutionContext inputExec = exec.createSubExecutionContext(.5);
		final ExecutionContext output1Exec = exec.createSubExecutionContext(.25);
		final ExecutionContext output2Exec = exec.createSubExecutionContext(.25);

		// check parameter
		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		// Same checks as configure and validateSettings, repeated here because execute builds the
		// command line directly from these fields.
		if (m_arguments != null
				&& (m_arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}

		// each variable must appear in the argument list
		final List<String> args = Arrays.asList(m_arguments.split("\\s"));
		// Placeholders match only as whole tokens after splitting on single whitespace characters,
		// so "-i %input_1%" qualifies but "-i=%input_1%" does not.
		if (!args.contains(INPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input file variable specified.");
		}
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 2 file variable specified.");
		}

		// All three files live in a fresh temporary directory and take the first extension of
		// their chosen format, for example input_1.mrv with the default format.
		final File tempDir = FileUtil.createTempDir("JC_EXT");
		final File inFile = new File(tempDir, "input_1."
				+ EXP_FORMATS.get(m_inFormat).getExtensions()[0]);
		final File outFile1 = new File(tempDir, "output_1."
				+ IMP_FORMATS.get(m_outFormat1).getExtensions()[0]);
		final File outFile2 = new File(tempDir, "output_2."
				+ IMP_FORMATS.get(m_outFormat2).getExtensions()[0]);

		try {

			// Empty failure lists replace those of an earlier failed run before views are
			// notified, so stale failure output is not shown during this run.
			setFailedExternalOutput(new LinkedList<String>());
			setFailedExternalError(new LinkedList<String>());

			notifyViews(null);

			// On cancellation the partly written input file is removed at once and the exception
			// rethrown; the finally block below tries again and also schedules removal of the
			// directory.
			try {
				exec.setProgress("Writing data to input file");
				writeInputFile(inData, inputExec, 
						inFile.getAbsolutePath(), EXP_FORMATS.get(m_inFormat).getName());
			} catch (final CanceledExecutionException ex) {
				LOGGER.info("Creating the temporary file was canceled.");
				if (inFile.delete()) {
					LOGGER.debug("File " + inFile.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile.getName()
							+ "' after cancellation.");
				}

				throw ex;
			}

			// Tokens are rebuilt so indices line up with cmds: slot 0 holds the tool path and slot
			// i+1 holds token i. For "-in %input_1% %output_1% %output_2%" the result is {tool,
			// -in, .../input_1.mrv, .../output_1.mrv, .../output_2.mrv}.
			final String[] argTokens = m_arguments.split("\\s");
			final String[] cmds = new String[argTokens.length + 1];
			cmds[0] = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName)).getAbsolutePath();

			for (int i = 0; i < argTokens.length; i++) {
				if (argTokens[i].equals(INPUT_FILE_VARIABLE)) {
					cmds[i + 1] = inFile.getAbsolutePath();
				} else if (argTokens[i].equals(OUTPUT1_FILE_VARIABLE)) {
					cmds[i + 1] = outFile1.getAbsolutePath();
				} else if (argTokens[i].equals(OUTPUT2_FILE_VARIABLE)) {
					cmds[i + 1] = outFile2.getAbsolutePath();
				} else {
					cmds[i + 1] = argTokens[i];
				}
			}

			// Registering this model as observer lets update forward the command's view notices
			// while it runs.
			final CommandExecution cmdExec = new CommandExecution(cmds);
			cmdExec.setExecutionDir(
					FileUtil.getFileFromURL(FileUtil.toURL(m_workDirName)));
			cmdExec.addObserver(this);

			// A nonzero exit code is turned into an exception so it follows the same path as a
			// launch failure: captured stdout and stderr are kept as failure output, the three
			// files are deleted and the exception propagates to the caller.
			try {
				final int exitVal = cmdExec.execute(exec);

				if (exitVal != 0) {
					throw new IllegalStateException("Execution failed (exit code "
							+ exitVal + ")");
				}
			} catch (final Exception ex) {
				setFailedExternalOutput(
						new LinkedList<String>(cmdExec.getStdOutput()));
				setFailedExternalError(
						new LinkedList<String>(cmdExec.getStdError()));
				LOGGER.error( ex.getMessage() );
				if (inFile.delete()) {
					LOGGER.debug("File " + inFile.getName() + " deleted.");
				} else {
					LOGGER.warn("Unable to delete file '" + inFile.getName()
							+ "' after cancellation.");
				}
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
				
				throw ex;
			}

			// Captured streams become the regular output only after the command exits with code 0.
			setExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
			setExternalError(new LinkedList<String>(cmdExec.getStdError()));

			exec.setProgress("Reading data from output file");
			// Each output file is read by readOutputFile, which infers that table's columns from
			// the file contents.
			final BufferedDataTable outTable1 = readOutputFile(output1Exec, 
					outFile1.getAbsolutePath());
			final BufferedDataTable outTable2 = readOutputFile(output2Exec, 
					outFile2.getAbsolutePath());
			cmdExec.deleteObserver(this);

			return new BufferedDataTable[] {outTable1, outTable2};
		} finally {
			if (inFile.exists()) {
				inFile.delete();
			}
			if (outFile1.exists()) {
				outFile1.delete();
			}
			if (outFile2.exists()) {
				outFile2.delete();
			}

			// clean up in an own thread
			KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
				@Override
				public void run() {
					FileUtil.deleteRecursively(tempDir);
				}
			});
		}
	}

	@Override
	protected void reset() {
		super.reset();
	}

	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
		// Licence validation runs before any setting is checked.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Marvin Category");

		CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

		if (m_arguments != null
				&& (m_arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}

		final List<String> args = Arrays.asList(m_arguments.split("\\s"));
		if (!args.contains(INPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input file variable specified.");
		}
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 2 file variable specified.");
		}

		// With no column chosen, each structure-typed column is assigned in turn, so the last one
		// wins, and the warning is set from the second match on. Example: columns A (structure), B
		// (string), C (structure) leave C selected with a warning naming C.
		if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;

			for (final DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
				if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
					m_column.setStringValue(columnSpec.getName());

					if (isAmbiguous) {
						setWarningMessage(
							"Guessed structure column name '"
								+ m_column.getStringValue() + "'.");
					}

					isAmbiguous = true;
				}
			}
		}
		// The returned index is discarded; only the lookup of the chosen column in the input spec
		// is wanted here.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], m_column.getStringValue());

		// Two null specs are returned because the output columns depend on the properties found in
		// the result files, which exist only after execute has run the tool.
		return new DataTableSpec[2];
	}

	/**
	 * Writes each row's structure as one molecule record in the given format and attaches every
	 * other non-missing column as a named property, so those values can come back through the
	 * tool's output. Rows with a missing structure are left out, rows whose structure fails to
	 * parse are logged and left out, and export, IO or argument errors become
	 * InvalidSettingsException.
	 */
	private void writeInputFile(final BufferedDataTable[] inData,
			final ExecutionContext exec,
			final String inFile,
			final String format)
			throws Exception {
		MolExporter exporter = null;

		try {
			exporter = new MolExporter(inFile, format, 1, null, null);

			final BufferedDataTable dataTable = inData[IN_PORT];
			final DataTableSpec inSpec = dataTable.getDataTableSpec();
			final int index = StructureColumnUtil
					.findStructureColumnIndex(inSpec, m_column.getStringValue());

			// counter advances once per row, written or not, so progress reaches rowCount/rowCount
			// at the end.
			int counter = 0;
			final int rowCount = dataTable.getRowCount();
			for (final DataRow row : dataTable) {
				DataCell cell = row.getCell(index);

				if (!cell.isMissing()) {
					Molecule mol;

					try {
						mol = MoleculeFactory.create(cell, 2);
					} catch (final MolFormatException ex) {
						LOGGER.warn("Row " + row.getKey().getString() + " : "
								+ ex.getMessage(), ex);
						// The parse-failure branch increments counter itself because continue
						// skips the update at the bottom, along with that row's progress report
						// and cancel check.
						counter++;
						continue;
					}

					// Every column other than the structure column becomes a property named after
					// the column; looking the name up again gives cspec's position in the row.
					for (final DataColumnSpec cspec : inSpec) {
						String fieldName = cspec.getName();
						int fieldIndex = inSpec.findColumnIndex(fieldName);
						if (index != fieldIndex) {
							cell = row.getCell(fieldIndex);
							if (!cell.isMissing()) {
								// Other structure columns are stored as the first string returned
								// by convertToSmilingFormat; if that conversion fails, only this
								// property is skipped and the molecule is still written.
								if (StructureColumnUtil.isStructureType(cell.getType())) {
									try {
										mol.setProperty(fieldName, MFileFormatUtil
												.convertToSmilingFormat(
														MoleculeFactory.create(cell, 0))[0]);
									} catch (final MolFormatException ex) {
										LOGGER.warn("Row " + row.getKey().getString() + " : "
												+ ex.getMessage(), ex);
										continue;
									} catch (final MolExportException ex) {
										LOGGER.warn("Row " + row.getKey().getString() + " : "
												+ ex.getMessage(), ex);
										continue;
									}

								} else {
									// Non-structure cells are stored as their toString text, which
									// createOutSpec later types again from the string.
									mol.setProperty(fieldName, cell.toString());
								}
							}
						}
					}

					exporter.write(mol);
				}

				counter++;
				exec.setProgress((double) counter / (double) rowCount,
					"Processing row nr. " + counter);
				exec.checkCanceled();
			}

			exporter.flush();
			exporter.close();
		} catch (final MolExportException ex) {
			// Library errors are rethrown as InvalidSettingsException carrying only the original
			// message.
			throw new InvalidSettingsException(ex.getMessage());
		} catch (final IOException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} catch (final IllegalArgumentException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} finally {
			if (exporter != null) {
				exporter.close();
			}
		}
	}

	/**
	 * readOutputFile
	 * @param exec ExecutionContext
	 * @param outFile path of the output file
	 * @return BufferedDataTable
	 * @throws Exception In case of an error
	 */
	private BufferedDataTable readOutputFile(final ExecutionContext exec, final String outFile)
			throws Exception {
		// After createOutSpec has read the file once, a first skipRecord pass only counts records
		// to get the progress denominator. The importer is then rewound, or reopened when it
		// cannot seek, and the records are read for real.
		MolImporter importer = null;

		try {
			final DataTableSpec outSpec = createOutSpec(outFile);
			final BufferedDataContainer container = exec.createDataContainer(outSpec);
			importer = new MolImporter(outFile);

			int recordCount = 0;
			while (true) {
				try {
					// A malformed record is logged and the loop continues with the next one.
					if (importer.skipRecord()) {
						recordCount++;
						exec.setProgress("Reading structures...");
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (final MolFormatException ex) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ ex.getMessage(), ex);
				}
			}

			if (importer.isRewindable()) {
				importer.seekRecord(0, null);
			} else {
				importer.close();
				importer = new MolImporter(outFile);
			}

			int counter = 0;
			Molecule mol = null;
			
			// Each molecule becomes one row whose cells follow outSpec: the structure cell first,
			// then one cell per property column in the same order, combined with JoinedRow.
			while (true) {
				try {
					mol = importer.read();

					if (mol != null) {
						final List<DataCell> cells = new ArrayList<DataCell>();

						for (final DataColumnSpec cspec : outSpec) {
							// Only the leading molecule column is structure-typed, since
							// createOutSpec gives properties Int, Double or String types, so this
							// skips just that column.
							if (StructureColumnUtil.isStructureType(cspec.getType())) {
								continue;
							}

							final String propertyKey = cspec.getName();
							final String property = MPropHandler
									.convertToString(mol.properties(), propertyKey);
							// A property that is absent from this record yields a missing cell.
							if (property == null) {
								cells.add(DataType.getMissingCell());
								continue;
							}

							try {
								final DataType type = cspec.getType();

								// IntValue is tested before DoubleValue so Int columns parse as
								// integers; a value that fails to parse becomes a missing cell
								// rather than failing the row.
								if (type.isCompatible(IntValue.class)) {
									cells.add(new IntCell(Integer.parseInt(property)));
								} else if (type.isCompatible(DoubleValue.class)) {
									cells.add(new DoubleCell(Double.parseDouble(property)));
								} else {
									cells.add(new StringCell(property));
								}
							} catch (final NumberFormatException ex) {
								LOGGER.warn("Record " + importer.getRecordCount() + " : "
										+ ex.getMessage(), ex);
								cells.add(DataType.getMissingCell());
							}
						}

						// Row keys come from counter before it is incremented, so they are
						// numbered from 0 in reading order, and malformed records that were
						// skipped leave no gap.
						final RowKey rowId = RowKey.createRowKey(counter);
						DataRow molRow = null;

						try {
							if (m_changeStructureOutput) {
								molRow = new DefaultRow(rowId, 
										new DataCell[] {StructureCellFactory.create(
												mol, StructureDataType.getType(m_structureType))});
							} else {
								molRow = new DefaultRow(rowId, 
										new DataCell[] {StructureCellFactory.create(
												mol, StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))});
							}
						} catch (final IOException ex) {
							LOGGER.warn("Record " + importer.getRecordCount() + " : "
									+ ex.getMessage(), ex);
							molRow = new DefaultRow(rowId,
								new DataCell[] {DataType.getMissingCell()});
						}

						final DataRow fldRow = new DefaultRow(rowId, cells);
						final DataRow allRow = new JoinedRow(molRow, fldRow);
						container.addRowToTable(allRow);
						// Progress uses counter before the increment, so with recordCount 4 the
						// four rows report 0, 0.25, 0.5 and 0.75.
						exec.setProgress((double) counter / (double) recordCount,
							"Processing row nr. " + ++counter);
						exec.checkCanceled();
					} else {
						break;
					}
				} catch (final MolFormatException mfe) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ mfe.getMessage(), mfe);
				}
			}

			container.close();

			return container.getTable();
		} catch (final MolFormatException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} catch (final IOException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} finally {
			if (importer != null) {
				importer.close();
			}
		}
	}
	
	/**
	 * createOutSpec.
	 * @param outFile path of the output file
	 * @return
	 * 	DataTableSpec
	 * @throws 
	 * 	InvalidSettingsException
	 */
	private DataTableSpec createOutSpec(final String outFile)
			throws InvalidSettingsException {
		// Reads every record once to collect property keys in first-seen order with one type per
		// key. It then builds the spec as a structure column followed by one column per key.
		MolImporter importer = null;

		try {
			final Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
			importer = new MolImporter(outFile);
			Molecule mol = null;
			
			while (true) {
				try {
					mol = importer.read();

					if (mol != null) {
						for (int i = 0; i < mol.getPropertyCount(); i++) {
							final String propertyKey = mol.getPropertyKey(i);
							final String property = MPropHandler
									.convertToString(mol.properties(), propertyKey);
							final DataType type = propertyMap.get(propertyKey);

							// The first value of a key picks the narrowest of Int, Double and
							// String that parses, and later values can only widen it. Values 3,
							// 2.5, abc move Int to Double to String; values 2.5 then 3 stay
							// Double, because an existing Double is only checked with parseDouble.
							if (type == null) {
								try {
									Integer.parseInt(property);
									propertyMap.put(propertyKey, IntCell.TYPE);
								} catch (final NumberFormatException ex1) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey, DoubleCell.TYPE);
									} catch (final NumberFormatException ex2) {
										propertyMap.put(propertyKey, StringCell.TYPE);
									}
								}
							} else {
								if (type.isCompatible(IntValue.class)) {
									try {
										Integer.parseInt(property);
										propertyMap.put(propertyKey, IntCell.TYPE);
									} catch (final NumberFormatException ex1) {
										try {
											Double.parseDouble(property);
											propertyMap.put(propertyKey, DoubleCell.TYPE);
										} catch (final NumberFormatException ex2) {
											propertyMap.put(propertyKey, StringCell.TYPE);
										}
									}
								} else if (type.isCompatible(DoubleValue.class)) {
									try {
										Double.parseDouble(property);
										propertyMap.put(propertyKey, DoubleCell.TYPE);
									} catch (final NumberFormatException ex) {
										propertyMap.put(propertyKey, StringCell.TYPE);
									}
								} else if (type.isCompatible(StringValue.class)) {
									propertyMap.put(propertyKey, StringCell.TYPE);
								} else {
									propertyMap.put(propertyKey, StringCell.TYPE);
								}
							}
						}
					} else {
						break;
					}
				} catch (final MolFormatException mfe) {
					LOGGER.warn("Record " + importer.getRecordCount() + " : "
							+ mfe.getMessage(), mfe);
				}
			}

			importer.close();
			DataColumnSpec molColSpec = null;

			// Structure column name and type follow the same switch that readOutputFile uses to
			// build the cell, so spec and cells agree.
			if (m_changeStructureOutput) {
				molColSpec = new DataColumnSpecCreator(m_structureName, StructureDataType.getType(m_structureType))
				.createSpec();
			} else {
				molColSpec = new DataColumnSpecCreator("Molecule", StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE))
				.createSpec();
			}
			final DataTableSpec molTableSpec = 
			new DataTableSpec(new DataColumnSpec[] {molColSpec});
			final List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
			for (final Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
				final String propertyKey = pair.getKey();
				final DataType propertyType = pair.getValue();
				fieldColSpecs.add(
					new DataColumnSpecCreator(propertyKey, propertyType).createSpec());
			}
			final DataTableSpec fieldTableSpec = 
				new DataTableSpec(fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs.size()]));
			// Concatenating the two specs puts the molecule column at index 0, ahead of the
			// property columns.
			final DataTableSpec outSpec = new DataTableSpec(molTableSpec, fieldTableSpec);

			return outSpec;
		} catch (final MolFormatException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} catch (final IOException ex) {
			throw new InvalidSettingsException(ex.getMessage());
		} finally {
			try {
				if (importer != null) {
					importer.close();
				}
			} catch (final IOException ex) {
				throw new InvalidSettingsException(ex.getMessage());
			}
		}
	}

	/**
	 * saveSettingsTo.
	 * @param settings 
	 * 	NodeSettingsWO
	 */
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Keys written here must match those read in loadValidatedSettingsFrom and checked in
		// validateSettings.
		m_column.saveSettingsTo(settings);
		settings.addString("input_format", m_inFormat);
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
	 * loadValidatedSettingsFrom.
	 * @param settings 
	 * 	NodeSettingsRO
	 * @throws
	 * 	InvalidSettingsException
	 */
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		m_column.loadSettingsFrom(settings);
		m_inFormat = settings.getString("input_format");
		m_cmdName = settings.getString("cmd_name");
		m_workDirName = settings.getString("workDirName");
		// An empty working directory falls back to the folder containing the command; if the
		// command cannot be turned into a path or URL, the directory stays empty.
		if (m_workDirName == null || m_workDirName.length() == 0) {
			// fall back to the directory of the command
			try {
				File toolFile = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName));
				File workDir = (toolFile == null) ? null : toolFile.getParentFile();
				if (workDir != null) {
					assert workDir.isDirectory();
					m_workDirName = workDir.getAbsolutePath();
				}
			} catch (InvalidPathException | MalformedURLException mue) {
				// keep the working dir empty
			}
		}
		m_arguments = settings.getString("arguments");
		m_outFormat1 = settings.getString("output1_format");
		m_outFormat2 = settings.getString("output2_format");
		m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
		m_structureName = settings.getString("structureName");
		m_structureType = settings.getString("structureType");
		// Every successfully loaded command name is added to the shared history.
		CMD_HISTORY.add(m_cmdName);
	}

	/**
	 * validateSettings.
	 * @param settings 
	 * 	NodeSettingsRO
	 * @throws
	 * 	InvalidSettingsException
	 */
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Every key is read so that a missing one fails validation. Only the command, the
		// arguments with their placeholders and, when structure output is customised, the column
		// name are checked for content.
		m_column.validateSettings(settings);

		settings.getString("input_format");

		String cmdName = settings.getString("cmd_name");
		if (cmdName != null && (cmdName.length() == 0)) {
			throw new InvalidSettingsException("No external tool specified.");
		}
		
		settings.getString("workDirName");

		String arguments = settings.getString("arguments");
		if (arguments != null && (arguments.length() == 0)) {
			throw new InvalidSettingsException("No tool arguments specified.");
		}

		final List<String> args = Arrays.asList(arguments.split("\\s"));
		if (!args.contains(INPUT_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No input file variable specified.");
		}
		if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 1 file variable specified.");
		}
		if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
			throw new InvalidSettingsException("No output 2 file variable specified.");
		}
		
		settings.getString("output1_format");

		settings.getString("output2_format");
		
		final boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
		String structureName = settings.getString("structureName");
		if (changeStructureOutput) {
			if (structureName != null && structureName.length() == 0) {
				throw new InvalidSettingsException("Structure column name is invalid.");
			}
		}
		
		settings.getString("structureType");
	}

	/**
	 * loadInternals.
	 * @param internDir 
	 * 	File
	 * @param exec 
	 * 	ExecutionMonitor
	 * @throws 
	 * 	IOException, CanceledExecutionException
	 */
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		super.loadInternals(internDir, exec);
	}

	/**
	 * saveInternals.
	 * @param internDir 
	 * 	File
	 * @param exec 
	 * 	ExecutionMonitor
	 * @throws 
	 * 	IOException, CanceledExecutionException
	 */
	protected void saveInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {
		super.saveInternals(internDir, exec);
	}

	/**
	 * update.
	 * @param o 
	 * 	Observable
	 * @param arg 
	 * 	Object
	 */
	@Override
	public void update(final Observable o, final Object arg) {
		// Only ViewUpdateNotice objects from the observed command are passed on to views; any
		// other notification is ignored.
		if (arg instanceof ViewUpdateNotice) {
			notifyViews(arg);
		}
	}
}
