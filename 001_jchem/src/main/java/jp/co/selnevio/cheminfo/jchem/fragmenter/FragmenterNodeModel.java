/*
 * Splits each molecule of one structure column into fragments with an ExhaustiveFragmenter, which
 * reads its rules from an XML configuration file, and writes one output row per fragment.
 * configure checks the license, checks the configuration file and, when no column is set, picks
 * the structure column, so it must run before either execute path relies on m_column. The batch
 * execute fills a table and records which output rows came from each input row; the streaming
 * operator runs the private execute over row streams and records no such mapping. That row mapping
 * is what the hilite translator uses, and saveInternals and loadInternals keep it across sessions.
 * The settings methods store, check and restore the fragmenter options that both execute paths
 * apply.
 */
package jp.co.selnevio.cheminfo.jchem.fragmenter;

import chemaxon.formats.MolFormatException;
import chemaxon.fragmenter.ExhaustiveFragmenter;
import chemaxon.license.LicenseException;
import chemaxon.sss.search.SearchException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.selnevio.cheminfo.jchem.JChemNodePlugin;
import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.eclipse.core.runtime.FileLocator;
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
 * Node model of the "Fragmenter" node.
 * Molecule fragmentation.
 *
 */
final class FragmenterNodeModel extends NodeModel {
    // The node's logger to report warnings etc. back to the user.
    private static final NodeLogger LOGGER = NodeLogger
        .getLogger(FragmenterNodeModel.class);
        
    /**
     * Key under which StringHistory keeps the configuration file names used by this node.
     */
    private static final String HISTORY_ID = "FragmenterHistory";
    
    /**
     * Static, so one history is shared by every instance; loadValidatedSettingsFrom adds each
     * loaded file name that is not a bundled example file.
     */
    static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);
    
    /**
     * The index of the input port.
     */
    static final int IN_PORT = 0;

    /**
     * Create the model used in the corresponding dialog to set the column.
     */
    static final SettingsModelString createStructureColumnModel() {
        // An empty string means no column has been chosen, which makes configure pick one itself.
        return new SettingsModelString("structure_column", "");
    }
    
    /**
     * Maps the attachmentPointType setting to the integer code passed to setAttachmentPointType;
     * validateSettings rejects any string that is not a key here.
     */
    private static final Map<String, Integer> ATTACHMENT_POINT_TYPE = new LinkedHashMap<String, Integer>();
    
    /**
     * Absolute paths of the bundled example configuration files, filled once at class load;
     * loadValidatedSettingsFrom keeps these paths out of FILE_HISTORY.
     */
    static final List<String> EXAMPLE_CONFIG_FILES = new ArrayList<String>();
    
    /**
     * Runs once when the class loads, before any node instance reads the map or the list.
     */
    static
    {
        ATTACHMENT_POINT_TYPE.put("none", 0);
        ATTACHMENT_POINT_TYPE.put("atom", 1);
        ATTACHMENT_POINT_TYPE.put("alar", 2);
        
        // If resolving the bundle path throws IOException, the exception is swallowed and the list
        // keeps only the files added before the failure, possibly none.
        try
        {
            // FileLocator.resolve turns the bundle-relative root URL into a file-system URL, so
            // getPath gives a directory that java.io.File can use.
            URL entry = JChemNodePlugin.getDefault().getBundle().getEntry("/");
            String pluginDirectory = FileLocator.resolve(entry).getPath();
            File configDir = new File(pluginDirectory + File.separator + "config");
            
            // Each example file is added only if it exists, and the list keeps the order of these
            // checks.
            File configFile1 = new File(configDir, "Fragmenter.xml");
            if(configFile1.exists())
            {
                EXAMPLE_CONFIG_FILES.add(configFile1.getAbsolutePath());
            }
            
            File configFile2 = new File(configDir, "FragmenterAll.xml");
            if(configFile2.exists())
            {
                EXAMPLE_CONFIG_FILES.add(configFile2.getAbsolutePath());
            }
            
            File configFile3 = new File(configDir, "FragmenterRecap.xml");
            if(configFile3.exists())
            {
                EXAMPLE_CONFIG_FILES.add(configFile3.getAbsolutePath());
            }
            
            File configFile4 = new File(configDir, "RingChain.xml");
            if(configFile4.exists())
            {
                EXAMPLE_CONFIG_FILES.add(configFile4.getAbsolutePath());
            }
            
            File configFile5 = new File(configDir, "RingChainRecap.xml");
            if(configFile5.exists())
            {
                EXAMPLE_CONFIG_FILES.add(configFile5.getAbsolutePath());
            }
        }
        catch(IOException e)
        {    
        }
    }
    
    // The name of the configuration file.
    private String m_fileName = "";
    
    // The maximum number of fragments per fragment set.
    private int m_maxfragmentcount = -1;
    
    // The maximum number of fragment sets per molecule.
    private int m_maxsetcount = -1;
    
    // Whether exhaustive search is performed on all bonds in each molecule.
    private boolean m_extensive = false;
    
    // Whether the source molecule's data record should be copied onto each member fragment.
    private boolean m_dataInLabel = false;
    
    // The type of attachment point information provided in fragments.
    private String m_attachmentPointType = "none";
    
    // The name of the structure column
    private final SettingsModelString m_column = createStructureColumnModel();
    
    // the hilite handler
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
    
    // base file name for used hilite handler
    private static final String FILE_NAME = "fragmenterHiLiteInternals.xml";

    // config key for used hilite handler file
    private static final String CFGKEY_HILITE = "fragmenterHiLite";
    
    // the HiLiteTranslator to react on hiliting in the input
    private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();
    
    /**
     * Constructor for the node model.
     */
    FragmenterNodeModel() {
    
        // One input port holding the molecules and one output port holding the fragments.
        super(1, 1);
    }
    
    /**
     * Fragments the structures of a streamed input.
     */
    private void execute(final RowInput inData,
            final RowOutput outData, final ExecutionContext exec)
            throws Exception {
        // Streaming counterpart of the batch execute, reached only through
        // createStreamableOperator; it builds the fragmenter the same way but keeps no progress
        // count and no hilite mapping.
        DataTableSpec inSpec = inData.getDataTableSpec();
        
        // Validates configuration file
        CheckUtils.checkConfigurationSourceFile(m_fileName);
        
        // Uses the column name that configure may have filled in when the dialog left it empty.
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        
        // Creates the fragmenter
        ExhaustiveFragmenter fragmenter = new ExhaustiveFragmenter(FileUtil.getFileFromURL(FileUtil.toURL(m_fileName)));
        // Limits are passed on only when positive; the default of -1, or any negative value,
        // leaves the fragmenter's own limit in place, and validateSettings rejects 0.
        if(m_maxfragmentcount > 0)
        {
            fragmenter.setMaxFragmentCount(m_maxfragmentcount);
        }
        if(m_maxsetcount > 0)
        {
            fragmenter.setMaxSetCount(m_maxsetcount);
        }
        
        fragmenter.setExtensive(m_extensive);
        fragmenter.setDataInLabel(m_dataInLabel);
        // Turns the stored string into its integer code through the static map.
        fragmenter.setAttachmentPointType(ATTACHMENT_POINT_TYPE.get(m_attachmentPointType));
        
        DataRow row;
        // poll returns null once the input is used up, which ends the loop.
        while((row = inData.poll()) != null)
        {
            DataCell cell = row.getCell(index);
        
            // Ignores missing cell
            if(cell.isMissing())
            {
                // A row with a missing structure produces no output row at all.
                continue;
            }
        
            try
            {         
                Molecule mol = MoleculeFactory.create(cell, 2);
        
                // Splits the molecule in fragment
                List<Molecule> fragments = new ArrayList<Molecule>();
                fragmenter.fragment(fragments, mol);
        
                // Adds all fragment to output data
                for(int i = 0; i < fragments.size(); i++)
                {
                    Molecule frag = fragments.get(i);
                    // Each fragment is dearomatized before it is wrapped in a cell.
                    frag.dearomatize();
        
                    RowKey rowId;
                    // The first fragment keeps the input key and later ones get an index suffix;
                    // for example row "Row3" with three fragments gives Row3, Row3_1 and Row3_2,
                    // so keys stay unique across rows.
                    if(i > 0)
                    {
                        rowId = new RowKey(row.getKey().getString() + "_" + i);
                    }
                    else
                    {
                        rowId = row.getKey();
                    }
                    DataRow allRow = new DefaultRow(rowId,
                        MrvCellFactory.createAdapterCell(frag));
                    outData.push(allRow);
                    
                    // Checks execution context
                    exec.checkCanceled();
                }
            }
            catch(MolFormatException e)
            {
                // Warns about any failing fragmentation
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            catch(SearchException e)
            {
                // Warns about any failing fragmentation
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            catch(CanceledExecutionException e)
            {
                // Cancellation is rethrown so that the node stops; this clause must come before
                // catch(Exception), which would otherwise only log it.
                throw e;
            }
            catch (LicenseException e) {
                // A license failure is rethrown for the same reason and ends the run instead of
                // being logged for a single row.
                throw e;
            }
            catch(Exception e)
            {
                // Tries to catch any other exception to avoid failing the
                // whole execution
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
        }
        
        // Closes input and output connections
        inData.close();
        // Closing the output after the loop tells downstream nodes that all fragment rows have
        // been pushed.
        outData.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // Gets input table
        BufferedDataTable dataTable = inData[IN_PORT];
        // Batch path used when the node is not streamed; besides the table, it builds the
        // input-to-output key map for hiliting.
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        
        // Validates configuration file
        CheckUtils.checkConfigurationSourceFile(m_fileName);
        
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        
        // Same one-column spec that configure returns, so the table matches what downstream nodes
        // were told.
        DataTableSpec outSpec = createOutSpec();
        
        // Creates output container
        BufferedDataContainer container = exec.createDataContainer(outSpec);
        
        // Creates the fragmenter
        ExhaustiveFragmenter fragmenter = new ExhaustiveFragmenter(FileUtil.getFileFromURL(FileUtil.toURL(m_fileName)));
        if(m_maxfragmentcount > 0)
        {
            fragmenter.setMaxFragmentCount(m_maxfragmentcount);
        }
        if(m_maxsetcount > 0)
        {
            fragmenter.setMaxSetCount(m_maxsetcount);
        }
        
        fragmenter.setExtensive(m_extensive);
        fragmenter.setDataInLabel(m_dataInLabel);
        fragmenter.setAttachmentPointType(ATTACHMENT_POINT_TYPE.get(m_attachmentPointType));
        
        // Maps each input row key to the keys of its fragment rows, in input order; rows that are
        // missing, fail or yield no fragments get no entry.
        Map<RowKey, Set<RowKey>> transMap =  new LinkedHashMap<RowKey, Set<RowKey>>();
        
        // counter counts output rows for the progress message, while recordCount counts input rows
        // handled so far, including missing and failed ones.
        int counter = 0;
        int recordCount = 0;
        // Fragments each record
        for(DataRow row : dataTable)
        {
            DataCell cell = row.getCell(index);
            
            // Ignores missing cell
            if(cell.isMissing())
            {
                recordCount++;
                continue;
            }
            
            try
            {
                Molecule mol = MoleculeFactory.create(cell, 2);
                
                // Splits the molecule in fragment
                List<Molecule> fragments = new ArrayList<Molecule>();
                fragmenter.fragment(fragments, mol);
                
                // Adds all fragment to output data
                for(int i = 0; i < fragments.size(); i++)
                {
                    Molecule frag = fragments.get(i);
                    frag.dearomatize();
                    
                    RowKey rowId;
                    if(i > 0)
                    {
                        rowId = new RowKey(row.getKey().getString() + "_" + i);
                    }
                    else
                    {
                        rowId = row.getKey();
                    }
                    
                    DataRow allRow = new DefaultRow(rowId,
                        MrvCellFactory.createAdapterCell(frag));
                    container.addRowToTable(allRow);
                    
                    // Groups all fragment keys under their source row key, creating the set on the
                    // first fragment.
                    if(transMap.containsKey(row.getKey()))
                    {
                        transMap.get(row.getKey()).add(allRow.getKey());
                    }
                    else
                    {
                        Set<RowKey> set = new LinkedHashSet<RowKey>();
                        set.add(allRow.getKey());
                        transMap.put(row.getKey(), set);
                    }
                    
                    // Progress is whole rows done plus the fraction of the current row's
                    // fragments; with 10 rows, recordCount 2 and fragment 1 of 4, it reports (2 +
                    // 0.25) / 10 = 0.225. The loop does not run for an empty table, so the
                    // division never sees a zero row count.
                    exec.setProgress(
                        (recordCount + (double) i / fragments.size()) / dataTable.getRowCount(),
                        "Processing row nr. " + (++counter));
                    
                    // Checks execution context
                    exec.checkCanceled();
                }
            }
            catch(MolFormatException e)
            {
                // Warns about any failing fragmentation
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            catch(SearchException e)
            {
                // Warns about any failing fragmentation
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            catch(CanceledExecutionException e)
            {
                throw e;
            }
            catch (LicenseException e) {
                throw e;
            }
            catch(Exception e)
            {
                // Tries to catch any other exception to avoid failing the
                // whole execution
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            
            // Reached after success and after any logged failure; missing cells increment earlier
            // because their continue skips this line.
            recordCount++;
        }
        
        // Closes the output data
        container.close();
        
        // The mapper is set only after the table is complete, so hilite translation reflects the
        // finished result.
        m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
      
        // Creates output table
        return new BufferedDataTable[]{container.getTable()};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Resets hilite handlers
        if (m_hiLiteTrans != null)
        {
            // Dropping the mapper means hilite events no longer map to output rows that a reset
            // has discarded.
            m_hiLiteTrans.setMapper(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Checks the license
        LicenseManager license = LicenseManager.getInstance();
        // The license check runs first, on every configure call.
        license.validate("Fragmenter Category");
        
        // Validates configuration file
        CheckUtils.checkConfigurationSourceFile(m_fileName);
        
        // The loop assigns every structure column in turn, so the last one wins; the warning is
        // set from the second match on. For columns A (structure), B (string), C (structure) the
        // choice goes A, then C with a warning.
        if(m_column.getStringValue().length() == 0)
        {
            // If there was no column set in the dialog, we take the last structure column
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[0])
            {
                if (StructureColumnUtil.isStructureType(columnSpec.getType()))
                {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous)
                    {
                        // If we had to guess
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        
        // Only the lookup's check matters here; the index is not kept.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());

        DataTableSpec outSpec = createOutSpec();
        
        return new DataTableSpec[]{outSpec};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public InputPortRole[] getInputPortRoles() {
        // Rows are fragmented one at a time with nothing carried between them, so the input can be
        // streamed and split across partitions.
        InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
        return new InputPortRole[] {in};
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        // Output rows from separate partitions are combined without needing a set order.
        OutputPortRole out = OutputPortRole.DISTRIBUTED;
        return new OutputPortRole[] {out};
    }
    
    /**
     * The spec does not depend on the input spec, so configure and both execute paths produce the
     * same single "Fragment" column.
     */
    private DataTableSpec createOutSpec() throws InvalidSettingsException
    {
        String columnName = "Fragment";

        DataColumnSpec cspec = new DataColumnSpecCreator(columnName,
            MrvAdapterCell.RAW_TYPE).createSpec();
            
        return new DataTableSpec(new DataColumnSpec[]{cspec});
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(int inIndex, HiLiteHandler hiLiteHdl)
    {
        // remove old HiliteHandler
        if (m_hiLiteTrans != null)
        {
            // Detaches the old translator from its targets and drops its mapping before any new
            // handler is wired.
            m_hiLiteTrans.removeAllToHiliteHandlers();
            m_hiLiteTrans.setMapper(null);
            // and add m_outHiLiteHdl anew
            if (hiLiteHdl == null) {
                // With no incoming handler, the current translator is kept and pointed again at
                // this node's output handler.
                m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
        if (hiLiteHdl != null)
        {
            // and finally request hilite events from incoming hilite handler
            m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected HiLiteHandler getOutHiLiteHandler(final int outIndex)
    {
        // Returns the same handler for any index, since the node has one output port.
        return m_outHiLiteHdl;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo, PortObjectSpec[] inSpecs)
    throws InvalidSettingsException {
        // The operator carries no state of its own, which is why saveInternals returns null.
        return new StreamableOperator() {
            
            /*
             * (non-Javadoc)
             * @see org.knime.core.node.streamable.StreamableOperator#saveInternals()
             */
            public StreamableOperatorInternals saveInternals() {
                return null;
            }
            
            /*
             * (non-Javadoc)
             * @see org.knime.core.node.streamable.StreamableOperator#runFinal(
             * org.knime.core.node.streamable.PortInput[], org.knime.core.node.streamable.PortOutput[], org.knime.core.node.ExecutionContext)
             */
            public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec) throws Exception {
                // Both ports hold data tables, so streaming supplies row-based input and output
                // that the private execute can consume.
                RowInput in = (RowInput)inputs[0];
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
        // Each key here must match the keys read in loadValidatedSettingsFrom and
        // validateSettings.
        settings.addString("file_name", m_fileName);
        settings.addInt("maxfragmentcount", m_maxfragmentcount);
        settings.addInt("maxsetcount", m_maxsetcount);
        settings.addBoolean("extensive", m_extensive);
        settings.addBoolean("dataInLabel", m_dataInLabel);
        settings.addString("attachmentPointType", m_attachmentPointType);
        m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Read without a default, so a missing file name makes loading fail rather than fall back.
        m_fileName = settings.getString("file_name");
        // Bundled example files are kept out of the history, so it lists only files the user
        // chose.
        if(!EXAMPLE_CONFIG_FILES.contains(m_fileName))
        {
            FILE_HISTORY.add(m_fileName);
        }
        // Defaults match the field initializers, so settings that lack these keys behave like a
        // new node.
        m_maxfragmentcount = settings.getInt("maxfragmentcount", -1);
        m_maxsetcount = settings.getInt("maxsetcount", -1);
        m_extensive = settings.getBoolean("extensive", false);
        m_dataInLabel = settings.getBoolean("dataInLabel", false);
        m_attachmentPointType = settings.getString("attachmentPointType", "none");
        m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String fileName = settings.getString("file_name");
        // The file name is checked here before loadValidatedSettingsFrom stores it.
        CheckUtils.checkConfigurationFileFormat(fileName);
        
        int maxfragmentcount = settings.getInt("maxfragmentcount", -1);
        // Only 0 is rejected; negative values pass and mean no limit, since execute applies only
        // positive values.
        if(maxfragmentcount == 0)
        {
            throw new InvalidSettingsException("The maximum number of fragments per fragment set must be 1 or greater.");
        }
        int maxsetcount = settings.getInt("maxsetcount", -1);
        if(maxsetcount == 0)
        {
            throw new InvalidSettingsException("The maximum number of fragment sets per molecule must be 1 or greater.");
        }
        // Both flags are read here without any further check.
        settings.getBoolean("extensive", false);
        settings.getBoolean("dataInLabel", false);
        String attachmentPointType = settings.getString("attachmentPointType", "none");
        // Accepts only none, atom or alar, so execute can look up a code for the stored value.
        if (ATTACHMENT_POINT_TYPE.get(attachmentPointType) == null)
        {
            throw new InvalidSettingsException("Attachment point type is invalid");
        }
        m_column.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
        // Reads the file written by saveInternals; FILE_NAME must match on both sides.
        File file = new File(internDir, FILE_NAME);
        FileInputStream fis = new FileInputStream(file);
        Config config = (Config) NodeSettings.loadFromXML(fis);
        try {
            // Restores the input-to-output key mapping so hiliting works again after a workflow is
            // loaded, without running execute.
            m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
        } catch (InvalidSettingsException e) {
            // Settings errors are rethrown as IOException to fit this method's declared
            // exceptions.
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
        // The config is written even when there is no mapper, which is the state after reset or a
        // streamed run.
        Config config = new NodeSettings(CFGKEY_HILITE);
        DefaultHiLiteMapper mapper = 
            (DefaultHiLiteMapper)m_hiLiteTrans.getMapper();
        if (mapper != null) {
            mapper.save(config);
        }
        File file = new File(internDir, FILE_NAME);
        FileOutputStream fos = new FileOutputStream(file);
        config.saveToXML(fos);
    }
}
