/*
 * Extracts chemical structures embedded in a Word (.docx) or PowerPoint document and outputs one
 * row per structure, with a molecule cell, its id, x and y position, and page number. The only
 * setting is the file name. validateSettings checks its format before loadValidatedSettingsFrom
 * stores it and adds it to the static FILE_HISTORY that the dialog lists. configure validates the
 * license and the file, then returns the fixed spec from createOutSpec. execute builds its table
 * against that same spec, so the columns always match what configure announced.
 */
package jp.co.selnevio.cheminfo.jchem.jc4oreader;

import chemaxon.formats.MFileFormatUtil;
import chemaxon.formats.MolFormatException;
import chemaxon.formats.documents.jchemoffice.DocumentHandlerFactory;
import chemaxon.formats.documents.jchemoffice.DocumentType;
import chemaxon.formats.documents.jchemoffice.IDocumentReader;
import chemaxon.formats.documents.jchemoffice.IMoleculeData;
import chemaxon.formats.documents.jchemoffice.Location;
import chemaxon.formats.documents.jchemoffice.MoleculeMap;
import chemaxon.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.selnevio.cheminfo.jchem.license.LicenseManager;
import jp.co.selnevio.cheminfo.marvin.type.MrvAdapterCell;
import jp.co.selnevio.cheminfo.marvin.type.MrvCellFactory;
import jp.co.selnevio.cheminfo.marvin.util.CheckUtils;

import org.knime.core.data.DataCell;
import org.knime.core.data.DataColumnSpec;
import org.knime.core.data.DataColumnSpecCreator;
import org.knime.core.data.DataRow;
import org.knime.core.data.DataTableSpec;
import org.knime.core.data.RowKey;
import org.knime.core.data.def.DefaultRow;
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
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.util.StringHistory;
import org.knime.core.util.FileUtil;

/**
 * This is the model implementation of JC4OReader.
 * Office Reader
 */
final class JC4OReaderNodeModel extends NodeModel {

    private static final NodeLogger LOGGER =
        NodeLogger.getLogger(JC4OReaderNodeModel.class);

    /**
     *  Identifier for history to show in dialog.
     */
    private static final String HISTORY_ID = "JC4OReaderHistory";

    /**
     * History list with file names.
     */
    static final StringHistory FILE_HISTORY =
        StringHistory.getInstance(HISTORY_ID);

    /**
     * Internal configuration key for the file name string value.
     */
    static final String CFG_FILE_NAME = "file_name";

    /**
     * Internal file name model for this node.
     */
    private String m_fileName = "";

    /**
     * Constructor for the node model.
     */
    JC4OReaderNodeModel() {
        // No input ports and a single output table.
        super(0, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {

	// Check file on execution if it is still existing
        CheckUtils.checkOfficeSourceFile(m_fileName);

	    // Declared outside the try so the finally block can close it whatever happens.
	    InputStream in = null;
        try {
            DataTableSpec outSpec = createOutSpec();
            BufferedDataContainer container = exec.createDataContainer(outSpec);
            // The extension is lowercased, so "REPORT.DOCX" is read as Word; any extension other
            // than "docx" is treated as PowerPoint.
            String ext = MFileFormatUtil.getFileExtensionLC(m_fileName);
            DocumentType type;
            if (ext.equals("docx")) {
                type = DocumentType.Word;                
            } else {
                type = DocumentType.PPT;
            }

            in = FileUtil.openInputStream(m_fileName);                
            IDocumentReader reader = DocumentHandlerFactory.createDocumentReader(type, in);
            // Every structure in the document is loaded into one list before any row is written.
            List<MoleculeMap> molecules = reader.getAllStructures();

            int counter = 0;
            int recordCount = molecules.size();
            for (MoleculeMap molecule : molecules) {
                List<DataCell> cells = new ArrayList<DataCell>();
                Location location = molecule.getLocation();
                IMoleculeData molData = molecule.getMoleculeData();
                Molecule mol = molData.getMolecule();
                // These cells must follow createOutSpec's order after the molecule column: Id, X
                // position, Y position, Page number.
                cells.add(new StringCell(molData.getId()));

                // Compute the dataCells
                cells.add(new IntCell(location.getX()));
                cells.add(new IntCell(location.getY()));
                cells.add(new IntCell(location.getPageNumber()));

                // Keys come from the zero-based counter, so each row key is unique.
                RowKey rowId = RowKey.createRowKey(counter);
                DataRow molRow = null;
                molRow = new DefaultRow(rowId, MrvCellFactory.createAdapterCell(mol));
                DataRow fldRow = new DefaultRow(rowId, cells);
                // Joins the one-cell molecule row with the four field rows, which share the same
                // key, into the five cells of the output spec.
                DataRow allRow = new JoinedRow(molRow, fldRow);

                container.addRowToTable(allRow); 
                // Progress uses the counter before the increment inside the message. With 4
                // structures, the first row reports 0.0 and "Processing row nr. 1". An empty
                // document never enters the loop, so the zero divisor is never used.
                exec.setProgress((double) counter / recordCount, "Processing row nr. " + (++counter));
                // Checking after each row lets a cancel stop long documents between structures.
                exec.checkCanceled();
            }

            // The container must be closed before its table can be taken.
            container.close();
            return new BufferedDataTable[] { container.getTable()};
        } catch (MolFormatException e) {
            // Format and I/O failures surface as settings errors carrying only the message.
            throw new InvalidSettingsException(e.getMessage());
        } catch (IOException e) {
            throw new InvalidSettingsException(e.getMessage());
        } catch (CanceledExecutionException e) {
            // Cancellation is rethrown unchanged; this catch must stay above the Throwable catch,
            // or cancels would be wrapped as settings errors.
            throw e;
        } catch (Throwable e) {
            // Any other failure is wrapped with its cause kept.
            throw new InvalidSettingsException(e.getMessage(), e);
        } finally {
            // The stream is still null if a failure happened before it was opened.
            if (in != null) {
                in.close();    
            }
        }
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

        // Always check the license in the configure method!
        LicenseManager license = LicenseManager.getInstance();
        // The license is validated first, so a license failure stops configure before the file is
        // checked.
        license.validate("IO Category");

        // Rejects a missing or unusable source file before the node can be executed.
        CheckUtils.checkOfficeSourceFile(m_fileName);

        DataTableSpec outSpec = createOutSpec();
        return new DataTableSpec[] {outSpec};
    }

    /**
     * Builds a fixed five-column spec that does not depend on the settings or the file contents.
     */
    private DataTableSpec createOutSpec() throws InvalidSettingsException {

        List<DataColumnSpec> outColSpecs;
        outColSpecs = new ArrayList<DataColumnSpec>();
        String columnName1 = "Molecule";
        String columnName2 = "Id";
        String columnName3 = "X position";
        String columnName4 = "Y position";
        String columnName5 = "Page number";

        outColSpecs.add(new DataColumnSpecCreator(columnName1,
                MrvAdapterCell.RAW_TYPE).createSpec());
        outColSpecs.add(new DataColumnSpecCreator(columnName2,
                StringCell.TYPE).createSpec());
        outColSpecs.add(new DataColumnSpecCreator(columnName3,
                IntCell.TYPE).createSpec());
        outColSpecs.add(new DataColumnSpecCreator(columnName4,
                IntCell.TYPE).createSpec());
        outColSpecs.add(new DataColumnSpecCreator(columnName5,
                IntCell.TYPE).createSpec());
        DataTableSpec outSpec = new DataTableSpec(
                outColSpecs.toArray(new DataColumnSpec[outColSpecs.size()]));
        return outSpec;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
       settings.addString(CFG_FILE_NAME, m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Reads without a default, so a missing key throws InvalidSettingsException.
        m_fileName = settings.getString(CFG_FILE_NAME);

        // add string value to list for dialog
        FILE_HISTORY.add(m_fileName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        String fileName = settings.getString(CFG_FILE_NAME);
        // Only the format of the name is checked here; whether the file exists is checked in
        // configure and execute.
        CheckUtils.checkOfficeFileFormat(fileName);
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
