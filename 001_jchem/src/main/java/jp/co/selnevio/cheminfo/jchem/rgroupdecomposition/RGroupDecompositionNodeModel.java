/*
 * Builds a KNIME node that either splits target structures into R-group parts against query
 * structures or, in Markush mode, makes one Markush structure per query from all target
 * structures. Settings live in fields and pass through saveSettingsTo, validateSettings and
 * loadValidatedSettingsFrom, while configure guesses unset structure column names and checks them.
 * execute reads both inputs and fills per-run state: parsed targets, ligand arrays keyed by output
 * row key, and the largest ligand count. It then builds the output with column rearrangers that
 * read that state, so the state must be complete before they run. Two hilite translators map query
 * and target row keys to output row keys; their mappers are set in execute, cleared in reset and
 * persisted as internals.
 */
package jp.co.selnevio.cheminfo.jchem.rgroupdecomposition;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.sss.search.MarkushGenerator;
import chemaxon.sss.search.RGroupDecomposition;
import chemaxon.sss.search.SearchException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.knime.base.data.append.column.AppendedColumnTable;
import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.DataType;
import org.knime.core.data.RowKey;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.JoinedRow;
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
import org.knime.core.node.property.hilite.DefaultHiLiteHandler;
import org.knime.core.node.property.hilite.DefaultHiLiteMapper;
import org.knime.core.node.property.hilite.HiLiteHandler;
import org.knime.core.node.property.hilite.HiLiteTranslator;

/**
 * R group decomposition.
 */
final class RGroupDecompositionNodeModel extends NodeModel {
    
    /**
     * the logger instance
     */
    private static final NodeLogger LOGGER = 
        NodeLogger.getLogger(RGroupDecompositionNodeModel.class);
        
    
    /**
     * the settings key which is used to retrieve and 
     * store the settings (from the dialog or from a settings file)    
     * (package visible for the node dialog)
     */
    static final SettingsModelString createQueryStructureColumnModel(){
    	// The empty default leaves the query column unset, so configure fills it with the last
    	// structure-typed column of the query table.
    	return new SettingsModelString("query_structure_column", "");
    }
    
    /**
     * the settings key which is used to retrieve and 
     * store the settings (from the dialog or from a settings file)    
     * (package visible for the node dialog)
     */
    static final SettingsModelString createTargetStructureColumnModel(){
    	// The empty default leaves the target column unset, so configure fills it with the last
    	// structure-typed column of the target table.
    	return new SettingsModelString("target_structure_column", "");
    }

    
    /**
     * The query table is input port 0, the target table is input port 1, and the single output is
     * port 0.
     */
    static final int IN_PORT_0 = 0;
    
    static final int IN_PORT_1 = 1;
    
    static final int OUT_PORT_0 = 0;

    
    /**
     * Maps the stored undefined-R-atom setting to the int handed to setUndefinedRAtom. The setting
     * must be one of these keys, because the looked-up Integer is unboxed.
     */
    private static final Map<String, Integer> UNDEF_R_MATCHING = 
    	new LinkedHashMap<String, Integer>();
    
    
    /**
     * Maps the attachment-symbol setting to the int handed to setAttachmentType. Values do not
     * follow insertion order, so only lookup by key is meaningful.
     */
    private static final Map<String, Integer> ATTACHMENT_SYMBOLS = 
    	new LinkedHashMap<String, Integer>();
    
    
    /**
     * Maps the hit-ordering setting to the int handed to setHitOrdering in decomposition mode.
     */
    private static final Map<String, Integer> HIT_ORDERING = 
    	new LinkedHashMap<String, Integer>();
    
    
    /**
     * Holds the name of the query structure column in input 0 and saves it under its own settings
     * key.
     */
    private final SettingsModelString m_queryColumn = 
    	createQueryStructureColumnModel();
    /**
     * Holds the name of the target structure column in input 1 and saves it under its own settings
     * key.
     */
    private final SettingsModelString m_targetColumn = 
    	createTargetStructureColumnModel();
    
    /**
     * Key into UNDEF_R_MATCHING. The default equals the fallback used when loading settings that
     * lack this entry.
     */
    private String m_undefinedRAtom = "grouph";
    /**
     * Passed as bridging-R-allowed to the search options of both the decomposition and the Markush
     * generator.
     */
    private boolean m_sameRAtomSameGroup = false;
    /**
     * Passed as the R-ligand equality check to the search options of both the decomposition and
     * the Markush generator.
     */
    private boolean m_sameRGroupSameStructure = true;
    /**
     * When true, each query is changed with RGroupDecomposition.addRGroups before use, in the mode
     * chosen by m_modificationOptions.
     */
    private boolean m_queryModification = false;
    /**
     * "addRa" selects mode 0 of addRGroups and "addRs" selects mode 1. Any other value leaves the
     * query unchanged even when modification is on.
     */
    private String m_modificationOptions = "addRa";
    /**
     * Key into ATTACHMENT_SYMBOLS.
     */
    private String m_attachmentSymbol = "atom";
    /**
     * Raises the extra column count for ligand requests from 1 to 3 and adds a Scaffold column to
     * the output.
     */
    private boolean m_includeScaffold = false;
    /**
     * Alignment of results is requested only when this is false.
     */
    private boolean m_keepCoordinates = false;
    /**
     * Makes execute and configure take the Markush generation path instead of decomposition.
     */
    private boolean m_markush = false;
    /**
     * When true, every hit of a target becomes a row; otherwise only the single row from
     * findLigandTableRow is used.
     */
    private boolean m_allHits = false;
    /**
     * Key into HIT_ORDERING.
     */
    private String m_hitOrdering = "noneorder";
    /**
     * Lets a target row that already produced output produce further rows under suffixed keys.
     */
    private boolean m_allowDup = false;
    /**
     * Appends the cells of the matching query row to each output row.
     */
    private boolean m_addQuery = false;
    
    /**
     * Markush mode only: parsed target molecules in target table order, handed to the generator as
     * its targets.
     */
    private final List<Molecule> m_targetMols = new ArrayList<Molecule>();
    /**
     * Row keys of the molecules in m_targetMols, added in the same step, so the nth key belongs to
     * the nth molecule. The generator's skipped-target indexes are matched against this order.
     */
    private final Set<RowKey> m_targetKeys = new LinkedHashSet<RowKey>();
    /**
     * Decomposition mode only: ligand molecules per output row key, filled in execute and read by
     * createColumnRearranger2 to build the ligand cells.
     */
    private final Map<RowKey, Molecule[]> m_ligandMols = 
    	new LinkedHashMap<RowKey, Molecule[]>();
    /**
     * Holds the largest ligand array length of the run. Integer.MIN_VALUE lets the first Math.max
     * take the first length; if nothing matches, no Ligand columns are created.
     */
    private int m_ligandCount = Integer.MIN_VALUE;
    
    /**
     * The one output hilite handler, which both input translators forward to.
     */
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
    /**
     * Translates hilite events between query rows on input 0 and output rows. It is replaced
     * whenever setInHiLiteHandler gets port 0.
     */
    private HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator();
    /**
     * Translates hilite events between target rows on input 1 and output rows. It is replaced
     * whenever setInHiLiteHandler gets port 1.
     */
    private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();
    
    /**
     * File in the node's internals directory that holds both hilite mappings.
     */
    private static final String FILE_NAME = 
    	"rgroupDecompositionHiLiteInternals.xml";
    /**
     * Root config key; the two keys below name the sub-configs for the query and target translator
     * mappers.
     */
    private static final String CFGKEY_HILITE = "rgroupDecompositionHiLite";
    private static final String CFGKEY_HILITE_0 = "rgroupDecompositionHiLite0";
    private static final String CFGKEY_HILITE_1 = "rgroupDecompositionHiLite1";
    
    /**
     * Constructor for the node model.
     */
    RGroupDecompositionNodeModel() {
        // Two input ports (query, target) and one output port.
        super(2, 1);
    }
    
    
    static {
	    // Fills the three lookup tables once, when the class is loaded.
	    UNDEF_R_MATCHING.put("group", 2);
	    UNDEF_R_MATCHING.put("grouph", 3);
	    UNDEF_R_MATCHING.put("grouphe", 4);
	    
	    ATTACHMENT_SYMBOLS.put("none", 0);
	    ATTACHMENT_SYMBOLS.put("point", 1);
	    ATTACHMENT_SYMBOLS.put("atom", 4);
	    ATTACHMENT_SYMBOLS.put("map", 2);
	    ATTACHMENT_SYMBOLS.put("label", 3);
	    ATTACHMENT_SYMBOLS.put("rlabel", 5);
	    
	    HIT_ORDERING.put("noneorder", 0);
	    HIT_ORDERING.put("hitorder", 1);
	    
    }    
    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
	@Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        
    	// Maps each query row key to the set of output row keys derived from it; it becomes the
    	// mapper of m_hiLiteTrans0.
    	final Map<RowKey, Set<RowKey>> transMap0 = 
        	new LinkedHashMap<RowKey, Set<RowKey>>();
        // Maps each target row key to the set of output row keys derived from it; it becomes the
        // mapper of m_hiLiteTrans1.
        final Map<RowKey, Set<RowKey>> transMap1 = 
        	new LinkedHashMap<RowKey, Set<RowKey>>();
    	
        // Markush mode keeps every query row and adds one generated column, so the output has the
        // query table's rows and keys.
        if (m_markush) {	        
	        // [query table] [target table] [result table]
	        //     structure        struct.        struct.
	        //     r-structure
	        
	        BufferedDataTable queryTable = inData[0];        
	        DataTableSpec querySpec = queryTable.getDataTableSpec();
	        
	        BufferedDataTable targetTable = inData[1];
	        DataTableSpec targetSpec = targetTable.getDataTableSpec();
	        
	        // The looked-up index is used directly as the cell index for every target row.
	        int index = StructureColumnUtil.findStructureColumnIndex(
	        		targetSpec, m_targetColumn.getStringValue());
	        
	        // Each target with a readable structure goes into m_targetMols and its key into
	        // m_targetKeys together. Missing or unreadable rows are skipped, so positions in these
	        // lists can differ from table row numbers.
	        for (final DataRow row : targetTable) {
	            DataCell cell = row.getCell(index);
	            if (!cell.isMissing()) {
	            	try {
		                Molecule mol = MoleculeFactory.create(cell, 0);
		                m_targetMols.add(mol);
		                m_targetKeys.add(row.getKey());
	        	        
	    			} catch (MolFormatException e) {
	    				LOGGER.warn("Row " + row.getKey().getString() + " : " + 
	    						e.getMessage(), e);
	    			} catch (LicenseException e) {
	    				// A license failure aborts the whole execution instead of being logged for
	    				// one row.
	    				throw e;
	    			} catch (Exception e) {
	    				LOGGER.warn("Row " + row.getKey().getString() + " : " + 
	    						e.getMessage(), e);
	    			}
	            }
	            
	            // Allows cancelling between target rows.
	            exec.checkCanceled();
	        }
	        
	        // The rearranger's cell factory fills both hilite maps while the table is being
	        // created. The mappers can therefore only be set after createColumnRearrangeTable
	        // returns.
	        ColumnRearranger rearranger = createColumnRearranger1(
	        		querySpec, transMap0, transMap1);
	        BufferedDataTable outTable = exec.createColumnRearrangeTable(
	        		queryTable, rearranger, exec);
	        
	    	// Runs after all rows were produced, so each mapper wraps a complete map.
	    	m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
	    	m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
	
	        return new BufferedDataTable[] {outTable};
	        
        } else {
	        // [query table] [target table] [result table]
	        //     structure        struct.        struct.
	        //                                     scaffold
	        //                                     ligand1
	        //                                     ligand2
	        
	        BufferedDataTable queryTable = inData[0];        
	        DataTableSpec querySpec = queryTable.getDataTableSpec();
	        
	        BufferedDataTable targetTable = inData[1];
	        DataTableSpec targetSpec = targetTable.getDataTableSpec();
	        
	        int queryIndex = StructureColumnUtil.findStructureColumnIndex(
	        		querySpec, m_queryColumn.getStringValue());
	        int targetIndex = StructureColumnUtil.findStructureColumnIndex(
	        		targetSpec, m_targetColumn.getStringValue());
	        
	        // The output starts from the target table's columns. Ligand columns are inserted only
	        // after all rows exist.
	        DataTableSpec outSpec = targetSpec;
	        
	        // With m_addQuery, each query column is appended after the target columns.
	        if (m_addQuery) {		        
		        // Append the query table columns with unique names.
		        final List<DataColumnSpec> appendSpecs = 
		        	new ArrayList<DataColumnSpec>();
		        // Each query column keeps its type but gets a name made unique against the target
		        // spec, so a name shared by both tables gets a new name.
		        for (final DataColumnSpec cspec : querySpec) {
		            String columnName = cspec.getName();
		            DataType columnType = cspec.getType();
		            
		            appendSpecs.add(
		                    new DataColumnSpecCreator(
		                            DataTableSpec.getUniqueColumnName(
		                            		outSpec, columnName), 
		                            columnType).createSpec());
		        }
		        
		        final DataColumnSpec[] newColSpecs = 
		        	appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);
		        
		        outSpec = AppendedColumnTable.getTableSpec(
		        		outSpec, newColSpecs);
	        }
	        
	        // Rows are collected here first, because the number of ligand columns depends on
	        // m_ligandCount, which is known only after every pair is processed.
	        BufferedDataContainer container = exec.createDataContainer(outSpec);
	        
	        // One decomposition object serves every query/target pair, and its options are set
	        // once here from the settings.
	        RGroupDecomposition rgd = new RGroupDecomposition();
	        rgd.getSearchOptions().setUndefinedRAtom(
	        		UNDEF_R_MATCHING.get(m_undefinedRAtom));
	        rgd.getSearchOptions().setBridgingRAllowed(m_sameRAtomSameGroup);
	        rgd.getSearchOptions().setRLigandEqualityCheck(m_sameRGroupSameStructure);
	        rgd.setAttachmentType(ATTACHMENT_SYMBOLS.get(m_attachmentSymbol));
	        // Extra column count passed to findLigandTable and findLigandTableRow: 3 with the
	        // scaffold included, otherwise 1.
	        int addCols = m_includeScaffold ? 3 : 1;
	        rgd.setAlign(!m_keepCoordinates);
	        rgd.getSearchOptions().setHitOrdering(
	        		HIT_ORDERING.get(m_hitOrdering));
	        
	        
	        // Counts the extra rows each target row key has produced. The first output row keeps
	        // the plain key and stores count 0.
	        Map<RowKey, Integer> hitMap = new LinkedHashMap<RowKey, Integer>();
	        
	        // Counts query rows handled so far, including skipped ones, for progress.
	        int queryCount = 0;
	        for (final DataRow queryRow : queryTable) {
	        	
	        	DataCell queryCell = queryRow.getCell(queryIndex);
	            if (!queryCell.isMissing()) {
	            	Molecule query;
	            	
	            	try {
	            		query = MoleculeFactory.create(queryCell, 2);
	            		if (m_queryModification) {
		            		if (m_modificationOptions.equals("addRa")) {
		            			RGroupDecomposition.addRGroups(query, 0);
		            		} else if (m_modificationOptions.equals("addRs")) {
		            			RGroupDecomposition.addRGroups(query, 1);
		            		}
		            	}
		    			
		    		} catch (MolFormatException e) {
		    			LOGGER.warn("Row " + queryRow.getKey().getString() 
		    					+ " : " + e.getMessage(), e);
		    			// An unreadable query is counted for progress and skipped, so it produces
		    			// no rows.
		    			queryCount++;
		    			continue;
		    			
		    		} catch (LicenseException e) {
		    			throw e;
		    			
		    		} catch (Exception e) {
		    			LOGGER.warn("Row " + queryRow.getKey().getString() 
		    					+ " : " + e.getMessage(), e);
		    			queryCount++;
		    			continue;
		    		}
		    		
		    		// The query set here applies to every target in the inner loop.
		    		rgd.setQuery(query);
		    		// Position of the current target for progress. Unreadable targets are counted
		    		// before continue, because the progress update below is skipped for them.
		    		int targetCount = 0;
		    		for (final DataRow targetRow : targetTable) {
			            DataCell targetCell = targetRow.getCell(targetIndex);
			            if (!targetCell.isMissing()) {
			            	Molecule target;
			            	
			            	try {
			            		target = MoleculeFactory.create(targetCell, 2);
			                	
			    			} catch (MolFormatException e) {
			    				LOGGER.warn("Row " + targetRow.getKey().getString() 
			    						+ " : " + e.getMessage(), e);
			    				targetCount++;
			    				continue;
			    				
			    			} catch (LicenseException e) {
			    				throw e;
			    				
			    			} catch (Exception e) {
			    				LOGGER.warn("Row " + targetRow.getKey().getString() 
			    						+ " : " + e.getMessage(), e);
			    				targetCount++;
			    				continue;
			    			}
		    				
		    		        rgd.setTarget(target);
			    			
		    				Molecule[][] ligandTable = null;
		    				
		    				// With all hits, the table is requested from index 0. Otherwise a
		    				// single row is requested; null means no match, leaving ligandTable
		    				// null so nothing is emitted.
		    				if (m_allHits) {
		    					ligandTable = rgd.findLigandTable(0, addCols);
		    				} else {
		    					Molecule[] row = rgd.findLigandTableRow(addCols);
		    					if (row != null) {
		    						ligandTable = new Molecule[][] {row};
		    					}
		    				}
		    				
		    				if (ligandTable != null) {
		    					for (int i = 0; i < ligandTable.length; i++) {
		    						Molecule[] ligands = ligandTable[i];
		    						// Each hit starts from the target row itself, so the output
		    						// carries the target's cells.
		    						DataRow row = targetRow;
		    						
		    			            RowKey key = row.getKey();
		    			            if (hitMap.containsKey(key)) {
		    			            	// Stops this target when its key is already used,
		    			            	// duplicates are off, and this is not a later hit of an
		    			            	// all-hits table. Example: a second query hits target "R"
		    			            	// again with i = 0, so no rows come from it; within one
		    			            	// all-hits table, the hit at i = 1 is kept.
		    			            	if ((!m_allHits || i <= 0) && !m_allowDup) {
		    				            	break;
		    				            }
		    				            // The count for the original key grows by one per extra
		    				            // row, giving "R_1", "R_2" and so on. hitMap is always
		    				            // keyed by the original key, never a suffixed one.
		    				            int j = hitMap.get(key) + 1;
		    				            hitMap.put(key, j);
		    				            key = new RowKey(row.getKey().getString() + "_" + j);	        		
		    				            // The row is re-keyed so every output key is unique within
		    				            // the container.
		    				            row = new DefaultRow(key, row);	        		
		    				        } else {
		    				            hitMap.put(key, 0);
		    				        }
		    			            
		    			            // Ligands are stored under the final output key, which is the
		    			            // key createColumnRearranger2 later looks up.
		    			            m_ligandMols.put(key, ligands);
		    			            m_ligandCount = Math.max(m_ligandCount, ligands.length);
		    		            
		    			            if (m_addQuery) {
		    				            // Gives the query cells the same output key, so the joined
		    				            // row has one key.
		    				            DataRow addRow = new DefaultRow(key, queryRow);
		    				            row = new JoinedRow(row, addRow);
		    				        }
		    			            
		    			            container.addRowToTable(row);
		    			            
		    			            // Records that this output row came from this query row, for
		    			            // hilite on input 0.
		    			            if (transMap0.containsKey(queryRow.getKey())) {
		    			                 transMap0.get(queryRow.getKey()).add(row.getKey());
		    			            } else {
		    			                 Set<RowKey> set = new LinkedHashSet<RowKey>();
		    			                 set.add(row.getKey());
		    			                 transMap0.put(queryRow.getKey(), set);
		    			            }
		    			            
		    			            // Records that this output row came from this target row, for
		    			            // hilite on input 1.
		    			            if (transMap1.containsKey(targetRow.getKey())) {
		    			                 transMap1.get(targetRow.getKey()).add(row.getKey());
		    			            } else {
		    			                 Set<RowKey> set = new LinkedHashSet<RowKey>();
		    			                 set.add(row.getKey());
		    			                 transMap1.put(targetRow.getKey(), set);
		    			            }
		    					}
		    				}
		    				
				        }
			            // Progress is (finished queries + fraction of targets done) / query count.
			            // For example, queryCount 1 of 4 and targetCount 5 of 10 give (1 + 0.5) /
			            // 4 = 0.375. targetCount is incremented after it is read.
			            exec.setProgress(
			            		(queryCount + ((double) targetCount++) / 
			            				targetTable.getRowCount()) / 
			            				queryTable.getRowCount());
			            
			            // Allows cancelling between target rows of each query.
			            exec.checkCanceled();
		    		}
	            }
	            // Counts the query whether its cell was missing or it was processed.
	            queryCount++;
	        }
	        // The container must be closed before getTable can be called.
	        container.close();
	        
	    	m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
	    	m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
	        
	        BufferedDataTable outTable = container.getTable();

	        // Inserts the Target, Scaffold and Ligand columns after the target structure column.
	        // It reads m_ligandMols and m_ligandCount, which are complete only at this point.
	        ColumnRearranger rearranger = createColumnRearranger2(outSpec);        
	        outTable = exec.createColumnRearrangeTable(outTable, rearranger, exec);
	        
	        return new BufferedDataTable[] {outTable};
        }       
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// Clears the per-run state so the next execution starts empty, and puts m_ligandCount back
    	// to its sentinel.
    	m_targetMols.clear();
    	m_targetKeys.clear();    	
    	m_ligandMols.clear();
    	m_ligandCount = Integer.MIN_VALUE;
    	
    	// Dropping the mappers stops hilite from pointing at rows of a discarded output.
    	if (m_hiLiteTrans0 != null) {
    		m_hiLiteTrans0.setMapper(null);
    	}
    	if (m_hiLiteTrans1 != null) {
    		m_hiLiteTrans1.setMapper(null);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
    	
    	// The license is validated before any settings or specs are examined.
    	LicenseManager license = LicenseManager.getInstance();
		license.validate("JChem Base Category");
    	
    	// With no query column set, every structure-typed column is visited and the last one wins.
    	// The warning starts only at the second match, so a single candidate is taken silently;
    	// with structure columns A and B, the value becomes B and the warning names B.
    	if (m_queryColumn.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[0]) {
			    if (StructureColumnUtil.isStructureType(
			    		columnSpec.getType())) {
			    	m_queryColumn.setStringValue(columnSpec.getName());
			        if (isAmbiguous) {
			            setWarningMessage("Guessed query structure column name '" + 
			            		m_queryColumn.getStringValue() + "'.");               
			        }
			        isAmbiguous = true;
			    }
			}
		}
		// Same guessing for the target table: the last structure-typed column wins, with a warning
		// once more than one is found.
		if (m_targetColumn.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[1]) {
			    if (StructureColumnUtil.isStructureType(
			    		columnSpec.getType())) {
			        m_targetColumn.setStringValue(columnSpec.getName());
			        if (isAmbiguous) {
			            setWarningMessage("Guessed target structure column name '" + 
			            		m_targetColumn.getStringValue() + "'.");               
			        }
			        isAmbiguous = true;
			    }
			}
		}
		
		// Markush output can be described now because its spec depends only on the query spec. The
		// null maps keep this call from recording hilite entries.
		if (m_markush) {
			// The returned index is discarded; the call only checks that the target column can be
			// resolved.
			StructureColumnUtil.findStructureColumnIndex(
					inSpecs[1], m_targetColumn.getStringValue());
			
			ColumnRearranger rearranger = createColumnRearranger1(
					inSpecs[0], null, null);			
			return new DataTableSpec[] {rearranger.createSpec()};
		} else {
			// The returned indexes are discarded; these calls only check that both structure
			// columns can be resolved.
			StructureColumnUtil.findStructureColumnIndex(
					inSpecs[0], m_queryColumn.getStringValue());	
			
			StructureColumnUtil.findStructureColumnIndex(
					inSpecs[1], m_targetColumn.getStringValue());
			
	        // The decomposition output's column count depends on ligands found during execution.
	        // An array holding null is returned, leaving the spec unknown until then.
	        return new DataTableSpec[1];
		}
    }
    
    /**
     * Builds a rearranger that inserts one Markush column right after the query structure column,
     * filled with the molecule the generator makes from each query and every molecule in
     * m_targetMols. When the maps are non-null it also records hilite links as cells are computed.
     */
    private ColumnRearranger createColumnRearranger1(
    		final DataTableSpec spec, 
    		final Map<RowKey, Set<RowKey>> transMap0, 
    		final Map<RowKey, Set<RowKey>> transMap1) 
    			throws InvalidSettingsException {
    	
    	final int index = StructureColumnUtil.findStructureColumnIndex(
        		spec, m_queryColumn.getStringValue());
    	
    	ColumnRearranger result = new ColumnRearranger(spec);
    	
    	// One generator serves all rows, and its targets are fixed here from m_targetMols. In
    	// execute, the targets are therefore loaded before this method is called.
    	final MarkushGenerator mg = new MarkushGenerator();
    	mg.getSearchOptions().setUndefinedRAtom(
        		UNDEF_R_MATCHING.get(m_undefinedRAtom));
        mg.getSearchOptions().setBridgingRAllowed(m_sameRAtomSameGroup);
        mg.getSearchOptions().setRLigandEqualityCheck(m_sameRGroupSameStructure);
	     
        final Molecule[] targets = m_targetMols.toArray(
        		new Molecule[m_targetMols.size()]);
        mg.setTargets(targets);	     
        
        String columnName = "Molecule (Markush)";
        DataColumnSpecCreator insertSpec = new DataColumnSpecCreator(
                DataTableSpec.getUniqueColumnName(
                        spec, columnName),
                        MrvAdapterCell.RAW_TYPE);
	        
    	result.insertAt(index + 1,   	
                new SingleCellFactory(insertSpec.createSpec()) {
                    @Override
                    public DataCell getCell(final DataRow row) {
                        // Output rows keep the query row keys, so hilite on input 0 maps each
                        // query row to itself.
                        DataCell structureCell = row.getCell(index);
                        
                        // The self-mapping is recorded before the missing check, so rows with a
                        // missing structure are still linked.
                        if (transMap0 != null) {
		                    if (transMap0.containsKey(row.getKey())) {
		                         transMap0.get(row.getKey()).add(
		                        		 row.getKey());
		                    } else {
		                         Set<RowKey> set = new LinkedHashSet<RowKey>();
		                         set.add(row.getKey());
		                         transMap0.put(row.getKey(), set);
		                    }
                        }
                        
                        if (structureCell.isMissing()) {
                            return DataType.getMissingCell();
                        }
                        
		                try {
		                	Molecule query = MoleculeFactory.create(structureCell, 2);
		                	
		                	if (m_queryModification) {
			            		if (m_modificationOptions.equals("addRa")) {
			            			RGroupDecomposition.addRGroups(query, 0);
			            		} else if (m_modificationOptions.equals("addRs")) {
			            			RGroupDecomposition.addRGroups(query, 1);
			            		}
			            	}			                
	        	        
	        	        mg.setQuery(query);
	        	        RgMolecule rgmol = mg.generate();
	        	        
	        	        if (transMap1 != null) {
	        	        	// Targets the generator skipped are not linked to this query row.
	        	        	// Sorting makes binarySearch valid, and i walks m_targetKeys in the
	        	        	// same order as the target array; with skipped [2, 0] sorted to [0,
	        	        	// 2], the keys at positions 1 and 3 are linked.
	        	        	int[] skipped = mg.getSkippedTargetIndexes();
	        	        	Arrays.sort(skipped);
	        	        	int i = 0;
	        	        	for (RowKey key : m_targetKeys) {
	        	        		if (Arrays.binarySearch(skipped, i) < 0) {
	        	        			if (transMap1.containsKey(key)) {
			   		                     transMap1.get(key).add(row.getKey());
			   		                } else {
			   		                     Set<RowKey> set = new LinkedHashSet<RowKey>();
			   		                     set.add(row.getKey());
			   		                     transMap1.put(key, set);
			   		                }
	        	        		}
	        	        		i++;
	        	        	}
	        	        }
	        	        
	        	        return MrvCellFactory.createAdapterCell(rgmol);
	        	        	        	        
		    		} catch (MolFormatException e) {
		    			LOGGER.warn("Row " + row.getKey().getString() 
		    					+ " : " + e.getMessage(), e);
		    			// A row whose structure cannot be read gets a missing cell and a warning,
		    			// and the rest of the table continues.
		    			return DataType.getMissingCell();
		    		} catch (SearchException e) {
		    			LOGGER.warn("Row " + row.getKey().getString() 
		    					+ " : " + e.getMessage(), e);
		    			// A search failure for one query likewise yields a missing cell rather
		    			// than stopping the table.
		    			return DataType.getMissingCell();
		    			
		    		} catch (LicenseException e) {
		    			// License failures are rethrown so the whole execution stops.
		    			throw e;
		    			
		    		} catch (Exception e) {
		    			LOGGER.warn("Row " + row.getKey().getString() 
		    					+ " : " + e.getMessage(), e);
		    			return DataType.getMissingCell();
		    		}
                    }
                });
    	
    	return result;
    }
    
    /**
     * Builds a rearranger that inserts the decomposition result columns after the target structure
     * column: one Target column, an optional Scaffold column, then Ligand columns up to
     * m_ligandCount in total.
     */
    private ColumnRearranger createColumnRearranger2(
    		final DataTableSpec spec) throws InvalidSettingsException {    	
    	
    	final int index = StructureColumnUtil.findStructureColumnIndex(
        		spec, m_targetColumn.getStringValue());
    	
    	ColumnRearranger result = new ColumnRearranger(spec);
    	
    	List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();
    	DataColumnSpecCreator insertSpec;
    	
    	// ligandCount here is the number of leading fixed columns, 1 or 2; Ligand columns fill the
    	// remaining positions up to m_ligandCount.
    	int ligandCount = 1;
    	String targetName = "Target molecule";
        insertSpec = new DataColumnSpecCreator(
                DataTableSpec.getUniqueColumnName(
                        spec, targetName),
                        MrvAdapterCell.RAW_TYPE);
        insertSpecs.add(insertSpec.createSpec());
        
    	if (m_includeScaffold) {
    		ligandCount = 2;
    		
    		String scaffoldName = "Scaffold molecule";
            insertSpec = new DataColumnSpecCreator(
                    DataTableSpec.getUniqueColumnName(
                            spec, scaffoldName),
                            MrvAdapterCell.RAW_TYPE);
            insertSpecs.add(insertSpec.createSpec());
    	}
    	
    	int ligandIndex = 0;
    	// For example, m_ligandCount 5 with the scaffold makes i run 2, 3, 4, giving Ligand 1 to 3
    	// and five columns. m_ligandCount 4 without the scaffold gives Ligand 1 to 3 and four
    	// columns.
    	for (int i = ligandCount; i < m_ligandCount; i++) {
    		String ligandName = "Ligand " + (++ligandIndex);
            insertSpec = new DataColumnSpecCreator(
                    DataTableSpec.getUniqueColumnName(
                            spec, ligandName),
                            MrvAdapterCell.RAW_TYPE);
            insertSpecs.add(insertSpec.createSpec());
    	}
    	
	    final DataColumnSpec[] newColSpecs = insertSpecs.toArray(
	    		new DataColumnSpec[insertSpecs.size()]);
	    
    	result.insertAt(index + 1,   	
                new AbstractCellFactory(newColSpecs) {
                    @Override
                    public DataCell[] getCells(final DataRow row) {
		                List<DataCell> cells = new ArrayList<DataCell>();
		                
		                // Every row added in execute was stored in m_ligandMols under its output
		                // key, so each lookup finds an array.
		                Molecule[] ligands = m_ligandMols.get(row.getKey());
		                for (int i = 0; i < ligands.length; i++) {
		                	// The nth array entry fills the nth inserted column, and a null entry
		                	// becomes a missing cell.
		                	if (ligands[i] != null) {
		                		cells.add(MrvCellFactory.createAdapterCell(ligands[i]));
		                	} else {
		                		cells.add(DataType.getMissingCell());
		                	}
		                }
		                // Shorter arrays are padded with missing cells so each row has exactly one
		                // cell per column. No array is longer, since m_ligandCount is the largest
		                // length.
		                for (int i = ligands.length; i < getColumnSpecs().length; i++) {
		                	cells.add(DataType.getMissingCell());
		                }
		                
		                return cells.toArray(new DataCell[cells.size()]);
                    }
                });
    	
    	return result;
    }

    /**
     * set input hilite hndler
     * @param inIndex index of in port
     * @param hiLiteHdl hilite handler for input data
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, 
            final HiLiteHandler hiLiteHdl) {
        // Port 0 feeds the query translator. The old translator is detached from the output
        // handler and loses its mapping before one is built for the new predecessor.
        if (inIndex == 0) {
            // let the translator know about the new in-HiLiteHandler
            if (m_hiLiteTrans0 != null) {
                m_hiLiteTrans0.removeAllToHiliteHandlers();
                // changed predecessor -> remove old mapping
                m_hiLiteTrans0.setMapper(null);
                m_hiLiteTrans0.dispose();
            }

            if (hiLiteHdl != null) {
                // The new translator forwards hilite to m_outHiLiteHdl. Its mapper stays unset
                // until execute or loadInternals sets it.
                m_hiLiteTrans0 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans0.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
        // Port 1 feeds the target translator and is handled the same way.
        if (inIndex == 1) {
            // let the translator know about the new in-HiLiteHandler
            if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                // changed predecessor -> remove old mapping
                m_hiLiteTrans1.setMapper(null);
                m_hiLiteTrans1.dispose();
            }

            if (hiLiteHdl != null) {
                m_hiLiteTrans1 = new HiLiteTranslator(hiLiteHdl);
                m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        // The same handler is returned for any index, since there is one output port.
        return m_outHiLiteHdl;
    } 
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        
    	// These keys must match the ones read in validateSettings and loadValidatedSettingsFrom.
    	m_queryColumn.saveSettingsTo(settings);
    	m_targetColumn.saveSettingsTo(settings);
    	settings.addString("undefinedRAtom", m_undefinedRAtom);
    	settings.addBoolean("sameRAtomSameGroup", m_sameRAtomSameGroup);
	    settings.addBoolean("sameRGroupSameStructure", m_sameRGroupSameStructure);
	    settings.addBoolean("queryModification", m_queryModification);
	    settings.addString("modificationOptions", m_modificationOptions);
	    settings.addString("attachmentSymbol", m_attachmentSymbol);
	    settings.addBoolean("includeScaffold", m_includeScaffold);
	    settings.addBoolean("keepCoordinates", m_keepCoordinates);
	    settings.addBoolean("markush", m_markush);
	    settings.addBoolean("allHits", m_allHits);
	    settings.addString("hitOrdering", m_hitOrdering);
	    settings.addBoolean("allowDup", m_allowDup);
	    settings.addBoolean("addQuery", m_addQuery);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
    	m_queryColumn.loadSettingsFrom(settings);
    	m_targetColumn.loadSettingsFrom(settings);
    	// undefinedRAtom and includeScaffold have fallbacks, so settings without them still load.
    	// The other keys have no default and raise InvalidSettingsException when absent.
    	m_undefinedRAtom = settings.getString("undefinedRAtom", "grouph");
       	m_sameRAtomSameGroup = settings.getBoolean("sameRAtomSameGroup");
        m_sameRGroupSameStructure = settings.getBoolean("sameRGroupSameStructure");
        m_queryModification = settings.getBoolean("queryModification");
        m_modificationOptions = settings.getString("modificationOptions");
        m_attachmentSymbol = settings.getString("attachmentSymbol");
        m_includeScaffold = settings.getBoolean("includeScaffold", false);
        m_keepCoordinates = settings.getBoolean("keepCoordinates");
        m_markush = settings.getBoolean("markush");
        m_allHits = settings.getBoolean("allHits");
        m_hitOrdering = settings.getString("hitOrdering");
        m_allowDup = settings.getBoolean("allowDup");
        m_addQuery = settings.getBoolean("addQuery"); 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        
    	// Reads every key without storing it, so missing entries are rejected before
    	// loadValidatedSettingsFrom changes any field.
    	m_queryColumn.validateSettings(settings);
    	m_targetColumn.validateSettings(settings);
    	settings.getString("undefinedRAtom", "grouph");
       	settings.getBoolean("sameRAtomSameGroup");
        settings.getBoolean("sameRGroupSameStructure");
        settings.getBoolean("queryModification");
        settings.getString("modificationOptions");
        settings.getString("attachmentSymbol");
        settings.getBoolean("includeScaffold", false);
        settings.getBoolean("keepCoordinates");
        settings.getBoolean("markush");
        settings.getBoolean("allHits");
        settings.getString("hitOrdering");
        settings.getBoolean("allowDup");
        settings.getBoolean("addQuery"); 
    }
    
    /**
     * {@inheritDoc}
     */    
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        
    	// Reads the file written by saveInternals and restores both mappers from their
    	// sub-configs.
    	File file = new File(internDir, FILE_NAME);
        FileInputStream fis = new FileInputStream(file);
        Config config = (Config) NodeSettings.loadFromXML(fis);
        try {
        	Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
    		m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
    		
    		Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
    		m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
			
		} catch (InvalidSettingsException e) {
			// Config errors are wrapped in IOException, the checked type this method declares.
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
        
    	// Both sub-configs are added, even when a translator has no mapper and its sub-config
    	// stays empty.
    	Config config = new NodeSettings(CFGKEY_HILITE);
    	
    	Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        // The cast matches the mapper type, since this class only ever sets DefaultHiLiteMapper
        // instances.
        DefaultHiLiteMapper mapper0 = (DefaultHiLiteMapper) 
        	m_hiLiteTrans0.getMapper();
        if (mapper0 != null) {
        	mapper0.save(hiLiteConfig0);
        }
        
        Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        DefaultHiLiteMapper mapper1 = (DefaultHiLiteMapper) 
        	m_hiLiteTrans1.getMapper();
        if (mapper1 != null) {
        	mapper1.save(hiLiteConfig1);
        }
        
        // Uses the same file name that loadInternals reads.
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }
}
