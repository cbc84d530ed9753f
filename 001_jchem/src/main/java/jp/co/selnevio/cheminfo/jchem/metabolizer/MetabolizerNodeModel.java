/*
 * Predicts metabolites for each structure in one input column and writes one output row per
 * predicted metabolite or transformation, using a fixed layout of a structure column followed by
 * thirteen property columns. validateSettings checks the stored keys, loadValidatedSettingsFrom
 * copies them into the fields, and configure and both execution paths read those fields. The batch
 * execute builds a Metabolizer from the settings and feeds it each non-missing structure. It turns
 * each exported result's properties into typed cells and records which output keys came from which
 * input key for hiliting. The streaming path, reached through createStreamableOperator, builds
 * rows the same way but pushes them as it goes and keeps no hilite map; the HiLiteTranslator is
 * rewired by setInHiLiteHandler, cleared by reset and persisted by saveInternals and
 * loadInternals.
 */
package jp.co.selnevio.cheminfo.jchem.metabolizer;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.license.LicenseException;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.metabolism.Metabolite;
import chemaxon.metabolism.Metabolizer;
import chemaxon.metabolism.MetabolizerException;
import chemaxon.struc.Molecule;
import chemaxon.struc.RxnMolecule;
import chemaxon.util.progress.ProgressEventObject;
import chemaxon.util.progress.ProgressListener;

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
import jp.co.selnevio.cheminfo.marvin.type.MrvValue;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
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
import org.knime.core.node.streamable.PortOutput;
import org.knime.core.node.streamable.RowInput;
import org.knime.core.node.streamable.RowOutput;
import org.knime.core.node.streamable.StreamableOperator;
import org.knime.core.node.streamable.StreamableOperatorInternals;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;


/**
 * This is the model implementation of Metabolizer.
 */
final class MetabolizerNodeModel extends NodeModel {
	/**
	 * Shared logger for per-row warnings: a row whose structure or metabolism fails is logged here
	 * and produces no output, and the run goes on with the next row.
	 */
	private static final NodeLogger LOGGER = NodeLogger
		.getLogger(MetabolizerNodeModel.class);

	/**
	 * Key under which StringHistory keeps previously used reaction library paths;
	 * loadValidatedSettingsFrom adds each non-default path to this history.
	 */
	private static final String HISTORY_ID = "MetabolizerHistory";
	/** Global file name history. */
	static final StringHistory FILE_HISTORY = 
		StringHistory.getInstance(HISTORY_ID);
	/** The port index of structure carrying input data table. */
	static final int IN_PORT = 0;
	/** Instracted to use the default library file. */
	static final String DEFAULT_LIBRARY = "<Default Library>";
    /**
     * Helper to create the corresponding dialog component model for the 
     * dialog components(s).
     * 
     * @return A newly created settings model containing structure column name.
     */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default means no column has been chosen yet; configure then picks a structure
		// column from the input spec.
		return new SettingsModelString("structure_column", "");
	}

	/**
	 * Maps each enumeration mode label to the flag given to setExhaustive: "Fast" gives false and
	 * "Exhaustive" gives true. LinkedHashMap keeps the two labels in insertion order.
	 */
	static final Map<String, Boolean> ENUMERATION_MODE = 
		new LinkedHashMap<String, Boolean>();
	
	static {
		ENUMERATION_MODE.put("Fast", false);
		ENUMERATION_MODE.put("Exhaustive", true);
	}
	
	/**
	 * Maps an output type label to the value tested in execute. Only the value "molecule" selects
	 * metabolite export; the other mapped value takes the transformation (reaction) export branch.
	 */
	static final Map<String, String> OUTPUT_TYPES = 
		new LinkedHashMap<String, String>();
	
	static {
		OUTPUT_TYPES.put("Molecule", "molecule");
		OUTPUT_TYPES.put("Reaction", "reaction");
	}

	/**
	 * Either DEFAULT_LIBRARY, in which case setReactions is never called and the Metabolizer keeps
	 * its own reactions, or a path to a reaction file that is read at execution.
	 */
	private String m_fileName = DEFAULT_LIBRARY;
	/**
	 * Passed to the Metabolizer unchanged and saved and restored unchanged, including when it is
	 * null.
	 */
	private String m_excludeCondition = null;
	private String m_terminationCondition = null;
	/**
	 * Stored as a percentage and divided by 100 at execution, so the default 10 becomes 0.1 and
	 * the unlikely default 0.1 becomes 0.001. validateSettings requires unlikely ≤ likely ≤ 100.
	 */
	private double m_likelyLimit = 10d;
	private double m_unlikelyLimit = 0.1d;
	/**
	 * Used both as a key into ENUMERATION_MODE and in a literal comparison with "Fast", which
	 * decides whether m_fastModeLimit is applied.
	 */
	private String m_enumerationMode = "Fast";
	/**
	 * Percentage used only in Fast mode; execution divides it by 100, so 10 becomes 0.1.
	 */
	private double m_fastModeLimit = 10d;
	/**
	 * When true, each enumeration result goes through calculateGlobals with the two filters below.
	 * When false, the raw enumeration list is exported.
	 */
	private boolean m_global = true;
	/**
	 * Percentage divided by 100 before it reaches calculateGlobals, so the default -100 becomes
	 * -1.0. validateSettings bounds it only from above, at 100.
	 */
	private double m_globalAccummulationFilter = -100d;
	/**
	 * Passed to calculateGlobals as given; validateSettings rejects negative values, but only when
	 * global mode is on.
	 */
	private int m_globalNumberFilter = 0;
	/**
	 * Key into OUTPUT_TYPES that chooses between metabolite molecules and transformation reactions
	 * as the output structures.
	 */
	private String m_outputType = "Molecule";
	/**
	 * validateSettings requires the generation limit to be at least 1 and the population limit
	 * below to be 0 or more.
	 */
	private int m_generationLimit = 3;
	private int m_populationLimit = 0;

	/**
	 * Name of the input structure column. It stays empty until the dialog sets it or configure
	 * guesses it.
	 */
	private final SettingsModelString m_column = createStructureColumnModel();
	/**
	 * Output-side hilite handler, kept for the node's whole lifetime; setInHiLiteHandler attaches
	 * whichever translator is current to it.
	 */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
	/**
	 * Not final because setInHiLiteHandler replaces it whenever a new input handler arrives. Its
	 * mapper holds the input-to-output key links from the last batch run.
	 */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	/**
	 * Constructor for the node model.
	 */
	MetabolizerNodeModel() {
		// One input port, at IN_PORT, and one output port.
		super(1, 1);
	}

	/**
	 * Streaming counterpart of the batch execute. It uses the same settings and builds rows the
	 * same way, but pushes each row to outData as soon as it exists and records no hilite map.
	 * Both streams are closed only after the input is fully drained.
	 */
	private void execute(RowInput inData, RowOutput outData, ExecutionContext exec)
    throws Exception {
        
        // Only the spec is needed up front; rows are pulled one at a time by poll below.
        DataTableSpec inSpec = inData.getDataTableSpec();
        
        // Repeats the reaction file check at run time, because the file can change between
        // configure and execution.
        if (!m_fileName.equals(DEFAULT_LIBRARY)) {
            CheckUtils.checkStructureSourceFile(m_fileName);
        }
        // determines the index of the input structure column
        int index = StructureColumnUtil.findStructureColumnIndex(
            inSpec, m_column.getStringValue());

        // create output specification
        DataTableSpec outSpec = createOutSpec();
        
        // Declared outside the try so that the finally block can close it even when reading the
        // reactions fails partway.
        MolImporter importer = null;
        
        try {
            Metabolizer metabolizer = new Metabolizer();
            // The library calls this listener during its long-running work. When the user cancels,
            // checkCanceled throws, and the listener turns that into metabolizer.cancel() so
            // enumeration stops early instead of the exception escaping the library callback.
            ProgressListener listener = new ProgressListener() {
                
                @Override
                public void handleEvent(ProgressEventObject o) {
                    try {
                        exec.checkCanceled();
                    } catch (CanceledExecutionException e) {
                        metabolizer.cancel();
                    }
                }
            };
            // The listener must be registered before enumerate runs, or cancellation is not seen
            // until the next output row is built.
            metabolizer.progressEvent.addListener(listener);
            
            //if not default reaction is set
            if (!m_fileName.equals(DEFAULT_LIBRARY)) {
                // Every record in the file is read and converted by RxnMolecule.getReaction, and
                // the full list replaces the library's reactions before any substrate is set. A
                // MolFormatException or IOException raised here reaches the outer catch and
                // becomes an InvalidSettingsException.
                importer = new MolImporter(
                    FileUtil.openInputStream(m_fileName));
                // Records are imported as query structures.
                importer.setQueryMode(true);
                List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
                Molecule rxn = null;
                while ((rxn = importer.read()) != null) {
                    reactions.add(RxnMolecule.getReaction(rxn));
                }
                metabolizer.setReactions(reactions);
            }
            metabolizer.setExcludeCondition(m_excludeCondition);
            metabolizer.setTerminationCondition(m_terminationCondition);
            // Converts the percentage to a fraction, as is done for every percentage setting
            // below.
            metabolizer.setLikelyLimit(m_likelyLimit / 100d);
            metabolizer.setUnlikelyLimit(m_unlikelyLimit / 100d);
            metabolizer.setExhaustive(ENUMERATION_MODE.get(m_enumerationMode));
            // In Exhaustive mode the fast mode limit is never set, so the library's own value
            // stays in force.
            if (m_enumerationMode.equals("Fast")) {
                metabolizer.setFastModeLimit(m_fastModeLimit / 100d);
            }
            metabolizer.setGenerationLimit(m_generationLimit);
            metabolizer.setPopulationLimit(m_populationLimit);

            DataRow row;
            // Counts every polled row, missing ones included, so the substrate id passed below is
            // the 1-based input position: the third input row gets "3".
            int recordCount = 0;
            
            while ((row = inData.poll()) != null) {
            	// Reset for each input row. It numbers that row's outputs and drives the row key
            	// suffix.
            	int idCounter = 0;
                DataCell cell = row.getCell(index);
                
                // A missing cell yields no output rows but still advances recordCount.
                if (!cell.isMissing()) {
                    try {
                        // Converts the input cell to a Molecule. A failure here is caught per row,
                        // as MolFormatException or as a general Exception.
                        Molecule substrate = MoleculeFactory.create(cell, 0);
                        metabolizer.setSubstrate(substrate, 
                        	String.valueOf(recordCount + 1));
                        // Enumerates metabolites of the substrate set just before it; each input
                        // row replaces the previous substrate on the same Metabolizer.
                        List<Metabolite> metabolites = metabolizer.enumerate();
                        List<Metabolite> globals = null;
                        
                        if (m_global) {
                        	// Condenses the enumeration with the number filter and the
                        	// accumulation fraction; the default -100 percent arrives here as
                        	// -1.0.
                        	globals = metabolizer.calculateGlobals(metabolites, 
                				m_globalNumberFilter, 
                				m_globalAccummulationFilter / 100d);
                        } else {
                        	globals = metabolites;
                        }
                        
                        // The looked-up value decides the branch. With "Molecule" the metabolites
                        // are exported as molecules; any other label whose value is not "molecule"
                        // exports transformations as reactions.
                        if (OUTPUT_TYPES.get(m_outputType).equals("molecule")) {
                        	List<Molecule> result = Metabolizer.exportMetabolites(
                        		globals, 2);
                            for(Molecule mol : result) {
                                List<DataCell> cells = new ArrayList<DataCell>();
                                
                                // get metabolite fields
                                for(DataColumnSpec cspec : outSpec) {
                                	// The structure cell is built separately as molRow and joined
                                	// in front, so structure-typed columns are skipped here. The
                                	// remaining cells then line up with output columns two to
                                	// fourteen.
                                	if (cspec.getType().isCompatible(
                                		MrvValue.class)) {
                                		continue;
                                	}
                                	
                                	// Output column names double as property keys: each value is
                                	// read from the molecule's property with the same name as the
                                	// column.
                                	String propertyKey = cspec.getName();
                                	String property = 
                                	MPropHandler.convertToString(mol.properties(), 
                                		propertyKey);
                                	// An absent property becomes a missing cell, so every row
                                	// still has one cell per non-structure column.
                                	if (property == null) {
                                		cells.add(DataType.getMissingCell());
                                		continue;
                                	}
                                    try {
                                    	DataType type = cspec.getType();
                                    	// Values are parsed by the column's declared type. For
                                    	// example, "3" in the Generation column becomes IntCell 3,
                                    	// while "3.5" there makes parseInt throw, which leaves a
                                    	// missing cell and a warning.
                                    	if (type.isCompatible(IntValue.class)) {
                                    		cells.add(new IntCell(Integer.parseInt(property)));
                                    		continue;
                                    	}
                                    	if (type.isCompatible(DoubleValue.class)) {
                                    		cells.add(new DoubleCell(Double.parseDouble(property)));
                                    		continue;
                                    	}
                                        // Columns that are neither int nor double keep the
                                        // property text as is.
                                        cells.add(new StringCell(property));
                                    } catch(NumberFormatException e) {
                                        LOGGER.warn("Row "
                                            + row.getKey().getString()
                                            + " : " + e.getMessage(), e);
                                        cells.add(DataType.getMissingCell());
                                    }
                                }
                                // Create new row key
                                RowKey rowId = idCounter > 0 ? new RowKey(
                                    row.getKey().getString() + "_" + idCounter)
                                    : row.getKey();

                                // molRow and fldRow carry the same rowId, so JoinedRow merges them
                                // into one row with the output layout: the structure first, then
                                // the property cells.
                                DataRow molRow = new DefaultRow(
                                    rowId, new DataCell[] {
                                    MrvCellFactory.createAdapterCell(mol)});
                                DataRow fldRow = new DefaultRow(
                                    rowId, cells);
                                DataRow allRow = new JoinedRow(molRow, fldRow);
                        		// Push joined row
                        		outData.push(allRow);
                                // Checks for cancellation after each pushed output row, so a
                                // substrate with many metabolites can be stopped between rows.
                                exec.checkCanceled();
                                
                                // After the first output, later outputs of the same input get
                                // suffixed keys: an input key Row7 with three results gives Row7,
                                // Row7_1 and Row7_2.
                                idCounter++;
                            }
                        } else {
                        	// Transformation branch. Cell filling, key naming and pushing match
                        	// the molecule branch cell for cell; only the structures differ, being
                        	// reactions from exportTransformations.
                        	List<RxnMolecule> result = 
                        		Metabolizer.exportTransformations(
                        		globals, 2);
                            for(RxnMolecule mol : result) {
                                List<DataCell> cells = new ArrayList<DataCell>();
                                
                                // get metabolite fields
                                for(DataColumnSpec cspec : outSpec) {
                                	if (cspec.getType().isCompatible(
                                		MrvValue.class)) {
                                		continue;
                                	}
                                	
                                	String propertyKey = cspec.getName();
                                	String property = 
                                	MPropHandler.convertToString(mol.properties(), 
                                		propertyKey);
                                	if (property == null) {
                                		cells.add(DataType.getMissingCell());
                                		continue;
                                	}
                                    try {
                                    	DataType type = cspec.getType();
                                    	if (type.isCompatible(IntValue.class)) {
                                    		cells.add(new IntCell(Integer.parseInt(property)));
                                    		continue;
                                    	}
                                    	if (type.isCompatible(DoubleValue.class)) {
                                    		cells.add(new DoubleCell(Double.parseDouble(property)));
                                    		continue;
                                    	}
                                        cells.add(new StringCell(property));
                                    } catch(NumberFormatException e) {
                                        LOGGER.warn("Row "
                                            + row.getKey().getString()
                                            + " : " + e.getMessage(), e);
                                        cells.add(DataType.getMissingCell());
                                    }
                                }
                                // Create new row key
                                RowKey rowId = idCounter > 0 ? new RowKey(
                                    row.getKey().getString() + "_" + idCounter)
                                    : row.getKey();

                                DataRow molRow = new DefaultRow(
                                    rowId, new DataCell[] {
                                    MrvCellFactory.createAdapterCell(mol)});
                                DataRow fldRow = new DefaultRow(
                                    rowId, cells);
                                DataRow allRow = new JoinedRow(molRow, fldRow);
                        		// Push joined row
                        		outData.push(allRow);
                        		exec.checkCanceled();
                                
                                idCounter++;
                            }
                        }
                    } catch(MolFormatException e) {
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    } catch(MetabolizerException e) {
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    } catch (CanceledExecutionException e) {
                        // Cancellation and license failures are rethrown so that they stop the
                        // whole run. They must stay ahead of the catch of Exception, which would
                        // otherwise log and swallow them like a per-row failure.
                        throw e;
                    } catch(LicenseException e) {
                    	throw e;
                    } catch (Exception e) {
                        // Any other per-row failure is logged with the row key, and that input row
                        // contributes no output.
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    }
                }
                // Runs for every input row, whether it succeeded, failed or was missing.
                recordCount++;
            }
            // Closing both ports signals the end of data to the framework. This is reached only
            // when no exception has escaped the loop.
            inData.close();
            outData.close();
        } catch (MolFormatException e) {
            // Catches only failures that escape the per-row handlers, mainly those from reading
            // the reaction file, and reports them as a settings problem.
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } finally {
            // The importer is non-null only when a custom reaction file was opened.
            if (importer != null) {
                importer.close();
            }
        }		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		
		// Get the data from inport - the data table.
        BufferedDataTable dataTable = inData[IN_PORT];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        
        // Same run-time file check as in the streaming path.
        if (!m_fileName.equals(DEFAULT_LIBRARY)) {
            CheckUtils.checkStructureSourceFile(m_fileName);
        }
        // determines the index of the input structure column
        int index = StructureColumnUtil.findStructureColumnIndex(
            inSpec, m_column.getStringValue());

        // create output specification
        DataTableSpec outSpec = createOutSpec();
        
        // The container uses the spec from createOutSpec, which configure also returns, so the
        // declared and written row layouts match.
        BufferedDataContainer container = exec.createDataContainer(outSpec);
        MolImporter importer = null;
        
        try {
            Metabolizer metabolizer = new Metabolizer();
            // Like the streaming listener, but it also forwards the library's progress message to
            // the node's progress display.
            ProgressListener listener = new ProgressListener() {
                
                @Override
                public void handleEvent(ProgressEventObject o) {
                    try {
                        exec.setProgress(o.getMessage());
                        exec.checkCanceled();
                    } catch (CanceledExecutionException e) {
                        metabolizer.cancel();
                    }
                }
            };
            metabolizer.progressEvent.addListener(listener);
            
            //if not default reaction is set
            if (!m_fileName.equals(DEFAULT_LIBRARY)) {
                importer = new MolImporter(
                    FileUtil.openInputStream(m_fileName));
                importer.setQueryMode(true);
                List<RxnMolecule> reactions = new ArrayList<RxnMolecule>();
                Molecule rxn = null;
                while ((rxn = importer.read()) != null) {
                    reactions.add(RxnMolecule.getReaction(rxn));
                }
                metabolizer.setReactions(reactions);
            }
            metabolizer.setExcludeCondition(m_excludeCondition);
            metabolizer.setTerminationCondition(m_terminationCondition);
            metabolizer.setLikelyLimit(m_likelyLimit / 100d);
            metabolizer.setUnlikelyLimit(m_unlikelyLimit / 100d);
            metabolizer.setExhaustive(ENUMERATION_MODE.get(m_enumerationMode));
            if (m_enumerationMode.equals("Fast")) {
                metabolizer.setFastModeLimit(m_fastModeLimit / 100d);
            }
            metabolizer.setGenerationLimit(m_generationLimit);
            metabolizer.setPopulationLimit(m_populationLimit);

            // create HiLite map in order to enable to map the input row 
            // to multiple output rows if inData id not unique
            
            // create hilite mapper
            Map<RowKey, Set<RowKey>> transMap  = 
                new LinkedHashMap<RowKey, Set<RowKey>>();
            
            // counter counts output rows across the whole table and appears in the progress
            // message; recordCount counts input rows and feeds the substrate id and the progress
            // fraction.
            int counter = 0;
            int recordCount = 0;
            // Iterates over the full buffered input, so its row count is known and drives the
            // progress fraction.
            for (DataRow row : dataTable) {
            	int idCounter = 0;
                DataCell cell = row.getCell(index);
                
                if (!cell.isMissing()) {
                    try {
                        // The same conversion, metabolism and export steps as the streaming path
                        // follow.
                        Molecule substrate = MoleculeFactory.create(cell, 0);
                        metabolizer.setSubstrate(substrate, 
                        	String.valueOf(recordCount + 1));
                        List<Metabolite> metabolites = metabolizer.enumerate();
                        List<Metabolite> globals = null;
                        
                        if (m_global) {
                        	globals = metabolizer.calculateGlobals(metabolites, 
                				m_globalNumberFilter, 
                				m_globalAccummulationFilter / 100d);
                        } else {
                        	globals = metabolites;
                        }
                        
                        if (OUTPUT_TYPES.get(m_outputType).equals("molecule")) {
                        	List<Molecule> result = Metabolizer.exportMetabolites(
                        		globals, 2);
                            for(Molecule mol : result) {
                                List<DataCell> cells = new ArrayList<DataCell>();
                                
                                // get metabolite fields
                                for(DataColumnSpec cspec : outSpec) {
                                	if (cspec.getType().isCompatible(
                                		MrvValue.class)) {
                                		continue;
                                	}
                                	
                                	String propertyKey = cspec.getName();
                                	String property = 
                                	MPropHandler.convertToString(mol.properties(), 
                                		propertyKey);
                                	if (property == null) {
                                		cells.add(DataType.getMissingCell());
                                		continue;
                                	}
                                    try {
                                    	DataType type = cspec.getType();
                                    	if (type.isCompatible(IntValue.class)) {
                                    		cells.add(new IntCell(Integer.parseInt(property)));
                                    		continue;
                                    	}
                                    	if (type.isCompatible(DoubleValue.class)) {
                                    		cells.add(new DoubleCell(Double.parseDouble(property)));
                                    		continue;
                                    	}
                                        cells.add(new StringCell(property));
                                    } catch(NumberFormatException e) {
                                        LOGGER.warn("Row "
                                            + row.getKey().getString()
                                            + " : " + e.getMessage(), e);
                                        cells.add(DataType.getMissingCell());
                                    }
                                }
                                // Create new row key
                                RowKey rowId = idCounter > 0 ? new RowKey(
                                    row.getKey().getString() + "_" + idCounter)
                                    : row.getKey();

                                // Row construction matches the streaming path. The difference is
                                // that each row also goes into the container and the hilite map.
                                DataRow molRow = new DefaultRow(
                                    rowId, new DataCell[] {
                                    MrvCellFactory.createAdapterCell(mol)});
                                DataRow fldRow = new DefaultRow(
                                    rowId, cells);
                                DataRow allRow = new JoinedRow(molRow, fldRow);

                        		// Push joined row
                        		container.addRowToTable(allRow);
                                    
                                // update row id map
                                if (transMap.containsKey(row.getKey())) {
                                    // The first output of an input key creates a LinkedHashSet for
                                    // it, and later outputs are added in creation order. An input
                                    // key with no output gets no entry, so hiliting it hilites
                                    // nothing downstream.
                                    transMap.get(row.getKey()).add(
                                        allRow.getKey());
                                } else {
                                    Set<RowKey> set = new LinkedHashSet<RowKey>();
                                    set.add(allRow.getKey());
                                    transMap.put(row.getKey(), set);
                                }
                                // The casts avoid integer division, which would make idCounter /
                                // result.size() zero. Example: 10 input rows, recordCount 2,
                                // idCounter 1 and 4 results give (2 + 1/4) / 10 = 0.225. The
                                // pre-increment makes the first message read "Processing row nr.
                                // 1".
                                exec.setProgress(((double)recordCount + (double)idCounter / (double)result.size()) 
                                    / (double)dataTable.getRowCount(),
                                    "Processing row nr. " + ++counter);
                                exec.checkCanceled();
                                
                                idCounter++;
                            }
                        } else {
                        	// Reaction branch: it builds cells, keys, container rows and map
                        	// entries exactly as the molecule branch above does.
                        	List<RxnMolecule> result = 
                        		Metabolizer.exportTransformations(
                        		globals, 2);
                            for(RxnMolecule mol : result) {
                                List<DataCell> cells = new ArrayList<DataCell>();
                                
                                // get metabolite fields
                                for(DataColumnSpec cspec : outSpec) {
                                	if (cspec.getType().isCompatible(
                                		MrvValue.class)) {
                                		continue;
                                	}
                                	
                                	String propertyKey = cspec.getName();
                                	String property = 
                                	MPropHandler.convertToString(mol.properties(), 
                                		propertyKey);
                                	if (property == null) {
                                		cells.add(DataType.getMissingCell());
                                		continue;
                                	}
                                    try {
                                    	DataType type = cspec.getType();
                                    	if (type.isCompatible(IntValue.class)) {
                                    		cells.add(new IntCell(Integer.parseInt(property)));
                                    		continue;
                                    	}
                                    	if (type.isCompatible(DoubleValue.class)) {
                                    		cells.add(new DoubleCell(Double.parseDouble(property)));
                                    		continue;
                                    	}
                                        cells.add(new StringCell(property));
                                    } catch(NumberFormatException e) {
                                        LOGGER.warn("Row "
                                            + row.getKey().getString()
                                            + " : " + e.getMessage(), e);
                                        cells.add(DataType.getMissingCell());
                                    }
                                }
                                // Create new row key
                                RowKey rowId = idCounter > 0 ? new RowKey(
                                    row.getKey().getString() + "_" + idCounter)
                                    : row.getKey();

                                DataRow molRow = new DefaultRow(
                                    rowId, new DataCell[] {
                                    MrvCellFactory.createAdapterCell(mol)});
                                DataRow fldRow = new DefaultRow(
                                    rowId, cells);
                                DataRow allRow = new JoinedRow(molRow, fldRow);

                        		// Push joined row
                        		container.addRowToTable(allRow);
                                    
                                // update row id map
                                if (transMap.containsKey(row.getKey())) {
                                    // Same bookkeeping as in the molecule branch: output keys are
                                    // collected per input key.
                                    transMap.get(row.getKey()).add(
                                        allRow.getKey());
                                } else {
                                    Set<RowKey> set = new LinkedHashSet<RowKey>();
                                    set.add(allRow.getKey());
                                    transMap.put(row.getKey(), set);
                                }
                                // Same progress formula as in the molecule branch, based on the
                                // number of exported transformations.
                                exec.setProgress(((double)recordCount + (double)idCounter / (double)result.size()) 
                                    / (double)dataTable.getRowCount(),
                                    "Processing row nr. " + ++counter);
                                exec.checkCanceled();
                                
                                idCounter++;
                            }
                        }
                    } catch(MolFormatException e) {
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    } catch(MetabolizerException e) {
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    } catch (CanceledExecutionException e) {
                        // Rethrown for the same reason as in the streaming path: these must abort
                        // the run, not be logged per row.
                        throw e;
                    } catch(LicenseException e) {
                    	throw e;
                    } catch (Exception e) {
                        LOGGER.warn("Row "
                            + row.getKey().getString()
                            + " : " + e.getMessage(), e);
                    }
                }
                // Runs for every input row, so the progress fraction advances by one whole step
                // per input.
                recordCount++;
            }
            // The container must be closed before getTable can return the finished table.
            container.close();
            // The mapper is installed only once all rows are written; until then the translator
            // has the mapper left by reset or setInHiLiteHandler, which is null.
            m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));

            return new BufferedDataTable[]{container.getTable()};
        } catch (MolFormatException e) {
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
	 * {@inheritDoc}
	 */
	@Override
	protected void reset() {
		// Only the key mapping is dropped, because the output rows it refers to are gone; the
		// translator stays linked to the input and output handlers.
		if (m_hiLiteTrans != null) {
			// only keep the connection between in and out hilite trans.
			m_hiLiteTrans.setMapper(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
			throws InvalidSettingsException {
        // The license check runs before the file and column checks.
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Metabolizer Category");            
		if (!m_fileName.equals(DEFAULT_LIBRARY)) {
			CheckUtils.checkStructureSourceFile(m_fileName);
		}
        // With no column chosen, the loop assigns each structure-typed column in turn, so the last
        // one wins. The warning is raised from the second match on; for example, with structure
        // columns A, B and C the node ends up using C.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for(DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" 
                            + m_column.getStringValue() + "'."); 
                    }
                    isAmbiguous = true;
                }
            }
        }
        
        // determines the index of the input structure column
        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], 
        		m_column.getStringValue());

        // The spec does not depend on the input, so it is the same fixed fourteen-column layout
        // whatever columns the input has.
        DataTableSpec outSpec = createOutSpec();
        
		return new DataTableSpec[]{outSpec};
	}
	
	/**
	 * The input can be streamed row by row and split across partitions. Each partition runs
	 * runFinal over its own rows.
	 */
	public InputPortRole[] getInputPortRoles() {
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] {in};
	}
	
	/**
	 * Output rows from several partitions are combined into the single output table.
	 */
	public OutputPortRole[] getOutputPortRoles() {
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] {out};
	}
	
	/**
	 * Column order here fixes the cell order in execute. Column one holds the structure, and each
	 * later column is filled from the result property with the same name. The declared type
	 * decides whether the value is parsed as int, double or kept as a string, so renaming a column
	 * changes which property is read.
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		List<DataColumnSpec> outColSpecs = new ArrayList<DataColumnSpec>();
		String columnName1 = "Molecule (Metabolite)";
		String columnName2 = "Synthesis Code";
		String columnName3 = "Generation";
		String columnName4 = "Phase";
		String columnName5 = "Formation";
		String columnName6 = "Degradation";
		String columnName7 = "Production";
		String columnName8 = "Accumulation";
		String columnName9 = "Route";
		String columnName10 = "Global Formation";
		String columnName11 = "Global Production";
		String columnName12 = "Global Accumulation";
		String columnName13 = "Likelihood";
		String columnName14 = "Exact Mass";
		outColSpecs.add(new DataColumnSpecCreator(
			columnName1, 
			MrvAdapterCell.RAW_TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName2, 
			StringCell.TYPE).createSpec());
		// Generation, Phase, Formation, Degradation and Global Formation are ints and Exact Mass
		// is a double, so their property text is parsed; all the other property columns are
		// strings.
		outColSpecs.add(new DataColumnSpecCreator(
			columnName3, 
			IntCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName4, 
			IntCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName5, 
			IntCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName6, 
			IntCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName7, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName8, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName9, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName10, 
			IntCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName11, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName12, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName13, 
			StringCell.TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(
			columnName14, 
			DoubleCell.TYPE).createSpec());
		DataTableSpec outSpec = new DataTableSpec(
			outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
		return outSpec;
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, 
    		final HiLiteHandler hiLiteHdl) {
        // The old translator is cut off from the output handler and loses its mapper. If the new
        // input handler is null, that old translator is reattached to the output handler and stays
        // in use.
        if (m_hiLiteTrans != null) {
            // remove previous hilite handler
            m_hiLiteTrans.removeAllToHiliteHandlers();
            m_hiLiteTrans.setMapper(null);
            if (hiLiteHdl == null) {
                m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
        // For a non-null handler a fresh translator wraps it and links to the same output handler.
        // The key map is empty until the next batch execute or loadInternals sets one.
        if (hiLiteHdl != null) {
            m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex) {
        // The same handler is returned for every port index, since the node has only one output.
        return m_outHiLiteHdl;
    }
    
    @Override
	public StreamableOperator createStreamableOperator(
		final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs) 
		throws InvalidSettingsException {
		// saveInternals returns null because the operator keeps no state between partitions.
		// runFinal only adapts the ports and delegates to the private streaming execute.
		return new StreamableOperator() {
		    @Override
		    public StreamableOperatorInternals saveInternals() {
		        return null;
		    }
 			@Override
			public void runFinal(final PortInput[] inputs,
	        	final PortOutput[] outputs, final ExecutionContext exec) 
				throws Exception {
					// The casts hold because the input and output roles declared above are
					// streamable and distributed.
					RowInput in = (RowInput)inputs[IN_PORT];
					RowOutput out = (RowOutput)outputs[0];
					MetabolizerNodeModel.this.execute(in, out, exec);
			}		
		};
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// These keys must match those read in loadValidatedSettingsFrom and validateSettings.
		// Percentages are saved in percent, not as fractions.
		settings.addString("file_name", m_fileName);
		settings.addString("excludeCondition", m_excludeCondition);
		settings.addString("terminationCondition", m_terminationCondition);
		settings.addDouble("likelyLimit", m_likelyLimit);
		settings.addDouble("unlikelyLimit", m_unlikelyLimit);
		settings.addString("enumerationMode", m_enumerationMode);
		settings.addDouble("fastModeLimit", m_fastModeLimit);
		settings.addBoolean("global", m_global);
		settings.addDouble("globalAccummulationFilter", 
			m_globalAccummulationFilter);
		settings.addInt("globalNumberFilter", m_globalNumberFilter);
		settings.addString("outputType", m_outputType);
		settings.addInt("generationLimit", m_generationLimit);
		settings.addInt("populationLimit", m_populationLimit);
		m_column.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Called only after validateSettings has accepted the same settings, so the range checks
		// are already done here.
		m_fileName = settings.getString("file_name");
		m_excludeCondition = settings.getString("excludeCondition");
		m_terminationCondition = settings.getString("terminationCondition");
		m_likelyLimit = settings.getDouble("likelyLimit");
		m_unlikelyLimit = settings.getDouble("unlikelyLimit");
		m_enumerationMode = settings.getString("enumerationMode");
		m_fastModeLimit = settings.getDouble("fastModeLimit");
		m_global = settings.getBoolean("global");
		m_globalAccummulationFilter = 
			settings.getDouble("globalAccummulationFilter");
		m_globalNumberFilter = settings.getInt("globalNumberFilter");
		m_outputType = settings.getString("outputType");
		m_generationLimit = settings.getInt("generationLimit");
		m_populationLimit = settings.getInt("populationLimit");
		m_column.loadSettingsFrom(settings);
		// Only real file paths enter the shared history; DEFAULT_LIBRARY is never added.
		if (!m_fileName.equals(DEFAULT_LIBRARY)) {
			FILE_HISTORY.add(m_fileName);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Only the format is checked here. configure and execute check the file again when it is
		// used.
		String fileName = settings.getString("file_name");
		if (!fileName.equals(DEFAULT_LIBRARY)) {
			CheckUtils.checkStructureFileFormat(fileName);
		}
		// These values are read only so that a missing key raises InvalidSettingsException.
		settings.getString("excludeCondition");
		settings.getString("terminationCondition");
		double likelyLimit = settings.getDouble("likelyLimit");
		double unlikelyLimit = settings.getDouble("unlikelyLimit");
		// Keeps unlikely ≤ likely ≤ 100. For example, likely 5 with unlikely 10 fails this first
		// check and reports the likely limit.
		if ((likelyLimit < unlikelyLimit) || (likelyLimit > 100)) {
			throw new InvalidSettingsException(
				"Range Options Likely Limit:value out of range[" +
				"Unlikely Limit,100.0]:" + likelyLimit);
		}
		if ((unlikelyLimit < 0) || (unlikelyLimit > likelyLimit)) {
			throw new InvalidSettingsException(
				"Range Options Unlikely Limit:value out of range[" +
				"0.0,Likely Limit]:" + unlikelyLimit);
		}
		String enumerationMode = settings.getString("enumerationMode");
		double fastModeLimit = settings.getDouble("fastModeLimit");
		// The fast mode limit is range-checked only when Fast mode is selected.
		if (enumerationMode.equals("Fast")) {
			if ((fastModeLimit < 0) || (fastModeLimit > 100.0)) {
				throw new InvalidSettingsException(
					"Fast Mode Limit:value out of range[0.0,100.0]:" + 
					fastModeLimit);
			}
		}
		boolean global = settings.getBoolean("global");
		double globalAccummulationFilter = 
			settings.getDouble("globalAccummulationFilter");
		// Both global filters are checked only when global mode is on; the accumulation filter has
		// an upper bound but no lower bound.
		if (global && (globalAccummulationFilter > 100.0)) {
			throw new InvalidSettingsException(
				"Global Accummulation Filter:value out of range[," + 
				100.0 + "]:" + globalAccummulationFilter);
		}
		int globalNumberFilter = settings.getInt("globalNumberFilter");
		if (global && globalNumberFilter < 0) {
			throw new InvalidSettingsException("Global number filter must be 0" +
				" or greater.");
		}
		settings.getString("outputType");
		int generationLimit = settings.getInt("generationLimit");
		// A generation limit of 0 or less is rejected; a population limit of 0 is allowed.
		if (generationLimit < 1) {
			throw new InvalidSettingsException("Generation limit must be 1 or" +
				" greater.");
		}
		int populationLimit = settings.getInt("populationLimit");
		if (populationLimit < 0) {
			throw new InvalidSettingsException("Population limit must be 0 or" +
				" greater.");
		}
		// The column setting is checked by its own model, under the key that
		// m_column.saveSettingsTo writes.
		m_column.validateSettings(settings);
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    	// Reads the file that saveInternals writes, under the same FILE_NAME in the node's
    	// internals directory.
    	File file = new File(internDir, FILE_NAME);
    	FileInputStream fis = new FileInputStream(file);
    	Config config = (Config)NodeSettings.loadFromXML(fis);
    	try {
    		// Restores the input-to-output key map, so hiliting works after a saved workflow is
    		// reopened without running the node again.
    		m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
    	} catch(InvalidSettingsException e) {
    		throw new IOException(e.getMessage());
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
        // Names the config that holds the mapper, under the same key that loadInternals reads
        // back.
        final String hiLiteId = CFGKEY_HILITE;
        Config config = new NodeSettings(hiLiteId);
        DefaultHiLiteMapper mapper = 
            (DefaultHiLiteMapper)m_hiLiteTrans.getMapper();
        // Without a mapper, for example after reset, an empty config is still written, so the file
        // always exists.
        if (mapper != null) {
            mapper.save(config);
        }
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }
    /**
     * Shared by saveInternals and loadInternals. Changing either name stops previously saved
     * internals from loading.
     */
    private static final String FILE_NAME = "metabolizerHiLiteInternals.xml";
    private static final String CFGKEY_HILITE = "metabolizerHiLite";
}
