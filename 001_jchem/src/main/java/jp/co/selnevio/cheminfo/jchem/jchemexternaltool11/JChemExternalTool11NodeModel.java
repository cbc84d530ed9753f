package jp.co.selnevio.cheminfo.jchem.jchemexternaltool11;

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
 * Call external program at command line.
 * This version of the node adds the possibility to handle any source format and
 * target format supported by Marvin and JChem like SD files
 */
final class JChemExternalTool11NodeModel extends JChemExternalToolNodeModel implements
    Observer {
  /** The logger instance */
  private static final NodeLogger LOGGER = 
    NodeLogger.getLogger(JChemExternalTool11NodeModel.class);

  /** History identifier for script commands. */
  private static final String HISTORY_ID = "JChemExternalToolHistory";

  /** cache the command line history. */
  static final StringHistory CMD_HISTORY = 
    StringHistory.getInstance(HISTORY_ID);
  
  /** Index of the input port. */
  static final int IN_PORT = 0;

  /**
   * Create the settings model storing the name of the structure column.
   * 
   * @return the settings model for the structure column
   */
  static final SettingsModelString createStructureColumnModel() {
    // An empty column name makes configure pick a structure column itself.
    return new SettingsModelString("structure_column", "");
  }
  
  /** The export format list. */
  static final Map<String, MFileFormat> EXP_FORMATS = new LinkedHashMap<String, MFileFormat>();

  /** The import format list. */
  static final Map<String, MFileFormat> IMP_FORMATS = new LinkedHashMap<String, MFileFormat>();

  static {
    // Both maps are keyed by the format description, so the stored input_format and output_format
    // settings must be descriptions, not format names. LinkedHashMap keeps the order in which
    // findFormats returned them.
    MFileFormat[] formats = MFileFormatUtil.findFormats(null, 1L, 385L);
    for (int i = 0; i < formats.length; ++i) {
      EXP_FORMATS.put(formats[i].getDescription(), formats[i]);
    }
    formats = MFileFormatUtil.findFormats(null, 2L, 386L);
    for (int i = 0; i < formats.length; ++i) {
      IMP_FORMATS.put(formats[i].getDescription(), formats[i]);
    }
  }

  /**
   * Constant used to substitute the input file name into the command line
   * arguments. Only the first input table is exported.
   */
  static final String INPUT_FILE_VARIABLE = "%input_1%";

  /**
   * Constant used to substitute the output file name into the command line
   * arguments. Only the first output table is imported.
   */
  static final String OUTPUT_FILE_VARIABLE = "%output_1%";

  /** String to keep the structure column name. */
  private final SettingsModelString m_column = createStructureColumnModel();

  /** 
   * The format of the input file
   * default is MRV.
   */
  private String m_inFormat = MFileFormatUtil.getFormat("mrv").getDescription();

  /**
   * The filename of external command.
   */
  private String m_cmdName = "";

  /**
   * The filename of working directory.
   */
  private String m_workDirName = "";

  /**
   * String of the arguments of the external tool 
   * default is empty.
   */
  private String m_arguments = "";

  /** 
   * The format of the output file
   * default is MRV.
   */
  private String m_outFormat = MFileFormatUtil.getFormat("mrv").getDescription();

  /**
   * Use the user-defined name and type for the molecule output column.
   * Default is false.
   */
  private boolean m_changeStructureOutput = false;

  /**
   * The name of molecule column.
   * This option is active iff {@link #m_changeStructureOutput} is true.
   * Default is "Molecule".
   */
  private String m_structureName = "Molecule";

  /**
   * The data type of molecule column.
   * This option is active iff {@link #m_changeStructureOutput} is true.
   */
  private String m_structureType =  
    OutputOptionsPanel.DEFAULT_TYPE;
  
  /**
   * Constructor for the node model.
   */
  JChemExternalTool11NodeModel() {
    // One input table and one output table.
    super(new PortType[]{BufferedDataTable.TYPE}, 
        new PortType[]{BufferedDataTable.TYPE});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData, 
      final ExecutionContext exec) throws Exception {
    // Writing the input file and reading the output file each take half of the node's progress
    // range.
    ExecutionContext writeExec = exec.createSubExecutionContext(0.5); 
    ExecutionContext readExec = exec.createSubExecutionContext(0.5); 

    //get the external tool source file
    CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);
    //check the input and output variables
    if ((m_arguments != null) && (m_arguments.length() == 0)) {
      throw new InvalidSettingsException("No tool arguments specified.");
    }
    // Splitting is on single whitespace characters, so a placeholder counts only as a whole token.
    // "-i %input_1%" matches, but "-i=%input_1%" or "%input_1%," does not. Two spaces in a row
    // yield an empty token.
    List<String> args = Arrays.asList(m_arguments.split("\\s"));
    if (!args.contains(INPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No input file variable specified.");
    }
    if (!args.contains(OUTPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No output file variable specified.");
    }
    
    // create temporary directory and temporary files
    final File tempDir = FileUtil.createTempDir("JC_EXT");
    // The temporary files take the first extension of the chosen format, so the tool can tell the
    // format from the file name.
    final File inFile = new File(tempDir, "input_1." 
        + EXP_FORMATS.get(m_inFormat).getExtensions()[0]);
    final File outFile = new File(tempDir, "output_1." 
      + IMP_FORMATS.get(m_outFormat).getExtensions()[0]);
    // Whatever happens below, the finally block removes both files and queues removal of the whole
    // temporary directory.
    try {
      // clear errors from previous execution
      setFailedExternalOutput(new LinkedList<String>());
      setFailedExternalError(new LinkedList<String>());

      // notify the view that tool reading has started
      notifyViews(null);

      // step 1: write input file 
      try {
        exec.setProgress("Writing data to input file");
        writeInputFile(inData, writeExec, inFile.getAbsolutePath(), 
            EXP_FORMATS.get(m_inFormat).getName());
      } catch (CanceledExecutionException cee) {
        LOGGER.info("Creating the temporary file was canceled.");
        // removes the temp file 
        if (inFile.delete()) {
          LOGGER.debug("File " + inFile.getName() + " deleted.");
        } else {
          LOGGER.warn("Unable to delete file '" + inFile.getName() 
              + "' after cancellation.");
        }
        // Rethrow so the framework sees a cancellation rather than a failure.
        throw cee;
      }
      
      //fill the array of inserted arguments, replace the file variables
      //by the temporary file paths
      String[] toolArgs = m_arguments.split("\\s");
      // Example: arguments "-i %input_1% -o %output_1%" give [tool, "-i", <tempDir>/input_1.<ext>,
      // "-o", <tempDir>/output_1.<ext>]. Every other token is passed through unchanged.
      String[] cmds = new String[1 + toolArgs.length];
      // m_cmdName may be a URL or a plain path; either way the executable is given as an absolute
      // local path.
      cmds[0] = 
        FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName)).getAbsolutePath();
      for (int i = 0; i < toolArgs.length; i++) {
        if (toolArgs[i].equals(INPUT_FILE_VARIABLE)) {
          cmds[i + 1] = inFile.getAbsolutePath();
        } else if (toolArgs[i].equals(OUTPUT_FILE_VARIABLE)) {
          cmds[i + 1] = outFile.getAbsolutePath();
        } else {
          cmds[i + 1] = toolArgs[i];
        }
      }

      // step 2: run the command
      CommandExecution cmdExec = new CommandExecution(cmds);
      // When the setting was empty, loadValidatedSettingsFrom has already filled in the tool's
      // parent directory here.
      cmdExec.setExecutionDir(FileUtil.getFileFromURL(FileUtil.toURL(m_workDirName)));
      // Registered so that progress notices from the running command reach update() and are
      // forwarded to the views.
      cmdExec.addObserver(this);

      try {
        int exitVal = cmdExec.execute(exec);
        // Any non-zero exit code counts as a failure, even if an output file was written.
        if (exitVal != 0) {
          throw new IllegalStateException("Execution failed (exit code " 
              + exitVal + ")");
        }
      } catch (Exception e) {
        // set the failed output and error from the external tool
        setFailedExternalOutput(
            new LinkedList<String>(cmdExec.getStdOutput()));
        setFailedExternalError(
            new LinkedList<String>(cmdExec.getStdError()));
        LOGGER.error(e.getMessage());

        // removes the temp files
        if (inFile.delete()) {
          LOGGER.debug("File " + inFile.getName() + " deleted.");
        } else {
          LOGGER.warn("Unable to delete file '" + inFile.getName() 
              + "' after cancellation.");
        }
        if (outFile.delete()) {
          LOGGER.debug("File " + outFile.getName() + " deleted.");
        } else {
          LOGGER.warn("Unable to delete file '" + outFile.getName() 
              + "' after cancellation.");
        }
        throw (e);
      }
      // set the external output and error
      setExternalOutput(new LinkedList<String>(cmdExec.getStdOutput()));
      setExternalError(new LinkedList<String>(cmdExec.getStdError()));

      // step 3: open and read the output file
      exec.setProgress("Reading data from output file");
      // Reading happens only after the tool has exited with code 0.
      BufferedDataTable outTable = readOutputFile(readExec, outFile.getAbsolutePath());

      cmdExec.deleteObserver(this);
      return new BufferedDataTable[]{outTable};
    } finally {
      // delete the remaining input and output files
      if (inFile.exists()) {
        inFile.delete();
      }
      if (outFile.exists()) {
        outFile.delete();
      }
      // we remove the unpacked (temporary) directory and all files
      KNIMEConstants.GLOBAL_THREAD_POOL.enqueue((new Runnable() {
        @Override
        public void run() {
          FileUtil.deleteRecursively(tempDir);
        }
      }));
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void reset() {
    super.reset();

    // nothing to do here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
    throws InvalidSettingsException {
    //validate licence
    LicenseManager license = LicenseManager.getInstance();
    // A missing license stops configuration before any settings are checked.
    license.validate("Marvin Category");

    //get the external tool source file
    CheckUtils.checkExternalToolSourceFile(m_cmdName, m_workDirName);

    //check the input and output variables
    if ((m_arguments != null) && (m_arguments.length() == 0)) {
      throw new InvalidSettingsException("No tool arguments specified.");
    }
    List<String> args = Arrays.asList(m_arguments.split("\\s"));
    if (!args.contains(INPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No input file variable specified.");
    }
    if (!args.contains(OUTPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No output file variable specified.");
    }
    
    // check for column name or guess
    if (m_column.getStringValue().length() == 0) {
      boolean isAmbiguous = false;
      for (DataColumnSpec columnSpec: inSpecs[0]) {
        if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
          m_column.setStringValue(columnSpec.getName());
          if (isAmbiguous) {
            setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
          }
          isAmbiguous = true;
        }
      }
    }
    // The returned index is discarded; the call is kept for the checks it makes against the spec.
    StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());
    
    // The single output spec is left null, because the output columns depend on the properties in
    // the file the tool writes.
    return new DataTableSpec[1];
  }

  /**
   * Writes the input file for the external program using the input tables.
   * The structure column for processing is the configured structure column
   * of the first input table.
   * The content of the other columns is written in the file as line properties
   * using the tag name with the column name.
   * @param inData Input table to write to the input file.
   * @param exec Execution context to keep the track of progress.
   * @param inFile The inFile that should be written.
   * @param format the input format name.
   * @throws Exception If we have a problem while writting the inFile.
   */
  private void writeInputFile(final BufferedDataTable[] inData, final ExecutionContext exec, 
      final String inFile, final String format)
  throws Exception {
    MolExporter exporter = null;
    BufferedDataTable dataTable;
    try {
      // The exporter needs the format name, while EXP_FORMATS is keyed by description.
      exporter = new MolExporter(inFile, format, 1, null, null);
      dataTable = inData[0];

      // find the index of the configured structure column
      DataTableSpec inSpec = dataTable.getDataTableSpec();
      int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());

      //buffer
      int counter = 0;
      // A double, so counter / rowCount is not integer division.
      double rowCount = dataTable.getRowCount();
      for (DataRow row : dataTable) {
        // A row with a missing structure cell writes no record but is still counted for progress.
        DataCell cell = row.getCell(index);
        if (!cell.isMissing()) {
          Molecule mol;
          try {
            // create the molecule from the structure cell
            mol = MoleculeFactory.create(cell, 2);
          } catch (MolFormatException e) {
            LOGGER.warn("Row " + row.getKey().getString() + " : " 
                + e.getMessage(), e);
            // Rows whose structure cannot be parsed are skipped. They are still counted, so
            // progress stays aligned with the row count.
            counter++;
            continue;
          }
          //write all the columns as line properties *before* saving the molecule.
          for (DataColumnSpec cspec: inSpec) {
            // Write all columns except the structure column
            String fieldName = cspec.getName();
            // Columns are matched by name. Comparing with the structure index excludes only the
            // configured structure column.
            int fieldIndex = inSpec.findColumnIndex(fieldName);
            if (index != fieldIndex) {
              cell = row.getCell(fieldIndex);
              //Normally we do not write the missing values into the inFile
              if (!cell.isMissing()) {
                // Other structure columns are stored as text: the first string returned by
                // convertToSmilingFormat. If conversion fails, that property is dropped for the
                // row.
                if (StructureColumnUtil.isStructureType(cell.getType())) {
                  // write the specific format 
                  try {
                    mol.setProperty(fieldName, MFileFormatUtil.convertToSmilingFormat(MoleculeFactory.create(cell, 0))[0]);
                  } catch (MolFormatException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " 
                        + e.getMessage(), e);
                  } catch (MolExportException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " 
                        + e.getMessage(), e);
                  }
                } else {
                  mol.setProperty(fieldName, cell.toString());
                }
              }
            }
          }
          exporter.write(mol);
        }
        counter++;
        exec.setProgress(counter / rowCount, 
            "Processing row nr. " + counter);
        //cancel the calculation if necessary
        exec.checkCanceled();
      }
      // The finally block closes the exporter again, including on the success path.
      exporter.flush();
      exporter.close();
    } catch (MolExportException e) {
      throw new InvalidSettingsException(e.getMessage());
    } catch (IOException e) {
      throw new InvalidSettingsException(e.getMessage());
    } catch (IllegalArgumentException e) {
      throw new InvalidSettingsException(e.getMessage());
    } finally {
      //close the exporter in any case
      if(exporter!=null) exporter.close();
    }
  }

  /**
   * Reads the output data table created by the external program.
   *
   * @param exec Execution context to keep the track of progress.
   * @param outFile The output file name.
   * @throws Exception if the output file can not be read.
   * @return The output table.
   */
  private BufferedDataTable readOutputFile(final ExecutionContext exec, 
      final String outFile) throws Exception {
    MolImporter importer = null;
    try {
      // The output file is read once here to build the spec, once more to count records, and a
      // third time to build the rows.
      final DataTableSpec outSpec = createOutSpec(outFile);
      BufferedDataContainer container = exec.createDataContainer(outSpec);
      importer = new MolImporter(outFile);
      int recordCount = 0;
      // get record count for accurate progress monitoring
      for (;;) {
        try {
          if (!importer.skipRecord()) {
            break;
          }
          recordCount++;
          exec.setProgress("Reading structures...");
          exec.checkCanceled();
        } catch (MolFormatException e) {
          LOGGER.warn("Record " + importer.getRecordCount() + " : " 
              + e.getMessage(), e);
          continue;
        }
      }
      // Go back to the first record, reopening the file if the importer cannot seek.
      if (importer.isRewindable()) {
        importer.seekRecord(0, null);
      } else {
        importer.close();
        importer = new MolImporter(outFile);
      }
      
      int counter = 0;
      Molecule mol = null;
      //loop over the values
      do {
        try{
          // A null molecule marks the end of the file.
          if((mol = importer.read())==null) break;

          //first we find the proper properties
          List<DataCell> cells = new ArrayList<DataCell>();
          // The molecule column is excluded, so the cells here line up with the property columns
          // of outSpec. JoinedRow(molRow, fldRow) then matches the full spec.
          for(DataColumnSpec cspec: outSpec) {
            // Excluding the molecule column here
            if(StructureColumnUtil.isStructureType(cspec.getType())) continue;
            String propertyKey = cspec.getName();
            String property = MPropHandler.convertToString(
                mol.properties(), propertyKey);
            // A record without this property gets a missing cell.
            if(property==null){
              cells.add(DataType.getMissingCell());
            } else {
              try {
                DataType type = cspec.getType();
                // Int must be tested before Double, because an int column is also compatible with
                // DoubleValue.
                if(type.isCompatible(IntValue.class)) {
                  cells.add(new IntCell(Integer.parseInt(property)));
                } else if(type.isCompatible(DoubleValue.class)) {
                  cells.add(new DoubleCell(Double.parseDouble(property)));
                } else {
                  cells.add(new StringCell(property));
                }
              } catch (NumberFormatException e) {
                LOGGER.warn("Record " + importer.getRecordCount() + " : " 
                    + e.getMessage(), e);
                cells.add(DataType.getMissingCell());
              }
            }
          }
          
          //create the molecule cell
          RowKey rowId = RowKey.createRowKey(counter);
          DataRow molRow = null;
          try {
            if (m_changeStructureOutput) {
              molRow = new DefaultRow(
                  rowId, 
                  new DataCell[] { 
                      StructureCellFactory.create(mol, 
                          StructureDataType.getType(m_structureType)) } );
            } else {
              molRow = new DefaultRow(
                  rowId, 
                  new DataCell[] { 
                      StructureCellFactory.create(mol, 
                          StructureDataType.getType(
                              OutputOptionsPanel.DEFAULT_TYPE)) } );
            }
          } catch (IOException e) {
            LOGGER.warn("Record " + importer.getRecordCount() + " : " 
                + e.getMessage(), e);
            molRow = new DefaultRow(rowId, 
                new DataCell[] { DataType.getMissingCell() });
          }
          
          // join the molecule and other fields
          DataRow fldRow = new DefaultRow(rowId, cells);
          DataRow allRow = new JoinedRow(molRow, fldRow);
          container.addRowToTable(allRow);
          // Progress uses counter before the increment and the message uses it after. For 4
          // records: fractions 0, 0.25, 0.5, 0.75 with labels 1 to 4.
          exec.setProgress((double) counter / recordCount, 
              "Processing row nr. " + (++counter));
          exec.checkCanceled();
        } catch(MolFormatException e) {
          LOGGER.warn("Record " + importer.getRecordCount() + " : " 
              + e.getMessage(), e);
        }
      } while (true);
      
      // return output table
      container.close();
      return container.getTable();
    } catch(MolFormatException e) {
      throw new InvalidSettingsException(e.getMessage());
    } catch(IOException e) {
      throw new InvalidSettingsException(e.getMessage());
    } finally {
      if (importer != null) {
        importer.close();
      }
    }
  }

  /**
   * Creates the output data table spec.
   * The spec will at least consist of one molecule column followed by one
   * column per molecule property, whose type is guessed from the property
   * values.
   * 
   * @param outFile The output file name.
   * @throws InvalidSettingsException If there is problem while reading the
   *         output file.
   * @return The data table spec.
   */
  private DataTableSpec createOutSpec(final String outFile) throws 
  InvalidSettingsException {
    MolImporter importer = null;
    try {
      // LinkedHashMap makes the property columns follow the order in which each key first appears
      // in the file.
      Map<String, DataType> propertyMap = new LinkedHashMap<String, DataType>();
      importer = new MolImporter(outFile);
      //loop over the structures in the output file with ordered property map filling
      Molecule mol = null;
      do {
        try{
          if((mol=importer.read())==null) break;
          // for every property we create a map containing all property types
          for(int i=0;i<mol.getPropertyCount();i++) {
            String propertyKey=mol.getPropertyKey(i);
            String property=MPropHandler.convertToString(
                mol.properties(), propertyKey);
            DataType type = propertyMap.get(propertyKey);
            // A type only widens, from Int to Double to String, and never narrows. Values "3",
            // "4.5", "x" for one key give Int, then Double, then String.
            if(type==null){                        
              try {
                Integer.parseInt(property);
                propertyMap.put(propertyKey,IntCell.TYPE);
              } catch (NumberFormatException e1) {
                try {
                  Double.parseDouble(property);
                  propertyMap.put(propertyKey,DoubleCell.TYPE);
                } catch (NumberFormatException e2) {
                  propertyMap.put(propertyKey,StringCell.TYPE);
                }
              }
            } else if(type.isCompatible(IntValue.class)) {
              try {
                Integer.parseInt(property);
                propertyMap.put(propertyKey,IntCell.TYPE);
              } catch (NumberFormatException e1) {
                try {
                  Double.parseDouble(property);
                  propertyMap.put(propertyKey,DoubleCell.TYPE);
                } catch (NumberFormatException e2) {
                  propertyMap.put(propertyKey,StringCell.TYPE);
                }
              }
            } else if(type.isCompatible(DoubleValue.class)) {
              try {
                Double.parseDouble(property);
                propertyMap.put(propertyKey,DoubleCell.TYPE);
              } catch (NumberFormatException e1) {
                propertyMap.put(propertyKey,StringCell.TYPE);
              }
            } else if(type.isCompatible(StringValue.class)) {
              propertyMap.put(propertyKey,StringCell.TYPE);
            } else {
              propertyMap.put(propertyKey,StringCell.TYPE);
            }
          }
        } catch(MolFormatException e) {
          LOGGER.warn("Record " + importer.getRecordCount() + " : " 
              + e.getMessage(), e);
          continue;
        }
      } while(true);
      // Closed here after the scan; the finally block closes it once more.
      importer.close();

      // create the molecule column spec
      DataColumnSpec molColSpec = null;
      // The custom name and type apply only when changeStructureOutput is set; otherwise the
      // column is "Molecule" with the default type.
      if (m_changeStructureOutput) {
        molColSpec = new DataColumnSpecCreator(
            m_structureName, StructureDataType.getType(m_structureType)).createSpec();
      } else {
        molColSpec = new DataColumnSpecCreator(
            "Molecule", StructureDataType.getType(
                OutputOptionsPanel.DEFAULT_TYPE)).createSpec();
      }
      DataTableSpec molTableSpec = new DataTableSpec(
          new DataColumnSpec[] {molColSpec});

      // create the property columns specs from the map previously filled
      List<DataColumnSpec> fieldColSpecs = new ArrayList<DataColumnSpec>();
      for (Map.Entry<String, DataType> pair : propertyMap.entrySet()) {
        String propertyKey=pair.getKey();
        DataType propertyType = pair.getValue();
        fieldColSpecs.add(new DataColumnSpecCreator(propertyKey,
            propertyType).createSpec());
      }
      DataTableSpec fieldTableSpec = new DataTableSpec(
          fieldColSpecs.toArray(new DataColumnSpec[fieldColSpecs.size()]));

      // return all specs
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

  /** {@inheritDoc} */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
    // These keys must match those read in loadValidatedSettingsFrom and validateSettings.
    m_column.saveSettingsTo(settings);
    settings.addString("input_format", m_inFormat);
    settings.addString("cmd_name", m_cmdName);
    settings.addString("workDirName", m_workDirName);
    settings.addString("arguments", m_arguments);
    settings.addString("output_format", m_outFormat); 
    settings.addBoolean("changeStructureOutput", m_changeStructureOutput); 
    settings.addString("structureName", m_structureName); 
    settings.addString("structureType", m_structureType); 
  }

  /** {@inheritDoc} */
  @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) 
  throws InvalidSettingsException {
    m_column.loadSettingsFrom(settings);
    m_inFormat = settings.getString("input_format");
    m_cmdName = settings.getString("cmd_name");
    //the "workDirName" can be empty, in that case the source file
    //directory is used as default workDir.
    m_workDirName = settings.getString("workDirName");
    // If the working directory cannot be derived from the tool path, it stays empty. The assert is
    // checked only when assertions are enabled.
    if(m_workDirName==null || m_workDirName.length()==0){
      //if there is no workDirName set, we set to the directory of the
      //source file
      try {
        File toolFile = FileUtil.getFileFromURL(FileUtil.toURL(m_cmdName));
        File workDir = (toolFile == null) ? null : toolFile.getParentFile();
        if (workDir != null) {
          assert workDir.isDirectory();
          m_workDirName = workDir.getAbsolutePath();
        }
      } catch (InvalidPathException e) {
        //we do not set the workdir
      } catch (MalformedURLException e) {
        //we do not set the workdir
      }
    }
    m_arguments = settings.getString("arguments");
    m_outFormat = settings.getString("output_format");
    m_changeStructureOutput = settings.getBoolean("changeStructureOutput");
    m_structureName = settings.getString("structureName");
    m_structureType = settings.getString("structureType");
    // Every settings load records the tool name in the shared command history.
    CMD_HISTORY.add(m_cmdName);
  }

  /** {@inheritDoc} */
  @Override
  protected void validateSettings(final NodeSettingsRO settings) 
  throws InvalidSettingsException {
    m_column.validateSettings(settings);
    // Reading a key without using the value checks that it exists; a missing key throws
    // InvalidSettingsException.
    settings.getString("input_format");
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
    if (!args.contains(INPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No input file variable specified.");
    }
    if (!args.contains(OUTPUT_FILE_VARIABLE)) {
      throw new InvalidSettingsException("No output file variable specified.");
    }
    settings.getString("output_format");
    boolean changeStructureOutput = settings.getBoolean("changeStructureOutput");
    String structureName = settings.getString("structureName");
    // A structure column name is required only when the custom output column is enabled.
    if (changeStructureOutput && 
        ((structureName != null) && (structureName.length() == 0))) {
      throw new InvalidSettingsException("Structure column name is invalid.");
    }
    settings.getString("structureType");
  }

  /** {@inheritDoc} */
  @Override
  protected void loadInternals(
      final File internDir, final ExecutionMonitor exec)
  throws IOException, CanceledExecutionException {
    super.loadInternals(internDir, exec);
  }

  /** {@inheritDoc} */
  @Override
  protected void saveInternals(
      final File internDir, final ExecutionMonitor exec) 
  throws IOException, CanceledExecutionException {
    super.saveInternals(internDir, exec);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(Observable o, Object arg) {
    // Only view update notices are forwarded; other notifications from the command are ignored.
    if (arg instanceof ViewUpdateNotice) {
      notifyViews(arg);
    }
  }
}
