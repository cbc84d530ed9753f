/*
 * Splits each input structure into fragments and writes one output row per fragment into a
 * single-column table of structure cells. The bond-count limit, the bond-cleaving flags,
 * explicit-hydrogen output and the structure column are validated, loaded and saved under fixed
 * keys. configure checks the license, guesses a structure column when none is set and returns the
 * fixed output spec. The table execute also records which output rows came from each input row and
 * hands that map to a HiLite translator, which saveInternals and loadInternals persist as XML. The
 * streaming path runs the same fragmentation row by row but builds no such map.
 */
package jp.co.selnevio.cheminfo.jchem.molfragmenter;

import chemaxon.formats.MolFormatException;
import chemaxon.formats.MolImporter;
import chemaxon.fragmenter.MoleculeFragmenter;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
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
 * This is the model implementation of JChem MolFragmenter node.
 * Molecule Fragmenter.
 * 
 */
final class MolFragmenterNodeModel extends NodeModel {
    /** The logger object. */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(MolFragmenterNodeModel.class);

	/**
	 * @return The settings model for structure column name.
	 */
	static final SettingsModelString createStructureColumnModel() {
		// An empty name means no column has been chosen yet; configure then picks one from the
		// input spec.
		return new SettingsModelString("structure_column", "");
	}

	/** The input port index. */
	static final int IN_PORT = 0;

    /**
     * A value of -1 means no limit; only values above 0 are passed to the fragmenter.
     */
    private int m_maxbondcount;
    private boolean m_cleaveAromaticBonds;
    private boolean m_cleaveAliphaticRingBonds;
    private boolean m_explicitizedOutput;
    private final SettingsModelString m_column;

	/** HiLite handler of output table. */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();
	
	/** HiLite translator, maps input HiLiting to key. */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();
    
	/** File name for HiLite handler. */
	private static final String FILE_NAME = "molFragmenterHiLiteInternals.xml";
	
	/** Config key for HiLite handler. */
	private static final String CFGKEY_HILITE = "molFragmenterHiLite";
	
	/** Constructor with one input and one output port. */
    MolFragmenterNodeModel() {
        super(/* dataIns */1, /* dataOuts */1);

        // These defaults match what the dialog shows for fresh settings: an empty bond-count field
        // and all flags off.
        m_maxbondcount = -1;
        m_cleaveAromaticBonds = false;
        m_cleaveAliphaticRingBonds = false;
        m_explicitizedOutput = false;

        m_column = createStructureColumnModel();

    }
    
	/**
	 * Fragments molecules given by stream loading each parsed molecule.
	 */
	private void execute(final RowInput inData, final RowOutput outData, final ExecutionContext exec) throws Exception {
		// Streaming counterpart of the table execute, with the same fragmenter setup and row
		// handling. Rows go straight to outData, no progress or HiLite map is produced, and both
		// streams are closed at the end.
		DataTableSpec inSpec = inData.getDataTableSpec();
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());

        // A single fragmenter is configured once and reused for every row; setMolecule swaps in
        // each new structure.
        MoleculeFragmenter fragmenter = new MoleculeFragmenter();

        // max bond count
        if (m_maxbondcount > 0) {
            fragmenter.setMaxBondCount(m_maxbondcount);
        }
        // cleave aromatic bonds if set
        fragmenter.setCleaveAromaticBonds(m_cleaveAromaticBonds);
        // cleave aliphatic ring bonds if set
        fragmenter.setCleaveAliphaticRingBonds(m_cleaveAliphaticRingBonds);
        // explicitized output
        fragmenter.setExplicitizedOutput(m_explicitizedOutput);

		DataRow row;
	    // poll returns null once the input is exhausted, which ends the loop.
	    while ((row = inData.poll()) != null) {
			DataCell cell = row.getCell(index);
            // Missing cells produce no output rows.
            if (! cell.isMissing()) {
	            try {
					Molecule mol = MoleculeFactory.create(cell, 2);
	            	// do the fragmentation
					fragmenter.setMolecule(mol);
					String[] fragments = fragmenter.calculateFragmentsArray();
					for(int i = 0; i < fragments.length; i++) {
						Molecule frag = MolImporter.importMol(fragments[i], "smiles");
						RowKey rowId = null;
						// The first fragment keeps the input key and later ones get a suffix. For
						// example, input key Row3 with three fragments gives Row3, Row3_1 and
						// Row3_2, so output keys stay distinct.
						if (i > 0) rowId = new RowKey(row.getKey().getString() + "_" + i); else rowId = row.getKey();
						DataRow allRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(frag));
						outData.push(allRow);
		            	// check if execution has been canceled
		            	exec.checkCanceled();
					}
	            } catch (MolFormatException mfe) {
					// An unparsable structure or fragment is logged with its row key, and
					// processing moves on to the next row. Fragments already pushed for this row
					// stay in the output.
					LOGGER.warn("Row " + row.getKey().getString() + " : " +  mfe.getMessage(), mfe);
	            } catch (CanceledExecutionException cee) {
	            	// These clauses come before the generic clause below, so cancellation and
	            	// license errors stop the node instead of being logged and skipped.
	            	throw cee;
				} catch (LicenseException le) {
					throw le;
	            } catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " +  e.getMessage(), e);
	            }
	        }
	    }
        // cleanup
        inData.close();
        outData.close();
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception  {
        // Only port 0 is read; the output spec is rebuilt here rather than kept from configure.
        BufferedDataTable dataTable = inData[0];
		DataTableSpec inSpec = dataTable.getDataTableSpec();
		int index = StructureColumnUtil.findStructureColumnIndex(inSpec,
				m_column.getStringValue());
        DataTableSpec outSpec = createOutSpec();
        BufferedDataContainer container = exec.createDataContainer(outSpec);

        MoleculeFragmenter fragmenter = new MoleculeFragmenter();

        // max bond count
        if (m_maxbondcount > 0) {
            fragmenter.setMaxBondCount(m_maxbondcount);
        }
        // cleave aromatic bonds if set
        fragmenter.setCleaveAromaticBonds(m_cleaveAromaticBonds);
        // cleave aliphatic ring bonds if set
        fragmenter.setCleaveAliphaticRingBonds(m_cleaveAliphaticRingBonds);
        // explicitized output
        fragmenter.setExplicitizedOutput(m_explicitizedOutput);

        // index mapper for HiLiting
        Map<RowKey, Set<RowKey>> transMap = new LinkedHashMap<RowKey, Set<RowKey>>();

		// counter counts emitted fragments across all rows, while recordCount counts input rows
		// seen and drives the progress fraction.
		int counter = 0;
        int recordCount = 0;
		for (DataRow row : dataTable) {
			DataCell cell = row.getCell(index);
            if (! cell.isMissing()) {
	            try {
					Molecule mol = MoleculeFactory.create(cell, 2);
	            	// do the fragmentation
					fragmenter.setMolecule(mol);
					String[] fragments = fragmenter.calculateFragmentsArray();
					for(int i = 0; i < fragments.length; i++) {
						Molecule frag = MolImporter.importMol(fragments[i], "smiles");
						RowKey rowId = null;
						if (i > 0) rowId = new RowKey(row.getKey().getString() + "_" + i); else rowId = row.getKey();
						DataRow allRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(frag));
						container.addRowToTable(allRow);
						// Builds a map from each input key to its output keys, e.g. Row3 -> {Row3,
						// Row3_1, Row3_2}; the LinkedHash types keep insertion order.
						if (transMap.containsKey(row.getKey())) {
							transMap.get(row.getKey()).add(allRow.getKey());
						} else {
							Set<RowKey> set = new LinkedHashSet<RowKey>();
							set.add(allRow.getKey());
							transMap.put(row.getKey(), set);
						}
		
		            	// Progress is the number of finished rows plus the share of fragments done
		            	// in this row. With 10 rows, at recordCount 2 and fragment 1 of 4, it is
		            	// (2 + 0.25) / 10 = 0.225.
		            	exec.setProgress((recordCount + ((double)i/fragments.length))/dataTable.getRowCount(),
		            			"Processing row nr. " + ++counter);
		            	// check if execution has been canceled
		            	exec.checkCanceled();
					}
	            } catch (MolFormatException mfe) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " +  mfe.getMessage(), mfe);
	            } catch (CanceledExecutionException cee) {
	            	throw cee;
				} catch (LicenseException le) {
					throw le;
	            } catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() + " : " +  e.getMessage(), e);
	            }
	        }
            // Incremented for every row, including missing or failed ones, so progress stays
            // aligned with getRowCount.
            recordCount++;
		}
        // cleanup
        container.close();
        // map the HiLites
        m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));

        return new BufferedDataTable[]{container.getTable()};
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    	// Clearing the mapper drops the row mapping of the last run, so old output keys are no
    	// longer translated.
    	if (m_hiLiteTrans != null) {
    		m_hiLiteTrans.setMapper(null);
    	}
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {

		// The license check runs on every configure, before any column handling.
		LicenseManager license = LicenseManager.getInstance();
		license.validate("Fragmenter Category");

        // With no column chosen, every structure-typed column is visited and the last one found is
        // kept. The warning is set once a second candidate appears: with structure columns A then
        // B, the result is B and the warning names B.
        if (m_column.getStringValue().length() == 0) {
			boolean isAmbiguous = false;
			for (DataColumnSpec columnSpec : inSpecs[0]) {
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

		// The return value is discarded; the call is made for the checks it performs on the chosen
		// column against the spec.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], m_column.getStringValue());
        DataTableSpec outSpec = createOutSpec();
        return new DataTableSpec[]{outSpec};
    }

    @Override    
    public InputPortRole[] getInputPortRoles() {
        // A distributed streamable input lets the framework run the node through
        // createStreamableOperator instead of the table execute.
        InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;  
        return new InputPortRole[] { in };
    }
    
    @Override
    public OutputPortRole[] getOutputPortRoles() {
        OutputPortRole out = OutputPortRole.DISTRIBUTED;
        return new OutputPortRole[] { out };
    }

    /**
     * The output is always a single MolFragment column of adapter cells, whatever the input spec
     * or settings.
     */
    private DataTableSpec createOutSpec() throws InvalidSettingsException {

    	String columnName = "MolFragment";
    	DataColumnSpec cspec = new DataColumnSpecCreator(columnName, MrvAdapterCell.RAW_TYPE).createSpec();

        return new DataTableSpec(cspec);
    }

	@Override
	protected void setInHiLiteHandler(int inIndex, HiLiteHandler hiLiteHdl) {
		// remove old listener and add the new one
		if (m_hiLiteTrans != null) {
			// Detaching the old translator stops it forwarding to m_outHiLiteHdl. When no new
			// handler is given, the old translator is reattached to the output handler with an
			// empty mapper.
			m_hiLiteTrans.removeAllToHiliteHandlers();
			m_hiLiteTrans.setMapper(null);
			if (hiLiteHdl == null) {
				m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
			}
		}
		if (hiLiteHdl != null) {
			// A new translator bound to the incoming handler replaces the old one. Its mapper
			// stays null until the next table execute or loadInternals.
			m_hiLiteTrans = new HiLiteTranslator(hiLiteHdl);
			m_hiLiteTrans.addToHiLiteHandler(m_outHiLiteHdl);
		}
	}

	@Override
	protected HiLiteHandler getOutHiLiteHandler(int outIndex) {
		// The same handler is returned for every index, since there is one output port.
		return m_outHiLiteHdl;
	}

    /**
     * {@inheritDoc}
     */
	@Override
	public StreamableOperator createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs)
			throws InvalidSettingsException {
		
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				// No internals are passed between partitions.
				return null;
			}
			
			@Override
			public void runFinal(final PortInput[] inputs, final PortOutput[] outputs, final ExecutionContext exec)	throws Exception {
				RowInput in = (RowInput) inputs[IN_PORT];
				// The output port also has index 0, so IN_PORT serves for both arrays.
				RowOutput out = (RowOutput) outputs[IN_PORT];
				execute(in, out, exec);
			}
		};
	}
	
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // These keys must match the ones the dialog writes.
        settings.addInt("maxbondcount", m_maxbondcount);
        settings.addBoolean("cleaveAromaticBonds", m_cleaveAromaticBonds);
        settings.addBoolean("cleaveAliphaticRingBonds", m_cleaveAliphaticRingBonds);
        settings.addBoolean("explicitizedOutput", m_explicitizedOutput);
		m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Called only after validateSettings has accepted the same settings, so each key read here
        // is present.
        m_maxbondcount = settings.getInt("maxbondcount");
        m_cleaveAromaticBonds = settings.getBoolean("cleaveAromaticBonds");
        m_cleaveAliphaticRingBonds = settings.getBoolean("cleaveAliphaticRingBonds");
        m_explicitizedOutput = settings.getBoolean("explicitizedOutput");
        
		m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        int maxbondcount = settings.getInt("maxbondcount");
		// Only 0 is rejected: -1 means no limit, and other negative values also pass here, then
		// have no effect because execute applies only counts above 0.
		if (maxbondcount == 0) {
			throw new InvalidSettingsException("The maximal count of CCQ bonds in fragments must be 1 or greater.");
		}
        settings.getBoolean("cleaveAromaticBonds");
        settings.getBoolean("cleaveAliphaticRingBonds");
        settings.getBoolean("explicitizedOutput");
        
		m_column.validateSettings(settings);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
		// Reads the row mapping written by saveInternals back into the current translator, so
		// HiLiting works after a reload without re-executing. A malformed mapper config is turned
		// into an IOException.
		File file = new File(internDir, FILE_NAME);
    	FileInputStream fis = new FileInputStream(file);
		Config config = (Config) NodeSettings.loadFromXML(fis);
		try {
			m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (InvalidSettingsException ise) {
			throw new IOException(ise.getMessage());
		}
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
		// When no mapper exists, as after reset, an empty config is still written to the file.
		Config config = new NodeSettings(CFGKEY_HILITE);
        // The cast holds because this class only ever sets a DefaultHiLiteMapper, a loaded mapper
        // or null as the mapper.
        DefaultHiLiteMapper mapper = (DefaultHiLiteMapper) m_hiLiteTrans.getMapper();
        if (mapper != null) {
        	mapper.save(config);
        }
		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}
    
}
