/*
 * Appends one column to the input table, computed per row by the ChemAxon Huckel analysis plugin
 * from a structure column. configure, execute and createStreamableOperator all build the output
 * through createColumnRearranger, so the spec promised at configure time matches the executed and
 * streamed output. The settings fields, which hold the selected result type, the two sub-type
 * flags, the pH switch and the pH value, are read when the column is named and again inside each
 * getCell call, so they must not change while rows are processed. Per row, either a DoubleCell
 * holding the total pi energy or a copy of the molecule with per-atom labels is produced, and
 * failing rows become missing cells.
 */
package jp.co.selnevio.cheminfo.jchem.huckelanalysis;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.calculations.HuckelAnalysisPlugin;
import chemaxon.marvin.plugin.PluginException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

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
import org.knime.core.data.DataType;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.DoubleCell;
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
import org.knime.core.node.streamable.StreamableFunction;
import org.knime.core.node.streamable.StreamableFunctionProducer;

/**
 * This is the model implementation of HuckelAnalysis.
 * 
 */
final class HuckelAnalysisNodeModel extends NodeModel implements StreamableFunctionProducer {
    /**
     * Receives one warning per failed row, keyed by the row's key, so a bad row does not stop the
     * node.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(HuckelAnalysisNodeModel.class);

    /**
     * Index of the only input port; it is also passed as the second argument of
     * MoleculeFactory.create for each row.
     */
    static final int IN_PORT = 0;

    /**
     * Stored under "structure_column" with an empty default; configure treats an empty value as
     * "not chosen yet" and guesses a column.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("structure_column", ""); //$NON-NLS-1$
    }

    /**
     * Maps each display label, which is what is saved under "type", to the plugin result key used
     * by every later branch; validateSettings rejects labels absent here, which keeps
     * TYPE.get(m_type) non-null wherever it is dereferenced.
     */
    static final Map<String, String> TYPE = new LinkedHashMap<String, String>();
    static {
        TYPE.put("HMO E(+)/Nu(-) order", "hmoorder");
        TYPE.put("HMO Localization energy L(+)/L(-)", "hmolocalizationEnergy");
        TYPE.put("HMO Pi energy", "hmopiEnergy");
        TYPE.put("HMO Electron density", "hmoelectronDensity");
        TYPE.put("HMO Charge density", "hmochargeDensity");
        TYPE.put("Localization energy L(+)/L(-)", "localizationEnergy");
        TYPE.put("Electron density", "electronDensity");
        TYPE.put("Charge density", "chargeDensity");
    }

    /**
     * Must be one of the TYPE keys; the default is the first entry, whose key is "hmoorder".
     */
    private String m_type = "HMO E(+)/Nu(-) order";
    /**
     * Together with m_subTypeN this picks the plugin key: both true uses the plain key, only this
     * one adds ":e", only m_subTypeN adds ":n"; the flags matter only for the three order and
     * localization energy types.
     */
    private boolean m_subTypeE = true;
    private boolean m_subTypeN = true;
    /**
     * When true, each plugin is given m_pH and the column name gets an " at pH=" suffix.
     */
    private boolean m_majormicro = false;
    /**
     * Validated to the inclusive range 0.0 to 14.0, but only when m_majormicro is set.
     */
    private double m_pH = 7.4;

    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * Constructor for the node model.
     */
    HuckelAnalysisNodeModel() {
        // One input table and one output table.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec) throws Exception {

        BufferedDataTable dataTable = inData[IN_PORT];
        DataTableSpec inSpec = dataTable.getDataTableSpec();

        // Built from the live spec of the incoming table so execution uses the same column index
        // and appended spec that configure reported.
        ColumnRearranger rearranger = createColumnRearranger(inSpec);
        BufferedDataTable outTable = exec.createColumnRearrangeTable(dataTable, rearranger, exec);

        return new BufferedDataTable[] { outTable };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void reset() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        LicenseManager license = LicenseManager.getInstance();
        // Runs before any column guessing, so a failed validation stops configure before an output
        // spec is built.
        license.validate("Calculator Plugins Category");

        // Guessing runs only while no column is stored; once a name is set, later configure calls
        // keep it.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;
            // Every structure column overwrites the choice, so the last one wins. For example,
            // with structure columns A and C and a string column B, the stored name ends as C, and
            // the warning "Guessed structure column name 'C'." is set because C was not the first
            // match.
            for (DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
                    // Set after the first match so the warning is raised only from the second
                    // structure column onward.
                    isAmbiguous = true;
                }
            }
        }
        // The same rearranger as execute, so the returned spec matches the output column name and
        // type.
        ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);
        return new DataTableSpec[] { rearranger.createSpec() };
    }

    @Override
    public InputPortRole[] getInputPortRoles() {
        // Each row is computed on its own, which lets the input be streamed and split across
        // partitions.
        final InputPortRole in = InputPortRole.DISTRIBUTED_STREAMABLE;
        return new InputPortRole[] { in };
    }

    @Override
    public OutputPortRole[] getOutputPortRoles() {
        final OutputPortRole out = OutputPortRole.DISTRIBUTED;
        return new OutputPortRole[] { out };
    }

    /**
     * Builds the rearranger that appends the single result column; it is called anew from
     * configure, execute and the streaming path, each time reading the current settings.
     */
    private ColumnRearranger createColumnRearranger(final DataTableSpec spec) throws InvalidSettingsException {
        // The index is captured by getCell, so rows must have the same layout as this spec.
        final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());

        ColumnRearranger result = new ColumnRearranger(spec);

        // One Plugin for each thread
        final ThreadLocal<HuckelAnalysisPlugin> pluginLocal = new ThreadLocal<HuckelAnalysisPlugin>() {
            @Override
            protected HuckelAnalysisPlugin initialValue() {
                // Runs lazily on the first get() in each thread, so m_majormicro and m_pH are read
                // at that moment, not when the rearranger is built.
                try {// Attempt to instantiate a new plugin
                    HuckelAnalysisPlugin plugin = new HuckelAnalysisPlugin();
                    Properties params = new Properties();
                    // All eight result keys are requested, so the one plugin setup serves whatever
                    // type m_type selects.
                    params.put("type", "hmoorder,hmolocalizationEnergy,hmopiEnergy,hmoelectronDensity,hmochargeDensity,localizationEnergy,electronDensity,chargeDensity");
                    plugin.setParameters(params);
                    if (m_majormicro){ plugin.setpH(m_pH);}
                    return plugin;
                } catch (final PluginException e) {
                    // Only the message is kept; the exception escapes pluginLocal.get() inside
                    // getCell, where the general catch turns it into a logged warning and a
                    // missing cell, and because no value was stored the next row on that thread
                    // tries again.
                    throw new RuntimeException(e.getMessage());
                }
            }
        };

        // Name of the appended column, chosen from the result key and sub-type flags.
        String columnName = null;

        // For example, "HMO Localization energy L(+)/L(-)" with only m_subTypeE set gives
        // "Molecule (HMO Localization energy L(+))".
        if (TYPE.get(m_type).equals("hmoorder")) {
            if (m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO E(+)/Nu(-) order" + ")";
            } else if (m_subTypeE && !m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO E(+) order" + ")";
            } else if (!m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO Nu(-) order" + ")";
            } else {
                columnName = "Molecule " + "(" + "HMO Order" + ")";
            }
        } else if (TYPE.get(m_type).equals("hmolocalizationEnergy")) {
            if (m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO Localization energy L(+)/L(-)" + ")";
            } else if (m_subTypeE && !m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO Localization energy L(+)" + ")";
            } else if (!m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "HMO Localization energy L(-)" + ")";
            } else {
                columnName = "Molecule " + "(" + "HMO Localization energy" + ")";
            }
        } else if (TYPE.get(m_type).equals("hmopiEnergy")) {
            // The only name without the "Molecule (...)" wrapper, since this type yields a number
            // rather than a molecule.
            columnName = "HMO Pi energy";

        } else if (TYPE.get(m_type).equals("hmoelectronDensity")) {
            columnName = "Molecule " + "(" + "HMO Electron density" + ")";
        } else if (TYPE.get(m_type).equals("hmochargeDensity")) {
            columnName = "Molecule " + "(" + "HMO Charge density" + ")";
        } else if (TYPE.get(m_type).equals("localizationEnergy")) {
            if (m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "Localization energy L(+)/L(-)" + ")";
            } else if (m_subTypeE && !m_subTypeN) {
                columnName = "Molecule " + "(" + "Localization energy L(+)" + ")";
            } else if (!m_subTypeE && m_subTypeN) {
                columnName = "Molecule " + "(" + "Localization energy L(-)" + ")";
            } else {
                columnName = "Molecule " + "(" + "Localization energy" + ")";
            }
        } else if (TYPE.get(m_type).equals("electronDensity")) {
            columnName = "Molecule " + "(" + "Electron density" + ")";
        } else if (TYPE.get(m_type).equals("chargeDensity")) {
            columnName = "Molecule " + "(" + "Charge density" + ")";
        }
        // Applies to every type; with m_pH 7.4 the name "HMO Pi energy" becomes "HMO Pi energy at
        // pH=7.4".
        if(m_majormicro){
            columnName += " at pH=" + m_pH;
        }

        DataColumnSpecCreator appendSpec = null;
        if (TYPE.get(m_type).equals("hmopiEnergy")) {
            // getUniqueColumnName changes the name if the input already has a column of that name,
            // so the append cannot clash; pi energy is the one type stored as a double.
            appendSpec = new DataColumnSpecCreator (DataTableSpec.getUniqueColumnName(spec, columnName),
                    DoubleCell.TYPE);
        }else{
            // All other types output a labelled molecule as an MrvAdapterCell.
            appendSpec = new DataColumnSpecCreator (DataTableSpec.getUniqueColumnName(spec, columnName),
                    MrvAdapterCell.RAW_TYPE);
        }
        // The true flag lets KNIME call getCell from several threads at once, which is why the
        // plugin is held per thread.
        result.append(new SingleCellFactory(true, appendSpec.createSpec()) {
            @Override
            public DataCell getCell(final DataRow row) {
                final DataCell structureCell = row.getCell(index);
                // A missing structure gives a missing result without touching the plugin.
                if (structureCell.isMissing()) {
                    return DataType.getMissingCell();
                }
                try {
                    // Reusing the thread's plugin means each row replaces the previous row's
                    // molecule via setMolecule before run.
                    HuckelAnalysisPlugin plugin = pluginLocal.get();

                    Molecule mol = MoleculeFactory.create(structureCell, IN_PORT);
                    // Must precede setMolecule and run; a rejected molecule throws
                    // PluginException, which is caught below as a per-row failure.
                    plugin.checkMolecule(mol);
                    plugin.setMolecule(mol, true, false);
                    // A false result is a per-row failure: the plugin's error message is logged
                    // and the cell is missing.
                    if (plugin.run()) {
                        if (TYPE.get(m_type).equals("hmopiEnergy")) {
                            double hmopiEnergy = plugin.getHMOTotalPiEnergy();
                            // NaN is turned into a missing cell rather than stored as a
                            // DoubleCell.
                            if (Double.isNaN(hmopiEnergy)) {// check NaN
                                return DataType.getMissingCell();
                            }
                            return new DoubleCell(hmopiEnergy);
                        } else {
                            // Labels are written onto a clone, not onto the plugin's own
                            // calculated molecule.
                            Molecule calcMol = plugin.getCalcMolecule().cloneMoleculeWithDocument();

                            // At first the molecule from the plugin has to be
                            // checked, if it has to be dearomatized.
                            if (!plugin.isInputMoleculeAromatized()) {
                                calcMol.dearomatize();
                            }
                            // Atom index i is used both on calcMol and in plugin.getResult, so the
                            // clone must keep the plugin's atom order.
                            for (int i = 0; i < calcMol.getAtomCount(); i++) {
                                // The order and localization energy types use the getResultsAs*
                                // calls and set both a label and a label colour; the density types
                                // below use getResultAsString and set only a label.
                                if (TYPE.get(m_type).equals("hmoorder")) {
                                    if (m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("hmoorder", i);
                                        String label = plugin.getResultsAsString("hmoorder", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmoorder", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (m_subTypeE && !m_subTypeN) {
                                        // The ":e" key holds the m_subTypeE-only variant of the
                                        // order result; the ":n" key below holds the
                                        // m_subTypeN-only variant.
                                        Object result = plugin.getResult("hmoorder:e", i);
                                        String label = plugin.getResultsAsString("hmoorder:e", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmoorder:e", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (!m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("hmoorder:n", i);
                                        String label = plugin.getResultsAsString("hmoorder:n", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmoorder:n", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    }
                                } else if (TYPE.get(m_type).equals("hmolocalizationEnergy")) {
                                    if (m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("hmolocalizationEnergy", i);
                                        String label = plugin.getResultsAsString("hmolocalizationEnergy", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmolocalizationEnergy", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (m_subTypeE && !m_subTypeN) {
                                        Object result = plugin.getResult("hmolocalizationEnergy:e", i);
                                        String label = plugin.getResultsAsString("hmolocalizationEnergy:e", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmolocalizationEnergy:e", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (!m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("hmolocalizationEnergy:n", i);
                                        String label = plugin.getResultsAsString("hmolocalizationEnergy:n", i, result);
                                        long rgbs = plugin.getResultsAsRGB("hmolocalizationEnergy:n", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    }
                                } else if (TYPE.get(m_type).equals("hmoelectronDensity")) {
                                    // Density results get no colour, so these atoms keep their
                                    // default label colour.
                                    Object result = plugin.getResult("hmoelectronDensity", i);
                                    String label = plugin.getResultAsString("hmoelectronDensity", i, result);
                                    calcMol.getAtom(i).setExtraLabel(label);
                                } else if (TYPE.get(m_type).equals("hmochargeDensity")) {
                                    Object result = plugin.getResult("hmochargeDensity", i);
                                    String label = plugin.getResultAsString("hmochargeDensity", i, result);
                                    calcMol.getAtom(i).setExtraLabel(label);
                                } else if (TYPE.get(m_type).equals("localizationEnergy")) {
                                    if (m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("localizationEnergy", i);
                                        String label = plugin.getResultsAsString("localizationEnergy", i, result);
                                        long rgbs = plugin.getResultsAsRGB("localizationEnergy", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (m_subTypeE && !m_subTypeN) {
                                        Object result = plugin.getResult("localizationEnergy:e", i);
                                        String label = plugin.getResultsAsString("localizationEnergy:e", i, result);
                                        long rgbs = plugin.getResultsAsRGB("localizationEnergy:e", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    } else if (!m_subTypeE && m_subTypeN) {
                                        Object result = plugin.getResult("localizationEnergy:n", i);
                                        String label = plugin.getResultsAsString("localizationEnergy:n", i, result);
                                        long rgbs = plugin.getResultsAsRGB("localizationEnergy:n", i, result);
                                        calcMol.getAtom(i).setExtraLabel(label);
                                        calcMol.getAtom(i).setExtraLabelColor(rgbs);
                                    }
                                } else if (TYPE.get(m_type).equals("electronDensity")) {
                                    Object result = plugin.getResult("electronDensity", i);
                                    String label = plugin.getResultAsString("electronDensity", i, result);
                                    calcMol.getAtom(i).setExtraLabel(label);
                                } else if (TYPE.get(m_type).equals("chargeDensity")) {
                                    Object result = plugin.getResult("chargeDensity", i);
                                    String label = plugin.getResultAsString("chargeDensity", i, result);
                                    calcMol.getAtom(i).setExtraLabel(label);
                                }
                            }
                            // The labelled clone becomes the output cell; its type matches
                            // MrvAdapterCell.RAW_TYPE declared in the column spec.
                            return MrvCellFactory.createAdapterCell(calcMol);
                        }
                    } else {
                        // Includes the row key so the failing input can be found in the log.
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + plugin.getErrorMessage());
                        return DataType.getMissingCell();
                    }
                } catch (MolFormatException e) {
                    // Unparsable structures are skipped per row instead of failing the whole
                    // table.
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                    return DataType.getMissingCell();
                } catch (final PluginException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                    return DataType.getMissingCell();
                } catch (final LicenseException e) {
                    // Rethrown so a licence failure stops execution rather than producing a column
                    // of missing cells; getCell declares no checked exceptions, so this type is
                    // unchecked.
                    throw e;
                } catch (final Exception e) {
                    // Catches everything else, including the RuntimeException from plugin
                    // creation, and logs it with the stack trace.
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                    return DataType.getMissingCell();
                }
            }
        });
        return result;
    }

    @Override
    public StreamableFunction createStreamableOperator(final PartitionInfo partitionInfo, final PortObjectSpec[] inSpecs) throws InvalidSettingsException {
        // The single input port carries a table, so its spec is a DataTableSpec; the streamed
        // function comes from the same rearranger used in execute.
        DataTableSpec in = (DataTableSpec)inSpecs[0];
        return createColumnRearranger(in).createStreamableFunction();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys here must match those read in validateSettings and loadValidatedSettingsFrom.
        settings.addString("type", m_type);
        settings.addBoolean("subTypeE", m_subTypeE);
        settings.addBoolean("subTypeN", m_subTypeN);
        settings.addBoolean("majormicro", m_majormicro);
        settings.addDouble("pH", m_pH);
        m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */


    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // No checks here; KNIME calls validateSettings with the same settings first, so values
        // arriving here already passed it.
        m_type = settings.getString("type");
        m_subTypeE = settings.getBoolean("subTypeE");
        m_subTypeN = settings.getBoolean("subTypeN");
        m_majormicro = settings.getBoolean("majormicro");
        m_pH = settings.getDouble("pH");
        m_column.loadSettingsFrom(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        String type = settings.getString("type");
        // An unknown label would make TYPE.get(m_type) null and break createColumnRearranger, so
        // it is rejected here.
        if (TYPE.get(type)==null){
            throw new InvalidSettingsException("Type is invalid");
        }

        boolean subTypeE = settings.getBoolean("subTypeE");
        boolean subTypeN = settings.getBoolean("subTypeN");

        // The three types with sub-types need at least one flag; for example "HMO E(+)/Nu(-)
        // order" with both flags false is rejected, while the density and pi energy types accept
        // any flag values.
        if ((type.equals("HMO E(+)/Nu(-) order") || type.equals("HMO Localization energy L(+)/L(-)") || type.equals("Localization energy L(+)/L(-)"))&& !subTypeE && !subTypeN) {
            throw new InvalidSettingsException("SubType:no selection");
        }

        boolean majormicro = settings.getBoolean("majormicro");

        // Always read, so the key must exist even when the pH option is off.
        double pH = settings.getDouble("pH");

        if (majormicro){
            // Bounds are inclusive, so 0.0 and 14.0 pass; 15.0 with majormicro false is still
            // accepted because the check is skipped.
            if(pH>14.0 || pH<0.0){
                throw new InvalidSettingsException("at pH:value out of range[0.0,14.0]:" + pH);
            }
        }

        // Delegates the structure column key check to its settings model.
        m_column.validateSettings(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // No Internals
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec) throws IOException, CanceledExecutionException {
        // No Internals
    }


}
