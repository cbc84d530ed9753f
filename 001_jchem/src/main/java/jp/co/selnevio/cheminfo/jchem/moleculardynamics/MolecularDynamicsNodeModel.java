/*
 * Runs a molecular dynamics simulation on each structure in a chosen input column and emits one
 * output row per returned frame, holding the frame structure and its energy, optionally followed
 * by a copy of one input column or the input row key. The simulation settings live in plain
 * fields; they are checked in validateSettings, loaded and saved with the node, and copied into a
 * new plugin at the start of every execution. configure checks the license and the column choices
 * and builds the same output spec that execution fills. The batch execute and the streaming
 * execute share the same per-row logic. Only the batch path records which output keys came from
 * each input key, and that map feeds the hilite translator that saveInternals and loadInternals
 * persist.
 */
package jp.co.selnevio.cheminfo.jchem.moleculardynamics;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.MolecularDynamicsPlugin;
import chemaxon.marvin.io.MPropHandler;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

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
import org.knime.core.data.def.DefaultRow;
import org.knime.core.data.def.DoubleCell;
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
import org.knime.core.node.defaultnodesettings.SettingsModelColumnName;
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

final class MolecularDynamicsNodeModel extends NodeModel {
	/** Logger instance */
	private static final NodeLogger LOGGER = NodeLogger.getLogger(MolecularDynamicsNodeModel.class);
	
	/** Input port. */
	static final int IN_PORT = 0;
	
	/** Settings model for input structure column. */
	static final SettingsModelString createStructureColumnModel() {
		// The empty default means no column has been chosen yet; configure then guesses one from
		// the input spec.
		return new SettingsModelString("structure_column", "");
	}

	/** Settings model for column with additional columns. */
	static final SettingsModelColumnName createAddColumnModel() {
		// findAddColumnIndex returns -1 when this model is set to use the row ID instead of a
		// column name.
		return new SettingsModelColumnName("add_column", "");
	}

	/** Forcefield names. */
	static final java.util.Map<String, String> FORCE_FIELD;
	
	/** Integrator names. */
	static final java.util.Map<String, String> INTEGRATOR; 
	
	static {
		// Keys are the labels that are stored in the settings and the values are the identifiers
		// passed to the plugin; LinkedHashMap keeps the listed order. validateSettings rejects any
		// label that is not a key, so the lookups in execute find a value for validated settings.
		FORCE_FIELD = new java.util.LinkedHashMap();
		FORCE_FIELD.put("Dreiding", "dreiding");
		FORCE_FIELD.put("MMFF94", "mmff94");

		INTEGRATOR = new java.util.LinkedHashMap();
		INTEGRATOR.put("Position Verlet", "positionverlet");
		INTEGRATOR.put("Velocity Verlet", "velocityverlet");
		INTEGRATOR.put("Leap Frog", "leapfrog");
	}
	
	/** Setting field default values. */
	private String m_forceField = "Dreiding"; 
	/**
	 * Defaults are stored as map keys (display labels), not as plugin identifiers, and must stay
	 * keys of FORCE_FIELD and INTEGRATOR.
	 */
	private String m_integrator = "Velocity Verlet";
	private int m_stepno = 1000;
    /**
     * Units follow the validation messages: step time, sampling start and sampling interval are in
     * fs, and temperature is in K.
     */
    private double m_steptime = 0.1; 
    private double m_temperature = 300.0; 
    private double m_samplingStart = 0.0; 
    private double m_samplingInterval = 10.0; 

	/** Settings model for input structure column. */
	private final SettingsModelString m_column = createStructureColumnModel();
   
	/** Additional columns into Output Table. */
	private boolean m_addInput = false;
	/** Settings model for column with additional columns. */
	private final SettingsModelColumnName m_addColumn = createAddColumnModel();
    

	
	/** Out Hilite Handler. */
	private final HiLiteHandler m_outHiLiteHdl = new DefaultHiLiteHandler();

	/** Internal HiLiteTranslator. */
	private HiLiteTranslator m_hiLiteTrans = new HiLiteTranslator();

	/** File name of the stored hilite mapping. */
	private static final String FILE_NAME = "molecularDynamicsHiLiteInternals.xml";

	/** Config key of the stored hilite mapping. */
	private static final String CFGKEY_HILITE = "molecularDynamicsHiLite";
	
	/**
	 * Creates a new model. It has one inport and one outport.
	 */
	MolecularDynamicsNodeModel() {
		// One input table and one output table, matching the single port roles declared for
		// streaming.
		super(1, 1);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
			final ExecutionContext exec) throws Exception {
		BufferedDataTable inTable = inData[0];
		
		DataTableSpec inSpec = inTable.getDataTableSpec();
		// addIdx stays -1 when no column is appended, and also when the row ID is chosen; the loop
		// tells these cases apart with m_addInput.
		int inColumn = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
		int addIdx = -1;
		if (m_addInput) {
			addIdx = findAddColumnIndex(inSpec);
		}

		DataTableSpec outSpec = createOutSpec(inSpec);
		BufferedDataContainer container = exec.createDataContainer(outSpec);

		// One plugin is configured once and reused for every row; each row only replaces its input
		// molecule through setMolecule.
		MolecularDynamicsPlugin plugin = new MolecularDynamicsPlugin();
		plugin.setForceField(FORCE_FIELD.get(m_forceField));					
		plugin.setIntegrator(INTEGRATOR.get(m_integrator));						
		plugin.setStepNumber(m_stepno);
		plugin.setStepTime(m_steptime);
		plugin.setInitialTemperature(m_temperature);
		plugin.setSamplingStart(m_samplingStart);
		plugin.setSamplingInterval(m_samplingInterval);
		
		Iterator<DataRow> rows = inTable.iterator();
		
		// c counts emitted output rows and r counts input rows, including skipped ones, for the
		// progress figure. transMap collects the output keys made from each input key, in emission
		// order.
		int c = 0, r = 0;
		java.util.Map<RowKey, java.util.Set<RowKey>> transMap = new java.util.LinkedHashMap();
		while (rows.hasNext()) {
			DataRow row = rows.next();
			DataCell inCell = row.getCell(inColumn);
			// A missing structure cell yields no output row and no transMap entry.
			if (!inCell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(inCell, 0);
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					boolean success = plugin.run();
					if (success) {
						// One output row per returned structure; a run that returns zero
						// structures leaves the input row without output.
						int count = plugin.getStructureCount();
						for (int i = 0; i < count; i++) {
                            List<DataCell> cells = new ArrayList();
							Molecule m = plugin.getStructure(i);
							
                            // The Energy property becomes a missing cell when it is absent, when
                            // it parses to NaN, or when it cannot be parsed (that case is also
                            // logged); the row is emitted in every case.
                            String energy = MPropHandler.convertToString(m.properties(), "Energy");
                            if (energy == null) {
                            	cells.add(DataType.getMissingCell());
                            } else {
                                try {
									double d = Double.parseDouble(energy);
									if (Double.isNaN(d)) {
                                        cells.add(DataType.getMissingCell());
                                    } else {
                                        cells.add(new DoubleCell(d));
                                    }
								} catch (NumberFormatException nfe) {
									LOGGER.warn("Row " + row.getKey().getString() +" : " + nfe.getMessage(), nfe);
									cells.add(DataType.getMissingCell());
								}
							}

                            // The first frame keeps the input key and later frames add "_" and the
                            // frame index, so input "Row3" with three frames gives "Row3",
                            // "Row3_1" and "Row3_2".
                            RowKey rk = (i > 0) 
                                    ? new RowKey(row.getKey().getString() + "_" + i) 
                                    : row.getKey();

                            DataRow r0 = new DefaultRow(rk, 
                            		MrvCellFactory.createAdapterCell(m));
                            
                            DataRow r1 = new DefaultRow(rk, cells);

                            // Column order is structure first, then energy, matching the first two
                            // columns built by createOutSpec.
                            DataRow res = new JoinedRow(r0, r1);
                            
							// The appended cell is the input key as a string when the row ID is
							// chosen, or the chosen input cell otherwise, matching the type
							// createOutSpec gave that column.
							if (m_addInput) {
								if (addIdx < 0) {
									DataRow r2 = new DefaultRow(rk, new StringCell(row.getKey().getString()));
									res = new JoinedRow(res, r2);
								} else {
									DataRow r2 = new DefaultRow(rk, row.getCell(addIdx));
									res = new JoinedRow(res, r2);
								}
							}
							container.addRowToTable(res);
							
							// Each output key is recorded under its source input key so hiliting
							// an input row can reach all of its frames.
							if (transMap.containsKey(row.getKey())) {
								transMap.get(row.getKey()).add(res.getKey());
							} else {
								java.util.Set<RowKey> set = new java.util.LinkedHashSet(); 
								set.add(res.getKey());
								transMap.put(row.getKey(), set);
							}
							
							// Progress combines finished input rows with the share of frames done
							// in the current row: with 4 input rows, r = 1, i = 2 and count = 4 it
							// reports (1 + 0.5) / 4 = 0.375. The message counts output rows, not
							// input rows.
							exec.setProgress((r + (double)i / (double)count) / inTable.getRowCount(), "Processing row nr. " + (++c));
							exec.checkCanceled();
						}
					} else {
						// A run that reports failure is logged with the plugin's message and the
						// row is skipped.
						LOGGER.warn("Row " + row.getKey().getString() +" : " + plugin.getErrorMessage());
					}
				} catch (MolFormatException mfe) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + mfe.getMessage(), mfe);
				} catch (PluginException pe) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + pe.getMessage(), pe);
				} catch (CanceledExecutionException cee) {
					throw cee;
				} catch(LicenseException le) {
					throw le;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + e.getMessage(), e);
				}
			}
			r++;
		}
		// The container must be closed before getTable is called.
		container.close();
		// The mapper is installed only after every row has been processed, so it covers the whole
		// output table.
		m_hiLiteTrans.setMapper(new DefaultHiLiteMapper(transMap));
		return new BufferedDataTable[] { container.getTable() };
	}

	/**
	 * Clears the mapping built by the last execution so hilite no longer refers to rows that are
	 * gone.
	 */
	protected void reset() {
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
		
		LicenseManager licenseManager = LicenseManager.getInstance();
		// The license check runs on every configure, before any column checks.
		licenseManager.validate("Calculator Plugins Category");

		// With no column chosen, every structure-typed column overwrites the setting in turn, so
		// the last one wins and the guess is kept in the settings. The warning fires only from the
		// second match onward: with structure columns A and B, the setting ends as B and the
		// message names B.
		if (m_column.getStringValue().length() == 0) {
			boolean ambiguous = false;
			for (org.knime.core.data.DataColumnSpec cs : inSpecs[0]) {
				if (StructureColumnUtil.isStructureType(cs.getType())) {
					m_column.setStringValue(cs.getName());
					if (ambiguous) {
						setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
					}
					ambiguous = true;
				}
			}
		}
		// The returned index is not kept here; execute looks it up again.
		StructureColumnUtil.findStructureColumnIndex(inSpecs[0], m_column.getStringValue());

		if (m_addInput) {
			// Throws InvalidSettingsException when the chosen additional column is not configured
			// or is not in the input.
			findAddColumnIndex(inSpecs[0]);
		}

		DataTableSpec inSpec = inSpecs[0];
		// The spec is built by the same method execute uses, so the configured and produced tables
		// agree.
		DataTableSpec outSpec = createOutSpec(inSpec);
		return new DataTableSpec[] { outSpec };
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void saveSettingsTo(final NodeSettingsWO settings) {
		// Keys must match those read in loadValidatedSettingsFrom and validateSettings; the force
		// field and integrator are saved as labels, not plugin identifiers.
		settings.addString("forceField", m_forceField);							
		settings.addString("integrator", m_integrator);							
		settings.addInt("stepno", m_stepno);
		settings.addDouble("steptime", m_steptime);
		settings.addDouble("temperature", m_temperature);
		settings.addDouble("samplingStart", m_samplingStart);
		settings.addDouble("samplingInterval", m_samplingInterval);

		m_column.saveSettingsTo(settings);
		settings.addBoolean("addInput", m_addInput);
		m_addColumn.saveSettingsTo(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		/* 
		 Required
		 */
		m_forceField = settings.getString("forceField");						
		// These reads have no defaults, so a settings object lacking any of these keys fails to
		// load. Only addInput falls back to false.
		m_integrator = settings.getString("integrator");						
		m_stepno = settings.getInt("stepno"); 
		m_steptime = settings.getDouble("steptime");						
		m_temperature = settings.getDouble("temperature");
		m_samplingStart = settings.getDouble("samplingStart");						
		m_samplingInterval = settings.getDouble("samplingInterval");
		
		m_column.loadSettingsFrom(settings);

		/*
		Additional columns into Output Table
		 */
		m_addInput = settings.getBoolean("addInput", false);
		m_addColumn.loadSettingsFrom(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void validateSettings(final NodeSettingsRO settings)
			throws InvalidSettingsException {
		// Checks values without assigning them, so invalid settings never reach the fields.
		String forceField = settings.getString("forceField");						
		if (FORCE_FIELD.get(forceField) == null) {
			throw new InvalidSettingsException("Force field is invalid");
		}

		String integrator = settings.getString("integrator");						
		if (INTEGRATOR.get(integrator) == null) {
			throw new InvalidSettingsException("Integrator is invalid");
		}

		
		// Steps must lie in [1, 1000000000]; the time, temperature and sampling values below
		// accept [0, 1000000000], so zero passes for each of them.
		int stepno = settings.getInt("stepno"); 
		if (stepno < 1 || stepno > 1000000000) {
			  throw new InvalidSettingsException("Simulation steps:" + "value out of range[1,1000000000]:" + stepno);
		}
		double steptime = settings.getDouble("steptime");		
		if (steptime < 0 || steptime > 1000000000) {
				throw new InvalidSettingsException("Step time (fs):" + "value out of range[0,1000000000]:" + steptime);
		}
		double temperature = settings.getDouble("temperature");		
		if (temperature < 0 || temperature > 1000000000) {
				throw new InvalidSettingsException("Initial temperature (K):" + "value out of range[0,1000000000]:" + temperature);
		}

		double samplingStart = settings.getDouble("samplingStart");		
		if (samplingStart < 0 || samplingStart > 1000000000) {
				throw new InvalidSettingsException("Start time of display (fs):" + "value out of range[0,1000000000]:" + samplingStart);
		}
		double samplingInterval = settings.getDouble("samplingInterval");		
		if (samplingInterval < 0 || samplingInterval > 1000000000) {
				throw new InvalidSettingsException("Frame interval (fs):" + "value out of range[0,1000000000]:" + samplingInterval);
		}

		m_column.validateSettings(settings);
		// The value is discarded; with a default of false, a missing key is accepted here as it is
		// on load.
		settings.getBoolean("addInput", false);
		m_addColumn.validateSettings(settings);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void loadInternals(final File internDir,
			final ExecutionMonitor exec) throws IOException,
			CanceledExecutionException {

		// Reads the mapping written by saveInternals; a missing file surfaces as an IOException
		// from the stream constructor.
		File file = new File(internDir, FILE_NAME);
		FileInputStream fis = new FileInputStream(file);
		Config config = (Config)NodeSettings.loadFromXML(fis);
		try {
			m_hiLiteTrans.setMapper(DefaultHiLiteMapper.load(config));
		} catch (InvalidSettingsException e) {
			// A mapping that cannot be read is reported as an IOException, which is what this
			// method may throw.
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

		// The file is written even when there is no mapper, in which case it holds an empty config
		// under CFGKEY_HILITE.
		Config config = new NodeSettings(CFGKEY_HILITE);

		// The cast holds for the mappers this class installs, which are set in execute and
		// loadInternals.
		DefaultHiLiteMapper mapper = (DefaultHiLiteMapper)m_hiLiteTrans.getMapper();
		if (mapper != null) {
			mapper.save(config);
		}

		File file = new File(internDir, FILE_NAME);
		FileOutputStream fos = new FileOutputStream(file);
		config.saveToXML(fos);
	}

	/**
	 * Check model for additional columns into Output Table.
	 */
	private int findAddColumnIndex(final DataTableSpec spec) throws InvalidSettingsException {
		// -1 means the row ID is used; otherwise the name must be set and present in the spec, or
		// InvalidSettingsException is thrown.
		if (m_addColumn.useRowID()) {
			return -1;
		}
		String addColumnName = m_addColumn.getStringValue();
		if (addColumnName == null) {
			throw new InvalidSettingsException("Not configured yet");
		}

		int addIdx = spec.findColumnIndex(addColumnName);
		if (addIdx < 0) {
			throw new InvalidSettingsException("No such column in input table: " + addColumnName);
		}
		return addIdx;
	}
	

	/**
	 * Create Output Spec from model.
	 */
	private DataTableSpec createOutSpec(final DataTableSpec spec) throws InvalidSettingsException {
		java.util.List<DataColumnSpec> outColSpecs = new java.util.ArrayList();

		// The two fixed columns always come first: the frame structure, then its energy.
		String columnName1 = "Molecule (Molecular dynamics)";
		String columnName2 = "Energy (kcal/mol)";
		
		outColSpecs.add(new DataColumnSpecCreator(columnName1, MrvAdapterCell.RAW_TYPE).createSpec());
		outColSpecs.add(new DataColumnSpecCreator(columnName2, DoubleCell.TYPE).createSpec());

		DataTableSpec outSpec = new DataTableSpec(outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));

		if (m_addInput) {
			java.util.List<DataColumnSpec> addColSpecs = new java.util.ArrayList();

			String addColumnName = null;
			DataType addColumnType = null;
			
			int addIdx = findAddColumnIndex(spec);
			if (addIdx < 0) {
				// Choosing the row ID adds a string column named "RowID" that holds the input key
				// text.
				addColumnName = "RowID";
				addColumnType = StringCell.TYPE;
			} else {
				DataColumnSpec cspec = spec.getColumnSpec(addIdx);
				addColumnName = cspec.getName();
				addColumnType = cspec.getType();
			}
			// The name is made unique against the two fixed columns, so an input column with the
			// same name as one of them is appended under a name not already used.
			addColSpecs.add(new DataColumnSpecCreator(DataTableSpec.getUniqueColumnName(outSpec, addColumnName), addColumnType).createSpec());

			DataColumnSpec[] addColSpecArr = addColSpecs.toArray(new DataColumnSpec[addColSpecs.size()]);
			outSpec = AppendedColumnTable.getTableSpec(outSpec, addColSpecArr);
		}
		return outSpec;
	}
	
	/**
	 * Drops the old translator's targets and mapping. A non-null handler gets a new translator
	 * bound to it and forwarding to the output handler; that translator has no mapping until
	 * execute or loadInternals sets one. With a null handler, the old translator is pointed back
	 * at the output handler but keeps no mapping.
	 */
	protected void setInHiLiteHandler(final int inIndex, final HiLiteHandler hiLiteHdl) {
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
		// There is a single output port, so the index is not consulted.
		return m_outHiLiteHdl;
	}

	@Override
	public StreamableOperator createStreamableOperator(PartitionInfo partitionInfo,
			PortObjectSpec[] inSpecs) throws InvalidSettingsException {
		
		// The streaming operator saves no internals, and the streaming execute builds no key map,
		// so a streamed run leaves no hilite mapping.
		return new StreamableOperator() {
			@Override
			public StreamableOperatorInternals saveInternals() {
				return null;
			}

			@Override
			public void runFinal(PortInput[] inputs, PortOutput[] outputs, ExecutionContext exec)
					throws Exception {
				
				RowInput in = (RowInput)inputs[0];
				RowOutput out = (RowOutput)outputs[0];
				execute(in, out, exec);
			}
		};
	}

	@Override
	public OutputPortRole[] getOutputPortRoles() {
		// The output role is declared as distributed, matching the distributed, streamable input
		// below.
		OutputPortRole out = OutputPortRole.DISTRIBUTED;
		return new OutputPortRole[] { out };
	}

	@Override
	public InputPortRole[] getInputPortRoles() {
		// Declaring the input distributed and streamable lets rows reach runFinal through RowInput
		// instead of a full table.
		InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
		return new InputPortRole[] { in };
	}

	/**
	 * Streaming variant of the execution: processes rows one by one from the input to the output.
	 */
	private void execute(RowInput inData, RowOutput outData, ExecutionContext exec) throws Exception {
		// Mirrors the batch execute row for row, but polls input rows and pushes output rows, with
		// no progress reports and no hilite map.
		DataTableSpec inSpec = inData.getDataTableSpec();
		int inColumn = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
		int addIdx = -1;
		if (m_addInput) {
			addIdx = findAddColumnIndex(inSpec);
		}

		MolecularDynamicsPlugin plugin = new MolecularDynamicsPlugin();
		plugin.setForceField(FORCE_FIELD.get(m_forceField));					
		plugin.setIntegrator(INTEGRATOR.get(m_integrator));						
		plugin.setStepNumber(m_stepno);
		plugin.setStepTime(m_steptime);
		plugin.setInitialTemperature(m_temperature);
		plugin.setSamplingStart(m_samplingStart);
		plugin.setSamplingInterval(m_samplingInterval);
		
		DataRow row;
		
		// poll returns null once the input is exhausted, which ends the loop.
		while((row = inData.poll()) != null) {
			DataCell inCell = row.getCell(inColumn);
			if (!inCell.isMissing()) {
				try {
					Molecule mol = MoleculeFactory.create(inCell, 0);
					plugin.checkMolecule(mol);
					plugin.setMolecule(mol, true, false);
					boolean success = plugin.run();
					if (success) {
						int count = plugin.getStructureCount();
						for (int i = 0; i < count; i++) {
                            List<DataCell> cells = new ArrayList();
							Molecule m = plugin.getStructure(i);
							
                            String energy = MPropHandler.convertToString(m.properties(), "Energy");
                            if (energy == null) {
                            	cells.add(DataType.getMissingCell());
                            } else {
                                try {
									double d = Double.parseDouble(energy);
									if (Double.isNaN(d)) {
                                        cells.add(DataType.getMissingCell());
                                    } else {
                                        cells.add(new DoubleCell(d));
                                    }
								} catch (NumberFormatException nfe) {
									LOGGER.warn("Row " + row.getKey().getString() +" : " + nfe.getMessage(), nfe);
									cells.add(DataType.getMissingCell());
								}
							}

                            RowKey rk = (i > 0) 
                                    ? new RowKey(row.getKey().getString() + "_" + i) 
                                    : row.getKey();

                            DataRow r0 = new DefaultRow(rk, 
                            		MrvCellFactory.createAdapterCell(m));
                            
                            DataRow r1 = new DefaultRow(rk, cells);

                            DataRow res = new JoinedRow(r0, r1);
                            
							if (m_addInput) {
								if (addIdx < 0) {
									DataRow r2 = new DefaultRow(rk, new StringCell(row.getKey().getString()));
									res = new JoinedRow(res, r2);
								} else {
									DataRow r2 = new DefaultRow(rk, row.getCell(addIdx));
									res = new JoinedRow(res, r2);
								}
							}
							outData.push(res);
							
							// Cancellation is checked after every pushed frame; the exception
							// passes through the rethrowing catch below.
							exec.checkCanceled();
						}
					} else {
						LOGGER.warn("Row " + row.getKey().getString() +" : " + plugin.getErrorMessage());
					}
				} catch (MolFormatException mfe) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + mfe.getMessage(), mfe);
				} catch (PluginException pe) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + pe.getMessage(), pe);
				} catch (CanceledExecutionException cee) {
					throw cee;
				} catch(LicenseException le) {
					throw le;
				} catch (Exception e) {
					LOGGER.warn("Row " + row.getKey().getString() +" : " + e.getMessage(), e);
				}
			}
		}
		// Both ports are closed only after a normal finish; closing the output marks the end of
		// the produced rows.
		inData.close();
		outData.close();
}

}
