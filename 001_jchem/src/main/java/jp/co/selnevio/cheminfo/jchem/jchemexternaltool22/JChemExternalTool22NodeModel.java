/*
 * Runs a user-chosen command-line program on two tables of chemical structures and turns the
 * program's two result files into two output tables. execute writes each input table to its own
 * temporary structure file, puts the file paths in place of the %input_1%, %input_2%, %output_1%
 * and %output_2% tokens of the argument string, and runs the program through CommandExecution
 * while observing it so its view notices reach the node's views. readOutputFile then reads each
 * result file: createOutSpec makes one pass to infer the property columns, a second pass counts
 * records, and a third pass builds the rows. configure checks the same settings and picks
 * structure columns, but returns no output specs because the columns are known only after the
 * program has run. Settings live in plain fields, and loadValidatedSettingsFrom fills them only
 * after validateSettings has accepted the same keys.
 */
package jp.co.selnevio.cheminfo.jchem.jchemexternaltool22;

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
 * This is the model implementation of JChemExternalTool22. A generic
 * external program execution node.<br/>
 * The call structure should match the following example: <i>reverse.exe</i>
 * <table border="0">
 * <tr>
 * <td><i>reverse.exe</i></td>
 * <td>-i</td>
 * <td>%input_1%</td>
 * <td>-o</td>
 * <td>%input_2%</td>
 * <td>-o</td>
 * <td>%output_1%</td>
 * <td>-o</td>
 * <td>%output_2%</td>
 * </tr>
 * </table>
 */
final class JChemExternalTool22NodeModel extends JChemExternalToolNodeModel implements Observer {

    private static final NodeLogger LOGGER = NodeLogger.getLogger(JChemExternalTool22NodeModel.class);

    /**
     * Key of the shared command history; every model instance reads and writes the same
     * StringHistory through CMD_HISTORY.
     */
    private static final String HISTORY_ID = "JChemExternalToolHistory";

    /**
     * Static, so it is shared by all nodes of this type; loadValidatedSettingsFrom adds each
     * loaded command name to it.
     */
    static final StringHistory CMD_HISTORY = StringHistory.getInstance(HISTORY_ID);

    /**
     * Index into execute's inData array of the table that writeInput1File exports.
     */
    static final int IN_PORT_0 = 0;

    /**
     * Index of the table that writeInput2File exports.
     */
    static final int IN_PORT_1 = 1;

    /**
     * Stored under the key "structure1_column" with an empty default; configure treats an empty
     * value as "not chosen yet" and picks a structure column itself.
     */
    static final SettingsModelString createStructure1ColumnModel() {
        return new SettingsModelString("structure1_column", "");
    }

    /**
     * Same as createStructure1ColumnModel but for the second input table, under the key
     * "structure2_column".
     */
    static final SettingsModelString createStructure2ColumnModel() {
        return new SettingsModelString("structure2_column", "");
    }

    /**
     * Maps each export format's description to the format and keeps insertion order. execute looks
     * up m_inFormat1 and m_inFormat2 here by description, taking the first extension for the file
     * name and the format name for MolExporter.
     */
    static final Map<String, MFileFormat> EXP_FORMATS = new LinkedHashMap<String, MFileFormat>();

    /**
     * Maps import format descriptions to formats; execute looks up m_outFormat1 and m_outFormat2
     * here, because the output files are read back in.
     */
    static final Map<String, MFileFormat> IMP_FORMATS;
    static {
        // read each supported Marvin export file format into the map
        final MFileFormat[] expFormats = MFileFormatUtil.findFormats(null, 1L, 385L);
        // Keys are descriptions, so if two formats share a description the later one replaces the
        // earlier in the map.
        for (int i = 0; i < expFormats.length; i++) {
            EXP_FORMATS.put(expFormats[i].getDescription(), expFormats[i]);
        }
        // read each supported Marvin import file format into the map
        IMP_FORMATS = new LinkedHashMap<String, MFileFormat>();
        // Filled in the same way as EXP_FORMATS, but from a separate findFormats call.
        final MFileFormat[] impFormats = MFileFormatUtil.findFormats(null, 2L, 386L);
        for (int i = 0; i < impFormats.length; i++) {
            IMP_FORMATS.put(impFormats[i].getDescription(), impFormats[i]);
        }
    }

    /**
     * Input file variable.
     */
    static final String INPUT1_FILE_VARIABLE = "%input_1%";

    /**
     * Input file variable.
     */
    static final String INPUT2_FILE_VARIABLE = "%input_2%";

    /**
     * Output file variable.
     */
    static final String OUTPUT1_FILE_VARIABLE = "%output_1%";

    /**
     * Output file variable.
     */
    static final String OUTPUT2_FILE_VARIABLE = "%output_2%";

    /**
     * Name of the structure column taken from the first input table; configure may fill it in, and
     * then it is saved with the other settings.
     */
    private final SettingsModelString m_column1 = createStructure1ColumnModel();

    /**
     * Name of the structure column taken from the second input table.
     */
    private final SettingsModelString m_column2 = createStructure2ColumnModel();

    /**
     * Marvin input file format.
     */
    private String m_inFormat1 = MFileFormatUtil.getFormat("mrv").getDescription();

    /**
     * Description of the format used for the second input file; the default is the description of
     * the "mrv" format, which must also be a key of EXP_FORMATS for execute's lookup to work.
     */
    private String m_inFormat2 = MFileFormatUtil.getFormat("mrv").getDescription();

    /**
     * Command execution file name.
     */
    private String m_cmdName = "";

    /**
     * Working directory of the external program. When loaded empty, loadValidatedSettingsFrom
     * replaces it with the tool's parent directory where it can.
     */
    private String m_workDirName = "";

    /**
     * Command execution arguments.
     */
    private String m_arguments = "";

    /**
     * Marvin output file format.
     */
    private String m_outFormat1 = MFileFormatUtil.getFormat("mrv").getDescription();

    /**
     * Description of the format used to read the second output file; it is looked up in
     * IMP_FORMATS.
     */
    private String m_outFormat2 = MFileFormatUtil.getFormat("mrv").getDescription();

    /**
     * When true, createOutSpec and readOutputFile use m_structureName and m_structureType for the
     * structure column. When false, they use the name "Molecule" and
     * OutputOptionsPanel.DEFAULT_TYPE.
     */
    private boolean m_changeStructureOutput = false;

    /**
     * Used only when m_changeStructureOutput is true; validateSettings then rejects an empty name.
     */
    private String m_structureName = "Molecule";

    /**
     * Passed to StructureDataType.getType to choose the cell type of the output structure column.
     */
    private String m_structureType = OutputOptionsPanel.DEFAULT_TYPE;

    /**
     * Constructor.
     */
    JChemExternalTool22NodeModel() {
        // Two table inputs and two table outputs, matching the two input files and two output
        // files of the command.
        super(new PortType[] { BufferedDataTable.TYPE, BufferedDataTable.TYPE }, new PortType[] {
                BufferedDataTable.TYPE,
                BufferedDataTable.TYPE });
    }

    /**
     * Execute node.
     *
     * @see NodeModel#execute(BufferedDataTable[], ExecutionContext)
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        // create two separate sub execution context for each input file
        final ExecutionContext exec1 = exec.createSubExecutionContext(0.25);
        // The four sub-contexts of 0.25 each add up to the whole progress range: exec1 and exec2
        // cover writing the inputs, and exec3 and exec4 cover reading the outputs.
        final ExecutionContext exec2 = exec.createSubExecutionContext(0.25);
        // create two separate sub execution context for each output file
        final ExecutionContext exec3 = exec.createSubExecutionContext(0.25);
        final ExecutionContext exec4 = exec.createSubExecutionContext(0.25);
        // check user settings
        CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);
        // Only an empty string is rejected here. The checks that follow require each placeholder
        // to appear as a whole token.
        if (m_arguments != null && m_arguments.length() == 0) {
            throw new InvalidSettingsException("No tool arguments specified.");
        }
        // check for correct input output file variables
        final List<String> args = Arrays.asList(m_arguments.split("\\s"));
        // The split is on single whitespace characters, so a placeholder must be a token of its
        // own; for example "-i=%input_1%" contains the variable but is not an element of args and
        // fails this check.
        if (!args.contains(INPUT1_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 1 file variable specified.");
        }
        if (!args.contains(INPUT2_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 2 file variable specified.");
        }
        if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No output 1 file variable specified.");
        }
        if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No output 2 file variable specified.");
        }
        // A new temporary directory is made for each run, so two executions never share file
        // names.
        final File tempDir = FileUtil.createTempDir("JC_EXT");
        // The file name is "input_1." followed by the first extension of the chosen export format;
        // if that extension were mrv, the file would be input_1.mrv inside tempDir.
        final File inFile1 = new File(tempDir, "input_1." + EXP_FORMATS.get(m_inFormat1).getExtensions()[0]);
        final File inFile2 = new File(tempDir, "input_2." + EXP_FORMATS.get(m_inFormat2).getExtensions()[0]);
        // Output files are only named here, never created; the external program is expected to
        // write them at these paths.
        final File outFile1 = new File(tempDir, "output_1." + IMP_FORMATS.get(m_outFormat1).getExtensions()[0]);
        final File outFile2 = new File(tempDir, "output_2." + IMP_FORMATS.get(m_outFormat2).getExtensions()[0]);
        try {
            // Both failure buffers are cleared before the run, and the views are notified so they
            // can show the cleared state.
            setFailedExternalOutput(new LinkedList<String>());
            setFailedExternalError(new LinkedList<String>());
            notifyViews(null);
            // write input file
            try {
                exec.setProgress("Writing data to input file");
                // MolExporter receives the format's name, not its description; the description
                // serves only as the key of the map.
                writeInput1File(inData, exec1, inFile1.getAbsolutePath(), EXP_FORMATS.get(m_inFormat1).getName());
                writeInput2File(inData, exec2, inFile2.getAbsolutePath(), EXP_FORMATS.get(m_inFormat2).getName());
            } catch (final CanceledExecutionException e) {
                LOGGER.info("Creating the temporary file was canceled.");
                // After a cancellation the partly written input files are removed and the
                // exception is rethrown, so the framework marks the node as canceled. The finally
                // block below still runs.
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
            // create command string
            final String[] argTokens = m_arguments.split("\\s");
            // cmds holds one more element than the tokens because slot 0 holds the program. For
            // example, "-i %input_1% -j %input_2% -o %output_1% -p %output_2%" splits into 8
            // tokens, so cmds has 9 elements.
            final String[] cmds = new String[argTokens.length + 1];
            // m_cmdName goes through FileUtil.toURL and back to a File, and the absolute path of
            // that file becomes the program to run.
            cmds[0] = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName)).getAbsolutePath();
            for (int i = 0; i < argTokens.length; i++) {
                if (argTokens[i].equals(INPUT1_FILE_VARIABLE)) {
                    cmds[i + 1] = inFile1.getAbsolutePath();
                } else if (argTokens[i].equals(INPUT2_FILE_VARIABLE)) {
                    cmds[i + 1] = inFile2.getAbsolutePath();
                } else if (argTokens[i].equals(OUTPUT1_FILE_VARIABLE)) {
                    cmds[i + 1] = outFile1.getAbsolutePath();
                } else if (argTokens[i].equals(OUTPUT2_FILE_VARIABLE)) {
                    cmds[i + 1] = outFile2.getAbsolutePath();
                } else {
                    // Any other token is passed on unchanged. Two whitespace characters in a row
                    // give an empty token, which reaches the program as an empty argument.
                    cmds[i + 1] = argTokens[i];
                }
            }
            // execute create command
            final CommandExecution cmdExec = new CommandExecution(cmds);
            // The working directory goes through the same URL round trip as the command path.
            cmdExec.setExecutionDir(FileUtil.getFileFromURL(FileUtil.toURL(m_workDirName)));
            // Registering as observer makes update() receive the notices CommandExecution
            // publishes while it runs.
            cmdExec.addObserver(this);
            try {
                // exec is passed in so CommandExecution can watch for cancellation. A nonzero exit
                // code is turned into an exception so that it takes the same failure path as an
                // exception from the run itself.
                int exitVal = cmdExec.execute(exec);
                if (exitVal != 0) {
                    throw new IllegalStateException("Execution failed (exit code " + exitVal + ")");
                }
            } catch (Exception e) {
                // On any failure the program's stdout and stderr are kept as failed output for the
                // views, all four files are removed, and the exception is rethrown.
                setFailedExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
                setFailedExternalError(new LinkedList<String>(cmdExec.getStdError()));
                // execution failed.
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
                if (outFile1.delete()) {
                    LOGGER.debug("File " + outFile1.getName() + " deleted.");
                } else {
                    LOGGER.warn("Unable to delete file '" + outFile1.getName() + "' after cancellation.");
                }
                if (outFile2.delete()) {
                    LOGGER.debug("File " + outFile2.getName() + " deleted.");
                } else {
                    LOGGER.warn("Unable to delete file '" + outFile2.getName() + "' after cancellation.");
                }
                throw e;
            }
            // Only a zero exit code reaches this point; the captured output is stored as the
            // regular external output.
            setExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
            setExternalError(new LinkedList<String>(cmdExec.getStdError()));
            // read output file
            exec.setProgress("Reading data from output file");
            // Each output file is read with its own sub-context and becomes its own table, so
            // output port 0 takes output_1 and port 1 takes output_2.
            final BufferedDataTable outTable1 = readOutputFile(exec3, outFile1.getAbsolutePath());
            final BufferedDataTable outTable2 = readOutputFile(exec4, outFile2.getAbsolutePath());
            // The observer is removed once both tables have been read.
            cmdExec.deleteObserver(this);
            return new BufferedDataTable[] { outTable1, outTable2 };
        } finally {
            // delete all files and the directory
            if (inFile1.exists()) {
                inFile1.delete();
            }
            if (inFile2.exists()) {
                inFile2.delete();
            }
            if (outFile1.exists()) {
                outFile1.delete();
            }
            if (outFile2.exists()) {
                outFile2.delete();
            }
            // Removing the directory is queued on the global thread pool, so execute returns
            // without waiting for the deletion.
            KNIMEConstants.GLOBAL_THREAD_POOL.enqueue(new Runnable() {
                public void run() {
                    FileUtil.deleteRecursively(tempDir);
                }
            });
        }
    }

    /**
     * @see NodeModel#reset()
     */
    @Override
    protected void reset() {
        // Only delegates to JChemExternalToolNodeModel; the settings are kept as they are.
        super.reset();
    }

    /**
     * @see NodeModel#configure(DataTableSpec[])
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // check the license at runtime
        final LicenseManager license = LicenseManager.getInstance();
        // The license check runs before any setting is inspected, so a license failure is reported
        // first.
        license.validate("Marvin Category");
        // check user setting
        CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);
        if (m_arguments != null && m_arguments.length() == 0) {
            throw new InvalidSettingsException("No tool arguments specified.");
        }
        // check for correct input output file variables
        final List<String> args = Arrays.asList(m_arguments.split("\\s"));
        if (!args.contains(INPUT1_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 1 file variable specified.");
        }
        if (!args.contains(INPUT2_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 2 file variable specified.");
        }
        if (!args.contains(OUTPUT1_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No output 1 file variable specified.");
        }
        if (!args.contains(OUTPUT2_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No output 2 file variable specified.");
        }
        // When no column is set, each structure column found overwrites the choice, so the last
        // one wins. For columns A (structure), B (string) and C (structure), A is picked and then
        // replaced by C with the warning "Guessed structure column name 'C'". One structure column
        // alone gives no warning.
        if (m_column1.getStringValue().length() == 0) {
            // try to find a structure column in the input spec.
            // The last one is taken if more than one is available.
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column1.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column1.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        // Same selection rule for the second input table. The guessed name is written into
        // m_column2, so it is saved with the settings.
        if (m_column2.getStringValue().length() == 0) {
            // try to find a structure column in the input spec.
            // The last one is taken if more than one is available.
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[1]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column2.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column2.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        // validate input spec and column names
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column1.getStringValue());
        StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_column2.getStringValue());
        // since the field header infos are resolved at execution time,
        // configure returns no output specs.
        return new DataTableSpec[2];
    }

    /**
     * Write the specified molfile into the input file and in case the data
     * column exists writes the properties as well.
     *
     * @param inData
     *            the data table
     * @param exec
     *            the execution context
     * @param inFile
     *            aimed input file
     * @param format
     *            the export format name
     * @throws Exception
     *             if an I/O error occurs or the export was canceled
     */
    private void writeInput1File(final BufferedDataTable[] inData, final ExecutionContext exec, final String inFile,
            final String format) throws Exception {
        MolExporter exporter = null;
        try {
            // The exporter writes straight to the temporary file path in the format given by name.
            exporter = new MolExporter(inFile, format, 1, null, null);
            // get row count and store current row
            final BufferedDataTable dataTable = inData[IN_PORT_0];
            final DataTableSpec inSpec = dataTable.getDataTableSpec();
            // Index of the structure column in table IN_PORT_0, located by the name held in
            // m_column1.
            final int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column1.getStringValue());
            int counter = 0;
            final int rowCount = dataTable.getRowCount();
            for (final DataRow row : dataTable) {
                DataCell cell = row.getCell(index);
                // A row with a missing structure writes no molecule but still advances counter, so
                // progress stays measured in rows.
                if (!cell.isMissing()) {
                    // create matching molecule instance
                    Molecule mol;
                    try {
                        // A cell that cannot be turned into a molecule is logged and skipped.
                        // counter is advanced by hand because continue jumps past the increment
                        // and the cancellation check at the end of the loop.
                        mol = MoleculeFactory.create(cell, 2);
                    } catch (final MolFormatException e) {
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                        counter++;
                        continue;
                    }
                    // store the other columns as molecule properties
                    for (DataColumnSpec cspec : inSpec) {
                        String fieldName = cspec.getName();
                        // The index is found again from the name, so the structure column itself
                        // is skipped by comparing indexes.
                        final int fieldIndex = inSpec.findColumnIndex(fieldName);
                        if (index != fieldIndex) {
                            cell = row.getCell(fieldIndex);
                            if (!cell.isMissing()) {
                                // A further structure column is stored as the first element
                                // returned by convertToSmilingFormat. If that conversion fails,
                                // only this property is left out; the molecule is still written.
                                if (StructureColumnUtil.isStructureType(cell.getType())) {
                                    try {
                                        mol.setProperty(fieldName, MFileFormatUtil
                                                .convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                    } catch (final MolFormatException e) {
                                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                    } catch (final MolExportException e) {
                                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                    }
                                } else {
                                    // Other cells are stored as their toString text, so numbers
                                    // become strings; createOutSpec parses them back into numbers
                                    // when reading the result.
                                    mol.setProperty(fieldName, cell.toString());
                                }
                            }
                        }
                    }
                    // write out molecule
                    exporter.write(mol);
                }
                counter++;
                // Progress is counter divided by rowCount; the third of 10 rows gives 0.3 with the
                // label "Processing row nr. 3".
                exec.setProgress((double) counter / rowCount, "Processing row nr. " + counter);
                exec.checkCanceled();
            }
            // The exporter is flushed and closed before execute hands the file to the external
            // program, so the file is complete by then.
            exporter.flush();
            exporter.close();
        } catch (final MolExportException e) {
            // Export, I/O and argument errors are rethrown as InvalidSettingsException carrying
            // only the message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Closing in finally also releases the file when the loop fails or is canceled.
            if (exporter != null) {
                exporter.close();
            }
        }
    }

    /**
     * Write the specified molfile into the input file and in case the data
     * column exists writes the properties as well.
     *
     * @see #writeInput1File(BufferedDataTable[], ExecutionContext, String, String)
     */
    private void writeInput2File(final BufferedDataTable[] inData, final ExecutionContext exec, final String inFile,
            final String format) throws Exception {
        // Same steps as writeInput1File, but for table IN_PORT_1 and the column in m_column2; a
        // change to one method usually has to be repeated in the other.
        MolExporter exporter = null;
        try {
            exporter = new MolExporter(inFile, format, 1, null, null);
            // get row count and store current row
            final BufferedDataTable dataTable = inData[IN_PORT_1];
            final DataTableSpec inSpec = dataTable.getDataTableSpec();
            // The structure column index comes from m_column2, not m_column1.
            final int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column2.getStringValue());
            int counter = 0;
            final int rowCount = dataTable.getRowCount();
            for (final DataRow row : dataTable) {
                DataCell cell = row.getCell(index);
                if (!cell.isMissing()) {
                    // create matching molecule instance
                    Molecule mol;
                    try {
                        // A structure that cannot be read is skipped with a warning and still
                        // counts toward progress, as in writeInput1File.
                        mol = MoleculeFactory.create(cell, 2);
                    } catch (final MolFormatException e) {
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                        counter++;
                        continue;
                    }
                    // store the other columns as molecule properties
                    for (DataColumnSpec cspec : inSpec) {
                        String fieldName = cspec.getName();
                        final int fieldIndex = inSpec.findColumnIndex(fieldName);
                        if (index != fieldIndex) {
                            cell = row.getCell(fieldIndex);
                            if (!cell.isMissing()) {
                                if (StructureColumnUtil.isStructureType(cell.getType())) {
                                    try {
                                        mol.setProperty(fieldName, MFileFormatUtil
                                                .convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                                    } catch (final MolFormatException e) {
                                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                    } catch (final MolExportException e) {
                                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                                    }
                                } else {
                                    mol.setProperty(fieldName, cell.toString());
                                }
                            }
                        }
                    }
                    // write out molecule
                    exporter.write(mol);
                }
                counter++;
                // Progress covers only this file's share of the run, because exec is the
                // sub-context exec2.
                exec.setProgress((double) counter / rowCount, "Processing row nr. " + counter);
                exec.checkCanceled();
            }
            // The file must be complete before execute starts the external program.
            exporter.flush();
            exporter.close();
        } catch (final MolExportException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IllegalArgumentException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (exporter != null) {
                exporter.close();
            }
        }
    }

    /**
     * Read the specified output file and creates a data table.
     *
     * @param exec
     *            the execution context
     * @param outFile
     *            the output file
     * @return the output data table
     * @throws Exception
     *             if an I/O error occurs or the execution was canceled
     */
    private BufferedDataTable readOutputFile(final ExecutionContext exec, final String outFile) throws Exception {
        MolImporter importer = null;
        try {
            // createOutSpec opens the file with its own importer, so the file is read three times
            // in all: once for the spec, once to count records and once to build the rows.
            final DataTableSpec outSpec = createOutSpec(outFile);
            final BufferedDataContainer container = exec.createDataContainer(outSpec);
            // create importer
            importer = new MolImporter(outFile);
            // determine the record count
            int recordCount = 0;
            // The outer loop restarts the inner while after a MolFormatException, so counting
            // resumes after the broken record. It stops only when skipRecord returns false.
            // recordCount counts only the records that were skipped without error.
            for (;;) {
                try {
                    while (importer.skipRecord()) {
                        ++recordCount;
                        exec.setProgress("Reading structures...");
                        exec.checkCanceled();
                    }
                    break;
                } catch (final MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            // reset the importer
            if (importer.isRewindable()) {
                importer.seekRecord(0, null);
            } else {
                importer.close();
                importer = new MolImporter(outFile);
            }
            // create data container
            int counter = 0;
            Molecule mol = null;
            // Uses the same retry pattern as the counting loop: a record that fails to parse is
            // logged and reading continues with the next one.
            for (;;) {
                try {
                    while ((mol = importer.read()) != null) {
                        final List<DataCell> cells = new ArrayList<DataCell>();
                        // get properties
                        for (final DataColumnSpec cspec : outSpec) {
                            // The spec's single structure column is filled separately below, so
                            // only property columns produce cells here.
                            if (StructureColumnUtil.isStructureType(cspec.getType())) {
                                continue;
                            }
                            final String propertyKey = cspec.getName();
                            // A property that this molecule lacks but other records had gives
                            // null, which becomes a missing cell in that column.
                            final String property = MPropHandler.convertToString(mol.properties(), propertyKey);
                            if (property == null) {
                                cells.add(DataType.getMissingCell());
                            } else {
                                try {
                                    final DataType type = cspec.getType();
                                    // The cell is parsed according to the column type that
                                    // createOutSpec inferred; in a DoubleCell column the text "2"
                                    // becomes 2.0. A value that cannot be parsed becomes a missing
                                    // cell rather than failing the node.
                                    if (type.isCompatible(IntValue.class)) {
                                        cells.add(new IntCell(Integer.parseInt(property)));
                                    } else if (type.isCompatible(DoubleValue.class)) {
                                        cells.add(new DoubleCell(Double.parseDouble(property)));
                                    } else {
                                        // all other types are string
                                        cells.add(new StringCell(property));
                                    }
                                } catch (final NumberFormatException e) {
                                    // log the exception and handle the value as missing cell
                                    LOGGER.warn(
                                            "Record " + importer.getRecordCount() + " : " + e.getMessage(),
                                            e);
                                    cells.add(DataType.getMissingCell());
                                }
                            }
                        }
                        // create molecule cell
                        final RowKey rowId = RowKey.createRowKey(counter);
                        DataRow molRow = null;
                        try {
                            // The cell type follows m_changeStructureOutput in the same way as
                            // createOutSpec, so the cell matches its column type.
                            if (m_changeStructureOutput) {
                                molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
                                        StructureDataType.getType(m_structureType)) });
                            } else {
                                molRow = new DefaultRow(rowId, new DataCell[] { StructureCellFactory.create(mol,
                                        StructureDataType.getType(OutputOptionsPanel.DEFAULT_TYPE)) });
                            }
                        } catch (final IOException e) {
                            // an error occurred storing the molecule. Setup
                            // a missing value instead.
                            LOGGER.warn(
                                    "Record " + importer.getRecordCount() + " : " + e.getMessage(),
                                    e);
                            // A molecule that cannot be stored as a cell still yields a row, with
                            // a missing structure cell.
                            molRow = new DefaultRow(rowId, new DataCell[] { DataType.getMissingCell() });
                        }
                        // create remaining column cell
                        final DataRow fldRow = new DefaultRow(rowId, cells);
                        // add new row to data container
                        final DataRow allRow = new JoinedRow(molRow, fldRow);
                        container.addRowToTable(allRow);
                        // check for cancellation
                        exec.setProgress((double) counter / recordCount,
                                "Processing row nr. " + ++counter);
                        exec.checkCanceled();
                    }
                    break;
                } catch (final MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            // The container is closed before getTable; the table is final once it is returned.
            container.close();
            return container.getTable();
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            if (importer != null) {
                importer.close();
            }
        }
    }

    /**
     * Creates the result table spec by reading the output file.
     *
     * @param outFile
     *            the output file
     * @return spec
     */
    private DataTableSpec createOutSpec(final String outFile) throws InvalidSettingsException {
        MolImporter importer = null;
        try {
            // create property name map used to create the table specification
            final Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
            importer = new MolImporter(outFile);
            Molecule mol = null;
            for (;;) {
                try {
                    // Every record is read so that each property's type reflects all of its
                    // values, not just the first one.
                    while ((mol = importer.read()) != null) {
                        // get properties
                        for (int i = 0; i < mol.getPropertyCount(); i++) {
                            final String propertyKey = mol.getPropertyKey(i);
                            final String property = MPropHandler.convertToString(mol.properties(), propertyKey);
                            // infer the column type from the property values,
                            // widening it from int to double to string as needed
                            DataType type = propertyMap.get(propertyKey);
                            // On first sight the type is the narrowest that parses: int, then
                            // double, then string.
                            if (type == null) {
                                // first encounter
                                try {
                                    Integer.parseInt(property);
                                    propertyMap.put(propertyKey, IntCell.TYPE);
                                } catch (final NumberFormatException e) {
                                    try {
                                        Double.parseDouble(property);
                                        propertyMap.put(propertyKey, DoubleCell.TYPE);
                                    } catch (final NumberFormatException e2) {
                                        propertyMap.put(propertyKey, StringCell.TYPE);
                                    }
                                }
                            } else if (type.isCompatible(IntValue.class)) {
                                try {
                                    Integer.parseInt(property);
                                    propertyMap.put(propertyKey, IntCell.TYPE);
                                } catch (final NumberFormatException e) {
                                    try {
                                        Double.parseDouble(property);
                                        propertyMap.put(propertyKey, DoubleCell.TYPE);
                                    } catch (final NumberFormatException e2) {
                                        propertyMap.put(propertyKey, StringCell.TYPE);
                                    }
                                }
                            } else if (type.isCompatible(DoubleValue.class)) {
                                try {
                                    Double.parseDouble(property);
                                    propertyMap.put(propertyKey, DoubleCell.TYPE);
                                } catch (final NumberFormatException e2) {
                                    propertyMap.put(propertyKey, StringCell.TYPE);
                                }
                            } else if (type.isCompatible(StringValue.class)) {
                                // last encounter was probably a string so it cannot
                                // be something different
                                propertyMap.put(propertyKey, StringCell.TYPE);
                            } else {
                                // some other type - degrade to stringcell
                                propertyMap.put(propertyKey, StringCell.TYPE);
                            }
                        }
                    }
                    // The loop ends only when read returns null; a MolFormatException is logged
                    // and reading continues with the next record.
                    break;
                } catch (final MolFormatException e) {
                    LOGGER.warn("Record " + importer.getRecordCount() + " : " + e.getMessage(), e);
                }
            }
            importer.close();
            // create molecule column specs
            DataColumnSpec molColSpec;
            // The structure column's name and type follow the same setting that readOutputFile
            // uses when it creates the structure cells.
            if (m_changeStructureOutput) {
                molColSpec = new DataColumnSpecCreator(m_structureName,
                        StructureDataType.getType(m_structureType)).createSpec();
            } else {
                molColSpec = new DataColumnSpecCreator("Molecule", StructureDataType
                        .getType(OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
            }
            DataTableSpec molTableSpec = new DataTableSpec(new DataColumnSpec[] { molColSpec });
            // create data column specs
            final List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
            for (final Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
                final String propertyKey = pair.getKey();
                final DataType propertyType = pair.getValue();
                // A property that appears in only some records still gets a column; readOutputFile
                // fills the records that lack it with missing cells.
                fieldColSpecs.add(new DataColumnSpecCreator(propertyKey, propertyType).createSpec());
            }
            DataTableSpec fieldTableSpec = new DataTableSpec(fieldColSpecs
                    .toArray(new DataColumnSpec[fieldColSpecs.size()]));
            // setup output configuration
            return new DataTableSpec(molTableSpec, fieldTableSpec);
        } catch (final MolFormatException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (final IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // Failing to close the importer here is also reported as InvalidSettingsException.
            try {
                if (importer != null) {
                    importer.close();
                }
            } catch (final IOException e) {
                throw new InvalidSettingsException(e.getMessage());
            }
        }
    }

    /**
     * Store the currently active settings so they can be reloaded when the node is re-created. Since the dialog does
     * not update the model values directly when changed, only the current configuration will be stored.
     *
     * @see NodeModel#saveSettingsTo(NodeSettingsWO)
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // These keys must match the ones read in validateSettings and loadValidatedSettingsFrom;
        // renaming one here stops saved settings from loading.
        m_column1.saveSettingsTo(settings);
        settings.addString("input1_format", m_inFormat1);
        m_column2.saveSettingsTo(settings);
        settings.addString("input2_format", m_inFormat2);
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
     * Load the settings which have already been checked by #validateSettings. The caller side is responsible _not_
     * to call this method if an exception is thrown in #validateSettings.
     *
     * @see NodeModel#loadValidatedSettingsFrom(NodeSettingsRO)
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Fields are overwritten one by one, which is why validateSettings has to accept the same
        // settings first.
        m_column1.loadSettingsFrom(settings);
        m_inFormat1 = settings.getString("input1_format");
        m_column2.loadSettingsFrom(settings);
        m_inFormat2 = settings.getString("input2_format");
        m_cmdName = settings.getString("cmd_name");
        m_workDirName = settings.getString("workDirName");
        // An empty working directory defaults to the tool's parent directory; for the tool
        // "/opt/tools/reverse.exe" it becomes "/opt/tools".
        if (m_workDirName == null || m_workDirName.length() == 0) {
            // default the working directory to the parent of the external tool
            try {
                File toolFile = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName));
                File workDir = (toolFile == null) ? null : toolFile.getParentFile();
                if (workDir != null) {
                    // This assert is checked only when Java assertions are enabled.
                    assert workDir.isDirectory();
                    m_workDirName = workDir.getAbsolutePath();
                }
            } catch (InvalidPathException ipe) { /* ignore, working directory stays unset */
            } catch (MalformedURLException mfe) { /* ignore, working directory stays unset */
            }
        }
        m_arguments = settings.getString("arguments");
        m_outFormat1 = settings.getString("output1_format");
        m_outFormat2 = settings.getString("output2_format");
        m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
        m_structureName = settings.getString("structureName");
        m_structureType = settings.getString("structureType");
        // store user input
        CMD_HISTORY.add(m_cmdName);
    }

    /**
     * Validates the settings.
     *
     * @see NodeModel#validateSettings(NodeSettingsRO)
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Each key is read even when its value is unused, so a missing key fails here through the
        // getter's exception and not later during the load.
        m_column1.validateSettings(settings);
        settings.getString("input1_format");
        m_column2.validateSettings(settings);
        settings.getString("input2_format");
        final String cmdName = settings.getString("cmd_name");
        // Only an empty command is rejected here; whether the file exists is checked later by
        // CheckUtils in configure and execute.
        if (cmdName != null && cmdName.length() == 0) {
            throw new InvalidSettingsException("No external tool specified.");
        }
        settings.getString("workDirName");
        final String arguments = settings.getString("arguments");
        if (arguments != null && arguments.length() == 0) {
            throw new InvalidSettingsException("No tool arguments specified.");
        }
        // check for correct input output file variables
        final List<String> args = Arrays.asList(arguments.split("\\s"));
        // The same token rule as in execute: each placeholder must stand alone between whitespace
        // characters.
        if (!args.contains(INPUT1_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 1 file variable specified.");
        }
        if (!args.contains(INPUT2_FILE_VARIABLE)) {
            throw new InvalidSettingsException("No input 2 file variable specified.");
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
        final String structureName = settings.getString("structureName");
        // The structure column name is required only when the output structure column is
        // customized.
        if (changeStructureOutput && structureName != null && structureName.length() == 0) {
            throw new InvalidSettingsException("Structure column name is invalid.");
        }
        settings.getString("structureType");
    }

    /**
     * @see NodeModel#loadInternals(File, ExecutionMonitor)
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Only delegates to JChemExternalToolNodeModel; this class stores nothing extra as
        // internals.
        super.loadInternals(internDir, exec);
    }

    /**
     * @see NodeModel#saveInternals(File, ExecutionMonitor)
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Only delegates to JChemExternalToolNodeModel, matching loadInternals.
        super.saveInternals(internDir, exec);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void update(Observable o, Object arg) {
        // Only ViewUpdateNotice objects from the observed CommandExecution are forwarded to the
        // views; any other notification is ignored.
        if (arg instanceof ViewUpdateNotice) {
            // Pass on the update notice from the command execution
            // into the framework so that the view will get this update as well.
            notifyViews(arg);
        }
    }

}
