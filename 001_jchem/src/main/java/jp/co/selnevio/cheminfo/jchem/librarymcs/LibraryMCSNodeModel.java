/*
 * Clusters the molecules of one input table by maximum common substructure, using the chemistry
 * library's LibraryMCS, and writes one output row per cluster molecule. There are two execution
 * paths. The buffered execute and the streaming runFinal each read every non-missing cell of the
 * chosen structure column and turn it into a prepared Molecule. They can also copy the row's other
 * cells onto that molecule as properties, then add it to a LibraryMCS configured from the setting
 * fields. After one search, each molecule the cluster enumerator yields becomes a row laid out by
 * createOutSpec. Its columns are filled by looking up the molecule property with the same name as
 * the column. configure picks the structure column and builds that same spec, and the setting
 * fields are saved, validated and loaded under matching string keys.
 */
package jp.co.selnevio.cheminfo.jchem.librarymcs;

import chemaxon.clustering.LibraryMCS;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.struc.Molecule;

import com.chemaxon.search.mcs.SearchMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.data.StructureCellFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.DoubleValue;
import org.knime.core.data.IntValue;
import org.knime.core.data.RowKey;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.ListCell;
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
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelString;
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


/**
 * This is the model implementation of Library MCS.
 */
final class LibraryMCSNodeModel extends NodeModel {
  
  /** The logger instance. */
  private static final NodeLogger LOGGER =
      NodeLogger.getLogger(LibraryMCSNodeModel.class);
  
  /**
   * Name of the first output column. The result loops skip it when filling property cells, because
   * its cell is built from the molecule itself rather than from a property.
   */
  private static final String DEFAULT_STRUCTURE_NAME = "Molecule (cluster)";
  /**
   * Used both as a property key and as an output column name. In split mode, the number of
   * dot-separated parts in this property's value decides which list slot receives the structure.
   */
  private static final String HIERARCHY_ID = "HierarchyID";
  
  /**
   * In port number.
   */
  static final int IN_PORT = 0;

    
  /**
   * Creates the model storing the structure column name. 
   * @return model to store column name
   */
  static final SettingsModelString createStructureColumnModel() {
      // An empty string means no column has been chosen yet, and configure then tries to guess a
      // structure column from the input spec.
      return new SettingsModelString("structure_column", "");
  }
  
  /**
   * MCS modes.
   */
  static final Map<String, SearchMode> MCS_MODE = new LinkedHashMap<String, SearchMode>();
  static {
      // LinkedHashMap keeps insertion order, so iteration gives Normal before Fast.
      // validateSettings rejects any stored mode that is not one of these keys, so the lookup in
      // execute finds a value for settings that passed validation.
      MCS_MODE.put("Normal", SearchMode.NORMAL);
      MCS_MODE.put("Fast", SearchMode.FAST);
  }
  
  /**
   * These defaults hold until loadValidatedSettingsFrom overwrites them. Each one is handed to the
   * matching LibraryMCS setter at the start of both execute methods.
   */
  private int m_minMCSSize = 9;
  private String m_MCSMode = "Fast";
  private boolean m_atomType = true;
  private boolean m_bondType = true;
  private boolean m_charge  = true;
  private boolean m_radicals  = false;
  private boolean m_isotopes  = false;
  private boolean m_keepRings = true;
  private int m_clusterCount = 1;
  private int m_levelCount = 10;
  /**
   * m_splitOutput changes the type of the first output column to a list. m_keepProperties copies
   * the other input columns onto the molecules and into the output spec.
   */
  private boolean m_splitOutput = false;
  private boolean m_keepProperties = false;
  
  private final SettingsModelString m_column = createStructureColumnModel();
  
  /**
   * Constructor for the node model.
   */
  LibraryMCSNodeModel() {
      // One input table and one output table.
      super(1, 1);
  }
  
  /**
   * Streaming counterpart of the buffered execute, doing the same steps. It pulls rows from a
   * RowInput, pushes result rows to a RowOutput, reports no progress and closes both ports itself.
   */
  private void execute(RowInput inData, RowOutput outData, ExecutionContext exec) throws Exception {
      DataTableSpec inSpec = inData.getDataTableSpec();
      // Resolves the structure column by name. This call is also what fails when the column is
      // absent or not a structure type.
      int index = StructureColumnUtil
              .findStructureColumnIndex(inSpec, m_column.getStringValue());
      
      // Built from the same input spec and flag as in configure, so the pushed rows match the spec
      // promised there.
      DataTableSpec outSpec = createOutSpec(inSpec, m_splitOutput);
      
      // A fresh LibraryMCS for each run, so no clustering state carries over between executions.
      LibraryMCS mcs = new LibraryMCS();
      mcs.setMinimumMCSSize(m_minMCSSize);
      mcs.setMCSMode(MCS_MODE.get(m_MCSMode));
      mcs.setAtomTypeMatch(m_atomType);
      mcs.setBondTypeMatch(m_bondType);
      mcs.setChargeMatch(m_charge);
      mcs.setRadicalMatch(m_radicals);
      mcs.setIsotopeMatch(m_isotopes);
      mcs.setKeepRings(m_keepRings);
      mcs.setRequiredClusterCount(m_clusterCount);
      mcs.setAllowedLevelCount(m_levelCount);
      
      DataRow row;
      
      // MCS -> add molecules
      while ((row = inData.poll()) != null){
          DataCell cell;
          cell = row.getCell(index);
          // Rows with a missing structure cell add no molecule, but they still reach the cancel
          // check below.
          if(!cell.isMissing()){
              try {
                  // The resulting molecule is aromatized and given hybridization data in place
                  // before it is added to the clustering.
                  Molecule mol = MoleculeFactory.create(cell, 2);
                  mol.aromatize();
                  mol.calcHybridization();
                  // set name, other properties if necessary
                  if(m_keepProperties){
                      // Stores every other column of the row as a molecule property keyed by the
                      // column name. createOutSpec adds these same names as output columns, so the
                      // result loop can read them back by name.
                      for (DataColumnSpec cspec: inSpec) {
                          String fieldName = cspec.getName();
                          int fieldIndex = inSpec.findColumnIndex(fieldName);
                          // The structure column itself is skipped. Without this check, the
                          // molecule would carry its own structure as a property.
                          if( index != fieldIndex ){
                              cell = row.getCell(fieldIndex);
                              if(!cell.isMissing()){
                                  // Structure cells are kept in string form. Later,
                                  // StructureCellFactory.create rebuilds them with the output
                                  // column's type.
                                  if(StructureColumnUtil.isStructureType(cell.getType())){
                                      mol.setProperty(fieldName, MoleculeFactory.toString(cell));
                                  } else {
                                      mol.setProperty(fieldName, cell.toString());
                                  }
                              }
                          }
                      }
                  }
                  // A molecule is added only if every earlier step succeeded, so a failure
                  // anywhere drops just that row.
                  mcs.addMolecule(mol);
              } catch (chemaxon.formats.MolFormatException e) {
                  LOGGER.warn("Row " + row.getKey().
                          getString() + " : " + e.getMessage(), e);
              } catch(LicenseException e) {
                  // A license failure is rethrown and ends the run. Format errors and any other
                  // exception only log a warning with the row key and move on to the next row.
                  throw e;
              } catch (Exception e) {
                  LOGGER.warn("Row " + row.getKey().
                          getString() + " : " + e.getMessage(), e);
              }
          }
          // Checked after every input row, missing ones included, so a cancel stops the read phase
          // promptly.
          exec.checkCanceled();
      } // while ((row = inData.poll()) != null)
      
      // The search runs once, after all molecules have been added. The enumerator is requested
      // only afterwards.
      mcs.search();
      
      // results
      LibraryMCS.ClusterEnumerator enumerator = mcs.getClusterEnumerator(false);
      // Row counter. It becomes the row key through RowKey.createRowKey, which gives keys such as
      // Row0, Row1, and is also the record number in warnings.
      int counter = 0;
      
      while(enumerator.hasNext()){
          List<DataCell> cells = new ArrayList<DataCell>();
          Molecule mol = enumerator.next();
          
          // Walks the output spec in column order, so the cells list lines up with every column
          // after the first.
          for (DataColumnSpec cspec: outSpec) {
              String propertyKey = cspec.getName();
              
              if(propertyKey.equals(DEFAULT_STRUCTURE_NAME)){
                  continue;
              }
                
              
              // take property from the molecule 
              String property = MPropHandler.convertToString(mol.properties(), propertyKey);
              // A cluster molecule that lacks a property for this column gets a missing cell
              // rather than an error.
              if(property == null){
                cells.add(DataType.getMissingCell());
                continue;
              }
              
              DataType type = cspec.getType();
              
              if (StructureColumnUtil.isStructureType(type)){
                  cells.add(StructureCellFactory.create(property, type));
              } else {
                  try {
  
                      // The text is parsed according to the column type. For example, "3.0" in an
                      // IntCell column makes Integer.parseInt throw, which logs a warning and
                      // writes a missing cell.
                      if (type.isCompatible(IntValue.class)) {
                          cells.add(new IntCell(Integer.parseInt(property)));
                      } else if (type.isCompatible(DoubleValue.class)) {
                          cells.add(new DoubleCell(Double.parseDouble(property)));
                      } else {
                          cells.add(new StringCell(property));
                      }
                  } catch (NumberFormatException e) {
                      LOGGER.warn("Record " + counter + " : " + e.getMessage(), e);
                      cells.add(DataType.getMissingCell());
                  }
              }
          
          }
          
          RowKey rowId = RowKey.createRowKey(counter);
          DataRow molRow = null;
          // In split mode the level is the number of dot-separated parts of HierarchyID. For
          // example, "1.4.2" gives 3. The list then has getLevelCount() entries, with the
          // structure in the third slot and missing cells in all others.
          if(m_splitOutput){
              // output structure as a list column
              // get dept from mol prop
              int level = MPropHandler.convertToString(mol.properties(), 
                      HIERARCHY_ID).split("\\.").length;
              
              // create list_mol cell 
              List<DataCell> lists = new ArrayList<DataCell>();
              for(int i=1; i<=mcs.getLevelCount(); i++){
                  if(i == level){
                      lists.add(MrvCellFactory.createAdapterCell(mol));
                  } else {
                      lists.add(DataType.getMissingCell());
                  }
              }
              molRow = new DefaultRow(rowId,
                      new DataCell[]{ CollectionCellFactory.createListCell(lists) });
          } else {
              molRow = new DefaultRow(rowId, 
                      new DataCell[]{ MrvCellFactory.createAdapterCell(mol) });
          }
          // Both parts share the same key. JoinedRow places the molecule column first, followed by
          // the property cells, matching the spec order.
          DataRow fldRow = new DefaultRow(rowId, cells);
          DataRow allRow = new JoinedRow(molRow, fldRow);
          
          outData.push(allRow);
          counter++;
          exec.checkCanceled();
      } // while(enumerator.hasNext())
      
      // Both ports are closed only after the last cluster row has been pushed.
      inData.close();
      outData.close();
  } // end of execute

  
  /**
   * {@inheritDoc}
   */
  @Override
  protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
          final ExecutionContext exec) throws Exception {
      // Buffered path. It does the same work as the streaming execute, but collects rows in a
      // container and reports progress.
      BufferedDataTable dataTable = inData[IN_PORT];
      DataTableSpec inSpec = dataTable.getDataTableSpec();
      int index = StructureColumnUtil
              .findStructureColumnIndex(inSpec, m_column.getStringValue());
      
      DataTableSpec outSpec = createOutSpec(inSpec, m_splitOutput);
      BufferedDataContainer container = exec.createDataContainer(outSpec);
      
      LibraryMCS mcs = new LibraryMCS();
      mcs.setMinimumMCSSize(m_minMCSSize);
      mcs.setMCSMode(MCS_MODE.get(m_MCSMode));
      mcs.setAtomTypeMatch(m_atomType);
      mcs.setBondTypeMatch(m_bondType);
      mcs.setChargeMatch(m_charge);
      mcs.setRadicalMatch(m_radicals);
      mcs.setIsotopeMatch(m_isotopes);
      mcs.setKeepRings(m_keepRings);
      mcs.setRequiredClusterCount(m_clusterCount);
      mcs.setAllowedLevelCount(m_levelCount);
      
      
      for (DataRow row:dataTable){
          DataCell cell;
          cell = row.getCell(index);
          if(!cell.isMissing()){
              try {
                  // Same molecule preparation as in the streaming path: build from the cell,
                  // aromatize, compute hybridization, then optionally copy properties.
                  Molecule mol = MoleculeFactory.create(cell, 2);
                  mol.aromatize();
                  mol.calcHybridization();
                  // set name, other properties if necessary
                  if(m_keepProperties){
                      for (DataColumnSpec cspec: inSpec) {
                          String fieldName = cspec.getName();
                          int fieldIndex = inSpec.findColumnIndex(fieldName);
                          if( index != fieldIndex ){
                              cell = row.getCell(fieldIndex);
                              if(!cell.isMissing()){
                                  if(StructureColumnUtil.isStructureType(cell.getType())){
                                      mol.setProperty(fieldName, MoleculeFactory.toString(cell));
                                  } else {
                                      mol.setProperty(fieldName, cell.toString());
                                  }
                              }
                          }
                      }
                  }
                  // Only reached when building and preparing the molecule succeeded. The catch
                  // blocks below log and skip the row, except for LicenseException, which is
                  // rethrown.
                  mcs.addMolecule(mol);
              } catch (chemaxon.formats.MolFormatException e) {
                  LOGGER.warn("Row " + row.getKey().
                          getString() + " : " + e.getMessage(), e);
              } catch(LicenseException e) {
                  throw e;
              } catch (Exception e) {
                  LOGGER.warn("Row " + row.getKey().
                          getString() + " : " + e.getMessage(), e);
              }
          }
          exec.checkCanceled();
      } // for ( DataRow row:dataTable) MCS -> add molecules
      
      // Clustering runs once over every molecule that was collected.
      mcs.search();
      
      // results
      LibraryMCS.ClusterEnumerator enumerator = mcs.getClusterEnumerator(false);
      int counter = 0;
      // Total number of clusters reported by LibraryMCS after the search, used as the progress
      // denominator.
      int recordCount = mcs.getTotalClusterCount();

      while(enumerator.hasNext()){
          List<DataCell> cells = new ArrayList<DataCell>();
          Molecule mol = enumerator.next();
          
          for (DataColumnSpec cspec: outSpec) {
              String propertyKey = cspec.getName();
              
              if(propertyKey.equals(DEFAULT_STRUCTURE_NAME)){
                  continue;
              }
                
              
              // take property from the molecule 
              String property = MPropHandler.convertToString(mol.properties(), propertyKey);
              if(property == null){
                cells.add(DataType.getMissingCell());
                continue;
              }
              
              DataType type = cspec.getType();
              
              if (StructureColumnUtil.isStructureType(type)){
                  cells.add(StructureCellFactory.create(property, type));
              } else {
                  try {
  
                      if (type.isCompatible(IntValue.class)) {
                          cells.add(new IntCell(Integer.parseInt(property)));
                      } else if (type.isCompatible(DoubleValue.class)) {
                          cells.add(new DoubleCell(Double.parseDouble(property)));
                      } else {
                          cells.add(new StringCell(property));
                      }
                  } catch (NumberFormatException e) {
                      LOGGER.warn("Record " + counter + " : " + e.getMessage(), e);
                      cells.add(DataType.getMissingCell());
                  }
              }
          
          }
          
          RowKey rowId = RowKey.createRowKey(counter);
          DataRow molRow = null;
          // Same list layout as the streaming path: one slot per level from 1 to getLevelCount(),
          // with the structure placed at its HierarchyID depth.
          if(m_splitOutput){
              // output structure as a list column
              // get dept from mol prop
              int level = MPropHandler.convertToString(mol.properties(), 
                      HIERARCHY_ID).split("\\.").length;
              
              // create list_mol cell 
              List<DataCell> lists = new ArrayList<DataCell>();
              for(int i=1; i<=mcs.getLevelCount(); i++){
                  if(i == level){
                      lists.add(MrvCellFactory.createAdapterCell(mol));
                  } else {
                      lists.add(DataType.getMissingCell());
                  }
              }
              molRow = new DefaultRow(rowId,
                      new DataCell[]{ CollectionCellFactory.createListCell(lists) });
          } else {
              molRow = new DefaultRow(rowId, 
                      new DataCell[]{ MrvCellFactory.createAdapterCell(mol) });
          }
          DataRow fldRow = new DefaultRow(rowId, cells);
          DataRow allRow = new JoinedRow(molRow, fldRow);
          
          container.addRowToTable(allRow);
          // Progress uses the counter before it is incremented. The first row reports 0 of
          // recordCount with the message "Processing row nr. 1", and the increment here also
          // advances the next row key.
          exec.setProgress((double)counter / (double)recordCount, 
                  "Processing row nr. " + (++counter));
          exec.checkCanceled();
      } // while(enumerator.hasNext())
      
      // The container must be closed before getTable returns the finished table.
      container.close();
      return new BufferedDataTable[]{container.getTable()};
  } // end of execute

  
  /**
   * {@inheritDoc}
   */
  @Override
  protected void reset() { }

  /**
   * {@inheritDoc}
   */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	// validate license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs at configure time, so a node without a license cannot be
        // configured.
        license.validate("JKlustor Category");
        
        // Guessing visits every column, and each structure column overwrites the previous choice,
        // so the last structure column wins. The warning is set only once a second structure
        // column has been seen.
        if(m_column.getStringValue().length() == 0){
          // try to guess the column name
          boolean isAmbiguous = false;
          for (DataColumnSpec columnSpec: inSpecs[0]) {
              if (StructureColumnUtil.isStructureType(columnSpec.getType())){
                  m_column.setStringValue(columnSpec.getName());
                  if (isAmbiguous){
                      setWarningMessage("Guessed structure column name '" 
                              + m_column.getStringValue() + "'.");
                  }
                  isAmbiguous = true;
              }
          }
        }

        // fail if not exists or if not a structure
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());
        
        // Same spec construction as used by both execute paths, so downstream nodes see the final
        // layout before execution.
        DataTableSpec outSpec = createOutSpec(inSpecs[0], m_splitOutput);
        
        return new DataTableSpec[]{outSpec};
  }
  
  @Override
  public InputPortRole[] getInputPortRoles() {
      // Rows are streamed in, but not split across partitions. The clustering needs all molecules
      // in one LibraryMCS before any output exists.
      InputPortRole in = InputPortRole.NONDISTRIBUTED_STREAMABLE;
      return new InputPortRole[] {in};
  }
  @Override
  public OutputPortRole[] getOutputPortRoles() {
      // Output is produced by a single operator after the search, not per partition.
      OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
      return new OutputPortRole[] {out};  
  }


  /**
   * Create outSpec
   * @param spec input table spec
   * @param split whether the structure is output as a list column
   * @return output table spec
   * @throws InvalidSettingsException 
   */
  private DataTableSpec createOutSpec(DataTableSpec spec, boolean split) 
          throws InvalidSettingsException {
      
      // Fixed result columns, added in order after the structure column. Their names are also the
      // property keys read from each cluster molecule, and their types decide how the property
      // text is parsed.
      List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
      String moleculeColumnName = DEFAULT_STRUCTURE_NAME;
      String clusterIdColumnName = "ClusterID";
      String parentIdColumnName = "ParentID";
      String elementCountColumnName = "ElementCount";
      String hierarchyIdColumnName = HIERARCHY_ID;
      String idColumnName = "ID";
      String cfColumnName = "CF";
      String recoveryIdColumnName = "RecoveryID";
      String clusterMemberColumnName = "Cluster.Member";
      
      // In split mode the first column holds a list of MrvAdapterCell, one entry per hierarchy
      // level. Otherwise it holds a single MrvAdapterCell.
      if(split){
          outColSpecs.add(new DataColumnSpecCreator(moleculeColumnName, ListCell
                .getCollectionType(MrvAdapterCell.RAW_TYPE)).createSpec());
      } else {
          outColSpecs.add(new DataColumnSpecCreator(moleculeColumnName,
                  MrvAdapterCell.RAW_TYPE).createSpec());
      }
      outColSpecs.add(new DataColumnSpecCreator(clusterIdColumnName, 
              IntCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(parentIdColumnName, 
              IntCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(elementCountColumnName, 
              IntCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(hierarchyIdColumnName, 
              StringCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(idColumnName, 
              IntCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(cfColumnName, 
              StringCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(recoveryIdColumnName, 
              IntCell.TYPE).createSpec());
      outColSpecs.add(new DataColumnSpecCreator(clusterMemberColumnName, 
              StringCell.TYPE).createSpec());
      
      // Appends the input columns except the chosen structure column. This mirrors the properties
      // copied in execute, so kept values reappear under their original names and types.
      if(m_keepProperties){
          for (DataColumnSpec cspec: spec) {
              String fieldName = cspec.getName();
              if(!fieldName.equals(m_column.getStringValue())){
                  outColSpecs.add(cspec);
              }
          }
      }
      
      DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
      
      return outSpec;
  }
  

    @Override
    public StreamableOperator createStreamableOperator(
            final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
            throws InvalidSettingsException {

        // The whole job happens in runFinal, since results exist only after all input has been
        // consumed.
        return new StreamableOperator() {
            @Override
            public StreamableOperatorInternals saveInternals() {
                // No internal state is passed between operators.
                return null;
            }

            @Override
            public void runFinal(final PortInput[] inputs,
                    final PortOutput[] outputs, final ExecutionContext exec)
                    throws Exception {
                RowInput in = (RowInput)inputs[0];
                RowOutput out = (RowOutput)outputs[0];
                // Hands the ports to the private streaming execute, which reads the settings of
                // the enclosing model.
                LibraryMCSNodeModel.this.execute(in, out, exec);
            }
        };
    }


  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveSettingsTo(final NodeSettingsWO settings) {
      // These keys must match those read in validateSettings and loadValidatedSettingsFrom.
      settings.addInt("minMCSSize", m_minMCSSize);
      settings.addString("MCSMode", m_MCSMode);
      settings.addBoolean("atomType", m_atomType);
      settings.addBoolean("bondType", m_bondType);
      settings.addBoolean("charge", m_charge);
      settings.addBoolean("radicals", m_radicals);
      settings.addBoolean("isotopes", m_isotopes);
      settings.addBoolean("keepRings", m_keepRings);
      settings.addInt("clusterCount", m_clusterCount);
      settings.addInt("levelCount", m_levelCount);
      settings.addBoolean("splitOutput", m_splitOutput);
      settings.addBoolean("keepProperties", m_keepProperties);
      
      // The structure column name is stored under the settings model's own key.
      m_column.saveSettingsTo(settings);
  }

  /**
   * {@inheritDoc}
   */
    @Override
  protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
          throws InvalidSettingsException {
      m_minMCSSize = settings.getInt("minMCSSize");
      m_MCSMode = settings.getString("MCSMode");
      m_atomType = settings.getBoolean("atomType");
      m_bondType = settings.getBoolean("bondType");
      m_charge = settings.getBoolean("charge");
      // radicals, splitOutput and keepProperties are read with a false default, so settings
      // without these keys still load. All other keys are required.
      m_radicals = settings.getBoolean("radicals", false);
      m_isotopes = settings.getBoolean("isotopes");
      m_keepRings = settings.getBoolean("keepRings");
      m_clusterCount = settings.getInt("clusterCount");
      m_levelCount = settings.getInt("levelCount");
      m_splitOutput = settings.getBoolean("splitOutput", false);
      m_keepProperties = settings.getBoolean("keepProperties", false);
      
      // Loaded after the other fields; an error here leaves the fields above already updated.
      m_column.loadSettingsFrom(settings);
  }

  /**
   * {@inheritDoc}
   */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
        // Each getter here is called only for its effect of throwing when a key is absent or has
        // the wrong type. The values are not used.
        settings.getInt("minMCSSize");
        
        String MCSMode = settings.getString("MCSMode");

        // A mode name outside the keys of MCS_MODE is rejected here, before loading.
        if (MCS_MODE.get(MCSMode) == null) {
            throw new InvalidSettingsException("MCS Mode is invalid");
        }
        
        settings.getBoolean("atomType");
        settings.getBoolean("bondType");
        settings.getBoolean("charge");
        settings.getBoolean("radicals", false);
        settings.getBoolean("isotopes");
        settings.getBoolean("keepRings");
        
        settings.getInt("clusterCount");
        settings.getInt("levelCount");
        
        settings.getBoolean("splitOutput", false);
        settings.getBoolean("keepProperties", false);
        
        // Checks that the structure column key exists in the settings.
        m_column.validateSettings(settings);
  }
    
  /**
   * {@inheritDoc}
   */
  @Override
  protected void loadInternals(final File internDir,
          final ExecutionMonitor exec) throws IOException,
          CanceledExecutionException {
      // no internals to load
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected void saveInternals(final File internDir,
          final ExecutionMonitor exec) throws IOException,
          CanceledExecutionException {
      // no internals to save
  }

}
