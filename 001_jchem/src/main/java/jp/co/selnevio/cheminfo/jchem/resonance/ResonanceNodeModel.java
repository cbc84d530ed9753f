/*
 * Expands each molecule in the chosen structure column into its resonance structures with
 * ChemAxon's ResonancePlugin. It writes one output row per structure into a single-column table.
 * Settings travel from the dialog through validateSettings and loadValidatedSettingsFrom into four
 * fields, and both execute paths apply those fields to a new plugin. The buffered execute also
 * records which output rows came from each input row. That map feeds a HiLiteTranslator linking
 * the input hilite handler to m_outHiLiteHdl, and it is saved and restored as node internals. The
 * streaming path, reached through createStreamableOperator, emits the same rows but builds no such
 * map.
 */
package jp.co.selnevio.cheminfo.jchem.resonance;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.ResonancePlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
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

/**
 * This is the model implementation of Resonance.
 *
 */
final class ResonanceNodeModel extends NodeModel {
    
    // the logger instance
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ResonanceNodeModel.class);

    /**
     * Index of the only input port; the dialog's column selector is also bound to it.
     */
    static final int IN_PORT = 0;

    /**
     * These keys are shared with ResonanceNodeDialog. loadValidatedSettingsFrom reads them with no
     * defaults, so a renamed key makes older settings fail to load.
     */
    static final String CFGKEY_MAXRESONANCE = "maxResonance";

    static final String CFGKEY_CANONICAL = "canonical";

    static final String CFGKEY_MCONTRIB = "mcontrib";


    /**
     * Dialog and model each call this for their own instance under the same key. The empty default
     * tells configure to pick a column itself.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("structure_column", "");
    }

    /**
     * Initial values match the dialog's load defaults: up to 1000 structures, canonical form off,
     * major contributors on.
     */
    private int m_maxResonance = 1000;

    private boolean m_canonical = false;

    private boolean m_mcontrib = true;

    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * Kept for the node's whole life; setInHiLiteHandler swaps translators around it.
     */
    private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

    /**
     * Replaced whenever a non-null input handler is set, which is why it is not final. Its mapper
     * stays null until the buffered execute or loadInternals supplies one.
     */
    private HiLiteTranslator m_hiLiteTrans;

    /**
     * Name of the file inside the node's internals directory, shared by saveInternals and
     * loadInternals.
     */
    private static final String FILE_NAME = "resonanceHiLiteInternals.xml";
    
    private static final String CFGKEY_HILITE = "resonanceHiLite";

    /**
     * Constructor for the node model.
     */
    ResonanceNodeModel() {
        super(1, 1);
        m_hiLiteTrans = new HiLiteTranslator();
    }

    /**
     * Streaming variant: pushes every resonance structure of each input row to the output.
     */
    private void execute(RowInput inData, RowOutput outData, final ExecutionContext exec)
    		throws Exception {
        DataTableSpec inSpec = inData.getDataTableSpec();
        final int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());

        DataRow row;
        // One plugin is configured once and reused for every row; setMolecule swaps in each row's
        // molecule before run.
        ResonancePlugin plugin = new ResonancePlugin();
        plugin.setMaxStructureCount(m_maxResonance);
        plugin.setTakeCanonicalForm(m_canonical);
        plugin.setTakeMajorContributors(m_mcontrib);
    	while ((row = inData.poll()) != null) {
            DataCell cell = row.getCell(index);
            // A missing cell yields no output row.
            if (cell.isMissing()) {
                continue;
            }
            try {
                // Any exception other than cancellation or a license failure only logs a warning
                // and skips the rest of the row. Structures already pushed for that row stay in
                // the output.
                Molecule mol = MoleculeFactory.create(cell, 0);
                plugin.checkMolecule(mol);
                plugin.setMolecule(mol, true, false);
                if (plugin.run()) {
                	int resonantCount = plugin.getStructureCount();
                    for (int i = 0; i < resonantCount; i++) {
                    	Molecule resonant = plugin.getStructure(i);
                        // The first structure keeps the input key and later ones get an index
                        // suffix. Input Row5 with three structures yields Row5, Row5_1 and Row5_2.
                        RowKey rowId =
                            (i > 0)
                            ? new RowKey(row.getKey().getString() + "_" + i)
                            : row.getKey();
                        DataRow allRow = new DefaultRow(rowId, new DataCell[] { MrvCellFactory.createAdapterCell(resonant) });
                        outData.push(allRow);
                        exec.checkCanceled();
                    }
                } else {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
                }
            } catch (MolFormatException e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            } catch (PluginException e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            } catch (CanceledExecutionException e) {
                throw e;
            } catch (LicenseException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
        }
    	// Both ports are closed after the last row, which tells the framework that no more rows
    	// follow.
    	inData.close();
    	outData.close();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
    		throws Exception {
        BufferedDataTable dataTable = inData[0];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        final int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        // The output holds only the new structure column; no input columns are carried over.
        DataTableSpec outSpec = createOutSpec();
        BufferedDataContainer container = exec.createDataContainer(outSpec);

        // counter counts output structures for the progress text. recordCount counts input rows
        // handled, including skipped missing ones, for the progress fraction.
        int counter = 0;
        int recordCount = 0;
        DataRow row;
        ResonancePlugin plugin = new ResonancePlugin();
        plugin.setMaxStructureCount(m_maxResonance);
        plugin.setTakeCanonicalForm(m_canonical);
        plugin.setTakeMajorContributors(m_mcontrib);
    	// Maps each input key to its output keys. The LinkedHash types keep row order in the
    	// hilite mapper and in its saved form.
    	Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();
    	for (Iterator<DataRow> it = dataTable.iterator(); it.hasNext();) {
    		row = it.next();
            DataCell cell = row.getCell(index);
            if (cell.isMissing()) {
            	// Still counted, so the progress fraction advances past rows that produce nothing.
            	recordCount++;
                continue;
            }
            try {
                Molecule mol = MoleculeFactory.create(cell, 0);
                plugin.checkMolecule(mol);
                plugin.setMolecule(mol, true, false);
                if (plugin.run()) {
                	int resonantCount = plugin.getStructureCount();
                    for (int i = 0; i < resonantCount; i++) {
                    	Molecule resonant = plugin.getStructure(i);
                        RowKey rowId =
                            (i > 0)
                            ? new RowKey(row.getKey().getString() + "_" + i)
                            : row.getKey();
                        DataRow allRow = new DefaultRow(rowId, new DataCell[] { MrvCellFactory.createAdapterCell(resonant) });
                        container.addRowToTable(allRow);
                        // The first structure of a row creates the set, and later structures of
                        // the same row are appended to it.
                        if (transMap.containsKey(row.getKey())) {
                            transMap.get(row.getKey()).add(allRow.getKey());
                        } else {
                            Set<RowKey> set = new LinkedHashSet<RowKey>();
                            set.add(allRow.getKey());
                            transMap.put(row.getKey(), set);
                        }
                        // Progress is the number of finished input rows plus the fraction done
                        // within the current row, divided by the total. At the 3rd of 10 rows
                        // (recordCount 2), structure i=1 of 4 gives (2 + 0.25) / 10 = 0.225.
                        exec.setProgress((recordCount + (double)i / resonantCount) / dataTable.getRowCount(),
                                "Processing row nr. " + (++counter));
                        exec.checkCanceled();
                    }
                } else {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
                }
            } catch (MolFormatException e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            } catch (PluginException e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            } catch (CanceledExecutionException e) {
                // Cancellation and license failures abort the whole run; every other failure is
                // logged and the row is skipped.
                throw e;
            } catch (LicenseException e) {
                throw e;
            } catch (Exception e) {
                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
            }
            recordCount++;
        }
        container.close();
        // The mapper is set only after the table is complete. Input rows that produced no
        // structures get no entry.
        m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
        return new BufferedDataTable[]{container.getTable()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
        // Clears only the mapping; the translator and its handlers stay connected for the next
        // run.
        if (m_hiLiteTrans != null) {
            m_hiLiteTrans.setMapper(null);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
    		throws InvalidSettingsException {
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Calculator Plugins Category");

        // With no column configured, each structure-typed column overwrites the choice, so the
        // last one wins. The warning is set from the second match on, so with structure columns A,
        // B and C it names C.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());

        // The output spec does not depend on the input columns, so every input gives the same
        // single-column spec.
        DataTableSpec outSpec = createOutSpec();
        return new DataTableSpec[]{outSpec};
    }

	@SuppressWarnings("deprecation")
	@Override
	public InputPortRole[] getInputPortRoles() {
    	// Rows may be streamed and split across distributed partitions, since each output row
    	// depends only on its own input row.
    	InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	@SuppressWarnings("deprecation")
	@Override
	public OutputPortRole[] getOutputPortRoles() {
    	OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	/**
	 * Fixed column name and MrvAdapterCell type; both execute paths build cells with
	 * MrvCellFactory.createAdapterCell to match.
	 */
	private DataTableSpec createOutSpec() throws InvalidSettingsException {
		String columnName = "Molecule (Resonance)";
        DataColumnSpec cspec = new DataColumnSpecCreator(columnName, MrvAdapterCell.RAW_TYPE).createSpec();
        return new DataTableSpec(new DataColumnSpec[]{cspec});
	}

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
        // The existing translator is first detached from its handlers and mapping. If the new
        // input handler is null, that translator is kept and reconnected to the output handler.
        // Otherwise a new translator wraps the input handler, and execute or loadInternals must
        // supply the mapping again.
        if (m_hiLiteTrans != null) {
            m_hiLiteTrans.removeAllToHiliteHandlers();
            m_hiLiteTrans.setMapper(null);
            if (hiLiteHdl == null) {
                m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
            }
        }
        if (hiLiteHdl != null) {
            m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
            m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
        }
    }

    @Override
    protected HiLiteHandler getOutHiLiteHandler(int outIndex) {
        return m_outHiLiteHdl;
    }

	@Override
    public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo,
            PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // The streaming operator keeps no internals. runFinal casts the first ports to row ports
        // and hands them to the streaming execute.
        return new StreamableOperator() {
        	@Override
        	public StreamableOperatorInternals saveInternals() {
        		return null;
        	}

			@Override
			public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec) throws Exception {
	    		RowInput in = (RowInput) inputs[0];
	    		RowOutput out = (RowOutput) outputs[0];
	    		execute(in, out, exec);
			}
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Writes the field values, which are the last loaded settings, not the dialog's current
        // contents.
        settings.addInt(CFGKEY_MAXRESONANCE, m_maxResonance);
        settings.addBoolean(CFGKEY_CANONICAL, m_canonical);
        settings.addBoolean(CFGKEY_MCONTRIB, m_mcontrib);
        m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
    		throws InvalidSettingsException {
        // Reads without defaults, because validateSettings has already checked that each key
        // exists and that maxResonance is at least 1.
        m_maxResonance = settings.getInt(CFGKEY_MAXRESONANCE);
        m_canonical = settings.getBoolean(CFGKEY_CANONICAL);
        m_mcontrib = settings.getBoolean(CFGKEY_MCONTRIB);
        m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        int maxResonance = settings.getInt(CFGKEY_MAXRESONANCE);
        // Any count of 1 or more is accepted; for example, 0 or -5 is rejected.
        if (maxResonance < 1) {
            throw new InvalidSettingsException("Max. number of structures:value out of range[1,]:" + maxResonance);
        }
        // The booleans are read only to check that their keys exist; the values are discarded.
        settings.getBoolean(CFGKEY_CANONICAL);
        settings.getBoolean(CFGKEY_MCONTRIB);
        m_column.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {

        // Reads the mapping written by saveInternals; an invalid config is rethrown as
        // IOException.
        File file = new File(internDir, FILE_NAME);
        Config config;
        try (FileInputStream fis = new FileInputStream(file)) {
            config = (Config) NodeSettings.loadFromXML(fis);
        }
        try {
            m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
        } catch (InvalidSettingsException e) {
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
        Config config = new NodeSettings(CFGKEY_HILITE);
        // The cast holds because only DefaultHiLiteMapper instances or null are ever set as the
        // mapper. With no mapping yet, an empty config is still written to the file.
        DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans.getMapper();
        if (mapper != null) {
            mapper.save(config);
        }
        File file = new File(internDir, FILE_NAME);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            config.saveToXML(fos);
        }
    }
}
