/*
 * Clusters input molecules by Bemis-Murcko framework and appends two columns: a cluster index and
 * the framework structure. execute prepares each non-missing structure, keeps its largest
 * fragment, and clusters all of them. It then cuts the hierarchy at the chosen level and fills two
 * maps keyed by row key. A cell factory from createColumnRearranger reads those maps while copying
 * the table, so it must run after they are filled, and reset empties them. configure may guess the
 * structure column and declares the output spec with the same rearranger.
 */
package jp.co.selnevio.cheminfo.jchem.bemismurckoclustering;

import chemaxon.calculations.hydrogenize.Hydrogenize;
import chemaxon.formats.MolFormatException;
import chemaxon.license.LicenseException;
import chemaxon.struc.Molecule;

import com.chemaxon.clustering.common.Cluster;
import com.chemaxon.clustering.common.IDBasedHierarchicClustering;
import com.chemaxon.clustering.common.SingleLevelClustering;
import com.chemaxon.clustering.framework.BemisMurckoClustering;
import com.chemaxon.clustering.framework.FrameworkClusteringResults;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
import org.knime.core.data.RowKey;
import org.knime.core.data.container.AbstractCellFactory;
import org.knime.core.data.container.ColumnRearranger;
import org.knime.core.data.def.IntCell;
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

final class BemisMurckoClusteringNodeModel extends NodeModel {
    private static final NodeLogger LOGGER =
            NodeLogger.getLogger(BemisMurckoClusteringNodeModel.class);

    /**
     * Index of the only input port; the dialog lists structure columns from this port.
     */
    static final int IN_PORT = 0;

    /**
     * Each call returns a new settings model, so model and dialog hold separate instances sharing
     * the key "structure_column"; an empty value means no column has been chosen.
     */
    static final SettingsModelString createStructureColumnModel() {
        return new SettingsModelString("structure_column", "");
    }

    /**
     * Cluster level, kept within 1 to 3 by validateSettings and stored under "level".
     */
    private int m_level = 3;

    private final SettingsModelString m_column = createStructureColumnModel();

    /**
     * The map that contains ids of clusters that contain source molecules.
     */
    private final Map<RowKey, Integer> m_clusterIds =
            new LinkedHashMap<RowKey, Integer>();

    /**
     * The map that contains Bemis-Murcko fragments that was input in the node.
     */
    private final Map<RowKey, Molecule> m_frameworks =
            new LinkedHashMap<RowKey, Molecule>();

    /**
     * One input table and one output table.
     */
    BemisMurckoClusteringNodeModel() {
        super(1, 1);
    }

    @Override
    protected BufferedDataTable[] execute(final BufferedDataTable[] inData,
                                          final ExecutionContext exec)
            throws Exception {
        BufferedDataTable dataTable = inData[0];
        DataTableSpec inSpec = dataTable.getDataTableSpec();
        int index = StructureColumnUtil
                .findStructureColumnIndex(inSpec, m_column.getStringValue());
        // Parallel lists in which molecules.get(i) belongs to keys.get(i); clustering results are
        // indexed by the same i, which is how they map back to rows.
        List<RowKey> keys = new ArrayList<RowKey>();
        List<Molecule> molecules = new ArrayList<Molecule>();

        for (DataRow row : dataTable) {
            DataCell cell = row.getCell(index);

            // Missing structures are never added to the lists, so they get no map entries and end
            // up with missing cells.
            if (!cell.isMissing()) {
                try {
                    Molecule mol =
                            MoleculeFactory.create(cell, 2);
                    mol.aromatize(1);
                    // Explicit hydrogens become implicit before splitting, so they do not count in
                    // the atom totals compared below.
                    Hydrogenize.convertExplicitHToImplicit(mol);

                    // Picks up the biggest fragment
                    Molecule[] frags = mol.convertToFrags();
                    Molecule largestFrag = frags[0];

                    // The comparison is strict, so ties keep the earlier fragment; with two 6-atom
                    // fragments, frags[0] is kept.
                    for (int i = 1; i < frags.length; ++i) {
                        if (frags[i].getAtomCount() >
                            largestFrag.getAtomCount()) {
                            largestFrag = frags[i];
                        }
                    }

                    // Molecule and key are added together only after every step succeeds, keeping
                    // both lists aligned; a failing row adds to neither.
                    molecules.add(largestFrag);
                    keys.add(row.getKey());
                } catch (MolFormatException e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " +
                                e.getMessage(), e);
                } catch (LicenseException e) {
                    throw e;
                } catch (Exception e) {
                    LOGGER.warn("Row " + row.getKey().getString() + " : " +
                                e.getMessage(), e);
                }
            }

            // Throws cancellation exception if KNIME is cancelled
            exec.checkCanceled();
        }

        // Clustering
        FrameworkClusteringResults clustering =
                BemisMurckoClustering.ofMolecules(molecules).launch();
        // Hierarchy whose leaf indices are the positions in the molecules list.
        IDBasedHierarchicClustering clus = clustering.getHierarchy();
        double[] levels =
                clus.getPreferredAssigner().getDistinctClusterLevels();

        // Level 1 selects levels[0] and level 3 selects levels[2]. A clustering with fewer distinct
        // levels (one molecule, or a single framework) is cut at its highest one.
        int level = Math.min(m_level, levels.length);

        // After validation m_level is at least 1, so the minimum is zero only when the clustering
        // reports no distinct levels.
        if (level == 0) {
            // Nothing was clustered, so every row gets missing cells in both new columns.
            return new BufferedDataTable[] { exec.createColumnRearrangeTable(
                    dataTable, createColumnRearranger(inSpec), exec) };
        }

        // Converts the 1-based level to an array index; for example, level 2 with three distinct
        // levels cuts at levels[1].
        double levelToPartition = levels[level - 1];
        SingleLevelClustering<Integer, ? extends Cluster<Integer>>
                partition = clus.getPreferredAssigner().partition(
                        levelToPartition);

        // Configures cluster labels and frameworks
        for (int i = 0; i < molecules.size(); ++i) {
            // The row's cluster id is the position of molecule i's cluster in the partition's
            // cluster list, so ids count from 0.
            m_clusterIds.put(keys.get(i),
                                partition.clusters().indexOf(partition
                                        .clusterOf(i).get()));

            // Starts from the molecule's own cluster and climbs level - 1 parents. Level 1 keeps
            // that cluster; level 3 climbs twice.
            int clusterId = clus.getClusterIndexOf(i);

            for (int j = 1 ; j < level ; j++) {
                clusterId = clus.getParentClusterIndexOf(clusterId);
            }

            // Rows whose climb reaches the same ancestor cluster get the same framework.
            m_frameworks.put(keys.get(i),
                             clustering.getFrameworkAsMolecule(clusterId));

            // Throws cancellation exception if KNIME is cancelled.
            exec.checkCanceled();
        }

        // Built after both maps are filled, because the cell factory reads them as each output row
        // is written.
        ColumnRearranger rearranger = createColumnRearranger(inSpec);
        BufferedDataTable outTable =
                exec.createColumnRearrangeTable(dataTable, rearranger, exec);
        return new BufferedDataTable[] { outTable };
    }

    @Override
    protected void reset() {
        // execute only adds entries, so clearing here keeps row keys from an earlier run out of
        // the next output.
        m_clusterIds.clear();
        m_frameworks.clear();
    }

    @Override
    protected DataTableSpec[] configure(final DataTableSpec[] inSpecs)
            throws InvalidSettingsException {
        LicenseManager license = LicenseManager.getInstance();
        license.validate("JKlustor Category");

        // The column is guessed only while none has been chosen.
        if (m_column.getStringValue().length() == 0) {
            boolean isAmbiguous = false;

            // Each structure-typed column overwrites the choice, so the last one wins, and from
            // the second match on a warning names the current pick; with structure columns A then
            // B, B is chosen and the warning names B.
            for (DataColumnSpec columnSpec : inSpecs[0]) {
                if (StructureColumnUtil.isStructureType(columnSpec.getType())) {
                    m_column.setStringValue(columnSpec.getName());

                    if (isAmbiguous) {
                        setWarningMessage("Guessed structure column name '" +
                                          m_column.getStringValue() +
                                          "'.");
                    }

                    isAmbiguous = true;
                }
            }
        }

        // Uses the same rearranger that execute uses, so the declared spec matches the real
        // output; no cells are computed here.
        ColumnRearranger rearranger = createColumnRearranger(inSpecs[0]);

        return new DataTableSpec[] { rearranger.createSpec() };
    }

    private ColumnRearranger createColumnRearranger(final DataTableSpec spec)
            throws InvalidSettingsException {
        final int index = StructureColumnUtil
                .findStructureColumnIndex(spec, m_column.getStringValue());
        ColumnRearranger result = new ColumnRearranger(spec);
        List<DataColumnSpec> appendSpecs = new ArrayList<DataColumnSpec>();
        String clusterIdColumnName = "Cluster_ID";
        String frameworkColumnName = "Framework";
        // getUniqueColumnName derives a different name when the input already has a column called
        // "Cluster_ID" or "Framework", so appending never clashes.
        appendSpecs.add(new DataColumnSpecCreator(
                DataTableSpec.getUniqueColumnName(spec, clusterIdColumnName),
                                                  IntCell.TYPE).createSpec());
        appendSpecs.add(new DataColumnSpecCreator(
                DataTableSpec.getUniqueColumnName(spec, frameworkColumnName),
                                        MrvAdapterCell.RAW_TYPE).createSpec());
        DataColumnSpec[] newColSpecs =
                appendSpecs.toArray(new DataColumnSpec[appendSpecs.size()]);

        // The anonymous factory looks up the maps only when each row is produced, not when the
        // rearranger is created.
        result.append(new AbstractCellFactory(newColSpecs) {
            @Override
            public DataCell[] getCells(final DataRow row) {
                List<DataCell> cells = new ArrayList<DataCell>();
                DataCell structureCell = row.getCell(index);

                // A missing structure yields one missing cell per appended column, sized from the
                // factory's own specs.
                if (structureCell.isMissing()) {
                    for (int i = 0; i < getColumnSpecs().length; ++i) {
                        cells.add(DataType.getMissingCell());
                    }
                    return cells.toArray(new DataCell[cells.size()]);
                }

                // A null lookup means the row was skipped in execute, for example because its
                // structure failed to parse.
                Integer clusterId = m_clusterIds.get(row.getKey());

                if (clusterId == null) {
                    cells.add(DataType.getMissingCell());
                } else {
                    cells.add(new IntCell(clusterId));
                }

                Molecule framework = m_frameworks.get(row.getKey());

                if (framework == null) {
                    cells.add(DataType.getMissingCell());
                } else {
                    cells.add(MrvCellFactory.createAdapterCell(framework));
                }
                return cells.toArray(new DataCell[cells.size()]);
            }
        });

        return result;
    }

    @Override
    protected void saveSettingsTo(final NodeSettingsWO settings) {
        settings.addInt("level", m_level);
        m_column.saveSettingsTo(settings);
    }

    @Override
    protected void loadValidatedSettingsFrom(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        // Read without a default; the framework calls this only after validateSettings has
        // accepted the same settings.
        m_level = settings.getInt("level");
        m_column.loadSettingsFrom(settings);
    }

    @Override
    protected void validateSettings(final NodeSettingsRO settings)
            throws InvalidSettingsException {
        int level = settings.getInt("level");

        // Values such as 0 or 4 are rejected, so execute always sees a level from 1 to 3.
        if (level < 1 || level > 3) {
            throw new InvalidSettingsException("Level of clusters " +
                                               level +
                                               " should be between 1 and 3.");
        }

        m_column.validateSettings(settings);
    }

    @Override
    protected void loadInternals(final File internDir,
                                 final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {}

    @Override
    protected void saveInternals(final File internDir,
                                 final ExecutionMonitor exec)
            throws IOException, CanceledExecutionException {}
}
