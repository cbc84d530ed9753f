/*
 * Writes each row's structure from the input table into a Word or PowerPoint document through a
 * document writer, with one id per structure and, optionally, the row's other columns as
 * properties. validateSettings checks an incoming settings object, loadValidatedSettingsFrom
 * copies it into the fields and the file history, and saveSettingsTo writes the fields back under
 * the same keys. configure validates the license, fills an empty structure column setting and
 * resolves both columns, so bad settings fail before execution. execute resolves the columns
 * again, opens the destination stream and adds the rows one at a time. The node has one input port
 * and no output port.
 */
package jp.co.selnevio.cheminfo.jchem.jc4owriter;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.documents.jchemoffice.DocumentHandlerFactory;
import chemaxon.formats.documents.jchemoffice.DocumentType;
import chemaxon.formats.documents.jchemoffice.IDocumentWriter;
import chemaxon.marvin.io.MolExportException;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Path;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.data.MoleculeFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;
import jp.co.selnevio.cheminfo.marvin.util.StructureColumnUtil;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.StringValue;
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
 * This is the model implementation of JC4OWriter.
 * Writes the structures of a table into a Word or PowerPoint document, one or several on each
 * page, with their id and, optionally, the other columns as properties.
 */
final class JC4OWriterNodeModel extends NodeModel {

    /**
     * Gets one warning for each structure or structure-valued property that cannot be read; the
     * row or the property is skipped and the run goes on.
     */
    private static final NodeLogger LOGGER = NodeLogger.getLogger(JC4OWriterNodeModel.class);

    /**
     * Key of the shared file name history; loadValidatedSettingsFrom adds each loaded file name to
     * it so the dialog can offer it again.
     */
    private static final String HISTORY_ID = "JC4OWriterHistory";

    /**
     * File name history
     */
    static final StringHistory FILE_HISTORY = StringHistory.getInstance(HISTORY_ID);

    /**
     * Input port
     */
    static final int IN_PORT = 0;

    static SettingsModelString createStructureColumnModel() {
        // An empty value lets configure pick a structure column from the input spec.
        return new SettingsModelString("structure_column", "");
    }

    /**
     * The id column; empty (or none) gives each structure its row id.
     */
    static SettingsModelString createIdColumnModel() {
        return new SettingsModelString("id_column", "");
    }

    /**
     * Destination file or URL; loadValidatedSettingsFrom reads "file_name" without a default, so
     * settings that lack it are rejected.
     */
    private String m_fileName = "";

    private final SettingsModelString m_column = createStructureColumnModel();

    private final SettingsModelString m_idColumn = createIdColumnModel();

    /**
     * Either "single" (one structure per page) or "multiple" (m_structurePerPage per page);
     * validateSettings rejects any other value.
     */
    private String m_outputType = "multiple";

    /**
     * Structures per page in "multiple" mode; validateSettings only accepts values of 1 or more.
     */
    private int m_structurePerPage = 10;

    /**
     * When set, every other non-missing cell of a row is attached to its structure as a property.
     */
    private boolean m_includeProp = true;

    /**
     * Matters only together with m_includeProp: other structure columns are then also copied, as
     * SMILES-like text.
     */
    private boolean m_includeStruc = true;

    /**
     * When cleared, structures with no atoms are skipped.
     */
    private boolean m_empty = true;

    /**
     * A missing structure cell is written as an empty molecule only when both this and m_empty are
     * set; in every other case the row is skipped.
     */
    private boolean m_missing = false;

    /**
     * Constructor for the node model.
     */
    JC4OWriterNodeModel() {
        // One input port, no output port.
        super(1, 0);
    }

    /**
     * Column indices are resolved against the actual input spec; findIdColumnIndex throws when the
     * chosen id column is gone or not string-compatible.
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData, final ExecutionContext exec)
            throws Exception {
        // The destination is checked again right before anything is opened.
        CheckUtils.checkOfficeDestinationFile(m_fileName);

        DataTableSpec inSpec = inData[IN_PORT].getDataTableSpec();
        int index = StructureColumnUtil.findStructureColumnIndex(inSpec, m_column.getStringValue());
        int idIndex = findIdColumnIndex(inSpec);
        // Only a lower-case "docx" extension selects Word, as in the reader.
        DocumentType type = MFileFormatUtil.getFileExtensionLC(m_fileName).equals("docx") ? DocumentType.Word
                : DocumentType.PPT;

        // Declared outside the try so the finally can close it even when creating the writer or
        // handling a row throws.
        OutputStream out = null;
        try {
            // A URL that resolves to a local path is written as a plain file; any other URL is
            // opened as an output connection using the PUT method.
            URL url = FileUtil.toURL(m_fileName);
            Path localPath = FileUtil.resolveToPath(url);
            out = (localPath != null) ? new FileOutputStream(localPath.toFile())
                    : FileUtil.openOutputConnection(url, "PUT").getOutputStream();
            IDocumentWriter writer = DocumentHandlerFactory.createDocumentWriter(type, out);
            // For example, "multiple" with 10 per page gives 10, and "single" gives 1 whatever
            // m_structurePerPage holds.
            writer.setStructuresPerPage(m_outputType.equals("single") ? 1 : m_structurePerPage);

            int counter = 0;
            // With no rows the loop never runs, so the division by rowCount is never reached.
            final int rowCount = inData[IN_PORT].getRowCount();
            for (DataRow row : inData[IN_PORT]) {
                // Progress is taken before the increment: with 4 rows, the first row reports 0.0
                // and "Processing row nr. 1", the last reports 0.75 and "nr. 4".
                exec.setProgress((double) counter / rowCount, "Processing row nr. " + (++counter));
                // Cancel is checked once per row; when it throws, the finally still closes the
                // stream.
                exec.checkCanceled();
                DataCell cell = row.getCell(index);
                Molecule mol;
                if (cell.isMissing()) {
                    // A missing structure is written as an empty one only while empty structures
                    // are written.
                    if (!m_empty || !m_missing) {
                        continue;
                    }
                    mol = new Molecule();
                } else {
                    try {
                        // A structure that cannot be parsed is logged with its row key, and the
                        // row is left out of the document.
                        mol = MoleculeFactory.create(cell, 2);
                    } catch (MolFormatException e) {
                        LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                        continue;
                    }
                    // Checked after parsing, since a cell that is not missing can still hold a
                    // structure with no atoms.
                    if (!m_empty && mol.getAtomCount() == 0) {
                        continue;
                    }
                }
                if (m_includeProp) {
                    for (int i = 0; i < inSpec.getNumColumns(); i++) {
                        DataColumnSpec cspec = inSpec.getColumnSpec(i);
                        DataCell propCell = row.getCell(i);
                        // The row's own structure column and missing cells are skipped, so no
                        // property is added for them.
                        if (i == index || propCell.isMissing()) {
                            continue;
                        }
                        // Non-structure cells are stored by their toString text under the column
                        // name.
                        if (!StructureColumnUtil.isStructureType(cspec.getType())) {
                            mol.setProperty(cspec.getName(), propCell.toString());
                        } else if (m_includeStruc) {
                            // Other structures are written as properties in a SMILES-like format.
                            try {
                                // The other structure is parsed and converted, and the first
                                // element of the result is kept; if this fails, only this property
                                // is dropped and the row is still written.
                                mol.setProperty(cspec.getName(), MFileFormatUtil.convertToSmilingFormat(
                                        MoleculeFactory.create(propCell, 0))[0]);
                            } catch (MolFormatException | MolExportException e) {
                                LOGGER.warn("Row " + row.getKey().getString() + " : " + e.getMessage(), e);
                            }
                        }
                    }
                }
                // With no id column the row key is used as the id; a missing id cell gives an
                // empty id. The StringValue cast holds because findIdColumnIndex accepted only
                // string-compatible columns.
                DataCell idCell = (idIndex < 0) ? null : row.getCell(idIndex);
                String id = (idCell == null) ? row.getKey().getString()
                        : idCell.isMissing() ? "" : ((StringValue) idCell).getStringValue();
                writer.addStructure(mol, id);
            }
            // Finishes the document; the stream underneath is closed afterwards in the finally.
            writer.close();
        } finally {
            if (out != null) {
                out.close();
            }
        }
        // No output ports, so the result array is empty.
        return new BufferedDataTable[0];
    }

    /**
     * @return the index of the id column, -1 when none is chosen
     */
    private int findIdColumnIndex(final DataTableSpec inSpec) throws InvalidSettingsException {
        // A null or empty setting means no id column; a name that is absent, or whose type is not
        // string-compatible, throws.
        String idColumn = m_idColumn.getStringValue();
        if (idColumn == null || idColumn.length() == 0) {
            return -1;
        }
        int idIndex = inSpec.findColumnIndex(idColumn);
        if (idIndex < 0 || !inSpec.getColumnSpec(idIndex).getType().isCompatible(StringValue.class)) {
            throw new InvalidSettingsException("No such string column in input table: " + idColumn);
        }
        return idIndex;
    }

    /**
     * The model keeps no results between runs, so there is nothing to clear.
     */
    @Override
    protected void reset() {
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs) throws InvalidSettingsException {
        // Always check the license in the configure method!
        LicenseManager license = LicenseManager.getInstance();
        // The license check comes first, so an unlicensed node fails configure before any settings
        // are looked at.
        license.validate("IO Category");
        CheckUtils.checkOfficeDestinationFile(m_fileName);
        // An empty column setting is filled with the last structure column; the warning appears
        // only when there is more than one.
        if (m_column.getStringValue().length() == 0) {
            // Example: with structure columns A and B and an empty setting, A is stored first with
            // no warning, then B replaces it and the warning names B.
            boolean isAmbiguous = false;
            for (DataColumnSpec columnSpec : inSpecs[IN_PORT]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" + m_column.getStringValue() + "'.");
                    }
                    isAmbiguous = true;
                }
            }
        }
        // Both lookups run only for their checks; the indices are thrown away and looked up again
        // in execute.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT], m_column.getStringValue());
        findIdColumnIndex(inSpecs[IN_PORT]);
        return new DataTableSpec[0];
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // The keys here must stay the same as those read in loadValidatedSettingsFrom and
        // validateSettings.
        settings.addString("file_name", m_fileName);
        m_column.saveSettingsTo(settings);
        m_idColumn.saveSettingsTo(settings);
        settings.addString("outputType", m_outputType);
        settings.addInt("structurePerPage", m_structurePerPage);
        settings.addBoolean("includeProp", m_includeProp);
        settings.addBoolean("includeStruc", m_includeStruc);
        settings.addBoolean("empty", m_empty);
        settings.addBoolean("missing", m_missing);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings) throws InvalidSettingsException {
        // "file_name" and the two column models are read without defaults; the other keys fall
        // back to the field defaults, so settings saved without them still load.
        m_fileName = settings.getString("file_name");
        m_column.loadSettingsFrom(settings);
        m_idColumn.loadSettingsFrom(settings);
        m_outputType = settings.getString("outputType", "multiple");
        m_structurePerPage = settings.getInt("structurePerPage", 10);
        m_includeProp = settings.getBoolean("includeProp", true);
        m_includeStruc = settings.getBoolean("includeStruc", true);
        m_empty = settings.getBoolean("empty", true);
        m_missing = settings.getBoolean("missing", false);

        // add string value to list for dialog
        FILE_HISTORY.add(m_fileName);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings) throws InvalidSettingsException {
        // Works only on the incoming settings, before loadValidatedSettingsFrom changes any field.
        CheckUtils.checkOfficeFileFormat(settings.getString("file_name"));
        m_column.validateSettings(settings);
        String outputType = settings.getString("outputType", "multiple");
        // The only two accepted values; this matches the "single" test in execute, where anything
        // else means several per page.
        if (!outputType.equals("single") && !outputType.equals("multiple")) {
            throw new InvalidSettingsException("Output type is invalid: " + outputType);
        }
        int structurePerPage = settings.getInt("structurePerPage", 10);
        // Zero or a negative count is rejected, so execute never passes fewer than 1 per page.
        if (structurePerPage < 1) {
            throw new InvalidSettingsException("Number of structures per page:value out of range[1,"
                    + Integer.MAX_VALUE + "]:" + structurePerPage);
        }
    }

    /**
     * No internal state exists beyond the settings, so there is nothing to load or save here.
     */
    @Override
    protected void loadInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }

    @Override
    protected void saveInternals(final File internDir, final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {
    }
}
