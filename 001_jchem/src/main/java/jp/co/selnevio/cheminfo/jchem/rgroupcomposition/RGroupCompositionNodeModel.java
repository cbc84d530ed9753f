/*
 * Builds R-group composition structures in a KNIME node. Each output structure is a scaffold
 * wrapped as an RgMolecule whose R1..Rn member lists are filled from structure cells of a second
 * table. m_compositeBasis picks which input table is copied to the output. With "scaffold", one
 * column is added to the scaffold table, holding each scaffold combined with every R-group cell of
 * the whole R-group table. With "rgroup", one column per non-missing scaffold is added to the
 * R-group table, each combining that scaffold with the current row's R-group cells only. configure
 * guesses column names when none are set, execute gets its layout from createColumnRearranger, and
 * both cell factories share one StandardizedMolSearch through duplicateRgroupMemberCheck.
 */
package jp.co.selnevio.cheminfo.jchem.rgroupcomposition;

import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.marvin.util.CleanUtil;
import chemaxon.sss.search.MolSearch;
import chemaxon.sss.search.MolSearchOptions;
import chemaxon.sss.search.RGroupDecomposition;
import chemaxon.sss.search.SearchException;
import chemaxon.sss.search.StandardizedMolSearch;
import chemaxon.struc.Molecule;
import chemaxon.struc.RgMolecule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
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
import org.knime.core.data.DataType;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.container.SingleCellFactory;
import org.knime.core.node.BufferedDataTable;
import org.knime.core.node.CanceledExecutionException;
import org.knime.core.node.ExecutionContext;
import org.knime.core.node.ExecutionMonitor;
import org.knime.core.node.InvalidSettingsException;
import org.knime.core.node.NodeLogger;
import org.knime.core.node.NodeModel;
import org.knime.core.node.NodeSettingsRO;
import org.knime.core.node.NodeSettingsWO;
import org.knime.core.node.defaultnodesettings.SettingsModelFilterString;
import org.knime.core.node.defaultnodesettings.SettingsModelString;

/**
 * Keeps no data between runs. Its state is the settings below, which the anonymous cell factories
 * read through the outer instance only when cells are computed, not when the rearranger is built.
 */
final class RGroupCompositionNodeModel extends NodeModel {

    private static final NodeLogger LOGGER = NodeLogger
            .getLogger(RGroupCompositionNodeModel.class);

    static final int IN_PORT_0 = 0; //scaffold

    static final int IN_PORT_1 = 1; //rgroups

    static final int OUT_PORT_0 = 0;

    /**
     * An empty default means no column is chosen yet; configure then picks one from the scaffold
     * table's structure columns.
     */
    static final SettingsModelString createScaffoldStructureColumnModel() {
        return new SettingsModelString("scaffold_structure_column", "");
    }

    /**
     * Names the R-group columns; the position of each entry in the index array built from it
     * becomes its R-group id, counting from 1.
     */
    static final SettingsModelFilterString createRgroupStructureColumnsModel() {
        return new SettingsModelFilterString("rgroup_structure_columns");
    }

    /**
     * Read by configure, which may fill it in, and again by createColumnRearranger to locate the
     * scaffold column in the first table.
     */
    private final SettingsModelString m_scaffoldColumn = createScaffoldStructureColumnModel();

    private final SettingsModelFilterString m_rgroupColumns = createRgroupStructureColumnsModel();

    /**
     * When true, each scaffold is passed through RGroupDecomposition.addRGroups before any members
     * are added; m_modificationOptions picks the argument.
     */
    private boolean m_scaffoldModification = false;

    /**
     * Compared as an exact string: "addRa" passes 0 and "addRs" passes 1 to addRGroups; any other
     * value leaves the scaffold unchanged even when m_scaffoldModification is true.
     */
    private String m_modificationOptions = "addRa";

    /**
     * When true, a molecule is skipped if duplicateRgroupMemberCheck finds it matching a member
     * already stored under the same R-group id.
     */
    private boolean m_duplicate = false;

    /**
     * When true, each R-group molecule is added under every id from 1 to the number of R-group
     * columns instead of only under the id of its own column.
     */
    private boolean m_addAll = false;

    /**
     * Checked against "scaffold" and "rgroup" in both execute and createColumnRearranger; any
     * other value makes neither branch run.
     */
    private String m_compositeBasis = "scaffold";

    RGroupCompositionNodeModel() {
        // Two input ports, scaffolds then R-groups, and one output port.
        super(2, 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
            final ExecutionContext exec) throws Exception {
        // The rearranger is built from both tables, because its cell factories iterate the other
        // input table directly while computing each output row.
        final ColumnRearranger rearranger = createColumnRearranger(inData);
        BufferedDataTable outTable = null;
        // Only the table named by m_compositeBasis is copied with the new columns; for any other
        // value outTable stays null and so does the single returned entry.
        if (this.m_compositeBasis.equals("scaffold")) {
            final BufferedDataTable dataTable1 = inData[IN_PORT_0];
            outTable = exec.createColumnRearrangeTable(dataTable1, rearranger,
                    exec);
        } else if (this.m_compositeBasis.equals("rgroup")) {
            final BufferedDataTable dataTable2 = inData[IN_PORT_1];
            outTable = exec.createColumnRearrangeTable(dataTable2, rearranger,
                    exec);
        }

        return new BufferedDataTable[]{outTable};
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

        // check license
        final LicenseManager license = LicenseManager.getInstance();
        // Checked on every configure call, before any column name is guessed or looked up.
        license.validate("JChem Base Category");

        // guess column name
        if (this.m_scaffoldColumn.getStringValue().length() == 0) {
            // Tracks whether a structure column was already seen. The first match sets the name
            // silently; each later match overwrites it and sets the warning, so the last structure
            // column wins. Example: structure columns A then B leave 'B' and a warning naming B.
            // With no structure column the name stays empty.
            boolean isAmbiguous = false;
            for (final DataColumnSpec columnSpec : inSpecs[IN_PORT_0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    this.m_scaffoldColumn.setStringValue(columnSpec.getName());
                    if (isAmbiguous) {
                        setWarningMessage(new StringBuilder(
                                "Guessed scaffold structure column name '")
                                .append(this.m_scaffoldColumn.getStringValue())
                                .append("'.").toString());
                    }
                    isAmbiguous = true;
                }
            }
        }

        // An empty include list is filled with every structure column of the R-group table in spec
        // order; the LinkedHashSet keeps that order and drops repeats.
        if (this.m_rgroupColumns.getIncludeList().size() == 0) {
            final Set<String> newValue = new LinkedHashSet<String>();
            for (final DataColumnSpec columnSpec : inSpecs[IN_PORT_1]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    newValue.add(columnSpec.getName());
                }
            }
            this.m_rgroupColumns.setIncludeList(newValue);
        }

        // The returned indexes are discarded; these calls matter only for what they check or throw
        // against the current specs.
        StructureColumnUtil.findStructureColumnIndex(inSpecs[IN_PORT_0],
                this.m_scaffoldColumn.getStringValue());
        StructureColumnUtil.findStructureColumnIndexes(inSpecs[IN_PORT_1],
                this.m_rgroupColumns.getIncludeList());

        // A one-element array whose entry is null, so no output spec is declared before execute;
        // with the "rgroup" basis the number of new columns depends on the scaffold rows, which
        // only the data shows.
        return new DataTableSpec[1];
    }

    /**
     * Builds the output layout for the chosen basis. The anonymous factories capture both input
     * tables, both index lookups and molsearch, so cell computation reads the other table again
     * for every output row. Returns null when m_compositeBasis matches neither branch.
     */
    private ColumnRearranger createColumnRearranger(
            final BufferedDataTable[] inData) throws InvalidSettingsException {

        final BufferedDataTable dataTable1 = inData[IN_PORT_0];
        final DataTableSpec inSpec1 = dataTable1.getDataTableSpec();
        final BufferedDataTable dataTable2 = inData[IN_PORT_1];
        final DataTableSpec inSpec2 = dataTable2.getDataTableSpec();

        final int scaffoldIndex = StructureColumnUtil
                .findStructureColumnIndex(inSpec1,
                        this.m_scaffoldColumn.getStringValue());

        final int[] rgroupIndexes = StructureColumnUtil
                .findStructureColumnIndexes(inSpec2,
                        this.m_rgroupColumns.getIncludeList());

        ColumnRearranger result = null;

        // One search object serves every duplicate check in both factories;
        // duplicateRgroupMemberCheck overwrites its query and target on each call, so no state
        // from an earlier check is kept.
        final StandardizedMolSearch molsearch = new StandardizedMolSearch();
        final MolSearchOptions searchOptions = new MolSearchOptions(5);
        molsearch.setSearchOptions(searchOptions);

        if (this.m_compositeBasis.equals("scaffold")) {
            result = new ColumnRearranger(inSpec1);

            final String columnName = "Molecule (Rgroup)";

            // getUniqueColumnName avoids a name clash with the scaffold table's own columns; the
            // column is inserted right after the scaffold column.
            final DataColumnSpecCreator insertSpec = new DataColumnSpecCreator(
                    DataTableSpec.getUniqueColumnName(inSpec1, columnName),
                    MrvAdapterCell.RAW_TYPE);
            result.insertAt(scaffoldIndex + 1, new SingleCellFactory(
                    insertSpec.createSpec()) {

                @Override
                public DataCell getCell(final DataRow row) {

                    final DataCell scaffoldCell = row.getCell(scaffoldIndex);

                    // A missing scaffold gives a missing output cell without reading the R-group
                    // table at all.
                    if (scaffoldCell.isMissing()) {
                        return DataType.getMissingCell();
                    }

                    try {
                        // Parsed again for every scaffold row, so each output cell starts from its
                        // own molecule and no members leak between rows.
                        Molecule scaffold = MoleculeFactory.create(
                                scaffoldCell, 2);

                        if (RGroupCompositionNodeModel.this.m_scaffoldModification) {
                            if (RGroupCompositionNodeModel.this.m_modificationOptions
                                    .equals("addRa")) {

                                RGroupDecomposition.addRGroups(scaffold, 0);

                            } else if (RGroupCompositionNodeModel.this.m_modificationOptions
                                    .equals("addRs")) {

                                RGroupDecomposition.addRGroups(scaffold, 1);
                            }
                        }

                        // An RgMolecule scaffold is used as is, so R-group definitions it already
                        // carries remain and new members are appended to them; any other molecule
                        // becomes the root of an empty RgMolecule.
                        RgMolecule rgMol = null;
                        if (scaffold instanceof RgMolecule) {
                            rgMol = (RgMolecule) scaffold;
                        } else {
                            rgMol = new RgMolecule();
                            rgMol.setRoot(scaffold);
                        }

                        // Every row of the R-group table is scanned for every scaffold row, so
                        // work grows with scaffold rows times R-group rows times R-group columns,
                        // and members from all rows gather in one molecule. Example: 3 R-group
                        // rows and 2 columns, none missing, give R1 and R2 three members each, or
                        // six each with m_addAll, before duplicate skipping.
                        for (final DataRow rgroupRow : dataTable2) {
                            for (int i = 0; i < rgroupIndexes.length; i++) {
                                final DataCell rgroupCell = rgroupRow
                                        .getCell(rgroupIndexes[i]);

                                // Missing cells are skipped, so a row can add members to some ids
                                // and not to others.
                                if (!rgroupCell.isMissing()) {
                                    try {
                                        final Molecule rgroup = MoleculeFactory
                                                .create(rgroupCell, 0);

                                        // With m_addAll the column position i is not used as an
                                        // id; the same molecule goes under ids 1 to
                                        // rgroupIndexes.length. Example: 3 columns send each
                                        // molecule to R1, R2 and R3.
                                        if (RGroupCompositionNodeModel.this.m_addAll) {
                                            for (int j = 0; j < rgroupIndexes.length; j++) {
                                                final int rgid = j + 1;
                                                // The clone is taken inside the loop, so each
                                                // addRgroup call receives the result of its own
                                                // clone call.
                                                final Molecule mol = rgroup
                                                        .cloneMoleculeWithDocument();
                                                // The && short-circuits, so no search runs while
                                                // m_duplicate is false; the empty branch means the
                                                // molecule is skipped.
                                                if (RGroupCompositionNodeModel.this.m_duplicate
                                                        && duplicateRgroupMemberCheck(
                                                                molsearch,
                                                                rgMol, rgid,
                                                                mol)) {

                                                } else {
                                                    rgMol.addRgroup(rgid, mol);
                                                }
                                            }
                                        } else {
                                            // Column position i maps to id i+1: the first R-group
                                            // column fills R1, the second R2.
                                            final int rgid = i + 1;
                                            final Molecule mol = rgroup
                                                    .cloneMoleculeWithDocument();
                                            if (RGroupCompositionNodeModel.this.m_duplicate
                                                    && duplicateRgroupMemberCheck(
                                                            molsearch, rgMol,
                                                            rgid, mol)) {

                                            } else {
                                                rgMol.addRgroup(rgid, mol);
                                            }
                                        }
                                    } catch (final MolFormatException e) {
                                        // A bad R-group cell is logged under the R-group row key
                                        // and only that cell is left out; the scaffold's output
                                        // cell is still produced.
                                        LOGGER.warn(new StringBuilder("Row ")
                                                .append(rgroupRow.getKey()
                                                        .getString())
                                                .append(" : ")
                                                .append(e.getMessage())
                                                .toString(), e);

                                    } catch (final SearchException e) {
                                        LOGGER.warn(new StringBuilder("Row ")
                                                .append(rgroupRow.getKey()
                                                        .getString())
                                                .append(" : ")
                                                .append(e.getMessage())
                                                .toString(), e);
                                    } catch (final LicenseException e) {
                                        // Rethrown ahead of the generic catch below so license
                                        // failures propagate out of getCell instead of being
                                        // logged per cell; since getCell declares no checked
                                        // exceptions, LicenseException must be unchecked for this
                                        // to compile.
                                        throw e;
                                    } catch (final Exception e) {
                                        LOGGER.warn(new StringBuilder("Row ")
                                                .append(rgroupRow.getKey()
                                                        .getString())
                                                .append(" : ")
                                                .append(e.getMessage())
                                                .toString(), e);
                                    }
                                }
                            }
                        }

                        // Runs once every member is in place, just before the molecule is wrapped
                        // into the output cell.
                        CleanUtil.arrangeComponents(rgMol);

                        return MrvCellFactory.createAdapterCell(rgMol);

                    } catch (final MolFormatException e) {
                        // A failure on the scaffold itself, in parsing, addRGroups or
                        // arrangeComponents, is logged under the scaffold row key and yields a
                        // missing cell, so one bad row does not stop the table.
                        LOGGER.warn(new StringBuilder("Row ").append(
                                row.getKey().getString()).append(" : ")
                                .append(e.getMessage()).toString(), e);
                        return DataType.getMissingCell();
                    } catch (final LicenseException e) {
                        throw e;
                    } catch (final Exception e) {
                        LOGGER.warn(new StringBuilder("Row ").append(
                                row.getKey().getString()).append(" : ")
                                .append(e.getMessage()).toString(), e);
                        return DataType.getMissingCell();
                    }
                }
            });

        } else if (this.m_compositeBasis.equals("rgroup")) {
            // The output keeps every R-group row and all its columns; the new columns follow the
            // last R-group column index.
            result = new ColumnRearranger(inSpec2);

            final List<DataColumnSpec> insertSpecs = new ArrayList<DataColumnSpec>();

            // The scaffold table is read here once to fix the columns: one per non-missing
            // scaffold cell, named after its row key. Row keys differ within a table, so the names
            // differ; getUniqueColumnName checks them only against the R-group table's columns.
            // Example: scaffold rows Row0 and Row2 give columns "Molecule (Rgroup Row0)" and
            // "Molecule (Rgroup Row2)".
            for (final DataRow scaffoldRow : dataTable1) {
                final DataCell scaffoldCell = scaffoldRow.getCell(scaffoldIndex);
                if (!scaffoldCell.isMissing()) {
                    final String rowId = scaffoldRow.getKey().getString();

                    final String columnName = new StringBuilder(
                            "Molecule (Rgroup ").append(rowId).append(")")
                            .toString();
                    final DataColumnSpecCreator insertSpec = new DataColumnSpecCreator(
                            DataTableSpec.getUniqueColumnName(inSpec2,
                                    columnName), MrvAdapterCell.RAW_TYPE);

                    insertSpecs.add(insertSpec.createSpec());
                }
            }

            final DataColumnSpec[] newColSpecs = insertSpecs
                    .toArray(new DataColumnSpec[insertSpecs.size()]);

            // Takes the last entry of the index array, so at least one R-group column is needed;
            // validateSettings rejects an empty include list.
            result.insertAt(
                    rgroupIndexes[rgroupIndexes.length - 1] + 1,
                    new AbstractCellFactory(newColSpecs) {

                        @Override
                        public DataCell[] getCells(final DataRow row) {

                            // Collected in scaffold order so that cell k lands in the k-th new
                            // column.
                            final List<DataCell> cells = new ArrayList<DataCell>();

                            // Walks the scaffold table in the same order and with the same missing
                            // check as the column loop above, so the cell count equals the column
                            // count; a scaffold that fails to parse still adds a missing cell to
                            // keep that match. Any change to one loop's skip rule must be made in
                            // the other.
                            for (final DataRow scaffoldRow : dataTable1) {
                                final DataCell scaffoldCell = scaffoldRow
                                        .getCell(scaffoldIndex);
                                if (!scaffoldCell.isMissing()) {
                                    try {
                                        // Rebuilt for every R-group row, so members from one row
                                        // never carry into the next row's molecules.
                                        Molecule scaffold = MoleculeFactory
                                                .create(scaffoldCell, 2);

                                        if (RGroupCompositionNodeModel.this.m_scaffoldModification) {
                                            if (RGroupCompositionNodeModel.this.m_modificationOptions
                                                    .equals("addRa")) {

                                                RGroupDecomposition.addRGroups(
                                                        scaffold, 0);

                                            } else if (RGroupCompositionNodeModel.this.m_modificationOptions
                                                    .equals("addRs")) {

                                                RGroupDecomposition.addRGroups(
                                                        scaffold, 1);
                                            }
                                        }

                                        RgMolecule rgMol = null;
                                        if (scaffold instanceof RgMolecule) {
                                            rgMol = (RgMolecule) scaffold;
                                        } else {
                                            rgMol = new RgMolecule();
                                            rgMol.setRoot(scaffold);
                                        }

                                        // Only the current row's R-group cells are used: column
                                        // position i gives id i+1 unless m_addAll spreads each
                                        // molecule over all ids.
                                        for (int i = 0; i < rgroupIndexes.length; i++) {
                                            final DataCell rgroupCell = row
                                                    .getCell(rgroupIndexes[i]);

                                            if (!rgroupCell.isMissing()) {
                                                try {
                                                    final Molecule rgroup = MoleculeFactory
                                                            .create(rgroupCell, 0);

                                                    if (RGroupCompositionNodeModel.this.m_addAll) {
                                                        for (int j = 0; j < rgroupIndexes.length; j++) {
                                                            final int rgid = j + 1;
                                                            final Molecule mol = rgroup
                                                                    .cloneMoleculeWithDocument();
                                                            // Duplicates are checked only against members added
                                                            // earlier in this same row, since rgMol is new for
                                                            // each row and scaffold.
                                                            if (RGroupCompositionNodeModel.this.m_duplicate
                                                                    && duplicateRgroupMemberCheck(
                                                                            molsearch,
                                                                            rgMol,
                                                                            rgid,
                                                                            mol)) {

                                                            } else {
                                                                rgMol.addRgroup(
                                                                        rgid,
                                                                        mol);
                                                            }
                                                        }
                                                    } else {
                                                        final int rgid = i + 1;
                                                        final Molecule mol = rgroup
                                                                .cloneMoleculeWithDocument();
                                                        if (RGroupCompositionNodeModel.this.m_duplicate
                                                                && duplicateRgroupMemberCheck(
                                                                        molsearch,
                                                                        rgMol,
                                                                        rgid,
                                                                        mol)) {

                                                        } else {
                                                            rgMol.addRgroup(
                                                                    rgid, mol);
                                                        }
                                                    }
                                                } catch (final MolFormatException e) {
                                                    // Logged under the R-group row key; that cell is
                                                    // skipped and the molecule for this scaffold is
                                                    // still produced.
                                                    LOGGER.warn(
                                                            new StringBuilder(
                                                                    "Row ")
                                                                    .append(row.getKey()
                                                                            .getString())
                                                                    .append(" : ")
                                                                    .append(e.getMessage())
                                                                    .toString(),
                                                            e);

                                                } catch (final SearchException e) {
                                                    LOGGER.warn(
                                                            new StringBuilder(
                                                                    "Row ")
                                                                    .append(row.getKey()
                                                                            .getString())
                                                                    .append(" : ")
                                                                    .append(e.getMessage())
                                                                    .toString(),
                                                            e);
                                                } catch (final LicenseException e) {
                                                    // Rethrown before the generic catch so a license
                                                    // failure leaves getCells rather than being logged
                                                    // as a per-cell warning.
                                                    throw e;
                                                } catch (final Exception e) {
                                                    LOGGER.warn(
                                                            new StringBuilder(
                                                                    "Row ")
                                                                    .append(row.getKey()
                                                                            .getString())
                                                                    .append(" : ")
                                                                    .append(e.getMessage())
                                                                    .toString(),
                                                            e);
                                                }
                                            }
                                        }

                                        CleanUtil.arrangeComponents(rgMol);

                                        cells.add(MrvCellFactory
                                                .createAdapterCell(rgMol));

                                    } catch (final MolFormatException e) {
                                        // Logged under the scaffold row key, since the failure
                                        // concerns that scaffold rather than the R-group row.
                                        LOGGER.warn(new StringBuilder("Row ")
                                                .append(scaffoldRow.getKey()
                                                        .getString())
                                                .append(" : ")
                                                .append(e.getMessage())
                                                .toString(), e);
                                        // Added even on failure so the cell count still equals the
                                        // column count fixed above.
                                        cells.add(DataType.getMissingCell());
                                    } catch (final LicenseException e) {
                                        throw e;
                                    } catch (final Exception e) {
                                        LOGGER.warn(new StringBuilder("Row ")
                                                .append(scaffoldRow.getKey()
                                                        .getString())
                                                .append(" : ")
                                                .append(e.getMessage())
                                                .toString(), e);
                                        cells.add(DataType.getMissingCell());
                                    }
                                }
                            }

                            return cells.toArray(new DataCell[cells.size()]);
                        }
                    });
        }

        // Null when m_compositeBasis is neither "scaffold" nor "rgroup".
        return result;
    }

    /**
     * Tells whether the candidate matches a member already stored under rgid, using the shared
     * search object for every comparison.
     */
    private boolean duplicateRgroupMemberCheck(final MolSearch molsearch,
            final RgMolecule rgmol, final int rgid, final Molecule rgroup)
            throws SearchException {

        // findRgroupIndex gives -1 for an id not yet defined, so the first molecule added under
        // any id is never a duplicate.
        final int rgindex = rgmol.findRgroupIndex(rgid);
        if (rgindex == -1) {
            return false;
        }
        // The candidate is set as query once; each existing member then becomes the target in
        // turn, and the loop stops at the first match. Example: two members under R1 and a match
        // on the first returns true after one search.
        molsearch.setQuery(rgroup);
        for (int i = 0; i < rgmol.getRgroupMemberCount(rgindex); i++) {
            molsearch.setTarget(rgmol.getRgroupMember(rgindex, i));
            if (molsearch.isMatching()) {
                return true;
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        // Keys written here must match those read in loadValidatedSettingsFrom and
        // validateSettings; only the two column models use their own keys.
        this.m_scaffoldColumn.saveSettingsTo(settings);
        this.m_rgroupColumns.saveSettingsTo(settings);
        settings.addBoolean("scaffoldModification",
                this.m_scaffoldModification);
        settings.addString("modificationOptions", this.m_modificationOptions);
        settings.addBoolean("duplicate", this.m_duplicate);
        settings.addBoolean("addAll", this.m_addAll);
        settings.addString("compositeBasis", this.m_compositeBasis);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        this.m_scaffoldColumn.loadSettingsFrom(settings);
        this.m_rgroupColumns.loadSettingsFrom(settings);
        this.m_scaffoldModification = settings.getBoolean("scaffoldModification");
        this.m_modificationOptions = settings.getString("modificationOptions");
        // duplicate and addAll fall back to false when absent, so settings saved without these
        // keys still load; the other three keys have no default here and must be present.
        this.m_duplicate = settings.getBoolean("duplicate", false);
        this.m_addAll = settings.getBoolean("addAll", false);
        this.m_compositeBasis = settings.getString("compositeBasis");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        this.m_scaffoldColumn.validateSettings(settings);

        // Checked on a clone holding the incoming value, so the live model stays unchanged when
        // validation fails.
        final SettingsModelFilterString rgroupColumns = (SettingsModelFilterString) this.m_rgroupColumns
                .createCloneWithValidatedValue(settings);
        if (rgroupColumns.getIncludeList().size() == 0) {
            throw new InvalidSettingsException("No rgroup specified.");
        }
        // Runs after the emptiness check, so an empty include list is reported with its own
        // message first.
        this.m_rgroupColumns.validateSettings(settings);

        // Values are read only so a missing required key throws InvalidSettingsException here,
        // before loadValidatedSettingsFrom is called; the defaults match those used when loading.
        settings.getBoolean("scaffoldModification");
        settings.getString("modificationOptions");
        settings.getBoolean("duplicate", false);
        settings.getBoolean("addAll", false);
        settings.getString("compositeBasis");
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
