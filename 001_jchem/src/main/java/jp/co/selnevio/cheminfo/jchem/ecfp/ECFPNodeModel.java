/*
 * Appends one ECFP fingerprint column to the structure table on the single input port. The
 * settings file, output type and structure column are checked in validateSettings, stored by
 * loadValidatedSettingsFrom, and read by configure and execute. configure checks the license and
 * the configuration file, fills in a structure column if none is set, and builds the output spec
 * from createColumnRearranger with no generator. execute reads the configuration file into
 * ECFPParameters and runs the same rearranger with a real ECFP. Each row then goes through getCell
 * and createCell.
 */
package jp.co.selnevio.cheminfo.jchem.ecfp;

import chemaxon.descriptors.ECFP;
import chemaxon.descriptors.ECFPParameters;
import chemaxon.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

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
import org.knime.core.data.DataType;
import org.knime.core.data.collection.CollectionCellFactory;
import org.knime.core.data.collection.ListCell;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.data.def.IntCell;
import org.knime.core.data.vector.bitvector.DenseBitVector;
import org.knime.core.data.vector.bitvector.DenseBitVectorCell;
import org.knime.core.data.vector.bitvector.DenseBitVectorCellFactory;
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
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * Node model of the "ECFP" node.
 * Generates ECFP fingerprints, configured by an ECFP configuration file, and appends them as one column:
 * a bit vector ("binary"), the positions of its set bits ("bits"), the feature identifiers ("integer") or the
 * features' substructures ("substructure").
 *
 */
final class ECFPNodeModel extends NodeModel {
    // The node's logger to report warnings etc. back to the user.
    private static final NodeLogger LOGGER = NodeLogger.getLogger(ECFPNodeModel.class);

    /**
     * Every model gets the same StringHistory because it is looked up by this id, so all ECFP
     * nodes share one file history.
     */
    private static final String HISTORY_ID = "ECFPHistory";

    /**
     * loadValidatedSettingsFrom adds every loaded file name to this history unless it is one of
     * the example files.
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
        // An empty default means "not chosen"; configure then picks a structure column itself.
        return new SettingsModelString("structure_column", "");
    }

    /**
     * The values stored under "outputType", the dialog's action commands.
     */
    private static final List<String> OUTPUT_TYPES = Arrays.asList("binary", "bits", "integer", "substructure");

    /**
     * Filled once, when the class loads; it can end up empty if none of the example files exist.
     */
    static final List<String> EXAMPLE_CONFIG_FILES = new ArrayList<String>();

    /**
     * Example configuration files ship in the plugin's config folder and are listed in this fixed
     * order, but only if they exist.
     */
    static
    {
        // An IOException while resolving the plugin location leaves the list with only the entries
        // added before it.
        try
        {
            URL entry = JChemNodePlugin.getDefault().getBundle().getEntry("/");
            // FileLocator.resolve turns the bundle's root entry into a URL whose path is the
            // plugin directory on disk.
            String pluginDirectory = FileLocator.resolve(entry).getPath();
            File configDir = new File(pluginDirectory + File.separator + "config");

            // The list keeps this order and leaves out names with no file in the config folder.
            for (String name : new String[]{"ECFP4.xml", "ECFP6.xml", "FCFP4.xml"})
            {
                File configFile = new File(configDir, name);
                if (configFile.exists())
                {
                    EXAMPLE_CONFIG_FILES.add(configFile.getAbsolutePath());
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    // The name of the configuration file.
    private String m_fileName = "";

    // The representation of the fingerprint.
    private String m_outputType = "binary";

    // The name of the structure column
    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * Constructor for the node model.
     */
    ECFPNodeModel() {
        // One input table and one output table.
        super(1, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        BufferedDataTable dataTable = inData[IN_PORT];

        // Validates configuration file
        CheckUtils.checkConfigurationSourceFile(m_fileName);
        // A file that holds no readable configuration fails the node here, before any row.
        ECFPParameters parameters = new ECFPParameters(FileUtil.getFileFromURL(FileUtil.toURL(m_fileName)));

        // One ECFP object is shared by every row; generate replaces its state, so getCell turns it
        // into a cell straight after generating.
        ColumnRearranger rearranger = createColumnRearranger(dataTable.getDataTableSpec(), new ECFP(parameters));
        return new BufferedDataTable[]{exec.createColumnRearrangeTable(dataTable, rearranger, exec)};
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
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        // Checks the license
        LicenseManager license = LicenseManager.getInstance();
        license.validate("Screen Category");

        // Validates configuration file
        CheckUtils.checkConfigurationSourceFile(m_fileName);

        // If there was no column set in the dialog, we take the last structure column
        if (m_column.getStringValue().length() == 0)
        {
            // Every structure column overwrites the choice, so the last one wins. Example: with
            // structure columns A then B, A is set and the flag becomes true; then B is set and
            // the warning names B. With only one structure column there is no warning. With none,
            // the value stays empty.
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[IN_PORT])
            {
                if (StructureColumnUtil.isStructureType(columnSpec.getType()))
                {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous)
                    {
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }

        // A null generator is enough here because getCell runs only when the table is built in
        // execute.
        return new DataTableSpec[]{createColumnRearranger(inSpecs[IN_PORT], null).createSpec()};
    }

    /**
     * Appends the fingerprint column; the ECFP generator is null when only the spec is needed.
     */
    private ColumnRearranger createColumnRearranger(final DataTableSpec spec, final ECFP ecfp)
            throws InvalidSettingsException {
        // The column index is found once and captured by the cell factory, not looked up again for
        // each row.
        final int index = StructureColumnUtil.findStructureColumnIndex(spec, m_column.getStringValue());
        // "binary" gives a dense bit vector. "substructure" gives a list of structure cells.
        // "bits" and "integer" both give a list of int cells.
        DataType type = m_outputType.equals("binary") ? DenseBitVectorCell.TYPE
            : ListCell.getCollectionType(m_outputType.equals("substructure") ? MrvAdapterCell.RAW_TYPE : IntCell.TYPE);
        ColumnRearranger result = new ColumnRearranger(spec);
        // getUniqueColumnName picks a different name when the input already has a column called
        // "ECFP".
        result.append(new SingleCellFactory(new DataColumnSpecCreator(
            DataTableSpec.getUniqueColumnName(spec, "ECFP"), type).createSpec()) {
            @Override
            public DataCell getCell(final DataRow row) {
                // A missing structure gives a missing fingerprint and does not call generate.
                DataCell cell = row.getCell(index);
                if (cell.isMissing())
                {
                    return DataType.getMissingCell();
                }
                try
                {
                    ecfp.generate(MoleculeFactory.create(cell, 2));
                    return createCell(ecfp);
                }
                catch (LicenseException e)
                {
                    // This catch must come before the general one. Otherwise license failures
                    // would become missing cells instead of stopping the node.
                    throw e;
                }
                catch (Exception e)
                {
                    // A structure that can't be read or fingerprinted gets a missing cell.
                    LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                    // Only this row gets a missing cell; the logged warning carries the row key.
                    return DataType.getMissingCell();
                }
            }
        });
        return result;
    }

    /**
     * The fingerprint in the chosen output type.
     */
    private DataCell createCell(final ECFP ecfp)
    {
        // All four branches start from this bit set or from the identifiers of the same generate
        // call.
        BitSet bits = ecfp.toBitSet();
        List<DataCell> cells = new ArrayList<DataCell>();
        if (m_outputType.equals("binary"))
        {
            // The vector is as long as the fingerprint, and only set bits are copied. Example:
            // length 16 with bits 3 and 9 set gives a 16-bit vector with bits 3 and 9 set.
            DenseBitVector vector = new DenseBitVector(ecfp.getLength());
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
            {
                vector.set(i);
            }
            return new DenseBitVectorCellFactory(vector).createDataCell();
        }
        else if (m_outputType.equals("bits"))
        {
            // Set-bit positions come out in ascending order; bits 3 and 9 give the list [3, 9].
            for (int i = bits.nextSetBit(0); i >= 0; i = bits.nextSetBit(i + 1))
            {
                cells.add(new IntCell(i));
            }
        }
        else if (m_outputType.equals("integer"))
        {
            // Identifiers are listed in the order getIdentifiers returns them.
            for (int identifier : ecfp.getIdentifiers())
            {
                cells.add(new IntCell(identifier));
            }
        }
        else
        {
            // The "substructure" branch is reached only when the type is "substructure", since
            // validateSettings rejects any other value. It makes one cell per identifier, index
            // for index.
            for (int i = 0; i < ecfp.getIdentifiers().length; i++)
            {
                cells.add(MrvCellFactory.createAdapterCell(ecfp.getSubstructure(i)));
            }
        }
        // With no set bits or no identifiers, the list cell is empty, not missing.
        return CollectionCellFactory.createListCell(cells);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // These keys must match the ones read in validateSettings and loadValidatedSettingsFrom.
        settings.addString("file_name", m_fileName);
        settings.addString("outputType", m_outputType);
        m_column.saveSettingsTo(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The framework calls validateSettings before this method, so these keys are known to be
        // present here.
        m_fileName = settings.getString("file_name");
        if (!EXAMPLE_CONFIG_FILES.contains(m_fileName))
        {
            FILE_HISTORY.add(m_fileName);
        }
        // The value was already checked against OUTPUT_TYPES, so createCell gets one of the four
        // known types.
        m_outputType = settings.getString("outputType");
        m_column.loadSettingsFrom(settings);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // The file format is checked here, when settings are applied. Whether the file can
        // actually be read is checked later, in configure and execute.
        CheckUtils.checkConfigurationFileFormat(settings.getString("file_name"));
        if (!OUTPUT_TYPES.contains(settings.getString("outputType")))
        {
            // Any value other than the four in OUTPUT_TYPES is rejected here, before it can be
            // stored.
            throw new InvalidSettingsException("Output type is invalid: " + settings.getString("outputType"));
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
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveInternals(final File internDir,
            final ExecutionMonitor exec) throws IOException,
            CanceledExecutionException {
    }
}
