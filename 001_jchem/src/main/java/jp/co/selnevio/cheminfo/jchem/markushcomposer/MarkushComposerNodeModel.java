/*
 * Builds Markush structures from the molecules in a structure column of the first input table and
 * writes each composed result as one row of a single-column output table. If the scaffold setting
 * is anything other than "user", the composer runs once over all parsed molecules. In "user" mode
 * it runs once per scaffold read from the optional second table. The batch execute and the
 * streaming path (createStreamableOperator calling the private execute) share the same parsing,
 * option and composing steps. Only the batch path records hilite mappings from output rows back to
 * input rows, which saveInternals and loadInternals persist and reset clears.
 */
package jp.co.selnevio.cheminfo.jchem.markushcomposer;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import com.chemaxon.markush.composer.MarkushComposer;
import com.chemaxon.markush.composer.MarkushComposerException;
import com.chemaxon.markush.composer.MarkushComposerInputChecker;
import com.chemaxon.markush.composer.MarkushComposerOptions;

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
import org.knime.core.node.port.PortType;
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
 * Node model that composes Markush structures from the input structures.
 *
 */
final class MarkushComposerNodeModel extends NodeModel {
    /** NodeLogger instance */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(MarkushComposerNodeModel.class);
	
	/**
	 * Returns the config object for the structure column dialog component. Model
	 * and dialog have to use the same model to ensure consistent loading and
	 * saving of values.
	 * 
	 * @return a new structure column model
	 */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default makes configure pick a structure column from the first input spec the
		// first time it runs.
		return new SettingsModelString("structure_column", "");
	}
	
	/**
	 * Returns the config object for the scaffold structure column dialog component. Model
	 * and dialog have to use the same model to ensure consistent loading and
	 * saving of values.
	 * 
	 * @return a new scaffold structure column model
	 */
	static final SettingsModelString createScaffoldStructureColumnModel() {
		// Stays empty until configure guesses it, and that guess happens only in "user" scaffold
		// mode with the second port connected.
		return new SettingsModelString("scaffold_structure_column", "");
	}
	
	/** <code>{@value}</code>. The first input port index. */
	static final int IN_PORT_0 = 0;
	
	/** <code>{@value}</code>. The second input port index. */
	static final int IN_PORT_1 = 1;
    
    /**
     * Converts the boolean settings for position variation and list atoms into the composer's
     * enabled or disabled feature value.
     */
    private static final Map<Boolean, MarkushComposerOptions.FeatureSupport> FEATURE_SUPPORT = new LinkedHashMap<Boolean, MarkushComposerOptions.FeatureSupport>();
    static {
    	FEATURE_SUPPORT.put(true, MarkushComposerOptions.FeatureSupport.ENABLED);
    	FEATURE_SUPPORT.put(false, MarkushComposerOptions.FeatureSupport.DISABLED);
    }
    
    /**
     * Translates the stored m_calcMode string into the composer's calculation mode; only the keys
     * "normal" and "fast" are present.
     */
    private static final Map<String, MarkushComposerOptions.CalculationMode> CALCULATION_MODE = new LinkedHashMap<String, MarkushComposerOptions.CalculationMode>();
    static {
    	CALCULATION_MODE.put("normal", MarkushComposerOptions.CalculationMode.NORMAL);
    	CALCULATION_MODE.put("fast", MarkushComposerOptions.CalculationMode.FAST);
    }
    
    private final SettingsModelString m_column = createStructureColumnModel();
    
    private final SettingsModelString m_scaffoldColumn = createScaffoldStructureColumnModel();
    /**
     * These option fields are copied into a fresh MarkushComposerOptions on every execution, and
     * the defaults here hold until loadValidatedSettingsFrom replaces them.
     */
    private boolean m_nestedRGroup = true;
    private boolean m_mergingRGroups = true;
    private boolean m_positionVariationSuppport = true;
    private boolean m_listAtomSupport = true;
    /**
     * Only the exact value "user" selects per-scaffold composing from the second table; any other
     * value makes the composer choose the scaffold itself.
     */
    private String m_scaffold = "auto";
    private boolean m_strictScaffoldChecking = true;
    /**
     * Used as a key into CALCULATION_MODE.
     */
    private String m_calcMode = "normal";
    private int m_minCommonSizeForScaffold = 2;
    private int m_minCommonSizeForRGroupNesting = 4;
    /**
     * "one" keeps only the composer's preferred result; any other value emits every result the
     * composer returns.
     */
    private String m_multipleResults = "one";
    
    /**
     * The single output port's handler, returned by getOutHiLiteHandler for every index.
     */
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
    /**
     * Its source is the output handler, so its mapper is keyed by output row key and lists
     * first-table row keys; setInHiLiteHandler adds the first input's handler as its target.
     */
    private final HiLiteTranslator m_hiLiteTrans0 = new HiLiteTranslator(m_outHiLiteHdl);
	/**
	 * Not final because setInHiLiteHandler replaces it when the second port's handler changes; its
	 * mapper is keyed by scaffold row key and lists output row keys.
	 */
	private HiLiteTranslator m_hiLiteTrans1 = new HiLiteTranslator();

    /**
     * Constructor for the node model.
     */
    MarkushComposerNodeModel() {
        // The second table port is optional, so inData[1] can be null in both execute methods.
        super(new PortType[]{BufferedDataTable.TYPE, 
        					 BufferedDataTable.TYPE_OPTIONAL}, 
        		new PortType[]{BufferedDataTable.TYPE});
    }
    
    /**
     * Streaming twin of the batch execute, driven by runFinal. It pushes rows to outData instead
     * of a container and sets no progress. It builds no hilite maps.
     */
    private void execute(final PortObjectInput[] inData,
            final RowOutput outData, final ExecutionContext exec)
            throws Exception {
    	// The cast holds because getInputPortRoles declares both inputs non-streamable, so each
    	// arrives as a whole port object.
    	BufferedDataTable dataTable1 = (BufferedDataTable)inData[0].getPortObject();
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec1, 
        		m_column.getStringValue());
    	// Rows with missing cells or unparsable structures contribute nothing, so molList can be
    	// shorter than the table.
    	List<Molecule> molList = new ArrayList<Molecule>();
        for (DataRow row : dataTable1) {
    		DataCell cell = row.getCell(index);
    		if (!cell.isMissing()) {
    			try {
					Molecule mol = 
							MoleculeFactory.create(cell, 0);
					molList.add(mol);
    			} catch (MolFormatException e) {
    				// The failing row is logged and skipped; composing continues with the rest.
    				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
    			} catch (LicenseException e) {
    				// Rethrown before the generic catch so a licensing failure aborts the node
    				// instead of being logged as a bad row.
    				throw e;
    			} catch (Exception e) {
    				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
    			}
    		}
    		
			// Outside the try, so cancellation here is never swallowed by the catch blocks.
			exec.checkCanceled();
    	}
    	
		// Each setting is copied separately so one options object configures both the input
		// checker and the composer.
		MarkushComposerOptions options = new MarkushComposerOptions();
		options.setNestedRGroupEnabled(m_nestedRGroup);
		options.setMergingRGroupsEnabled(m_mergingRGroups);
		options.setPositionVariationSupport(FEATURE_SUPPORT.get(m_positionVariationSuppport));
		options.setListAtomSupport(FEATURE_SUPPORT.get(m_listAtomSupport));
		options.setCalculationMode(CALCULATION_MODE.get(m_calcMode));
		options.setMinCommonSizeForScaffold(m_minCommonSizeForScaffold);
		options.setMinCommonSizeForRGroupNesting(m_minCommonSizeForRGroupNesting);
		
		MarkushComposer composer = new MarkushComposer();
		composer.setOptions(options);
		
		// Automatic scaffold mode runs a single composition over all parsed molecules.
		if (!m_scaffold.equals("user")) {
			MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molList, options);
			List<Molecule> validMolList = checker.check();
			// With an empty molList the ignored count 0 equals the size 0, so an empty input also
			// logs this warning.
			if (checker.getIgnoredStructureCount() == molList.size()) {
				LOGGER.warn("All input structures are ignored.");
			} else if (checker.getIgnoredStructureCount() > 0) {
				LOGGER.warn(checker.getIgnoredStructureCount() + " out of " + molList.size() + 
						" structures will be ignored.");
			}
			
			composer.setMolecules(validMolList);
			composer.run();
			
			// In "one" mode the list always holds exactly one element, the preferred result.
			List<RgMolecule> results = null;
			if (m_multipleResults.equals("one")) {
				results = new ArrayList<RgMolecule>();
				results.add(composer.getPreferredResult());
			} else {
				results = composer.getResults();
			}
			int counter = 0;
			int rgCount = results.size();
			for (int i = 0; i < rgCount; i++) {
				RgMolecule result = results.get(i);
				// Keys come from the running counter, so results get keys built from 0, 1, 2 in
				// order.
				RowKey rowId = RowKey.createRowKey(counter);
				DataRow allRow = new DefaultRow(rowId, 
						MrvCellFactory.createAdapterCell(result));
				outData.push(allRow);
				counter++;
				
				exec.checkCanceled();
			}
		} else {
			// When the optional scaffold table is absent in "user" mode, nothing is composed and
			// the output closes empty.
			if (inData[1] != null) {
				BufferedDataTable dataTable2 = (BufferedDataTable)inData[1].getPortObject();
				DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
				int scaffoldIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2, 
						m_scaffoldColumn.getStringValue());
				// Declared outside the scaffold loop so row keys keep counting across scaffold
				// rows and stay unique.
				int counter = 0;
				for (DataRow row : dataTable2) {
					DataCell cell = row.getCell(scaffoldIndex);
					if (!cell.isMissing()) {
						try {
							Molecule mol = 
									MoleculeFactory.create(cell, 0);
							MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molList, 
									options, mol, m_strictScaffoldChecking);
							List<Molecule> validMolList = checker.check();
							if (checker.getIgnoredStructureCount() == molList.size()) {
								LOGGER.warn("Row " + row.getKey().getString() + " :" + 
										" All input structures are ignored.");
							} else if (checker.getIgnoredStructureCount() > 0) {
								LOGGER.warn("Row " + row.getKey().getString() + " : " + 
										checker.getIgnoredStructureCount() + " out of " + molList.size() + 
										" structures will be ignored.");
							}
							
							// The same composer is reused for every scaffold row, so molecules,
							// scaffold and strictness must be set again before each run.
							composer.setMolecules(validMolList);
							composer.setScaffold(mol);
							composer.setStrictScaffoldChecking(m_strictScaffoldChecking);
							composer.run();
							
							List<RgMolecule> results = null;
							if (m_multipleResults.equals("one")) {
								results = new ArrayList<RgMolecule>();
								results.add(composer.getPreferredResult());
							} else {
								results = composer.getResults();
							}
							int rgCount = results.size();
							for (int i = 0; i < rgCount; i++) {
								RgMolecule result = results.get(i);
								RowKey rowId = RowKey.createRowKey(counter);
								DataRow allRow = new DefaultRow(rowId, 
										MrvCellFactory.createAdapterCell(result));
								outData.push(allRow);
								counter++;
								
								exec.checkCanceled();
							}
						} catch (MolFormatException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						} catch (MarkushComposerException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						} catch (CanceledExecutionException e) {
							throw e;
						} catch (LicenseException e) {
		    				throw e;
		    			} catch (Exception e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						}
					}
				}
			}
		}
		
		// Closes the output in every mode, including when no rows were pushed.
		outData.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

        // Batch execution: it follows the same steps as the streaming execute, adds rows to a
        // buffered container with progress, and records two hilite maps that are installed on the
        // translators after the table is closed.
        BufferedDataTable dataTable1 = inData[0];
        DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec1, 
        		m_column.getStringValue());
        
        DataTableSpec outSpec = createOutSpec();
        BufferedDataContainer container = exec.createDataContainer(outSpec);
        
        // transMap0 maps output row keys to first-table keys. transMap1 maps scaffold row keys to
        // the output keys composed from that scaffold.
        Map<RowKey, Set<RowKey>> transMap0 = new LinkedHashMap<RowKey, Set<RowKey>>();
        Map<RowKey, Set<RowKey>> transMap1 = new LinkedHashMap<RowKey, Set<RowKey>>();
        
    	List<Molecule> molList = new ArrayList<Molecule>();
    	// Collects the key of every first-table row whose structure was parsed; this one set is
    	// shared by every output row in transMap0.
    	Set<RowKey> set0 = new LinkedHashSet<RowKey>();
        for (DataRow row : dataTable1) {
    		DataCell cell = row.getCell(index);
    		if (!cell.isMissing()) {
    			try {
					Molecule mol = 
							MoleculeFactory.create(cell, 0);
					molList.add(mol);
					// Added only after a successful parse, so rows with missing or unreadable
					// cells are never hilited from the output.
					set0.add(row.getKey());
    			} catch (MolFormatException e) {
    				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
    			} catch (LicenseException e) {
    				throw e;
    			} catch (Exception e) {
    				LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
    			}
    		}
    		
			exec.checkCanceled();
    	}
    	
		MarkushComposerOptions options = new MarkushComposerOptions();
		options.setNestedRGroupEnabled(m_nestedRGroup);
		options.setMergingRGroupsEnabled(m_mergingRGroups);
		options.setPositionVariationSupport(FEATURE_SUPPORT.get(m_positionVariationSuppport));
		options.setListAtomSupport(FEATURE_SUPPORT.get(m_listAtomSupport));
		options.setCalculationMode(CALCULATION_MODE.get(m_calcMode));
		options.setMinCommonSizeForScaffold(m_minCommonSizeForScaffold);
		options.setMinCommonSizeForRGroupNesting(m_minCommonSizeForRGroupNesting);
		
		MarkushComposer composer = new MarkushComposer();
		composer.setOptions(options);

		if (!m_scaffold.equals("user")) {
			MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molList, options);
			List<Molecule> validMolList = checker.check();
			if (checker.getIgnoredStructureCount() == molList.size()) {
				LOGGER.warn("All input structures are ignored.");
			} else if (checker.getIgnoredStructureCount() > 0) {
				LOGGER.warn(checker.getIgnoredStructureCount() + " out of " + molList.size() + 
						" structures will be ignored.");
			}
			
			composer.setMolecules(validMolList);
			composer.run();
			
			List<RgMolecule> results = null;
			if (m_multipleResults.equals("one")) {
				results = new ArrayList<RgMolecule>();
				results.add(composer.getPreferredResult());
			} else {
				results = composer.getResults();
			}
			int counter = 0;
			int rgCount = results.size();
			for (int i = 0; i < rgCount; i++) {
				RgMolecule result = results.get(i);
				RowKey rowId = RowKey.createRowKey(counter);
				DataRow allRow = new DefaultRow(rowId, 
						MrvCellFactory.createAdapterCell(result));
				container.addRowToTable(allRow);
				// Every output row maps to the same set0, so hiliting any composed row hilites all
				// contributing input rows.
				transMap0.put(allRow.getKey(), set0);
				// Progress is taken before the increment. With rgCount 4 it reports 0, 0.25, 0.5
				// and 0.75, while the message shows rows 1 to 4.
				exec.setProgress((double)counter/rgCount, "Processing row nr. " + (++counter));
				
				exec.checkCanceled();
			}
		} else {
			if (inData[1] != null) {
				BufferedDataTable dataTable2 = inData[1];
				DataTableSpec inSpec2 = dataTable2.getDataTableSpec();
				int scaffoldIndex = StructureColumnUtil.findStructureColumnIndex(inSpec2, 
						m_scaffoldColumn.getStringValue());
				int counter = 0;
				int recordCount = 0;
				for (DataRow row : dataTable2) {
					DataCell cell = row.getCell(scaffoldIndex);
					if (!cell.isMissing()) {
						try {
							Molecule mol = 
									MoleculeFactory.create(cell, 0);
							MarkushComposerInputChecker checker = new MarkushComposerInputChecker(molList, 
									options, mol, m_strictScaffoldChecking);
							List<Molecule> validMolList = checker.check();
							if (checker.getIgnoredStructureCount() == molList.size()) {
								LOGGER.warn("Row " + row.getKey().getString() + " :" + 
										" All input structures are ignored.");
							} else if (checker.getIgnoredStructureCount() > 0) {
								LOGGER.warn("Row " + row.getKey().getString() + " : " + 
										checker.getIgnoredStructureCount() + " out of " + molList.size() + 
										" structures will be ignored.");
							}
							
							composer.setMolecules(validMolList);
							composer.setScaffold(mol);
							composer.setStrictScaffoldChecking(m_strictScaffoldChecking);
							composer.run();
							
							List<RgMolecule> results = null;
							if (m_multipleResults.equals("one")) {
								results = new ArrayList<RgMolecule>();
								results.add(composer.getPreferredResult());
							} else {
								results = composer.getResults();
							}
							int rgCount = results.size();
							for (int i = 0; i < rgCount; i++) {
								RgMolecule result = results.get(i);
								RowKey rowId = RowKey.createRowKey(counter);
								DataRow allRow = new DefaultRow(rowId, 
										MrvCellFactory.createAdapterCell(result));
								container.addRowToTable(allRow);
								transMap0.put(allRow.getKey(), set0);
								
								// One scaffold row can yield several results, so output keys
								// accumulate in that row's set instead of replacing it.
								if (transMap1.containsKey(row.getKey())) {
									transMap1.get(row.getKey()).add(allRow.getKey());
								} else {
									Set<RowKey> set1 = new LinkedHashSet<RowKey>();
									set1.add(allRow.getKey());
									transMap1.put(row.getKey(), set1);
								}
								// Whole scaffold rows done plus the fraction of this row's
								// results, over the table's row count. For 3 scaffold rows, the
								// second row (recordCount 1) at result i 1 of 2 gives (1 + 0.5) /
								// 3 = 0.5.
								exec.setProgress((recordCount+(double)i/rgCount)/inData[1].getRowCount(), 
										"Processing row nr. " + (++counter));
								
								exec.checkCanceled();
							}
						} catch (MolFormatException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						} catch (MarkushComposerException e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						} catch (CanceledExecutionException e) {
							throw e;
						} catch (LicenseException e) {
		    				throw e;
		    			} catch (Exception e) {
							LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
						}
					}
					// Counts every scaffold row, including missing or failing ones, so the
					// progress denominator, the table row count, is reached.
					recordCount++;
				}
			}
		}
		
		// The mappers are installed only after all rows are written, so the translators never see
		// a partial map.
		container.close();
        m_hiLiteTrans0.setMapper(new DefaultHiLiteMapper(transMap0));
        m_hiLiteTrans1.setMapper(new DefaultHiLiteMapper(transMap1));
        
        return new BufferedDataTable[]{container.getTable()};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// Clearing the mappers stops hilite events from following row keys of a table that no
    	// longer exists.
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
    	
		// Runs before any spec check, so a missing license fails configuration itself.
		LicenseManager license = LicenseManager.getInstance();
  		license.validate("JChem Base Category");
    	
    	// Each structure-typed column overwrites the choice, so the last one wins. With structure
    	// columns A and C, the name ends as C and a warning reports it. The guessed name is kept
    	// in the setting and is saved with it.
    	if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for(DataColumnSpec columnSpec: inSpecs[0]) {
            	if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
            		m_column.setStringValue(columnSpec.getName());
            		if(isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
            		isAmbiguous = true;
            	}
            }
        }
    	// Called for its check of the chosen name against the spec; the returned index is
    	// discarded.
    	StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());
    	
    	// The scaffold column matters only in "user" mode with the second port connected, so it is
    	// not checked otherwise.
    	if (m_scaffold.equals("user")) {
    		if (inSpecs[1] != null) {
    			if (m_scaffoldColumn.getStringValue().length() == 0) {
                    boolean isAmbiguous = false;
                    for(DataColumnSpec columnSpec: inSpecs[1]) {
                    	if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    		m_scaffoldColumn.setStringValue(columnSpec.getName());
                    		if(isAmbiguous) {
                                setWarningMessage("Guessed scaffold structure column name '" + 
                                		m_scaffoldColumn.getStringValue() + "'.");
                            }
                    		isAmbiguous = true;
                    	}
                    }
                }
    	    	StructureColumnUtil.findStructureColumnIndex(inSpecs[1], m_scaffoldColumn.getStringValue());
    		}
    	}
        
    	DataTableSpec outSpec = createOutSpec();
        
        return new DataTableSpec[]{outSpec};
    }
    
    /**
     * {@inheritDoc}
     */
	@Override
	public InputPortRole[] getInputPortRoles() {
		// Both inputs are non-streamable, so runFinal receives complete tables and the private
		// execute can iterate them like the batch version.
		InputPortRole in1 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		InputPortRole in2 = InputPortRole.NONDISTRIBUTED_NONSTREAMABLE;
		
		return new InputPortRole[]{in1, in2};
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// A single output that is filled by one runFinal call.
		OutputPortRole out = OutputPortRole.NONDISTRIBUTED;
		
		return new OutputPortRole[]{out};
	}
	
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
		
		// configure and both execute paths build their spec here, so the advertised spec and the
		// produced table always agree.
		String columnName1 = "Molecule (Markush)";
		outColSpecs.add(new DataColumnSpecCreator(columnName1, 
				MrvAdapterCell.RAW_TYPE).createSpec());
    	DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
        
        return outSpec;
	}
	
	/**
     * {@inheritDoc}
     */
	@Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
        // The translator's target handlers are replaced, not appended, so only the newest
        // first-input handler receives translated hilites.
        if (inIndex == IN_PORT_0) {
            if (m_hiLiteTrans0 != null) {
                m_hiLiteTrans0.removeAllToHiliteHandlers();
            }
            if (hiLiteHdl != null) {
                m_hiLiteTrans0.addToHiLiteHandler(hiLiteHdl);
            }
        }
        // For the second port the old translator is detached. A null handler wires it back to the
        // output handler. A non-null handler gets a fresh translator whose mapper stays unset
        // until the next batch execution.
        if (inIndex == IN_PORT_1) {
        	if (m_hiLiteTrans1 != null) {
                m_hiLiteTrans1.removeAllToHiliteHandlers();
                m_hiLiteTrans1.setMapper(null);
                if (hiLiteHdl == null) {
                    m_hiLiteTrans1.addToHiLiteHandler(m_outHiLiteHdl);
                }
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

        // The same handler serves every output index because the node has one output port.
        return m_outHiLiteHdl;
    }

	/**
     * {@inheritDoc}
     */
	@Override
	public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo,
			PortObjectSpec[] inSpecs) 
			throws InvalidSettingsException {
		// Used for streaming execution; state lives only for one run.
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				// No internals are passed between partitions, since the output is a single
				// non-distributed port.
				return null;
			}
			
			@Override
			public void runFinal(
	                final PortInput[] inputs, 
	                final PortOutput[] outputs,
	                final ExecutionContext exec) throws Exception {
				// Both inputs are packed into an array so the private execute can index them like
				// the batch inData, with index 1 for the scaffold table.
				PortObjectInput in1 = (PortObjectInput)inputs[0];
				PortObjectInput in2 = (PortObjectInput)inputs[1];
				PortObjectInput[] in = {in1, in2};
				
				RowOutput out = (RowOutput)outputs[0];
				
				execute(in, out, exec);
			}
		};
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
    	// Each key here must match the ones read in loadValidatedSettingsFrom and
    	// validateSettings, including the spelling "positionVariationSuppport".
    	m_column.saveSettingsTo(settings);
    	m_scaffoldColumn.saveSettingsTo(settings);
    	settings.addBoolean("nestedRGroup", m_nestedRGroup);
    	settings.addBoolean("mergingRGroups", m_mergingRGroups);
    	settings.addBoolean("positionVariationSuppport", m_positionVariationSuppport);
    	settings.addBoolean("listAtomSupport", m_listAtomSupport);
    	settings.addString("scaffold", m_scaffold);
    	settings.addBoolean("strictScaffoldChecking", m_strictScaffoldChecking);
    	settings.addString("calcMode", m_calcMode);
    	settings.addInt("minCommonSizeForScaffold", m_minCommonSizeForScaffold);
    	settings.addInt("minCommonSizeForRGroupNesting", m_minCommonSizeForRGroupNesting);
    	settings.addString("multipleResults", m_multipleResults);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	// Column models load first; the remaining keys are read directly into the fields.
    	m_column.loadSettingsFrom(settings);
    	m_scaffoldColumn.loadSettingsFrom(settings);
    	m_nestedRGroup = settings.getBoolean("nestedRGroup");
    	m_mergingRGroups = settings.getBoolean("mergingRGroups");
    	m_positionVariationSuppport = settings.getBoolean("positionVariationSuppport");
    	m_listAtomSupport = settings.getBoolean("listAtomSupport");
    	m_scaffold = settings.getString("scaffold");
    	// Given a default so settings saved without this key still load, with strict checking on.
    	m_strictScaffoldChecking = settings.getBoolean("strictScaffoldChecking", true);
    	m_calcMode = settings.getString("calcMode");
    	m_minCommonSizeForScaffold = settings.getInt("minCommonSizeForScaffold");
    	m_minCommonSizeForRGroupNesting = settings.getInt("minCommonSizeForRGroupNesting");
    	// Also defaulted, so settings saved without it load in "one" mode.
    	m_multipleResults = settings.getString("multipleResults", "one");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
    	
    	// Each read throws InvalidSettingsException when a required key is absent, so incomplete
    	// settings are rejected before loadValidatedSettingsFrom changes any field; the two
    	// defaulted keys are not required.
    	m_column.validateSettings(settings);
    	m_scaffoldColumn.validateSettings(settings);
    	settings.getBoolean("nestedRGroup");
    	settings.getBoolean("mergingRGroups");
    	settings.getBoolean("positionVariationSuppport");
    	settings.getBoolean("listAtomSupport");
    	settings.getString("scaffold");
    	settings.getBoolean("strictScaffoldChecking", true);
    	settings.getString("calcMode");
    	settings.getInt("minCommonSizeForScaffold");
    	settings.getInt("minCommonSizeForRGroupNesting");
    	settings.getString("multipleResults", "one");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    	// Reads the file written by saveInternals, with one sub-config per translator.
    	final File file = new File(internDir, FILE_NAME);
        final FileInputStream fis = new FileInputStream(file);

        // Both mappers are restored from their sub-configs so hiliting works again after a saved
        // workflow is reopened without re-execution.
        final Config config = (Config)NodeSettings.loadFromXML(fis);
        try {
            final Config hiLiteConfig0 = config.getConfig(CFGKEY_HILITE_0);
            m_hiLiteTrans0.setMapper(DefaultHiLiteMapper.load(hiLiteConfig0));
            final Config hiLiteConfig1 = config.getConfig(CFGKEY_HILITE_1);
            m_hiLiteTrans1.setMapper(DefaultHiLiteMapper.load(hiLiteConfig1));
        } catch (InvalidSettingsException e) {
            // Wrapped because this method may only throw IOException or cancellation.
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
    	
    	// Both sub-configs are always added, even when a mapper is null, so loadInternals always
    	// finds its keys.
    	final Config config = new NodeSettings(CFGKEY_HILITE);

        final Config hiLiteConfig0 = config.addConfig(CFGKEY_HILITE_0);
        final DefaultHiLiteMapper mapper0 = 
        		(DefaultHiLiteMapper)m_hiLiteTrans0.getMapper();
        // A null mapper, after reset or before the first execution, leaves its sub-config empty.
        if (mapper0 != null) {
            mapper0.save(hiLiteConfig0);
        }
        final Config hiLiteConfig1 = config.addConfig(CFGKEY_HILITE_1);
        final DefaultHiLiteMapper mapper1 = 
        		(DefaultHiLiteMapper)m_hiLiteTrans1.getMapper();
        if (mapper1 != null) {
            mapper1.save(hiLiteConfig1);
        }

        final File file = new File(internDir, FILE_NAME);
        final FileOutputStream fos = new FileOutputStream(file);
        // Writes to the same file name that loadInternals reads.
        config.saveToXML(fos);
    }
    
    /**
     * Shared by saveInternals and loadInternals; changing any of these keys makes earlier saved
     * internals unreadable.
     */
    private static final String FILE_NAME = "markushComposerHiLiteInternals.xml";
    private static final String CFGKEY_HILITE = "markushComposerHiLite";
    private static final String CFGKEY_HILITE_0 = "markushComposerHiLite0";
    private static final String CFGKEY_HILITE_1 = "markushComposerHiLite1";
}
